// Stand-in for the in-app billing helper's Inventory (the Google Play billing service is not rebuilt):
// the products owned, by SKU.
package com.lanvaria.superfastwebdl.inapp;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	Map<String, Purchase>	mPurchaseMap	= new HashMap<String, Purchase>();

	/** The purchase of the given SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
