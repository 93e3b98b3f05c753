/*
 * Fetches the lobby JSON for Drooms on a background thread and posts the listener when done. run()
 * appends language, filter and lobby parameters to strUrl and reads the first reply line into
 * strJSON. status is 1 after a read and 0 after any failure. run() fills no other fields beyond
 * status, strUrl and strJSON.
 */
package com.velvito.Shiritori;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DroomsThread extends Thread {
	public String strUrl = "";
	public int status = -1;
	public String strJSON;
	public String sexh = "";
	public String lg = "";
	public String[] strNoWords;
	public String strUserName="";
	public int iScore=0;
	public int i1=0;
	public int i2=0;
	public String strAicode="";
	public String strSexual="";
	public String strAuthorizedDomains="";
	public String strItems="";
	public String strTitle0="";
	public String strTitle1="";
	public String strTitle0Future="";
	public String strTitle1Future="";
	public int nextStepScore0=0;
	public int nextStepScore1=0;
	public int teamNumber=0;
	public String[] strTeamScores = {"0","0"};
	public int[] teamScores;
	public int todayScore=0;
	public int tpoint=0;
	public int tpointA=0;
	public int orz=0;
	public int orzA=0;
	public int[] lbs;
	public int tmrSec = 0;
	private final Handler handler;
	private final Runnable listener;


	//■コンストラクタ
	public DroomsThread(Handler _handler, Runnable _listener){
		strUrl	= "";
		status	= -1;
		sexh = "";
		lg = "";
		strUserName	= "";
		iScore	= 0;
		i1		= 0;
		i2		= 0;
		strAicode	= "";
		strSexual	= "";
		strAuthorizedDomains	= "";
		strItems	= "";
		strTitle0	= "";
		strTitle1	= "";
		strTitle0Future	= "";
		strTitle1Future	= "";
		nextStepScore0	= 0;
		nextStepScore1	= 0;
		teamNumber	= 0;
		strTeamScores	= new String[]{"0","0"};
		teamScores	= new int[2];
		todayScore	= 0;
		tpoint	= 0;
		tpointA=0;
		orz = 0;
		orzA = 0;
		
		handler = _handler;
		listener = _listener;
	}
	
	// ■Thread
	public void run(){
		status = 0;
		BufferedReader br = null;
		try {
			String slbs = join(lbs,",");
			// The appended parameters start with &, so strUrl must already hold a query string.
			// run() rewrites strUrl itself, so a second run() would append them again.
			strUrl += "&lg=" + lg;
			strUrl += "&sh=" + sexh;
			strUrl += "&lbs=" + slbs;

			strUrl += "&cl=and";
			URL url;
			url = new URL(strUrl);

			int count = 0;
			// Makes up to three requests: it stops at the first non-empty line, or after the third
			// empty one with strJSON left empty. A reply with no line leaves strJSON null, and
			// equals then throws into the failure branch.
			while(true) {

				br = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"), 1024);
				strJSON = br.readLine();
				br.close();

				// retry up to twice on an empty response
				if (!strJSON.equals("")) break;

				if (count++ >= 2) {
					break;
				}
			}

			// status 1 only means a line was read; Drooms.run() judges its content.
			status = 1;
		}
		catch (Exception e) {
			status	= 0;
			try { if (br != null) br.close(); } catch (Exception e2) { }
		}
		
		handler.post(listener);
		
		return;
	}

	// joinの実装（配列要素を結合して文字列を作る）
	public static final String join(int[] param, String join_str) {
		// Puts the separator between elements, e.g. {1,2,3} with "," gives "1,2,3". An empty array
		// throws because the last index becomes -1.
		StringBuffer bf = new StringBuffer();

		for(int i = 0; i < param.length-1; i++) {
			bf.append(Integer.toString(param[i])+join_str);
		}
		bf.append(Integer.toString(param[param.length-1]));

		return bf.toString();
	}

	// joinの実装２（配列要素を結合して文字列を作る）
	public static final String join(String[] param, String join_str) {
		// Joins strings the same way; a null element is appended as the text null.
		StringBuffer bf = new StringBuffer();

		for(int i = 0; i < param.length-1; i++) {
			bf.append(param[i]+join_str);
		}
		bf.append(param[param.length-1]);

		return bf.toString();
	}


}
