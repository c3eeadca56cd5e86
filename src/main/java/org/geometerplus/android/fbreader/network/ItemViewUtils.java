/*
 * Static helpers: two classify a network book into small integer states that callers switch on,
 * testing conditions in a fixed order so the first match wins; three build plain TextViews for the
 * info area.
 */
package org.geometerplus.android.fbreader.network;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.authentication.NetworkAuthenticationManager;

/**
 * The state of a book and the info views of its screen.
 */
class ItemViewUtils {
	/**
	 * 1 downloaded, 2 downloading, 3 bought and not downloaded, 4 to buy in the app (a price is
	 * known), 5 to buy on the web, 0 none of these.
	 */
	static int getBookState(NetworkBookItem book, BookServiceConnection connection) {
		// Link 1 only matters for states 2 and 3; state 1 rests on the local path alone.
		final BookStorage issue = book.getLink(1);
		if (book.getLocalPath() != null) {
			return 1;
		}
		// With a null connection a running download is never reported.
		if (issue != null && connection != null && connection.isBeingDownloaded(issue.url)) {
			return 2;
		}
		final NetworkAuthenticationManager manager = book.link.getAuthenticationManager();
		// State 3 needs a signed-in manager whose isAllowed check fails; with no manager, or when
		// not signed in, the checks go on to the price links.
		if (issue != null && manager != null && manager.isAuthorised() && !manager.isAllowed(book)) {
			return 3;
		}
		if (book.getLink(5) != null) {
			return 4;
		}
		// A book with both links 5 and 6 is state 4, since link 5 is checked first.
		return book.getLink(6) != null ? 5 : 0;
	}

	/**
	 * 1 downloaded, 2 downloading, 3 not downloaded, 0 no demo.
	 */
	static int getDemoState(NetworkBookItem book, BookServiceConnection connection) {
		final BookStorage demo = book.getLink(3);
		if (demo == null) {
			return 0;
		}
		// A demo with a file path counts as downloaded before any running download is checked.
		if (demo.getFilePath(3) != null) {
			return 1;
		}
		return connection != null && connection.isBeingDownloaded(demo.url) ? 2 : 3;
	}

	/**
	 * inflater only supplies the Context and layout is not used, so the returned view is not
	 * attached; the caller must add it.
	 */
	static TextView createHeaderView(LayoutInflater inflater, LinearLayout layout, StringBuilder text) {
		final TextView view = new TextView(inflater.getContext());
		view.setText(text);
		view.setTextSize(18);
		return view;
	}

	static View createTitleView(LayoutInflater inflater, LinearLayout layout, String title) {
		final TextView view = new TextView(inflater.getContext());
		view.setText(title);
		view.setTextSize(16);
		return view;
	}

	static View createContentView(LayoutInflater inflater, LinearLayout layout, String title, String description) {
		final TextView view = new TextView(inflater.getContext());
		// With no description only the title shows; otherwise title and description sit on two
		// lines.
		view.setText(description != null ? title + "\n" + description : title);
		return view;
	}
}
