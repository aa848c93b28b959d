/*
 * Immutable search settings, assembled by the nested Builder and turned into query parameters by
 * toQuery. Builder setters only store values, and the enum overloads store each constant's value()
 * string, so typed and free-text inputs land in the same String fields. toQuery first runs
 * validate, which checks only the fields that are set and throws on a bad one. It then adds each
 * set field to an insertion-ordered map under its wire name. The session id never enters that map;
 * callers read it, validated, through session().
 */
package io.norbetor.model;

import io.norbetor.internal.SearchSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options for a place search.
 *
 * <p>Use the {@link Builder builder} to construct one:
 *
 * <pre>{@code
 * SearchOptions options = SearchOptions.builder()
 *         .near(52.5, 13.4)
 *         .category("vegetarian-restaurant")
 *         .openNow(true)
 *         .build();
 * }</pre>
 *
 * <p>Validation runs when the options are rendered ({@link #toQuery()}),
 * not at build time, so an invalid field throws then.
 */
public final class SearchOptions {
    /**
     * Every field is nullable and null means unset; toQuery leaves unset fields out of the map.
     */
    private final String locale;
    /**
     * Alias value that toQuery sends as locale only when locale itself is null.
     */
    private final String lang;
    private final Integer limit;
    private final Integer page;
    private final BBox bbox;
    private final LatLng near;
    private final String originType;
    private final String category;
    private final String mode;
    private final String semantic;
    /**
     * Facets, price and amenities are left out of the query when empty as well as when null.
     */
    private final List<String> facets;
    private final Boolean highlight;
    private final Boolean openNow;
    private final Double minRating;
    private final List<Integer> price;
    private final String sort;
    private final Double radiusKm;
    private final List<String> amenities;
    private final Boolean analytics;
    private final String session;

    /**
     * Fields are taken from the builder by reference, but every builder setter replaces its list
     * instead of editing it, so a later setter call on the same builder does not change an
     * instance already built.
     */
    private SearchOptions(Builder b) {
        this.locale = b.locale;
        this.lang = b.lang;
        this.limit = b.limit;
        this.page = b.page;
        this.bbox = b.bbox;
        this.near = b.near;
        this.originType = b.originType;
        this.category = b.category;
        this.mode = b.mode;
        this.semantic = b.semantic;
        this.facets = b.facets;
        this.highlight = b.highlight;
        this.openNow = b.openNow;
        this.minRating = b.minRating;
        this.price = b.price;
        this.sort = b.sort;
        this.radiusKm = b.radiusKm;
        this.amenities = b.amenities;
        this.analytics = b.analytics;
        this.session = b.session;
    }

    /** Options with nothing set. */
    public static SearchOptions none() {
        // Every field is null here, so validate has nothing to check and toQuery returns an empty
        // map.
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Validated session id, or {@code null} when unset. */
    public String session() {
        // Checked on each read rather than at build time, so an invalid id throws here.
        return session == null ? null : SearchSupport.requireSessionId(session);
    }

    /** Whether the server should record this query for analytics; {@code null} means unset. */
    public Boolean analytics() {
        return analytics;
    }

    /**
     * Render these options as query parameters for the places search.
     * The free-text {@code q} is NOT included. Invalid fields throw here.
     */
    public Map<String, Object> toQuery() {
        // Runs before any entry is added, so a failing check throws and no partly filled map is
        // returned.
        validate();

        // LinkedHashMap keeps the parameters in the order they are added below, so the rendered
        // order stays the same from call to call.
        Map<String, Object> q = new LinkedHashMap<String, Object>();
        // Example: with locale null and lang "de" this sends locale=de; with locale "fr" and lang
        // "de" it sends locale=fr.
        String loc = locale != null ? locale : lang;
        if (loc != null) {
            q.put("locale", loc);
        }
        if (limit != null) {
            q.put("limit", limit);
        }
        if (page != null) {
            q.put("page", page);
        }
        if (bbox != null) {
            // The box is rendered by BBox.toQueryParam only after validate has checked that all
            // four edges are finite.
            q.put("bbox", bbox.toQueryParam());
        }
        if (near != null) {
            // The point longitude ships as `lon`.
            q.put("lat", SearchSupport.plainNumber(near.lat()));
            q.put("lon", SearchSupport.plainNumber(near.lng()));
        }
        if (originType != null) {
            q.put("originType", originType);
        }
        if (category != null) {
            q.put("category", category);
        }
        if (mode != null) {
            q.put("mode", mode);
        }
        if (semantic != null) {
            q.put("semantic", semantic);
        }
        // Joined with commas and no spaces; an empty list, such as one left by facets() with no
        // arguments, is skipped just like null.
        if (facets != null && !facets.isEmpty()) {
            q.put("facets", String.join(",", facets));
        }
        if (highlight != null) {
            q.put("highlight", highlight);
        }
        if (openNow != null) {
            q.put("openNow", openNow);
        }
        if (minRating != null) {
            // minRating and radiusKm go through plainNumber, as the coordinates do, instead of
            // being put as a Double.
            q.put("minRating", SearchSupport.plainNumber(minRating));
        }
        // Example: price(1, 3) renders as "1,3"; a comma is added before every level except the
        // first.
        if (price != null && !price.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer level : price) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(level);
            }
            q.put("price", sb.toString());
        }
        if (sort != null) {
            q.put("sort", sort);
        }
        if (radiusKm != null) {
            q.put("radiusKm", SearchSupport.plainNumber(radiusKm));
        }
        if (amenities != null && !amenities.isEmpty()) {
            q.put("amenities", String.join(",", amenities));
        }
        // Sent as a Boolean whenever it is set, whether true or false.
        if (analytics != null) {
            q.put("analytics", analytics);
        }
        // session is never written to this map; it is exposed only through session().
        return q;
    }

    /**
     * Checks only set fields, in this order; locale, lang, limit, page, category and amenities
     * have no check here and pass through as given.
     */
    private void validate() {
        if (bbox != null) {
            SearchSupport.requireFinite("search: 'bbox' west", bbox.west());
            SearchSupport.requireFinite("search: 'bbox' south", bbox.south());
            SearchSupport.requireFinite("search: 'bbox' east", bbox.east());
            SearchSupport.requireFinite("search: 'bbox' north", bbox.north());
        }
        if (near != null) {
            SearchSupport.requireLatLng("search: 'near'", near.lat(), near.lng());
        }
        if (originType != null) {
            // String fields are matched against the values of their enum, so a wrong value passed
            // to a String overload of the builder is caught here and not at build time.
            SearchSupport.requireOneOf("search: 'originType'", originType, SearchOriginType.values());
        }
        if (mode != null) {
            SearchSupport.requireOneOf("search: 'mode'", mode, SearchMode.values());
        }
        if (semantic != null) {
            SearchSupport.requireOneOf("search: 'semantic'", semantic, SearchSemantic.values());
        }
        if (sort != null) {
            SearchSupport.requireOneOf("search: 'sort'", sort, SearchSort.values());
        }
        // Each facet is checked on its own, so one unknown name makes the whole render throw.
        if (facets != null) {
            for (String facet : facets) {
                SearchSupport.requireOneOf("search: 'facets'", facet, SearchFacetName.values());
            }
        }
        if (minRating != null) {
            SearchSupport.requireFinite("search: 'minRating'", minRating);
        }
        if (price != null) {
            // Each level is checked by requirePriceLevel; the builder never stores null levels,
            // since the varargs overload takes primitives and the List overload drops nulls.
            for (Integer level : price) {
                SearchSupport.requirePriceLevel("search: 'price'", level);
            }
        }
        if (radiusKm != null) {
            SearchSupport.requireFinite("search: 'radiusKm'", radiusKm);
        }
        // The same check session() runs, repeated here so rendering also fails on an invalid id
        // even though the id is not sent in the map.
        if (session != null) {
            SearchSupport.requireSessionId(session);
        }
    }

    /**
     * Builder for {@link SearchOptions}. See {@link SearchOptions} for an
     * example.
     */
    public static final class Builder {
        /**
         * These mirror the outer fields and stay null until their setter runs; the setters taking
         * primitives box the value, so once one of those is set it cannot be null.
         */
        private String locale;
        private String lang;
        private Integer limit;
        private Integer page;
        private BBox bbox;
        private LatLng near;
        private String originType;
        private String category;
        private String mode;
        private String semantic;
        private List<String> facets;
        private Boolean highlight;
        private Boolean openNow;
        private Double minRating;
        private List<Integer> price;
        private String sort;
        private Double radiusKm;
        private List<String> amenities;
        private Boolean analytics;
        private String session;

        // ── result shaping ──────────────────────────────────────────────────

        public Builder locale(String v) {
            this.locale = v;
            return this;
        }

        /** Deprecated alias for {@link #locale}; {@code locale} wins when both are set. */
        @Deprecated
        public Builder lang(String v) {
            this.lang = v;
            return this;
        }

        public Builder limit(int v) {
            this.limit = v;
            return this;
        }

        public Builder page(int v) {
            this.page = v;
            return this;
        }

        // ── geo ─────────────────────────────────────────────────────────────

        public Builder bbox(BBox v) {
            this.bbox = v;
            return this;
        }

        public Builder near(LatLng v) {
            this.near = v;
            return this;
        }

        /** Preference center, latitude first. */
        public Builder near(double latitude, double longitude) {
            // LatLng.of gets latitude first; toQuery later sends the point as lat and lon.
            this.near = LatLng.of(latitude, longitude);
            return this;
        }

        // ── origin-type hint ─────────────────────────────────────────────────

        public Builder originType(SearchOriginType v) {
            // A null constant clears the field; otherwise the constant's value() string is stored
            // and checked again at render time.
            this.originType = v != null ? v.value() : null;
            return this;
        }

        /** Validated against the origin-type vocabulary when the query is rendered. */
        public Builder originType(String v) {
            this.originType = v;
            return this;
        }

        // ── category / search mode ──────────────────────────────────────────

        public Builder category(String v) {
            this.category = v;
            return this;
        }

        public Builder mode(SearchMode v) {
            this.mode = v != null ? v.value() : null;
            return this;
        }

        /** Validated against the search-mode vocabulary when the query is rendered. */
        public Builder mode(String v) {
            this.mode = v;
            return this;
        }

        // ── semantic hint ────────────────────────────────────────────────────

        public Builder semantic(SearchSemantic v) {
            this.semantic = v != null ? v.value() : null;
            return this;
        }

        /** Validated against the semantic vocabulary when the query is rendered. */
        public Builder semantic(String v) {
            this.semantic = v;
            return this;
        }

        // ── facets ───────────────────────────────────────────────────────────

        public Builder facets(SearchFacetName... names) {
            // Null elements are skipped, and a null or empty array leaves an empty list that
            // toQuery omits; unlike the String overload, nothing is trimmed.
            List<String> out = new ArrayList<String>();
            if (names != null) {
                for (SearchFacetName n : names) {
                    if (n != null) {
                        out.add(n.value());
                    }
                }
            }
            this.facets = out;
            return this;
        }

        /** Validated against the facet vocabulary when the query is rendered. */
        public Builder facets(String... names) {
            // A null array stores null; otherwise clean trims each name and drops blank ones.
            this.facets = clean(names != null ? Arrays.asList(names) : null);
            return this;
        }

        // ── filters ──────────────────────────────────────────────────────────

        /** Include per-hit match highlighting. */
        public Builder highlight(boolean v) {
            this.highlight = v;
            return this;
        }

        public Builder openNow(boolean v) {
            this.openNow = v;
            return this;
        }

        public Builder minRating(double v) {
            this.minRating = v;
            return this;
        }

        /** Price levels to keep. */
        public Builder price(int... levels) {
            // A null array clears the filter; otherwise the levels are boxed into an unmodifiable
            // list, so price() with no arguments stores an empty list that toQuery omits.
            if (levels == null) {
                this.price = null;
                return this;
            }
            List<Integer> out = new ArrayList<Integer>(levels.length);
            for (int l : levels) {
                out.add(l);
            }
            this.price = Collections.unmodifiableList(out);
            return this;
        }

        public Builder price(List<Integer> levels) {
            if (levels == null) {
                this.price = null;
                return this;
            }
            // The caller's list is copied with null elements skipped, so later changes to that
            // list do not reach these options.
            List<Integer> out = new ArrayList<Integer>(levels.size());
            for (Integer l : levels) {
                if (l != null) {
                    out.add(l);
                }
            }
            this.price = Collections.unmodifiableList(out);
            return this;
        }

        public Builder sort(SearchSort v) {
            this.sort = v != null ? v.value() : null;
            return this;
        }

        /** Validated against the sort vocabulary when the query is rendered. */
        public Builder sort(String v) {
            this.sort = v;
            return this;
        }

        public Builder radiusKm(double v) {
            this.radiusKm = v;
            return this;
        }

        public Builder amenities(String... names) {
            // Goes through clean like the List overload, so both forms trim names and drop blanks
            // alike.
            this.amenities = clean(names != null ? Arrays.asList(names) : null);
            return this;
        }

        public Builder amenities(List<String> names) {
            this.amenities = clean(names);
            return this;
        }

        // ── misc ─────────────────────────────────────────────────────────────

        /** Whether the server should record this search for analytics. */
        public Builder analytics(boolean v) {
            this.analytics = v;
            return this;
        }

        /** Opaque session id for cross-query correlation. */
        public Builder session(String v) {
            this.session = v;
            return this;
        }

        /** Build the {@link SearchOptions}. No validation runs here; see the class doc. */
        public SearchOptions build() {
            return new SearchOptions(this);
        }

        /**
         * Example: ["  wifi ", "", null, "parking"] becomes ["wifi", "parking"]; a null input
         * returns null, so the field stays unset rather than empty.
         */
        private static List<String> clean(List<String> src) {
            if (src == null) {
                return null;
            }
            List<String> out = new ArrayList<String>(src.size());
            for (String s : src) {
                if (s != null && !s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
            return Collections.unmodifiableList(out);
        }
    }
}
