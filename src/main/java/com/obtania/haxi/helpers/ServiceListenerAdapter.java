/*
 * Turns version-one service callbacks into user-facing handling through the base adapter. It shows
 * a network alert, logs out on an invalid auth key, routes one specific code to subscription
 * handling, and shows other errors as alerts with wording chosen by code range.
 */
package com.obtania.haxi.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obtania.haxi.R;
import com.obtania.haxi.api.ServiceListener;

public class ServiceListenerAdapter extends BaseServiceListenerAdapter implements ServiceListener {

	private final static String TAG = ServiceListenerAdapter.class.getSimpleName();

	public ServiceListenerAdapter(Fragment fragment)
	{
		super(fragment);
	}

	public ServiceListenerAdapter(FragmentActivity activity)
	{
		super(activity);
	}

	@Override
	public void onNetworkFailed(boolean isNew)
	{
		// isNew is ignored, so every network failure alerts.
		alertNetworkError();
	}

	@Override
	public void onRequestFailed(com.obtania.haxi.api.Error error)
	{
		// The checks run in order and the first match wins, so the two exact codes are handled
		// before the range test.
		if (error.errorCode == com.obtania.haxi.api.Error.ErrorCodeAuthKeyInvalid) {
			// This means invalid session token.
			handleInvalidAuthentication();
		}
		else if (error.errorCode == 30061) {
			handleNeedSubscription(error.errorMessage);
		}
		else if (error.errorCode >= com.obtania.haxi.api.Error.ErrorCodeLogicStart) {
			// Present the error message from the server.
			alert(error.errorMessage);
		}
		else {

			// Zero and negative codes fall to the branch below, where any attached exception
			// decides the text.
			if (error.errorCode > 0) {
				// Positive codes below 30000 are shown with a generic
				// "something went wrong" message.
				Log.e(TAG, error.errorCode + ": " + error.errorMessage);

				String msg = _res.getString(R.string.generic_error_api) + ". " + error.errorMessage;
				alert(msg);
			}
			else {
				if (error.exception != null) {
					Log.e(TAG, String.valueOf(error.exception.getMessage()));
					error.exception.printStackTrace();
					// The alert shows the whole error's toString, not only its message.
					alert(error.toString());
				}
				else {
					alert("Unknown error");
				}
			}
		}
	}

	@Override
	public void onAlert(String message)
	{
		alert(message);
	}
}
