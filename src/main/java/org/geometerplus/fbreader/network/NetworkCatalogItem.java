package org.geometerplus.fbreader.network;

/**
 * A catalog of a store network (the network model continues it).
 */
public abstract class NetworkCatalogItem {
}
