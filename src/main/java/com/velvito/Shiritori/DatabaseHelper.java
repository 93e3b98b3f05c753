/*
 * Keeps the game's local SQLite data: a table of words with how often and when each was last used,
 * and a vars table of named integer values. Callers must put an open database in cdb before
 * calling get, set, getWord, useWord or topWords, since these read it directly. useWord builds on
 * getWord to insert or bump a word. The typed getInt, is and set overloads all go through the
 * string get and set.
 */
package com.velvito.Shiritori;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// Version 18: a database stored at an older version runs onUpgrade, which drops and
		// rebuilds both tables, so the word history and vars are reset.
		super(context, "SHI", null, 18);
	}

	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	public void createTables(SQLiteDatabase db) {
		// gtime is seeded with the creation time in milliseconds since the epoch.
		String stime = String.valueOf((new Date()).getTime());
		// Errors are swallowed, and a failing statement skips every later one in the block, which
		// can leave the tables partly set up.
		try {
			db
					.execSQL("create table shiwordslocal (word text primary key, cnt integer, ltime integer);");
			db.execSQL("create index ixwordscnt on shiwordslocal (cnt);");
			db.execSQL("create index ixwordsltime on shiwordslocal (ltime);");
			db.execSQL("create table vars (var text primary key, val integer);");
			db.execSQL("insert into vars (var, val) values ('gtime',"+stime+");");
			db.execSQL("insert into vars (var, val) values ('kpost',0);");
			db.execSQL("insert into vars (var, val) values ('spost',0);");
			db.execSQL("insert into vars (var, val) values ('kpostok',0);");
			db.execSQL("insert into vars (var, val) values ('spostok',0);");
			db.execSQL("insert into vars (var, val) values ('creditfinished',0);");
		} catch (Exception e) {
		}

	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop failures are ignored, so a missing table does not stop the rebuild below.
		try {
			db
					.execSQL("drop table shiwordslocal;");
			db.execSQL("drop table vars;");
		} catch (Exception e) {
		}
		createTables(db);
	}

	public SQLiteDatabase cdb = null;
	
	/**
	 * Returns the val column as text, or null when no row has that name.
	 */
	public String get(String name) {
		Cursor cur = cdb.rawQuery(
				"select var, val from vars where var = ?",
				new String[] { String.valueOf(name) });
		cur.moveToFirst();
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		} else {
			String s = cur.getString(1);
			cur.close();
			return s;
		}
	}
	/**
	 * Yields 0 both for a missing name, where Integer.valueOf(null) throws, and for text that is
	 * not a number.
	 */
	public int getInt(String name) {
		int ret = 0;
		try {
			ret = Integer.valueOf(get(name));
		} catch (Exception e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Replaces a value by a delete followed by an insert, since var is the primary key. Failures
	 * are ignored, and the given value is returned anyway.
	 */
	public String set(String name, String value) {
		try {
			cdb.execSQL("delete from vars where var=?;",
					new Object[] { String.valueOf(name) });
			cdb.execSQL("insert into vars (var,val) values (?,?);",
					new Object[] { String.valueOf(name), String.valueOf(value) });
		} catch (Exception e) {
		}
		return value;
	}
	/**
	 * Booleans are stored as 1 or 0, which is reads back.
	 */
	public boolean set(String key, boolean on) {
		set(key, on ? "1" : "0");
		return on;
	}
	public int set(String key, int i) {
		set(key, String.valueOf(i));
		return i;
	}
	/**
	 * True only when the stored value parses to exactly 1; a missing name or any other number
	 * gives false.
	 */
	public boolean is(String key) {
		boolean b = false;
		String g = get(key);
		if(g != null) {
			try {
				int i = Integer.valueOf(g);
				if(i == 1) b = true;
			} catch (Exception e) {
			}
		}
		return b;
	}
	
	/**
	 * ltime -1 marks a word with no row. word.escaped is placed straight into the SQL, so it must
	 * form a complete SQL literal.
	 */
	public Word getWord(String strWord) {
		Word word = new Word(strWord);
		Cursor cur = cdb.rawQuery(
				"select cnt, ltime from shiwordslocal where word = "
						+ word.escaped, null);
		if (cur.getCount() == 0) {
			word.ltime = -1;
		} else {
			cur.moveToFirst();
			word.count = cur.getInt(0);
			word.ltime = cur.getLong(1);
		}
		cur.close();
		return word;
	}
	/**
	 * A count of 0 is treated as a new word, inserted with count 1 and the current time; otherwise
	 * the count goes up by one and ltime is reset. The row is then read back, so the caller sees
	 * the stored values.
	 */
	public Word useWord(String strWord) {
		Word word = getWord(strWord);
		String stime = String.valueOf((new Date()).getTime());
		if (word.count == 0) {
			try {
				cdb
						.execSQL("insert into shiwordslocal (word, cnt, ltime) values ("
								+ word.escaped
								+ ",1,'"
								+ stime
								+ "');");
			} catch (Exception e) {
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("cnt", word.count + 1);
			cv.put("ltime", stime);
			cdb.update("shiwordslocal", cv, "word=" + word.escaped, null);
		}
		return getWord(strWord);
	}

	public Word[] topWords() {
		return topWords(10);
	}

	/**
	 * Returns null, not an empty array, when the table has no rows; otherwise it returns at most
	 * num words, highest count first.
	 */
	public Word[] topWords(int num) {
		Word[] words = null;
		Cursor cur = cdb
				.rawQuery(
						"select word, cnt, ltime from shiwordslocal order by cnt desc limit "
								+ String.valueOf(num) + ";", null);
		int i = 0;
		if (cur.moveToFirst()) {
			if (cur.getCount() == 0) {
			} else {
				words = new Word[cur.getCount()];
				do {
					words[i] = new Word(cur.getString(0));
					words[i].count = cur.getInt(1);
					words[i].ltime = cur.getLong(2);
					i++;
				} while (cur.moveToNext());
			}
		}
		cur.close();
		return words;
	}
}
