/*
 * The constructor's third argument picks the horizontal style, so layout XML need not set one, and
 * progress is given as a percentage.
 */
package com.lanvaria.superfastwebdl.database;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The browser's page-load bar: a horizontal progress bar from 0 to 100. */
public class AnimatedProgressBar extends ProgressBar {

	public AnimatedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
		setMax(100);
	}
}
