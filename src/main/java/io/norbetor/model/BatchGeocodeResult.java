/*
 * Immutable result for one batch-geocode query, built only through from() out of a decoded JSON
 * object whose camelCase keys map one-to-one onto the fields. The whole node is also kept as raw,
 * so fields beyond the typed ones stay reachable. Coordinates are boxed Doubles, which lets
 * location() return null instead of a point.
 */
package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * Result of batch geocoding a single query: coordinates, display name,
 * type, category, structured address, and the full raw item.
 */
public final class BatchGeocodeResult {

    private final String query;
    private final boolean found;
    private final Double lat;
    private final Double lng;
    private final String displayName;
    private final String type;
    private final String category;
    private final Map<String, Object> address;
    /**
     * Full decoded item, including query, found and the other typed keys.
     */
    private final Map<String, Object> raw;

    private BatchGeocodeResult(String query, boolean found, Double lat, Double lng, String displayName,
                               String type, String category, Map<String, Object> address, Map<String, Object> raw) {
        this.query = query;
        this.found = found;
        this.lat = lat;
        this.lng = lng;
        this.displayName = displayName;
        this.type = type;
        this.category = category;
        this.address = address;
        this.raw = raw;
    }

    /**
     * found falls back to false through asBoolean(false); lat and lng use asDouble() with no
     * default and stay boxed, so whatever it yields for a missing key passes straight through.
     */
    public static BatchGeocodeResult from(JsonNode node) {
        return new BatchGeocodeResult(
            node.get("query").asText(),
            node.get("found").asBoolean(false),
            node.get("lat").asDouble(),
            node.get("lng").asDouble(),
            node.get("displayName").asText(),
            node.get("type").asText(),
            node.get("category").asText(),
            node.get("address").asMap(),
            node.asMap()
        );
    }

    public String query() { return query; }
    public boolean found() { return found; }
    public Double lat() { return lat; }
    public Double lng() { return lng; }
    /**
     * Returns null unless both lat and lng are non-null; one missing coordinate is enough to give
     * no point.
     */
    public LatLng location() { return lat != null && lng != null ? LatLng.of(lat, lng) : null; }
    public String displayName() { return displayName; }
    public String type() { return type; }
    public String category() { return category; }
    public Map<String, Object> address() { return address; }
    public Map<String, Object> raw() { return raw; }
}
