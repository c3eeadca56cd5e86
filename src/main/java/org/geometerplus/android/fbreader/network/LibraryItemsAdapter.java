/*
 * Puts each library book into the map, keyed by its publication's title, in the list's iteration
 * order. Books with no publication go under the localised noPublication string, so they all share
 * that one key.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Iterator;
import java.util.List;

import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.Publication;
import org.geometerplus.zlibrary.core.resources.ZLResource;

class LibraryItemsAdapter extends MultiValueMap<String,LibraryBook> {

	@SuppressWarnings("unchecked")
	LibraryItemsAdapter(List<LibraryBook> books) {
		String noPublication = ZLResource.resource("networkLibrary").getResource("noPublication").getValue();
		
		Iterator<LibraryBook> it = books.iterator();
        while ( it.hasNext())
        {
            LibraryBook book = it.next();
            Publication publication=book.getPublication();
            this.put(publication == null ?  noPublication : publication.title,book);
        }
	}
}
