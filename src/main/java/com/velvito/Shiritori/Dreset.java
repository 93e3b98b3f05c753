/*
 * Starts a DresetThread at construction. When that thread's callback runs on this object's
 * Handler, run() copies its status and sends "DRESET" to the parent Handler.
 */
package com.velvito.Shiritori;

import android.os.Handler;
import android.os.Message;

public class Dreset implements Runnable
{
	private final Handler handler = new Handler();
	public DresetThread dresetThread;
	public int status = -1;

	private Handler handlerParent;
	
	public Dreset (Handler _handler, String _strUrl){
		handlerParent=_handler;
		dresetThread = new DresetThread(handler, this);
		dresetThread.strUrl = _strUrl;
		dresetThread.start();
	}
	
	public void run() {
		status = dresetThread.status;
		Message msg = Message.obtain();
		msg.obj = new String("DRESET");
		handlerParent.sendMessage(msg);
	}
};
