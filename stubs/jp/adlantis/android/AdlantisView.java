// Stand-in for AdlantisView of the AdLantis SDK: a plain box, no network.
package jp.adlantis.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdlantisView extends TextView {
	public AdlantisView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(30, 100, 60));
		setTextColor(Color.WHITE);
		setText("AD");
	}
}
