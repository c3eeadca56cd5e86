package org.geometerplus.android.util;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the application context of the last registered activity for the parts of the core that
 * need one (options, connection checks).
 */
public abstract class ActivityTracker {
	private static volatile Context ourContext;

	public static void register(Activity activity) {
		ourContext = activity.getApplicationContext();
	}

	public static Context getContext() {
		return ourContext;
	}
}
