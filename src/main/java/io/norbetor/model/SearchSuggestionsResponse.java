package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Autocomplete result: the echoed query and its suggestions.
 */
public final class SearchSuggestionsResponse {
    private final JsonNode node;
    private final List<SearchSuggestion> suggestions;

    private SearchSuggestionsResponse(JsonNode node, List<SearchSuggestion> suggestions) {
        this.node = node;
        this.suggestions = suggestions;
    }

    public static SearchSuggestionsResponse from(JsonNode node) {
        JsonNode n = node != null ? node : JsonNode.of(null);
        List<SearchSuggestion> sugg = new ArrayList<SearchSuggestion>();
        for (JsonNode s : n.get("suggestions").elements()) {
            SearchSuggestion sg = SearchSuggestion.from(s);
            if (sg != null) {
                sugg.add(sg);
            }
        }
        return new SearchSuggestionsResponse(n, Collections.unmodifiableList(sugg));
    }

    /** Echo of the partial query that produced this autocomplete result. */
    public String query() {
        return node.get("query").asText();
    }

    /** Autocomplete suggestions; may be empty. */
    public List<SearchSuggestion> suggestions() {
        return suggestions;
    }

    /** All wire fields, independent of the mapped subset. */
    public Map<String, Object> raw() {
        return node.asMap();
    }
}
