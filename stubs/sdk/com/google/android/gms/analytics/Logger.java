/*
 * Stand-in for Google Play services analytics Logger: holds the level at which hits are logged.
 */
package com.google.android.gms.analytics;

public class Logger {
    private int _logLevel = LogLevel.WARNING;

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    public void setLogLevel(int level) {
        _logLevel = level;
    }

    public int getLogLevel() {
        return _logLevel;
    }
}
