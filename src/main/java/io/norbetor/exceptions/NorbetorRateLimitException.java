/*
 * Rate-limit error that adds a retry delay and quota counters to the usual HTTP context. Each
 * extra value is boxed and stored as given, so any of them may be null when the response gave no
 * such detail.
 */
package io.norbetor.exceptions;

import java.time.Duration;
import java.time.Instant;

/** Rate limit exceeded, with retry-after and quota details when known. */
public class NorbetorRateLimitException extends NorbetorException {
    private static final long serialVersionUID = 1L;
    /**
     * Printed directly by the quickstart catch, which shows null when no delay was known.
     */
    private final Duration retryAfter;
    private final Long limit;
    private final Long remaining;
    private final Instant resetAt;

    public NorbetorRateLimitException(String msg, Integer status, String path,
                                   String requestId, String key, String body,
                                   Duration retryAfter, Long limit, Long remaining, Instant resetAt) {
        super(msg, status, path, requestId, key, body, null);
        this.retryAfter = retryAfter;
        this.limit = limit;
        this.remaining = remaining;
        this.resetAt = resetAt;
    }

    public Duration retryAfter() { return retryAfter; }
    public Long limit() { return limit; }
    public Long remaining() { return remaining; }
    public Instant resetAt() { return resetAt; }
}
