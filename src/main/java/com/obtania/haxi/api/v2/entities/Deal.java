/*
 * Gson-mapped offer of an amount in a currency, with a lifecycle state and the time that state
 * last changed. The state predicates compare the raw state string against the five constants,
 * ignoring case. A state matching one constant makes exactly one predicate true; any other value
 * makes none true.
 */
package com.obtania.haxi.api.v2.entities;

import com.google.gson.annotations.SerializedName;
import com.obtania.haxi.api.entities.Currency;

import java.math.BigDecimal;
import java.util.Date;

public class Deal {
    public static final String STATE_OFFERED = "Offered";
    public static final String STATE_TIMED_OUT = "TimedOut";
    public static final String STATE_DECLINED = "Declined";
    public static final String STATE_ACCEPTED = "Accepted";
    public static final String STATE_CANCELLED = "Cancelled";

    @SerializedName("Id")
    public String pid;
    @SerializedName("State")
    public String state;
    @SerializedName("StateChangedAt")
    public Date stateChangedAt;
    @SerializedName("Currency")
    public Currency currency;
    @SerializedName("Amount")
    public BigDecimal amount;
    @SerializedName("CreatedAt")
    public Date createdAt;

    @Override
    public String toString() {
        // Prints the amount, then a space, then the currency's string form; e.g. amount 12.50
        // gives "12.50 " followed by that text.
        return String.format("%s %s", amount, currency);
    }

    /**
     * Unlike the type checks in BaseMessage, a null state throws here rather than returning false.
     */
    public boolean isOffered() {
        return state.compareToIgnoreCase(STATE_OFFERED) == 0;
    }

    public boolean isTimedOut() {
        return state.compareToIgnoreCase(STATE_TIMED_OUT) == 0;
    }

    public boolean isDeclined() {
        return state.compareToIgnoreCase(STATE_DECLINED) == 0;
    }

    public boolean isAccepted() {
        return state.compareToIgnoreCase(STATE_ACCEPTED) == 0;
    }

    public boolean isCancelled() {
        return state.compareToIgnoreCase(STATE_CANCELLED) == 0;
    }
}
