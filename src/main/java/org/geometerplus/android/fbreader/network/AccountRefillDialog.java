/*
 * Offers only the refill methods that RefillLinks reports as available. It lists them in a dialog
 * or a context menu and records their codes in myChoices, so a picked position maps back to a
 * code. Either path ends in handleContextAction, which wraps the chosen refill in a login and runs
 * it under a progress message.
 */
package org.geometerplus.android.fbreader.network;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;

import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * The ways to refill the account that RefillLinks offers (0 in the browser, 1 by SMS), as a
 * choice dialog or as context menu items. The chosen one runs after a login, off the UI thread.
 */
public class AccountRefillDialog implements DialogInterface.OnClickListener {
	private Activity myActivity;
	private NetworkContext myLink;
	/**
	 * Position i in the shown list maps to myChoices.get(i); if only SMS is offered, the list has
	 * one item, myChoices is [1], and tapping item 0 runs choice 1.
	 */
	private final List<Integer> myChoices = new ArrayList<Integer>();

	private static String title(int choice) {
		return ZLResource.resource("dialog").getResource("accountRefillBox").getResource(choice == 0 ? "browser" : "sms").getValue();
	}

	private List<String> collectChoices(Activity activity, NetworkContext link) {
		final List<String> titles = new ArrayList<String>();
		for (int choice = 0; choice < 2; ++choice) {
			if (choice == 0 ? RefillLinks.hasBrowserRefill(activity, link) : RefillLinks.hasSmsRefill(activity, link)) {
				myChoices.add(choice);
				titles.add(title(choice));
			}
		}
		return titles;
	}

	public void show(Activity activity, NetworkContext link) {
		// Kept for onClick, which receives only the index of the tapped item.
		myActivity = activity;
		myLink = link;
		new AlertDialog.Builder(activity)
			.setTitle(ZLResource.resource("dialog").getResource("accountRefillBox").getResource("title").getValue())
			.setItems(collectChoices(activity, link).toArray(new String[0]), this)
			.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		handleContextAction(myActivity, myLink, myChoices.get(which));
	}

	void populateContextMenu(Activity activity, ContextMenu menu, ContextMenuItems items) {
		final List<String> titles = collectChoices(activity, items.link);
		for (int i = 0; i < titles.size(); ++i) {
			// The menu item id is the choice code itself, so a selected item's id can go straight
			// to handleContextAction.
			menu.add(0, myChoices.get(i), 0, titles.get(i));
		}
	}

	void handleContextAction(Activity activity, NetworkContext link, int choice) {
		final Runnable refill = choice == 0
			? new StartRefillRunnable(this, activity, link)
			: new SmsRefillRunnable(this, activity, link);
		// The refill runnable is handed to LoginRunnable along with the link's authentication
		// manager, so the refill comes after the login step.
		UIUtil.runWithMessage("authentication", new LoginRunnable(this, link.getAuthenticationManager(), refill), activity);
	}
}
