package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search result envelope: {@code {query, locale, queryId, understanding,
 * places, suggestions, didYouMean, facets, near, index}}.
 *
 * <p>Use {@link #places()} for the result hits. Raw node is available via
 * {@link #node()}.
 */
public final class SearchResponse extends NorbetorObject {
    private final SearchUnderstanding understanding;
    private final PlacePage places;
    private final List<Place> suggestions;
    private final SearchFacets facets;
    private final SearchIndexInfo index;

    private SearchResponse(JsonNode node) {
        super(node);
        JsonNode root = node();

        this.understanding = SearchUnderstanding.from(root.get("understanding"));
        this.places = PlacePage.fromSearch(root.get("places"));

        List<Place> sugg = new ArrayList<Place>();
        for (JsonNode s : root.get("suggestions").elements()) {
            Place p = Place.from(s);
            if (p != null) {
                sugg.add(p);
            }
        }
        this.suggestions = Collections.unmodifiableList(sugg);

        this.facets = SearchFacets.from(root.get("facets"));
        this.index = SearchIndexInfo.from(root.get("index"));
    }

    public static SearchResponse from(JsonNode node) {
        return new SearchResponse(node);
    }

    /** Echo of the free-text query that produced this response. */
    public String query() {
        return node().get("query").asText();
    }

    /** Resolved locale. */
    public String locale() {
        return node().get("locale").asText();
    }

    /** Search correlation id. */
    public String queryId() {
        return node().get("queryId").asText();
    }

    /** How the free-text query was understood. */
    public SearchUnderstanding understanding() {
        return understanding;
    }

    /** Paginated result hits plus paging metadata. */
    public PlacePage places() {
        return places;
    }

    /** Suggested places; may be empty. */
    public List<Place> suggestions() {
        return suggestions;
    }

    /** Spell-corrected rewrite of the query, or {@code null}. */
    public String didYouMean() {
        return node().get("didYouMean").asText();
    }

    /** Facet counts. */
    public SearchFacets facets() {
        return facets;
    }

    /** The preference center echoed by the server, or {@code null}. */
    public LatLng near() {
        JsonNode n = node().get("near");
        Double lat = n.get("lat").asDouble();
        Double lng = n.get("lng").asDouble();
        if (lng == null) {
            lng = n.get("lon").asDouble();
        }
        return (lat != null && lng != null) ? LatLng.of(lat, lng) : null;
    }

    /** Serving index echo (provider/configured/available/mode). */
    public SearchIndexInfo index() {
        return index;
    }

    /**
     * The 1-based absolute position of the hit at page-local {@code index}
     * on the current page.
     */
    public int positionOf(int index) {
        int page = Math.max(1, places.page());
        int limit = Math.max(0, places.limit());
        return (page - 1) * limit + index + 1;
    }

    @Override
    public String toString() {
        return "SearchResponse{query=" + query() + ", items=" + places.items().size()
                + ", total=" + places.total() + ", queryId=" + queryId() + '}';
    }
}
