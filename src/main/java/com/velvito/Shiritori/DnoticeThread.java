/*
 * Sends one notice request on a background thread, records the outcome in status, then posts the
 * listener to the handler.
 */
package com.velvito.Shiritori;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DnoticeThread extends Thread {
	final private Handler handler;
	final private Runnable listener;
	
	// 入力
	public String strUrl;
	// 出力
	public int status = -1;
	
	
	public DnoticeThread(Handler h, Runnable r) {
		this.handler = h;
		this.listener = r;
	}
	
	
	
	@Override
	public void run() {
		String strGet = "";
		BufferedReader reader = null;
		
		status = -1;
		
			URL url;
			try {
				url = new URL(strUrl);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				strGet = reader.readLine();
				reader.close();
				
				// A first line of exactly OK gives 1 and any other line gives 0; a null line
				// throws and ends as -1.
				if (strGet.compareTo("OK") == 0) {
					status = 1;
				} else {
					status = 0;
				}
			} catch (Exception e) {
				status = -1;
				try { if (reader != null) reader.close(); } catch (Exception e2) { }
			}
		
		// The listener runs on the handler's thread, where it reads status.
		handler.post(listener);
		return;
	}

}
