/*
 * Drives NorbetorClient through a scripted Transport to check how HTTP statuses map to exceptions,
 * how many attempts retries make, Backoff delays, response-envelope unwrapping, and the headers,
 * URLs and bodies each call sends. Script hands out its replies in order and records every attempt
 * in parallel lists, so a test reads attempt N by index. When the queue is empty, Script answers
 * 200 with a small JSON object, so tests that only inspect requests script nothing. client() fixes
 * zero delay and no jitter, so retries run at once and their counts are predictable.
 */
package io.norbetor.internal;

import io.norbetor.NorbetorClient;
import io.norbetor.RetryConfig;
import io.norbetor.exceptions.*;
import io.norbetor.model.LatLng;
import io.norbetor.model.NorbetorObject;
import io.norbetor.model.SearchEvent;
import io.norbetor.model.SearchOptions;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.*;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/** Status mapping, retries, the response envelope and request shaping, over a scripted transport. */
class ErrorsAndRetriesTest {
    /**
     * The prefix plus 48 characters; the redacted form the auth test expects is nvvo_****abab.
     */
    static final String KEY = "nvvo_" + "ab".repeat(24);

    /** Answers each request with the next scripted reply (a response or an exception) and records it. */
    static final class Script implements Transport {
        /**
         * Each entry is either an HttpResponseLite or an Exception to throw; entries are taken
         * first in, first out, one per attempt.
         */
        final Deque<Object> replies = new ArrayDeque<>();
        final List<Map<String, String>> headers = new ArrayList<>();
        final List<String> urls = new ArrayList<>();
        final List<String> bodies = new ArrayList<>();

        Script then(int status, String body, String... headerPairs) {
            Map<String, List<String>> h = new LinkedHashMap<>();
            // The pairs alternate name and value. For example, ("Retry-After", "7") becomes
            // {Retry-After: [7]}.
            for (int i = 0; i < headerPairs.length; i += 2) h.put(headerPairs[i], List.of(headerPairs[i + 1]));
            replies.add(new HttpResponseLite(status, body, h));
            return this;
        }

        Script fail(Exception e) {
            replies.add(e);
            return this;
        }

        @Override
        public HttpResponseLite execute(String method, String url, Map<String, String> h, String body, Duration t)
                throws Exception {
            urls.add(method + " " + url);
            headers.add(h);
            bodies.add(body);
            // An empty queue falls back to 200 {"accepted":0}, which also satisfies the
            // event-sending calls.
            Object r = replies.isEmpty() ? new HttpResponseLite(200, "{\"accepted\":0}", null) : replies.poll();
            if (r instanceof Exception) throw (Exception) r;
            return (HttpResponseLite) r;
        }
    }

    /**
     * retries counts extra attempts: with 2, a request is tried up to 3 times. retryUnavailable
     * decides whether an available:false envelope is retried.
     */
    static NorbetorClient client(Script s, int retries, boolean retryUnavailable) {
        return NorbetorClient.builder().apiKey(KEY).baseUrl("https://maps.test/api/v1").transport(s)
                .retry(RetryConfig.builder().retries(retries).jitter(false).baseDelay(Duration.ZERO)
                        .retryUnavailable(retryUnavailable).build())
                .build();
    }

    /**
     * Scripts one reply, allows no retry, and calls styles(); the test passes only if exactly this
     * exception type is thrown.
     */
    static <T extends NorbetorException> T fails(Class<T> type, int status, String body, String... headers) {
        Script s = new Script().then(status, body, headers);
        return assertThrows(type, () -> client(s, 0, false).styles());
    }

