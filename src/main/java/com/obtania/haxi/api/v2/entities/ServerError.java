/*
 * Gson-mapped server exception details: type, exception message, general message and stack trace.
 * The string form uses only the general message.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class ServerError {
    @SerializedName("ExceptionType")
    public String exceptionType;
    @SerializedName("ExceptionMessage")
    public String exceptionMessage;
    @SerializedName("Message")
    public String message;
    @SerializedName("StackTrace")
    public String stackTrace;

    @Override
    public String toString() {
        return message;
    }
}
