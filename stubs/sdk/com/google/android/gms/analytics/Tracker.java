/*
 * Stand-in for Google Play services analytics Tracker: adds its screen name to each hit and hands
 * the hit to GoogleAnalytics, which logs it.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics _analytics;
    private final Map<String, String> _fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics) {
        _analytics = analytics;
    }

    public void setScreenName(String screenName) {
        _fields.put("&cd", screenName);
    }

    /** There is no advertising id here to collect. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(_fields);
        hit.putAll(params);
        _analytics.log(hit);
    }
}
