/*
 * Runs a word check in the background behind an indeterminate progress dialog. check shows the
 * dialog and hands a copy of inputWords, the command and strUrl to a new WcheckerThread. That
 * thread posts this object back through a Handler created on the constructing thread. run then
 * dismisses the dialog and, only when the thread reports status 1, puts the first returned word
 * into et, so inputWords and et must be set before check.
 */
package com.velvito.Shiritori;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.EditText;

// Dialogで単語チェックを表示する
public class Wchecker implements Runnable {
	private final Handler handler = new Handler();
	private ProgressDialog dialog;

	private Context context;

	public int status;
	public EditText et;
	public String[] inputWords;
	public String[] outputWords;
	public String strUrl;
	public Shiritori shiritori;
	public WcheckerThread wcheckerThread;

	public Wchecker(Context _context) {
		context = _context;
		status = -1;
	}

	public void check(String command) {
		dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(context.getText(R.string.strNowLoading));
		dialog.show();

		wcheckerThread = new WcheckerThread(handler, this);

		wcheckerThread.inputWords = inputWords.clone();
		wcheckerThread.command = command;
		wcheckerThread.strUrl = strUrl;
		wcheckerThread.start();
	}

	@Override
	public void run() {
		if (wcheckerThread.status != 1) {
			dialog.dismiss();
		} else {
			outputWords = wcheckerThread.outputWords.clone();
			dialog.dismiss();

			et.setText(outputWords[0]);
		}
	}
}
