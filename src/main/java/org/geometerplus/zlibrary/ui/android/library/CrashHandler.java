package org.geometerplus.zlibrary.ui.android.library;

import java.util.logging.Level;

import android.content.Context;

import org.geometerplus.android.util.AppLog;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before
 * (the first one that is not a CrashHandler).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final String myOwner;
	private final Thread.UncaughtExceptionHandler myPrevious;

	public CrashHandler(Context context) {
		myOwner = context.getClass().getName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		myPrevious = previous instanceof CrashHandler ? ((CrashHandler)previous).myPrevious : previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		AppLog.getLogger().log(Level.SEVERE, "uncaught in " + thread.getName() + " (" + myOwner + ")", exception);
		if (myPrevious != null) {
			myPrevious.uncaughtException(thread, exception);
		}
	}
}
