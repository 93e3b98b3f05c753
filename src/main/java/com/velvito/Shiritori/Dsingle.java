package com.velvito.Shiritori;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * refresh starts the worker. run is posted back on this object's handler thread, maps the reply to
 * status and sends "DSINGLE" to the parent.
 */
public class Dsingle implements Runnable {

	private final Handler handler = new Handler();
	private DsingleThread dsingleThread;
	public int status = -1;
	public String strStatus = "";	// to receive
	public String strUrl;			// to send
	public int chapterOfTutorials = 0;
	public String strAuthorizedDomains = "";
	public Room room;
	public String ip = "";
	private final Handler handlerParent;
	private int pending = 0;		// workers started and not yet handled
	
	public Dsingle (Handler _handler){
		handlerParent=_handler;
		room=new Room();
	}

	@Override
	public void run() {
		// While a newer worker is still out, an earlier one's post is passed over; the last post
		// handles the latest worker's reply.
		if (--pending > 0) {
			return;
		}
		status=dsingleThread.status;
		strStatus=dsingleThread.strStatus;
		dsingleThread.strStatus=null;
		
		// If the worker failed before reading a line, strStatus is still "" and matches nothing,
		// so status keeps the worker's -1. A reply without a status line is that failure too.
		if (strStatus == null) {
			status=-1;
		} else if (strStatus.compareTo("NG")==0){
			status=2;
		} else if (strStatus.compareTo("EXPIRE")==0){
			status=3;
		} else if (strStatus.compareTo("OK")==0){
			status=1;
			strAuthorizedDomains=dsingleThread.strAuthorizedDomains;
			ip = dsingleThread.ip;
			try {
				JSONObject jo = new JSONObject(dsingleThread.strRoomJSON);
				room.readData(jo);
			} catch (JSONException e) {
				status=2;
			}
		} else if (strStatus.compareTo("NOROOMS")==0){
			status=4;
		}
		dsingleThread.strRoomJSON=null;
		
		Message msg = Message.obtain();
		msg.obj = new String("DSINGLE");
		handlerParent.sendMessage(msg);
	}

	public void refresh(){
		pending++;
		dsingleThread = new DsingleThread(handler, this);
		// strUrl must already contain a query, since ct is appended with "&".
		dsingleThread.strUrl = strUrl + "&ct=" + String.valueOf(chapterOfTutorials);
		dsingleThread.start();
	}
	
}
