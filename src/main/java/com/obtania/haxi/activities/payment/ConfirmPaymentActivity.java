/*
 * Shows a payment of the "Amount" extra in the "Currency" extra to the person named by the
 * "PersonToPayTo" extra, whose details are fetched from the server in onStart. The screen content
 * stays hidden until that person has loaded. The user confirms by dragging a coin view to the
 * right end of its track. Releasing at the end opens ShowReceiptActivity with the payment extras,
 * sets RESULT_OK and finishes; releasing earlier snaps the coin back.
 */
package com.obtania.haxi.activities.payment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.activities.BaseScreenTrackingActivity;
import com.obtania.haxi.activities.payment.arguments.PaymentInfoAllArgumentConstants;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.helpers.AmountFormatter;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;

import java.math.BigDecimal;

public class ConfirmPaymentActivity extends BaseScreenTrackingActivity implements PaymentInfoAllArgumentConstants
{
	private static final String TAG = ConfirmPaymentActivity.class.getSimpleName();
	
	/**
	 * When false, move events only fade the hint text; the coin does not move or rotate.
	 */
	private static final boolean ROTATE_COIN = true;

	// Services
	private ServiceListenerAdapter _listener;
	private Service _api;

	// UI
	private View _viewRoot;
	private View _rootSlider;
	private TextView _textAmount;
	private TextView _textCurrency;
	private TextView _textDriver;
	private TextView _textDriverUsername;
	private ImageView _imageViewDriver;
	private View _viewCoin;
	private View _viewCoinStar;
	private View _textSlideToPay;
	private ImageLoader _imageLoader;
	
	// Data
	private Person _person;
	private String _personPid;
	private BigDecimal _amount;
	private String _currency;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_listener = new ServiceListenerAdapter(this);
		_api = new Service(_listener);
		_imageLoader = new ImageLoader(this);
		
		// Layout
		setContentView(R.layout.activity_pay_confirm);
		FontHelper.overrideFonts(this);
		
		// Add UP button
		getActionBar().setDisplayHomeAsUpEnabled(true);

	    // Populate visual fields from intent
	    final Intent intent = getIntent();

	    _personPid = intent.getStringExtra("PersonToPayTo");
	    assert _personPid != null;

		final String stringAmount = intent.getStringExtra("Amount");
		assert stringAmount != null;
		// Parses a string such as "12.50". A non-numeric string throws NumberFormatException
		// during onCreate.
		_amount = new BigDecimal(stringAmount);
		
		_currency = intent.getStringExtra("Currency");
		assert _currency != null;

		// UI
		_viewRoot = findViewById(R.id.root);
		_textAmount = (TextView)findViewById(R.id.text_amount);
		_textCurrency = (TextView)findViewById(R.id.text_currency);
		_textDriver = (TextView)findViewById(R.id.text_driver_name);
		_textDriverUsername = (TextView)findViewById(R.id.text_driver_username);
		_imageViewDriver = (ImageView)findViewById(R.id.image_driver);
		
		_viewCoin = findViewById(R.id.view_coin);
		_viewCoinStar = findViewById(R.id.image_coin_star);
		_textSlideToPay = findViewById(R.id.text_slide_to_pay);
		_rootSlider = findViewById(R.id.root_slider);
		_viewCoin.setOnTouchListener(_slideTouchListener);
		
		// Necessary to enable marquee text
		_textAmount.setSelected(true);
		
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
	protected void onStart()
	{
		super.onStart();

		_listener.onStart();
		
		// Runs on every start, but a request is sent only while _person is null, so coming back
		// after onStop does not fetch again.
		getPerson();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Hides the root until the person has loaded; the request callback calls refreshView again
		// when it arrives.
		refreshView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		_listener.onStop();
	}

	/**
	 * Asynchronously gets person, from the server.
	 */
	private void getPerson()
	{
		if (_person == null)
		{
			// Person not already retrieved, so get it
			final String authKey = PersistentStorage.getInstance().getAuthKey();
			
			_api.getPerson(authKey, _personPid, new ServiceRequestListener<Person>() {
				@Override
				public boolean onRequestFinished(Result<Person> result)
				{
					// On a failed request _person stays null, the root stays hidden, and the next
					// onStart tries again.
					if (result.isOK() && result.hasResult())
					{
						_person = result.result;
						refreshView();
					}
					return false;
				}});
		}
	}

