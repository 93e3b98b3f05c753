/*
 * Shows a dialog that back cannot dismiss, with a message picked from the optional actionType
 * extra (3 selects the playing text, anything else or none the ready text), while MorseCode sends
 * " READY  " with a 50 ms unit. Either button records the check as done in shared preferences,
 * stops the Morse output and finishes; the positive one also opens the Top activity by explicit
 * class name and ignores a missing activity. onDestroy stops the Morse output as well.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class CheckAction extends Activity{
	
	private MorseCode mc;
	private CheckTime checkTime;
	private SharedPreferences sharedPreferences;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.checkaction);
        
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        checkTime = new CheckTime(sharedPreferences);
        
		int actionType = 0;
        Bundle extras = this.getIntent().getExtras();
        if(extras != null){
        	if(extras.containsKey("actionType"))
        		actionType = extras.getInt("actionType");
        }
        
        String strMsg;
        switch(actionType){
        case 3:
        	strMsg = this.getString(R.string.checkActionPlaying);
        	break;
        default:
        	strMsg = this.getString(R.string.checkActionReady);
        	break;
        }
        
		mc = new MorseCode(CheckAction.this,sharedPreferences);
		mc.unitmsecV = 50;
		mc.out(" READY  ");
		
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(strMsg)
		.setPositiveButton(R.string.checkActionMoveAuto, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stored before launching, so the flag is set even if the activity cannot be
				// found.
				checkTime.checkOK(true);
	            try{
	            	Intent intent = new Intent();
	            	intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Top");
			        startActivity(intent);
		        }catch(ActivityNotFoundException e){}
	            
	            mc.stop();
	            finish();
			}
		})
		.setNeutralButton(R.string.checkActionMoveLater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	            checkTime.checkOK(true);
	        	mc.stop();
	            finish();
			}
		})
		.setCancelable(false)
		.show();
        
	}

    protected void onDestroy() {
    	super.onDestroy();
    	mc.stop();
    }

}
