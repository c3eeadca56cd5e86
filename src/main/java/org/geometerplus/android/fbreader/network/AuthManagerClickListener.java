/*
 * Handles the error dialog's buttons: the positive button queues another library load through
 * retry, and any other button finishes the manager's current activity if one is attached.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

class AuthManagerClickListener implements DialogInterface.OnClickListener {
    final AuthManager manager;

    AuthManagerClickListener(AuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            manager.retry();
        } else {
            if (manager.activity != null) {
                manager.activity.finish();
            }
        }
    }
}
