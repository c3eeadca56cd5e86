package org.geometerplus.android.fbreader.network;

import java.util.List;

import org.geometerplus.fbreader.library.ParkIssueInfo;

/**
 * Groups bookmarks by issue ("<publication> №<number>"), in the order of the list given; a
 * bookmark whose issue is not known is grouped under its title.
 */
class BookGrouper extends MultiValueMap<String,BookDescriptor> {
	BookGrouper(List<BookDescriptor> books) {
		for (BookDescriptor book : books) {
			final ParkIssueInfo issue = book.getLibraryCard();
			put(issue != null ? issue.name + " №" + issue.number : book.getTitle(), book);
		}
	}
}
