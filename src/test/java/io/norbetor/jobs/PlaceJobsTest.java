/*
 * Drives the place-related calls of NorbetorClient against the StubServer that StandIn starts: map
 * styles and config, forward, reverse and batch geocoding, place lists and streams, single-place
 * details, catalogue counts, reachability, ranked search, autocomplete, similar places and search
 * events. Every expected name, count and order follows from the server's fixed data and the fixed
 * clock StandIn sets, so changing that data changes these numbers.
 */
package io.norbetor.jobs;

import io.norbetor.NorbetorClient;
import io.norbetor.exceptions.NorbetorNotFoundException;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.*;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.*;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Map styles, geocoding, places and search through NorbetorClient against the stand-in server, over HTTPS. */
class PlaceJobsTest {
    /**
     * StandIn.client() builds a client from StandIn's key and base URL. The server is started once
     * in StandIn's static initializer, so all test classes share it and any state it keeps.
     */
    final NorbetorClient client = StandIn.client();
    static final LatLng AMMAN = LatLng.of(31.9539, 35.9106);

    @Test
    void mapStylesAndConfig() throws Exception {
        JsonNode styles = client.styles().get("styles");
        assertEquals("standard", styles.at(0).get("id").asText());
        // styleUrl only builds an address. Fetching it with a plain HttpClient, outside the SDK
        // client, shows the returned URL is served as given.
        HttpResponse<String> style = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(client.styleUrl("dark"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, style.statusCode());
        assertEquals("Dark", JsonNode.parse(style.body()).get("name").asText());
        assertEquals(31.9539, client.mapConfig().get("center").get("lat").asDouble());
    }

    @Test
    void geocodeAndReverse() {
        // Even with limit 5 the query yields a single hit.
        List<GeocodeResult> hits = client.geocode(GeocodeQuery.builder().q("Abdali Hospital, Amman").near(AMMAN).limit(5).build());
        assertEquals("Abdali Hospital", hits.get(0).name());
        assertEquals(1, hits.size());
        // join blocks until the future from geocodeAsync completes. The expected order depends on
        // the near point passed here.
        List<GeocodeResult> hospitals = client.geocodeAsync(GeocodeQuery.builder().q("hospital")
                .near(LatLng.of(31.9699, 35.8958)).build()).join();
        assertEquals(Arrays.asList("Jordan Hospital", "Abdali Hospital"),
                hospitals.stream().map(GeocodeResult::name).collect(Collectors.toList()));
        assertTrue(client.geocode(GeocodeQuery.builder().q("hospital").bbox(BBox.fromCorners(35.9, 31.96, 35.91, 31.965))
                .build()).stream().allMatch(h -> h.name().equals("Abdali Hospital")));
        assertEquals("Roman Theatre", client.reverseGeocode(LatLng.of(31.9516, 35.9390)).get().name());
        // A point with no place nearby gives an empty Optional, not an error.
        assertTrue(client.reverseGeocode(31.0, 35.0).isEmpty());
    }

    @Test
    void batchGeocodingKeepsOrderAcrossRequests() {
        List<String> queries = new ArrayList<>();
        // Sixty queries alternate between one that is found and one that is not. As the test name
        // says, they span more than one request, and items 58 and 59 check that position,
        // coordinates and query text survive the split.
        for (int i = 0; i < 60; i++) queries.add(i % 2 == 0 ? "citadel" : "no such street " + i);
        List<BatchGeocodeResult> out = client.geocodeBatch(queries);
        assertEquals(60, out.size());
        assertTrue(out.get(58).found());
        assertEquals(31.9545, out.get(58).lat());
        assertFalse(out.get(59).found());
        assertEquals("no such street 59", out.get(59).query());
        // The second point matches no place, yet its result is still returned with found false
        // rather than dropped.
        List<BatchGeocodeResult> back = client.reverseGeocodeBatch(Arrays.asList(LatLng.of(31.9545, 35.9342), LatLng.of(0, 0)));
        assertTrue(back.get(0).displayName().startsWith("Amman Citadel"));
        assertFalse(back.get(1).found());
    }

    @Test
    void placeListsPageByPageAndAsStream() {
        // With limit(2), placesStream has to fetch several pages to reach seven slugs. All seven
        // are distinct, so no item repeats across pages.
        PlaceListQuery cafes = PlaceListQuery.builder().category("cafe").limit(2).build();
        List<String> streamed = client.placesStream(cafes).map(Place::slug).collect(Collectors.toList());
        assertEquals(7, streamed.size());
        assertEquals(7, new HashSet<>(streamed).size());
        PlacePage near = client.places(PlaceListQuery.builder().category("cafe").openNow(true).near(AMMAN)
                .radiusKm(1.5).sort("rating").build());
        // The filtered list fits on one page, so total equals the item count. Each item must be
        // within 1.5 km and open, in falling rating order.
        assertEquals(near.total(), near.items().size());
        for (Place p : near.items()) {
            assertTrue(p.distanceKm() <= 1.5 && p.hours().isOpen(), p.toString());
        }
        for (int i = 1; i < near.items().size(); i++) {
            assertTrue(near.items().get(i - 1).rating() >= near.items().get(i).rating());
        }
        assertEquals(List.of("jordan-beans-cafe"), client.places(PlaceListQuery.builder().sponsored(true).build())
                .items().stream().map(Place::slug).collect(Collectors.toList()));
    }

    @Test
    void onePlaceAndItsDetails() {
        // routeTarget and centerLatLng return different points for this place, so the test tells
        // them apart. No near point was given, and distanceKm is null.
        Place cafe = client.placeAsync("jordan-beans-cafe").join().orElseThrow();
        assertEquals(LatLng.of(31.96025, 35.91071), cafe.routeTarget().orElseThrow());
        assertEquals(LatLng.of(31.9601, 35.9105), cafe.centerLatLng());
        assertNull(cafe.distanceKm());
        assertTrue(client.place("no-such-place").isEmpty());

        // placeHours accepts an id (102) as well as a slug, and a null time is accepted as well.
        assertEquals("open", client.placeHours("102", "2026-12-19T12:00:00").openState());
        PlaceHours closing = client.placeHours("jordan-beans-cafe", "2026-12-19T22:15:00");
        assertEquals("closing", closing.openState());
        assertEquals("2026-12-19T23:00", closing.nextChange().get("at"));
        PlaceHours friday = client.placeHours("weibdeh-book-cafe", "2026-12-18T12:00:00");
        assertEquals("Closed, opens tomorrow 10:00", friday.openText());
        assertEquals("Christmas Day", client.placeHours("hashem-restaurant", "2026-12-25T09:00:00").holiday().get("name"));
        assertEquals("Open 24 hours", client.placeHours("night-owl-coffee", null).openText());

        // The test requires position 3 of Thursday's array to be zero and position 13 to be above
        // position 8.
        JsonNode thursday = client.placePopularTimes("jordan-beans-cafe").get("days").get("thu");
        assertEquals(0, thursday.at(3).asInt());
        assertTrue(thursday.at(13).asInt() > thursday.at(8).asInt());
        assertEquals(2, client.placeAttributes("102").get("priceLevel").asInt());
        assertEquals(420, client.placeReviewsSummary("102").get("reviewCount").asInt());
        // With both paging arguments at 2, only one of the three photos remains.
        NorbetorObject photos = client.placePhotos("102", 2, 2);
        assertEquals(1, photos.get("items").size());
        assertEquals(3, photos.get("total").asInt());
        // Only one nearby place passes these arguments.
        List<JsonNode> nearby = client.placeNearby("jordan-beans-cafe", 0.5, true, 5).get("items").elements();
        assertEquals(List.of("abdali-boulevard-coffee"), nearby.stream().map(n -> n.get("slug").asText()).collect(Collectors.toList()));
        assertTrue(client.placeThumb("taj-mall").getString("imageUrl").contains("taj-mall"));
    }

    @Test
    void catalogueCountsEveryPlaceOnce() {
        // The category counts sum to 20, so each place is counted in exactly one category.
        int total = 0;
        for (JsonNode c : client.placeCategories().get("items").elements()) total += c.get("count").asInt();
        assertEquals(20, total);
        NorbetorObject facets = client.placeFacets("coffee");
        // Facets for coffee name only the cafe category, and wifi comes first among amenities.
        assertEquals(1, facets.get("category").size());
        assertEquals("cafe", facets.get("category").at(0).get("slug").asText());
        assertEquals("wifi", facets.get("amenities").at(0).get("slug").asText());
    }

    @Test
    void placesReachableWithinTheMinutes() {
        LatLng origin = LatLng.of(31.95, 35.91);
        // The walk bound allows 5 km/h for 10 minutes, 5 × 10 / 60 ≈ 0.833 km. The nulls leave the
        // optional filters unset.
        List<JsonNode> walk = client.placesReachable(origin, 10, "pedestrian", null, null, null, null).get("items").elements();
        assertFalse(walk.isEmpty());
        for (JsonNode p : walk) assertTrue(p.get("distanceKm").asDouble() <= 5.0 * 10 / 60);
        // By car, with a category, an amenity and 50 as the last argument, six places remain.
        int byCar = client.placesReachable(origin, 10, "auto", null, List.of("cafe"), List.of("wifi"), 50).get("total").asInt();
        assertEquals(6, byCar);
    }

    @Test
    void rankedSearchAppliesFiltersFacetsAndHighlights() {
        // Every returned place must meet each filter: rating at least 4.5, within 3 km, and open
        // at the server's fixed time.
        SearchResponse r = client.searchAsync("coffee", SearchOptions.builder().near(AMMAN).radiusKm(3.0).openNow(true)
                .minRating(4.5).facets(SearchFacetName.CATEGORY, SearchFacetName.AMENITIES).highlight(true).build()).join();
        List<Place> items = r.places().items();
        assertEquals(5, items.size());
        for (Place p : items) {
            assertTrue(p.rating() >= 4.5 && p.distanceKm() <= 3.0 && p.hours().isOpen(), p.toString());
        }
        assertEquals("Rainbow Street Coffee House", items.get(0).nameEn());
        // The highlight splits the English name into the matched word and the plain text around
        // it.
        assertEquals(Arrays.asList(new HighlightSegment("Rainbow Street ", false), new HighlightSegment("Coffee", true),
                new HighlightSegment(" House", false)), items.get(0).highlight().nameEnSegments());
        assertEquals("cafe", r.understanding().category());
        assertEquals(5, r.facets().category().get(0).count());
        assertFalse(r.facets().amenities().isEmpty());
        assertEquals(AMMAN, r.near());
        // The query id is a two-character prefix followed by a session id, so dropping the prefix
        // must leave a valid one.
        assertTrue(NorbetorClient.isValidSearchSessionId(r.queryId().substring(2)));

        // A distance sort must give non-decreasing distances, and the price filter caps priceLevel
        // at 2.
        List<Place> byDistance = client.search("cafe", SearchOptions.builder().near(AMMAN).sort(SearchSort.DISTANCE)
                .price(1, 2).build()).places().items();
        for (int i = 1; i < byDistance.size(); i++) {
            assertTrue(byDistance.get(i - 1).distanceKm() <= byDistance.get(i).distanceKm());
            assertTrue(byDistance.get(i).priceLevel() <= 2);
        }
        // A misspelled query returns no places but offers a corrected term and three suggestions.
        SearchResponse typo = client.search("shawarmma");
        assertTrue(typo.places().items().isEmpty());
        assertEquals("shawarma", typo.didYouMean());
        assertEquals(3, typo.suggestions().size());

        // A full page stays full when one of its items does not decode.
        PlacePage full = SearchResponse.from(JsonNode.parse(
                "{\"places\":{\"items\":[{\"id\":\"1\"},null],\"total\":40,\"page\":1,\"limit\":2}}")).places();
        // The null item is dropped, leaving one. hasMore still holds because the total of 40
        // exceeds page 1 times limit 2, so paging follows the reported page and limit, not the
        // item count.
        assertEquals(1, full.items().size());
        assertTrue(full.hasMore());
    }

    @Test
    void autocompleteStartsWithTheTypedText() {
        // An area suggestion comes first, and every place suggestion starts with the typed text in
        // its capitalised form.
        List<SearchSuggestion> s = client.searchSuggestions("abd", "en", 10).suggestions();
        assertEquals("area", s.get(0).kind());
        assertEquals("Abdali", s.get(0).text());
        assertTrue(s.stream().filter(x -> x.kind().equals("place")).allMatch(x -> x.text().startsWith("Abd")));
        // A null language is accepted, and the limit caps the list at two.
        assertEquals(2, client.searchSuggestions("abd", null, 2).suggestions().size());
    }

    @Test
    void similarPlacesShareTheCategory() {
        // Five places come back, all in the same category, and the source place itself is
        // excluded.
        SimilarPlacesResponse r = client.similarPlaces(SimilarPlacesOptions.ofSlug("sufra-restaurant"));
        assertEquals(5, r.items().size());
        assertTrue(r.items().stream().allMatch(p -> p.canonicalCategorySlug().equals("restaurants")
                && !p.slug().equals("sufra-restaurant")));
        assertEquals("fakhr-el-din", r.items().get(0).slug());
        // An unknown id surfaces as NorbetorNotFoundException.
        assertThrows(NorbetorNotFoundException.class, () -> client.similarPlaces(SimilarPlacesOptions.ofId("999")));
    }

    @Test
    void searchEventsAreAcceptedOnlyForIssuedQueries() {
        SearchResponse r = client.search("coffee");
        Place top = r.places().items().get(0);
        // The click refers to a query id the server issued, so it is accepted.
        SearchEventsResponse ok = client.sendSearchEvent(SearchEvent.click(r.queryId()).slug(top.slug()).position(1).build());
        assertEquals(1, ok.accepted());
        List<SearchEvent> events = new ArrayList<>();
        // Twenty-five conversions are sent in one call. The first five use the issued query id and
        // the other twenty a made-up id, which the server rejects with reason unknown_query.
        for (int i = 0; i < 25; i++) {
            events.add(SearchEvent.conversion(i < 5 ? r.queryId() : "q_made-up-id", SearchEventName.DIRECTIONS)
                    .placeId(top.id()).build());
        }
        SearchEventsResponse mixed = client.sendSearchEvents(events);
        assertEquals(5, mixed.accepted());
        assertEquals(20, mixed.rejected());
        assertEquals(Map.of("unknown_query", 20), mixed.reasons());
    }
}
