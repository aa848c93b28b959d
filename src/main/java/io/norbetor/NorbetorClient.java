/*
 * Wraps the Norbetor HTTP API as typed Java calls: each public method builds a query map or JSON
 * body, hands it with a path to one shared RequestExecutor, and converts the returned JsonNode
 * into a model object. Settings are fixed at build time, because the Builder validates them by
 * constructing a NorbetorConfig before any client exists. Search-family calls share a header set that
 * per-call options can adjust. The batch and paging helpers split work into several requests or
 * join several responses into one result, and the async variants run the blocking methods on
 * another thread.
 */
package io.norbetor;

import io.norbetor.exceptions.NorbetorConfigException;
import io.norbetor.exceptions.NorbetorNotFoundException;
import io.norbetor.exceptions.NorbetorValidationException;
import io.norbetor.internal.JdkHttpTransport;
import io.norbetor.internal.RequestExecutor;
import io.norbetor.internal.SearchSupport;
import io.norbetor.internal.Transport;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.BBox;
import io.norbetor.model.BatchGeocodeResult;
import io.norbetor.model.Coords;
import io.norbetor.model.GeocodeQuery;
import io.norbetor.model.GeocodeResult;
import io.norbetor.model.HighlightSegment;
import io.norbetor.model.LatLng;
import io.norbetor.model.Matrix;
import io.norbetor.model.MatrixRequest;
import io.norbetor.model.NorbetorObject;
import io.norbetor.model.Place;
import io.norbetor.model.PlaceHours;
import io.norbetor.model.PlaceListQuery;
import io.norbetor.model.PlacePage;
import io.norbetor.model.RouteOptimizeRequest;
import io.norbetor.model.RoutePlan;
import io.norbetor.model.RoutePlanRequest;
import io.norbetor.model.SearchEvent;
import io.norbetor.model.SearchEventsResponse;
import io.norbetor.model.SearchHighlight;
import io.norbetor.model.SearchOptions;
import io.norbetor.model.SearchResponse;
import io.norbetor.model.SearchSuggestionsResponse;
import io.norbetor.model.SimilarPlacesOptions;
import io.norbetor.model.SimilarPlacesResponse;
import io.norbetor.model.TrafficRouteRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Holds no mutable state beyond the config and executor, so every call is an independent request.
 * Implementing LegacySearchSignatures lets the search overloads narrow their return type to
 * SearchResponse.
 */
public final class NorbetorClient implements AutoCloseable, LegacySearchSignatures {
  /**
   * Also embedded in the default User-Agent built by NorbetorConfig.
   */
  public static final String VERSION = "0.3.0";

  private final NorbetorConfig config;
  private final RequestExecutor exec;

