/*
 * Sends analytics hits through the app-wide Tracker. Screen views set the screen name and then
 * send a view hit. Events map a fixed Category enum to display strings and send category, action
 * and an optional label.
 */
package com.obtania.haxi.helpers;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obtania.haxi.App;
import com.obtania.haxi.BuildConstants;

public class TrackerHelper {

	private static final String TAG = TrackerHelper.class.getSimpleName();

	/**
	 * Callers pass these constants, and trackEvent maps each one to the display string used in
	 * reports.
	 */
	public enum Category {
		Login,
		Communication,
		CoreFunctionality,
		Social,
		BuildProfile,
		Advertising,
		Other
	}

	/**
	 * Some display strings differ from the enum names, such as "Core functionality" for
	 * CoreFunctionality.
	 */
	private static final String CATEGORY_LOGIN = "Login";
	private static final String CATEGORY_COMMUNICATION = "Communication";
	private static final String CATEGORY_CORE_FUNCTIONALITY = "Core functionality";
	private static final String CATEGORY_SOCIAL = "Social";
	private static final String CATEGORY_BUILD_PROFILE = "Build profile";
	private static final String CATEGORY_ADVERTISING = "Advertising";
	private static final String CATEGORY_OTHER = "Other";

	public static void trackScreen(String screenName) {
		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "TrackScreen: " + screenName);
		}

		Tracker t = App.getInstance().getTracker();
		// The screen name stays set on the shared tracker, so later hits from any caller carry it
		// until it is changed.
		t.setScreenName(screenName);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void trackEvent(Category category, String action)
	{
		trackEvent(category, action, null);
	}

	public static void trackEvent(Category category, String action, String label)
	{
		String textCategory;
		switch (category) {
			case Login: textCategory = CATEGORY_LOGIN; break;
			case Communication: textCategory = CATEGORY_COMMUNICATION; break;
			case CoreFunctionality: textCategory = CATEGORY_CORE_FUNCTIONALITY; break;
			case Social: textCategory = CATEGORY_SOCIAL; break;
			case BuildProfile: textCategory = CATEGORY_BUILD_PROFILE; break;
			case Advertising: textCategory = CATEGORY_ADVERTISING; break;
			// Other and any constant without its own case map to "Other".
			default: textCategory = CATEGORY_OTHER; break;
		}

		if (BuildConstants.IS_LOG_ENABLED) {
			Log.d(TAG, "TrackEvent: " + textCategory + ", " + action + ", " + label);
		}

		Tracker t = App.getInstance().getTracker();

		// Build and send an Event.
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(textCategory);
		builder.setAction(action);

		// A null label is left off the hit rather than sent empty.
		if (label != null) {
			builder.setLabel(label);
		}

		t.send(builder.build());
	}

}
