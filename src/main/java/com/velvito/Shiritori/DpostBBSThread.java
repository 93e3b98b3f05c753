/*
 * Sends a board post, or reads a page of a board, on a background thread, retrying up to
 * retryCountMax attempts, then sends the Handler a Message whose obj is "DPOSTBBS". The
 * constructor copies the query parameters and seeds a BBS object that run() fills from the reply
 * lines. The receiver reads the result from bbs. A non-empty post text marks the call as a post
 * and forces page 0.
 */
package com.velvito.Shiritori;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

public class DpostBBSThread extends Thread {
	private String strUrl;
	private String ss = "";
	private String strPost = "";
	private String lang = "";
	public int rid;
	private final int tn;
	public int bid;
	public int fid;
	public int gid;
	private int writeFilter = 3;
	public boolean isCalledForPost;

	public BBS bbs;
	private String ip = "";
	private String strVersionCode = "";
	
	public boolean isCalledByRobot=false;
	public int retryCount=0;
	public int retryCountMax=5;
	public boolean isWaitingToCall=false;
	
	private final Handler handler;
	
	public DpostBBSThread (Handler _handler, String _strUrl, String _strVersionCode, 
			String _ss, String _lang, int _rid, String _strPost, int _writeFilter, 
			int _rowmax, boolean _isGroupBBS, int readFilter, int _tn, int _bid, int _fid, int _gid, int _pg){
		handler = _handler;
		
		rid	= _rid; 
		ss	= _ss;
		strPost	= _strPost;
		lang = _lang;
		writeFilter	= _writeFilter;
		strUrl = _strUrl;
		strVersionCode = _strVersionCode;
		// tn is kept only as 0 or 1; any other value is sent as -1.
		if (_tn==0 || _tn==1){
			tn = _tn;
		} else {
			tn = -1;
		}
		bid = _bid;
		fid = _fid;
		gid = _gid;
		isCalledForPost = (strPost.length()!=0);
		int pg=(isCalledForPost) ? 0 : _pg;
		
		bbs = new BBS();
		bbs.status = -1;
		// The BBS id is seeded from rid, not from _bid.
		bbs.bid = rid;
		bbs.readFilter = readFilter;
		bbs.isGroup = _isGroupBBS;
		bbs.lid = -1;
		bbs.page = pg;
		bbs.rowMaxReuired = _rowmax;
		bbs.roomtype = 0;
		bbs.roomeflt = 3;
	}
	
	public void run(){
		retryCount=0;
		// Because of the post-increment, retryCountMax 5 allows exactly five attempts. The loop
		// leaves early once a reply sets a status other than -1.
		while (retryCount++ < retryCountMax){
			this.bbs.status = -1;
			BufferedReader br = null;
			try {
				String strUrlQuery = strUrl + "?ss=" + ss;
				strUrlQuery += "&ver=" + strVersionCode;
				strUrlQuery += "&lg=" + lang;
				strUrlQuery += "&rd=" +String.valueOf(rid);
				strUrlQuery += "&def=" + URLEncoder.encode(strPost);
				strUrlQuery += "&wft=" + String.valueOf(writeFilter);
				strUrlQuery += "&rft=" + String.valueOf(bbs.readFilter);
				strUrlQuery += "&rn=" + String.valueOf(bbs.rowMaxReuired);
				strUrlQuery += "&tn=" + String.valueOf(tn);
				strUrlQuery += "&bd=" + String.valueOf(bid);
				strUrlQuery += "&fd=" + String.valueOf(fid);
				strUrlQuery += "&gd=" + String.valueOf(gid);
				strUrlQuery += "&pg=" + String.valueOf(bbs.page);

				strUrlQuery += "&cl=and";
				URL url;
				url = new URL(strUrlQuery);
				br = new BufferedReader(new InputStreamReader(url.openStream()));
				String strStatus = br.readLine();
				// OK reply layout, one item per line: status, ip, room name, board JSON or the
				// text null, then lid, roomtype and roomeflt as integers.
				if (strStatus.compareTo("OK")==0) {
					bbs.status = 1;
					ip = br.readLine();
		
					// room name
					bbs.roomname = br.readLine();
					
					// bbs data
					String strJSON_BBS = br.readLine();
					// If the stream ended here, the integer reads below get null and throw. The
					// catch then resets status to -1, so the request is retried.
					if (strJSON_BBS == null){
						bbs.status = 2;
					} else {
						if (strJSON_BBS.compareTo("null")==0){
							bbs.status = 2;
						} else {
							bbs.readData(strJSON_BBS);
						}
					}
					// Other data
					bbs.lid = Integer.valueOf( br.readLine() );
					bbs.roomtype = Integer.valueOf( br.readLine() );
					bbs.roomeflt = Integer.valueOf( br.readLine() );
				} else if (strStatus.compareTo("NG")==0) {
					bbs.status = 2;
				} else if (strStatus.compareTo("EXPIRED")==0){
					bbs.status = 3;
					ip = br.readLine();
					bbs.roomname = br.readLine();
				} else if (strStatus.compareTo("LONG")==0){
					bbs.status = 4;
					ip = br.readLine();
					bbs.roomname = br.readLine();
				} else if (strStatus.compareTo("NOPOST")==0){
					// NOPOST carries ip and room name, two ignored lines, then roomtype and
					// roomeflt.
					bbs.status =5;
					ip = br.readLine();
					bbs.roomname = br.readLine();
					// two lines skipped
					br.readLine();
					br.readLine();
					bbs.roomtype = Integer.valueOf( br.readLine() );
					bbs.roomeflt = Integer.valueOf( br.readLine() );
				}
				br.close();
			} catch (Exception e) {
				bbs.status = -1;
				try { if (br != null) br.close(); } catch (Exception e2) { }
			}
			
			// Status is still -1 both after an exception and after an unrecognised first line, and
			// either case makes another attempt.
			if (bbs.status != -1) {
				break;
			}
		}
		// Send message to handler.
		Message msg = Message.obtain();
		// The message is sent both after a success and after the attempts run out; the receiver
		// tells them apart by bbs.status.
		msg.obj = new String("DPOSTBBS");
		handler.sendMessage(msg);
	}

}
