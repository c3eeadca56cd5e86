/*
 * Broadcast receiver that turns app event broadcasts into Google Analytics tracker calls. The
 * EventType extra picks an AnalyticsEvent by name, and most kinds put the EventItemID extra in
 * custom variable slot 1 before logging an "Application event". One static tracker is started on
 * the first broadcast and shared by every later one. After any event the receiver makes a common
 * tracker call and waits 200 ms, and only Stop then makes one more call.
 */
package org.geometerplus.android.fbreader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalyticsReceiver extends BroadcastReceiver {

	/**
	 * Static, so the tracker started once stays in use for every later broadcast in the same
	 * process.
	 */
	private static GoogleAnalyticsTracker tracker;
	
	private void initTracker(Context context) {
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			// Runs only while tracker is still null, starting it with a fixed account id and the
			// receiving context.
			tracker.start("UA-00000000-0", context);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		initTracker(context);
        // Enum valueOf throws if EventType is missing or names no AnalyticsEvent constant, so
        // senders must use the exact constant name.
        trackEvent(AnalyticsEvent.valueOf(intent.getStringExtra("EventType")), intent);
	}
	
	private void trackEvent(AnalyticsEvent event, Intent intent) {
        String transactionID, itemId;
        Double paymentAmount;
		
		switch (event) {
			case Start:
				tracker.trackEvent("Application event", "Start", null, 0);
				break;
			case Stop:
				tracker.trackEvent("Application event", "Stop", null, 0);
				break;
			case ReadDemo:
                itemId = intent.getStringExtra("EventItemID");
                // Slot 1 is overwritten by each event that sets it, so it holds only the latest
                // event's value.
                tracker.setCustomVar(1, "Release ID", itemId);
                tracker.trackEvent("Application event", "ReadDemo", null, 0);
				break;
			case ReadIssue:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Release ID", itemId);
                tracker.trackEvent("Application event", "ReadIssue", null, 0);
				break;
            case Buy:
            	// A missing TransactionID becomes the string "-1" and a missing PaymentAmount
            	// becomes 0.0; the item is recorded with quantity 1.
            	transactionID = Integer.toString(intent.getIntExtra("TransactionID", -1));
            	paymentAmount = intent.getDoubleExtra("PaymentAmount", 0.0);
            	tracker.a(new com.google.android.apps.analytics.ae(transactionID, paymentAmount).a());
            	tracker.a(new com.google.android.apps.analytics.r(transactionID, intent.getStringExtra("EventItemID"), paymentAmount, 1L).a());
            	tracker.f();
            	break;
            case BrowseCatalog:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Category ID", itemId);
                tracker.trackEvent("Application event", "Browsing catalogue", null, 0);
            	break;
            case OpenIssueArchive:
                // Unlike most cases, EventItemID is read as an int here, defaulting to 0, and sent
                // as the event value.
                int sourceId = intent.getIntExtra("EventItemID", 0);
                tracker.trackEvent("Application event", "Archive", "Source ID", sourceId);
                break;
            case SetBookmark:
            	tracker.trackEvent("Application event", "Set bookmark", null, 0);
            	break;
            case OpenBookmark:
                int bookmarkId = intent.getIntExtra("EventItemID", 0);
            	tracker.trackEvent("Application event", "Open bookmark", "Bookmark ID", bookmarkId);
            	break;
            case PutToSelected:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Issue ID", itemId);
                tracker.trackEvent("Application event", "Put to selected", null, 0);
            	break;
            case OpenFromSelected:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Issue ID", itemId);
                tracker.trackEvent("Application event", "Open from selected", null, 0);
            	break;
            case Registration:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "User login", itemId);
            	tracker.trackEvent("Application event", "Registration", null, 0);
            	break;
            case SearchCatalogue:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Search string", itemId);
            	tracker.trackEvent("Application event", "Search catalogue", null, 0);
            	break;
            case SearchContent:
                itemId = intent.getStringExtra("EventItemID");
                tracker.setCustomVar(1, "Search string", itemId);
            	tracker.trackEvent("Application event", "Search inside content", null, 0);
            	break;
		}
        tracker.b();
        
        try {
            // Blocks the receiver's thread for 200 ms; an interrupt only ends the wait early.
            Thread.sleep(200);
        } catch (InterruptedException e) {}
        
		if (event.equals(AnalyticsEvent.Stop)) {
			tracker.d();
		}
		
	}
}
