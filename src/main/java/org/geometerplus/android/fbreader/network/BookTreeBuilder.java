/*
 * Builds a tree of book items from a list of book descriptors, newest first. Group type 0 creates
 * one BookTreeItem per book with the builder as parent. Group type 1 lets BookGrouper split the
 * books by key, and puts each key's books under a BookmarkGroup created for that key. Any other
 * group type creates no children.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class BookTreeBuilder extends NetworkTreeItem {
    BookTreeBuilder(List<BookDescriptor> books, int groupType) {
        // Sorts the caller's list in place, so the caller sees the new order as well.
        Collections.sort(books, new BookComparator(this));

        switch (groupType) {
            case 0:
                Iterator<BookDescriptor> itr = books.iterator();
                while (itr.hasNext()) {
                    BookDescriptor book = itr.next();
                    new BookTreeItem(this, book);
                }
                break;
            case 1:
                BookGrouper grouper = new BookGrouper(books);
                Iterator<String> groupItr = grouper.keys().iterator();

                while (groupItr.hasNext()) {
                    String groupKey = groupItr.next();

                    BookmarkGroup group = new BookmarkGroup(this, groupKey);
                    Iterator<BookDescriptor> groupBookItr = grouper.get(groupKey).iterator();

                    while (groupBookItr.hasNext()) {
                        BookDescriptor book = groupBookItr.next();
                        new BookTreeItem(group, book);
                    }
                }
        }
    }
}
