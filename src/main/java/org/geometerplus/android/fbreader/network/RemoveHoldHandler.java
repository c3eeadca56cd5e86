/*
 * Handles the result of removing a hold; message.obj carries a ZLNetworkException or null. An
 * error shows a dialog whose retry goes through RemoveHoldRetryRunnable. Then, error or not, an
 * initialized auth session refreshes the item with mode 3, resyncs the library if
 * loginSafely(true) returns false, and refreshes itself.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

class RemoveHoldHandler extends Handler {
	final RemoveHoldRunnable myActionRunnable;

	//связываем обработчик действий
	RemoveHoldHandler(RemoveHoldRunnable runnable) {
		myActionRunnable = runnable;
	}

	@Override
	public void handleMessage(Message message) {
		ZLNetworkException exception = (ZLNetworkException) message.obj;
		if (exception != null) {
			UIUtil.showErrorDialog(myActionRunnable.activity, exception.getMessage(), exception.getCode(), new RemoveHoldRetryRunnable(this));
		}
		if (AuthSessionManager.getInstance().isInitialized()) {
			NetworkLibrary library = NetworkLibrary.getInstance();  
			library.refresh(myActionRunnable.item, 3);
			if (!myActionRunnable.manager.loginSafely(true)) {
				library.invalidate();
				library.synchronize();
			}
			AuthSessionManager.getInstance().refresh();
		}
	}
}
