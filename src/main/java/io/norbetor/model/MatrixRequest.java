/*
 * Immutable matrix request, collected by its Builder and serialized by toBody() into a map with a
 * single payload key. At build time the sources and targets are copied into new lists, so later
 * changes to the builder leave a built request unchanged. Points come out as {lat, lon} maps
 * through Coords.latLonList and keep the order they were added in.
 */
package io.norbetor.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matrix request input. Sends
 * {@code {"payload": {"sources": [...], "targets": [...], "costing": "...", "units": "..."}}}.
 */
public final class MatrixRequest {
    private final List<LatLng> sources;
    private final List<LatLng> targets;
    private final String costing;
    private final String units;


    private MatrixRequest(Builder builder) {
        this.sources = new ArrayList<LatLng>(builder.sources);
        this.targets = new ArrayList<LatLng>(builder.targets);
        this.costing = builder.costing;
        this.units = builder.units;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> toBody() {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("sources", Coords.latLonList(sources));
        payload.put("targets", Coords.latLonList(targets));
        // costing and units are put even when null, so the payload always carries all four keys.
        payload.put("costing", costing);
        payload.put("units", units);

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("payload", payload);
        return body;
    }

    public static final class Builder {
        private final List<LatLng> sources = new ArrayList<LatLng>();
        private final List<LatLng> targets = new ArrayList<LatLng>();
        private String costing;
        private String units;

        /**
         * Appends: source(a).source(b) gives two sources in that order.
         */
        public Builder source(LatLng source) {
            this.sources.add(source);
            return this;
        }

        /**
         * Replaces rather than appends, so any points added earlier with source() are dropped. A
         * null list throws NullPointerException from addAll after clear() has already emptied the
         * builder.
         */
        public Builder sources(List<LatLng> sources) {
            this.sources.clear();
            this.sources.addAll(sources);
            return this;
        }

        public Builder target(LatLng target) {
            this.targets.add(target);
            return this;
        }

        /**
         * Same replace behaviour as sources(List), applied to targets.
         */
        public Builder targets(List<LatLng> targets) {
            this.targets.clear();
            this.targets.addAll(targets);
            return this;
        }

        public Builder costing(String costing) {
            this.costing = costing;
            return this;
        }

        public Builder units(String units) {
            this.units = units;
            return this;
        }

        public MatrixRequest build() {
            return new MatrixRequest(this);
        }
    }
}
