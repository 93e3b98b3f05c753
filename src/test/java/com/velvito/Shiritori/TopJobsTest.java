/*
 * Exercises Top's jobs other than the games: the tutorial selector, profile retries, rename, score
 * pages, billboard links, version, contract and credit dialogs, preferences, the credit roll, the
 * exit and the avatar. Each test starts Top through startTop and clicks menus and options as a
 * user would. It then reads the next started intent with its request code, and may build that
 * activity itself to go on. Looper time is advanced in steps by idle and idleUntil, while waits on
 * the server's replies use waitFor from Host. Tests edit the server's messages, tutorials,
 * endpoints and player record, mostly before startTop, to pick a branch.
 */
package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

/** The jobs Top offers besides the games, each run from Top against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class TopJobsTest extends Host {
	/**
	 * Set by startTop or by a test directly; menu, click and the toast checks read it, so it must
	 * be set first.
	 */
	private Top top;

	/** Launches Top and waits until the stand-in's profile reply has been handled; as on a device, the reply comes after Top's first layout. */
	private Top startTop() {
		// Top is built and the looper run for 1 s of its clock while server's monitor is held; the
		// wait for the profile follows only after the lock is released.
		synchronized (server) {
			top = Robolectric.buildActivity(Top.class).setup().get();
			idle(1000);
		}
		// The name saved in preferences marks that the profile reply has been handled.
		assertTrue(waitFor(() -> prefs().contains("name")));
		return top;
	}

	/** Runs the main looper, 100 ms of its clock a step, until the condition holds, at most ms of its clock. */
	private static boolean idleUntil(java.util.function.BooleanSupplier condition, int ms) {
		// Steps of 100 ms end as soon as the condition holds; with ms 4000 there are at most 40
		// steps, and the condition is checked once more at the end.
		for (int t = 0; t < ms && !condition.getAsBoolean(); t += 100) idle(100);
		return condition.getAsBoolean();
	}

	private static void idle(int ms) {
		// idleFor advances the main looper's clock and runs the tasks due by then; idle(0) runs
		// only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private MenuTextView menu(int i) {
		// The menu is found by its label in topMenuText, so the index names a label rather than a
		// screen position.
		String label = top.getResources().getStringArray(R.array.topMenuText)[i];
		for (MenuTextView m : views(top.getWindow().getDecorView(), MenuTextView.class))
			if (m.getText().toString().equals(label)) return m;
		throw new AssertionError("no menu " + label);
	}

	/** Clicks a menu as the user does: it must be enabled. */
	private void click(int i) {
		// Asserting enabled first makes a test fail rather than click a menu a user could not use.
		assertTrue("menu " + i + " enabled", menu(i).isEnabled());
		menu(i).performClick();
		idle(0);
	}

	/** The next screen started (toasts, MyDialogLite, are started without a request code). */
	private IntentForResult next(Activity a) {
		IntentForResult it = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull(it);
		return it;
	}

	/** The message of the next MyDialogLite (the app's toast). */
	private String toast(Activity a) {
		Intent it = next(a).intent;
		assertEquals("com.velvito.Shiritori.MyDialogLite", it.getComponent().getClassName());
		return it.getStringExtra("strMsg");
	}

	/**
	 * Returns the first button whose text contains the part; chapter buttons show more than their
	 * label.
	 */
	private Button button(AlertDialog d, String textPart) {
		for (Button b : views(d.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().contains(textPart)) return b;
		throw new AssertionError("no button " + textPart);
	}

	private static String fetch(String url) throws Exception {
		// Reads the page straight from the server, without the WebView, to check what it contains.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String fetchAsset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void tutorialChapterEntersItsRoomAndLockedChapterSaysSo() {
		// No message for the billboard: only the profile reply itself can enable the tutorial menu.
		server.messages.clear();
		// With cts 1 the selector shows chapter 1 cleared and chapters 2 and 3 new.
		me().cts = 1;
		startTop();
		click(0);
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(selector.isShowing());
		String shown = screen(selector.getWindow().getDecorView());
		assertTrue(shown, shown.contains("[Cleared] Chapter 1: First word\n[New] Chapter 2: Chain\n[New] Chapter 3"));
		// A chapter whose previous one is not finished only brings a toast.
		button(selector, "Chapter 3").performClick();
		assertEquals(top.getString(R.string.topSingleSelectorNotYetFinishedPrevious), toast(top));

		button(selector, "Chapter 2").performClick();
		assertTrue(waitFor(() -> shadowOf(top).peekNextStartedActivityForResult() != null));
		IntentForResult it = next(top);
		assertEquals("com.velvito.Shiritori.RoomEntrance", it.intent.getComponent().getClassName());
		// A chapter opens RoomEntrance with request code 106, its room, the host as the only
		// authorised domain, the session value, the language and the version code.
		assertEquals(106, it.requestCode);
		Room room = (Room) it.intent.getSerializableExtra("room");
		assertEquals("Chapter 2: Chain", room.name);
		assertEquals(GameServer.HOST, it.intent.getStringExtra("ip"));
		assertEquals(Arrays.asList(GameServer.HOST), Arrays.asList(it.intent.getStringArrayExtra("strAuthorizedDomains")));
		assertEquals(me().ss, it.intent.getStringExtra("ss"));
		assertEquals("ja", it.intent.getStringExtra("lang"));
		assertEquals("1", it.intent.getStringExtra("versionCode"));
		// Picking a chapter closes the selector.
		assertFalse(selector.isShowing());
	}

	@Test
	public void beforeTheProfileComesOnlyTheScoreMenuIsOn() {
		// Under server's monitor the profile reply cannot be handled yet, so menus 0 to 4 are
		// still disabled and only menu 5, the score menu, is enabled.
		synchronized (server) {
			top = Robolectric.buildActivity(Top.class).setup().get();
			for (int i = 0; i < 5; i++) assertFalse("menu " + i, menu(i).isEnabled());
			assertTrue(menu(5).isEnabled());
		}
	}

	@Test
	public void aRefusedEmptyOrFailedProfileReplyIsAskedAgain() {
		GameServer.Endpoint dtop = server.endpoints.get("dtop.php");
		// NG, no status line, no page (the request fails), then the profile
		String[] replies = {"NG\n", "", null};
		int[] calls = {0};
		// The post-increment returns replies[0], [1] and [2] on the first three calls (counter 1,
		// 2, 3 after each); the fourth call reaches the original endpoint, so the counter ends at
		// 4.
		server.endpoints.put("dtop.php", q -> calls[0]++ < 3 ? replies[calls[0] - 1] : dtop.answer(q));
		startTop();
		assertEquals(4, calls[0]);
		assertTrue(menu(0).isEnabled());
	}

	@Test
	public void tutorialWithNoRoomOnTheServerSaysSo() {
		startTop();
		// The tutorials are cleared only after Top has loaded, so the selector still shows the
		// chapters.
		server.tutorials.clear();
		click(0);
		button(ShadowAlertDialog.getLatestAlertDialog(), "Chapter 1").performClick();
		assertTrue(waitFor(() -> shadowOf(top).peekNextStartedActivity() != null));
		assertEquals(top.getString(R.string.topSingleSelectorNoRooms), toast(top));
	}

	@Test
	public void tutorialWithAnEmptyReplySaysTheServerFailed() {
		startTop();
		// An empty reply to the chapter request brings the server error toast.
		server.endpoints.put("dsingle.php", q -> "");
		click(0);
		button(ShadowAlertDialog.getLatestAlertDialog(), "Chapter 1").performClick();
		assertTrue(waitFor(() -> shadowOf(top).peekNextStartedActivity() != null));
		assertEquals(top.getString(R.string.strErrorServer), toast(top));
	}

	@Test
	public void renameRefusesBadNamesAndKeepsTheNewOne() {
		String old = me().name;
		startTop();
		click(3);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(rename).getMessage().toString().contains(old));
		EditText edit = views(rename.getWindow().getDecorView(), EditText.class).get(0);
		assertEquals(old, edit.getText().toString());

		edit.setText("Ta<ro");
		// A name containing '<' is refused with the list of refused characters.
		click(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals(top.getString(R.string.topRenameCaptionProhibitPre) + top.getString(R.string.sanitizer), toast(top));
		click(3);
		edit.setText("  ");
		// A name of blanks only is refused as too short.
		click(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals(top.getString(R.string.topRenameCaptionTooShort), toast(top));

		click(3);
		edit.setText("Taro");
		click(rename, AlertDialog.BUTTON_POSITIVE);
		// The accepted name is saved in preferences and on the server.
		assertTrue(waitFor(() -> "Taro".equals(prefs().getString("name", ""))));
		assertEquals("Taro", me().name);
		// The billboards and the music, stopped while the dialog was open, run again.
		idle(1500);
		// A pending message 0 on the redraw handler means the first billboard is scrolling again,
		// and the music's volume is back to 1.
		assertTrue(ReflectionHelpers.<android.os.Handler>getField(top.billboards[0], "mRedrawHandler").hasMessages(0));
		assertEquals(1f, shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(top, "bgm")).getLeftVolume(), 0f);
		click(3);
		// Reopening the dialog shows the new name.
		assertEquals("Taro", edit.getText().toString());
	}

	@Test
	public void aSecondRenameBeforeTheFirstReplyKeepsTheLastName() throws Exception {
		startTop();
		// The server takes neither rename until both are sent.
		synchronized (server) {
			// Both renames are sent while the server's monitor is held, so neither is answered
			// before the second is sent.
			for (String name : new String[] {"Taro", "Jiro"}) {
				click(3);
				AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
				views(rename.getWindow().getDecorView(), EditText.class).get(0).setText(name);
				click(rename, AlertDialog.BUTTON_POSITIVE);
			}
		}
		// Both replies are in before the screen takes either.
		Thread.sleep(1000);
		// The later name is the one kept.
		assertTrue(waitFor(() -> "Jiro".equals(prefs().getString("name", ""))));
	}

	@Test
	public void teamScoreOpensTheServersPageAndBackWalksItsHistory() throws Exception {
		// Score 123 is expected on the team page next to the player's name.
		me().score = 123;
		startTop();
		click(4);
		IntentForResult it = next(top);
		assertEquals("com.velvito.Shiritori.Score", it.intent.getComponent().getClassName());
		// The team page opens Score with request code 105.
		assertEquals(105, it.requestCode);
		String url = it.intent.getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:18080/team.php?ss=" + me().ss));

		Score score = Robolectric.buildActivity(Score.class, it.intent).setup().get();
		WebView web = score.findViewById(R.id.ScoreWebView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// This class does not register ShadowBrowser, so loads push no history; the test pushes
		// the entries Back will walk.
		shadowOf(web).pushEntryToHistory(url);
		String page = fetch(url);
		assertTrue(page, page.contains(me().name) && page.contains("123"));
		// A link on the page, then Back twice: back to the team page, then out.
		String ranking = url.replace("team.php", "ranking.php");
		// A link on the page loads in the same view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ranking);
		assertEquals(ranking, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(ranking);
		// A link to a page the server does not have shows the app's own error page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.replace("team.php", "nosuch.php"));
		// A page the server does not have is replaced by the app's asset error4.html.
		assertEquals("file:///android_asset/error4.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(fetchAsset("error4.html").contains("<h3>"));
		// With the history at the team and ranking pages, the first Back goes back once and stays;
		// the second has nowhere to go and finishes Score.
		back(score);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(score.isFinishing());
		back(score);
		assertTrue(score.isFinishing());
	}

	@Test
	public void scoreSelectorOpensTheChosenPage() {
		startTop();
		click(5);
		IntentForResult it = next(top);
		// The score selector is MyDialogOptions with request code 300; the test forwards its
		// result to Top itself.
		assertEquals(300, it.requestCode);
		MyDialogOptions options = Robolectric.buildActivity(MyDialogOptions.class, it.intent).setup().get();
		for (TextView t : views(options.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().equals(top.getString(R.string.cmdMenuRanking))) t.performClick();
		assertTrue(waitFor(() -> options.isFinishing()));
		shadowOf(top).receiveResult(it.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertEquals(View.VISIBLE, menu(5).getVisibility());
		IntentForResult score = next(top);
		// Choosing the ranking opens Score with request code 107.
		assertEquals(107, score.requestCode);
		assertTrue(score.intent.getStringExtra("url").startsWith("http://127.0.0.1:18080/ranking.php?ss="));
	}

	@Test
	public void billboardLinksOpenTheirPages() {
		// The special hrefs open the personal, team and ranking pages with codes 104, 105 and 107;
		// an ordinary URL opens with 20.
		server.messages.get(0).msg = "<a href='PERSONAL_SCORE'>mine</a> <a href='TEAM_SCORE'>team</a> "
				+ "<a href='RANKING'>rank</a> <a href='http://127.0.0.1:18080/rooms.php'>rooms</a>";
		startTop();
		TextView board = top.billboards[0].txtBillboard;
		assertTrue(waitFor(() -> board.getText().toString().contains("rooms")));
		ClickableSpan[] links = ((Spanned) board.getText()).getSpans(0, board.getText().length(), ClickableSpan.class);
		assertEquals(4, links.length);
		String[] pages = {"score.php?", "team.php?", "ranking.php?", "rooms.php"};
		int[] codes = {104, 105, 107, 20};
		for (int i = 0; i < 4; i++) {
			links[i].onClick(board);
			IntentForResult it = next(top);
			assertEquals("com.velvito.Shiritori.Score", it.intent.getComponent().getClassName());
			assertEquals(codes[i], it.requestCode);
			assertTrue(it.intent.getStringExtra("url"), it.intent.getStringExtra("url").startsWith("http://127.0.0.1:18080/" + pages[i]));
		}
	}

	@Test
	public void billboardLinkCaptionKeepsDollarsAndBackslashes() {
		// '$' and '\' are special in Java regex replacement strings; the caption must still appear
		// unchanged.
		server.messages.get(0).msg = "<a href='PERSONAL_SCORE'>$1 off at C:\\shop</a>";
		startTop();
		TextView board = top.billboards[0].txtBillboard;
		assertTrue(waitFor(() -> board.getText().toString().contains("$1 off at C:\\shop")));
	}

	@Test
	public void aMessageMissingAFieldLeavesTheOthersOnTheBillboard() {
		server.messages.add(new GameServer.Message(2, "admin", "No level", 1));
		GameServer.Endpoint dtop = server.endpoints.get("dtop.php");
		// The level field is cut from the last message of the reply, which holds the added
		// message.
		server.endpoints.put("dtop.php", q -> dtop.answer(q).replace(",\"level\":\"1\"}]", "}]"));
		startTop();
		// The other message is still shown although the added one lacks its level.
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().toString().contains("Welcome to Shiritori! Check your score.")));
	}

	@Test
	public void billboardSpeedSetBeforeLayoutHolds() {
		startTop();
		Billboard b = new Billboard(top, null);
		// The speed is set before the billboard has a width; once laid out, the time is width
		// divided by speed, so a 400 px width gives 800.
		b.setTimeRequiredForScrolling(0.5f);
		((ViewGroup) top.billboards[0].getParent()).addView(b);
		idle(100);
		assertTrue(b.getWidth() > 0);
		assertEquals(0.5f, b.getScrollingSpeed(), 0.001f);
		assertEquals(b.getWidth() / 0.5f, b.getTimeRequiredForScrolling(), 0.1f);
	}

	@Test
	public void versionDialogShowsContractAndCreditOnceCreditFinished() {
		startTop();
		// The first menu item opens the version dialog; its negative button stays hidden until the
		// credit has been finished.
		option(top, android.view.Menu.FIRST);
		AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(version).getMessage().toString();
		assertTrue(msg, msg.contains("com.velvito.Shiritori") && msg.contains("Version name : 1.0") && msg.contains("Version code : 1"));
		assertFalse(version.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

		prefs().edit().putBoolean("creditfinished", true).commit();
		option(top, android.view.Menu.FIRST);
		version = ShadowAlertDialog.getLatestAlertDialog();
		// Negative opens the board contract; neutral opens Credit with request code 11.
		click(version, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog contract = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Board rules ver.1", shadowOf(contract).getTitle().toString());
		assertEquals(top.getString(R.string.BBScontractContent), shadowOf(contract).getMessage().toString());
		click(version, AlertDialog.BUTTON_NEUTRAL);
		IntentForResult credit = next(top);
		assertEquals("com.velvito.Shiritori.Credit", credit.intent.getComponent().getClassName());
		assertEquals(11, credit.requestCode);
	}

	@Test
	public void preferencesHoldEveryKeyAndAChangeTakesEffect() {
		startTop();
		// The second menu item opens the preferences with request code 10.
		option(top, android.view.Menu.FIRST + 1);
		IntentForResult it = next(top);
		assertEquals(10, it.requestCode);
		PreferenceActivityShiritori pa = Robolectric.buildActivity(PreferenceActivityShiritori.class, it.intent).setup().get();
		for (String k : new String[] {"vibration", "prefSexualh", "sinistration", "blink", "bgm", "soundEffect", "particleEffect", "eroticExperience"})
			assertTrue(k, pa.findPreference(k) instanceof CheckBoxPreference);
		for (String k : new String[] {"lang", "deleteTime", "bbsTextSize", "bbsInputTextSize", "shiritoriTextSize", "roomButtonSize", "roomColumnMax"})
			assertTrue(k, pa.findPreference(k) instanceof ListPreference);
		// The user turns vibration off, comes back to Top and picks a menu item: no vibration.
		Preference vibration = pa.findPreference("vibration");
		int pos = -1;
		for (int i = 0; i < pa.getListView().getAdapter().getCount(); i++)
			if (pa.getListView().getAdapter().getItem(i) == vibration) pos = i;
		// Clicking the preference's row toggles the checkbox, turning vibration off.
		pa.getListView().performItemClick(null, pos, pos);
		assertFalse(prefs().getBoolean("vibration", true));
		pa.finish();
		shadowOf(top).receiveResult(it.intent, Activity.RESULT_CANCELED, null);
		ShadowVibrator.reset();
		option(top, android.view.Menu.FIRST);
		// After the vibrator is reset, picking a menu item vibrates for 0 ms.
		assertEquals(0, shadowOf((android.os.Vibrator) top.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void creditRollsPlaysAndOkEndsIt() {
		// The credit must be finished for the version dialog to offer Credit; it is then set
		// unfinished so the OK button must record it again.
		prefs().edit().putBoolean("creditfinished", true).commit();
		startTop();
		option(top, android.view.Menu.FIRST);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		prefs().edit().putBoolean("creditfinished", false).commit();
		// The fades run only when drawn, so they leave the looper's clock to the roll's own 25 ms steps.
		ShadowView.setUseRealViewAnimations(true);
		try {
			Credit credit = Robolectric.buildActivity(Credit.class, next(top).intent).setup().get();
			ScrollView roll = credit.findViewById(R.id.CreditScroll);
			ImageView[] pictures = {credit.findViewById(R.id.creditImage0), credit.findViewById(R.id.creditImage1)};
			android.media.MediaPlayer bgm = ReflectionHelpers.getField(credit, "bgm");
			// The music starts after 3 s while the roll moves; at 8 s of the timeline the first picture fades in on view 0.
			assertTrue(idleUntil(() -> shadowOf(bgm).getState() == ShadowMediaPlayer.State.STARTED, 4000));
			int y = roll.getScrollY();
			assertTrue(y > 0);
			assertTrue(idleUntil(() -> pictures[0].getDrawable() != null, 20000));
			assertEquals(R.drawable.bi2, shadowOf(pictures[0].getDrawable()).getCreatedFromResId());
			assertEquals(null, pictures[1].getDrawable());
			// Twenty times faster: view 1 takes its turn (23 s of the timeline) soon after.
			option(credit, android.view.Menu.FIRST);
			assertTrue(shadowOf(credit).getOptionsMenu().findItem(android.view.Menu.FIRST + 1).isVisible());
			assertTrue(idleUntil(() -> pictures[1].getDrawable() != null, 2000));
			assertEquals(R.drawable.bi1, shadowOf(pictures[1].getDrawable()).getCreatedFromResId());
			// After the speed-up the roll has moved more than ten times its distance at the first
			// check.
			assertTrue(roll.getScrollY() > 10 * y);
			credit.findViewById(R.id.cmdCreditOK).performClick();
			assertTrue(credit.isFinishing());
			// OK finishes Credit and records the credit as finished.
			assertTrue(prefs().getBoolean("creditfinished", false));
		} finally {
			ShadowView.setUseRealViewAnimations(false);
		}
	}

	@Test
	public void creditLeftBeforeItsMusicStaysSilent() {
		// Credit is left after 1 s of its clock, before its music's start at 3 s.
		org.robolectric.android.controller.ActivityController<Credit> c = Robolectric.buildActivity(Credit.class).setup();
		android.media.MediaPlayer bgm = ReflectionHelpers.getField(c.get(), "bgm");
		idle(1000);
		c.get().findViewById(R.id.cmdCreditOK).performClick();
		c.pause().stop().destroy();
		idle(4000);
		// Four more seconds later the music's volume is still 0: it never started after the
		// activity was gone.
		assertEquals(0f, shadowOf(bgm).getLeftVolume(), 0f);
	}

	@Test
	public void backPlaysTheExitThenFinishes() {
		startTop();
		View frame = top.findViewById(R.id.TopLayoutFrame);
		// Back starts an alpha fade of the top frame instead of finishing at once.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(frame.getAnimation() instanceof AlphaAnimation);
		assertFalse(top.isFinishing());
		idle(2000);
		// Top finishes within 2 s of the looper's clock, once the fade is done.
		assertTrue(top.isFinishing());
	}

	@Test
	public void avatarFinishesItsProgramOnceAcrossPauses() {
		org.robolectric.android.controller.ActivityController<Top> c = Robolectric.buildActivity(Top.class).setup();
		assertTrue(waitFor(() -> prefs().contains("name")));
		Avatar avatar = ReflectionHelpers.getField(c.get(), "avatar");
		int[] finishes = {0};
		// Counts the program-finished events the avatar reports.
		avatar.setOnProgramFinishListener(i -> finishes[0]++);
		c.pause().resume();
		idle(500);
		// Without a program, a pause and resume report no finish.
		assertEquals(0, finishes[0]);
		avatar.startProgram(0, null, null);
		c.pause().resume();
		idle(500);
		// With a program running, a pause and resume report exactly one finish.
		assertEquals(1, finishes[0]);
	}

	/** Picks an options-menu item as the user does: the Menu key opens the menu, then the item. */
	private static void option(Activity a, int id) {
		// The Menu key's down and up events open the options menu, so the item must exist and be
		// visible before it is clicked.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle(0);
		assertTrue(shadowOf(a).getOptionsMenu().findItem(id).isVisible());
		shadowOf(a).clickMenuItem(id);
		idle(0);
	}

	private static void back(Activity a) {
		// Down then up, as the key arrives from a device; idle(0) runs what the key posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}
}
