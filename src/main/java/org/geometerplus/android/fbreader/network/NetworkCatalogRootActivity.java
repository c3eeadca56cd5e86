package org.geometerplus.android.fbreader.network;

import org.geometerplus.fbreader.network.request.ParkLink;

/**
 * Gives the root catalog a class of its own, which tells whether it shows the held issues.
 */
public class NetworkCatalogRootActivity extends NetworkCatalogActivity
{
	/**
	 * True in the held issues' tab.
	 */
	boolean isHoldedMode()
	{
		return getCatalogGroupKey().equals(ParkLink.getInstance().getHeldUrl());
	}
}
