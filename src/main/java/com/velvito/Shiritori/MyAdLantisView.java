/*
 * Ad view subclass that adds nothing beyond the context constructor.
 */
package com.velvito.Shiritori;

import android.content.Context;

import jp.adlantis.android.AdlantisView;

/**
 * AdLantisのパス設定などの設定を取りまとめる
 */
class MyAdLantisView extends AdlantisView {

	public MyAdLantisView(Context context) {
		super(context);
	}
	
}
