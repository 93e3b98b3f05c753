/*
 * Keeps one shared wrapper around the in-app billing helper and a cached inventory, and reports
 * results through three listener types. init sets up the helper and then queries the inventory
 * that getItem, getItemPrice, clearItem and startBuyItem read. Purchases and consumptions query
 * the inventory again before calling their listener. handleOnActivityResult must receive the
 * activity result for a purchase flow to complete. release disposes of the helper, after which
 * isAvailable is false and clearItem and startBuyItem do nothing until init runs again.
 */
package com.velvito.ihashi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import org.json.JSONException;

/**
 *
 * TypeSafe Wrapper class of IabHelper
 *
 */
public class BillingUtils {

	/**
	 * Created lazily by getInstance; release keeps this object, so the same instance is used after
	 * a later init.
	 */
	private static BillingUtils instance = null;

	private IabHelper iabHelper = null;
	private Inventory inventory = null;

	public void release(){

		if( iabHelper != null ){

			iabHelper.dispose();
			iabHelper = null;
		}

	}

	public static BillingUtils getInstance(){

		if( instance == null ){

			instance = new BillingUtils();
		}

		return instance;
	}


	/**
	 *
	 * this method is for checking whether iabHelper is available or not.
	 *
	 */
	public Boolean isAvailable(){

		return iabHelper != null ? true : false;
	}


