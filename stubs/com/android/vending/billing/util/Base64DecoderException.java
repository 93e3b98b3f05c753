// Stand-in for Base64DecoderException of the in-app billing sample helper (com.android.vending.billing.util).
package com.android.vending.billing.util;

public class Base64DecoderException extends Exception {
	public Base64DecoderException(String message) {
		super(message);
	}
}
