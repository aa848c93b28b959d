/*
 * Exercises SDK rules that run without a server: writing and leniently reading JSON, the
 * client-side checks in SearchOptions and SearchEvent, generating and validating session ids,
 * Polyline encoding at two precisions, and highlight parsing. Each test builds values, passes them
 * through the call under test and compares exact results. A change in escaping, key order,
 * missing-value handling or a validation message therefore fails here first.
 */
package io.norbetor.internal;

import io.norbetor.NorbetorClient;
import io.norbetor.exceptions.NorbetorConfigException;
import io.norbetor.internal.json.Json;
import io.norbetor.internal.json.JsonException;
import io.norbetor.internal.json.JsonNode;
import io.norbetor.model.HighlightSegment;
import io.norbetor.model.LatLng;
import io.norbetor.model.SearchEvent;
import io.norbetor.model.SearchOptions;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Rules the jobs rest on that need no server: JSON, search options and events, sessions, polylines. */
class RulesTest {

    @Test
    void jsonRoundTripsAndReadsLeniently() {
        // A LinkedHashMap fixes the key order, so the written text can be matched as a substring
        // and the parsed key order checked below. The name mixes a quote, a newline, a backslash
        // and angle brackets to exercise escaping.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", "Caf\u00e9 \"Nord\"\n\\ <a>");
        m.put("n", 42L);
        m.put("x", -1.5e-7);
        // A null map value is left out of the output entirely, while the null inside the list is
        // written as a JSON null.
        m.put("skip", null);
        m.put("list", Arrays.asList(true, null, new double[] {35.9, 31.95}, "t"));
        String text = Json.write(m);
        assertFalse(text.contains("skip"));
        // The expected text also pins number formatting: a long prints without a decimal point and
        // the small double in Java's exponent form.
        assertTrue(text.contains(",\"n\":42,\"x\":-1.5E-7,\"list\":[true,null,[35.9,31.95],\"t\"]}"), text);
        JsonNode back = JsonNode.parse(text);
        assertEquals(m.get("name"), back.get("name").asText());
        assertEquals(42, back.get("n").asInt());
        assertEquals("42", back.get("n").asText());
        assertEquals(-1.5e-7, back.get("x").asDouble());
        assertEquals(31.95, back.get("list").at(2).at(1).asDouble());
        assertTrue(back.get("list").at(1).isNull());
        // Parsing keeps the keys in the order they appear in the text.
        assertEquals(Arrays.asList("name", "n", "x", "list"), Arrays.asList(back.asMap().keySet().toArray()));
        assertEquals("{\"events\":[]}", Json.write(Map.of("events", List.of())));

        // Reading past a missing key or index gives a null node instead of throwing, so the chain
        // needs no checks. asInt with a default then returns the default, and reading a string as
        // a number gives null.
        JsonNode missing = back.get("nope").get("deeper").at(3);
        assertTrue(missing.isNull());
        assertNull(missing.asDouble());
        assertEquals(7, missing.asInt(7));
        assertNull(back.get("name").asInt());
        assertTrue(back.get("name").elements().isEmpty());

        // Each text is malformed: an HTML error page, an unclosed object, a trailing comma, a
        // missing colon, an unclosed string and two top-level values. Each must throw
        // JsonException rather than yield a partial node.
        for (String bad : new String[] {"<html>502</html>", "{\"a\":1", "[1,]", "{\"a\" 1}", "\"x", "1 2"}) {
            assertThrows(JsonException.class, () -> JsonNode.parse(bad), bad);
        }
        // NaN has no JSON form, so writing it throws.
        assertThrows(JsonException.class, () -> Json.write(Map.of("v", Double.NaN)));
    }

    @Test
    void searchOptionsAndEventsAreCheckedBeforeSending() {
        // An unknown sort or facet name fails only when toQuery runs, and the message lists the
        // allowed names.
        NorbetorConfigException sort = assertThrows(NorbetorConfigException.class,
                () -> SearchOptions.builder().sort("cheapest").build().toQuery());
        assertTrue(sort.getMessage().contains("relevance, distance, rating"), sort.getMessage());
        NorbetorConfigException facet = assertThrows(NorbetorConfigException.class,
                () -> SearchOptions.builder().facets("price").build().toQuery());
        assertTrue(facet.getMessage().contains("category, amenities"), facet.getMessage());
        // A price pair of 2 to 5 and a latitude of 95, outside -90..90, are also refused at
        // toQuery.
        assertThrows(NorbetorConfigException.class, () -> SearchOptions.builder().price(2, 5).build().toQuery());
        assertThrows(NorbetorConfigException.class,
                () -> SearchOptions.builder().near(LatLng.of(95, 35.9)).build().toQuery());
        assertEquals("semantic", SearchOptions.builder().mode("semantic").build().toQuery().get("mode"));

        // A conversion named open_place and a click without a place are refused. A click with a
        // slug is accepted, and its body carries the name open_place.
        assertThrows(NorbetorConfigException.class,
                () -> SearchEvent.conversion("q1", "open_place").slug("cafe").build().toBody());
        assertThrows(NorbetorConfigException.class, () -> SearchEvent.click("q1").build().toBody());
        assertEquals("open_place", SearchEvent.click("q1").slug("cafe").build().toBody().get("name"));
    }

    @Test
    void sessionIdsPolylinesAndHighlights() {
        // Fifty generated ids must each pass the validator.
        for (int i = 0; i < 50; i++) {
            assertTrue(NorbetorClient.isValidSearchSessionId(NorbetorClient.createSearchSessionId()));
        }
        assertFalse(NorbetorClient.isValidSearchSessionId("user_12345678abcdef"));
        assertFalse(NorbetorClient.isValidSearchSessionId("short"));
        assertTrue(NorbetorClient.isValidSearchSessionId("abc_DEF-123_xyz-4567"));

        List<LatLng> pts = Arrays.asList(LatLng.of(38.5, -120.2), LatLng.of(40.7, -120.95), LatLng.of(43.252, -126.453));
        // The encoded string must match exactly at 1e5. Decoding must return points equal to the
        // input, which holds only while no coordinate has more decimals than the precision keeps;
        // amman has six decimals and so uses 1e6.
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", Polyline.encode(pts, 100_000));
        assertEquals(pts, Polyline.decode(Polyline.encode(pts, 100_000), 100_000));
        List<LatLng> amman = Arrays.asList(LatLng.of(31.953912, 35.910634), LatLng.of(-33.868820, 151.209296));
        assertEquals(amman, Polyline.decode(Polyline.encode(amman, 1_000_000), 1_000_000));

        // Only <em> tags mark highlighted runs. &amp; and &#39; are unescaped, while the named
        // entity &eacute; stays as written.
        List<HighlightSegment> segs = NorbetorClient.parseHighlight("Tom &amp; <em>Jerry&#39;s</em> <em>Caf&eacute;</em>");
        assertEquals(Arrays.asList(new HighlightSegment("Tom & ", false), new HighlightSegment("Jerry's", true),
                new HighlightSegment(" ", false), new HighlightSegment("Caf&eacute;", true)), segs);
    }
}
