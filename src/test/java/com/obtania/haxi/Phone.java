package com.obtania.haxi;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtania.haxi.activities.LoginActivity;
import com.obtania.haxi.activities.MainActivity;
import com.obtania.haxi.activities.WelcomeActivity;
import com.obtania.haxi.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone under Robolectric: the stand-in server, App (created by Robolectric from the
 * manifest) and the task's activity stack, moved on as Android would when an activity starts
 * another one or finishes.
 */
public class Phone {
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    /** The request code each activity on the stack was started with, -1 for none. */
    private final List<Integer> _requestCodes = new ArrayList<>();
    /** Results of activities taken off from below, delivered when their caller is back on top. */
    private final Map<Activity, Runnable> _heldResults = new HashMap<>();
    /** The phone whose app runs now; its activities go when the process ends. */
    private static Phone _current;

    private Phone() {
        _current = this;
    }

    /** Brings up the stand-in server with its data as loaded and starts the launcher activity. */
    public static Phone start() {
        StandInServer.start();
        StandInServer.reset();
        // The phone plays the message sound (MediaPlayer.create answers null for unknown media).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.obtania.haxi/" + R.raw.multimedia_pop_up_alert_tone_2),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Phone phone = new Phone();
        phone.launch(new Intent(Intent.ACTION_MAIN).setClass(App.getInstance(), MainActivity.class));
        return phone;
    }

    /** A new user's start: the welcome screen skipped, then a log in through the real screens. */
    public static Phone startLoggedIn(String username, String password) {
        Phone phone = start();
        phone.waitFor(WelcomeActivity.class).findViewById(R.id.button_skip).performClick();
        phone.waitFor(MainActivity.class);
        phone.logIn(username, password);
        return phone;
    }

