/*
 * Runs the launcher's slow setup off the main thread and hands the results back through the
 * activity's handler. It waits briefly, loads the network library resources, initialises the
 * activity, builds an ordered list of tab jobs and installs fonts, then posts the list as message
 * 0. The list's order matters: a tab-clearing task comes first, then four createTabIndicator
 * results, and a weight updater comes last.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Intent;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.util.ActivityInitializer;

class InitializationThread extends Thread
{
  final LauncherActivity activity;

  InitializationThread(LauncherActivity activity)
  {
    this.activity = activity;
  }

  public void run() {
    try {
      synchronized (this.activity) {
        // Waits up to 200 ms on the activity's monitor. A notify on the activity ends the wait
        // early, and an interruption is only logged before setup goes on.
        this.activity.wait(200L);
      }
    } catch (InterruptedException ex) {
      Log.i("park", "initialisation thread was awaken by InterruptedException");
    }

    this.activity.resources = ZLResource.resource("networkLibrary");
    ActivityInitializer.initialize(this.activity);

    List list = new LinkedList();
    list.add(new ClearTabsTask(this));
    // Each catalogue tab opens the root catalog activity at level 0, with the same link URL as
    // both the catalog key and the group key.
    list.add(this.activity.createTabIndicator("catalogue", new Intent(this.activity.getApplicationContext(), NetworkCatalogRootActivity.class)
      .putExtra("org.geometerplus.android.fbreader.network.MakeInitialization", true)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogLevel", 0)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogKey", ParkLink.getInstance().getCatalogueUrl())
      .putExtra("org.geometerplus.android.fbreader.network.CatalogGroupKey", ParkLink.getInstance().getCatalogueUrl())));

    list.add(this.activity.createTabIndicator("holded", new Intent(this.activity.getApplicationContext(), NetworkCatalogRootActivity.class)
        .putExtra("org.geometerplus.android.fbreader.network.MakeInitialization", true)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogLevel", 0)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogKey", ParkLink.getInstance().getHeldUrl())
      .putExtra("org.geometerplus.android.fbreader.network.CatalogGroupKey", ParkLink.getInstance().getHeldUrl())));

    list.add(this.activity.createTabIndicator("mine", new Intent(this.activity.getApplicationContext(), NetworkCatalogRootActivity.class)
        .putExtra("org.geometerplus.android.fbreader.network.MakeInitialization", true)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogLevel", 0)
      .putExtra("org.geometerplus.android.fbreader.network.CatalogKey", ParkLink.getInstance().getMineUrl())
      .putExtra("org.geometerplus.android.fbreader.network.CatalogGroupKey", ParkLink.getInstance().getMineUrl())));

    list.add(this.activity.createTabIndicator("bookmarks", new Intent(this.activity.getApplicationContext(), RemoteBookmarksActivity.class)));
    list.add(new TabWeightUpdater(this));
    this.activity.installFonts();
    // Message 0 carries the whole job list as obj, so the handler receives the entries in the
    // order they were added.
    this.activity.handler.obtainMessage(0, list).sendToTarget();
  }
}
