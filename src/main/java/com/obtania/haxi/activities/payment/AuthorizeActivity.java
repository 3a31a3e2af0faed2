/*
 * One screen handles three PIN steps, chosen by the ARGUMENT_PIN_ACTION extra: authorizing with an
 * existing PIN, entering a new PIN, and confirming that new PIN. The text watcher calls checkPin
 * once the field holds four characters, but only after onResume has run. In authorize mode the PIN
 * is checked by the server and, if correct, SelectAmountActivity opens. In enter mode a second
 * instance opens in confirm mode with the typed PIN as "PinCode". When confirm mode succeeds,
 * EnterCreditCardDetailsActivity opens and RESULT_OK is returned, and the enter instance then
 * finishes as well.
 */
package com.obtania.haxi.activities.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoUserAndPinArgumentConstants;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.PinCheck;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.FormatHelper;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;

/**
 * Used at several steps in the payment chain:
 * <ul>
 * <li> before going to select amount </li>
 * <li> to enter a new PIN </li>
 * <li> to confirm the new PIN </li>
 * </ul>
 */
public class AuthorizeActivity extends FragmentActivity implements PaymentInfoUserAndPinArgumentConstants
{
	private static final String TAG = AuthorizeActivity.class.getSimpleName();

	// Intent
	public static final String ARGUMENT_PIN_ACTION = "PinAction";
	/**
	 * Values for ARGUMENT_PIN_ACTION. Every comparison uses equalsIgnoreCase, so "authorize" also
	 * selects authorize mode.
	 */
	public static final String PIN_ACTION_AUTHORIZE = "Authorize";
	public static final String PIN_ACTION_ENTER_NEW_PIN = "EnterNewPin";
	public static final String PIN_ACTION_CONFIRM_NEW_PIN = "ConfirmNewPin";

	/**
	 * checkPin acts only when the length is exactly this, so a three-character entry just waits.
	 */
	private static final int PIN_LENGTH = 4;
	/**
	 * Sentinel for "no PIN held". clearPin restores it, and confirm mode uses it as the default
	 * when the "PinCode" extra is missing.
	 */
	private static final int PIN_NOT_ENTERED = -1;

	// Services
	private ServiceV2ListenerAdapter _listener;
	private Service _api;

	/**
	 * True while a server check is running or after the retries have run out. afterTextChanged
	 * ignores edits while it is set.
	 */
	private boolean _isEditTextDisabled;
	/**
	 * Stays false until the first onResume, so text changes before then, such as restored field
	 * text, do not reach checkPin.
	 */
	private boolean _hasResumed;

	// Widgets
	private TextView _textInfo;
	private EditText _editTextPin;

	private String _screenName;
	private String _pinAction;
	/**
	 * In confirm mode this holds the first PIN passed in by the enter step. Otherwise it holds the
	 * last accepted PIN, which gotoNext forwards as "PinCode".
	 */
	private int _pinCode;
	/**
	 * onActivityResult matches this value, and gotoNext uses it only when it starts the confirm
	 * step.
	 */
	private static int REQUEST_CODE_FINISH_ACTIVITY = 1337;
	/**
	 * Posts _jobGotoEnterNewPin after the retries run out. onDestroy removes that job.
	 */
	private Handler _handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onCreate");

		_listener = new ServiceV2ListenerAdapter(this);
		_api = new Service(_listener);
		_handler = new Handler();
	    // Initialisation
		_isEditTextDisabled = false;
		_pinCode = PIN_NOT_ENTERED;

		// Layout
		setContentView(R.layout.activity_pay_authorize_payment);
		FontHelper.overrideFonts(this);
		
		final TextView textTitle = (TextView)findViewById(R.id.text_title);
		
