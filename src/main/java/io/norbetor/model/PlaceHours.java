package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * Open-hours / holiday state for one place.
 */
public final class PlaceHours {
    private final JsonNode node;


    private PlaceHours(JsonNode node) {
        this.node = node;
    }

    public static PlaceHours from(JsonNode node) {
        return new PlaceHours(node);
    }

    public String slug() {
        return node.get("slug").asText();
    }

    public boolean hasHours() {
        return node.get("hasHours").asBoolean(false);
    }

    /** Weekly schedule, raw. */
    public Map<String, Object> weekly() {
        return node.get("weekly").asMap();
    }

    public String openState() {
        return node.get("openState").asText();
    }

    public String openText() {
        return node.get("openText").asText();
    }

    /** The next open/close transition, raw. */
    public Map<String, Object> nextChange() {
        return node.get("nextChange").asMap();
    }

    /** Holiday override, raw. */
    public Map<String, Object> holiday() {
        return node.get("holiday").asMap();
    }

    /** Full raw hours body for fields beyond the typed accessors. */
    public Map<String, Object> raw() {
        return node.asMap();
    }
}
