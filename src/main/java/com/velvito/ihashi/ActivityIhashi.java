/*
 * Builds the shop screen in code: a Kiyosuke header sized from the screen width above a scrolling
 * list with one row per entry of itemsID. The price labels stay empty until billing finishes
 * initialising. Tapping a row has Kiyosuke speak the item with its id and number, and OnClickItem,
 * a Kiyosuke callback, starts the purchase. A bought item's data goes into tis.ks, the item is
 * cleared, and TIS is refreshed; its callbacks end the working state and speak the outcome.
 * iItemIndex carries the bought item's row from OnClickItem to OnTisReturnOK. The items arrays are
 * read by the same index, so each must be at least as long as itemsID.
 */
package com.velvito.ihashi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

/**
 * The item shop: Kiyosuke greets, the items of the items* arrays are listed, and an item is bought
 * through BillingUtils after the shop terms are agreed. A paid item is consumed and reported to the
 * item server with TIS.
 */
public class ActivityIhashi extends Activity implements Kiyosuke.KiyosukeFunctions, TIS.TisFunction{
	// the app's public key of the store (none is set)
	private static final String BASE64_PUBLIC_KEY = "";
	/**
	 * The request code given to startBuyItem; onActivityResult hands every result to BillingUtils.
	 */
	private static final int RC_BUY = 10001;

