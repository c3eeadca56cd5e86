package org.geometerplus.fbreader.library;

import java.util.Date;

/**
 * A bookmark in a library book. Its place in the text is shift; it is stored by save and gets
 * a positive id there.
 */
public class LibraryBook {
	private long myId;
	private final long myBookId;
	private final String myTitle;
	private final String myCitation;
	private final Date myCreationDate;
	private Date myAccessDate;
	private final String myIssueGuid;
	public final String text;
	public final String description;
	public final int shift;
	public String note;

	/**
	 * id -1 = not stored yet. The modification date, access count, model id, paragraph,
	 * element, char index and visibility are not kept; issueGuid is BookLibrary.getBookReference.
	 */
	public LibraryBook(long id, long bookId, String title, String citation, Date creationDate,
			Date modificationDate, Date accessDate, int accessCount, String modelId,
			int paragraphIndex, int elementIndex, int charIndex, boolean isVisible,
			String issueGuid, String text, int shift, String note) {
		myId = id;
		myBookId = bookId;
		myTitle = title;
		myCitation = citation;
		myCreationDate = creationDate;
		myAccessDate = accessDate;
		myIssueGuid = issueGuid;
		this.text = text;
		description = citation;
		this.shift = shift;
		this.note = note;
	}

	public long getId() {
		return myId;
	}

	public long getBookId() {
		return myBookId;
	}

	public String getTitle() {
		return myTitle;
	}

	public String getCitation() {
		return myCitation;
	}

	/**
	 * 0 gives the creation date, any other kind the date it was last opened (null if never).
	 */
	public Date getDate(int kind) {
		return kind == 0 ? myCreationDate : myAccessDate;
	}

	public Book getBook() {
		return Book.getById(myBookId);
	}

	/**
	 * The stored path of its book, even when the file is gone; "" when no book is stored.
	 */
	public String getPath() {
		final Book book = BookLibrary.getInstance().loadBook(myBookId);
		return book != null ? book.path : "";
	}

	public ParkIssueInfo getSeries() {
		return BookLibrary.getInstance().loadIssueInfo(myBookId);
	}

	public Publication getPublication() {
		final ParkIssueInfo info = getSeries();
		return info != null ? new Publication(info.name) : null;
	}

	public BookInfo getBookInfo() {
		final Book book = getBook();
		return new BookInfo(myIssueGuid != null ? myIssueGuid : "", myTitle, "", book != null ? book.path : "");
	}

	public void save() {
		myId = BookLibrary.getInstance().saveBookmark(this);
	}

	public void delete() {
		BookLibrary.getInstance().deleteBookmark(myId);
	}

	public void markAsOpened() {
		myAccessDate = new Date();
		save();
	}

	/**
	 * A bookmark keeps no cover in memory: nothing to release.
	 */
	public void releaseCover() {
	}
}
