/*
 * Hands out one shared java.util.logging logger named "park", made on the first init or getLogger
 * call.
 */
package org.geometerplus.android.util;

import java.util.logging.Logger;

public abstract class AppLog {
	private static Logger ourLogger;

	public static synchronized void init() {
		if (ourLogger == null) {
			ourLogger = Logger.getLogger("park");
		}
	}

	public static Logger getLogger() {
		init();
		return ourLogger;
	}
}
