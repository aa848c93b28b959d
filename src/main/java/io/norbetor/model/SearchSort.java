package io.norbetor.model;

/** Result orders for a search ({@code sort=}). */
public enum SearchSort {
    RELEVANCE("relevance"),
    DISTANCE("distance"),
    RATING("rating");

    private final String value;

    SearchSort(String value) {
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
