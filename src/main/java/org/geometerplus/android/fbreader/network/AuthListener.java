package org.geometerplus.android.fbreader.network;

/**
 * Told by AuthSessionManager.refresh when the library or the account has changed; AuthManager
 * calls it once the library is loaded.
 */
public interface AuthListener {
	void onInitialized();
}