	private Kiyosuke kiyosuke;
	private TIS tis;
	private String strPackageName;
	private String[] itemsID;
	private int[] itemsInt;
	private String[] itemsContent;
	private String[] itemsSuccess;
	private TextView[] tvPrices;
	/**
	 * Set by OnClickItem and read by OnTisReturnOK to pick the success line from itemsSuccess.
	 */
	private int iItemIndex;
	private final Random random = new Random();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.ihashi_activity_open_enter, R.anim.ihashi_activity_open_exit);
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras with packageName and ss, since getExtras is used
		// without a check.
		strPackageName = extras.getString("packageName");
		tis = new TIS(this);
		tis.ss = extras.getString("ss");

		Resources res = getResources();
		itemsID = res.getStringArray(R.array.itemsID);
		itemsInt = res.getIntArray(R.array.itemsInt);
		itemsContent = res.getStringArray(R.array.itemsContent);
		itemsSuccess = res.getStringArray(R.array.itemsSuccess);
		String[] itemsImage = res.getStringArray(R.array.itemsImage);

		LinearLayout llRoot = new LinearLayout(this);
		llRoot.setOrientation(LinearLayout.VERTICAL);
		llRoot.setBackgroundResource(R.drawable.ihashi_background);
		float scx = res.getDisplayMetrics().widthPixels;
		kiyosuke = new Kiyosuke(this, scx, strPackageName, this);
		// The header keeps a 320:225 shape; for example a 720 px wide screen gives 720 * 225 / 320
		// = 506.25, cast to 506 px high.
		llRoot.addView(kiyosuke, new LinearLayout.LayoutParams((int)scx, (int)(scx * 225/320)));

		ScrollView svItems = new ScrollView(this);
		LinearLayout llItems = new LinearLayout(this);
		llItems.setOrientation(LinearLayout.VERTICAL);
		svItems.addView(llItems);
		// Zero height with weight 1 makes the list fill whatever height the header leaves.
		llRoot.addView(svItems, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		tvPrices = new TextView[itemsID.length];
		for(int i=0;i<itemsID.length;i++){
			// A final copy of i, so each row's listener speaks its own item.
			final int index = i;
			LinearLayout llItem = new LinearLayout(this);
			llItem.setOrientation(LinearLayout.HORIZONTAL);
			llItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The price text is empty if billing has not finished initialising or failed.
					speak(itemsContent[index] + "\n" + tvPrices[index].getText() + "\n" + getString(R.string.ihashiPleaseBuyItUsual), itemsID[index], itemsInt[index]);
				}
			});
			ImageView ivItem = new ImageView(this);
			// The drawable is looked up by the name given in itemsImage for this row.
			ivItem.setImageResource(res.getIdentifier(itemsImage[i], "drawable", getPackageName()));
			llItem.addView(ivItem);
			LinearLayout llText = new LinearLayout(this);
			llText.setOrientation(LinearLayout.VERTICAL);
			TextView tvContent = new TextView(this);
			tvContent.setTextColor(Color.BLACK);
			tvContent.setText(itemsContent[i]);
			llText.addView(tvContent);
			tvPrices[i] = new TextView(this);
			tvPrices[i].setTextColor(Color.BLACK);
			llText.addView(tvPrices[i]);
			llItem.addView(llText);
			llItems.addView(llItem);
		}
		setContentView(llRoot);

		String[] welcome = res.getStringArray(R.array.ihashiWelcome);
		kiyosuke.startSpeak(welcome[random.nextInt(welcome.length)] + "\n" + getString(R.string.ihashiHello), null, 0);
		// the first tap on the greeting asks a visitor who has not agreed to the terms to read them
		kiyosuke.isTheFirstSpeaking = PreferenceManager.getDefaultSharedPreferences(this).getInt("ComeContractVersion", 0) < Integer.valueOf(getString(R.string.ihashiContractVersion));

		// Initialisation finishes asynchronously; on failure an error is spoken and every price
		// stays empty.
		BillingUtils.getInstance().init(this, BASE64_PUBLIC_KEY, false, new BillingUtils.OnInitFinishListener() {
			@Override
			public void onInitFinish(BillingUtils.Result result) {
				if(result.isFailure()){
					speak(getString(R.string.ihashiGoogleErrorTimeoutAndOthers), null, 0);
					return;
				}
				for(int i=0;i<itemsID.length;i++){
					tvPrices[i].setText(BillingUtils.getInstance().getItemPrice(itemsID[i]));
				}
			}
		});
	}

	// startSpeak only closes a bubble that is open, so it is closed first
	private void speak(String text, String strItemID, int iItemInt){
		kiyosuke.stopSpeak();
		kiyosuke.startSpeak(text, strItemID, iItemInt);
	}

	@Override
	public void pushNoren(){
		speak(getString(R.string.ihashiTheFirst), null, 0);
	}

	@Override
	public void OnClickItem(String productID, int remain){
		// There is no break, so the last matching row wins; an id matching no row leaves
		// iItemIndex at its earlier value.
		for(int i=0;i<itemsID.length;i++){
			if(itemsID[i].equals(productID)) iItemIndex = i;
		}
		tis.setItemID(productID);
		tis.ps[0] = remain;
		// The working state stays on until a failure branch below or one of the TIS callbacks
		// turns it off.
		kiyosuke.setWorking(true);
		BillingUtils.getInstance().startBuyItem(this, tis.getItemID(), tis.ss, RC_BUY, new BillingUtils.OnBuyItemFinishListener() {
			@Override
			public void onBuyItemFinish(BillingUtils.Result result, BillingUtils.Item item) {
				if(result.isSuccess() && item != null){
					// Product id, purchase JSON and signature are stored for tis.refresh to send
					// to the item server.
					tis.ks[0] = tis.getItemID();
					tis.ks[1] = item.getOriginalJson();
					tis.ks[2] = item.getSignature();
					// The spoken line and tis.refresh follow the clear's callback whatever its
					// result says.
					BillingUtils.getInstance().clearItem(tis.getItemID(), new BillingUtils.OnClearItemFinishListener() {
						@Override
						public void onClearItemFinish(BillingUtils.Result result, BillingUtils.Item item) {
							speak(getString(R.string.ihashiTisPostBuy0), null, 0);
							tis.refresh();
						}
					});
					// Returning here leaves Kiyosuke working; the TIS callbacks end it.
					return;
				}
				kiyosuke.setWorking(false);
				if(result.isAlreadyBought()){
					speak(getString(R.string.ihashiGoogleErrorAlreadhBouht), null, 0);
				}else if(result.isCancelled()){
					speak(getString(R.string.ihashiGoogleErrorCancelled), null, 0);
				}else{
					speak(getString(R.string.ihashiGoogleErrorFailure), null, 0);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The purchase flow started with RC_BUY only completes once its result is passed on here.
		BillingUtils.getInstance().handleOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnTisReturnOK(){
		kiyosuke.setWorking(false);
		String[] thankYou = getResources().getStringArray(R.array.ihashiThankYou);
		speak(itemsSuccess[iItemIndex] + "\n" + thankYou[random.nextInt(thankYou.length)], null, 0);
	}

	@Override
	public void OnTisReturnError(){
		kiyosuke.setWorking(false);
		speak(getString(R.string.ihashiErrorNotDefined), null, 0);
	}

	@Override
	public void OnTisFatalErrorBeforeRetry(){
		// A retry sends the same tis data again.
		tis.refresh();
	}

	@Override
	public void OnTisFatalError(){
		kiyosuke.setWorking(false);
		speak(getString(R.string.ihashiErrorValidation), null, 0);
	}

	@Override
	public void finish(){
		super.finish();
		// Called after super.finish so the shop closes with its own animation.
		overridePendingTransition(R.anim.ihashi_activity_close_enter, R.anim.ihashi_activity_close_exit);
	}

	@Override
	protected void onDestroy(){
		// TIS is told to stop before billing is released and Kiyosuke is destroyed.
		tis.terminate = true;
		BillingUtils.getInstance().release();
		kiyosuke.destroy();
		super.onDestroy();
	}
}
