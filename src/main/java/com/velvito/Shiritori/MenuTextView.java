/*
 * A text view whose shadow and text color follow its touch and enabled state. Each state picks one
 * index into the five parallel arrays given to the constructor: 0 idle, 1 while pressed, 2 after a
 * click and 3 while disabled.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class MenuTextView extends TextView {
	private float[] shadowRadiuses;
	private float[] shadowDxs;
	private float[] shadowDys;
	private int[] shadowColors;
	private int[] textColors;
	
	public MenuTextView(Context context,
						float[] shadowRadiuses,
						float[] shadowDxs,
						float[] shadowDys,
						int[] shadowColors,
						int[] textColors) {
		super(context);
		
		// The arrays are kept as given, not copied, and each needs at least four entries because
		// setEnabled(false) reads index 3.
		this.shadowRadiuses = shadowRadiuses;
		this.shadowDxs = shadowDxs;
		this.shadowDys = shadowDys;
		this.shadowColors = shadowColors;
		this.textColors = textColors;
		
		setLightAndShadow(0);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setLightAndShadow(2);
			}
		});
		
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				//画面タッチ
				case MotionEvent.ACTION_DOWN:
					setLightAndShadow(1);
					break;
				//画面タッチ終わり
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setLightAndShadow(0);
					break;
				default:
				}
				// Returning false leaves the touch to the view's own handling, which still fires
				// the click listener. So after a tap, the up event's index 0 is followed by the
				// click's index 2.
				return false;
			}
		});
	}
	
	private void setLightAndShadow(int stateIndex) {
		setShadowLayer(this.shadowRadiuses[stateIndex],
					   this.shadowDxs[stateIndex],
					   this.shadowDys[stateIndex],
					   this.shadowColors[stateIndex]);
		setTextColor(this.textColors[stateIndex]);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setLightAndShadow(enabled ? 0 : 3);
	}
}
