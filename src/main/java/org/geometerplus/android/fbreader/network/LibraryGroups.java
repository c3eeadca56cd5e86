/*
 * Builds a tree of library books under this node. With sorting 0, each book goes directly under
 * it. With sorting 1, books are grouped by LibraryItemsAdapter keys into BookmarkGroup nodes in
 * ascending key order. Any other value leaves the node without children.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.geometerplus.fbreader.library.LibraryBook;

class LibraryGroups extends NetworkTreeItem {
	LibraryGroups(List<LibraryBook> books, int sorting) {
		switch (sorting) {
		case 0:
			for (LibraryBook book : books) {
				new BookItem(this, book);
			}
			break;
		case 1:
			LibraryItemsAdapter booksByPublication = new LibraryItemsAdapter(books);
			// The keys are copied into an array-backed list so that Collections.sort can order
			// them.
			List<String> groups = Arrays.asList(booksByPublication.keys().toArray(
					new String[booksByPublication.keys().size()]));
			Collections.sort(groups);

			for (String group : groups) {
				NetworkTreeItem groupItem = new BookmarkGroup(this, group);

				for (LibraryBook book : booksByPublication.get(group)) {
					new BookItem(groupItem, book);
				}
			}
			break;
		}
	}
}
