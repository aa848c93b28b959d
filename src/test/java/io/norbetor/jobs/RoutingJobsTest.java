/*
 * Drives NorbetorClient's routing, traffic, incident, weather and mobility calls against the
 * shared StandIn server, whose engine joins consecutive points with straight legs. Expected
 * lengths are recomputed with StandIn.km, the same great-circle formula the server uses, so times
 * and distances can be checked to tight tolerances. An incident reported by one test stays on the
 * shared server for the rest of the run.
 */
package io.norbetor.jobs;

import io.norbetor.NorbetorClient;
import io.norbetor.exceptions.NorbetorServiceUnavailableException;
import io.norbetor.exceptions.NorbetorValidationException;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.*;
import org.junit.jupiter.api.Test;

import java.util.*;
import java.util.stream.Collectors;

import static io.norbetor.jobs.StandIn.km;
import static org.junit.jupiter.api.Assertions.*;

/** Routing, traffic, incidents, weather and mobility through NorbetorClient against the stand-in server, over HTTPS. */
class RoutingJobsTest {
    final NorbetorClient client = StandIn.client();
    /**
     * A and B are about 5.87 km apart, which the label check below relies on.
     */
    static final LatLng A = LatLng.of(31.950, 35.910);
    static final LatLng B = LatLng.of(31.900, 35.930);

    @Test
    void routePlanHasTimeLengthAndGeometry() {
        RoutePlan plan = client.routeAsync(RoutePlanRequest.builder().addLocation(A).addLocation(B).costing("bicycle")
                .includeLabels(true).build()).join();
        // The plan is one straight leg, so its length is the great-circle distance. Its time is
        // that length at 15 km/h, the bicycle speed these numbers imply: 5.87 / 15 × 3600 ≈ 1409
        // s.
        double d = km(A.lat(), A.lng(), B.lat(), B.lng());
        assertEquals(d, plan.lengthKm(), 1e-3);
        assertEquals(d / 15 * 3600, plan.durationSeconds(), 1);
        assertEquals(List.of(A, B), plan.geometry());
        // Labels come back only when includeLabels is set, and the summary begins with the length
        // rounded to one decimal.
        assertTrue(plan.labels().get("summary").toString().startsWith("5.9 km"));
        assertNull(client.route(RoutePlanRequest.builder().addLocation(A).addLocation(B).build()).labels());
        assertEquals(3, client.routingProfiles().get("profiles").size());
        // A to B and back again gives two equal legs, so the length is twice d.
        JsonNode trip = client.simpleRoute(Map.of("locations", List.of(Coords.latLon(A), Coords.latLon(B), Coords.latLon(A)), "costing", "auto"))
                .get("trip");
        assertEquals(2 * d, trip.get("summary").get("length").asDouble(), 1e-3);
        // An unknown costing gets an unavailable reply from the server, which the client raises as
        // NorbetorServiceUnavailableException.
        assertThrows(NorbetorServiceUnavailableException.class,
                () -> client.route(RoutePlanRequest.builder().addLocation(A).addLocation(B).costing("hovercraft").build()));
    }

