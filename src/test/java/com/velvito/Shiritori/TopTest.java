/*
 * Robolectric tests of the Top activity. Each test builds the activity with setup(), then polls
 * with the inherited waitFor until the first billboard shows the message from server.messages, and
 * then checks either the menus or the second billboard.
 */
package com.velvito.Shiritori;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopTest extends Host {
	@Test
	public void startShowsTheServersMessageAndEnablesTheMenus() {
		// Set before the activity is built, so the billboard text awaited below is fixed in
		// advance.
		server.messages.get(0).msg = "Hello from the stand-in";
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().toString().contains("Hello from the stand-in")));
		List<MenuTextView> menus = views(top.getWindow().getDecorView(), MenuTextView.class);
		for (MenuTextView menu : menus) assertTrue(menu.getText() + " enabled", menu.isEnabled());
	}

	@Test
	public void withoutThePhoneStatePermissionTheDeviceIdServes() {
		// Denies the phone-state permission before Top starts; the test passes only if the message
		// still arrives and the second billboard shows no SIM error.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		Top top = Robolectric.buildActivity(Top.class).setup().get();
		assertTrue(waitFor(() -> top.billboards[0].txtBillboard.getText().toString().contains(server.messages.get(0).msg.substring(0, 10))));
		assertFalse(top.billboards[1].txtBillboard.getText().toString().contains(top.getString(R.string.strErrorServerSIM)));
	}
}
