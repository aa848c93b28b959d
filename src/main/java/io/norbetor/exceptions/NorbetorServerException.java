/*
 * Server error carrying HTTP status, path, request id, key and body, with no cause attached.
 */
package io.norbetor.exceptions;

/** Server error. */
public class NorbetorServerException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    public NorbetorServerException(String msg, Integer status, String path,
                                String requestId, String key, String body) {
        super(msg, status, path, requestId, key, body, null);
    }
}
