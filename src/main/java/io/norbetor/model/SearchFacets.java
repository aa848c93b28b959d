package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Category and amenity counts reported by a search response.
 *
 * <p>{@link #raw()} keeps the unparsed object so a facet this SDK does not model yet is still
 * reachable.</p>
 */
public final class SearchFacets {

    private final JsonNode node;
    private final List<CategoryFacet> category;
    private final List<AmenityFacet> amenities;

    private SearchFacets(JsonNode node, List<CategoryFacet> category, List<AmenityFacet> amenities) {
        this.node = node;
        this.category = category;
        this.amenities = amenities;
    }

    /** Decode the facets object (category + amenities). */
    public static SearchFacets from(JsonNode node) {
        JsonNode src = node != null ? node : JsonNode.of(null);

        List<CategoryFacet> category = new ArrayList<>();
        for (JsonNode c : src.get("category").elements()) {
            if (c.isObject()) {
                category.add(new CategoryFacet(c));
            }
        }

        List<AmenityFacet> amenities = new ArrayList<>();
        for (JsonNode a : src.get("amenities").elements()) {
            if (a.isObject()) {
                amenities.add(new AmenityFacet(a));
            }
        }

        return new SearchFacets(src, Collections.unmodifiableList(category),
                Collections.unmodifiableList(amenities));
    }

    /** Category counts, in response order. */
    public List<CategoryFacet> category() {
        return category;
    }

    /** Amenity counts, in response order. */
    public List<AmenityFacet> amenities() {
        return amenities;
    }

    /** True when no facet was reported. */
    public boolean isEmpty() {
        return category.isEmpty() && amenities.isEmpty();
    }

    /** The raw facet object, for a dimension this SDK does not model yet. */
    public Map<String, Object> raw() {
        return node.asMap();
    }

    /** One category bucket. */
    public static final class CategoryFacet {

        private final JsonNode node;

        private CategoryFacet(JsonNode node) {
            this.node = node;
        }

        /** The category id. */
        public String slug() {
            return node.get("slug").asText();
        }

        /** English display name, or null. */
        public String nameEn() {
            return node.get("name").get("en").asText();
        }

        /** Arabic display name, or null. */
        public String nameAr() {
            return node.get("name").get("ar").asText();
        }

        /** Number of places in this category. */
        public int count() {
            return node.get("count").asInt(0);
        }

        @Override
        public String toString() {
            return slug() + "=" + count();
        }
    }

    /** One amenity bucket. */
    public static final class AmenityFacet {

        private final JsonNode node;

        private AmenityFacet(JsonNode node) {
            this.node = node;
        }

        /** The amenity id. */
        public String slug() {
            return node.get("slug").asText();
        }

        /** Number of places carrying this amenity. */
        public int count() {
            return node.get("count").asInt(0);
        }

        @Override
        public String toString() {
            return slug() + "=" + count();
        }
    }
}
