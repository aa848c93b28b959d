package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * How the free-text query was understood.
 *
 * <p>Mirrors the search {@code understanding} object's nested {@code parsed}
 * object: {@code language, intent, category, categories, near, openNow,
 * locality, qualifier}. The raw nested object is also available via
 * {@link #parsed()}.
 */
public final class SearchUnderstanding {
    private final JsonNode node;

    private SearchUnderstanding(JsonNode node) {
        this.node = node;
    }

    public static SearchUnderstanding from(JsonNode node) {
        return new SearchUnderstanding(node != null ? node : JsonNode.of(null));
    }

    private JsonNode parsedNode() {
        return node.get("parsed");
    }

    public boolean unavailable() {
        return node.get("unavailable").asBoolean(false);
    }

    public String language() {
        return parsedNode().get("language").asText();
    }

    public String intent() {
        return parsedNode().get("intent").asText();
    }

    public String category() {
        return parsedNode().get("category").asText();
    }

    /** Categories inferred from the query; may be empty. */
    public List<String> categories() {
        List<String> out = new ArrayList<String>();
        for (JsonNode n : parsedNode().get("categories").elements()) {
            String s = n.asText();
            if (s != null) {
                out.add(s);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public String near() {
        return parsedNode().get("near").asText();
    }

    public boolean openNow() {
        return parsedNode().get("openNow").asBoolean(false);
    }

    public String locality() {
        return parsedNode().get("locality").asText();
    }

    public String qualifier() {
        return parsedNode().get("qualifier").asText();
    }

    /** The raw nested {@code parsed} object. */
    public Map<String, Object> parsed() {
        return parsedNode().asMap();
    }

    /** All wire fields of {@code understanding} (including the nested {@code parsed} object). */
    public Map<String, Object> raw() {
        return node.asMap();
    }
}
