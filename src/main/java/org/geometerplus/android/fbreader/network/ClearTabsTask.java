/*
 * Runnable that removes every tab from the tab host of the given thread's activity.
 */
package org.geometerplus.android.fbreader.network;

class ClearTabsTask implements Runnable {

	final InitializationThread thread;

	ClearTabsTask(final InitializationThread thread)
	{
		this.thread = thread;
	}

	public void run()
	{
		thread.activity.getTabHost().clearAllTabs();
	}
}