  /**
   * Reached only through Builder.build, so the config passed in has already passed NorbetorConfig
   * validation.
   */
  private NorbetorClient(NorbetorConfig config, Transport transport) {
    this.config = config;
    // With no injected transport, a JDK-based one is created using the configured connect timeout;
    // the request timeout and retry settings travel separately inside the config given to the
    // executor.
    Transport t = transport != null ? transport : new JdkHttpTransport(config.connectTimeout());
    this.exec = new RequestExecutor(config, t);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static NorbetorClient fromEnv() {
    return builder().build();
  }

  public NorbetorConfig config() {
    return config;
  }

  /**
   * Copies every setting except the transport into a fresh builder. A client built with a custom
   * transport therefore gets a new JdkHttpTransport here, and the new key is validated again by
   * NorbetorConfig.
   */
  public NorbetorClient withApiKey(String apiKey) {
    return NorbetorClient.builder()
        .apiKey(apiKey)
        .baseUrl(config.baseUrl())
        .timeout(config.timeout())
        .connectTimeout(config.connectTimeout())
        .retry(config.retry())
        .userAgent(config.userAgent())
        .allowInsecure(config.allowInsecure())
        .searchAnalytics(config.searchAnalytics())
        .build();
  }

  /**
   * Does nothing: neither the executor nor the transport is released, so the client can still be
   * used after try-with-resources exits.
   */
  @Override
  public void close() {
  }

  public NorbetorObject styles() {
    return NorbetorObject.from(exec.get("/tiles/styles"));
  }

  public String styleUrl(String style) {
    // A null or empty style falls back to "standard"; the name and the API key are appended to the
    // URL exactly as given, without encoding.
    String name = (style == null || style.isEmpty()) ? "standard" : style;
    return config.baseUrl() + "/tiles/style?style=" + name + "&api_key=" + config.apiKey();
  }

  public NorbetorObject mapConfig() {
    return NorbetorObject.from(exec.get("/map/config"));
  }

  @Override
  public SearchResponse search(String query) {
    return search(query, null);
  }

  @Override
  public SearchResponse search(String query, SearchOptions options) {
    // Blank or whitespace-only queries are rejected before any request is sent.
    if (query == null || query.trim().isEmpty()) {
      throw new NorbetorValidationException("search: 'q' must be a non-empty string.", null, "/search", null, null, null);
    }
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("q", query);
    // Starts from the client-wide headers, so per-call options can only add to or override them.
    Map<String, String> headers = searchHeaders();
    if (options != null) {
      // Option query entries are added after "q", so a "q" key in options.toQuery() would replace
      // the query string.
      qs.putAll(options.toQuery());
      String session = options.session();
      if (session != null) headers.put(SearchSupport.HEADER_SESSION, session);
      Boolean analytics = options.analytics();
      // Three-way override: FALSE forces analytics off, TRUE removes an "off" set by the
      // client-wide setting, and null keeps the client default. Example: a client built with
      // searchAnalytics(false) plus options.analytics() == TRUE sends no analytics header.
      if (Boolean.FALSE.equals(analytics)) headers.put(SearchSupport.HEADER_ANALYTICS, SearchSupport.ANALYTICS_OFF);
      else if (Boolean.TRUE.equals(analytics)) headers.remove(SearchSupport.HEADER_ANALYTICS);
    }
    JsonNode json = exec.get("/search", qs, headers);
    return SearchResponse.from(json);
  }

  public SearchSuggestionsResponse searchSuggestions(String query) {
    return searchSuggestions(query, null, null);
  }

  /**
   * Unlike search, the query is not checked here; null locale or limit are put into the map as-is
   * and left to the executor.
   */
  public SearchSuggestionsResponse searchSuggestions(String query, String locale, Integer limit) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("q", query);
    qs.put("locale", locale);
    qs.put("limit", limit);
    JsonNode json = exec.get("/search/suggestions", qs, searchHeaders());
    return SearchSuggestionsResponse.from(json);
  }

  public SimilarPlacesResponse similarPlaces(SimilarPlacesOptions options) {
    // A null options object is the only case checked locally; whether id or slug is present is not
    // checked here.
    if (options == null) {
      throw new NorbetorConfigException("similarPlaces: pass an 'id' or a 'slug'.");
    }
    JsonNode json = exec.get("/search/similar", options.toQuery(), searchHeaders());
    return SimilarPlacesResponse.from(json);
  }

  public SearchEventsResponse sendSearchEvent(SearchEvent event) {
    if (event == null) {
      throw new NorbetorConfigException("sendSearchEvent: 'event' is required.");
    }
    return sendSearchEvents(Collections.singletonList(event));
  }

  /**
   * Every event is converted to a body before any request is made, so a null element fails the
   * whole call with nothing sent.
   */
  public SearchEventsResponse sendSearchEvents(List<SearchEvent> events) {
    if (events == null || events.isEmpty()) {
      throw new NorbetorConfigException("sendSearchEvents: 'events' must be a non-empty list.");
    }
    List<Map<String, Object>> bodies = new ArrayList<Map<String, Object>>(events.size());
    for (SearchEvent event : events) {
      if (event == null) {
        throw new NorbetorConfigException("sendSearchEvents: 'events' must not contain null.");
      }
      bodies.add(event.toBody());
    }
    int accepted = 0;
    int rejected = 0;
    Map<String, Integer> reasons = new LinkedHashMap<String, Integer>();
    Map<String, String> headers = searchHeaders();
    // Events are posted in the groups returned by SearchSupport.batchEvents, one request per
    // group, with the same headers each time.
    for (List<Map<String, Object>> batch : SearchSupport.batchEvents(bodies)) {
      Map<String, Object> body = new LinkedHashMap<String, Object>();
      body.put("events", batch);
      JsonNode json = exec.post("/search/events", body, headers);
      // Counts from all batches are summed, with 0 as the fallback given to asInt when a field
      // cannot be read as a number.
      accepted += json.get("accepted").asInt(0);
      rejected += json.get("rejected").asInt(0);
      // Reason counts are merged by key across batches. Example: batch one returns {dup:2}, batch
      // two {dup:1, stale:3}; the result is {dup:3, stale:3}.
      Map<String, Object> reasonMap = json.get("reasons").asMap();
      if (reasonMap != null) {
        for (String k : reasonMap.keySet()) {
          reasons.merge(k, json.get("reasons").get(k).asInt(0), Integer::sum);
        }
      }
    }
    // If a later batch throws, the totals from earlier batches are lost even though those events
    // were already sent.
    return new SearchEventsResponse(accepted, rejected, reasons);
  }

