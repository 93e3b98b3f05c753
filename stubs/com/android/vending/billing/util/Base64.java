// Stand-in for Base64 of the in-app billing sample helper (com.android.vending.billing.util); hands on to java.util.Base64.
package com.android.vending.billing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/** White space is skipped; any other character outside the standard alphabet is an error. */
	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
