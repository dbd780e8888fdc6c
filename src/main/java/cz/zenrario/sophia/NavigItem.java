/*
 * Tree node for the navigation menu: an id, an icon id and child nodes that point back to their
 * parent.
 */
package cz.zenrario.sophia;

import android.util.Log;

import java.util.ArrayList;

class NavigItem {
	int id;
	int iconId;
	ArrayList<NavigItem> arrSubItem = new ArrayList<NavigItem>();
	NavigItem parentItem;
	
	public NavigItem(int id, int iconId)
	{
		Reset();
		this.id = id;
		this.iconId = iconId;
	}
	
	public void Reset() {
		// Resets the whole subtree recursively before clearing the child list and this node's
		// parent link.
		for (int i = 0; i < arrSubItem.size(); i++)
			arrSubItem.get(i).Reset();
		arrSubItem.clear();
		id = -1;
		iconId = -1;
		parentItem = null;
	}
	
	public NavigItem AddSubItem(NavigItem subItem) {
		
		// A null child is logged and ignored; duplicates are not checked, so adding a node twice
		// lists it twice.
		if (subItem == null) {
			Log.i("NavigItem.AddSubItem", "called with null parameter");
			return null;
		}
		
		subItem.parentItem = this;
		arrSubItem.add(subItem);
		
		return subItem;
	}

}
