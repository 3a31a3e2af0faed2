/*
 * Gson-mapped ad holding a picture URL and a navigation URL; its string form is the picture URL.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class Ad {
    @SerializedName("PictureUrl")
    public String pictureUrl;
    @SerializedName("NavigationUrl")
    public String navigationUrl;

    @Override
    public String toString() {
        return pictureUrl;
    }
}
