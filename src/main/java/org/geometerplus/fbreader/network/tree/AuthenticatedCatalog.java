package org.geometerplus.fbreader.network.tree;

import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.CurrencyUtils;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * The tree of an issue; its contents (articles) are loaded into the issue after sign-in. The
 * issue's id is its unique key.
 */
public class AuthenticatedCatalog extends NetworkTreeItem {
	public final AuthInfo item;

	public AuthenticatedCatalog(AuthInfo item) {
		this(null, item);
	}

	AuthenticatedCatalog(NetworkTreeItem parent, AuthInfo item) {
		super(parent, item.id);
		this.item = item;
	}

	/**
	 * Drops the child trees (the articles are kept in the issue).
	 */
	public void clearCache() {
		getChildren().clear();
	}

	@Override
	public NetworkItem getItem() {
		return item;
	}

	/**
	 * Number and date of the issue, and its price once known.
	 */
	@Override
	public String getSummary() {
		String summary = String.format(ZLResource.resource("networkLibrary").getResource("issueSummarySmall").getValue(), item.issueNumber, item.issueDate);
		final BookStorage price = item.getLink(5);
		if (price instanceof CurrencyUtils) {
			summary += ", " + ((CurrencyUtils)price).price;
		}
		return summary;
	}
}
