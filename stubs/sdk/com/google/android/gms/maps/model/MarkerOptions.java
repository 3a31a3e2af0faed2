/*
 * Stand-in for the Google Maps Android API MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    String _title;

    public MarkerOptions position(LatLng latLng) {
        _position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }
}
