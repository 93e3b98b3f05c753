/*
 * Tracks whether the user has accepted the current board terms by comparing a version number saved
 * in the default SharedPreferences with the one in the string resources. isAgreed shows an
 * accept-or-refuse dialog while the terms are not accepted. Accepting saves the current version,
 * so raising the version in the resources asks the user again.
 */
package com.velvito.Shiritori;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BBSContract {
	private final Context context;
	private final SharedPreferences sharedPreferences;
	private boolean mIsAgreed;

	public BBSContract(Context context) {
		this.context = context;
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		int bbsPreviousContractVersion = sharedPreferences.getInt("bbsContractVersion", 0);
		// The resource string has to parse as an integer, or Integer.valueOf throws
		// NumberFormatException.
		int bbsCurrentContractVersion = Integer.valueOf(context.getResources().getString(R.string.BBScontractVersion));

		// A preference that was never saved reads as 0, so any positive resource version starts
		// out not accepted.
		mIsAgreed = (bbsPreviousContractVersion >= bbsCurrentContractVersion);
	}	
	
	
    public boolean isAgreed() {
    	
    	// show() does not block, so this call returns false while the dialog is open; the user's
    	// choice only changes the result of later calls.
    	if (!mIsAgreed) {	    		
	        new AlertDialog.Builder(context)
	        .setIcon(R.drawable.icon)
	        .setTitle(context.getString(R.string.BBScontractTitle)
	        		+ " ver." + context.getString(R.string.BBScontractVersion))
	        .setMessage(R.string.BBScontractContent)
	        .setPositiveButton(R.string.BBScontractAgree, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (sharedPreferences != null) {
	            		int bbsCurrentContractVersion = Integer.valueOf(BBSContract.this.context.getResources().getString(R.string.BBScontractVersion));
		            	sharedPreferences.edit().putInt("bbsContractVersion", bbsCurrentContractVersion).commit();
		            	// The stored value is read back after commit instead of being assumed to
		            	// have been saved.
		            	mIsAgreed = (sharedPreferences.getInt("bbsContractVersion", 0) >= bbsCurrentContractVersion);	            		
	            	}

	            }
	        }
	        )
	        .setNegativeButton(R.string.BBScontractRefuse, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        }
	        )
	        .show();
    	}
    	return mIsAgreed;
    }
}
