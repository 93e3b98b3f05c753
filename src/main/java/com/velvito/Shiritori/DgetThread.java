/*
 * Runs one request to the game server on a background thread and leaves the parsed reply in public
 * fields for the caller to read. The caller fills the input fields (at least lang, strCom and
 * strUrl) and starts the thread. run picks a length limit per language, calls connectShiritori,
 * then sends the handler a Message whose obj is callbackMessageKey. connectShiritori appends the
 * ids, command and arguments to strUrl, opens it and reads the reply line by line through the
 * readLineTo helpers, which share reader and strForParse. The first reply line is a status word
 * that decides which lines follow, so the read order must match the server's line order exactly.
 */
package com.velvito.Shiritori;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Fields under 入力 are set before start. The fields under 出力 and the sections after it are written
 * by connectShiritori, and they are only complete once the handler's message arrives.
 */
class DgetThread extends Thread {
	final private Handler handler;
	
	final private Context context;
	/**
	 * Becomes the completion Message's obj, so one handler can tell several requests apart.
	 */
	final private String callbackMessageKey;
	// 入力
	public String lang;
	public Context c;
	public ProgressDialog dlg;
	public String strCom;
	public String strUrl;
	/**
	 * These are the ids of the current word and chat as the caller knows them, sent as wi and ci.
	 * connectShiritori compares them with widNew and cidNew to decide whether the reply carries a
	 * new chat or word line, then overwrites them with the server's values.
	 */
	public int wid = -1;
	public int cid = -1;
	public String strWordNext;
	public String[] strWordsNext;
	public String[] strNoWords;
	public String strDefNext;						// DEFを選択した言葉
	public String strImgSrcNext;					// IMGを選択した言葉
	public String strImgSrcNext2;					// IMGSmallを選択した言葉
	public String strImgSrcNextFlag;				// FLAGを選択した言葉
	public String strImgSrcNextLocation;			// LOCであれば座標
	public String strDefNextRaw;
	public String strChatNext;						// chat送信時
	public String urlWikipedia;						// wikipedia
	public String fusemoji;
	public String strSexual;
	public boolean isSexual;
	public boolean isWord;
	
	public int versionCode;
	public String strVersionCode;
	// 出力
	public boolean broken = true;
	/**
	 * Starts true, so a thread that never ran reports failure; connectShiritori clears it and
	 * broken before connecting and sets both again if any exception ends the request.
	 */
	public boolean gotException = true;
	public String strStatus = "";
	public int iScore = 0;
	public int sexualScore = 0;
	public int type = -1;
	public int cidNew = -1;
	public int widNew = -1;
	// 【目標】
	public String strTitle0p = "";		// +値の意味
	public String strTitle0n = "";		// 0値の意味
	public String strTitle0f = "";		// -値の意味
	public int nextStepScore0 = 0;		// 次値までの猶予
	public String strTitle1p = "";		// +値の意味
	public String strTitle1n = "";		// 0値の意味
	public String strTitle1f = "";		// -値の意味
	public int nextStepScore1 = 0;		// 次値までの猶予
	// 【チーム】
	public int teamNumber = 0;
	/**
	 * Both hold the two comma-separated team totals of an OK or ZERO reply; a line with fewer than
	 * two numbers throws and marks the whole request broken.
	 */
	public String[] strTeamScores = {"0", "0"};
	public int[] teamScores = new int[2];
	public int overlapLevel = 0;
	public int scoreClass = 0;
	public int minikanaLevel = 0;
	public int scorePersonalAdd = 0;
	public int scorePersonalAddBase = 0;
	public int sexualPersonalAdd = 0;
	public int scoreTeamAdd = 0;
	public int tmrSec = 0;				// tomorrow seconds
	public int todayScore = 0;			// 今日の合計値
	public int[] bonusValue;
	public int[] bonusCode;
	// 【共通】
	public int tl = 0;
	public int statusOfRoom = -1;
	public int tpoint = -1;
	public int tpointA = -1;
	public int aiueoCountWeek = -1;
	public int snsbullets = -1;
	public int snsbulletsA = -1;
	public int orz = -1;
	public int orzA = -1;
	public String[] strPcounts;
	public String[] strScores;
	public String[] strPscores;
	public String strChat = "";
	public String strWord = "";
	public String extraKeys = "";		// 追加キー
	public String trimKeys = "";
	public String geoLat = "";
	public String geoLng = "";
	public String strAicode = "";
	public String strSubkey = "";
	public String strItems = "";
	
