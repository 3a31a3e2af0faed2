/*
 * Stand-in for the Facebook Android SDK 3 Session. No Facebook service is reached: openForRead
 * plays the login screen with the token a run hands over through setNextLoginAccessToken, and the
 * token is cached in the app's SharedPreferences like the SDK's token cache. State changes reach
 * the callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final String TAG = "FacebookSession";
    private static final String TOKEN_CACHE = "com.facebook.standin.TokenCache";
    private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
    /** A long-lived token lasts 60 days. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Session _activeSession;
    private static String _nextLoginAccessToken;
    private static String _nextRefreshedAccessToken;

    private final Context _context;
    private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
    private SessionState _state;
    private String _accessToken;
    private long _expires;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback _callback;

        public OpenRequest(Activity activity) {
        }

        /** The played login screen grants whatever is asked. */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            _callback = callback;
            return this;
        }
    }

    /**
     * Test hook: the access token of the person who signs in at the next login screen (used once).
     * Without one, that login ends CLOSED_LOGIN_FAILED as if the person cancelled.
     */
    public static void setNextLoginAccessToken(String accessToken) {
        _nextLoginAccessToken = accessToken;
    }

    /**
     * Test hook: the token Facebook hands out the next time an open session's token is extended
     * (after a Request, as the SDK does); the session then reports OPENED_TOKEN_UPDATED.
     */
    public static void setNextRefreshedAccessToken(String accessToken) {
        _nextRefreshedAccessToken = accessToken;
    }

    public static Session getActiveSession() {
        return _activeSession;
    }

    public static void setActiveSession(Session session) {
        _activeSession = session;
    }

    /** Loads a cached token that has not expired, which gives CREATED_TOKEN_LOADED. */
    public Session(Context context) {
        _context = context.getApplicationContext();
        SharedPreferences cache = tokenCache();
        _accessToken = cache.getString("token", null);
        _expires = cache.getLong("expires", 0);
        _state = (_accessToken != null && _expires > System.currentTimeMillis())
                ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle.getBundle(SAVE_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session._state = SessionState.valueOf(saved.getString("state"));
        // A login screen left open belonged to the old instance, so the restored one starts over.
        if (session._state == SessionState.OPENING) {
            session._state = SessionState.CREATED;
        }
        session._accessToken = saved.getString("token");
        session._expires = saved.getLong("expires");
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            Bundle saved = new Bundle();
            saved.putString("state", session._state.name());
            saved.putString("token", session._accessToken);
            saved.putLong("expires", session._expires);
            bundle.putBundle(SAVE_KEY, saved);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !_callbacks.contains(callback)) {
            _callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        _callbacks.remove(callback);
    }

    public SessionState getState() {
        return _state;
    }

    public boolean isOpened() {
        return _state.isOpened();
    }

    public String getAccessToken() {
        return _accessToken;
    }

    /**
     * A loaded token opens at once; otherwise the login screen is played on the main thread with
     * the token from setNextLoginAccessToken.
     */
    public void openForRead(OpenRequest request) {
        if (request != null) {
            addCallback(request._callback);
        }
        if (_state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
            return;
        }
        if (_state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
        }
        setState(SessionState.OPENING, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_state != SessionState.OPENING) {
                    return;
                }
                String token = _nextLoginAccessToken;
                _nextLoginAccessToken = null;
                if (token == null) {
                    setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in."));
                } else {
                    setToken(token);
                    setState(SessionState.OPENED, null);
                }
            }
        });
    }

    /** The played login screen is no activity, so there is no result to take. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        tokenCache().edit().clear().commit();
        switch (_state) {
            case CREATED:
            case OPENING:
                setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
                break;
            case CREATED_TOKEN_LOADED:
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                setState(SessionState.CLOSED, null);
                break;
            default:
                break;
        }
    }

    /** Called after a Request on this session, as the SDK extends tokens then. */
    void extendAccessTokenIfNeeded() {
        if (isOpened() && _nextRefreshedAccessToken != null) {
            setToken(_nextRefreshedAccessToken);
            _nextRefreshedAccessToken = null;
            setState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    private void setToken(String token) {
        _accessToken = token;
        _expires = System.currentTimeMillis() + TOKEN_LIFETIME;
        tokenCache().edit().putString("token", _accessToken).putLong("expires", _expires).commit();
    }

    private void setState(final SessionState state, final Exception exception) {
        Log.d(TAG, _state + " -> " + state);
        _state = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    private SharedPreferences tokenCache() {
        return _context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }
}
