package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * One autocomplete suggestion. Every field reads {@code null} when absent.
 */
public final class SearchSuggestion {

    /** Known values of {@link #kind()}. */
    public static final String KIND_CATEGORY = "category";
    public static final String KIND_PLACE = "place";
    public static final String KIND_AREA = "area";
    public static final String KIND_TERM = "term";

    private final JsonNode node;

    private SearchSuggestion(JsonNode node) {
        this.node = node;
    }

    /** Build a {@link SearchSuggestion} from a wire suggestion node; {@code null} unless it is an object. */
    public static SearchSuggestion from(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        return new SearchSuggestion(node);
    }

    /** Display text for the suggestion. */
    public String text() {
        return node.get("text").asText();
    }

    /** The kind of suggestion. */
    public String kind() {
        return node.get("kind").asText();
    }

    /** Slug of the suggested item. */
    public String slug() {
        return node.get("slug").asText();
    }

    /** Category slug of the suggested item. */
    public String categorySlug() {
        return node.get("categorySlug").asText();
    }

    /** All wire fields, independent of the mapped subset. */
    public Map<String, Object> raw() {
        return node.asMap();
    }

    @Override
    public String toString() {
        return "SearchSuggestion{" + kind() + " '" + text() + "'}";
    }
}
