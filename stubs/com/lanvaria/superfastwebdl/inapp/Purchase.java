// Stand-in for the in-app billing helper's Purchase (the Google Play billing service is not rebuilt):
// an owned product; only a test's own call to IabHelper.setTestPurchase makes one.
package com.lanvaria.superfastwebdl.inapp;

public class Purchase
{
	String	mSku;
	String	mDeveloperPayload;

	Purchase(String sku, String developerPayload)
	{
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mSku;
	}
}
