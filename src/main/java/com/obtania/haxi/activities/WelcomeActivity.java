/*
 * Shows a welcome screen without an action bar and two buttons. Both log a Login tracking event
 * and finish: skip returns RESULT_CANCELED and login or register returns RESULT_OK, so the caller
 * chooses the next step from the result code alone.
 */
package com.obtania.haxi.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtania.haxi.R;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.TrackerHelper;

public class WelcomeActivity extends BaseScreenTrackingActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome);
		FontHelper.overrideFonts(this);
		getActionBar().hide();
		
		Button button = (Button) findViewById(R.id.button_skip);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TrackerHelper.trackEvent(TrackerHelper.Category.Login, "Skip login");
				Intent intent = new Intent();
				// The Intent carries no extras; only the result code tells the choices apart.
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		
		button = (Button) findViewById(R.id.button_login_or_register);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TrackerHelper.trackEvent(TrackerHelper.Category.Login, "Goto login");
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
