package org.geometerplus.fbreader.network;

import java.util.HashMap;
import java.util.Map;

/**
 * The cover urls of an item, by size.
 */
public class NetworkUrlInfo {
	public final Map<IconSize,String> urls = new HashMap<IconSize,String>();

	public NetworkUrlInfo() {
	}

	/**
	 * A single cover url, kept as the large one.
	 */
	public NetworkUrlInfo(String cover) {
		urls.put(IconSize.MAX, cover);
	}
}
