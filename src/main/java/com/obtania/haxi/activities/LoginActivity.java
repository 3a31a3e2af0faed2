/*
 * Signs a user in either with a username and password or through a Facebook session, then fetches
 * the signed-in person and hands the key and person to the app before finishing with RESULT_OK.
 * Both paths meet in getUserSelf: the password path sends credentials to Service.login, while the
 * Facebook path opens a read session whose status callback, once the session is open, posts the
 * access token to Service.loginFacebook. Each reply fills the shared fields _authKey, _isNewUser
 * and _loggedInUsingFacebook, which getUserSelf then reads. The Facebook session is restored in
 * onCreate, and the status callback is attached in onStart and detached in onStop.
 */
package com.obtania.haxi.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.obtania.haxi.App;
import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Auth;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;

import java.util.Arrays;

public class LoginActivity extends BaseScreenTrackingActivity {
	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Requested on every Facebook open, both a fresh login and a reopen of a cached token.
	 */
	private String[] _permissions = { "public_profile", "email", "user_friends" };

	/**
	 * Built in the constructor so one instance exists before onCreate hands it to restoreSession,
	 * and the same reference can later be added and removed.
	 */
	private Session.StatusCallback _statusCallback;

	private ServiceListenerAdapter _listener;
	private Service _api;
	private ProgressDialog _progressDialog;

	private String _authKey;
	private boolean _isNewUser;
	private boolean _loggedInUsingFacebook;

	public LoginActivity() {
		_statusCallback = new SessionStatusCallback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service delivers through this listener, whose onStart and onStop calls follow the
		// activity's own.
		_listener = new ServiceListenerAdapter(this);
		_api = new Service(_listener);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_login);

		FontHelper.overrideFonts(this);

		// Password field uses the default typeface rather than the overridden one
		EditText password = (EditText) findViewById(R.id.text_password);
		password.setTypeface(Typeface.DEFAULT);

