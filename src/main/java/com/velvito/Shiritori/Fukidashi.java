/*
 * Shows a scrollable speech bubble with a text and a row or column of command buttons.
 * makeFukidashi fills the bubble and, for a positive lifetime, prepares a countdown handler. The
 * countdown starts only when the view is made VISIBLE. A button tap or the countdown running out
 * hides the view, which cancels the countdown, and then reports the chosen index to the
 * FukidashiFunction.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class Fukidashi extends ScrollView {
	private final Context context;
	private RefreshHandler mRedrawHandler = null;
	private final LinearLayout linearLayoutMain;
	public final LinearLayout linearLayoutCommands;
	private Button[] buttons;
	private final TextView text;
	final private FukidashiFunction fukidashiFunction;
	final private int FP = ViewGroup.LayoutParams.FILL_PARENT;
	final private int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final static String strOK = "OK";
	/**
	 * Index reported when the countdown runs out instead of a tap.
	 */
	private int defaultCommandIndex = 0;
	/**
	 * Countdown delay in milliseconds; zero or less means the bubble waits for a tap.
	 */
	private int lifetime = -1;
	/**
	 * Pixels kept around the text and buttons; this padding is also taken off twice when computing
	 * the scroll step.
	 */
	final private int builtinFukidashiPadding = 12;
	enum ORIENTATION {
		VERTICAL, HORIZONTAL
	};
	public Fukidashi(final Context context, FukidashiFunction fukidashiFunction) {
		super(context);
		this.context = context;
		this.setBackgroundResource(R.drawable.fukidashi7);
		this.linearLayoutMain = new LinearLayout(this.context);
		this.linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
		this.linearLayoutCommands = new LinearLayout(this.context);
		this.linearLayoutCommands.setPadding(10, 10, 10, 10);
		this.text = new TextView(this.context);
		this.text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the text scrolls down by 60% of the inner height, e.g. height 224 gives
				// (224 - 24) * 0.6 = 120 pixels.
				Fukidashi.this.scrollBy(0, (int)((Fukidashi.this.getHeight() - Fukidashi.this.builtinFukidashiPadding * 2) * 0.6));
			}
		});
		this.linearLayoutMain.addView(this.text, new FrameLayout.LayoutParams(FP, WC));
		this.linearLayoutMain.addView(this.linearLayoutCommands,new FrameLayout.LayoutParams(FP, WC));
		this.addView(this.linearLayoutMain, new FrameLayout.LayoutParams(FP,FP));
		this.fukidashiFunction = fukidashiFunction;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout passes with a top of 0 are skipped, so the children are placed only when the
		// view's top is non-zero.
		if (t != 0) {
			super.onLayout(changed, l, t, r, b);
		}
	}
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.GONE) {
			deleteCountdown();
		} else if (visibility == View.VISIBLE) {
			if (this.lifetime > 0) {
				// The hasMessages check keeps a repeated VISIBLE call from restarting a countdown
				// that is already running.
				if (this.mRedrawHandler != null && !this.mRedrawHandler.hasMessages(0)) 
					this.mRedrawHandler.sleep(this.lifetime);
			}
		}
	}
	public void makeFukidashi(String strMain, String[] strCommands,
			int lifetime, int defaultCommandIndex, ORIENTATION orientation) {
		this.text.setText(strMain);
		// With no commands, a single OK button is shown.
		if (strCommands == null)
			strCommands = new String[] { Fukidashi.strOK };
		// An index outside the command array falls back to 0, e.g. 3 with two commands.
		this.defaultCommandIndex = (defaultCommandIndex >= 0 && defaultCommandIndex < strCommands.length) ? defaultCommandIndex : 0;
		if (orientation == ORIENTATION.VERTICAL) {
			this.linearLayoutCommands.setOrientation(LinearLayout.VERTICAL);
		} else {
			this.linearLayoutCommands.setOrientation(LinearLayout.HORIZONTAL);
		}
		if (this.linearLayoutCommands.getChildCount() > 0) {
			this.linearLayoutCommands.removeAllViews();
		}
		this.buttons = new Button[strCommands.length];
		for (int i = 0; i < strCommands.length; i++) {
			this.buttons[i] = new Button(this.context);
			this.buttons[i].setText(strCommands[i]);
			// The view id doubles as the command index, so the i-th button reports i.
			this.buttons[i].setId(i);
			this.buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickButtonPrepare(v.getId());
				}
			});
			this.linearLayoutCommands.addView(this.buttons[i],
					new FrameLayout.LayoutParams(WC, WC));
		}
		this.lifetime = lifetime;
		if (lifetime > 0) {
			// A tick still pending from the previous box would close this one early.
			deleteCountdown();
			// The new handler only holds the delay; setVisibility(VISIBLE) sends its first
			// message.
			mRedrawHandler = new RefreshHandler();
		} else {
			deleteCountdown();
		}
	}
	private void deleteCountdown() {
		if (mRedrawHandler != null) {
			if (mRedrawHandler.hasMessages(0))
				mRedrawHandler.removeMessages(0);
			mRedrawHandler = null;
		}
	}
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Fukidashi.this.update();
		}
		public void sleep(long delayMillis) {
			// Clearing first keeps at most one expiry pending.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	public void setPadding(int widthOfChar, int direction) {
		// For an even direction the left side gets the built-in 12 and the right side gets the
		// rest of the character width; an odd direction swaps them. E.g. widthOfChar 40 with
		// direction 0 gives left 12 and right 28.
		int paddingOnTheCharSide = widthOfChar - this.builtinFukidashiPadding;
		this.text.setPadding((direction % 2 == 0) ? this.builtinFukidashiPadding : paddingOnTheCharSide, this.builtinFukidashiPadding,
				((direction % 2 != 0) ? this.builtinFukidashiPadding : paddingOnTheCharSide), this.builtinFukidashiPadding);
		this.linearLayoutCommands.setPadding(
				(direction % 2 == 0) ? this.builtinFukidashiPadding : paddingOnTheCharSide, this.builtinFukidashiPadding, 
				(direction % 2 != 0) ? this.builtinFukidashiPadding : paddingOnTheCharSide, this.builtinFukidashiPadding);
	}
	private void update() {
		onClickButtonPrepare(this.defaultCommandIndex);
	}
	private void onClickButtonPrepare(int iButton) {
		// Hiding first goes through setVisibility(GONE), which cancels any countdown before the
		// callback can show a new bubble.
		setVisibility(View.GONE);
		this.fukidashiFunction.onClickButtons(iButton);
	}
	public interface FukidashiFunction {
		public void onClickButtons(int iButton);
	}
}
