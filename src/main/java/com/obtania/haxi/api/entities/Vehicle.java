/*
 * Gson-mapped vehicle record. Its toString joins make and model with a space, so "Red" and "Van"
 * give "Red Van". With only one part present it returns that part, and with neither it returns
 * null.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;

public class Vehicle
{
    @SerializedName("UserPid")
    public String userPid;

    @SerializedName("Make")
    public String make;

    @SerializedName("Model")
    public String model;

    @SerializedName("Description")
    public String description;

    /**
     * Primitive, so a missing NumSeats reads as 0.
     */
    @SerializedName("NumSeats")
    public int numSeats;

    @SerializedName("VehiclePictureUrl")
    public String vehiclePictureUrl;

    public String toString() {
        String result;

        if (make != null && model != null) {
            result = make + " " + model;
        } else if (make != null) {
            result = make;
        } else if (model != null) {
            result = model;
        } else {
            result = null;
        }

        return result;
    }
}
