package org.geometerplus.fbreader.network;

import java.io.File;

import org.geometerplus.fbreader.Paths;

/**
 * A url of a book file with its format and kind (type): 1 the full issue, 3 the demo, 5 the
 * price, 6 a page to buy on.
 */
public class BookStorage {
	public final String url;
	public final int format;
	public final int type;

	public BookStorage(String url, int format, int type) {
		this.url = url;
		this.format = format;
		this.type = type;
	}

	/**
	 * The url without what changes from session to session.
	 */
	public String getCleanUrl() {
		return url.replaceFirst("ses_id=[^&]*&?", "");
	}

	/**
	 * The downloaded file of this url as the given type (1 the full issue, 3 the demo), or null.
	 */
	public String getFilePath(int type) {
		final String path = makeFilePath(getCleanUrl(), type);
		return new File(path).exists() ? path : null;
	}

	/**
	 * Where BookDownloaderService puts the file of a clean url.
	 */
	public static String makeFilePath(String cleanUrl, int type) {
		return Paths.dataDirectory() + "/Downloads/" + (type == 3 ? "demo-" : "issue-")
			+ cleanUrl.replaceFirst("^[a-z]*:?//", "").replaceAll("[^\\w.-]+", "_") + ".epub";
	}
}
