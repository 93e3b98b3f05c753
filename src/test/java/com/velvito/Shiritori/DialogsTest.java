/*
 * Drives the app's result dialogs, message dialogs and SNS post screens from the places that open
 * them: the score page's JavaScript bridge, Top's score menu and the SNS activity opened by
 * intent. Each test builds an activity with Robolectric, reads what it shows through Host's screen
 * and views helpers, and advances the main looper so that timers and worker-thread replies land.
 * Started activities are not run on their own: started peeks at the application's start queue and
 * runStarted takes the next intent from it and builds it, so each step must consume its intent
 * before the next one is looked for. A local Twitter OAuth server on port 18081 runs next to
 * Host's game server in every test.
 */
package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.android.Facebook;

import gameserver.Sns;
import twitterserver.TwitterStandIn;

/** The result and message dialogs and the SNS post screens, from the places that open them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends Host {
	/**
	 * Local Twitter server; its posts list records each status that the app sends, in order.
	 */
	private TwitterStandIn twitter;

	@Before
	public void startTwitter() throws Exception {
		twitter = new TwitterStandIn();
		// The port must match the authorize URL that allowOnTwitter checks for.
		twitter.start(18081);
	}

	/**
	 * Stopping the server frees the fixed port for the next test's start.
	 */
	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/** The score page as Top opens it (Top.startPersonalScore). */
	static Score scorePage() {
		// S built from the application context gives the hash s that the score URL carries as ss,
		// and me() finds this device's player on the game server by the same hash.
		S s = new S(RuntimeEnvironment.getApplication());
		Intent it = new Intent();
		it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.Score");
		// The URL is urlShiritori plus score.php, with ss set to the user's hash, lg left empty
		// and ver=1.
		it.putExtra("url", RuntimeEnvironment.getApplication().getString(R.string.urlShiritori) + "score.php?ss=" + s.s + "&lg=&ver=1");
		it.putExtra("firstMessage", "Loading");
		// setup() runs create, start and resume, so the WebView and its bridge exist when this
		// returns.
		return Robolectric.buildActivity(Score.class, it).setup().get();
	}

	/** The page's window.android object. */
	static JavaScript bridge(Activity host, int webViewId) {
		// The WebView shadow keeps the objects given to addJavascriptInterface by name; the cast
		// fails if something other than JavaScript was registered as android.
		return (JavaScript) shadowOf((WebView) host.findViewById(webViewId)).getJavascriptInterface("android");
	}

	/** The activity that the app started last, not yet run. */
	static Intent started() {
		// Peeking leaves the intent queued, so a waitFor that polls this does not use up the
		// intent that runStarted takes afterwards.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** Runs the activity that the app started last. */
	static <T extends Activity> T runStarted(Class<T> cls) {
		// Taking removes the intent from the queue, so each call handles exactly one started
		// activity.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", it);
		// The class is checked before building, so a wrong activity fails here and not inside
		// setup.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** What the user does on the stand-in's sign-in page: "Authorize app", which sends the browser to the app's callback. */
	static void allowOnTwitter() throws Exception {
		// The sign-in page opens in a dialog that holds a single WebView; the wait lets the looper
		// run until that dialog is showing.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).size() == 1));
		WebView page = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
		String url = shadowOf(page).getLastLoadedUrl();
		// The page must be the authorize endpoint of the server that startTwitter opened on port
		// 18081.
		assertTrue(url, url.startsWith("http://127.0.0.1:18081/oauth/authorize"));
		// Adding allow=1 to the URL acts as the authorize button; the server must answer with a
		// 302 redirect.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&allow=1").openConnection();
		// Redirects are not followed, so the Location header (the app's callback URL) is read
		// instead of fetched.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String callback = c.getHeaderField("Location");
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The callback is handed to the page's WebViewClient as a navigation; true means that the
		// app handled the URL itself instead of loading it.
		assertTrue(client.shouldOverrideUrlLoading(page, callback));
	}

	@Test
	public void myDialogShowsTheCrystalLotteryAndItsButtonsPostAndShowTheShareResult() throws Exception {
		// Sets this device's player score on the game server before the page asks for a draw.
		me().score = 80;
		Score score = scorePage();
		// The dialog starts only after the server's reply arrives, hence the wait on the start
		// queue.
		bridge(score, R.id.ScoreWebView).intentsnsgame(1);
		assertTrue(waitFor(() -> started() != null));
		MyDialog lottery = runStarted(MyDialog.class);
		// Draw 1 with snsg=1: 100 T-points, the big prize: fireworks and the win sound.
		String text = screen(lottery);
		// Index 3 of resultLottery must appear next to the snsOnegai request to post.
		assertTrue(text, text.contains(lottery.getResources().getStringArray(R.array.resultLottery)[3]));
		assertTrue(text, text.contains(lottery.getString(R.string.snsOnegai)));
		// Three seconds of looper time lets the animation finish and lets the sound play out,
		// since Host's media info provider gives every file a length of 1000 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		BGM bgm = ReflectionHelpers.getField(lottery, "bgm");
		// bgm is read by reflection; PLAYBACK_COMPLETED shows that the sound ran to its end.
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(bgm).getState());
		// The count is only a lower bound on the images that the fireworks add to the window.
		assertTrue(views(lottery.getWindow().getDecorView(), ImageView.class).size() > 150);
		assertTrue(screen(lottery), screen(lottery).contains("100" + lottery.getString(R.string.resultScoreT)));
		// The retry prompt: two crystals left.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Image buttons are taken in drawing order: index 1 and index 2 are the two post buttons,
		// and the second one leads to Twitter sign-in below.
		List<ImageButton> buttons = views(lottery.getWindow().getDecorView(), ImageButton.class);
		EditText edit = views(lottery.getWindow().getDecorView(), EditText.class).get(0);
		edit.setText("I drew the big prize");
		// The click opens a confirm dialog; its positive button sends the post, and the share
		// result then arrives as a new MyDialog.
		buttons.get(1).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> started() != null));
		MyDialog result = runStarted(MyDialog.class);
		// The rows count up in the wall clock's time.
		assertTrue(waitFor(() -> screen(result).contains("110 " + result.getString(R.string.strPointUnit))));
		// Once the last row reads 110 the other rows have finished, so the base row, the 30-point
		// row and the rank name can be checked.
		text = screen(result);
		assertTrue(text, text.contains("Base"));
		assertTrue(text, text.contains("30 " + result.getString(R.string.strPointUnit)));
		assertTrue(text, text.contains("110 " + result.getString(R.string.strPointUnit)));
		assertTrue(text, text.contains("Novice"));
		// After the first post an access_token is saved in the default preferences, so the sign-in
		// behind that post has run.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(lottery).getString("access_token", null) != null);

		edit.setText("Sharing on Twitter too");
		// The second post button goes through the OAuth page, which allowOnTwitter answers as a
		// user would.
		buttons.get(2).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		allowOnTwitter();
		assertTrue(waitFor(() -> started() != null));
		// The Twitter server recorded the typed text, unchanged, as its first status.
		assertEquals("Sharing on Twitter too", twitter.posts.get(0));
		MyDialog result2 = runStarted(MyDialog.class);
		assertTrue(screen(result2).contains("Base"));

		// Back on the lottery dialog finishes it.
		lottery.onBackPressed();
		assertTrue(lottery.isFinishing());
	}

	/** A score row given new scores with its duration unchanged counts to the new score and tells its end. */
	@Test
	public void aScoreRowSetAgainCountsToItsNewScore() {
		// A one-element array lets the lambda count; each finished count-up adds one.
		int[] ends = {0};
		ScoreView row = new ScoreView(RuntimeEnvironment.getApplication(), v -> ends[0]++);
		// The first run counts from 0 to 100.
		row.setParams(0, 100, "Base", "pt", 300, 7, Color.BLACK);
		row.startScoring(0);
		assertTrue(waitFor(() -> ends[0] == 1));
		// Only the two scores change, from 100 to 20, and the other arguments stay the same; the
		// end listener must fire a second time.
		row.setParams(100, 20, "Base", "pt", 300, 7, Color.BLACK);
		row.startScoring(0);
		assertTrue(waitFor(() -> ends[0] == 2));
		// texts[1] holds the final value, then a space, then the unit.
		assertEquals("20 pt", row.texts[1].getText().toString());
	}

	/**
	 * Opens SNS for the named service, with the user's S passed as an intent extra.
	 */
	static SNS openSns(String which) {
		Intent it = new Intent();
		it.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.SNS");
		it.putExtra("sns", which);
		it.putExtra("s", new S(RuntimeEnvironment.getApplication()));
		return Robolectric.buildActivity(SNS.class, it).setup().get();
	}

	@Test
	public void snsSignsInToFacebookPostsOffTheMainThreadAndReturnsOk() throws Exception {
		SNS sns = openSns("facebook");
		((EditText) sns.findViewById(R.id.snsEditMain)).setText("Playing shiritori");
		// The tap opens a confirm dialog, which is answered only after the SDK object has been
		// replaced below.
		sns.findViewById(R.id.snsButtonMain).performClick();
		// The SDK's Graph requests go over the network, which the platform refuses on the main thread.
		List<String> posts = new CopyOnWriteArrayList<String>();
		// Replacing the SDK object between the tap and the confirm makes the post path use this
		// subclass.
		sns.facebook.facebook = new Facebook("app") {
			@Override
			public String request(String path, Bundle params, String method) throws IOException {
				// Throwing as the platform would makes the test fail if the request runs on the
				// main looper.
				if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
				// Only POST requests are recorded, so sign-in reads add nothing to posts.
				if (method.equals("POST")) posts.add(params.getString("message"));
				return super.request(path, params, method);
			}
		};
		// Signed out: the post signs in, then posts.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The activity finishes on a worker-thread reply, so the looper runs until it does.
		assertTrue(waitFor(() -> sns.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(sns).getResultCode());
		// The message is the typed text, then a blank line, then whatever the app adds.
		assertTrue(posts.get(0).startsWith("Playing shiritori\n\n"));
		// Signing in again posts nothing; a post while signed in goes straight to the wall.
		sns.facebook.authorize();
		// strPost is set directly, and confirmPost then opens the same confirm dialog that the
		// button opens.
		sns.facebook.strPost = "Again";
		sns.facebook.confirmPost();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> posts.size() > 1 && posts.get(posts.size() - 1).startsWith("Again")));
		// Exactly two posts: the second authorize added none.
		assertEquals(2, posts.size());
	}

	@Test
	public void myDialogLiteShowsTheTextAndClosesAfterDeleteTimeOrOnATouch() {
		// deleteTime is stored as a string of milliseconds; 3000 sets the auto-close that the 2900
		// ms and 3100 ms checks below bracket.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("deleteTime", "3000").commit();
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		// Leading and trailing spaces are trimmed and a newline ends the line; with 0 as the
		// second argument the deleteTime delay applies, while -2 below keeps the message open.
		js.toastOut("  You won 120 points  ", 0);
		MyDialogLite lite = runStarted(MyDialogLite.class);
		assertEquals("You won 120 points\n", screen(lite));
		TextView text = views(lite.getWindow().getDecorView(), TextView.class).get(0);
		// In "You won 120 points", characters 8 to 11 are "120"; the last colour span over them is
		// checked.
		ForegroundColorSpan[] colours = ((Spanned) text.getText()).getSpans(8, 11, ForegroundColorSpan.class);
		assertEquals(0xFFFFFF88, colours[colours.length - 1].getForegroundColor());
		// 2900 ms is still short of the 3000 ms delay; the next 200 ms passes it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(lite.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(lite.isFinishing());

		// With -2 no timer closes the message: a minute of looper time leaves it open.
		js.toastOutShort("Stays until touched", -2);
		MyDialogLite stays = runStarted(MyDialogLite.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertFalse(stays.isFinishing());
		((View) views(stays.getWindow().getDecorView(), TextView.class).get(0).getParent()).performClick();
		// The touch goes to the text's parent view, which finishes the message at once.
		assertTrue(stays.isFinishing());
	}

	@Test
	public void myDialogOptionsFromTopsScoreMenuReturnsTheChosenOption() {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		// Top is ready once its first billboard has text.
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().length() > 0));
		// Index 5 of topMenuText is the score entry; tapping the menu with that text starts
		// MyDialogOptions for a result.
		String scores = top.getResources().getStringArray(R.array.topMenuText)[5];
		for (MenuTextView menu : views(top.getWindow().getDecorView(), MenuTextView.class))
			if (menu.getText().toString().equals(scores)) menu.performClick();
		Intent it = shadowOf(top).getNextStartedActivityForResult().intent;
		MyDialogOptions options = Robolectric.buildActivity(MyDialogOptions.class, it).setup().get();
		// One line each for the header, the three options and the closing prompt.
		assertEquals("Scores\nMy score\nTeam score\nRanking\nChoose a page\n", screen(options));
		List<TextView> texts = views(options.getWindow().getDecorView(), TextView.class);
		// "Scores", the first six characters of the header, carries the header colour, and the
		// first character of an option carries the option colour.
		ForegroundColorSpan[] header = ((Spanned) texts.get(0).getText()).getSpans(0, 6, ForegroundColorSpan.class);
		assertEquals(0xFFFF8844, header[0].getForegroundColor());
		ForegroundColorSpan[] option = ((Spanned) texts.get(2).getText()).getSpans(0, 1, ForegroundColorSpan.class);
		assertEquals(0xFFFFFF88, option[0].getForegroundColor());

		// texts.get(2) is "Team score", the second option, so optionID 1: ids count from 0
		// starting at "My score".
		texts.get(2).performClick();
		// The close follows a short delay, which 400 ms of looper time covers.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(options.isFinishing());
		assertEquals(1, shadowOf(options).getResultIntent().getIntExtra("optionID", -1));
		// Handing the result back to Top makes it open the team page, whose URL contains phpTeam.
		shadowOf(top).receiveResult(it, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		Intent page = shadowOf(top).getNextStartedActivityForResult().intent;
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains(top.getString(R.string.phpTeam)));

		// A fresh dialog from the same intent checks Back, which returns optionID -2.
		MyDialogOptions back = Robolectric.buildActivity(MyDialogOptions.class, it).setup().get();
		back.onBackPressed();
		assertTrue(back.isFinishing());
		assertEquals(-2, shadowOf(back).getResultIntent().getIntExtra("optionID", -1));
	}

	@Test
	public void snsPostsToTwitterThenShowsTheShareResultAndCloses() throws Exception {
		SNS sns = openSns("twitter");
		// Before any typing, the screen shows only twitterOnegai, and the edit box shows the
		// twitterEnter hint.
		assertEquals(sns.getString(R.string.twitterOnegai) + "\n", screen(sns));
		EditText edit = (EditText) sns.findViewById(R.id.snsEditMain);
		assertEquals(sns.getString(R.string.twitterEnter), edit.getHint().toString());
		edit.setText("Playing shiritori");
		sns.findViewById(R.id.snsButtonMain).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		allowOnTwitter();
		assertTrue(waitFor(() -> started() != null));
		assertEquals("Playing shiritori", twitter.posts.get(0));
		// SNS has already finished by the time the share-result MyDialog is queued.
		assertTrue(sns.isFinishing());
		MyDialog result = runStarted(MyDialog.class);
		// The result counts up to the share bonus, shown with a plus sign and a trailing space.
		assertTrue(waitFor(() -> screen(result).contains("+" + Sns.SHARE_POINTS + " ")));
	}
}
