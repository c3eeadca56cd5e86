package org.geometerplus.fbreader.network;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.core.tree.TreeNode;

/**
 * A node of a tab's catalog tree: it shows one network item. A tab's root has level 1, its
 * children level 2 and so on. The unique key names the node for loads and scroll positions.
 */
public abstract class NetworkTreeItem extends TreeNode<NetworkTreeItem> {
	public static class Key {
		public final String id;

		Key(String id) {
			this.id = id;
		}
	}

	private static final Map<String,LoadableImage> ourCovers = new HashMap<String,LoadableImage>();

	public final int level;
	private final Key myKey;

	protected NetworkTreeItem(NetworkTreeItem parent, String key) {
		super(parent);
		level = parent == null ? 1 : parent.level + 1;
		myKey = new Key(key);
	}

	public abstract NetworkItem getItem();

	public Key getUniqueKey() {
		return myKey;
	}

	public String getName() {
		return getItem().title;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	public String getSummary() {
		return getItem().summary;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}

	public LoadableImage getCover(int width, int height) {
		return createCover(getItem(), width, height);
	}

	/**
	 * The largest cover the item has, one image per url; null for an item without a cover.
	 */
	public static LoadableImage createCover(NetworkItem item, int width, int height) {
		if (item.cover == null) {
			return null;
		}
		String url = item.cover.urls.get(IconSize.MAX);
		if (url == null) {
			url = item.cover.urls.get(IconSize.MED);
		}
		if (url == null) {
			url = item.cover.urls.get(IconSize.MIN);
		}
		if (url == null) {
			return null;
		}
		synchronized (ourCovers) {
			LoadableImage image = ourCovers.get(url);
			if (image == null) {
				image = new LoadableImage(url);
				ourCovers.put(url, image);
			}
			return image;
		}
	}
}
