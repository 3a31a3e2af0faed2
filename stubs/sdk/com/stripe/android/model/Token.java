/*
 * Stand-in for the Stripe Android SDK 1.x Token: the id that stands for a checked card.
 */
package com.stripe.android.model;

public class Token {
    private final String _id;

    public Token(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    @Override
    public String toString() {
        return "Token{id=" + _id + "}";
    }
}