    @Test
    void eachStatusMapsToItsException() {
        // The expected message is "HTTP <status>: <text>". The text comes from message, error,
        // detail or error_description; an empty message falls through to error.
        assertEquals("HTTP 400: bad q", fails(NorbetorValidationException.class, 400, "{\"message\":\"bad q\"}").getMessage());
        NorbetorAuthException auth = fails(NorbetorAuthException.class, 401, "{\"message\":\"\",\"error\":\"bad key\"}",
                "X-Request-Id", "r-1");
        assertEquals("HTTP 401: bad key", auth.getMessage());
        assertEquals("r-1", auth.requestId());
        assertEquals("nvvo_****abab", auth.redactedKey());
        NorbetorScopeException scope = fails(NorbetorScopeException.class, 403,
                "{\"error\":\"denied\",\"reason\":\"daily_quota\",\"scope\":\"places:read\"}");
        assertEquals("daily_quota", scope.reason());
        assertEquals("places:read", scope.scope());
        // With no reason field, reason() falls back to the error text.
        assertEquals("denied", fails(NorbetorScopeException.class, 403, "{\"error\":\"denied\"}").reason());
        assertEquals("HTTP 404: gone", fails(NorbetorNotFoundException.class, 404, "{\"detail\":\"gone\"}").getMessage());
        // On 404, place() gives an empty result instead of throwing.
        assertTrue(client(new Script().then(404, "{}"), 0, false).place("nowhere").isEmpty());
        NorbetorRateLimitException rate = fails(NorbetorRateLimitException.class, 429, "{\"error_description\":\"slow\"}",
                "Retry-After", "7", "RateLimit-Limit", "100", "RateLimit-Remaining", "0", "RateLimit-Reset", "1900000000");
        assertEquals("HTTP 429: slow", rate.getMessage());
        assertEquals(Duration.ofSeconds(7), rate.retryAfter());
        assertEquals(100L, rate.limit());
        assertEquals(0L, rate.remaining());
        // RateLimit-Reset is read as epoch seconds, and Retry-After as a number of seconds.
        assertEquals(1900000000L, rate.resetAt().getEpochSecond());
        // An empty body on 502 still gives ServiceUnavailable, with the HTTP status as
        // upstreamStatus.
        NorbetorServiceUnavailableException down = fails(NorbetorServiceUnavailableException.class, 502, "");
        assertEquals(502, down.upstreamStatus());
        assertEquals(503, fails(NorbetorServiceUnavailableException.class, 503, "{}", "request-id", "r-2").status());
        NorbetorServerException server = fails(NorbetorServerException.class, 500, "<html><body>oops</body></html>",
                "request-id", "r-3");
        // A non-JSON body gives the generic message, but the request id is still kept.
        assertEquals("Norbetor API returned HTTP 500.", server.getMessage());
        assertEquals("r-3", server.requestId());
        // 409 is expected to map to the validation exception, like 400.
        assertEquals(409, fails(NorbetorValidationException.class, 409, "{\"message\":\"conflict\"}").status());
    }

    @Test
    void retryableStatusesAndTransportErrorsAreRetried() {
        // 503 is retried, so the 200 reply is reached on the second attempt.
        Script s = new Script().then(503, "{}").then(200, "{\"styles\":[\"standard\"]}");
        assertEquals("standard", client(s, 2, false).styles().get("styles").at(0).asText());
        assertEquals(2, s.urls.size());

        // 501 is expected to fail at once: one attempt, and the 200 reply is never used.
        Script notImpl = new Script().then(501, "{}").then(200, "{}");
        assertThrows(NorbetorServerException.class, () -> client(notImpl, 2, false).styles());
        assertEquals(1, notImpl.urls.size());

        // With 2 retries, three 500s use up all 3 attempts; the fourth reply stays unused.
        Script always = new Script().then(500, "{}").then(500, "{}").then(500, "{}").then(200, "{}");
        assertThrows(NorbetorServerException.class, () -> client(always, 2, false).styles());
        assertEquals(3, always.urls.size());

        Script slow = new Script().fail(new HttpTimeoutException("t")).fail(new HttpTimeoutException("t"));
        // One retry means 2 attempts, and the timeout exception reports that count.
        assertEquals(2, assertThrows(NorbetorTimeoutException.class, () -> client(slow, 1, false).styles()).attempts());
        Script refused = new Script().fail(new IOException("Connection refused"));
        assertTrue(assertThrows(NorbetorNetworkException.class, () -> client(refused, 0, false).styles())
                .getMessage().contains("Connection refused"));

        // From these expectations: with no hint, the delay is 100ms times 2 raised to the attempt
        // number, capped at 300ms. Attempt 1 gives 200ms; attempt 5 would give 3200ms and is cut
        // to 300ms. A server hint larger than that is used as is (3s is above the cap), and a
        // smaller one (50ms) gives way to the computed 200ms.
        Backoff backoff = new Backoff(RetryConfig.builder().baseDelay(Duration.ofMillis(100)).factor(2)
                .maxDelay(Duration.ofMillis(300)).jitter(false).build());
        assertEquals(Duration.ofMillis(200), backoff.delayFor(1, null));
        assertEquals(Duration.ofMillis(300), backoff.delayFor(5, null));
        assertEquals(Duration.ofSeconds(3), backoff.delayFor(1, Duration.ofSeconds(3)));
        assertEquals(Duration.ofMillis(200), backoff.delayFor(1, Duration.ofMillis(50)));
    }

