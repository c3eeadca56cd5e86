/*
 * Gives defaults for the actions of one kind of catalog tree: no menu, no actions, action 0 as the
 * default, no confirmation and the tree's name as its title. Subclasses must decide which trees
 * they handle and run the actions. The menu helpers take their labels from the networkLibrary
 * resources.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Menu;

import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * What can be done with one kind of catalog tree. Action 0 opens the tree; a tap runs the
 * default action, after the confirm question if there is one.
 */
public abstract class BaseTreeActions {
	protected static final ZLResource resource = ZLResource.resource("networkLibrary");

	public abstract boolean canHandle(NetworkTreeItem tree);

	public abstract boolean runAction(Activity activity, NetworkTreeItem tree, int actionCode);

	public boolean prepareMenu(Menu menu, NetworkTreeItem tree) {
		return false;
	}

	public void buildContextMenu(Activity activity, ContextMenu menu, NetworkTreeItem tree) {
	}

	/**
	 * By default a tree offers no actions, so none are listed for it.
	 */
	public int getActionCount(NetworkTreeActivity activity, NetworkTreeItem tree) {
		return 0;
	}

	public String getActionTitle(NetworkTreeItem tree, int actionCode) {
		return null;
	}

	public boolean populateMenu(NetworkTreeActivity activity, Menu menu, NetworkTreeItem tree) {
		return false;
	}

	/**
	 * Delegates to runAction, so a subclass that overrides only runAction handles both menu and
	 * list selections.
	 */
	public boolean onActionSelected(NetworkTreeActivity activity, NetworkTreeItem tree, int actionCode) {
		return runAction(activity, tree, actionCode);
	}

	public int getDefaultActionCode(NetworkTreeActivity activity, NetworkTreeItem tree) {
		return 0;
	}

	public String getConfirmQuestion(NetworkTreeItem tree, int actionCode) {
		return null;
	}

	/**
	 * By default the title is just the tree's name.
	 */
	public String getTreeTitle(NetworkTreeItem tree) {
		return tree.getName();
	}

	protected void addMenuItem(ContextMenu menu, int id, String key) {
		menu.add(0, id, 0, resource.getResource(key).getValue());
	}

	protected void addMenuItem(ContextMenu menu, int id, String key, String argument) {
		// Every "%s" in the label is replaced, so a label "Buy for %s" with argument "1.99" shows
		// "Buy for 1.99".
		menu.add(0, id, 0, resource.getResource(key).getValue().replace("%s", argument));
	}
}
