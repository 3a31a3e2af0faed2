/*
 * Client for the API: each public action builds its name/value parameters, picks a Gson type for
 * Response<T>, and hands both to runAction. runAction creates a new Request against
 * BuildConstants.ApiV1 and waits for its completion callback. On completion, buildResult turns the
 * Response into a Result and the caller's listener sees it first. The boolean that listener
 * returns decides whether an error is also reported to the shared ServiceListener. Alerts are
 * always forwarded to the ServiceListener.
 */
package com.obtania.haxi.api;

import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.api.entities.Auth;
import com.obtania.haxi.api.entities.Language;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.entities.Profile;
import com.obtania.haxi.api.entities.Vehicle;
import com.obtania.haxi.api.request.Request;
import com.obtania.haxi.api.request.RequestListener;
import com.obtania.haxi.api.request.Response;
import com.obtania.haxi.util.ISO8601DateParser;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Service {

	/**
	 * Shared sink for errors the per-call listener leaves unhandled, and for every alert. It is
	 * dereferenced without a null check, so it must be set before any request finishes.
	 */
	private ServiceListener _listener;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so a Service must be
	 * created on a thread that has one. Only testAsyncCall uses it.
	 */
	private Handler _handler = new Handler();

	public Service(ServiceListener listener) {

		_listener = listener;
	}

	/**
	 * Appends width and height as query parameters, joining with "&" if the url already has a "?"
	 * and with "?" otherwise. For example, "img.jpg", 100, 50 gives "img.jpg?w=100&h=50", and
	 * "img.jpg?id=7" gives "img.jpg?id=7&w=100&h=50". An existing w or h is not replaced, and a
	 * null url throws NullPointerException.
	 */
	public static String getResizedImageUrl(String url, int imageWidth, int imageHeight) {

		String suffix = "w=" + imageWidth + "&h=" + imageHeight;
		String resizedUrl = url + (url.contains("?") ? "&" + suffix : "?" + suffix);
		return resizedUrl;
	}

	/**
	 * Width-only form of the method above: "img.jpg", 80 gives "img.jpg?w=80".
	 */
	public static String getResizedImageUrl(String url, int imageWidth) {

		String suffix = "w=" + imageWidth;
		String resizedUrl = url + (url.contains("?") ? "&" + suffix : "?" + suffix);
		return resizedUrl;
	}

	/**
	 * Sends nothing over the network. After 3000 ms it delivers a made-up error result to the
	 * listener on the handler's thread.
	 */
	public void testAsyncCall(ServiceRequestListener<Person> listener) {

		_handler.postDelayed(new AsyncTestRunnable(listener), 3 * 1000);
	}

	public void getNearbyDrivers(double lat, double lon, int radius,
			ServiceRequestListener<List<Person>> listener) {

		// Passing null leaves AUTH_KEY out of the request.
		getNearbyDrivers(null, lat, lon, radius, listener);
	}

	public void getNearbyDrivers(String authKey, double lat, double lon, int radius,
			ServiceRequestListener<List<Person>> listener) {

		// The capacity is only a starting size. The list ends up holding 3 or 4 pairs, depending
		// on authKey.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(4);

		if (authKey != null) {
			parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		}

		// Double.toString gives "52.5" for 52.5 but switches to exponent form for magnitudes below
		// 0.001; for example, 0.0001 becomes "1.0E-4".
		parameters.add(new BasicNameValuePair(Parameters.LAT, Double.toString(lat)));
		parameters.add(new BasicNameValuePair(Parameters.LON, Double.toString(lon)));
		parameters.add(new BasicNameValuePair(Parameters.RADIUS, Integer.toString(radius)));

		// An anonymous TypeToken subclass keeps the full generic type Response<List<Person>>,
		// which erasure would otherwise drop. Request needs it to build the list elements. The
		// same pattern appears in every action below.
		Type listType = new TypeToken<Response<List<Person>>>() {
		}.getType();

		runAction(Actions.GET_NEARBY_DRIVERS, parameters, listType, listener);
	}

	public void getMutualFriends(String authKey, String userPid,
			ServiceRequestListener<List<Person>> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		// Unlike getNearbyDrivers, the auth key is added here without checking for null.
		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.PID, userPid));

		Type listType = new TypeToken<Response<List<Person>>>() {
		}.getType();

		runAction(Actions.GET_MUTUAL_FRIENDS, parameters, listType, listener);
	}

	public void getVehicle(String userPid, ServiceRequestListener<Vehicle> listener) {
		
		getVehicle(null, userPid, listener);
	}
	
	public void getVehicle(String authKey, String userPid, ServiceRequestListener<Vehicle> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		if (authKey != null) {
			parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		}
		// The id goes under USER_PID here, whereas getPerson uses PID.
		parameters.add(new BasicNameValuePair(Parameters.USER_PID, userPid));

		Type type = new TypeToken<Response<Vehicle>>() {
		}.getType();

		runAction(Actions.GET_VEHICLE, parameters, type, listener);
	}

	public void getPerson(String pid, ServiceRequestListener<Person> listener) {

		getPerson(null, pid, listener);
	}

	public void getPerson(String authKey, String pid, ServiceRequestListener<Person> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		if (authKey != null) {
			parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		}
		parameters.add(new BasicNameValuePair(Parameters.PID, pid));

		Type type = new TypeToken<Response<Person>>() {
		}.getType();

		// Fetching one person uses the GET_USER action.
		runAction(Actions.GET_USER, parameters, type, listener);
	}

	public void login(String username, String password, ServiceRequestListener<Auth> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		parameters.add(new BasicNameValuePair(Parameters.USERNAME, username));
		parameters.add(new BasicNameValuePair(Parameters.PASSWORD, password));

		Type type = new TypeToken<Response<Auth>>() {
		}.getType();

		runAction(Actions.LOGIN, parameters, type, listener);
	}

	public void loginFacebook(String accessToken, ServiceRequestListener<Auth> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

		parameters.add(new BasicNameValuePair(Parameters.ACCESS_TOKEN, accessToken));

		Type type = new TypeToken<Response<Auth>>() {
		}.getType();

		runAction(Actions.LOGIN_FACEBOOK, parameters, type, listener);
	}

	public void connectFacebook(String authKey, String accessToken,
			ServiceRequestListener<Boolean> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.ACCESS_TOKEN, accessToken));

		Type type = new TypeToken<Response<Boolean>>() {
		}.getType();

		runAction(Actions.CONNECT_FACEBOOK, parameters, type, listener);
	}

	public void getUserSelf(String authKey, ServiceRequestListener<Person> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));

		Type type = new TypeToken<Response<Person>>() {
		}.getType();

		runAction(Actions.GET_USER_SELF, parameters, type, listener);
	}

	/**
	 * Sends only the availability flag, with no time window or message.
	 */
	public void setDriverStatus(String authKey, boolean isAvailable,
			ServiceRequestListener<Person> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.IS_AVAILABLE, Boolean.toString(isAvailable)));

		Type type = new TypeToken<Response<Person>>() {
		}.getType();

		runAction(Actions.SET_DRIVER_STATUS, parameters, type, listener);
	}

	public void setDriverStatus(String authKey, boolean isAvailable, String message, Date from,
			Date to, ServiceRequestListener<Person> listener) {

		// The end date is always converted and always sent. The start date and the message are
		// added only when present. The pairs go in this order: auth key, flag, from, to, message.
		String end = ISO8601DateParser.toString(to);

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(5);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.IS_AVAILABLE, Boolean.toString(isAvailable)));

		if (from != null) {
			String start = ISO8601DateParser.toString(from);
			parameters.add(new BasicNameValuePair(Parameters.AVAILABLE_FROM, start));
		}

		parameters.add(new BasicNameValuePair(Parameters.AVAILABLE_TO, end));

		// An empty message is treated like null and left out.
		if (message != null && !message.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.MESSAGE, message));
		}

		Type type = new TypeToken<Response<Person>>() {
		}.getType();

		runAction(Actions.SET_DRIVER_STATUS, parameters, type, listener);
	}

	public void setRealtimePosition(String authKey, double lat, double lon,
			ServiceRequestListener<Boolean> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(3);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.LAT, Double.toString(lat)));
		parameters.add(new BasicNameValuePair(Parameters.LON, Double.toString(lon)));

		Type type = new TypeToken<Response<Boolean>>() {
		}.getType();

		runAction(Actions.SET_REALTIME_LOCATION, parameters, type, listener);
	}

	public void addUserToFavourites(String authKey, String userPid,
			ServiceRequestListener<Boolean> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.PID, userPid));

		Type type = new TypeToken<Response<Boolean>>() {
		}.getType();

		runAction(Actions.ADD_USER_TO_FAVOURITES, parameters, type, listener);
	}

	public void removeUserFromFavourites(String authKey, String userPid,
			ServiceRequestListener<Boolean> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.PID, userPid));

		Type type = new TypeToken<Response<Boolean>>() {
		}.getType();

		runAction(Actions.REMOVE_USER_FROM_FAVOURITES, parameters, type, listener);
	}

	public void getLanguages(ServiceRequestListener<List<Language>> listener) {

		Type listType = new TypeToken<Response<List<Language>>>() {
		}.getType();

		// Takes no parameters, so runAction passes a null parameter list to Request.
		runAction(Actions.GET_LANGUAGES, listType, listener);
	}

	public void getUserProfile(String authKey, ServiceRequestListener<Profile> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));

		Type type = new TypeToken<Response<Profile>>() {
		}.getType();

		runAction(Actions.GET_USER_PROFILE, parameters, type, listener);
	}

	/**
	 * Auth key, username, email, gender, both contact flags, visibility and the driver flag are
	 * always sent. Name, description and phone are sent only when non-null and non-empty.
	 * Birthday, language, currency and licence date are sent only when non-null, so an empty
	 * language or currency code is still sent.
	 */
	public void updateUserProfile(String authKey, String username, String firstName,
			String lastName, String description, String email, String phoneNumber, String gender,
			Date dateOfBirth, String languageCode, String currencyCode, boolean allowContactByEmail,
			boolean allowContactByPhone, String visibility, boolean isDriver,
			Date driversLicenseReceivedAt, String locationName, Float locationLat, Float locationLon,
			ServiceRequestListener<Profile> listener) {

		// Up to 19 pairs can be added, and the list grows past this starting size of 18.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(18);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.USERNAME, username));

		if (firstName != null && !firstName.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.FIRST_NAME, firstName));
		}

		if (lastName != null && !lastName.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.LAST_NAME, lastName));
		}

		if (description != null && !description.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.DESCRIPTION, description));
		}

		parameters.add(new BasicNameValuePair(Parameters.EMAIL, email));

		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.PHONE_NUMBER, phoneNumber));
		}

		parameters.add(new BasicNameValuePair(Parameters.GENDER, gender));

		if (dateOfBirth != null) {
			// Both date fields here are formatted with ISO8601DateParser.toString's boolean
			// argument set to true. setDriverStatus uses the one-argument form.
			parameters.add(new BasicNameValuePair(Parameters.BIRTHDAY, ISO8601DateParser.toString(
					dateOfBirth, true)));
		}

		if (languageCode != null) {
			parameters.add(new BasicNameValuePair(Parameters.LANGUAGE, languageCode));
		}

		if (currencyCode != null) {
			parameters.add(new BasicNameValuePair(Parameters.CURRENCY, currencyCode));
		}

		parameters.add(new BasicNameValuePair(Parameters.ALLOW_EMAIL, Boolean
				.toString(allowContactByEmail)));
		parameters.add(new BasicNameValuePair(Parameters.ALLOW_PHONE, Boolean
				.toString(allowContactByPhone)));

		parameters.add(new BasicNameValuePair(Parameters.VISIBILITY, visibility));

		parameters.add(new BasicNameValuePair(Parameters.IS_DRIVER, Boolean.toString(isDriver)));

		if (driversLicenseReceivedAt != null) {
			parameters.add(new BasicNameValuePair(Parameters.DRIVERS_LICENSE_RECEIVED_AT,
					ISO8601DateParser.toString(driversLicenseReceivedAt, true)));
		}

		// Location is sent as a complete set or not at all. A name with a null latitude leaves out
		// all three pairs.
		if (locationName != null && !locationName.isEmpty() && locationLat != null
				&& locationLon != null) {

			parameters.add(new BasicNameValuePair(Parameters.LOCATION_NAME, locationName));
			// The float is widened to double before formatting, so float rounding shows up in the
			// text; for example, 0.1f is sent as "0.10000000149011612".
			parameters.add(new BasicNameValuePair(Parameters.LOCATION_LAT, Double
					.toString(locationLat.floatValue())));
			parameters.add(new BasicNameValuePair(Parameters.LOCATION_LON, Double
					.toString(locationLon.floatValue())));
		}

		Type type = new TypeToken<Response<Profile>>() {
		}.getType();

		runAction(Actions.UPDATE_USER_PROFILE, parameters, type, listener);
	}

	/**
	 * Unlike the other actions, the upload calls return the Request that runAction built. The
	 * stream is passed through under the FILE part name and is not closed here.
	 */
	public Request<String> updateProfilePicture(String authKey, InputStream stream,
			ServiceRequestListener<String> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));

		Type type = new TypeToken<Response<String>>() {
		}.getType();

		return runAction(Actions.UPDATE_PROFILE_PICTURE, parameters, stream, Parameters.FILE, type,
				listener);
	}

	public void saveVehicle(String authKey, String make, String model, int numSeats,
			String description, ServiceRequestListener<Vehicle> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(5);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));
		parameters.add(new BasicNameValuePair(Parameters.MAKE, make));
		// Make and seat count are always sent. Model and description are sent only when non-empty.
		if (model != null && !model.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.MODEL, model));
		}
		parameters.add(new BasicNameValuePair(Parameters.NUM_SEATS, Integer.toString(numSeats)));
		if (description != null && !description.isEmpty()) {
			parameters.add(new BasicNameValuePair(Parameters.DESCRIPTION, description));
		}

		Type type = new TypeToken<Response<Vehicle>>() {
		}.getType();

		runAction(Actions.SAVE_VEHICLE, parameters, type, listener);
	}

	public Request<String> updateVehiclePicture(String authKey, InputStream data,
			ServiceRequestListener<String> listener) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

		parameters.add(new BasicNameValuePair(Parameters.AUTH_KEY, authKey));

		Type type = new TypeToken<Response<String>>() {
		}.getType();

		return runAction(Actions.UPDATE_VEHICLE_PICTURE, parameters, data, Parameters.FILE, type,
				listener);
	}

	private <T> Request<T> runAction(String action, Type typeOfResponseWithT,
			ServiceRequestListener<T> listener) {

		// A null parameter list is forwarded as is to Request.runRequest.
		return runAction(action, null, typeOfResponseWithT, listener);
	}

	private <T> Request<T> runAction(String action, List<NameValuePair> parameters,
			Type typeOfResponseWithT, ServiceRequestListener<T> listener) {

		// Every call builds a new Request, and nothing is reused between actions.
		String serviceUrl = getServiceUrl();

		Request<T> request = new Request<T>(serviceUrl, typeOfResponseWithT);
		// On completion the steps run in a fixed order: build the Result, let the caller's
		// listener see it, then fire the shared callbacks. The listener must run first because its
		// return value decides whether the error is reported again.
		request.runRequest(action, parameters, new RequestListener<T>() {

			@Override
			public void onRequestFinished(Response<T> response) {

				Result<T> result = buildResult(response);
				// Returning true stops the shared error callback. For example, a network error
				// with a false return reaches _listener.onNetworkFailed(isNetworkErrorNew).
				boolean handledError = listener.onRequestFinished(result);
				fireServiceCallbacks(result, handledError);
			}
		});

		return request;
	}

	private <T> Request<T> runAction(String action, List<NameValuePair> parameters,
			InputStream stream, String dataParam, Type typeOfResponseWithT,
			ServiceRequestListener<T> listener) {

		String serviceUrl = getServiceUrl();

		Request<T> request = new Request<T>(serviceUrl, typeOfResponseWithT);
		// Same completion flow as the form above, with the stream uploaded under the part name
		// given in dataParam.
		request.runRequest(action, parameters, stream, dataParam, new RequestListener<T>() {

			@Override
			public void onRequestFinished(Response<T> response) {

				Result<T> result = buildResult(response);
				boolean handledError = listener.onRequestFinished(result);
				fireServiceCallbacks(result, handledError);
			}
		});

		return request;
	}

	private String getServiceUrl() {

		String serviceUrl = BuildConstants.ApiV1;
		return serviceUrl;
	}

	/**
	 * Error and result are mutually exclusive. When the response has an error, result.result stays
	 * null even if the response carried one. The alert is copied in both cases.
	 */
	private <T> Result<T> buildResult(Response<T> response) {

		Result<T> result = new Result<T>();

		if (response.hasError()) {

			Error error = new Error();
			error.errorCode = response.errorCode;
			error.errorMessage = response.errorMessage;
			error.exception = response.exception;
			error.isNetworkError = response.isNetworkError;
			error.isNetworkErrorNew = response.isNetworkErrorNew;
			result.error = error;

		} else {

			result.result = response.result;
		}

		result.alert = response.alert;

		return result;
	}

	private <T> void fireServiceCallbacks(Result<T> result, boolean handledError) {

		// An error reaches the shared listener only if the caller did not claim it.
		if (!handledError && result.hasError()) {
			fireErrorCallback(result.error);
		}

		// The alert is forwarded on success as well as on failure, whether the error was handled
		// or not.
		if (result.hasAlert()) {
			_listener.onAlert(result.alert);
		}
	}

	private void fireErrorCallback(Error error) {

		// Network errors go to onNetworkFailed with only their new/old flag. All other errors,
		// including ones carrying only an exception, go to onRequestFailed whole.
		if (error.isNetworkError) {

			_listener.onNetworkFailed(error.isNetworkErrorNew);

		} else {

			_listener.onRequestFailed(error);
		}
	}

	/**
	 * An inner, non-static class, so run() can call the enclosing Service's fireServiceCallbacks.
	 */
	private class AsyncTestRunnable implements Runnable {

		ServiceRequestListener<Person> _testListener;

		public AsyncTestRunnable(ServiceRequestListener<Person> listener) {
			_testListener = listener;
		}

		@Override
		public void run() {
			Result<Person> result = new Result<Person>();
			// The made-up error has code 123 and isNetworkError false, so the shared callback for
			// it is onRequestFailed.
			result.error = new Error();
			result.error.errorCode = 123;
			result.error.errorMessage = "Test error message";

			// The listener's return value is ignored. handledError is passed as false, so
			// onRequestFailed runs after every test call.
			_testListener.onRequestFinished(result);
			fireServiceCallbacks(result, false);
		}
	}
}
