/*
 * Requests a URL on a background thread and keeps the first four reply lines as status, room JSON,
 * authorized domains and ip, then posts the listener. status is 0 once all reads finish and -1 on
 * any failure. Lines missing from a short reply are left null, and the listener interprets the
 * status line.
 */
package com.velvito.Shiritori;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DsingleThread extends Thread {
	public String strUrl = "";			// to send
	public int status = -1;
	public String strStatus = "";		// to receive
	public String strRoomJSON = "";		// to receive
	public String strAuthorizedDomains = "";
	public String ip="";
	private final Handler handler;
	private final Runnable listener;

	public DsingleThread(Handler _handler, Runnable _listener){
		status = -1;
		handler = _handler;
		listener = _listener;
	}
	
	// ■Thread
	public void run(){
		status = -1;
		BufferedReader br = null;
		try {
			URL url;
			url = new URL(strUrl);

			br = new BufferedReader(new InputStreamReader(url.openStream()));
			strStatus = br.readLine();
			strRoomJSON = br.readLine();
			strAuthorizedDomains = br.readLine();
			ip = br.readLine();
			br.close();
			status = 0;
		}
		catch (Exception e) {
			status = -1;
			try { if (br != null) br.close(); } catch (Exception e2) { }
		}
		
		handler.post(listener);
	}

}
