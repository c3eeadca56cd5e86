/*
 * Loads the network library for an activity through a Handler, so loading, success and failure are
 * all handled as queued messages on the handler's thread. start and retry post message 0, which
 * runs the load. The load initializes the auth session, creates the shared databases if absent,
 * and posts the outcome back as message 1, carrying the failure text or null. Message 1 either
 * notifies the listener or shows a try-again/cancel dialog, whose buttons lead back to retry or
 * finish the activity. attach swaps in a new activity and listener; while activity is null,
 * handleMessage drops every message.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.geometerplus.fbreader.network.NetworkManager;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public class AuthManager extends Handler {
    /**
     * Read directly by the click and cancel listeners and by LoadLibraryRunnable, so attach
     * changes which activity they act on.
     */
    Activity activity;
    private NetworkUpdateListener listener;

    /**
     * A single instance serves both dialog buttons and, through AuthManagerCancelListener,
     * cancelling the dialog.
     */
    final DialogInterface.OnClickListener clickListener = new AuthManagerClickListener(this);

    public AuthManager(Activity activity, NetworkUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void attach(Activity activity, NetworkUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void loadNetworkLibrary() {
        // One-slot array shared by both runnables: LoadLibraryRunnable writes a failure message
        // into it, and ErrorMessageRunnable posts whatever the slot holds, null if nothing was
        // written.
        final String[] errorMessage = new String[1];
        UIUtil.runWithMessage("loadingNetworkLibrary", new LoadLibraryRunnable(this, errorMessage), activity);

        // Creates the databases only when no instance exists, so a repeated load reuses it.
        if (BooksDatabase.getInstance() == null) {
            new BooksDatabase(activity, "NETWORK_VIEW_INITIALIZER");
        }
        if (NetworkManager.getInstance() == null) {
            new NetworkDatabase(activity);
        }

        UIUtil.runWithMessage("loadingNetworkLibrary", new ErrorMessageRunnable(this, errorMessage), activity);
    }

    private void showErrorDialog(String errorMessage) {
        final ZLResource dialogResource = ZLResource.resource("dialog");
        final ZLResource errorResource = dialogResource.getResource("networkError");
        final ZLResource buttonResource = dialogResource.getResource("button");
        final String tryAgainButton = buttonResource.getResource("tryAgain").getValue();
        final String cancelButton = buttonResource.getResource("cancel").getValue();

        // Both buttons go to clickListener, which tells them apart by the button id; cancelling
        // the dialog is routed through AuthManagerCancelListener as if cancel were pressed.
        new AlertDialog.Builder(activity)
                .setTitle(errorResource.getResource("title").getValue())
                .setMessage(errorMessage)
                .setIcon(0)
                .setPositiveButton(tryAgainButton, clickListener)
                .setNegativeButton(cancelButton, clickListener)
                .setOnCancelListener(new AuthManagerCancelListener(this))
                .create()
                .show();
    }

    @Override
    public void handleMessage(Message message) {
        if (activity != null) {
            // Any what other than 0 is treated as a load result.
            if (message.what == 0) {
                loadNetworkLibrary();
            } else {
                // a message without text means loading succeeded
                if (message.obj == null) {
                    listener.onLibraryLoaded();
                    listener.onInitialized();
                } else {
                    showErrorDialog((String) message.obj);
                }
            }
        }
    }

    /**
     * The first load; like retry, it is queued.
     */
    public void start() {
        sendEmptyMessage(0);
    }

    public void retry() {
        sendEmptyMessage(0);
    }

    final void sendError(String errorMessage) {
        // obtainMessage takes a Message from the handler's pool; what 1 sends it to the result
        // branch of handleMessage.
        Message message = obtainMessage(1, errorMessage);
        sendMessage(message);
    }
}
