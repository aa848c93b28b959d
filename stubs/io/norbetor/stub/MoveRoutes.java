/*
 * Stand-in for the Norbetor API: the routing, traffic, incident, weather and mobility routes of
 * StubServer. Routing is a straight-line engine: each leg joins two consecutive points, its
 * length is their great-circle distance, its time that length over the costing's speed from
 * stubs/data.json, and its shape the two points encoded with the SDK's Polyline at 1e6. Incidents
 * reported while the server runs are kept beside the ones of the data file.
 */
package io.norbetor.stub;

import io.norbetor.internal.Polyline;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.LatLng;
import io.norbetor.stub.StubServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static io.norbetor.stub.StubServer.bad;
import static io.norbetor.stub.StubServer.bbox;
import static io.norbetor.stub.StubServer.inBox;
import static io.norbetor.stub.StubServer.km;
import static io.norbetor.stub.StubServer.obj;
import static io.norbetor.stub.StubServer.point;
import static io.norbetor.stub.StubServer.points;
import static io.norbetor.stub.StubServer.round;

/** Routing, traffic, incident, weather and mobility routes. */
final class MoveRoutes {

    /** How close an incident must be to a route, in km, to count against it. */
    private static final double NEAR_ROUTE_KM = 0.2;

    private final StubServer s;
    private final List<JsonNode> incidents;
    private final AtomicInteger reported = new AtomicInteger();

    MoveRoutes(StubServer s) {
        this.s = s;
        this.incidents = new CopyOnWriteArrayList<>(s.table("incidents"));
    }

