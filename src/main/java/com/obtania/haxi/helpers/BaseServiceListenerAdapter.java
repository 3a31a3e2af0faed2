/*
 * Base for service listeners owned by an activity or a fragment, giving subclasses reactions to
 * service errors: rate-limited network toasts, logout with a broadcast, and alert or subscription
 * dialogs. Owners must forward onStart and onStop, since a dialog requested while stopped waits as
 * one pending message until the next onStart. Each constructor sets only one owner, and the
 * context and fragment manager are taken from it.
 */
package com.obtania.haxi.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.obtania.haxi.App;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.AlertDialogFragment;
import com.obtania.haxi.activities.AlertSubscriptionFragment;

import java.util.Date;

public abstract class BaseServiceListenerAdapter {
    private static final String TAG = BaseServiceListenerAdapter.class.getSimpleName();

    /**
     * Action of the broadcast sent by handleInvalidAuthentication, so receivers can react to the
     * session ending.
     */
    public static String ACTION_INVALID_AUTHENTICATION =
            "com.obtania.haxi.actions.INVALID_AUTHENTICATION";

    private static final long NETWORK_ERROR_NOTIFICATION_RATE_LIMIT = 3000;
    /**
     * Static, so the 3000 ms window is shared by every adapter instance; it stays null until the
     * first toast.
     */
    private static Date c_lastNotifiedNetworkErrorAt;

    private FragmentActivity _activity;
    private Fragment _fragment;
    protected Resources _res;

    protected boolean _isStopped;
    /**
     * Holds only the latest message; a later alert while stopped replaces an earlier one.
     */
    private String _messageAlertOnStart;

    public BaseServiceListenerAdapter(FragmentActivity activity) {
        _res = activity.getResources();
        _activity = activity;
    }

    public BaseServiceListenerAdapter(Fragment fragment) {
        _res = fragment.getResources();
        _fragment = fragment;
    }

    public void onStart() {
        _isStopped = false;

        if (_messageAlertOnStart != null) {
            alert(_messageAlertOnStart);
        }
    }

    public void onStop() {
        _isStopped = true;
    }

    protected void alertNetworkError() {
        if (BuildConstants.IS_LOG_ENABLED) {
            Log.d(TAG, "alertNetworkError");
        }
        boolean wasRateLimited = false;
        if (c_lastNotifiedNetworkErrorAt != null) {
            Date now = new Date();
            // For example, an error 1200 ms after the last toast is suppressed, and suppressed
            // errors do not extend the window.
            wasRateLimited = now.getTime() - c_lastNotifiedNetworkErrorAt.getTime() < NETWORK_ERROR_NOTIFICATION_RATE_LIMIT;
        }

        if (!wasRateLimited) {
            c_lastNotifiedNetworkErrorAt = new Date();
            Context context = getContext();
            if (context != null) {
                String message = _res.getString(R.string.generic_error_network);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (BuildConstants.IS_LOG_ENABLED) {
                Log.d(TAG, "Was rate limited = " + wasRateLimited);
            }
        }
    }

    protected void handleInvalidAuthentication() {
        PersistentStorage ps = PersistentStorage.getInstance();
        if (ps.hasSession()) {
            // only show the user we are now logged out if it wasn't already known
            String message = _res.getString(R.string.generic_error_logged_out);
            alert(message);
        }

        // Runs whether or not a session existed, and before the broadcast goes out.
        App.getInstance().didLogout();

        // trigger BroadcastReceiver
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_INVALID_AUTHENTICATION);
        Context context = getContext();
        if (context != null) {
            context.sendBroadcast(broadcastIntent);
        }
    }

    private Context getContext() {
        // The fragment's activity can be null when the fragment is detached, so callers check for
        // null.
        return _activity != null ? _activity : _fragment.getActivity();
    }

    protected void alert(String message) {
        // While stopped, the message is stored, and onStart shows it through this method again.
        if (_isStopped) {
            _messageAlertOnStart = message;
        }
        else {
            // Clears the pending message so that onStart does not show it a second time.
            _messageAlertOnStart = null;
            FragmentManager manager = _activity != null ?
                    _activity.getSupportFragmentManager() :
                    _fragment.getFragmentManager();
            AlertDialogFragment
                .newInstance(message)
                .show(manager, "alert");
        }
    }

    protected void handleNeedSubscription(String message) {
        // Defers like alert, but onStart replays the message through alert, so a deferred
        // subscription prompt reappears as a plain alert.
        if (_isStopped) {
            _messageAlertOnStart = message;
        } else {
            _messageAlertOnStart = null;
            FragmentManager manager = _activity != null ?
                    _activity.getSupportFragmentManager() :
                    _fragment.getFragmentManager();
            PersistentStorage persistentStorage = PersistentStorage.getInstance();
            String authKey = persistentStorage.getAuthKey();
            AlertSubscriptionFragment.newInstance(message, authKey).show(manager, "alert");
        }
    }
}
