package org.geometerplus.android.fbreader.network;

/**
 * An item with a title, a setTitle2 setter and a selection state.
 */
public interface NetworkItem
{
	CharSequence getTabTitle();
	void setTitle2(String s);
	boolean isSelected();
}
