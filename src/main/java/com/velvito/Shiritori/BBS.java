/*
 * Holds one page of board posts together with the room settings used to fetch it, and parses a
 * JSON array of post objects into BBSunit entries.
 */
package com.velvito.Shiritori;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBS {
	public int page = -1;
	public int bid;
	public int lid = -1;
	public String roomname;
	public int roomtype;
	public int roomeflt;
	public int rowMaxReuired = -1;
	public int rowMax;
	public int readFilter;

	public boolean isGroup;
	public int status;

	public BBSunit[] data;

	public BBS() {
		bid = 0;
		lid = -1;
		roomname = "";
		roomtype = 0;
		roomeflt = 3;
		page = -1;
		rowMaxReuired = -1;
		rowMax = 0;
	}

	/**
	 * Every element must have all eleven string keys. A missing key or malformed text throws
	 * JSONException, which is only printed; rowMax is then left unchanged, and data may hold a
	 * partly filled array.
	 */
	public void readData(String strJSON) {
		try {
			JSONArray bbsArray = new JSONArray(strJSON);
			int unitMax = bbsArray.length();
			data = new BBSunit[unitMax];
			for (int u = 0; u < unitMax; u++) {
				JSONObject bbsUnit = bbsArray.getJSONObject(u);
				data[u] = new BBSunit(
						bbsUnit.getString("wid"),
						bbsUnit.getString("time"),
						bbsUnit.getString("filter"),
						bbsUnit.getString("name"),
						bbsUnit.getString("titles"),
						bbsUnit.getString("def"),
						bbsUnit.getString("tn"),
						bbsUnit.getString("bid"),
						bbsUnit.getString("fid"),
						bbsUnit.getString("aid"),
						bbsUnit.getString("mid")
						);
			}

			if (data == null) {
				rowMax = 0;
			} else {
				rowMax = data.length;		
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
	/**
	 * Turns each element into a string and puts an empty string wherever getString fails, so the
	 * result always has the array's length.
	 */
	public String[] getJSONArrayStrings(JSONArray jsar) {
		String[] rets = new String[jsar.length()];
		for (int i = 0; i < jsar.length(); i++) {
			try {
				rets[i] = jsar.getString(i);
			} catch (JSONException e) {
				rets[i] = "";

			}
		}
		return rets;
	}
}
