/*
 * Stand-in for Google Play services analytics (GoogleAnalytics). No tracking service is reached:
 * hits are logged, never sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalytics {
    private static final String TAG = "GAv4";
    private static GoogleAnalytics _instance;

    private final Logger _logger = new Logger();
    private boolean _isDryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    /** The tracker's configuration resource is not read: there is nothing to send to. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void setDryRun(boolean dryRun) {
        _isDryRun = dryRun;
    }

    public Logger getLogger() {
        return _logger;
    }

    /** Logs at INFO when the logger is set to INFO or lower, otherwise at VERBOSE. */
    void log(Map<String, String> hit) {
        int priority = _logger.getLogLevel() <= Logger.LogLevel.INFO ? Log.INFO : Log.VERBOSE;
        Log.println(priority, TAG, (_isDryRun ? "Dry run hit, not sent: " : "Hit, not sent: ") + new TreeMap<String, String>(hit));
    }
}
