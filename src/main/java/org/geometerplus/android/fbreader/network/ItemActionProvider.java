package org.geometerplus.android.fbreader.network;

import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.widget.LinearLayout;

import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;

/**
 * The actions on one book (issue) and the info views of its screen.
 */
public interface ItemActionProvider {
	boolean canHandleBook(NetworkItem book);

	/**
	 * The action of a tap on the book's cover; null for none.
	 */
	ActionItem getBookAction(NetworkItem book, BookServiceConnection connection);

	void collectActions(NetworkItem book, BookServiceConnection connection, List<ActionItem> actions);

	/**
	 * Makes the info views of the book into views (by key, in order) inside layout.
	 */
	void fillLeafView(NetworkItem book, Activity activity, LinearLayout layout, Map views);

	void updateInfoViews(NetworkItem book, Activity activity, BookServiceConnection connection, Map views);

	boolean runAction(Activity activity, NetworkTreeItem tree, int actionCode);
}
