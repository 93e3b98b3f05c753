/*
 * Builds a horizontal row with one button per caption, in caption order. Each button gets layout
 * weight 17 with wrap-content width, so they share the row's spare width equally; the array stays
 * public so callers can attach listeners.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

public class ButtonsView extends LinearLayout {
	
	private final int FP = LinearLayout.LayoutParams.MATCH_PARENT;
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	public int buttonMax;
	public Button[] buttons;
	
	// strCaptionsで定義してある個数のボタンを等間隔に表示します
	public ButtonsView(Context context, String[] strCaptions) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(FP,WC,17.0f));

		buttonMax = strCaptions.length;
		buttons = new Button[buttonMax];
		for(int i = 0; i < buttonMax; i++){
			buttons[i] = new Button(context);		
			buttons[i].setText(strCaptions[i]);
			buttons[i].setLayoutParams(new LinearLayout.LayoutParams(WC,WC,17.0f));
			addView(buttons[i]);
		}
	}
	
}