    @Test
    void envelopeIsUnwrappedOrThrown() {
        // The first body is an envelope, so its data object is returned. The second is a plain
        // object, returned whole. The blank third body gives a null node.
        Script s = new Script().then(200, "{\"available\":true,\"data\":{\"x\":1}}").then(200, "{\"x\":2,\"y\":3}")
                .then(200, "  ");
        NorbetorClient c = client(s, 0, false);
        assertEquals(1, c.mapConfig().get("x").asInt());
        assertEquals(3, c.mapConfig().get("y").asInt());
        assertTrue(c.mapConfig().isNull());

        // available:false on an HTTP 200 is turned into ServiceUnavailable. status() is the HTTP
        // 200, while upstreamStatus and provider come from the body. With retryUnavailable off,
        // there is one attempt only.
        String unavailable = "{\"available\":false,\"status\":503,\"provider\":\"router\"}";
        Script down = new Script().then(200, unavailable).then(200, "{\"available\":true,\"data\":{\"ok\":true}}");
        NorbetorServiceUnavailableException e = assertThrows(NorbetorServiceUnavailableException.class,
                () -> client(down, 2, false).isochrone(Map.of()));
        assertEquals(503, e.upstreamStatus());
        assertEquals("router", e.provider());
        assertEquals(200, e.status());
        assertEquals(1, down.urls.size());

        Script retried = new Script().then(200, unavailable).then(200, "{\"available\":true,\"data\":{\"ok\":true}}");
        // With retryUnavailable on, the envelope is retried and the second reply's data is
        // returned.
        assertTrue(client(retried, 2, true).isochrone(Map.of()).getBoolean("ok"));
        assertEquals(2, retried.urls.size());
        Script exhausted = new Script().then(200, unavailable).then(200, unavailable).then(200, "{}");
        // One retry allows 2 attempts, both unavailable, so the third reply is never read.
        assertThrows(NorbetorServiceUnavailableException.class, () -> client(exhausted, 1, true).isochrone(Map.of()));
        assertEquals(2, exhausted.urls.size());
    }

