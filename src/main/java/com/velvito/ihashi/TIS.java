/*
 * Runs one exchange on a background TisThread and turns its result into callbacks. refresh copies
 * ss, nonce, ks and ps onto a fresh thread, passing two of the ps values through Pen.putValue, and
 * starts it. run reads the thread's status and strJSON, so it must only run after that thread
 * finishes. Status 1 retries up to retryCountMax before a final fatal error; status 0 parses p0 to
 * p5 into rs and reports OK or error to TisFunction.
 */
package com.velvito.ihashi;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class TIS implements Runnable{
	private static final String VERSION_ROOT = "Takayama";
	private static final boolean IS_DEBUG_MODE = false;
	private static final int VERSION_CODE = 1;
	private static final String TARGET_POINT = "kKsqgXhroZt/MmJ2Cg8CN1sQFVMlJ9UtFw4v0ZwRRlVDA5lff9p3NZSbOYNZOSSH96k=";
	private static final int DEFAULT_SCREEN_WIDTH = 640;
	private static final int DEFAULT_SCREEN_HEIGHT = 480;
	private static final long TAKAYAMA_ITEM_TYPE_MAX = 7L;
	public static final int retryCountMax = 3;
	public static final String[] TEST_ITEM_IDs = {
		"android.test.purchased",
		"android.test.canceled",
		"android.test.refunded",
		"android.test.item_unavailable"
	};

	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so TIS must be
	 * created on a thread that has one.
	 */
	private final Handler handler = new Handler();
	public String ss;
	public int nonce;
	public long[] ps = new long [3];
	public String[] ks = new String [3];
	public long[] rs = new long [3 * 2];
	public int status;
	public int retryCount = 0;
    public TisThread tisThread;
    public boolean isCalling = false;
    public boolean terminate;
    private IhashiCome10.Pen pen;
    private IhashiCome10 ihashi;
    private final TisFunction tisFunction;
    /**
     * Stays 6 until a response sets it from p4.
     */
    private int takayamaItemType = 6;
    public int getTakayamaItemType() {
		return takayamaItemType;
	}

    /**
     * Non-numeric or null payloads give 0 instead of throwing.
     */
    public static final int getTakayamaItemType(String strPayload){
        int takayamaItemType = 0;
		try{
    		takayamaItemType = getTakayamaItemType(Long.valueOf(strPayload));
    	}catch(Exception ex){
   			takayamaItemType = 0;
    	}
		return takayamaItemType;
    }
    	
    public static final int getTakayamaItemType(long lBid){
    	// Remainder by 7, so 23 gives 2; Java's % keeps the sign, so a negative ID gives -6 to 0.
    	return  (int) (lBid % TAKAYAMA_ITEM_TYPE_MAX);
    }
    
    private String strItemId = "";
    public String getItemID(){
    	return strItemId;
    }
    // テスト用アイテムIDが含まれていれば、その位置以降だけを残す
    public static final String trimItemID(String itemID){
	    // The first test ID in array order that appears wins, cut from its last occurrence:
	    // "x.android.test.purchased" becomes "android.test.purchased". With no match the ID is
	    // returned unchanged.
	    for(int i=0;i< TEST_ITEM_IDs.length;i++){
	    	int loc = itemID.lastIndexOf(TEST_ITEM_IDs[i]);
	    	if(loc>=0){
	    		itemID = itemID.substring(loc);
	    		break;
	    	}
	    }
    	return itemID;
    }
    public String setItemID(String itemID){
    	strItemId = trimItemID(itemID);
    	return strItemId;
    }

    public TIS(TisFunction tisFunction){
    	super();
    	this.tisFunction = tisFunction;
    	this.status = 1;
        this.ihashi = new IhashiCome10();
    	this.pen = new IhashiCome10.Pen(ihashi.wakiya(DEFAULT_SCREEN_WIDTH, DEFAULT_SCREEN_HEIGHT));
    }
    
    public void refresh(){
    	isCalling = true;
    	// A new thread object each time, because a Thread can be started only once.
    	tisThread = new TisThread(handler,TIS.this);
    	tisThread.isDebugMode = IS_DEBUG_MODE;
    	tisThread.versionRoot = VERSION_ROOT;
    	tisThread.versionCode = VERSION_CODE;
    	tisThread.targetPoint = TARGET_POINT;
    	tisThread.defaultScreenWidth = DEFAULT_SCREEN_WIDTH;
    	tisThread.defaultScreenHeight = DEFAULT_SCREEN_HEIGHT;
    	tisThread.ss = ss;
    	tisThread.nonce = nonce;
    	// Adds (n % 100) * 101 for a random positive n, which is 0 to 9999 in steps of 101; n =
    	// 1234 adds 34 * 101 = 3434.
    	tisThread.ps[0] = pen.putValue(ps[0] + pen.mt.nextPositiveInt() % 100 * 101);
    	tisThread.ps[1] = ps[1];
    	tisThread.ps[2] = pen.putValue(ps[2]);
    	tisThread.ks[0] = ks[0];
    	tisThread.ks[1] = ks[1];
    	tisThread.ks[2] = ks[2];
    	tisThread.ihashi = ihashi;
    	tisThread.start();
    }
    
	@Override
	public void run() {
		// Setting terminate drops a result: the counters reset and no callback runs.
		if(terminate){
			retryCount = 0;
			isCalling = false;
			return;
		}

		status = tisThread.status;
		switch(status){
		case 1:
			status = 1;
			// Post-increment: counts 0, 1 and 2 give three retry callbacks while isCalling stays
			// true, and the fourth failure ends with OnTisFatalError.
			if(retryCount++ < retryCountMax){
				tisFunction.OnTisFatalErrorBeforeRetry();
			}else{
				isCalling = false;
				tisFunction.OnTisFatalError();
			}
			// Returns before the reset below, so the count carries over to the next failure.
			return;
		case 0:
			status= 0;
			isCalling = false;
			JSONObject jo;
			try {
				jo = new JSONObject(tisThread.strJSON);
				boolean errorOn0 = false;
				for(int i=0;i<rs.length;i++){
					// p4 is kept raw and gives the item type. The other values are decoded by pen,
					// and an error value in p0 selects OnTisReturnError.
					if(i==4){// BID：Item Type を含む
						rs[i] = jo.getLong(String.format("p%d",i));
						takayamaItemType = getTakayamaItemType(rs[i]);
					}else{
						long l = jo.getLong(String.format("p%d",i));
						if(pen.isError(l)){
							rs[i] = pen.getError(l);
							if(i==0){
								errorOn0 = true;
							}
						}else{
							rs[i] = pen.getValue(l);
						}
					}
				}
				if(errorOn0){
					tisFunction.OnTisReturnError();
				}else{
					tisFunction.OnTisReturnOK();
				}
			} catch (JSONException e) {
				tisFunction.OnTisFatalError();
				return;
			}
			break;
		default:
			break;
		}
		// Only a success or an unknown status clears the retry count here.
		retryCount = 0;
	}
	
	public interface TisFunction{
		public void OnTisFatalError();
		public void OnTisReturnOK();
		public void OnTisReturnError();
		public void OnTisFatalErrorBeforeRetry();
	}

}
