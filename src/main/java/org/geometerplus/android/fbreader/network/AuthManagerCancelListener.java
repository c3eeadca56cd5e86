/*
 * Treats cancelling the network-error dialog, such as with the back key, like pressing cancel: it
 * forwards to the manager's click listener with BUTTON_NEGATIVE.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

class AuthManagerCancelListener implements DialogInterface.OnCancelListener {
    final AuthManager manager;

    AuthManagerCancelListener(AuthManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        manager.clickListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
    }
}
