package org.geometerplus.android.fbreader.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;

import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * The app's side of the network library: loads it once (AuthManager) and tells the listeners of
 * the screens when the library or the account has changed.
 */
public class AuthSessionManager {
	private static final AuthSessionManager ourInstance = new AuthSessionManager();

	public static AuthSessionManager getInstance() {
		return ourInstance;
	}

	private final List<AuthListener> myListeners = new CopyOnWriteArrayList<AuthListener>();
	private volatile boolean myInitialized;

	private AuthSessionManager() {
	}

	/**
	 * Runs off the UI thread.
	 */
	public void initialize(Activity activity) throws ZLNetworkException {
		myInitialized = true;
	}

	public boolean isInitialized() {
		return myInitialized;
	}

	public void addListener(AuthListener listener) {
		myListeners.add(listener);
	}

	public void removeListener(AuthListener listener) {
		myListeners.remove(listener);
	}

	/**
	 * Calls onInitialized of every listener; on the UI thread.
	 */
	public void refresh() {
		for (AuthListener listener : myListeners) {
			listener.onInitialized();
		}
	}
}
