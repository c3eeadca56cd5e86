package org.geometerplus.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionChecker {
	/**
	 * Key under dialog/networkError of the text shown when the server cannot be reached.
	 */
	public static final String ErrorMsg = "noConnection";

	private static final ConnectionChecker ourInstance = new ConnectionChecker();

	public static ConnectionChecker getInstance() {
		return ourInstance;
	}

	/**
	 * With anyNetwork false only Wi-Fi counts. Before any activity is registered
	 * (ActivityTracker) there is nothing to ask, and the network is taken as present.
	 */
	public boolean isConnected(boolean anyNetwork) {
		final Context context = ActivityTracker.getContext();
		if (context == null) {
			return true;
		}
		final NetworkInfo info =
			((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected()
			&& (anyNetwork || info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}
