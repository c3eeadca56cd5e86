/*
 * Fetches the account refill address for the amount stored in ParkRefillingActivity and hands it
 * to a LinkOpener on the UI thread. If the opener is never reached, because of a
 * ZLNetworkException or any other throwable, message 0 with an error text goes to the given
 * handler, which shows it to the user.
 */
package org.geometerplus.android.fbreader.network.park;

import android.os.Handler;

import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class LinkFetcher implements Runnable {
	
	final ParkRefillingActivity activity;
	final Handler handler;
	
	LinkFetcher(ParkRefillingActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		String message = null;
		boolean opened = false;
		try {
			final ParkReaderAuthenticationManager manager = (ParkReaderAuthenticationManager)activity.link.getAuthenticationManager();
			String url = manager.getUserAdminUrl(activity.amount);
			activity.runOnUiThread(new LinkOpener(this, url));
			opened = true;
		} catch (ZLNetworkException e) {
			e.report();
			e.printStackTrace();
			message = e.getMessage();	
		} finally {
			// the error is reported only when the link could not be opened
			if (!opened) {
				if (message == null) {
					// Used when the exception had no message, or when some other throwable skipped
					// the catch.
					message = ZLNetworkException.formatMessage("somethingWrongMessage", "park.ru");
				}
				handler.sendMessage(handler.obtainMessage(0, message));
			}
		}
	}
}
