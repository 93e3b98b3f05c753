/*
 * Fetches one status reply on a background thread and posts the listener through the Handler
 * whether or not the request succeeds. Callers set strUrl, ss, version and rid before start().
 * run() maps the first reply line to status and keeps the second line as strJSON only when the
 * first line is OK.
 */
package com.velvito.Shiritori;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DorzThread extends Thread {
	public String strUrl;
	public String ss;
	public String version;
	public int    rid;
	
	/**
	 * Codes: -1 unrecognised line, 0 running or failed (including an empty reply, whose null line
	 * throws at compareTo), 1 OK, 2 NG, 3 EXPIRE, 4 NORZ, 5 CLOSED.
	 */
	public int status;
	public String strJSON;
	public String strStatus;
	
	private final Handler handler;
	private final Runnable listener;
	
	public DorzThread(Handler _handler, Runnable _listener){
		strUrl = "";
		ss = "";
		status = -1;
		strStatus = "";
		
		handler = _handler;
		listener = _listener;
	}

	public void run(){
		status = 0;
		BufferedReader br = null;
		try {
			URL url;
			url = new URL(strUrl + "?ss=" + ss + "&ver=" + version + "&rid=" + String.valueOf(rid));
			br = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"), 1024);
			strStatus = br.readLine();
			if (strStatus.compareTo("NG")==0) {
				status = 2;
			} else if (strStatus.compareTo("EXPIRE")==0){
				status = 3;
			} else if (strStatus.compareTo("NORZ")==0){
				status = 4;
			} else if (strStatus.compareTo("CLOSED")==0){
				status = 5;
			} else if (strStatus.compareTo("OK")==0) {
				status = 1;
				strJSON = br.readLine();
			} else {
				status = -1;
			}
			br.close();
		} catch (Exception e){
			status = 0;
			try { if (br != null) br.close(); } catch (Exception e2) { }
		} finally {
			handler.post(listener);
		}
	}
}
