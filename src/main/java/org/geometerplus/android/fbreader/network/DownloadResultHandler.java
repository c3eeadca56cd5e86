/*
 * Finishes a book download on the handler's thread. A message with nonzero what means the file
 * arrived; zero means failure, with optional error text in obj and an errorCode in its data. On
 * success the file is opened as a book: if that fails, the file is moved to a .dump copy or
 * deleted and the result becomes an invalidFile error, otherwise issue info is attached. Then the
 * URL leaves the service's downloading set, the notification is replaced, the result is sent and
 * the service may stop.
 */
package org.geometerplus.android.fbreader.network;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.ParkIssueInfo;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.util.StringUtil;

class DownloadResultHandler extends Handler {
	final BookDownloaderService service;
	final String url;
	final File file;
	final int xorBase;
	final String fileName;
	final ParkIssueInfo issueInfo;
	final boolean showNotification;
	final int notificationId;
	final String title;

	DownloadResultHandler(BookDownloaderService service,
			String url, File file, int xorBase, String fileName,
			ParkIssueInfo issueInfo, boolean showNotification,
			int notificationId, String title) {
		super();
		this.service = service;
		this.url = url;
		this.file = file;
		this.xorBase = xorBase;
		this.fileName = fileName;
		this.issueInfo = issueInfo;
		this.showNotification = showNotification;
		this.notificationId = notificationId;
		this.title = title;
	}

	public void handleMessage(Message message) {
		boolean success;
		if (message.what != 0) {
			success = true;
		} else {
			success = false;
		}
		String errorMessage = (String) message.obj;
		String errorCode = message.getData().getString("errorCode");
		if (!success) {
			// A failure without text gets the generic somethingWrongMessage for this URL.
			if (errorMessage == null) {
				errorCode = "somethingWrongMessage";
				errorMessage = ZLNetworkException.formatMessage("somethingWrongMessage",
						StringUtil.describeUrl(this.url));
			}

			// A failed download's partial file is removed.
			if (this.file.exists()) {
				this.file.delete();
			}
		} else {
			// Creates the books database against this service when no instance exists yet, before
			// the file is looked up as a book.
			if (org.geometerplus.android.fbreader.library.BooksDatabase.getInstance() == null) {
				new org.geometerplus.android.fbreader.library.BooksDatabase(
						this.service, "BOOKS_DOWNLOADER");
			}

			String filePath = this.file.getPath();
			Book book = Book.getByFile(
					ZLFile.createFileByPath(filePath), this.xorBase);
			if (book == null) {
				if (this.file.exists()) {
					File dumpFile = new File(filePath + ".dump");
					// The file is deleted when a .dump already exists, or when renaming fails and
					// the file remains; otherwise it survives as the .dump file.
					if (dumpFile.exists()
							|| (!this.file.renameTo(dumpFile) && this.file.exists())) {
						this.file.delete();
					}
				}

				// Example: fileName a.epub gives the code invalidFile:a.epub.
				errorCode = "invalidFile:" + this.fileName;
				errorMessage = ZLNetworkException.errorMessage(errorCode);
				success = false;
			} else if (issueInfo != null) {
				BookLibrary.getInstance().setIssueInfo(book.getId(),
						this.issueInfo);
			}
		}

		this.service.downloadingUrls.remove(this.url);

		if (this.showNotification) {
			NotificationManager notificationManager = (NotificationManager) this.service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The progress notification is cancelled and its id released before the finish
			// notification reuses the same id.
			notificationManager.cancel(this.notificationId);
			this.service.notificationIds.remove(this.notificationId);
			notificationManager
					.notify(this.notificationId, this.service
							.createDownloadFinishNotification(this.file, this.xorBase, this.title, success,
									this.fileName));
		}

		this.service.sendDownloadResult(this.url, errorMessage,
				errorCode);
		// Runs last, after the result has been sent.
		this.service.stopIfIdle();
	}
}
