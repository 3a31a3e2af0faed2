/*
 * Started service that reports the device position to the Haxi server until it stops. start()
 * passes a stop time as an intent extra. onStartCommand then picks a low-power coarse provider,
 * registers this object for location updates and posts the last known fix at once. Each update
 * goes through onLocationChanged, which ends the service once the stop time has passed; otherwise
 * sendLocation posts the fix with the auth key read from PersistentStorage. The service also stops
 * itself when no provider is available, when no auth key is stored, or when the server reports the
 * auth key as invalid.
 */
package com.obtania.haxi;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.ServiceListener;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.util.SimplifiedLocationManager;

import java.util.Date;

/**
 * This is the background service that sends position data to the server once you start it.
 *
 * Position is sent when moved 500 meters or every 5 minutes.
 */
public class PositionLogger extends Service implements LocationListener, ServiceListener {
    private static final String TAG = PositionLogger.class.getSimpleName();
    public static final String ARG_STOP_AT = "com.obtania.haxi.positionlogger.stopat";

    /**
     * The flag is static, so callers can check isRunning() without binding. It is set in
     * onStartCommand and cleared in onDestroy.
     */
    private static boolean _isRunning = false;

    /**
     * Passed as the minimum time between updates: 5*60*1000 = 300000 ms, which is five minutes.
     */
    private static long MIN_TIME = 5*60*1000; // time in milliseconds
    private static float MIN_DISTANCE = 500; // distance in meters
    /**
     * Used only in debug builds that are not alpha releases, together with the GPS provider.
     */
    private static long MIN_TIME_DEBUG = 5; // time in milliseconds
    private static float MIN_DISTANCE_DEBUG = 50; // distance in meters


    private NotificationManager _notificationManager;
    private LocationManager _locationManager;

    /**
     * Null until a positive stop time arrives. While it is null, onLocationChanged never stops the
     * service on time grounds.
     */
    private Date _stopAt;

    private com.obtania.haxi.api.Service _api;

    public static boolean isRunning() {
        return _isRunning;
    }

    /**
     * Starts the PositionLogger service if you want it to stop tracking your
     * position at some later point in time.
     * @param stopAt Stop tracking position at this time, regardless of the status.
     */
    public static void start(Context context, Date stopAt) {
        // stopAt is dereferenced here, so it must not be null. The time is sent as epoch
        // milliseconds and read back in onStartCommand.
        Intent intent = new Intent(context, PositionLogger.class);
        intent.putExtra(ARG_STOP_AT, stopAt.getTime());
        context.startService(intent);
    }

    /**
     * Stops the PositionLogger service. This method may be called at any time, regardless of
     * whether the Location Manager service is continuing to deliver location
     * updates.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, PositionLogger.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onCreate");

        // createInstance leaves an existing instance in place. This call is therefore harmless
        // when App.onCreate already made one, and it ensures sendLocation finds a non-null
        // instance.
        PersistentStorage.createInstance(this);


        _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        _api = new com.obtania.haxi.api.Service(this);
    }


    /**
     * Requests location updates and sends the last known location right away.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onStartCommand");
        showDebugNotification("Start logging position...");

        // A missing extra reads as 0, which leaves any earlier stop time unchanged. For example,
        // start(ctx, date) stores date.getTime(), a positive value, so _stopAt is set.
        long stopAt = intent.getLongExtra(ARG_STOP_AT, 0);
        if (stopAt > 0) {
            _stopAt = new Date(stopAt);
        }

        _isRunning = true;

        int flag;
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Only enabled providers are considered (second argument true). A null result means none
        // matches, which the else branch handles.
        String bestProvider = _locationManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
            // Debug builds that are not alpha releases poll GPS directly with the small debug
            // limits. All other builds let the criteria pick the provider and use the five-minute,
            // 500-meter limits.
            if (BuildConstants.IS_DEBUG && !BuildConstants.IS_ALPHA_RELEASE) {
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_DEBUG, MIN_DISTANCE_DEBUG, this);
            } else {
                _locationManager.requestLocationUpdates(MIN_TIME, MIN_DISTANCE, criteria, this, null);
            }
            sendCachedLocation();
            // Redelivering the intent on restart brings back the stop-time extra, so a restarted
            // service keeps its deadline.
            flag = START_REDELIVER_INTENT;
        } else {
            Log.w(TAG, "No location providers are available.");
            stopSelf();
            // Don't restart if we have no providers available.
            flag = START_NOT_STICKY;
        }
        return flag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onDestroy");
        showDebugNotification("Stopped logging position.");
        _locationManager.removeUpdates(this);
        _isRunning = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onLocationChanged");
        showDebugNotification(String.format("Location: %.6f, %.6f", location.getLatitude(), location.getLongitude()));

        // The deadline is checked only when an update arrives, so the service can run past _stopAt
        // until the next fix. That fix is then not sent.
        if (_stopAt != null) {
            Date now = new Date();
            if (now.after(_stopAt)) {
                if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "The time has passed "+ _stopAt +". We stop the service.");
                stopSelf();
                return;
            }
        }

        sendLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    @Override
    public void onNetworkFailed(boolean timeout) {
        if (BuildConstants.IS_LOG_ENABLED) Log.e(TAG, "Network failed");
    }

    @Override
    public void onRequestFailed(final com.obtania.haxi.api.Error error) {
        if (BuildConstants.IS_LOG_ENABLED) Log.e(TAG, error.toString());
        // Only an invalid auth key stops the service. Other request errors and network failures
        // are only logged, and the service keeps running.
        if (error.errorCode == com.obtania.haxi.api.Error.ErrorCodeAuthKeyInvalid) {
            if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We stop because auth key is invalid");
            // Invalid auth key
            stopSelf();
        }
    }

    @Override
    public void onAlert(String message) {

    }

    private void sendCachedLocation() {
        assert(_locationManager != null);

        Location gps = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


        Location bestLocation = null;
        // When both fixes are present, isBetterLocation decides between them. When one is missing
        // the other is used, and when both are missing nothing is sent.
        if (gps != null && network != null) {
            boolean preferGPS = SimplifiedLocationManager.isBetterLocation(gps, network);
            bestLocation = preferGPS ? gps : network;
        } else {
            bestLocation = gps == null ? network : gps;
        }

        if (bestLocation != null) {
            showDebugNotification(String.format("Cached: %.6f, %.6f", bestLocation.getLatitude(), bestLocation.getLongitude()));
            sendLocation(bestLocation);
        }
    }

    /**
     * Post realtime position data to the Haxi server.
     */
    private void sendLocation(Location location) {
        if (BuildConstants.IS_LOG_ENABLED) {
            String s = "sendLocation: "+location.toString();
            Log.d(TAG, s);
        }

        // The key is re-read on every send, so once a logout clears it, the next send stops the
        // service.
        String authKey = PersistentStorage.getInstance().getAuthKey();
        if (authKey != null) {
            _api.setRealtimePosition(authKey, location.getLatitude(), location.getLongitude(), new ServiceRequestListener<Boolean>() {
                @Override
                public boolean onRequestFinished(Result<Boolean> data) {
                    if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "We have setRealtimePosition");
                    return false;
                }
            });
        } else {
            Log.w(TAG, "authKey is null when sending location. Stopping service.");
            stopSelf();
        }
    }

    private void showDebugNotification(String text) {
    }
}
