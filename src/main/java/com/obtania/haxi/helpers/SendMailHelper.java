/*
 * Starts either a plain-text share or a mailto compose screen through a system chooser, from an
 * Activity or a Fragment. Each entry point builds its intent, checks with resolveActivity that
 * some app can handle it, and starts the chooser only then. Otherwise it writes at most a warning
 * log. Only contact reports whether anything was started.
 */
package com.obtania.haxi.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.obtania.haxi.BuildConstants;

public class SendMailHelper {

	private static final String TAG = SendMailHelper.class.getSimpleName();

	public static void share(Activity activity, String subject, String text, String titleChooser)
	{
		Intent intent = createIntent(subject, text);

		// Without this check, starting an intent that no app can handle would throw.
		boolean isIntentSafe = isSafe(activity, intent);
		if (isIntentSafe) {
			activity.startActivity(Intent.createChooser(intent, titleChooser));
		}
		else {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.w(TAG, "No activities available for intent");
			}
		}
	}

	public static boolean contact(Activity activity, String mailTo)
	{
		Intent intent = createIntent(mailTo);

		boolean isIntentSafe = isSafe(activity, intent);
		if (isIntentSafe) {
			// An empty chooser title is passed here.
			activity.startActivity(Intent.createChooser(intent, ""));
		}
		else {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.w(TAG, "No activities available for intent");
			}
		}

		// Lets the caller show an alternative when no mail app exists.
		return isIntentSafe;
	}

	public static void share(Fragment fragment, String subject, String text, String titleChooser)
	{
		Intent intent = createIntent(subject, text);

		// The fragment must be attached, because its activity supplies the PackageManager.
		Activity activity = fragment.getActivity();

		boolean isIntentSafe = isSafe(activity, intent);
		if (isIntentSafe) {
			// Started through the fragment rather than its activity.
			fragment.startActivity(Intent.createChooser(intent, titleChooser));
		}
		else {
			if (BuildConstants.IS_LOG_ENABLED) {
				Log.w(TAG, "No activities available for intent");
			}
		}
	}

	private static boolean isSafe(Activity activity, Intent intent)
	{
		PackageManager packageManager = activity.getPackageManager();

		// Verify that the intent will resolve to an activity
		ComponentName activityName = intent.resolveActivity(packageManager);
		// A null component means no app can handle the intent.
		boolean isSafe = activityName != null;
		return isSafe;
	}

	private static Intent createIntent(String subject, String text)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		// Null or empty subject and text are left out of the intent entirely, rather than sent as
		// empty extras.
		if (subject != null && !subject.isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}

		if (text != null && !text.isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		}

		return intent;
	}

	private static Intent createIntent(String mailTo)
	{
		// ACTION_SENDTO with a mailto URI reaches only apps that handle mailto, with mailTo as the
		// recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));
		return intent;
	}
}
