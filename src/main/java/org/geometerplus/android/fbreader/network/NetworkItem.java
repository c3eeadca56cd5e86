package org.geometerplus.android.fbreader.network;

/**
 * A launcher tab's content: its title, a search for a pattern (setTitle2) and whether it is
 * loading (isSelected).
 */
public interface NetworkItem
{
	CharSequence getTabTitle();
	void setTitle2(String pattern);
	boolean isSelected();
}
