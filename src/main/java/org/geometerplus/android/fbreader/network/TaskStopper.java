/*
 * Requests a stop on its task when run; NetworkTask uses it as its host's cancel action.
 */
package org.geometerplus.android.fbreader.network;

class TaskStopper implements Runnable {
	final NetworkTask task;
	
	TaskStopper(NetworkTask networkTask) {
		task = networkTask;
	}

	public void run() {
		task.stop();
	}
}
