package org.geometerplus.fbreader.network;

/**
 * The remote step a bookmark still waits for. Stored by name.
 */
public enum SyncStatus {
	NEW, UPDATED, SYNCHRONISED, DELETED
}
