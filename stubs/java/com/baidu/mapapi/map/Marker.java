/*
 * Stand-in for the Baidu map SDK's Marker.
 */
package com.baidu.mapapi.map;

public class Marker extends Overlay {
    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options);
    }

    public com.baidu.mapapi.model.LatLng getPosition() {
        return ((MarkerOptions) options).position;
    }
}
