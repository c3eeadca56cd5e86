/*
 * Rewrites the stored documents of one issue key: it first runs the prepared delete statement
 * bound to the key, then stores each ArticleInfo with its list position as index, starting at 0.
 */
package org.geometerplus.android.fbreader.network;

import java.util.List;

import org.geometerplus.fbreader.network.ArticleInfo;

class StoreBooksRunnable implements Runnable {
	final NetworkDatabase owner;
	final String key;
	final List<ArticleInfo> books;

	StoreBooksRunnable(NetworkDatabase database, String key,
			List<ArticleInfo> journals) {
		owner = database;
		this.key = key;
		books = journals;
	}

	public void run() {
		owner.deleteIssueDocumentsStatement.bindString(1, key);
		owner.deleteIssueDocumentsStatement.execute();

		int i = 0;
		for (ArticleInfo journal : books) {
			owner.storeIssueDocument(key, i, journal);
			++i;
		}
	}
}
