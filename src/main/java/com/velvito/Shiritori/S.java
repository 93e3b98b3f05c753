/*
 * Derives an identifier for the device, all in the constructor, by hashing a hardware or account
 * identifier with MD5 into a 32-character lowercase hex string. The SIM serial is tried first,
 * then the Android ID, then the subscriber ID, and if none is available the device is marked as a
 * guest. s0 and s65536 are numbers cut from the start of that hex string, and isReady is true only
 * for a non-guest whose hash was made. It implements Serializable so it can travel as an Intent
 * extra.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class S implements Serializable
{
	public String s        = "";
	public boolean isGuest      = false;
	public boolean isFaultByNOMD5 = false;
	public boolean isReady      = false;
	public int s0 = 0;
	public int s65536 = 0;
	
	public String mlang = "";
	public S(Context _c)
	{
		int ctrl = 0;
		// The "SIM:" prefix is kept whatever the source, so the hashed input is "SIM:" followed by
		// the identifier.
		String result = "SIM:";
		switch (ctrl) {
		case 0: {
			// 直接電子機器の番号を取りに行く
			TelephonyManager telephonyManager = (TelephonyManager)_c.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				String number = null;
				try {
					number = telephonyManager.getSimSerialNumber();
				} catch (Exception e) {
					// e.g. no phone-state permission: the Android ID below still serves
				}
				isGuest = false;
				if (number != null) {
					result = result + number;
				} else {
					// AndroidIDを見つけ出す
					String androidID = Settings.Secure.getString(_c.getContentResolver(), Settings.Secure.ANDROID_ID);
					boolean isBugModel = true;
					// A null Android ID is treated like the listed known-bad value, so the
					// subscriber ID is tried next.
					if (androidID != null) {
						// bugged AndroidID
						isBugModel = androidID.compareTo("9774d56d682e549c") == 0 ? true : false;
					}
					if (!isBugModel) {
						result = result + androidID;
					} else {
						// subscriberIDをtelephonyManagerから見つけ出す
						number = telephonyManager.getSubscriberId();
						if (number != null) {
							result = result + number;
						} else {
							isGuest = true;
						}
					}
				}
			} catch (Exception e) {
				// Any failure drops the partial input and hashes plain "SIM:", so every guest
				// device ends up with the same s.
				isGuest = true;
				result = "SIM:";
			}
			break;
		}
		case 1:
			// 固定文字列を用いる
			isGuest = false;
			result = "gatchiman_senyo_str";
			break;
		}
		// 次にハッシュ化する
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		    byte[] b, digest;
		    md5.update(result.getBytes());
		    b = md5.digest();
		    digest = new byte[16];
		    for (int i = 0; i < 16; i++) {
		    	digest[i] = b[i];
		    }
		    // 結果のセット
		    StringBuilder sb = new StringBuilder();
		    // Each of the 16 bytes gives exactly two digits, for 32 characters in all.
		    for (int i = 0; i < digest.length; i++) {
		        int d = digest[i];
		        // If negative (most significant bit of byte is 1)
		        // treat as positive by adding 256
		        if (d < 0) d += 256;
		        // If d is one digit, add zero to the left
		        if (d < 16) sb.append("0");
		        sb.append(Integer.toString(d, 16));
		    } // for
		    result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			isFaultByNOMD5 = true;
		}
		s = result;
		// s0 is the first hex digit (0 to 15) and s65536 the first four (0 to 65535); for a hash
		// starting "3fa2", s0 is 3 and s65536 is 16290.
		s0 = Integer.parseInt(s.substring(0, 1), 16);
		s65536 = Integer.parseInt(s.substring(0, 4), 16);
		// False for guests and when MD5 is unavailable.
		isReady = (!isGuest && !isFaultByNOMD5);
	}
}
