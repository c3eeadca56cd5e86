// Stand-in for the Google Analytics v1 library: a transaction item and its builder in one.
package com.google.android.apps.analytics;

public class r {
	final String orderId;
	final String sku;
	final double price;
	final long quantity;

	public r(String orderId, String sku, double price, long quantity) {
		this.orderId = orderId;
		this.sku = sku;
		this.price = price;
		this.quantity = quantity;
	}

	/** Builds the item. */
	public r a() {
		return this;
	}
}
