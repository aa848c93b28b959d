/*
 * Adapts the JDK HttpClient to Transport. One client is built with a connect timeout and redirect
 * following, and every execute call reuses it. Each call builds a request, sends it synchronously
 * and copies the status, body and headers into an HttpResponseLite.
 */
package io.norbetor.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Default {@link Transport} over the JDK {@link HttpClient} (redirect-following).
 * Honors the connect timeout client-side; the per-request timeout is applied when building each request.
 */
public final class JdkHttpTransport implements Transport {

    private final HttpClient client;

    /**
     * Build a JDK-backed transport.
     *
     * @param connectTimeout connection timeout (default 5s if null)
     */
    public JdkHttpTransport(Duration connectTimeout) {
        // NORMAL redirects follow every redirect except one from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
                .connectTimeout(connectTimeout != null ? connectTimeout : Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public HttpResponseLite execute(String method, String url, Map<String, String> headers, String body,
                                    Duration timeout) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(timeout != null ? timeout : Duration.ofSeconds(15));
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) b.header(h.getKey(), h.getValue());
        }
        // The method string is passed through as given. A null body sends no body; otherwise the
        // text is sent as a string body.
        b.method(method, body != null
                ? HttpRequest.BodyPublishers.ofString(body)
                : HttpRequest.BodyPublishers.noBody());
        // Blocks until the whole body is read as a string. Failures propagate for RequestExecutor
        // to classify, including the JDK's HttpTimeoutException when the given timeout or the
        // 15-second default passes.
        HttpResponse<String> resp = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new HttpResponseLite(resp.statusCode(), resp.body(), resp.headers().map());
    }
}
