/*
 * Stand-in for the Google Maps Android API Marker: keeps its position, title, icon and anchor.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng _position;
    private final String _title;
    private BitmapDescriptor _icon;
    private float _anchorU = 0.5f;
    private float _anchorV = 1f;

    /**
     * This constructor is public here, whereas in the SDK a Marker comes only from
     * GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        _position = options._position;
        _title = options._title;
    }

    public void setIcon(BitmapDescriptor icon) {
        _icon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        _anchorU = anchorU;
        _anchorV = anchorV;
    }

    @Override
    public String toString() {
        return "Marker{" + _position + ", title=" + _title + ", icon=" + _icon + ", anchor=" + _anchorU + "," + _anchorV + "}";
    }
}
