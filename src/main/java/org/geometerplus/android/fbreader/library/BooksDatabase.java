/*
 * Keeps books, their issue details and bookmarks in a private SQLite file whose tables are created
 * once, when the schema version is still 0. Reads go through rawQuery with bound values, and each
 * cursor is closed before its result is returned. Every write goes through execute, which binds
 * positional arguments and returns the row id from executeInsert. Bookmarks are read with a join
 * on IssueInfo, so each LibraryBook carries its issue's guid. The constructor registers the new
 * object as the shared instance.
 */
package org.geometerplus.android.fbreader.library;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BookLibrary;
import org.geometerplus.fbreader.library.LibraryBook;
import org.geometerplus.fbreader.library.ParkIssueInfo;

/**
 * The book library in SQLite (books.db): Books, their IssueInfo and the Bookmarks in them. The
 * last one created is the instance; tag, the creator's name, is not kept.
 */
public class BooksDatabase extends BookLibrary {
	/**
	 * Stays null until the first BooksDatabase is constructed, and is replaced by each later
	 * construction.
	 */
	private static BooksDatabase ourInstance;

	public static BooksDatabase getInstance() {
		return ourInstance;
	}

	/**
	 * The LEFT JOIN keeps bookmarks whose book has no IssueInfo row, with guid (column 6) null;
	 * callers append a WHERE clause or nothing, and loadBookmarks reads the columns by these
	 * positions.
	 */
	private static final String BOOKMARK_QUERY =
		"SELECT m.bookmark_id, m.book_id, m.title, m.citation, m.creation_time, m.access_time, i.guid, m.text, m.shift, m.note " +
		"FROM Bookmarks m LEFT JOIN IssueInfo i ON i.book_id = m.book_id";

	private final SQLiteDatabase myDatabase;

