/*
 * Forwards a search intent to LauncherActivity and finishes; any other action throws a
 * RuntimeException.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles search-related Intents, rewriting them to be suitable for LauncherActivity
 */
public class NetworkCatalogSearchActivity extends Activity
{
	@Override
	public void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);
		final Intent intent = getIntent();
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			throw new RuntimeException("NetworkCatalogSearchActivity's Intent.getAction() not equals to android.content.Intent.ACTION_SEARCH");
		}
		intent.setClass(getApplicationContext(), LauncherActivity.class);
		// SINGLE_TOP with CLEAR_TOP lets a running LauncherActivity receive the query in
		// onNewIntent instead of starting a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		startActivity(intent);
		finish();
	}
}
