package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

/**
 * Saves the chosen sort order of the library bookmarks, closes the dialog and lists them again.
 */
class SortChoiceListener implements DialogInterface.OnClickListener {
	final NetworkBookmarksActivity activity;
	final int[] sortValues;

	SortChoiceListener(NetworkBookmarksActivity activity, int[] sortValues) {
		this.activity = activity;
		this.sortValues = sortValues;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sortingOption.setValue(sortValues[which]);
		dialog.dismiss();
		activity.refreshTree();
	}
}
