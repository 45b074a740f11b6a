/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a camera move to show the bounds in a view of
 * the given size.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    final LatLngBounds bounds;
    final int width;
    final int height;

    MapStatusUpdate(LatLngBounds bounds, int width, int height) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }
}
