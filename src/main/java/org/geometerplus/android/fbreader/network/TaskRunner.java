package org.geometerplus.android.fbreader.network;

import android.os.Handler;

class TaskRunner
  implements Runnable
{
  final ItemsLoadingService service;
  final NetworkTask task;
  final Handler handler;

  TaskRunner(ItemsLoadingService paramItemsLoadingService, NetworkTask paramNetworkTask, Handler paramHandler)
  {
    this.service = paramItemsLoadingService;
    this.task = paramNetworkTask;
    this.handler = paramHandler;
  }

  public void run() {
    try {
      this.task.run();
    } finally {
      this.handler.sendEmptyMessage(0);
    }
  }
}
