package io.norbetor.internal;

import java.time.Duration;
import java.util.Map;

/**
 * Pluggable, blocking HTTP transport. The default is JDK {@link java.net.http.HttpClient} (see
 * {@link JdkHttpTransport}). Returns a transport-neutral {@link HttpResponseLite}.
 */
public interface Transport {

    /**
     * Execute one HTTP request.
     *
     * @param method  HTTP method ({@code GET}, {@code POST})
     * @param url     full URL (base + path + query)
     * @param headers request headers
     * @param body    request body (null for GET)
     * @param timeout per-request timeout
     * @return the transport-neutral response
     * @throws Exception transport failure (connect/timeout/IO) — the executor maps these
     */
    HttpResponseLite execute(String method, String url, Map<String, String> headers, String body, Duration timeout) throws Exception;
}
