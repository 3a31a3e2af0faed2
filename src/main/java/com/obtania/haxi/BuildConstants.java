/*
 * Mutable static build flags, all false by default, and three strings that stay null until
 * App.onCreate fills them.
 */
package com.obtania.haxi;

public final class BuildConstants {
    public static boolean IS_DEV = false;
    public static boolean IS_DEBUG = false;
    public static boolean IS_LOG_ENABLED = false;
    public static boolean IS_ALPHA_RELEASE = false;
    public static String ApiV1 = null;
    public static String ApiV2 = null;
    public static String ProfileAd = null;
}
