/*
 * Builds a small rounded red count label and moves its target into a new FrameLayout, so that the
 * label can float over the target's corner. show and hide only switch its visibility, and
 * setBadgeMargin shifts it in from the corner.
 */
package com.lanvaria.superfastwebdl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over the top right corner of its target view. The target is wrapped in a
 * FrameLayout, in its place, that holds the target and the badge; the badge starts hidden.
 */
public class BadgeView extends TextView
{
	public BadgeView(Context context, View target)
	{
		super(context);

		// Sizes are given in dp and scaled by density: at density 2 the 4 dp padding becomes 8 px
		// and the corner radius becomes 16 px.
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (4 * density);
		setPadding(pad, 0, pad, 0);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.rgb(211, 47, 47));
		bg.setCornerRadius(8 * density);
		setBackgroundDrawable(bg);
		setVisibility(View.GONE);

		// The target must already be attached for the swap to keep its place. With no parent, the
		// container is still built and holds both views, but nothing attaches it.
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(context);
		if (parent != null)
		{
			// The container takes over the target's index and layout params, so the surrounding
			// layout sees no change in order or size.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			parent.addView(container, index, lp);
		}
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Because it is added after the target, the badge draws on top of it.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** Margins, in dp, of the badge from the target's right and top edges. */
	public void setBadgeMargin(int horizontal, int vertical)
	{
		float density = getResources().getDisplayMetrics().density;
		// The cast holds because the constructor always places the badge in its FrameLayout.
		// setLayoutParams is called again so that the new margins trigger a relayout.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.rightMargin = (int) (horizontal * density);
		lp.topMargin = (int) (vertical * density);
		setLayoutParams(lp);
	}

	public void show()
	{
		setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		setVisibility(View.GONE);
	}
}
