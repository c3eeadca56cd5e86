package org.geometerplus.android.fbreader.network;

import java.util.Iterator;
import java.util.List;

import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.Publication;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * Groups books by publication title; every book without a publication shares the localized
 * noPublication label as its key.
 */
class LibraryItemsAdapter extends MultiValueMap<String,LibraryBook> {

	@SuppressWarnings("unchecked")
	LibraryItemsAdapter(List<LibraryBook> paramz) {
		String hasNoPublication = ZLResource.resource("networkLibrary").getResource("noPublication").getValue();
		
		Iterator<LibraryBook> lby = paramz.iterator();
        while ( lby.hasNext())
        {
            LibraryBook i = lby.next();
            Publication pb=i.getPublication();
            this.put(pb == null ?  hasNoPublication : pb.title,i);
        }
	}
}
