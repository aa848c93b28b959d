package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.Map;

/**
 * Travel-time / distance matrix. {@link #units()} is read from the top level;
 * each {@link #cell(int, int)} carries
 * {@code time} / {@code distance} / {@code from_index} / {@code to_index}.
 */
public final class Matrix {

    private final JsonNode data;
    private final JsonNode rows;
    private final Map<String, Object> raw;

    private Matrix(JsonNode data) {
        this.data = data;
        this.rows = data.get("sources_to_targets");
        this.raw = data.asMap();
    }

    public static Matrix from(JsonNode node) {
        return new Matrix(node);
    }

    /** Unit string at the top level. */
    public String units() {
        return data.get("units").asText();
    }

    /** Cell at [row, col], or {@code null} if there is no such row array or cell object. */
    public Cell cell(int row, int col) {
        JsonNode rowNode = rows.at(row);
        if (!rowNode.isArray()) {
            return null;
        }
        JsonNode cellNode = rowNode.at(col);
        if (!cellNode.isObject()) {
            return null;
        }
        return new Cell(cellNode);
    }

    /** Full matrix body for fields beyond the typed accessors. */
    public Map<String, Object> raw() {
        return raw;
    }

    public static final class Cell {
        private final JsonNode node;

        Cell(JsonNode node) {
            this.node = node;
        }

        public Double timeSeconds() {
            return node.get("time").asDouble();
        }

        public Double distance() {
            return node.get("distance").asDouble();
        }

        public Integer fromIndex() {
            return node.get("from_index").asInt();
        }

        public Integer toIndex() {
            return node.get("to_index").asInt();
        }
    }
}
