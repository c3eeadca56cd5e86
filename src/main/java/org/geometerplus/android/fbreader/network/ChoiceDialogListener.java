/*
 * Dialog handler that turns the chosen entry into a view mode, stores it in the shared option and
 * reapplies the view.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
    final NetworkCatalogActivity activity;
    final int[] indices;

    ChoiceDialogListener(NetworkCatalogActivity activity, int[] indices) {
        this.activity = activity;
        this.indices = indices;
    }

    public void onClick(DialogInterface dialog, int which) {
        // which is used as an index into indices, so the array needs one entry per dialog choice.
        AuthSessionManager.getInstance().viewModeOption.setValue(this.indices[which]);
        this.activity.markPendingRefresh();
        this.activity.applyViewMode();
        dialog.dismiss();
    }
}
