/*
 * Runs eleven numbered calls in order on one client from NorbetorClient.fromEnv: geocode, reverse
 * geocode, a route to a place, a filtered place page, a one-by-one matrix, a streamed place count,
 * weather and traffic, two ranked searches, typeahead, and similar places. Each step prints a line
 * or two. The client is closed by try-with-resources before any catch block runs. Only rate-limit,
 * scope and service-unavailable exceptions are caught and printed to stderr; any other exception
 * ends main. cardLine turns one search hit into a single text line.
 */
package io.norbetor.examples;

import io.norbetor.NorbetorClient;
import io.norbetor.exceptions.NorbetorRateLimitException;
import io.norbetor.exceptions.NorbetorScopeException;
import io.norbetor.exceptions.NorbetorServiceUnavailableException;
import io.norbetor.model.BBox;
import io.norbetor.model.GeocodeQuery;
import io.norbetor.model.GeocodeResult;
import io.norbetor.model.HighlightSegment;
import io.norbetor.model.LatLng;
import io.norbetor.model.Matrix;
import io.norbetor.model.MatrixRequest;
import io.norbetor.model.Place;
import io.norbetor.model.PlaceListQuery;
import io.norbetor.model.RoutePlan;
import io.norbetor.model.RoutePlanRequest;
import io.norbetor.model.SearchFacetName;
import io.norbetor.model.SearchOptions;
import io.norbetor.model.SearchResponse;
import io.norbetor.model.SearchSuggestion;
import io.norbetor.model.SimilarPlacesOptions;

import java.util.Arrays;
import java.util.List;

/**
 * Common SDK workflows — geocode · route · POI · matrix · stream · live conditions · search.
 */
public final class QuickstartExamples {
    private QuickstartExamples() {}

    public static void main(String[] args) {
        try (NorbetorClient client = NorbetorClient.fromEnv()) {

            // 1. Geocode
            var hits = client.geocode(GeocodeQuery.builder()
                    .q("Abdali Hospital, Amman")
                    .limit(5)
                    .near(LatLng.of(31.950, 35.910))
                    .build());
            // Geocode may return no hits, so only the first hit is read, and only when one exists.
            if (!hits.isEmpty()) {
                GeocodeResult h = hits.get(0);
                System.out.println(h.displayName() + " @ " + h.lat() + "," + h.lng());
            }

            // 2. Reverse-geocode
            client.reverseGeocode(31.950, 35.910).ifPresent(r ->
                System.out.println("Address: " + r.displayName()));

            // 3. Route + geometry
            client.place("jordan-beans-cafe").ifPresent(p -> {
                // Uses the place's route target when present, otherwise its center; orElse
                // evaluates centerLatLng() even when a route target exists.
                LatLng dest = p.routeTarget().orElse(p.centerLatLng());
                RoutePlan plan = client.route(RoutePlanRequest.builder()
                        .addLocation(LatLng.of(31.950, 35.910))
                        .addLocation(dest)
                        .costing("auto").includeLabels(false)
                        .build());
                System.out.println("ETA s: " + plan.durationSeconds() + " km: " + plan.lengthKm());
                System.out.println("geometry points: " + plan.geometry().size());
            });

            // 4. Paginate POIs
            var page = client.places(PlaceListQuery.builder()
                    .category("cafe").openNow(true).minRating(4.5)
                    .near(LatLng.of(31.9539, 35.9106)).radiusKm(3.0)
                    .sort("rating").limit(20).build());
            // The page holds at most the 20 requested items, while total counts all matches, so
            // output such as 20/57 is expected.
            System.out.println(page.items().size() + "/" + page.total());

            // 5. Matrix
            var m = client.matrix(MatrixRequest.builder()
                    .source(LatLng.of(31.950, 35.910))
                    .target(LatLng.of(31.900, 35.930))
                    .costing("auto").units("kilometers").build());
            // With one source and one target only cell (0,0) exists; a null cell is skipped
            // instead of dereferenced.
            Matrix.Cell cell = m.cell(0, 0);
            if (cell != null) System.out.println("matrix[0][0] secs: " + cell.timeSeconds());

            // 6. Streaming page
            long count = client.placesStream(PlaceListQuery.builder()
                    .category("restaurants").limit(100).build()).count();
            System.out.println("streamed places: " + count);

            // 7. Live conditions
            BBox amman = BBox.fromCorners(35.85, 31.92, 35.98, 32.02);
            System.out.println("weather: " + client.weatherPoint(31.950, 35.910, "metric").raw());
            System.out.println("traffic summary: " + client.trafficSummary(amman).raw());

            // 8. Ranked place search
            SearchResponse search = client.search("coffee", SearchOptions.builder()
                    .near(LatLng.of(31.9539, 35.9106)).radiusKm(3.0)
                    .openNow(true).minRating(4.0)
                    .facets(SearchFacetName.CATEGORY, SearchFacetName.AMENITIES)
                    .highlight(true)
                    .analytics(false) // opt out of analytics
                    .build());
            // Matched highlight segments are wrapped in brackets, so segments "Cof" (matched) and
            // "fee" print as "[Cof]fee".
            for (Place p : search.places().items()) {
                StringBuilder name = new StringBuilder();
                for (HighlightSegment hs : p.highlight().nameEnSegments()) {
                    name.append(hs.match() ? "[" + hs.text() + "]" : hs.text());
                }
                // If there are no name segments, the builder stays empty and the plain English
                // name prints instead.
                System.out.println((name.length() > 0 ? name : p.nameEn()) + " — " + p.distanceKm() + " km");
            }
            // An empty first search falls back to its did-you-mean text and the number of
            // suggestions.
            if (search.places().items().isEmpty()) {
                System.out.println("no results; did you mean: " + search.didYouMean()
                        + ", popular nearby: " + search.suggestions().size());
            }

            // 9. Ranked place search — card line (name · category · rating (reviews) · price · area · hours).
            SearchResponse cards = client.search("cafe", SearchOptions.builder()
                    .near(LatLng.of(31.9539, 35.9106))
                    .price(1, 2)
                    .analytics(false).build());
            for (Place p : cards.places().items()) {
                System.out.println(cardLine(p));
            }

            // 10. Autocomplete / typeahead
            var ac = client.searchSuggestions("abd", "en", 5);
            for (SearchSuggestion s : ac.suggestions()) {
                System.out.println(s.kind() + ": " + s.text());
            }

            // 11. More like this — places similar to the top search hit
            if (!search.places().items().isEmpty()) {
                String slug = search.places().items().get(0).slug();
                var similar = client.similarPlaces(SimilarPlacesOptions.builder()
                        .slug(slug).locale("ar").build());
                System.out.println("similar to " + slug + " (" + similar.source() + "): "
                        + similar.items().size());
            }
        } catch (NorbetorRateLimitException e) {
            System.err.println("rate limited; retry after " + e.retryAfter());
        } catch (NorbetorScopeException e) {
            // Prints the scope reason when the server gave one; otherwise it prints the exception
            // message.
            System.err.println("scope/quota: " + (e.reason() != null ? e.reason() : e.getMessage()));
        } catch (NorbetorServiceUnavailableException e) {
            System.err.println("upstream down, fall back: " + e.getMessage());
        }
    }

