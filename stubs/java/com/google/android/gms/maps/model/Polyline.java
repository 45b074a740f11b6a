/*
 * Stand-in for Play services maps' Polyline: a line on a GoogleMap until removed.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Polyline {
    private final Collection<Polyline> shown;
    private final PolylineOptions options;

    /**
     * shown is the map's collection of lines, which this one leaves on remove().
     */
    public Polyline(Collection<Polyline> shown, PolylineOptions options) {
        this.shown = shown;
        this.options = options;
    }

    public void remove() {
        shown.remove(this);
    }

    public java.util.List<LatLng> getPoints() {
        return options.points;
    }
}
