package org.geometerplus.android.fbreader.network;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

class EmptyTabContentFactory
  implements TabHost.TabContentFactory
{
  final LauncherActivity activity;

  EmptyTabContentFactory(LauncherActivity paramLauncherActivity)
  {
    this.activity = paramLauncherActivity;
  }

  /**
   * Every tag gets a fresh TextView with fixed, unlocalized placeholder text.
   */
  public View createTabContent(String paramString) {
    TextView localTextView = new TextView(this.activity);
    localTextView.setText("empty tab content");
    return localTextView;
  }
}
