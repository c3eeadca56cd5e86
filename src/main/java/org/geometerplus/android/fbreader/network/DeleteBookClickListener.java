/*
 * Dialog button handler that deletes the downloaded files of a network book and then refreshes the
 * auth session if it is initialized.
 */
package org.geometerplus.android.fbreader.network;

import android.content.DialogInterface;

import java.io.File;

import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBookItem;

final class DeleteBookClickListener implements DialogInterface.OnClickListener {
	final boolean isDemo;
	final NetworkBookItem book;

	DeleteBookClickListener(boolean isDemo, NetworkBookItem book) {
		this.isDemo = isDemo;
		this.book = book;
	}
	//удаление книжки
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button code is not checked, so any button deletes. A full book drops all its local
		// files; a demo deletes only the one file of link type 3, skipping quietly if the link or
		// its path is null.
		if (!isDemo) {
			book.removeLocalFiles();
		} else {
			BookStorage storage = book.getLink(3);
			if (storage != null) {
				String filePath = storage.getFilePath(3);
				if (filePath != null) {
					new File(filePath).delete();
				}
			}
		}
		if (AuthSessionManager.getInstance().isInitialized()) {
			AuthSessionManager.getInstance().refresh();
		}
	}
}
