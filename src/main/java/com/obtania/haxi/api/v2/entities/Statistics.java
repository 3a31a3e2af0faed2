/*
 * Gson-mapped counts of new users, all users and inactive drivers; absent values read as 0.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class Statistics {
    @SerializedName("NumNewUsers")
    public int numNewUsers;
    @SerializedName("NumUsers")
    public int numUsers;
    @SerializedName("NumInactiveDrivers")
    public int numInactiveDrivers;
}
