package com.velvito.Shiritori;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program's start (README): Top launched by Robolectric against the stand-in game server; prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start extends Host {
	@Test
	public void start() {
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		waitFor(() -> screen(top).contains(server.messages.get(0).msg.substring(0, 10)));
		System.out.println("== " + top.getTitle() + " ==");
		System.out.print(screen(top));
		System.out.println("name: " + PreferenceManager.getDefaultSharedPreferences(top).getString("name", ""));
	}
}
