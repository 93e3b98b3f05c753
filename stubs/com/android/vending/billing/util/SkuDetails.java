// Stand-in for SkuDetails of the in-app billing sample helper (com.android.vending.billing.util): an item's listing.
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
