package org.geometerplus.android.fbreader.network;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Sorts books in place, which reorders the caller's list. Type 0 puts every book directly under
 * this node; type 1 puts them under one group per key. Any other type leaves the tree empty.
 */
class BookTreeBuilder extends NetworkTreeItem {
    BookTreeBuilder(List<BookDescriptor> books, int groupType) {
        Collections.sort(books, new BookComparator(this));

        switch (groupType) {
            case 0:
                Iterator<BookDescriptor> itr = books.iterator();
                while (itr.hasNext()) {
                    BookDescriptor book = itr.next();
                    BookTreeItem item = new BookTreeItem(this, book);
                }
                break;
            case 1:
                BookGrouper dateGroup = new BookGrouper(books);
                Iterator<String> dateItr = dateGroup.keys().iterator();

                while (dateItr.hasNext()) {
                    String monthKey = dateItr.next();

                    BookmarkGroup monthGroup = new BookmarkGroup(this, monthKey);
                    Iterator<BookDescriptor> bookItr1 = dateGroup.get(monthKey).iterator();

                    while (bookItr1.hasNext()) {
                        BookDescriptor book = bookItr1.next();
                        BookTreeItem item = new BookTreeItem(monthGroup, book);
                    }
                }
        }
    }
}