	private void refreshView()
	{
		final boolean hasLoadedPerson = (_person != null);
		
		_viewRoot.setVisibility(hasLoadedPerson ? View.VISIBLE : View.GONE);
		
		if (hasLoadedPerson)
		{
			_textAmount.setText(AmountFormatter.format(_amount));
			assert _currency != null;
			_textCurrency.setText(_currency);

			_textDriver.setText(_person.toString());
			_textDriverUsername.setText(_person.username);
			_imageLoader.loadResizedImage(_person.profilePictureUrl, _imageViewDriver);
		}
	}

	private void gotoShowReceipt()
	{
		Intent intent = new Intent(this, ShowReceiptActivity.class);
		
		// Copy all parameters
		Intent caller = getIntent();
		IntentHelper.copyStringExtra(caller, intent, "PersonToPayTo");
		IntentHelper.copyStringExtra(caller, intent, "Amount");
		IntentHelper.copyStringExtra(caller, intent, "Currency");
		// "PinCode" is copied as an int extra, unlike the string extras above.
		IntentHelper.copyIntExtra(caller, intent, "PinCode");
		
		setResult(RESULT_OK);
		startActivity(intent);
		finish();
	}

	// Lets the user slide the coin to the right edge to confirm the payment
	private View.OnTouchListener _slideTouchListener = new View.OnTouchListener()
	{
		// Raw screen X recorded at ACTION_DOWN. Each move measures its offset from this point.
		private int _startX;
		// Once set, every later event returns false straight away, so a second release cannot
		// navigate twice.
		private boolean _isDone;

		@Override
		public boolean onTouch(View viewSlider, MotionEvent event)
		{
			assert viewSlider == _viewCoin;

			if (_isDone)
			{
				// Not interested in any events because already moved to new page
				return false;
			}

			final int x = (int)event.getRawX();
			final FrameLayout.LayoutParams paramsSlider = (FrameLayout.LayoutParams)viewSlider.getLayoutParams();
			final int minDeltaX = 0;
			// Furthest the coin can travel. Example: a 400 px track with 10 px padding on each
			// side and an 80 px coin gives 400 - 80 - 10 - 10 = 300.
			final int maxDeltaX = _rootSlider.getWidth() - viewSlider.getWidth() - _rootSlider.getPaddingLeft() - _rootSlider.getPaddingRight();
			
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					_startX = x;
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					// With a 300 px limit, a 350 px drag clamps to 300 and a -20 px drag clamps to
					// 0.
					int deltaX = x - _startX;
					deltaX = Math.min(maxDeltaX, deltaX); // avoid moving beyond right edge
					deltaX = Math.max(minDeltaX, deltaX); // avoid moving beyond left edge

					if (ROTATE_COIN)
					{
						paramsSlider.leftMargin = deltaX;
						viewSlider.setLayoutParams(paramsSlider);

						// Rotate star inside coin
						final float radius = ((float)viewSlider.getWidth()) * 0.5f; // the radius is half of the coin
						// Treats the coin as rolling, so the rotation in radians is distance
						// divided by radius. An 80 px coin has a 40 px radius, so 100 px of travel
						// gives 2.5 rad, about 143 degrees.
						final float angle = (float)Math.toDegrees(deltaX / radius);
						_viewCoinStar.setRotation(angle);
					}
					
					// Fade out text
					float perCentComplete = 1.0f - ((float)deltaX) / ((float)maxDeltaX) * 1.25f;
					perCentComplete = Math.max(0f, perCentComplete);
					_textSlideToPay.setAlpha(perCentComplete);
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
				{
					viewSlider.performClick();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					int deltaX = x - _startX;
					deltaX = Math.min(maxDeltaX, deltaX); // avoid moving beyond right edge
					deltaX = Math.max(minDeltaX, deltaX); // avoid moving beyond left edge
					
					// Because deltaX is clamped, this is true only when the coin reaches exactly
					// maxDeltaX.
					final boolean isAtEnd = (deltaX >= maxDeltaX);
					
					if (isAtEnd)
					{
						// User has slid right
						if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Released finger at end. We goto next activity");
						_isDone = true;
						gotoShowReceipt();
					}
					else
					{
						// User began sliding from left edge, but did not slide to end, so reset coin to left edge
						if (BuildConstants.IS_LOG_ENABLED) Log.d(TAG, "Released finger when not at end. We reset."); 
						paramsSlider.leftMargin = 0;
						viewSlider.setLayoutParams(paramsSlider);
						_viewCoinStar.setRotation(0);
						_textSlideToPay.setAlpha(1.0f);
					}
					
					break;
				}
			}
			// Returning true keeps the coin receiving the rest of the gesture after ACTION_DOWN.
			return true;
		}
	};

}
