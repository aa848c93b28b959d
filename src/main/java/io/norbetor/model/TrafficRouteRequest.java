/*
 * Route request assembled through a builder and rendered by toBody, which passes the locations to
 * Coords.lonLatList. The constructor copies the builder's location list, so adding locations after
 * build() does not change a built request.
 */
package io.norbetor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request for traffic-aware routing. Locations are emitted as [lon,lat]
 * arrays.
 */
public final class TrafficRouteRequest {
    private final List<LatLng> locations;
    private final String costing;
    private final String preference;
    private final List<String> avoid;

    private TrafficRouteRequest(Builder b) {
        this.locations = new ArrayList<LatLng>(b.locations);
        this.costing = b.costing;
        this.preference = b.preference;
        this.avoid = b.avoid;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Render the request body; needs at least two locations. */
    public Map<String, Object> toBody() {
        // Checked at render time, not in build(), so a request with zero or one location builds
        // without error and throws IllegalArgumentException only here.
        if (locations == null || locations.size() < 2) {
            throw new IllegalArgumentException("traffic.route requires at least 2 locations");
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("locations", Coords.lonLatList(locations));
        // costing, preference and avoid are put even when null, so the body always holds all four
        // keys.
        body.put("costing", costing);
        body.put("preference", preference);
        body.put("avoid", avoid);
        return body;
    }

    /** Builder for {@link TrafficRouteRequest}. See {@link TrafficRouteRequest}. */
    public static final class Builder {
        private final List<LatLng> locations = new ArrayList<LatLng>();
        private String costing;
        private String preference;
        private List<String> avoid;

        public Builder addLocation(LatLng loc) {
            this.locations.add(loc);
            return this;
        }

        public Builder locations(List<LatLng> locs) {
            this.locations.clear();
            // Replaces every earlier location, including those from addLocation; a null list makes
            // addAll throw NullPointerException after clear has already emptied the list.
            this.locations.addAll(locs);
            return this;
        }

        public Builder costing(String v) {
            this.costing = v;
            return this;
        }

        public Builder preference(String v) {
            this.preference = v;
            return this;
        }

        public Builder avoid(String... a) {
            // Arrays.asList wraps the varargs array, so avoid() with no arguments sends an empty
            // list rather than null.
            this.avoid = Arrays.asList(a);
            return this;
        }

        public TrafficRouteRequest build() {
            return new TrafficRouteRequest(this);
        }
    }
}
