/*
 * A character panel: a FrameLayout that stacks a speech-bubble image, the character, a tappable
 * stand, a busy progress bar and a scrolling bubble holding text plus an optional detail button.
 * startSpeak fills and shows the bubble and stopSpeak hides it. The item ID and number shown are
 * kept until the next startSpeak and handed to KiyosukeFunctions.OnClickItem when the detail
 * button is used. Item clicks wait on a terms dialog whose accepted version is stored in default
 * SharedPreferences. setWorking shows the progress bar and blocks the tap handlers.
 */
package com.velvito.ihashi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class Kiyosuke extends FrameLayout{
	/**
	 * Cleared by every startSpeak call. While true, a bubble tap also calls pushNoren, even while
	 * working.
	 */
	public boolean isTheFirstSpeaking;
	
	private LinearLayout llFukidashi;
	private TextView tvFukidashi;
	private ScrollView scFukidashi;
	private ImageView ivKiyosuke;
	private ImageView ivFukidashi;
	private ImageView ivDetail;
	private ImageView ivDai;
	private ProgressBar pbFukidashi;
	private Context context;
	
	/**
	 * Set through setWorking. While true, the stand and detail handlers do nothing and a bubble
	 * tap does not close the bubble.
	 */
	private boolean isWorking;
	private String strTargetPackageName;
	private String strAppName;
	/**
	 * Captured by startSpeak and passed unchanged, with iItemInt, to OnClickItem.
	 */
	private String strItemID;
	private int iItemInt;
	/**
	 * Holds the agreed terms version under "ComeContractVersion".
	 */
	private SharedPreferences sharedPreferences;
	private KiyosukeFunctions kFunctions;
	
	/**
	 * Callbacks to the host: OnClickItem gets the item ID and number from the last startSpeak, and
	 * pushNoren fires from a bubble tap while isTheFirstSpeaking is set.
	 */
	public static interface KiyosukeFunctions{
		void OnClickItem(String productID,int remain);
		void pushNoren();
	}
	
	public Kiyosuke(Context context,float scx,String strTargetPackageName,KiyosukeFunctions kFunctions){
		super(context);
		this.context = context;
		this.strTargetPackageName = strTargetPackageName;
		this.kFunctions = kFunctions;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		// getIdentifier returns 0 when no such string exists, and getString(0) then throws, so a
		// missing name ends up as the empty string and the fallback below is used.
		try{
			// アプリ名はパッケージ名のリソースから取得する
			strAppName = context.getString(res.getIdentifier(strTargetPackageName,"string",context.getPackageName()));
		}catch(Exception ex){
			strAppName = "";
		}
		if(strAppName.length()==0){
			// 見つからない場合は既定のアプリ名を使う
			strAppName = context.getString(res.getIdentifier("com.velvito.","string",context.getPackageName()));
		}
		
		// Children are sized from the width scx with a 320:225 ratio; for scx = 320 the bubble and
		// character are 320 x 225 and the bottom stand is 320 x 40.
		FrameLayout.LayoutParams flMainParams 
			= new FrameLayout.LayoutParams((int)(scx), (int)(scx * 225/320));
		FrameLayout.LayoutParams flDaiParams 
			= new FrameLayout.LayoutParams((int)(scx), (int)(scx * 40/320));
		flDaiParams.gravity = Gravity.BOTTOM;
		FrameLayout.LayoutParams flPBParams 
			= new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		flPBParams.gravity = Gravity.BOTTOM;
		
		// Views added later draw on top, so this order sets the stacking: bubble image, character,
		// stand, progress bar, then the scrolling text.
		ivFukidashi = new ImageView(context);
		ivFukidashi.setImageResource(R.drawable.ihashi_kiyosukefukidashi);
		ivFukidashi.setScaleType(ScaleType.FIT_XY);
		addView(ivFukidashi,flMainParams);

		ivKiyosuke = new ImageView(context);
		ivKiyosuke.setImageResource(R.drawable.ihashi_kiyosuke2);
		ivKiyosuke.setScaleType(ScaleType.FIT_XY);
		addView(ivKiyosuke,flMainParams);
		
		ivDai = new ImageView(context);
		ivDai.setImageResource(R.drawable.ihashi_kiyosukedai);
		ivDai.setScaleType(ScaleType.FIT_XY);
		ivDai.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreeing in a dialog opened from the stand never forwards an item click, and the
				// shown item stays for the detail button.
				if(!getWorking()){
					showContract(false);
				}
			}
		});
		addView(ivDai,flDaiParams);
		
		pbFukidashi = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		pbFukidashi.setIndeterminate(true);
		pbFukidashi.setVisibility(View.INVISIBLE);
		addView(pbFukidashi,flPBParams);
		
		scFukidashi = new ScrollView(context);
		scFukidashi.setFillViewport(true);
		scFukidashi.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		// Padding is 5% of scx on each side, 16 px when scx is 320.
		scFukidashi.setPadding(
				(int)(scx * 0.05F),
				(int)(scx * 0.05F),
				(int)(scx * 0.05F),
				(int)(scx * 0.05F));
		// The text area is 80% of the width and 65% of the panel height; scx = 320 gives 256 x 146
		// (0.65 * 320 * 225 / 320 = 146.25, truncated).
		LinearLayout.LayoutParams llFukidashiParams
			= new LinearLayout.LayoutParams(
					(int)(scx * 0.80F),
					(int)(scx * 0.65F * 225/320));
		addView(scFukidashi,llFukidashiParams);
		
		llFukidashi = new LinearLayout(context);
		llFukidashi.setClickable(true);
		llFukidashi.setOrientation(LinearLayout.VERTICAL);
		llFukidashi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!getWorking()){
					stopSpeak();
				}
				// Checked outside the working guard, so pushNoren still runs while busy.
				if(isTheFirstSpeaking){
					kFunctions.pushNoren();
				}
			}
		});
		scFukidashi.addView(llFukidashi);

		tvFukidashi = new TextView(context);
		tvFukidashi.setTextColor(Color.BLACK);
		tvFukidashi.setClickable(false);
		llFukidashi.addView(tvFukidashi);

		ivDetail = new ImageView(context);
		refreshDetailButton();
		ivDetail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!getWorking()){
					// Without agreement the tap opens the terms with isFromItem true, so agreeing
					// there forwards the item at once.
					if(!isAgree()){
						showContract(true);
					}else{
						kFunctions.OnClickItem(strItemID,iItemInt);
					}
				}
			}
		});
		llFukidashi.addView(ivDetail,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Starts with every bubble part hidden, so isSpeaking is false, and with the progress bar
		// off.
		stopSpeak();
		setWorking(false);
	}
	
	/**
	 * Builds and shows the terms dialog. Agree stores the current version number and Reject stores
	 * 0, which withdraws an earlier agreement; both redraw the detail button, and isFromItem
	 * decides whether agreeing also forwards the kept item.
	 */
	private void showContract(final boolean isFromItem){
		AlertDialog.Builder adContract = new AlertDialog.Builder(context);
		adContract.setIcon(R.drawable.ihashi_icon);
		adContract.setTitle(context.getString(R.string.ihashiContractTitle) + " ver." + context.getString(R.string.ihashiContractVersion));
		adContract.setMessage(String.format(context.getString(R.string.ihashiContract),strAppName));
		adContract.setPositiveButton(context.getString(R.string.ihashiAgree), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Integer.valueOf throws NumberFormatException if the version string resource is
				// not a whole number.
				sharedPreferences.edit().putInt("ComeContractVersion", Integer.valueOf(context.getString(R.string.ihashiContractVersion))).commit();
				refreshDetailButton();
				// The ID check keeps a null or empty ID from being forwarded.
				if(isFromItem && strItemID!=null && strItemID.length()>0){
					kFunctions.OnClickItem(strItemID,iItemInt);
				}
			}
		});
		adContract.setNegativeButton(context.getString(R.string.ihashiReject), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sharedPreferences.edit().putInt("ComeContractVersion", 0).commit();
				refreshDetailButton();
			}
		});
		adContract.show();
	}
	
	/**
	 * Agreement holds while the stored version is at least the current resource value, and nothing
	 * stored reads as 0. For example, stored 2 against current 3 gives false, so raising the
	 * resource version asks for agreement again.
	 */
	private boolean isAgree(){
		int previousContractVersion = sharedPreferences.getInt("ComeContractVersion", 0);
		int currentContractVersion = Integer.valueOf(context.getString(R.string.ihashiContractVersion));
		return (previousContractVersion >= currentContractVersion);
	}
	
	/**
	 * Works as a toggle: if the bubble is already showing, this call only closes it and the new
	 * text and item are dropped.
	 */
	public void startSpeak(String text,String strItemID,int iItemInt){
		this.isTheFirstSpeaking = false;
		if(isSpeaking()){
			stopSpeak();
		}else{
			this.strItemID = strItemID;
			this.iItemInt = iItemInt;
			refreshKiyosukeFace();
			// isSpeaking reads this view's visibility, so it must be made visible here for the
			// next call to toggle.
			ivFukidashi.setVisibility(View.VISIBLE);
			scFukidashi.setVisibility(View.VISIBLE);
			llFukidashi.setVisibility(View.VISIBLE);
			tvFukidashi.setVisibility(View.VISIBLE);
			// No ID or a fake ID hides the detail button and adds two line breaks to the text. A
			// real ID refreshes the button image for the current agreement and shows it.
			if(strItemID==null){
				ivDetail.setVisibility(View.GONE);
				text += "\n\n";
			}else if(isFake(strItemID)){
				ivDetail.setVisibility(View.GONE);
				text += "\n\n";
			}else{
				refreshDetailButton();
				ivDetail.setVisibility(View.VISIBLE);
			}
			tvFukidashi.setText(text);
			// Resets any scroll left over from an earlier message.
			scFukidashi.scrollTo(0,0);
		}
	}
	
	/**
	 * Picks the detail-button image to match isAgree; called at construction, after each dialog
	 * choice and when a real item is shown.
	 */
	private void refreshDetailButton(){
		if(isAgree()){
			ivDetail.setImageResource(R.drawable.ihashi_showdetail);
		}else{
			ivDetail.setImageResource(R.drawable.ihashi_requireagree);
		}
		System.gc();
	}
	
	/**
	 * The face follows the working flag: kiyosuke3 while working, kiyosuke1 otherwise. setWorking
	 * does not call this, so callers redraw the face themselves.
	 */
	public void refreshKiyosukeFace(){
		if(getWorking()){
			ivKiyosuke.setImageResource(R.drawable.ihashi_kiyosuke3);
		}else{
			ivKiyosuke.setImageResource(R.drawable.ihashi_kiyosuke1);
		}
		System.gc();
	}
	
	public void stopSpeak(){
		refreshKiyosukeFace();
		// Overrides the face just set, so the face with the bubble hidden is always kiyosuke2.
		ivKiyosuke.setImageResource(R.drawable.ihashi_kiyosuke2);
		ivFukidashi.setVisibility(View.INVISIBLE);
		scFukidashi.setVisibility(View.INVISIBLE);
		llFukidashi.setVisibility(View.INVISIBLE);
		tvFukidashi.setVisibility(View.INVISIBLE);
		ivDetail.setVisibility(View.INVISIBLE);
	}

	public boolean isSpeaking(){
		return(ivFukidashi.getVisibility() == View.VISIBLE);
	}
	
	private boolean isFake(String strItemID){
		// Only the package name is lowercased; the ID comparison is case-sensitive. For example,
		// "com.velvito.Shiritori" gives the prefix "com.velvito.shiritori.fake.".
		return strItemID.startsWith(strTargetPackageName.toLowerCase() + ".fake.");
	}
	
	/**
	 * Shows the indeterminate progress bar while true; the face is not updated here.
	 */
	public void setWorking(boolean isWorking){
		this.isWorking = isWorking;
		if(isWorking){
			pbFukidashi.setVisibility(View.VISIBLE);
		}else{
			pbFukidashi.setVisibility(View.INVISIBLE);
		}
	}
	public boolean getWorking(){
		return isWorking;
	}
	/**
	 * Drops the image views; methods that touch them throw NullPointerException afterwards, so
	 * nothing else may be called after this.
	 */
	public void destroy(){
		ivKiyosuke = null;
		ivFukidashi = null;
		ivDai = null;
		ivDetail = null;
		System.gc();
	}
}
