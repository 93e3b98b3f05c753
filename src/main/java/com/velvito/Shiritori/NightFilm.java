package com.velvito.Shiritori;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * A translucent dark film laid over a whole screen (added as its last view). It takes no
 * touches, so everything under it still works.
 */
public class NightFilm extends View {
	private static final int COLOR_FILM = 0x30000000;

	public NightFilm(Activity activity) {
		super(activity);
		setBackgroundColor(COLOR_FILM);
		setClickable(false);
		setFocusable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
