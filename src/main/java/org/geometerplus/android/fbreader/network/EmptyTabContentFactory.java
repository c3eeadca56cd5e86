/*
 * Gives a tab placeholder content: for any tag it builds a new TextView with fixed text in the
 * launcher activity's context.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

class EmptyTabContentFactory
  implements TabHost.TabContentFactory
{
  final LauncherActivity activity;

  EmptyTabContentFactory(LauncherActivity activity)
  {
    this.activity = activity;
  }

  public View createTabContent(String tag) {
    TextView textView = new TextView(this.activity);
    textView.setText("empty tab content");
    return textView;
  }
}
