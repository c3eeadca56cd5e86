package org.geometerplus.android.fbreader.tree;

/**
 * A tree drawn with an icon of the app's resources instead of a cover.
 */
public interface ResourceIconTree {
	int getIconResource();
}
