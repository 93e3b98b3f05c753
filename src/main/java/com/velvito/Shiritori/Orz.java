/*
 * Holds one record read from a JSON object: readData replaces the constructor's defaults with rid,
 * orz, orzA, the previous word and the array of next words.
 */
package com.velvito.Shiritori;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orz implements Serializable, Cloneable{
	
	private static final long serialVersionUID = 1L;
	
	public int rid;
	public int status;
	public int orz;
	public int orzA;
	public String prevWord;
	public String[] nextWords;
	
	public Orz(){
		rid = -1;
		orz = 0;
		orzA = 0;
		prevWord = "";
		nextWords = new String[] { "", "", "" };
	}
	
	/**
	 * A missing key or wrong type throws JSONException, which is printed and turned into false;
	 * fields assigned before the failing key keep their new values.
	 */
	boolean readData(JSONObject jo){	
		try {
			rid = jo.getInt("rid");
			orz = jo.getInt("orz");
			orzA = jo.getInt("orzA");
			prevWord = jo.getString("pvw");
			JSONArray jsa = jo.getJSONArray("nws");
			nextWords = new String[jsa.length()];
			for(int i = 0; i < jsa.length(); i ++) {
				nextWords[i] = jsa.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@Override
    public Orz clone() throws CloneNotSupportedException {
    	return (Orz) super.clone();
    }
}
