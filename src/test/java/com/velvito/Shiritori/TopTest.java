package com.velvito.Shiritori;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopTest extends Host {
	@Test
	public void startShowsTheServersMessageAndEnablesTheMenus() {
		server.messages.get(0).msg = "Hello from the stand-in";
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().toString().contains("Hello from the stand-in")));
		List<MenuTextView> menus = views(top.getWindow().getDecorView(), MenuTextView.class);
		for (MenuTextView menu : menus) assertTrue(menu.getText() + " enabled", menu.isEnabled());
	}
}
