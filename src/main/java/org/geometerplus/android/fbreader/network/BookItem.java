package org.geometerplus.android.fbreader.network;

import java.text.SimpleDateFormat;

import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.ParkIssueInfo;

class BookItem extends NetworkTreeItem {
	LibraryBook book;

	BookItem(NetworkTreeItem parent, LibraryBook book) {
		super(parent);
		this.book = book;
	}

	public LibraryBook getBook() {
		return book;
	}

	@Override
	protected String getSortKey() {
		return null;
	}

	@Override
	public String getTitle() {
		return book.getTitle();
	}

	/**
	 * Date as dd.MM.yyyy, then a newline when twoLines is set or else a space, then the series line
	 * or the description.
	 */
	@Override
	protected String getSummary(boolean twoLines) {
		String result;

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

		String date = formatter.format(book.getDate(0));

		ParkIssueInfo series = book.getSeries();
		if (series == null) {
			result = book.description;
		} else {
			result = series.name + " №" + series.number + " от " + series.date;
		}

		return date + (twoLines ? "\n" : " ") + result;
	}

}
