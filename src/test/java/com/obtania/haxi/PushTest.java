/*
 * Runs the app under Robolectric and feeds it pushes shaped the way GCM broadcasts them. The tests
 * then check which open screen took each push, which push became a status notification and where
 * tapping it leads, and how unhandled counts per notification id are kept and cleared. push()
 * sends the broadcast and drains the main looper, so the checks after it see the app's reaction.
 * notifications() reads what the shadow NotificationManager recorded, and inboxIcon() searches the
 * view tree for the action bar's inbox icon. The last test checks ReferenceParser's thread
 * references on their own.
 */
package com.obtania.haxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;

import com.obtania.haxi.activities.AboutActivity;
import com.obtania.haxi.activities.ChatActivity;
import com.obtania.haxi.activities.CommentsActivity;
import com.obtania.haxi.activities.InboxActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.push.ReferenceParser;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push from the start: registration with login and logout, pushes taken by the open screen
 * or shown as status notifications that open the right screen; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void endProcess() {
        Phone.endProcess();
    }

    /** A push as GCM delivers it to the app (all extras are strings), handed on to the screens. */
    static void push(String text, int id, String reference) {
        // Every extra is a string, as GCM sends them, so the numeric id goes as its decimal text
        // (6 becomes "6").
        App.getInstance().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obtania.haxi")
                .putExtra("message", text).putExtra("statusnotificationid", String.valueOf(id)).putExtra("reference", reference));
        // The broadcast and the work it posts run only when the main looper is idled; without
        // this, assertions right after push would run before any receiver or screen had reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Notifications posted through the app's NotificationManager are recorded by its shadow and
     * can be looked up by id.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The inbox item's icon in MainActivity's action bar menu (it may sit in the overflow). */
    private static int inboxIcon(View view) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so callers can
        // compare it with R.drawable constants.
        if (view instanceof ActionMenuView) {
            return shadowOf(((ActionMenuView) view).getMenu().findItem(R.id.action_inbox).getIcon()).getCreatedFromResId();
        }
        // Depth-first search that returns the first non-zero icon found under this view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int icon = inboxIcon(((ViewGroup) view).getChildAt(i));
                if (icon != 0) return icon;
            }
        }
        // Resource ids are never 0, so 0 means no ActionMenuView was found in this subtree.
        return 0;
    }

    @Test
    public void pushFollowsTheLoginAndReachesTheRightScreen() throws Exception {
        final Phone phone = Phone.startLoggedIn("anna", "anna123");
        // Pushes are only meaningful once the server holds a registration for user u1, which login
        // sets up.
        phone.waitFor(() -> StandInServer.pushRegistrations().containsValue("u1"));

        // A chat push while that conversation shows reloads it; no notification.
        phone.launch(new Intent(App.getInstance(), ChatActivity.class).putExtra("pid", "u3"));
        // The list is captured before the push so its row count can be compared before and after.
        ListView list = phone.top().findViewById(android.R.id.list);
        phone.waitFor(() -> ChatTest.rows(list) == 3);
        // The message is in place before the push arrives, so the chat can grow from 3 rows to 4
        // when it reloads.
        ChatTest.message("key-ingrid", "u1", "Hello from the car");
        push("Ingrid Dahl: Hello from the car", 6, "u3");
        // Checked straight after push: the open chat took the push, so nothing was posted.
        assertTrue(notifications().getAllNotifications().isEmpty());
        phone.waitFor(() -> ChatTest.rows(list) == 4);
        phone.back();

        // The same push while no screen takes it becomes a status notification.
        shadowOf(phone.top()).clickMenuItem(R.id.action_about);
        // The About screen takes no pushes, so the same kind of push now goes to the status bar.
        phone.waitFor(AboutActivity.class);
        ChatTest.message("key-ingrid", "u1", "Where are you?");
        push("Ingrid Dahl: Where are you?", 6, "u3");
        // The notification is stored under the id carried in the push's statusnotificationid
        // extra.
        Notification notification = notifications().getNotification(6);
        assertEquals("Ingrid Dahl: Where are you?", shadowOf(notification).getContentText().toString());
        phone.back();
        MainActivity main = phone.waitFor(MainActivity.class);
        // Main has to finish laying out its action bar before its icon can be read.
        phone.idle();
        assertEquals(R.drawable.ic_action_inbox_unread, inboxIcon(main.getWindow().getDecorView()));

        // Sending the content intent does what tapping the notification does.
        notification.contentIntent.send();
        ChatActivity chat = phone.waitFor(ChatActivity.class);
        ListView chatList = chat.findViewById(android.R.id.list);
        // 5 rows are the earlier 4 plus "Where are you?"; the title is the sender's name.
        phone.waitFor(() -> ChatTest.rows(chatList) == 5 && "Ingrid Dahl".equals(chat.getTitle().toString()));
        assertTrue(Phone.texts(chatList).contains("Where are you?"));
        // Opening the conversation cancels its pending notification.
        assertNull(notifications().getNotification(6));
        phone.back();
        // With nothing unhandled left, the inbox icon is back to its read form.
        assertEquals(R.drawable.ic_action_inbox, inboxIcon(main.getWindow().getDecorView()));

        // A comment push opens its thread.
        push("Ingrid Dahl commented", 4, ReferenceParser.buildThreadReference("s1", true));
        notifications().getNotification(4).contentIntent.send();
        CommentsActivity comments = phone.waitFor(CommentsActivity.class);
        phone.waitFor(() -> Phone.texts(comments.getWindow().getDecorView()).contains("I can take you, 350 kr?"));
        phone.back();

        shadowOf(phone.top()).clickMenuItem(R.id.action_log_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out through the confirm dialog removes the push registration from the server.
        phone.waitFor(() -> StandInServer.pushRegistrations().isEmpty());
    }

    @Test
    public void onlyTheScreenShowingWhatThePushIsAboutTakesIt() throws Exception {
        Phone phone = Phone.startLoggedIn("anna", "anna123");
        shadowOf(phone.top()).clickMenuItem(R.id.action_inbox);
        ListView inbox = phone.waitFor(InboxActivity.class).findViewById(android.R.id.list);
        // One conversation is listed before any push arrives.
        phone.waitFor(() -> inbox.getChildCount() == 1);

        // The inbox takes chat pushes (and reloads), not comment pushes.
        ChatTest.message("key-lars", "u1", "Need a ride?");
        push("Lars Hansen: Need a ride?", 7, "u2");
        assertTrue(notifications().getAllNotifications().isEmpty());
        // A chat push from a new person, u2, adds a second row to the inbox.
        phone.waitFor(() -> inbox.getChildCount() == 2);
        push("Lars Hansen commented", 4, ReferenceParser.buildThreadReference("s1", true));
        // The comment push passed the inbox by and was posted, counted once under id 4.
        assertEquals(1, notifications().size());
        assertEquals(1, new StatusNotificationHandler().getNumUnhandledNotifications(App.getInstance(), 4));

        // A chat takes only pushes from the person it shows.
        ListView lars = phone.launch(new Intent(App.getInstance(), ChatActivity.class).putExtra("pid", "u2")).findViewById(android.R.id.list);
        phone.waitFor(() -> ChatTest.rows(lars) == 1);
        push("Ingrid Dahl: Hello", 6, "u3");
        assertEquals(1, new StatusNotificationHandler().getNumUnhandledNotifications(App.getInstance(), 6));
        assertEquals("Ingrid Dahl: Hello", shadowOf(notifications().getNotification(6)).getContentText().toString());
    }

    @Test
    public void unhandledPushesAreCountedPerIdUntilCancelled() {
        Context app = App.getInstance();
        // No screen is open here, so every push is posted and counted.
        push("Ingrid Dahl: Hi", 6, "u3");
        push("Ingrid Dahl: Are you there?", 6, "u3");
        push("Lars Hansen: Hello", 7, "u2");
        push("Kari commented", 4, "shoutout:s1");
        // A null reference is still sent; the extra then holds null.
        push("New shoutouts near you", 1, null);

        // A new handler (as after a restart) reads the same counts.
        StatusNotificationHandler handler = new StatusNotificationHandler();
        // Two pushes used id 6, so its count is 2.
        assertEquals(2, handler.getNumUnhandledNotifications(app, 6));
        // 3 is id 6's two pushes plus id 7's one; the comment push (id 4) and the id 1 push are
        // not counted as chat related.
        assertEquals(3, handler.getNumUnhandledChatRelatedNotifications(app));
        // The second push to id 6 replaced the first, so the newer text shows.
        assertEquals("Ingrid Dahl: Are you there?", shadowOf(notifications().getNotification(6)).getContentText().toString());
        assertFalse(StatusNotificationHandler.isChatRelatedNotificationId(5));
        assertTrue(StatusNotificationHandler.isChatRelatedNotificationId(6));

        // Clears ids 6 and 7 together, while id 4 keeps its count of 1.
        handler.cancelAllChatRelatedStatusNotifications(app);
        assertEquals(0, handler.getNumUnhandledChatRelatedNotifications(app));
        assertNull(notifications().getNotification(7));
        assertEquals(1, handler.getNumUnhandledNotifications(app, 4));

        handler.cancelStatusNotification(app, 4);
        assertEquals(0, handler.getNumUnhandledNotifications(app, 4));
        assertNull(notifications().getNotification(4));
        // A count set directly, with no notification behind it.
        handler.setNumUnhandledMessages(app, 8, 3);
        // Afterwards no notification of any id remains and the chat-related total is 0.
        handler.cancelAllStatusNotifications(app);
        assertEquals(0, handler.getNumUnhandledChatRelatedNotifications(app));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void threadReferencesRoundTrip() {
        // One reference is built for shoutout s1 and one, with false, for u2.
        String shoutout = ReferenceParser.buildThreadReference("s1", true);
        String driver = ReferenceParser.buildThreadReference("u2", false);
        assertTrue(ReferenceParser.isReferenceForShoutout(shoutout));
        assertFalse(ReferenceParser.isReferenceForShoutout(driver));
        // Parsing gives back the pid each reference was built from.
        assertEquals("s1", ReferenceParser.parsePidFromReference(shoutout));
        assertEquals("u2", ReferenceParser.parsePidFromReference(driver));
    }
}
