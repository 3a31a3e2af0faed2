/*
 * Stand-in for Google Play services GooglePlayServicesUtil: the stand-ins beside it are always
 * there, so the services count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** ConnectionResult.SUCCESS */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
