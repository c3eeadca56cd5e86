/*
 * Writes small EPUB files into the app's files directory, either plain or XOR-encoded with a user
 * key, and checks that Book, BookLibrary and BookmarkStore open, index and store them through a
 * database set up before each test. An issue is a two-entry zip holding a mimetype and an OPF
 * title, so a truncated copy is no longer a readable book. Lookups by issue GUID and by path must
 * give back the same book id, file and key base.
 */
package org.geometerplus.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.geometerplus.android.fbreader.library.BooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.XorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookLibraryTest {
	private Application app;

	@Before
	public void openLibrary() {
		app = RuntimeEnvironment.getApplication();
		// The instance is not kept; the tests rely on constructing it being enough for Book and
		// BookLibrary to use this database.
		new BooksDatabase(app, "TEST");
	}

	private static byte[] issue() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.write("application/epub+zip".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("OEBPS/content.opf"));
		zip.write("<package><metadata><dc:title>Weekly 12</dc:title></metadata></package>".getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	private String write(String name, byte[] data, int xorBase) throws Exception {
		final File file = new File(app.getFilesDir(), name);
		// A base of -1 gives a null key, as XorStreamTest checks, so the file is written plain;
		// any other base wraps the stream so that every byte is encoded.
		final byte[] key = ZLFile.makeXorKey(xorBase);
		OutputStream out = new FileOutputStream(file);
		if (key != null) {
			out = new XorOutputStream(out, key);
		}
		out.write(data);
		out.close();
		return file.getPath();
	}

	@Test
	public void downloadedIssueIsFoundByGuidAndPath() throws Exception {
		assertFound(write("demo.epub", issue(), -1), -1);
		final String full = write("issue.epub", issue(), 4711);
		// bound to the user: without the user's key it is no book
		assertNull(Book.getByFile(ZLFile.createFileByPath(full), -1));
		assertFound(full, 4711);
	}

	private static void assertFound(String path, int xorBase) {
		final Book book = Book.getByFile(ZLFile.createFileByPath(path), xorBase);
		assertEquals("Weekly 12", book.title);
		// The GUID comes from the key base, for example "guid4711", so the two calls in one test
		// do not overwrite each other's issue info.
		final String guid = "guid" + xorBase;
		BookLibrary.getInstance().setIssueInfo(book.getId(), new ParkIssueInfo(guid, "Weekly", "12", "2012-03-01"));

		assertEquals(book.getId(), BookLibrary.getInstance().getBookId(guid));
		assertEquals(path, BookLibrary.getInstance().getBookFile(guid).getPath());
		// getByPath must return the key base recorded when the file was opened, so the book can be
		// read again without the caller passing it.
		assertEquals(xorBase, Book.getByPath(path).XorBase);
	}

	@Test
	public void brokenFileIsRefused() throws Exception {
		final byte[] data = issue();
		// Half the zip bytes are cut off, and the zip directory stored at the end goes with them,
		// so neither opening the file nor looking it up by path gives a book.
		final String path = write("broken.epub", Arrays.copyOf(data, data.length / 2), -1);
		assertNull(Book.getByFile(ZLFile.createFileByPath(path), -1));
		assertNull(Book.getByPath(path));
	}

	@Test
	public void savedBookmarkIsListedUntilDeleted() throws Exception {
		final Book book = Book.getByFile(ZLFile.createFileByPath(write("a.epub", issue(), -1)), -1);
		// Created with id -1; save must give it a positive id, and the comment text must come back
		// as the first listed bookmark's text.
		final LibraryBook bookmark = new LibraryBook(-1, book.getId(), book.title, "a quote", new Date(), null, null, 0, null, -1, 0, 0, true,
				BookLibrary.getInstance().getBookReference(book.getId()), "my comment", 120, "");
		bookmark.save();
		assertTrue(bookmark.getId() > 0);
		assertEquals("my comment", BookmarkStore.getInstance().getBookmarks().get(0).text);

		bookmark.delete();
		// After delete the store must list no bookmarks at all.
		assertTrue(BookmarkStore.getInstance().getBookmarks().isEmpty());
	}
}
