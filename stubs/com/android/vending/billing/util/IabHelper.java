// Stand-in for IabHelper of the in-app billing sample helper (com.android.vending.billing.util): no store; purchases end unpaid unless a test sets paid.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final String ITEM_TYPE_INAPP = "inapp";

	/** Only tests set this: then purchases succeed (unsigned). Main code never sets it. */
	public static boolean paid = false;

	private final Context mContext;
	private boolean mDebugLog = false;
	private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();
	private int mOrders = 0;

	/**
	 * The key is ignored here, whereas the sample helper keeps it to verify each purchase's
	 * signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Succeeds at once on the caller's thread, whereas the sample helper first binds the store's
	 * billing service and can report it unavailable.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("startSetup");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("queryInventory: " + mOwned.size() + " owned");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(mOwned));
	}

	/**
	 * Calls the listener before returning instead of opening the store's purchase screen, whose
	 * result the sample helper receives through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow: " + sku + (paid ? " paid" : " unpaid"));
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return;
		}
		try {
			mOrders++;
			JSONObject o = new JSONObject()
				.put("orderId", "standin." + mOrders)
				.put("packageName", mContext.getPackageName())
				.put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", extraData)
				.put("purchaseToken", "standin." + sku + "." + mOrders);
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, o.toString(), "");
			mOwned.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
	}

	/** launchPurchaseFlow ends at once, so no store activity result is ever pending. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		if (purchase != null && mOwned.remove(purchase.mSku) != null) {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku));
		} else {
			listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
		}
	}

	public void dispose() {
		logDebug("dispose");
		mOwned.clear();
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
