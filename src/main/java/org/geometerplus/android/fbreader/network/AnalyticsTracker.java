package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.content.Intent;

/**
 * Sends analytics events as broadcasts through one process-wide Context. Every send is silently
 * skipped until a Context is set.
 */
public class AnalyticsTracker {
    private static Context context;

    /**
     * The first non-null Context wins and later calls never replace it.
     */
    public static void setContext( Context paramContext) {
        if (context == null)
            context = paramContext;
    }

    /**
     * Requires setContext or the Context constructor to have run first; otherwise it throws.
     */
    public AnalyticsTracker() {
        if (context == null) {
            throw new RuntimeException("Can't create GAI without Context");
        }
    }

    public AnalyticsTracker( Context carrier) {
        if (context == null)
            setContext(carrier);
    }

    private Intent createIntent(AnalyticsEvent paramAnalyticsEvent) {
        // EventType carries the enum constant's name, e.g. "ReadDemo".
        return new Intent("android.fbreader.action.GOOGLE_ANALYTICS")
                .putExtra("EventType", paramAnalyticsEvent.name());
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
     * true reports ReadDemo and false reports ReadIssue; the item ID goes in EventItemID.
     */
    public void sendRead(boolean paramBoolean, String paramString) {
        if (context != null)
            context.sendBroadcast(createIntent(paramBoolean ? AnalyticsEvent.ReadDemo : AnalyticsEvent.ReadIssue)
                    .putExtra("EventItemID", paramString));
    }

    /**
     * The boxed amount and ID resolve to the Serializable putExtra overload, so null values are
     * stored without unboxing.
     */
    public void sendBuy(String paramString, Double paramDouble, Integer paramInteger) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Buy).putExtra("EventItemID", paramString)
                    .putExtra("PaymentAmount", paramDouble)
                    .putExtra("TransactionID", paramInteger));
    }

    public void sendBrowseCatalog(String catalogGoglePageName) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.BrowseCatalog).putExtra("EventItemID", catalogGoglePageName));
    }

    public void sendOpenIssueArchive(String bookURLTitle) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.OpenIssueArchive).putExtra("EventItemID", bookURLTitle));
    }

    public void sendPutToSelected(String paramString) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.PutToSelected).putExtra("EventItemID", paramString));
    }

    public void sendOpenFromSelected(String paramString) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.OpenFromSelected).putExtra("EventItemID", paramString));
    }

    public void sendRegistration(String paramString) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.Registration).putExtra("EventItemID", paramString));
    }

    public void sendSearchCatalogue(String paramString) {
        if (context != null)
            context.sendBroadcast(createIntent(AnalyticsEvent.SearchCatalogue).putExtra("EventItemID", paramString));
    }
}