	public boolean status = false;
	public String strMsg = "";
	/**
	 * Set by run to 20 for Japanese and 40 for any other language.
	 */
	private int minMeaningLength = 10;
	private int iCostWiki = 0;
	/**
	 * Counts the steps finished in the common reply tail, so after a failure it shows how far
	 * parsing got.
	 */
	private int iStep = 0;
	
	final private String sanitizer;
	
	/**
	 * Reads R.string.sanitizer once and wraps it in brackets so safeString can use it as a regex
	 * character class.
	 */
	public DgetThread(Handler h, Context c, String msg) {
		this.handler = h;
		this.context = c;
		this.callbackMessageKey = msg;
		this.sanitizer = "[" + c.getString(R.string.sanitizer) + "]";
	}
	
	/**
	 * lang and strCom must be set before start, since both are compared without null checks. The
	 * message is sent on every path once connectShiritori returns, because that method catches its
	 * own failures.
	 */
	@Override
	public void run() {
		iCostWiki = 0;
		if (lang.compareTo("ja") == 0) {
			minMeaningLength = 20;
		} else {
			minMeaningLength = 40;
		}
		// = 辞書登録 =
		if (strCom.compareToIgnoreCase("word") == 0) {
			// Only the word command sets isWord; both branches make the same call.
			isWord = true;
			connectShiritori();
		
		// = 言葉取得 =
		} else {
			connectShiritori();
		}
		
		Message msg = Message.obtain();
		// obj is a fresh copy of the key string on a pooled Message.
		msg.obj = new String(callbackMessageKey);
		handler.sendMessage(msg);
		return;
	}
	
	/**
	 * Returns strs unchanged when it already holds str ignoring case, else a new array one longer
	 * with str at the end. For example, {"Neko"} plus "neko" stays {"Neko"}, while {"Neko"} plus
	 * "inu" gives {"Neko","inu"}.
	 */
	public String[] addElement (String[] strs, String str) {
		int e, eMax;
		boolean found;
		eMax = strs.length;
		// 配列の中でstrに等しい言葉があるかを調べる
		found = false;
		// The loop does not stop at the first match; found ORs every comparison.
		for (e = 0; e < eMax; e++) {
			found = found | (strs[e].compareToIgnoreCase(str) == 0);
		}
		// 見当たらなければ配列を作り直して追加処理
		if (!found) {
			String[] ret = new String[eMax + 1];
			for (e = 0; e < eMax; e++) {
				ret[e] = strs[e];
			}
			ret[eMax] = str;
			strs = ret;
		}
		return strs;
	}
	
	/**
	 * Copies strs first so the caller's array is left as it was, then adds each element of strBs
	 * not yet present, so duplicates inside strBs also collapse.
	 */
	public String[] addElements (String[] strs, String[] strBs) {
		String[] ret = new String[strs.length];
		int i;
		for (i = 0; i < ret.length; i++) {
			ret[i] = strs[i];
		}
		for (i = 0; i < strBs.length; i++) {
			// 重複の判定はaddElement関数内で行う
			ret = addElement(ret, strBs[i]);
		}
		return ret;
	}
	/**
	 * Returns the fields after the fifth semicolon, split on semicolons, or an empty array when
	 * there are fewer than five. E.g. "a;b;c;d;e;x;y" has its fifth ';' at index 9, giving
	 * {"x","y"}.
	 */
	public String[] getPrevWords (String strGet) {
		String[] prevWords;
		int semicolonIndex;
		int semicolonCountMax;
		int semicolonCount;
		semicolonCountMax = 5;
		semicolonIndex = 0;
		// 5番目の";"より後ろを取り出す
		for (semicolonCount = 0; semicolonCount < semicolonCountMax; semicolonCount++) {
			// Each search starts one past the previous hit; the first starts at index 1, so a ';'
			// at index 0 is not counted.
			semicolonIndex = strGet.indexOf(";", semicolonIndex+1);
			if (semicolonIndex < 0) break;
		}
		// semicolonCount reaches 5 only when all five were found; an early break leaves it
		// smaller.
		if (semicolonCount != semicolonCountMax) {
			prevWords = new String[0];
		} else {
			try {
				prevWords = strGet.substring(semicolonIndex+1).split(";");
			} catch (Exception e) {
				prevWords = new String[0];
			}
		}
		return prevWords;
	}
	
