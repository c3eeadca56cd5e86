/*
 * Checks that AnalyticsTracker.sendBuy sends a Buy broadcast and that, once it is delivered, a
 * receiver passes the purchase on to GoogleAnalyticsTracker.
 */
package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
	@Test
	public void buyReachesTheTrackerThroughTheReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		new AnalyticsTracker(app).sendBuy("release-7", 49.0, 12);

		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		// The newest broadcast is the one sendBuy just sent.
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("android.fbreader.action.GOOGLE_ANALYTICS", intent.getAction());
		assertEquals("Buy", intent.getStringExtra("EventType"));

		// Receivers run on the main looper, so it is idled before the tracker's recorded calls are
		// read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		List<String> calls = GoogleAnalyticsTracker.getInstance().calls();
		// The id 12 and price 49.0 given to sendBuy must show up in both the transaction call and
		// the item call.
		assertTrue(calls.toString(), calls.contains("transaction 12 49.0"));
		assertTrue(calls.toString(), calls.contains("item 12 release-7 49.0 x1"));
	}
}
