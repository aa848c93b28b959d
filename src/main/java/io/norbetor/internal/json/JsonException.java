/*
 * Signals JSON handling failures as an unchecked exception, so callers need no throws clause; the
 * two-argument form keeps the underlying cause.
 */
package io.norbetor.internal.json;

/**
 * Unchecked exception for JSON handling errors.
 */
public class JsonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
