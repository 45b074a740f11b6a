/*
 * Stand-in for Play services maps' Marker: where a marker added to a GoogleMap stands.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private volatile LatLng position;

    public Marker(MarkerOptions options) {
        this.options = options;
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
