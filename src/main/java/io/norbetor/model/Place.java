package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One place. Field names match the wire's camelCase exactly; nested objects
 * ride along on {@link #raw()}.
 */
public final class Place {
    private final JsonNode node;


    private Place(JsonNode node) {
        this.node = node;
    }

    /** Returns {@code null} for null or non-object input. */
    public static Place from(JsonNode node) {
        if (node == null || node.isNull() || !node.isObject()) {
            return null;
        }
        return new Place(node);
    }

    public String id() {
        return node.get("id").asText();
    }

    public String slug() {
        return node.get("slug").asText();
    }

    public String nameEn() {
        return node.get("nameEn").asText();
    }

    public String nameAr() {
        return node.get("nameAr").asText();
    }

    public String logoUrl() {
        return node.get("logoUrl").asText();
    }

    public String canonicalCategorySlug() {
        return node.get("canonicalCategorySlug").asText();
    }

    // Place center as WKT "POINT(lng lat)". Use centerLatLng() to parse it.
    public String center() {
        return node.get("center").asText();
    }

    // The center decoded from WKT to decimal lat/lng; null when absent/malformed.
    public LatLng centerLatLng() {
        return LatLng.fromWkt(center());
    }

    public Double rating() {
        return node.get("rating").asDouble();
    }

    public boolean sponsored() {
        return node.get("sponsored").asBoolean(false);
    }

    public String claimStatus() {
        return node.get("claimStatus").asText();
    }

    public List<Object> categories() {
        return node.get("categories").asList();
    }

    public List<JsonNode> entrances() {
        return node.get("entrances").elements();
    }

    public Double distanceKm() {
        return node.get("distanceKm").asDouble();
    }

    public Double lat() {
        return node.get("lat").asDouble();
    }

    public Double lng() {
        return node.get("lng").asDouble();
    }

    // Non-null text values of the rawCategories array.
    public List<String> rawCategories() {
        List<String> list = new ArrayList<String>();
        for (JsonNode n : node.get("rawCategories").elements()) {
            String s = n.asText();
            if (s != null) {
                list.add(s);
            }
        }
        return Collections.unmodifiableList(list);
    }

    public String iconLightUrl() {
        return node.get("iconLightUrl").asText();
    }

    // Dark-map variant of iconLightUrl.
    public String iconDarkUrl() {
        return node.get("iconDarkUrl").asText();
    }

    public String imageUrl() {
        return node.get("imageUrl").asText();
    }

    public boolean promoted() {
        return node.get("promoted").asBoolean(false);
    }

    public boolean nameEnTransliterated() {
        return node.get("nameEnTransliterated").asBoolean(false);
    }

    // Match segments for this row. See SearchHighlight.
    public SearchHighlight highlight() {
        return SearchHighlight.from(node.get("highlight"));
    }

    public Integer reviewCount() {
        return node.get("reviewCount").asInt();
    }

    // Category label for this row (distinct from {@link #categories()}).
    public String categoryName() {
        return node.get("categoryName").asText();
    }

    public String priceRange() {
        return node.get("priceRange").asText();
    }

    public Integer priceLevel() {
        return node.get("priceLevel").asInt();
    }

    public String address() {
        return node.get("address").asText();
    }

    public String area() {
        return node.get("area").asText();
    }

    // Open-state from the "hours" object.
    public PlaceHoursToday hours() {
        return PlaceHoursToday.from(node.get("hours"));
    }

    // Non-null text values of the highlights array.
    public List<String> highlights() {
        List<String> list = new ArrayList<String>();
        for (JsonNode n : node.get("highlights").elements()) {
            String s = n.asText();
            if (s != null) {
                list.add(s);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * The navigation target from the first arrival-intelligence candidate.
     * Prefers its {@code routeTarget}, falling back to its
     * {@code coordinates}. Empty when no candidates or coordinates exist.
     */
    public Optional<LatLng> routeTarget() {
        JsonNode arrival = node.get("arrivalIntelligence");
        if (!arrival.isObject()) {
            return Optional.empty();
        }
        JsonNode candidates = arrival.get("candidates");
        if (!candidates.isArray() || candidates.size() == 0) {
            return Optional.empty();
        }
        JsonNode best = candidates.at(0);
        JsonNode routeTarget = best.get("routeTarget");
        Double lat = routeTarget.get("lat").asDouble();
        Double lng = routeTarget.get("lng").asDouble();
        if (lat != null && lng != null) {
            return Optional.of(LatLng.of(lat, lng));
        }
        JsonNode coords = best.get("coordinates");
        lat = coords.get("lat").asDouble();
        lng = coords.get("lng").asDouble();
        if (lat != null && lng != null) {
            return Optional.of(LatLng.of(lat, lng));
        }
        return Optional.empty();
    }

    public List<JsonNode> reviews() {
        return node.get("reviews").elements();
    }

    public List<JsonNode> photos() {
        return node.get("photos").elements();
    }

    public List<JsonNode> questions() {
        return node.get("questions").elements();
    }

    public Map<String, Object> arrivalIntelligence() {
        return node.get("arrivalIntelligence").asMap();
    }

    /** Full raw row for fields beyond the typed accessors. */
    public Map<String, Object> raw() {
        return node.asMap();
    }

    /** The underlying {@link JsonNode} escape hatch. */
    public JsonNode node() {
        return node;
    }

    @Override
    public String toString() {
        return "Place{" + slug() + " '" + nameEn() + "'}";
    }
}
