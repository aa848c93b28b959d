package io.norbetor.model;

/** What the {@code near} point of a search stands for ({@code originType=}): the user's own position or the map's centre. */
public enum SearchOriginType {
    USER("user"),
    MAP("map");

    private final String value;

    SearchOriginType(String value) {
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
