/*
 * Gson-mapped base for a located post by a user, exposed through the NearbyEntity accessors.
 * Identity rests on the pid: two shoutouts are equal when their pids match, whatever their
 * subclass.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.interfaces.NearbyEntity;

import java.util.Date;

public abstract class BaseShoutout implements NearbyEntity {
    public static final String SHOUTOUT_TYPE_AD = "picture";
    public static final String SHOUTOUT_TYPE_TEXT = "text";

    @SerializedName("Pid")
    public String pid;
    @SerializedName("User")
    public Person user;
    @SerializedName("Description")
    public String description;
    @SerializedName("CreatedAt")
    public Date createdAt;
    @SerializedName("NumComments")
    public Integer numComments;
    @SerializedName("LocationLat")
    public Double locationLat;
    @SerializedName("LocationLon")
    public Double locationLon;
    @SerializedName("LocationName")
    public String locationName;
    @SerializedName("ShoutoutType")
    public String shoutoutType;
    /**
     * Primitive float, so a value absent from the JSON deserializes as 0.
     */
    @SerializedName("Distance")
    public float distance;

    /**
     * True only for a non-null type equal to "picture", ignoring case; the "text" constant is
     * never checked here.
     */
    public boolean isAd() {
        return shoutoutType != null && shoutoutType.compareToIgnoreCase(SHOUTOUT_TYPE_AD) == 0;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // Any two shoutouts, an ad and a text one included, compare by pid alone, and a null pid
        // on this object throws. Non-shoutouts fall back to identity comparison.
        if(o instanceof BaseShoutout) {
            BaseShoutout otherShoutout = (BaseShoutout) o;
            return pid.equals(otherShoutout.pid);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public Person getPerson() {
        return user;
    }

    @Override
    public float getDistance() {
        return distance;
    }

    @Override
    public String getText() {
        return description;
    }

    @Override
    public String getPid() {
        return pid;
    }

    /**
     * The comment count may be absent from the JSON, so null maps to 0.
     */
    @Override
    public int getNumComments() {
        return numComments != null ? numComments : 0;
    }

    @Override
    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }
}
