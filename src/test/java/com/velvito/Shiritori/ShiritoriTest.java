package com.velvito.Shiritori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShiritoriTest.ShadowBrowser.class, ShiritoriTest.ShadowCookies.class})
public class ShiritoriTest extends Host {

	/** The WebView as a browser: a loaded page starts, its HTML comes from the stand-in, its <title> is reported, it finishes. */
	@Implements(WebView.class)
	public static class ShadowBrowser extends ShadowWebView {
		@RealObject WebView real;
		String body = "";

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			open(url);
		}

		@Implementation
		protected void reload() {
			super.reload();
			if (getUrl() != null) open(getUrl());
		}

		@Implementation
		protected void goBack() {
			String before = getUrl();
			super.goBack();
			if (getUrl() != null && !getUrl().equals(before)) open(getUrl());
		}

		private void open(String url) {
			new Handler(Looper.getMainLooper()).post(() -> {
				getWebViewClient().onPageStarted(real, url, null);
				body = "";
				if (url.startsWith("http")) {
					try (InputStream in = new URL(url).openStream()) {
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						in.transferTo(b);
						body = b.toString(StandardCharsets.UTF_8);
					} catch (Exception e) {
						body = "";
					}
					Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(body);
					if (m.find()) getWebChromeClient().onReceivedTitle(real, m.group(1));
				}
				getWebViewClient().onPageFinished(real, url);
			});
		}
	}

	/** Cookies: the stand-in server uses none, and Robolectric's cookie store rejects "about:blank". */
	@Implements(RoboCookieManager.class)
	public static class ShadowCookies {
		@Implementation
		protected void setCookie(String url, String value) {
		}
	}

	/** Top's menu 1 ("Team game") as the user taps it, then the Shiritori activity it starts, on the rooms list. */
	Shiritori openTeamGame() {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		String label = top.getResources().getStringArray(R.array.topMenuText)[1];
		List<MenuTextView> menus = views(top.getWindow().getDecorView(), MenuTextView.class);
		assertTrue(waitFor(() -> menus.stream().allMatch(View::isEnabled)));
		menus.stream().filter(m -> m.getText().toString().equals(label)).findFirst().get().performClick();
		Intent started = shadowOf(top).getNextStartedActivityForResult().intent;
		assertEquals(Shiritori.class.getName(), started.getComponent().getClassName());
		Shiritori s = Robolectric.buildActivity(Shiritori.class, started).setup().get();
		assertTrue(waitFor(() -> roomButtons(s).size() > 0));
		return s;
	}

	static List<ImageButtonLink> roomButtons(Shiritori s) {
		return views(s.findViewById(R.id.topLayoutRooms), ImageButtonLink.class);
	}

	static String screen(Activity a) {
		return screen(a.getWindow().getDecorView());
	}

	static ShadowBrowser browser(Shiritori s) {
		return Shadow.extract(s.findViewById(R.id.webview));
	}

	/** The command bar outside the board: ORZ button, edit box, post button. */
	static View bar(Shiritori s, int i) {
		return ((ViewGroup) s.findViewById(R.id.barLayoutBottom)).getChildAt(i);
	}

	static EditText editText(Shiritori s) {
		return (EditText) bar(s, 1);
	}

	/** Taps the button of a room and waits for its page. */
	static void enterRoom(Shiritori s, int rid) {
		roomButtons(s).stream().filter(b -> b.room.rid == rid).findFirst().get().performClick();
		assertTrue(waitFor(() -> browser(s).body.contains("<h1>Room " + rid + "</h1>")));
	}

	/** Types a word and taps the post button, as the user does. */
	static void post(Shiritori s, String word) {
		editText(s).setText(word);
		bar(s, 2).performClick();
	}

	/** The next activity this one starts (drained in order), waiting for replies from the stand-in. */
	static Intent started(Activity a, Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static MenuItem menuItem(Shiritori s, int title) {
		Menu menu = shadowOf(s).getOptionsMenu();
		if (menu == null) {
			s.openOptionsMenu();
			shadowOf(Looper.getMainLooper()).idle();
			menu = shadowOf(s).getOptionsMenu();
		}
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(s.getString(title))) return menu.getItem(i);
		throw new AssertionError("no menu item " + s.getString(title));
	}

	/** The particle effect that runs now. */
	static Object effect(Shiritori s) throws Exception {
		Field f = Shiritori.class.getDeclaredField("testParticle");
		f.setAccessible(true);
		return f.get(s);
	}

	String ss() {
		return new S(RuntimeEnvironment.getApplication()).s;
	}

	boolean requested(String part) {
		synchronized (server) {
			return server.requests.stream().anyMatch(r -> r.contains(part));
		}
	}

	@Test
	public void roomsListShowsTheWeekBoardBarsAndRoomButtons() {
		server.newRoom(5, "Room 5", 128, -1, 30);
		Shiritori s = openTeamGame();
		assertEquals(s.getString(R.string.urlLoading), shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
		String shown = screen(s);
		assertTrue(shown, shown.contains("Title\nBeginner\nToday\n0\nTeam\nBlue\n"));
		assertTrue(shown, shown.contains("Blue\n0\n1\n0\n1\n0\n2\n2\n3\nRed\n0\n0\n1\n0\n0\n2\n0\n4\n"));
		List<ImageButtonLink> buttons = roomButtons(s);
		assertEquals(6 + 1, buttons.size());
		for (ImageButtonLink b : buttons) assertNotNull("icon of fid " + b.room.fid, b.getDrawable());
		assertEquals(135, buttons.get(6).room.fid);
	}

	@Test
	public void aRoomButtonOpensTheRoomPageWhoseTitleSetsTheGameState() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		WebView webview = s.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertTrue(webview.getUrl(), webview.getUrl().startsWith("http://127.0.0.1:18080/main.php?ss=" + ss()));
		assertTrue(webview.getUrl().endsWith("&rd=1"));
		assertTrue(browser(s).body.contains("<li>しりとり</li>"));
		// The title named the room: its type allows ORZ hints and the menu offers the room's rules.
		assertTrue(bar(s, 0).isEnabled());
		assertTrue(editText(s).isEnabled());
		assertTrue(menuItem(s, R.string.cmdMenuLocalRule).isVisible());
		assertFalse(menuItem(s, R.string.cmdMenuGeneralRule).isVisible());
	}

	@Test
	public void aPostedWordIsJudgedByTheShiritoriRule() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		post(s, "りんご");
		Intent result = started(s, MyDialog.class);
		assertEquals(30, result.getIntExtra("scorePersonalAdd", 0));
		assertTrue(waitFor(() -> browser(s).body.contains("<li>りんご</li>")));
		assertTrue(requested("get.php?ss=" + ss() + "&cl=and&ver=1&lg=ja&rd=1&dc=ref&sc=1&wi=0&ci=0&com=word&wd=%E3%82%8A%E3%82%93%E3%81%94"));
		assertEquals("", editText(s).getText().toString());

		post(s, "かめ");
		Intent rejected = started(s, MyDialogLite.class);
		assertEquals(s.getString(R.string.strGetRule).trim() + "\nかめ does not begin with ご.", rejected.getStringExtra("strMsg"));
		assertEquals("かめ", editText(s).getText().toString());
		assertEquals(List.of("しりとり", "りんご"), server.rooms.get(1).words);
	}

	@Test
	public void aWordIsSentWithoutTheCharactersTheSanitizerLists() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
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
		assertEquals(List.of("りんご", "りす"), List.of(options.getStringArrayExtra("options")));
		shadowOf(s).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("optionID", 1));
		assertNotNull(started(s, MyDialog.class));
		assertTrue(requested("&sc=2&wi=0&ci=0&com=word&wd=%E3%82%8A%E3%81%99"));
		assertEquals(List.of("しりとり", "りす"), server.rooms.get(1).words);
	}

	@Test
	public void orzWithoutOrzOffersTheShopAndAClosedRoomOrAnErrorIsShown() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		server.player(ss()).orz = 0;
		bar(s, 0).performClick();
		Intent options = started(s, MyDialogOptions.class);
		assertEquals(s.getString(R.string.orzGoToTakayamaya), options.getStringArrayExtra("options")[0]);
		shadowOf(s).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("optionID", 0));
		Intent shop = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("com.velvito.ihashi.ActivityIhashi", shop.getComponent().getClassName());
		assertEquals(ss(), shop.getStringExtra("ss"));

		server.player(ss()).orz = 2;
		server.rooms.get(1).status = 7;
		bar(s, 0).performClick();
		assertEquals(s.getString(R.string.orzClosed), started(s, MyDialogLite.class).getStringExtra("strMsg"));

		server.rooms.remove(1);
		bar(s, 0).performClick();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(s.getString(R.string.strJSONError))));
	}

	/** The device's speech recognizer answers request 2 (MY_INTENT_RECOGNIZER) with its candidates. */
	static void recognized(Shiritori s, String... candidates) {
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of(candidates)));
		s.onActivityResult(2, Activity.RESULT_OK, data);
	}

	@Test
	public void voiceInputGoesThroughTheWordCheckerIntoTheEditBox() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		recognized(s, "林檎", "リンゴ");
		assertTrue(waitFor(() -> editText(s).getText().toString().equals("りんご")));
		assertTrue(requested("wchecker.php?ss=" + ss() + "&lg=ja&ver=1&com=r&words=%E6%9E%97%E6%AA%8E%3B%E3%83%AA%E3%83%B3%E3%82%B4"));
	}

	@Test
	public void aWordCanBePostedAfterAFailedVoiceCheck() {
		Shiritori s = openTeamGame();
		enterRoom(s, 1);
		server.endpoints.put("wchecker.php", q -> "NG\n");
		recognized(s, "林檎");
		assertTrue(waitFor(() -> requested("wchecker.php")));
		shadowOf(Looper.getMainLooper()).idle();
		post(s, "りんご");
		assertNotNull(started(s, MyDialog.class));
	}
}
