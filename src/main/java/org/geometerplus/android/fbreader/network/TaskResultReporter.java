/*
 * Acts as the collector passed to NetworkTask.loadItems: it forwards each item and status value to
 * the task's host and reads the task's stop flag to report cancellation.
 */
package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkItemCollector;

class TaskResultReporter implements NetworkItemCollector
{
  private long nextNotify;
  final NetworkTask task;

  TaskResultReporter(NetworkTask task)
  {
    this.task = task;
  }

  // notifies the host at most once per task interval
  private void throttleUpdate() {
    long now = System.currentTimeMillis();
    // nextNotify starts at 0, so the first item or status sends a message at once. With the
    // default 1000 ms, later calls within the next second only update state.
    if (now > this.nextNotify) {
      this.task.host.sendFinishMessage();
      this.nextNotify = (now + this.task.timeoutMillis);
    }
  }

  @Override
  public void addItem(NetworkContext link, NetworkItem item) {
    this.task.host.addTask(link, item);
    throttleUpdate();
  }

  @Override
  public boolean isCanceled() {
    return this.task.checkStopped();
  }

  @Override
  public void commitItems(NetworkContext link) {
    this.task.host.clearTasks(link);
  }

  @Override
  public void setStatus(int status) {
    this.task.host.setProgress(status);
    throttleUpdate();
  }
}
