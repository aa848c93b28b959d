package io.norbetor.model;

/** The {@code type} of a search event: a click on a result, or a conversion after it. */
public enum SearchEventType {
    CLICK("click"),
    CONVERSION("conversion");

    private final String value;

    SearchEventType(String value) {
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