	// 取得した言葉をサーバに送信する前にエンコードする
	public String takayamaEncodeI(String str) {
		// Removes every single and double quote before the text is escaped and sent.
		return str.replaceAll("['\"]", "");
	}
	public String takayamaEncodeII(String str) {
		String ret = str;
		// Escaping '&' any later would turn the "&lt;" and "&gt;" produced below into "&amp;lt;"
		// and "&amp;gt;".
		ret = ret.replaceAll("&", "&amp;");		// This code should be the first ^_____^
		ret = ret.replaceAll("<", "&lt;");
		ret = ret.replaceAll(">", "&gt;");
		return ret;
	}
	public String takayamaEncodeIII(String str) {
		String ret = str;
		ret = ret.replaceAll("\n", "<br />");
		// Tabs become two spaces, and no decode method turns them back into tabs.
		ret = ret.replaceAll("\t", "  ");
		return ret;
	}
	/**
	 * Order is quotes, then entities, then line breaks. E.g. "a<b\n" becomes "a&lt;b<br />".
	 */
	public String takayamaEncode(String str) {
		return takayamaEncodeIII(takayamaEncodeII(takayamaEncodeI(str)));
	}
	public String takayamaDecodeIII(String str) {
		String ret = str;
		// Undoes only the line-break step.
		ret = ret.replaceAll("<br />", "\n");
		return ret;
	}
	public String takayamaDecodeII(String str) {
		String ret = str;
		ret = ret.replaceAll("&gt;", ">");
		ret = ret.replaceAll("&lt;", "<");
		// Decoding "&amp;" any earlier would turn "&amp;lt;" into '<' instead of the literal
		// "&lt;".
		ret = ret.replaceAll("&amp;", "&");		// This code should be the last ^_____^
		return ret;
	}
	
	/**
	 * Joins with ';' and no trailing separator, e.g. {"a","b"} gives "a;b"; an empty array gives
	 * "".
	 */
	public String catElements (String[] strs) {
		String ret = "";
		int e;
		
		if (strs.length > 0) {
			ret = strs[0];
		}
		for (e = 1; e < strs.length; e++) {
			ret += ";" + strs[e];
		}
		return ret;
	}
	
