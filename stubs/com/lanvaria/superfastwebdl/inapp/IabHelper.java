// Stand-in for the in-app billing helper IabHelper (the Google Play billing service is not rebuilt).
// It answers unpaid: setup succeeds, the inventory holds no purchase and every purchase flow ends
// in failure. Only a test's own call to setTestPurchase puts a purchase in the inventory.
package com.lanvaria.superfastwebdl.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper
{
	public static final int	BILLING_RESPONSE_RESULT_OK					= 0;
	public static final int	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;

	private static Purchase	sTestPurchase;

	boolean					mDebugLog									= false;
	boolean					mDisposed									= false;

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	/** For tests only: the inventory then owns the given SKU (null: owns nothing). */
	public static void setTestPurchase(String sku)
	{
		sTestPurchase = sku == null ? null : new Purchase(sku, "");
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
		logDebug("Setup (stand-in): no billing service, setup succeeds.");
		// The listener runs before startSetup returns; the real helper answers later, once it has
		// bound to the billing service.
		if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
		// There is no check that setup has finished, where the real helper throws. The listener is
		// also called at once rather than from a background thread.
		Inventory inv = new Inventory();
		if (sTestPurchase != null) inv.addPurchase(sTestPurchase);
		if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/** No store is reachable: the flow ends at once in failure and no purchase is made. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData)
	{
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
		logDebug("Purchase flow (stand-in) for " + sku + ": billing unavailable.");
		if (listener != null)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
	}

	/** No purchase screen is ever started, so no activity result is the billing's own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
		mDisposed = true;
	}

	void logDebug(String msg)
	{
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
