/*
 * Maps an icon number to the drawable named "f" plus that number, looked up at runtime; numbers
 * outside 1 to 135 use f0, and getIdentifier gives 0 when no such drawable exists.
 */
package com.velvito.Shiritori;

import android.content.Context;

public class ResourceDecoder {

	private final Context context;
	private final String packageName;
	
	ResourceDecoder(Context context) {
		this.context = context;
        packageName = this.context.getPackageName();
	}
	
	public int getDrawableIconId(int fid) {
		return
			(fid >  0 && fid < 136)?
			context.getResources().getIdentifier("f" + String.valueOf(fid), "drawable", packageName):
			R.drawable.f0;
	}
}
