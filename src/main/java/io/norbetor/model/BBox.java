package io.norbetor.model;

import io.norbetor.internal.SearchSupport;

/**
 * A bounding box in decimal degrees, given by its west, south, east and north edges.
 */
public final class BBox {

    private final double west;
    private final double south;
    private final double east;
    private final double north;

    private BBox(double west, double south, double east, double north) {
        this.west = west;
        this.south = south;
        this.east = east;
        this.north = north;
    }

    /** West/south/east/north edges, longitude first as in {@code bbox=} parameters. */
    public static BBox fromCorners(double west, double south, double east, double north) {
        return new BBox(west, south, east, north);
    }

    public double west() {
        return west;
    }

    public double south() {
        return south;
    }

    public double east() {
        return east;
    }

    public double north() {
        return north;
    }

    /** {@code west,south,east,north}, each written as a plain decimal. */
    public String toQueryParam() {
        return SearchSupport.plainNumber(west) + ',' + SearchSupport.plainNumber(south) + ','
                + SearchSupport.plainNumber(east) + ',' + SearchSupport.plainNumber(north);
    }

    @Override
    public String toString() {
        return "BBox{" + toQueryParam() + "}";
    }
}
