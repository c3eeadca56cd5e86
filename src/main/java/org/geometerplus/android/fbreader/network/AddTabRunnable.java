/*
 * Adds one tab to the launcher activity's TabHost when run. The stored tag names the tab spec, the
 * stored view becomes its indicator, and the stored intent starts the tab's content.
 */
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

  AddTabRunnable(LauncherActivity activity, String tabTag, View indicator, Intent content)
  {
    this.activity = activity;
    this.tabTag = tabTag;
    this.indicator = indicator;
    this.content = content;
  }

  public void run() {
    TabHost tabHost = this.activity.getTabHost();
    tabHost.addTab(tabHost.newTabSpec(this.tabTag)
      .setIndicator(this.indicator)
      .setContent(this.content));
  }
}
