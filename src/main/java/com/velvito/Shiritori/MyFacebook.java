/*
 * Wraps the Facebook SDK session for the game. It restores and saves the access token in default
 * shared preferences, authorizes with publishing rights, and posts the text in strPost to the
 * user's feed with an app link added. confirmPost asks the user first. postCore then checks the
 * session and either posts or authorizes with comAfterAuth set to "POST", so that authComplete
 * resumes the post. Outcomes go to a MyFacebookFunction listener, and a successful post starts a
 * DgetThread "share" request whose completion message the handler turns into an OpenMyDialog.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class MyFacebook {
	
	/**
	 * Preference keys under which sessionSave stores the token and its expiry and sessionRestore
	 * reads them back.
	 */
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	
	private final MyFacebookFunction myFacebookFunction;
	private final Context context;
	private final S settings;
	private DgetThread dgetThread;
    /**
     * Passed to the DgetThread built in dgetShare; handleMessage runs runByMsg only for messages
     * whose obj text equals this value.
     */
    private static final String dgetCallbackMessageKey = "DGETBYFACEBOOK";
    private final Handler mHandler;
    public Facebook facebook;
    private ProgressDialog dialog;
    /**
     * Holds "POST" while an authorization started by postCore is pending and "" otherwise; the
     * auth callbacks read it and reset it.
     */
    public String comAfterAuth = "";
    /**
     * Text to post; confirmPost will not post it when it is empty or only whitespace.
     */
    public String strPost = "";
    public String strApkUrlShort;
	public String strApkUrl;
	public String strApkCopy;
    
    public MyFacebook(Context context, MyFacebookFunction myFacebookFunction, S s) {
    	
    	this.context = context;
    	this.myFacebookFunction = myFacebookFunction;

		settings = s;
		
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		
		// Restores any saved token first, so isSessionValid can be true without a new
		// authorization.
		sessionRestore();
		
		strApkUrlShort = "http://short.example/app1";
		strApkUrl = "http://www.app.example/programs/ad.html";
		strApkCopy = context.getString(R.string.app_copy);

		// Created here, so handleMessage and the runnables posted to it run on the thread that
		// constructs this object, which needs a Looper.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.obj.toString().compareTo(dgetCallbackMessageKey) == 0) {
					runByMsg();
				}
				super.handleMessage(msg);
			}
		};
    }
    
    public void runByMsg() {
    	
    	// The result dialog opens only when the share request set its status flag.
    	if (dgetThread.status) {
		    new OpenMyDialog(context, dgetThread, settings, null, 0, false);
		}
    }
    
    public void authorize() {
    	toastOut(context.getString(R.string.facebookStartAuth));
		// Asks for offline access and publishing rights; the listener fires once the hosting
		// Activity passes its activity result to authorizeCallback.
		facebook.authorize((Activity) context, new String[] {"offline_access", "publish_stream", "photo_upload"}, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// Saves the new token before authComplete runs, so a later sessionRestore finds
				// it.
				sessionSave();
				
				authComplete(values);
				
				return;
			}
			@Override
			public void onFacebookError(FacebookError error) {
				authFacebookError(error);
				return;
			}
			@Override
			public void onError(DialogError e) {
				authError(e);
				return;
			}
			@Override
			public void onCancel() {
				authCancel();
				return;
			}
		});
	
	}
    
 
    
    
    
	public boolean sessionSave() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();		
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	
	public boolean sessionRestore() {
		SharedPreferences savedSession = PreferenceManager.getDefaultSharedPreferences(context);
		// With nothing saved, the token is null and the expiry is 0, so isSessionValid reports no
		// session.
		facebook.setAccessToken(savedSession.getString(TOKEN, null));
		facebook.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}
	
	/**
	 * Removes the stored token as well as the SDK session. postOnWall calls this after a failed
	 * post, so the next attempt goes through authorize again.
	 */
	public void sessionClear() {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putString(TOKEN, null);
	    editor.putLong(EXPIRES, 0);
	    editor.commit();
	    
	    try {
			facebook.logout(context);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void postOnWall(final boolean _apkpost) {

		// The Graph requests go over the network, so they run on a worker thread; the outcome is
		// handed back to the handler's thread, where the dialogs and the listener run.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
			
					facebook.request("me");
					Bundle parameters = new Bundle();
		
					// When _apkpost is true, appends two newlines, strApkCopy, a space and
					// strApkUrlShort; every call in this class passes true.
					parameters.putString("message", strPost+(_apkpost ? ("\n\n" + strApkCopy + " " + strApkUrlShort) : ""));
					String response = facebook.request("me/feed", parameters, "POST");
			
					// A null, empty or "false" body counts as a failure but leaves the session in
					// place.
					if (response == null || response.equals("") || response.equals("false")) {
						mHandler.post(callOnErrorPosting);
					}
					else {
						JSONObject json;
						json = new JSONObject(response);
				
						// An error object in the reply clears the session before the error dialog
						// is shown.
						if ( json.has("error") ){
							sessionClear();
							mHandler.post(callOnErrorPosting);
						}
						else{
							mHandler.post(callOnSuccessPosting);
						}
				
					}
			
				}
				catch (Exception e) {
			
					// Any exception, including network and JSON parsing failures, clears the
					// session and reports a posting error.
					e.printStackTrace();
			
					sessionClear();
			
					mHandler.post(callOnErrorPosting);
				}
			}
		}).start();
	}
	
	/**
	 * Kept as fields so the worker thread can post them to mHandler and the result dialogs run on
	 * the handler's thread.
	 */
	private final Runnable callOnErrorPosting = new Runnable() {
		@Override
		public void run() {
			CallOnErrorPosting();
		}
	};
	
	private final Runnable callOnSuccessPosting = new Runnable() {
		@Override
		public void run() {
			CallOnSuccessPosting();
		}
	};
	
	//// facebook authorize
	
	public void extendAccessTokenIfNeeded() {

		// No listener is passed, so the outcome of any refresh is not reported.
		facebook.extendAccessTokenIfNeeded((Activity) context, null);
	}

	public void  authorizeCallback(int requestCode, int resultCode, Intent data){
		
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public boolean isSessionValid(){
		return facebook.isSessionValid();
	}
	
	public void confirmPost() {
		// Blank text is not posted; the dialog's only button reports the post as cancelled.
		if (strPost.trim().length() == 0) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getString(R.string.facebookNoComment))
			.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					CallOnCancelPosting();
				}
			})
			.setCancelable(false)		
			.show();
		}
		else {
			// Shows the exact text for confirmation; the app link is added later in postOnWall.
			String msg = context.getString(R.string.facebookCanIPost) + "\n" + "\n" + strPost;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(msg)
			.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					toastOut(context.getString(R.string.facebookPosting));
					
					// postCore authorizes first when the session is no longer valid.
					postCore();		
				}
			})
			.setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					CallOnCancelPosting();
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
	private void postCore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread only hands the work back to the handler's thread, where the session
				// check and authorize run; postOnWall sends its requests from its own thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isSessionValid()) {
							// "POST" tells the auth callbacks to resume posting once authorization
							// ends; the callback that reads it clears it.
							comAfterAuth = "POST";
							authorize();
						}
						else {
							comAfterAuth = "";
							postOnWall(true);
						}
					}
				});
			}
		}).start();	
	}
	
	/** 認証完了 */
	public void authComplete(Bundle values) {
		// The post resumes only when postCore started this authorization; otherwise a plain
		// successful login is reported.
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		
		if (comAfterAuth.compareTo("POST") == 0) {
			comAfterAuth = "";
			postOnWall(true);
		}
		else {
			CallOnSuccessAuth();
		}
	}

	

	/** 認証エラー */
	public void authFacebookError(FacebookError error) {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		
		// After a Facebook error, only a pending post is reported; a plain authorization tells the
		// listener nothing.
		if (comAfterAuth.compareTo("POST") == 0) {
			comAfterAuth = "";
			CallOnErrorPosting();
		}
	}

	

	/** 認証エラー */
	public void authError(DialogError e) {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		
		if (comAfterAuth.compareTo("POST") == 0) {
			comAfterAuth = "";
			CallOnErrorPosting();
		}
		else {
			CallOnErrorAuth();
		}
	}
	
	/** 認証キャンセル */
	public void authCancel() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		
		// Cancelling a plain authorization is silent; a pending post is reported as cancelled.
		if (comAfterAuth.compareTo("POST") == 0) {
			comAfterAuth = "";
			CallOnCancelPosting();
		}
	}

	/**
	 * エラー時の処理
	 */
	private void CallOnErrorPosting() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		// Yes retries from postCore, so a cleared session leads to a fresh authorization; No
		// passes the failure to the listener.
		AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setTitle(R.string.app_name)
		.setMessage(R.string.facebookErrorPost)
		.setIcon(R.drawable.icon)
		.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postCore();
			}
		})
		.setNegativeButton(R.string.strNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myFacebookFunction.onErrorPosting();
			}
		})
		.setCancelable( false )
		.create();
		
		alertDialog.show();
	}
	
	private void CallOnSuccessPosting() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		toastOut(context.getString(R.string.facebookSuccessPost));
		myFacebookFunction.onSuccessPosting();
		
		// After a successful post, the share is reported to the game's server through dgetShare.
		dgetShare();
	}
	
	private void CallOnSuccessAuth() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		myFacebookFunction.onSuccessAuth();
	}
	
	private void CallOnErrorAuth() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		toastOut(context.getString(R.string.facebookErrorAuth));
		myFacebookFunction.onErrorAuth();
		
	}
	
	private void CallOnCancelPosting() {
		if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
		myFacebookFunction.onCancelPosting();
	}
	
	public void dgetShare() {

		int roomId;
	
    	Version version = new Version(context);
    	
    	// Fixed value sent as the rd parameter of the share request.
    	roomId = 24;
    	dgetThread = new DgetThread(mHandler, context, dgetCallbackMessageKey);
    	dgetThread.strCom = "share";
    	
    	dgetThread.lang = settings.mlang;
    	dgetThread.versionCode = version.getVersionCode();
		dgetThread.strVersionCode = version.getStringVersionCode();
		dgetThread.strMsg = "";
		dgetThread.c = context;
    	
		// The query sends the settings value s, the client tag "and", the version string, the
		// language and the room id, with dc set to "ref".
		String strUrl = context.getString(R.string.urlShiritori) 
		  + context.getString(R.string.phpGet) 
		  + "?" + "ss=" + settings.s
		  + "&" + "cl=" + "and"
		  + "&" + "ver=" + version.getStringVersionCode()
		  + "&" + "lg=" + settings.mlang				
		  + "&" + "rd=" + roomId
		  + "&" + "dc=" + "ref";

		dgetThread.strUrl = strUrl;
		// Replaces any earlier dgetThread; runByMsg reads this latest instance when its completion
		// message arrives.
		dgetThread.start();
		
	}
	
	//handy
	public void toastOut(String str) {
		// Blank strings show no toast.
		if (str.trim().length() > 0) {
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	
	/**
	 * Receives the authorization and posting outcomes from the CallOn methods and from the auth
	 * callbacks.
	 */
	public interface MyFacebookFunction {
		
		void onSuccessAuth();
		
		void onErrorAuth();
		void onSuccessPosting();
		void onErrorPosting();
		void onCancelPosting();
	}
	
}
