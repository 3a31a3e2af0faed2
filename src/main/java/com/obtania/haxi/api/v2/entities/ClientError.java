/*
 * Gson-mapped client error code and message, printed as the message followed by the code in
 * parentheses, e.g. "Bad input(42)".
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class ClientError {
    @SerializedName("Code")
    public int code;
    @SerializedName("Message")
    public String message;

    @Override
    public String toString() {
        return message + "(" + code + ")";
    }
}
