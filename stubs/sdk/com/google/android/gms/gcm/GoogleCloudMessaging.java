/*
 * Stand-in for Google Play services GCM (GoogleCloudMessaging). No push service is reached: this
 * install's registration id is a random id kept in the app's SharedPreferences until unregister.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFERENCES = "com.google.android.gms.gcm.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Answers the same id until unregister. */
    public String register(String... senderIds) throws IOException {
        SharedPreferences preferences = preferences();
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    public void unregister() throws IOException {
        preferences().edit().remove(KEY_REGISTRATION_ID).commit();
    }

    private SharedPreferences preferences() {
        return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
