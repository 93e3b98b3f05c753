/*
 * Drives the Shiritori game screen end to end under Robolectric. Each test reaches Shiritori
 * through Top's menu as a user would, then taps room buttons, posts words and answers dialogs and
 * menus. It checks both what the screen shows and the requests recorded by the inherited server
 * object. ShadowBrowser replaces WebView loading so that each load fetches the page over HTTP on
 * the main looper and fires the page-started, title and page-finished callbacks the activity
 * reacts to. Tests edit the server's endpoints, rooms and player record before or during a run to
 * steer the app into each branch, and most waits go through waitFor so assertions see the handled
 * replies.
 */
package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.ads.AdView;
import com.velvito.physanim.PhysAnim;

import gameserver.GameServer;
import jp.adlantis.android.AdlantisView;
import jp.co.cyberagent.AMoAdView;
import mediba.ad.sdk.android.openx.MasAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering the shadow here makes every WebView built in these tests a ShadowBrowser, which
 * browser() relies on when it extracts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShiritoriTest.ShadowBrowser.class})
public class ShiritoriTest extends Host {

	/** The WebView as a browser: a loaded page starts, its HTML comes from the stand-in, its <title> is reported, it finishes. */
	@Implements(WebView.class)
	public static class ShadowBrowser extends ShadowWebView {
		/**
		 * The real WebView, passed to the client callbacks so the activity receives its own view
		 * as the source of each event.
		 */
		@RealObject WebView real;
		/**
		 * HTML of the last page opened, which tests poll through browser(s).body; it is reset at
		 * each open, so a failed fetch or a non-http URL leaves it empty rather than holding the
		 * previous page.
		 */
		String body = "";

		@Implementation
		protected void loadUrl(String url) {
			// The super call records the URL for getLastLoadedUrl; pushing it onto the shadow's
			// history is what lets getUrl in reload, goBack and clearHistory see the page.
			super.loadUrl(url);
			pushEntryToHistory(url);
			open(url);
		}

		/** Clearing the history keeps the page shown. */
		@Implementation
		protected void clearHistory() {
			// The current URL is read before the history is wiped; without pushing it back, getUrl
			// would be null and a later reload would open nothing.
			String current = getUrl();
			super.clearHistory();
			if (current != null) pushEntryToHistory(current);
		}

		@Implementation
		protected void reload() {
			super.reload();
			// Reloading opens the current page again, so the callbacks fire and body is refetched;
			// with nothing loaded yet, getUrl is null and nothing happens.
			if (getUrl() != null) open(getUrl());
		}

		@Implementation
		protected void goBack() {
			// The page is opened only when going back changed the URL, so a back at the first
			// entry fires no new page events.
			String before = getUrl();
			super.goBack();
			if (getUrl() != null && !getUrl().equals(before)) open(getUrl());
		}

		private void open(String url) {
			// Everything runs as one task posted to the main looper: the callbacks and the fetch
			// happen when the looper is idled, not inside loadUrl, and the fetch blocks the looper
			// while it runs.
			new Handler(Looper.getMainLooper()).post(() -> {
				getWebViewClient().onPageStarted(real, url, null);
				body = "";
				// Only URLs starting with "http" are fetched; others, such as file or loading
				// URLs, still get started and finished events but no body and no title.
				if (url.startsWith("http")) {
					try (InputStream in = new URL(url).openStream()) {
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						in.transferTo(b);
						body = b.toString(StandardCharsets.UTF_8);
					} catch (Exception e) {
						// Any failure while reading leaves body empty instead of letting the
						// exception escape the posted task, so waits on page content simply time
						// out.
						body = "";
					}
					// The lazy group takes the first title only, and without DOTALL a title that
					// spans lines is not reported.
					Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(body);
					if (m.find()) getWebChromeClient().onReceivedTitle(real, m.group(1));
				}
				// Page-finished fires after the title and also when the fetch failed, so the
				// activity's finish handling is not skipped.
				getWebViewClient().onPageFinished(real, url);
			});
		}
	}

	/** Top's menu 1 ("Team game") as the user taps it, then the Shiritori activity it starts, on the rooms list. */
	Shiritori openTeamGame() {
		// At least one room button means the rooms list reply has been handled and drawn.
		Shiritori s = startTeamGame();
		assertTrue(waitFor(() -> roomButtons(s).size() > 0));
		return s;
	}

