/*
 * Downloads are started by onStartCommand, which hands each new url to startDownload.
 * startDownload builds a notification and handlers, broadcasts the start, and runs a
 * DownloadRequestRunnable with a BookDownloadTask on a new thread. The url set is shared by the
 * binder stub, which answers queries, and by the handlers, which are given this service. After
 * each command, stopIfIdle stops the service once no url remains.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.zlibrary.core.resources.ZLResource;

import org.geometerplus.parkreader.R;

/**
 * Downloads book files (ACTION_VIEW on the url, extras under EXTRA as NetworkTreeActions puts
 * them) to BookStorage.makeFilePath, one worker thread a url; full issues are written XOR-bound
 * to the user (XorBase), demos (-1) plain. Start (status 0), progress (1) and result (2) go to
 * BookDownloaderCallback. Bound, it tells whether a url downloads now.
 */
public class BookDownloaderService extends Service {
	private static final String EXTRA = "org.geometerplus.android.fbreader.network.";

	/**
	 * Synchronized because binder threads read it while the main thread and download threads
	 * change it.
	 */
	final Set<String> downloadingUrls = Collections.synchronizedSet(new HashSet<String>());
	final Set<Integer> notificationIds = new HashSet<Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		return new AuthCheckerStub() {
			public boolean isBeingDownloaded(String url) {
				return downloadingUrls.contains(url);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with no data starts nothing, but it still reaches stopIfIdle.
		if (intent != null && intent.getData() != null) {
			startDownload(intent, intent.getData().toString());
		}
		// Once a url has been added the set is not empty, so the service stays up; when an
		// existing file is skipped, the set can empty and the service stops here.
		stopIfIdle();
		// The system does not restart the service after killing it, so an interrupted download is
		// not resumed.
		return START_NOT_STICKY;
	}

	private void startDownload(Intent intent, String url) {
		// A url that downloads already is not started twice; its new listener hears of it from now on.
		if (!downloadingUrls.add(url)) {
			sendBroadcast(callbackIntent(url, 0));
			return;
		}
		// ReferenceType defaults to 1 when the extra is absent.
		final File file = new File(BookStorage.makeFilePath(
			intent.getStringExtra(EXTRA + "CleanURL"), intent.getIntExtra(EXTRA + "ReferenceType", 1)));
		// An existing file counts as a finished download unless a redownload is asked for: the url
		// is released, and the start and a result with no error are broadcast.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "RedownloadIfFileExists", false)) {
			downloadingUrls.remove(url);
			sendBroadcast(callbackIntent(url, 0));
			sendDownloadResult(url, null, null);
			return;
		}
		// Creates any missing parent directories so the task can write the file.
		file.getParentFile().mkdirs();

		final String title = intent.getStringExtra(EXTRA + "Title");
		final boolean showNotifications = intent.getBooleanExtra(EXTRA + "ShowNotifications", true);
		// With no XorBase extra the value is -1, the plain demo case.
		final int xorBase = intent.getIntExtra(EXTRA + "XorBase", -1);
		final Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		notification.contentView.setTextViewText(R.id.download_notification_title, title);
		// XORs the notification's hash with the hash of the current time to make the id.
		final int id = notification.hashCode() ^ Long.valueOf(System.currentTimeMillis()).hashCode();
		// Ids are recorded only for notifications actually shown.
		if (showNotifications) {
			notificationIds.add(id);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
		}

		// The progress handler sends its broadcasts under the url.
		final DownloadProgressHandler progressHandler =
			new DownloadProgressHandler(this, notification, showNotifications, id, url);
		final DownloadResultHandler resultHandler = new DownloadResultHandler(this, url, file, xorBase,
			file.getName(), (ParkIssueInfo)intent.getSerializableExtra(EXTRA + "ParkIssueInfoKey"),
			showNotifications, id, title);
		final BookDownloadTask task = new BookDownloadTask(this, url,
			intent.getStringExtra(EXTRA + "SSLCertificate"), null, url, progressHandler, file, xorBase);
		// The start broadcast goes out before the worker thread begins, so listeners hear of the
		// start before any progress.
		sendBroadcast(callbackIntent(url, 0));
		new Thread(new DownloadRequestRunnable(this, task, resultHandler)).start();
	}

	/**
	 * An explicit intent to BookDownloaderCallback; status 0 means start, 1 progress and 2 result.
	 */
	private Intent callbackIntent(String url, int status) {
		return new Intent(this, BookDownloaderCallback.class)
			.putExtra(EXTRA + "DownloadingStatus", status)
			.putExtra(EXTRA + "DownloadingUrl", url);
	}

	void sendProgressBroadcast(String url, int downloaded, int total) {
		sendBroadcast(callbackIntent(url, 1)
			.putExtra(EXTRA + "DownloadingDownloaded", downloaded)
			.putExtra(EXTRA + "DownloadingTotal", total));
	}

	/**
	 * errorMessage null means the file is in place.
	 */
	void sendDownloadResult(String url, String errorMessage, String errorCode) {
		sendBroadcast(callbackIntent(url, 2)
			.putExtra(EXTRA + "DownloadingErrorMessage", errorMessage)
			.putExtra(EXTRA + "DownloadingErrorCode", errorCode));
	}

	void stopIfIdle() {
		// Stops only when no url is still downloading.
		if (downloadingUrls.isEmpty()) {
			stopSelf();
		}
	}

	/**
	 * On success, tapping opens the file in the reader.
	 */
	Notification createDownloadFinishNotification(File file, int xorBase, String title, boolean success, String fileName) {
		final ZLResource resource = ZLResource.resource("bookDownloader");
		// On failure the tap intent is an empty Intent, which opens no file.
		final Intent intent = success
			? new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), this, FBReader.class)
				.putExtra("org.geometerplus.zlibrary.ui.android.library.XorBase", xorBase)
			: new Intent();
		final Notification notification = new Notification(android.R.drawable.stat_sys_download_done,
			resource.getResource(success ? "tickerSuccess:issue" : "tickerError:issue").getValue(),
			System.currentTimeMillis());
		// The notification is removed when tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(this, title,
			resource.getResource(success ? "contentSuccess" : "contentError").getValue(),
			PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		return notification;
	}
}
