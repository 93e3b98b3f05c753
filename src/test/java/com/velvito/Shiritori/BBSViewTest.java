package com.velvito.Shiritori;

import static com.velvito.Shiritori.ShiritoriGroupTest.count;
import static com.velvito.Shiritori.ShiritoriGroupTest.last;
import static com.velvito.Shiritori.ShiritoriGroupTest.openLobby;
import static com.velvito.Shiritori.ShiritoriGroupTest.tapTopMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;
import twitterserver.TwitterStandIn;

/** The board panel (BBSView) as the lobby carries it: board bids[0] = 1 of the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class BBSViewTest extends Host {
	// The panel's buttons, in the order of their row.
	static final int NEXT = 0, PREV = 1, FACEBOOK = 3, TWITTER = 4, POST_TEAM = 5, POST_ALL = 6;

	/** Another player posts to a board, as the app does: def form-encoded, tn, bd and fd of where it posts from. */
	static void postAs(String ss, int rd, String text, int wft, int fid) throws Exception {
		// For example postAs("taro", 1, "Good morning", 3, 12) sends def=Good+morning&wft=3 with
		// bd=1 and fd=12; fd is the icon later checked as f12.
		try (InputStream in = new URL("http://127.0.0.1:18080/dpostbbs.php?ss=" + ss + "&ver=1&lg=ja&rd=" + rd + "&def=" + URLEncoder.encode(text, "UTF-8")
				+ "&wft=" + wft + "&rft=3&rn=50&tn=0&bd=" + rd + "&fd=" + fid + "&gd=-1&pg=0&cl=and").openStream()) {
			// Reading the whole body makes the call return only after the server has handled the
			// post.
			in.readAllBytes();
		}
	}

	/** The panel in a screen's frame: its tab just before it, its button row just after it. */
	static BBSView panel(Activity a, int id) {
		// The first BBSView found under the frame with that id.
		return views(a.findViewById(id), BBSView.class).get(0);
	}

	static View sibling(BBSView bbs, int offset) {
		FrameLayout frame = (FrameLayout) bbs.getParent();
		// An offset of -1 gives the tab and +1 the button row.
		return frame.getChildAt(frame.indexOfChild(bbs) + offset);
	}

	static ImageButton button(BBSView bbs, int i) {
		return (ImageButton) ((LinearLayout) sibling(bbs, 1)).getChildAt(i);
	}

	/** Taps the panel's tab and waits for the page it loads. */
	static BBSView open(Activity a, int id, GameServer server) {
		BBSView bbs = panel(a, id);
		// The panel must have finished loading before its tab is tapped.
		assertTrue(waitFor(() -> bbs.isReady));
		int before = count(server, "dpostbbs.php");
		sibling(bbs, -1).performClick();
		assertTrue(bbs.isShownBBS());
		// One more dpostbbs request and an enabled team button together show that the page has
		// arrived.
		assertTrue(waitFor(() -> count(server, "dpostbbs.php") == before + 1 && button(bbs, POST_TEAM).isEnabled()));
		return bbs;
	}

	static List<BBSResView> posts(BBSView bbs) {
		return views(bbs, BBSResView.class);
	}

	static String body(BBSResView post) {
		return ((TextView) post.getChildAt(1)).getText().toString();
	}

	static EditText edit(Activity a) {
		return views(a.findViewById(R.id.barLayoutBottom), EditText.class).get(0);
	}

	@Test
	public void openingTheTabShowsTheNewestPageWithEachPostsIcon() throws Exception {
		postAs("taro", 1, "Good morning", 3, 12);
		postAs("hanako", 1, "Anyone for a game?", 3, 80);
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		// The panel's own load sends an empty def, tn=-1, fd=0 and page 0.
		assertTrue(last(server, "dpostbbs.php").contains("&rd=1&def=&wft=3&rft=3&rn=50&tn=-1&bd=1&fd=0&gd=-1&pg=0&"));
		String shown = screen(bbs);
		// Room, page number and the contract link head the text before any post.
		assertTrue(shown, shown.startsWith("Room 1\nPage 1\n" + g.getString(R.string.BBScontractContentLink) + "\n"));
		List<BBSResView> posts = posts(bbs);
		assertEquals(2, posts.size());
		assertEquals("Anyone for a game?", body(posts.get(0)));
		// Newest first: post number 2 is on top, its header a number, a bracketed timestamp and
		// the player name.
		assertTrue(((TextView) posts.get(0).getChildAt(0)).getText().toString().matches("2 \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] Playerhana"));
		assertEquals("Good morning", body(posts.get(1)));
		Drawable icon = ((TextView) posts.get(1).getChildAt(0)).getCompoundDrawables()[0];
		assertEquals(R.drawable.f12, shadowOf(icon).getCreatedFromResId());
		icon = ((TextView) posts.get(0).getChildAt(0)).getCompoundDrawables()[0];
		assertEquals(R.drawable.f80, shadowOf(icon).getCreatedFromResId());
		// Only the newest page: nothing newer, nothing older.
		assertFalse(button(bbs, NEXT).isEnabled());
		assertFalse(button(bbs, PREV).isEnabled());
	}

	@Test
	public void anEmptyBoardOpensWithItsTitleOnly() {
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		assertEquals(0, posts(bbs).size());
		assertTrue(screen(bbs).startsWith("Room 1\nPage 1\n"));
		assertTrue(button(bbs, POST_ALL).isEnabled());
	}

	@Test
	public void previousAndNextPages() throws Exception {
		// With 50 posts a page, 51 posts leave posts 51 to 2 on page 0 and post 1 alone on page 1.
		for (int i = 1; i <= 51; i++) postAs("taro", 1, "post " + i, 3, 1);
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		assertEquals(50, posts(bbs).size());
		assertEquals("post 51", body(posts(bbs).get(0)));
		button(bbs, PREV).performClick();
		assertTrue(waitFor(() -> posts(bbs).size() == 1));
		// PREV asks for the older page, pg=1; NEXT below goes back to pg=0.
		assertTrue(last(server, "dpostbbs.php").contains("&pg=1&"));
		assertEquals("post 1", body(posts(bbs).get(0)));
		assertTrue(screen(bbs).startsWith("Room 1\nPage 2\n"));
		// On page 2 a newer page exists, so NEXT is enabled, while PREV is not.
		assertTrue(button(bbs, NEXT).isEnabled());
		assertFalse(button(bbs, PREV).isEnabled());
		button(bbs, NEXT).performClick();
		assertTrue(waitFor(() -> posts(bbs).size() == 50));
		assertTrue(last(server, "dpostbbs.php").contains("&pg=0&"));
	}

	@Test
	public void postingNeedsTheContractAndTheReplyShowsThePostOnTop() throws Exception {
		postAs("taro", 1, "Good morning", 3, 12);
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		edit(g).setText("Hello everyone");
		button(bbs, POST_ALL).performClick();
		// The first tap shows the contract instead of sending.
		AlertDialog contract = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getString(R.string.BBScontractContent), shadowOf(contract).getMessage().toString());
		click(contract, AlertDialog.BUTTON_NEGATIVE);
		// Refused: nothing is sent and the text stays.
		assertEquals("Hello everyone", edit(g).getText().toString());
		assertTrue(button(bbs, POST_ALL).isEnabled());
		int before = count(server, "dpostbbs.php");
		button(bbs, POST_ALL).performClick();
		// Agreeing sends nothing by itself; the request count is unchanged.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(before, count(server, "dpostbbs.php"));
		// Agreed: the next tap posts to all.
		button(bbs, POST_ALL).performClick();
		assertEquals("", edit(g).getText().toString());
		assertTrue(waitFor(() -> posts(bbs).size() == 2));
		// wft=3 is the post to all; the team post below sends wft=1.
		assertTrue(last(server, "dpostbbs.php").contains("&def=Hello+everyone&wft=3&"));
		assertEquals("Hello everyone", body(posts(bbs).get(0)));
		// To the team: the player is in team 0, so the post is for team 0 only.
		edit(g).setText("Team, let's go");
		button(bbs, POST_TEAM).performClick();
		assertTrue(waitFor(() -> posts(bbs).size() == 3));
		assertTrue(last(server, "dpostbbs.php").contains("&wft=1&"));
		assertEquals("Team, let's go", body(posts(bbs).get(0)));
	}

	@Test
	public void reportingAPostSendsItsIdAndShowsTheAnswer() throws Exception {
		postAs("taro", 1, "Rude words", 3, 12);
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		// A long click on a post's body opens a dialog whose negative button leads to the report
		// confirmation.
		posts(bbs).get(0).getChildAt(1).performLongClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getString(R.string.cmdPostNoticing), shadowOf(confirm).getTitle().toString());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> g.getString(R.string.cmdPostNoticeOK).equals(ShadowToast.getTextOfLatestToast())));
		// The report carries the session and wd=1, the number of the only post.
		assertEquals("dnotice.php?ss=" + new S(g).s + "&wd=1", last(server, "dnotice.php"));
	}

	@Test
	public void aReportIsSentOffTheScreensThread() throws Exception {
		postAs("taro", 1, "Rude words", 3, 12);
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		CountDownLatch answer = new CountDownLatch(1);
		GameServer.Endpoint dnotice = server.endpoints.get("dnotice.php");
		// The endpoint blocks up to 5 seconds on the latch, then answers as before, or with null
		// if it timed out.
		server.endpoints.put("dnotice.php", q -> answer.await(5, TimeUnit.SECONDS) ? dnotice.answer(q) : null);
		posts(bbs).get(0).getChildAt(1).performLongClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The screen goes on while the server has not answered; the answer is shown when it comes.
		assertNull(ShadowToast.getTextOfLatestToast());
		answer.countDown();
		assertTrue(waitFor(() -> g.getString(R.string.cmdPostNoticeOK).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void facebookSharesTheTextThenReportsTheShare() throws Exception {
		ShiritoriGroup g = openLobby();
		BBSView bbs = open(g, R.id.frameShiritoriMain, server);
		edit(g).setText("Come and play");
		button(bbs, FACEBOOK).performClick();
		assertFalse(button(bbs, POST_ALL).isEnabled());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> count(server, "get.php") == 1 && button(bbs, POST_ALL).isEnabled()));
		// The share report carries rd=24, dc=ref and com=share.
		assertTrue(last(server, "get.php").contains("&rd=24&dc=ref&wi=-1&ci=-1&com=share"));
		// The feed message starts with the typed text and two line breaks.
		assertTrue(bbs.facebook.facebook.request("me/feed").contains("\"message\":\"Come and play\\n\\n"));
		assertEquals("", edit(g).getText().toString());
		// A successful report opens MyDialog.
		assertTrue(waitFor(() -> nextStarted(g, MyDialog.class) != null));
	}

	@Test
	public void twitterSignsInTweetsTheTextThenReportsTheShare() throws Exception {
		TwitterStandIn twitter = new TwitterStandIn();
		// The Twitter server listens on 18081 and is stopped in finally, so later tests can bind
		// the port again.
		twitter.start(18081);
		try {
			ShiritoriGroup g = openLobby();
			BBSView bbs = open(g, R.id.frameShiritoriMain, server);
			edit(g).setText("Come and play");
			button(bbs, TWITTER).performClick();
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			// The sign-in page: the user authorises the app, and the page sends the WebView on to the app's callback.
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && !views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).isEmpty()));
			Dialog signIn = ShadowDialog.getLatestDialog();
			WebView page = views(signIn.getWindow().getDecorView(), WebView.class).get(0);
			// Appending allow=1 and not following redirects leaves the callback URL in the
			// Location header.
			HttpURLConnection allow = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&allow=1").openConnection();
			allow.setInstanceFollowRedirects(false);
			String callback = allow.getHeaderField("Location");
			// The test passes the callback to the client as the WebView would; true means it was
			// caught.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
			assertTrue(waitFor(() -> count(server, "get.php") == 1 && button(bbs, POST_ALL).isEnabled()));
			// Exactly one tweet, holding exactly the typed text.
			assertEquals("[Come and play]", twitter.posts.toString());
			assertTrue(last(server, "get.php").contains("com=share"));
		} finally {
			twitter.stop();
		}
	}

	@Test
	public void inARoomTheAvatarSpeaksNewPosts() throws Exception {
		// Board -101 is room 101's own board.
		postAs("taro", -101, "Welcome to my room", 3, 11);
		// Taro waits in room 101.
		server.rooms.get(101).members.add("taro");
		server.rooms.get(101).status = 1;
		ShiritoriGroup g = openLobby();
		ShiritoriGroupTest.rooms(g).get(0).performClick();
		// The positive button enters the room, which starts RoomEntrance.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The room screen is built from the intent the lobby started.
		RoomEntrance r = Robolectric.buildActivity(RoomEntrance.class, nextStarted(g, RoomEntrance.class)).setup().get();
		// The board is closed, so the avatar speaks the new post in its bubble.
		assertTrue(waitFor(() -> {
			for (Fukidashi f : views(r.getWindow().getDecorView(), Fukidashi.class))
				if (f.getVisibility() == View.VISIBLE && screen(f).contains("Welcome to my room\n\n(Playertaro)")) return true;
			return false;
		}));
		// The same panel in the room: the room's own board, -rid.
		BBSView bbs = open(r, R.id.RoomMakerBBS, server);
		assertTrue(last(server, "dpostbbs.php").contains("&rd=-101&"));
		assertEquals("Welcome to my room", body(posts(bbs).get(0)));
	}

	@Test
	public void inARoomTheReplyOfAnEarlierReloadLeavesAPostThatIsOut() throws Exception {
		server.rooms.get(101).members.add("taro");
		server.rooms.get(101).status = 1;
		// A contract version of 999 counts as already agreed, so POST_ALL sends without a contract
		// dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("bbsContractVersion", 999).commit();
		ShiritoriGroup g = openLobby();
		ShiritoriGroupTest.rooms(g).get(0).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		RoomEntrance r = Robolectric.buildActivity(RoomEntrance.class, nextStarted(g, RoomEntrance.class)).setup().get();
		BBSView bbs = open(r, R.id.RoomMakerBBS, server);
		// A reload is answered, and its reply waits for the screen's thread while the user posts.
		int before = count(server, "dpostbbs.php");
		RoomEntranceTest.sendButton(r).performClick();
		while (count(server, "dpostbbs.php") == before) Thread.sleep(20);
		// 300 ms lets the reload's reply reach the main looper, where it waits until the looper
		// runs.
		Thread.sleep(300);
		CountDownLatch answer = new CountDownLatch(1);
		GameServer.Endpoint dpostbbs = server.endpoints.get("dpostbbs.php");
		server.endpoints.put("dpostbbs.php", q -> answer.await(5, TimeUnit.SECONDS) ? dpostbbs.answer(q) : null);
		r.editText.setText("See you");
		assertTrue(button(bbs, POST_ALL).isEnabled());
		button(bbs, POST_ALL).performClick();
		// Running the looper handles the reload's reply and the post's tap; the edit box is empty
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", r.editText.getText().toString());
		answer.countDown();
		assertTrue(waitFor(() -> posts(bbs).size() == 1 && body(posts(bbs).get(0)).equals("See you")));
		// After both replies the posted text stays out of the edit box and the post is on the
		// board.
		assertEquals("", r.editText.getText().toString());
	}

	@Test
	public void aNewBubbleKeepsItsOwnLifetime() {
		int[] pressed = {-1};
		// The listener records the index it is called with.
		Fukidashi f = new Fukidashi(RuntimeEnvironment.getApplication(), i -> pressed[0] = i);
		f.makeFukidashi("First", null, 5000, 0, Fukidashi.ORIENTATION.VERTICAL);
		f.setVisibility(View.VISIBLE);
		// The second bubble starts at 3000 ms with 5000 ms of its own, so it is due at 8000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		f.makeFukidashi("Second", null, 5000, 0, Fukidashi.ORIENTATION.VERTICAL);
		f.setVisibility(View.VISIBLE);
		// The first box's tick was due at 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		// At 6000 ms the second bubble is still visible.
		assertEquals(View.VISIBLE, f.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(View.GONE, f.getVisibility());
		// Expiry reported index 0 to the listener.
		assertEquals(0, pressed[0]);
	}

	@Test
	public void theSamePanelInTheTeamGame() throws Exception {
		postAs("taro", 1, "Good morning", 3, 12);
		// Top menu entry 1 opens the team game screen.
		Shiritori s = Robolectric.buildActivity(Shiritori.class, tapTopMenu(1, Shiritori.class)).setup().get();
		// Loaded at start, from board bids[0]; opening it is the team game's (it needs its rooms first).
		BBSView bbs = panel(s, R.id.frameShiritoriMain);
		// The tab becoming visible marks the team game as ready to open the board.
		assertTrue(waitFor(() -> bbs.isReady && sibling(bbs, -1).getVisibility() == View.VISIBLE));
		assertTrue(last(server, "dpostbbs.php").contains("&rd=1&def=&wft=3&rft=3&rn=50&tn=-1&bd=1&"));
		assertEquals("Good morning", body(posts(bbs).get(0)));
	}
}
