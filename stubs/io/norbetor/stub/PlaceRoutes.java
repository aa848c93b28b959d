/*
 * Stand-in for the Norbetor API: the geocode, place, search and map routes of StubServer, computed
 * from the places, categories, styles and holidays of stubs/data.json. Words of a query match
 * when each is the start of a word of the place; open hours come from each place's weekly
 * schedule at the server's clock in Amman.
 */
package io.norbetor.stub;

import io.norbetor.internal.SearchSupport;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.SearchFacetName;
import io.norbetor.model.SearchMode;
import io.norbetor.model.SearchOriginType;
import io.norbetor.model.SearchSemantic;
import io.norbetor.model.SearchSort;
import io.norbetor.stub.StubServer.Req;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.norbetor.stub.StubServer.bad;
import static io.norbetor.stub.StubServer.bbox;
import static io.norbetor.stub.StubServer.inBox;
import static io.norbetor.stub.StubServer.km;
import static io.norbetor.stub.StubServer.notFound;
import static io.norbetor.stub.StubServer.obj;
import static io.norbetor.stub.StubServer.round;

/** Geocode, places, search and map routes. */
final class PlaceRoutes {

    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private final StubServer s;
    private final List<JsonNode> places;
    /** The queryIds this server's /search issued; events for others are rejected. */
    private final Set<String> queryIds = ConcurrentHashMap.newKeySet();

    PlaceRoutes(StubServer s) {
        this.s = s;
        this.places = s.table("places");
    }

