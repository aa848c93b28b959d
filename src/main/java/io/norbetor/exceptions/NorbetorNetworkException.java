/*
 * Network failure with path, key and cause; status, request id and body are always null.
 */
package io.norbetor.exceptions;

/** Network-level failure. */
public class NorbetorNetworkException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    public NorbetorNetworkException(String msg, String path, String key, Throwable cause) {
        super(msg, null, path, null, key, null, cause);
    }
}
