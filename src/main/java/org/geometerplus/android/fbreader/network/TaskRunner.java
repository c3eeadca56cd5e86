/*
 * Runs a network task and then sends message 0 to the given handler, even when the task throws.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;

class TaskRunner
  implements Runnable
{
  final ItemsLoadingService service;
  final NetworkTask task;
  final Handler handler;

  TaskRunner(ItemsLoadingService service, NetworkTask task, Handler handler)
  {
    this.service = service;
    this.task = task;
    this.handler = handler;
  }

  public void run() {
    try {
      this.task.run();
    } finally {
      this.handler.sendEmptyMessage(0);
    }
  }
}
