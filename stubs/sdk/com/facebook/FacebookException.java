/*
 * Stand-in for the Facebook Android SDK 3 FacebookException: what a Session reports when a log in
 * attempt is aborted.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
