/*
 * Drives one share to Twitter as a chain of dialogs and worker threads. confirmPost asks first,
 * then postCore uses the stored access token, or without one authorize fetches a request token.
 * showAuthPage then catches the callback URL, getAccessToken saves the token, and postStatus sends
 * the text. Each network step runs on a new Thread and reports back by posting a Runnable to
 * mHandler, so dialogs and listener calls run where the object was built. The one ProgressDialog
 * field is replaced by each showConnecting and dismissed by every Call* method. After a post
 * succeeds, dgetShare starts a DgetThread whose reply comes back through the same handler to
 * runByMsg.
 */
package com.velvito.Shiritori;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts strPost to Twitter through twitter4j, signing in first (OAuth in a WebView) when no access
 * token is stored. Each confirmPost ends in exactly one MyTwitterFunction call on the thread that
 * made this object; dialogs need context to be an Activity.
 */
public class MyTwitter {

	/**
	 * Keys in the default SharedPreferences: sessionSave writes both, sessionClear removes both,
	 * and postCore signs in again unless both are present.
	 */
	private static final String TOKEN = "twitter_access_token";
	private static final String TOKEN_SECRET = "twitter_access_token_secret";
	// Twitter sends the browser here after the user answers; the WebView catches it.
	private static final String CALLBACK_URL = "twittercallback://com.velvito.Shiritori";

	private final MyTwitterFunction myTwitterFunction;
	private final Context context;
	private final S settings;
	/**
	 * The latest share report, set by dgetShare; runByMsg reads its status when the report's
	 * message arrives.
	 */
	private DgetThread dgetThread;
	/**
	 * A Message whose obj reads as this string is taken as the report's answer; any other message
	 * is ignored.
	 */
	private static final String dgetCallbackMessageKey = "DGETBYTWITTER";
	private final Handler mHandler;
	/**
	 * Replaced by each postCore; the worker threads of authorize, getAccessToken and postStatus
	 * all use this same instance.
	 */
	private Twitter twitter;
	/**
	 * At most one progress dialog is shown, since showConnecting dismisses the previous one before
	 * creating the next.
	 */
	private ProgressDialog dialog;
	/**
	 * Set by the caller before confirmPost; postStatus reads it on its worker thread.
	 */
	public String strPost = "";

