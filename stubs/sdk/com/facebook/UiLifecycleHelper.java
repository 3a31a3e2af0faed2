/*
 * Stand-in for the Facebook Android SDK 3 UiLifecycleHelper: keeps the active Session and the
 * activity's status callback in step with the activity's lifecycle.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity _activity;
    private final Session.StatusCallback _callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        _activity = activity;
        _callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session session = null;
            if (savedInstanceState != null) {
                session = Session.restoreSession(_activity, null, _callback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(_activity);
            }
            Session.setActiveSession(session);
        }
    }

    /** Attaches the callback and opens a session whose token was loaded from the cache. */
    public void onResume() {
        // Unlike the SDK's helper, this one registers no receiver for active-session changes, so
        // only the session active at this moment gets the callback, not one made active later.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(_callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                session.openForRead(null);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(_activity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        Session.saveSession(Session.getActiveSession(), outState);
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(_callback);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
