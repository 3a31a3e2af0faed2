package com.obtania.haxi.activities;

import android.support.v4.app.FragmentActivity;

import com.obtania.haxi.helpers.TrackerHelper;

/**
 * Reports the screen to Analytics each time it starts. The screen name is the activity's simple
 * class name, e.g. "MainActivity".
 */
public class BaseScreenTrackingActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        TrackerHelper.trackScreen(getClass().getSimpleName());
    }
}
