package org.geometerplus.zlibrary.ui.android.util;

import android.app.Activity;

import org.geometerplus.android.util.ActivityTracker;

public abstract class ActivityInitializer {
	/**
	 * Gives the core library the application context (options, connection checks); safe on a
	 * worker thread.
	 */
	public static void initialize(Activity activity) {
		ActivityTracker.register(activity);
	}
}
