/*
 * Stand-in for the Google Maps Android API UiSettings. The stand-in map has no controls or
 * gestures, so the settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
