/*
 * Gson-mapped PIN verification result: whether the PIN was correct, and how many retries remain.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

public class PinCheck {
    @SerializedName("PinCorrect")
    public boolean pinCorrect;
    @SerializedName("NumRetriesLeft")
    public int numRetriesLeft;
}
