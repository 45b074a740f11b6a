/*
 * Stand-in for the Baidu map SDK's BaiduMap, with no map drawn: it keeps the overlays added (in
 * overlays) and the last map status set or animated to (in mapStatus), and reports itself loaded
 * on the main thread. It may be used from any thread.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {
    public final List<Overlay> overlays = new CopyOnWriteArrayList<>();
    private volatile MapStatusUpdate mapStatus;

    BaiduMap() {
    }

    public void clear() {
        overlays.clear();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options instanceof MarkerOptions ? new Marker(this, (MarkerOptions) options)
                : new Polyline(this, (PolylineOptions) options);
        overlays.add(overlay);
        return overlay;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
