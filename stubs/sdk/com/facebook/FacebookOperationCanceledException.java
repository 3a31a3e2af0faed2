/*
 * Stand-in for the Facebook Android SDK 3 FacebookOperationCanceledException: the person closed the
 * login screen without signing in.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
