package com.obtania.haxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.util.ObscuredSharedPreferences;

import java.util.Date;

/**
 * Process-wide store. The auth key lives in ObscuredSharedPreferences under "SecureSettings".
 * Everything else lives in plain SharedPreferences files: session data in "Settings", first-run
 * state in "Start", the rest in "Other". The logged-in Person is also cached in memory.
 */
public class PersistentStorage {
    private static PersistentStorage _instance = null;

    private static final String TAG = PersistentStorage.class.getSimpleName();

    private Context _context;
    private Person _person;


    private static final String SETTINGS_NAME_SESSION = "Settings";
    private static final String SETTINGS_NAME_OTHER = "Other";
    private static final String SETTINGS_NAME_SECURE_SESSION = "SecureSettings";
    private static final String SETTINGS_NAME_START = "Start";

    private static final String KEY_PERSON = "person"; // The current known logged in user. null if no person is logged in.
    private static final String KEY_PAGE_INDEX = "PageIndex"; // Most recently selected tab page in the start activity.
    private static final String KEY_STATUS_DURATION = "StatusDurationInHours"; // -1 == user is away from Haxi, 0 == just now = user is at Haxi now, >0 == time in hours.
    private static final String KEY_AUTH_KEY = "authKey"; // The authentication token for accessing Haxi services. This is null if the token previously has been cleared.

    private static final String KEY_HAS_LOGGED_IN_USING_FACEBOOK = "HasLoggedInUsingFacebook";

    private static final String KEY_IS_BREATHING_ON = "IsBreathingOn"; // True if dot in background is fading in/out

    private static final String KEY_HAS_RUN_BEFORE = "HasStartedBefore"; // True if the app has run before at this installment.

    private static final String KEY_FACEBOOK_STATUS_CHECKED_AT = "FacebookSessionStatusCheckedAt"; // Used when checking validity of Facebook session



    private PersistentStorage(Context context) {
        _context = context;
    }

    /**
     * Only the first call creates the instance and keeps its context; later calls return that same
     * instance. App.onCreate and PositionLogger.onCreate both call this, so whichever runs first
     * supplies the context.
     */
    final static PersistentStorage createInstance(Context context) {
        if (_instance == null) {
            _instance = new PersistentStorage(context);
        }
        return _instance;
    }

    /**
     * Returns null until createInstance has been called.
     */
    public final static PersistentStorage getInstance() {
        return _instance;
    }


    public void clearDeprecatedAuthKeyForAPIv1() {
        // Reads the plain "Settings" file, not the obscured one, so the current auth key is
        // untouched.
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_SESSION, Context.MODE_PRIVATE);

