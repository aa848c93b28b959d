/*
 * Wraps a decoded JsonNode and forwards string-keyed typed reads and shape checks to it, serving
 * as the base for dynamic response types. A null node is swapped for JsonNode.of(null), so the
 * stored node is never null and every accessor can call it directly.
 */
package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * Base class for dynamic response types. Holds a {@link JsonNode} and provides
 * string-keyed accessors over it.
 */
public class NorbetorObject {

    private final JsonNode node;

    /**
     * Package-private, so only from() and same-package subclasses create instances.
     */
    NorbetorObject(JsonNode node) {
        this.node = node != null ? node : JsonNode.of(null);
    }

    public static NorbetorObject from(JsonNode node) {
        // Repeats the constructor's null replacement; both paths end up wrapping
        // JsonNode.of(null).
        return new NorbetorObject(node != null ? node : JsonNode.of(null));
    }

    public JsonNode node() {
        return node;
    }

    public JsonNode get(String key) {
        return node.get(key);
    }

    public String getString(String key) {
        return node.get(key).asText();
    }

    /**
     * Passes on the boxed result of asDouble() unchanged; getBoolean does the same with
     * asBoolean().
     */
    public Double getDouble(String key) {
        return node.get(key).asDouble();
    }

    public Boolean getBoolean(String key) {
        return node.get(key).asBoolean();
    }

    public boolean isArray() {
        return node.isArray();
    }

    public boolean isObject() {
        return node.isObject();
    }

    public boolean isNull() {
        return node.isNull();
    }

    public Map<String, Object> asMap() {
        return node.asMap();
    }

    public List<Object> asList() {
        return node.asList();
    }

    public List<JsonNode> elements() {
        return node.elements();
    }

    public Object raw() {
        return node.raw();
    }
}