    /** Forgets the process's statics, as a new process would, so the next test starts clean. */
    public static void endProcess() {
        if (_current != null) _current.takeDownActivities();
        _current = null;
        ReflectionHelpers.setStaticField(PersistentStorage.class, "_instance", null);
        ReflectionHelpers.setStaticField(TransientStorage.class, "_instance", null);
        ReflectionHelpers.setStaticField(PositionLogger.class, "_isRunning", false);
        ReflectionHelpers.setStaticField(com.obtania.haxi.util.SimplifiedLocationManager.class, "_cachedLocation", null);
        com.obtania.haxi.util.SimplifiedLocationManager.acceptedGpsUsage = false;
        com.facebook.Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(com.obtania.haxi.helpers.BaseServiceListenerAdapter.class, "c_lastNotifiedNetworkErrorAt", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Phone.class.getClassLoader(), "com.obtania.haxi.api.request.NetworkStatus"), "_isNetworkFaulted", false);
        UpShadow._from = null;
    }

    /**
     * Ends the process (its activities are taken down, its statics forgotten; stored files stay,
     * and the server keeps its state) and starts the app again as the launcher would.
     */
    public Phone restart() {
        endProcess();
        App.getInstance().onCreate();
        Phone phone = new Phone();
        phone.launch(new Intent(Intent.ACTION_MAIN).setClass(App.getInstance(), MainActivity.class));
        return phone;
    }

    /**
     * Logs in through the real screens, from MainActivity on top: menu "Log in", LoginActivity's
     * fields and button, and back on MainActivity with the session stored.
     */
    public MainActivity logIn(String username, String password) {
        shadowOf(top(MainActivity.class)).clickMenuItem(R.id.action_log_in);
        LoginActivity login = waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.text_username)).setText(username);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof MainActivity && PersistentStorage.getInstance().hasSession();
            }
        });
        return top(MainActivity.class);
    }

    private void takeDownActivities() {
        if (!_stack.isEmpty() && !top().isFinishing()) controllerOfTop().pause().stop();
        for (int i = _stack.size() - 1; i >= 0; i--) _stack.get(i).destroy();
        _stack.clear();
        idle();
    }

    public Activity launch(Intent intent) {
        return launch(intent, -1);
    }

    private Activity launch(Intent intent, int requestCode) {
        Class<? extends Activity> type = activityClass(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (!_stack.isEmpty()) controllerOfTop().pause();
        controller.setup();
        if (!_stack.isEmpty()) controllerOfTop().stop();
        _stack.add(controller);
        _requestCodes.add(requestCode);
        idle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> controllerOfTop() {
        return _stack.get(_stack.size() - 1);
    }

    public Activity top() {
        return controllerOfTop().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, is " + activity.getClass().getSimpleName());
        }
        return (T) activity;
    }

    /** Turns the phone: Android recreates the top activity from its saved state. */
    public Activity rotate() {
        controllerOfTop().recreate();
        idle();
        return top();
    }

    /** Does the steps while the stand-in server holds its answers back: what is sent meanwhile is in flight. */
    public static void whileServerWaits(Runnable steps) throws Exception {
        synchronized (ClassLoader.getSystemClassLoader().loadClass(StandInServer.class.getName())) {
            steps.run();
        }
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the background threads (network, server) run, and follows the
     * activity stack, until the condition holds (or fails after 15 s).
     */
    public void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            settle();
            try {
                if (condition.call()) return;
            } catch (Exception e) {
                // not yet there
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the given activity type is on top. */
    public <T extends Activity> T waitFor(final Class<T> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(top());
            }
        });
        return top(type);
    }

    /**
     * Follows the stack once: a finished top activity is taken off (its result delivered to the
     * one below), and an activity the top one started for this app is brought up.
     */
    public void settle() {
        boolean changed = true;
        while (changed && !_stack.isEmpty()) {
            changed = false;
            if (UpShadow._from != null) up();
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            Intent next = shadow.peekNextStartedActivity();
            boolean starts = next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())
                    && isActivity(next);
            if (top.isFinishing() && !starts) {
                finishTop();
                changed = true;
                continue;
            }
            if (starts) {
                shadow.getNextStartedActivity();
                ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
                int requestCode = -1;
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadow.getNextStartedActivityForResult();
                    requestCode = forResult.requestCode;
                }
                launch(next, requestCode);
                if (top.isFinishing()) removeFinishedBelowTop();
                changed = true;
            }
        }
    }

    private static boolean isActivity(Intent intent) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * An activity that started another one and then finished (as Android runs it: the new one on
     * top, the finished one taken off from below). Its result waits until its caller is back on top.
     */
    private void removeFinishedBelowTop() {
        int index = _stack.size() - 2;
        ActivityController<? extends Activity> finished = _stack.remove(index);
        int requestCode = _requestCodes.remove(index);
        final ShadowActivity shadowFinished = shadowOf(finished.get());
        if (requestCode >= 0) {
            final int resultCode = shadowFinished.getResultCode();
            final Intent data = shadowFinished.getResultIntent();
            final Activity caller = _stack.get(index - 1).get();
            _heldResults.put(caller, new Runnable() {
                public void run() {
                    shadowOf(caller).callOnActivityResult(requestCode, resultCode, data);
                }
            });
        }
        finished.destroy();
        idle();
    }

    private void finishTop() {
        ActivityController<? extends Activity> finished = _stack.remove(_stack.size() - 1);
        int requestCode = _requestCodes.remove(_requestCodes.size() - 1);
        ShadowActivity shadowFinished = shadowOf(finished.get());
        finished.pause();
        if (!_stack.isEmpty()) {
            ActivityController<? extends Activity> caller = controllerOfTop();
            caller.restart();
            Runnable held = _heldResults.remove(caller.get());
            if (held != null) held.run();
            if (requestCode >= 0) {
                shadowOf(caller.get()).callOnActivityResult(requestCode, shadowFinished.getResultCode(), shadowFinished.getResultIntent());
            }
            caller.resume();
        }
        finished.stop().destroy();
        idle();
    }

    // ----- Media (the phone's media provider) -----

    /**
     * The part of the phone's media provider that Android calls when an app below target 30 hands
     * another app a file: Uri (MediaStore.scanFile): "scan_file" answers a content Uri for the
     * file under EXTRA_STREAM. The played camera app writes to the file that such a Uri stands for.
     */
    public static class MediaProvider extends ContentProvider {
        private final Map<Uri, File> _files = new HashMap<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            if (!"scan_file".equals(method)) return null;
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _files.size() + 1);
            _files.put(uri, new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        /** The file that a content Uri of the media provider stands for. */
        public static File file(Uri uri) {
            return ((MediaProvider) ShadowContentResolver.getProvider(uri))._files.get(uri);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ----- Time (the phone's clock runs on) -----

    /** Lets the time pass on the phone's clock, running what falls due, and follows the stack. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    // ---- Up (action bar) ----

    /**
     * Robolectric leaves Activity.navigateUpTo to a system that is not there. This shadow notes
     * the call and settle() plays the system's part (set for all tests in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        static Activity _from;
        static Intent _to;
        @RealObject
        private Activity _activity;

        @Implementation
        public boolean navigateUpTo(Intent upIntent) {
            _from = _activity;
            _to = upIntent;
            return true;
        }
    }

    /**
     * As the activity manager does: finishes the activities from the top down to the nearest one
     * of the up intent's class below the caller (or only the caller when there is none); the
     * parent itself is kept as it is.
     */
    private void up() {
        int parent = -1;
        for (int i = 0; i < _stack.size(); i++) {
            Activity activity = _stack.get(i).get();
            if (activity == UpShadow._from) break;
            if (activity.getClass().getName().equals(UpShadow._to.getComponent().getClassName())) parent = i;
        }
        if (parent < 0) UpShadow._from.finish();
        else for (int i = parent + 1; i < _stack.size(); i++) _stack.get(i).get().finish();
        UpShadow._from = null;
    }

    // ----- Location (the user allows it; the providers give a fix) -----

    /** The time of the last fix given, so each new one is newer. */
    private long _fixTime;

    /**
     * Grants the location permissions and, when the top activity waits for an answer to its
     * permission request, answers it as the phone's permission dialog would (the activity pauses,
     * gets the result, resumes); then the GPS provider gives a fix at the point. Called again, it
     * only gives a new fix: the user has moved.
     */
    public void allowLocation(double lat, double lon) {
        Activity top = top();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ReflectionHelpers.<Boolean>getField(top, "mHasCurrentPermissionsRequest")) {
            String[] asked = shadowOf(top).getLastRequestedPermission().requestedPermissions;
            Intent dialog = ReflectionHelpers.callInstanceMethod(top.getPackageManager(), "buildRequestPermissionsIntent",
                    ReflectionHelpers.ClassParameter.from(String[].class, asked));
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]); // all PERMISSION_GRANTED (0)
            controllerOfTop().pause();
            shadowOf(top).receiveResult(dialog, Activity.RESULT_OK, answer);
            controllerOfTop().resume();
        }
        LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(_fixTime = Math.max(System.currentTimeMillis(), _fixTime + 1));
        shadowOf(locationManager).simulateLocation(fix);
        idle();
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        idle();
        settle();
    }

    /** The texts of the visible TextViews (buttons included) on the top window, in view order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the top activity's window into target/&lt;name&gt;.png and returns the file. */
    public File screenshot(String name) throws Exception {
        return screenshot(name, top().getWindow().getDecorView());
    }

    /**
     * Lets a frame be laid out, as the phone would before the user looks, and draws a view (e.g. a
     * dialog's window: dialog.getWindow().getDecorView()) into target/&lt;name&gt;.png.
     */
    public static File screenshot(String name, View decor) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Asks the stand-in server's v1 as another phone would and returns the result. */
    public static JsonElement v1(String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/v1/?" + action).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
        assertEquals(reply.toString(), 0, reply.get("errorCode").getAsInt());
        return reply.get("result");
    }
}
