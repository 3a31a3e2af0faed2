/*
 * Lets the user write a shoutout of at most MAX_LENGTH_SHOUTOUT characters and post it with the
 * device location and a reverse-geocoded place name. Location updates run from onResume until the
 * first fix arrives; then they stop and a background reverse geocode starts. Saving is enabled
 * only once a location exists and the text is valid. createShoutout, guarded by _isRunningRequest,
 * either geocodes first or saves directly, and a successful save finishes with RESULT_OK. The
 * express button fills in a template text, typing it out in a dummy field while the real field
 * holds the full text hidden.
 */
package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.R;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.api.v2.Service;
import com.obtania.haxi.api.v2.ServiceRequestListener;
import com.obtania.haxi.api.v2.entities.BaseShoutout;
import com.obtania.haxi.geo.Geocoder;
import com.obtania.haxi.geo.Place;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.ImageLoader;
import com.obtania.haxi.helpers.ServiceV2ListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.util.SimplifiedLocationManager;
import com.obtania.haxi.util.TextWatcherAdapter;

import java.io.IOException;
import java.util.List;

public class CreateShoutoutActivity extends BaseScreenTrackingActivity implements SimplifiedLocationManager.Listener {
	private static String TAG = CreateShoutoutActivity.class.getSimpleName();

	/**
	 * Pause between typed characters. For example, a 50-character text takes about 100 ms plus
	 * scheduling time.
	 */
	private static final int AUTO_FILL_CHARACTER_TYPING_DELAY = 2; // ms
	
	/**
	 * Used by canSave, by the counter colour and by the truncation in saveShoutout.
	 */
	static final int MAX_LENGTH_SHOUTOUT = 160;

	private Service _api;
	private ServiceV2ListenerAdapter _serviceListener;
	private SimplifiedLocationManager _locationManager;
	private ImageLoader _imageLoader;
	
	private Button _buttonSave;
	private Button _buttonClear;
	private Button _buttonExpress;

	private EditText _editDescription;
	private TextView _textNumCharacters;
	
	/**
	 * Stands in for _editDescription during the typing animation and receives ever longer prefixes
	 * of the text.
	 */
	private EditText _editAnimationDummy;

	/**
	 * Stays null until a reverse geocode returns a place. While it is null, the autofill uses the
	 * text without a location, and null is sent as the name.
	 */
	private String _locationName;
	/**
	 * The first fix. Once it is non-null, saving can be enabled and onResume no longer restarts
	 * location updates.
	 */
	private Location _currentLocation;
	
	/**
	 * Set after a geocode that succeeded or failed for a non-network reason. While it is false,
	 * createShoutout geocodes before saving.
	 */
	private boolean _hasRunReverseGeocoding;
	private boolean _isAutoFillAnimationRunning;
	
	/**
	 * True from createShoutout until the save finishes or a network geocode failure ends the
	 * attempt. It blocks a second post and disables all three buttons.
	 */
	private boolean _isRunningRequest;
	/**
	 * True only from an animated autofill until the next edit; the text watcher clears it.
	 */
	private boolean _isAutofilled;
	private int _currentIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationManager locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		_locationManager = new SimplifiedLocationManager(locationService, this);
		// The adapter's onStart and onStop calls are paired with this activity's onStart and
		// onStop.
		_serviceListener = new ServiceV2ListenerAdapter(this); 
		_api = new Service(_serviceListener);
		_imageLoader = new ImageLoader(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_create_shoutout);
		
		FontHelper.overrideFonts(this /*context*/, false /*menu*/, false /*title*/, true /*all*/);
		
		_textNumCharacters = (TextView) findViewById(R.id.text_num_characters);
		
