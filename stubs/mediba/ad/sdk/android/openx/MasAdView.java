// Stand-in for MasAdView of the mediba ad SDK: a plain box that shows an ad while started, no network.
package mediba.ad.sdk.android.openx;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class MasAdView extends TextView {
	private String sid;
	private int loads = 0;

	public MasAdView(Context context) {
		super(context);
		setMinimumHeight((int)(50 * getResources().getDisplayMetrics().density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(150, 80, 20));
		setTextColor(Color.WHITE);
		setText("AD");
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/** Each start shows the next (blank) ad; without a sid there is nothing to ask for. */
	public void start() {
		if (sid == null) return;
		loads++;
		setText("AD " + loads);
	}

	public void stop() {
		setText("AD");
	}

	public void destroy() {
		sid = null;
	}
}
