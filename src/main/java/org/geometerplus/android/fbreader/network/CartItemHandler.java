package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.parkreader.ParkReaderNetworkLink;
import org.geometerplus.fbreader.network.parkreader.PurchasedBooksCatalog;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Reloads one catalog chosen by kind, which is compared against the catalogue, held and mine ids
 * from ParkLink.
 */
class CartItemHandler extends NetworkTask {
    private final String itemId;
    private final String kind;
    private final CatalogTree tree;

    public CartItemHandler(NetworkOperationHandler handler, CatalogTree tree,
            String kind, String id) {
        super(handler);
        this.tree = tree;
        this.itemId = id;
        this.kind = kind;
    }

    @Override
    public void load() {
    }

    @Override
    public void loadItems(NetworkItemCollector collector) throws ZLNetworkException {
        // The load mode is set before any branch runs, even when no branch loads anything.
        collector.setStatus(-2);
        // A kind matching none of the ids loads nothing. The held and mine kinds need the tree
        // item to be the matching catalog type and throw RuntimeException otherwise.
        if (ParkLink.getInstance().getCatalogueUrl().equals(this.kind)) {
            this.tree.item.load(collector);
        } else if (ParkLink.getInstance().getHeldUrl().equals(this.kind)) {
            if (this.tree.item instanceof ParkReaderNetworkLink) {
                ((ParkReaderNetworkLink) this.tree.item).loadFiltered(this.itemId, collector);
            } else {
                throw new RuntimeException("Invalid item: ParkCartHoldedItem expected but " + this.tree.item.getClass().getSimpleName() + " found.");
            }
        } else if (ParkLink.getInstance().getMineUrl().equals(this.kind)) {
            if (this.tree.item instanceof PurchasedBooksCatalog) {
                ((PurchasedBooksCatalog) this.tree.item).reload(this.itemId, collector);
            } else {
                throw new RuntimeException("Invalid item: ParkCartMineItem expected but " + this.tree.item.getClass().getSimpleName() + " found.");
            }
        }
    }
}
