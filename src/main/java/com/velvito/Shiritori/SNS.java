/*
 * Screen where the player types a message and posts it to Facebook or Twitter, chosen by the "sns"
 * extra of the starting Intent. onCreate sets the title, button image and hint for that network,
 * and the button's click handler builds a callback object, reads the trimmed text and, if it is
 * not empty, hands it to a new MyFacebook or MyTwitter together with the S object from the "s"
 * extra. A successful post closes the screen, and onActivityResult forwards Facebook's login
 * result to the current MyFacebook instance.
 */
package com.velvito.Shiritori;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class SNS extends Activity
{
	/**
	 * Holds the MyFacebook made by the latest button press; onActivityResult needs it to deliver
	 * the login result.
	 */
	public MyFacebook facebook;
	private MyTwitter  twitter;
	private MyFacebook.MyFacebookFunction funcFacebook;
	private MyTwitter.MyTwitterFunction   funcTwitter;

	/**
	 * Passed in by the caller and forwarded to each MyFacebook or MyTwitter.
	 */
	private S deviceIdentity;
	/**
	 * Compared with "facebook" and "twitter" in onCreate to choose which network's images, hint
	 * and handler are set up.
	 */
	private String sns;

	private Context c;

	/**
	 * The last text read from the input box, trimmed; blank input means no post is started.
	 */
	private String strPost = "";
	
	private ImageButton buttonMain;
	private EditText    editMain;
	private TextView    textMain;
	private ImageView   imageHappy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sns);
		// finish hands the caller the result set by then, so OK is set here, whichever way the screen
		// ends.
		setResult(RESULT_OK);

		buttonMain  = (ImageButton)findViewById(R.id.snsButtonMain);
		editMain    = (EditText)findViewById(R.id.snsEditMain);
		textMain    = (TextView)findViewById(R.id.snsTextTitle);
		imageHappy   = (ImageView)findViewById(R.id.snsImageHappy);

		// Keeps the activity as the Context for the post helpers made inside click listeners,
		// where this refers to the listener.
		c = this;

		Intent intent = this.getIntent(); // 本アクティビティの起動のために使われたIntentを戻す
		deviceIdentity = (S)intent.getSerializableExtra("s"); // 起動元から端末識別情報を取得

		// 読み込み：snsの種類
		Bundle extras = intent.getExtras(); // 起動時のパラメータからBundleを抽出
		if (extras != null && extras.containsKey("sns")) {
			sns = extras.getString("sns");
		}

		// ボタンのスタイル決定
		buttonMain.setScaleType  (ImageView.ScaleType.FIT_CENTER);
		buttonMain.setPadding(3, 10, 3, 10);
		editMain.setSingleLine(false);

		imageHappy.setImageResource(R.drawable.sns0);

		if (sns.compareTo("facebook") == 0) {
			// タイトル表示
			textMain.setText(R.string.facebookOnegai);
			// 既定ボタン画像の設定：Facebook用ボタンに変更する
			buttonMain.setBackgroundResource(R.drawable.facebook);
			// 起動
			buttonMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A fresh callback and MyFacebook are made on every press. Only
					// onSuccessPosting acts, closing the screen, while errors and cancellation
					// leave it open for another try.
					funcFacebook = new MyFacebook.MyFacebookFunction() {
						@Override
						public void onErrorAuth() {
							// ユーザー認証に失敗した場合
						}
						@Override
						public void onSuccessAuth() {
							// ユーザー認証に成功した場合
						}
						@Override
						public void onCancelPosting() {
							// 投稿がキャンセルされた場合
						}
						@Override
						public void onSuccessPosting() {
							// 投稿に成功した場合
							finish(); // 終了する
						}
						@Override
						public void onErrorPosting() {
							// 投稿に失敗した場合
						}
					};
					// テキスト取得
					strPost = editMain.getText().toString().trim();
					// An empty or whitespace-only message does nothing and gives the user no
					// message.
					if (strPost.length() != 0) {
						//　取得後、Facebookポスト開始呼び出し
						facebook = new MyFacebook(c, funcFacebook, deviceIdentity);
						// The text has to be set before confirmPost, which is the call that starts
						// posting.
						facebook.strPost = strPost; // まずは委譲する
						facebook.confirmPost();
					}
				}
			});
			// ヒント表示
			editMain.setHint(R.string.facebookEnter);
		}
		else if (sns.compareTo("twitter") == 0) {
			// タイトル表示
			textMain.setText(R.string.twitterOnegai);
			// 既定ボタン画像の設定：Twitter用ボタンに変更する
			buttonMain.setBackgroundResource(R.drawable.twitter);
			// 起動
			buttonMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					funcTwitter = new MyTwitter.MyTwitterFunction() {
						@Override
						public void onErrorAuth() {
							// ユーザー認証に失敗した場合
						}
						@Override
						public void onSuccessAuth() {
							// ユーザー認証に成功した場合
						}
						@Override
						public void onCancelPosting() {
							// 投稿がキャンセルされた場合
						}
						@Override
						public void onSuccessPosting() {
							// 投稿に成功した場合
							finish(); // 終了する
						}
						@Override
						public void onErrorPosting() {
							// 投稿に失敗した場合
						}
					};

					if (editMain != null)
						strPost = editMain.getText().toString().trim();

					if (strPost.length() != 0) {
						//　取得後、Twitterポスト開始呼び出し
						twitter = new MyTwitter(c, funcTwitter, deviceIdentity);
						twitter.strPost = strPost;
						twitter.confirmPost();
					}
				}
			});
			// 入力文字数を120文字に制限
			InputFilter[] inputFilter = new InputFilter[1];
			inputFilter[0] = new InputFilter.LengthFilter(120);
			editMain.setFilters(inputFilter);
			// ヒント表示
			editMain.setHint(R.string.twitterEnter);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
    /**
     * Results are passed on only when a MyFacebook exists and the request code is its login code;
     * all others get only the default handling.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Facebook認証結果の受け渡し
    	if (facebook != null)
    	if (requestCode == MyFacebook.DEFAULT_AUTH_ACTIVITY_CODE)
    		facebook.authorizeCallback(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
