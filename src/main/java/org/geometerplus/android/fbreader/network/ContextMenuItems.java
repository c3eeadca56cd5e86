package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkContext;

/**
 * What the leaf screen's context menu offers for a book: the refill choices of its link.
 */
class ContextMenuItems {
	final NetworkContext link;

	ContextMenuItems(NetworkContext link) {
		this.link = link;
	}
}
