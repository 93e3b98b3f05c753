/*
 * Shows the end credits screen: a scroll view moves a few pixels on every 25 ms tick, images fade
 * in and out on two image views at set times, and background music starts after a delay. update,
 * RefreshHandler.sleep and handleMessage form one loop. Each update queues the next tick, from
 * onCreate until onDestroy drops the pending message. The counter loopCount, scaled by speed,
 * drives both the image timetable and the timing of the scroll. Back is swallowed. The OK button
 * records in the default shared preferences that the credits were finished, then closes the
 * screen.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Credit extends Activity {

	/**
	 * Drives the tick loop; null until onCreate, which is why onDestroy checks it.
	 */
	private RefreshHandler mRedrawHandler = null;
	/**
	 * Tick length in ms; also the base step of loopCount and a factor in the scroll step.
	 */
	private final int loopSleep = 25;
	/**
	 * Timeline in speed-scaled milliseconds: each tick adds loopSleep*speed, which is 25 at normal
	 * speed and 500 at high speed, and update compares loopCount/1000 with the second-based tables
	 * below.
	 */
	private int loopCount = 0;

	private String strUsername = "";

	private float speed = 1.0f;
	private boolean isFirstPlay = true;
	private final int firstDellay = 3000;
	private Resources res;
	private BGM bgm;
	private ScrollView sv;
	/**
	 * Pixels scrolled per tick; stays 0 until the layout pass supplies svHeight, so the first
	 * ticks do not move the view.
	 */
	private int dy = 0;
	private int svHeight = 0;
	/**
	 * An entry fires once loopCount/1000 exceeds it, so with integer division the value 8 first
	 * triggers at loopCount 9000, about 9 s at normal speed.
	 */
	private final int[] cStart = { 8, 38, 68, 98, 23, 53, 83 }; // 出現時間
	private final int[] cFinish = { 18, 48, 78, 1080, 33, 63, 93 }; // 消去時間
	/**
	 * Entries with the same index in cStart, cFinish, loc and dbi describe one image; indices 0 to
	 * 3 draw on ivs[0] and 4 to 6 on ivs[1].
	 */
	private final int[] loc = { 0, 0, 0, 0, 1, 1, 1 }; // 動かすview
	private final int[] dbi = { R.drawable.bi2, R.drawable.bi4, R.drawable.bi6, R.drawable.bi7, 
			R.drawable.bi1, R.drawable.bi3, R.drawable.bi5 };
	/**
	 * Per-entry latches, so each fade-in and fade-out starts at most once even though update
	 * checks every entry on every tick.
	 */
	private final boolean[] isStarted = new boolean[7];
	private final boolean[] isFinished = new boolean[7];
	private ImageView[] ivs;
	private AlphaAnimation[] animationAppear, animationDisappear;
	private AlphaAnimation animationAppearMax;
	private boolean isStartedMax = false;
	/**
	 * After loopCount passes 111000 (about 111 s at normal speed), view 0 is lifted from partial
	 * to full opacity once.
	 */
	private final int cStartMax = 110;

	private TextView tvu;

	private Button cmdOK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.credit);

		mRedrawHandler = new RefreshHandler();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			strUsername = extras.getString("name");
		}

		// initVars must come first because the OK listener uses sharedPreferences, and update
		// needs res together with the views and animations set here.
		initVars();
		initViews();

		// Starts the tick loop; this first call scrolls by 0 because svHeight is not measured yet.
		update();
	}

	@Override
	public void onResume() {
		resumeProcedure();
		super.onResume();
	}

	/**
	 * The first resume waits firstDellay ms and then starts at full volume; later resumes fade the
	 * music back in after the fade-out done in onStop.
	 */
	public void resumeProcedure() {
		if (isFirstPlay) {
			sv.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (bgm != null) {
						bgm.setVolumeImmediate(bgm.MEDIA_PLAYER_MAX_VOLUME);
						bgm.start();
					}
					isFirstPlay = false;
				}
			}, firstDellay);
		} else {
			if (bgm != null) {
				bgm.startByFading();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		stopUpdating();
	}

	/**
	 * Only fades the music to silence; the tick loop keeps running until onDestroy.
	 */
	private void stopUpdating() {
		if (bgm != null) {
			bgm.setVolumeByFading(0);
		}
	}

	public SharedPreferences sharedPreferences;

	private void initVars() {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		res = getResources();

		bgm = new BGM(this, R.raw.mfdqvillage, true);
		bgm.setLooping(false);
	}

	private void initViews() {
		ivs = new ImageView[2];
		ivs[0] = (ImageView) findViewById(R.id.creditImage0);
		ivs[1] = (ImageView) findViewById(R.id.creditImage1);

		// Partial opacity at which the timetable images rest; each view gets its own fade
		// animations, and fillAfter keeps the final alpha after each one ends.
		float ic = 0.4f;
		animationAppearMax = new AlphaAnimation(ic, 1);
		animationAppearMax.setDuration(1500);
		animationAppearMax.setFillAfter(true);

		animationAppear = new AlphaAnimation[2];
		animationAppear[0] = new AlphaAnimation(0, ic);
		animationAppear[0].setDuration(1500);
		animationAppear[0].setFillAfter(true);

		animationAppear[1] = new AlphaAnimation(0, ic);
		animationAppear[1].setDuration(1500);
		animationAppear[1].setFillAfter(true);

		animationDisappear = new AlphaAnimation[2];
		animationDisappear[0] = new AlphaAnimation(ic, 0);
		animationDisappear[0].setDuration(1500);
		animationDisappear[0].setFillAfter(true);

		animationDisappear[1] = new AlphaAnimation(ic, 0);
		animationDisappear[1].setDuration(1500);
		animationDisappear[1].setFillAfter(true);

		// The user view is filled only for a non-blank name; otherwise the layout's text stays.
		if (strUsername.trim().length() > 0) {
			tvu = (TextView) findViewById(R.id.creditUser);
			tvu.setText(strUsername);
		}

		sv = (ScrollView) findViewById(R.id.CreditScroll);

		// The height is known only after layout, so it is read in a posted runnable and the scroll
		// step is recomputed there.
		sv.post(new Runnable() {
			@Override
			public void run() {
				svHeight = sv.getHeight();
				changeSpeed();
			}
		});

		cmdOK = (Button) findViewById(R.id.cmdCreditOK);
		cmdOK.setText(getResources().getString(R.string.creditBack));

		cmdOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before the screen finishes.
				sharedPreferences.edit().putBoolean("creditfinished", true)
						.commit();
				stopUpdating();
				finish();
			}
		});

	}

	/**
	 * Scrolls speed*svHeight*loopSleep/10000 px per tick, one view height per 400 ticks (10 s) at
	 * speed 1. For example, a height of 800 gives 2 px at speed 1 and 40 px at speed 20; the cast
	 * truncates, so a height of 380 gives 0.
	 */
	private void changeSpeed() {
		dy = (int) (speed * svHeight * loopSleep / 10000.0f);
	}

	private void update() {
		for (int i = 0; i < dbi.length; i++) {
			if (!isStarted[i] && cStart[i] < loopCount / 1000) {
				isStarted[i] = true;
				ivs[loc[i]].startAnimation(animationAppear[loc[i]]);
				ivs[loc[i]].setImageDrawable(res.getDrawable(dbi[i]));
			}
			if (!isFinished[i] && cFinish[i] < loopCount / 1000) {
				isFinished[i] = true;
				ivs[loc[i]].startAnimation(animationDisappear[loc[i]]);
				ivs[loc[i]].setImageDrawable(res.getDrawable(dbi[i]));
			}
		}
		if (!isStartedMax && cStartMax < loopCount / 1000) {
			isStartedMax = true;
			ivs[0].startAnimation(animationAppearMax);
		}

		sv.scrollBy(0, dy);

		// Queues the next tick before loopCount advances; the new value is first seen on the next
		// call.
		mRedrawHandler.sleep(loopSleep);
		loopCount += (int) (loopSleep * speed);
	}

	@Override
	protected void onDestroy() {
		// Without this, the queued tick would keep calling update after the screen is destroyed.
		if (mRedrawHandler != null) {
			mRedrawHandler.removeMessages(0);
		}
		if (bgm != null) {
			bgm.stopByFading();
			// The first start, posted for 3 s after the first resume, finds no player once the
			// screen is gone.
			bgm = null;
		}
		super.onDestroy();
	}

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			update();
		}

		/**
		 * Drops any pending tick first, so at most one tick message is queued at a time.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming Back keeps the screen open; the OK button is what finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void toastOut(String str) {
		// Blank strings show no toast.
		if (str.trim().length() > 0) {
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		}
	}

	private static final int MENU_ID_HISPEED = Menu.FIRST;
	private static final int MENU_ID_NORMALSPEED = Menu.FIRST + 1;
	private MenuItem item_hispeed, item_normalspeed;
	private boolean hiSpeedMode = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		item_hispeed = menu.add(Menu.NONE, MENU_ID_HISPEED, Menu.NONE,
				R.string.cmdMenuHiSpeed);
		item_normalspeed = menu.add(Menu.NONE, MENU_ID_NORMALSPEED, 1,
				R.string.cmdMenuNormalSpeed);
		// Exactly one of the two speed items is visible, chosen by hiSpeedMode.
		item_hispeed.setVisible(!hiSpeedMode);
		item_normalspeed.setVisible(hiSpeedMode);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_HISPEED:
			// Speed 20 multiplies both the scroll step and the growth of loopCount, so the scroll
			// and the image timetable stay in step, 20 times faster.
			speed = 20f;
			changeSpeed();
			hiSpeedMode = true;
			item_hispeed.setVisible(!hiSpeedMode);
			item_normalspeed.setVisible(hiSpeedMode);
			break;
		case MENU_ID_NORMALSPEED:
			speed = 1f;
			changeSpeed();
			hiSpeedMode = false;
			item_hispeed.setVisible(!hiSpeedMode);
			item_normalspeed.setVisible(hiSpeedMode);
			break;
		}
		return true;
	}

}
