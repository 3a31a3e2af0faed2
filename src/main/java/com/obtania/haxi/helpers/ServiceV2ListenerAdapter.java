/*
 * Maps version-two REST callbacks to user feedback through the base adapter. HTTP 401 and 403 lead
 * to invalid-authentication handling, whatever the body says. Client errors are shown as-is or
 * behind a generic prefix depending on their code, and server and other errors are logged and
 * shown with the generic prefix.
 */
package com.obtania.haxi.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.api.v2.Constants;
import com.obtania.haxi.api.v2.ServiceListener;
import com.obtania.haxi.api.v2.entities.ClientError;
import com.obtania.haxi.api.v2.entities.ServerError;

import java.net.HttpURLConnection;

public class ServiceV2ListenerAdapter extends BaseServiceListenerAdapter implements ServiceListener {

	private static final String TAG = ServiceV2ListenerAdapter.class.getSimpleName();

	public ServiceV2ListenerAdapter(Fragment fragment)
	{
		super(fragment);
	}

	public ServiceV2ListenerAdapter(FragmentActivity activity)
	{
		super(activity);
	}

	@Override
	public void onNetworkFailed()
	{
		alertNetworkError();
	}

	@Override
	public void onClientError(ClientError error, int statusCode)
	{
		// The HTTP status is checked before the body, so a 403 with any error code logs out.
		boolean shouldHandleInvalidAuthentication = shouldLogOut(statusCode);
		if (shouldHandleInvalidAuthentication) {

			Log.w(TAG, "Invalid token or suspended: HTTP status code = " + statusCode);

			// This means invalid session token.
			handleInvalidAuthentication();
			// This return keeps a logout from also showing an alert.
			return;
		}

		// Codes at or above ErrorCodesForEndUser carry text meant for the user and are shown
		// unchanged. Lower codes get the generic API error text in front.
		if (error.code >= Constants.ErrorCodesForEndUser) {
			// Present the error message
			if (BuildConstants.IS_LOG_ENABLED) {
				// This log is gated, while the lower-code branch always logs.
				Log.e(TAG, "API error: " + error.code + " = " + error.message);
			}
			alert(error.message);
		}
		else {
			Log.e(TAG, "Client error when calling REST API: " + error.code + " = " + error.message);

			String msg = _res.getString(R.string.generic_error_api) + ". " + error.message;
			alert(msg);
		}
	}

	@Override
	public void onServerError(ServerError error, int statusCode)
	{
		// Every server error field is logged, but the alert shows only the generic text plus the
		// message.
		Log.e(TAG, "Server error when calling REST API:");
		Log.e(TAG, "message: " + error.message);
		Log.e(TAG, "exceptionType: " + error.exceptionType);
		Log.e(TAG, "exceptionMessage: " + error.exceptionMessage);
		Log.e(TAG, "stackTrace: " + error.stackTrace);

		String msg = _res.getString(R.string.generic_error_api) + ". " + error.message;
		alert(msg);
	}

	@Override
	public void onError(String error)
	{
		Log.e(TAG, "Error when calling REST API: " + error);

		String msg = _res.getString(R.string.generic_error_api) + ". " + error;
		alert(msg);
	}

	/**
	 * Only HTTP 401 and 403 count as logout statuses, and every other status returns false.
	 */
	private static boolean shouldLogOut(int httpStatusCode)
	{
		switch (httpStatusCode) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
				return true;
			default:
				return false;
		}
	}
}
