/*
 * Stand-in for the Facebook Android SDK 3 Response: the answer to a Request, with the user it
 * carries or the error.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {
    private final GraphUser _user;
    private final String _error;

    Response(GraphUser user, String error) {
        _user = user;
        _error = error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + _user + ", error: " + _error + "}";
    }
}
