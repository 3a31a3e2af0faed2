package com.obtania.haxi.activities.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtania.haxi.R;

/**
 * Describes where the user finds the CVC on their credit card.
 * Called from "Enter credit card details".
 */
public class CvcHelpActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Layout
		setContentView(R.layout.activity_pay_cvc_info);

		// Hide action bar
		getActionBar().hide();
		
		// The action bar is hidden, so there is no Up button. This button or Back returns to the
		// card details screen.
		final Button button = (Button)findViewById(R.id.button_got_it);
		button.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}});
	}
}
