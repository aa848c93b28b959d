/*
 * Collects an ordered list of locations and a costing string through the nested Builder. toBody()
 * nests them one level deep, as {"payload": {"locations": ..., "costing": ...}}, and passes the
 * locations through Coords.latLonList.
 */
package io.norbetor.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builder for {@code routing.optimize}. Each location is a {@linkplain LatLng}. */
public final class RouteOptimizeRequest {

    private final List<LatLng> locations;
    private final String costing;

    private RouteOptimizeRequest(Builder b) {
        // Copies the builder's list, so adding locations to the builder after build() does not
        // change this request.
        this.locations = new ArrayList<>(b.locations);
        this.costing = b.costing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> toBody() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("locations", Coords.latLonList(locations));
        payload.put("costing", costing);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("payload", payload);
        return body;
    }

    public static final class Builder {
        private final List<LatLng> locations = new ArrayList<>();
        private String costing;

        public Builder addLocation(LatLng location) {
            this.locations.add(location);
            return this;
        }

        /**
         * Replaces any locations added so far instead of appending to them; passing null throws
         * from addAll.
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

        public RouteOptimizeRequest build() {
            return new RouteOptimizeRequest(this);
        }
    }
}
