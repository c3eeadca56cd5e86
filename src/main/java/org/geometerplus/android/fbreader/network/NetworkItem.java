package org.geometerplus.android.fbreader.network;

/**
 * A launcher tab's content: its title, a search for a pattern and whether it is
 * loading.
 */
public interface NetworkItem
{
	CharSequence getTabTitle();
	void search(String pattern);
	boolean isLoading();
}
