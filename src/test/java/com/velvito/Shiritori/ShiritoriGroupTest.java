/*
 * Tests the group lobby (ShiritoriGroup) under Robolectric against the game server inherited as
 * server, reaching it as the user would: Top is built, its menu 2 is tapped once enabled, and the
 * lobby is built from the intent Top started. Tests set player and room data through me() and
 * server before opening the lobby. They then check the room buttons, status texts, score bars,
 * menus and the intents the lobby starts. count and last read server.requests under the server's
 * lock to see which requests the lobby sent. Room 101 is free and room 102 has passcode 1234.
 */
package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TableRow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** The group lobby, started from Top's menu 2 as the user does, against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class ShiritoriGroupTest extends Host {
	/** Taps Top's menu i as the user does, once it is enabled; the intent of the screen it starts. */
	static Intent tapTopMenu(int i, Class<?> cls) {
		// Each call builds a new Top; its first reply enables the menu.
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		// The label is the i-th entry of topMenuText, so the tap finds the menu by its text and
		// not by position.
		String label = top.getResources().getStringArray(R.array.topMenuText)[i];
		assertTrue(waitFor(() -> {
			// Waits until a MenuTextView with the label is enabled; a disabled one does not count.
			for (MenuTextView m : views(top.getWindow().getDecorView(), MenuTextView.class))
				if (m.getText().toString().equals(label) && m.isEnabled()) return true;
			return false;
		}));
		for (MenuTextView m : views(top.getWindow().getDecorView(), MenuTextView.class))
			if (m.getText().toString().equals(label)) m.performClick();
		// Returns the started intent whose target is cls, or null when none was started.
		return nextStarted(top, cls);
	}

	/** Top's menu 2, then the lobby it starts, once its rooms are shown. */
	static ShiritoriGroup openLobby() {
		ShiritoriGroup g = Robolectric.buildActivity(ShiritoriGroup.class, tapTopMenu(2, ShiritoriGroup.class)).setup().get();
		// The lobby counts as open once at least one room button is shown.
		assertTrue(waitFor(() -> views(g.getWindow().getDecorView(), RoomButtonView.class).size() > 0));
		return g;
	}

	static int count(GameServer server, String php) {
		int n = 0;
		// Locks the server, which adds requests from its own thread, while the list is walked.
		synchronized (server) {
			// Counts requests by prefix, e.g. "drooms.php", whatever their parameters.
			for (String r : server.requests) if (r.startsWith(php)) n++;
		}
		return n;
	}

	static String last(GameServer server, String php) {
		String found = null;
		synchronized (server) {
			// Keeps overwriting, so the latest matching request wins; null when none matched.
			for (String r : server.requests) if (r.startsWith(php)) found = r;
		}
		return found;
	}

	static List<RoomButtonView> rooms(Activity a) {
		return views(a.getWindow().getDecorView(), RoomButtonView.class);
	}

	static ImageButton refreshButton(Activity a) {
		// The refresh button is the second ImageButton of the bottom bar.
		return views(a.findViewById(R.id.barLayoutBottom), ImageButton.class).get(1);
	}

	static Menu menu(ShiritoriGroup g) {
		Menu menu = new RoboMenu(g);
		// Fills a fresh RoboMenu as the lobby would for the menu key; visibility is read from the
		// returned menu.
		g.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void lobbyShowsTheRoomsTheScoreBarsAndTheStatus() {
		GameServer.Player p = me();
		// Score, today's score and team 1 for the user; team 1 shows as "Red".
		p.score = 120; p.todayScore = 30; p.teamNumber = 1;
		server.teamScore0 = 300; server.teamScore1 = 100;
		ShiritoriGroup g = openLobby();
		// The two group rooms and the local Takayamaya room, one a row (large buttons).
		assertEquals(3, rooms(g).size());
		assertTrue(rooms(g).get(0).getParent() instanceof TableRow);
		assertEquals("Novice", g.statusTitleViewContent.getText().toString());
		assertEquals("30", g.statusScoreViewContent.getText().toString());
		assertEquals("Red", g.statusTeamViewContent.getText().toString());
		// The bars get their numbers after the lobby opens, so the test waits for all three texts
		// together.
		assertTrue(waitFor(() -> g.teamScoreBar0.getText().toString().trim().equals("300") && g.teamScoreBar1.getText().toString().trim().equals("100")
				&& g.personalScoreBar.getText().toString().trim().equals("120")));
		assertEquals("380", g.personalScoreBarVoid.getText().toString().trim());
		// With team scores 300 and 100, the first team's bar is wider.
		assertTrue(g.teamScoreBar0.getWidth() > g.teamScoreBar1.getWidth());
		// The board panel went in behind the two views of the layout: tab, panel, buttons.
		FrameLayout frame = g.findViewById(R.id.frameShiritoriMain);
		assertTrue(frame.getChildAt(3) instanceof BBSView);
		// The local room is the item shop, as in the team game.
		rooms(g).get(2).performClick();
		Intent shop = nextStarted(g, com.velvito.ihashi.ActivityIhashi.class);
		// The shop gets the user's session and the app's package name.
		assertEquals(me().ss, shop.getStringExtra("ss"));
		assertEquals("com.velvito.Shiritori", shop.getStringExtra("packageName"));
	}

	@Test
	public void aPlayerWhoseScoreFitsJoinsAWantedRoom() throws Exception {
		me().score = 120;
		RoomEntranceTest.command("host", 101, "addnew");
		// With score 120, the room's ls=100 and ms=300 let this user in.
		RoomEntranceTest.command("host", 101, "make&rl=0&pn=4&tm=300&pc=0&ch=1&ls=100&ms=300&th=1");
		ShiritoriGroup g = openLobby();
		String shown = screen(rooms(g).get(0));
		assertTrue(shown, shown.contains("Food") && shown.contains("300"));
		rooms(g).get(0).performClick();
		// The room's door dialog; its positive button goes on to RoomEntrance.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		RoomEntrance re = Robolectric.buildActivity(RoomEntrance.class, nextStarted(g, RoomEntrance.class)).setup().get();
		assertTrue(waitFor(() -> screen(re).contains("Join\n")));
		RoomEntranceTest.click(re, "Join");
		assertTrue(waitFor(() -> server.rooms.get(101).members.contains(me().ss)));
	}

	@Test
	public void aFreeRoomOpensRoomEntranceAndAPasscodeRoomAsksForItsCode() {
		ShiritoriGroup g = openLobby();
		// Room 101 is free: the door, then RoomEntrance.
		rooms(g).get(0).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent free = nextStarted(g, RoomEntrance.class);
		assertEquals(101, ((Room) free.getSerializableExtra("room")).rid);
		// A free room's intent carries no passcode extra.
		assertFalse(free.hasExtra("passcode"));
		// Room 102 has passcode 1234: a wrong code is refused, the right one goes in with the code.
		rooms(g).get(1).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getString(R.string.entrancePasscodeCaption), shadowOf(ask).getMessage().toString());
		// A code other than 1234 gives the "not same" message and no RoomEntrance.
		views(ask.getWindow().getDecorView(), EditText.class).get(0).setText("1111");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		Intent refused = nextStarted(g, MyDialogLite.class);
		assertEquals(g.getString(R.string.entrancePasscodeNotSame), refused.getStringExtra("strMsg"));
		assertNull(nextStarted(g, RoomEntrance.class));
		rooms(g).get(1).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		views(ask.getWindow().getDecorView(), EditText.class).get(0).setText("1234");
		click(ask, AlertDialog.BUTTON_POSITIVE);
		Intent in = nextStarted(g, RoomEntrance.class);
		assertEquals(102, ((Room) in.getSerializableExtra("room")).rid);
		// The right code goes to RoomEntrance as the int extra "passcode".
		assertEquals(1234, in.getIntExtra("passcode", 0));
	}

	@Test
	public void afterARoomVisitAFailedReloadIsRetried() {
		ShiritoriGroup g = openLobby();
		rooms(g).get(0).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent in = nextStarted(g, RoomEntrance.class);
		// The server fails once as the user comes back; the lobby's loop tries again.
		GameServer.Endpoint drooms = server.endpoints.get("drooms.php");
		int[] calls = {0};
		// Only the first drooms request answers null; later ones reach the real endpoint.
		server.endpoints.put("drooms.php", q -> calls[0]++ == 0 ? null : drooms.answer(q));
		// Hands the lobby the result of the room screen, as on coming back from it; this starts
		// the reload that fails once.
		shadowOf(g).receiveResult(in, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> rooms(g).size() == 3));
	}

	@Test
	public void buttonSizeMenuOffersTheOtherSize() {
		ShiritoriGroup g = openLobby();
		// No size stored: large buttons, one a row, and the menu offers small ones.
		assertEquals(1, ((TableRow) rooms(g).get(0).getParent()).getChildCount());
		Menu menu = menu(g);
		assertTrue(menu.findItem(7).isVisible());
		assertFalse(menu.findItem(6).isVisible());
		// Item 7 chooses small buttons: two a row, and "roomButtonSize" stored as "1". Then item 6
		// shows and item 7 hides.
		assertTrue(g.onOptionsItemSelected(menu.findItem(7)));
		assertTrue(waitFor(() -> rooms(g).size() == 3 && ((TableRow) rooms(g).get(0).getParent()).getChildCount() == 2));
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(g).getString("roomButtonSize", ""));
		assertTrue(menu.findItem(6).isVisible());
		assertFalse(menu.findItem(7).isVisible());
		// Item 6 goes back to one a row.
		g.onOptionsItemSelected(menu.findItem(6));
		assertTrue(waitFor(() -> rooms(g).size() == 3 && ((TableRow) rooms(g).get(0).getParent()).getChildCount() == 1));
	}

	@Test
	public void menuScoresVersionAndPreferences() {
		me().score = 20;
		ShiritoriGroup g = openLobby();
		Menu menu = menu(g);
		// The language items stay hidden; the language is chosen in the preferences.
		assertFalse(menu.findItem(2).isVisible());
		assertFalse(menu.findItem(3).isVisible());
		// Item 8 opens Score on score.php with the session and lg=ja, and item 9 opens it on
		// team.php.
		g.onOptionsItemSelected(menu.findItem(8));
		Intent score = nextStarted(g, Score.class);
		assertTrue(score.getStringExtra("url").startsWith("http://127.0.0.1:18080/score.php?ss=" + me().ss + "&lg=ja&ver="));
		g.onOptionsItemSelected(menu.findItem(9));
		assertTrue(nextStarted(g, Score.class).getStringExtra("url").startsWith("http://127.0.0.1:18080/team.php?ss=" + me().ss));
		g.onOptionsItemSelected(menu.findItem(4));
		// Item 4 shows the version code, 1, in a dialog.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(g.getString(R.string.strVersionCode) + " : 1"));
		g.onOptionsItemSelected(menu.findItem(5));
		Intent pref = nextStarted(g, PreferenceActivityShiritori.class);
		// The language is changed while the preferences are open; coming back, even cancelled,
		// reloads with lg=en.
		PreferenceManager.getDefaultSharedPreferences(g).edit().putString("lang", "en").commit();
		shadowOf(g).receiveResult(pref, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> last(server, "drooms.php").contains("&lg=en&")));
		assertTrue(waitFor(() -> rooms(g).size() == 3));
	}

	@Test
	public void aRoomLeftBehindIsResetAndTheRoomsReloaded() {
		// A room left behind in the player's record, pgrid 101.
		me().pgrid = 101;
		ShiritoriGroup g = openLobby();
		// The lobby resets it with dreset, then asks the rooms again: the first drooms plus one
		// more.
		assertTrue(waitFor(() -> count(server, "dreset.php") == 1 && count(server, "drooms.php") == 2));
		assertEquals("dreset.php?ss=" + me().ss, last(server, "dreset.php"));
		// The reset brings pgrid back to 0 on the server.
		assertEquals(0, me().pgrid);
		assertTrue(waitFor(() -> rooms(g).size() == 3));
	}

	@Test
	public void refreshButtonReloadsTheRoomsAfterTheBoardWasClosed() {
		ShiritoriGroup g = openLobby();
		FrameLayout frame = g.findViewById(R.id.frameShiritoriMain);
		// The board is the fourth child of the frame; the test waits until it is ready.
		BBSView bbs = (BBSView) frame.getChildAt(3);
		assertTrue(waitFor(() -> bbs.isReady));
		// Tapping the frame's third child, the tab, opens the board.
		frame.getChildAt(2).performClick();
		assertTrue(bbs.isShownBBS());
		// Closing the board enables the refresh button again.
		bbs.slideIn(false);
		assertTrue(waitFor(() -> refreshButton(g).isEnabled()));
		int before = count(server, "drooms.php");
		refreshButton(g).performClick();
		// One tap of refresh sends exactly one more drooms request.
		assertTrue(waitFor(() -> count(server, "drooms.php") == before + 1));
	}
}