	/**
	 *
	 * Sets up IabHelper and queries the inventory. The listener receives the result.
	 *
	 */
	public void init(Context context, String base64PublicKey, Boolean debug, final OnInitFinishListener onInitFinishListener){

		//check API Level
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR )
		{
			iabHelper = null;
		}
		else
		{
			// An exception while building or starting the helper leaves it null, and the listener
			// is not called.
			try{
				iabHelper = new IabHelper(context, base64PublicKey);
				iabHelper.enableDebugLogging(debug);

				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result) {

						// A failed setup with a listener is reported at once. In every other case
						// the inventory is queried, and the query's success decides whether
						// inventory is replaced or cleared before the listener is called.
						if( (result.isFailure() == true) && (onInitFinishListener != null) ){

							onInitFinishListener.onInitFinish( new Result(result) );

						}else{

							iabHelper.queryInventoryAsync(
								new IabHelper.QueryInventoryFinishedListener() {

									@Override
									public void onQueryInventoryFinished(IabResult result,
											Inventory inv) {

										if( result.isSuccess() == true ){

											inventory = inv;
										}
										else
										{
											inventory = null;
										}

										if( onInitFinishListener != null ){

											onInitFinishListener.onInitFinish( new Result(result) );
										}

									}
								}
							);

						}

					}
				});

			}catch( Exception e ){

				//error occured
				iabHelper = null;

			}
		}

	}


	/**
	 *
	 * return stored Item if it exist, else return null.
	 *
	 */
	@SuppressWarnings("unused")
	public Item getItem(String productId ){

		if( inventory == null )
		{
			return null;
		}
		else
		{
			//if getPurchase was failed, return value is null and creating the Item throws, which is caught below.
			Purchase purchase = inventory.getPurchase(productId);

			try{
				Item item = new Item(purchase);
				return item;
			}catch(Exception e){
				return null;
			}
		}
	}

	/**
	 * 
	 * return price string of item
	 * 
	 */
	public String getItemPrice( String productId ){
		
		// An empty string stands for no price when there is no inventory.
		if( inventory == null ){
			return "";
		}else
		{
			SkuDetails detail = inventory.getSkuDetails(productId);
			return detail.getPrice();
		}
	}

	/**
	 *
	 * clear (consume) purchased item. returns whether consuming was started.
	 *
	 */
	public Boolean clearItem(String productId, final OnClearItemFinishListener onClearItemFinishListener){

		Boolean flRet = false;

		// Returns true once consumption starts. The listener runs later, after the refresh, and
		// gets a null item if the purchase JSON cannot be parsed again.
		if( (inventory != null) && (iabHelper != null) )
		{

			iabHelper.consumeAsync(
				inventory.getPurchase(productId), new IabHelper.OnConsumeFinishedListener() {

					@Override
					public void onConsumeFinished(final Purchase purchase, final IabResult result) {
						refreshInventory(new Runnable(){ public void run(){
						if( onClearItemFinishListener != null ){
							try{
								onClearItemFinishListener.onClearItemFinish(new Result(result), new Item(purchase));
							}catch( JSONException e ){

								onClearItemFinishListener.onClearItemFinish(new Result(result), null);
							}
						}
						}});
					}
				}
			);
			flRet = true;
		}
		else
		{
			flRet = false;
		}

		return flRet;

	}


	/**
	 *
	 * Start buying an item. If the item is already owned, the listener receives response 7.
	 *
	 */
	public void startBuyItem(Activity activity,
			String productId,
			String developerPayload,
			int requestCode,
			final OnBuyItemFinishListener onBuyItemFinishListener){

		// Returns without calling the listener until both the helper and the inventory are set.
		if( ! (iabHelper != null && inventory != null))return;

		// Ownership is judged from the cached inventory, which refreshInventory updates after each
		// purchase and consumption.
		Purchase purchase = inventory.getPurchase(productId);
        if (purchase!=null){
        	if (onBuyItemFinishListener!=null){
        		onBuyItemFinishListener.onBuyItemFinish(new Result(7,null), null);
        	}
        	return;
        }

		iabHelper.launchPurchaseFlow(activity, productId, requestCode,
			new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
					refreshInventory(new Runnable(){ public void run(){
					if( onBuyItemFinishListener != null ){

						if( info == null ){

							onBuyItemFinishListener.onBuyItemFinish(new Result(result), null);

						}else{

							try{
								onBuyItemFinishListener.onBuyItemFinish(new Result(result), new Item(info));
							}
							catch(JSONException e){
								onBuyItemFinishListener.onBuyItemFinish(new Result(result), null);
							}
						}
					}
					}});
				}
			}, developerPayload
		);

	}

	/**
	 *
	 * queries the inventory again, as a purchase or a consumption changes it, then runs next.
	 *
	 */
	private void refreshInventory(final Runnable next){

		// A failed query keeps the previous inventory. next runs in both cases, so listeners are
		// called only after the refresh completes.
		iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				if( result.isSuccess() == true ){

					inventory = inv;
				}
				next.run();
			}
		});
	}

	/**
	 * Calls the listener with a result of the given code and the given item, without a purchase flow.
	 */
	public void startBuyItemTest(int resultcode, Item product, OnBuyItemFinishListener onBuyItemFinishListener){
		// Touches neither the helper nor the inventory, so it works before init; the listener must
		// not be null.
		Result res = new Result(resultcode,null);
		onBuyItemFinishListener.onBuyItemFinish(res,product);
	}

	/**
	 *
	 * for supply with os billing interface
	 *
	 */
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data){

		if( iabHelper != null )
		{
			iabHelper.handleActivityResult( requestCode, resultCode, data );
		}


	}

	public interface OnInitFinishListener{

		public void onInitFinish(Result result );
	}


	public interface OnBuyItemFinishListener{

		public void onBuyItemFinish( Result result, Item item );
	}


	public interface OnClearItemFinishListener{

		public void onClearItemFinish( Result result, Item item );
	}


	public static class Item extends Purchase
	{
		public Item( String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
            super(itemType, jsonPurchaseInfo, signature);
        }

		/**
		 * Rebuilds the purchase from its type, original JSON and signature; the JSON is parsed
		 * again, which can throw JSONException.
		 */
		public Item( Purchase purchase ) throws JSONException{
			super( purchase.getItemType(), purchase.getOriginalJson(), purchase.getSignature() );
		}
	}


	public static class Result extends IabResult
	{

		public Result(int response, String message) {
			super(response, message);
		}

		public Result(IabResult result) {
			super(result.getResponse(), result.getMessage());
		}

		public Boolean isAlreadyBought(){

			// 7 is the billing API code for an item that is already owned; startBuyItem also
			// builds this code itself for a cached purchase.
			if( getResponse() == 7 )
			{
				return true;

			}else
			{
				return false;
			}
		}

		public Boolean isCancelled(){

			// 1 is the billing API code for a purchase cancelled by the user.
			if( getResponse() == 1 )
			{
				return true;

			}else
			{
				return false;
			}

		}
	}
}
