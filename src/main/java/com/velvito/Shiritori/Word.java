/*
 * Holds a word, its SQL-quoted form kept in step by setWord (it's becomes 'it''s'), a count and a
 * time.
 */
package com.velvito.Shiritori;

import android.database.DatabaseUtils;

public class Word{

	public String word = "";
	public String escaped = ""; //sqlescaped strings
	public int count = 0;
	public long ltime = 0;

	public Word(){}
	public Word( String initWord ){
		setWord(initWord);
	}

	public void setWord( String strWord ){
		word = strWord;
		escaped = DatabaseUtils.sqlEscapeString(strWord);
	}
}
