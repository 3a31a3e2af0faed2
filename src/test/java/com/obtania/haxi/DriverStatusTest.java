/*
 * Tests the driver side in Robolectric against a local server: the set-status screen with its
 * hours wheel and message counter, the PositionLogger service that reports position fixes, the
 * profile ad shared through a FileProvider, and the notice for a lapsed subscription. Most tests
 * log in through Phone and open SetDriverStatusActivity from MainActivity's menu, as openStatus
 * does. They check results on screen and through the server's v1 calls, as another user would see
 * them. Service starts and stops come from the application's shadow, whose getNext queues are used
 * up as they are read, so helpers drain what earlier steps recorded. Expected end times are now
 * plus the chosen hours, rounded up to the quarter hour and formatted in the default locale's
 * short time style.
 */
package com.obtania.haxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.ProfileAdActivity;
import com.obtania.haxi.activities.SetDriverStatusActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.api.entities.Person;

import antistatic.spinnerwheel.WheelHorizontalView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A driver's status, position logging, the profile ad and the subscription
 * notice against the stand-in server. Screens go to target/status-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverStatusTest {
    /**
     * One hour in milliseconds. The long literal keeps products such as 40 * HOUR from overflowing
     * int.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * Fifteen minutes, 900000 ms, the step that end times are rounded up to.
     */
    private static final long QUARTER = 15 * 60 * 1000L;

    @After
    public void endProcess() {
        Phone.endProcess();
    }

    // ----- set status -----

    @Test
    public void driverSetsStatusShowsToOthersThenGoesAway() throws Exception {
        final Phone phone = Phone.startLoggedIn("lars", "lars123");
        // This user logs in as an available driver, so the active icon shows from the start.
        assertEquals(R.drawable.ic_action_active, statusIcon(phone));
        SetDriverStatusActivity status = openStatus(phone);

        // The data's 10.5 hours (30 minutes ago to 10 hours ahead) show as 11, the end time as stored.
        assertTrue(((Switch) status.findViewById(R.id.switch_is_available)).isChecked());
        assertEquals(10, wheel(status).getCurrentItem());
        // The label is made from the stored end time itself, not from now plus the wheel's hours.
        assertEquals(until(PersistentStorage.getInstance().getPerson().timeAvailableTo.getTime()), text(status, R.id.text_available_to));
        // Selects 12 hours. Both candidate end times are kept for the check after saving.
        long[] ends = tapRightOfMiddle(status, 12);

        // 160 characters may be saved; at 161 the counter turns red and save is off.
        EditText message = (EditText) status.findViewById(R.id.edit_status_message);
        // A char array of 160 NULs with each replaced by 'x' gives exactly 160 characters.
        message.setText(new String(new char[160]).replace('\0', 'x'));
        assertTrue(status.findViewById(R.id.button_save).isEnabled());
        message.append("x");
        // The counter shows the current length over the limit, even past it.
        assertEquals("161/160", text(status, R.id.text_num_characters));
        assertEquals(status.getResources().getColor(R.color.Red), ((TextView) status.findViewById(R.id.text_num_characters)).getCurrentTextColor());
        assertFalse(status.findViewById(R.id.button_save).isEnabled());
        message.setText("Airport run at six");
        assertEquals("18/160", text(status, R.id.text_num_characters));
        assertTrue(status.findViewById(R.id.button_save).isEnabled());
        show(status.getWindow().getDecorView(), "set");

        status.findViewById(R.id.button_save).performClick();
        phone.waitFor(ProfileAdActivity.class).findViewById(R.id.button_skip).performClick();
        final MainActivity main = phone.waitFor(MainActivity.class);
        Person me = PersistentStorage.getInstance().getPerson();
        assertEquals("Airport run at six", me.availabilityStatusMessage);
        // Either candidate is accepted, since the clock may cross a quarter-hour boundary between
        // the two computations around the tap.
        assertTrue(me.timeAvailableTo.getTime() == ends[0] || me.timeAvailableTo.getTime() == ends[1]);
        assertEquals(R.drawable.ic_action_active, statusIcon(phone));
        // The logger's stop time is the saved end time, so it stops when availability ends.
        assertEquals(me.timeAvailableTo.getTime(), lastStartedLogger().getLongExtra(PositionLogger.ARG_STOP_AT, 0));
        // Read through another user's nearby search, so this checks what the server shows to
        // others, not local state.
        assertEquals("Airport run at six", nearbyDriverOfAnna("u2").get("AvailabilityStatusMessage").getAsString());

        // Going away: no ad, the logger stops, the icon follows and others no longer see the driver.
        status = openStatus(phone);
        ((Switch) status.findViewById(R.id.switch_is_available)).setChecked(false);
        // Switching off hides the duration and message details.
        assertEquals(View.GONE, status.findViewById(R.id.view_details).getVisibility());
        status.findViewById(R.id.button_save).performClick();
        // Going away shows no ad: the same MainActivity instance comes back on top.
        phone.waitFor(() -> phone.top() == main);
        assertFalse(PersistentStorage.getInstance().getPerson().isAvailableNow);
        assertEquals(R.drawable.ic_action_setstatus, statusIcon(phone));
        assertTrue(loggerStopped());
        assertNull(nearbyDriverOfAnna("u2"));

        // With no end time on the server, the wheel shows the last duration saved.
        assertEquals(11, wheel(openStatus(phone)).getCurrentItem());
    }

    @Test
    public void wheelTakesServerHoursWithinOneTo36AndGoesRound() throws Exception {
        Phone phone = Phone.start();
        // Set on another phone: 40 hours from now.
        Phone.v1("setdriveravailability", "authkey", "key-lars", "isavailable", "true",
                "availableto", Instant.ofEpochMilli(System.currentTimeMillis() + 40 * HOUR).toString());
        SetDriverStatusActivity status = openStatus(logIn(phone, "lars", "lars123"));
        // 40 hours is capped at 36, which is item 35.
        assertEquals(35, wheel(status).getCurrentItem());
        // Tapping right of the last item goes round to 1 hour, and the expected end is now plus
        // one hour.
        tapRightOfMiddle(status, 1);
    }

    // ----- position logging -----

    @Test
    public void loggerSendsFixesWhileAvailableAndStopsOnLogout() throws Exception {
        Phone phone = Phone.startLoggedIn("lars", "lars123");
        // Logged in as an available driver, MainActivity starts the logger up to the server's end time.
        Intent started = lastStartedLogger();
        assertEquals(PersistentStorage.getInstance().getPerson().timeAvailableTo.getTime(), started.getLongExtra(PositionLogger.ARG_STOP_AT, 0));

        // The last known fix gives the logger a position to send at once, before any new fix.
        ShadowLocationManager location = allowLocation(fix(59.95, 10.70));
        // Robolectric only records startService calls, so the service is built here from the
        // recorded intent and started by hand.
        ServiceController<PositionLogger> logger = Robolectric.buildService(PositionLogger.class, started).create().startCommand(0, 1);
        assertTrue(PositionLogger.isRunning());
        // Compared exactly, so the server must give back the latitude just as it was sent.
        phone.waitFor(() -> serverPosition() == 59.95);
        location.simulateLocation(fix(59.90, 10.76));
        phone.waitFor(() -> serverPosition() == 59.90);

        shadowOf(phone.top()).clickMenuItem(R.id.action_log_out);
        // Confirms the logout dialog, which is what stops the logger.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertTrue(loggerStopped());
        // Destroying the service is what clears isRunning. The stop request alone is only
        // recorded.
        logger.destroy();
        assertFalse(PositionLogger.isRunning());
    }

    @Test
    public void loggerStopsAtEndTimeOnInvalidKeyAndWithoutProviders() throws Exception {
        Phone phone = Phone.startLoggedIn("lars", "lars123");
        Intent started = lastStartedLogger();
        // The current server position, to prove later that nothing new was sent.
        double before = serverPosition();

        // A fix after the end time is not sent.
        ShadowLocationManager location = allowLocation(null);
        // A stop time one second in the past. With no last known fix, the simulated fix is the
        // only one it could send.
        Intent ended = new Intent(started).putExtra(PositionLogger.ARG_STOP_AT, System.currentTimeMillis() - 1000);
        ServiceController<PositionLogger> past = Robolectric.buildService(PositionLogger.class, ended).create().startCommand(0, 1);
        location.simulateLocation(fix(59.95, 10.70));
        phone.idle();
        assertTrue(shadowOf(past.get()).isStoppedBySelf());
        past.destroy();

        // The server no longer knows the key (30102): its answer to the last known fix stops it.
        PersistentStorage.getInstance().setAuthKey("key-revoked");
        PositionLogger revoked = Robolectric.buildService(PositionLogger.class, started).create().startCommand(0, 1).get();
        phone.waitFor(() -> shadowOf(revoked).isStoppedBySelf());
        assertEquals(before, serverPosition(), 0);

        // No enabled provider: it stops at once.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            location.setProviderEnabled(provider, false);
        }
        assertTrue(shadowOf(Robolectric.buildService(PositionLogger.class, started).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void mainActivityStopsLoggerWhenServerSaysAway() throws Exception {
        Phone phone = Phone.startLoggedIn("lars", "lars123");
        // The logger is running before the server is told the driver is away.
        Robolectric.buildService(PositionLogger.class, lastStartedLogger()).create().startCommand(0, 1);
        // Set away on another phone; opening the app again brings the logger in line with the server.
        Phone.v1("setdriveravailability", "authkey", "key-lars", "isavailable", "false");
        // Relaunching MainActivity makes it read the server's state and stop the logger.
        phone.launch(new Intent(App.getInstance(), MainActivity.class));
        phone.waitFor(() -> loggerStopped());
        assertEquals(R.drawable.ic_action_setstatus, statusIcon(phone));
    }

    // ----- profile ad -----

    @Test
    public void profileAdLoadsAndSharesThroughFileProvider() throws Exception {
        Phone phone = Phone.startLoggedIn("lars", "lars123");
        // The phone has an app that takes shared pictures.
        ComponentName messages = new ComponentName("org.example.messages", "org.example.messages.ShareActivity");
        ShadowPackageManager packages = shadowOf(App.getInstance().getPackageManager());
        packages.addActivityIfNotPresent(messages);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(messages, filter);

        // Saving with the switch on and the default hours leads to the ad screen.
        openStatus(phone).findViewById(R.id.button_save).performClick();
        final ProfileAdActivity ad = phone.waitFor(ProfileAdActivity.class);
        // Picasso hands the image over after a short delay: let the phone's clock run.
        phone.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ad.findViewById(R.id.button_share).isEnabled();
        });
        show(ad.getWindow().getDecorView(), "ad");

        // Drains earlier starts, so the next recorded start is the one made by share.
        clearStartedActivities(ad);
        ad.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is built from the FileProvider authority and the cached file's path under
        // profile_ad_images.
        assertEquals("content://com.obtania.haxi.profilead.fileprovider/profile_ad_images/profile.png", uri.toString());
        assertEquals("image/png", send.getType());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] png = Files.readAllBytes(new File(ad.getCacheDir(), "profile_ad_images/profile.png").toPath());
        // The ad image written to the cache is 600 pixels wide.
        assertEquals(600, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        // After sharing, the app goes on to MainActivity.
        phone.waitFor(MainActivity.class);
    }

    // ----- subscription notice -----

    @Test
    public void lapsedSubscriptionShowsNoticeAndKeepsDriverAway() throws Exception {
        // This account's subscription has lapsed, so saving as available brings the notice.
        Phone phone = Phone.startLoggedIn("ola", "ola123");
        final SetDriverStatusActivity status = openStatus(phone);
        // Never saved: the wheel starts at 8 hours.
        assertEquals(7, wheel(status).getCurrentItem());
        ((Switch) status.findViewById(R.id.switch_is_available)).setChecked(true);
        AlertDialog dialog = saveForAlert(phone, status);
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains(
                "Your Haxi subscription has run out. Renew it to be shown as available to passengers."));
        show(dialog.getWindow().getDecorView(), "subscription");

        clearStartedActivities(status);
        // The positive button opens the subscription page in a browser, with the auth key in the
        // fragment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        Intent web = shadowOf(status).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:8089/subscription#" + PersistentStorage.getInstance().getAuthKey(), web.getDataString());

        // Still on the status screen, free to try again; nothing made the driver available.
        assertTrue(phone.top() == status && status.findViewById(R.id.button_save).isEnabled());
        assertFalse(PersistentStorage.getInstance().getPerson().isAvailableNow);
        // No service start was requested, so no position logging began.
        assertNull(shadowOf(App.getInstance()).peekNextStartedService());
        assertNull(nearbyDriverOfAnna("u4"));

        dialog = saveForAlert(phone, status);
        // The neutral button only closes the notice and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(status).getNextStartedActivity());
    }

    // ----- Steps -----

    /** Skips the welcome screen and logs in through LoginActivity. */
    private static Phone logIn(final Phone phone, String username, String password) {
        // From a fresh start: skip the welcome screen, wait for MainActivity, then log in through
        // Phone.
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        phone.waitFor(MainActivity.class);
        phone.logIn(username, password);
        return phone;
    }

    private static SetDriverStatusActivity openStatus(Phone phone) {
        // The set-status item is clicked on the MainActivity on top, so callers must have
        // MainActivity showing.
        shadowOf(phone.top(MainActivity.class)).clickMenuItem(R.id.action_set_status);
        return phone.waitFor(SetDriverStatusActivity.class);
    }

    private static WheelHorizontalView wheel(Activity activity) {
        return (WheelHorizontalView) activity.findViewById(R.id.wheel_hours);
    }

    /** Taps the wheel's item right of the middle; "until" is now + hours, rounded up to the quarter hour. */
    private static long[] tapRightOfMiddle(Activity status, int hours) {
        // ends[0] is computed before the tap and ends[1] after it, so one of them matches the
        // label even if a quarter-hour boundary passes. For example, 10:07 plus 12 hours rounds to
        // 22:15.
        long[] ends = { quarterAfter(System.currentTimeMillis() + hours * HOUR), 0 };
        wheel(status).getChildAt(2).performClick();
        ends[1] = quarterAfter(System.currentTimeMillis() + hours * HOUR);
        // The wheel index is hours minus one, so 12 hours is item 11.
        assertEquals(hours - 1, wheel(status).getCurrentItem());
        assertTrue(Arrays.asList(until(ends[0]), until(ends[1])).contains(text(status, R.id.text_available_to)));
        return ends;
    }

    private static long quarterAfter(long millis) {
        // Integer ceiling to a multiple of 900000. For example, 1000 gives (1000+899999)/900000 =
        // 1, so 900000, and an exact multiple stays the same.
        return (millis + QUARTER - 1) / QUARTER * QUARTER;
    }

    private static String until(long millis) {
        // The same short time format and default locale as the screen, so the strings compare
        // equal.
        return "Available until " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The set-status icon the action bar shows. */
    private static int statusIcon(Phone phone) {
        // Idles first so that any pending menu refresh has updated the icon.
        phone.idle();
        TextView item = (TextView) phone.top().getWindow().getDecorView().findViewById(R.id.action_set_status);
        // Reads the resource id of the item's left compound drawable, which the tests compare with
        // R.drawable ids.
        return shadowOf(item.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static AlertDialog saveForAlert(Phone phone, final SetDriverStatusActivity status) {
        status.findViewById(R.id.button_save).performClick();
        // The notice is a DialogFragment tagged "alert". Its dialog exists only once the fragment
        // has been added.
        phone.waitFor(() -> status.getSupportFragmentManager().findFragmentByTag("alert") != null);
        return (AlertDialog) ((DialogFragment) status.getSupportFragmentManager().findFragmentByTag("alert")).getDialog();
    }

    /** Forgets the activity starts recorded so far (MainActivity's permission request among them). */
    private static void clearStartedActivities(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
    }

    /** The last PositionLogger start the app asked for. */
    private static Intent lastStartedLogger() {
        Intent last = null;
        // Drains every recorded service start and keeps only the last one.
        for (Intent i; (i = shadowOf(App.getInstance()).getNextStartedService()) != null; ) last = i;
        assertEquals(PositionLogger.class.getName(), last.getComponent().getClassName());
        return last;
    }

    private static boolean loggerStopped() {
        // Takes one entry off the stopped-services queue, so a second call sees only later stops.
        Intent stopped = shadowOf(App.getInstance()).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(PositionLogger.class.getName());
    }

    /** The user allows location; the providers are on and, if given, the network knows the fix. */
    private static ShadowLocationManager allowLocation(Location lastKnown) {
        // Grants both location permissions, turns on the network provider and, when given, sets
        // its last known fix.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        if (lastKnown != null) location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastKnown);
        return location;
    }

    /** A fix from the network provider, the one that suits the logger's low-power coarse criteria. */
    private static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Lars's realtime latitude as the server tells others. */
    private static double serverPosition() throws Exception {
        // u2 is the driver whose nearby entry the status test checks, and this reads the latitude
        // the server stores for that user.
        return Phone.v1("getuser", "pid", "u2").getAsJsonObject().get("RealtimeLocationLat").getAsDouble();
    }

    /** The driver with this pid in anna's nearby list (Oslo centre, 10 km), or null. */
    private static JsonObject nearbyDriverOfAnna(String pid) throws Exception {
        // A 10 km search around the given centre, made with the other user's key. It returns null
        // when u2 or any asked pid is missing from the result.
        for (JsonElement driver : Phone.v1("getdriversbyradius", "authkey", "key-anna", "lat", "59.9127", "lon", "10.7461", "radius", "10").getAsJsonArray()) {
            if (driver.getAsJsonObject().get("Pid").getAsString().equals(pid)) return driver.getAsJsonObject();
        }
        return null;
    }

    private static void show(View window, String name) throws Exception {
        // Saves a screenshot named status-<name> and prints its path with the texts on that
        // window.
        System.out.println(name + " " + Phone.screenshot("status-" + name, window) + ": " + Phone.texts(window));
    }
}
