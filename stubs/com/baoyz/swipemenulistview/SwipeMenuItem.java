// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem of the SwipeMenuListView library
// (not served by any registry here), written from the app's callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its background, width in pixels, title, title size (sp) and
 * title colour.
 */
public class SwipeMenuItem {

	Drawable background;
	int width;
	String title;
	int titleSize = 16;
	int titleColor = Color.BLACK;

	/** The context is not kept: the list builds the item's view with its own. */
	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
