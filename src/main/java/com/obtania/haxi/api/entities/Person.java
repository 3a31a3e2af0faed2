/*
 * Gson-mapped user record, plus helpers that build display values from its fields. Boxed fields
 * stay null when the JSON lacks them. It implements NearbyEntity by returning itself, its pid, its
 * distance, its status message and its comment count, so a Person can be used wherever a
 * NearbyEntity is expected. toString, getRealName and getAvailabilityStatusTextAndOrDescription
 * build text from whichever name and status fields are present.
 */
package com.obtania.haxi.api.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.interfaces.NearbyEntity;

import java.util.Date;

public class Person implements NearbyEntity
{
    /**
     * Null marks an unknown gender, so the gender checks compare the field against it by reference
     * before calling compareTo.
     */
    public static final String GENDER_UNKNOWN = null;
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    @SerializedName("Pid")
    public String pid;

    @SerializedName("Username")
    public String username;

    @SerializedName("Description")
    public String description;

    @SerializedName("AvailabilityStatusMessage")
    public String availabilityStatusMessage;

    @SerializedName("TimeAvailableFrom")
    public Date timeAvailableFrom;

    @SerializedName("TimeAvailableTo")
    public Date timeAvailableTo;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("LastName")
    public String lastName;

    @SerializedName("DateOfBirth")
    public Date dateOfBirth;

    @SerializedName("Gender")
    public String gender;

    @SerializedName("IsFavourited")
    public Boolean isFavourited;

    @SerializedName("NumFavourited")
    public Integer numFavourited;

    @SerializedName("NumComments")
    public Integer numComments;

    @SerializedName("IsAvailableNow")
    public Boolean isAvailableNow;

    @SerializedName("LocationName")
    public String locationName;

    @SerializedName("LocationLat")
    public Float locationLat;

    @SerializedName("LocationLon")
    public Float locationLon;

    @SerializedName("RealtimeLocationLat")
    public Float realtimeLocationLat;

    @SerializedName("RealtimeLocationLon")
    public Float realtimeLocationLon;

    /**
     * Primitive, so a missing Distance stays 0 rather than null.
     */
    @SerializedName("Distance")
    public float distance;

    @SerializedName("ProfilePictureUrl")
    public String profilePictureUrl;

    @SerializedName("NumMutualFriends")
    public Integer numMutualFriends;

    @SerializedName("IsFacebookFriend")
    public Boolean isFacebookFriend;

    @SerializedName("CreatedAt")
    public Date createdAt;

    @SerializedName("IsDriver")
    public Boolean isDriver;

    @SerializedName("DriversLicenseReceivedAt")
    public Date driversLicenseReceivedAt;

    @SerializedName("Vehicle")
    public Vehicle vehicle;

    @SerializedName("Email")
    public String email;

    @SerializedName("PhoneNumber")
    public String phoneNumber;

    @SerializedName("VisibleOnlyToLoggedInUsers")
    public Boolean visibleOnlyToLoggedInUsers;

    public Person getPerson() {
        return this;
    }

    public String getPid() {
        return pid;
    }

    public String getText() {
        return availabilityStatusMessage;
    }

    /**
     * A missing count reads as 0; after setNumComments the field is no longer null.
     */
    public int getNumComments() {
        return numComments != null ? numComments : 0;
    }

    public void setNumComments(int value) {
        numComments = value;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Prefers the real name; otherwise it returns the username, which may itself be null.
     */
    public String toString() {
        String result;

        if (hasRealName()) {
            result = getRealName();
        } else {
            result = username;
        }

        return result;
    }

    // ----- LOCATION -----

    public boolean hasLocation() {
        // All three must be present; coordinates without a location name count as no location.
        return locationName != null && locationLat != null && locationLon != null;
    }

    public boolean hasRealtimeLocation() {
        return realtimeLocationLat != null && realtimeLocationLon != null;
    }

    // ----- GENDER -----

    public boolean isMale() {
        // Exact, case-sensitive match: a gender of "Male" is neither male nor female, yet also not
        // unknown.
        return gender != GENDER_UNKNOWN && gender.compareTo(GENDER_MALE) == 0;
    }

    public boolean isFemale() {
        return gender != GENDER_UNKNOWN && gender.compareTo(GENDER_FEMALE) == 0;
    }

    public boolean isGenderUnknown() {
        return gender == GENDER_UNKNOWN;
    }

    // ----- NAME -----

    public boolean hasRealName() {
        return firstName != null || lastName != null;
    }

    /**
     * Joins both parts with one space when both exist, so "First" and "Last" give "First Last";
     * returns null when neither exists.
     */
    public String getRealName() {
        String result;

        if (firstName != null && lastName != null) {
            result = firstName + " " + lastName;
        } else if (firstName != null) {
            result = firstName;
        } else if (lastName != null) {
            result = lastName;
        } else {
            result = null;
        }

        return result;
    }

    // ----- STATUS MESSAGE -----

    public String getAvailabilityStatusTextAndOrDescription() {
        // The status message is used only while isAvailableNow is true and the message is
        // non-empty. For example, "Free now" with description "Likes jazz" gives the message, a
        // blank line, then the description. In every other case the description alone is returned,
        // which may be null or empty.
        String result;

        if (isAvailableNow != null && isAvailableNow) {
            if (availabilityStatusMessage != null && !availabilityStatusMessage.isEmpty()) {
                if (description != null && !description.isEmpty()) {
                    result = availabilityStatusMessage + "\n\n" + description;
                } else {
                    result = availabilityStatusMessage;
                }
            } else {
                result = description;
            }
        } else {
            result = description;
        }

        return result;
    }
}
