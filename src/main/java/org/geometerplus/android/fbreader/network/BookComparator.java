/*
 * Orders book descriptors newest first, and breaks ties by descending id.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Comparator;

class BookComparator implements Comparator<BookDescriptor> {
	
	final BookTreeBuilder owner;
	
	BookComparator(BookTreeBuilder owner) {
		this.owner = owner;
	}

    @Override
    public int compare(BookDescriptor bookFirst,
                       BookDescriptor bookSecond)
    {
        return this.compareBooks(bookFirst, bookSecond);
    }
    
    public int compareBooks(BookDescriptor bookFirst,
                            BookDescriptor bookSecond)
    {
        // Negating compareTo reverses the natural order, so the later of two dates sorts first.
        int resultValue = -bookFirst.getDate().compareTo(bookSecond.getDate());

        if (resultValue == 0) {
            // Only when both dates are equal is the id compared, and the larger id then comes
            // first.
            resultValue = -bookFirst.getId().compareTo(bookSecond.getId());
        }

        return resultValue;
    }
}