	/**
	 * Sends the request and parses the reply into fields. Any exception, such as a missing line or
	 * a non-numeric number, lands in the final catch. That catch flags the request as failed but
	 * keeps whatever fields were already parsed.
	 */
	public void connectShiritori() {
		broken = false;
		strStatus = "";
		iStep = 0;
		try {
			// データの送信
			gotException = false;
			// Expects strUrl to already carry a query part; it is extended in place, so afterwards
			// it holds the whole request URL.
			strUrl += "&wi=" + String.valueOf(wid) + "&ci=" + String.valueOf(cid) + "&com=" + strCom;
			// Word and definition go through takayamaEncode, then Uri.encode; a null one is sent
			// empty. cw is always 0, since only run sets iCostWiki.
			if (strCom.compareToIgnoreCase("word") == 0) {
				strUrl += "&wd=" + Uri.encode(strWordNext == null ? "" : takayamaEncode(strWordNext)) + 
						"&df=" + Uri.encode(strDefNext == null ? "" : takayamaEncode(strDefNext)) + 
						"&cw=" + Integer.toString(iCostWiki);
			} else if (strCom.compareToIgnoreCase("chat") == 0) {
				strUrl += "&ct=" + Uri.encode(strChatNext == null ? "" : takayamaEncode(strChatNext));
			} else if ((strCom.compareToIgnoreCase("cheat") == 0)
						||(strCom.compareToIgnoreCase("sexy") == 0)) {
			} else if (strCom.compareToIgnoreCase("abosense") == 0) {
				strUrl += "&a3=1";
			} else if (strCom.compareToIgnoreCase("crystal") == 0) {
			} else {
			}
			URL url = new URL(strUrl);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			// The first line is the status word that selects which lines follow.
			strStatus = readLineToString();
			strMsg = "";
			// OK and ZERO share one long layout; only OK sets status true and adds the success
			// text.
			if ((strStatus.compareTo("OK") == 0) ||
					(strStatus.compareTo("ZERO") == 0 )) {
				iScore = readLineToInteger();
				type = readLineToInteger();
				extraKeys = readLineToString2();
				cidNew = readLineToInteger();
				widNew = readLineToInteger();
				strMsg += readLineToString2();
				if (strStatus.compareTo("OK") == 0) {
					status = true;
					strMsg += context.getString(R.string.strGetSuccess);
				} else {
					status = false;
				}
				// The chat and word lines are present only when the server's ids differ from the
				// ones sent, so these checks must match the server or every later line shifts.
				if (cid != cidNew) {
					strChat = readLineToString2();
				}
				if (wid != widNew) {
					strWord = readLineToString2();
				}
				// These trailing lines may be absent. At end of stream readLine gives null and
				// takayamaDecodeII throws on it, so the catch or the null check fills in a
				// default.
				try {
					trimKeys = readLineToString2();
				} catch (Exception e2) {
					trimKeys = "";
				}
				if (trimKeys == null) trimKeys = "";
				trimKeys = trimKeys.trim();
				try {
					geoLat = readLineToString2();
				} catch (Exception e2) {
					geoLat = "";
				}
				if (geoLat == null) geoLat = "";
				geoLat = geoLat.trim();
				try {
					geoLng = readLineToString2();
				} catch (Exception e2) {
					geoLng = "";
				}
				if (geoLng == null) geoLng = "";
				geoLng = geoLng.trim();
				try {
					strAicode = readLineToString2();
				} catch (Exception e3) {
					strAicode = "0000000000000000000000000000000000000000000000";
				}
				if (strAicode == null) strAicode = "0000000000000000000000000000000000000000000000";
				try {
					strSubkey = readLineToString2();
				} catch (Exception e3) {
					strSubkey = ";0";
				}
				if (strSubkey == null) strSubkey = ";0";
				try {
					strItems = readLineToString2();
				} catch (Exception e3) {
					strItems = ("0,0,3;1,0,1;");
				}
				if (strItems == null) strItems = ("0,0,3;1,0,1;");
				
				//[目標]
				strTitle0p = readLineToString();		// +値の意味
				strTitle0n = readLineToString();		// 0値の意味
				strTitle0f = readLineToString();		// -値の意味
				nextStepScore0 = readLineToInteger();		// 次値までの猶予
				strTitle1p = readLineToString();		// +値の意味
				strTitle1n = readLineToString();		// 0値の意味
				strTitle1f = readLineToString();		// -値の意味
				nextStepScore1 = readLineToInteger();		// 次値までの猶予
				teamNumber = readLineToInteger();
				// The limit of 2 keeps any further commas in the second field, which
				// Integer.valueOf then rejects.
				strTeamScores = reader.readLine().split(",", 2);
				for (int i = 0; i < 2; i++) {
					teamScores[i] = Integer.valueOf(strTeamScores[i]);
				}
				overlapLevel = readLineToInteger();
				scoreClass = readLineToInteger();
				minikanaLevel = readLineToInteger();
				scorePersonalAdd = readLineToInteger();
				sexualPersonalAdd = readLineToInteger();
				scoreTeamAdd = readLineToInteger();
				tmrSec = readLineToInteger();
				todayScore = readLineToInteger();
			} else if (strStatus.compareTo("RULE") == 0) {
				// Each refusal adds a localized reason, then the server's line with <br /> turned
				// into newlines; REPOST, NGWORD and GOVER use only the server's line.
				status = false;
				strMsg += context.getString(R.string.strGetRule);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("LOCK") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetLock);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("LATE") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetLate);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("SAME") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetSameWord);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("REPOST") == 0) {
				status = false;
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("RENTO") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetRento);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("KEYS") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetNotEnough);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("KANJI") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetNeedKanji);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("SIMPLE") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetSimple);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("NGWORD") == 0) {
				status = false;
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("NOWORD") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetNoWord);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("GOVER") == 0) {
				status = false;
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("NOSEXY") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetSexyRunOut);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("BUSHU") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrBushu);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("STRLEN") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrStrLen);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("KANA") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrKana);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("BOIN") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrBoin);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("SHIIN") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrShiin);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("KAKUSU") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrKakusu);
				strMsg += readLineToString3();
			} else if (strStatus.compareTo("LETTER") == 0) {
				status = false;
				strMsg += context.getString(R.string.strGetErrLetter);
				strMsg += readLineToString3();
			} else {
				// An unknown status marks the reply broken and appends the next raw line, but
				// parsing still goes on into the shared tail below.
				broken = true;
				status = false;
				strMsg += context.getString(R.string.strGetUnsuccess);
				strMsg += reader.readLine();
			}
			iStep++;
			// Every reply carries this tail. tl arrives as a decimal and is truncated, e.g. "12.7"
			// becomes 12.
			tl = (int) readLineToFloat();
			
			iStep++;
			strPcounts = readLineToStrings();
			
			iStep++;
			strScores = readLineToStrings();
			
			iStep++;
			strPscores = readLineToStrings();
			

			iStep++;
			wid = readLineToInteger();
			iStep++;
			cid = readLineToInteger();
			iStep++;
			statusOfRoom = readLineToInteger();
			iStep++;
			//言葉取得で成功したとき
			if ((strStatus.compareTo("OK") == 0) ||
					(strStatus.compareTo("ZERO") == 0 )) {
				// These counters and the bonus lists follow only OK or ZERO; for other statuses
				// bonusValue and bonusCode stay null.
				tpoint = readLineToInteger();
				iStep++;
				tpointA = readLineToInteger();
				iStep++;
				scorePersonalAddBase = readLineToInteger();
				iStep++;
				sexualScore = readLineToInteger();
				iStep++;
				bonusValue = readLineToIntegers();
				iStep++;
				bonusCode = readLineToIntegers();
				iStep++;
				aiueoCountWeek = readLineToInteger();
				iStep++;
				snsbullets = readLineToInteger();
				iStep++;
				snsbulletsA = readLineToInteger();
				iStep++;
				orz = readLineToInteger();
				iStep++;
				orzA = readLineToInteger();
				iStep++;
			}
			
			// 切断
			reader.close();
			iStep++;
			// Turns <br /> into newlines across the whole message, covering parts read with
			// takayamaDecodeII.
			strMsg = takayamaDecodeIII(strMsg);
			iStep++;
		} catch (Exception e) {
			gotException = true;
			status = false;
			broken = true;
			// Closed here too, since the exception may have skipped the close above; a failure
			// while closing is ignored.
			try { if (reader != null) reader.close(); } catch (Exception e2) { }
		}

	}
	
	public String safeString(String str){
		// sanitizer is a character class: every character listed in R.string.sanitizer is removed.
		return str.replaceAll(sanitizer, "");
	}
	
	// # utility #
	private BufferedReader reader;
	/**
	 * Keeps the last raw line read by any helper below.
	 */
	private String strForParse = "";
	/**
	 * Every helper consumes exactly one line from the reader opened in connectShiritori. At end of
	 * stream this one returns null as-is, while the decoding and parsing helpers throw.
	 */
	private String readLineToString() throws Exception {
		strForParse = reader.readLine();
		return strForParse;
	}
	private String readLineToString2() throws Exception {
		strForParse = reader.readLine();
		return takayamaDecodeII(strForParse);
	}
	private String readLineToString3() throws Exception {
		strForParse = reader.readLine();
		return takayamaDecodeIII(strForParse);
	}
	private String[] readLineToStrings() throws Exception {
		strForParse = reader.readLine();
		return strForParse.split(",");
	}
	/**
	 * Throws on an empty, spaced or non-numeric line, ending parsing in connectShiritori's catch.
	 */
	private int readLineToInteger() throws Exception {
		strForParse = reader.readLine();
		return Integer.valueOf(strForParse);
	}
	/**
	 * Parses a comma list, e.g. "3,0,5" gives {3,0,5}; any bad field throws.
	 */
	private int[] readLineToIntegers() throws Exception {
		strForParse = reader.readLine();
		String[] fields = strForParse.split(",");
		int[] ret = new int[fields.length];
		for(int i = 0; i < fields.length; i++)ret[i] = Integer.valueOf(fields[i]);
		return ret;
	}
	private float readLineToFloat() throws Exception {
		strForParse = reader.readLine();
		return Float.valueOf(strForParse);
	}
}
