/*
 * Parses a JSON array of objects, each with title, tno, goal and memo strings, into the data array
 * of TutorialUnit. On a JSONException, entries after the failing one stay null.
 */
package com.velvito.Shiritori;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tutorials {
	public TutorialUnit[] data;

	public void readData(String json) {
		try {
			JSONArray jsonarray = new JSONArray(json);
			data = new TutorialUnit[jsonarray.length()];
			for(int i=0; i<jsonarray.length(); i++){
				JSONObject obj = new JSONObject(jsonarray.getString(i));
				data[i] = new TutorialUnit(obj.getString("title"), Integer.valueOf(obj.getString("tno")), obj.getString("goal"), obj.getString("memo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class TutorialUnit {
		public String title;
		public int chapterOfTutorials;
		public String[] goals;
		public String memo;

		public TutorialUnit(String _title, int _tno, String _goals, String _memo) {
			title = _title;
			chapterOfTutorials = _tno;
			// Goals are separated by ';', so "a;b" gives two goals, and an empty goal string gives
			// one empty goal.
			goals = _goals.split(";");
			memo = _memo;
		}
	}
}
