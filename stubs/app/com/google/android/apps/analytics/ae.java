// Stand-in for the Google Analytics v1 library: a transaction and its builder in one.
package com.google.android.apps.analytics;

public class ae {
	final String id;
	final double total;

	public ae(String id, double total) {
		this.id = id;
		this.total = total;
	}

	/** Builds the transaction. */
	public ae a() {
		return this;
	}
}
