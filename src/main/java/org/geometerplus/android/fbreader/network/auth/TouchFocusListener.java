/*
 * Touch listener for a page's WebView that requests focus on press or release when the view lacks
 * it. It returns false so the WebView still handles the touch.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.view.MotionEvent;
import android.view.View;

class TouchFocusListener implements View.OnTouchListener {
	final WebPage webPage;

	TouchFocusListener(WebPage webPage) {
		this.webPage = webPage;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				break;
		}
		return false;
	}
}
