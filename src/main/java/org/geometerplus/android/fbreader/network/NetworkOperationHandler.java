/*
 * Collects network items produced on a worker thread and delivers them on the handler's thread,
 * while driving either a progress dialog or a loading-status callback. Worker code adds items with
 * addTask and posts message 0. handleMessage then updates progress and passes the pending batch to
 * processPendingTasks, while the worker may block in waitForTasks until that batch is drained.
 * Message 1 ends the operation: it hides the progress UI, stops the callback, calls onFinished
 * with the items still grouped by key, and wakes waitForFinish.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;

abstract class NetworkOperationHandler extends Handler {
	/**
	 * Holds items not yet handed to processPendingTasks. It is emptied after each message-0 batch
	 * and guarded by tasksLock.
	 */
	private final LinkedList<NetworkItem> pendingTasks = new LinkedList<NetworkItem>();
	/**
	 * Holds every item added for each key. clearTasks empties a key's list, so onFinished only
	 * sees items whose keys were never cleared.
	 */
	private final HashMap<NetworkContext,LinkedList<NetworkItem>> tasksByKey = new HashMap<NetworkContext,LinkedList<NetworkItem>>();
	private final Object tasksLock = new Object();
	
	private final Object finishLock = new Object();
	private volatile boolean finished;

	private Activity activity;
	private AlertDialog progressDialog;
	private View progressView;

	private LoadingStatus callback;
	private Runnable cancelAction;
	/**
	 * A value of -1 means no progress and hides the dialog, -2 shows the indeterminate waiting
	 * view, and 0 or more shows a percentage on the bar, capped at 100.
	 */
	private volatile int progressValue = -1;
	private Object progressLock = new Object();

	void setProgress(int value) {
		synchronized (progressLock) {
			progressValue = value;
		}
	}
	
	private int getProgress() {
		synchronized (progressLock) {
			return progressValue;
		}
	}
	
	void setCancelAction(Runnable action) {
		cancelAction = action;
	}

	void setActivity(Activity newActivity) {
		if (activity != newActivity) {
			activity = newActivity;
			createProgressDialog();
		}
	}

	void setCallback(LoadingStatus newCallback) {
		if (callback != newCallback)
			callback = newCallback;
	}

	/**
	 * Each item goes both into the pending batch and into its key's list.
	 */
	public final void addTask(NetworkContext key, NetworkItem task) {
		synchronized (tasksLock) {
			pendingTasks.add(task);
			LinkedList<NetworkItem> tasks = tasksByKey.get(key);
			if (tasks == null) {
				tasks = new LinkedList<NetworkItem>();
				tasksByKey.put(key, tasks);
			}
			tasks.add(task);
		}
	}

	public final void clearTasks(NetworkContext key) {
		synchronized (tasksLock) {
			final LinkedList<NetworkItem> tasks = tasksByKey.get(key);
			if (tasks != null) {
				tasks.clear();                   
			}
		}
	}

	/**
	 * Blocks the caller until a message-0 batch empties the pending list; interruptions are
	 * swallowed and the wait resumes. It must be called off the handler's thread, because
	 * completeTasks runs there and the wait could not end otherwise.
	 */
	public final void waitForTasks() {
		synchronized (tasksLock) {
			while (pendingTasks.size() > 0) {
				try {
					tasksLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Processing and clearing happen under the lock, so no item added meanwhile can be cleared
	 * without being processed. onDone runs after the lock is released.
	 */
	private final void completeTasks() {
		synchronized (tasksLock) {
			processPendingTasks(pendingTasks);
			pendingTasks.clear();
			tasksLock.notifyAll();
		}
		onDone();
	}

	/**
	 * Blocks until message 1 has been handled and onFinished has returned; interruptions are
	 * swallowed.
	 */
	public final void waitForFinish() {
		synchronized (finishLock) {
			while (!finished) {
				try {
					finishLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * allTasks is a set, so an item added under two keys, or twice under one key, reaches
	 * onFinished once.
	 */
	private final void notifyFinished(String error, String errorCode, boolean interrupted) {
		final HashSet<NetworkItem> allTasks = new HashSet<NetworkItem>();
		synchronized (tasksByKey) {
			for (LinkedList<NetworkItem> tasks : tasksByKey.values()) {
				allTasks.addAll(tasks);
			}
		}
		// finished becomes true only after onFinished returns, so a thread waiting in
		// waitForFinish wakes after the subclass has seen the result.
		synchronized (finishLock) {
			onFinished(error, errorCode, interrupted, allTasks);
			finished = true;
			finishLock.notifyAll();
		}
	}
	
	public final void sendFinishMessage() {
		// Message 0 can be sent many times during one operation.
		sendEmptyMessage(0);
	}
	
	public final void sendResult(String error, String errorCode, boolean interrupted) {
		// arg1 carries interrupted as 1 or 0 and obj the error message; the code goes in the
		// bundle under errorCode.
		final Message message = obtainMessage(1, interrupted ? 1 : 0, 0, error);
		message.getData().putString("errorCode", errorCode);
		sendMessage(message);
	}
	
	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 0:
			if (callback != null) {
				reportCallbackStatus();
			} else {
				updateProgressDialog();
			}
			completeTasks();
			break;
		case 1:
			hideProgressDialog();
			stopCallback();
			notifyFinished((String)message.obj, message.getData().getString("errorCode"), message.arg1 != 0);
			break;
		}
	}

	/**
	 * Dismisses any dialog shown for the old activity before inflating a fresh, non-cancelable
	 * one. Without an activity both references are cleared, so updateProgressDialog returns early.
	 */
	private void createProgressDialog() {
		hideProgressDialog();
		if (activity == null) {
			System.err.println("FBREADER: no activity");
			progressDialog = null;
			progressView = null;
		} else {
			System.err.println("FBREADER: new progress dialog");
			progressView = activity.getLayoutInflater().inflate(R.layout.download_progress_layout, null);
			progressDialog = new AlertDialog.Builder(activity).setView(progressView).setCancelable(false).create();
			updateProgressDialog();
		}
	}

	private void updateProgressDialog() {
		if (progressDialog == null) {
			System.err.println("FBREADER: no progress dialog");
			return;
		}
		
		final View progressPartial = progressView.findViewById(R.id.progress_horizontal);
		final View progressWaiting = progressView.findViewById(R.id.progress_indeterminate);
		final ZLResource resource = ZLResource.resource("dialog").getResource("loadingCatalogBox");
		((TextView)progressPartial.findViewById(R.id.progress_title)).setText(resource.getResource("message").getValue());
		((TextView)progressWaiting.findViewById(R.id.progress_title)).setText(resource.getResource("longMessage").getValue());

		final ProgressBar progressBar = (ProgressBar)progressPartial.findViewById(R.id.progress);
		final TextView progressText = (TextView)progressPartial.findViewById(R.id.progress_percent);
		final TextView progressNumber = (TextView)progressPartial.findViewById(R.id.progress_number);

		// Example: a value of 40 shows 40 of 100 and "40%", and 150 shows a full bar with "150%".
		// Any negative value other than -2, such as -1, hides the dialog.
		final int value = getProgress();
		System.err.println("FBREADER: progress = " + value);
		if (value >= 0) {
			progressBar.setMax(100);
			progressBar.setProgress(Math.min(value, 100));
			progressBar.setIndeterminate(false);
			progressText.setText(value + "%");
			progressNumber.setText("");

			progressWaiting.setVisibility(View.GONE);
			progressPartial.setVisibility(View.VISIBLE);
			progressView.requestLayout();

			if (!progressDialog.isShowing()) {
				System.err.println("FBREADER: show progress dialog");
				progressDialog.show();
			}
		} else if (value == -2) {
			progressWaiting.setVisibility(View.VISIBLE);
			progressPartial.setVisibility(View.GONE);
			progressView.requestLayout();

			if (!progressDialog.isShowing()) {
				System.err.println("FBREADER: show long progress dialog");
				progressDialog.show();
			}
		} else {
			hideProgressDialog();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			System.err.println("FBREADER: hide progress dialog");
			progressDialog.dismiss();
		}
	}

	private void reportCallbackStatus() {
		 // Any value other than -1, including -2, counts as loading.
		 callback.setLoading(progressValue != -1);
	}
	
	private void stopCallback() {
		// isLoading is still false while the start is pending, so the stop is always handed on;
		// setLoading ignores it when nothing is loading or pending.
		if (callback != null) {
			callback.setLoading(false);
		}
	}

	public abstract void processPendingTasks(List<NetworkItem> pendingTasks);
	public abstract void onDone();
	public abstract void onFinished(String error, String errorCode, boolean interrupted, Set<NetworkItem> allTasks);
}
