/*
 * Delay timer: each sleep call drops any pending message 0 and schedules a new one, which calls
 * callback.onUpdate.
 */
package com.velvito.Shiritori;

import android.os.Handler;
import android.os.Message;

public class RefreshHandler extends Handler {
	public interface CallbackFunction {
		void onUpdate();
	}

	public CallbackFunction callback = null;

	@Override
	public void handleMessage(Message msg) {
		// Callback must be set before the delay runs out; a null callback throws here.
		callback.onUpdate();
	}

	public void sleep(long delayMillis) {
		this.removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delayMillis);
	}
}
