/*
 * Immutable geocode query collected by its Builder and turned by toQuery() into flat request
 * parameters. Only q is required, and that is checked when toQuery() runs, not when build() runs.
 * Optional values are either left out or normalized there.
 */
package io.norbetor.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters for geocoding. Geocoding uses flat parameter shapes
 * (no {@code {"payload": …}} wrapper).
 */
public final class GeocodeQuery {
    private final String q;
    private final String locale;
    /**
     * Boxed so that an unset limit stays null and the parameter is left out.
     */
    private final Integer limit;
    private final LatLng near;
    private final BBox bbox;


    private GeocodeQuery(Builder builder) {
        this.q = builder.q;
        this.locale = builder.locale;
        this.limit = builder.limit;
        this.near = builder.near;
        this.bbox = builder.bbox;
    }

    public static GeocodeQuery of(String q) {
        return builder().q(q).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** {@code limit} is clamped to {@code [1, 50]}. */
    public Map<String, Object> toQuery() {
        // A q of only spaces is rejected as well, because it is trimmed before the emptiness
        // check.
        if (q == null || q.trim().isEmpty()) {
            throw new IllegalArgumentException("geocode query 'q' must be non-empty");
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("q", q);
        // locale is put even when null, so this key is always present; limit, lat/lon and bbox
        // appear only when set.
        out.put("locale", locale);
        if (limit != null) {
            // Clamps into [1, 50]: a limit of 0 becomes 1, 120 becomes 50, and 10 stays 10.
            out.put("limit", Math.min(50, Math.max(1, limit)));
        }
        if (near != null) {
            // near becomes two separate parameters, lat and lon; the lon value comes from the
            // point's lng.
            out.put("lat", near.lat());
            out.put("lon", near.lng());
        }
        if (bbox != null) {
            out.put("bbox", bbox.toQueryParam());
        }
        return out;
    }

    public static final class Builder {
        private String q;
        private String locale;
        private Integer limit;
        private LatLng near;
        private BBox bbox;

        public Builder q(String q) {
            this.q = q;
            return this;
        }

        public Builder locale(String locale) {
            this.locale = locale;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder near(LatLng near) {
            this.near = near;
            return this;
        }

        public Builder bbox(BBox bbox) {
            this.bbox = bbox;
            return this;
        }

        public GeocodeQuery build() {
            return new GeocodeQuery(this);
        }
    }
}