        String authKey = settings.getString(KEY_AUTH_KEY, null);
        if (authKey != null) {
            if (BuildConstants.IS_LOG_ENABLED)
                Log.d(TAG, "We clear old authkey from shared settings, now that we store the authkey in the obscured storage.");

            // Auth key is saved in another location now, we delete it again when upgrading from older version.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_AUTH_KEY);
            // commit() writes synchronously before returning, so a read straight after sees the
            // change. Every setter here relies on this.
            editor.commit();
        }
    }


    public String getAuthKey() {
        SharedPreferences settings = ObscuredSharedPreferences.getPrefs(_context, SETTINGS_NAME_SECURE_SESSION, Context.MODE_PRIVATE);
        String authKey = settings.getString(KEY_AUTH_KEY, null);
        return authKey;
    }

    public void setAuthKey(String authKey) {
        SharedPreferences settings = ObscuredSharedPreferences.getPrefs(_context, SETTINGS_NAME_SECURE_SESSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null key removes the entry so getAuthKey returns null, which hasSession treats as
        // logged out.
        if (authKey != null) {
            editor.putString(KEY_AUTH_KEY, authKey);
        } else {
            editor.remove(KEY_AUTH_KEY);
        }
        editor.commit();
    }

    public void setPerson(Person person) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_SESSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The person is stored as Gson JSON, and null removes it.
        if (person != null) {
            Gson gson = new Gson();
            String s = gson.toJson(person);
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "setPerson: " + s);
            editor.putString(KEY_PERSON, s);
        } else {
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "setPerson: null");
            editor.remove(KEY_PERSON);
        }
        editor.commit();
        // The cache is set after the write. Setting null also clears the cache, so the next
        // getPerson rereads the file.
        _person = person; // Store in memory as well.
    }

    public Person getPerson() {
        Person person = null;
        // Only a non-null cache short-circuits. While no person is stored, every call reads the
        // file again. Once cached, edits made directly to the file are not seen.
        if (_person != null) {
            // Person is cached in memory
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "getPerson: Return memory cached object");
            person = _person;
        } else {
            SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_SESSION, Context.MODE_PRIVATE);
            String s = settings.getString(KEY_PERSON, null);
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "getUser: " + s);

            if (s != null) {
                Gson gson = new Gson();
                _person = gson.fromJson(s, Person.class);
                person = _person;
            }
        }
        return person;
    }


    public void setHasLoggedInUsingFacebook(boolean hasLoggedInUsingFacebook) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_SESSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_HAS_LOGGED_IN_USING_FACEBOOK, hasLoggedInUsingFacebook);
        editor.commit();
    }


    /**
     * Returns true if the user has logged in using facebook.
     * As soon as you get a response back from the server when logging in using
     * facebook, you should store the response using this method.
     * Make sure you set this back to false if the facebook access token should
     * be invalid at some point in time.
     */
    public boolean hasLoggedInUsingFacebook() {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_SESSION, Context.MODE_PRIVATE);
        boolean hasLoggedInUsingFacebook = settings.getBoolean(KEY_HAS_LOGGED_IN_USING_FACEBOOK, false);
        return hasLoggedInUsingFacebook;
    }


    /**
     * @return whether the app has been run before.
     */
    public boolean hasRunBefore() {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_START, Context.MODE_PRIVATE);
        // False on first launch and after app data is cleared.
        boolean hasRunBefore = settings.getBoolean(KEY_HAS_RUN_BEFORE, false);
        return hasRunBefore;
    }

    public void setHasRunBefore(boolean hasRunBefore) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_START, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_HAS_RUN_BEFORE, hasRunBefore);
        editor.commit();
    }

    /**
     * FacebookSessionStatusCheckedAt is the most recent date when the Facebook session was checked, or null.
     */
    public Date getFacebookSessionStatusCheckedAt() {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        // 0 doubles as "never checked", so a Date at epoch millisecond 0 would read back as null.
        long millis = settings.getLong(KEY_FACEBOOK_STATUS_CHECKED_AT, 0);
        return (millis==0) ? null : new Date(millis);
    }

    /**
     * FacebookSessionStatusCheckedAt is the most recent date when the Facebook session was checked, or null.
     */
    public void setFacebookSessionStatusCheckedAt(Date date) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (date == null) {
            editor.remove(KEY_FACEBOOK_STATUS_CHECKED_AT);
        } else {
            long millis = date.getTime();
            editor.putLong(KEY_FACEBOOK_STATUS_CHECKED_AT, millis);
        }
        editor.commit();
    }



    /**
     * StatusDurationInHours is the status time offset in hours from current time.
     * -1 == user is away from Haxi, 0 == just now = user is at Haxi now, >0 == time in hours.
     */
    public int getStatusDuration() {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        // Returns -1 when never set, the same as "away".
        int hours = settings.getInt(KEY_STATUS_DURATION, -1);
        // -1 is interpretet as null
        // 0 or bigger, there is a valid time set.
        return hours;
    }

    public void setStatusDuration(int hours) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_STATUS_DURATION, hours);
        editor.commit();
    }


    /**
     * Returns the index of the most recently visited page.
     *
     * @param defaultValue The value to return if there is no known page index.
     */
    public int getPageIndex(int defaultValue) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        // defaultValue is returned only when no index has ever been saved.
        int pageIndex = settings.getInt(KEY_PAGE_INDEX, defaultValue);
        return pageIndex;
    }

    /**
     * Saves the page index of the most recently visited page.
     */
    public void setPageIndex(int pageIndex) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_PAGE_INDEX, pageIndex);
        editor.commit();
    }


    /**
     * Returns true if the dot color in the background is fading in/out.
     */
    public boolean isBreathingOn() {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        boolean isBreathingOn = settings.getBoolean(KEY_IS_BREATHING_ON, false);
        return isBreathingOn;
    }

    /**
     * Saves whether the dot color in the background is fading in/out or not.
     */
    public void setBreathingOn(boolean isBreathingOn) {
        SharedPreferences settings = _context.getSharedPreferences(SETTINGS_NAME_OTHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_IS_BREATHING_ON, isBreathingOn);
        editor.commit();
    }


    public boolean hasSession() {
        // Both parts are required; an auth key without a stored person, or the reverse, counts as
        // no session.
        return getAuthKey() != null && getPerson() != null;
    }


    /**
     * Clears the stored person, authKey and Facebook login state.
     */
    public void clear() {
        // Page index, status duration, breathing and has-run-before survive a clear.
        setAuthKey(null);
        setPerson(null);
        setHasLoggedInUsingFacebook(false);
        setFacebookSessionStatusCheckedAt(null);
    }
}
