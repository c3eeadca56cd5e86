package org.geometerplus.fbreader.network;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * A book (an issue) of a store catalog, with its urls by type (see BookStorage).
 */
public abstract class NetworkBookItem extends NetworkItem {
	public final String id;
	private final List<BookStorage> myUrls = new LinkedList<BookStorage>();

	protected NetworkBookItem(NetworkContext link, String title, String summary, NetworkUrlInfo cover, String id) {
		super(link, title, summary, cover);
		this.id = id;
	}

	/**
	 * Replaces the url of the same type.
	 */
	public void addUrl(BookStorage storage) {
		removeUrl(storage.type);
		myUrls.add(storage);
	}

	private void removeUrl(int type) {
		for (BookStorage s : getLinks()) {
			if (s.type == type) {
				myUrls.remove(s);
			}
		}
	}

	public void removeUrl(int format, int type) {
		for (BookStorage s : getLinks()) {
			if (s.format == format && s.type == type) {
				myUrls.remove(s);
			}
		}
	}

	private List<BookStorage> getLinks() {
		return new LinkedList<BookStorage>(myUrls);
	}

	/**
	 * Null when the book has no url of this type.
	 */
	public BookStorage getLink(int type) {
		for (BookStorage s : myUrls) {
			if (s.type == type) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The downloaded full issue, or null.
	 */
	public String getLocalPath() {
		final BookStorage storage = getLink(1);
		return storage != null ? storage.getFilePath(1) : null;
	}

	/**
	 * Deletes the downloaded full issue and demo.
	 */
	public void removeLocalFiles() {
		for (BookStorage s : getLinks()) {
			final String path = s.type == 1 || s.type == 3 ? s.getFilePath(s.type) : null;
			if (path != null) {
				new File(path).delete();
			}
		}
	}
}
