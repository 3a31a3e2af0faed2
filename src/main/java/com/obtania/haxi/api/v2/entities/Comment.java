/*
 * Gson-mapped comment linked to its parent thread by threadPid, with author, text and creation
 * time; its string form is the message text.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.entities.Person;

import java.util.Date;

public class Comment {
    @SerializedName("Pid")
    public String pid;
    @SerializedName("User")
    public Person user;
    @SerializedName("ThreadPid")
    public String threadPid;
    @SerializedName("Message")
    public String message;
    @SerializedName("CreatedAt")
    public Date createdAt;

    @Override
    public String toString() {
        return message;
    }
}
