/*
 * Calls the score page's JavaScript bridge directly and checks the intents, dialogs, toasts and
 * reloads that each call causes; it then checks how the score page's WebViewClient handles
 * failures, and how the room page handles its bridge and title. Most tests start from
 * DialogsTest.scorePage and DialogsTest.bridge and read plain starts with started and runStarted,
 * which peek at and take from the application's start queue. Activities started for a result are
 * read from the activity's own shadow and answered with receiveResult. The crystal test relies on
 * the game server keeping the draw count across the calls in one test, so its steps must run in
 * order.
 */
package com.velvito.Shiritori;

import static com.velvito.Shiritori.DialogsTest.bridge;
import static com.velvito.Shiritori.DialogsTest.runStarted;
import static com.velvito.Shiritori.DialogsTest.scorePage;
import static com.velvito.Shiritori.DialogsTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gameserver.Sns;

/** The pages' JavaScript bridge (window.android) and the WebView clients, on the score page that Top opens. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptTest extends Host {
	/**
	 * The view is looked up by id on each call, so reload counts come from the view that the
	 * bridge reloads.
	 */
	static WebView webView(Score score) {
		return (WebView) score.findViewById(R.id.ScoreWebView);
	}

	@Test
	public void intentsnsOpensTheSnsRequestAndItsReturnThanksAndReloads() {
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		// An unsupported service name starts nothing for a result.
		js.intentsns("mixi");
		assertNull(shadowOf(score).getNextStartedActivityForResult());
		js.intentsns("facebook");
		ShadowActivity.IntentForResult request = shadowOf(score).getNextStartedActivityForResult();
		assertNotNull(request);
		// The captured request is a MyDialog asking for a Facebook post; it is built here from
		// that intent.
		MyDialog dialog = Robolectric.buildActivity(MyDialog.class, request.intent).setup().get();
		assertTrue(screen(dialog), screen(dialog).contains(dialog.getString(R.string.facebookOnegai)));
		int visible = 0;
		// Only one image button is left visible for this request.
		for (ImageButton b : views(dialog.getWindow().getDecorView(), ImageButton.class)) if (b.getVisibility() == View.VISIBLE) visible++;
		assertEquals(1, visible);
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
		// The count is taken before the result, so the increase below comes from the result alone.
		int reloads = shadowOf(webView(score)).getReloadInvocations();
		shadowOf(score).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Even a Back result shows the crystalThanks toast and reloads the page once.
		assertEquals(score.getString(R.string.crystalThanks), ShadowToast.getTextOfLatestToast());
		assertEquals(reloads + 1, shadowOf(webView(score)).getReloadInvocations());
	}

	@Test
	public void intentsnsgameDrawsTheCrystalsAndOffersTheRetryUntilNoneAreLeft() {
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		// The first draw shows resultLottery index 2 and a retry prompt.
		js.intentsnsgame(0);
		assertTrue(waitFor(() -> started() != null));
		MyDialog first = runStarted(MyDialog.class);
		assertTrue(screen(first).contains(first.getResources().getStringArray(R.array.resultLottery)[2]));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		// crystalTayAgain is a format string that takes the number of crystals left, here CRYSTALS
		// - 1.
		assertEquals(String.format(score.getString(R.string.crystalTayAgain), Sns.CRYSTALS - 1), shadowOf(retry).getMessage().toString());
		int reloads = shadowOf(webView(score)).getReloadInvocations();
		// The positive answer reloads the page and shows crystalTayAgainYesResult in a
		// MyDialogLite.
		click(retry, DialogInterface.BUTTON_POSITIVE);
		assertEquals(reloads + 1, shadowOf(webView(score)).getReloadInvocations());
		MyDialogLite thanks = runStarted(MyDialogLite.class);
		assertEquals(score.getString(R.string.crystalTayAgainYesResult) + "\n", screen(thanks));

		// The next draw uses the last retry, so the prompt becomes crystalTayAgainLast, and the
		// negative answer shows its own result.
		js.intentsnsgame(0);
		assertTrue(waitFor(() -> started() != null));
		runStarted(MyDialog.class);
		retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(score.getString(R.string.crystalTayAgainLast), shadowOf(retry).getMessage().toString());
		click(retry, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(score.getString(R.string.crystalTayAgainNoResult) + "\n", screen(runStarted(MyDialogLite.class)));

		// After this draw no new prompt opens: the latest alert is the previous one, which is
		// closed.
		js.intentsnsgame(0);
		assertTrue(waitFor(() -> started() != null));
		runStarted(MyDialog.class);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Once the crystals are used up, a call starts only a MyDialogLite saying so.
		js.intentsnsgame(0);
		assertTrue(waitFor(() -> started() != null));
		assertTrue(screen(runStarted(MyDialogLite.class)).startsWith("No crystals left."));
	}

	@Test
	public void intentshareOpensTheShareChooserAndIntentMailToTheMailChooser() {
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		// intentshare starts a plain-text ACTION_SEND for a result, with the page's text as
		// EXTRA_TEXT.
		js.intentshare("I love shiritori");
		Intent share = shadowOf(score).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("I love shiritori", share.getStringExtra(Intent.EXTRA_TEXT));

		// intentMailTo starts a chooser, not for a result, that wraps a message/rfc822 intent with
		// a single recipient.
		js.intentMailTo("friend@example.com", "Shiritori", "Come and play");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Come and play", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void intentStartsTheOtherAppElseItsMarketPage() {
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		// With activity checking on, starting an intent that resolves to nothing throws, so the
		// app must check what resolves before it starts anything.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Only the market page of the second app resolves, to a store activity; the third app has
		// neither an activity nor a market page.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velvito.hotarufree"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(score.getPackageManager()).addResolveInfoForIntent(market, store);

		// The last argument is a list of key,value pairs separated by semicolons; "level,2"
		// becomes the string extra level = "2".
		js.intent("com.velvito.Shiritori", "com.velvito.Shiritori.Credit", "market://details?id=com.velvito.Shiritori", "from,page;level,2");
		Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.velvito.Shiritori.Credit", app.getComponent().getClassName());
		assertEquals("2", app.getStringExtra("level"));
		// This app's activity does not resolve, so its market URI is viewed instead.
		js.intent("com.velvito.hotarufree", "com.velvito.hotarufree.Main", "market://details?id=com.velvito.hotarufree", "");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.velvito.hotarufree", view.getDataString());
		// Neither the app nor its market page resolves, so nothing starts.
		js.intent("org.other", "org.other.Main", "market://details?id=org.other", "");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void intentimgSavesTheImage() {
		Score score = scorePage();
		JavaScript js = bridge(score, R.id.ScoreWebView);
		String src = score.getString(R.string.urlShiritori) + "wallpaper.bmp";
		// The confirm message must name this fixed path under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "data/data/com.velvito.wallpapers/download_wallpaper.bmp");
		js.intentimg(src);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains(saved.getAbsolutePath()));
		// The positive button saves the file; a decoded width of 4 shows that the served image was
		// written out whole.
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved.exists() && saved.length() > 0);
		assertEquals(4, android.graphics.BitmapFactory.decodeFile(saved.getPath()).getWidth());
		// "Wallpaper" (the negative button) is not run here: Robolectric's WallpaperManager for SDK 35 does not load
		// (NoClassDefFoundError android/app/wallpaper/WallpaperDescription).
	}

	@Test
	public void webViewClientShowsErrorPagesForLinksThatFail() {
		Score score = scorePage();
		WebView web = webView(score);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = score.getString(R.string.urlShiritori) + "ranking.php?ss=x";
		// A page that loads makes the client return true and load it into the view.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// A missing page on the server loads error4.html.
		client.shouldOverrideUrlLoading(web, score.getString(R.string.urlShiritori) + "nowhere.php");
		assertEquals("file:///android_asset/error4.html", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, page);
		// The valid page is loaded in between, so error4.html after the closed port is a new load.
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1:1/closed.php");
		assertEquals("file:///android_asset/error4.html", shadowOf(web).getLastLoadedUrl());
		// A connection error reported by the view loads error5.html.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", page);
		assertEquals("file:///android_asset/error5.html", shadowOf(web).getLastLoadedUrl());
	}

	/** The room that Top's first tutorial opens, with its page (Ringo) made as RoomEntrance.java makes it once the entrance is done. */
	static RoomEntrance room() throws Exception {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().length() > 0));
		// Index 0 of topMenuText is the tutorial; that menu's dialog offers chapter buttons, and
		// the one with id 0 starts RoomEntrance for a result.
		String tutorial = top.getResources().getStringArray(R.array.topMenuText)[0];
		for (MenuTextView menu : views(top.getWindow().getDecorView(), MenuTextView.class))
			if (menu.getText().toString().equals(tutorial)) menu.performClick();
		for (Button chapter : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class))
			if (chapter.getId() == 0) chapter.performClick();
		assertTrue(waitFor(() -> shadowOf(top).peekNextStartedActivityForResult() != null));
		RoomEntrance re = Robolectric.buildActivity(RoomEntrance.class, shadowOf(top).getNextStartedActivityForResult().intent).setup().get();
		// The entrance is taken to "Playing" with RoomEntranceTest's click helper.
		assertTrue(waitFor(() -> screen(re).contains("Start now")));
		RoomEntranceTest.click(re, "Start now");
		assertTrue(waitFor(() -> screen(re).contains("Playing\n")));
		return re;
	}

	@Test
	public void theRoomPageActsOnTheBridgeAndItsTitle() throws Exception {
		RoomEntrance re = room();
		Ringo ringo = ReflectionHelpers.getField(re, "ringo");
		// The page's title, as the WebView hands it to its WebChromeClient.
		String page = new String(new URL(shadowOf(ringo.webview).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
		// 7 is the length of "<title>".
		String title = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
		shadowOf(ringo.webview).getWebChromeClient().onReceivedTitle(ringo.webview, title);
		assertEquals(0, ringo.webChromeClientShiritori.shiritoringo);
		// tl is taken from the "/tl:" field of the title, which may be negative, and the room must
		// hold the same value.
		assertEquals(Integer.parseInt(title.replaceAll(".*/tl:(-?[0-9]+).*", "$1")), ringo.room.tl);
		// After 100 ms the time bar must read between 170 and 189 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// The time bar counts down from the page's tl.
		assertTrue(screen(re), screen(re).matches("(?s).*1[78][0-9]秒.*"));

		// The room's bridge opens SNS for a result; an OK result shows crystalThanks in a
		// MyDialogLite and reloads the page.
		ringo.javaScript.intentsns("twitter");
		ShadowActivity.IntentForResult request = shadowOf(re).getNextStartedActivityForResult();
		assertEquals("twitter", request.intent.getStringExtra("sns"));
		int reloads = shadowOf(ringo.webview).getReloadInvocations();
		shadowOf(re).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(re.getString(R.string.crystalThanks) + "\n", screen(runStarted(MyDialogLite.class)));
		assertEquals(reloads + 1, shadowOf(ringo.webview).getReloadInvocations());

		ringo.javaScript.intentshare("Playing in a room");
		request = shadowOf(re).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, request.intent.getAction());
		shadowOf(re).receiveResult(request.intent, Activity.RESULT_OK, null);
		// A share that returns at once is not reported to the server.
		assertFalse(server.requests.toString(), server.requests.toString().contains("com=share"));
		// Back after more than 10 s on the share sheet: the share is reported, and its result shown.
		ringo.javaScript.intentshare("Playing in a room");
		request = shadowOf(re).getNextStartedActivityForResult();
		// Both real time and the looper clock pass 10 s, so the share counts as a long one.
		Thread.sleep(10100);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		// Activities started in the meantime are dropped first, so that the check below sees only
		// the share result.
		shadowOf(re).receiveResult(request.intent, Activity.RESULT_OK, null);
		// The report reaches the server from a worker thread, and a MyDialog with its result
		// follows.
		assertTrue(server.requests.toString(), waitFor(() -> server.requests.toString().contains("com=share")));
		assertTrue(waitFor(() -> started() != null && started().getComponent().getClassName().endsWith(".MyDialog")));
	}
}
