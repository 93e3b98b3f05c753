/*
 * Thin ad view subclass that only passes construction and requestFreshAd through to its
 * superclass.
 */
package com.velvito.Shiritori;

import android.content.Context;

import jp.co.cyberagent.AMoAdView;

/**
 * AMoAdのパス設定などの設定を取りまとめる
 */
class MyAMoAdView extends AMoAdView {

	public MyAMoAdView(Context context) {
		super(context);
	}

	/**
	 * 次の広告をロード
	 */
	@Override
	public void requestFreshAd() {
		super.requestFreshAd();
	}
}
