/*
 * Gson-mapped language name and code pair, read from the Name and Code JSON fields.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;

public class Language
{
    @SerializedName("Name")
    public String name;

    @SerializedName("Code")
    public String code;
}
