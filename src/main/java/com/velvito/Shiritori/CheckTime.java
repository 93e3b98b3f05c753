/*
 * Keeps a checkTimeOK flag and a checkTime timestamp in shared preferences; update(int, int)
 * writes the time on every call. While the flag is unset, update returns 1 for statuses 1, 3, 4
 * and 8; any other status, or no room whose rid equals pgid, sets the flag, and -1 is returned.
 */
package com.velvito.Shiritori;

import android.content.SharedPreferences;

import java.util.Date;

public class CheckTime {
	
	private final SharedPreferences sharedPreferences;
	
	public CheckTime(SharedPreferences _sharedPreferences){
		sharedPreferences = _sharedPreferences;
	}
	
	public int update(Drooms drooms){
		if(!isCheckOK(false)){
			for(int i = 0; i < drooms.roomsmax; i++){
				if(drooms.rooms[i].rid == drooms.pgid){
					return update(drooms.rooms[i].status,drooms.rooms[i].tl);
				}
			}
			checkOK(true);
		}
		return -1;
	}
	public int update(int status, int tl ){
		
		sharedPreferences.edit().putLong("checkTime", (new Date()).getTime()).commit();		// 自動起動チェックを兼ねて
		
		if(!isCheckOK(false)){
			switch(status){
			case 1:
			case 4:
			case 3:
			case 8:
				return 1;
			default:
				checkOK(true);
			}
		}
		return -1;
	}
	public void checkOK(boolean mode){
		sharedPreferences.edit().putBoolean("checkTimeOK", mode).commit();
	}
	public boolean isCheckOK(boolean mode){
		return (sharedPreferences!=null)?sharedPreferences.getBoolean("checkTimeOK", mode):mode;
	}

}
