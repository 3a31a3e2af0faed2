/*
 * Shows a fixed about text and three buttons: one opens the attributions screen, one starts an
 * email to a contact address, and one views a store link. The action bar adds Up navigation to
 * MainActivity and a share action. Share, contact and store taps each record an event through
 * TrackerHelper before they act.
 */
package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtania.haxi.BuildConstants;
import com.obtania.haxi.R;
import com.obtania.haxi.helpers.FontHelper;
import com.obtania.haxi.helpers.IntentHelper;
import com.obtania.haxi.helpers.SendMailHelper;
import com.obtania.haxi.helpers.TrackerHelper;

public class AboutActivity extends BaseScreenTrackingActivity {
	private static final String TAG = AboutActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		// The Up arrow shown here is handled by the android.R.id.home case in
		// onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_about);
		// Runs after setContentView, once the layout's views exist.
		FontHelper.overrideFonts(this);

		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText(R.string.about_text);
		
		Button buttonAttributions = (Button) findViewById(R.id.button_attributions);
		buttonAttributions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttributions();
			}
		});

		Button buttonContactUs = (Button) findViewById(R.id.button_contact_us);
		buttonContactUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactUs();
			}
		});
			
		Button buttonStore = (Button) findViewById(R.id.button_store);
		buttonStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoStore();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.about_actions, menu);
		// The inflated menu supplies the R.id.action_share item handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
		// Home and share are consumed by returning true. Any other item goes to the superclass,
		// and its result is returned.
		switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the
            // action bar. Create intent to go back to the main activity
            Intent parentIntent = new Intent(this, MainActivity.class);
            NavUtils.navigateUpTo(this, parentIntent);
            result = true;
            break;
            
		case R.id.action_share:
			share();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
		
	private void share() {
		TrackerHelper.trackEvent(TrackerHelper.Category.Social, "Share", "About");
		Resources r = getResources();
		String shareSubject = r.getString(R.string.about_text_share_subject);
		String shareUrl = r.getString(R.string.about_text_share_url);
		String chooserTitle = r.getString(R.string.about_chooser_title_share);
		// The subject, the shared text and the chooser title all come from string resources.
		SendMailHelper.share(this, shareSubject, shareUrl, chooserTitle);
	}

	
	private void showAttributions() {
		Intent intent = new Intent(this, AttributionsActivity.class);
        startActivity(intent);
	}

	private void contactUs() {
		if (BuildConstants.IS_LOG_ENABLED) {
		    Log.d(TAG, "contactUs");
        }
		
		TrackerHelper.trackEvent(TrackerHelper.Category.Other, "Contact us");
		
		String email = getString(R.string.about_email_contact_us);
		// contact reports whether a mail screen could be launched. When it returns false, the user
		// gets an alert shown under the fragment tag "alert" instead of nothing happening.
		boolean couldLaunch = SendMailHelper.contact(this, email);
		if (!couldLaunch) {
	        FragmentManager fm = getSupportFragmentManager();
		    String message = getString(R.string.about_alert_email_not_set_up_on_phone);
	        AlertDialogFragment.newInstance(message).show(fm, "alert");
		}
	}

	private void gotoStore() {
		String link = getString(R.string.about_link_store);

		// The event is recorded before the availability check, so it is logged even when no app
		// can open the link.
		TrackerHelper.trackEvent(TrackerHelper.Category.Advertising, "Goto store", link);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Without this check, startActivity would throw ActivityNotFoundException when no app can
		// view the link. With it, the tap then simply does nothing.
		boolean isIntentAvailable = IntentHelper.isIntentAvailable(intent, this);
		if (isIntentAvailable) {
		    startActivity(intent);
		}
	}
}
