/*
 * Mirrors one book download in a status-bar notification built from RemoteViews. Callbacks act
 * only when itemId equals the stored url; each changes the shared remoteViews and re-posts the
 * same Notification under notificationId, so one entry is updated in place. onFinish swaps it for
 * a new auto-cancel notification under that id: on error it starts a retry path with a
 * DownloadRetryRunnable and uses an empty intent, on success it links to an intent that reads the
 * book. Then it unregisters itself from AuthSessionManager.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.zlibrary.core.resources.ZLResource;

import org.geometerplus.parkreader.R;

// показывает прогресс загрузки книги в уведомлении
final class DownloadProgressListener implements DownloadListener {
	final String url;
	final RemoteViews remoteViews;
	/**
	 * Notification title, used as the title text at start and through toString() in the final
	 * notification.
	 */
	final StringBuilder title;
	final NotificationManager manager;
	final int notificationId;
	final Notification notification;
	final Activity activity;
	final NetworkBookItem book;
	final boolean isDemo;
	final String tocItem;
	final boolean openAfterDownload;
	final AuthInfo authInfo;

	DownloadProgressListener(String url, RemoteViews remoteViews, StringBuilder title,  NotificationManager manager, int notificationId, Notification notification, Activity activity, NetworkBookItem book, boolean isDemo, String tocItem, boolean openAfterDownload, AuthInfo authInfo) {
		this.url = url;
		this.remoteViews = remoteViews;
		this.title = title;
		this.manager = manager;
		this.notificationId = notificationId;
		this.notification = notification;
		this.activity = activity;
		this.book = book;
		this.isDemo = isDemo;
		this.tocItem = tocItem;
		this.openAfterDownload = openAfterDownload;
		this.authInfo = authInfo;
	}

	@Override
	public void onStart(String itemId) {
		if (url.equals(itemId)) {
			// Reset the bar to 0 of 100 and the text to 0% before any progress arrives.
			remoteViews.setProgressBar(R.id.notification_progress_bar, 100, 0, false);
			remoteViews.setTextViewText(R.id.notification_progress_text, "0%");
			remoteViews.setTextViewText(R.id.notification_title_text, title);
			manager.notify(notificationId, notification);
		}
	}

	@Override
	public void onProgress(String itemId, int loaded, int total) {
		if (url.equals(itemId)) {
			if (total == -1) {
				// Unknown size (-1) makes the bar indeterminate; the percent text keeps its last
				// value.
				remoteViews.setProgressBar(R.id.notification_progress_bar, 100, 0, true);
			} else {
				remoteViews.setProgressBar(R.id.notification_progress_bar, total, loaded, false);
				// 100L keeps the product in long; e.g. 750 loaded of 1000 gives "75%".
				remoteViews.setTextViewText(R.id.notification_progress_text, String.format("%d%%", loaded * 100L / total));
			}
			manager.notify(notificationId, notification);
		}
	}

	/**
	 * Unlike DialogProgressListener, this never opens the book itself and leaves
	 * NetworkTreeActions.downloadActive untouched; openAfterDownload only travels into the retry.
	 */
	@Override
	public void onFinish(String itemId, String errorMessage, String errorCode) {
		if (url.equals(itemId)) {
			Intent intent;
			PendingIntent contentIntent;
			String ticker;
			String text;
			ZLResource resource = ZLResource.resource("bookDownloader");
			if (errorMessage != null) {
				DownloadRetryRunnable downloadRetryRunnable = new DownloadRetryRunnable(this);
				if ("authenticationFailed".equals(errorCode)) {
					WebAuthenticationActivity.start(activity, authInfo.link, downloadRetryRunnable);
				} else {
					UIUtil.showErrorDialog(activity, errorMessage, errorCode, downloadRetryRunnable);
				}
				intent = new Intent();
				// The error notification gets an empty Intent as its tap target, with no flags.
				contentIntent = PendingIntent.getActivity(activity, 0, intent, 0);
				ticker = resource.getResource("tickerError:issue").getValue();
				text = resource.getResource("contentError").getValue();
			} else {
				intent = NetworkTreeActions.createReadIntent(activity, book, isDemo, tocItem);
				// The notification id rides along as an extra of the read intent; FLAG_ONE_SHOT
				// lets this PendingIntent be used once.
				contentIntent = PendingIntent.getActivity(activity, 0, intent.putExtra("org.geometerplus.zlibrary.ui.android.library.NotificationId", notificationId), PendingIntent.FLAG_ONE_SHOT);
				ticker = resource.getResource("tickerSuccess:issue").getValue();
				text = resource.getResource("contentSuccess").getValue();
			}
			// A fresh Notification replaces the progress one under the same id, so the progress
			// layout is gone.
			Notification finalNotification = new Notification(android.R.drawable.stat_sys_download_done, ticker, System.currentTimeMillis());
			// Auto-cancel removes the notification once it is tapped.
			finalNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			finalNotification.setLatestEventInfo(activity.getApplicationContext(), title.toString(), text, contentIntent);
			manager.notify(notificationId, finalNotification);
			AuthSessionManager.getInstance().removeListener(this);
		}
	}
}
