/*
 * Click handler for the empty-leaf view that drops the activity out of leaf mode and moves it to
 * the parent tree in archive mode. When the tree left current afterwards is an authenticated
 * catalog holding a periodical release, it sends an archive-open analytics event.
 */
package org.geometerplus.android.fbreader.network;

import android.view.View;

import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalReleaseItem;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.parkreader.R;

class EmptyLeafClickListener implements View.OnClickListener {
    final NetworkCatalogActivity activity;

    EmptyLeafClickListener(NetworkCatalogActivity activity) {
        this.activity = activity;
    }

    /**
     * Hides the empty-leaf view and reopens the parent tree in archive mode.
     */
    public void onClick(View view) {
        this.activity.findViewById(R.id.empty_leaf).setVisibility(View.GONE);
        // Clearing leafLoaded lets the adapter report rows again, since ItemsAdapter.getCount
        // returns zero while it is set.
        this.activity.leafLoaded = false;
        this.activity.archiveMode = true;
        this.activity.openTree(this.activity.currentTree.parent);
        // This reads currentTree after openTree, so it checks the tree that openTree left current.
        if ((this.activity.currentTree instanceof AuthenticatedCatalog) && (((AuthenticatedCatalog) this.activity.currentTree).item instanceof PeriodicalReleaseItem)) {
            new AnalyticsTracker().sendOpenIssueArchive(((AuthenticatedCatalog) this.activity.currentTree).item.id);
        }
    }
}
