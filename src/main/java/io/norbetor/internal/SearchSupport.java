/*
 * Static rules for search requests: header names and values, the session-token format, and a
 * generator that only yields valid tokens. It also holds argument checks that throw
 * NorbetorConfigException and a planner that splits analytics events into batches under the
 * per-request count and byte limits. Nothing here does I/O, and the only shared state is the
 * lazily created random source.
 */
package io.norbetor.internal;

import io.norbetor.exceptions.NorbetorConfigException;
import io.norbetor.internal.json.Json;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Pure helpers for the Search Engine accessor: the {@code session} rule and minimal input validation. */
public final class SearchSupport {

    private SearchSupport() {}

    /** Header carrying the consumer surface; always {@code sdk} from this SDK. */
    public static final String HEADER_SOURCE = "x-norbetor-source";
    /** Header carrying the caller's anonymous session token. */
    public static final String HEADER_SESSION = "x-norbetor-session";
    /** Header carrying the caller's opt-out; send {@code off} to turn off analytics capture. */
    public static final String HEADER_ANALYTICS = "x-norbetor-analytics";
    /** The {@code x-norbetor-source} value this SDK sends on search requests. */
    public static final String SOURCE_SDK = "sdk";
    /** The {@code x-norbetor-analytics} value that opts a request out of analytics. */
    public static final String ANALYTICS_OFF = "off";
    /** Max events per search-events request. */
    public static final int MAX_EVENTS_PER_REQUEST = 20;
    /** Max body bytes per search-events request. */
    public static final int MAX_EVENTS_BODY_BYTES = 16_384;
    /** Fixed {@code {"events":[]}} envelope size, used for pre-flight batch sizing. */
    private static final int EVENTS_ENVELOPE_BYTES = 13;

    /**
     * Token shape is 16 to 64 characters of letters, digits, underscore and hyphen, matched
     * against the whole string.
     */
    private static final Pattern SESSION_ID = Pattern.compile("[A-Za-z0-9_-]{16,64}");
    /**
     * Used with find, so six consecutive digits anywhere reject the token, as in
     * "user_12345678abcdef".
     */
    private static final Pattern SIX_DIGIT_RUN = Pattern.compile("[0-9]{6}");

    /** True when {@code s} is shaped like a session token AND carries no run of 6+ digits. */
    public static boolean isValidSessionId(String s) {
        return s != null && SESSION_ID.matcher(s).matches() && !SIX_DIGIT_RUN.matcher(s).find();
    }

    /** Throws {@link NorbetorConfigException} unless {@code s} is a valid {@code session} value. Returns it. */
    public static String requireSessionId(String s) {
        if (!isValidSessionId(s)) {
            throw new NorbetorConfigException("search: 'session' must be 16-64 characters of A-Z a-z 0-9 _ - "
                + "with no run of 6 or more digits (use NorbetorClient.createSearchSessionId()).");
        }
        return s;
    }

    /** Lazily initialized random source for generated session ids. */
    private static final class RandomHolder {
        /**
         * The nested holder means the SecureRandom is created on the first createSessionId call
         * rather than when SearchSupport loads.
         */
        static final SecureRandom RANDOM = new SecureRandom();
    }

    private static final char[] SESSION_ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    /**
     * A length of 22 falls inside the 16 to 64 range, so only the digit-run rule can reject a
     * generated value.
     */
    private static final int GENERATED_SESSION_ID_LENGTH = 22;

    /** Generates a {@code session} value that always passes {@link #isValidSessionId}. */
    public static String createSessionId() {
        final byte[] bytes = new byte[GENERATED_SESSION_ID_LENGTH];
        final char[] chars = new char[GENERATED_SESSION_ID_LENGTH];
        String id;
        do {
            RandomHolder.RANDOM.nextBytes(bytes);
            for (int i = 0; i < chars.length; i++) {
                // Masking with 0x3F keeps six bits, an index from 0 to 63 that maps uniformly onto
                // the 64-character alphabet.
                chars[i] = SESSION_ALPHABET[bytes[i] & 0x3F];
            }
            id = new String(chars);
        } while (!isValidSessionId(id));
        return id;
    }

