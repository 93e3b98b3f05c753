package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RoomEntranceTest extends Host {
	Application app;
	/**
	 * Session string of this device; every intent and every server.player lookup uses it, so the
	 * server knows the user by this value.
	 */
	String ss;

	@Before
	public void user() {
		app = RuntimeEnvironment.getApplication();
		// Reads the session from S for this application; the same ss is later compared with
		// server.rooms members.
		ss = new S(app).s;
		// What Top stores from its first reply before the user goes on to the rooms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("score", 0).commit();
	}

	/** The room as the list of rooms (drooms.php) gives it to the lobby. */
	Room listed(int rid) throws Exception {
		Room room = new Room();
		// The server's room JSON for this player is what readData parses. The room rid must
		// already exist in server.rooms: room 101 does even before hosted runs, as the free room
		// the tests can make.
		room.readData(new JSONObject(server.roomJson(server.rooms.get(rid), server.player(ss))));
		return room;
	}

	/** The free room 101 made by a player for pn players. */
	void hosted(String host, int pn, String more) throws Exception {
		// addnew then make, both as host. make carries the player count pn and the fixed choices,
		// and more is appended raw, so a caller passes e.g. "&ls=100" with its leading ampersand.
		command(host, 101, "addnew");
		command(host, 101, "make&rl=0&pn=" + pn + "&tm=300&pc=0&ch=1" + more);
	}

	/** The intent ShiritoriGroup.goToRoomEntrance makes for a room of its list. */
	Intent fromGroup(int rid) throws Exception {
		Intent intent = new Intent();
		// Only the extras below travel. Nothing sets "passcode", which is how a free room arrives
		// from the lobby; ShiritoriGroupTest checks that a free room's intent has no passcode.
		intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.RoomEntrance");
		intent.putExtra("ss", ss);
		intent.putExtra("lang", "ja");
		intent.putExtra("versionCode", "1");
		intent.putExtra("room", listed(rid));
		intent.putExtra("strAuthorizedDomains", new String[] {GameServer.HOST});
		intent.putExtra("adId", 0);
		intent.putExtra("ip", GameServer.HOST);
		return intent;
	}

	/** The intent Top makes from the reply of dsingle.php for a chapter. */
	Intent fromTop(int chapter) throws Exception {
		// The dsingle reply is read by line: 0 is the status, 1 the room JSON, 2 the address put
		// in "ip", 3 the comma-separated authorised domains.
		String[] reply = get("dsingle.php?ss=" + ss + "&ver=1&ct=" + chapter);
		assertEquals("OK", reply[0]);
		Room room = new Room();
		assertTrue(room.readData(new JSONObject(reply[1])));
		Intent intent = new Intent();
		intent.setClassName("com.velvito.Shiritori", "com.velvito.Shiritori.RoomEntrance");
		intent.putExtra("ss", ss);
		intent.putExtra("lang", "ja");
		intent.putExtra("versionCode", "1");
		intent.putExtra("room", room);
		intent.putExtra("passcode", 0);
		intent.putExtra("ip", reply[2]);
		// A reply naming one domain gives a one-element array.
		intent.putExtra("strAuthorizedDomains", reply[3].split(","));
		intent.putExtra("adId", 0);
		return intent;
	}

	/** A request of another device to the stand-in, line by line. */
	static String[] get(String path) throws Exception {
		List<String> lines = new ArrayList<String>();
		// try-with-resources closes the stream even when an assertion or read fails. An
		// IOException from the connection propagates and fails the test.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL("http://127.0.0.1:18080/" + path).openStream(), "UTF-8"))) {
			// readLine drops line terminators. An empty reply gives an empty array, so command's
			// [0] would throw rather than fail an assertEquals.
			for (String l; (l = r.readLine()) != null;) lines.add(l);
		}
		return lines.toArray(new String[0]);
	}

	/** Another player's command to the room. */
	static void command(String who, int rid, String com) throws Exception {
		// Only the first line of the reply is checked; any lines after "OK" are ignored.
		assertEquals("OK", get("dentrance.php?ss=" + who + "&ver=1&rd=" + rid + "&pc=0&cl=and&com=" + com)[0]);
	}

	RoomEntrance enter(Intent intent) {
		// setup() runs the activity through create, start and resume. The wait holds until the
		// loading dialog has been made and dismissed, so the first reply has been handled before
		// the caller reads the screen.
		RoomEntrance re = Robolectric.buildActivity(RoomEntrance.class, intent).setup().get();
		assertTrue(waitFor(() -> re.dialog != null && !re.dialog.isShowing()));
		return re;
	}

	static void click(RoomEntrance re, String text) {
		// Among buttons with the same label, hidden ones are skipped and the first shown one is
		// clicked.
		for (Button b : views(re.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals(text) && b.isShown()) {
				b.performClick();
				return;
			}
		// The message carries the whole screen text to show which labels were there instead.
		throw new AssertionError("no button " + text + " on\n" + screen(re));
	}

	/** The toasts (MyDialogLite) and other activities started since the last call. */
	List<Intent> started() {
		List<Intent> list = new ArrayList<Intent>();
		// getNextStartedActivity removes each intent it returns, so a call also empties the queue;
		// tests call started() just to discard earlier starts.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) list.add(i);
		return list;
	}

	static String toasts(List<Intent> started) {
		StringBuilder sb = new StringBuilder();
		for (Intent i : started)
			if (i.getComponent() != null && i.getComponent().getClassName().endsWith("MyDialogLite")) sb.append(i.getStringExtra("strMsg")).append('\n');
		return sb.toString();
	}

	/** The send button at the end of the command bar. */
	static ImageButton sendButton(RoomEntrance re) {
		List<ImageButton> buttons = views(re.findViewById(R.id.RoomEntranceLinearLayoutCommand), ImageButton.class);
		// Relies on the send button being the last ImageButton under the command layout; a button
		// added after it would be tapped instead.
		return buttons.get(buttons.size() - 1);
	}

	/** The web engine's part: loads the page the game view asked for and tells the view its title. */
	static Ringo showPage(RoomEntrance re) throws Exception {
		// Only the first Ringo on the screen is used.
		Ringo ringo = views(re.getWindow().getDecorView(), Ringo.class).get(0);
		String url = shadowOf(ringo.webview).getLastLoadedUrl();
		// Only the part after the last slash is requested, so a loaded URL ending in "/x.php?a=1"
		// fetches "x.php?a=1" from the local server.
		String html = String.join("\n", get(url.substring(url.lastIndexOf('/') + 1)));
		String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
		// Hands the page's title to the game view's chrome client, as the web engine does after a
		// real load; the view reacts to this title.
		ringo.webChromeClientShiritori.onReceivedTitle(ringo.webview, title);
		return ringo;
	}

	/** The host taps "Start now"; once the room plays, its page is shown. */
	static Ringo startPlaying(RoomEntrance re) throws Exception {
		click(re, "Start now");
		// Waits for a line that is exactly "Playing" before the page is read, so the URL loaded is
		// the playing page.
		assertTrue(waitFor(() -> screen(re).contains("Playing\n")));
		return showPage(re);
	}

	@Test
	public void enteringAWantedRoomShowsItsPage() throws Exception {
		hosted("host", 4, "");
		RoomEntrance re = enter(fromGroup(101));
		String page = screen(re);
		// Each check passes the screen text as its message, so a failure shows what was on screen.
		assertTrue(page, page.contains("Waiting for players"));
		assertTrue(page, page.contains("Playerhost"));
		assertTrue(page, page.contains("Join\nBack\n"));
		assertTrue(page, page.contains("Players are wanted. Join this room?\n\n\nStandard shiritori"));
		// The players area holds a single PlayersView.
		assertEquals(1, views(re.findViewById(R.id.RoomEntranceLinearLayoutPlayers), PlayersView.class).size());
		// No message is shown on entering.
		assertEquals("", toasts(started()));
	}

	/** The players' bars as RoomEntrance keeps them: a new page's scores show, and the bars end once a round. */
	@Test
	public void thePlayersBarsShowANewPagesScoresAndEndOnceARound() {
		Room room = new Room();
		// A two-player room built by hand; nothing comes from the server here.
		room.status = 5;
		room.tmax = 600;
		room.uidsmax = 2;
		room.unames = new String[] {"Player1", "Player2"};
		room.pscores = new int[] {0, 0};
		room.bscores = new int[][] {{0}, {0}};
		int[] ends = {0};
		// The callback counts bar endings. The wait shows that making the view runs the bars once
		// and ends them once.
		PlayersView players = new PlayersView(app, room, () -> ends[0]++);
		assertTrue(waitFor(() -> ends[0] == 1));
		Room page = new Room();
		page.pscores = new int[] {30, 45};
		// Only pscores of the new page are read, here 30 and 45. updateLevel runs the bars again,
		// and the count goes from 1 to 2.
		players.setPscores(page);
		players.updateLevel();
		assertTrue(waitFor(() -> ends[0] == 2));
		// Half a second more of the main looper leaves the count at 2, so one round ends once and
		// not once per bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(2, ends[0]);
		// The screen reads "30, Player1, Player2, 45": each score stands beside its player's name,
		// on the outer side.
		assertEquals("30\nPlayer1\nPlayer2\n45\n", screen(players));
	}

	@Test
	public void aSlowReplyToTheSecondRequestIsNoFailure() throws Exception {
		hosted("host", 4, "");
		GameServer.Endpoint entrance = server.endpoints.get("dentrance.php");
		int[] calls = {0};
		server.endpoints.put("dentrance.php", q -> {
			// calls[0]++ == 1 holds only for the second request, which is delayed 1.5 s; the first
			// and any later ones pass straight through.
			if (calls[0]++ == 1) Thread.sleep(1500);
			return entrance.answer(q);
		});
		RoomEntrance re = enter(fromGroup(101));
		assertTrue(screen(re).contains("Waiting for players"));
		assertEquals("", toasts(started()));
	}

	@Test
	public void aVisitorOfAFreeRoomIsAddedOnceWhileTheFirstReplyIsOut() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		GameServer.Endpoint entrance = server.endpoints.get("dentrance.php");
		// Every dentrance reply waits on the latch. If it is not counted down within 5 s, await
		// returns false and the endpoint answers null.
		server.endpoints.put("dentrance.php", q -> answer.await(5, TimeUnit.SECONDS) ? entrance.answer(q) : null);
		RoomEntrance re = Robolectric.buildActivity(RoomEntrance.class, fromGroup(101)).setup().get();
		// The activity is already built while its first request is held; releasing the latch
		// afterwards lets the reply arrive after setup().
		answer.countDown();
		assertTrue(waitFor(() -> re.dialog != null && !re.dialog.isShowing()));
		assertTrue(screen(re).contains("Making the room"));
		// Only one dentrance request was made, so the visitor was not added again while the first
		// reply was out.
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("dentrance.php")).count());
	}

	@Test
	public void anExpiredSessionIsToldAndTheRoomCloses() throws Exception {
		hosted("host", 4, "");
		// Every dentrance request now gets the single line EXPIRED.
		server.endpoints.put("dentrance.php", q -> "EXPIRED\n");
		RoomEntrance re = Robolectric.buildActivity(RoomEntrance.class, fromGroup(101)).setup().get();
		assertTrue(waitFor(re::isFinishing));
		String toasts = toasts(started());
		assertTrue(toasts, toasts.contains(re.getString(R.string.topExpiredMsg)));
	}

	@Test
	public void aVisitorOutsideTheScoresOfTheRoomIsToldSoOnTappingIt() throws Exception {
		// The added &ls=100 is what puts this user, stored with score 0 by user(), outside the
		// room's scores.
		hosted("host", 4, "&ls=100");
		RoomEntrance re = enter(fromGroup(101));
		// Taps the first room button in the scroll area; the refusal arrives as a MyDialogLite
		// message.
		views(re.findViewById(R.id.RoomEntranceLinearLayoutScroll), RoomButtonView.class).get(0).performClick();
		assertEquals("Your score does not fit this room.\n", toasts(started()));
	}

	@Test
	public void makingARoomSendsTheChoicesAndWaitsInStandbyAsHost() throws Exception {
		// Nothing hosted room 101, so the screen offers to make it.
		RoomEntrance re = enter(fromGroup(101));
		assertTrue(screen(re).contains("Making the room"));
		click(re, "Play against people");
		click(re, "Make");
		assertTrue(waitFor(() -> screen(re).contains("Start now")));
		String make = server.requests.stream().filter(r -> r.contains("com=make")).findFirst().get();
		// The make request carries the screen's default choices; these values are what the screen
		// sends when the user changes nothing.
		assertTrue(make, make.contains("&rl=0&pn=4&tm=300&pc=0&to=90&ui=0&ls=0&ms=300&rb=0&ub=1&ch=1&th=1"));
		GameServer.Room room = server.rooms.get(101);
		assertEquals(1, room.status);
		// This user alone is the member, as host, and the room keeps pn=4 as uidsmax.
		assertEquals(List.of(ss), room.members);
		assertEquals(4, room.uidsmax);
		assertTrue(screen(re).contains("Waiting for players\n"));
		assertTrue(screen(re).contains("Close the room\nStart now\n"));
	}

	@Test
	public void aVisitorJoinsSeesOthersComeAndLeaves() throws Exception {
		hosted("host", 4, "");
		RoomEntrance re = enter(fromGroup(101));
		click(re, "Join");
		assertTrue(waitFor(() -> screen(re).contains("Leave the room\n")));
		assertEquals(List.of("host", ss), server.rooms.get(101).members);
		assertTrue(screen(re).contains("You joined."));
		// "third" joins on the server side only; nothing pushes this to the screen.
		command("third", 101, "regist");
		// Tapping send in the waiting room makes the screen ask the server again, and the new
		// member shows as "Playerthir".
		sendButton(re).performClick();
		assertTrue(waitFor(() -> screen(re).contains("Playerthir")));
		click(re, "Leave the room");
		assertTrue(waitFor(re::isFinishing));
		// Leaving removes only this user; the host and third stay in order.
		assertEquals(List.of("host", "third"), server.rooms.get(101).members);
	}

	@Test
	public void theHostClosesTheWantedRoom() throws Exception {
		// Here this user is the host, so the screen offers "Close the room".
		hosted(ss, 2, "");
		RoomEntrance re = enter(fromGroup(101));
		click(re, "Close the room");
		assertTrue(waitFor(re::isFinishing));
		assertEquals(0, server.rooms.get(101).status);
		assertTrue(server.rooms.get(101).members.isEmpty());
	}

	@Test
	public void wordsArePlayedInTheRoomUntilTheResults() throws Exception {
		// A single-player chapter from Top: the server's room for it is 1001.
		RoomEntrance re = enter(fromTop(1));
		Ringo ringo = startPlaying(re);
		// The web engine starts the view's first page: no page left, so the default word stays.
		shadowOf(ringo.webview).getWebViewClient().onPageStarted(ringo.webview, re.getString(R.string.urlLoading), null);
		int tl = secondsLeft(re);
		// The time left is between 171 and 180 seconds, and the next wait shows it counting down.
		assertTrue(tl > 170 && tl <= 180);
		assertTrue(waitFor(() -> secondsLeft(re) < tl));
		assertEquals(re.getString(R.string.entrancePlayingDefaultWord), re.editText.getText().toString());
		// Discards the activities started so far, so the next started() returns only the result of
		// the word.
		started();

		// A reload of the web view is the sign that the screen handled a sent word; each word is
		// checked against the count before it.
		int reloads = shadowOf(ringo.webview).getReloadInvocations();
		re.editText.setText("しりとり");
		sendButton(re).performClick();
		assertTrue(waitFor(() -> shadowOf(ringo.webview).getReloadInvocations() > reloads));
		assertEquals(List.of("しりとり"), server.rooms.get(1001).words);
		Intent result = started().get(0);
		assertEquals("com.velvito.Shiritori.MyDialog", result.getComponent().getClassName());
		// The server answered the first word with 40 points, carried as scorePersonalAdd to
		// MyDialog.
		assertEquals(40, result.getIntExtra("scorePersonalAdd", 0));
		assertEquals("", re.editText.getText().toString());

		re.editText.setText("らっぱ");
		sendButton(re).performClick();
		assertTrue(waitFor(() -> shadowOf(ringo.webview).getReloadInvocations() > reloads + 1));
		// A word that does not go on from the last one comes back as a message, and the edit box
		// keeps it for correcting.
		assertTrue(toasts(started()).contains("らっぱ does not begin with り."));
		assertEquals("らっぱ", re.editText.getText().toString());

		// the game's time runs out: the page, reloaded after the last word, tells so; the room shows the results and the player leaves
		server.rooms.get(1001).timeLimit = 0;
		// With the time limit at 0, the page read again reports the end, and the screen turns to
		// the results.
		showPage(re);
		assertTrue(waitFor(() -> screen(re).contains("You won!")));
		click(re, "Leave");
		// Leaving the results asks for confirmation; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(re::isFinishing));
		assertTrue(server.rooms.get(1001).members.isEmpty());
	}

	@Test
	public void onlyTheGameServersPagesKeepTheBridge() throws Exception {
		RoomEntrance re = enter(fromTop(1));
		Ringo ringo = startPlaying(re);
		ShadowWebView web = shadowOf(ringo.webview);
		// A page of another host whose address names the authorised domain (127.0.0.1).
		web.getWebViewClient().onPageStarted(ringo.webview, "http://localhost:18080/ranking.php?from=127.0.0.1", null);
		// A page not from the game server loses the "android" JavaScript interface.
		assertTrue(web.getJavascriptInterface("android") == null);
		assertTrue(waitFor(() -> {
			// requests is read under the server's lock, as the server adds to it from its own
			// thread.
			synchronized (server) {
				// The screen reports the foreign page with a request carrying &com=abosense&a3=1.
				return server.requests.stream().anyMatch(r -> r.contains("&com=abosense&a3=1"));
			}
		}));
		web.getWebViewClient().onPageStarted(ringo.webview, web.getLastLoadedUrl(), null);
		// Starting the game server's own page again puts back the same javaScript object as
		// "android".
		assertTrue(web.getJavascriptInterface("android") == ringo.javaScript);
	}

	@Test
	public void theHostStartsARoomWithFreeSeatsAndPlaysAWord() throws Exception {
		// The host's score is set before the room is made; the reply's points and promotion data
		// below depend on it.
		server.player(ss).score = 95;
		hosted(ss, 4, "");
		// A second member lets the host start although two of the four seats are free.
		command("guest", 101, "regist");
		RoomEntrance re = enter(fromGroup(101));
		Ringo ringo = startPlaying(re);
		assertTrue(waitFor(() -> secondsLeft(re) < 300));
		started();
		int reloads = shadowOf(ringo.webview).getReloadInvocations();
		re.editText.setText("りんご");
		sendButton(re).performClick();
		assertTrue(waitFor(() -> shadowOf(ringo.webview).getReloadInvocations() > reloads));
		Intent result = started().get(0);
		assertEquals(30, result.getIntExtra("scorePersonalAdd", 0));
		// The reply's promotion data for the first title step: its titles and its next step, 375.
		assertEquals(List.of("Beginner", "Novice", "Expert"), List.of(result.getStringArrayExtra("promoteTitles0")));
		assertEquals(375, result.getIntExtra("promoteNextStep0", 0));
		// The reply's time is what is left of the play.
		assertTrue(secondsLeft(re) < 300);
	}

	/** The seconds the time bar of the room shows. */
	static int secondsLeft(RoomEntrance re) {
		// Reads the first LevelView in the head status area.
		String bar = screen(views(re.findViewById(R.id.RoomEntranceLinearLayoutHeadStatus), LevelView.class).get(0));
		// Keeps the text before 秒 and drops every non-digit, so a bar reading "x180秒" gives 180. A
		// bar without 秒 makes substring throw.
		return Integer.parseInt(bar.substring(0, bar.indexOf('秒')).replaceAll("[^0-9]", ""));
	}

	/** A bar left without a duration, as PlayersView leaves its bars: it goes straight to its target and tells so. */
	@Test
	public void aBarWithoutADurationGoesStraightToItsTarget() {
		int[] ends = {0};
		// The callback counts how many times the bar reports reaching its target.
		LevelView bar = new LevelView(app, v -> ends[0]++);
		bar.setTargetLevel(40);
		bar.startLeveling();
		assertTrue(waitFor(() -> ends[0] == 1));
		// The second text view shows the value reached, "40".
		assertEquals("40", bar.textValues[1].getText().toString());
	}

	@Test
	public void theRoomHasItsBoardAndMenu() throws Exception {
		hosted("host", 4, "");
		RoomEntrance re = enter(fromGroup(101));
		assertEquals(1, views(re.findViewById(R.id.RoomMakerBBS), BBSView.class).size());
		// The board is loaded for the room: dpostbbs is asked with rd=-101 and bd=101.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("dpostbbs.php") && r.contains("&rd=-101&") && r.contains("&bd=101&")));
		// the menu key
		Menu menu = new RoboMenu(re);
		re.onCreateOptionsMenu(menu);
		// Menu item 1 is hidden in the room, and item 2 opens the settings screen.
		assertFalse(menu.findItem(1).isVisible());
		assertEquals("Settings", menu.findItem(2).getTitle().toString());
		started();
		re.onOptionsItemSelected(menu.findItem(2));
		assertEquals("com.velvito.Shiritori.PreferenceActivityShiritori", started().get(0).getComponent().getClassName());
	}

	@Test
	public void backInAWantedRoomWaitsOutsideAndTheServiceTellsWhenItIsReady() throws Exception {
		hosted(ss, 2, "");
		RoomEntrance re = enter(fromGroup(101));
		// The back key in the user's own waiting room asks whether to keep the room.
		re.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Keep the room", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(re::isFinishing));
		// Keeping the room finishes the screen, starts a service and stores standby=true.
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("standby", false));

		// another player fills the room while the user is away; the service, on its start, asks the list of rooms
		command("guest", 101, "regist");
		// The service is started by hand with the intent the screen gave, since Robolectric only
		// records started services.
		Robolectric.buildService(ShiritoriService.class, service).create().startCommand(0, 1);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// On its start, the service schedules an alarm that starts ShiritoriService again.
		assertEquals(ShiritoriService.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		List<Intent> alerts = new ArrayList<Intent>();
		// anyMatch stops at the first CheckAction intent and keeps it in alerts; add returns true,
		// so that intent ends the wait.
		assertTrue(waitFor(() -> started().stream().anyMatch(i -> i.getComponent().getClassName().endsWith("CheckAction") && alerts.add(i))));
		// The service starts CheckAction with actionType 4 once the room is full.
		assertEquals(4, alerts.get(0).getIntExtra("actionType", 0));

		Robolectric.buildActivity(CheckAction.class, alerts.get(0)).setup();
		// CheckAction vibrates and shows "Your game is about to start.". Its positive button leads
		// back to Top.
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your game is about to start.", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> started().stream().anyMatch(i -> i.getComponent().getClassName().endsWith(".Top"))));
	}
}
