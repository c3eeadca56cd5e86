package org.geometerplus.android.fbreader.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/**
 * The app's side of the network library: loads it once (AuthManager) and tells the listeners of
 * the screens when the library or the account has changed.
 */
public class AuthSessionManager {
	private static final AuthSessionManager ourInstance = new AuthSessionManager();

	public static AuthSessionManager getInstance() {
		return ourInstance;
	}

	/**
	 * The order of held issues (0 by title, 1 newest first).
	 */
	public final ZLIntegerOption sortOrder = new ZLIntegerOption("network", "sortOrder", 0);

	private final List<AuthListener> myListeners = new CopyOnWriteArrayList<AuthListener>();
	private volatile boolean myInitialized;

	private AuthSessionManager() {
	}

	/**
	 * Runs off the UI thread; a ZLNetworkException goes to AuthManager's error dialog.
	 */
	public void initialize(Activity activity) throws ZLNetworkException {
		NetworkLibrary.getInstance().initialize();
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

	// downloads
	private final Map<String,DownloadListener> myDownloadListeners = new ConcurrentHashMap<String,DownloadListener>();

	/**
	 * Registers the listener of a book's download under the book's key; a new listener of the
	 * key replaces the old one. Every listener hears of every url and picks its own.
	 */
	public void submit(String key, DownloadListener listener) {
		myDownloadListeners.put(key, listener);
	}

	public void removeListener(DownloadListener listener) {
		myDownloadListeners.values().remove(listener);
	}

	public void onDownloadStatus(String url) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onStart(url);
		}
	}

	public void onDownloadProgress(String url, int downloaded, int total) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onProgress(url, downloaded, total);
		}
	}

	public void onDownloadError(String url, String errorMessage, String errorCode) {
		for (DownloadListener listener : myDownloadListeners.values()) {
			listener.onFinish(url, errorMessage, errorCode);
		}
	}

	// bookmarks
	private final Map<String,Activity> myActivities = new ConcurrentHashMap<String,Activity>();

	/**
	 * Keeps the open screen under its key; null takes it out.
	 */
	public void setActivity(String key, Activity activity) {
		if (activity != null) {
			myActivities.put(key, activity);
		} else {
			myActivities.remove(key);
		}
	}
}
