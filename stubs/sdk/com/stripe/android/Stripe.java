/*
 * Stand-in for the Stripe Android SDK 1.x Stripe. No billing service is reached: the card is
 * checked on the device and a good one gets a new token id that names its brand and last four digits.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    /** Calls back once, on the main thread. */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        final String error;
        if (!card.validateNumber()) {
            error = "Your card's number is invalid.";
        } else if (!card.validateExpiryDate()) {
            error = "Your card's expiration date is invalid.";
        } else if (!card.validateCVC()) {
            error = "Your card's security code is invalid.";
        } else {
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                            + "_" + card.getType().replace(" ", "") + "_" + card.getLast4()));
                } else {
                    callback.onError(new Exception(error));
                }
            }
        });
    }
}
