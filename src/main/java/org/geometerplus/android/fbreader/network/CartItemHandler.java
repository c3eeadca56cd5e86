package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.parkreader.ParkReaderNetworkLink;
import org.geometerplus.fbreader.network.parkreader.PurchasedBooksCatalog;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Reloads one catalog chosen by groupKey, which is compared against the catalogue, held and mine
 * ids from ParkLink.
 */
class CartItemHandler extends NetworkTask {
    private final String pattern;
    private final String groupKey;
    private final CatalogTree tree;

    public CartItemHandler(NetworkOperationHandler handler, CatalogTree tree,
            String groupKey, String pattern) {
        super(handler);
        this.tree = tree;
        this.pattern = pattern;
        this.groupKey = groupKey;
    }

    @Override
    public void load() {
    }

    @Override
    public void loadItems(NetworkItemCollector collector) throws ZLNetworkException {
        // The load mode is set before any branch runs, even when no branch loads anything.
        collector.setStatus(-2);
        // A groupKey matching none of the ids loads nothing. The held and mine kinds need the tree
        // item to be the matching catalog type and throw RuntimeException otherwise.
        if (ParkLink.getInstance().getCatalogueUrl().equals(this.groupKey)) {
            this.tree.item.load(collector);
        } else if (ParkLink.getInstance().getHeldUrl().equals(this.groupKey)) {
            if (this.tree.item instanceof ParkReaderNetworkLink) {
                ((ParkReaderNetworkLink) this.tree.item).loadFiltered(this.pattern, collector);
            } else {
                throw new RuntimeException("Invalid item: ParkCartHoldedItem expected but " + this.tree.item.getClass().getSimpleName() + " found.");
            }
        } else if (ParkLink.getInstance().getMineUrl().equals(this.groupKey)) {
            if (this.tree.item instanceof PurchasedBooksCatalog) {
                ((PurchasedBooksCatalog) this.tree.item).reload(this.pattern, collector);
            } else {
                throw new RuntimeException("Invalid item: ParkCartMineItem expected but " + this.tree.item.getClass().getSimpleName() + " found.");
            }
        }
    }
}
