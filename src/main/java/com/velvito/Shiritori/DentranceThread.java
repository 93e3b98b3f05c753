/*
 * Asks a server, on a background thread, to enter a room, then posts the outcome to a Handler. The
 * reply is line-based: a status word, then on success an ip, a room JSON and a user JSON, which
 * fill room and user. The handler's message carries only strMsg, so the receiver must read the
 * public status and retry fields.
 */
package com.velvito.Shiritori;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DentranceThread extends Thread {

	public String strUrl = "";
	// -1: not read, 1: success, 2: error, 3: expired
	public int status = -1;
	public String ip = "";
	public String strMsg = "";
	public String strExtras = "";
	public int passcodeAttack = 0;
	public int retryCount = 0, retryCountMax = 5;
	public boolean isWaitingToCall = false;

	public Room room;
	public User user;

	private final Handler handler;

	public DentranceThread(Handler _handler, Room _room, String _strUrl,
			int _passcodeAttack) {
		handler = _handler;
		room = _room;
		strUrl = _strUrl;
		strMsg = "DENTRANCE";
		strExtras = "";
		passcodeAttack = _passcodeAttack;
		user = new User();
		status = -1;
	}

	public void run() {
		String strJSONroom = "", strJSONuser = "";
		Message msg = Message.obtain();
		msg.obj = strMsg;
		status = -1;

		BufferedReader reader = null;
		try {
			// Appended on each run, to the URL given at construction.
			strUrl += "&rd=" + room.rid + "&pc=" + String.valueOf(passcodeAttack);
			strUrl += "&cl=and" + strExtras;
			URL url = new URL(strUrl);
			reader = new BufferedReader(new InputStreamReader(url
					.openStream()));
			// An empty reply makes readLine return null, so compareTo throws and the catch turns
			// it into a failure; an unknown status word leaves status -1.
			String strStatus = reader.readLine();
			if (strStatus.compareTo("OK") == 0) {
				status = 1;
				ip = reader.readLine();
				strJSONroom = reader.readLine();
				strJSONuser = reader.readLine();
			} else if (strStatus.compareTo("NG") == 0) {
				status = 2;
			} else if (strStatus.compareTo("EXPIRED") == 0) {
				status = 3;
			}
			reader.close();
		} catch (Exception e) {
			status = -1;
			try { if (reader != null) reader.close(); } catch (Exception e2) { }
		}
		// Success needs status 1 and both JSON lines present and not the literal text null; for
		// example, an OK reply missing the user line ends as status 2.
		if (status != 1
				|| strJSONroom == null || strJSONroom.compareTo("null") == 0
				|| strJSONuser == null || strJSONuser.compareTo("null") == 0) {
			// Expired stays 3; every other failure is 2.
			status = (status == 3) ? 3 : 2;
			// The retry flag is raised for the first retryCountMax (5) failures and is never
			// cleared on this path.
			if (retryCount++ < retryCountMax)
				isWaitingToCall = true;
			handler.sendMessage(msg);
		} else {
			// The retry state is reset before parsing, so a parse failure below reports status 2
			// without requesting a retry.
			retryCount = 0;
			isWaitingToCall = false;
			try {
				if (!room.readData(new JSONObject(strJSONroom))) {
					status = 2;
				}
			} catch (JSONException e) {
				status = 2;
				e.printStackTrace();
			}
			if (!user.readData(strJSONuser)) {
				status = 2;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Copies each element as text; an element that cannot be read becomes an empty string.
	 */
	public String[] getJSONArrayStrings(JSONArray ja) {
		String[] rets = new String[ja.length()];
		for (int i = 0; i < ja.length(); i++) {
			try {
				rets[i] = ja.getString(i);
			} catch (JSONException e) {
				rets[i] = "";
			}
		}
		return rets;
	}

}
