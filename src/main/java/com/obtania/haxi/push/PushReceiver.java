package com.obtania.haxi.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obtania.haxi.BuildConstants;

/**
 * Receives a push (the c2dm RECEIVE intent, declared in the manifest) and offers it to the open
 * screens as the ordered broadcast NOTIFICATION_RECEIVED with the extras "statusnotificationid"
 * (int) and "reference" (String). A screen that takes the push sets result code 2; when none
 * does, StatusNotificationHandler shows it as a status notification.
 * <p>
 * Extras of the incoming push (GCM data, all strings):
 * <ul>
 * <li> "message": the text shown in the status notification </li>
 * <li> "statusnotificationid": the id, in decimal (see StatusNotificationHandler for the ids) </li>
 * <li> "reference": thread reference for 4, person pid for 5, the other user's pid for chat </li>
 * </ul>
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    public static final String ACTION_NOTIFICATION_RECEIVED = "com.obtania.haxi.actions.NOTIFICATION_RECEIVED";

    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_STATUS_NOTIFICATION_ID = "statusnotificationid";
    private static final String EXTRA_REFERENCE = "reference";

    /**
     * The result code a screen sets when it took the push.
     */
    private static final int RESULT_CODE_HANDLED = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onReceive: " + intent.getExtras());

        // GCM sends other kinds of messages too (e.g. "deleted messages"); only ours carry an id.
        if (!intent.hasExtra(EXTRA_STATUS_NOTIFICATION_ID)) {
            return;
        }
        final int id = Integer.parseInt(String.valueOf(intent.getExtras().get(EXTRA_STATUS_NOTIFICATION_ID)));
        final String reference = intent.getStringExtra(EXTRA_REFERENCE);
        final String message = intent.getStringExtra(EXTRA_MESSAGE);

        Intent broadcast = new Intent(ACTION_NOTIFICATION_RECEIVED);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra(EXTRA_STATUS_NOTIFICATION_ID, id);
        broadcast.putExtra(EXTRA_REFERENCE, reference);

        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean wasHandled = getResultCode() == RESULT_CODE_HANDLED;
                if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Push " + id + " handled by a screen: " + wasHandled);
                if (!wasHandled) {
                    new StatusNotificationHandler().showStatusNotification(context, id, reference, message);
                }
            }
        };
        context.sendOrderedBroadcast(broadcast, null, resultReceiver, null, Activity.RESULT_CANCELED, null, null);
    }
}
