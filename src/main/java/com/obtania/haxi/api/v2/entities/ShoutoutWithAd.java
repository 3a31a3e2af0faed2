/*
 * Shoutout whose details map to an Ad; it prints as "Ad: " plus the ad's picture URL, or "Ad:
 * null" when details are absent.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class ShoutoutWithAd extends BaseShoutout {
    @SerializedName("Details")
    public Ad ad;

    @Override
    public String toString() {
        return "Ad: " + ad;
    }
}
