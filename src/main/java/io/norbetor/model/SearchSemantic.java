package io.norbetor.model;

/** Semantic-matching hint for a search ({@code semantic=}). */
public enum SearchSemantic {
    AUTO("auto"),
    ON("on"),
    OFF("off");

    private final String value;

    SearchSemantic(String value) {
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
