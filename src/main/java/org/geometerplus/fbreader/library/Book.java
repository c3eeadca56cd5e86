package org.geometerplus.fbreader.library;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.XorInputStream;

/**
 * A book file known to the library. Issues are EPUB-like zips (a zip with a "mimetype" entry);
 * full issues are stored XOR'd with a key made from the user id, kept here as XorBase (-1 =
 * plain).
 */
public class Book {
	private static final Pattern TITLE = Pattern.compile("<dc:title[^>]*>([^<]*)<");

	private final long myId;
	public final String path;
	public final String title;
	public final int XorBase;
	public final ZLFile File;

	public Book(long id, String path, String title, int xorBase) {
		myId = id;
		this.path = path;
		this.title = title;
		XorBase = xorBase;
		File = ZLFile.createFileByPath(path);
	}

	public long getId() {
		return myId;
	}

	/**
	 * Returns the stored book, or null when there is none or its file is gone.
	 */
	public static Book getById(long id) {
		return existing(BookLibrary.getInstance().loadBook(id));
	}

	public static Book getByPath(String path) {
		return existing(BookLibrary.getInstance().loadBook(path));
	}

	public static Book getByFile(ZLFile file) {
		return file != null ? getByPath(file.getPath()) : null;
	}

	/**
	 * Reads the file with the key of xorBase and stores it as a book, or returns null when it is
	 * not a whole book read that way.
	 */
	public static Book getByFile(ZLFile file, int xorBase) {
		final String title = readTitle(file.getPath(), xorBase);
		return title != null ? BookLibrary.getInstance().saveBook(file.getPath(), title, xorBase) : null;
	}

	private static Book existing(Book book) {
		return book != null && new java.io.File(book.path).exists() ? book : null;
	}

	/**
	 * Reads every entry, so a damaged zip fails here. The title is the OPF's dc:title, else the
	 * file name without extension; null if the file has no "mimetype" entry or cannot be read.
	 */
	private static String readTitle(String path, int xorBase) {
		boolean hasMimetype = false;
		String title = null;
		try {
			final byte[] key = ZLFile.makeXorKey(xorBase);
			InputStream stream = new FileInputStream(path);
			if (key != null) {
				stream = new XorInputStream(stream, key);
			}
			final ZipInputStream zip = new ZipInputStream(stream);
			try {
				final byte[] buffer = new byte[8192];
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					hasMimetype |= "mimetype".equals(entry.getName());
					final ByteArrayOutputStream opf = entry.getName().endsWith(".opf") ? new ByteArrayOutputStream() : null;
					for (int n; (n = zip.read(buffer)) != -1; ) {
						if (opf != null) {
							opf.write(buffer, 0, n);
						}
					}
					if (opf != null) {
						final Matcher m = TITLE.matcher(opf.toString("UTF-8"));
						if (m.find()) {
							title = m.group(1).trim();
						}
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (!hasMimetype) {
			return null;
		}
		if (title == null || title.length() == 0) {
			title = new java.io.File(path).getName().replaceFirst("\\.[^.]*$", "");
		}
		return title;
	}
}
