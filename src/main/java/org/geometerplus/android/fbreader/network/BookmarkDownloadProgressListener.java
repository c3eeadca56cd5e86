/*
 * Shows a progress dialog for one bookmarked book's download and, when that download ends, either
 * opens the book at the bookmark or offers to retry it. Start, progress and finish events arrive
 * for every download and are filtered on the URL key. Progress updates the bar, the percent label
 * and the size label, then makes the content view redraw. On finish the listener removes itself
 * from AuthSessionManager, on failure as well as on success.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkBookmark;

/**
 * Progress dialog for the one download whose URL equals key; events for other URLs are ignored.
 * Its own finished download clears downloadInProgress.
 */
final class BookmarkDownloadProgressListener implements DownloadListener {
    /**
     * URL of the download this listener follows; it is compared with equals against every event's
     * URL.
     */
    final String key;
    final AlertDialog dialog;
    final ProgressBar progressBar;
    final TextView percentView;
    final TextView sizeView;
    /**
     * Format string given two floats: the downloaded amount and the total, each divided by
     * 1,000,000.
     */
    final String sizeFormat;
    final View contentView;
    final Activity activity;
    /**
     * book, isDemo and bookmark are kept so that the finish step can open the book at the
     * bookmark, or a retry can request the same download.
     */
    final NetworkBookItem book;
    final boolean isDemo;
    final NetworkBookmark bookmark;

    BookmarkDownloadProgressListener(String key, AlertDialog dialog, ProgressBar progressBar, TextView percentView,
                                     TextView sizeView, String sizeFormat, View contentView,
                                     Activity activity, NetworkBookItem book, boolean isDemo,
                                     NetworkBookmark bookmark) {
        this.key = key;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.percentView = percentView;
        this.sizeView = sizeView;
        this.sizeFormat = sizeFormat;
        this.contentView = contentView;
        this.activity = activity;
        this.book = book;
        this.isDemo = isDemo;
        this.bookmark = bookmark;
    }

    @Override
    public void onStart(String url) {
        if (key.equals(url)) {
            dialog.show();
        }
    }

    @Override
    public void onProgress(String url, int downloaded, int total) {
        if (key.equals(url)) {
            // a total of -1 means the size is unknown
            if (total == -1) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setMax(total);
                progressBar.setProgress(downloaded);
                // The bar leaves indeterminate mode once a real total arrives, even if an earlier
                // event reported -1.
                progressBar.setIndeterminate(false);

                // Integer percent, e.g. 3500000 of 7000000 gives 50, computed in long so that large
                // sizes do not overflow.
                int progress = (int) (downloaded * 100L / total);
                percentView.setText(progress + "%");
                // For example, downloaded 3500000 and total 7000000 are formatted as 3.5 and 7.0.
                sizeView.setText(String.format(sizeFormat, downloaded / 1000000f, total / 1000000f));
            }

            // Runs on both branches, so the dialog is redrawn and re-measured after any change of
            // text or bar mode.
            contentView.invalidate();
            contentView.requestLayout();
        }
    }

    @Override
    public void onFinish(String url, String errorMessage, String errorCode) {
        if (key.equals(url)) {
            dialog.dismiss();
            // A non-null errorMessage means the download failed. The error dialog's action starts
            // the same download again.
            if (errorMessage != null) {
                UIUtil.showErrorDialog(activity, errorMessage, errorCode, new DownloadBookRunnable(this));
            } else {
                // On success the downloaded book opens at the bookmark, with the demo flag passed
                // along.
                RemoteBookmarksActivity.openBook(activity, book, isDemo, bookmark);
            }
            AuthSessionManager.getInstance().removeListener(this);
            RemoteBookmarksActivity.downloadInProgress = false;
        }
    }
}
