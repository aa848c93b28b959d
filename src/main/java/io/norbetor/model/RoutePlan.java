package io.norbetor.model;

import io.norbetor.internal.Polyline;
import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Typed accessor over a {@code routing.plan} response. The leg geometries are
 * decoded by {@link #geometry()}.
 */
public final class RoutePlan {

    private final JsonNode root;

    private RoutePlan(JsonNode root) {
        this.root = root;
    }

    public static RoutePlan from(JsonNode node) {
        return new RoutePlan(node);
    }

    /** The routing engine result (nested under "engine"), or the root as a fallback. */
    private JsonNode engine() {
        JsonNode e = root.get("engine");
        return e.isNull() ? root : e;
    }

    /** The trip, from the engine's {@code data.trip} or, failing that, its {@code trip}. */
    public JsonNode trip() {
        JsonNode engine = engine();
        JsonNode trip = engine.get("data").get("trip");
        return trip.isNull() ? engine.get("trip") : trip;
    }

    /** Route duration in seconds, or null. */
    public Double durationSeconds() {
        return trip().get("summary").get("time").asDouble();
    }

    /** Route length in kilometres, or null. */
    public Double lengthKm() {
        return trip().get("summary").get("length").asDouble();
    }

    /**
     * The full route geometry as ordered coordinates: every leg's encoded-polyline {@code shape}
     * decoded at precision 1e6 and concatenated. Legs without a shape are skipped.
     */
    public List<LatLng> geometry() {
        List<LatLng> points = new ArrayList<>();
        for (JsonNode leg : trip().get("legs").elements()) {
            String shape = leg.get("shape").asText();
            if (shape != null && !shape.isEmpty()) {
                points.addAll(Polyline.decode(shape, 1_000_000));
            }
        }
        return points;
    }

    /** The engine path, or null. */
    public String path() {
        return engine().get("path").asText();
    }

    /** The {@code labels} block. */
    public Map<String, Object> labels() {
        return root.get("labels").asMap();
    }

    /** The {@code constraints} block, or null. */
    public Map<String, Object> constraints() {
        return root.get("constraints").asMap();
    }

    /** The {@code logistics} block, or null. */
    public Map<String, Object> logistics() {
        return root.get("logistics").asMap();
    }

    public ConstraintBlock signConstraints() {
        return ConstraintBlock.from(root.get("signConstraints"));
    }

    public ConstraintBlock incidentConstraints() {
        return ConstraintBlock.from(root.get("incidentConstraints"));
    }

    public ConstraintBlock reportedConstraints() {
        return ConstraintBlock.from(root.get("reportedConstraints"));
    }

    public ConstraintBlock roadEditConstraints() {
        return ConstraintBlock.from(root.get("roadEditConstraints"));
    }

    /** The {@code routeProfile} block, or null. */
    public Map<String, Object> routeProfile() {
        return root.get("routeProfile").asMap();
    }

    /** The raw response map. */
    public Map<String, Object> raw() {
        return root.asMap();
    }

    /** Constraint block (sign / incident / reported / road edit). */
    public static final class ConstraintBlock {
        private final boolean applied;
        private final int count;
        private final String source;

        private ConstraintBlock(boolean applied, int count, String source) {
            this.applied = applied;
            this.count = count;
            this.source = source;
        }

        static ConstraintBlock from(JsonNode n) {
            int count = n.get("blockingCount")
                    .asInt(n.get("noEntryCount").asInt(0));
            return new ConstraintBlock(n.get("applied").asBoolean(false), count, n.get("source").asText());
        }

        public boolean applied() { return applied; }
        public int count() { return count; }
        public String source() { return source; }
    }
}
