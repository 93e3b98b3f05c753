/*
 * One board post built from eleven string fields. The time is parsed as "yyyy-MM-dd HH:mm:ss",
 * falls back to the current time if parsing fails, and is formatted back into strDate, so strDate
 * is never empty. Each numeric field goes through Integer.parseInt, so a bad number makes the
 * constructor throw.
 */
package com.velvito.Shiritori;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BBSunit implements Cloneable {
	public int wid;
	public Date time;
	public int filter;
	public String strDate;
	public String name;
	public String titles;
	public String strPost;
	public int teamnumber;
	public int bid;
	public int fid;
	public int aid;
	public int mid;
	public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public BBSunit(String strWid, String strTime, String strFilter, String strName, String strTitles, String strPost, String strTeamNumber, String strBid, String strFid, String strAid, String strMid) {
		// On a ParseException the current moment is used, so strDate below always has a formatted
		// value.
		try {time = sdf.parse(strTime);}
		catch(ParseException pe) {time = new Date();}
		// Non-numeric or null input throws NumberFormatException, and no object is returned.
		wid = Integer.parseInt(strWid);
		strDate = sdf.format(time);
		filter = Integer.parseInt(strFilter);
		name = strName;
		titles = strTitles;
		this.strPost = strPost;
		teamnumber = Integer.parseInt(strTeamNumber);
		bid = Integer.parseInt(strBid);
		fid = Integer.parseInt(strFid);
		aid = Integer.parseInt(strAid);
		mid = Integer.parseInt(strMid);
	}
	
	/**
	 * Object.clone is shallow: the copy shares the same Date and SimpleDateFormat instances.
	 */
	@Override
	public BBSunit clone() throws CloneNotSupportedException {
		return (BBSunit)super.clone();
	}
}
