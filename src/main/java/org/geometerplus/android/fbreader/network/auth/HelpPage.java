/*
 * About page, reported available in every case by update. It inflates the about layout and pads
 * its text view. The text is the "about_contents" resource with every "%s" replaced by the app's
 * version name, rendered as HTML.
 */
package org.geometerplus.android.fbreader.network.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.geometerplus.android.fbreader.network.FragmentType;
import org.geometerplus.parkreader.R;

public class HelpPage extends AuthFragment {
	@Override
	public boolean update(boolean authorised) {
		return true;
	}

	@Override
	public FragmentType getType() {
		return FragmentType.Help;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.account_item_about, container, false);
		final TextView message = (TextView) v.findViewById(R.id.contents);
		message.setPadding(5, 5, 5, 0);

		Context context = getActivity();
		PackageManager manager = context.getPackageManager();
		// This fallback is shown if the package lookup fails.
		String version = "Can't detect version.";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("park", "Can't get app version", e);
		}
		// String.replace swaps each "%s", not only the first.
		message.setText(Html.fromHtml(resource.getResource("about_contents").getValue().replace("%s", version)));
		return v;
	}
}
