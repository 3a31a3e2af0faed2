/*
 * Message whose "Details" JSON object maps to a Deal.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class MessageWithDeal extends BaseMessage {
    @SerializedName("Details")
    public Deal deal;
}
