/*
 * Message whose "Details" JSON object maps to a Payment.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class MessageWithPay extends BaseMessage {
    @SerializedName("Details")
    public Payment pay;
}
