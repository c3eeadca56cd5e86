/*
 * Applies the sort option picked in a dialog. The chosen row index selects a value from
 * sortValues, which is stored in the activity's sortingOption. The dialog then closes, and the
 * list is rebuilt behind the "buildingBookmarksList" progress message.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

import org.geometerplus.android.util.UIUtil;

class SortOptionListener implements DialogInterface.OnClickListener {
    final RemoteBookmarksActivity activity;
    final int[] sortValues;

    SortOptionListener(RemoteBookmarksActivity activity, int[] sortValues) {
        this.activity = activity;
        this.sortValues = sortValues;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.sortingOption.setValue(sortValues[which]);
        dialog.dismiss();
        UIUtil.runWithMessage("buildingBookmarksList", new BuildBookmarksListRunnable(this), activity);
    }
}
