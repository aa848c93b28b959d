package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * The pre-computed open-state of a place — the {@code "hours"} object on a
 * place row. A {@code null} {@code hours} object decodes to an empty state.
 */
public final class PlaceHoursToday {

    public static final String STATE_OPEN = "open";

    public static final String STATE_CLOSING = "closing";

    public static final String STATE_CLOSED = "closed";

    private final JsonNode node;


    private PlaceHoursToday(JsonNode node) {
        this.node = node;
    }

    /** Decode from the {@code hours} object on a place row; {@code null} yields an empty state. */
    public static PlaceHoursToday from(JsonNode raw) {
        return new PlaceHoursToday(raw != null ? raw : JsonNode.of(null));
    }

    /** {@code "open"} / {@code "closing"} / {@code "closed"}. */
    public String state() {
        return node.get("state").asText();
    }

    // True when currently open. Treats "closing" as open.
    public boolean isOpen() {
        String s = state();
        return STATE_OPEN.equals(s) || STATE_CLOSING.equals(s);
    }

    /** True when the state is {@code "closing"}. */
    public boolean isClosing() {
        return STATE_CLOSING.equals(state());
    }

    /** True when the state is {@code "closed"}. */
    public boolean isClosed() {
        return STATE_CLOSED.equals(state());
    }

    public boolean alwaysOpen() {
        return node.get("alwaysOpen").asBoolean(false);
    }

    /** Backend-rendered closing time. */
    public String closesAt() {
        return node.get("closesAt").asText();
    }

    /** Backend-rendered opening time. */
    public String opensAt() {
        return node.get("opensAt").asText();
    }

    /** Day the place next opens. */
    public String opensDay() {
        return node.get("opensDay").asText();
    }

    public boolean hoursMayVary() {
        return node.get("hoursMayVary").asBoolean(false);
    }

    /** True when no state is known. */
    public boolean isEmpty() {
        return state() == null;
    }

    /** Full raw hours body for fields beyond the typed accessors. */
    public Map<String, Object> raw() {
        return node.asMap();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PlaceHoursToday{");
        if (!isEmpty()) {
            sb.append("state=").append(state());
            if (alwaysOpen()) {
                sb.append(", alwaysOpen");
            }
            if (closesAt() != null) {
                sb.append(", closesAt=").append(closesAt());
            }
            if (opensAt() != null) {
                sb.append(", opensAt=").append(opensAt());
            }
            if (opensDay() != null) {
                sb.append(", opensDay=").append(opensDay());
            }
            if (hoursMayVary()) {
                sb.append(", hoursMayVary");
            }
        }
        sb.append('}');
        return sb.toString();
    }
}
