/*
 * Request parameters for a similar-places lookup, built through the nested Builder or the ofId and
 * ofSlug shortcuts. The builder only stores values. toQuery does all the checking: it needs a
 * non-empty id or slug and checks the near point and radius. It then writes the set fields into an
 * insertion-ordered map, sending the point as lat and lon.
 */
package io.norbetor.model;

import io.norbetor.exceptions.NorbetorConfigException;
import io.norbetor.internal.SearchSupport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options for {@code similarPlaces}. Needs an {@code id} or a {@code slug}.
 *
 * <pre>{@code
 * SimilarPlacesOptions options = SimilarPlacesOptions.ofSlug("viktualienmarkt");
 * }</pre>
 */
public final class SimilarPlacesOptions {
    private final String id;
    private final String slug;
    private final String locale;
    private final Integer limit;
    private final LatLng near;
    private final Double radiusKm;

    private SimilarPlacesOptions(Builder b) {
        this.id = b.id;
        this.slug = b.slug;
        this.locale = b.locale;
        this.limit = b.limit;
        this.near = b.near;
        this.radiusKm = b.radiusKm;
    }

    public static SimilarPlacesOptions ofId(String id) {
        return builder().id(id).build();
    }

    public static SimilarPlacesOptions ofSlug(String slug) {
        return builder().slug(slug).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Render the request as query parameters; requires an id or a slug. */
    public Map<String, Object> toQuery() {
        // An empty string counts as absent: id "" with slug "x" sends only slug, while two
        // non-empty values are both sent.
        boolean hasId = id != null && !id.isEmpty();
        boolean hasSlug = slug != null && !slug.isEmpty();
        if (!hasId && !hasSlug) {
            // Thrown before any map is built, so an object from builder().build() with nothing set
            // fails here.
            throw new NorbetorConfigException("similarPlaces: pass an 'id' or a 'slug'.");
        }
        // Both checks run before any parameter is added, so a bad point or radius throws without
        // returning a partial map; locale and limit are not checked.
        if (near != null) {
            SearchSupport.requireLatLng("similarPlaces: 'near'", near.lat(), near.lng());
        }
        if (radiusKm != null) {
            SearchSupport.requireFinite("similarPlaces: 'radiusKm'", radiusKm);
        }

        Map<String, Object> q = new LinkedHashMap<String, Object>();
        if (hasId) {
            q.put("id", id);
        }
        if (hasSlug) {
            q.put("slug", slug);
        }
        if (locale != null) {
            q.put("locale", locale);
        }
        if (limit != null) {
            q.put("limit", limit);
        }
        if (near != null) {
            // Longitude goes out as lon, and both coordinates are rendered by plainNumber, as in
            // the search options.
            q.put("lat", SearchSupport.plainNumber(near.lat()));
            q.put("lon", SearchSupport.plainNumber(near.lng()));
        }
        if (radiusKm != null) {
            q.put("radiusKm", SearchSupport.plainNumber(radiusKm));
        }
        return q;
    }

    /** Builder for {@link SimilarPlacesOptions}. See {@link SimilarPlacesOptions}. */
    public static final class Builder {
        /**
         * Each field stays null until set; limit and radiusKm are boxed from primitives, so once
         * set they cannot be null.
         */
        private String id;
        private String slug;
        private String locale;
        private Integer limit;
        private LatLng near;
        private Double radiusKm;

        public Builder id(String v) {
            this.id = v;
            return this;
        }

        public Builder slug(String v) {
            this.slug = v;
            return this;
        }

        public Builder locale(String v) {
            this.locale = v;
            return this;
        }

        public Builder limit(int v) {
            this.limit = v;
            return this;
        }

        public Builder near(LatLng v) {
            this.near = v;
            return this;
        }

        /** Preference center, latitude first. */
        public Builder near(double latitude, double longitude) {
            this.near = LatLng.of(latitude, longitude);
            return this;
        }

        public Builder radiusKm(double v) {
            this.radiusKm = v;
            return this;
        }

        public SimilarPlacesOptions build() {
            return new SimilarPlacesOptions(this);
        }
    }
}
