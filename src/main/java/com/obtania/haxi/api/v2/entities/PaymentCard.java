/*
 * Gson-mapped card summary holding the brand and the last four digits as strings.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class PaymentCard {
    @SerializedName("LastFour")
    public String lastFour;
    @SerializedName("Brand")
    public String brand;
}
