/*
 * The constructor turns on DOM storage, databases, wide-viewport zoom and media playback without a
 * gesture, then wraps the view in a FrameLayout that it fills.
 */
package com.lanvaria.superfastwebdl.browser;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The browser's WebView with HTML5 storage and media enabled. It sits in its own layout, which the
 * fragment adds to its frame through getLayout().
 */
public class HTML5WebView extends WebView {

	private FrameLayout mLayout;

	public HTML5WebView(Context context) {
		super(context);
		WebSettings s = getSettings();
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		s.setDisplayZoomControls(false);
		s.setMediaPlaybackRequiresUserGesture(false);

		// The WebView is already a child of mLayout, so callers add getLayout() to their views,
		// not the WebView itself.
		mLayout = new FrameLayout(context);
		mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The view that holds the WebView. */
	public FrameLayout getLayout() {
		return mLayout;
	}
}
