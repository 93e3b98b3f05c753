package com.velvito.Shiritori;

import android.content.Context;
import android.widget.TextView;

/**
 * This class is only for strUrl.
 */
public class TextViewLink extends TextView {
	// URLリンク
	public String strUrl = "";

	/**
	 * Only this constructor exists, so the view cannot be inflated from XML.
	 */
	public TextViewLink(Context context) {
		super(context);
	}
}
