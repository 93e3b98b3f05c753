/*
 * Reads game state that a page publishes in its document title into public fields, then notifies
 * the listener. onReceivedTitle splits the title into key:value pairs and converts each known
 * key's value with one of three parse helpers. It calls onGetParamsByTitle after each title, even
 * when parsing fails, so the listener can read the fields right after they change. Only
 * shiritoringo is reset each time; every other field keeps its last value when its key is absent.
 */
package com.velvito.Shiritori;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClientShiritori extends WebChromeClient {

	public WebChromeClientShiritori(WebChromeClientFunction w){
		wcf = w;
	}

	//メンバ変数の変数と初期値定義
	public int rid = -1,cid = -1,wid = -1,lid = -1,bid = -1;
	public int shiritoringo = -1;
	public int[] scores = null,pscores = null,pcounts = null;
	public int tl = -1;
	public int status = -1;
	public int type = -1;
	public int aau = 0;
	public int bonusTime = 0;
	public int feverTime = 0;
	public int orz = 0, orza = 0;
	public String season = "";

/*	WebViewからonPageStartedやonPageFinished以外に状態を取得するために、タイトルを「/」でスプリットさせている*/
	public interface WebChromeClientFunction {
		void onGetParamsByTitle();
	}

	private final WebChromeClientFunction wcf;


	@Override
	public void onReceivedTitle(WebView view, String title) {

		super.onReceivedTitle(view, title);

		//タイトルは「キー:値」を「/」で区切った形式で受け取る
		shiritoringo = -1;
		try{
			String[] strDataSets = title.split("/");

			for( int ti=0;ti < strDataSets.length; ti++ ){

				// Values cannot contain ':' or '/', since both are separators; "rid:1:2" splits
				// into three parts, so parseIntoInt returns -1.
				String[] strData = strDataSets[ti].split(":");

				if( strData[0].compareTo("Shiritoringo") == 0 )
				{
					shiritoringo = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("rid") == 0 )
				{
					rid = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("bid") == 0 )
				{
					bid = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("cid") == 0 )
				{
					cid = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("wid") == 0 )
				{
					wid = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("lid") == 0 )
				{
					lid = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("pscores") == 0 )
				{
					pscores = parseIntoInts( strData );
				}
				else
				if( strData[0].compareTo("scores") == 0 )
				{
					scores = parseIntoInts( strData );
				}
				else
				if( strData[0].compareTo("pcounts") == 0 )
				{
					pcounts = parseIntoInts( strData );
				}
				else
				if( strData[0].compareTo("tl") == 0 )
				{
					// Parsed as a float and truncated, so "tl:12.7" gives 12; a value that does
					// not parse gives -1.
					tl = (int)parseIntoFloat( strData );
				}
				else
				if( strData[0].compareTo("status") == 0 )
				{
					status = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("type") == 0 )
				{
					type = (int)parseIntoFloat( strData );
				}
				else
				if( strData[0].compareTo("aau") == 0 )
				{
					aau = (int)parseIntoFloat( strData );
				}
				else
				if( strData[0].compareTo("bt") == 0 )
				{
					bonusTime = (int)parseIntoFloat( strData );
				}
				else
				if( strData[0].compareTo("ft") == 0 )
				{
					feverTime = (int)parseIntoFloat( strData );
				}
				else
				if( strData[0].compareTo("orz") == 0 )
				{
					orz = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("orza") == 0 )
				{
					orza = parseIntoInt( strData );
				}
				else
				if( strData[0].compareTo("season") == 0 )
				{
					// A missing value throws here, unlike the other keys: "season:" splits into
					// one part, and the index error is caught below.
					season = strData[1];
				}

			}


		}catch(Exception e)
		{
			// Pairs parsed before the error keep their new values, and the rest of the title is
			// skipped.
			shiritoringo = -1;
		}

		wcf.onGetParamsByTitle();

	}

	private float parseIntoFloat( String[] strSources ){

		float flRet = -1;

		if( strSources.length == 2 ){
			try{
			flRet = Float.parseFloat( strSources[1] );
		}catch(Exception e){
			}
		}
		return flRet;
	}

	/**
	 * Returns -1 unless there is exactly one value and it parses; split drops a trailing empty
	 * string, so "rid:" also gives -1.
	 */
	private int parseIntoInt( String[] strSources ){

		int intRet = -1;

		if( strSources.length == 2 ){
			try{
			intRet = Integer.valueOf( strSources[1] );
		}catch(Exception e){
			}
		}
		return intRet;
	}

	/**
	 * Returns null when the value is missing or any comma-separated item is not an integer, as in
	 * "3,x,4".
	 */
	private int[] parseIntoInts( String[] strSources ){

		int[] intsRet = null;

		if( strSources.length == 2 ){

		try{
			String[] strMeds = strSources[1].split(",");

			intsRet = new int[strMeds.length];

			for( int i = 0; i < strMeds.length; i++ ){

				intsRet[i] = Integer.valueOf( strMeds[i] );

			}

		}catch(Exception e){
				intsRet = null;
			}

		}

		return intsRet;
	}
}
