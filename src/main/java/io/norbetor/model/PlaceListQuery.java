/*
 * Holds optional filters and paging for a place listing and turns them into an ordered map of GET
 * parameters. Values are set through the nested Builder, and build() copies them into final
 * fields. Every field is boxed so a filter the caller never set stays null. toQuery() writes keys
 * in a fixed order and leaves out amenities and near when they have no value; every other key is
 * put even when its value is null. toQuery(Integer) lets a caller ask for another page without
 * building a new query.
 */
package io.norbetor.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Filters and pagination for listing places. */
public final class PlaceListQuery {

    /**
     * Each field is null until its builder setter is called.
     */
    private final String q;
    private final Integer page;
    private final Integer limit;
    private final String category;
    private final List<String> amenities;
    private final Boolean openNow;
    private final String sort;
    private final Double minRating;
    private final LatLng near;
    private final Double radiusKm;
    private final Boolean sponsored;

    private PlaceListQuery(Builder b) {
        this.q = b.q;
        this.page = b.page;
        this.limit = b.limit;
        this.category = b.category;
        // The list is the one the caller passed to Builder.amenities, not a copy, so later changes
        // to it show up in toQuery().
        this.amenities = b.amenities;
        this.openNow = b.openNow;
        this.sort = b.sort;
        this.minRating = b.minRating;
        this.near = b.near;
        this.radiusKm = b.radiusKm;
        this.sponsored = b.sponsored;
    }

    public static Builder builder() { return new Builder(); }

    /** Page number, or null if not set by the caller. */
    public Integer page() { return page; }
    /** Page size, or null if not set by the caller. */
    public Integer limit() { return limit; }

    /** Convert to the GET query map. */
    public Map<String, Object> toQuery() {
        // Passes the stored page so that both overloads produce the same map.
        return toQuery(page);
    }

    /** As {@link #toQuery()} but with an explicit {@code page}. */
    public Map<String, Object> toQuery(Integer page) {
        // A LinkedHashMap keeps the keys in the order they are put below.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("q", q);
        out.put("page", page);
        out.put("limit", limit);
        out.put("category", category);
        // Joins with commas, so ["wifi", "parking"] becomes "wifi,parking"; a null or empty list
        // leaves the key out.
        if (amenities != null && !amenities.isEmpty()) out.put("amenities", String.join(",", amenities));
        out.put("openNow", openNow);
        out.put("sort", sort);
        out.put("minRating", minRating);
        // Writes latitude first, so lat 1.5 and lng 2.5 become "1.5,2.5".
        if (near != null) out.put("near", near.lat() + "," + near.lng());
        out.put("radiusKm", radiusKm);
        out.put("sponsored", sponsored);
        return out;
    }

    public static final class Builder {
        private String q;
        private Integer page;
        private Integer limit;
        private String category;
        private List<String> amenities;
        private Boolean openNow;
        private String sort;
        private Double minRating;
        private LatLng near;
        private Double radiusKm;
        private Boolean sponsored;

        public Builder q(String q) { this.q = q; return this; }
        /**
         * The primitive argument is boxed, so once page is set it cannot be reset to null through
         * this builder.
         */
        public Builder page(int page) { this.page = page; return this; }
        public Builder limit(int limit) { this.limit = limit; return this; }
        public Builder category(String category) { this.category = category; return this; }
        public Builder amenities(List<String> amenities) { this.amenities = amenities; return this; }
        public Builder openNow(boolean openNow) { this.openNow = openNow; return this; }
        public Builder sort(String sort) { this.sort = sort; return this; }
        public Builder minRating(double minRating) { this.minRating = minRating; return this; }
        public Builder near(LatLng near) { this.near = near; return this; }
        public Builder radiusKm(double radiusKm) { this.radiusKm = radiusKm; return this; }
        public Builder sponsored(boolean sponsored) { this.sponsored = sponsored; return this; }

        public PlaceListQuery build() { return new PlaceListQuery(this); }
    }
}
