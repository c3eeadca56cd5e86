/*
 * Base tree node for network library items, ordered and looked up by a string sort key that
 * subclasses supply. The base returns null for the sort key, subtitle and summary, so base nodes
 * all compare equal and are never found by key. compareTo casts its argument and delegates to
 * compareToItem, which puts null keys first and otherwise ignores case. findChildByKey instead
 * matches the key exactly, so two keys that sort as equal may still not be found by each other.
 */
package org.geometerplus.android.fbreader.network;

import java.util.Iterator;

import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.core.tree.TreeNode;

class NetworkTreeItem extends TreeNode<NetworkTreeItem>
    implements Comparable
{

    protected static final ZLResource resource = ZLResource.resource("networkLibrary");

    NetworkTreeItem()
    {
    }

    NetworkTreeItem(NetworkTreeItem item)
    {
        super(item);
    }

    protected String getSortKey()
    {
        return null;
    }

    protected String getSubtitle()
    {
        return null;
    }

    protected String getSummary(boolean twoLines)
    {
    	return null;
    }

    public int compareToItem(NetworkTreeItem other)
    {
        String otherKey = other.getSortKey();
        String key = getSortKey();
        // A null key comes before a non-null one and two null keys are equal; otherwise the keys
        // are compared ignoring case.
        return key == null ? (otherKey == null ? 0 : -1) : otherKey == null ? 1 : key.compareToIgnoreCase(otherKey);
    }

    /**
     * Scans children in order and returns the first whose sort key equals key case-sensitively; a
     * null key, no children or no match gives null.
     */
    public final NetworkTreeItem findChildByKey(String key)
    {
        if(key != null)
        {
            Iterator iter = getChildren().iterator();
            do
            {
                if(!iter.hasNext())
                    break;
                NetworkTreeItem child = (NetworkTreeItem)iter.next();
                if(key.equals(child.getSortKey()))
                    return child;
            } while(true);
        }
        return null;
    }

    /**
     * A non-NetworkTreeItem argument throws ClassCastException here.
     */
    public int compareTo(Object obj)
    {
        return compareToItem((NetworkTreeItem)obj);
    }

}