    @Test
    void matrixCellsFollowTheirIndexes() {
        // Cell (i, j) pairs source i with target j. With sources A, B and targets B, A, cell (0,1)
        // is A to A, hence distance 0, and cell (0,0) is A to B divided by 1.609344 for miles.
        Matrix m = client.matrix(MatrixRequest.builder().sources(List.of(A, B)).targets(List.of(B, A)).costing("auto")
                .units("miles").build());
        assertEquals("miles", m.units());
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                assertEquals(i, m.cell(i, j).fromIndex());
                assertEquals(j, m.cell(i, j).toIndex());
            }
        }
        assertEquals(0.0, m.cell(0, 1).distance());
        assertEquals(km(A.lat(), A.lng(), B.lat(), B.lng()) / 1.609344, m.cell(0, 0).distance(), 1e-3);
        // An index beyond the two sources gives null, not an exception.
        assertNull(m.cell(2, 0));
    }

    @Test
    void isochroneAndMapMatching() {
        Map<String, Object> payload = Map.of("locations", List.of(Coords.latLon(A)), "costing", "pedestrian",
                "contours", List.of(Map.of("time", 12)));
        // A 12-minute pedestrian contour is a circle whose radius comes to 1 km here, implying 5
        // km/h (5 × 12 / 60). Points are in GeoJSON order, longitude first, and each must lie
        // within 10 m of that radius.
        JsonNode ring = client.isochrone(payload).get("features").at(0).get("geometry").get("coordinates").at(0);
        for (JsonNode c : ring.elements()) {
            assertEquals(1.0, km(A.lat(), A.lng(), c.at(1).asDouble(), c.at(0).asDouble()), 0.01);
        }
        // The repeated A is dropped as a consecutive duplicate, leaving two matched points and one
        // leg.
        NorbetorObject matched = client.mapMatch(Map.of("shape", List.of(Coords.latLon(A), Coords.latLon(A), Coords.latLon(B)), "costing", "auto"));
        assertEquals(2, matched.get("matchedPoints").size());
        assertEquals(1, matched.get("trip").get("legs").size());
    }

    @Test
    void stopsAndFleetsAreOrderedByNearestNeighbour() {
        LatLng far = LatLng.of(32.0, 36.0);
        LatLng near = LatLng.of(31.951, 35.911);
        // Nearest-neighbour order from A visits near (index 3), then B (2), then far (1), giving
        // 0, 3, 2, 1. The first location stays first.
        JsonNode order = client.optimizeStops(RouteOptimizeRequest.builder().addLocation(A).addLocation(far)
                .addLocation(B).addLocation(near).costing("auto").build()).get("locations");
        assertEquals(Arrays.asList(0, 3, 2, 1),
                order.elements().stream().map(n -> n.get("index").asInt()).collect(Collectors.toList()));

        // Each job goes to the vehicle whose start is nearest: j3 to north, j1 and j2 to city.
        // Step 0 is the start, so at(1) is the first job and skip(1) drops the start.
        Map<String, Object> body = Map.of(
                "vehicles", List.of(Map.of("id", "north", "start", Coords.latLng(far)), Map.of("id", "city", "start", Coords.latLng(A))),
                "jobs", List.of(Map.of("id", "j1", "location", Coords.latLng(B)), Map.of("id", "j2", "location", Coords.latLng(near)),
                        Map.of("id", "j3", "location", Coords.latLng(LatLng.of(31.99, 35.99)))));
        JsonNode routes = client.optimize(body).get("routes");
        assertEquals("j3", routes.at(0).get("steps").at(1).get("id").asText());
        assertEquals(List.of("j2", "j1"), routes.at(1).get("steps").elements().stream().skip(1)
                .map(s -> s.get("id").asText()).collect(Collectors.toList()));
        // Within a vehicle, jobs are visited nearest-first, and the distance sums the legs from
        // the start to each job without returning.
        double expected = km(A.lat(), A.lng(), near.lat(), near.lng()) + km(near.lat(), near.lng(), B.lat(), B.lng());
        assertEquals(expected, routes.at(1).get("distanceKm").asDouble(), 1e-3);
    }

    @Test
    void trafficRouteSummaryAndRisk() {
        LatLng south = LatLng.of(31.955, 35.9101);
        LatLng north = LatLng.of(31.970, 35.9101);
        NorbetorObject route = client.trafficRoute(TrafficRouteRequest.builder().addLocation(south).addLocation(north)
                .costing("auto").build());
        // The 720 s of delay come from incidents within 0.2 km of this line, and timeWithTraffic
        // adds them to the free-flow time.
        assertEquals(720, route.get("delaySeconds").asInt());
        double time = route.get("trip").get("summary").get("time").asDouble();
        assertEquals(time + 720, route.getDouble("timeWithTraffic"), 0.1);
        // Two incidents in the box give moderate congestion: the server reports low up to one
        // incident, moderate up to three and heavy above that.
        NorbetorObject summary = client.trafficSummary(BBox.fromCorners(35.90, 31.95, 35.92, 31.97));
        assertEquals(2, summary.get("incidents").asInt());
        assertEquals("moderate", summary.getString("congestion"));
        Map<String, Object> line = Map.of("type", "LineString", "coordinates", List.of(south.toGeoJSON(), north.toGeoJSON()));
        // Two incidents near the line give medium risk: none is low, one or two medium, more high.
        NorbetorObject risk = client.routeRisk(line);
        assertEquals(2, risk.get("count").asInt());
        assertEquals("medium", risk.getString("risk"));
        // A geometry that is not a LineString is refused as a validation error.
        assertThrows(NorbetorValidationException.class, () -> client.routeRisk(Map.of("type", "Point")));
    }

    @Test
    void reportedIncidentsJoinTheIncidentsOfTheirBox() {
        BBox box = BBox.fromCorners(35.80, 31.80, 35.82, 31.82);
        // The box starts empty, so the single feature after reporting proves the stored incident
        // joined the box.
        assertEquals(0, client.incidents(box, null, null).get("features").size());
        NorbetorObject stored = client.reportIncident("hazard", 31.81, 35.81, Map.of("description", "Stones on the road"));
        assertTrue(stored.getBoolean("reported"));
        JsonNode features = client.incidents(box, "hazard", 10).get("features");
        assertEquals(1, features.size());
        assertEquals(stored.getString("id"), features.at(0).get("properties").get("id").asText());
        // Filtering by another box or another type leaves the report out.
        assertEquals(0, client.incidents(BBox.fromCorners(35.90, 31.95, 35.92, 31.97), "hazard", null).get("features").size());
        assertEquals(0, client.incidents(box, "accident", null).get("features").size());
        assertTrue(client.incidentTypes().get("types").asList().contains("closure"));
        // A type outside the server's incidentTypes list is refused.
        assertThrows(NorbetorValidationException.class, () -> client.reportIncident("meteor", 31.9, 35.9, null));
        // An edit is included when any one of its coordinates falls in the box.
        List<JsonNode> edits = client.roadEdits(BBox.fromCorners(35.85, 31.92, 35.98, 32.02)).get("features").elements();
        assertEquals(List.of("e-1", "e-2"), edits.stream().map(e -> e.get("properties").get("id").asText()).collect(Collectors.toList()));
    }

    @Test
    void weatherAndAirQuality() {
        NorbetorObject metric = client.weatherPoint(32.5, 35.8, "metric");
        NorbetorObject imperial = client.weatherPoint(32.5, 35.8, "imperial");
        assertEquals("Irbid", imperial.getString("city"));
        // Imperial converts Celsius as C × 9/5 + 32, rounded to one decimal, hence the 0.05
        // tolerance.
        assertEquals(metric.getDouble("temperature") * 9 / 5 + 32, imperial.getDouble("temperature"), 0.05);
        assertEquals(3, client.weatherForecast(29.5, 35.0).get("days").size());
        BBox jordan = BBox.fromCorners(34.9, 29.0, 36.5, 33.0);
        // The second argument acts as the zoom level. Below zoom 8 only cities of at least 500,000
        // people are listed, so zoom 6 keeps three, while zoom 10 lists all six in the box.
        assertEquals(3, client.weatherCities(jordan, 6).get("items").size());
        assertEquals(6, client.weatherCities(jordan, 10).get("items").size());
        // An AQI from 51 to 100 is labelled moderate.
        JsonNode air = client.airQualityCities(BBox.fromCorners(35.85, 31.92, 35.98, 32.02), null).get("items");
        assertEquals("moderate", air.at(0).get("level").asText());
        assertEquals(1, air.size());
    }

    @Test
    void mobilityNearestFirstWithinTheRadius() {
        // Stops within 500 m come back nearest first, sorted by rounded metres.
        List<JsonNode> stops = client.transitStops(31.96, 35.91, 500.0).get("items").elements();
        assertEquals(List.of("ts-1", "ts-3"), stops.stream().map(s -> s.get("id").asText()).collect(Collectors.toList()));
        assertTrue(stops.get(1).get("distanceM").asInt() <= 500);
        // docksAvailable is derived as capacity minus bikesAvailable.
        JsonNode bikes = client.gbfs(31.9515, 35.923, 100.0).get("stations");
        assertEquals(1, bikes.size());
        assertEquals(11, bikes.at(0).get("docksAvailable").asInt());
        // The second argument caps the list, and null leaves the server's default cap of 50.
        assertEquals(2, client.evStations(BBox.fromCorners(35.85, 31.92, 35.98, 32.02), 2).get("items").size());
        assertEquals(3, client.evStations(BBox.fromCorners(35.85, 31.92, 35.98, 32.02), null).get("items").size());
    }
}
