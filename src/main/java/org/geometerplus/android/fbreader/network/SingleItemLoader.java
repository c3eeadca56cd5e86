package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItemCollector;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;
import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

/**
 * Network task that either loads the children of one catalog tree or resumes an earlier load.
 */
class SingleItemLoader extends NetworkTask {
    private final boolean checkAuthorisation;
    private final CatalogTree tree;
    private final boolean resume;
    private final boolean force;

    public SingleItemLoader(NetworkOperationHandler handler, CatalogTree tree, boolean checkAuthorisation, boolean resume, boolean force) {
        super(handler);
        this.tree = tree;
        this.checkAuthorisation = checkAuthorisation;
        this.resume = resume;
        this.force = force;
    }

    @Override
    public void load() {
        NetworkContext context = this.tree.item.link;
        // An authorised session is initialized before loading only when checkAuthorisation is set and
        // the context has an authentication manager. A failed initialization is reported and logs
        // the session out.
        if (this.checkAuthorisation && context.getAuthenticationManager() != null) {
            NetworkAuthenticationManager session = context.getAuthenticationManager();
            try {
                if (session.isAuthorised(true)) {
                    try {
                        if (session.isRegistrationSupported()) {
                            session.reload();
                        }
                    } catch (ZLNetworkException e) {
                        e.report();
                        session.logout();
                    }
                }
            } catch (ZLNetworkException e2) {
                // authorisation could not be checked; loading goes on without it
            }
        }
    }

    @Override
    public void loadItems(NetworkItemCollector collector) throws ZLNetworkException {
        // With resume set, force skips loading entirely; without force, loading resumes instead of
        // starting over.
        if (this.resume) {
            if (!this.force) {
                this.tree.item.resumeLoading(collector);
            }
            return;
        }
        this.tree.item.load(collector);
    }
}
