package org.geometerplus.fbreader.network;

/**
 * The sizes a cover image comes in.
 */
public enum IconSize {
	MIN, MED, MAX
}
