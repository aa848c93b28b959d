/*
 * Authentication failure carrying HTTP status, path, request id, key and response body; its cause
 * is always null.
 */
package io.norbetor.exceptions;

/** Authentication failure. */
public class NorbetorAuthException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    public NorbetorAuthException(String msg, Integer status, String path,
                              String requestId, String key, String body) {
        super(msg, status, path, requestId, key, body, null);
    }
}
