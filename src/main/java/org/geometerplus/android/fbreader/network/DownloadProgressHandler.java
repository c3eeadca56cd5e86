/*
 * Turns download progress messages into an update of a notification's progress text and bar. A
 * message with a non-negative what carries the downloaded amount in arg1 and the total in arg2.
 * The update is posted as the notification with the given id or, when showNotification is false,
 * sent as a progress broadcast for the URL.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import org.geometerplus.parkreader.R;

class DownloadProgressHandler extends Handler {
    final BookDownloaderService service;
    final Notification notification;
    final boolean showNotification;
    final int notificationId;
    final String url;

    DownloadProgressHandler(BookDownloaderService service, Notification notification, boolean showNotification, int notificationId, String url) {
        this.service = service;
        this.notification = notification;
        this.showNotification = showNotification;
        this.notificationId = notificationId;
        this.url = url;
    }

    @Override
    public void handleMessage(Message message) {
        // Both values stay -1 for an unknown size, and that -1 pair is what the broadcast carries
        // then.
        int progress = -1;
        int total = -1;

        // a negative "what" means the size is not known yet
        if (message.what >= 0) {
            progress = message.arg1;
            total = message.arg2;
        }

        final RemoteViews contentView = notification.contentView;
        if (message.what < 0) {
            contentView.setTextViewText(R.id.download_notification_progress_text, "");
            // An empty label and an indeterminate bar with max 100, whose progress value of 0 is
            // not shown.
            contentView.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
        } else {
            // Integer percent, e.g. 250 of 1000 gives 25. total must be above zero here, since
            // zero throws ArithmeticException. The product is taken in long, so large sizes do not
            // overflow.
            final int percent = (int) (progress * 100L / total);
            contentView.setTextViewText(R.id.download_notification_progress_text, percent + "%");
            // The bar's max is 100, so the percent is used directly as its progress.
            contentView.setProgressBar(R.id.download_notification_progress_bar, 100, percent, false);
        }

        if (showNotification) {
            final NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting the same notification object under the same id updates the shown
            // notification in place.
            manager.notify(notificationId, notification);
        } else {
            // The broadcast carries the raw progress and total, not the percent.
            service.sendProgressBroadcast(url, progress, total);
        }
    }
}
