// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (the ad service is not rebuilt):
// an empty request, made by AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest
{
	private AdRequest()
	{
	}

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
