/*
 * Runs every API call: the get and post overloads all funnel into send, which builds the URL and
 * headers and then loops over attempts calling the Transport. A 2xx goes to normalizeSuccess,
 * which unwraps the response envelope. Any other status is either retried after a Backoff delay or
 * turned into a typed exception by mapErrorStatus. Transport exceptions are retried or wrapped as
 * timeout or network errors. The config, transport and Backoff are fixed at construction and
 * shared by all calls.
 */
package io.norbetor.internal;

import io.norbetor.NorbetorConfig;
import io.norbetor.exceptions.NorbetorAuthException;
import io.norbetor.exceptions.NorbetorException;
import io.norbetor.exceptions.NorbetorNetworkException;
import io.norbetor.exceptions.NorbetorNotFoundException;
import io.norbetor.exceptions.NorbetorRateLimitException;
import io.norbetor.exceptions.NorbetorScopeException;
import io.norbetor.exceptions.NorbetorServerException;
import io.norbetor.exceptions.NorbetorServiceUnavailableException;
import io.norbetor.exceptions.NorbetorTimeoutException;
import io.norbetor.exceptions.NorbetorValidationException;
import io.norbetor.internal.json.Json;
import io.norbetor.internal.json.JsonNode;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Owns request dispatch, error mapping, envelope normalization, and retry. Success returns {@code data} (when
 * the endpoint uses the envelope) or the bare payload.
 */
public final class RequestExecutor {

    private final NorbetorConfig config;
    private final Transport transport;
    private final Backoff backoff;

    /**
     * Build an executor over a config and transport.
     *
     * @param config    client configuration
     * @param transport HTTP transport
     */
    public RequestExecutor(NorbetorConfig config, Transport transport) {
        this.config = config;
        this.transport = transport;
        // Backoff is built once from config.retry(), so retry tuning is fixed for the executor's
        // lifetime.
        this.backoff = new Backoff(config.retry());
    }

    /** The client configuration this executor dispatches with. */
    public NorbetorConfig config() { return config; }

    /**
     * GET with no query params.
     *
     * @param path endpoint path, e.g. {@code /route}
     * @return the success payload (envelope unwrapped or bare)
     */
    public JsonNode get(String path) { return get(path, null); }

    /**
     * GET with query params.
     *
     * @param path  endpoint path
     * @param query query params (null/empty values dropped)
     * @return success payload
     */
    public JsonNode get(String path, Map<String, Object> query) { return send("GET", path, query, null, null); }

    /**
     * GET with query params and extra headers.
     *
     * @param path    endpoint path
     * @param query   query params (null/empty values dropped)
     * @param headers extra headers merged in (the defaults take precedence); null keys/values dropped
     * @return success payload
     */
    public JsonNode get(String path, Map<String, Object> query, Map<String, String> headers) {
        return send("GET", path, query, null, headers);
    }

    /**
     * JSON POST.
     *
     * @param path    endpoint path
     * @param payload typed payload (or a pre-built {@link java.util.Map})
     * @return success payload
     */
    public JsonNode post(String path, Object payload) { return post(path, payload, null); }

    /**
     * JSON POST with extra headers.
     *
     * @param path    endpoint path
     * @param payload typed payload
     * @param headers extra headers merged in (the defaults take precedence); null keys/values dropped
     * @return success payload
     */
    public JsonNode post(String path, Object payload, Map<String, String> headers) {
        // A null payload still sends an empty JSON object, so every POST carries a body and
        // therefore a content-type header.
        return send("POST", path, null, payload != null ? Json.write(payload) : "{}", headers);
    }

    /**
     * Build the request URL: {@code <baseUrl><path>?<encoded query>}.
     *
     * @param path  endpoint path
     * @param query query params (null/empty values dropped)
     * @return the full URL
     */
    public String buildUrl(String path, Map<String, Object> query) {
        StringBuilder sb = new StringBuilder(config.baseUrl());
        // The slash is inserted only when the path lacks one, so path "route" becomes baseUrl +
        // "/route". The query is appended only if at least one parameter survives filtering.
        if (!path.startsWith("/")) sb.append('/');
        sb.append(path);
        String q = buildQuery(query);
        if (!q.isEmpty()) sb.append('?').append(q);
        return sb.toString();
    }

