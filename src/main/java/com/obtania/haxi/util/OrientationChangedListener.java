/*
 * Connects the platform OrientationEventListener, sampled at normal sensor rate, to an
 * OrientationChangedHandler that filters raw degrees into orientation changes for the given
 * listener. No readings arrive until startListening enables the sensor listener, and stopListening
 * disables it.
 */
package com.obtania.haxi.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;

import com.obtania.haxi.BuildConstants;

public class OrientationChangedListener {
	private OrientationEventListener _orientationListener;

	private static final String TAG = OrientationEventListener.class.getSimpleName();

	private OrientationChangedHandler _handler;

	public OrientationChangedListener(Context context, OrientationChangedHandler.Listener listener) {
		_handler = new OrientationChangedHandler(listener);
		_orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int rotation) {
				_handler.onOrientationDegreesChanged(rotation);
			}
		};
	}

	public void startListening() {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "startListening");
		}
		_orientationListener.enable();
	}

	public void stopListening() {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "stopListening");
		}
		_orientationListener.disable();
	}
}