    @Test
    void requestsCarryTheirHeadersQueryAndBatches() {
        Script s = new Script();
        NorbetorClient c = client(s, 0, false);
        // Caller headers whose names match the client's own (any case) do not replace them; other
        // extra headers pass through. Recorded names are lower case, and a GET carries no
        // content-type.
        new RequestExecutor(c.config(), s).get("/x", null, Map.of("Accept", "text/html", "X-API-KEY", "other", "x-extra", "1"));
        Map<String, String> h = s.headers.get(0);
        assertEquals(KEY, h.get("x-api-key"));
        assertEquals("application/json", h.get("accept"));
        assertEquals("1", h.get("x-extra"));
        assertTrue(h.get("user-agent").startsWith("norbetor-java/"));
        assertFalse(h.containsKey("content-type"));
        // The path segment is percent-encoded (space becomes %20), and null arguments are left out
        // of the query string.
        c.placeNearby("cafe one", null, null, 5);
        assertEquals("GET https://maps.test/api/v1/places/cafe%20one/nearby?limit=5", s.urls.get(1));
        // An empty string and a null are both dropped, so only q is sent.
        c.searchSuggestions("abd", "", null);
        assertEquals("GET https://maps.test/api/v1/search/suggestions?q=abd", s.urls.get(2));
        c.reportIncident("crash", 31.9, 35.9, null);
        assertEquals("application/json", s.headers.get(3).get("content-type"));
        // The POST body is compact JSON in field order, and the null last argument is omitted.
        assertEquals("{\"type\":\"crash\",\"lat\":31.9,\"lng\":35.9}", s.bodies.get(3));

        String session = NorbetorClient.createSearchSessionId();
        Supplier<SearchOptions.Builder> opts = () -> SearchOptions.builder().near(LatLng.of(31.95, 35.91));
        c.search("coffee", opts.get().session(session).build());
        Map<String, String> sh = s.headers.get(4);
        // Search requests are marked with source "sdk" and carry the session id; with analytics
        // left at its default, no analytics header is sent.
        assertEquals("sdk", sh.get("x-norbetor-source"));
        assertEquals(session, sh.get("x-norbetor-session"));
        assertFalse(sh.containsKey("x-norbetor-analytics"));
        c.search("coffee", opts.get().analytics(false).build());
        assertEquals("off", s.headers.get(5).get("x-norbetor-analytics"));
        // This client shares the same Script, so its requests land at index 6 and 7. A per-call
        // analytics(true) overrides the client-wide off.
        NorbetorClient quiet = NorbetorClient.builder().apiKey(KEY).transport(s).searchAnalytics(false).build();
        quiet.search("coffee");
        assertEquals("off", s.headers.get(6).get("x-norbetor-analytics"));
        quiet.search("coffee", opts.get().analytics(true).build());
        assertFalse(s.headers.get(7).containsKey("x-norbetor-analytics"));
        // A blank query is rejected before any request, so the count stays at the 8 recorded
        // above.
        assertThrows(NorbetorValidationException.class, () -> c.search("   "));
        assertEquals(8, s.urls.size());

        // 45 events go out as three batches (20, 20 and 5, as the replies' totals show). Accepted
        // and rejected counts are summed: 18+20+3 = 41 and 2+0+2 = 4. Reasons are merged per key:
        // unknown_query 2+1 = 3, stale 1.
        Script events = new Script().then(200, "{\"accepted\":18,\"rejected\":2,\"reasons\":{\"unknown_query\":2}}")
                .then(200, "{\"accepted\":20,\"rejected\":0}")
                .then(200, "{\"accepted\":3,\"rejected\":2,\"reasons\":{\"unknown_query\":1,\"stale\":1}}");
        List<SearchEvent> list = new ArrayList<>();
        for (int i = 0; i < 45; i++) list.add(SearchEvent.click("q" + i).slug("cafe-" + i).position(i).build());
        var sent = client(events, 0, false).sendSearchEvents(list);
        assertEquals(3, events.urls.size());
        assertEquals(41, sent.accepted());
        assertEquals(4, sent.rejected());
        assertEquals(Map.of("unknown_query", 3, "stale", 1), sent.reasons());

        // 120 queries are expected in three bodies of 50, 50 and 20. The second ends at street 99,
        // and the third runs from street 100 to 119.
        Script batch = new Script();
        List<String> queries = new ArrayList<>();
        for (int i = 0; i < 120; i++) queries.add("street " + i);
        client(batch, 0, false).geocodeBatch(queries);
        assertEquals(3, batch.bodies.size());
        assertTrue(batch.bodies.get(2).startsWith("{\"queries\":[\"street 100\","));
        assertTrue(batch.bodies.get(2).endsWith("\"street 119\"]}"));
        assertTrue(batch.bodies.get(1).contains("\"street 99\"]"));
    }
}
