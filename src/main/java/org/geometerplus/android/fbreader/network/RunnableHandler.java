package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

class RunnableHandler extends Handler {
	final NetworkTask task;
	final Runnable action;
	
	RunnableHandler(NetworkTask netTask, Runnable what) {
		task = netTask;
		action = what;
	}
	
	  /**
	   * Any message, whatever its what, runs the stored action on this handler's thread.
	   */
	  @Override
	  public void handleMessage(Message msg) {
	      action.run();
	  }
}
