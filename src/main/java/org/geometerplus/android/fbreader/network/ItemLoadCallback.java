/*
 * Receives the results of a catalog load and applies them to a tree. Batches of items are added to
 * the tree as they arrive. On finish, the tree is either cleared or completed and the library
 * resynchronised. Errors or an empty result are then shown on the activity that has this catalog
 * open. The empty-catalog message is chosen once at construction from the catalog URL. After
 * finishing or done, an initialized session manager is refreshed.
 */
package org.geometerplus.android.fbreader.network;

import java.util.List;
import java.util.Set;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.fbreader.network.tree.TreeFactory;

class ItemLoadCallback extends NetworkOperationHandler {
    private final String catalogUrl;
    private final CatalogTree tree;
    private final Runnable onSuccess;
    private final String emptyMessageKey;
    private final Runnable onEmpty;

    /**
     * Picks the empty message from the URL and sets no empty callback.
     */
    ItemLoadCallback(CatalogTree tree, String url, Runnable onSuccess) {
        this(tree, url, onSuccess, null, null);
    }

    ItemLoadCallback(CatalogTree tree, String url, Runnable onSuccess, String emptyMessageKey, Runnable onEmpty) {
        this.tree = tree;
        this.catalogUrl = url;
        this.onSuccess = onSuccess;
        // Without an explicit key the message depends on the catalog; an empty key shows nothing
        if (emptyMessageKey != null) {
            this.emptyMessageKey = emptyMessageKey;
        } else if (url.equals(ParkLink.getInstance().getHeldUrl())) {
            this.emptyMessageKey = "";
        } else if (url.equals(ParkLink.getInstance().getMineUrl())) {
            this.emptyMessageKey = "emptyMineBox";
        } else {
            this.emptyMessageKey = "emptyCatalogBox";
        }
        this.onEmpty = onEmpty;
    }

    @Override
    public void processPendingTasks(List pendingTasks) {
        // Each pending task is cast to NetworkItem, and any other type throws ClassCastException.
        for (NetworkItem item : (List<NetworkItem>) pendingTasks) {
            this.tree.items.add(item);
            TreeFactory.createTree(this.tree, item);
        }
    }

    @Override
    public void onFinished(String errorMessage, String errorCode, boolean isCanceled, Set pendingTasks) {
        // A cancelled load discards everything if the item cannot resume or an error came with the
        // cancel. Otherwise the items loaded so far stay, minus the pending ones.
        if (isCanceled && (!this.tree.item.supportsResumeLoading() || errorMessage != null)) {
            this.tree.items.clear();
            this.tree.clearCatalog();
        } else {
            this.tree.removeItems(pendingTasks);
            this.tree.finishLoading();
            // A cancelled load that keeps its items shows nothing to the user.
            if (!isCanceled) {
                notifyFinished(errorMessage, errorCode, this.tree.items.size() == 0);
            }
            NetworkLibrary lib = NetworkLibrary.getInstance();
            lib.invalidate();
            lib.synchronize();
        }
        if (AuthSessionManager.getInstance().isInitialized()) {
            AuthSessionManager.getInstance().refresh();
        }
    }

    @Override
    public void onDone() {
        if (AuthSessionManager.getInstance().isInitialized()) {
            AuthSessionManager.getInstance().refresh();
        }
    }

    private void notifyFinished(String errorMessage, String errorCode, boolean catalogIsEmpty) {
        // Nothing is shown when the session manager is uninitialized or no activity has this
        // catalog open. An error takes precedence over an empty result.
        if ((errorMessage != null || catalogIsEmpty) && AuthSessionManager.getInstance().isInitialized()) {
            NetworkCatalogActivity activity = AuthSessionManager.getInstance().getOpenedActivity(this.catalogUrl);
            if (activity != null) {
                if (errorMessage != null) {
                    if ("authenticationFailed".equals(errorCode)) {
                        WebAuthenticationActivity.start(activity, this.tree.item.link, this.onSuccess);
                    } else {
                        UIUtil.showErrorDialog(activity, errorMessage, errorCode, this.onSuccess);
                    }
                } else if (!"".equals(this.emptyMessageKey)) {
                    UIUtil.showBox(activity, this.emptyMessageKey, this.onEmpty);
                }
            }
        }
    }
}
