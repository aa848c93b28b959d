/*
 * Converts between LatLng lists and encoded polyline text. encode scales each coordinate by
 * precision, rounds it, and writes its difference from the previous point through encodeSigned.
 * decode reads two variable-length values per point and adds them to running totals before
 * dividing by precision, so both sides must use the same precision.
 */
package io.norbetor.internal;

import io.norbetor.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Encoded Polyline encode/decode.
 */
public final class Polyline {

    private Polyline() {}

    /**
     * Encode a list of points as an Encoded Polyline string.
     *
     * @param points    ordered {@link LatLng} points (0, 1, or many)
     * @param precision scale factor coordinates are multiplied by before rounding
     * @return the encoded polyline
     */
    public static String encode(List<LatLng> points, int precision) {
        StringBuilder sb = new StringBuilder();
        // No points yields an empty string, which decode turns back into an empty list.
        if (points == null || points.isEmpty()) return sb.toString();
        double f = precision;
        long prevLat = 0, prevLng = 0;
        for (LatLng p : points) {
            long lat = Math.round(p.lat() * f);
            long lng = Math.round(p.lng() * f);
            // Deltas are written, not absolute values, so the first point is relative to zero:
            // with precision 100000, the point (38.5, -120.2) writes 3850000 and -12020000.
            encodeSigned(sb, lat - prevLat);
            encodeSigned(sb, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    /** Zigzag + 5-bit chunked encode of a signed integer into polyline chars. */
    private static void encodeSigned(StringBuilder sb, long value) {
        // Shifting left one bit and inverting negatives puts the sign in the low bit: 1 becomes 2
        // and -1 becomes 1, so small magnitudes of either sign stay short.
        long v = value < 0 ? ~(value << 1) : value << 1;
        // Each 5-bit chunk is written low bits first and carries the 0x20 continuation flag while
        // more chunks follow; adding 63 keeps every character printable.
        while (v >= 0x20) {
            char c = (char) ((0x20 | (v & 0x1f)) + 63);
            sb.append(c);
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /**
     * Decode an Encoded Polyline string into a list of points.
     *
     * @param encoded   encoded polyline (may be empty/null)
     * @param precision scale factor the decoded integers are divided by
     * @return decoded points (empty list for null/empty input)
     */
    public static List<LatLng> decode(String encoded, int precision) {
        List<LatLng> out = new ArrayList<>();
        if (encoded == null || encoded.isEmpty()) return out;
        int index = 0, len = encoded.length();
        long lat = 0, lng = 0;
        double f = precision;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            // A set low bit means the value was negative, so it is inverted to undo the zigzag
            // step of encodeSigned.
            long dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20 && index < len);
            long dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            lng += dlng;

            out.add(LatLng.of(lat / f, lng / f));
        }
        return out;
    }
}
