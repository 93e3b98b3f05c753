/*
 * Handles WebView navigation for the game's pages. Link clicks are debounced, and non-asset URLs
 * are checked with a HEAD request before the view loads them; HTTP or network failures go to
 * bundled error pages. The cookie read while resources load is written back when a page finishes,
 * and page start and finish events are passed to the listener given at construction.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class WebViewClientShiritori extends WebViewClient {

	//Cookie情報を保持するためのメンバ変数。
	String loginCookie = "";
	boolean isPageError = false;

/*	WebViewのイベントをシリトリWebView用に適した形式に仕立て直して外側に投げている*/
	public interface WebViewClientFunction {
		void onStartPage(String strStartUrl);
		void onFinishPage(String strFinishedUrl);
	}

	private final WebViewClientFunction wvcf;

	//JavaScriptの窓口を残すのは、アプリ内のページと、ホスト名がゲームサーバと一致するページだけ
	public static void keepBridgeOnOwnPages(WebView webview, Object javaScript, String url) {
		// A URL with no host, such as about:blank, gives null here, so it loses the bridge unless
		// it is an asset page.
		String host = Uri.parse(url).getHost();
		if (url.startsWith("file:///android_asset/")
				|| (host != null && host.equals(Uri.parse(webview.getContext().getString(R.string.urlShiritori)).getHost())))
			webview.addJavascriptInterface(javaScript, "android");
		else webview.removeJavascriptInterface("android");
	}

	public WebViewClientShiritori(Context context, String strFirstMessage, boolean withSwitchPage, WebViewClientFunction w){

		wvcf = w;
	}


	//onLoadResourceの時にCookieを取得し、メンバ変数に格納。
	@Override
	public void onLoadResource(WebView view, String url){

		CookieManager cMgr = CookieManager.getInstance();
		// This is overwritten for every resource, so onPageFinished writes back the cookie of the
		// last resource loaded.
		loginCookie = cMgr.getCookie(url);

		isPageError = false;
    }

	  @Override
	   public void onPageStarted(WebView view, String url, Bitmap favicon)
	   {

		wvcf.onStartPage(url);
	   }

	  @Override
	  public void onPageFinished(WebView view, String url)
	  {
		    //また前のcookie情報をセット
			CookieManager cMgr = CookieManager.getInstance();
			cMgr.setCookie(url, loginCookie);

		wvcf.onFinishPage(url);

	  }

	//前回のリクエストを記憶する変数
	private String prevAccessUrl = "";
	private Date prevAccessTime = new Date();

	//renda検出用のしきい値ミリ秒
	private final long rendaThreshold = 1000;

	//HEADリクエストでレスポンスコードを取得する（失敗時は-1）
	private int getResponseCode( String url )
	{
		int responseCode = -1;
		HttpURLConnection con;
		try{
			// This setting applies to every HttpURLConnection in the process. A redirect therefore
			// reports its 3xx code, which is in neither error range, so the URL is loaded.
			HttpURLConnection.setFollowRedirects(false);
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			responseCode = con.getResponseCode();
		}
		catch (Exception e) {
		}

		return responseCode;

	}

	//エラーコード-6ではerror5.html、それ以外ではerror4.htmlを表示
	@Override
	public void onReceivedError (WebView view,
            int errorCode,
            String description,
            String failingUrl){

		switch( errorCode ){
			case ERROR_CONNECT:
				view.loadUrl("file:///android_asset/error5.html");
				break;
			default:
				view.loadUrl("file:///android_asset/error4.html");
		}
	}

	private void stopKuruKuru(){
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{

		//renda フラグ
		boolean rendaFlag = false;

		//現在のリクエスト
		Date currentAccessTime = new Date();

		//同じURLの1秒以内連打をリンク未実行にする
		if( (currentAccessTime.getTime() - prevAccessTime.getTime() < rendaThreshold) && (prevAccessUrl.compareTo(url)==0) )
		{
			rendaFlag = true;
		}
		else rendaFlag = false;

		prevAccessUrl = url;
		// prevAccessTime is updated even when a tap is ignored. Taps on one URL at 0, 400 and 1300
		// ms therefore load only the first, because each comes less than 1000 ms after the one
		// before.
		prevAccessTime = currentAccessTime;

		if( rendaFlag || url.compareTo("about:blank") == 0 ){

			stopKuruKuru();

		}else
		{

			//アセット内のファイルはレスポンスコードを確認しない
			if(url.startsWith("file:///android_asset/") == false){

				int responseCode = getResponseCode(url);

				if( responseCode >= 500 && responseCode < 600 )
				{
					view.loadUrl("file:///android_asset/error5.html");
					return true;
				}
				else
				if( (responseCode >= 400 && responseCode < 500) || responseCode == -1 )
				{
					view.loadUrl("file:///android_asset/error4.html");
					return true;
				}
			}

			view.loadUrl(url);

		}

		// Returning true means the WebView never loads the URL itself; every load goes through
		// view.loadUrl or is dropped.
		return true;
	}

}
