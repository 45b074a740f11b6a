/*
 * Shows a Google map inside a SupportMapFragment and draws a vehicle's position and routes on it.
 * initMap requests the map asynchronously; onMapReady stores it, turns on the normal map type with
 * traffic and indoor layers, and centers on a point stored earlier by setPoint. Every drawing and
 * camera method checks the stored map and does nothing while it is null. The car marker and the
 * passed-route line are kept in fields, so later calls move or replace them instead of adding
 * more. Two static helpers turn coordinates into an address: one synchronously through the
 * platform Geocoder, one asynchronously through an HTTP geocode request.
 */
package com.hikvision.automobile.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.hikvision.automobile.R;
import com.hikvision.automobile.constant.Config;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Locale;

public class GoogleMapHelper implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = GoogleMapHelper.class.getSimpleName();

    private GoogleMap map = null;
    /**
     * Only read and written through getPos and setPos; no drawing method uses it.
     */
    private Location mPos = null;
    private SupportMapFragment mapFragment = null;
    private LatLng[] latLngs = null;
    /**
     * Reused by setCarMarker so the car is moved rather than duplicated; clearMap sets it to null
     * because map.clear removes the marker itself.
     */
    private Marker carMarker = null;
    /**
     * The line drawn by the latest showPassRoute, removed before the next one is added.
     */
    private Polyline mPassRoute = null;
    /**
     * Read only in onMapReady, so it only sets where the camera starts.
     */
    private LatLng mPoint = null;

    private Context mContext;

    /**
     * The context must be a FragmentActivity or the cast throws ClassCastException; if no fragment
     * has this id, no map is requested and every drawing call stays a no-op.
     */
    public void initMap(Context context, int id) {
        if (context != null) {
            mContext = context;
            mapFragment = (SupportMapFragment)((FragmentActivity) mContext)
                    .getSupportFragmentManager().findFragmentById(id);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * For callers that already hold the fragment; a null argument leaves the helper unchanged.
     */
    public void initMap(SupportMapFragment mapFragment) {
        if (mapFragment != null) {
            this.mapFragment = mapFragment;
            this.mapFragment.getMapAsync(this);
        }
    }

    /**
     * Takes effect only if called before the map is ready; once it is ready, use targetPoint to
     * move the camera.
     */
    public void setPoint(LatLng mPoint) {
        this.mPoint = mPoint;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before targetPoint runs, because targetPoint does nothing while map is
        // null.
        this.map = map;
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.setTrafficEnabled(true);
        this.map.setIndoorEnabled(true);

        HikLog.infoLog(TAG, "on map ready");

        if (mPoint != null) {
            targetPoint(mPoint);
        }
    }

    /**
     * The GoogleApiClient connection callbacks have empty bodies, so connection events change
     * nothing here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Replacing the map leaves carMarker and mPassRoute referring to objects added to the previous
     * map.
     */
    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public Location getPos() {
        return mPos;
    }

    public void setPos(Location mPos) {
        this.mPos = mPos;
    }

    public SupportMapFragment getMapFragment() {
        return mapFragment;
    }

    public void setMapFragment(SupportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public LatLng[] getLatLngs() {
        return latLngs;
    }

    public void setLatLngs(LatLng[] latLngs) {
        this.latLngs = latLngs;
    }

    public void onResume() {
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    public void onPause() {
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    /**
     * Geocoder.getFromLocation blocks the calling thread until the lookup finishes. Only the first
     * match is requested, and an empty result or any exception yields "".
     */
    public static String getAddress(Context context, double latitude, double longitude) {
        HikLog.infoLog(TAG, "latitude = " + latitude + " longitude = " + longitude);
        Geocoder geocoder = new Geocoder(context, Locale.US);
        String fullText = "";
        try {
            List<Address> address = geocoder.getFromLocation(latitude, longitude, 1);
            if (address != null && address.size() > 0) {
                // These labelled lines (longitude, latitude, country, city, name, street) are
                // built only for the log line below.
                String lng = "经度：" + address.get(0).getLongitude() + "\n";
                String lat = "纬度：" + address.get(0).getLatitude() + "\n";
                String countryName = "国家：" + address.get(0).getCountryName() + "\n";
                String locality = "城市：" + address.get(0).getLocality() + "\n";
                String featureName = "名称：" + address.get(0).getAddressLine(1) + "\n";
                String thoroughfare = "街道：" + address.get(0).getAddressLine(0);

                fullText = lng + lat + countryName + locality + featureName + thoroughfare;
                HikLog.infoLog(TAG, fullText);

                fullText = address.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            HikLog.errorLog(TAG, e.getMessage());
            fullText = "";
        }

        return fullText;
    }

    /**
     * Always returns "": the address arrives later through the listener. On HTTP failure, or a
     * reply that fails to parse, such as an empty "results" array, the listener gets "".
     */
    public static String getGoogleAddress(final OnGetGoogleGeoCoderResultListener onGetGoogleGeoCoderResultListener,
                                          double latitude, double longitude) {
        HikLog.infoLog(TAG, "latitude = " + latitude + " longitude = " + longitude);
        HttpUtils httpUtils = new HttpUtils();
        // The query puts latitude before longitude, with English results; for example 30.5 and
        // 120.1 give latlng=30.5,120.1&sensor=true&language=en after Config.GEOCODE_URL.
        httpUtils.send(HttpRequest.HttpMethod.GET,
                Config.GEOCODE_URL + "/maps/api/geocode/json?latlng="
                        + latitude + "," + longitude + "&sensor=true&language=en", new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String jsonString = responseInfo.result;
                        try {
                            // Only the first result's formatted_address is used. A missing or
                            // empty "results" array throws and is caught below; a missing
                            // formatted_address passes null to the listener.
                            String address = JSON.parseObject(jsonString).getJSONArray("results")
                                    .getJSONObject(0).getString("formatted_address");

                            HikLog.infoLog(TAG, address);
                            if (onGetGoogleGeoCoderResultListener != null) {
                                onGetGoogleGeoCoderResultListener.onGetGoogleReverseGeoCodeResult(address);
                            }
                        } catch (Exception e) {
                            HikLog.errorLog(TAG, e.getMessage());
                            if (onGetGoogleGeoCoderResultListener != null) {
                                onGetGoogleGeoCoderResultListener.onGetGoogleReverseGeoCodeResult("");
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        HikLog.errorLog(TAG, error.getMessage());
                        if (onGetGoogleGeoCoderResultListener != null) {
                            onGetGoogleGeoCoderResultListener.onGetGoogleReverseGeoCodeResult("");
                        }
                    }
                });
        return "";
    }

    /**
     * Drives the fragment's teardown in order stop, destroy view, destroy; map and the marker
     * fields keep their old values.
     */
    public void onDestroy() {
        if (mapFragment != null) {
            mapFragment.onStop();
            mapFragment.onDestroyView();
            mapFragment.onDestroy();
        }
    }

    /**
     * map.clear removes every marker and polyline, so carMarker is reset and the next setCarMarker
     * adds a new marker instead of moving a removed one.
     */
    public void clearMap() {
        if (map != null) {
            carMarker = null;
            map.clear();
        }
    }

    /**
     * The work goes through ThreadExecutor.runOnUiThread, and map is checked when the runnable
     * runs, not when the call is made. The first call adds the marker and later calls move it;
     * anchor 0.5, 0.5 puts the icon's center on the position.
     */
    public void setCarMarker(final LatLng latLng) {
        ThreadExecutor.getIns().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    BitmapDescriptor carBitmap
                            = BitmapDescriptorFactory.fromResource(R.drawable.img_map_car);

                    if (carMarker != null) {
                        carMarker.setPosition(latLng);
                    } else {
                        carMarker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(carBitmap)
                                .anchor(0.5f, 0.5f)
                        );
                    }
                }
            }
        });
    }

    /**
     * Not kept in a field, so each call adds another marker, and only clearMap removes them; it
     * runs on the caller's thread, unlike setCarMarker.
     */
    public void setStartMarker(LatLng latLng) {
        if (map != null) {
            BitmapDescriptor startBitmap
                    = BitmapDescriptorFactory.fromResource(R.drawable.img_map_start);
            map.addMarker(new MarkerOptions().position(latLng).icon(startBitmap));
        }
    }

    public void setEndMarker(LatLng latLng) {
        if (map != null) {
            BitmapDescriptor endBitmap
                    = BitmapDescriptorFactory.fromResource(R.drawable.img_map_end);
            map.addMarker(new MarkerOptions().position(latLng).icon(endBitmap));
        }
    }

    /**
     * Jumps without animation to zoom level 18 centered on the point.
     */
    public void targetPoint(LatLng latLng) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
    }

    /**
     * Each call adds a new, untracked line, then fits the camera to the route's bounding box into
     * a 500 by 500 pixel area with no padding.
     */
    public void showRoute(final List<LatLng> latLngs) {
        ThreadExecutor.getIns().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.addAll(latLngs);
                lineOptions.geodesic(true);
                lineOptions.color(0xff583129);

                // The bounds are built before the map check, so an empty list throws from get(0)
                // even when no map exists. For points (30.1, 120.2) and (30.3, 120.0), the
                // southwest corner is (30.1, 120.0) and the northeast corner is (30.3, 120.2).
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(getSouthWestLatLng(latLngs))
                        .include(getNorthEastLatLng(latLngs))
                        .build();

                if (map != null) {
                    map.addPolyline(lineOptions);
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 500, 500, 0));
                }
            }
        });
    }

    /**
     * Keeps a single passed-route line: the old one is removed before the new one is added, and
     * the camera does not move.
     */
    public void showPassRoute(final List<LatLng> latLngs) {
        ThreadExecutor.getIns().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.addAll(latLngs);
                lineOptions.geodesic(true);
                lineOptions.color(0xff2a7ded);

                // The old line is removed even if the map is now null, in which case no new line
                // replaces it.
                if (mPassRoute != null) {
                    mPassRoute.remove();
                }

                if (map != null) {
                    mPassRoute = map.addPolyline(lineOptions);
                }
            }
        });
    }

    /**
     * These four scans start from the first point, so the list must hold at least one point; each
     * returns the smallest or largest latitude or longitude.
     */
    private double getMaxLatitude(List<LatLng> points) {
        double max = points.get(0).latitude;
        for (LatLng point : points) {
            if (max < point.latitude) {
                max = point.latitude;
            }
        }
        return max;
    }

    private double getMinLatitude(List<LatLng> points) {
        double min = points.get(0).latitude;
        for (LatLng point : points) {
            if (min > point.latitude) {
                min = point.latitude;
            }
        }
        return min;
    }

    private double getMaxLongitude(List<LatLng> points) {
        double max = points.get(0).longitude;
        for (LatLng point : points) {
            if (max < point.longitude) {
                max = point.longitude;
            }
        }
        return max;
    }

    private double getMinLongitude(List<LatLng> points) {
        double min = points.get(0).longitude;
        for (LatLng point : points) {
            if (min > point.longitude) {
                min = point.longitude;
            }
        }
        return min;
    }

    /**
     * Combines the minimum latitude and minimum longitude. These are not always the same point of
     * the route.
     */
    private LatLng getSouthWestLatLng(List<LatLng> points) {
        return new LatLng(getMinLatitude(points), getMinLongitude(points));
    }

    private LatLng getNorthEastLatLng(List<LatLng> points) {
        return new LatLng(getMaxLatitude(points), getMaxLongitude(points));
    }

    /**
     * Receives the formatted address from getGoogleAddress, or "" when the request or parsing
     * fails.
     */
    public interface OnGetGoogleGeoCoderResultListener {
        void onGetGoogleReverseGeoCodeResult(String address);
    }
}
