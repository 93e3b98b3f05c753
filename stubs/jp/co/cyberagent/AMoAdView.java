// Stand-in for AMoAdView of the AMoAd SDK: a plain box that counts its requests, no network.
package jp.co.cyberagent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AMoAdView extends TextView {
	private String sid;
	private int loads = 0;

	public AMoAdView(Context context) {
		super(context);
		setMinimumHeight((int)(50 * getResources().getDisplayMetrics().density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(100, 40, 110));
		setTextColor(Color.WHITE);
		setText("AD");
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/** Shows the next (blank) ad; without a sid there is nothing to ask for. */
	public void requestFreshAd() {
		if (sid == null) return;
		loads++;
		setText("AD " + loads);
	}
}
