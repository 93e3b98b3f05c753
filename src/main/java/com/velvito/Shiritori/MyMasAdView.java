/*
 * Subclass of MasAdView that only passes the context to its constructor.
 */
package com.velvito.Shiritori;

import android.content.Context;

import mediba.ad.sdk.android.openx.MasAdView;

class MyMasAdView extends MasAdView {
	public MyMasAdView(Context context) {
		super(context);
	}
	
}
