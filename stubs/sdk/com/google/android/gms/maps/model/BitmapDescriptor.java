/*
 * Stand-in for the Google Maps Android API BitmapDescriptor: names the drawable resource of an
 * icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int _resourceId;

    BitmapDescriptor(int resourceId) {
        _resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(_resourceId) + "}";
    }
}