		// Handle intent
	    Intent intent = getIntent();
	    // If the extra is missing this is null, and the equalsIgnoreCase call below throws
	    // NullPointerException.
	    _pinAction = intent.getStringExtra(ARGUMENT_PIN_ACTION);
	    if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "PinAction = " + _pinAction);

	    if (_pinAction.equalsIgnoreCase(PIN_ACTION_AUTHORIZE))
	    {
			setTitle(getString(R.string.payment_authorize_title));
			textTitle.setText(R.string.payment_authorize_text_caption);

			// onStart passes this name to TrackerHelper.
			_screenName = "Authorize payment with PIN";
	    }
	    else if (_pinAction.equalsIgnoreCase(PIN_ACTION_ENTER_NEW_PIN))
	    {
			setTitle(getString(R.string.payment_enter_new_pin_title));
			textTitle.setText(R.string.payment_enter_new_pin_text_caption);

			_screenName = "Enter new payment PIN";
	    }
	    else if (_pinAction.equalsIgnoreCase(PIN_ACTION_CONFIRM_NEW_PIN))
	    {
			setTitle(getString(R.string.payment_confirm_new_pin_title));
			textTitle.setText(R.string.payment_confirm_new_pin_text_caption);

			_screenName = "Confirm new payment PIN";

			// Set by the enter-mode instance in gotoNext.
			_pinCode = getIntent().getIntExtra("PinCode", PIN_NOT_ENTERED);
			assert _pinCode != PIN_NOT_ENTERED;
	    }
	    else
	    {
	    	// Any other action ends creation with this exception.
	    	throw new RuntimeException("Pin action '" + _pinAction + "' is not supported");
	    }
	    
		// Get widgets
		_textInfo = (TextView)findViewById(R.id.text_info);
		// Stays hidden until the server reports a wrong PIN.
		_textInfo.setVisibility(View.INVISIBLE);

		_editTextPin = (EditText)findViewById(R.id.edit_pin);
		_editTextPin.addTextChangedListener(new TextWatcher()
		{
			// Unused
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			/**
			 * Handle change in text
			 */
			@Override
			public void afterTextChanged(Editable s)
			{
				if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "afterTextChanged: _hasResumed = " + _hasResumed);

				// clearPinInput's setText("") also fires this callback, but an empty string fails
				// the length test in checkPin, so nothing happens.
				if (!_isEditTextDisabled && _hasResumed)
				{
					checkPin();
				}
			}
		});
		
		// Add UP button
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onStart");
		TrackerHelper.trackScreen(_screenName);

		_listener.onStart();
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onResume");
		
		_hasResumed = true;

		// Authorize and enter modes clear the PIN on every resume. For example, pressing back from
		// the confirm screen brings the enter screen back empty.
		clearPinIfAppropriate();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "onStop");
		
		_listener.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Without this, the delayed job could start a new screen after this one has already been
		// destroyed.
		_handler.removeCallbacks(_jobGotoEnterNewPin);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		    case android.R.id.home:
		        finish();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The confirm instance sets RESULT_OK before it finishes, so this enter instance closes
		// too. Backing out of confirm gives RESULT_CANCELED and leaves this screen open.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_FINISH_ACTIVITY)
		{
			// After "enter new pin", user has agreed to enter new pin, so close activity
			finish();
		}
	}

	/**
	 * Called during afterTextChanged.
	 */
	private void checkPin()
	{
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "checkPin");

		final String textPin = _editTextPin.getText().toString();
		
		if (textPin.length() == PIN_LENGTH)
		{
			// Leading zeros are lost here: "0042" becomes 42, and that number is what gets
			// compared and forwarded.
			final int pinCode = Integer.parseInt(textPin);

			if (_pinAction.equalsIgnoreCase(PIN_ACTION_CONFIRM_NEW_PIN)) // user is confirming PIN that he just entered
			{
				if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "new pin: " + _pinCode + ", confirmed PIN: " + pinCode);

				// Example: the first PIN was 1234 and 1243 is typed. The field shakes and clears,
				// and the early return keeps _pinCode at 1234 for the next attempt.
				if (pinCode != _pinCode)
				{
					// Confirmed PIN is not same as first PIN, give user another go
					playShakeAnimation();
					clearPinInput();
					return;
				}
			}

			// All good
			_pinCode = pinCode;

			// Enter and confirm modes skip the server. Enter mode moves on to confirmation, and
			// confirm mode moves on to card details.
			if (_pinAction.equalsIgnoreCase(PIN_ACTION_AUTHORIZE))
			{
				checkPinWithServer();
			}
			else // user just entered PIN and now has to confirm it
			{
				gotoNext();
			}
		}
		// else wait until 4 numbers are entered
	}

	// Check pinCode against server

	private void checkPinWithServer()
	{
		assert _pinCode > -1;

		// Blocks edits from triggering another check while the request is running.
		enablePinInput(false);

		final String authKey = PersistentStorage.getInstance().getAuthKey();
		_api.checkPin(authKey, _pinCode, new ServiceRequestListener<PinCheck>() {
			@Override
			public void onFinished(boolean isOK, PinCheck result)
			{
				// Input is re-enabled first; the zero-retries branch below disables it again.
				enablePinInput(true);
				
				if (isOK)
				{
					if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "PinCorrect: " + result.pinCorrect + ", NumRetriesLeft: " + result.numRetriesLeft);

					if (result.pinCorrect)
					{
						gotoNext();
					}
					else
					{
						// User entered wrong pin
						clearPin();
						playShakeAnimation();

						// Show number of retries left
						final FormatHelper format = new FormatHelper(getResources());
						final String text = format.formatNumRetriesLeft(result.numRetriesLeft);
						
						_textInfo.setText(text);
						_textInfo.setVisibility(View.VISIBLE);

						// With no retries left, input stays disabled and the enter-new-PIN screen
						// opens after 500 ms. The delay gives the shake and the retries text time
						// to show.
						if (result.numRetriesLeft == 0)
						{
							enablePinInput(false);
							_handler.postDelayed(_jobGotoEnterNewPin, 500);
						}
					}
				}
				else
				{
					// Failed to check PIN - could not connect. We just re-enter PIN
					clearPinInput();
				}
			}});
	}

	/**
	 * Called when activity resumed.
	 */
	private void clearPinIfAppropriate()
	{
		// If we have navigated all the way here from select amount, then clear the pin
		if (_pinAction.equalsIgnoreCase(PIN_ACTION_AUTHORIZE) ||
				_pinAction.equalsIgnoreCase(PIN_ACTION_ENTER_NEW_PIN))
		{
			// Confirm mode is excluded, so the first PIN it holds survives a resume.
			clearPin();
		}
	}

	private void clearPin()
	{
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "clearPin");
		_pinCode = PIN_NOT_ENTERED;
		clearPinInput();
	}

	private void clearPinInput()
	{
		_editTextPin.setText("");
	}

	private void enablePinInput(boolean enable)
	{
		_isEditTextDisabled = ! enable;
	}

	private void playShakeAnimation()
	{
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
		_editTextPin.startAnimation(anim);
	}

	/**
	 * Chooses the next screen from _pinAction. It always forwards "PinCode", "PersonToPayTo" and
	 * "Currency", and decides whether this screen closes or waits for a result.
	 */
	private void gotoNext()
	{
		if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "gotoNext");

		Intent intent; 
		boolean finishCurrentActivity = false;
		int requestCode = 0;
		
		if (_pinAction.equalsIgnoreCase(PIN_ACTION_AUTHORIZE))
		{	// All good, PIN authorized!
			finishCurrentActivity = true;
			intent = new Intent(this, SelectAmountActivity.class);
		}
		else if (_pinAction.equalsIgnoreCase(PIN_ACTION_CONFIRM_NEW_PIN))
		{	// All good, PIN confirmed
			finishCurrentActivity = true;
			intent = new Intent(this, EnterCreditCardDetailsActivity.class);

			// Read by the enter-mode instance in onActivityResult.
			setResult(RESULT_OK);
		}
		else if (_pinAction.equalsIgnoreCase(PIN_ACTION_ENTER_NEW_PIN))
		{	// User to confirm new PIN
			// Enter mode stays open beneath the confirm screen and is started for a result, so
			// onActivityResult can close it after a successful confirmation.
			finishCurrentActivity = false;
			intent = new Intent(this, AuthorizeActivity.class);
			intent.putExtra(ARGUMENT_PIN_ACTION, PIN_ACTION_CONFIRM_NEW_PIN);
			
            requestCode = REQUEST_CODE_FINISH_ACTIVITY;
		}
		else
		{
			throw new RuntimeException("Unknown pin action");
		}

		intent.putExtra("PinCode", _pinCode);

		// Copy other params
		Intent caller = getIntent();
		IntentHelper.copyStringExtra(caller, intent, "PersonToPayTo");
		IntentHelper.copyStringExtra(caller, intent, "Currency");

		// requestCode is non-zero only in enter mode.
		if (requestCode != 0)
		{
			startActivityForResult(intent, requestCode);
		}
		else
		{
			startActivity(intent);
		}

		if (finishCurrentActivity)
		{
			finish();
		}
	}

	// Make sure executed on UI thread
	private void gotoEnterNewPin()
	{
		// Restarts this activity in enter mode without a "PinCode" extra, then closes the current
		// instance.
		Intent intent = new Intent(this, AuthorizeActivity.class);

		// Copy other params
		Intent caller = getIntent();
		IntentHelper.copyStringExtra(caller, intent, "PersonToPayTo");
		IntentHelper.copyStringExtra(caller, intent, "Currency");

		intent.putExtra(ARGUMENT_PIN_ACTION, PIN_ACTION_ENTER_NEW_PIN);
		startActivity(intent);

		finish();
	}

	// NESTED

	private Runnable _jobGotoEnterNewPin = new Runnable() {
		// Posted with a delay by checkPinWithServer, so it runs on the thread that created
		// _handler.
		public void run() {
			gotoEnterNewPin();
		}};
}
