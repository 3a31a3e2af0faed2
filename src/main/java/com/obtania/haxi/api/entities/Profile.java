/*
 * Extends Person with the visibility setting, the preferred language, the Facebook connection flag
 * and the email and phone contact permissions, all read by Gson from the same JSON object.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;

public class Profile extends Person
{
    public static String VISIBILITY_EVERYONE = "everyone";
    public static String VISIBILITY_LOGGEDIN = "loggedin";
    public static String VISIBILITY_FRIENDS = "friends";

    @SerializedName("Visibility")
    public String visibility;

    @SerializedName("Language")
    public Language language;

    @SerializedName("IsConnectedToFacebook")
    public Boolean isConnectedToFacebook;

    @SerializedName("AllowContactByEmail")
    public Boolean allowContactByEmail;

    @SerializedName("AllowContactByPhone")
    public Boolean allowContactByPhone;
}
