/*
 * Requests a URL once on a background thread and posts the listener afterwards, on success or
 * failure. status ends as 1 when the first line is OK, 2 for any other line, and -1 when the
 * request or read fails. An empty reply also gives -1, because its null line throws at compareTo.
 */
package com.velvito.Shiritori;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DresetThread extends Thread {
	public String strUrl;
	public int status;
	private String strStatus;
	private final Handler handler;
	private final Runnable listener;
	
	public DresetThread(Handler _handler, Runnable _listener){
		strUrl = "";
		status = -1;
		strStatus = "";
		
		handler = _handler;
		listener = _listener;
	}
	
	public void run(){
		status = -1;
		BufferedReader br = null;
		try {
			final URL url = new URL(strUrl);
			br = new BufferedReader(new InputStreamReader(url.openStream()));

			strStatus = br.readLine();
			br.close();

			status = 0;
			status = (strStatus.compareTo("OK")==0) ? 1 : 2;
		} catch (Exception e){
			status = -1;
			try { if (br != null) br.close(); } catch (Exception e2) { }
		}

		handler.post(listener);
		return;
	}
}
