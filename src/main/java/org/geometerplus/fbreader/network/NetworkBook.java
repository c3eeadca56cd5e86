package org.geometerplus.fbreader.network;

/**
 * An issue (release) of a publication as the store and the local cache describe it.
 */
public class NetworkBook {
	public final String id;
	public final int sourceId;
	public final String number;
	public final String publishDate;
	public final String cover;
	public String price;

	public NetworkBook(String id, int sourceId, String number, String publishDate, String cover, String price) {
		this.id = id;
		this.sourceId = sourceId;
		this.number = number;
		this.publishDate = publishDate;
		this.cover = cover;
		this.price = price;
	}
}
