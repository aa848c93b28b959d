package io.norbetor.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny coordinate-order helpers shared across this package. {@link LatLng} is a bare decimal pair; the
 * wire formats disagree on key order and key set, so these produce each exact shape.
 */
public final class Coords {

    private Coords() {
    }

    /** {@code {"lat": …, "lon": …}}. */
    public static Map<String, Object> latLon(LatLng point) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("lat", point.lat());
        m.put("lon", point.lng());
        return m;
    }

    /** {@code {"lon": …, "lat": …}}, plus {@code "name"} when the point has one. */
    public static Map<String, Object> lonLat(LatLng point) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("lon", point.lng());
        m.put("lat", point.lat());
        if (point.name() != null) {
            m.put("name", point.name());
        }
        return m;
    }

    /** {@code {"lat": …, "lng": …}}. */
    public static Map<String, Object> latLng(LatLng point) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("lat", point.lat());
        m.put("lng", point.lng());
        return m;
    }

    public static List<Object> latLonList(List<LatLng> points) {
        List<Object> list = new ArrayList<Object>();
        if (points != null) {
            for (LatLng p : points) {
                list.add(latLon(p));
            }
        }
        return list;
    }

    public static List<Object> lonLatList(List<LatLng> points) {
        List<Object> list = new ArrayList<Object>();
        if (points != null) {
            for (LatLng p : points) {
                list.add(lonLat(p));
            }
        }
        return list;
    }

    public static List<Object> latLngList(List<LatLng> points) {
        List<Object> list = new ArrayList<Object>();
        if (points != null) {
            for (LatLng p : points) {
                list.add(latLng(p));
            }
        }
        return list;
    }
}
