package com.velvito.Shiritori;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Runnable that DtopThread posts back through the Handler created here, so run() executes on the
 * thread that built this object and can safely update the parsed data and the parent.
 */
public class Dtop implements Runnable {
	public int status = -1;					// 1 OK
											// 2 NG
											// 3 EXPIRED
	public String strStatus = "";
	public Top top;
	public ShiMessage shiMessage;
	public User user;
	public Tutorials tutorials;
	public String strUrl;
	private DtopThread dtopThread;
	public DtopThread droomsThread;
	private final Context context;
	private final Handler handler = new Handler();
	private final Handler handlerParent;
	private int pending = 0;				// workers started and not yet handled
	public Dtop(final Context context, final Handler handlerParent) {
		super();	
		this.context = context;
		this.handlerParent = handlerParent;
		shiMessage = new ShiMessage();
		user = new User();
		tutorials = new Tutorials();
	}
	@Override
	public void run() {
		// While a newer worker is still out, an earlier one's post is passed over; the last post
		// handles the latest worker's reply.
		if (--this.pending > 0) {
			return;
		}
		this.status = this.dtopThread.status;
		this.strStatus = this.dtopThread.strStatus;
		this.dtopThread.strStatus = null;
		// A failed request (-1) or a reply without a status line counts as NG. Another status line
		// than NG, EXPIRED or OK leaves status at the worker's 0.
		if (this.status == -1 || this.strStatus == null || this.strStatus.compareTo("NG") == 0) {
			this.status = 2;
			this.tutorials = null;
		} else if (this.strStatus.compareTo("EXPIRED") == 0) {
			this.status = 3;
			this.shiMessage.readData(this.context, this.dtopThread.strMsgsJSON);
			this.tutorials = null;
		} else if (this.strStatus.compareTo("OK") == 0) {
			this.status = 1;
			this.shiMessage.readData(this.context, this.dtopThread.strMsgsJSON);
			if (this.tutorials == null) {
				this.tutorials = new Tutorials();
			}
			this.tutorials.readData(this.dtopThread.strTutorialJSON);
			this.user.readData(this.dtopThread.strUserJSON);
		}
		// The worker's strings are cleared only after they have been parsed above.
		this.dtopThread.strMsgsJSON = null;
		this.dtopThread.strUserJSON = null;
		this.dtopThread.strTutorialJSON = null;
		Message msg = Message.obtain();
		// The parent tells rename from reload by this string. The message is sent for every
		// outcome, including failure.
		msg.obj = new String(this.dtopThread.isRenameMode   ? "DTOP_RENAME" : "DTOP_RELOAD");
		this.handlerParent.sendMessage(msg);
	}
	public void refresh() {
		// An empty name means a plain reload with no rename parameter.
		refresh("");
	}
	/**
	 * Each call starts a new thread. run() reads the latest dtopThread once every started thread
	 * has posted.
	 */
	public void refresh(final String strNewName) {
		this.pending++;
		this.dtopThread = new DtopThread(this.handler, this);
		this.dtopThread.strUrl = this.strUrl;
		this.dtopThread.strNewName = strNewName;
		this.dtopThread.start();
	}
}