    // One-line card: name · category · rating (reviews) · price · area · hours · highlights.
    static String cardLine(Place p) {
        // Falls back to the Arabic name through String.valueOf, so if both names are null the line
        // starts with the text null instead of throwing.
        StringBuilder s = new StringBuilder(p.nameEn() != null ? p.nameEn() : String.valueOf(p.nameAr()));
        if (p.categoryName() != null) s.append(" · ").append(p.categoryName());
        // Rating and review count are shown only together; if either is missing, both are left
        // out.
        if (p.reviewCount() != null && p.rating() != null)
            s.append(" · ").append(p.rating()).append(" (").append(p.reviewCount()).append(')');
        if (p.priceRange() != null) s.append(" · ").append(p.priceRange());
        if (p.area() != null) s.append(" · ").append(p.area());
        // The chain picks exactly one status. Closing is tested before open, so a place closing
        // soon reads "Closes soon (22:00)" rather than "Open until 22:00". hours() and
        // highlights() are dereferenced without null checks.
        var h = p.hours();
        if (h.alwaysOpen()) s.append(" · Open 24 hours");
        else if (h.isClosing()) s.append(" · Closes soon (").append(h.closesAt()).append(')');
        else if (h.isOpen()) s.append(" · Open until ").append(h.closesAt());
        else if (h.isClosed()) {
            s.append(" · Closed");
            // The day is optional: with day Sat and time 09:00 this appends ", opens Sat 09:00",
            // and without a day it appends ", opens 09:00".
            if (h.opensAt() != null)
                s.append(", opens ").append(h.opensDay() != null ? h.opensDay() + " " : "").append(h.opensAt());
        }
        // The holiday note is added after whichever status was chosen, including none.
        if (h.hoursMayVary()) s.append(" (holiday: hours may vary)");
        if (!p.highlights().isEmpty()) s.append(" · ").append(String.join(", ", p.highlights()));
        return s.toString();
    }

    @SuppressWarnings("unused")
    static List<String> avoidList() { return Arrays.asList("tolls", "unpaved"); }
}
