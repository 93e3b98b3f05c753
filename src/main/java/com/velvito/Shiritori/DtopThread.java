/*
 * Fetches one plain-text reply in the background and hands it to the thread of the given Handler.
 * run() builds the URL, reads four lines into the public fields, sets status to 0 on success or -1
 * on any exception, and posts the listener either way. Dtop.run then reads and clears those
 * fields.
 */
package com.velvito.Shiritori;

import android.net.Uri;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

class DtopThread extends Thread {
	private final Handler handler;
	private final Runnable listener;
	public String strUrl = "";
	public int status = -1;
	public String strStatus = "";
	public String strMsgsJSON = "";
	public String strUserJSON = "";
	public String strNewName = "";
	public String strTutorialJSON = "";
	public boolean isRenameMode = false;
	public DtopThread(final Handler _handler, final Runnable _listener) {
		this.handler = _handler;
		this.listener = _listener;
	}
	@Override
	public void run() {
		this.status = -1;
		try {
			URL url;
			// A non-empty new name makes the request a rename, and "&nn=" plus the encoded name is
			// added to strUrl itself.
			this.isRenameMode = (this.strNewName.compareTo("") != 0);
			if (this.isRenameMode) {
				this.strUrl += "&nn=" + Uri.encode(this.strNewName);
			}
			url = new URL(this.strUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					url.openStream()));
			// A reply with fewer than four lines leaves the missing fields null.
			this.strStatus = reader.readLine();
			this.strMsgsJSON = reader.readLine();
			this.strUserJSON = reader.readLine();
			this.strTutorialJSON = reader.readLine();
			reader.close();
			this.status = 0;
		} catch (Exception e) {
			this.status = -1;
		}
		this.handler.post(this.listener);
	}
}
