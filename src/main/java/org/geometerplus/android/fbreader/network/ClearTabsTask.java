package org.geometerplus.android.fbreader.network;

/**
 * Removes every tab from the initializing activity's tab host.
 */
class ClearTabsTask implements Runnable {

	final InitializationThread outer;

	ClearTabsTask(final InitializationThread thread)
	{
		outer = thread;
	}

	public void run()
	{
		outer.activity.getTabHost().clearAllTabs();
	}
}
