package com.obtania.haxi.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceListener;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.ClientError;
import com.obtania.haxi.api.v2.entities.ServerError;

import java.io.IOException;

/**
 * Gets this install's push registration id from GCM (in a background task) and hands it to the
 * server with v2 registerPush; unregister drops it at GCM and the server (v2 unregisterPush).
 * Built in App.onCreate before PersistentStorage and the user agent exist, so the constructor
 * touches neither, and the v2 Service is built on first use. Failures are only logged.
 */
public class Registrar {

    private static final String TAG = Registrar.class.getSimpleName();

    private static final String SENDER_ID = "000000000000"; // GCM project number of the Haxi push sender

    private Context _context;
    private Service _api;

    public Registrar(Context context) {
        _context = context.getApplicationContext();
    }

    public void register(final String authKey) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(_context).register(SENDER_ID);
                } catch (IOException e) {
                    if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "GCM register: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId == null) {
                    return;
                }
                getApi().registerPush(authKey, registrationId, new ServiceRequestListener<String>() {
                    @Override
                    public void onFinished(boolean successful, String data) {
                        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "registerPush: " + successful + ", " + data);
                    }
                });
            }
        }.execute();
    }

    public void unregister() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                    // GCM answers the id it gave this install until unregister.
                    String registrationId = gcm.register(SENDER_ID);
                    gcm.unregister();
                    return registrationId;
                } catch (IOException e) {
                    if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "GCM unregister: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId == null) {
                    return;
                }
                getApi().unregisterPush(registrationId, new ServiceRequestListener<Void>() {
                    @Override
                    public void onFinished(boolean successful, Void data) {
                        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "unregisterPush: " + successful);
                    }
                });
            }
        }.execute();
    }

    private Service getApi() {
        if (_api == null) {
            _api = new Service(_listener);
        }
        return _api;
    }

    /**
     * Push registration runs unseen, so its errors are not shown to the user.
     */
    private ServiceListener _listener = new ServiceListener() {
        @Override
        public void onError(String message) {
            if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "onError: " + message);
        }

        @Override
        public void onServerError(ServerError error, int responseCode) {
            if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "onServerError: " + responseCode);
        }

        @Override
        public void onClientError(ClientError error, int responseCode) {
            if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "onClientError: " + responseCode);
        }

        @Override
        public void onNetworkFailed() {
            if (BuildConstants.IS_LOG_ENABLED) Log.w(TAG, "onNetworkFailed");
        }
    };
}
