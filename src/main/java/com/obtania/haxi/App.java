/*
 * Application subclass that sets up process-wide state at startup and handles login and logout.
 * onCreate fills BuildConstants from resources, publishes the instance for getInstance, and
 * creates the push Registrar, the analytics tracker and the PersistentStorage singleton. It also
 * installs a user agent on HttpClientFactory. didLogIn, registerPushIfNecessary and didLogout all
 * call PersistentStorage.getInstance(), so they depend on onCreate having run first.
 */
package com.obtania.haxi;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.push.Registrar;
import com.obtania.haxi.push.StatusNotificationHandler;
import com.obtania.haxi.util.HttpClientFactory;

public class App extends Application {
    private static final String TAG = android.app.Application.class.getSimpleName();
    private static App _instance;

    private Tracker _tracker;
    private Registrar _pushRegistrar;


    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static App getInstance() {
        return _instance;
    }

    public Tracker getTracker() { return _tracker; }

    public void onCreate() {
        super.onCreate();
        // These are filled before anything else, so code run later in startup reads the API
        // addresses and ad string instead of null.
        BuildConstants.ApiV1 = getString(R.string.apiV1);
        BuildConstants.ApiV2 = getString(R.string.apiV2);
        BuildConstants.ProfileAd = getString(R.string.profileAd);

        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onCreate");


        _instance = this;

        _pushRegistrar = new Registrar(this);

        createTracker();

        // This must come before the next line and before any later getInstance() call, which would
        // otherwise return null. createInstance keeps the first instance if it is called again.
        PersistentStorage.createInstance(this);

        PersistentStorage.getInstance().clearDeprecatedAuthKeyForAPIv1();



        String userAgent = createUserAgent();
        HttpClientFactory.setUserAgent(userAgent);
    }


    /**
     * Stores data about the logged in user, so this can be retrieved without an http request.
     */
    public void didLogIn(String authKey, Person person, boolean hasLoginUsingFacebook) {
        PersistentStorage storage = PersistentStorage.getInstance();
        storage.setAuthKey(authKey);
        storage.setPerson(person);
        storage.setHasLoggedInUsingFacebook(hasLoginUsingFacebook);

        // We register the device with the Haxi server to recieve push notifications
        _pushRegistrar.register(authKey);
    }

    /**
     * Registers for push only when both an auth key and a stored person exist; if either is
     * missing, nothing happens.
     */
    public void registerPushIfNecessary() {
        PersistentStorage storage = PersistentStorage.getInstance();
        if (storage.hasSession()) {
            String authKey = storage.getAuthKey();
            _pushRegistrar.register(authKey);
        }
    }

    public void didLogout() {
        PositionLogger.stop(this);
        _pushRegistrar.unregister();
        PersistentStorage.getInstance().clear();
        // Any active Facebook session is closed and its token cleared, so a cached Facebook login
        // is not reused after logout.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }


        StatusNotificationHandler handler = new StatusNotificationHandler();
        handler.cancelAllStatusNotifications(this);
    }

    private void createTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        _tracker = analytics.newTracker(R.xml.google_analytics_tracker);
        _tracker.enableAdvertisingIdCollection(true);

        // Debug, dev and alpha builds run in dry-run mode, so hits are built and logged at INFO
        // level but not sent. Builds with all three flags false send hits normally.
        if (BuildConstants.IS_DEBUG || BuildConstants.IS_DEV || BuildConstants.IS_ALPHA_RELEASE) {
            // Don't send hits from test builds, but log them
            analytics.setDryRun(true);
            analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
        }
    }

    private String createUserAgent() {
        String phoneString = android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL;
        String androidVersionString = "Android "+android.os.Build.VERSION.RELEASE + " API Level "+android.os.Build.VERSION.SDK_INT;

        PackageManager pm = getPackageManager();

        String appName;
        try {
            // Concatenating with the empty string turns the CharSequence label into a String. If
            // the package lookup fails, the name falls back to "Haxi".
            appName = ""+pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(),0));
        } catch (PackageManager.NameNotFoundException e) {
            if (BuildConstants.IS_LOG_ENABLED) Log.e(TAG, "getApplicationLabel", e);
            appName = "Haxi";
        }
        String appVersionString;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            appVersionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (BuildConstants.IS_LOG_ENABLED) Log.e(TAG, "getPackageInfo", e);
            appVersionString = "Unknown";
        }
        // The result has the form label/versionName (MANUFACTURER MODEL; Android RELEASE API Level
        // SDK_INT). A null versionName would appear as the text null.
        String browserInformation = appName + "/"+ appVersionString +" ("+ phoneString +"; "+ androidVersionString +")";

        if (BuildConstants.IS_LOG_ENABLED) Log.d("Browserinfo: ", browserInformation);
        return browserInformation;
    }
}
