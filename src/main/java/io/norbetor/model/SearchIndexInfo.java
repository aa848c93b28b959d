/*
 * Read-only view over the index object of a search response; each accessor reads one key from the
 * wrapped JSON node on every call, so nothing is parsed or cached up front.
 */
package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * Serving index echo of a search response ({@code index}): provider,
 * configured, available and mode.
 */
public final class SearchIndexInfo {
    private final JsonNode node;

    private SearchIndexInfo(JsonNode node) {
        this.node = node;
    }

    public static SearchIndexInfo from(JsonNode node) {
        // A null node is replaced by a JsonNode wrapping null, so the accessors below always have
        // a node to call get on.
        return new SearchIndexInfo(node != null ? node : JsonNode.of(null));
    }

    public String provider() {
        return node.get("provider").asText();
    }

    public boolean configured() {
        // Falls back to false, the default passed to asBoolean, when the value cannot be read as a
        // boolean.
        return node.get("configured").asBoolean(false);
    }

    public boolean available() {
        return node.get("available").asBoolean(false);
    }

    public String mode() {
        return node.get("mode").asText();
    }

    public Map<String, Object> raw() {
        return node.asMap();
    }

    @Override
    public String toString() {
        return "SearchIndexInfo{provider=" + provider() + ", configured=" + configured()
                + ", available=" + available() + ", mode=" + mode() + '}';
    }
}