		Button button = (Button) findViewById(R.id.button_login);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});

		Button buttonFacebook = (Button) findViewById(R.id.button_login_facebook);
		buttonFacebook.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing first clears any cached token and installs a brand-new active session,
				// so each tap opens a fresh session rather than reusing an old one.
				logOutFacebook();
				logInUsingFacebook();
			}
		});

		// Leaves an active session in place, which onStart needs because it calls addCallback on
		// Session.getActiveSession() without a null check.
		restoreFacebookSession(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		_listener.onStart();
		Session.getActiveSession().addCallback(_statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		_listener.onStop();
		Session.getActiveSession().removeCallback(_statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login screen's result back to the session so it can finish opening
		// and fire the status callback.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stored so restoreFacebookSession can rebuild the session when the activity is recreated.
		Session.saveSession(session, outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
				break;
	
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		
		return retValue;
	}

	private void restoreFacebookSession(Bundle savedInstanceState) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "restoreFacebookSession");
		}

		Session session = Session.getActiveSession();

		// A session that is still active, for example across a configuration change in the same
		// process, is kept as it is.
		if (session == null) {
			if (savedInstanceState != null) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "savedInstanceState != null");
				}
				session = Session.restoreSession(this, null, _statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "session = new Session()");
				}
				session = new Session(this);
			}
			Session.setActiveSession(session);
			// A cached token means the session can be opened without a login prompt, which leads
			// through the callback straight to the server login.
			if (session.getState()
					.equals(SessionState.CREATED_TOKEN_LOADED)) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "SessionState == CREATED_TOKEN_LOADED");
				}
				Session.OpenRequest request = new Session.OpenRequest(this);
				request.setPermissions(Arrays.asList(_permissions));
				request.setCallback(_statusCallback);
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "openForRead (in restore)");
				}
				session.openForRead(request);
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "after openForRead (in restore)");
				}
			}
		}
	}

	private void logInUsingFacebook() {
		TrackerHelper.trackEvent(TrackerHelper.Category.Login,
				"Log in Facebook");

		Session session = Session.getActiveSession();

		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setPermissions(Arrays.asList(_permissions));
		request.setCallback(_statusCallback);

		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "openForRead");
		}
		session.openForRead(request);
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "after openForRead");
		}
	}

	private void logOutFacebook() {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "logOutFacebook");
		}

		Session session = Session.getActiveSession();
		// Detaching first keeps the closing state change from reaching onSessionStateChanged,
		// which would otherwise call this method again.
		session.removeCallback(_statusCallback);
		session.closeAndClearTokenInformation();

		session = new Session(this);
		Session.setActiveSession(session);
	}

	private void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		// Without an error only an opened state acts; states such as opening are ignored.
		if (exception == null) {
			if (state.isOpened()) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "Session opened");
				}
				sendAccessTokenToServer(session.getAccessToken());
			}
			return;
		}

		// Reached only when an exception came with the state.
		if (state.isClosed()) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Session closed");
			}
		}

		if (exception != null) {
			if (exception instanceof FacebookOperationCanceledException) {
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.d(TAG, "User cancelled login.");
				}
			} else {
				FragmentManager manager = getSupportFragmentManager();
				String message = exception.getLocalizedMessage();
				if (BuildConstants.IS_LOG_ENABLED) {
					Log.e(TAG, "Error: " + message);
				}
				AlertDialogFragment.newInstance(message).show(manager, "alert");
			}

			// A cancel or an error resets to a fresh, unopened session so the next tap starts
			// cleanly.
			logOutFacebook();
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.d(TAG, "Facebook status callback: " + state);
			}
			onSessionStateChanged(session, state, exception);
		}
	}

	private void sendAccessTokenToServer(String accessToken) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "sendAccessTokenToServer");
		}
		// Not cancelable, so it stays up through both server calls until getUserSelf or a failed
		// reply dismisses it.
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		_progressDialog.setContentView(R.layout.progress_view);

		_api.loginFacebook(accessToken, new ServiceRequestListener<Auth>() {
			@Override
			public boolean onRequestFinished(Result<Auth> result) {
				// On failure the dialog is dismissed and the Facebook session reset; on success
				// the dialog stays up for the profile fetch.
				if (result.isOK() && result.hasResult()) {
					_authKey = result.result.key;
					_isNewUser = NullHelper.booleanValue(result.result.isNewUser);
					// Debug and dev builds always count as a new user, so the welcome screen is
					// shown on each Facebook login.
					if (BuildConstants.IS_DEBUG || BuildConstants.IS_DEV) {
						_isNewUser = true;
					}
					_loggedInUsingFacebook = true;

					if (BuildConstants.IS_LOG_ENABLED) {
						Log.d(TAG, "loginFacebook: authKey received");
					}
					getUserSelf();
				} else {
					_progressDialog.dismiss();
					logOutFacebook();
				}
				return false;
			}
		});
	}

	private void logIn() {
		EditText username = (EditText) findViewById(R.id.text_username);
		EditText password = (EditText) findViewById(R.id.text_password);

		// Empty fields make the tap a no-op. This path shows no progress dialog and has no failure
		// branch of its own.
		if ((username.length() == 0) || (password.length() == 0)) {
			return;
		}

		TrackerHelper.trackEvent(TrackerHelper.Category.Login, "Log in username/password");

		_api.login(username.getText().toString(), password.getText().toString(),
				new ServiceRequestListener<Auth>() {
					@Override
					public boolean onRequestFinished(Result<Auth> result) {
						if (result.isOK() && result.hasResult()) {
							_authKey = result.result.key;
							_loggedInUsingFacebook = false;
							_isNewUser = false;

							if (BuildConstants.IS_LOG_ENABLED) {
								Log.d(TAG, "authKey received");
							}
							getUserSelf();
						}
						return false;
					}
				});
	}

	private void getUserSelf() {
		// Checked only when Java assertions are enabled; both callers set the key just before
		// calling.
		assert(_authKey != null);
		_api.getUserSelf(_authKey,
			new ServiceRequestListener<Person>() {
				@Override
				public boolean onRequestFinished(Result<Person> result) {
					// The password path never creates a dialog, so the field may be null here.
					if (_progressDialog != null) {
						_progressDialog.dismiss();
					}
					if (result.isOK() && result.hasResult()) {
						App.getInstance().didLogIn(_authKey, result.result, _loggedInUsingFacebook);
						// The welcome screen is started before this activity finishes, so it opens
						// on top.
						if (_isNewUser) {
							Intent intent = new Intent(LoginActivity.this,
									WelcomeNewUserActivity.class);
							startActivity(intent);
						}
						// The caller gets RESULT_OK only after the profile is fetched; if the
						// fetch fails the activity stays open.
						LoginActivity.this.setResult(Activity.RESULT_OK);
						LoginActivity.this.finish();
					}
					return false;
				}
			});
	}
}