	/** Top's menu 1 and the Shiritori activity it starts, before the rooms list comes. */
	Shiritori startTeamGame() {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		String label = top.getResources().getStringArray(R.array.topMenuText)[1];
		List<MenuTextView> menus = views(top.getWindow().getDecorView(), MenuTextView.class);
		// Top's menus stay disabled until its profile reply is handled (see TopJobsTest), so the
		// tap waits until every menu is enabled.
		assertTrue(waitFor(() -> menus.stream().allMatch(View::isEnabled)));
		// The menu is found by its label rather than its position; get() throws if no menu shows
		// the label.
		menus.stream().filter(m -> m.getText().toString().equals(label)).findFirst().get().performClick();
		// Robolectric records the started activity without launching it, so the test takes the
		// intent, checks its target and builds Shiritori from it itself.
		Intent started = shadowOf(top).getNextStartedActivityForResult().intent;
		assertEquals(Shiritori.class.getName(), started.getComponent().getClassName());
		Shiritori s = Robolectric.buildActivity(Shiritori.class, started).setup().get();
		// physAnimView is null when the particle effect preference is off, as in
		// withoutTheOverlayFeverAndBonusShowAsText; otherwise the overlay needs its surface
		// callbacks before it can draw.
		if (s.physAnimView != null) showSurface(s);
		return s;
	}

	static List<ImageButtonLink> roomButtons(Shiritori s) {
		// Only the buttons inside the rooms layout are counted, through views from Host.
		return views(s.findViewById(R.id.topLayoutRooms), ImageButtonLink.class);
	}

	static ShadowBrowser browser(Shiritori s) {
		return Shadow.extract(s.findViewById(R.id.webview));
	}

	/** The command bar outside the board: ORZ button, edit box, post button. */
	static View bar(Shiritori s, int i) {
		// The helpers depend on this child order (0 ORZ, 1 edit box, 2 post); changing the
		// layout's order breaks each of them.
		return ((ViewGroup) s.findViewById(R.id.barLayoutBottom)).getChildAt(i);
	}

	static EditText editText(Shiritori s) {
		return (EditText) bar(s, 1);
	}

	/** Taps the button of a room and waits for its page. */
	static void enterRoom(Shiritori s, int rid) {
		// The button is chosen by its room's rid rather than its position, so added rooms do not
		// shift which room is entered.
		roomButtons(s).stream().filter(b -> b.room.rid == rid).findFirst().get().performClick();
		// The fetched page's heading is the sign that this room's page, not the previous one, has
		// arrived.
		assertTrue(waitFor(() -> browser(s).body.contains("<h1>Room " + rid + "</h1>")));
	}

	/** Types a word and taps the post button, as the user does. */
	static void post(Shiritori s, String word) {
		editText(s).setText(word);
		bar(s, 2).performClick();
	}