    void register() {
        s.routes.put("GET /routing/profiles", r -> {
            List<Object> out = new ArrayList<>();
            s.data.get("costings").asMap().forEach((c, v) -> out.add(obj("costing", c, "speedKmh", v)));
            return obj("profiles", out);
        });
        s.routes.put("POST /routing/plan", this::plan);
        s.routes.put("POST /routing/route", r -> {
            JsonNode p = r.body.get("payload");
            return ok(obj("trip", trip(points(p.get("locations"), 2, "locations"), speed(p.get("costing").asText()))));
        });
        s.routes.put("POST /routing/isochrone", this::isochrone);
        s.routes.put("POST /routing/map-match", this::mapMatch);
        s.routes.put("POST /routing/matrix", this::matrix);
        s.routes.put("POST /routing/optimize", r -> {
            JsonNode p = r.body.get("payload");
            double speed = speed(p.get("costing").asText());
            List<double[]> locations = points(p.get("locations"), 2, "locations");
            List<Integer> visit = new ArrayList<>(List.of(0));
            for (int i : nearestNeighbour(locations.get(0), locations.subList(1, locations.size()))) visit.add(i + 1);
            List<double[]> ordered = new ArrayList<>();
            List<Object> out = new ArrayList<>();
            for (int i : visit) {
                double[] ll = locations.get(i);
                ordered.add(ll);
                out.add(obj("index", i, "lat", ll[0], "lon", ll[1]));
            }
            return ok(obj("locations", out, "trip", trip(ordered, speed)));
        });
        s.routes.put("POST /optimize/routes", this::fleet);
        s.routes.put("POST /traffic/route", this::trafficRoute);
        s.routes.put("GET /traffic/summary", this::trafficSummary);
        s.routes.put("GET /incidents/geojson", r -> {
            String type = r.q("type");
            List<Object> features = new ArrayList<>();
            for (JsonNode i : inside(incidents, bbox(r))) {
                if (type != null && !type.equals(i.get("type").asText())) continue;
                if (features.size() < r.count("limit", 100)) features.add(feature(i));
            }
            return obj("type", "FeatureCollection", "features", features);
        });
        s.routes.put("GET /incidents/types", r -> obj("types", s.data.get("incidentTypes").raw()));
        s.routes.put("POST /incidents/report", this::report);
        s.routes.put("GET /road-edits/geojson", this::roadEdits);
        s.routes.put("POST /map/route-risk", this::routeRisk);
        s.routes.put("GET /map/weather/point", this::weatherPoint);
        s.routes.put("GET /map/weather/forecast", r -> {
            JsonNode c = nearestCity(r.need("lat"), r.need("lng"));
            List<Object> days = new ArrayList<>();
            int i = 1;
            for (JsonNode d : c.get("forecast").elements()) {
                days.add(obj("date", s.now().toLocalDate().plusDays(i++).toString(), "minC", d.at(0).raw(),
                        "maxC", d.at(1).raw(), "condition", d.at(2).raw()));
            }
            return obj("city", c.get("name").raw(), "days", days);
        });
        s.routes.put("GET /map/weather/cities", r -> obj("items", cities(r, "temperatureC", "tempC")));
        s.routes.put("GET /map/airquality/cities", r -> obj("items", cities(r, "aqi", "aqi")));
        s.routes.put("GET /ev/stations", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonNode e : inside(s.table("evStations"), bbox(r))) {
                if (out.size() < r.count("limit", 50)) out.add(e.raw());
            }
            return obj("items", out);
        });
        s.routes.put("GET /transit/stops", r -> obj("items", around(r, "transitStops")));
        s.routes.put("GET /transit/gbfs", r -> {
            List<Map<String, Object>> stations = around(r, "bikeStations");
            for (Map<String, Object> st : stations) {
                st.put("docksAvailable", ((Number) st.get("capacity")).intValue() - ((Number) st.get("bikesAvailable")).intValue());
            }
            return obj("stations", stations);
        });
    }

    // ── routing ───────────────────────────────────────────────────────────

    /** The envelope of the engine routes. */
    private static Map<String, Object> ok(Object data) {
        return obj("available", true, "data", data);
    }

    /** The costing's speed in km/h; one the profiles do not list gets the engine-unavailable envelope. */
    private double speed(String costing) {
        String c = costing == null ? "auto" : costing;
        Double speed = s.data.get("costings").get(c).asDouble();
        if (speed == null) {
            throw new StubServer.Reply(200, obj("available", false, "status", 503, "provider", "stub-router",
                    "error", "no engine for costing '" + c + "'"));
        }
        return speed;
    }

    private static Map<String, Object> summary(double km, double speed) {
        return obj("time", round(km / speed * 3600, 1), "length", round(km, 4));
    }

    /** A trip over the points: one straight leg between each two. */
    private static Map<String, Object> trip(List<double[]> pts, double speed) {
        List<Object> legs = new ArrayList<>();
        double total = 0;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            double d = km(a[0], a[1], b[0], b[1]);
            total += d;
            String shape = Polyline.encode(List.of(LatLng.of(a[0], a[1]), LatLng.of(b[0], b[1])), 1_000_000);
            legs.add(obj("shape", shape, "summary", summary(d, speed)));
        }
        return obj("summary", summary(total, speed), "legs", legs, "units", "kilometers");
    }

    private Object plan(Req r) {
        JsonNode b = r.body;
        double speed = speed(b.get("costing").asText());
        List<double[]> pts = points(b.get("locations"), 2, "locations");
        Map<String, Object> trip = trip(pts, speed);
        Map<String, Object> labels = null;
        if (b.get("includeLabels").asBoolean(false)) {
            Map<?, ?> sum = (Map<?, ?>) trip.get("summary");
            labels = obj("from", label(b.get("locations").at(0)), "to", label(b.get("locations").at(pts.size() - 1)),
                    "summary", round((Double) sum.get("length"), 1) + " km, "
                            + Math.round((Double) sum.get("time") / 60) + " min");
        }
        return obj("engine", obj("path", "/route", "data", obj("trip", trip)), "labels", labels,
                "routeProfile", obj("costing", b.get("costing").isNull() ? "auto" : b.get("costing").asText(), "speedKmh", speed));
    }

    private static String label(JsonNode location) {
        double[] ll = point(location);
        return location.get("name").isNull() ? ll[0] + "," + ll[1] : location.get("name").asText();
    }

    private Object isochrone(Req r) {
        JsonNode p = r.body.get("payload");
        double speed = speed(p.get("costing").asText());
        double[] c = points(p.get("locations"), 1, "locations").get(0);
        List<Object> features = new ArrayList<>();
        for (JsonNode contour : p.get("contours").elements()) {
            double minutes = contour.get("time").asDouble(10);
            double radius = speed * minutes / 60;
            List<Object> ring = new ArrayList<>();
            for (int i = 0; i <= 36; i++) {
                double a = Math.toRadians(i * 10 % 360);
                ring.add(List.of(round(c[1] + radius * Math.sin(a) / (111.32 * Math.cos(Math.toRadians(c[0]))), 6),
                        round(c[0] + radius * Math.cos(a) / 110.574, 6)));
            }
            features.add(obj("type", "Feature", "properties", obj("contour", minutes, "radiusKm", round(radius, 3)),
                    "geometry", obj("type", "Polygon", "coordinates", List.of(ring))));
        }
        if (features.isEmpty()) throw bad("'contours' needs at least one {time}");
        return ok(obj("type", "FeatureCollection", "features", features));
    }

    private Object mapMatch(Req r) {
        JsonNode p = r.body.get("payload");
        double speed = speed(p.get("costing").asText());
        List<double[]> matched = new ArrayList<>();
        for (double[] ll : points(p.get("shape"), 2, "shape")) {
            double[] last = matched.isEmpty() ? null : matched.get(matched.size() - 1);
            if (last == null || last[0] != ll[0] || last[1] != ll[1]) matched.add(ll);
        }
        if (matched.size() < 2) throw bad("'shape' needs two distinct points");
        List<Object> out = new ArrayList<>();
        for (double[] ll : matched) out.add(obj("lat", ll[0], "lon", ll[1]));
        return ok(obj("matchedPoints", out, "trip", trip(matched, speed)));
    }

    private Object matrix(Req r) {
        JsonNode p = r.body.get("payload");
        double speed = speed(p.get("costing").asText());
        String units = p.get("units").isNull() ? "kilometers" : p.get("units").asText();
        if (!units.equals("kilometers") && !units.equals("miles")) throw bad("'units' must be kilometers or miles");
        List<double[]> from = points(p.get("sources"), 1, "sources");
        List<double[]> to = points(p.get("targets"), 1, "targets");
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < from.size(); i++) {
            List<Object> row = new ArrayList<>();
            for (int j = 0; j < to.size(); j++) {
                double d = km(from.get(i)[0], from.get(i)[1], to.get(j)[0], to.get(j)[1]);
                row.add(obj("from_index", i, "to_index", j, "time", round(d / speed * 3600, 1),
                        "distance", round(units.equals("miles") ? d / 1.609344 : d, 4)));
            }
            rows.add(row);
        }
        return ok(obj("units", units, "sources_to_targets", rows));
    }

    /** Indexes of {@code stops} in nearest-neighbour order from {@code start}. */
    private static List<Integer> nearestNeighbour(double[] start, List<double[]> stops) {
        List<Integer> order = new ArrayList<>();
        double[] at = start;
        while (order.size() < stops.size()) {
            int best = -1;
            for (int i = 0; i < stops.size(); i++) {
                if (order.contains(i)) continue;
                if (best < 0 || km(at[0], at[1], stops.get(i)[0], stops.get(i)[1])
                        < km(at[0], at[1], stops.get(best)[0], stops.get(best)[1])) best = i;
            }
            order.add(best);
            at = stops.get(best);
        }
        return order;
    }

    private Object fleet(Req r) {
        List<JsonNode> vehicles = r.body.get("vehicles").elements();
        List<JsonNode> jobs = r.body.get("jobs").elements();
        if (vehicles.isEmpty()) throw bad("'vehicles' needs at least one vehicle");
        List<double[]> starts = new ArrayList<>();
        for (JsonNode v : vehicles) starts.add(point(v.get("start")));
        Map<Integer, List<JsonNode>> assigned = new LinkedHashMap<>();
        for (JsonNode job : jobs) {
            double[] ll = point(job.get("location"));
            int best = 0;
            for (int v = 1; v < starts.size(); v++) {
                if (km(ll[0], ll[1], starts.get(v)[0], starts.get(v)[1])
                        < km(ll[0], ll[1], starts.get(best)[0], starts.get(best)[1])) best = v;
            }
            assigned.computeIfAbsent(best, k -> new ArrayList<>()).add(job);
        }
        List<Object> routes = new ArrayList<>();
        for (int v = 0; v < vehicles.size(); v++) {
            List<JsonNode> mine = assigned.getOrDefault(v, List.of());
            List<double[]> stops = new ArrayList<>();
            for (JsonNode job : mine) stops.add(point(job.get("location")));
            double[] at = starts.get(v);
            double distance = 0;
            List<Object> steps = new ArrayList<>();
            steps.add(obj("type", "start", "location", vehicles.get(v).get("start").raw()));
            for (int i : nearestNeighbour(at, stops)) {
                distance += km(at[0], at[1], stops.get(i)[0], stops.get(i)[1]);
                at = stops.get(i);
                steps.add(obj("type", "job", "id", mine.get(i).get("id").raw(), "location", mine.get(i).get("location").raw()));
            }
            routes.add(obj("vehicle", vehicles.get(v).get("id").raw(), "steps", steps, "distanceKm", round(distance, 3)));
        }
        return obj("routes", routes);
    }

    // ── traffic and incidents ─────────────────────────────────────────────

    private static List<JsonNode> inside(List<JsonNode> rows, double[] box) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode n : rows) if (inBox(box, n.get("lat").asDouble(), n.get("lng").asDouble())) out.add(n);
        return out;
    }

    private static Map<String, Object> feature(JsonNode incident) {
        Map<String, Object> props = StubServer.copy(incident);
        props.remove("lat");
        props.remove("lng");
        return obj("type", "Feature", "properties", props, "geometry",
                obj("type", "Point", "coordinates", List.of(incident.get("lng").raw(), incident.get("lat").raw())));
    }

    /** The incidents within {@link #NEAR_ROUTE_KM} of the line through {@code pts}. */
    private List<JsonNode> nearLine(List<double[]> pts) {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode i : incidents) {
            double lat = i.get("lat").asDouble(), lng = i.get("lng").asDouble();
            for (int k = 1; k < pts.size(); k++) {
                if (StubServer.kmToSegment(lat, lng, pts.get(k - 1), pts.get(k)) <= NEAR_ROUTE_KM) {
                    out.add(i);
                    break;
                }
            }
        }
        return out;
    }

    private Object trafficRoute(Req r) {
        double speed = speed(r.body.get("costing").asText());
        List<double[]> pts = points(r.body.get("locations"), 2, "locations");
        Map<String, Object> trip = trip(pts, speed);
        int delay = 0;
        List<Object> hits = new ArrayList<>();
        for (JsonNode i : nearLine(pts)) {
            delay += i.get("delaySeconds").asInt(0);
            hits.add(obj("id", i.get("id").raw(), "type", i.get("type").raw(), "delaySeconds", i.get("delaySeconds").raw()));
        }
        double time = (Double) ((Map<?, ?>) trip.get("summary")).get("time");
        return obj("trip", trip, "incidents", hits, "delaySeconds", delay, "timeWithTraffic", round(time + delay, 1),
                "preference", r.body.get("preference").raw(), "avoid", r.body.get("avoid").raw());
    }

    private Object trafficSummary(Req r) {
        Map<String, Integer> byType = new LinkedHashMap<>();
        int delay = 0;
        List<JsonNode> in = inside(incidents, bbox(r));
        for (JsonNode i : in) {
            byType.merge(i.get("type").asText(), 1, Integer::sum);
            delay += i.get("delaySeconds").asInt(0);
        }
        String level = in.size() <= 1 ? "low" : in.size() <= 3 ? "moderate" : "heavy";
        return obj("bbox", r.q("bbox"), "incidents", in.size(), "byType", byType, "delaySeconds", delay,
                "congestion", level);
    }

    private Object report(Req r) {
        String type = r.body.get("type").asText();
        if (!s.data.get("incidentTypes").asList().contains(type)) {
            throw bad("'type' must be one of " + s.data.get("incidentTypes").asList());
        }
        double[] ll = point(r.body);
        Map<String, Object> stored = StubServer.copy(r.body);
        stored.put("id", "r-" + reported.incrementAndGet());
        stored.put("lat", ll[0]);
        stored.put("lng", ll[1]);
        stored.put("reported", true);
        stored.put("reportedAt", s.now().toString());
        incidents.add(JsonNode.of(stored));
        return stored;
    }

    private Object roadEdits(Req r) {
        double[] box = bbox(r);
        List<Object> features = new ArrayList<>();
        for (JsonNode e : s.table("roadEdits")) {
            boolean in = false;
            for (JsonNode c : e.get("coordinates").elements()) in |= inBox(box, c.at(1).asDouble(), c.at(0).asDouble());
            if (!in) continue;
            Map<String, Object> props = StubServer.copy(e);
            props.remove("coordinates");
            features.add(obj("type", "Feature", "properties", props,
                    "geometry", obj("type", "LineString", "coordinates", e.get("coordinates").raw())));
        }
        return obj("type", "FeatureCollection", "features", features);
    }

    private Object routeRisk(Req r) {
        JsonNode g = r.body.get("geometry");
        if (!"LineString".equals(g.get("type").asText())) throw bad("'geometry' must be a GeoJSON LineString");
        List<double[]> pts = points(g.get("coordinates"), 2, "coordinates");
        List<Object> hits = new ArrayList<>();
        for (JsonNode i : nearLine(pts)) {
            hits.add(obj("id", i.get("id").raw(), "type", i.get("type").raw(), "severity", i.get("severity").raw()));
        }
        String risk = hits.isEmpty() ? "low" : hits.size() <= 2 ? "medium" : "high";
        return obj("risk", risk, "count", hits.size(), "incidents", hits);
    }

    // ── weather and mobility ──────────────────────────────────────────────

    private JsonNode nearestCity(double lat, double lng) {
        return s.table("cities").stream().min(Comparator.comparingDouble(c -> km(c, lat, lng))).orElseThrow();
    }

    private Object weatherPoint(Req r) {
        double lat = r.need("lat"), lng = r.need("lng");
        String units = r.q("units") == null ? "metric" : r.q("units");
        if (!units.equals("metric") && !units.equals("imperial")) throw bad("'units' must be metric or imperial");
        JsonNode c = nearestCity(lat, lng);
        boolean imperial = units.equals("imperial");
        double temp = c.get("tempC").asDouble();
        double wind = c.get("windKph").asDouble();
        return obj("city", c.get("name").raw(), "distanceKm", round(km(c, lat, lng), 1), "units", units,
                "temperature", imperial ? round(temp * 9 / 5 + 32, 1) : temp, "condition", c.get("condition").raw(),
                "humidity", c.get("humidity").raw(), "wind", imperial ? round(wind / 1.609344, 1) : wind,
                "windUnit", imperial ? "mph" : "km/h");
    }

    /** Cities inside the box; below zoom 8 only those of 500,000 people or more. */
    private List<Object> cities(Req r, String field, String source) {
        double[] box = bbox(r);
        List<Object> out = new ArrayList<>();
        for (JsonNode c : inside(s.table("cities"), box)) {
            if (r.count("zoom", 10) < 8 && c.get("population").asLong() < 500_000) continue;
            Map<String, Object> m = obj("name", c.get("name").raw(), "lat", c.get("lat").raw(), "lng", c.get("lng").raw(),
                    field, c.get(source).raw());
            if (field.equals("aqi")) {
                int aqi = c.get("aqi").asInt();
                m.put("level", aqi <= 50 ? "good" : aqi <= 100 ? "moderate" : aqi <= 150 ? "unhealthy for sensitive groups" : "unhealthy");
            } else {
                m.put("condition", c.get("condition").raw());
            }
            out.add(m);
        }
        return out;
    }

    /** Rows of a table within {@code radius} metres of lat/lng, nearest first, each with its distance. */
    private List<Map<String, Object>> around(Req r, String table) {
        double lat = r.need("lat"), lng = r.need("lng"), radius = r.num("radius", 500);
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonNode n : s.table(table)) {
            double metres = km(n, lat, lng) * 1000;
            if (metres > radius) continue;
            Map<String, Object> m = StubServer.copy(n);
            m.put("distanceM", Math.round(metres));
            out.add(m);
        }
        out.sort(Comparator.comparingLong(m -> (Long) m.get("distanceM")));
        return out;
    }
}
