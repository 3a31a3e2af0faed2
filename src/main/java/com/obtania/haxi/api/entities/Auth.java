/*
 * Gson-mapped pair of a key string and a new-user flag.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;

public class Auth
{
    @SerializedName("Key")
    public String key;

    @SerializedName("IsNewUser")
    public Boolean isNewUser;
}
