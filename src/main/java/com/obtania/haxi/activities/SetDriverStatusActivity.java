/*
 * Lets a driver turn availability on or off, choose how many hours (1 to 36) to stay available on
 * a cyclic wheel, and write a status message of at most 160 characters, then sends this through
 * Service. onCreate builds the views and their listeners, and onStart fills them once from the
 * stored Person. The wheel listener and roundDate keep the "available to" label at now plus the
 * chosen hours, rounded up to the next quarter hour. saveDriverStatus disables the save button and
 * sends the request. onRequestFinished stores the returned Person, starts or stops PositionLogger
 * and finishes with the availability flag, or re-enables saving on failure.
 */
package com.obtania.haxi.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.PersistentStorage;
import com.obtania.haxi.PositionLogger;
import com.obtania.haxi.R;
import com.obtania.haxi.api.Result;
import com.obtania.haxi.api.Service;
import com.obtania.haxi.api.ServiceRequestListener;
import com.obtania.haxi.api.entities.Person;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.NullHelper;
import com.obtania.haxi.helpers.ServiceListenerAdapter;
import com.obtania.haxi.helpers.TrackerHelper;
import com.obtania.haxi.util.TextWatcherAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class SetDriverStatusActivity extends BaseScreenTrackingActivity implements ServiceRequestListener<Person> {
	
	private static final String TAG = SetDriverStatusActivity.class.getSimpleName();
	public static final String EXTRA_STATUS_IS_ACTIVE = "isactive";
	
	private static final int DEFAULT_HOURS = 8;
	private static final int MIN_HOURS = 1;
	private static final int MAX_HOURS = 36;
	/**
	 * Both this and ONE_HOUR are one hour in milliseconds; the int products value * ONE_HOUR peak
	 * at 36 * 3,600,000 = 129,600,000, well inside int range, so they cannot overflow for any
	 * wheel value.
	 */
	private static final int TIME_STEP_INTERVAL = 1 * 60 * 60 * 1000;
	private static final int ONE_HOUR = 1 * 60 * 60 * 1000;
	/**
	 * Fifteen minutes in milliseconds, the step that roundDate rounds up to.
	 */
	private static final int TIME_ROUND = 15 * 60 * 1000;
	private static final int MAX_LENGTH_STATUSTEXT = 160;
	
	private DateFormat _dateFormatter;
	private TextView _textNumCharacters;
	private EditText _editStatus;
	/**
	 * Makes updateViewWithInitialValues apply the stored Person only once, so a later onStart does
	 * not overwrite what the user has changed.
	 */
	private boolean _hasSetInitialValues;
	/**
	 * True from the save click until a failed response; while set, the save button stays disabled,
	 * which blocks repeated taps.
	 */
	private boolean _isSaving;
	private ServiceListenerAdapter _listener;
	private Service _api;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _dateFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        // The adapter's onStart and onStop are driven from this activity's onStart and onStop, and
        // the Service reports through it.
        _listener = new ServiceListenerAdapter(this);
		_api = new Service(_listener);
        
        setContentView(R.layout.activity_set_status);
        FontHelper.overrideFonts(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Wheel items show 1 to 36, so an item index is always hours - 1.
        NumericWheelAdapter adapter = new NumericWheelAdapter(this, MIN_HOURS, MAX_HOURS);
        adapter.setItemResource(R.layout.wheel_text);
        adapter.setItemTextResource(R.id.text);

        WheelHorizontalView wheel = (WheelHorizontalView) findViewById(R.id.wheel_hours);
        wheel.setViewAdapter(adapter);
        wheel.setVisibleItems(3);
        wheel.setCyclic(true);
        
        int hours = PersistentStorage.getInstance().getStatusDuration();
        // A stored duration of zero or less falls back to 8 hours, which is wheel index 7.
        hours = hours <= 0 ? DEFAULT_HOURS : hours;
        int index = hours - 1;
        wheel.setCurrentItem(index);
        
        wheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				int index = newValue;
				int value = index + 1;
				updateAvailableToText(value);
			}
		});
        
        Switch switchIsAvailable = (Switch) findViewById(R.id.switch_is_available);
        switchIsAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The details area (wheel and message) is only shown while the switch is on.
				View viewDetails = findViewById(R.id.view_details);
				viewDetails.setVisibility(buttonView.isChecked() ? View.VISIBLE : View.GONE);
			}
		});
        
        _textNumCharacters = (TextView) findViewById(R.id.text_num_characters);
        _editStatus = (EditText) findViewById(R.id.edit_status_message);
        _editStatus.addTextChangedListener(new TextWatcherAdapter() {
        	
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-checks the length limit for the save button and updates the
				// counter.
				refreshSaveButton();
				refreshCharacterCount();
			}
		});
        
        Button button = (Button) findViewById(R.id.button_save);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveDriverStatus();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		_listener.onStart();
		// Runs on every start, but if no Person is stored yet nothing is applied and the next
		// start tries again.
		updateViewWithInitialValues();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshSaveButton();
		refreshCharacterCount();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_listener.onStop();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    /**
     * Sets the switch, message, wheel and label from the cached Person, preferring its saved time
     * window over the stored duration.
     */
    private void updateViewWithInitialValues() {
    	Person myPerson = PersistentStorage.getInstance().getPerson();
    	
    	if (myPerson != null && !_hasSetInitialValues) {
    		_hasSetInitialValues = true;
    		
    		View viewDetails = findViewById(R.id.view_details);
    		Switch switchIsAvailable = (Switch) findViewById(R.id.switch_is_available);
    		WheelHorizontalView wheel = (WheelHorizontalView) findViewById(R.id.wheel_hours);
    		TextView textAvailableTo = (TextView) findViewById(R.id.text_available_to);
    		EditText editStatusMessage = (EditText) findViewById(R.id.edit_status_message);
    		
    		boolean isAvailable = NullHelper.booleanValue(myPerson.isAvailableNow);
    		viewDetails.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
    		switchIsAvailable.setChecked(isAvailable);
    		editStatusMessage.setText(myPerson.availabilityStatusMessage == null ? "" : myPerson.availabilityStatusMessage);
    		
    		Date now = new Date();
    		
    		if (myPerson.timeAvailableTo != null) {
    			// With no start time the span is measured from now; for example 09:00 to 17:20 is
    			// 8.33 hours, rounded to 8, index 7, while under half an hour rounds to 0 and is
    			// raised to 1, and over 36 is capped at 36.
    			Date timeFrom = myPerson.timeAvailableFrom != null ? myPerson.timeAvailableFrom : now;
    			long duration = myPerson.timeAvailableTo.getTime() - timeFrom.getTime();
    			
    			// A zero or negative span leaves the wheel at the stored or default duration.
    			if (duration > 0) {
    				int hours = (int) Math.round((double) duration / ONE_HOUR);
    				hours = Math.max(MIN_HOURS, hours);
    				hours = Math.min(MAX_HOURS, hours);
    				int index = hours - 1;
    				wheel.setCurrentItem(index);
    			}
    		}
    		
    		Date timeTo;
    		// With no end time, or one already past, the label shows now plus the wheel hours,
    		// rounded; otherwise it shows the saved end time as is, without rounding.
    		if (myPerson.timeAvailableTo == null || now.after(myPerson.timeAvailableTo)) {
    			int value = wheel.getCurrentItem() + 1;
    			long timeMillis = now.getTime() + value * ONE_HOUR;
    			timeTo = roundDate(timeMillis);
    		} else {
    			timeTo = myPerson.timeAvailableTo;
    		}
    		
    		textAvailableTo.setText(
    				String.format(
    						getString(R.string.set_driver_status_label_duration_to),
    						_dateFormatter.format(timeTo)));
    	}
    }
    
    /**
     * Recomputes the label from the wheel value; for example at 10:07 with 3 hours the end is
     * 13:07, shown as 13:15.
     */
    private void updateAvailableToText(int value) {
    	Date now = new Date();
    	long timeMillis = now.getTime() + value * ONE_HOUR;
    	Date timeTo = roundDate(timeMillis);
    	TextView textAvailableTo = (TextView) findViewById(R.id.text_available_to);
    	textAvailableTo.setText(
    			String.format(
    					getString(R.string.set_driver_status_label_duration_to),
    					_dateFormatter.format(timeTo)));
    }
    
    /**
     * Rounds the given time up to the next quarter of an hour.
     */
    private static Date roundDate(long timeMillis) {
    	// Divides by fifteen minutes, takes the ceiling and multiplies back, so 13:07:30 becomes
    	// 13:15:00 while an exact 13:15:00 stays unchanged.
    	long rounded = (long)(Math.ceil(timeMillis / (double)TIME_ROUND) * TIME_ROUND);
    	Date result = new Date(rounded);
    	
    	if (BuildConstants.IS_LOG_ENABLED) {
        	Log.d(TAG, "Date: " + new Date(timeMillis) + ", rounded: " + result);
        }
    	
    	return result;
    }
    
	protected void saveDriverStatus() {
		// Set before the request so the button is disabled while the call is in flight.
		_isSaving = true;
		refreshSaveButton();
		
		String authKey = PersistentStorage.getInstance().getAuthKey();
		Switch switchIsAvailable = (Switch) findViewById(R.id.switch_is_available);
		WheelHorizontalView wheel = (WheelHorizontalView) findViewById(R.id.wheel_hours);
		
		if (switchIsAvailable.isChecked()) { 
			int index = wheel.getCurrentItem();
			int value = index+1;
			long duration = value * TIME_STEP_INTERVAL;
			// No start time is sent; only the rounded end time bounds the availability.
			Date timeFrom = null;
			Date now = new Date();
			long timeMillis = now.getTime() + duration;
			Date timeTo = roundDate(timeMillis);
			EditText editStatusMessage = (EditText) findViewById(R.id.edit_status_message);
			_api.setDriverStatus(authKey, true, editStatusMessage.getText().toString(), timeFrom, timeTo, this);
			// The chosen hours are stored only when going available, so the next onCreate
			// preselects them on the wheel.
			PersistentStorage.getInstance().setStatusDuration(value);
		} else {
			// Going unavailable uses the overload without message or times.
			_api.setDriverStatus(authKey, false, this);
		}
		
		// The label reflects the switch at save time, whatever the request outcome.
		TrackerHelper.trackEvent(
				TrackerHelper.Category.CoreFunctionality, 
				"Save driver status", 
				switchIsAvailable.isChecked() ? "Available" : "Unavailable");
	}
	
	@Override
	public boolean onRequestFinished(Result<Person> result) {
		if (result.isOK() && result.hasResult()) {
			// Replaces the cached Person, so the next start of this screen reads the server's
			// values.
			PersistentStorage.getInstance().setPerson(result.result);
			boolean isAvailableNow = NullHelper.booleanValue(result.result.isAvailableNow);
			// Start positioning if user sets available with a time frame, else stop it
			if (isAvailableNow && result.result.timeAvailableTo != null) {
				PositionLogger.start(this, result.result.timeAvailableTo);
			} else {
				PositionLogger.stop(this);
			}
			// When available, the ProfileAdActivity screen is opened as this screen finishes.
			if (isAvailableNow)
			{
				Intent pagIntent = new Intent(this, ProfileAdActivity.class);
				startActivity(pagIntent);
			}
			Intent intent = new Intent();
			// The caller receives availability as reported by the server, not the switch position.
			intent.putExtra(EXTRA_STATUS_IS_ACTIVE, isAvailableNow);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			// On failure the button becomes usable again, if the message is still within the
			// limit.
			_isSaving = false;
			refreshSaveButton();
		}
		return false;
	}
	
	private boolean canSave() {
		// Length is the only rule, so an empty message can be saved.
		return 	_editStatus.getText().length() <= MAX_LENGTH_STATUSTEXT;
	}
	
	private void refreshCharacterCount() {
		int length = _editStatus.getText().length();
		int numLeft = MAX_LENGTH_STATUSTEXT - length;
		_textNumCharacters.setText(length + "/" + MAX_LENGTH_STATUSTEXT);
		// The counter reads "length/160" and turns red once the text exceeds the limit.
		int color = getResources().getColor(numLeft >= 0 ? R.color.Dark : R.color.Red);
		_textNumCharacters.setTextColor(color);
	}
	
	private void refreshSaveButton() {
		Button button = (Button) findViewById(R.id.button_save);
		boolean canSave = canSave();
		button.setEnabled(!_isSaving && canSave);
	}
}
