/*
 * Drives Orz refreshes. refresh copies the connection settings into a new DorzThread, handing it a
 * Handler and this object. run reads that thread's status, fills orz from its JSON on success and
 * picks a DorzFunction callback. isCalling is set by refresh and cleared before any callback
 * except OnDorzErrorBeforeRetry.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class Dorz implements Runnable {
	public DorzThread dorzThread;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread constructing Dorz,
	 * which must have one.
	 */
	private final Handler handler = new Handler();
	
	private final Context c;
	private final DorzFunction dorzFunction;
	
	public Orz orz;
	public String strUrl;
	public String ss;
	public String version;
	public int retryCount = 0;
	private int retryCountMax = 3;
	
	public int status;
	public boolean isCalling = false;
	
	public Dorz(Context c, DorzFunction dorzFunction) {
		this.c = c;
		this.status = -1;
		this.orz = new Orz();
		this.dorzFunction = dorzFunction;
	}
	
	/**
	 * Each call starts a new thread and replaces dorzThread; run reads results from whichever
	 * thread dorzThread refers to at that moment.
	 */
	public void refresh(int rid) {
		isCalling = true;
		dorzThread = new DorzThread(handler, this);
		dorzThread.strUrl = this.strUrl;
		dorzThread.ss = this.ss;
		dorzThread.version = this.version;
		dorzThread.rid = rid;
		dorzThread.start();
	}
	
	@Override
	public void run() {
		JSONObject jo;
		status = dorzThread.status;
		
		switch(status) {
			case( 1): try {							// SUCCESS
						// A parse failure reports OnDorzError and returns before retryCount is
						// reset.
						jo = new JSONObject(dorzThread.strJSON);
						orz.readData(jo);
						isCalling = false;
						dorzFunction.OnDorzReturn();
					} catch (JSONException e) {
						e.printStackTrace();
						isCalling = false;
						dorzFunction.OnDorzError();
						return;
					}
				break;
			case( 2): // error
				isCalling = false;
				dorzFunction.OnDorzError();
				break;
			case( 3): // expired
				isCalling = false;
				dorzFunction.OnDorzExpired();
				break;
			case( 4): // NoOrz
				isCalling = false;
				dorzFunction.OnDorzNoOrz();
				break;
			case( 5): // closed
				isCalling = false;
				dorzFunction.OnDorzClosed();
				break;
			
			// 0 (the request threw) and -1 (no known status line) are a failed request, recorded
			// as 2. With retryCountMax 3, the first three failures call OnDorzErrorBeforeRetry
			// with isCalling still true; the fourth reports an error.
			case( 0):
			case(-1): status = 2;
				if (retryCount++ < retryCountMax) {
					dorzFunction.OnDorzErrorBeforeRetry();
					return;
				} else {
					isCalling = false;
					dorzFunction.OnDorzError();	// error to notice
					return;
				}
		}
		// Reached after a handled status from 1 to 5 or an unlisted status, which calls no
		// callback; the counter restarts so later failures get fresh retries.
		retryCount = 0;
	}
	
	
	
	public interface DorzFunction {					// Callback
		void OnDorzReturn();
		void OnDorzExpired();
		void OnDorzNoOrz();
		void OnDorzClosed();
		void OnDorzError();
		void OnDorzErrorBeforeRetry();
	}
}
