package org.geometerplus.zlibrary.core.options;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;

import org.geometerplus.android.util.ActivityTracker;

/**
 * An option is kept in the "options" SharedPreferences of the application once an activity is
 * registered (ActivityTracker); values set in this process are also kept in memory.
 */
public abstract class ZLOption {
	private static final HashMap<String,String> ourValues = new HashMap<String,String>();

	private final String myKey;

	ZLOption(String group, String name) {
		myKey = group + ":" + name;
	}

	final String getConfigValue(String defaultValue) {
		synchronized (ourValues) {
			if (ourValues.containsKey(myKey)) {
				return ourValues.get(myKey);
			}
		}
		final SharedPreferences preferences = preferences();
		return preferences != null ? preferences.getString(myKey, defaultValue) : defaultValue;
	}

	final void setConfigValue(String value) {
		synchronized (ourValues) {
			ourValues.put(myKey, value);
		}
		final SharedPreferences preferences = preferences();
		if (preferences != null) {
			preferences.edit().putString(myKey, value).apply();
		}
	}

	private static SharedPreferences preferences() {
		final Context context = ActivityTracker.getContext();
		return context != null ? context.getSharedPreferences("options", Context.MODE_PRIVATE) : null;
	}
}
