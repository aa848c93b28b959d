/*
 * Builds the options body for routing.plan from values set on the nested Builder. build() only
 * copies the builder's fields; the two-location rule is checked later, in toBody(). toBody()
 * writes each location as a small map and then every option in a fixed order. Options left unset
 * are still put as null, except vehicle, which is left out when null.
 */
package io.norbetor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Typed builder for the {@code routing.plan} options body; at least two locations are required.
 */
public final class RoutePlanRequest {

    private final List<LatLng> locations;
    private final String costing;
    private final String preference;
    private final List<String> avoid;
    private final Boolean optimize;
    private final Boolean avoidIncidents;
    private final Boolean avoidReported;
    private final List<String> disregard;
    private final String constraintsText;
    private final Boolean includeLabels;
    private final String language;
    private final String departureTime;
    private final Map<String, Object> vehicle;

    private RoutePlanRequest(Builder b) {
        // Copies the builder's list so that later addLocation calls on the builder do not change
        // this request; the other fields are stored as given.
        this.locations = new ArrayList<>(b.locations);
        this.costing = b.costing;
        this.preference = b.preference;
        this.avoid = b.avoid;
        this.optimize = b.optimize;
        this.avoidIncidents = b.avoidIncidents;
        this.avoidReported = b.avoidReported;
        this.disregard = b.disregard;
        this.constraintsText = b.constraintsText;
        this.includeLabels = b.includeLabels;
        this.language = b.language;
        this.departureTime = b.departureTime;
        this.vehicle = b.vehicle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> toBody() {
        // A request with zero or one location builds without error and only fails here, when the
        // body is made.
        if (locations == null || locations.size() < 2) {
            throw new IllegalArgumentException("routing.plan requires at least 2 locations");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        List<Map<String, Object>> locs = new ArrayList<>();
        // A null entry from addLocation throws a NullPointerException here when l.lng() is read.
        for (LatLng l : locations) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Each location map puts lon before lat, so lat 1 and lng 2 become {"lon": 2, "lat":
            // 1}; "name" is added only when the location has one.
            m.put("lon", l.lng());
            m.put("lat", l.lat());
            if (l.name() != null) {
                m.put("name", l.name());
            }
            locs.add(m);
        }
        body.put("locations", locs);
        // These keys are always present, with a null value when the option was never set.
        body.put("costing", costing);
        body.put("preference", preference);
        body.put("avoid", avoid);
        body.put("optimize", optimize);
        body.put("avoidIncidents", avoidIncidents);
        body.put("avoidReported", avoidReported);
        body.put("disregard", disregard);
        body.put("constraintsText", constraintsText);
        body.put("includeLabels", includeLabels);
        body.put("language", language);
        body.put("departureTime", departureTime);
        // Unlike the options above, vehicle is left out of the body entirely when unset.
        if (vehicle != null) {
            body.put("vehicle", vehicle);
        }
        return body;
    }

    public static final class Builder {
        private final List<LatLng> locations = new ArrayList<>();
        private String costing;
        private String preference;
        private List<String> avoid;
        private Boolean optimize;
        private Boolean avoidIncidents;
        private Boolean avoidReported;
        private List<String> disregard;
        private String constraintsText;
        private Boolean includeLabels;
        private String language;
        private String departureTime;
        private Map<String, Object> vehicle;

        public Builder addLocation(LatLng location) {
            this.locations.add(location);
            return this;
        }

        /**
         * Replaces all locations added so far, in the given order; a null list throws from addAll.
         */
        public Builder locations(List<LatLng> locations) {
            this.locations.clear();
            this.locations.addAll(locations);
            return this;
        }

        public Builder costing(String costing) {
            this.costing = costing;
            return this;
        }

        public Builder preference(String preference) {
            this.preference = preference;
            return this;
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the varargs array. Calling avoid() with
         * no arguments stores an empty list, so "avoid" is then sent as [] rather than null.
         */
        public Builder avoid(String... avoid) {
            this.avoid = Arrays.asList(avoid);
            return this;
        }

        public Builder optimize(boolean optimize) {
            this.optimize = optimize;
            return this;
        }

        public Builder avoidIncidents(boolean avoidIncidents) {
            this.avoidIncidents = avoidIncidents;
            return this;
        }

        public Builder avoidReported(boolean avoidReported) {
            this.avoidReported = avoidReported;
            return this;
        }

        /**
         * Works like avoid: each call replaces the earlier list, and no arguments give an empty
         * list.
         */
        public Builder disregard(String... disregard) {
            this.disregard = Arrays.asList(disregard);
            return this;
        }

        public Builder constraintsText(String constraintsText) {
            this.constraintsText = constraintsText;
            return this;
        }

        public Builder includeLabels(boolean includeLabels) {
            this.includeLabels = includeLabels;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        public Builder departureTime(String departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        /**
         * The caller's map is stored as given, so later changes to it show up in toBody().
         */
        public Builder vehicle(Map<String, Object> vehicle) {
            this.vehicle = vehicle;
            return this;
        }

        /**
         * No validation happens here; the location count is checked in toBody().
         */
        public RoutePlanRequest build() {
            return new RoutePlanRequest(this);
        }
    }
}
