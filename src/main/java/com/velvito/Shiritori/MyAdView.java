/*
 * Ad view subclass built from XML attributes; loadAd is handed straight to the superclass
 * unchanged.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * AdMobのパス設定などの設定を取りまとめる
 */
class MyAdView extends AdView {

	public MyAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 広告リクエスト */
	@Override
	public void loadAd(AdRequest adRequest) {
		super.loadAd(adRequest);
	}
}
