/*
 * Holds one player's profile as filled in by readData from a JSON object. status is -1 before any
 * parse, 1 after success and 0 after a JSON error. Most numeric fields arrive as strings and go
 * through Integer.valueOf, while bids and adratios are comma-separated integer lists. isFinished
 * reads tutorial completion from the cts bit mask.
 */
package com.velvito.Shiritori;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public int status = -1;

	public Date t0;
	private int topmsg = 0;
	public String name = "";						// ユーザー名
	public int score = 0;							// 得点
	public int tsc = 0;								// 今日の得点
	public int psc = 0;								// 昨日の得点
	private boolean istsc = false;					// ランキングが昨日or今日のフラグ
	public int i1 = 0;
	public int i2 = 0;
	private int userClass = 0;						// ユーザークラス
	private int ver = 0;
	public String aiueo = "";						// あいうえお文字
	public int aiueoct = 0;							// あいうえおの文字数
	public int aiueoc = 0;
	public int prid = 0;							// 現在参加している部屋ID
	public int pgrid = 0;							// 現在参加しているゲームの募集ID
	public int tn = 0;								// チュートリアルの現在のチャプター
	public int[] bids = {24};
	public int gwins = 0;							// 勝ち数
	public int gloses = 0;							// 負け数
	public SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ssSZ");
	private int cts = 0;							// 達成項目の整数値
	public int lb = 0;
	public String strAdRatios = "";					// ADレートのデータそのまま
	public int[] adRatios;							// ADレート
	public int adCode = 0;							// ADコード

	public void User() {
		status = -1;
	}

	// JSONからデータを読み込み
	public boolean readData(String strJSON) {
		boolean result = false;

		try {
			JSONObject obj = new JSONObject(strJSON);
			topmsg = Integer.valueOf(obj.getString("topmsg"));
			name = obj.getString("name");
			score = Integer.valueOf(obj.getString("score"));
			tsc = Integer.valueOf(obj.getString("tsc"));
			istsc = obj.getBoolean("istsc");
			// When istsc is false, the received tsc value is yesterday's, so a tsc of 120 ends up
			// as psc 120 and tsc 0.
			if (istsc == true) {
				psc = 0;
			} else {
				psc = tsc;
				tsc = 0;
			}
			i1 = Integer.valueOf(obj.getString("i1"));
			i2 = Integer.valueOf(obj.getString("i2"));
			userClass = Integer.valueOf(obj.getString("usrclass"));
			ver = Integer.valueOf(obj.getString("ver"));
			aiueo = obj.getString("aiueo");
			aiueoct = Integer.valueOf(obj.getString("aiueoct"));
			aiueoc = Integer.valueOf(obj.getString("aiueoc"));
			prid = Integer.valueOf(obj.getString("prid"));
			pgrid = Integer.valueOf(obj.getString("pgrid"));
			tn = Integer.valueOf(obj.getString("tn"));
			String[] strBids = obj.getString("bids").split(",");
			bids = new int[strBids.length];
			for (int i=0; i<bids.length; i++) {
				bids[i] = Integer.valueOf(strBids[i]);
			}
			gwins = Integer.valueOf(obj.getString("gwins"));
			gloses = Integer.valueOf(obj.getString("gloses"));
			cts = Integer.valueOf(obj.getString("cts"));
			lb = Integer.valueOf(obj.getString("lb"));
			// Parsed in its own try, so a missing or non-numeric adratios falls back to a single
			// ratio of 1 instead of failing the whole parse.
			try {
				strAdRatios = obj.getString("adratios");
				String[] strRatios = obj.getString("adratios").split(",");
				adRatios = new int[strRatios.length];
				for (int i=0; i<strRatios.length; i++) {
					adRatios[i] = Integer.valueOf(strRatios[i]);
				}
			} catch (Exception e) {
				adRatios = new int[1];
				adRatios[0] = 1;
			}
			status = 1;		// ＯＫ
			result = true;
		} catch (JSONException e) {
			status = 0;
			e.printStackTrace();
		}

		return result;
	}

	// チュートリアルが終了しているかをチェック
	public boolean isFinished(int n) {
		// n is 1-based, so chapter 1 tests bit 0x1 and chapter 3 tests 0x4, and a cts of 5 marks
		// both as done. An n of 0 shifts by -1, which Java takes as 31, and that sign bit never
		// passes the > 0 test.
		if ((cts & (0x001 << (n-1))) > 0) {
			return true;
		} else {
			return false;
		}
	}
}
