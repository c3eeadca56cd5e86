/*
 * Handles the hold result posted from the background: a ZLNetworkException shows an error dialog
 * whose retry goes through HoldIssueRetryRunnable. Whether or not there was an error, an
 * initialized auth session then refreshes the item with mode 3 and refreshes itself.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

// метод handleMessage обрабатывает результат удержания книги
class HoldIssueHandler extends Handler {
	final HoldIssueRunnable runnable;

	HoldIssueHandler(HoldIssueRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void handleMessage(Message message) {
		ZLNetworkException exception = (ZLNetworkException) message.obj;
		if (exception != null) {
			UIUtil.showErrorDialog(runnable.activity, exception.getMessage(), exception.getCode(), new HoldIssueRetryRunnable(this));
		}
		if (AuthSessionManager.getInstance().isInitialized()) {
			NetworkLibrary library = NetworkLibrary.getInstance();
			library.refresh(runnable.item, 3);
			// If loginSafely(true) returns false, the whole library is invalidated and
			// synchronized again.
			if (!runnable.manager.loginSafely(true)) {
				library.invalidate();
				library.synchronize();
			}
			AuthSessionManager.getInstance().refresh();
		}
	}
}
