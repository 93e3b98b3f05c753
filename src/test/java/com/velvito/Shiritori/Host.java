package com.velvito.Shiritori;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import gameserver.GameServer;

/** What the tests share: the stand-in game server, a media player that plays any file, and waiting for replies. */
public abstract class Host {
	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		server = GameServer.start();
		// The device's id, from which S makes the user's hash (a guest has none).
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The player of this device on the stand-in server. */
	public GameServer.Player me() {
		return server.player(new S(RuntimeEnvironment.getApplication()).s);
	}

	/** Runs the main looper, 100 ms of its clock a step, until the condition holds (replies come from worker threads), at most ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	/** The texts that a view tree shows, one line each, disabled ones marked. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts that an activity shows (screen of its window). */
	public static String screen(Activity a) {
		return screen(a.getWindow().getDecorView());
	}

	/** The views of a type in a tree, in drawing order. */
	public static <T extends View> List<T> views(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
		return found;
	}

	/** Taps a dialog's button; the dialog hands the tap on through the main looper. */
	public static void click(AlertDialog d, int which) {
		assertNotNull(d);
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that a started of this class, skipping (and dropping) the others; null if none, without waiting. */
	public static Intent nextStarted(Activity a, Class<?> cls) {
		Intent it;
		while ((it = shadowOf(a).getNextStartedActivity()) != null)
			if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) return it;
		return null;
	}
}