  public static String createSearchSessionId() {
    return SearchSupport.createSessionId();
  }

  public static boolean isValidSearchSessionId(String sessionId) {
    return SearchSupport.isValidSessionId(sessionId);
  }

  public static List<HighlightSegment> parseHighlight(String text) {
    return SearchHighlight.parse(text);
  }

  /**
   * Builds a new map on every call, so callers may mutate it freely. The analytics-off header is
   * present only when the client was built with searchAnalytics(false).
   */
  private Map<String, String> searchHeaders() {
    Map<String, String> headers = new LinkedHashMap<String, String>();
    headers.put(SearchSupport.HEADER_SOURCE, SearchSupport.SOURCE_SDK);
    if (!config.searchAnalytics()) headers.put(SearchSupport.HEADER_ANALYTICS, SearchSupport.ANALYTICS_OFF);
    return headers;
  }

  public List<GeocodeResult> geocode(String address) {
    return geocode(GeocodeQuery.of(address));
  }

  /**
   * Expects the response to be a JSON array; each element becomes one GeocodeResult in response
   * order.
   */
  public List<GeocodeResult> geocode(GeocodeQuery query) {
    JsonNode json = exec.get("/geocode/search", query.toQuery());
    List<GeocodeResult> out = new ArrayList<GeocodeResult>();
    for (JsonNode n : json.elements()) out.add(GeocodeResult.from(n));
    return out;
  }

