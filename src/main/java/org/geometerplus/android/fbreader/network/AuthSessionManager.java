package org.geometerplus.android.fbreader.network;

import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/**
 * The store session of the screens. So far only what the catalogs read: the order of held issues
 * (0 by title, 1 newest first).
 */
public class AuthSessionManager {
	private static AuthSessionManager ourInstance;

	public static AuthSessionManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new AuthSessionManager();
		}
		return ourInstance;
	}

	public final ZLIntegerOption sortOrder = new ZLIntegerOption("network", "sortOrder", 0);
}
