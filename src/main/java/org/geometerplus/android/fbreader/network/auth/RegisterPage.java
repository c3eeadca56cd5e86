/*
 * Registration form: email and password fields with OK and Cancel buttons, labelled from the page
 * resource. submit checks the input, then runs RegisterTask. That task posts a result code to this
 * page's RegisterHandler, which calls back into showSuccess or showError. The form is offered only
 * while the user is not authorised.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.geometerplus.android.fbreader.network.FragmentType;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.parkreader.ParkReaderAuthenticationManager;
import org.geometerplus.parkreader.R;

public class RegisterPage extends AuthFragment {
	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	/**
	 * The no-argument Handler binds to the looper of the thread building the page, and
	 * RegisterTask posts to it from its own thread.
	 */
	final Handler handler = new RegisterHandler(this);

	@Override
	public void onStart() {
		// Fields and error are reset on each start, so a return to the page shows an empty form.
		super.onStart();
		hideError();
		View view = getView();
		((EditText) view.findViewById(R.id.email_edit)).setText("");
		((EditText) view.findViewById(R.id.password_edit)).setText("");
	}

	@Override
	public boolean update(boolean authorised) {
		return !authorised;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.Register;
	}

	/**
	 * All labels come from the page resource; the OK button uses the "list_title" text.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.account_register_item, container, false);

		((TextView) v.findViewById(R.id.email_text)).setText(resource.getResource("email").getValue());
		((TextView) v.findViewById(R.id.password_text)).setText(resource.getResource("password").getValue());

		Button okButton = (Button) v.findViewById(R.id.button_ok);
		okButton.setText(resource.getResource("list_title").getValue());
		okButton.setOnClickListener(new RegisterClickListener(this));

		Button cancelButton = (Button) v.findViewById(R.id.button_cancel);
		cancelButton.setText(resource.getResource("cancel").getValue());
		cancelButton.setOnClickListener(new CancelClickListener(this));

		EditText passwordEdit = (EditText) v.findViewById(R.id.password_edit);
		// The listener gets the whole page view so it can find the password field's window token.
		passwordEdit.setOnEditorActionListener(new EditorActionListener(this, v));
		return v;
	}

	/**
	 * Checks run in order and stop at the first failure, so only one error shows. The email is
	 * trimmed, but the password is not, so a password of spaces passes the empty check.
	 */
	final void submit() {
		hideError();
		View view = getView();
		String email = ((EditText) view.findViewById(R.id.email_edit)).getText().toString().trim();
		String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
		if (!EMAIL_PATTERN.matcher(email).matches()) {
			showError(resource.getResource("incorrectEmail").getValue());
		} else if (password.length() == 0) {
			showError(resource.getResource("passwordIsEmpty").getValue());
		} else {
			ParkReaderAuthenticationManager account = link.getTree();
			// The task runs through UIUtil.runWithMessage under "registration", and its outcome
			// comes back through handler.
			UIUtil.runWithMessage("registration", new RegisterTask(this, account, email, password), getActivity());
		}
	}

	/**
	 * Hides the email and password inputs and the OK button, and turns Cancel into Back, which
	 * still pops the page. The email label is reused to show the HTML success text.
	 */
	final void showSuccess() {
		View view = getView();
		view.findViewById(R.id.email_edit).setVisibility(View.GONE);
		view.findViewById(R.id.password_text).setVisibility(View.GONE);
		view.findViewById(R.id.password_edit).setVisibility(View.GONE);
		view.findViewById(R.id.button_ok).setVisibility(View.GONE);
		((Button) view.findViewById(R.id.button_cancel)).setText(resource.getResource("back").getValue());
		TextView successView = ((TextView) view.findViewById(R.id.email_text));
		successView.setText(Html.fromHtml(resource.getResource("success").getValue()));
	}

	/**
	 * Visibility is touched only when it differs; the text is always replaced.
	 */
	void showError(String message) {
		TextView error = (TextView) getView().findViewById(R.id.error);
		if (error.getVisibility() != View.VISIBLE) {
			error.setVisibility(View.VISIBLE);
		}
		error.setText(message);
	}

	/**
	 * Also called at the start of submit, so an old error does not stay next to a new attempt.
	 */
	private void hideError() {
		View error = getView().findViewById(R.id.error);
		if (error.getVisibility() != View.GONE) {
			error.setVisibility(View.GONE);
		}
	}
}
