/*
 * Hosts one banner ad view inside this LinearLayout and keeps it fresh on a timer. createAd picks
 * the ad network by id and builds its view only once. refresh asks the current view for a new ad,
 * while forceRefresh tears the view down and builds a new one. While the timer runs, a
 * RefreshHandler posts a tick every second, and update subtracts the real elapsed time from two
 * countdowns that trigger those two actions. onResume starts the loop; onPause stops it and drops
 * any queued tick.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import jp.adlantis.android.AdlantisView;
import jp.co.cyberagent.AMoAdView;

import mediba.ad.sdk.android.openx.MasAdView;

public class AdsManager extends LinearLayout {
	/**
	 * Tick period of the refresh loop; update posts its next run after this many milliseconds.
	 */
	private static final int loopSleep = 1000;//ms

	private Context _context;

	private AdView adMob;
	private MasAdView adMaker;
	private AdlantisView adLantis;
	private AMoAdView amoAd;

	private LayoutParams LLLPFW;
	private LayoutParams LLLPF50;

	private int _adId;

	private RefreshHandler mRedrawHandler = null;

	/**
	 * Each interval pair holds a configured max and a running countdown in milliseconds; a max of
	 * 0 turns that timer off.
	 */
	private int interval_refresh_timer_max = 30000;
	private int interval_refresh_timer_now = 30000;
	private int interval_force_refresh_timer_max = 60000;
	private int interval_force_refresh_timer_now = 60000;
	/**
	 * Number of countDown calls between forced rebuilds; a max of 0 turns countDown off.
	 */
	private int force_refresh_count_max = 3;
	private int force_refresh_count_down = 3;

	private boolean timer_moving = false;
	/**
	 * Wall-clock time of the previous tick, used to measure how long actually passed between
	 * ticks.
	 */
	private long previousTime = -1;

	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			AdsManager.this.update();
		}

		/**
		 * Any queued tick is removed before the next one is posted, so at most one update is
		 * pending at a time.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

	public AdsManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		mRedrawHandler = new RefreshHandler();

		LLLPFW = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT
				);

		// A fixed height of 50 dp converted to pixels, e.g. 100 px at density 2.0; only the
		// AdLantis view uses it.
		LLLPF50 = new LayoutParams(
				LayoutParams.FILL_PARENT,
				(int)(50 * getResources().getDisplayMetrics().density)
				);

	}

	/**
	 * These setters reset the running countdown along with the max, so a new interval counts from
	 * now.
	 */
	public void setIntervalRefresh(int interval) {
		interval_refresh_timer_max = interval;
		interval_refresh_timer_now = interval;
	}
	public void setIntervalForchRefresh(int interval) {
		interval_force_refresh_timer_max = interval;
		interval_force_refresh_timer_now = interval;
	}
	public void setForceRefreshCountMax(int countmax) {
		force_refresh_count_max = countmax;
		force_refresh_count_down = countmax;
	}

	public int getAdID() {
		return _adId;
	}

	/**
	 * Refreshes at once, then resets the clock before the first update so that time spent paused
	 * is not taken off the countdowns.
	 */
	public void onResume() {
		refresh();
		timer_moving = true;
		previousTime = System.currentTimeMillis();
		update();
	}

	/**
	 * Of the ad views, only the MasAdView (id 1) is stopped explicitly here.
	 */
	public void onPause() {
		timer_moving = false;
		if(mRedrawHandler.hasMessages(0))
			mRedrawHandler.removeMessages(0);
		switch (_adId) {
		case 0:
			break;
		case 1:
			if (adMaker != null) {
				adMaker.stop();
			}
			break;
		case 2:
			break;
		default:
			break;
		}
	}

	/**
	 * Ids 0, 1 and 2 choose a specific network, and any other id falls through to AMoAdView. If
	 * that view already exists the method returns early without refreshing. Otherwise the new
	 * child is added and loaded at once.
	 */
	public void createAd(int adId) {
		_adId = adId;
		switch (_adId) {
		case 0:
			if (adMob == null) {
				adMob = new AdView((Activity)_context,
						com.google.ads.AdSize.BANNER,
						"YOUR_ADMOB_PUBLISHER_ID"
						);
				addView(adMob);
			} else {
				return;
			}
			break;
		case 1:
			if (adMaker == null) {
				adMaker = new MasAdView((Activity)_context);
				adMaker.setSid("YOUR_MASADVIEW_SID");
				addView(adMaker);
			} else {
				return;
			}
			break;
		case 2:
			if (adLantis == null) {
				adLantis = new AdlantisView((Activity)_context);
				adLantis.setLayoutParams(LLLPF50);
				addView(adLantis);
			} else {
				return;
			}
			break;
		default:
			if (amoAd == null) {
				amoAd = new AMoAdView((Activity)_context);
				amoAd.setSid("YOUR_AMOAD_SID");
				addView(amoAd);
			} else {
				return;
			}
			break;
		}
		refresh();
	}

	public void refresh() {
		Log.v("SHI", "refresh");
		switch (_adId) {
		case 0:
			if (adMob != null) {
				adMob.loadAd(new AdRequest());
			}
			break;
		case 1:
			if (adMaker != null) {
				adMaker.start();
			}
			break;
		case 2:
			if (adLantis != null) {
			}
			break;
		default:
			if (amoAd != null) {
				amoAd.requestFreshAd();
			}
			break;
		}
	}

	/**
	 * The rebuild relies on createAd building a view only when its field is null, so the field is
	 * cleared and the children removed before createAd is called.
	 */
	public void forceRefresh() {
		destroy();

		switch (_adId) {
		case 0:
			if (adMob != null) {
				adMob = null;
				removeAllViews();
				createAd(_adId);
			}
			break;
		case 1:
			if (adMaker != null) {
				adMaker = null;
				removeAllViews();
				createAd(_adId);
			}
			break;
		case 2:
			if (adLantis != null) {
				adLantis = null;
				removeAllViews();
				createAd(_adId);
			}
			break;
		default:
			if (amoAd != null) {
				amoAd = null;
				removeAllViews();
				createAd(_adId);
			}
			break;
		}

	}

	/**
	 * Only ids 0 and 1 release their view here; other ids are only dropped by forceRefresh.
	 */
	public void destroy() {
		switch (_adId) {
		case 0:
			adMob.destroy();
			break;
		case 1:
			adMaker.stop();
			adMaker.destroy();
			break;
		}

	}

	/**
	 * Counts calls from outside; with a max of 3, every third call triggers forceRefresh and the
	 * counter goes back to 3.
	 */
	public void countDown() {
		if (force_refresh_count_max != 0) {
			if (--force_refresh_count_down <= 0) {
				force_refresh_count_down = force_refresh_count_max;
				forceRefresh();
			}
		}
	}

	/**
	 * When both countdowns expire on the same tick, the forced one wins: it resets both and skips
	 * the plain refresh. With the defaults, a refresh fires on the first tick past 30 s and a
	 * rebuild on the first tick past 60 s. If the timer is stopped or both maxima are 0, no next
	 * tick is posted and the loop ends.
	 */
	private void update() {
		if (timer_moving && (interval_force_refresh_timer_max != 0 || interval_refresh_timer_max != 0)) {
			boolean done = false;
			long currentTime = System.currentTimeMillis();
			// Both countdowns drop by the measured elapsed time rather than by loopSleep, so late
			// ticks still count in full.
			interval_force_refresh_timer_now -= currentTime - previousTime;
			interval_refresh_timer_now -= currentTime - previousTime;

			if (interval_force_refresh_timer_now < 0 && interval_force_refresh_timer_max != 0) {
				interval_force_refresh_timer_now = interval_force_refresh_timer_max;
				interval_refresh_timer_now = interval_refresh_timer_max;
				forceRefresh();
				done = true;
			}
			if (!done && interval_refresh_timer_now < 0 && interval_refresh_timer_max != 0 ) {
				interval_refresh_timer_now = interval_refresh_timer_max;
				refresh();
			}
			previousTime = currentTime;


			mRedrawHandler.sleep(loopSleep);
		}
	}
}