	/** The next activity this one starts (nextStarted), waiting for replies from the stand-in. */
	static Intent started(Activity a, Class<?> cls) {
		// A one-element array lets the lambda store the intent it found; waitFor's result is not
		// asserted, so this returns null if nothing is started in time.
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = nextStarted(a, cls)) != null);
		return found[0];
	}

	static MenuItem menuItem(Shiritori s, int title) {
		Menu menu = shadowOf(s).getOptionsMenu();
		// The options menu exists only after it has been opened once; opening it and idling the
		// looper builds it.
		if (menu == null) {
			s.openOptionsMenu();
			shadowOf(Looper.getMainLooper()).idle();
			menu = shadowOf(s).getOptionsMenu();
		}
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(s.getString(title))) return menu.getItem(i);
		// Items are matched by their displayed title, so a missing or renamed string fails here
		// with its text.
		throw new AssertionError("no menu item " + s.getString(title));
	}

	/** The particle effect that runs now. */
	static Object effect(Shiritori s) throws Exception {
		// Read by reflection, so renaming the private field makes this throw, which reload()
		// treats as "not yet".
		return ReflectionHelpers.getField(s, "testParticle");
	}

	String ss() {
		// Builds an S on the application and returns its s field, the value tests expect after
		// "ss=" in request URLs.
		return new S(RuntimeEnvironment.getApplication()).s;
	}

	boolean requested(String part) {
		// Scans the recorded requests while holding server's monitor, as every read of
		// server.requests here does.
		synchronized (server) {
			return server.requests.stream().anyMatch(r -> r.contains(part));
		}
	}

	@Test
	public void roomsListShowsTheWeekBoardBarsAndRoomButtons() {
		// One room is added before the list is fetched, so the list has one button beyond the six
		// the test otherwise expects.
		server.newRoom(5, "Room 5", 128, -1, 30);
		Shiritori s = openTeamGame();
		// While the rooms list is shown, the WebView holds only the loading URL.
		assertEquals(s.getString(R.string.urlLoading), shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
		String shown = screen(s);
		assertTrue(shown, shown.contains("Title\nBeginner\nToday\n0\nTeam\nBlue\n"));
		assertTrue(shown, shown.contains("Blue\n0\n1\n0\n1\n0\n2\n2\n3\nRed\n0\n0\n1\n0\n0\n2\n0\n4\n"));
		List<ImageButtonLink> buttons = roomButtons(s);
		assertEquals(6 + 1, buttons.size());
		for (ImageButtonLink b : buttons) assertNotNull("icon of fid " + b.room.fid, b.getDrawable());
		// The extra, seventh button carries fid 135.
		assertEquals(135, buttons.get(6).room.fid);
	}

	@Test
	public void theRulesBeforeTheRoomsListHasCome() {
		// A null answer makes the rooms request fail, so the activity never leaves the state
		// before the list.
		server.endpoints.put("drooms.php", q -> null);
		Shiritori s = startTeamGame();
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuGeneralRule));
		assertTrue(waitFor(() -> requested("generalrule.php?lg=ja&ver=1")));
	}

	@Test
	public void aRoomButtonOpensTheRoomPageWhoseTitleSetsTheGameState() {
		Shiritori s = openTeamGame();
		// On the rooms list the menu offers the general rules.
		assertTrue(menuItem(s, R.string.cmdMenuGeneralRule).isVisible());
		enterRoom(s, 1);
		WebView webview = s.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, webview.getVisibility());
		// The room URL carries the server host, the session value and, at its end, the room id
		// (rd=1).
		assertTrue(webview.getUrl(), webview.getUrl().startsWith("http://127.0.0.1:18080/main.php?ss=" + ss()));
		assertTrue(webview.getUrl().endsWith("&rd=1"));
		assertTrue(browser(s).body.contains("<li>しりとり</li>"));
		// The title named the room: its type allows ORZ hints and the menu offers the room's rules.
		assertTrue(bar(s, 0).isEnabled());
		assertTrue(editText(s).isEnabled());
		assertTrue(menuItem(s, R.string.cmdMenuLocalRule).isVisible());
		// Inside a room the general rules item gives way to the room's own rules.
		assertFalse(menuItem(s, R.string.cmdMenuGeneralRule).isVisible());
	}

	@Test
	public void aPostedWordIsJudgedByTheShiritoriRule() throws Exception {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		post(s, "りんご");
		Intent result = started(s, MyDialog.class);
		// An accepted word opens MyDialog with the personal score gained, 30 here.
		assertEquals(30, result.getIntExtra("scorePersonalAdd", 0));
		assertTrue(waitFor(() -> browser(s).body.contains("<li>りんご</li>")));
		assertTrue(requested("get.php?ss=" + ss() + "&cl=and&ver=1&lg=ja&rd=1&dc=ref&sc=1&wi=0&ci=0&com=word&wd=%E3%82%8A%E3%82%93%E3%81%94"));
		// The edit box is cleared only after an accepted word; a rejected word stays in it, as
		// checked below.
		assertEquals("", editText(s).getText().toString());

		Thread.sleep(1000); // the user takes a second for the next word (the same command within 1 s is dropped)
		post(s, "かめ");
		Intent rejected = started(s, MyDialogLite.class);
		assertEquals(s.getString(R.string.strGetRule).trim() + "\nかめ does not begin with ご.", rejected.getStringExtra("strMsg"));
		assertEquals("かめ", editText(s).getText().toString());
		// The rejected word never reached the room's word list.
		assertEquals(List.of("しりとり", "りんご"), server.rooms.get(1).words);

		Thread.sleep(1000);
		post(s, "ごはん");
		// A word ending in ん ends the game with the server's message.
		assertEquals("ごはん ends in ん. Game over.", started(s, MyDialogLite.class).getStringExtra("strMsg"));
	}

	@Test
	public void aWordIsSentWithoutTheCharactersTheSanitizerLists() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		// The semicolon is not in the room's list after posting, while the accepted word is.
		post(s, "りんご;");
		assertNotNull(started(s, MyDialog.class));
		assertEquals(List.of("しりとり", "りんご"), server.rooms.get(1).words);
	}

	@Test
	public void orzOffersHintsAndTheChosenOneIsPosted() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		bar(s, 0).performClick();
		assertTrue(waitFor(() -> requested("dorz.php?ss=" + ss() + "&ver=1&rid=1")));
		Intent options = started(s, MyDialogOptions.class);
		// The ORZ reply's hints arrive as the options of a choice dialog, in the server's order.
		assertEquals(List.of("りんご", "りす"), List.of(options.getStringArrayExtra("options")));
		// Choosing option 1 posts the second hint as a word, as the request and the room's words
		// then show.
		shadowOf(s).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("optionID", 1));
		assertNotNull(started(s, MyDialog.class));
		assertTrue(requested("&sc=2&wi=0&ci=0&com=word&wd=%E3%82%8A%E3%81%99"));
		assertEquals(List.of("しりとり", "りす"), server.rooms.get(1).words);
	}

	@Test
	public void orzWithoutOrzOffersTheShopAndAClosedRoomOrAnErrorIsShown() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		// me() is the player's record on the server; with no ORZ left, the first option offers the
		// shop.
		me().orz = 0;
		bar(s, 0).performClick();
		Intent options = started(s, MyDialogOptions.class);
		assertEquals(s.getString(R.string.orzGoToTakayamaya), options.getStringArrayExtra("options")[0]);
		shadowOf(s).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("optionID", 0));
		Intent shop = shadowOf(s).getNextStartedActivityForResult().intent;
		// The shop is an activity of another package and receives the session value.
		assertEquals("com.velvito.ihashi.ActivityIhashi", shop.getComponent().getClassName());
		assertEquals(ss(), shop.getStringExtra("ss"));

		me().orz = 2;
		// Status 7 makes ORZ answer that the room is closed.
		server.rooms.get(1).status = 7;
		bar(s, 0).performClick();
		assertEquals(s.getString(R.string.orzClosed), started(s, MyDialogLite.class).getStringExtra("strMsg"));

		// With the room gone, the ORZ reply cannot be parsed and the JSON error dialog is shown.
		server.rooms.remove(1);
		bar(s, 0).performClick();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(s.getString(R.string.strJSONError))));
	}

	@Test
	public void orzWithoutAReplyEndsItsWaiting() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		// An empty reply must still dismiss the waiting dialog opened by the tap.
		server.endpoints.put("dorz.php", q -> "");
		bar(s, 0).performClick();
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The device's speech recognizer answers request 2 (MY_INTENT_RECOGNIZER) with its candidates. */
	static void recognized(Shiritori s, String... candidates) {
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of(candidates)));
		// Request code 2 is the one the activity uses for recognition results.
		s.onActivityResult(2, Activity.RESULT_OK, data);
	}

	@Test
	public void voiceInputGoesThroughTheWordCheckerIntoTheEditBoxOrIsAppendedOnTheBoard() {
		// Room 6 has type 64, a board room, used in the second half of this test.
		server.newRoom(6, "Room 6", 64, 0, 6);
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		recognized(s, "林檎", "リンゴ");
		// Of the candidates, the checker's reply puts the hiragana form into the edit box.
		assertTrue(waitFor(() -> editText(s).getText().toString().equals("りんご")));
		assertTrue(requested("wchecker.php?ss=" + ss() + "&lg=ja&ver=1&com=r&words=%E6%9E%97%E6%AA%8E%3B%E3%83%AA%E3%83%B3%E3%82%B4"));

		// A board room (type 64): after the server's reply the bar is the board's, and the words are written as they are said.
		backToRooms(s);
		enterRoom(s, 6);
		post(s, "りんご");
		assertNotNull(started(s, MyDialog.class));
		editText(s).setText("今日は");
		recognized(s, "林檎");
		// On a board the recognized text is appended to what is already typed, without calling the
		// checker.
		assertEquals("今日は林檎", editText(s).getText().toString());
		synchronized (server) {
			// Exactly one checker request, the one from room 1, was made.
			assertEquals(1, server.requests.stream().filter(r -> r.startsWith("wchecker.php")).count());
		}
	}

	@Test
	public void aWordCanBePostedAfterAFailedVoiceCheck() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		// The checker refuses; idling the looper lets that failure be handled before the next
		// post.
		server.endpoints.put("wchecker.php", q -> "NG\n");
		recognized(s, "林檎");
		assertTrue(waitFor(() -> requested("wchecker.php")));
		shadowOf(Looper.getMainLooper()).idle();
		post(s, "りんご");
		// Posting still works after the failed check.
		assertNotNull(started(s, MyDialog.class));
	}

	/** Back on the rooms list with the back key, as the user leaves a page. */
	static void backToRooms(Shiritori s) {
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(waitFor(() -> s.findViewById(R.id.webview).getVisibility() == View.GONE && roomButtons(s).size() > 0));
	}

	@Test
	public void optionsMenuDoesEachJobAsTheCodeDoes() {
		// Score 600 is used with the sexy item, hidden on the rooms list and used later inside
		// room 1.
		me().score = 600;
		GameServer.Endpoint dtop = server.endpoints.get("dtop.php");
		// Ratios of 1,0,0,0 leave only the first network, the one checked after the language
		// switches.
		server.endpoints.put("dtop.php", q -> dtop.answer(q).replace("\"adratios\":\"1,1,1,1\"", "\"adratios\":\"1,0,0,0\""));
		Shiritori s = openTeamGame();
		assertTrue(menuItem(s, R.string.cmdMenuLang2en).isVisible());
		assertFalse(menuItem(s, R.string.cmdMenuLang2ja).isVisible());
		assertFalse(menuItem(s, R.string.cmdMenuSexy).isVisible());
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuLang2en));
		// Switching the language fetches the rooms list again with lg=en, after which the menu
		// offers Japanese.
		assertTrue(waitFor(() -> requested("drooms.php?ss=" + ss() + "&ver=1&lg=en&")));
		assertTrue(menuItem(s, R.string.cmdMenuLang2ja).isVisible());
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuLang2ja));
		assertTrue(waitFor(() -> requested("drooms.php?ss=" + ss() + "&ver=1&lg=ja&") && roomButtons(s).size() > 0));
		// The chosen language is saved in the default preferences.
		assertEquals("ja", PreferenceManager.getDefaultSharedPreferences(s).getString("lang", ""));
		// The activity runs on: its ad (AdMob's) is not torn down.
		assertTrue(((AdView) ((AdsManager) s.findViewById(R.id.linearLayoutAd)).getChildAt(0)).getText().toString().startsWith("AD"));

		s.onOptionsItemSelected(menuItem(s, R.string.strVersionInfo));
		String version = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The version dialog shows the package, the version name and ends with the version code.
		assertTrue(version, version.contains("com.velvito.Shiritori") && version.contains(" : 1.0") && version.endsWith(" : 1"));
		s.onOptionsItemSelected(menuItem(s, R.string.preferenceTitle2));
		assertNotNull(started(s, PreferenceActivityShiritori.class));
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuPersonalScore));
		assertEquals("http://127.0.0.1:18080/score.php?ss=" + ss() + "&lg=ja&ver=1", started(s, Score.class).getStringExtra("url"));
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuTeamScore));
		assertEquals("http://127.0.0.1:18080/team.php?ss=" + ss() + "&lg=ja&ver=1", started(s, Score.class).getStringExtra("url"));
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuGeneralRule));
		assertTrue(waitFor(() -> requested("generalrule.php?lg=ja&ver=1")));
		backToRooms(s);

		enterRoom(s, 1);
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuLocalRule));
		assertTrue(waitFor(() -> requested("localrule.php?lg=ja&ver=1&p=-1")));
		// Back from the local rules page returns to the room page, not to the rooms list.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(waitFor(() -> browser(s).body.contains("<h1>Room 1</h1>")));
		s.onOptionsItemSelected(menuItem(s, R.string.cmdMenuSexy));
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.strSexySure), shadowOf(sure).getMessage().toString());
		// Confirming sends the sexy command; the server's count becomes 2.
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(s.getString(R.string.strGetSexy), started(s, MyDialogLite.class).getStringExtra("strMsg"));
		assertTrue(requested("&rd=1&dc=ref&sc=2&wi=0&ci=0&com=sexy"));
		assertEquals(2, me().sexy);
	}

	@Test
	public void aSharedPageAndALeftPageAreReported() throws Exception {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		WebView webview = s.findViewById(R.id.webview);
		((JavaScript) shadowOf(webview).getJavascriptInterface("android")).intentshare("I played shiritori");
		Intent share = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I played shiritori", share.getStringExtra(Intent.EXTRA_TEXT));
		// The user spends more than ten seconds in the app that shares.
		ReflectionHelpers.setField(s, "dateShareStarted", new Date(System.currentTimeMillis() - 11000));
		// The share result after more than ten seconds brings the thank-you message and a share
		// command.
		shadowOf(s).receiveResult(share, Activity.RESULT_OK, null);
		assertEquals(("Thank you for sharing." + s.getString(R.string.strGetSuccess)).trim(), started(s, MyDialogLite.class).getStringExtra("strMsg"));
		assertTrue(requested("&rd=1&dc=ref&sc=2&wi=0&ci=0&com=share"));

		// A link to a page outside the authorised domains (the rooms list named 127.0.0.1 only).
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://localhost:18080/ranking.php");
		// A page outside the authorised domains is reported with a3=1, and the post button is
		// disabled.
		assertTrue(waitFor(() -> requested("&rd=1&dc=ref&sc=2&wi=0&ci=0&com=abosense&a3=1")));
		assertFalse(bar(s, 2).isEnabled());
	}

	@Test
	public void onlyTheGameServersPagesKeepTheBridge() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		WebView webview = s.findViewById(R.id.webview);
		Object bridge = shadowOf(webview).getJavascriptInterface("android");
		assertNotNull(bridge);
		// A page of another host whose address names the authorised domain (127.0.0.1).
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://localhost:18080/ranking.php?from=127.0.0.1");
		assertTrue(waitFor(() -> requested("&com=abosense&a3=1")));
		// The bridge is removed for the other host even though the URL contains the authorised
		// domain's text.
		assertNull(shadowOf(webview).getJavascriptInterface("android"));
		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://127.0.0.1:18080/ranking.php");
		// Returning to the authorised host restores the same bridge object.
		assertTrue(waitFor(() -> shadowOf(webview).getJavascriptInterface("android") == bridge));
	}

	@Test
	public void aReadyOrPlayingRoomSendsTheTimeCheckAlert() {
		// Status 4 makes entering the room start CheckAction with action type 4, the ready alert.
		server.rooms.get(1).status = 4;
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		Intent ready = started(s, CheckAction.class);
		assertEquals(4, ready.getIntExtra("actionType", 0));
		// CheckAction is built from the started intent; its positive button starts Top and
		// finishes the alert.
		CheckAction alert = Robolectric.buildActivity(CheckAction.class, ready).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.checkActionReady), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(started(alert, Top.class));
		assertTrue(alert.isFinishing());

		// The standby alert (ShiritoriService) arms the check again; the room is now playing.
		PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean("checkTimeOK", false).commit();
		server.rooms.get(1).status = 3;
		// With the edit box empty, the post button reloads the room, which checks the time again.
		bar(s, 2).performClick();
		Intent playing = started(s, CheckAction.class);
		assertEquals(3, playing.getIntExtra("actionType", 0));
		CheckAction later = Robolectric.buildActivity(CheckAction.class, playing).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.checkActionPlaying), shadowOf(dialog).getMessage().toString());
		while (shadowOf(later).getNextStartedActivity() != null);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(later.isFinishing());
		// The neutral button closes the alert without starting anything.
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	/** The display gives the overlay its surface. */
	static void showSurface(Shiritori s) {
		// Each registered callback gets the surface created and then a 480 by 800 size, the order
		// a display reports them in.
		SurfaceHolder h = s.physAnimView.getHolder();
		for (SurfaceHolder.Callback c : shadowOf(s.physAnimView).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(h);
			c.surfaceChanged(h, PixelFormat.RGBA_8888, 480, 800);
		}
	}

	/** Taps the post button with an empty box, which reloads the page. */
	static void reload(Shiritori s, Class<?> effect) {
		// The wait succeeds once the effect field holds an instance of the expected class; read
		// failures count as not yet.
		bar(s, 2).performClick();
		assertTrue(waitFor(() -> {
			try {
				return effect.isInstance(effect(s));
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void particleOverlayRunsTheSeasonsOfRoom80AndTheStarsOfFeverAndBonus() throws Exception {
		Shiritori s = openTeamGame();
		ViewGroup top = s.findViewById(R.id.ShiritoriFrameLayoutTop);
		// The overlay is the last, topmost child of the top frame.
		assertSame(s.physAnimView, top.getChildAt(top.getChildCount() - 1));
		assertTrue(effect(s) instanceof TestParticleFallingStars);
		PhysAnim stars = s.physAnimView.mainThread.physAnim;
		// On the rooms list the star effect shows no particles; fever and bonus time in room 1
		// make it draw them.
		assertTrue(stars.isNoParticle());
		server.rooms.get(1).feverTime = 30;
		server.rooms.get(1).bonusTime = 30;
		enterRoom(s, 1);
		assertTrue(effect(s) instanceof TestParticleFallingStars);
		assertFalse(stars.isNoParticle());
		backToRooms(s);

		// Room 80 follows its season: the default gives sakura, "c" leaves, "d" snow, "b" bubbles.
		enterRoom(s, 80);
		assertTrue(effect(s) instanceof TestParticleFallingSakura);
		GameServer.Room r80 = server.rooms.get(80);
		r80.season = "c";
		reload(s, TestParticleFallingLeaves.class);
		r80.season = "d";
		reload(s, TestParticleFallingSnow.class);
		r80.season = "b";
		reload(s, TestParticleBubble.class);
		r80.season = "f";
		// Season "f" needs an installed package, so the reload first offers to download it.
		bar(s, 2).performClick();
		Intent install = started(s, MyDialogOptions.class);
		while (shadowOf(s).getNextStartedActivityForResult() != null);
		assertEquals(s.getString(R.string.download_hotaru_no), install.getStringArrayExtra("options")[1]);
		shadowOf(s).receiveResult(install, Activity.RESULT_OK, new Intent().putExtra("optionID", 1));
		// Option 1 declines the download, and nothing is started.
		assertNull(shadowOf(s).getNextStartedActivityForResult());
		PackageInfo hotaru = new PackageInfo();
		hotaru.packageName = "com.velvito.hotarufree";
		hotaru.applicationInfo = new ApplicationInfo();
		hotaru.applicationInfo.packageName = hotaru.packageName;
		// Once the package is installed, the same season shows the hotaru effect.
		shadowOf(s.getPackageManager()).installPackage(hotaru);
		reload(s, TestParticleHotaru.class);
	}

	@Test
	public void withoutTheOverlayFeverAndBonusShowAsText() {
		// With the effect turned off before Shiritori is built, no overlay is created and fever
		// and bonus are shown as text lines.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("particleEffect", false).commit();
		server.rooms.get(1).feverTime = 30;
		server.rooms.get(1).bonusTime = 30;
		Shiritori s = openTeamGame();
		assertNull(s.physAnimView);
		enterRoom(s, 1);
		TextView fever = s.findViewById(R.id.TextViewFever);
		assertEquals(View.VISIBLE, fever.getVisibility());
		assertEquals(s.getString(R.string.feverTitle) + "\n" + s.getString(R.string.bonusTitleAnd) + "\n" + s.getString(R.string.bonusTitle),
				fever.getText().toString());
	}

	@Test
	public void theAdBarShowsTheNetworkOfAdIdAndHidesInNoAdsRooms() {
		// The server's ratios leave one network only.
		GameServer.Endpoint dtop = server.endpoints.get("dtop.php");
		// Ratios of 0,0,1,0 leave the third network only, so Top gives Shiritori adId 2.
		server.endpoints.put("dtop.php", q -> dtop.answer(q).replace("\"adratios\":\"1,1,1,1\"", "\"adratios\":\"0,0,1,0\""));
		Shiritori s = openTeamGame();
		Class<?>[] networks = {AdView.class, MasAdView.class, AdlantisView.class, AMoAdView.class};
		assertEquals(2, s.getIntent().getIntExtra("adId", -1));
		AdsManager ads = s.findViewById(R.id.linearLayoutAd);
		assertSame(AdlantisView.class, ads.getChildAt(0).getClass());
		// Room 4 hides the ad bar, and room 1 shows it again.
		enterRoom(s, 4);
		assertEquals(View.GONE, ads.getVisibility());
		backToRooms(s);
		enterRoom(s, 1);
		assertEquals(View.VISIBLE, ads.getVisibility());
		for (int id = 0; id < 5; id++) {
			Shiritori other = Robolectric.buildActivity(Shiritori.class, new Intent(s.getIntent()).putExtra("adId", id)).setup().get();
			// adId picks the network by position; id 4 is past the last one and still gives the
			// fourth, as Math.min(id, 3) expects.
			assertSame(networks[Math.min(id, 3)], ((AdsManager) other.findViewById(R.id.linearLayoutAd)).getChildAt(0).getClass());
		}
	}
}
