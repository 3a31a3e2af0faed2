package com.obtania.haxi.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.CommentsActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.PersonDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Status-bar notifications for pushes no open screen took, one per notification id, and a count
 * of unhandled notifications per id kept in the SharedPreferences file "StatusNotifications"
 * (so it survives a restart). Cancelling removes the notification and zeroes its count.
 * <p>
 * Ids: 1 new shoutouts near, 2 the nearby list (both open MainActivity), 4 a comment (reference =
 * thread reference, opens CommentsActivity), 5 a person (reference = pid, opens
 * PersonDetailActivity), 6 and up chat (reference = the other user's pid, opens ChatActivity).
 * The opened screen gets the extras "statusnotificationid" and "reference".
 */
public class StatusNotificationHandler {

    private static final String TAG = StatusNotificationHandler.class.getSimpleName();

    private static final String SETTINGS_NAME = "StatusNotifications";
    private static final String KEY_PREFIX_COUNT = "count"; // followed by the notification id
    private static final String CHANNEL_ID = "haxi";
    private static final int FIRST_CHAT_NOTIFICATION_ID = 6;

    public static boolean isChatRelatedNotificationId(int id) {
        return id >= FIRST_CHAT_NOTIFICATION_ID;
    }

    public int getNumUnhandledNotifications(Context context, int id) {
        return getSettings(context).getInt(KEY_PREFIX_COUNT + id, 0);
    }

    public int getNumUnhandledChatRelatedNotifications(Context context) {
        int num = 0;
        for (int id : getChatRelatedIdsWithCount(context)) {
            num += getNumUnhandledNotifications(context, id);
        }
        return num;
    }

    public void setNumUnhandledMessages(Context context, int id, int num) {
        getSettings(context).edit().putInt(KEY_PREFIX_COUNT + id, num).commit();
    }

    public void cancelStatusNotification(Context context, int id) {
        getNotificationManager(context).cancel(id);
        getSettings(context).edit().remove(KEY_PREFIX_COUNT + id).commit();
    }

    public void cancelAllStatusNotifications(Context context) {
        getNotificationManager(context).cancelAll();
        getSettings(context).edit().clear().commit();
    }

    public void cancelAllChatRelatedStatusNotifications(Context context) {
        for (int id : getChatRelatedIdsWithCount(context)) {
            cancelStatusNotification(context, id);
        }
    }

    /**
     * Counts one more unhandled notification for the id and shows (or updates) its status-bar
     * notification with the push's text. Tapping it opens the screen for the id.
     */
    public void showStatusNotification(Context context, int id, String reference, String message) {
        int num = getNumUnhandledNotifications(context, id) + 1;
        setNumUnhandledMessages(context, id, num);
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "showStatusNotification: id = " + id + ", num = " + num + ", reference = " + reference);

        NotificationManager manager = getNotificationManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Haxi", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, getScreen(id));
        intent.putExtra("statusnotificationid", id);
        intent.putExtra("reference", reference);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The id as request code keeps one pending intent per notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_inbox)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setNumber(num)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }

    private static Class<?> getScreen(int id) {
        if (isChatRelatedNotificationId(id)) {
            return ChatActivity.class;
        }
        switch (id) {
            case 4: return CommentsActivity.class;
            case 5: return PersonDetailActivity.class;
            default: return MainActivity.class;
        }
    }

    /**
     * Every shown notification has a count, so the counted ids cover the shown ones.
     */
    private static List<Integer> getChatRelatedIdsWithCount(Context context) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String key : getSettings(context).getAll().keySet()) {
            int id = Integer.parseInt(key.substring(KEY_PREFIX_COUNT.length()));
            if (isChatRelatedNotificationId(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
