/*
 * Broadcast receiver that passes download status broadcasts on to the AuthSessionManager singleton
 * and refreshes it when a download starts or finishes. Intents without a status extra change
 * nothing.
 */
package org.geometerplus.android.fbreader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BookDownloaderCallback extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AuthSessionManager sessionManager = AuthSessionManager.getInstance();
		// Broadcasts that arrive before the session manager is initialized are dropped, not
		// queued.
		if (!sessionManager.isInitialized()) {
			return;
		}
		boolean needUpdatePurchases = false;
		if (intent.hasExtra("org.geometerplus.android.fbreader.network.DownloadingStatus")) {
			String url = intent.getStringExtra("org.geometerplus.android.fbreader.network.DownloadingUrl");
			int downloadedSize = intent.getIntExtra("org.geometerplus.android.fbreader.network.DownloadingDownloaded", -1);
			int totalSize = intent.getIntExtra("org.geometerplus.android.fbreader.network.DownloadingTotal", -1);
			String errorMessage = intent.getStringExtra("org.geometerplus.android.fbreader.network.DownloadingErrorMessage");
			String errorCode = intent.getStringExtra("org.geometerplus.android.fbreader.network.DownloadingErrorCode");
			// Status 0 is start, 1 progress and 2 finish; a missing status reads as -1 and, like
			// any other value, matches no case.
			switch (intent.getIntExtra("org.geometerplus.android.fbreader.network.DownloadingStatus", -1)) {
				case 0:
					sessionManager.onDownloadStart(url);
					needUpdatePurchases = true;
					break;
				case 1:
					sessionManager.onDownloadProgress(url, downloadedSize, totalSize);
					break;
				case 2:
					sessionManager.onDownloadFinish(url, errorMessage, errorCode);
					needUpdatePurchases = true;
					break;
			}
		}
		// Progress updates alone never trigger a refresh, so it runs at most once per broadcast.
		if (needUpdatePurchases) {
			sessionManager.refresh();
		}
	}
}
