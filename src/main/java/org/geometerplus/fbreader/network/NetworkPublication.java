package org.geometerplus.fbreader.network;

/**
 * A publication (a periodical) of the store. description is the "free" flag; num is the number
 * of the user's releases of it, 0 when unknown.
 */
public class NetworkPublication {
	public final int id;
	public final int type;
	public final String title;
	public final boolean description;
	public int num;

	public NetworkPublication(int id, int type, String title, boolean description) {
		this(id, type, title, description, 0);
	}

	public NetworkPublication(int id, int type, String title, boolean description, int num) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.description = description;
		this.num = num;
	}
}
