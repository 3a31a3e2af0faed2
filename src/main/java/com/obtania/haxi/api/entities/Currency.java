/*
 * Gson-mapped currency name and code pair whose toString returns only the code.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;

public class Currency
{
    @SerializedName("Name")
    public String name;

    @SerializedName("Code")
    public String code;

    public String toString() {
        return code;
    }
}
