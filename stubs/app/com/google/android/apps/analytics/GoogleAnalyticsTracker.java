// Stand-in for the Google Analytics v1 tracker library (no registry serves it). It sends
// nothing anywhere: it records the calls it gets, so that a run can see which events arrived.
// Member names are the ones GoogleAnalyticsReceiver calls.
package com.google.android.apps.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker ourInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return ourInstance;
	}

	private final List<String> myCalls = Collections.synchronizedList(new ArrayList<String>());

	/** The calls received so far, one line each, in order. */
	public List<String> calls() {
		return new ArrayList<String>(myCalls);
	}

	private void record(String call) {
		myCalls.add(call);
	}

	public void start(String accountId, Context context) {
		record("start " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void setCustomVar(int index, String name, String value) {
		record("var " + index + " " + name + "=" + value);
	}

	/** Adds a transaction. */
	public void a(ae transaction) {
		record("transaction " + transaction.id + " " + transaction.total);
	}

	/** Adds an item of a transaction. */
	public void a(r item) {
		record("item " + item.orderId + " " + item.sku + " " + item.price + " x" + item.quantity);
	}

	/** Tracks the added transactions. */
	public void f() {
		record("trackTransactions");
	}

	/** Dispatches what was tracked. */
	public void b() {
		record("dispatch");
	}

	/** Stops the session. */
	public void d() {
		record("stop");
	}
}
