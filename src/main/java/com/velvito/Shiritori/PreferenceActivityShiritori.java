/*
 * Shows the preference screen from R.xml.preference and then creates a NightFilm bound to this
 * activity.
 */
package com.velvito.Shiritori;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceActivityShiritori extends PreferenceActivity {
	
	private NightFilm nightFilm;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preference);
		
	    nightFilm = new NightFilm(PreferenceActivityShiritori.this);
	}
}
