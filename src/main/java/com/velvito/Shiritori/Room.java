/*
 * A serializable snapshot of one game room. readData() fills the fields from a JSON object in
 * which every value, numbers included, is held as a string. Delimited strings become int arrays
 * through explode() and explodeTwice(), and the fixed-width names string is split into unames.
 * clone() uses Object.clone, so arrays are shared between a copy and its original.
 */
package com.velvito.Shiritori;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Room implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	public int rid;
	public String memo;//memo
	public int wid;//wid
	public int cid;//cid
	public String lang;
	public String key;
	public int timeout0;
	public int timeout1;
	public int minscore;
	public String post;
	public int type;
	public String name;
	public String chat;
	public int speed;
	public int sexual;
	public int manual;
	/**
	 * Defaults to empty; readData() resets both uid and uids to empty and parses their JSON keys
	 * into teamNumber and order.
	 */
	public String uid = "";
	public String uids = "";
	public int teamNumber;
	public int maxscore;
	public String trim;
	public int bonus;
	public int ord;
	public String subkey;
	public int maxr;
	public int lb;
	public int status;
	public int teams;
	public int order;
	public int[][] wids;//wids
	public int uidsmax;//uidsmax
	public Date tlimit;//tlimit
	public int tmax = 0;
	public int[] pcounts;
	public int deposit;//deposit
	public double rate;//rate
	public int[] scores;//scores
	public int ver;//ver
	public int[] pscores;//pscores
	public int pid;//pid
	public int preview;//preview
	public int hintid;//hintid
	public int visible;//visible
	public int btype;//btype
	public int fid;//fid
	public int bid;//bid
	/*tl*/
	public int tl; //tl
	public int tstatmax; //tstatmax
	public int passcode; //passcode
	public int gid; //gid
	public int rlv; //rlv
	public int theme; //theme
	public int out; //out
	public int namelen; //namelen
	public String strUnames;
	/**
	 * Sized to uidsmax, with unused slots holding "" rather than null.
	 */
	public String[] unames;
	public int human;
	/**
	 * One int array per block; if the "bscores" text is absent or bad, each block holds the
	 * matching pscores value alone.
	 */
	public int[][] bscores;
	private String[] bscorestemp;
	private String strbscores;
	public boolean isGroup;
	public int lid;
	public int useitem;
	public int usebbs;
	public Room(){
		
	}
	@Override
	public Room clone() throws CloneNotSupportedException {
		return (Room) super.clone();

	}
	/**
	 * Any failure stops the read and returns false. Fields set before the failure keep their new
	 * values and later fields keep their old ones.
	 */
	boolean readData(JSONObject o){
		boolean success = true;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			rid = Integer.parseInt(o.getString("rid"));
			memo = o.getString("memo");//memo            
			wid = Integer.parseInt(o.getString("wid"));//wid
			cid = Integer.parseInt(o.getString("cid"));//cid
			lang = o.getString("lang").trim();
			key = o.getString("key");
			timeout0 = Integer.parseInt(o.getString("timeout0"));
			timeout1 = Integer.parseInt(o.getString("timeout1"));
			minscore = Integer.parseInt(o.getString("minscore"));
			post = o.getString("post");
			type = Integer.parseInt(o.getString("type"));
			name = o.getString("name");
			chat = o.getString("chat");
			speed = Integer.parseInt(o.getString("speed"));
			sexual = Integer.parseInt(o.getString("sexual"));
			uid = "";
			teamNumber = Integer.parseInt(o.getString("uid"));
			maxscore = Integer.parseInt(o.getString("maxscore"));
			trim = o.getString("trim");
			bonus = Integer.parseInt(o.getString("bonus"));
			ord = Integer.parseInt(o.getString("ord"));
			subkey = o.getString("subkey");
			maxr = Integer.parseInt(o.getString("maxr"));
			lb = Integer.parseInt(o.getString("lb"));
			status = Integer.parseInt(o.getString("status"));
			teams = Integer.parseInt(o.getString("teams"));
			uids = "";
			order = Integer.parseInt(o.getString("uids"));
			wids = explodeTwice(";", ",", o.getString("wids"));//wids
			uidsmax = Integer.parseInt(o.getString("uidsmax"));//uidsmax
			strUnames = o.getString("unames");
			tlimit = df.parse(o.getString("tlimit"));//tlimit
			tmax = Integer.parseInt(o.getString("tmax"));
			pcounts = explode(",", o.getString("pcounts"));
			// Parsed as an integer and widened to double, so a text with a fraction makes the read
			// fail.
			rate = Integer.parseInt(o.getString("rate"));
			deposit = Integer.parseInt(o.getString("deposit"));
			scores = explode(",", o.getString("scores"));
			ver = Integer.parseInt(o.getString("ver"));
			pscores = explode(",", o.getString("pscores"));//pscores
			pid = Integer.parseInt(o.getString("pid"));//pid
			preview = Integer.parseInt(o.getString("preview"));//preview
			hintid = Integer.parseInt(o.getString("hintid"));//hintid
			visible = Integer.parseInt(o.getString("visible"));//visible
			btype = Integer.parseInt(o.getString("btype"));//btype
			fid = Integer.parseInt(o.getString("fid"));//fid
			manual = Integer.parseInt(o.getString("manual"));//manual
			bid = Integer.parseInt(o.getString("bid"));//bid
			// Parsed as a float and truncated toward zero, so "12.9" gives 12.
			tl = (int) Float.parseFloat(o.getString("tl"));//tl
			tstatmax = Integer.parseInt(o.getString("tstatmax"));//tstatmax
			passcode = Integer.parseInt(o.getString("passcode"));//passcode
			gid = Integer.parseInt(o.getString("gid"));//gid
			rlv = Integer.parseInt(o.getString("rlv"));//rlv
			theme = Integer.parseInt(o.getString("theme"));//theme
			out = Integer.parseInt(o.getString("out"));//out
			namelen = Integer.parseInt(o.getString("namelen"));//namelen
			// Counts whole names of namelen characters: 30 characters with namelen 10 gives 3. A
			// namelen of 0 throws, which makes readData() return false. uidsmax is raised when
			// more names are present.
			currentusermax = strUnames.length() / namelen;
			if (currentusermax > uidsmax) uidsmax = currentusermax;
			unames = new String[uidsmax];
			//一旦すべて初期化。
			for (int i=0;i<uidsmax;i++){
				unames[i] = "";
			}
			for (int i=0;i<currentusermax;i++){
				// Each name is its fixed-width slice, trimmed; leftover characters past the last
				// whole slice are ignored.
				unames[i] = strUnames.substring(i * namelen, (i + 1) * namelen).trim();
			}
			//存在するものだけ
			//bscores
			try{
				bscorestemp = o.getString("bscores").split(";");
				bscores = new int[bscorestemp.length][];
				for (int i=0;i<bscorestemp.length;i++){
					bscores[i] = explode(",", bscorestemp[i]);
				}
			} catch (Exception e){
				bscores = new int[pscores.length][];
				for (int i=0;i<pscores.length;i++){
					bscores[i] = new int[]{pscores[i]};
				}
			}
			isGroup = (lb > 0);
			lid = Integer.parseInt(o.getString("lid"));//lid
			useitem = Integer.parseInt(o.getString("useitem"));//useitem
			usebbs = Integer.parseInt(o.getString("usebbs"));//usebbs
			human = Integer.parseInt(o.getString("human"));//human
			
			
		} catch (Exception e){			
			success = false;
		}
		return success;
	}
	public int currentusermax;
	/**
	 * A blank string gives null. Otherwise the string is split on the regular expression p and
	 * every part must be an integer: "1,2,3" gives {1,2,3}. Trailing empty parts are dropped by
	 * split, so "1,2," gives {1,2}.
	 */
	int[] explode(String p, String str){
		if (str.trim().length() == 0){
			return null;
		} else {
			String[] parts = str.split(p);
			int[] re = new int[parts.length];
			for (int i=0;i<parts.length;i++){
				re[i] = Integer.parseInt(parts[i]);
			}
			return re;
		}
	}
	/**
	 * Behaves the same as explode(), and also returns ints.
	 */
	int[] explodeToString(String p, String str){
		if (str.trim().length() == 0){
			return null;
		} else {
			String[] parts = str.split(p);
			int[] re = new int[parts.length];
			for (int i=0;i<parts.length;i++){
				re[i] = Integer.parseInt(parts[i]);
			}
			return re;
		}
	}
	
	/**
	 * The last character is removed before splitting, on the assumption that the text ends with a
	 * separator. For example, "1,2;3,4;" becomes "1,2;3,4" and then {{1,2},{3,4}}. A blank group
	 * becomes a null row.
	 */
	int[][] explodeTwice(String pL, String pSmall, String str){
		if (str.trim().length() == 0){
			return null;
		} else {
			String[] parts = str.substring(0, str.length() - 1).split(pL);
			int[][] re = new int[parts.length][];
			for (int i=0;i<parts.length;i++){
				re[i] = explode(pSmall, parts[i]);
			}
			return re;
		}
	}
}
