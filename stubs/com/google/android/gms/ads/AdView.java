// Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (the ad service is not rebuilt):
// a plain view the layout can hold; loadAd shows a placeholder banner instead of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here, where the library's AdView is a ViewGroup that hosts the loaded ad.
 */
public class AdView extends TextView
{
	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setTextColor(Color.BLACK);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density + 0.5f));
	}

	/** Shows the placeholder banner; no request leaves the device. */
	public void loadAd(AdRequest request)
	{
		setText("Ad");
	}
}
