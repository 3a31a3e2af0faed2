/*
 * Wraps the asynchronous RestFacade calls. Each public method turns a raw token into an
 * Authorization value, fills in any request body, and gives Retrofit a callback that reports to
 * the caller's per-request listener. On failure that listener is told first: with a false flag and
 * a null result, or, in the detailed variant, with status, message and code. handleError then
 * classifies the same RetrofitError and reports it to the ServiceListener passed to the
 * constructor, except when getShoutout or getComments get true back from their listener. The
 * private helpers read status, message and code from the error, and BuildFacade sets up the
 * adapter, HTTP client and Gson converter that each Service uses. On Android, Retrofit runs these
 * callbacks on the main thread by default.
 */
package com.obtania.haxi.api.v2;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.api.entities.Currency;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.request.BooleanSerializer;
import com.obtania.haxi.api.request.DateSerializer;
import com.obtania.haxi.api.request.MessageSerializer;
import com.obtania.haxi.api.request.ShoutoutSerializer;
import com.obtania.haxi.api.v2.entities.BaseMessage;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.api.v2.entities.ClientError;
import com.obtania.haxi.api.v2.entities.Comment;
import com.obtania.haxi.api.v2.entities.MessageWithText;
import com.obtania.haxi.api.v2.entities.Payment;
import com.obtania.haxi.api.v2.entities.PaymentCard;
import com.obtania.haxi.api.v2.entities.PinCheck;
import com.obtania.haxi.api.v2.entities.Ping;
import com.obtania.haxi.api.v2.entities.PushRegistration;
import com.obtania.haxi.api.v2.entities.ServerError;
import com.obtania.haxi.api.v2.entities.ShoutoutWithText;
import com.obtania.haxi.api.v2.entities.Statistics;
import com.obtania.haxi.api.v2.entities.TokenizedPaymentCard;
import com.obtania.haxi.util.HttpClientFactory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.HttpClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.ApacheClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class Service {	
	/**
	 * A status value that the httpStatus given to detailed listeners can be compared against. 410
	 * lies in 400–499, so handleError treats it as a client error.
	 */
	public static final int HTTP_STATUS_GONE = 410;

	private static final String TAG = "ServiceV2";
	
	/**
	 * Receives every error that handleError classifies. It is assigned only in the constructor.
	 */
	private ServiceListener _listener;
	private RestFacade _facade;
	
	public Service(ServiceListener listener)
	{		
		// Each Service builds its own RestAdapter, HTTP client and Gson converter, so creating
		// many instances repeats that setup.
		_facade = BuildFacade();
		_listener = listener;
	}
	
	/* API */
	public void ping(final ServiceRequestListener<Ping> listener)
	{				
		// Pattern shared by most methods below. On failure the request listener hears false with a
		// null result first, then handleError reports the cause to the shared ServiceListener. On
		// success only the request listener is called.
		_facade.ping(new Callback<Ping>() {
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);				
				handleError(error);
			}
			@Override
			public void success(Ping p, Response response) {
				listener.onFinished(true, p);
			}			
		});
	}
	
	public void createShoutout(String authToken, String locationName, double lat, double lon, String text, final ServiceRequestListener<BaseShoutout> listener)
	{
		// Every method converts the token the same way, so a null token sends the request without
		// an Authorization header.
		String auth = createAuthHeaderValue(authToken);
		
		// Built as a ShoutoutWithText but sent through the BaseShoutout-typed facade method. Only
		// the four fields set below are filled in.
		BaseShoutout baseShoutout = new ShoutoutWithText();
		baseShoutout.locationName = locationName;
		baseShoutout.locationLat = lat;
		baseShoutout.locationLon = lon;
		baseShoutout.description = text;
				
		_facade.createShoutout(auth, baseShoutout, new Callback<BaseShoutout>() {			
			@Override
			public void success(BaseShoutout shoutout, Response response) {
				listener.onFinished(true, shoutout);
			}
			
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}

	/**
	 * Uses the detailed listener, so the caller sees the HTTP status, the server's error text and
	 * its code, and can compare httpStatus with HTTP_STATUS_GONE.
	 */
	public void getShoutout(String authToken, String shoutoutPid, final ServiceRequestMoreDetailedErrorListener<BaseShoutout> listener)
	{
		String auth = createAuthHeaderValue(authToken);

		_facade.getShoutout(auth, shoutoutPid, new Callback<BaseShoutout>() {
			@Override
			public void success(BaseShoutout shoutout, Response response) {
				int httpStatus = response.getStatus();
				// On success the message is null and the code is 0, e.g. (true, null, 0, 200,
				// shoutout) for a 200 reply.
				listener.onFinished(true, null, 0, httpStatus, shoutout);
			}

			@Override
			public void failure(RetrofitError error) {
				// Status, message and code are each read from the same error. A network failure
				// with no response gives status 0, code 0 and Retrofit's own message.
				int httpStatus = getHttpStatusCode(error);
				String errorMessage = getErrorMessage(error);
				int errorCode = getErrorCode(error);
				// A true return means the listener handled the failure itself, so the shared
				// ServiceListener is not told. A false return routes the error through handleError
				// as in the simpler methods.
				boolean errorWasHandlededByListener = listener.onFinished(false, errorMessage, errorCode, httpStatus, null);
				if (!errorWasHandlededByListener) {
					handleError(error);
				}
			}
		});
	}

	public void getPerson(String authToken, String personPid, final ServiceRequestListener<Person> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.getPerson(auth, personPid, new Callback<Person>() {
			
			@Override
			public void success(Person p, Response response) {
				response.getStatus();
				listener.onFinished(true, p);
			}
			
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);	
				handleError(error);
			}
		});
	}
	
	public void deleteShoutout(String authToken, String shoutoutPid, final ServiceRequestListener<Void> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.deleteShoutout(auth, shoutoutPid, new Callback<Void>() {
			@Override
			public void success(Void result, Response response) {
				listener.onFinished(true, result);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}

	/**
	 * Overload without a token. createAuthHeaderValue(null) yields null, so the search goes out
	 * without an Authorization header.
	 */
	public void searchShoutouts(double lat, double lon, float radiusKm,
								final ServiceRequestListener<List<BaseShoutout>> listener)
	{
		searchShoutouts(null, lat, lon, radiusKm, listener);
	}

	public void searchShoutouts(String authToken, double lat, double lon, float radiusKm,
								final ServiceRequestListener<List<BaseShoutout>> listener)
	{
		String auth = createAuthHeaderValue(authToken);

		_facade.searchShoutouts(auth, lat, lon, radiusKm, new Callback<List<BaseShoutout>>() {

			@Override
			public void success(List<BaseShoutout> result, Response response) {
				listener.onFinished(true, result);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}
	
	public void createComment(String authToken, String threadPid, String text, final ServiceRequestListener<Comment> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		// Only the text and the thread pid are set; anything else in the Comment stays at its
		// default when serialized.
		Comment comment = new Comment();
		comment.message = text;
		comment.threadPid = threadPid;
		
		_facade.createComment(auth, comment, new Callback<Comment>() {
			@Override
			public void success(Comment comment, Response response) {
				listener.onFinished(true, comment);				
			}
			
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);	
				handleError(error);
			}
		});
	}
	
	public void deleteComment(String authToken, String commentPid, final ServiceRequestListener<Void> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.deleteComment(auth, commentPid, new Callback<Void>() {
			@Override
			public void success(Void result, Response response) {
				listener.onFinished(true, result);
			}
			
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}
	
	public void getComments(String authToken, String threadPid, final ServiceRequestMoreDetailedErrorListener<List<Comment>> listener)
	{
		String auth = createAuthHeaderValue(authToken);

		_facade.getCommentsForThread(auth, threadPid, new Callback<List<Comment>>() {
			@Override
			public void success(List<Comment> comments, Response response) {
				int httpStatus = response.getStatus();
				listener.onFinished(true, null, 0, httpStatus, comments);
			}

			@Override
			public void failure(RetrofitError error) {
				int httpStatus = getHttpStatusCode(error);
				String errorMessage = getErrorMessage(error);
				int errorCode = getErrorCode(error);
				// Same two-way failure handling as getShoutout: handleError runs only when the
				// listener returns false.
				boolean errorWasHandlededByListener = listener.onFinished(false, errorMessage, errorCode, httpStatus, null);
				if (!errorWasHandlededByListener) {
					handleError(error);
				}
			}
		});
	}
	
	public void getMessageInbox(String authToken, final ServiceRequestListener<List<BaseMessage>> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.getMessageInbox(auth, new Callback<List<BaseMessage>>() {

			@Override
			public void success(List<BaseMessage> list, Response response) {
				listener.onFinished(true, list);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}
	
	public void getMessageConversation(String authToken, String userPid, final ServiceRequestListener<List<BaseMessage>> listener)
	{	
		String auth = createAuthHeaderValue(authToken);
		
		_facade.getConversationWithUser(auth, userPid, new Callback<List<BaseMessage>>(){

			@Override
			public void success(List<BaseMessage> list, Response response) {
				listener.onFinished(true, list);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
			
		});
	}
	
	public void createMessage(String authToken, String userPid, String text, final ServiceRequestListener<BaseMessage> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		MessageWithText message = new MessageWithText();
		message.toUserId = userPid;
		message.text = text;
		
		_facade.createMessage(auth, message, new Callback<BaseMessage>() {

			@Override
			public void success(BaseMessage message, Response response) {
				listener.onFinished(true, message);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);	
				handleError(error);
			}
			
		});
	}
	
	public void deleteMessage(String authToken, String messagePid, final ServiceRequestListener<Void> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.deleteMessage(auth, messagePid, new Callback<Void>() {
			@Override
			public void success(Void result, Response response) {
				listener.onFinished(true, result);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}			
		});
	}
	
	public void getPaymentCard(String authToken, final ServiceRequestListener<PaymentCard> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		_facade.getPaymentCard(auth, new Callback<PaymentCard>() {

			@Override
			public void success(PaymentCard paymentCard, Response response) {
				listener.onFinished(true, paymentCard);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}			
		});
	}
	
	public void savePaymentCard(String authToken, String token, int pinCode, final ServiceRequestListener<PaymentCard> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		TokenizedPaymentCard card = new TokenizedPaymentCard();
		// The pin is stored as given. Unlike checkPin, there is no range assertion here.
		card.pinCode = pinCode;
		card.token = token;
		
		_facade.savePaymentCard(auth, card, new Callback<PaymentCard>() {

			@Override
			public void success(PaymentCard paymentCard, Response response) {
				listener.onFinished(true, paymentCard);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}			
		});
	}
	
	public void checkPin(String authToken, int pinCode, final ServiceRequestListener<PinCheck> listener)
	{
		// assert runs only when assertions are enabled for the runtime; otherwise an out-of-range
		// pin is sent unchecked. The range 0–9999 admits 0000 as the int 0.
		assert pinCode >= 0;
		assert pinCode <= 9999;
		
		String auth = createAuthHeaderValue(authToken);
		
		_facade.checkPin(auth, pinCode, new Callback<PinCheck>() {
		
			@Override
			public void success(PinCheck pinCheck, Response response) {
				listener.onFinished(true, pinCheck);
			}
		
			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}

		});		
	}
	
	public void payDriver(String authToken, String driverPid, BigDecimal amount, String currencyCode,
			int pinCode, final ServiceRequestMoreDetailedErrorListener<Payment> listener)
	{
		String auth = createAuthHeaderValue(authToken);
		
		// The amount is a BigDecimal, so the body carries an exact decimal such as 12.50 rather
		// than a binary floating value.
		Payment payment = new Payment();
		payment.recipientPid = driverPid;
		payment.amount = amount;
		payment.currencyCode = currencyCode;
		payment.pinCode = pinCode;
		
		_facade.payDriver(auth, payment, new Callback<Payment>() {

			@Override
			public void success(Payment payment, Response response) {
				int httpStatus = response.getStatus();
				listener.onFinished(true, null, 0, httpStatus, payment);
			}

			@Override
			public void failure(RetrofitError error) {
				int httpStatus = getHttpStatusCode(error);
				String errorMessage = getErrorMessage(error);
				int errorCode = getErrorCode(error);
				// Unlike getShoutout and getComments, the listener's return value is ignored here,
				// so handleError always runs after a failed payment.
				listener.onFinished(false, errorMessage, errorCode, httpStatus, null);
				handleError(error);
			}
			
		});
	}
	
	public void getCurrencies(final ServiceRequestListener<List<Currency>> listener)
	{
		// Sent without an Authorization header; no token is taken.
		_facade.getCurrencies(new Callback<List<Currency>>() {

			@Override
			public void success(List<Currency> currencies, Response response) {
				listener.onFinished(true, currencies);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
			
		});
	}
	
	/**
	 * The listener comes first in this signature, unlike the others. It is not declared final but
	 * is never reassigned, which the anonymous class needs in order to capture it on Java 8 and
	 * later.
	 */
	public void getUserStatistics(ServiceRequestListener<Statistics> listener, double lat, double lon)
	{
		_facade.getUserStatistics(lat, lon, new Callback<Statistics>() {

			@Override
			public void success(Statistics statistics, Response response) {
				listener.onFinished(true, statistics);
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
		});
	}
	
	public void registerPush(String authToken, String pushRegistrationId, final ServiceRequestListener<String> listener)
	{			
		String auth = createAuthHeaderValue(authToken);
		
		PushRegistration registration = new PushRegistration();
		registration.registrationId = pushRegistrationId;
		
		_facade.registerPush(auth, registration, new Callback<PushRegistration>() {

			@Override
			public void success(PushRegistration registration, Response response) {
				// The listener receives the id echoed in the server's reply, not the id that was
				// passed in.
				listener.onFinished(true, registration.registrationId);
			}

			@Override
			public void failure(RetrofitError error) {
				
				listener.onFinished(false, null);
				handleError(error);				
			}
			
		});
	}

	public void unregisterPush(String pushRegistrationId, final ServiceRequestListener<Void> listener)
	{
		// No Authorization header is sent for this call; only the id in the path is given.
		_facade.unregisterPush(pushRegistrationId, new Callback<Void>() {

			@Override
			public void success(Void result, Response response) {
				listener.onFinished(true, result);
			}

			@Override
			public void failure(RetrofitError error) {

				listener.onFinished(false, null);
				handleError(error);
			}

		});
	}
	
	public void testClientError(final ServiceRequestListener<String> listener)
	{
		_facade.testClientError(new Callback<String>() {

			@Override
			public void success(String result, Response response) {
				// Passes a fixed marker string instead of the decoded body, so the listener learns
				// only that the call succeeded.
				listener.onFinished(true, "yolo");
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
			
		});
	}
	
	public void testServerError(final ServiceRequestListener<String> listener)
	{
		_facade.testServerError(new Callback<String>() {

			@Override
			public void success(String result, Response response) {
				// As in testClientError, a fixed string replaces the decoded body.
				listener.onFinished(true, "roflmao");
			}

			@Override
			public void failure(RetrofitError error) {
				listener.onFinished(false, null);
				handleError(error);
			}
			
		});
	}
	
	/* HELPERS */

	private static String createAuthHeaderValue(String authToken) {
		// Example: "abc123" becomes "Token abc123"; null stays null, so the facade leaves the
		// header out.
		return authToken != null ? "Token " + authToken : null;		
	}

	/**
	 * Turns a RetrofitError into a ServiceListener callback. An SSL handshake failure goes to
	 * onError, other network errors to onNetworkFailed, 4xx and 5xx replies to onClientError or
	 * onServerError with the decoded body, and everything else to onError.
	 */
	private void handleError(RetrofitError error) {

		try {
			if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "handleError: " + error.getLocalizedMessage());
			
			// Checked before isNetworkError because SSLHandshakeException is an IOException, which
			// Retrofit reports as a network error. Swapping the order would send handshake
			// failures to onNetworkFailed.
			boolean isProblemWithSSL = error.getCause() != null && error.getCause() instanceof SSLHandshakeException;

			if (isProblemWithSSL) {
				// Logged at error level whether or not IS_LOG_ENABLED is set, unlike the debug
				// lines.
				Log.e(TAG, "handleError: " + error.getLocalizedMessage());
				_listener.onError(error.getLocalizedMessage());
			}
			else if (error.isNetworkError()) {
				Log.e(TAG, "handleError: " + error.getLocalizedMessage());
				_listener.onNetworkFailed();
			}
			else {			
				// Reached for HTTP and conversion failures. For example, a 200 reply whose body
				// fails to decode still has a response, matches neither range and ends in the
				// final onError branch.
				Response response = error.getResponse();
	
				if (response != null) {
					
					int httpStatusCode = response.getStatus();
					if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "HTTP status code: " + httpStatusCode);
					
					boolean isClientError = isHttpStatusClientError(httpStatusCode);
					boolean isServerError = isHttpStatusServerError(httpStatusCode);
					
					if (isClientError) {
						// Calls getBodyAs directly rather than getErrorBody, so a body that cannot
						// be converted throws into the catch below and is reported through
						// onError.
						ClientError clientError = (ClientError) error.getBodyAs(ClientError.class);
						_listener.onClientError(clientError, httpStatusCode);
					}
					else if (isServerError) {
						ServerError serverError = (ServerError) error.getBodyAs(ServerError.class);
						_listener.onServerError(serverError, httpStatusCode);
					}
					else {
						_listener.onError(error.getLocalizedMessage());
					}					
				}
				else {
					// With no response at all there is no status to classify, so Retrofit's own
					// message is passed on.
					_listener.onError(error.getLocalizedMessage());
				}
			}			
		} catch (Exception e) {
			// Any exception above ends here and produces an onError call, including one thrown by
			// a ServiceListener callback. A listener that throws can therefore be called twice for
			// one failure.
			e.printStackTrace();
			// String.valueOf turns a null message into the text "null", because Log needs a
			// non-null message.
			Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
			_listener.onError(e.getLocalizedMessage());
		}
	}

	private static int getHttpStatusCode(RetrofitError error) {

		// 0 stands for "no response", e.g. a network failure; a real HTTP status is never 0, so
		// callers can tell the cases apart.
		int httpStatusCode = 0;
		Response response = error.getResponse();
		if (response != null) {
			httpStatusCode = response.getStatus();
		}
		return httpStatusCode;
	}

	/**
	 * Prefers the server's message from the 4xx or 5xx body. It falls back to Retrofit's message
	 * when there is no response, the status is outside those ranges, or the body is empty or
	 * unreadable.
	 */
	private static String getErrorMessage(RetrofitError error) {

		String errorMessage;
		Response response = error.getResponse();

		if (response != null) {

			// Re-reads the same response through getHttpStatusCode, so this equals
			// response.getStatus().
			int httpStatusCode = getHttpStatusCode(error);
			if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "HTTP status code: " + httpStatusCode);

			boolean isClientError = isHttpStatusClientError(httpStatusCode);
			boolean isServerError = isHttpStatusServerError(httpStatusCode);

			if (isClientError) {
				ClientError clientError = (ClientError) getErrorBody(error, ClientError.class);
				// A body that decodes but has a null message yields null here, not the fallback
				// text.
				errorMessage = clientError != null ? clientError.message : error.getLocalizedMessage();
			}
			else if (isServerError) {
				ServerError serverError = (ServerError) getErrorBody(error, ServerError.class);
				// Same rule for 5xx: a decoded ServerError with a null message gives null.
				errorMessage = serverError != null ? serverError.message : error.getLocalizedMessage();
			}
			else {
				errorMessage = error.getLocalizedMessage();
			}
		}
		else {
			errorMessage = error.getLocalizedMessage();
		}

		return errorMessage;
	}

	/**
	 * Only 4xx bodies carry a code. It returns 0 for 5xx, other statuses, missing responses and
	 * empty or unreadable bodies.
	 */
	private static int getErrorCode(RetrofitError error) {

		Response response = error.getResponse();

		if (response != null) {

			int httpStatusCode = getHttpStatusCode(error);
			boolean isClientError = isHttpStatusClientError(httpStatusCode);

			if (isClientError) {
				ClientError clientError = (ClientError) getErrorBody(error, ClientError.class);
				// Example: a 403 reply whose body decodes to code 20036 returns 20036, while the
				// same body on a 503 returns 0.
				return clientError != null ? clientError.code : 0;
			}
		}

		return 0;
	}

	/**
	 * The error body read as the type, or null when it is empty or cannot be read as that type.
	 */
	private static Object getErrorBody(RetrofitError error, Class<?> type) {
		try {
			// Retrofit wraps conversion failures in a RuntimeException; catching it lets
			// getErrorMessage and getErrorCode fall back instead of throwing.
			return error.getBodyAs(type);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean isHttpStatusClientError(int statusCode) {
		// 400 through 499 inclusive, so 410 counts as a client error; the 0 from getHttpStatusCode
		// matches neither this range nor the server range.
		return (statusCode >= 400 && statusCode < 500);
	}

	private static boolean isHttpStatusServerError(int statusCode) {
		// 500 through 599 inclusive; anything from 600 up falls to the generic branches.
		return (statusCode >= 500 && statusCode < 600);
	}

    
	/**
	 * Runs once per Service from the constructor; the returned proxy sends every RestFacade call
	 * through the adapter configured here.
	 */
	private static RestFacade BuildFacade() {
		// Log level FULL makes Retrofit log request and response lines, headers and bodies; NONE
		// turns its logging off.
		RestAdapter.Builder restBuilder = new RestAdapter.Builder();
		
		// Logging.
		restBuilder.setLogLevel(BuildConstants.IS_LOG_ENABLED ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);
		
		// HTTP client.
		HttpClient client = HttpClientFactory.createHttpClient();
		// ApacheClient adapts the HttpClient from HttpClientFactory, so that client's settings
		// apply to every request.
		ApacheClient restClient = new ApacheClient(client);
		restBuilder.setClient(restClient);

		// Custom type serialization.
		GsonBuilder gsonBuilder = new GsonBuilder();
		// registerTypeAdapter binds each adapter to exactly that type. A List<BaseShoutout> reply
		// is decoded element by element through ShoutoutSerializer, but subclasses are not matched
		// by these registrations.
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanSerializer());
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gsonBuilder.registerTypeAdapter(BaseMessage.class, new MessageSerializer());
		gsonBuilder.registerTypeAdapter(BaseShoutout.class, new ShoutoutSerializer());
		Gson gson = gsonBuilder.create();
		// The same Gson instance writes @Body objects and reads replies, including the error
		// bodies read by getBodyAs in handleError and getErrorBody.
		GsonConverter converter = new GsonConverter(gson);

		restBuilder.setConverter(converter);
		
		// Endpoint.
		String endPoint = BuildConstants.ApiV2;
		// RestFacade paths begin with "/", so they are appended to this base, e.g. the base
		// followed by /test/ping.
		restBuilder.setEndpoint(endPoint);
		
		// Build.
		RestAdapter restAdapter = restBuilder.build();
		// create returns a proxy whose methods turn each annotated call into an HTTP request using
		// this adapter's client, converter and endpoint.
		RestFacade facade = restAdapter.create(RestFacade.class);
		
		return facade;
	}
}
