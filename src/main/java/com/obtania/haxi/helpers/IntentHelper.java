/*
 * Static intent helpers: copying a required string or int extra from one intent to another,
 * failing loudly when it is missing, and checking whether any activity can handle an intent.
 */
package com.obtania.haxi.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IntentHelper {

	public static void copyStringExtra(Intent from, Intent to, String key)
	{
		String str = from.getStringExtra(key);
		if (str != null) {
			to.putExtra(key, str);
		}
		else {
			throw new IllegalArgumentException("Value for extra with name " + key + " is null");
		}
	}

	/**
	 * -1 stands for missing, so an extra actually stored as -1 also throws.
	 */
	public static void copyIntExtra(Intent from, Intent to, String key)
	{
		int val = from.getIntExtra(key, -1);
		if (val != -1) {
			to.putExtra(key, val);
		}
		else {
			throw new IllegalArgumentException("Value for extra with name " + key + " is null");
		}
	}

	public static boolean isIntentAvailable(Intent intent, Activity activity)
	{
		PackageManager packageManager = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, matching what an
		// implicit startActivity can reach.
		int flags = PackageManager.MATCH_DEFAULT_ONLY;
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flags);
		boolean available = !list.isEmpty();
		return available;
	}

}
