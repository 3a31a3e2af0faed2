package com.obtania.haxi;

/**
 * Custom permission names, each prefixed with the package name com.obtania.haxi.
 */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_COARSE_LOCATION = "com.obtania.haxi.permission.ACCESS_COARSE_LOCATION";
        public static final String ACCESS_FINE_LOCATION = "com.obtania.haxi.permission.ACCESS_FINE_LOCATION";
        public static final String C2D_MESSAGE = "com.obtania.haxi.permission.C2D_MESSAGE";
    }
}
