/*
 * Deferred action that starts the general account refill for the given network context, from the
 * given activity, through RefillLinks.startRefill rather than the SMS variant. Its arguments are
 * fixed when it is built.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkContext;

class StartRefillRunnable implements Runnable {
    final AccountRefillDialog dialog;
    final Activity activity;
    final NetworkContext networkContext;

    StartRefillRunnable(AccountRefillDialog dialog, Activity activity, NetworkContext networkContext) {
        this.dialog = dialog;
        this.activity = activity;
        this.networkContext = networkContext;
    }

    @Override
    public void run() {
        RefillLinks.startRefill(activity, networkContext);
    }
}
