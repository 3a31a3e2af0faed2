/*
 * Gson-mapped payment to a recipient. It holds the recipient as object and id, the currency as
 * object and code, plus the amount, a reference, the creation time and a numeric PIN.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.entities.Currency;
import com.obtania.haxi.api.entities.Person;

import java.math.BigDecimal;
import java.util.Date;

public class Payment {
    @SerializedName("Recipient")
    public Person recipient;
    @SerializedName("RecipientPid")
    public String recipientPid;
    @SerializedName("Currency")
    public Currency currency;
    @SerializedName("CurrencyCode")
    public String currencyCode;
    @SerializedName("Amount")
    public BigDecimal amount;
    @SerializedName("Reference")
    public String reference;
    @SerializedName("CreatedAt")
    public Date createdAt;
    /**
     * Primitive int, so an absent value reads as 0 and any leading zeros are not kept.
     */
    @SerializedName("PinCode")
    public int pinCode;
}