	public MyTwitter(Context context, MyTwitterFunction myTwitterFunction, S s) {
		this.context = context;
		this.myTwitterFunction = myTwitterFunction;
		settings = s;

		// Worker threads hand their results back through this handler, so every callback runs on
		// the constructing thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// toString is called on msg.obj, so every message sent to this handler needs a
				// non-null obj.
				if (msg.obj.toString().compareTo(dgetCallbackMessageKey) == 0) {
					runByMsg();
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Only a successful report opens the result screen, with no sns and mode 0; a failed one shows
	 * nothing here.
	 */
	public void runByMsg() {
		if (dgetThread.status) {
			new OpenMyDialog(context, dgetThread, settings, null, 0, false);
		}
	}

	public void confirmPost() {
		// Whitespace-only text is never posted; the only button reports a cancel.
		if (strPost.trim().length() == 0) {
			new AlertDialog.Builder(context)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(R.string.twitterNoComment)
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
			// The dialog shows the prompt, a blank line, then the exact text that will be posted.
			new AlertDialog.Builder(context)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(context.getString(R.string.twitterCanIPost) + "\n" + "\n" + strPost)
			.setPositiveButton(R.string.twitterPost, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The toast appears at once, before the sign-in check and any network work
					// starts.
					toastOut(context.getString(R.string.twitterPosting));
					postCore();
				}
			})
			.setNegativeButton(R.string.twitterCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					CallOnCancelPosting();
				}
			})
			.setCancelable(false)
			.show();
		}
	}

	/**
	 * A fresh Twitter instance is made on each call, retries included. So after postStatus has run
	 * sessionClear, a retry finds no token and goes through authorize again.
	 */
	private void postCore() {
		twitter = new TwitterFactory().getInstance();
		SharedPreferences savedSession = PreferenceManager.getDefaultSharedPreferences(context);
		String token = savedSession.getString(TOKEN, null);
		String tokenSecret = savedSession.getString(TOKEN_SECRET, null);
		if (token == null || tokenSecret == null) {
			authorize();
		} else {
			twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
			postStatus();
		}
	}

	/** Gets a request token, then lets the user answer Twitter's page in a WebView. */
	private void authorize() {
		toastOut(context.getString(R.string.twitterStartAuth));
		showConnecting();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A network call, kept off the calling thread. Passing CALLBACK_URL makes the
					// authorization page redirect there when the user answers.
					final RequestToken requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissConnecting();
							// Building the dialog and WebView happens inside the posted Runnable,
							// on the handler's thread rather than the worker.
							showAuthPage(requestToken);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CallOnErrorAuth();
						}
					});
				}
			}
		}).start();
	}

	private void showAuthPage(final RequestToken requestToken) {
		final Dialog authDialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load Twitter's own pages itself. Returning true
				// below keeps it from loading the callback URL.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				authDialog.dismiss();
				// For example a callback ending in "?oauth_token=x&oauth_verifier=abc" gives the
				// verifier "abc"; without that parameter the result is null.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					// The user refused the app.
					CallOnCancelPosting();
				} else {
					getAccessToken(requestToken, verifier);
				}
				return true;
			}
		});
		webView.loadUrl(requestToken.getAuthorizationURL());
		authDialog.setContentView(webView);
		// Closing the sign-in dialog with back counts as a cancel of the whole post.
		authDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CallOnCancelPosting();
			}
		});
		authDialog.show();
	}

	private void getAccessToken(final RequestToken requestToken, final String verifier) {
		showConnecting();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// postStatus later uses this same twitter instance and does not set the token
					// on it again.
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// Saved before posting, so the next postCore finds the token and skips
					// sign-in.
					sessionSave(accessToken);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							toastOut(context.getString(R.string.twitterSuccessAuth));
							postStatus();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CallOnErrorAuth();
						}
					});
				}
			}
		}).start();
	}

	private void postStatus() {
		showConnecting();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 0 means success; any other value is a string resource id for the error dialog.
				int errorMessage = 0;
				boolean canRetry = true;
				try {
					twitter.updateStatus(strPost);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = R.string.twitterErrorPost;
					// An exception that is not a TwitterException gets -1 for both codes. It
					// therefore falls through to twitterErrorPost with a retry offered.
					int statusCode = (e instanceof TwitterException) ? ((TwitterException) e).getStatusCode() : -1;
					int errorCode = (e instanceof TwitterException) ? ((TwitterException) e).getErrorCode() : -1;
					if (statusCode == TwitterException.UNAUTHORIZED) {
						// The stored token no longer works, so the retry signs in again.
						sessionClear();
						errorMessage = R.string.twitterReauth;
					} else if (errorCode == 187) {
						errorMessage = R.string.twitterErrorRepost;
						canRetry = false;
					} else if (errorCode == 185 || errorCode == 186) {
						// Over the length of a status or over the daily limit.
						errorMessage = R.string.twitterErrorOver;
						canRetry = false;
					}
				}
				// Copied into final locals so the Runnable posted back to the handler can read
				// them.
				final int message = errorMessage;
				final boolean retry = canRetry;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (message == 0) {
							CallOnSuccessPosting();
						} else {
							CallOnErrorPosting(message, retry);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Uses commit, which writes synchronously; getAccessToken ignores the returned success flag.
	 */
	private boolean sessionSave(AccessToken accessToken) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(TOKEN, accessToken.getToken());
		editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
		return editor.commit();
	}

	private void sessionClear() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(TOKEN);
		editor.remove(TOKEN_SECRET);
		editor.commit();
	}

	private void showConnecting() {
		// Dismissing first keeps a second showConnecting in one chain, such as getAccessToken then
		// postStatus, from stacking dialogs.
		dismissConnecting();
		dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.twitterConnecting));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	private void dismissConnecting() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Yes retries the whole post when a retry can help; otherwise the one button reports the error.
	 */
	private void CallOnErrorPosting(int message, boolean canRetry) {
		// For example a 401 gives twitterReauth with Yes and No; Yes runs postCore, which finds
		// the cleared token and signs in again.
		dismissConnecting();
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(R.string.app_name)
		.setMessage(message)
		.setIcon(R.drawable.icon)
		.setCancelable(false);
		DialogInterface.OnClickListener onError = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myTwitterFunction.onErrorPosting();
			}
		};
		if (canRetry) {
			builder.setPositiveButton(R.string.strYes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A retry rereads the token and posts the same strPost again, starting from
					// postCore.
					postCore();
				}
			})
			.setNegativeButton(R.string.strNo, onError);
		} else {
			builder.setPositiveButton(R.string.strYes, onError);
		}
		builder.show();
	}

	private void CallOnSuccessPosting() {
		dismissConnecting();
		toastOut(context.getString(R.string.twitterSuccessPost));
		// The listener learns of success before the share report thread starts.
		myTwitterFunction.onSuccessPosting();

		// A share report is sent only after the listener has been told of success.
		dgetShare();
	}

	private void CallOnErrorAuth() {
		dismissConnecting();
		toastOut(context.getString(R.string.twitterErrorAuth));
		myTwitterFunction.onErrorAuth();
	}

	private void CallOnCancelPosting() {
		dismissConnecting();
		myTwitterFunction.onCancelPosting();
	}

	/** The same share report as MyFacebook.dgetShare. */
	public void dgetShare() {
		Version version = new Version(context);

		// Sent as rd in the report's query.
		int roomId = 24;
		// DgetThread gets the handler and the key; handleMessage matches that key to call
		// runByMsg.
		dgetThread = new DgetThread(mHandler, context, dgetCallbackMessageKey);
		dgetThread.strCom = "share";

		dgetThread.lang = settings.mlang;
		dgetThread.versionCode = version.getVersionCode();
		dgetThread.strVersionCode = version.getStringVersionCode();
		dgetThread.strMsg = "";
		dgetThread.c = context;

		// For example the query becomes "?ss=<s>&cl=and&ver=<version>&lg=<lang>&rd=24&dc=ref"
		// after the server and script strings.
		dgetThread.strUrl = context.getString(R.string.urlShiritori)
		  + context.getString(R.string.phpGet)
		  + "?" + "ss=" + settings.s
		  + "&" + "cl=" + "and"
		  + "&" + "ver=" + version.getStringVersionCode()
		  + "&" + "lg=" + settings.mlang
		  + "&" + "rd=" + roomId
		  + "&" + "dc=" + "ref";
		dgetThread.start();
	}

	public void toastOut(String str) {
		// Whitespace-only text produces no toast.
		if (str.trim().length() > 0) {
			Toast.makeText(context, str, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of these is called for each confirmPost. A sign-in is only a step of a post: a
	 * failed one ends in onErrorAuth, a good one goes on to the post, so onSuccessAuth is not called.
	 */
	public interface MyTwitterFunction {
		void onSuccessAuth();
		void onErrorAuth();
		void onSuccessPosting();
		void onErrorPosting();
		void onCancelPosting();
	}
}