    void register() {
        s.routes.put("GET /geocode/search", this::geocode);
        s.routes.put("GET /geocode/reverse", this::reverse);
        s.routes.put("POST /geocode/batch", this::geocodeBatch);
        s.routes.put("POST /geocode/reverse-batch", this::reverseBatch);
        s.routes.put("GET /places", this::list);
        s.routes.put("GET /places/{id}", r -> row(place(r.id), null));
        s.routes.put("GET /places/{id}/hours", this::hours);
        s.routes.put("GET /places/{id}/popular-times", this::popularTimes);
        s.routes.put("GET /places/{id}/attributes", r -> {
            JsonNode p = place(r.id);
            return obj("slug", slug(p), "amenities", p.get("amenities").raw(), "priceLevel", p.get("priceLevel").raw(),
                    "priceRange", p.get("priceRange").raw());
        });
        s.routes.put("GET /places/{id}/reviews-summary", r -> {
            JsonNode p = place(r.id);
            return obj("slug", slug(p), "rating", p.get("rating").raw(), "reviewCount", p.get("reviewCount").raw());
        });
        s.routes.put("GET /places/{id}/photos", this::photos);
        s.routes.put("GET /places/{id}/nearby", this::nearby);
        s.routes.put("GET /places/thumb", r -> {
            JsonNode p = place(r.q("slug"));
            return obj("slug", slug(p), "nameEn", p.get("nameEn").raw(), "nameAr", p.get("nameAr").raw(),
                    "categoryName", p.get("categoryName").raw(), "imageUrl", p.get("photos").at(0).raw());
        });
        s.routes.put("GET /places/categories", r -> obj("items", categoryCounts(places)));
        s.routes.put("GET /places/facets", r -> {
            List<JsonNode> hits = matching(words(r.q("q")), false);
            return obj("query", r.q("q"), "category", categoryCounts(hits), "amenities", amenityCounts(hits));
        });
        s.routes.put("POST /places/reachable", this::reachable);
        s.routes.put("GET /search", this::search);
        s.routes.put("GET /search/suggestions", this::suggestions);
        s.routes.put("GET /search/similar", this::similar);
        s.routes.put("POST /search/events", this::events);
        s.routes.put("GET /tiles/styles", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonNode st : s.table("styles")) {
                String id = st.get("id").asText();
                out.add(obj("id", id, "name", st.get("name").raw(), "url", r.base + "/tiles/style?style=" + id));
            }
            return obj("styles", out);
        });
        s.routes.put("GET /tiles/style", this::style);
        s.routes.put("GET /map/config", r -> {
            Map<String, Object> cfg = StubServer.copy(s.data.get("mapConfig"));
            List<Object> ids = new ArrayList<>();
            for (JsonNode st : s.table("styles")) ids.add(st.get("id").asText());
            cfg.put("styles", ids);
            return cfg;
        });
    }

    // ── lookups and text matching ─────────────────────────────────────────

    /** A place by id or slug, else 404. */
    private JsonNode place(String ref) {
        for (JsonNode p : places) {
            if (p.get("slug").asText().equals(ref) || p.get("id").asText().equals(ref)) return p;
        }
        throw notFound();
    }

    private static String slug(JsonNode p) {
        return p.get("slug").asText();
    }

    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) out.add(m.group());
        return out;
    }

    /** The words a query is matched against: names, area, address or category and keywords. */
    private List<String> wordsOf(JsonNode p, boolean address) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.get("nameEn").asText()).append(' ').append(p.get("nameAr").asText()).append(' ')
                .append(p.get("area").asText()).append(' ');
        if (address) {
            sb.append(p.get("address").asText());
        } else {
            sb.append(p.get("categoryName").asText()).append(' ').append(p.get("canonicalCategorySlug").asText());
            for (JsonNode k : p.get("keywords").elements()) sb.append(' ').append(k.asText());
        }
        return words(sb.toString());
    }

    /** How many query words start a word of {@code target}; -1 when one does not. */
    private static int score(List<String> query, List<String> target, List<String> name) {
        int score = 0;
        for (String q : query) {
            if (startsAny(q, name)) score += 3;
            else if (startsAny(q, target)) score += 1;
            else return -1;
        }
        return score;
    }

    private static boolean startsAny(String q, List<String> target) {
        for (String t : target) if (t.startsWith(q)) return true;
        return false;
    }

    private List<JsonNode> matching(List<String> query, boolean address) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode p : places) if (matches(query, p, address)) out.add(p);
        return out;
    }

    /** True when every query word starts a word of the place. */
    private boolean matches(List<String> query, JsonNode p, boolean address) {
        return score(query, wordsOf(p, address), List.of()) >= 0;
    }

    /** The {@code lat}/{@code lon} point of a request, or null. */
    private static double[] latLon(Req r) {
        return r.num("lat") != null ? new double[] {r.need("lat"), r.need("lon")} : null;
    }

    /** True when a {@code radiusKm} is given and the place lies past it from {@code near}. */
    private static boolean beyondRadius(JsonNode p, double[] near, Req r) {
        return near != null && r.num("radiusKm") != null && km(p, near[0], near[1]) > r.num("radiusKm");
    }

    // ── rows and open hours ───────────────────────────────────────────────

    /** A place as the API returns it: its fields, its open state now, and its distance from a point. */
    private Map<String, Object> row(JsonNode p, double[] from) {
        Map<String, Object> m = StubServer.copy(p);
        m.put("hours", openState(p, s.now()));
        if (from != null) m.put("distanceKm", round(km(p, from[0], from[1]), 3));
        return m;
    }

    private static int[] range(JsonNode weekly, LocalDate day) {
        String v = weekly.get(DAYS[day.getDayOfWeek().getValue() - 1]).asText();
        if (v == null) return null;
        String[] p = v.split("-");
        return new int[] {minutes(p[0]), minutes(p[1])};
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static String hhmm(int minutes) {
        return String.format("%02d:%02d", (minutes % 1440) / 60, minutes % 60);
    }

    private String holiday(LocalDate day) {
        return s.data.get("holidays").get(String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth())).asText();
    }

    /** The {@code hours} object of a row at local time {@code t}, with the next change of state. */
    private Map<String, Object> openState(JsonNode p, LocalDateTime t) {
        JsonNode weekly = p.get("weekly");
        boolean always = weekly.size() == 7;
        for (Object day : weekly.asMap().values()) always &= "00:00-24:00".equals(day);
        LocalDate today = t.toLocalDate();
        int now = t.getHour() * 60 + t.getMinute();
        int[] r = range(weekly, today);
        Map<String, Object> h = obj("state", "closed", "alwaysOpen", always, "hoursMayVary", holiday(today) != null);
        if (r != null && now >= r[0] && now < r[1]) {
            h.put("state", !always && r[1] - now <= 60 ? "closing" : "open");
            if (!always) {
                h.put("closesAt", hhmm(r[1]));
                h.put("nextChange", obj("state", "closed", "at", today.atStartOfDay().plusMinutes(r[1]).toString()));
            }
            return h;
        }
        for (int i = 0; i < 8; i++) {
            LocalDate day = today.plusDays(i);
            int[] next = range(weekly, day);
            if (next == null || (i == 0 && next[0] <= now)) continue;
            h.put("opensAt", hhmm(next[0]));
            if (i > 0) h.put("opensDay", i == 1 ? "tomorrow" : day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            h.put("nextChange", obj("state", "open", "at", day.atStartOfDay().plusMinutes(next[0]).toString()));
            break;
        }
        return h;
    }

    private static boolean isOpen(Map<String, Object> row) {
        Object state = ((Map<?, ?>) row.get("hours")).get("state");
        return "open".equals(state) || "closing".equals(state);
    }

    private Object hours(Req r) {
        JsonNode p = place(r.id);
        LocalDateTime at = r.q("at") != null ? LocalDateTime.parse(r.q("at")) : s.now();
        Map<String, Object> h = openState(p, at);
        String state = (String) h.get("state");
        String text;
        if (Boolean.TRUE.equals(h.get("alwaysOpen"))) text = "Open 24 hours";
        else if (state.equals("open")) text = "Open until " + h.get("closesAt");
        else if (state.equals("closing")) text = "Closes soon (" + h.get("closesAt") + ")";
        else text = "Closed" + (h.get("opensAt") == null ? ""
                : ", opens " + (h.get("opensDay") != null ? h.get("opensDay") + " " : "") + h.get("opensAt"));
        String holiday = holiday(at.toLocalDate());
        return obj("slug", slug(p), "hasHours", p.get("weekly").size() > 0, "weekly", p.get("weekly").raw(),
                "openState", state, "openText", text, "nextChange", h.get("nextChange"),
                "holiday", holiday == null ? null : obj("date", at.toLocalDate().toString(), "name", holiday));
    }

    private Object popularTimes(Req r) {
        JsonNode p = place(r.id);
        Map<String, Object> days = new LinkedHashMap<>();
        LocalDate monday = s.now().toLocalDate().with(DayOfWeek.MONDAY);
        for (int d = 0; d < 7; d++) {
            List<Object> hours = new ArrayList<>();
            for (int h = 0; h < 24; h++) {
                boolean open = !"closed".equals(openState(p, monday.plusDays(d).atTime(h, 30)).get("state"));
                double busy = 15 + 45 * Math.exp(-Math.pow(h - 13, 2) / 8) + 50 * Math.exp(-Math.pow(h - 20, 2) / 6);
                hours.add(open ? (int) Math.min(100, Math.round(busy)) : 0);
            }
            days.put(DAYS[d], hours);
        }
        return obj("slug", slug(p), "days", days);
    }

    // ── place lists ───────────────────────────────────────────────────────

    private static List<Object> page(List<?> all, int page, int limit) {
        int from = Math.min(all.size(), (page - 1) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static boolean hasAll(JsonNode p, String csv) {
        if (csv == null) return true;
        List<Object> have = p.get("amenities").asList();
        return have.containsAll(Arrays.asList(csv.split(",")));
    }

    private Object list(Req r) {
        double[] near = null;
        if (r.q("near") != null) {
            String[] ll = r.q("near").split(",");
            near = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        List<String> query = words(r.q("q"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonNode p : places) {
            if (!matches(query, p, false)) continue;
            if (r.q("category") != null && !r.q("category").equals(p.get("canonicalCategorySlug").asText())) continue;
            if (!hasAll(p, r.q("amenities"))) continue;
            if (p.get("rating").asDouble(0) < r.num("minRating", 0)) continue;
            if (r.flag("sponsored") && !p.get("sponsored").asBoolean(false)) continue;
            if (beyondRadius(p, near, r)) continue;
            Map<String, Object> row = row(p, near);
            if (r.flag("openNow") && !isOpen(row)) continue;
            rows.add(row);
        }
        sort(rows, r.q("sort"));
        int page = r.count("page", 1);
        int limit = r.count("limit", 20);
        if (page < 1 || limit < 1) throw bad("'page' and 'limit' must be positive");
        return obj("items", page(rows, page, limit), "total", rows.size(), "page", page, "limit", limit);
    }

    private static void sort(List<Map<String, Object>> rows, String sort) {
        if ("rating".equals(sort)) {
            rows.sort(Comparator.comparingDouble(m -> -((Number) m.get("rating")).doubleValue()));
        } else if ("distance".equals(sort)) {
            rows.sort(Comparator.comparingDouble(m -> m.get("distanceKm") == null ? 0 : (Double) m.get("distanceKm")));
        }
    }

    private Object photos(Req r) {
        JsonNode p = place(r.id);
        List<Object> all = new ArrayList<>();
        int i = 0;
        for (JsonNode url : p.get("photos").elements()) all.add(obj("index", i++, "url", url.asText()));
        int page = r.count("page", 1);
        int limit = r.count("limit", 10);
        return obj("slug", slug(p), "items", page(all, page, limit), "total", all.size(), "page", page, "limit", limit);
    }

    private Object nearby(Req r) {
        JsonNode p = place(r.id);
        double[] at = {p.get("lat").asDouble(), p.get("lng").asDouble()};
        double radius = r.num("radiusKm", 1);
        boolean same = "1".equals(r.q("sameCategory"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonNode o : places) {
            if (o == p || km(o, at[0], at[1]) > radius) continue;
            if (same && !o.get("canonicalCategorySlug").asText().equals(p.get("canonicalCategorySlug").asText())) continue;
            rows.add(row(o, at));
        }
        sort(rows, "distance");
        return obj("slug", slug(p), "radiusKm", radius, "items", page(rows, 1, r.count("limit", 10)));
    }

    private Object reachable(Req r) {
        JsonNode b = r.body;
        double[] origin = StubServer.point(b.get("origin"));
        Double minutes = b.get("minutes").asDouble();
        if (minutes == null || minutes <= 0) throw bad("'minutes' must be a positive number");
        String costing = b.get("costing").isNull() ? "auto" : b.get("costing").asText();
        Double speed = s.data.get("costings").get(costing).asDouble();
        if (speed == null) throw bad("unknown costing '" + costing + "'");
        double reachKm = speed * minutes / 60;
        List<String> query = words(b.get("q").asText());
        List<Object> cats = b.get("categories").asList();
        List<Object> amenities = b.get("amenities").asList();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonNode p : places) {
            double d = km(p, origin[0], origin[1]);
            if (d > reachKm || !matches(query, p, false)) continue;
            if (cats != null && !cats.contains(p.get("canonicalCategorySlug").asText())) continue;
            if (amenities != null && !p.get("amenities").asList().containsAll(amenities)) continue;
            Map<String, Object> row = row(p, origin);
            row.put("minutes", round(d / speed * 60, 1));
            rows.add(row);
        }
        sort(rows, "distance");
        return obj("origin", b.get("origin").raw(), "minutes", minutes, "costing", costing, "radiusKm", round(reachKm, 3),
                "items", page(rows, 1, b.get("limit").asInt(20)), "total", rows.size());
    }

    private List<Object> categoryCounts(List<JsonNode> rows) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonNode p : rows) counts.merge(p.get("canonicalCategorySlug").asText(), 1, Integer::sum);
        List<Object> out = new ArrayList<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> out.add(
                obj("slug", e.getKey(), "name", s.data.get("categories").get(e.getKey()).raw(), "count", e.getValue())));
        return out;
    }

    private static List<Object> amenityCounts(List<JsonNode> rows) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonNode p : rows) for (JsonNode a : p.get("amenities").elements()) counts.merge(a.asText(), 1, Integer::sum);
        List<Object> out = new ArrayList<>();
        counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> out.add(obj("slug", e.getKey(), "count", e.getValue())));
        return out;
    }

    // ── geocode ───────────────────────────────────────────────────────────

    private static Map<String, Object> geocodeRow(JsonNode p) {
        return obj("place_id", p.get("id").asLong(), "lat", p.get("lat").raw(), "lon", p.get("lng").raw(),
                "name", p.get("nameEn").raw(), "display_name", p.get("nameEn").asText() + ", " + p.get("address").asText(),
                "category", p.get("canonicalCategorySlug").raw(), "type", "poi",
                "address", obj("road", p.get("address").asText().split(",")[0], "suburb", p.get("area").raw(),
                        "city", "Amman", "country", "Jordan"));
    }

    private List<JsonNode> geocodeHits(String q, double[] box, double[] near) {
        List<String> query = words(q);
        if (query.isEmpty()) throw bad("'q' is required");
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode p : matching(query, true)) {
            if (inBox(box, p.get("lat").asDouble(), p.get("lng").asDouble())) hits.add(p);
        }
        if (near != null) hits.sort(Comparator.comparingDouble(p -> km(p, near[0], near[1])));
        return hits;
    }

    private Object geocode(Req r) {
        double[] near = latLon(r);
        List<Object> out = new ArrayList<>();
        for (JsonNode p : geocodeHits(r.q("q"), bbox(r), near)) out.add(geocodeRow(p));
        return page(out, 1, r.count("limit", 10));
    }

    /** The nearest place within 1 km, or null. */
    private JsonNode nearest(double lat, double lng) {
        JsonNode best = null;
        for (JsonNode p : places) {
            if (km(p, lat, lng) <= 1 && (best == null || km(p, lat, lng) < km(best, lat, lng))) best = p;
        }
        return best;
    }

    private Object reverse(Req r) {
        JsonNode p = nearest(r.need("lat"), r.need("lon"));
        return p == null ? null : geocodeRow(p);
    }

    private static Map<String, Object> batchRow(String query, JsonNode p) {
        if (p == null) return obj("query", query, "found", false);
        Map<String, Object> g = geocodeRow(p);
        return obj("query", query, "found", true, "lat", g.get("lat"), "lng", g.get("lon"),
                "displayName", g.get("display_name"), "type", g.get("type"), "category", g.get("category"),
                "address", g.get("address"));
    }

    private static List<JsonNode> batch(JsonNode items, String name) {
        if (!items.isArray()) throw bad("'" + name + "' must be a list");
        if (items.size() > 50) throw bad("at most 50 " + name + " per request");
        return items.elements();
    }

    private Object geocodeBatch(Req r) {
        List<Object> out = new ArrayList<>();
        for (JsonNode q : batch(r.body.get("queries"), "queries")) {
            List<JsonNode> hits = words(q.asText()).isEmpty() ? List.of() : geocodeHits(q.asText(), null, null);
            out.add(batchRow(q.asText(), hits.isEmpty() ? null : hits.get(0)));
        }
        return obj("results", out);
    }

    private Object reverseBatch(Req r) {
        List<Object> out = new ArrayList<>();
        for (JsonNode pt : batch(r.body.get("points"), "points")) {
            double[] ll = StubServer.point(pt);
            out.add(batchRow(ll[0] + "," + ll[1], nearest(ll[0], ll[1])));
        }
        return obj("results", out);
    }

    // ── search ────────────────────────────────────────────────────────────

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** {@code text} HTML-escaped, with the words a query word starts wrapped in {@code <em>}. */
    static String highlight(String text, List<String> query) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder();
        Matcher m = WORD.matcher(text);
        int cursor = 0;
        while (m.find()) {
            sb.append(esc(text.substring(cursor, m.start())));
            String w = m.group();
            boolean hit = false;
            for (String q : query) hit |= w.toLowerCase(Locale.ROOT).startsWith(q);
            sb.append(hit ? "<em>" + esc(w) + "</em>" : esc(w));
            cursor = m.end();
        }
        return sb.append(esc(text.substring(cursor))).toString();
    }

    private static void oneOf(String name, String value, Object[] allowed) {
        if (value != null) SearchSupport.requireOneOf("search: '" + name + "'", value, allowed);
    }

    private Object search(Req r) {
        String q = r.q("q");
        List<String> query = words(q);
        if (query.isEmpty()) throw bad("search: 'q' must be a non-empty string.");
        String sort = r.q("sort");
        oneOf("sort", sort, SearchSort.values());
        oneOf("mode", r.q("mode"), SearchMode.values());
        oneOf("semantic", r.q("semantic"), SearchSemantic.values());
        oneOf("originType", r.q("originType"), SearchOriginType.values());
        List<String> facets = r.q("facets") == null ? List.of() : Arrays.asList(r.q("facets").split(","));
        for (String f : facets) oneOf("facets", f, SearchFacetName.values());
        double[] near = latLon(r);
        double[] box = bbox(r);
        Set<String> prices = r.q("price") == null ? null : new LinkedHashSet<>(Arrays.asList(r.q("price").split(",")));

        List<Map<String, Object>> rows = new ArrayList<>();
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode p : places) {
            int score = score(query, wordsOf(p, false), words(p.get("nameEn").asText() + " " + p.get("nameAr").asText()));
            if (score < 0 || !inBox(box, p.get("lat").asDouble(), p.get("lng").asDouble())) continue;
            if (beyondRadius(p, near, r)) continue;
            if (r.q("category") != null && !r.q("category").equals(p.get("canonicalCategorySlug").asText())) continue;
            if (p.get("rating").asDouble(0) < r.num("minRating", 0) || !hasAll(p, r.q("amenities"))) continue;
            if (prices != null && !prices.contains(p.get("priceLevel").asText())) continue;
            Map<String, Object> row = row(p, near);
            if (r.flag("openNow") && !isOpen(row)) continue;
            if (r.flag("highlight")) {
                row.put("highlight", obj("nameEn", highlight(p.get("nameEn").asText(), query),
                        "nameAr", highlight(p.get("nameAr").asText(), query)));
            }
            row.put("_score", score);
            rows.add(row);
            hits.add(p);
        }
        rows.sort(Comparator.comparingInt(m -> -(Integer) m.get("_score")));
        sort(rows, sort);
        rows.forEach(m -> m.remove("_score"));

        int page = r.count("page", 1);
        int limit = r.count("limit", 10);
        String queryId = "q_" + SearchSupport.createSessionId();
        queryIds.add(queryId);
        Map<String, Object> facetCounts = new LinkedHashMap<>();
        if (facets.contains("category")) facetCounts.put("category", categoryCounts(hits));
        if (facets.contains("amenities")) facetCounts.put("amenities", amenityCounts(hits));
        List<Object> suggestions = new ArrayList<>();
        String didYouMean = null;
        if (rows.isEmpty()) {
            List<JsonNode> top = new ArrayList<>(places);
            top.sort(Comparator.comparingDouble(p -> -p.get("rating").asDouble()));
            for (JsonNode p : top.subList(0, 3)) suggestions.add(row(p, near));
            didYouMean = didYouMean(query);
        }
        return obj("query", q, "locale", r.q("locale") != null ? r.q("locale") : "en", "queryId", queryId,
                "understanding", obj("parsed", understand(q, query, near, r.flag("openNow"))),
                "places", obj("items", page(rows, page, limit), "total", rows.size(), "page", page, "limit", limit),
                "suggestions", suggestions, "didYouMean", didYouMean, "facets", facetCounts,
                "near", near == null ? null : obj("lat", near[0], "lng", near[1]),
                "index", obj("provider", "stub", "configured", true, "available", true,
                        "mode", r.q("mode") != null ? r.q("mode") : "auto"));
    }

    /** The categories and area the query words name. */
    private Map<String, Object> understand(String q, List<String> query, double[] near, boolean openNow) {
        Set<String> categories = new LinkedHashSet<>();
        String locality = null;
        for (JsonNode p : places) {
            String cat = p.get("canonicalCategorySlug").asText();
            List<String> catWords = words(cat + " " + p.get("categoryName").asText());
            for (JsonNode k : p.get("keywords").elements()) catWords.add(k.asText());
            List<String> area = words(p.get("area").asText());
            for (String w : query) {
                if (catWords.contains(w)) categories.add(cat);
                if (area.contains(w)) locality = p.get("area").asText();
            }
        }
        String intent = !categories.isEmpty() ? "category" : locality != null ? "area" : "place";
        return obj("language", q.matches(".*\\p{InArabic}.*") ? "ar" : "en", "intent", intent,
                "category", categories.isEmpty() ? null : categories.iterator().next(),
                "categories", new ArrayList<>(categories),
                "near", near == null ? null : near[0] + "," + near[1], "openNow", openNow, "locality", locality);
    }

    /** The query with each unknown word replaced by the nearest known word within two edits, or null. */
    private String didYouMean(List<String> query) {
        Set<String> vocabulary = new LinkedHashSet<>();
        for (JsonNode p : places) vocabulary.addAll(wordsOf(p, false));
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String w : query) {
            if (startsAny(w, new ArrayList<>(vocabulary))) {
                out.add(w);
                continue;
            }
            String best = null;
            int bestDistance = 3;
            for (String v : vocabulary) {
                int d = edits(w, v);
                if (d < bestDistance) {
                    best = v;
                    bestDistance = d;
                }
            }
            if (best == null) return null;
            out.add(best);
            changed = true;
        }
        return changed ? String.join(" ", out) : null;
    }

    private static int edits(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    private Object suggestions(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").toLowerCase(Locale.ROOT);
        boolean ar = "ar".equals(r.q("locale"));
        List<Object> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Map.Entry<String, Object> c : s.data.get("categories").asMap().entrySet()) {
            JsonNode name = JsonNode.of(c.getValue());
            if (startsAny(q, words(c.getKey() + " " + name.get("en").asText() + " " + name.get("ar").asText()))) {
                out.add(obj("text", name.get(ar ? "ar" : "en").asText(), "kind", "category", "categorySlug", c.getKey()));
            }
        }
        for (JsonNode p : places) {
            String area = p.get("area").asText();
            if (startsAny(q, words(area)) && seen.add(area)) out.add(obj("text", area, "kind", "area"));
        }
        List<JsonNode> byRating = new ArrayList<>(places);
        byRating.sort(Comparator.comparingDouble(p -> -p.get("rating").asDouble()));
        for (JsonNode p : byRating) {
            if (startsAny(q, words(p.get("nameEn").asText() + " " + p.get("nameAr").asText()))) {
                out.add(obj("text", p.get(ar ? "nameAr" : "nameEn").asText(), "kind", "place", "slug", slug(p),
                        "categorySlug", p.get("canonicalCategorySlug").raw()));
            }
        }
        return obj("query", r.q("q"), "suggestions", q.isEmpty() ? List.of() : page(out, 1, r.count("limit", 5)));
    }

    private Object similar(Req r) {
        JsonNode src = place(r.q("id") != null ? r.q("id") : r.q("slug"));
        double[] at = {src.get("lat").asDouble(), src.get("lng").asDouble()};
        double[] near = latLon(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonNode p : places) {
            if (p == src || !p.get("canonicalCategorySlug").asText().equals(src.get("canonicalCategorySlug").asText())) continue;
            if (beyondRadius(p, near, r)) continue;
            rows.add(row(p, near != null ? near : at));
        }
        sort(rows, "distance");
        return obj("source", r.q("id") != null ? "id" : "slug", "slug", slug(src),
                "items", page(rows, 1, r.count("limit", 5)));
    }

    private Object events(Req r) {
        JsonNode events = r.body.get("events");
        if (!events.isArray()) throw bad("'events' must be a list");
        if (events.size() > SearchSupport.MAX_EVENTS_PER_REQUEST || r.bodyBytes > SearchSupport.MAX_EVENTS_BODY_BYTES) {
            throw bad("at most 20 events and 16 KB per request");
        }
        int accepted = 0;
        Map<String, Integer> reasons = new LinkedHashMap<>();
        for (JsonNode e : events.elements()) {
            String type = e.get("type").asText();
            if (!"click".equals(type) && !"conversion".equals(type) || (e.get("placeId").isNull() && e.get("slug").isNull())) {
                reasons.merge("invalid_event", 1, Integer::sum);
            } else if (!queryIds.contains(e.get("queryId").asText())) {
                reasons.merge("unknown_query", 1, Integer::sum);
            } else {
                accepted++;
            }
        }
        return obj("accepted", accepted, "rejected", events.size() - accepted, "reasons", reasons);
    }

    private Object style(Req r) {
        String id = r.q("style") != null ? r.q("style") : "standard";
        for (JsonNode st : s.table("styles")) {
            if (!st.get("id").asText().equals(id)) continue;
            JsonNode c = s.data.get("mapConfig").get("center");
            return obj("version", 8, "id", id, "name", st.get("name").raw(),
                    "center", List.of(c.get("lng").raw(), c.get("lat").raw()), "zoom", s.data.get("mapConfig").get("zoom").raw(),
                    "sources", obj(), "layers", List.of(obj("id", "background", "type", "background",
                            "paint", obj("background-color", st.get("background").raw()))));
        }
        throw notFound();
    }
}
