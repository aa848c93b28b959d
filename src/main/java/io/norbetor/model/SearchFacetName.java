package io.norbetor.model;

/** The facets a search can ask counts for ({@code facets=}); see {@link SearchFacets}. */
public enum SearchFacetName {
    CATEGORY("category"),
    AMENITIES("amenities");

    private final String value;

    SearchFacetName(String value) {
        this.value = value;
    }

    /** The wire string. */
    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
