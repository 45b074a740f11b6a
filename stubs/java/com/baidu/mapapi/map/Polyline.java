/*
 * Stand-in for the Baidu map SDK's Polyline.
 */
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
    Polyline(BaiduMap map, PolylineOptions options) {
        super(map, options);
    }

    public java.util.List<com.baidu.mapapi.model.LatLng> getPoints() {
        return ((PolylineOptions) options).points;
    }
}
