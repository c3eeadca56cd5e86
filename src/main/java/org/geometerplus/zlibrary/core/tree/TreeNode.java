package org.geometerplus.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that is added to its parent's children when it is made.
 */
public abstract class TreeNode<T extends TreeNode<T>> {
	public final T parent;
	private final ArrayList<T> myChildren = new ArrayList<T>();

	protected TreeNode() {
		this(null);
	}

	@SuppressWarnings("unchecked")
	protected TreeNode(T parent) {
		this.parent = parent;
		if (parent != null) {
			parent.getChildren().add((T)this);
		}
	}

	public List<T> getChildren() {
		return myChildren;
	}

	public String getTitle() {
		return null;
	}

	/**
	 * Takes this node out of its parent's children (its item was deleted).
	 */
	public void update() {
		if (parent != null) {
			parent.getChildren().remove(this);
		}
	}
}
