/*
 * Immutable holder for one response's status, body and header map. A Transport builds it, and
 * RequestExecutor reads it for success parsing, error mapping, retry hints and request ids.
 */
package io.norbetor.internal;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Internal, transport-neutral HTTP response shape returned by a {@link Transport}.
 */
public final class HttpResponseLite {

    private final int status;
    private final String body;
    private final Map<String, List<String>> headers;

    /**
     * Create a response shape.
     *
     * @param status  HTTP status
     * @param body    raw body text
     * @param headers headers (names matched case-insensitively by {@link #header})
     */
    public HttpResponseLite(int status, String body, Map<String, List<String>> headers) {
        this.status = status;
        // A null body becomes an empty string, so callers can trim or parse it without a null
        // check.
        this.body = body != null ? body : "";
        // The header map is stored as given and may be null; header() checks for that before
        // scanning.
        this.headers = headers;
    }

    /** HTTP status code. */
    public int status() { return status; }

    /** Raw response body (empty string when none). */
    public String body() { return body; }

    /** All response headers. */
    public Map<String, List<String>> headers() { return headers; }

    /** First value of the named header, case-insensitive. */
    public Optional<String> header(String name) {
        if (headers == null) return Optional.empty();
        // A linear scan is used rather than a map lookup so that names match regardless of case.
        // The first matching key with a non-empty list wins, and only its first value is returned.
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null && !e.getValue().isEmpty()) {
                return Optional.ofNullable(e.getValue().get(0));
            }
        }
        return Optional.empty();
    }
}
