// Stand-in for AdView of the legacy AdMob SDK (com.google.ads): a plain box that counts its loads, no network.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private int loads = 0;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		init(adSize);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(AdSize.BANNER);
	}

	private void init(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int)(adSize.width * density));
		setMinimumHeight((int)(adSize.height * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(40, 60, 110));
		setTextColor(Color.WHITE);
		setText("AD");
	}

	/** Each request shows the next (blank) ad: the box shows how many were loaded. */
	public void loadAd(AdRequest adRequest) {
		loads++;
		setText("AD " + loads);
	}

	public void destroy() {
		setText("");
	}
}
