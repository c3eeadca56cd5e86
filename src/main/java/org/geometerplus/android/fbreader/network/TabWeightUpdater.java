/*
 * Sets the layout weight of each tab in the activity's tab host from the lengths of four localized
 * title strings, so tabs with longer titles take a wider share of the row. Each weight is the
 * title length divided by the average of the four lengths, floored at 0.8 so short titles keep a
 * usable width. Tab i gets weight i, in the order catalogue, holded, mine, bookmarks.
 */
package org.geometerplus.android.fbreader.network;

import android.widget.LinearLayout;
import android.widget.TabHost;

class TabWeightUpdater
    implements Runnable
{

    final InitializationThread thread;

    TabWeightUpdater(InitializationThread thread)
    {
        this.thread = thread;
    }

    public void run()
    {
        TabHost host = (TabHost)thread.activity.findViewById(android.R.id.tabhost);
        int catalogueLength = thread.activity.resources.getResource("catalogue").getValue().length();
        int holdedLength = thread.activity.resources.getResource("holded").getValue().length();
        int mineLength = thread.activity.resources.getResource("mine").getValue().length();
        int bookmarksLength = thread.activity.resources.getResource("bookmarks").getValue().length();
        // lengths 9, 6, 4 and 11 sum to 30, giving an average of 7.5
        double average = (catalogueLength + holdedLength + mineLength + bookmarksLength) / 4.0;
        // With the example lengths, the weights are 1.2, 0.8, 0.8 (4 / 7.5 ≈ 0.53 is raised to the
        // floor) and about 1.47. If all four titles were empty, 0 / 0.0 gives NaN, the comparison
        // is false, and each weight becomes 0.8.
        double weights[];
        // each tab is weighted by its title length relative to the average, but never below 0.8
        weights = (new double[] {
                catalogueLength / average > 0.8d ? catalogueLength / average : 0.8d,
                holdedLength / average > 0.8d ? holdedLength / average : 0.8d,
                mineLength / average > 0.8d ? mineLength / average : 0.8d,
                bookmarksLength / average > 0.8d ? bookmarksLength / average : 0.8d
            });
        // The tab widget must have no more than four children, since weights has four entries.
        for (int index = 0; index < host.getTabWidget().getChildCount(); index++)
            ((LinearLayout.LayoutParams)host.getTabWidget().getChildAt(index).getLayoutParams()).weight = (float)weights[index];
    }
}
