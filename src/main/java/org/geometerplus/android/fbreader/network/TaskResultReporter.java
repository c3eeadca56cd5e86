package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkItemCollector;

class TaskResultReporter implements NetworkItemCollector
{
  /**
   * Starts at 0, so the first update always notifies. With a 1000 ms interval, a notify at 5000
   * suppresses others until after 6000.
   */
  private long nextNotify;
  final NetworkTask task;

  TaskResultReporter(NetworkTask paramNetworkTask)
  {
    this.task = paramNetworkTask;
  }

  // notifies the host at most once per task interval
  private void throttleUpdate() {
    long l = System.currentTimeMillis();
    if (l > this.nextNotify) {
      this.task.host.sendFinishMessage();
      this.nextNotify = (l + this.task.timeoutMillis);
    }
  }

  @Override
  public void addItem(NetworkContext paramNetworkContext, NetworkItem paramNetworkItem) {
    this.task.host.addTask(paramNetworkContext, paramNetworkItem);
    // Items added between notifies wait in pendingTasks until the next flush or the final one in
    // run.
    throttleUpdate();
  }

  @Override
  public boolean isCanceled() {
    return this.task.checkStopped();
  }

  @Override
  public void commitItems(NetworkContext paramNetworkContext) {
    this.task.host.clearTasks(paramNetworkContext);
  }

  @Override
  public void setStatus(int paramInt) {
    this.task.host.setProgress(paramInt);
    throttleUpdate();
  }
}
