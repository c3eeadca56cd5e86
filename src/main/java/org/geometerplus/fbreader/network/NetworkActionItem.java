package org.geometerplus.fbreader.network;

/**
 * The full issue (type 1): the download storage of a book under a url that names the issue for
 * its user, not for a session.
 */
public class NetworkActionItem extends BookStorage {
	private final String myCleanUrl;

	public NetworkActionItem(String cleanUrl, BookStorage storage) {
		super(storage.url, storage.format, 1);
		myCleanUrl = cleanUrl;
	}

	@Override
	public String getCleanUrl() {
		return myCleanUrl;
	}
}
