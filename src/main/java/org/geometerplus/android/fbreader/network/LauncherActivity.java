/*
 * Hosts the app's tabs in a TabHost placed inside a gesture overlay, so a single, mostly
 * horizontal stroke moves to the neighbouring tab. onCreate builds the overlay and a placeholder
 * tab, then starts an InitializationThread at minimum priority; createTabIndicator returns
 * AddTabRunnable tasks that add the real tabs. onResume stamps lastResumeTime and wakes any thread
 * waiting on this activity's monitor. Each child tab activity is cast to NetworkItem: its title
 * and loading state drive the shared title bar, and search intents arriving in onNewIntent go to
 * the current child's search method.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.geometerplus.android.util.ActivityTracker;
import org.geometerplus.android.util.AppLog;
import org.geometerplus.fbreader.Paths;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public class LauncherActivity extends TabActivity implements GestureOverlayView.OnGesturePerformedListener
{
	GestureOverlayView gestureOverlay;
	private TabHost tabHost;
	protected ZLResource resources = null;

	private final long startupDelay = 2000;

	long lastResumeTime = 0;

	Handler handler = new SplashHandler(this);

	/**
	 * Last loading state shown in the title bar; refreshTitleBar touches the progress view only
	 * when this changes.
	 */
	private boolean titleLoading;

	/**
	 * Inflates the indicator view for a navigation item and returns a task that adds the tab.
	 * @param intent intent to launch inside of a TabSpec
	 */
	final Runnable createTabIndicator(String tabTag, Intent intent)
	{
		// Inflated without a parent; the AddTabRunnable receives it as the tab indicator.
		final View indicator = getLayoutInflater().inflate(R.layout.park_tabs_bg, null);

		final TextView textView = (TextView) indicator.findViewById(R.id.park_tabs_text);
		// tabTag is used both as the tab's tag and as the resource key of its label.
		textView.setText(resources.getResource(tabTag).getValue());

		return new AddTabRunnable(this, tabTag, indicator, intent);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	{
		int swipeDir = detectSwipeDirection(gesture);
		// Zero means the stroke was rejected as too vertical, and the tab stays as it is.
		if(swipeDir != 0)
		{
			int currTab  = tabHost.getCurrentTab();
			int tabs = tabHost.getTabWidget().getTabCount();
			switch (swipeDir)
			{
			case -1: // Left
				// Both moves stop at the first and last tab; there is no wrap-around.
				if(currTab > 0) tabHost.setCurrentTab(--currTab);
				break;
			case 1: // Right
				if(currTab < tabs - 1) tabHost.setCurrentTab(++currTab);
				break;
			}
		}
	}

	public int detectSwipeDirection(Gesture gesture)
	{
		int swipeDir = 0;	// Swipe is rejected
		// The overlay is set to single-stroke gestures in onCreate, so only the first stroke is
		// read.
		GestureStroke  gestStroke = gesture.getStrokes().get(0);

		float[] dots = gestStroke.points; // Interleaved array of x and y screen coordinates

		// Deltas are first point minus last point. Example: a stroke from (100, 50) to (300, 80)
		// gives xDelta -200 and yDelta -30, a ratio of about 6.7, so it is accepted; with xDelta
		// below zero it returns -1, which onGesturePerformed turns into the previous tab.
		float xDelta = dots[0] - dots[dots.length - 2];
		float yDelta = dots[1] - dots[dots.length - 1];
		float swipeRatio = Math.abs(xDelta / yDelta);
		// A ratio of exactly 1 (a 45 degree stroke) is still accepted; a yDelta of zero makes the
		// float ratio infinite, which also passes.
		if(!(swipeRatio < 1))
		{
			if(xDelta<0)
			{
				swipeDir = -1;// Left
			}
			else
			{
				swipeDir = 1;// Right
			}
		}

		return swipeDir;
	}

	/**
	 * Minimum stroke length for a swipe gesture
	 */
	private float computeGestureThreshold()
	{
		//get android display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final float xdpi = metrics.xdpi;// screen x DPI
		// Example: xdpi 160 and 480 pixels wide give min(80, 120) = 80; width / 4 is integer
		// division, so 482 pixels also gives 120.
		final int width = metrics.widthPixels;// screen width

		// Half of the DPI or 1/4 of screen width, whichever is smaller
		return Math.min(xdpi / 2, width / 4);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// AppLog is set up before the first log call just below.
		AppLog.init();
		AppLog.getLogger().info("appStarted");

		// Gesture overlay with invisible strokes
		gestureOverlay = new GestureOverlayView(this);
		gestureOverlay.setGestureVisible(false);
		gestureOverlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
		// Strokes shorter than this are not reported as gestures, so taps and small movements
		// inside a tab are not taken for swipes.
		gestureOverlay.setGestureStrokeLengthThreshold(computeGestureThreshold());
		//  Inflate its child view from XML
		tabHost = (TabHost) getLayoutInflater().inflate(R.layout.park_tabs, null);
		// tabHost is a child of the overlay and the overlay is the content view, so gestures are
		// seen over every tab.
		gestureOverlay.addView(tabHost);
		//   set Gesture overlay as content of this activity
		setContentView(gestureOverlay);
		{
			// A placeholder tab with tag "tag1" and a fixed "EmptyTab" label, whose content comes
			// from EmptyTabContentFactory.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1")
					.setContent(new EmptyTabContentFactory(this))
					.setIndicator("EmptyTab");
			tabHost.addTab(tabSpec);
		}

		ActivityTracker.register(this);

		// Started last, after the content view and the placeholder tab exist.
		startBackgroundTask();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// lastResumeTime is written and notifyAll is called under this activity's lock, which a
		// waiting thread must hold for notifyAll to wake it.
		synchronized (this)
		{
			lastResumeTime = System.currentTimeMillis();
			this.notifyAll();
		}
	}

	private void startBackgroundTask()
	{
		final Thread backgroundThread = new InitializationThread(this);

		// Minimum priority keeps the initialization thread behind the UI thread.
		backgroundThread.setPriority(Thread.MIN_PRIORITY);
		backgroundThread.start();
	}

	@Override
	protected void onStart()
	{
		// The start event is sent before super.onStart, and the stop event before super.onStop.
		new AnalyticsTracker(this).sendStart();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		new AnalyticsTracker(this).sendStop();
		super.onStop();
	}

	/**
	 * Copies the bundled fonts from raw resources into the fonts directory
	 */
	final void installFonts()
	{
		// Four bundled fonts, copied as 0.ttf to 3.ttf in this order.
		final int[] fontsArr = {R.raw.pt, R.raw.pti, R.raw.ptb, R.raw.ptbi};
		final Resources res = getResources();
		final String fontsPath = Paths.fontsDirectoryOption().getValue();
		File file = new File(fontsPath);

		if (!file.exists())
		{
			// Returns without copying anything when the directory cannot be created.
			if (!file.mkdirs())     // Target dir creating failure
			{
				return;
			}
		}
		final String prefix = fontsPath + '/';
		int fontIndex = 0;
		byte[] buffer = new byte[1024];
		InputStream input;
		while (fontIndex < fontsArr.length)
		{
			file = new File(prefix + Integer.toString(fontIndex) + ".ttf");
			// Finding any existing target ends the whole install, so later fonts are not checked
			// once an earlier one is present.
			if (file.exists())
			{
				return;
			}
			input = res.openRawResource(fontsArr[fontIndex]);        // copying 4 files
			try
			{
				// createNewFile returns false if the file appeared in the meantime; the install
				// then stops.
				if (!file.createNewFile())
				{
					return;
				}
				final FileOutputStream output = new FileOutputStream(file);

				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				int count = input.read(buffer);
				while (count > 0)
				{
					output.write(buffer, 0, count);
					count = input.read(buffer);
				}
				output.close();
				input.close();
			}
			catch (IOException e)
			{
				// Any I/O failure stops the copy and leaves the remaining fonts uncopied. The
				// partial file is removed, so the next start copies this font again.
				file.delete();
				return;
			}
			++fontIndex;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// NetworkCatalogSearchActivity forwards search intents with FLAG_ACTIVITY_SINGLE_TOP, so a
		// running launcher receives them here rather than in onCreate.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			// The query text is passed on unchanged, null included, to the current tab.
			final String pattern = intent.getStringExtra(SearchManager.QUERY);

			runSearch(pattern);
		}
	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title)
	{
		super.onChildTitleChanged(childActivity, title);
		// Title changes from background tabs are ignored; only the visible child drives the title
		// bar.
		if (childActivity == getCurrentActivity())
		{
			refreshTitleBar((NetworkItem) childActivity);
		}
	}

	/**
	 * Lets child tabs push their title, as NetworkBookmarksActivity does on resume and when it
	 * opens a group.
	 */
	public void updateTitle(NetworkItem currentItem)
	{
		refreshTitleBar(currentItem);
	}

	private void refreshTitleBar(NetworkItem currentItem)
	{
		final CharSequence titleText = currentItem.getTabTitle();
		final boolean loading = currentItem.isLoading();

		final View titleView = findViewById(R.id.park_tabs_title_layout);
		((TextView) findViewById(R.id.park_tabs_title_text)).setText(titleText);

		if (titleLoading != loading)
		{
			titleLoading = loading;
			findViewById(R.id.park_tabs_title_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		// The title text is selected only while not loading.
		findViewById(R.id.park_tabs_title_text).setSelected(!loading);

		// Invalidating and requesting layout redraws and re-measures the title bar with the new
		// text.
		titleView.invalidate();
		titleView.requestLayout();
	}

	private void runSearch(String pattern)
	{
		// The current tab's activity must implement NetworkItem, or this cast throws
		// ClassCastException.
		final NetworkItem currentActivity = (NetworkItem) getCurrentActivity();
		currentActivity.search(pattern);
	}
}
