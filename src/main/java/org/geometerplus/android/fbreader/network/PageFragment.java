/*
 * Implemented by pages that report their FragmentType and refresh themselves through update.
 */
package org.geometerplus.android.fbreader.network;

public interface PageFragment {
	FragmentType getType();

	boolean update(boolean scroll);
}
