/*
 * Stand-in for the Google Maps Android API GoogleMap. Nothing is drawn: it keeps its markers and
 * camera (target and zoom, Web Mercator with 256 dp tiles at zoom 0) and logs their changes.
 */
package com.google.android.gms.maps;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final String TAG = "GoogleMap";

    private final MapFragment _fragment;
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<Marker>();
    private LatLng _cameraTarget = new LatLng(0, 0);
    private float _cameraZoom = 2;

    GoogleMap(MapFragment fragment) {
        _fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    /** No my-location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void clear() {
        _markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        Log.d(TAG, "markers: " + _markers);
        return marker;
    }

    /** Bounds give their centre and the largest zoom (2 to 21) at which they fit in the map view. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            _cameraTarget = update.target;
            _cameraZoom = update.zoom;
        } else {
            LatLngBounds bounds = update.bounds;
            _cameraTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            View view = _fragment.getView();
            double tile = 256 * view.getResources().getDisplayMetrics().density;
            double width = Math.max(1, view.getWidth() - 2 * update.padding) / tile;
            double height = Math.max(1, view.getHeight() - 2 * update.padding) / tile;
            double lonFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(Math.log(width / lonFraction), Math.log(height / latFraction)) / Math.log(2);
            _cameraZoom = (float) Math.max(2, Math.min(21, zoom));
        }
        Log.d(TAG, "camera: " + _cameraTarget + " zoom " + _cameraZoom);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
