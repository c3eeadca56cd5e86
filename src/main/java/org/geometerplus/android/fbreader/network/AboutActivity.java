/*
 * List screen that only holds a ZLResource looked up with an empty key.
 */
package org.geometerplus.android.fbreader.network;

import android.app.ListActivity;

import org.geometerplus.zlibrary.core.resources.ZLResource;

public class AboutActivity extends ListActivity {

	protected final ZLResource resource = ZLResource
	.resource("");
	
	
}
