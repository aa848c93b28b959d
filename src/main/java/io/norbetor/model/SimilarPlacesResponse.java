package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for the {@code similarPlaces} result: the resolved source and the
 * similar places in {@link #items()}.
 */
public final class SimilarPlacesResponse {
    private final JsonNode node;
    private final List<Place> items;

    private SimilarPlacesResponse(JsonNode node, List<Place> items) {
        this.node = node;
        this.items = items;
    }

    public static SimilarPlacesResponse from(JsonNode node) {
        JsonNode n = node != null ? node : JsonNode.of(null);
        List<Place> it = new ArrayList<Place>();
        for (JsonNode p : n.get("items").elements()) {
            Place pl = Place.from(p);
            if (pl != null) {
                it.add(pl);
            }
        }
        return new SimilarPlacesResponse(n, Collections.unmodifiableList(it));
    }

    /** Echo of how the reference resolved. */
    public String source() {
        return node.get("source").asText();
    }

    /** Similar places; may be empty. */
    public List<Place> items() {
        return items;
    }

    /** All wire fields, independent of the mapped subset. */
    public Map<String, Object> raw() {
        return node.asMap();
    }
}
