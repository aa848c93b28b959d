/*
 * Root unchecked exception for the SDK. It holds optional HTTP context (status, path, request id,
 * key form and response body), and its subclasses add their own detail fields. Every field is
 * final and set once by the full constructor, which the two short constructors delegate to.
 */
package io.norbetor.exceptions;

/**
 * Base exception for every error surfaced by the Norbetor SDK.
 *
 * <p>Carries the redacted key, never the full API key.</p>
 */
public class NorbetorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null when there was no HTTP response, for example on network or timeout
     * errors.
     */
    private final Integer status;
    private final String path;
    private final String requestId;
    private final String redactedKey;
    private final String responseBody;

    public NorbetorException(String message, Integer status, String path,
                          String requestId, String redactedKey,
                          String responseBody, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.path = path;
        this.requestId = requestId;
        this.redactedKey = redactedKey;
        this.responseBody = responseBody;
    }

    /**
     * Both short forms set every context field to null, so callers must handle null from each
     * accessor.
     */
    public NorbetorException(String message) { this(message, null, null, null, null, null, null); }
    public NorbetorException(String message, Throwable cause) { this(message, null, null, null, null, null, cause); }

    public Integer status() { return status; }
    public String path() { return path; }
    public String requestId() { return requestId; }
    /** Redacted form of the API key. */
    public String redactedKey() { return redactedKey; }
    public String responseBody() { return responseBody; }
}
