/*
 * Reports app events as broadcast intents that carry the event name and, for most events, one item
 * string under EventItemID. All instances share a single static Context, set by whichever of
 * setContext or the context-taking constructor first gets a non-null one; later contexts are
 * ignored. Each send method does nothing while no context is set, so events sent before then are
 * dropped.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.content.Intent;

public class AnalyticsTracker {
    private static Context context;

    public static void setContext( Context newContext) {
        if (context == null)
            context = newContext;
    }

    /**
     * The no-argument constructor needs the shared context to be set already and throws a
     * RuntimeException otherwise.
     */
    public AnalyticsTracker() {
        if (context == null) {
            throw new RuntimeException("Can't create GAI without Context");
        }
    }

    /**
     * Sets the shared context only if none is set yet; a null argument leaves it null, and the
     * send methods then stay silent.
     */
    public AnalyticsTracker( Context newContext) {
        if (context == null)
            setContext(newContext);
    }

    private Intent createIntent(AnalyticsEvent event) {
        return new Intent("android.fbreader.action.GOOGLE_ANALYTICS")
                .putExtra("EventType", event.name());
    }

    public void sendStart() {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Start));
    }

    public void sendStop() {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Stop));
    }

    /**
     * The demo flag picks ReadDemo or ReadIssue, and the item id goes under EventItemID either
     * way.
     */
    public void sendRead(boolean demo, String itemId) {
        if (context != null)
            context.sendBroadcast(createIntent(demo ? AnalyticsEvent.ReadDemo : AnalyticsEvent.ReadIssue)
                    .putExtra("EventItemID", itemId));
    }

    /**
     * The boxed amount and transaction id match Intent's Serializable overload, so receivers read
     * them as Serializable extras, not as primitive extras.
     */
    public void sendBuy(String itemId, Double amount, Integer transactionId) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Buy).putExtra("EventItemID", itemId)
                    .putExtra("PaymentAmount", amount)
                    .putExtra("TransactionID", transactionId));
    }

    public void sendBrowseCatalog(String catalogId) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.BrowseCatalog).putExtra("EventItemID", catalogId));
    }

    public void sendOpenIssueArchive(String sourceId) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.OpenIssueArchive).putExtra("EventItemID", sourceId));
    }

    public void sendPutToSelected(String itemId) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.PutToSelected).putExtra("EventItemID", itemId));
    }

    public void sendOpenFromSelected(String itemId) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.OpenFromSelected).putExtra("EventItemID", itemId));
    }

    public void sendRegistration(String login) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Registration).putExtra("EventItemID", login));
    }

    public void sendSearchCatalogue(String query) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.SearchCatalogue).putExtra("EventItemID", query));
    }
}
