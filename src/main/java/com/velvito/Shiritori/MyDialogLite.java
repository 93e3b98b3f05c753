/*
 * Shows a message bubble as its own activity. onCreate reads the message, an optional image name,
 * the display time and optional music from the intent extras. It then builds a centered, scrolling
 * speech-bubble layout covered by a NightFilm overlay and starts a timer that finishes the
 * activity; tapping the bubble also finishes it. Music, when given, starts at full volume on the
 * first resume, fades in on later resumes, fades to silence on pause and fades out on destroy.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDialogLite extends Activity {
	private RefreshHandler	mRedrawHandler;
	/**
	 * Milliseconds until the dialog closes; -1 means the time is scaled by message length, and -2
	 * means the timer never closes it.
	 */
	private int				autoEraseCountDown;
	private Context			context;
	private String			strMsg,strImg;
	private int				displayWidth,displayHeight;
	private TextView		textMain;
	private ImageView		imageHappy;

	private BGM					bgm;
	private FrameLayout			rootLayout;
	
	// 1文字あたりの表示時間と初回再生までのディレイ
	private final int			msecPerLetter = 80;
	/**
	 * Cleared by the first onResume's posted runnable, so later resumes fade the music in instead
	 * of starting it at full volume.
	 */
	private boolean				isFirstPlay = true;
	private final int			firstDellay = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//ソフトウェアキーボードの状態を変更しない
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		
		//コンテクストとメッセージ・イメージ名をセットアップ
		context = this;
		strMsg = "";
		
		//呼び出しインテントに設定された値を読み込む
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("strMsg")) strMsg = extras.getString("strMsg");
			if(extras.containsKey("strImg")) strImg = extras.getString("strImg");
			// A delete value of 0 falls back to the preference, just as a missing key does.
			if(extras.containsKey("delete")){
				autoEraseCountDown =  extras.getInt("delete");
				//初期値の場合は設定ファイルから読み込む
				if(autoEraseCountDown == 0) loadAutoEraseCountDown ();
			}
			else{
				loadAutoEraseCountDown ();
			}
			if(extras.containsKey("strMusic")){
				// The music name is looked up by name as a raw resource of this package.
				bgm = new BGM(this, context.getResources().getIdentifier(extras.getString("strMusic"), "raw", context.getPackageName()), false); //BGM
				bgm.setLooping(false);
			}
		}
		
		//スクリーンの幅と高さを取得
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		
		//レイアウトの設定
		LinearLayout.LayoutParams LPFF	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams LPFW	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams LPWW	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		//Pixel数の単位換算
		float density = context.getResources().getDisplayMetrics().density;
		
		//ベースとなるレイアウトをセットアップ
		rootLayout = new FrameLayout(context);
		this.setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT)); 
		LinearLayout llB	= new LinearLayout(context);
		llB.setBaselineAligned(false);
		llB.setGravity(Gravity.CENTER);
		llB.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(llB,LPFF);
		
		//スクロールビューを中央に追加
		ScrollView scrollView	= new ScrollView(context);
		llB.addView(scrollView,LPWW);
		
		//テキストボックスの枠を作成
		LinearLayout llC	= new LinearLayout(context);
		
		//画面をクリックした場合の動作を指定
		llC.setOnClickListener(new View.OnClickListener() {
			// 画面をクリック時の反応
			public void onClick(View v){
				Log.v("SHI","test" );
				finish();
			}
		});
		llC.setBaselineAligned(false);
		llC.setOrientation(LinearLayout.VERTICAL);
		// The padding is in raw pixels, while the text margins below are scaled by density (2 dp
		// is 3 px at density 1.5).
		llC.setBackgroundResource(R.drawable.fukidashi4);
		llC.setPadding(50, 40, 50, 40);
		scrollView.addView(llC,LPWW);
		
		//メッセージテキストを追加
		textMain	= new TextView(context);
		textMain.setText(spannedNumrics(strMsg));
		LPFW.setMargins((int)(2.0f*density), (int)(2.0f*density), (int)(2.0f*density), (int)(2.0f*density));
		llC.addView(textMain,LPFW);
		
		//イメージがセットされている場合、そのイメージを表示
		if(strImg != null){
			imageHappy = new ImageView(context);
			imageHappy.setImageResource(context.getResources().getIdentifier(strImg, "drawable", context.getPackageName()));
			// A new object, since the text view keeps the one it was added with.
			LPFW	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			LPFW.setMargins(0,0,0,0);
			LPFW.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			llC.addView(imageHappy,LPFW);
		}
		
		// 暗転 (毎回タッチイベント処理するか最後に作成したものが優先されるので最後に配置)
		NightFilm nightFilm = new NightFilm(this);
		// Because it is added last, it sits above the bubble in the frame.
		rootLayout.addView(nightFilm,LPFF);
		
		//画面消去タイマーのセットアップ
		if (autoEraseCountDown == -2) return; 
		if (autoEraseCountDown == -1) {
			//-1が指定されていたら文字数に応じた時間で文字消去サイクルをスタートさせる
			autoEraseCountDown = strMsg.length() * msecPerLetter;
			if (autoEraseCountDown < 1000) {
				//1秒未満の時は1秒で表示する(1文字時など)
				autoEraseCountDown = 1000;
			}
		}
		
		//文字消去サイクル始動
		mRedrawHandler = new RefreshHandler();
		// The handler is created on the UI thread in onCreate, so its delayed message and the
		// finish it triggers run on that thread.
		mRedrawHandler.sleep(autoEraseCountDown);

	}

	/** ダイアログ消去時の処理 */
	@Override
	protected void onDestroy() {
		setResult(Activity.RESULT_OK);
		if (bgm != null) {
			bgm.stopByFading();
		}
		super.onDestroy();
	}

	/** 中断時の処理 */
	@Override
	protected void onPause() {
		if (bgm != null) {
			bgm.setVolumeByFading(0);
		}
		super.onPause();
	}

	/** 再開時の処理 (stopとかpause後、再度表示(待ち受け解除など)されたとき) */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/** 開始時の処理 (onCreate とか初回起動直後または Home キーの待ち受け画面後の再開時と思われる) */
	@Override
	protected void onResume() {
		if (isFirstPlay) {
			// firstDellay is 0, so the runnable runs later on the UI thread rather than inside
			// onResume itself.
			rootLayout.postDelayed(new Runnable() {
				public void run() {
					if (bgm != null) {
						bgm.setVolumeImmediate(100);
						bgm.start();
					}
					isFirstPlay = false;
				}
			}, firstDellay);
		} else {
			if (bgm != null) {
				bgm.startByFading();
			}
		}
		super.onResume();
	}

	//子Activityの完了時に実行処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//自動消去カウンタの設定読み込み
	private void loadAutoEraseCountDown () {
		// The preference is stored as a string and parsed here. A missing one yields 2000 ms, and
		// a non-numeric one makes Integer.valueOf throw NumberFormatException.
		autoEraseCountDown = Integer.valueOf(
		PreferenceManager.getDefaultSharedPreferences(context).getString("deleteTime", "2000"));
	}

	// 数字だけ色を付け替える
	private SpannableString spannedNumrics (String strMsg) {
		SpannableString spnRet = new SpannableString(strMsg);
		AlignmentSpan.Standard align = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
		ForegroundColorSpan spanColorMain = new ForegroundColorSpan(0xFFFFFFFF);
		// The whole message is first centered and colored white, and then each digit run gets its
		// own color span on top.
		spnRet.setSpan(align, 0, strMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spnRet.setSpan(spanColorMain, 0, strMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Pattern pt = Pattern.compile("[0-9]+");
		Matcher m = pt.matcher(strMsg);
		int matchCount = 0;
		int matchIndex = 0;
		// The first pass only counts digit runs to size spanColors, and reset rewinds the matcher
		// for the second pass. Example: "Turn 12 of 3" finds two runs, "12" and "3".
		while (m.find()) {
			matchCount++;
		}
		m.reset();

		ForegroundColorSpan[] spanColors = new ForegroundColorSpan[matchCount];
		while (m.find()) {
			spanColors[matchIndex] = new ForegroundColorSpan(0xFFFFFF88);
			spnRet.setSpan(spanColors[matchIndex++], m.start(), m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spnRet;
	}

	// タイマー処理に使うハンドラクラス
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage (Message msg) {
			
			//設定された時間が経過したらダイアログを閉じる
			finish();
			
		}

		public void sleep (long delayMillis) {

			//メッセージを遅延送信
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}


}
