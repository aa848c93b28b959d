/*
 * Read-only view of one parsed JSON value. The raw value is a LinkedHashMap for an object, a List
 * for an array, or a String, Number, Boolean or null. Lookups on a missing key, a wrong index or a
 * non-container give a node wrapping null rather than Java null, so accessor chains never throw;
 * the boxed readers return null and the fallback overloads their fallback when the value is not of
 * that type.
 */
package io.norbetor.internal.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable wrapper over a decoded JSON value, as returned by every API call.
 */
public final class JsonNode {

    private static final JsonNode NULL = new JsonNode(null);

    private final Object raw;

    private JsonNode(Object raw) {
        this.raw = raw;
    }

    /** Wrap an already decoded value (map, list, string, number, boolean or null). */
    public static JsonNode of(Object raw) {
        if (raw instanceof JsonNode) return (JsonNode) raw;
        return raw == null ? NULL : new JsonNode(raw);
    }

    /**
     * Parse JSON text; objects keep their key order.
     *
     * @throws JsonException on malformed text
     */
    public static JsonNode parse(String text) {
        return of(Json.read(text));
    }

    /** The member under {@code key}, or a null node. */
    public JsonNode get(String key) {
        return raw instanceof Map ? of(((Map<?, ?>) raw).get(key)) : NULL;
    }

    /** The array element at {@code index}, or a null node. */
    public JsonNode at(int index) {
        if (!(raw instanceof List)) return NULL;
        List<?> list = (List<?>) raw;
        return index >= 0 && index < list.size() ? of(list.get(index)) : NULL;
    }

    /** Number of members or elements; 0 for anything else. */
    public int size() {
        if (raw instanceof Map) return ((Map<?, ?>) raw).size();
        if (raw instanceof List) return ((List<?>) raw).size();
        return 0;
    }

    public boolean isNull() { return raw == null; }
    public boolean isObject() { return raw instanceof Map; }
    public boolean isArray() { return raw instanceof List; }

    /** Text of a string, number or boolean; null for anything else. */
    public String asText() {
        if (raw instanceof String) return (String) raw;
        if (raw instanceof Number || raw instanceof Boolean) return Json.write(raw);
        return null;
    }

    public Integer asInt() {
        Number n = number();
        return n != null ? n.intValue() : null;
    }

    public int asInt(int fallback) {
        Integer v = asInt();
        return v != null ? v : fallback;
    }

    public Long asLong() {
        Number n = number();
        return n != null ? n.longValue() : null;
    }

    public Double asDouble() {
        Number n = number();
        return n != null ? n.doubleValue() : null;
    }

    public double asDouble(double fallback) {
        Double v = asDouble();
        return v != null ? v : fallback;
    }

    public Boolean asBoolean() {
        return raw instanceof Boolean ? (Boolean) raw : null;
    }

    public boolean asBoolean(boolean fallback) {
        Boolean v = asBoolean();
        return v != null ? v : fallback;
    }

    /** The object's members, or null when this is not an object. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return raw instanceof Map ? (Map<String, Object>) raw : null;
    }

    /** The array's elements, or null when this is not an array. */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        return raw instanceof List ? (List<Object>) raw : null;
    }

    /** The array's elements as nodes; empty for anything else. */
    public List<JsonNode> elements() {
        if (!(raw instanceof List)) return Collections.emptyList();
        List<JsonNode> out = new ArrayList<>();
        for (Object o : (List<?>) raw) out.add(of(o));
        return out;
    }

    /** The decoded value itself. */
    public Object raw() {
        return raw;
    }

    /** A number, or a string holding one (ids and counts may come quoted); else null. */
    private Number number() {
        if (raw instanceof Number) return (Number) raw;
        if (raw instanceof String) {
            try {
                return Double.valueOf(((String) raw).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return Json.write(raw);
    }
}
