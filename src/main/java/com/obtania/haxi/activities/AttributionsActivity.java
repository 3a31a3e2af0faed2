package com.obtania.haxi.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.obtania.haxi.R;

/**
 * Reached from AboutActivity's attributions button.
 */
public class AttributionsActivity extends BaseScreenTrackingActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_attributions);
		
		TextView textView = (TextView) findViewById(R.id.text);
		textView.setText("");
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
		switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed in the
            // action bar. Create intent to go back to the about activity
            Intent parentIntent = new Intent(this, AboutActivity.class);
            NavUtils.navigateUpTo(this, parentIntent);
            result = true;
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
	}
}
