/*
 * Base for account pages that can only live inside WebAuthenticationActivity. On attach it checks
 * the host type, then caches three things: the host, the page resource chosen by the page's own
 * getType() value, and the activity's auth link. Subclasses can read these fields from onCreate
 * on.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.app.Activity;
import android.support.v4.app.Fragment;

import org.geometerplus.android.fbreader.network.PageFragment;
import org.geometerplus.android.fbreader.network.WebAuthenticationActivity;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public abstract class AuthFragment extends Fragment implements PageFragment {
	protected WebAuthenticationActivity activity;
	protected ZLResource resource;
	protected ParkLink link;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host fails here with a message naming both classes, before the cast below
		// could throw.
		if (!(activity instanceof WebAuthenticationActivity)) {
			throw new RuntimeException(getClass().getName() + " can be used only in " + WebAuthenticationActivity.class.getName());
		}
		this.activity = (WebAuthenticationActivity) activity;
		// getType() is supplied by each subclass, so each page gets its own resource branch.
		this.resource = this.activity.getPageResource(getType());
		this.link = this.activity.getAuthLink();
	}
}
