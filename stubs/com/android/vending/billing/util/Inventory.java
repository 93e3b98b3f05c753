// Stand-in for Inventory of the in-app billing sample helper (com.android.vending.billing.util): owned purchases; any SKU listed at a stand-in price.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	static final String STAND_IN_PRICE = "¥100";

	private final Map<String, Purchase> mPurchaseMap;

	Inventory(Map<String, Purchase> purchases) {
		mPurchaseMap = new HashMap<String, Purchase>(purchases);
	}

	public SkuDetails getSkuDetails(String sku) {
		return new SkuDetails(STAND_IN_PRICE);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
