/*
 * Loads the lobby data: refresh() starts a DroomsThread whose result is posted back to this
 * object's Handler, and run() parses the returned JSON array into the public fields and rooms.
 * Results go out through DroomsFunction. A failed fetch sets isWaitingToCall and calls
 * OnDroomsErrorBeforeRetry until the retries are spent, then calls OnDroomsErrorJSON. EXPIRED
 * calls OnDroomsExpired. Every other reply calls OnDroomsReturn after parsing, even when parsing
 * failed. isLoadingNow stays true from refresh() until run() finishes.
 */
package com.velvito.Shiritori;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drooms implements Runnable{
	/**
	 * One slot beyond the server's count is reserved in rooms for the local room appended after
	 * parsing.
	 */
	private static final int EXTRA_LOCAL_ROOM_MAX = 1;
	public static final int EXTRA_LOCAL_ROOM_TAKAYAMAYA_FID = 135;

	public interface DroomsFunction {
		public abstract void OnDroomsReturn();
		public abstract void OnDroomsExpired();
		public abstract void OnDroomsErrorJSON();
		public abstract void OnDroomsErrorBeforeRetry();
	}

	public DroomsThread droomsThread;
	
	// retrieved data from server
	public String strTeamsWeek[];
	public String strNoWords[];
	public String strAuthorizedDomains[];
	public String strTitle0;	public String strTitle0Next;	public String strTitle0Future;
	public String strTitle1;		public String strTitle1Next;	public String strTitle1Future;
	public int    iScore=0;		public int iScoreOld=0;
	public int    i1=0;
	public int    i2=0;
	public int    pgid=0;
	public int    orz=0;
	public String strItems;
	public String strSexual;
	public String strAicode;
	public Aiueo aiueo = new Aiueo("");
	public String ip = "";
	public int    todayScore=0;
	public int    tpoint=0;
	public int    aiueoct=0;
	public int    aiueoc=0;
	public int    prid=0;
	public int    roomsmax=0;
	public int    tmrSec=0;	
	public String waitmsg="";
	public TextViewLink[] textViewTopLinks;
	public String[] teamNames;
	
	public Room rooms[];
	
	private final ColorDecoder cd;
	public String strUrl;
	public int status=-1;
	private final Context c;
	public int nextStepScore0=0;
	public int nextStepScore1=0;
	public int teamScores[];
	public int teamScoresOld[];
	public int teamNumber;
	public int teamScoresSum = 0;
	public int displayWidth = -1;
	public int barWidth = -1;
	public int lbs[];
	

	private final String strStatus="";
		
	public String[] strTeamScores = {"0","0"};
	public int retryCount=0;
	public int retryCountMax=5;
	public boolean isWaitingToCall=false;
	public boolean isLoadingNow=false;
	
	public float fBarRate0 = 0;
	public float fBarRate1 = 0;
	public float fBarRateV = 1f;
	
	/**
	 * The Handler is created on the constructing thread, so run() is posted to that thread's
	 * Looper; Drooms must be built on a thread that has one.
	 */
	private final Handler handler = new Handler();
	private final LogSora L;
	private final DroomsFunction droomsFunction;


	public Drooms(Context context, DroomsFunction _droomsFunction, int _lbs[]){
		teamScores = new int[] {0, 0};
		teamScoresOld = new int[] {0, 0};
		
		cd = new ColorDecoder();
		c = context;
		status = -1;
		droomsFunction=_droomsFunction;
		// lbs is cloned here and again on each refresh, so later changes to the caller's array do
		// not alter requests.
		lbs = _lbs.clone();
		L = new LogSora(context);
	}
	
	public void refresh(boolean sexh, String mlang){
		L.v("SHI","Start drooms.");

		isLoadingNow = true;
		droomsThread = new DroomsThread(handler,this);
		droomsThread.strUrl = strUrl;
		droomsThread.sexh = (sexh) ? "1" : "0";
		droomsThread.lg = mlang;
		droomsThread.lbs = lbs.clone();
		droomsThread.start();
	}

	/**
	 * Linear search by rid. Returns null when rooms has not been loaded or no entry matches.
	 */
	public Room getRoomObject(int _rid){
		if (rooms!=null){
			Room room;
			for (int i=0; i<rooms.length; i++){
				room=rooms[i];
				if (room.rid == _rid) return room;
			}
		}
		return null;
	}

	public void run(){
		L.v("SHI", "drooms...process 1");
		
		status = -1;
		// A failed transport (status not 1), a missing body, or the literal text null all count as
		// errors before any parsing starts.
		if (droomsThread.status != 1 || droomsThread.strJSON==null || droomsThread.strJSON.compareTo("null")==0){
			status = 2;

			// Error => Alert
			if (retryCount++ < retryCountMax) {
				isWaitingToCall = true;
				droomsFunction.OnDroomsErrorBeforeRetry();
			}
			else {
				droomsFunction.OnDroomsErrorJSON();
			}
			isLoadingNow = false;
			return;
		} else {
			retryCount=0;
			isWaitingToCall = false;

			try {
				JSONArray jsonArray;
				JSONObject jo_rooms=null;
				jsonArray = new JSONArray(droomsThread.strJSON);

				// Element 0 is the status word. NG and unknown words still go on to parse the
				// remaining elements, with status 2.
				String statusWord = jsonArray.getString(0);
				if (statusWord.compareTo("OK")==0){
					status = 1;
				} else if (statusWord.compareTo("NG")==0){
					status = 2;
				} else if (statusWord.compareTo("EXPIRED")==0){
					status = 3;
					droomsFunction.OnDroomsExpired();
					isLoadingNow = false;
					return;
				} else {
					status = 2;
				}

				// Element 5 is an object keyed by each lbs value with a .0 suffix, e.g. lbs entry
				// 2 selects key "2.0", whose array lists that lobby's rooms. It is null when
				// absent.
				jo_rooms = jsonArray.optJSONObject(5);
				
				{
					JSONArray ja;
					ja = jsonArray.getJSONArray(6);
					strTeamsWeek = getJSONArrayStrings(ja);
				}
				ip = jsonArray.getString(7);
				int lbsi, ri, size_of_rooms_array, roomindex=0;
				// Element 32 is the server's room count. For example, 10 gives roomsmax 11 and an
				// array of 12 slots, which leaves space for the local entry.
				roomsmax = Integer.parseInt(jsonArray.getString(32)) + EXTRA_LOCAL_ROOM_MAX;
				rooms = new Room[roomsmax+1];
				// Rooms are appended in lbs order, so the array follows the caller's lobby order.
				for (lbsi=0; lbsi<lbs.length; lbsi++){
					JSONArray rooms_array;
					rooms_array = (jo_rooms==null) ? null : jo_rooms.optJSONArray(Integer.toString(lbs[lbsi]) + ".0");
					if (rooms_array != null){
						size_of_rooms_array = rooms_array.length();
						for (ri=0; ri<size_of_rooms_array; ri++){
							JSONObject jo_room;
							jo_room = jo_rooms.getJSONArray(Integer.toString(lbs[lbsi]) + ".0").getJSONObject(ri);
	
							rooms[roomindex] = new Room();
							rooms[roomindex].readData(jo_room);
							roomindex+=1;
						}
					}
				}
				// The local room takes the slot just after the last server room, and only its fid
				// is set.
				rooms[roomindex] = new Room(); 
				rooms[roomindex].fid = EXTRA_LOCAL_ROOM_TAKAYAMAYA_FID;		// LAST
				
				L.v("SHI", "drooms...process 2");
				// The old values are kept in the *Old fields before the new ones overwrite them.
				teamScoresOld[0] = teamScores[0];
				teamScoresOld[1] = teamScores[1];
				iScoreOld = this.iScore;
				jsonArray.getString(8);
				this.iScore = Integer.parseInt(jsonArray.getString(9));
				this.i1 = Integer.parseInt(jsonArray.getString(10));
				this.i2 = Integer.parseInt(jsonArray.getString(11));
				strNoWords = jsonArray.getString(12).split(";");
				strSexual= jsonArray.getString(13);
				strAicode= jsonArray.getString(14);
				aiueo	= new Aiueo(strAicode);
				strAuthorizedDomains = jsonArray.getString(15).split(",");
				strItems = jsonArray.getString(16);
				// The current and Next titles start equal on each load.
				strTitle0 = strTitle0Next = jsonArray.getString(17);
				strTitle0Future = jsonArray.getString(18);
				this.nextStepScore0 = Integer.parseInt(jsonArray.getString(19));
				strTitle1 = strTitle1Next = jsonArray.getString(20);
				strTitle1Future = jsonArray.getString(21);
				this.nextStepScore1 = Integer.parseInt(jsonArray.getString(22));
				this.teamNumber = Integer.parseInt(jsonArray.getString(23));
				// Element 24 holds two comma-separated team scores, e.g. "120,80" gives teamScores
				// {120,80} and teamScoresSum 200.
				strTeamScores = jsonArray.getString(24).split(",",2);
				for (int i=0; i<2; i++){
					teamScores[i] = Integer.valueOf(strTeamScores[i]);
				}
				teamScoresSum = teamScores[0] + teamScores[1];
				todayScore = Integer.parseInt(jsonArray.getString(25));
				this.tmrSec = Integer.parseInt(jsonArray.getString(26));
				this.prid = Integer.parseInt(jsonArray.getString(27));
				this.aiueoct = Integer.parseInt(jsonArray.getString(28));
				this.aiueoc = Integer.parseInt(jsonArray.getString(29));
				this.pgid = Integer.parseInt(jsonArray.getString(30));
				this.waitmsg = jsonArray.getString(31);
				this.tpoint = Integer.parseInt(jsonArray.getString(33));
				this.orz = Integer.parseInt(jsonArray.getString(34));
			} catch (JSONException e) {
				status = 2;
				L.w("SHI", "catch the exception in drooms process 2!");
				e.printStackTrace();
			}
			
			L.v("SHI","Finished drooms.");
			droomsFunction.OnDroomsReturn();
			isLoadingNow = false;
			return;
		}
	}

	/**
	 * Maps lb 2 to 1, 3 to 2 and any other value to 0.
	 */
	private int categoryOf(int lb) {
		int ret = 0;
		if (lb == 2) ret = 1;
		else if (lb == 3) ret = 2;
		return ret;
	}

	// JSONArrayからString[]への型変換
	public String[] getJSONArrayStrings(JSONArray ja){
		// An element that cannot be read as a string becomes an empty string, so the result always
		// has ja.length() entries.
		String[] rets;
		rets = new String[ja.length()];
		for(int i = 0; i < ja.length(); i++){
			try {
				rets[i] = ja.getString(i);
			} catch (JSONException e) {
				rets[i] = "";
			}
		}
		return rets;
	}	
}
