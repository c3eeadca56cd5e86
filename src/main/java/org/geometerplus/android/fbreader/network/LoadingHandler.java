package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;

class LoadingHandler extends Handler
{
  final String key;
  final ItemsLoadingService service;

  LoadingHandler(ItemsLoadingService service, String key)
  {
    this.service = service;
    this.key = key;
  }

  /**
   * Runs after each task ends. If an auth session is waiting, this key is reported as loaded and
   * the session proceeds.
   */
  public void handleMessage(Message message) {
    this.service.finishTask();
    if (AuthSessionManager.getInstance().isWaiting()) {
      AuthSessionManager.getInstance().onItemLoaded(this.key);
      AuthSessionManager.getInstance().proceed();
    }
    // The screens see that no load runs now: a list end already in view asks for the next page.
    AuthSessionManager.getInstance().refresh();
  }
}
