/*
 * Full-screen viewer for a web page given by the "url" extra, with a JavaScript bridge named
 * "android" through which the page can start other activities or ask for a reload. initWebView
 * installs the page client and the bridge before initViews loads the URL, and the back key walks
 * the page history before leaving the screen. When an activity started for reload returns,
 * onActivityResult shows a thanks toast and reloads the page.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

public class Score extends Activity 
{
	private WebView webview;
	private JavaScript javaScript;
	/**
	 * Request codes: 1 for a share activity whose result is not handled further, and 200 for one
	 * after which the page is reloaded.
	 */
	private final static int MY_INTENT_SHARE = 1;
	private final static int MY_INTENT_RELOAD_WEB_VIEW = 200;

	// 再表示に必要なデータ群
    private String strUrl;
    private S deviceIdentity;
    private String strFirstMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // requires
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set View
        setContentView(R.layout.score);

        // 端末識別情報の生成
        deviceIdentity = new S(this);

		// 表示データの取得
        Bundle extras = getIntent().getExtras();

        // 表示対象がなければ、終了する
    	if (extras == null) {
    		this.finish();
    		return;
    	}

        // 表示ＵＲＬの設定
        strUrl = extras.getString("url");
        strFirstMessage = extras.getString("firstMessage");

        initViews();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// WebViewで戻れる場合は履歴を戻る
				if (webview != null && webview.canGoBack()) {
					webview.goBack();
					ret = true; // WebViewから返す
				} else {
					// 通常請け負う
					ret = super.onKeyDown(keyCode, event);
				}
			break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;

	}
    private void initViews()
    {
		// webview content
        initWebView();

        // Webコンテンツをロード
        webview.loadUrl(strUrl);
    }

	public boolean initWebView()
	{
		JavaScript.JavaScriptFunction javaScriptFunction = new JavaScript.JavaScriptFunction() {
			@Override
			public void OnRequestStartActivityForResult(final Intent intent, String strRequestCode) {
				// Only the request string "MY_INTENT_SHARE" starts an activity; other strings are
				// ignored.
				if (strRequestCode.compareTo("MY_INTENT_SHARE") == 0) {
					startActivityForResult(intent, MY_INTENT_SHARE);
				}
			}
			@Override
			public void OnRequestIntentForResultAndReload(final Intent _intent) {
				startActivityForResult(_intent, MY_INTENT_RELOAD_WEB_VIEW);
			}
			@Override
			public void OnRequestReloadWebview() {
				webview.reload();
			}
		};
		// Webview 管理
		WebViewClientShiritori.WebViewClientFunction webViewClientFunction = new WebViewClientShiritori.WebViewClientFunction() {
			@Override
			public void onStartPage(String url) {
				//JavaScriptの窓口はゲームサーバとアプリ内のページにだけ残す
				WebViewClientShiritori.keepBridgeOnOwnPages(webview, javaScript, url);
			}
			@Override
			public void onFinishPage(String url) {
			}
		};
		// ＷｅｂＶｉｅｗの導入
		webview = (WebView)findViewById(R.id.ScoreWebView);
		webview.setWebViewClient(
			new WebViewClientShiritori(this, strFirstMessage, true, webViewClientFunction)
		);

		// ＷｅｂＶｉｅｗとの連携設定
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // javaScriptは有効
		// UserAgentの設定
		webSettings.setUserAgent(2);
		// ＪａｖａＳｃｒｉｐｔコネクタの登録
		javaScript = new JavaScript(this, javaScriptFunction, deviceIdentity);
		// The page reaches the bridge as the global object android.
		webview.addJavascriptInterface(javaScript, "android");
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result code counts, so the toast and reload happen even when the started activity
		// was cancelled.
		if (requestCode == MY_INTENT_RELOAD_WEB_VIEW) {
			toastOut(getString(R.string.crystalThanks));
			webview.reload();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	public void toastOut(String string)
	{
		// Blank or whitespace-only strings show no toast.
		if (string.trim().length() > 0)
			Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
}
