package org.geometerplus.android.fbreader.network;

/**
 * An action on a book: its code (-1 for a disabled entry), the networkLibrary key of its label,
 * the text put for "%s" in the label (a price) and a ready label (title), if any.
 */
public class ActionItem {
	public final int code;
	public final String resourceKey;
	public final String argument;
	public String title;

	public ActionItem(int code, String resourceKey) {
		this(code, resourceKey, null);
	}

	public ActionItem(int code, String resourceKey, String argument) {
		this.code = code;
		this.resourceKey = resourceKey;
		this.argument = argument;
	}
}
