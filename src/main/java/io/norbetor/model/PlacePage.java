package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of places plus pagination metadata.
 *
 * <p>{@link #hasMore()} uses {@code total} or, when total is an estimate,
 * whether the page came back full.
 */
public final class PlacePage {

    private final List<Place> items;
    private final int total;
    private final int page;
    private final int limit;
    private final Map<String, Object> raw;
    private final boolean estimatedTotal;

    private PlacePage(List<Place> items, int total, int page, int limit,
                      Map<String, Object> raw, boolean estimatedTotal) {
        this.items = items;
        this.total = total;
        this.page = page;
        this.limit = limit;
        this.raw = raw;
        this.estimatedTotal = estimatedTotal;
    }

    /** Build from a Places response, decoding each item into a typed {@link Place}. */
    public static PlacePage from(JsonNode node) {
        return build(node, false);
    }

    static PlacePage fromSearch(JsonNode node) {
        return build(node, true);
    }

    private static PlacePage build(JsonNode node, boolean estimated) {
        List<Place> items = new ArrayList<>();
        for (JsonNode n : node.get("items").elements()) {
            Place p = Place.from(n);
            if (p != null) {
                items.add(p);
            }
        }
        return new PlacePage(items,
                node.get("total").asInt(items.size()),
                node.get("page").asInt(1),
                node.get("limit").asInt(items.size()),
                node.asMap(),
                estimated);
    }

    public List<Place> items() {
        return items;
    }

    public int total() {
        return total;
    }

    public int page() {
        return page;
    }

    public int limit() {
        return limit;
    }

    /**
     * True when more results are available (uses page/limit/total, or a full page when estimated;
     * a page is full by the items served, including any that did not decode).
     */
    public boolean hasMore() {
        if (estimatedTotal) {
            return limit > 0 && JsonNode.of(raw).get("items").size() >= limit;
        }
        return (long) page * limit < total;
    }

    /** Raw response map, for fields not yet typed. */
    public Map<String, Object> raw() {
        return raw;
    }
}
