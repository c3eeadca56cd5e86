package org.geometerplus.fbreader.network;

/**
 * The price entry of a book (a BookStorage of type 5) and the price text: the amount followed by
 * the currency.
 */
public class CurrencyUtils extends BookStorage {
	public final String price;

	public CurrencyUtils(String url, int format, int type, String price) {
		super(url, format, type);
		this.price = price;
	}

	public static String format(String amount, String currency) {
		return amount + " " + currency;
	}

	/**
	 * The amount of a price text made by format.
	 */
	public static String convert(String price, String currency) {
		return price.endsWith(" " + currency) ? price.substring(0, price.length() - currency.length() - 1) : price;
	}
}
