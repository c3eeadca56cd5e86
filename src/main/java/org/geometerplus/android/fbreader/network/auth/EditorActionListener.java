/*
 * Keyboard action handler for RegisterPage's password field. A search or done IME action, or an
 * Enter key-down, hides the soft keyboard and submits the form, returning true to consume the
 * event. Any other action returns false so default handling goes on.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.geometerplus.parkreader.R;

class EditorActionListener implements TextView.OnEditorActionListener {
	final RegisterPage page;
	final View view;

	EditorActionListener(RegisterPage page, View view) {
		this.page = page;
		this.view = view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// event is null for plain IME actions, hence the null check before reading it.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
				|| event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager inputMethodManager = (InputMethodManager) page.getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden using the password field's window token, found in the page
			// view given at construction.
			inputMethodManager.hideSoftInputFromWindow(view.findViewById(R.id.password_edit).getWindowToken(),
					0);
			page.submit();
			return true;
		}
		return false;
	}
}