    /** Run one logical request with retries; normalize on 2xx, map on failure. */
    private JsonNode send(String method, String path, Map<String, Object> query, String body,
                          Map<String, String> extraHeaders) {
        String url = buildUrl(path, query);
        // Lowercasing caller keys is what lets the defaults below replace them whatever case the
        // caller used: "Accept" becomes "accept" and is then overwritten.
        Map<String, String> headers = new LinkedHashMap<>();
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        headers.put("x-api-key", config.apiKey());
        headers.put("accept", "application/json");
        headers.put("user-agent", config.userAgent());
        // Only requests with a body declare JSON content, so a GET sends no content-type.
        if (body != null) headers.put("content-type", "application/json");

        // The attempt count is retries plus the first try: retries 2 gives attempts 0, 1 and 2,
        // with at most two backoff sleeps.
        int attempts = config.retry().retries() + 1;
        Exception lastErr = null;
        HttpResponseLite lastResp = null;

        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                HttpResponseLite resp = transport.execute(method, url, headers, body, config.timeout());
                lastResp = resp;
                int status = resp.status();
                if (status >= 200 && status < 300) {
                    return normalizeSuccess(resp, path);
                }
                // On the last attempt even a retryable status is mapped and thrown, so a
                // persistent 503 ends as a service-unavailable error rather than a generic
                // failure.
                boolean shouldRetry = isRetryableStatus(status) && attempt < attempts - 1;
                if (!shouldRetry) throw mapErrorStatus(resp, path);
                // The server's Retry-After hint goes to Backoff, which may raise the delay to it.
                sleep(backoff.delayFor(attempt, retryAfter(resp)));
            } catch (NorbetorException e) {
                // This clause comes before the generic Exception clause because mapErrorStatus
                // results and envelope errors are thrown inside the try; without it they would be
                // caught below and retried as network errors. They are final, except an
                // available:false envelope while retryUnavailable is on and attempts remain (a
                // mapped 502/503 only gets here on the last attempt).
                if (!(e instanceof NorbetorServiceUnavailableException && config.retry().retryUnavailable()
                        && attempt < attempts - 1)) throw e;
                sleep(backoff.delayFor(attempt, null));
            } catch (HttpTimeoutException | InterruptedIOException e) {
                // Request timeouts get their own exception type, which reports the attempt count.
                // On earlier attempts they sleep without a Retry-After hint and loop.
                lastErr = e;
                if (attempt >= attempts - 1) {
                    throw new NorbetorTimeoutException("Request to " + path + " timed out after " + attempts + " attempt(s).",
                            path, config.redactedKey(), attempts, e);
                }
                sleep(backoff.delayFor(attempt, null));
            } catch (Exception e) {
                // Any other transport failure, such as a refused connection, is retried the same
                // way and on the last attempt is wrapped with its message.
                lastErr = e;
                if (attempt >= attempts - 1) {
                    throw new NorbetorNetworkException("Network error calling " + path + ": " + e.getMessage(),
                            path, config.redactedKey(), e);
                }
                sleep(backoff.delayFor(attempt, null));
            }
        }
        if (lastResp != null) throw mapErrorStatus(lastResp, path);
        throw new NorbetorNetworkException("Request to " + path + " failed after retries.", path, config.redactedKey(), lastErr);
    }

    /** Unwrap the envelope {@code {data, available, ...}} if present, else return the parsed body. */
    private JsonNode normalizeSuccess(HttpResponseLite resp, String path) {
        String text = resp.body();
        // Empty, whitespace-only or literal null bodies return a node wrapping null and are not
        // parsed.
        if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) return JsonNode.of(null);
        JsonNode parsed = JsonNode.parse(text);
        // Only objects with an available key count as envelopes. A body of {"available":false,...}
        // throws even on HTTP 200. An available value that asBoolean does not turn into a Boolean
        // is not treated as false, and an envelope without data is returned whole.
        if (parsed.isObject() && parsed.asMap().containsKey("available")) {
            Boolean available = parsed.get("available").asBoolean();
            if (available != null && !available) throw serviceUnavailable(parsed, resp, path);
            if (parsed.asMap().containsKey("data")) return parsed.get("data");
        }
        return parsed;
    }

    /** Build a typed service-unavailable error from an engine-unavailable envelope body. */
    private NorbetorServiceUnavailableException serviceUnavailable(JsonNode parsed, HttpResponseLite resp, String path) {
        // Upstream status and provider come from the envelope body, while the exception's own
        // status stays the HTTP status of the response.
        Integer upstream = parsed.get("status").asInt();
        String provider = parsed.get("provider").asText();
        return new NorbetorServiceUnavailableException(
                "Norbetor upstream engine unavailable for " + path
                        + (upstream != null ? " (upstream status " + upstream + ")" : "") + ".",
                resp.status(), path, requestId(resp), config.redactedKey(), truncate(resp.body()), upstream, provider);
    }

    /** Map a non-2xx response to a typed {@link NorbetorException}. */
    private NorbetorException mapErrorStatus(HttpResponseLite resp, String path) {
        int status = resp.status();
        String rawBody = resp.body();
        // The message and the 403 reason and scope are read from the full body; only the copy
        // stored on the exception is truncated.
        String msg = extractServerMessage(rawBody, status);
        String reqId = requestId(resp);
        String key = config.redactedKey();
        String body = truncate(rawBody);
        switch (status) {
            case 400:
                return new NorbetorValidationException(msg, status, path, reqId, key, body);
            case 401:
                return new NorbetorAuthException(msg, status, path, reqId, key, body);
            case 403: {
                String[] rs = extractReasonScope(rawBody);
                return new NorbetorScopeException(msg, status, path, reqId, key, body, rs[0], rs[1]);
            }
            case 404:
                return new NorbetorNotFoundException(msg, status, path, reqId, key, body);
            case 429:
                return new NorbetorRateLimitException(msg, status, path, reqId, key, body,
                        retryAfter(resp), headerLong(resp, "RateLimit-Limit"), headerLong(resp, "RateLimit-Remaining"),
                        rateLimitReset(resp));
            // Gateway statuses map to the same type as an unavailable envelope, with the HTTP
            // status reused as the upstream status and no provider.
            case 502:
            case 503:
                return new NorbetorServiceUnavailableException(msg, status, path, reqId, key, body, status, null);
            // Any remaining 5xx, such as 500 or 501, becomes a server error. Any other status,
            // such as 408 once retries run out or 409, falls back to validation.
            default:
                if (status >= 500) {
                    return new NorbetorServerException(msg, status, path, reqId, key, body);
                }
                return new NorbetorValidationException(msg, status, path, reqId, key, body);
        }
    }

    /** 408/429/502/503/504 and generic 5xx (except 501) are retryable. */
    private static boolean isRetryableStatus(int status) {
        // 408 and 429 are the only retryable statuses below 500. The explicit 5xx checks are also
        // covered by the range test below, which excludes only 501.
        if (status == 408 || status == 429 || status == 502 || status == 503 || status == 504) return true;
        return status >= 500 && status != 501;
    }

    /** Extract a human message from a JSON error body, else a generic status message. */
    private String extractServerMessage(String body, int status) {
        String generic = "Norbetor API returned HTTP " + status + ".";
        if (body == null || body.trim().isEmpty()) return generic;
        try {
            // When parsing throws, for example on an HTML error page, the catch below falls back
            // to the generic text.
            JsonNode p = JsonNode.parse(body);
            if (p.isObject()) {
                // Keys are tried in this order and the first non-empty text wins: a body of
                // {"error":"bad key"} with status 401 yields "HTTP 401: bad key".
                for (String k : new String[]{"message", "error", "detail", "error_description"}) {
                    String v = p.get(k).asText();
                    if (v != null && !v.isEmpty()) return "HTTP " + status + ": " + v;
                }
            }
        } catch (RuntimeException ignored) {
            // fall through to generic
        }
        return generic;
    }

    /**
     * Pull {@code reason}/{@code scope} from a 403 JSON body. Returns {reason, scope} (either may be null);
     * {@code reason} wins over {@code error} when both are present.
     */
    private String[] extractReasonScope(String body) {
        String reason = null;
        String scope = null;
        if (body != null && !body.trim().isEmpty()) {
            try {
                JsonNode p = JsonNode.parse(body);
                if (p.isObject()) {
                    String error = p.get("error").asText();
                    if (error != null) reason = error;
                    String explicitReason = p.get("reason").asText();
                    if (explicitReason != null) reason = explicitReason;
                    scope = p.get("scope").asText();
                }
            } catch (RuntimeException ignored) {
                // fall through
            }
        }
        // Either slot may be null, but the array always has two entries, so mapErrorStatus indexes
        // rs[0] and rs[1] without a length check.
        return new String[]{reason, scope};
    }

    /** Request id from {@code x-request-id} or {@code request-id}. */
    private String requestId(HttpResponseLite resp) {
        // Header lookup ignores case. x-request-id is preferred, request-id is consulted only when
        // it is missing, and the result is null if neither is sent.
        return resp.header("x-request-id").orElseGet(() -> resp.header("request-id").orElse(null));
    }

    /** Parse {@code Retry-After} as delta-seconds or an HTTP date. */
    private Duration retryAfter(HttpResponseLite resp) {
        String raw = resp.header("Retry-After").orElse(null);
        if (raw == null || raw.isEmpty()) return null;
        String v = raw.trim();
        try {
            // The delta-seconds form is tried first, so "120" gives two minutes. A negative number
            // passes through as a negative duration, which Backoff never prefers over its own
            // non-negative delay.
            long secs = Long.parseLong(v);
            return Duration.ofSeconds(secs);
        } catch (NumberFormatException ignored) {
            // try HTTP date
        }
        try {
            // Otherwise an RFC 1123 date is converted to the time remaining from now. A date
            // already past gives zero, and anything unparseable gives null, meaning no hint.
            Instant when = Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(v));
            Duration d = Duration.between(Instant.now(), when);
            return d.isNegative() ? Duration.ZERO : d;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Rate-limit reset header → {@link Instant} (seconds-epoch or delta-seconds). */
    private Instant rateLimitReset(HttpResponseLite resp) {
        Long raw = headerLong(resp, "RateLimit-Reset");
        if (raw == null) return null;
        // Values above one billion are read as epoch seconds and smaller ones as seconds from now,
        // so 60 gives now plus one minute.
        return raw > 1000000000L ? Instant.ofEpochSecond(raw) : Instant.now().plusSeconds(raw);
    }

    /** Parse a numeric header, or null. */
    private Long headerLong(HttpResponseLite resp, String name) {
        String v = resp.header(name).orElse(null);
        if (v == null) return null;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Truncate a response body for {@code NorbetorException.body} (cap large bodies). */
    private static String truncate(String s) {
        if (s == null) return null;
        int max = 2000;
        // Bodies over 2000 characters keep their first 2000 plus a marker, so exception bodies
        // stay bounded.
        return s.length() > max ? s.substring(0, max) + "…(truncated)" : s;
    }

    /** Sleep for a backoff delay; an interrupt aborts the request. */
    private void sleep(Duration d) {
        try {
            // Negative durations are clamped to zero, since Thread.sleep rejects them.
            Thread.sleep(Math.max(0, d.toMillis()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing so that code further up can still see
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new NorbetorNetworkException("Interrupted during retry backoff.", null, config.redactedKey(), e);
        }
    }

    /** Encode a query-param map into {@code k=v&k2=v2} (null/empty dropped). */
    private String buildQuery(Map<String, Object> query) {
        if (query == null || query.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> e : query.entrySet()) {
            // Null values and values whose string form is empty are skipped, and an ampersand is
            // written only between kept pairs. In the map's iteration order, {q="a b", x=null,
            // limit=5} gives q=a+b&limit=5.
            if (e.getValue() == null) continue;
            String v = String.valueOf(e.getValue());
            if (v.isEmpty()) continue;
            if (!first) sb.append('&');
            first = false;
            sb.append(encode(e.getKey())).append('=').append(encode(v));
        }
        return sb.toString();
    }

    /** UTF-8 URL-encode a query token. */
    private static String encode(String s) {
        try {
            // Form encoding turns spaces into plus signs. The UTF-8 charset name is always
            // supported, so the catch exists only to satisfy the checked exception.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
