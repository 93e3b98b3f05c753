/*
 * Reads the app's version code and debuggable flag from PackageManager at construction, falling
 * back to 0, "0" and not debuggable on any failure. In a debuggable build it opens an appending
 * UTF-8 writer on a file in external storage, held in a static field shared by all instances.
 * outDebug writes timestamped lines to that file. Without the file, it logs to Logcat in debug
 * mode and does nothing otherwise. close writes a finishing line, closes the writer and turns
 * debug output off.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

// このクラスはシステムバージョンに関する情報を保持するクラスです。
public class Version {
	// バージョンコード
	private int versionCode;
	private String strVersionCode;

	// コンテキスト
	private final Context context;

	// デバッグファイル
	public String fileDebug;
	public static BufferedWriter bwDebug = null;
	private boolean isDebugMode;
	// 日付表示用
	public SimpleDateFormat sdfDebug = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

	// コンストラクタ
	public Version(Context _context) {
		context = _context;
		versionCode = 0;
		strVersionCode = "0";
		isDebugMode = false;
		fileDebug = "";
		
		// バージョンコードを読み込む
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo (context.getPackageName(), 0);
			
			versionCode = packageInfo.versionCode;
			strVersionCode = String.valueOf(versionCode);

			// debug mode?
			ApplicationInfo ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
			isDebugMode = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	    } catch (Exception e) {
			versionCode = 0;
			strVersionCode = "0";
			isDebugMode = false;
		}

		// デバッグファイルの生成
		if (isDebugMode) {
			fileDebug = Environment.getExternalStorageDirectory().getPath() + "/debug_shiritoringo.txt";

			try {
				FileOutputStream fos = new FileOutputStream(fileDebug, true);
				bwDebug = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e("SHI", "ERROR1");
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Log.e("SHI", "ERROR2");
				e.printStackTrace();
			}
			// Open failures are only logged, and outDebug then falls back to Logcat.
			if (bwDebug == null) {
				Log.e("SHI", "Couldn't make the debug file [" + fileDebug + "]");
			}
		}
		// Written after the file is opened, so in debug builds the startup line lands in the file
		// when one exists.
		outDebug("Started Shiritoringo."+"----------------------");
	}
	public int getVersionCode() {
		return versionCode;
	}
	public String getStringVersionCode() {
		return strVersionCode;
	}
	public boolean isDebuggable() {
		return isDebugMode;
	}
	
	// デバッグ情報
	public void close() {
		outDebug("Finishing Shiritoringo."+"----------------------");
		if (bwDebug != null) {
			try {
				bwDebug.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bwDebug = null;
			// After close, outDebug returns false and writes nothing, even to Logcat.
			isDebugMode = false;
		}
	}
	public boolean outDebug(String strMessage) {
		return outDebug("", strMessage);
	}
	public boolean outDebug(String strVarName, String strMessage) {
		boolean result = false;
		// A name of "x" and a message of "5" give "x: 5". The file line adds "DEBUG" and the time
		// in front and a blank line after.
		String strLine = strVarName + ": " + strMessage;

		if (isDebugMode) {
			if (bwDebug != null) {
				try {
					Date dtTime = new Date();
					String strTime = "DEBUG " + sdfDebug.format(dtTime) + " " + strLine + "\n\n";
					bwDebug.append(strTime);
					// Flushing each line gets it into the file even if close is never called.
					bwDebug.flush();
					result = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.v("SHI", strLine);
			}
		}
		// True only when the line reached the file; the Logcat path returns false.
		return result;
	}
}
