package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Pairs a card token with the PIN code sent alongside it.
 */
public class TokenizedPaymentCard {
    @SerializedName("Token")
    public String token;
    @SerializedName("PinCode")
    public int pinCode;
}
