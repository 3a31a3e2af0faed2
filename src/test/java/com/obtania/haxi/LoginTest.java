/*
 * Drives the app from a fresh start through its real screens against StandInServer to check
 * password and Facebook login, voluntary and forced logout, and how failures reach the user. Each
 * test starts at the main screen with startAtMain, and alerts are read through the dialog fragment
 * tagged "alert". Shared state is observed through PersistentStorage, the server's push
 * registrations, the notification manager and the started and stopped services. The server is
 * stopped and started again inside try/finally wherever a network failure is needed.
 * Phone.endProcess runs after every test so that no test sees another's process.
 */
package com.obtania.haxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.facebook.Session;
import com.obtania.haxi.activities.InboxActivity;
import com.obtania.haxi.activities.LoginActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.activities.WelcomeNewUserActivity;
import com.obtania.haxi.api.Error;
import com.obtania.haxi.api.ServiceListener;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in with a password or Facebook, log out and the forced logout, and the
 * errors shown to the user, from the start through the real screens and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @After
    public void endProcess() {
        // Runs after each test, including failed ones, so persisted login state and activities do
        // not leak into the next test.
        Phone.endProcess();
    }

    private static Phone startAtMain() {
        Phone phone = Phone.start();
        // A new install shows the welcome screen first; skipping it is the only way to reach
        // MainActivity here.
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        phone.waitFor(MainActivity.class);
        return phone;
    }

    private static LoginActivity openLogin(Phone phone) {
        // Clicks the menu item through the shadow, so the menu does not need to be opened on
        // screen first.
        shadowOf(phone.top(MainActivity.class)).clickMenuItem(R.id.action_log_in);
        return phone.waitFor(LoginActivity.class);
    }

    private static void type(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.text_username)).setText(username);
        ((EditText) activity.findViewById(R.id.text_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    /** The dialog of the AlertDialogFragment shown on the activity, or null. */
    private static AlertDialog alertDialog(Activity activity) {
        // Returns null when no fragment with this tag has been added yet.
        DialogFragment fragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("alert");
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        // A dismissed or hidden dialog counts as no alert, so callers can poll for this turning
        // non-null.
        return dialog == null || !dialog.isShowing() ? null : (AlertDialog) dialog;
    }

    /** The message of the AlertDialogFragment shown on the activity, or null. */
    private static String alert(Activity activity) {
        AlertDialog dialog = alertDialog(activity);
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Whether the menu item would show, as the activity builds its menu now. */
    private static boolean shows(Activity activity, int itemId) {
        // Builds a fresh menu each time, so visibility reflects the login state now rather than a
        // menu built when the activity started.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(itemId).isVisible();
    }

    /** The action bar (and screen) texts of the activity, as drawn now. */
    private static List<String> texts(Activity activity) {
        return Phone.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void passwordLogin() throws Exception {
        Phone phone = startAtMain();
        // Before any login the main screen offers "Log in"; later steps wait for this text to go.
        assertTrue(texts(phone.top()).contains("Log in"));
        LoginActivity login = openLogin(phone);

        // Empty fields do nothing; a wrong password shows the server's message (once).
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Both fields empty, then the password empty, must not reach the server or open a dialog;
        // only the third try sends a request.
        type(login, "", "");
        type(login, "anna", "");
        type(login, "anna", "wrong");
        phone.waitFor(() -> alert(login) != null);
        // Gives a duplicate alert, if one were going to appear, 300 ms to show before the count is
        // checked.
        pause(phone, 300);
        assertEquals("Wrong username or password.", alert(login));
        // Exactly one new dialog across the three taps: the wrong-password alert, shown once.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        System.out.println(phone.screenshot("login") + " " + Phone.screenshot("login-alert-wrong-password", alertDialog(login).getWindow().getDecorView()));

        type(login, "anna", "anna123");
        // The correct password closes LoginActivity and returns to the main screen.
        MainActivity main = phone.waitFor(MainActivity.class);
        PersistentStorage storage = PersistentStorage.getInstance();
        String key = storage.getAuthKey();
        assertEquals("u1", storage.getPerson().pid);
        assertFalse(storage.hasLoggedInUsingFacebook());
        // Logging in registers the device for push under the user's pid; the map's values are
        // pids.
        phone.waitFor(() -> StandInServer.pushRegistrations().containsValue("u1"));
        phone.waitFor(() -> !texts(main).contains("Log in"));
        assertTrue(shows(main, R.id.action_log_out) && shows(main, R.id.action_inbox));

        // The key is kept obscured, and the next start is still logged in.
        String stored = App.getInstance().getSharedPreferences("SecureSettings", Context.MODE_PRIVATE).getAll().toString();
        // The preferences dump is passed as the failure message, so a failure shows what was
        // stored.
        assertFalse(stored, stored.contains(key));
        // restart returns a new Phone, so the local variable is replaced; the old one refers to
        // the ended process.
        phone = phone.restart();
        MainActivity restarted = phone.top(MainActivity.class);
        // The same auth key is read back after the restart.
        assertEquals(key, PersistentStorage.getInstance().getAuthKey());
        phone.waitFor(() -> !texts(restarted).contains("Log in"));
    }

    @Test
    public void facebookLogin() throws Exception {
        Phone phone = startAtMain();
        LoginActivity login = openLogin(phone);

        // A cancelled sign-in shows nothing.
        login.findViewById(R.id.button_login_facebook).performClick();
        // The condition holds at once; this only lets waitFor run pending work before the checks.
        // No next login token has been set, so the sign-in ends without one.
        phone.waitFor(() -> true);
        assertNull(alert(login));
        assertFalse(PersistentStorage.getInstance().hasSession());

        // Someone new to Haxi gets an account and the welcome screen.
        Session.setNextLoginAccessToken("fb-token-new");
        login.findViewById(R.id.button_login_facebook).performClick();
        // A Facebook token the server does not know yet creates an account and routes to
        // WelcomeNewUserActivity instead of MainActivity.
        phone.waitFor(WelcomeNewUserActivity.class);
        System.out.println(phone.screenshot("login-welcome-new-user"));
        phone.top().findViewById(R.id.button_skip).performClick();
        MainActivity main = phone.waitFor(MainActivity.class);
        assertTrue(PersistentStorage.getInstance().hasLoggedInUsingFacebook());
        phone.waitFor(() -> !texts(main).contains("Log in"));
    }

    @Test
    public void facebookSessionUpkeep() throws Exception {
        Phone phone = startAtMain();
        LoginActivity login = openLogin(phone);
        Session.setNextLoginAccessToken("fb-token-lars");
        // A renewed token reaches the server through connectFacebook.
        Session.setNextRefreshedAccessToken("fb-token-lars-renewed");
        login.findViewById(R.id.button_login_facebook).performClick();
        MainActivity main = phone.waitFor(MainActivity.class);
        assertEquals("u2", PersistentStorage.getInstance().getPerson().pid);
        // Polls because the renewal arrives after MainActivity is already shown.
        phone.waitFor(() -> "fb-token-lars-renewed".equals(Session.getActiveSession().getAccessToken()));

        // Facebook closes the session: the Facebook user is logged out.
        Session.getActiveSession().closeAndClearTokenInformation();
        phone.waitFor(() -> alert(main) != null);
        assertEquals("You have been logged out. Please log in again.", alert(main));
        // Closing the Facebook session clears the app's own session as well, not only the Facebook
        // one.
        assertFalse(PersistentStorage.getInstance().hasSession());

        // The server knows lars by the renewed token now.
        phone.idle();
        login = openLogin(phone);
        // Logging in with the renewed token gives the same pid, u2, which shows that the server
        // stored the renewed token for this account.
        Session.setNextLoginAccessToken("fb-token-lars-renewed");
        login.findViewById(R.id.button_login_facebook).performClick();
        phone.waitFor(MainActivity.class);
        assertEquals("u2", PersistentStorage.getInstance().getPerson().pid);
    }

    @Test
    public void logOut() throws Exception {
        Phone phone = startAtMain();
        // logIn returns the main screen shown after a successful login.
        MainActivity main = phone.logIn("lars", "lars123");
        phone.waitFor(() -> StandInServer.pushRegistrations().containsValue("u2"));
        // Logout is later expected to stop PositionLogger, so this waits until the login has
        // started it.
        phone.waitFor(() -> positionLoggerStarted());
        // A chat push no screen takes becomes a status notification.
        App.getInstance().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.obtania.haxi")
                .putExtra("message", "Hi").putExtra("statusnotificationid", "6").putExtra("reference", "u5"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // No chat screen is open, so the push message becomes exactly one status notification.
        phone.waitFor(() -> shadowOf(notifications).size() == 1);

        shadowOf(main).clickMenuItem(R.id.action_log_out);
        // The log-out item asks for confirmation first; nothing is cleared until the positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Lets the dialog lay out before its screenshot is taken.
        phone.idle();
        System.out.println(Phone.screenshot("login-confirm-log-out", confirm.getWindow().getDecorView()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out removes the device's push registration on the server.
        phone.waitFor(() -> StandInServer.pushRegistrations().isEmpty());
        PersistentStorage storage = PersistentStorage.getInstance();
        assertNull(storage.getAuthKey());
        assertNull(storage.getPerson());
        // The notification posted while logged in is cleared on logout.
        assertEquals(0, shadowOf(notifications).size());
        // getNextStoppedService consumes the entry, so this checks the first service stopped since
        // the test began.
        assertEquals(PositionLogger.class.getName(), shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
        phone.waitFor(() -> texts(main).contains("Log in"));
        // A logout the user asked for shows no "logged out" alert, unlike the forced cases.
        assertNull(alert(main));
    }

    private static boolean positionLoggerStarted() {
        // peek does not consume the intent, so repeated polling from waitFor sees the same one.
        Intent started = shadowOf(App.getInstance()).peekNextStartedService();
        return started != null && started.getComponent().getClassName().equals(PositionLogger.class.getName());
    }

    @Test
    public void forcedLogout() throws Exception {
        // v2: the server answers 401 to a key it no longer knows.
        Phone phone = startAtMain();
        MainActivity main = phone.logIn("anna", "anna123");
        // The server forgets every key while the app still holds anna's, so the next v2 request is
        // refused.
        StandInServer.reset();
        // Locally the user is still logged in until a request fails.
        assertFalse(texts(main).contains("Log in"));
        // Opening the inbox makes the v2 request that gets the 401.
        shadowOf(main).clickMenuItem(R.id.action_inbox);
        InboxActivity inbox = phone.waitFor(InboxActivity.class);
        phone.waitFor(() -> alert(inbox) != null);
        assertEquals("You have been logged out. Please log in again.", alert(inbox));
        System.out.println(Phone.screenshot("login-alert-logged-out", alertDialog(inbox).getWindow().getDecorView()));
        assertFalse(PersistentStorage.getInstance().hasSession());
        // The forced logout also updates the main screen behind the inbox.
        phone.waitFor(() -> texts(main).contains("Log in"));

        // v1: 30102 when the app starts again with a key the server does not know.
        phone.back();
        // Logging in again gives a key that the next reset makes unknown too.
        phone.logIn("kari", "kari123");
        StandInServer.reset();
        // The restart's first request uses the v1 API, which reports the unknown key as code 30102
        // instead of an HTTP status.
        phone = phone.restart();
        MainActivity again = phone.top(MainActivity.class);
        phone.waitFor(() -> alert(again) != null);
        assertEquals("You have been logged out. Please log in again.", alert(again));
        assertFalse(PersistentStorage.getInstance().hasSession());
    }

    @Test
    public void networkToast() throws Exception {
        Phone phone = startAtMain();
        LoginActivity login = openLogin(phone);
        // Stopped inside try/finally so the server is running again for the final login even if an
        // assertion fails.
        StandInServer.stop();
        try {
            type(login, "anna", "anna123");
            phone.waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast());
            // A second failure within 3 s shows no second toast.
            type(login, "anna", "anna123");
            // 500 ms lies well inside the 3 s window, so the count must still be 1.
            pause(phone, 500);
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            StandInServer.start();
        }
        // With the server back the same credentials succeed.
        type(login, "anna", "anna123");
        phone.waitFor(MainActivity.class);
    }

    /** The v2 errors by HTTP status and code, shown through ServiceV2ListenerAdapter on a screen. */
    @Test
    public void v2ErrorRouting() throws Exception {
        Phone phone = startAtMain();
        MainActivity main = phone.top(MainActivity.class);
        // Errors from this service go to the adapter, which shows them as alerts on main.
        com.obtania.haxi.api.v2.Service api = new com.obtania.haxi.api.v2.Service(new ServiceV2ListenerAdapter(main));
        // s2 is not anna's shoutout, so the server refuses the delete with its own message.
        api.deleteShoutout("key-anna", "s2", (ok, data) -> { });
        phone.waitFor(() -> alert(main) != null);
        assertEquals("You can only delete your own shoutouts.", alert(main));
        System.out.println(Phone.screenshot("login-alert-v2", alertDialog(main).getWindow().getDecorView()));
        // The previous alert must be gone, or the next waitFor would pass at once on the old
        // dialog.
        dismiss(main);
        api.testClientError((ok, data) -> { });
        phone.waitFor(() -> alert(main) != null);
        // Client and server errors share one prefix, followed by the server's text.
        assertEquals("The server reported an error. Test of a client error", alert(main));
        dismiss(main);
        api.testServerError((ok, data) -> { });
        phone.waitFor(() -> alert(main) != null);
        assertEquals("The server reported an error. Test of a server error", alert(main));
    }

    /** Lets the looper and the network run for a while. */
    private static void pause(Phone phone, long millis) {
        // The deadline is wall-clock time, so the looper keeps running until it passes.
        long end = System.currentTimeMillis() + millis;
        phone.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Precondition: an "alert" fragment is present; otherwise the cast and dismiss fail on null.
     */
    private static void dismiss(Activity activity) {
        ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
    }

    /** A network failure is "new" only for the first one since the last readable reply. */
    @Test
    public void networkErrorNewFlag() throws Exception {
        Phone phone = startAtMain();
        // Records each callback in order: the flag for a network failure, null for a readable
        // error reply.
        final List<Boolean> isNew = new ArrayList<>();
        ServiceListener listener = new ServiceListener() {
            public void onNetworkFailed(boolean n) { isNew.add(n); }
            public void onRequestFailed(Error error) { isNew.add(null); }
            public void onAlert(String alert) { }
        };
        // Both requests in the loop fail at the network level.
        StandInServer.stop();
        try {
            for (int i = 0; i < 2; i++) {
                // A final copy of the count for the lambda, which cannot capture the changing loop
                // variable.
                final int n = i + 1;
                // A new Service per request; the second failure still reports false, so the "new"
                // state is shared across instances.
                new com.obtania.haxi.api.Service(listener).getLanguages(result -> false);
                phone.waitFor(() -> isNew.size() == n);
            }
        } finally {
            StandInServer.start();
        }
        // A wrong password is a readable reply, recorded as null, and it resets the flag.
        new com.obtania.haxi.api.Service(listener).login("anna", "wrong", result -> false);
        phone.waitFor(() -> isNew.size() == 3);
        StandInServer.stop();
        try {
            // The first network failure after that reply counts as new again.
            new com.obtania.haxi.api.Service(listener).getLanguages(result -> false);
            phone.waitFor(() -> isNew.size() == 4);
        } finally {
            StandInServer.start();
        }
        // Traced: first failure true, second false, readable error null, next failure true.
        assertEquals("[true, false, null, true]", isNew.toString());
    }
}
