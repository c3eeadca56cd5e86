package org.geometerplus.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.geometerplus.zlibrary.core.resources.ZLResource;

public abstract class UIUtil {
	// One worker: actions run one after another, in the order they were given.
	private static final ExecutorService ourWorker = Executors.newSingleThreadExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "UIUtil worker");
		thread.setDaemon(true);
		return thread;
	});

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	private static ZLResource dialogResource() {
		return ZLResource.resource("dialog");
	}

	public static String getWaitMessage(String key) {
		return dialogResource().getResource("waitMessage").getResource(key).getValue();
	}

	/**
	 * Runs action on the worker thread; while it runs, the wait message dialog/waitMessage/key
	 * is shown (over an Activity; other contexts get no dialog).
	 */
	public static void runWithMessage(String key, Runnable action, Context context) {
		final String message = getWaitMessage(key);
		final ProgressDialog[] dialog = new ProgressDialog[1];
		ourWorker.execute(() -> {
			if (context instanceof Activity) {
				mainHandler().post(() -> dialog[0] = ProgressDialog.show(context, null, message, true, false));
			}
			try {
				action.run();
			} finally {
				mainHandler().post(() -> {
					if (dialog[0] != null && dialog[0].isShowing()) {
						dialog[0].dismiss();
					}
				});
			}
		});
	}

	/**
	 * A short note of errorMessage/key; a key the resources do not hold is shown as it is.
	 */
	public static void showErrorMessage(Context context, String key) {
		final String text = ZLResource.resource("errorMessage").getResource(key).getValue();
		mainHandler().post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
	}

	public static void showErrorMessage(Activity activity, String text, Runnable onDismiss) {
		new AlertDialog.Builder(activity)
			.setMessage(text)
			.setPositiveButton(dialogResource().getResource("button").getResource("ok").getValue(), null)
			.setOnDismissListener(dialog -> onDismiss.run())
			.show();
	}

	/**
	 * A network error dialog; "try again" runs retry. code is the ZLNetworkException code of
	 * message.
	 */
	public static void showErrorDialog(Activity activity, String message, String code, Runnable retry) {
		final ZLResource buttonResource = dialogResource().getResource("button");
		new AlertDialog.Builder(activity)
			.setTitle(dialogResource().getResource("networkError").getResource("title").getValue())
			.setMessage(message)
			.setPositiveButton(buttonResource.getResource("tryAgain").getValue(), (dialog, which) -> retry.run())
			.setNegativeButton(buttonResource.getResource("cancel").getValue(), null)
			.show();
	}

	/**
	 * The box dialog/key (title, message); OK runs action, if any.
	 */
	public static void showBox(Activity activity, String key, Runnable action) {
		final ZLResource boxResource = dialogResource().getResource(key);
		final DialogInterface.OnClickListener listener = action != null ? (dialog, which) -> action.run() : null;
		new AlertDialog.Builder(activity)
			.setTitle(boxResource.getResource("title").getValue())
			.setMessage(boxResource.getResource("message").getValue())
			.setPositiveButton(dialogResource().getResource("button").getResource("ok").getValue(), listener)
			.show();
	}

	public static void showMessage(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}
}
