// Stand-in for com.baoyz.swipemenulistview.SwipeMenu of the SwipeMenuListView library
// (not served by any registry here), written from the app's callers.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order they were added; an item's index in this
 * list is the index handed to OnMenuItemClickListener.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
