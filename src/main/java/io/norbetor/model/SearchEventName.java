package io.norbetor.model;

/** The {@code sendSearchEvent} names, each bound to its {@link SearchEventType}. */
public enum SearchEventName {
    OPEN_PLACE("open_place", SearchEventType.CLICK),
    DIRECTIONS("directions", SearchEventType.CONVERSION),
    NAVIGATE("navigate", SearchEventType.CONVERSION),
    SAVE("save", SearchEventType.CONVERSION),
    CALL("call", SearchEventType.CONVERSION),
    WEBSITE("website", SearchEventType.CONVERSION),
    SHARE("share", SearchEventType.CONVERSION);

    private final String value;
    private final SearchEventType type;

    SearchEventName(String value, SearchEventType type) {
        this.value = value;
        this.type = type;
    }

    /** The wire string sent as {@code name}. */
    public String value() {
        return value;
    }

    /** The type this event name implies. */
    public SearchEventType type() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }
}
