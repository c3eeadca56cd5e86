package org.geometerplus.fbreader.network;

/**
 * A publication (a periodical) of the store.
 */
public class NetworkPublication {
	public final int id;
	public final int typeId;
	public final String name;
	public final boolean isFree;

	public NetworkPublication(int id, int typeId, String name, boolean isFree) {
		this.id = id;
		this.typeId = typeId;
		this.name = name;
		this.isFree = isFree;
	}
}
