/*
 * Watchdog on a LoadHandler's loadStartTime, loading flag and lock. It waits on the lock for the
 * rest of the 15-second window, so a notify on that lock wakes it early. After a wake it posts
 * what -1 with the connection error text if more than 15000 ms have passed. Example: a load
 * started 4000 ms ago gives a wait of up to 11000 ms.
 */
package org.geometerplus.android.fbreader.network.auth;

import org.geometerplus.android.util.ConnectionChecker;

// Reports an error, once, when a page keeps loading for longer than 15 seconds.
class SessionTimeoutThread extends Thread {
	final LoadHandler handler;

	SessionTimeoutThread(LoadHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		long elapsed = System.currentTimeMillis() - handler.loadStartTime;
		// The loop is entered only while the handler reports loading; an interrupt is swallowed
		// and the loop checks again.
		while (15000L > elapsed && handler.loading) {
			synchronized (handler.lock) {
				try {
					handler.lock.wait(15000L - elapsed);
					if (System.currentTimeMillis() - handler.loadStartTime > 15000L) {
						handler.sendMessage(handler.obtainMessage(-1, ConnectionChecker.ErrorMsg));
						return;
					}
				} catch (InterruptedException e) {
					// interrupted
				}
			}
		}
	}
}
