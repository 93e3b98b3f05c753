/*
 * An EditText that carries a passcode number and an Intent in public fields for whoever handles
 * its input.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

public class EditTextWithPasscode extends EditText {
	public Intent intent;
	public int passcode;
	public EditTextWithPasscode(Context context, int passcode, Intent intent) {
		super(context);
		this.passcode = passcode;
		this.intent = intent;
	}
}
