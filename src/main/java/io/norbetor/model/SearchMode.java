package io.norbetor.model;

/** Retrieval modes for a search ({@code mode=}). */
public enum SearchMode {
    AUTO("auto"),
    KEYWORD("keyword"),
    SEMANTIC("semantic");

    private final String value;

    SearchMode(String value) {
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
