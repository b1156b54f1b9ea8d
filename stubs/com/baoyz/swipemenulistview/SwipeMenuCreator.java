// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator of the SwipeMenuListView library
// (not served by any registry here), written from the app's callers.
package com.baoyz.swipemenulistview;

/**
 * Fills the swipe menu of a row; called once for each row view the list creates.
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
