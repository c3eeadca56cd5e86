/*
 * Menu list of the account screen, whose update returns false. On attach it checks the host is
 * WebAuthenticationActivity and caches its page resource. On each start it sets the title,
 * installs a fresh adapter from the activity and routes item clicks to the activity. On each
 * resume it asks the activity to refresh the items.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import org.geometerplus.android.fbreader.network.FragmentType;
import org.geometerplus.android.fbreader.network.PageFragment;
import org.geometerplus.android.fbreader.network.WebAuthenticationActivity;
import org.geometerplus.zlibrary.core.resources.ZLResource;

public class ListPage extends ListFragment implements PageFragment {
	private ZLResource resource;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof WebAuthenticationActivity)) {
			// Fails at attach with a message naming both classes, before the cast below.
			throw new RuntimeException(getClass().getName() + " can be used only in "
					+ WebAuthenticationActivity.class.getName());
		}
		resource = ((WebAuthenticationActivity) activity).getPageResource(getType());
	}

	@Override
	public boolean update(boolean authorised) {
		return false;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.List;
	}

	@Override
	public void onStart() {
		super.onStart();

		WebAuthenticationActivity activity = (WebAuthenticationActivity) getActivity();
		activity.setTitle(resource.getResource("title").getValue());
		// A new adapter is made on every start, not kept between visits.
		this.setListAdapter(activity.createAdapter());

		getListView().setOnItemClickListener(activity);
	}

	@Override
	public void onResume() {
		// Items are refreshed on every resume, before the superclass step.
		WebAuthenticationActivity.class.cast(getActivity()).refreshItems();
		super.onResume();
	}
}