	public BooksDatabase(Context context, String tag) {
		myDatabase = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null);
		// A fresh file reports version 0, so the tables are made once and the version is then set
		// to 1; IF NOT EXISTS keeps a repeat of this block from failing on tables already there.
		if (myDatabase.getVersion() == 0) {
			myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books(book_id INTEGER PRIMARY KEY, path TEXT UNIQUE NOT NULL, title TEXT, xor_base INTEGER NOT NULL)");
			myDatabase.execSQL("CREATE TABLE IF NOT EXISTS IssueInfo(book_id INTEGER PRIMARY KEY REFERENCES Books(book_id), guid TEXT NOT NULL, name TEXT, number TEXT, date TEXT)");
			myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks(bookmark_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL REFERENCES Books(book_id), title TEXT, citation TEXT, creation_time INTEGER, access_time INTEGER, text TEXT, shift INTEGER, note TEXT)");
			myDatabase.setVersion(1);
		}
		ourInstance = this;
	}

	/**
	 * Arguments bind at 1-based positions in the order given; the statement is closed in finally
	 * even when execution throws, and callers use the returned row id only after an INSERT.
	 */
	private long execute(String sql, Object... args) {
		final SQLiteStatement statement = myDatabase.compileStatement(sql);
		try {
			for (int i = 0; i < args.length; ++i) {
				// A null argument binds as SQL NULL, which is how a missing date from time reaches
				// the table.
				DatabaseUtils.bindObjectToProgram(statement, i + 1, args[i]);
			}
			return statement.executeInsert();
		} finally {
			statement.close();
		}
	}

	/**
	 * time and date are inverses: a null Date is stored as NULL and read back as null, and any
	 * other Date is stored as epoch milliseconds.
	 */
	private static Long time(Date date) {
		return date != null ? date.getTime() : null;
	}

	private static Date date(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}

	@Override
	public long getBookId(String guid) {
		// guid is not unique in IssueInfo, so the row with the highest book_id wins; -1 means no
		// issue has this guid.
		final Cursor cursor = myDatabase.rawQuery("SELECT book_id FROM IssueInfo WHERE guid = ? ORDER BY book_id DESC LIMIT 1", new String[] { guid });
		final long id = cursor.moveToNext() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}

	@Override
	public void setIssueInfo(long bookId, ParkIssueInfo info) {
		// book_id is the primary key, so saving again for the same book replaces its row instead
		// of failing.
		execute("INSERT OR REPLACE INTO IssueInfo (book_id, guid, name, number, date) VALUES (?,?,?,?,?)", bookId, info.guid, info.name, info.number, info.date);
	}

	@Override
	protected ParkIssueInfo loadIssueInfo(long bookId) {
		final Cursor cursor = myDatabase.rawQuery("SELECT guid, name, number, date FROM IssueInfo WHERE book_id = ?", new String[] { String.valueOf(bookId) });
		final ParkIssueInfo info = cursor.moveToNext() ? new ParkIssueInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)) : null;
		cursor.close();
		return info;
	}

	private Book loadBook(String condition, String arg) {
		// condition is always a column name supplied by the two overloads below, and only the
		// value is bound; both columns are unique, so at most the first row is read.
		final Cursor cursor = myDatabase.rawQuery("SELECT book_id, path, title, xor_base FROM Books WHERE " + condition + " = ?", new String[] { arg });
		final Book book = cursor.moveToNext() ? new Book(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)) : null;
		cursor.close();
		return book;
	}

	@Override
	protected Book loadBook(long id) {
		return loadBook("book_id", String.valueOf(id));
	}

	@Override
	protected Book loadBook(String path) {
		return loadBook("path", path);
	}

	/**
	 * A known path keeps its id and gets the new title and XOR base.
	 */
	@Override
	protected Book saveBook(String path, String title, int xorBase) {
		// Looks the book up by its unique path; the INSERT's new row id becomes the returned
		// Book's id.
		final Book stored = loadBook(path);
		if (stored == null) {
			return new Book(execute("INSERT INTO Books (path, title, xor_base) VALUES (?,?,?)", path, title, xorBase), path, title, xorBase);
		}
		execute("UPDATE Books SET title = ?, xor_base = ? WHERE book_id = ?", title, xorBase, stored.getId());
		return new Book(stored.getId(), path, title, xorBase);
	}

	private List<LibraryBook> loadBookmarks(String condition, String... args) {
		final Cursor cursor = myDatabase.rawQuery(BOOKMARK_QUERY + condition, args);
		// The capacity is the row count, so the list does not grow while filling.
		final List<LibraryBook> list = new ArrayList<LibraryBook>(cursor.getCount());
		while (cursor.moveToNext()) {
			// Indexes 0 to 9 follow BOOKMARK_QUERY's column order; the arguments in between are
			// fixed values for fields the table does not store.
			list.add(new LibraryBook(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
				date(cursor, 4), null, date(cursor, 5), 0, null, -1, 0, 0, true,
				cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getString(9)));
		}
		cursor.close();
		return list;
	}

	@Override
	protected List<LibraryBook> loadBookmarks() {
		return loadBookmarks("");
	}

	@Override
	public LibraryBook getLibraryBook(long id) {
		// bookmark_id is the primary key, so the list holds zero or one entry.
		final List<LibraryBook> list = loadBookmarks(" WHERE m.bookmark_id = ?", String.valueOf(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Inserts a bookmark with id -1, updates any other; returns its id.
	 */
	@Override
	protected long saveBookmark(LibraryBook bookmark) {
		// The values follow the UPDATE's placeholders, with the id last for its WHERE clause; the
		// INSERT takes only the first 8, so SQLite assigns bookmark_id, and that new row id (for
		// example 42) is returned.
		final Object[] values = {
			bookmark.getBookId(), bookmark.getTitle(), bookmark.getCitation(), time(bookmark.getDate(0)),
			time(bookmark.getDate(1)), bookmark.text, bookmark.shift, bookmark.note, bookmark.getId()
		};
		if (bookmark.getId() == -1) {
			return execute("INSERT INTO Bookmarks (book_id, title, citation, creation_time, access_time, text, shift, note) VALUES (?,?,?,?,?,?,?,?)", Arrays.copyOf(values, 8));
		}
		execute("UPDATE Bookmarks SET book_id = ?, title = ?, citation = ?, creation_time = ?, access_time = ?, text = ?, shift = ?, note = ? WHERE bookmark_id = ?", values);
		return bookmark.getId();
	}

	@Override
	protected void deleteBookmark(long id) {
		execute("DELETE FROM Bookmarks WHERE bookmark_id = ?", id);
	}

	@Override
	public void clear() {
		// Only Bookmarks rows are removed; Books and IssueInfo keep theirs.
		execute("DELETE FROM Bookmarks");
	}
}
