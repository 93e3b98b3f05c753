/*
 * Fetches checked words over HTTP on its own thread, then posts the listener to the given handler
 * whether the fetch succeeded or failed. The reply must start with "OK", followed by a count and
 * then that many words. A reply without "OK", a count of 0, or any exception leaves outputWords
 * holding just the first input word. status ends as 1 after "OK", 0 after an exception, and -1
 * otherwise.
 */
package com.velvito.Shiritori;

import android.net.Uri;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

// 単語チェッカーのスレッド
class WcheckerThread extends Thread {
	private Handler handler;
	private final Runnable listener;

	public int status;							// -1: inactive / 0: error / 1: finished
	public String[] inputWords;
	public String[] outputWords;
	public String command;
	public String strUrl = "";

	public WcheckerThread(Handler _handler, Runnable _listener) {
		super();

		status = -1;
		handler = _handler;
		listener = _listener;
	}

	@Override
	public void run() {
		URL url;
		String line;
		BufferedReader reader = null;
		int cnt;
		int cntMax;
		String strWords = "";

		status = -1;

		try {
			for (int i=0; i<inputWords.length; i++) {
				strWords = strWords + (i == 0 ? "" : ";") + inputWords[i].replaceAll(" ", "");
			}
			// Input words {"a b", "c"} are sent as the encoded text "ab;c".
			strUrl = strUrl + "&com=" + command + "&words=" + Uri.encode(strWords);
			url = new URL(strUrl);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			line = reader.readLine();		// "OK"
			if (line.compareTo("OK") == 0) {
				status = 1;

				line = reader.readLine();		// length
				cntMax = Integer.valueOf(line);
				if (cntMax == 0) {
					outputWords = new String[1];
					outputWords[0] = inputWords[0];
				} else {
					outputWords = new String[cntMax];
					for (cnt=0; cnt<cntMax; cnt++) {
						outputWords[cnt] = reader.readLine();
					}
				}
			} else {
				outputWords = new String[1];
				outputWords[0] = inputWords[0];
			}
			reader.close();
		} catch (Exception e) {
			outputWords = new String[1];
			outputWords[0] = inputWords[0];

			status = 0;
			try { if (reader != null) reader.close(); } catch (Exception e2) { }
		}

		handler.post(listener);
    }
}