		_buttonSave = (Button) findViewById(R.id.button_save);
		_buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createShoutout();
			}
		});

		_buttonExpress = (Button) findViewById(R.id.button_express);
		_buttonExpress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoFillShoutoutText();
			}
		});		

		_buttonClear = (Button) findViewById(R.id.button_clear);
		_buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		
		_editDescription = (EditText) findViewById(R.id.edit_description);
		// Fires on every change, including the programmatic setText calls in clear and
		// setShoutoutTextAnimated. It resets the view to the express button and marks the text as
		// user-generated.
		_editDescription.addTextChangedListener(new TextWatcherAdapter() {
			@Override
            public void afterTextChanged(Editable s) {
				refreshButtonsEnabledState();
				refreshCharacterCount();
				_buttonClear.setVisibility(View.INVISIBLE);
				_buttonExpress.setVisibility(View.VISIBLE);
				_isAutofilled = false;
	        }			
		});

		_editAnimationDummy = (EditText) findViewById(R.id.edit_animation_dummy);
		
		_editDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				boolean result = false;
				// Only an Enter key-down counts. A null event, as sent by some IME actions,
				// returns false. The Enter press is consumed even when the text cannot be saved.
				boolean isDownEvent = event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN);
				if (isDownEvent) {
					if (canSave()) {
						createShoutout();
					}
					result = true;
				}
				return result;
			}
		});
		
		// Both fields get the same font settings, so the dummy matches the real field while it
		// replaces it.
		FontHelper.overrideFont(this, _editDescription, false /*shouldUsePrimaryFont*/, true /*shouldUseLargeFont*/);
		FontHelper.overrideFont(this, _editAnimationDummy, false /*shouldUsePrimaryFont*/, true /*shouldUseLargeFont*/);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
		switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the
            // action bar. Create intent to go back to the main activity
            Intent parentIntent = new Intent(this, MainActivity.class);
            NavUtils.navigateUpTo(this, parentIntent);
            result = true;
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();

		_serviceListener.onStart();

		ImageView imageViewProfile = (ImageView) findViewById(R.id.image_profile);
		Person me = PersistentStorage.getInstance().getPerson();
		// The stored Person must be present here, because its profilePictureUrl is read without a
		// check.
		_imageLoader.loadResizedImage(me.profilePictureUrl, imageViewProfile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// only start location updates if we don't have the right coordinates
		if (_currentLocation == null) {
			// we're only interested in 500m accuracy. Don't care about distance exactness here
			_locationManager.startReceivingLocationUpdates(0 /* ms */, SimplifiedLocationManager.MINIMUM_METERS_COARSE_GRAINED);
		}
		
		refreshButtonsEnabledState();
		refreshCharacterCount();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop in every pause. onResume restarts them only if no fix has arrived yet.
		_locationManager.stopReceivingLocationUpdates();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_serviceListener.onStop();
	}

	/**
	 * Needs a location, a raw length of at most 160 characters, and non-blank text. For example, "
	 * " fails on the trimmed length, and a 165-character text fails on the raw length.
	 */
	private boolean canSave() {
		boolean result = false;
		boolean hasLocation = _currentLocation != null;
		if (hasLocation) {
			int length = _editDescription.getText().length();
			int lengthTrimmed = _editDescription.getText().toString().trim().length();
			boolean isValidLength = length <= MAX_LENGTH_SHOUTOUT;
			boolean hasText = lengthTrimmed > 0;
			
			boolean isValid = isValidLength && hasText;
			result = isValid;
		}
		return result;
	}

	private void refreshCharacterCount() {
		refreshCharacterCountWithEditText(_editDescription);
	}

	/**
	 * Shows count/max, turning red past the limit. For example, 165 characters shows "165/160" in
	 * red, and 160 characters shows "160/160" in gray.
	 */
	private void refreshCharacterCountWithEditText(EditText edit) {
		int count = edit.getText().length();
		
		int numLeft = MAX_LENGTH_SHOUTOUT - count;
		_textNumCharacters.setText(count + "/" + MAX_LENGTH_SHOUTOUT);

		int textColorResId = numLeft >= 0 ? R.color.GrayLighter : R.color.Red;
		int textColor = getResources().getColor(textColorResId);
		_textNumCharacters.setTextColor(textColor);
	}
	
	private void refreshButtonsEnabledState() {
		boolean enabled = canSave();
		_buttonSave.setEnabled(!_isRunningRequest && enabled);
		// Clear and express stay disabled during a request and during the animation, so neither
		// can overwrite text mid-typing.
		_buttonClear.setEnabled(!_isRunningRequest && !_isAutoFillAnimationRunning);
		_buttonExpress.setEnabled(!_isRunningRequest && !_isAutoFillAnimationRunning);
	}
	
	@Override
	public void onLocationChanged(final Location location) {
		if (BuildConstants.IS_LOG_ENABLED) {
		    Log.d(TAG, "We got location: " + location.getLatitude() + ", " + location.getLongitude());
        }
		
		_currentLocation = location;
		// One fix is enough, so updates stop after the first.
		_locationManager.stopReceivingLocationUpdates();
		
		// A background lookup that does not save. If it finishes before the user posts,
		// createShoutout skips straight to saveShoutout.
		lookupLocationName(false /*callSaveWhenDone*/);
		refreshButtonsEnabledState();
	}				

	@Override
	public void onLocationFailed() {

	}

	private void createShoutout() {
		boolean isAllowedToRun = !_isRunningRequest;
		
		if (isAllowedToRun) {
			_isRunningRequest = true;
			refreshButtonsEnabledState();
			
			// if we haven't yet looked up the address of the current location then we will do that before attempting to save the shoutout
			if (!_hasRunReverseGeocoding) {
				// If an earlier background lookup failed on the network, the flag is still false,
				// so the lookup is retried here before saving.
				lookupLocationName(true /*callSaveWhenDone*/);
			} else {
				saveShoutout();
			}
			
			// Recorded as soon as the post starts, whatever its outcome.
			String shoutoutSource = _isAutofilled ? "Auto filled" : "User generated"; 
			TrackerHelper.trackEvent(TrackerHelper.Category.CoreFunctionality, "Post shoutout", shoutoutSource);
		}
	}
    
    private void lookupLocationName(final boolean callSaveWhenDone) {
    	Geocoder.Listener listener = new Geocoder.Listener() {
			@Override
			public void onFinished(List<Place> locations, Exception error) {
				boolean noResults = locations == null || locations.size() == 0;
				// An IOException counts as a network failure and stops the save. A null or empty
				// result, or any other error, marks the geocode as done and saves with the current
				// _locationName, which may still be null.
				if (error != null || noResults) {
					boolean isNetworkError = error != null && error instanceof IOException;
					boolean ignoreError = !isNetworkError;
					
					// If failed due to "real" error, i.e. not network an error then we will take name-of-place as null, but continue.
					if (ignoreError) {
						_hasRunReverseGeocoding = true;
						if (callSaveWhenDone) {
							saveShoutout();
						}
					} else { // failed because of network then 
						if (callSaveWhenDone) {
							// Releasing the guard lets the user press save again. The text is
							// kept.
							_isRunningRequest = false;
							refreshButtonsEnabledState();
						}
						// so we don't save anything
					}
				} else {
					// Only the first place is used.
					Place location = locations.get(0);
					_hasRunReverseGeocoding = true;
					_locationName = location.getShortName();
	
					if (callSaveWhenDone) {
						saveShoutout();
					}
				}
			}
		};
		
		Geocoder geocoder = new Geocoder();
		// _currentLocation is non-null on both call paths. onLocationChanged sets it first, and
		// createShoutout is reached only when canSave was true.
		geocoder.reverseGeocodeLocation(_currentLocation.getLatitude(), _currentLocation.getLongitude(), listener);    	
    }
	
	private void clear() {
		// Ignored during the animation. Clearing fires the text watcher, which shows the express
		// button again.
		if (!_isAutoFillAnimationRunning) {
			TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Clear shoutout text");
			_editDescription.setText("");
		}
	}
	
	private void autoFillShoutoutText() {
		if (!_isAutoFillAnimationRunning) {
			TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Auto fill shoutout text");
			
			String shoutoutText;
			if (_locationName != null) {
				String formatString = getString(R.string.create_shoutout_text_autofill_with_location);
				// The place name fills the format string's placeholder.
				shoutoutText = String.format(formatString, _locationName);
			} else {
				shoutoutText = getString(R.string.create_shoutout_text_autofill_without_location);
			}
			
			setShoutoutTextAnimated(shoutoutText);
		}
	}
	
	private void setShoutoutTextAnimated(final String text) {
		_isAutoFillAnimationRunning = true;
		
		// show the dummy field while the text is typed out gradually below
		_editDescription.setVisibility(View.INVISIBLE);
		_editAnimationDummy.setVisibility(View.VISIBLE);
		
		_editAnimationDummy.setText("");
		_editDescription.setText(text);
		int lastPosition = text.length();
		_editDescription.setSelection(lastPosition);
		
		// These must follow the setText above, because the text watcher it triggers sets the
		// opposite visibilities and clears _isAutofilled.
		_buttonClear.setVisibility(View.VISIBLE);
		_buttonExpress.setVisibility(View.INVISIBLE);
		
		_isAutofilled = true;

		// During typing, the counter follows the dummy's growing prefix, starting at 0.
		refreshCharacterCountWithEditText(_editAnimationDummy);
		
		// Runs on the main looper, so every step updates views on the UI thread.
		final Handler handler = new Handler (Looper.getMainLooper());
		_currentIndex = 0;
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String subText = text.substring(0, _currentIndex);
				_editAnimationDummy.setText(subText);
				refreshCharacterCountWithEditText(_editAnimationDummy);
				
				int textLength = text.length();
	
				_currentIndex++;
				// The run covers prefixes of length 0 through the text length. For example, "Hi"
				// shows "", "H", "Hi", and after the third run the index 3 exceeds 2, so the
				// animation ends.
				if (_currentIndex <= textLength) {
					handler.postDelayed(this /* runnable */, AUTO_FILL_CHARACTER_TYPING_DELAY);
				} else {
					_isAutoFillAnimationRunning = false;
					_editDescription.setVisibility(View.VISIBLE);
					_editAnimationDummy.setVisibility(View.INVISIBLE);

					// Re-enables the buttons and recounts from the real field, which already holds
					// the full text.
					refreshButtonsEnabledState();
					refreshCharacterCount();
				}
			}
		};
		handler.post(runnable);
	}

	private void saveShoutout() {
		String name = _locationName;
		double latitude = _currentLocation.getLatitude();
		double longitude = _currentLocation.getLongitude();
		
		// Caps the text at 160 characters. For example, a 170-character text is sent as its first
		// 160.
		int lengthTrimmed = Math.min(MAX_LENGTH_SHOUTOUT, _editDescription.getText().length()); // trim in case user pastes in text with more than allowed maximum
		String description = _editDescription.getText().toString().substring(0, lengthTrimmed);
		String authKey = PersistentStorage.getInstance().getAuthKey();

		ServiceRequestListener<BaseShoutout> listener = new ServiceRequestListener<BaseShoutout>() {
			@Override
			public void onFinished(boolean success, BaseShoutout result) {
				// The guard is released on both outcomes.
				_isRunningRequest = false;
				if (success) {
					// Tells the calling screen the shoutout was created, then closes.
					setResult(RESULT_OK);
					finish();
				} else {
					// On failure the screen stays open with its text, and the buttons are
					// re-enabled for another try.
					refreshButtonsEnabledState();
				}
			}
		};		
		
		_api.createShoutout(authKey, name, latitude, longitude, description, listener);
	}
}
