/*
 * Shows a welcome screen for a new user, without an action bar. Skip just closes it, while edit
 * profile opens EditProfileActivity and then closes this screen, so pressing back in the editor
 * does not return here.
 */
package com.obtania.haxi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obtania.haxi.R;
import com.obtania.haxi.helpers.FontHelper;

public class WelcomeNewUserActivity extends BaseScreenTrackingActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_welcome_new_user);
        FontHelper.overrideFonts(this);
        getActionBar().hide();
        
        Button button = (Button) findViewById(R.id.button_skip);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				skip();
			}
		});
        
        button = (Button) findViewById(R.id.button_edit_profile);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoEditProfile();
			}
		});
    }
    
    private void skip() {
    	// No result is set, so a caller waiting for a result gets Android's default
    	// RESULT_CANCELED.
    	finish();
    }
    
    private void gotoEditProfile() {
    	Intent intent = new Intent(this, EditProfileActivity.class);
    	startActivity(intent);
    	finish();
    }
}
