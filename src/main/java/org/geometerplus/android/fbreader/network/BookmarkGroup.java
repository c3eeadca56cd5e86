/*
 * A named tree node that groups child items: its name is both title and sort key, and its summary
 * formats the bookmarksCount resource with the current number of children.
 */
package org.geometerplus.android.fbreader.network;

class BookmarkGroup extends NetworkTreeItem {
	private final String name;

	BookmarkGroup(NetworkTreeItem parent, String name) {
		super(parent);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	protected String getSortKey() {
		return name;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	protected String getSummary(boolean twoLines) {
		return String.format(resource.getResource("bookmarksCount")
				.getValue(), new Object[] { getChildren().size() });
	}
}
