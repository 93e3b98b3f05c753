/*
 * Opens the SQLite database "SHI" at version 1. On first creation it builds the books, curi, puri
 * and vars tables in one transaction. isOK reports false while onCreate runs.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Items extends SQLiteOpenHelper {
	private static final int DATABEASE_VERSION = 1 ;
	private boolean status = true;
	public boolean isOK() {
		return status;
	}
	public Items(final Context context) {
		super(context, "SHI", null, DATABEASE_VERSION);
	}
	private String implode (final String glue, final String[] data)
	{
		String ret = "";
		// Null or empty input gives "", one item comes back alone, and more items are joined, e.g.
		// ("a","b") with ", " gives "a, b".
		if (data == null || data.length == 0) {
			return ret;
		}
		for (int i = 0; i < data.length; i++)
		{
			ret += (i == 0 ? "" : glue) + data[i] ;
		}
		return ret;
	}
	private void createTabke(final SQLiteDatabase db, final String tableName, final String[] fields) {
		db.execSQL("create table " + tableName + " ("
				+ implode(", ", fields)
				+ ");");
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// status is false only while onCreate runs; it is set back to true after the transaction
		// ends, whether or not the tables were made.
		this.status = false;
		db.beginTransaction();
		try {
			db.execSQL("create table books ("
					+ fields("bid integer primary key",
							 "lang text not null",
							 "cardsmax integer not null",
							 "title text not null",
							 "prefatory text not null",
							 "bookimg text",
							 "levelmax integer not null")
					+ ");");
			// curi
			db.execSQL("create table curi (huri text primary key);");
			// puri
			db.execSQL("create table puri (huri text primary key, himg text not null, uri text not null, cls integer not null, src text not null, ts long not null, matrix text not null DEFAULT '1,0,0,0,1,0,0,0,1', avecolor long not null DEFAULT 0,colormatrix text not null DEFAULT '1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0');");
			// vars
			db.execSQL("create table vars (id integer primary key autoincrement, name text not null, value text not null);");
			// If any statement throws, this line is skipped and endTransaction rolls back all four
			// tables; the exception is not passed on.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		this.status = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	private String fields(final String... strings) {
		String ret;
		// Joins column definitions with ", ", e.g. ("bid integer primary key", "lang text not
		// null") gives "bid integer primary key, lang text not null".
		if (strings.length == 0) {
			ret = "";
		} else if (strings.length == 1) {
			ret = strings[0];
		} else {
			ret = strings[0];
			for (int i = 1; i < strings.length; i++) {
				ret += ", " + strings[i];
			}
		}
		return ret;
	}
}
