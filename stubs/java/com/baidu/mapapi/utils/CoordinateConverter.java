/*
 * Stand-in for the Baidu map SDK's CoordinateConverter: the map stand-in draws plain GPS
 * coordinates, so convert() returns the point it was given.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    private LatLng coord;

    public enum CoordType {
        GPS
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        return coord;
    }
}
