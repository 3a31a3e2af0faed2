/*
 * Gson-mapped holder for a single push registration id under "RegistrationId".
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class PushRegistration {
    @SerializedName("RegistrationId")
    public String registrationId;
}
