/*
 * A single geocode hit, decoded by from() from a snake_case JSON object (place_id, display_name,
 * lon) and held as an immutable value. The full node is kept as raw. Coordinates are primitive
 * doubles, so location() always builds a point, even for a hit that carried none.
 */
package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * One geocode hit.
 */
public final class GeocodeResult {
    private final Long placeId;
    private final double lat;
    private final double lng;
    private final String name;
    private final String displayName;
    private final String category;
    private final String type;
    private final Map<String, Object> address;
    private final Map<String, Object> raw;


    private GeocodeResult(Long placeId, double lat, double lng, String name, String displayName,
                          String category, String type, Map<String, Object> address, Map<String, Object> raw) {
        this.placeId = placeId;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.displayName = displayName;
        this.category = category;
        this.type = type;
        this.address = address;
        this.raw = raw;
    }

    public static GeocodeResult from(JsonNode node) {
        // lat and lon fall back to 0.0 through asDouble(0.0), so a hit without coordinates reads
        // as 0,0 rather than failing. place_id goes through asLong() into a boxed Long.
        return new GeocodeResult(
            node.get("place_id").asLong(),
            node.get("lat").asDouble(0.0),
            node.get("lon").asDouble(0.0),
            node.get("name").asText(),
            node.get("display_name").asText(),
            node.get("category").asText(),
            node.get("type").asText(),
            node.get("address").asMap(),
            node.asMap()
        );
    }

    public Long placeId() {
        return placeId;
    }

    public double lat() {
        return lat;
    }

    /**
     * Backed by the wire key lon, not lng.
     */
    public double lng() {
        return lng;
    }

    public LatLng location() {
        return LatLng.of(lat, lng);
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public String category() {
        return category;
    }

    public String type() {
        return type;
    }

    /** {@code address.*} sub-map. */
    public Map<String, Object> address() {
        return address;
    }

    /** Full decoded raw hit. */
    public Map<String, Object> raw() {
        return raw;
    }

    @Override
    public String toString() {
        // Shows only the display name and coordinates, for example GeocodeResult{Main St @
        // 24.7,46.6}.
        return "GeocodeResult{" + displayName + " @ " + lat + "," + lng + "}";
    }
}
