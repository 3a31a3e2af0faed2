/*
 * Robolectric tests that start the app from a fresh process through Phone, skip the welcome screen
 * and drive it by clicks and menu items. The About tests add fake apps to the package manager with
 * install so the intents About starts can resolve, and read those intents back from the shadow
 * activity's queue of started activities. The tilt test feeds accelerometer readings through the
 * shadow SensorManager and advances the main looper's clock so delayed changes run.
 */
package com.obtania.haxi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.obtania.haxi.activities.AboutActivity;
import com.obtania.haxi.activities.AttributionsActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About and Attributions, and the tilt logo, each from a first start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutAndTiltTest {

    /**
     * Runs after every test, failed or not, so the next test begins with a new process.
     */
    @After
    public void endProcess() {
        Phone.endProcess();
    }

    private static MainActivity skipWelcome(Phone phone) {
        // On a first start WelcomeActivity comes first; skipping it leaves MainActivity on top.
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        return phone.waitFor(MainActivity.class);
    }

    private static void show(Phone phone, String name) throws Exception {
        // Prints the screenshot result and the texts on the top window, for reading the test log.
        System.out.println(name + " " + phone.screenshot(name) + ": " + Phone.texts(phone.top().getWindow().getDecorView()));
    }

    /** Installs an app on the phone whose activity answers the filter. */
    private static void install(String name, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        // The fake activity must be registered before an intent filter can be added for it.
        shadowOf(App.getInstance().getPackageManager()).addActivityIfNotPresent(component);
        // Implicit activity starts match only filters that include CATEGORY_DEFAULT, so without it
        // the fake app would not answer.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.getInstance().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void aboutSharesMailsRatesAndShowsAttributions() throws Exception {
        Phone phone = Phone.start();
        MainActivity main = skipWelcome(phone);
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = phone.waitFor(AboutActivity.class);
        show(phone, "about");
        assertTrue(Phone.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.about_text)));
        ShadowActivity shadow = shadowOf(about);

        install("messages", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        shadow.clickMenuItem(R.id.action_share);
        // Share starts a chooser wrapping the plain-text send intent, checked here by title,
        // subject and text.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Haxi with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Haxi", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost:8089/", shared.getStringExtra(Intent.EXTRA_TEXT));

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        install("mail", mail);
        about.findViewById(R.id.button_contact_us).performClick();
        // Contact Us also starts a wrapper intent; the mail compose intent inside it carries the
        // address as the mailto URI's scheme-specific part.
        Intent compose = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@example.com", compose.getData().getSchemeSpecificPart());

        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        install("store", store);
        about.findViewById(R.id.button_store).performClick();
        // The store button opens the market URI for the app's own package.
        assertEquals("market://details?id=com.obtania.haxi", shadow.getNextStartedActivity().getDataString());

        about.findViewById(R.id.button_attributions).performClick();
        AttributionsActivity attributions = phone.waitFor(AttributionsActivity.class);
        show(phone, "attributions");
        // Each home item goes back one screen: Attributions to About, then About to MainActivity.
        shadowOf(attributions).clickMenuItem(android.R.id.home);
        phone.waitFor(AboutActivity.class);
        shadowOf(phone.top()).clickMenuItem(android.R.id.home);
        phone.waitFor(MainActivity.class);
    }

    @Test
    public void withoutMailOrStoreAppContactAlertsAndStoreDoesNothing() throws Exception {
        Phone phone = Phone.start();
        shadowOf(skipWelcome(phone)).clickMenuItem(R.id.action_about);
        AboutActivity about = phone.waitFor(AboutActivity.class);

        about.findViewById(R.id.button_contact_us).performClick();
        // Lets the fragment transaction run, so findFragmentByTag finds the alert.
        phone.idle();
        DialogFragment alert = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("alert");
        List<String> texts = Phone.texts(alert.getDialog().getWindow().getDecorView());
        System.out.println("alert: " + texts);
        assertTrue(texts.contains("No e-mail account is set up on this phone."));

        // peek does not take the intent off the queue, so the same object before and after the
        // store click means the click started nothing.
        Intent last = shadowOf(about).peekNextStartedActivity();
        about.findViewById(R.id.button_store).performClick();
        assertSame(last, shadowOf(about).peekNextStartedActivity());
    }

    /** Holds the phone so gravity reads (x, y) on its accelerometer, and the sensor reports it. */
    private static void hold(Activity activity, float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Values are in m/s²; 9.81 is one g along the given axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0}).setTimestamp(System.nanoTime()).build());
    }

    private static void passTime(long ms) {
        // Runs every task posted on the main looper up to ms milliseconds from now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tiltShowsLogoTapTogglesBreathingPortraitRestores() throws Exception {
        SensorManager sensors = (SensorManager) App.getInstance().getSystemService(Context.SENSOR_SERVICE);
        // Added before the app starts, so getDefaultSensor returns this sensor both to the app and
        // to hold.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Phone phone = Phone.start();
        MainActivity main = skipWelcome(phone);
        View root = main.findViewById(R.id.view_tilt_logo_root);
        View logo = main.findViewById(R.id.view_tilt_logo_container);
        View text = main.findViewById(R.id.image_tilt_logo_text);
        // Kept to check that tilting back upright restores it.
        float brightness = main.getWindow().getAttributes().screenBrightness;

        hold(main, 0, 9.81f); // upright: the first reading only sets the baseline
        hold(main, 9.81f, 0); // turned on its side, top to the left
        assertEquals(View.VISIBLE, root.getVisibility());
        assertFalse(main.getActionBar().isShowing());
        assertEquals(90, text.getRotation(), 0);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Full brightness comes only after a delay, so it is checked after 400 ms of looper time;
        // the logo does not breathe yet, as breathing starts off.
        passTime(400);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, main.getWindow().getAttributes().screenBrightness, 0);
        assertNull(logo.getAnimation());
        show(phone, "tilt-logo");

        // A tap turns breathing on, stores it in PersistentStorage and starts the AlphaAnimation.
        logo.performClick();
        assertTrue(PersistentStorage.getInstance().isBreathingOn());
        assertTrue(logo.getAnimation() instanceof AlphaAnimation);

        // Upright again hides the logo, brings back the action bar, clears keep-screen-on and
        // restores the earlier brightness.
        hold(main, 0, 9.81f);
        passTime(400);
        assertEquals(View.GONE, root.getVisibility());
        assertTrue(main.getActionBar().isShowing());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(brightness, main.getWindow().getAttributes().screenBrightness, 0);

        // The stored breathing setting makes the logo breathe again as soon as it reappears, now
        // rotated the other way.
        hold(main, -9.81f, 0); // the other side
        assertEquals(-90, text.getRotation(), 0);
        assertTrue(logo.getAnimation() instanceof AlphaAnimation);
        // A second tap turns breathing off and stops the animation.
        logo.performClick();
        assertFalse(PersistentStorage.getInstance().isBreathingOn());
        assertNull(logo.getAnimation());
    }
}
