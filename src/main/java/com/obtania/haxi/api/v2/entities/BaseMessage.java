/*
 * Gson-mapped base for a message between two users, holding sender and recipient as ids and as
 * objects, a type string, text and creation time. Subclasses add a typed details field. The type
 * checks compare the type string against the constants, ignoring case.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.entities.Person;

import java.util.Date;

public abstract class BaseMessage {
    public static final String MESSAGE_TYPE_TEXT = "Text";
    public static final String MESSAGE_TYPE_DEAL = "Deal";
    public static final String MESSAGE_TYPE_PAY = "Pay";

    @SerializedName("Id")
    public String id;
    @SerializedName("FromUserId")
    public String fromUserId;
    @SerializedName("FromUser")
    public Person fromUser;
    @SerializedName("ToUserId")
    public String toUserId;
    @SerializedName("ToUser")
    public Person toUser;
    @SerializedName("MessageType")
    public String messageType;
    @SerializedName("Text")
    public String text;
    @SerializedName("CreatedAt")
    public Date createdAt;

    /**
     * Returns the counterpart of the given person: if person.pid equals fromUserId the person sent
     * the message, so the recipient comes back, otherwise the sender. A null person, pid or
     * fromUserId throws.
     */
    public Person getOtherUser(Person person) {
        boolean isSentByPerson = person.pid.compareTo(fromUserId) == 0;
        return isSentByPerson ? toUser : fromUser;
    }

    /**
     * A null type yields false rather than throwing; matching ignores case, so "deal" and "DEAL"
     * both count.
     */
    public boolean isDeal() {
        return messageType != null && messageType.compareToIgnoreCase(MESSAGE_TYPE_DEAL) == 0;
    }

    public boolean isPay() {
        return messageType != null && messageType.compareToIgnoreCase(MESSAGE_TYPE_PAY) == 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
