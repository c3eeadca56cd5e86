package org.geometerplus.android.fbreader.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
	@Test
	public void buyIsBroadcastWithTheExtrasTheReceiverReads() {
		Application app = RuntimeEnvironment.getApplication();
		new AnalyticsTracker(app).sendBuy("release-7", 49.0, 12);

		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		assertEquals("android.fbreader.action.GOOGLE_ANALYTICS", intent.getAction());
		assertEquals("Buy", intent.getStringExtra("EventType"));
		assertEquals("release-7", intent.getStringExtra("EventItemID"));
		assertEquals(49.0, intent.getDoubleExtra("PaymentAmount", 0), 0);
		assertEquals(12, intent.getIntExtra("TransactionID", -1));
	}
}
