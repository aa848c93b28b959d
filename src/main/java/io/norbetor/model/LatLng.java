package io.norbetor.model;

import java.util.Objects;

/**
 * A geographic coordinate — {@code lat}/{@code lng} decimal degrees with an
 * optional human label. Convertible from and to {@code [lng, lat]} GeoJSON
 * and parseable from {@code POINT(lng lat)} WKT.
 *
 * <p>Equality and hash include {@link #name()} — two coordinates with the same
 * lat/lng but different labels are not equal.</p>
 */
public final class LatLng {

    private final double lat;
    private final double lng;
    private final String name;

    public LatLng(double lat, double lng, String name) {
        this.lat = lat;
        this.lng = lng;
        this.name = name;
    }

    public static LatLng of(double lat, double lng) {
        return new LatLng(lat, lng, null);
    }

    public static LatLng named(double lat, double lng, String name) {
        return new LatLng(lat, lng, name);
    }

    /** Build from a GeoJSON-order {@code [lng, lat]} coordinate. */
    public static LatLng fromGeoJSON(double[] lngLat) {
        if (lngLat == null || lngLat.length < 2) {
            throw new IllegalArgumentException("GeoJSON coordinate must be [lng, lat]");
        }
        return new LatLng(lngLat[1], lngLat[0], null);
    }

    /**
     * Parse decimal {@code lng lat} (or {@code lng,lat}) from a WKT string
     * shaped {@code POINT(lng lat)}. Returns {@code null} on any malformed
     * input. No validation that coordinates fall within valid ranges.
     */
    public static LatLng fromWkt(String wkt) {
        if (wkt == null) {
            return null;
        }
        String trimmed = wkt.trim();
        int open = trimmed.indexOf('(');
        int close = trimmed.indexOf(')');
        if (open < 0 || close < 0 || close <= open) {
            return null;
        }
        String inner = trimmed.substring(open + 1, close).trim();
        String[] parts = inner.split("[ ,]+");
        if (parts.length < 2) {
            return null;
        }
        try {
            double lng = Double.parseDouble(parts[0]);
            double lat = Double.parseDouble(parts[1]);
            return new LatLng(lat, lng, null);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public double lat() {
        return lat;
    }

    public double lng() {
        return lng;
    }

    public String name() {
        return name;
    }

    /** GeoJSON coordinate tuple {@code [lng, lat]} for this point. */
    public double[] toGeoJSON() {
        return new double[] { lng, lat };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(other.lat, lat) == 0
            && Double.compare(other.lng, lng) == 0
            && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lng, name);
    }

    @Override
    public String toString() {
        return "LatLng{lat=" + lat + ", lng=" + lng + (name != null ? ", name='" + name + "'" : "") + "}";
    }
}
