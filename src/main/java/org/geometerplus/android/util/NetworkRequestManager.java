/*
 * Gives Android code one shared request manager, created on first use. perform hands each request
 * to the ZLNetworkManager instance, which carries it out and passes on any ZLNetworkException.
 */
package org.geometerplus.android.util;

import android.content.Context;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkRequest;

/**
 * Performs requests for Android components through ZLNetworkManager.
 */
public final class NetworkRequestManager {
	public static final int DEFAULT_POLICY = 0;

	private static NetworkRequestManager ourInstance;

	/**
	 * Synchronized so that two threads calling first cannot each create an instance.
	 */
	public static synchronized NetworkRequestManager getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new NetworkRequestManager();
		}
		return ourInstance;
	}

	public void perform(ZLNetworkRequest request, int policy) throws ZLNetworkException {
		ZLNetworkManager.instance().perform(request);
	}
}
