/*
 * Validation failure carrying HTTP status, path, request id, key and body, always with a null
 * cause.
 */
package io.norbetor.exceptions;

/** Client input validation failure. */
public class NorbetorValidationException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    public NorbetorValidationException(String msg, Integer status, String path,
                                    String requestId, String key, String body) {
        super(msg, status, path, requestId, key, body, null);
    }
}