    /** Throws {@link NorbetorConfigException} unless {@code value} is one of {@code allowed} (compared via toString). */
    public static String requireOneOf(String name, String value, Object[] allowed) {
        StringBuilder list = new StringBuilder();
        for (Object a : allowed) {
            String s = String.valueOf(a);
            // Returns at the first match. The list of allowed values is completed only when
            // nothing matches, giving a message like: price must be one of 1, 2, 3, 4 (got "5").
            if (s.equals(value)) return value;
            if (list.length() > 0) list.append(", ");
            list.append(s);
        }
        throw new NorbetorConfigException(name + " must be one of " + list + " (got \"" + value + "\").");
    }

    private static final Object[] PRICE_LEVELS = {1, 2, 3, 4};

    /** Asserts {@code level} ∈ {1..4}. */
    public static int requirePriceLevel(String name, int level) {
        // String forms are compared, so level 3 matches the boxed 3 in PRICE_LEVELS.
        requireOneOf(name, String.valueOf(level), PRICE_LEVELS);
        return level;
    }

    /** Asserts a finite number. */
    public static double requireFinite(String name, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new NorbetorConfigException(name + " must be a finite number (got " + value + ").");
        }
        return value;
    }

    /** Asserts a valid lat/lng coordinate. */
    public static void requireLatLng(String name, double lat, double lng) {
        requireFinite(name + " latitude", lat);
        requireFinite(name + " longitude", lng);
        // Bounds are inclusive, so ±90 and ±180 pass. The finite checks run first because NaN
        // fails every comparison and would otherwise slip past these range tests.
        if (lat < -90 || lat > 90) throw new NorbetorConfigException(name + " latitude out of range [-90,90]: " + lat);
        if (lng < -180 || lng > 180) throw new NorbetorConfigException(name + " longitude out of range [-180,180]: " + lng);
    }

    /** A finite double as an exact decimal string (no exponent/rounding). */
    public static String plainNumber(double n) {
        // Going through Double.toString keeps the shortest decimal form of the double rather than
        // its full binary expansion: 1.0E-7 gives 0.0000001 and 10.0 gives 10. NaN and infinities
        // are not valid BigDecimal input.
        return new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
    }

    /**
     * Plan splitting an event list into batches that each fit the 20-event / 16 KB body limits. Pure (no I/O).
     * Each event must serialize alone within the body cap (else a {@link NorbetorConfigException}).
     *
     * @param events the events to send (opaque pass-through maps)
     * @return ordered batches, each safe to send as one request
     */
    public static List<List<Map<String, Object>>> batchEvents(List<Map<String, Object>> events) {
        List<List<Map<String, Object>>> batches = new ArrayList<>();
        List<Map<String, Object>> cur = new ArrayList<>();
        // Every batch starts counting at the envelope size, and each event after the first also
        // costs one comma.
        int curBytes = EVENTS_ENVELOPE_BYTES;
        for (Map<String, Object> ev : events) {
            int evBytes = Json.write(ev).getBytes(StandardCharsets.UTF_8).length;
            // An event too big to fit even on its own aborts the whole plan before any batch is
            // returned.
            if (EVENTS_ENVELOPE_BYTES + evBytes > MAX_EVENTS_BODY_BYTES) {
                throw new NorbetorConfigException("sendSearchEvents: one event is larger than the 16 KB the API accepts per request.");
            }
            // A batch closes at 20 events or when the comma plus this event would push it past
            // 16384 bytes: at 16000 bytes, a 400-byte event gives 16401 and starts a new batch.
            boolean full = cur.size() >= MAX_EVENTS_PER_REQUEST
                || curBytes + 1 + evBytes > MAX_EVENTS_BODY_BYTES;
            if (!cur.isEmpty() && full) {
                batches.add(cur);
                cur = new ArrayList<>();
                curBytes = EVENTS_ENVELOPE_BYTES;
            }
            curBytes += evBytes + (cur.isEmpty() ? 0 : 1);
            cur.add(ev);
        }
        // An empty input list yields no batches.
        if (!cur.isEmpty()) batches.add(cur);
        return batches;
    }
}
