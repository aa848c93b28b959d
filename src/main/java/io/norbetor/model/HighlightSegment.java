/*
 * Immutable value for one piece of highlighted text, flagged by whether it matched the query.
 */
package io.norbetor.model;

/**
 * One ordered segment of a highlighted string — either plain text or a
 * query-matching span to emphasize.
 */
public final class HighlightSegment {

    private final String text;
    private final boolean match;

    public HighlightSegment(String text, boolean match) {
        // Null text is stored as an empty string, so equals, hashCode and toString need no null
        // checks.
        this.text = text != null ? text : "";
        this.match = match;
    }

    public String text() { return text; }

    public boolean match() { return match; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HighlightSegment)) return false;
        HighlightSegment that = (HighlightSegment) o;
        return match == that.match && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        return 31 * result + (match ? 1 : 0);
    }

    @Override
    public String toString() {
        // A matched segment prints in brackets, such as [caf]; plain text prints as is.
        return match ? "[" + text + "]" : text;
    }
}
