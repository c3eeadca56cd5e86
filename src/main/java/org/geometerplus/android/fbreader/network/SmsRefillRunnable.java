/*
 * Deferred action that starts an account refill by SMS for the given network context, from the
 * given activity. Its arguments are fixed when it is built, so running it later makes the same
 * request.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;

import org.geometerplus.fbreader.network.NetworkContext;

class SmsRefillRunnable implements Runnable {
    final AccountRefillDialog dialog;
    final Activity activity;
    final NetworkContext networkContext;

    SmsRefillRunnable(AccountRefillDialog dialog, Activity activity, NetworkContext networkContext) {
        this.dialog = dialog;
        this.activity = activity;
        this.networkContext = networkContext;
    }

    @Override
    public void run() {
        RefillLinks.startSmsRefill(activity, networkContext);
    }
}