  public Optional<GeocodeResult> reverseGeocode(double lat, double lng) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("lat", lat);
    // The longitude is sent under the key "lon" here, whereas the weather and transit calls use
    // "lng".
    qs.put("lon", lng);
    JsonNode json = exec.get("/geocode/reverse", qs);
    // An empty result is a JSON null or any non-object body such as an array, not an exception.
    if (json.isNull() || !json.isObject()) return Optional.empty();
    return Optional.of(GeocodeResult.from(json));
  }

  public Optional<GeocodeResult> reverseGeocode(LatLng latLng) {
    return reverseGeocode(latLng.lat(), latLng.lng());
  }

  public List<BatchGeocodeResult> geocodeBatch(List<String> queries) {
    return geocodeBatch(queries, null);
  }

  public List<BatchGeocodeResult> geocodeBatch(List<String> queries, String locale) {
    List<BatchGeocodeResult> out = new ArrayList<BatchGeocodeResult>();
    // Sends at most 50 queries per request and concatenates results in order. Example: 120 queries
    // give chunks [0,50), [50,100) and [100,120), i.e. three posts. An empty list sends nothing
    // and returns an empty list.
    for (int i = 0; i < queries.size(); i += 50) {
      // subList is a view of the caller's list, so the list must not be structurally modified
      // while this runs.
      List<String> chunk = queries.subList(i, Math.min(queries.size(), i + 50));
      Map<String, Object> body = new LinkedHashMap<String, Object>();
      body.put("queries", chunk);
      body.put("locale", locale);
      JsonNode json = exec.post("/geocode/batch", body);
      for (JsonNode n : json.get("results").elements()) out.add(BatchGeocodeResult.from(n));
    }
    return out;
  }

  public List<BatchGeocodeResult> reverseGeocodeBatch(List<LatLng> points) {
    List<BatchGeocodeResult> out = new ArrayList<BatchGeocodeResult>();
    // Same 50-per-request chunking as geocodeBatch, with each point converted by
    // Coords.latLngList.
    for (int i = 0; i < points.size(); i += 50) {
      List<LatLng> chunk = points.subList(i, Math.min(points.size(), i + 50));
      Map<String, Object> body = new LinkedHashMap<String, Object>();
      body.put("points", Coords.latLngList(chunk));
      JsonNode json = exec.post("/geocode/reverse-batch", body);
      for (JsonNode n : json.get("results").elements()) out.add(BatchGeocodeResult.from(n));
    }
    return out;
  }

  public PlacePage places(PlaceListQuery query) {
    JsonNode json = exec.get("/places", query.toQuery());
    return PlacePage.from(json);
  }

  /**
   * Returns a lazy, sequential, ordered stream; pages are fetched only
   * as the stream is consumed, starting at query.page() or page 1.
   */
  public Stream<Place> placesStream(final PlaceListQuery query) {
    Iterator<Place> it = new Iterator<Place>() {
      int page = query.page() != null ? query.page() : 1;
      Iterator<Place> current = Collections.emptyIterator();
      int fetched = 0;
      // Starts at Integer.MAX_VALUE so the first fetch is always allowed before the real total is
      // known.
      int total = Integer.MAX_VALUE;
      boolean started = false;

      private void fetchNext() {
        // Each fetch asks for the current page number and then advances it, so pages are requested
        // strictly in sequence.
        JsonNode json = exec.get("/places", query.toQuery(this.page));
        PlacePage page = PlacePage.from(json);
        // The total is overwritten on every page, so the latest server-reported count is what ends
        // the paging.
        total = page.total();
        current = page.items().iterator();
        fetched += page.items().size();
        this.page += 1;
        started = true;
      }

      @Override
      public boolean hasNext() {
        // The first hasNext call performs the initial fetch, so creating the stream alone makes no
        // request.
        if (!started) fetchNext();
        // Keeps fetching while the current page is used up and fewer items than the total have
        // been seen. Example: total 120 with 50-item pages fetches pages 1, 2 and 3, then stops
        // when fetched reaches 120.
        while (!current.hasNext() && fetched < total) {
          int before = fetched;
          fetchNext();
          // A page that adds no items would otherwise loop forever when the server's total
          // overstates the real count.
          if (fetched == before) break; // guard against empty pages
        }
        return current.hasNext();
      }

      @Override
      public Place next() {
        // Assumes hasNext was called first; the stream's spliterator does so before each element.
        return current.next();
      }
    };
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false);
  }

  /**
   * A not-found response becomes an empty Optional; every other error from the executor still
   * propagates.
   */
  public Optional<Place> place(String slug) {
    try {
      JsonNode json = exec.get("/places/" + encodePath(slug));
      return Optional.ofNullable(Place.from(json));
    } catch (NorbetorNotFoundException e) {
      return Optional.empty();
    }
  }

  public NorbetorObject placeCategories() {
    return NorbetorObject.from(exec.get("/places/categories"));
  }

  public NorbetorObject placeFacets(String query) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("q", query);
    return NorbetorObject.from(exec.get("/places/facets", qs));
  }

  public NorbetorObject placeThumb(String slug) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("slug", slug);
    return NorbetorObject.from(exec.get("/places/thumb", qs));
  }

  public PlaceHours placeHours(String id, String at) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("at", at);
    return PlaceHours.from(exec.get("/places/" + encodePath(id) + "/hours", qs));
  }

  public NorbetorObject placePopularTimes(String id) {
    return NorbetorObject.from(exec.get("/places/" + encodePath(id) + "/popular-times"));
  }

  public NorbetorObject placeAttributes(String id) {
    return NorbetorObject.from(exec.get("/places/" + encodePath(id) + "/attributes"));
  }

  public NorbetorObject placeReviewsSummary(String id) {
    return NorbetorObject.from(exec.get("/places/" + encodePath(id) + "/reviews-summary"));
  }

  public NorbetorObject placePhotos(String id, Integer page, Integer limit) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("page", page);
    qs.put("limit", limit);
    return NorbetorObject.from(exec.get("/places/" + encodePath(id) + "/photos", qs));
  }

  public NorbetorObject placeNearby(String id, Double radiusKm, Boolean sameCategory, Integer limit) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("radiusKm", radiusKm);
    // Booleans are sent as "1" or "0"; a null leaves the parameter out entirely.
    if (sameCategory != null) qs.put("sameCategory", sameCategory ? "1" : "0");
    qs.put("limit", limit);
    return NorbetorObject.from(exec.get("/places/" + encodePath(id) + "/nearby", qs));
  }

  public NorbetorObject placesReachable(LatLng origin, Integer minutes, String costing, String query,
                                     List<String> categories, List<String> amenities, Integer limit) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("origin", Coords.latLng(origin));
    body.put("minutes", minutes);
    body.put("costing", costing);
    body.put("q", query);
    // Empty or null lists are omitted from the body rather than sent as empty arrays.
    if (categories != null && !categories.isEmpty()) body.put("categories", categories);
    if (amenities != null && !amenities.isEmpty()) body.put("amenities", amenities);
    body.put("limit", limit);
    return NorbetorObject.from(exec.post("/places/reachable", body));
  }

  public NorbetorObject routingProfiles() {
    return NorbetorObject.from(exec.get("/routing/profiles"));
  }

  public RoutePlan route(RoutePlanRequest request) {
    return RoutePlan.from(exec.post("/routing/plan", request.toBody()));
  }

  /**
   * The caller's map is sent untouched under a single "payload" key; isochrone and mapMatch wrap
   * theirs the same way.
   */
  public NorbetorObject simpleRoute(Map<String, Object> payload) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("payload", payload);
    return NorbetorObject.from(exec.post("/routing/route", body));
  }

  public Matrix matrix(MatrixRequest request) {
    return Matrix.from(exec.post("/routing/matrix", request.toBody()));
  }

  public NorbetorObject isochrone(Map<String, Object> payload) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("payload", payload);
    return NorbetorObject.from(exec.post("/routing/isochrone", body));
  }

  public NorbetorObject mapMatch(Map<String, Object> payload) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("payload", payload);
    return NorbetorObject.from(exec.post("/routing/map-match", body));
  }

  public NorbetorObject optimizeStops(RouteOptimizeRequest request) {
    return NorbetorObject.from(exec.post("/routing/optimize", request.toBody()));
  }

  public NorbetorObject optimize(Map<String, Object> body) {
    return NorbetorObject.from(exec.post("/optimize/routes", body));
  }

  public NorbetorObject trafficRoute(TrafficRouteRequest request) {
    return NorbetorObject.from(exec.post("/traffic/route", request.toBody()));
  }

  public NorbetorObject trafficSummary(BBox bbox) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    // A null bbox omits the parameter, leaving the area unconstrained by the client.
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    return NorbetorObject.from(exec.get("/traffic/summary", qs));
  }

  public NorbetorObject incidents(BBox bbox, String type, Integer limit) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    qs.put("type", type);
    qs.put("limit", limit);
    return NorbetorObject.from(exec.get("/incidents/geojson", qs));
  }

  public NorbetorObject incidentTypes() {
    return NorbetorObject.from(exec.get("/incidents/types"));
  }

  public NorbetorObject reportIncident(String type, double lat, double lng, Map<String, Object> extra) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("type", type);
    body.put("lat", lat);
    body.put("lng", lng);
    // Extra entries are added last, so keys such as "type", "lat" or "lng" in extra replace the
    // explicit arguments.
    if (extra != null) body.putAll(extra);
    return NorbetorObject.from(exec.post("/incidents/report", body));
  }

  public NorbetorObject roadEdits(BBox bbox) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    return NorbetorObject.from(exec.get("/road-edits/geojson", qs));
  }

  public NorbetorObject routeRisk(Object geometry) {
    Map<String, Object> body = new LinkedHashMap<String, Object>();
    body.put("geometry", geometry);
    return NorbetorObject.from(exec.post("/map/route-risk", body));
  }

  public NorbetorObject weatherPoint(double lat, double lng, String units) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("lat", lat);
    qs.put("lng", lng);
    qs.put("units", units);
    return NorbetorObject.from(exec.get("/map/weather/point", qs));
  }

  public NorbetorObject weatherForecast(double lat, double lng) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("lat", lat);
    qs.put("lng", lng);
    return NorbetorObject.from(exec.get("/map/weather/forecast", qs));
  }

  public NorbetorObject weatherCities(BBox bbox, Integer zoom) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    qs.put("zoom", zoom);
    return NorbetorObject.from(exec.get("/map/weather/cities", qs));
  }

  public NorbetorObject airQualityCities(BBox bbox, Integer zoom) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    qs.put("zoom", zoom);
    return NorbetorObject.from(exec.get("/map/airquality/cities", qs));
  }

  public NorbetorObject evStations(BBox bbox, Integer limit) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    if (bbox != null) qs.put("bbox", bbox.toQueryParam());
    qs.put("limit", limit);
    return NorbetorObject.from(exec.get("/ev/stations", qs));
  }

  public NorbetorObject transitStops(double lat, double lng, Double radius) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("lat", lat);
    qs.put("lng", lng);
    qs.put("radius", radius);
    return NorbetorObject.from(exec.get("/transit/stops", qs));
  }

  public NorbetorObject gbfs(double lat, double lng, Double radius) {
    Map<String, Object> qs = new LinkedHashMap<String, Object>();
    qs.put("lat", lat);
    qs.put("lng", lng);
    qs.put("radius", radius);
    return NorbetorObject.from(exec.get("/transit/gbfs", qs));
  }

  /**
   * Runs the blocking call on ForkJoinPool.commonPool(); errors surface when the future is joined
   * or completed exceptionally.
   */
  public CompletableFuture<List<GeocodeResult>> geocodeAsync(GeocodeQuery query) {
    return CompletableFuture.supplyAsync(() -> geocode(query));
  }

  public CompletableFuture<RoutePlan> routeAsync(RoutePlanRequest request) {
    return CompletableFuture.supplyAsync(() -> route(request));
  }

  public CompletableFuture<Optional<Place>> placeAsync(String slug) {
    return CompletableFuture.supplyAsync(() -> place(slug));
  }

  public CompletableFuture<SearchResponse> searchAsync(String query, SearchOptions options) {
    return CompletableFuture.supplyAsync(() -> search(query, options));
  }

  /**
   * Encodes one path segment. URLEncoder does form encoding and turns spaces into "+", which is
   * rewritten to %20 for a path. Example: "Cafe Nord" becomes "Cafe%20Nord".
   */
  private static String encodePath(String s) {
    // Null maps to an empty segment, so place(null) requests "/places/".
    if (s == null) return "";
    try {
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  /**
   * Unset fields stay null and receive their defaults in NorbetorConfig, except the two booleans,
   * which default here.
   */
  public static final class Builder {
    private String apiKey;
    private String baseUrl;
    private Duration timeout;
    private Duration connectTimeout;
    private RetryConfig retry;
    private String userAgent;
    private boolean allowInsecure = false;
    private boolean searchAnalytics = true;
    private Transport transport;

    public Builder apiKey(String apiKey) { this.apiKey = apiKey; return this; }
    public Builder baseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }
    public Builder timeout(Duration timeout) { this.timeout = timeout; return this; }
    public Builder connectTimeout(Duration connectTimeout) { this.connectTimeout = connectTimeout; return this; }
    public Builder retry(RetryConfig retry) { this.retry = retry; return this; }
    /**
     * Replaces any earlier retry(...) value with a config built only from the retry count;
     * whichever of the two is called last wins.
     */
    public Builder maxRetries(int n) { this.retry = RetryConfig.builder().retries(n).build(); return this; }
    public Builder userAgent(String userAgent) { this.userAgent = userAgent; return this; }
    public Builder allowInsecure(boolean allowInsecure) { this.allowInsecure = allowInsecure; return this; }
    public Builder searchAnalytics(boolean searchAnalytics) { this.searchAnalytics = searchAnalytics; return this; }
    public Builder transport(Transport transport) { this.transport = transport; return this; }

    /**
     * Validation happens here: a missing or malformed key or a non-HTTPS base URL throws
     * NorbetorConfigException and no client is built.
     */
    public NorbetorClient build() {
      NorbetorConfig config = new NorbetorConfig(apiKey, baseUrl, timeout, connectTimeout, retry, userAgent,
          allowInsecure, searchAnalytics);
      return new NorbetorClient(config, transport);
    }
  }
}
