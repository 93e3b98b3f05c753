/*
 * Hosts the shiritori game page in a WebView that fills this FrameLayout, and keeps a shared Room
 * up to date from two sources. The first source is the page itself. Values the chrome client reads
 * from the title are copied into the room. Page starts are checked against the authorized domains.
 * A JavaScript bridge lets the page start activities or reloads. The second source is a server
 * round trip. dget() starts a DgetThread, and the handler calls runByMsg() when its keyed message
 * arrives. runByMsg() stores the results in the room and the shared preferences, builds a message
 * for the command, reports back through RingoFunction and may reload the page.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Date;

public class Ringo extends FrameLayout {
	public WebView webview;
	public WebChromeClientShiritori webChromeClientShiritori;
	public JavaScript javaScript;
	private Context context;
	private final int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Server address copied into every DgetThread that dget() creates.
	 */
	private String strUrlDget;
	//カスタムイベントのときにDget()はこんなオブジェクトを使う
	public DgetThread dgetThread;

	private ProgressDialog dialog;

	//ハンドラ;
    private Handler handler;
    /**
     * The handler runs runByMsg() only for messages whose obj text equals this key; it ignores any
     * other message.
     */
    private static final String dgetCallbackMessageKey = "DGETBYRINGO";
	/**
	 * Stamped whenever the page asks to start an activity; onActivityResult() measures the share's
	 * elapsed time from it.
	 */
	private final Date dateShareStarted = new Date();
	public static final int MY_INTENT_SHARE = 1;
	public static final int MY_INTENT_RELOAD_WEB_VIEW = 200;
	
	//スライドの位置
	private float touchStartX = 0;
	private float touchStartY = 0;
	
	//IME関係
	private InputMethodManager inputMethodManager;
	private IBinder windowToken;
	public Room room;
	//Ringoが未読み込み状態のときに上ぼかすリリースするときにダウンロード返ったよフラグ
	public boolean isReadyRoom = false;

	//コンストラクト
	public Ringo(
			Context c, 
			String strUrlRingo, 
			String strUrlD, 
			RingoFunction f, 
			Room r, 
			String[] strUrlAutorizedDomains,
			S _s
			) {
		super(c);
		context = c;
		ringoFunction = f;
		strUrlDget = strUrlD;
		room = r;
		authorizedDomains = strUrlAutorizedDomains;
		s = _s; 
		
	    // A no-argument Handler binds to the Looper of the thread that builds this view, so
	    // runByMsg() and its view updates run on that thread.
	    handler = new Handler(){
	        @Override
	        public void handleMessage(Message msg){
	    		if (msg.obj.toString().compareTo(dgetCallbackMessageKey) == 0){
	    			runByMsg();	        		
	        	}
	            super.handleMessage(msg);
	        }
	    };

		// Every page start goes through the bridge and domain check in onStartPageCatcher(); page
		// finishes are ignored.
		WebViewClientShiritori.WebViewClientFunction webViewClientFunction = new  WebViewClientShiritori.WebViewClientFunction() {
			@Override
			public void onStartPage(String url) {
				onStartPageCatcher(url);
			}
	 		@Override
			public void onFinishPage(String url) {
				//do nothing
			}
		};
		// Fires after the chrome client has parsed values from the page title;
		// onGetParamsByTitleCatcher() copies them into the room.
		WebChromeClientShiritori.WebChromeClientFunction webChromeClientFunction = new WebChromeClientShiritori.WebChromeClientFunction() {
			@Override
			public void onGetParamsByTitle() {
				onGetParamsByTitleCatcher();
			}
		};
		webChromeClientShiritori = new WebChromeClientShiritori(webChromeClientFunction);
		// Web View の作成
		JavaScript.JavaScriptFunction funcJS = new JavaScript.JavaScriptFunction() {
			@Override
			public void OnRequestStartActivityForResult(Intent _intent,
					String action) {
				// The time is stamped for every request, even when the action is not a share and
				// nothing is launched.
				dateShareStarted.setTime(new Date().getTime());
				if (action.compareTo("MY_INTENT_SHARE") == 0) {
					((Activity) context).startActivityForResult(_intent, MY_INTENT_SHARE);
				}
			}
			@Override
			public void OnRequestReloadWebview() {
				webview.reload();
			}
			@Override
			public void OnRequestIntentForResultAndReload(Intent _intent) {
				((Activity) context).startActivityForResult(_intent, MY_INTENT_RELOAD_WEB_VIEW);
			}
		};
		webview = new WebView(c);
		webview.setWebViewClient(
				new WebViewClientShiritori(
						c, 
						c.getString(R.string.strNowLoading),
						false, 
						webViewClientFunction));
		webview.setWebChromeClient(webChromeClientShiritori);
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUserAgent(2);
		// Loads an empty document with the asset folder as base before the loading page is
		// requested.
		webview.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", null);
		webview.loadUrl(c.getString(R.string.urlLoading)); //Loading
		javaScript = new JavaScript(
				c, 
				funcJS,
				s);
		// The page's scripts reach the bridge object under the name "android".
		webview.addJavascriptInterface(javaScript, "android");
		// Swipe detection uses only the horizontal distance between press and release. For
		// example, a press at x=50 and a release at x=300 gives 250, which is over 200, so
		// slideToRight() runs. Returning false lets the WebView still scroll and click.
		webview.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					touchStartX = event.getX();
					touchStartY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP){
					float fdx = - touchStartX;
					float fdy = - touchStartY;
					touchStartX = event.getX();
					touchStartY = event.getY();
					fdx += touchStartX;
					fdy += touchStartY;
					if (fdx > 200){
						slideToRight();
					}
				}
				return false;
			}
		});
		// Web View をこの View に追加する。
		this.addView(webview, new FrameLayout.LayoutParams(
				matchParent,
				matchParent));
		// Replaces the loading page with the game page and reloads it.
		webview.loadUrl(strUrlRingo);
		webview.reload();
		
		//IME
		windowToken = this.getWindowToken();
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
		//シェアード呼出→ビューに移行
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Starts empty; runByMsg() fills it by decoding the aicode returned by each successful
		// download.
		aiueo = new Aiueo("");
	}
	/** Results of what the page's bridge started through the host activity, which hands them on here. */
	public void onActivityResult(int requestCode) {
		if (requestCode == MY_INTENT_SHARE) {
			if (new Date().getTime() - dateShareStarted.getTime() > 10000) dget("share", "", false);
		} else if (requestCode == MY_INTENT_RELOAD_WEB_VIEW) {
			javaScript.toastOut(context.getString(R.string.crystalThanks), -2);
			webview.reload();
		}
	}
	private void slideToRight(){
		ringoFunction.onSlideToRight();
	}
	//reload()
	public void reload(){
		webview.reload();
	}
	private String[] authorizedDomains;
	private S s;

	//Web View のページ表示時に呼ばれる処理
	private void onStartPageCatcher(String url){
		//JavaScriptの窓口はゲームサーバとアプリ内のページにだけ残す
		WebViewClientShiritori.keepBridgeOnOwnPages(webview, javaScript, url);
		try{
			boolean ok = false;
			//android_assetまたは、ホスト名がAuthorized Domainsと一致するページだけはきわめる。
			ok = ok | url.startsWith("file:///android_asset/");
			for (int i=0; i < authorizedDomains.length; i++){
				ok = ok | authorizedDomains[i].equals(Uri.parse(url).getHost());
			}
			if (!ok){
				dget(
						"abosense", 
						"", 
						false);
				webview.clearCache(true);
			}
			return;
		} catch (Exception e){
			webview.clearCache(true);
			return;
		}
	}
	/**
	 * Room values are copied only when shiritoringo is 0. rid, cid and wid are always copied.
	 * onUpdateLid() runs only when lid actually changes. Arrays are cloned, so later changes in
	 * the chrome client do not reach the room. For tl and status, -1 means unchanged, so those
	 * fields and their callbacks are skipped.
	 */
	private void onGetParamsByTitleCatcher(){
		if (webChromeClientShiritori.shiritoringo == 0){
			room.rid = webChromeClientShiritori.rid;
			room.cid = webChromeClientShiritori.cid;
			room.wid = webChromeClientShiritori.wid;
			if (room.lid != webChromeClientShiritori.lid) {
				room.lid = webChromeClientShiritori.lid;
				ringoFunction.onUpdateLid();
			}
			if (webChromeClientShiritori.pcounts != null){
				room.pcounts = webChromeClientShiritori.pcounts.clone();
			}
			if (webChromeClientShiritori.pscores != null){
				room.pscores = webChromeClientShiritori.pscores.clone();
			}
			if (webChromeClientShiritori.scores != null){
				room.scores = webChromeClientShiritori.scores.clone();
			}
			ringoFunction.onUpdateParams();
			if (webChromeClientShiritori.tl != -1){//オブジェクトに変更のあるのだけ上書き。
				room.tl = webChromeClientShiritori.tl;

				ringoFunction.onUpdateTl();
			}
			if (webChromeClientShiritori.status != -1){
				room.status = webChromeClientShiritori.status;
				
				ringoFunction.onUpdateRoomStatus();
			}
		}
	}

	private Aiueo aiueo;
	//ＳＰ
	private SharedPreferences sharedPreferences;

    //ダウンローダ取得
	public void dget(String strCom, String strWordNext, boolean showDialog){
		webview.post(new Runnable(){
			@Override
			public void run() {
				webview.flingScroll(-10000, -10000);
			}
		});
		isReadyRoom = false;
		if (showDialog){
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setMessage(context.getString(
					strCom.compareToIgnoreCase("word") == 0 ? 
							R.string.strNowLoading2: R.string.strNowLoading));
			dialog.show();
		}		
		//キーボードを隠す
		inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		dgetThread = new DgetThread(handler, context, dgetCallbackMessageKey);
		dgetThread.strWordNext = dgetThread.safeString(strWordNext);
		dgetThread.strCom = strCom;
		dgetThread.dlg = dialog;
		dgetThread.c = context;
		// cid, wid and lang come from the room as it is now; runByMsg() writes the server's cid
		// and wid back.
		dgetThread.cid = room.cid;
		dgetThread.wid = room.wid;
		dgetThread.strUrl = strUrlDget;
		dgetThread.lang = room.lang;
		dgetThread.start();
	}

    /**
     * The dialog is dismissed first. After a successful download, the aicode, score and point
     * values are saved. The room is then overwritten unless the thread reports broken, so a failed
     * status can still update the room. Finally a message is built for the command. onDgetReturn()
     * always runs; for an unlisted command such as "abosense", or a failed "share", it gets an
     * empty string.
     */
    public void runByMsg(){
		//ここにハンドラの処理。
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		//アイコードにより 現在のシリトリ状況を取得
		if (dgetThread.status){
			aiueo.decodeAicode(dgetThread.strAicode);
			//スコアとあいうえおの更新
			if (sharedPreferences != null){
				// Each value is written with its own editor and synchronous commit.
				sharedPreferences.edit().putInt("score", dgetThread.iScore).commit();
				sharedPreferences.edit().putString("aiueoTrimed", aiueo.getAiueoTrimed()).commit();
				sharedPreferences.edit().putString("title0OfFuture", dgetThread.strTitle0f).commit();
				sharedPreferences.edit().putInt("nextStepScore0", dgetThread.nextStepScore0).commit();
				sharedPreferences.edit().putInt("tpoint", dgetThread.tpoint).commit();
				sharedPreferences.edit().putInt("tpointA", dgetThread.tpointA).commit();
			}
		}
		//通信成功
		this.isReadyRoom = dgetThread.status;
		if (! dgetThread.broken){
			room.cid = dgetThread.cid;
			room.wid = dgetThread.wid;
			room.tl = dgetThread.tl;
			//以降文字列文字列文字列・・・の配列を格納
			room.pcounts = strArrayTointArray(dgetThread.strPcounts);
			room.pscores = strArrayTointArray(dgetThread.strPscores);
			room.scores = strArrayTointArray(dgetThread.strScores);
			room.status = dgetThread.statusOfRoom;
		}
		String strReturn = "";
		boolean doReload = false;
		//どのダウンロード系操作をしたかでここでスイッチ
		if (dgetThread.strCom.compareTo("word") == 0){
			//入力者
			if (isReadyRoom){
				strReturn += (dgetThread.strMsg != null ? dgetThread.strMsg: " ");
			} else {
				//エラーの場合
				if (dgetThread.strMsg == null) dgetThread.strMsg = "";
				if (dgetThread.strMsg.trim().length() == 0){
					strReturn += context.getString(R.string.strGetUnsuccess);
				} else {
					strReturn += (dgetThread.strMsg != null ? dgetThread.strMsg: " ");
				}
			}
			doReload = true;
		} else if (dgetThread.strCom.compareTo("cheat") == 0){
			if (dgetThread.status){
				String[] ws = dgetThread.getPrevWords(dgetThread.strWord);
				for (int i=0;i<ws.length;i++){
					strReturn += ws[i] + "\n";
				}
				strReturn += context.getString(R.string.strGetSecret);
			} else {
				strReturn += context.getString(R.string.strGetSecretUnsuccess);
			}
		} else if (dgetThread.strCom.compareTo("sexy") == 0){
			//しもねた
			if (dgetThread.status){
				strReturn += context.getString(R.string.strGetSexy);
				doReload = true;
			} else {
				strReturn += context.getString(R.string.strGetSexyUnsuccess);
			}
		} else if (dgetThread.strCom.compareTo("share") == 0){
			if (dgetThread.status){
				strReturn += (dgetThread.strMsg != null ? dgetThread.strMsg: " ");
				doReload = true;
			}
		}
		ringoFunction.onDgetReturn(strReturn);
		//この時点でいよいよリロードです
		if (doReload) webview.reload();
	}

    //intに
	private int[] strArrayTointArray(String[] strArray){
		int[] re = null;
		if (strArray == null){
			re = null;
		} else {
			re = new int[strArray.length];
			for (int i=0;i<strArray.length;i++){
				try {
					re[i] = Integer.parseInt(strArray[i]);

				} catch (Exception e) {
					re[i] = 0;
				}
			}
		}
		return re;
	}

	/**
	 * Callbacks the host implements to react to swipes, room changes and download results.
	 */
	public interface RingoFunction{
		public void onSlideToRight();
		public void onUpdateParams();
		public void onUpdateTl();
		public void onUpdateRoomStatus();
		public void onUpdateLid();
		public void onDgetReturn(String strMsg);
	}
	private RingoFunction ringoFunction;
}
