/*
 * Runs its stored action whenever it receives any message; NetworkTask.postFinish sends the
 * message that triggers it.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

class RunnableHandler extends Handler {
	final NetworkTask task;
	final Runnable action;
	
	RunnableHandler(NetworkTask task, Runnable action) {
		this.task = task;
		this.action = action;
	}
	
	  @Override
	  public void handleMessage(Message msg) {
	      action.run();
	  }
}
