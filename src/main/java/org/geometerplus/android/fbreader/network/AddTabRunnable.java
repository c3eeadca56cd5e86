package org.geometerplus.android.fbreader.network;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

class AddTabRunnable
  implements Runnable
{
  final Intent content;
  final String tabTag;
  final LauncherActivity activity;
  final View indicator;

  AddTabRunnable(LauncherActivity paramLauncherActivity, String paramString, View paramView, Intent paramIntent)
  {
    this.activity = paramLauncherActivity;
    this.tabTag = paramString;
    this.indicator = paramView;
    this.content = paramIntent;
  }

  /**
   * The tag, indicator and intent are captured at construction; the TabHost is looked up and
   * changed only when this runs.
   */
  public void run() {
    TabHost localTabHost = this.activity.getTabHost();
    localTabHost.addTab(localTabHost.newTabSpec(this.tabTag)
      .setIndicator(this.indicator)
      .setContent(this.content));
  }
}
