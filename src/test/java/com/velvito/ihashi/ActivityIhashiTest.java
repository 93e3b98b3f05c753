/*
 * Robolectric tests of the ActivityIhashi shop and its Kiyosuke view, with the network fenced off.
 * Before each test a LoopbackOnly security manager is installed and kept in guard; after each test
 * it is removed and the static IabHelper.paid is reset. Tests open the shop through openShop, find
 * views by text (row) or by drawable resource (button), and click through tap. They then assert on
 * screen text, stored preferences, transition animations and guard's refusal count.
 */
package com.velvito.ihashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velvito.Shiritori.Host.screen;
import static com.velvito.Shiritori.Host.views;
import static com.velvito.Shiritori.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import java.net.SocketPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityIhashiTest {
	/** Keeps the tests on this machine: refuses every connection and name lookup whose target is not 127.0.0.1 (the target is not kept). */
	static class LoopbackOnly extends SecurityManager {
		/**
		 * Read by the tests after their actions: 0 on the unpaid path, TIS.retryCountMax + 1 on
		 * the paid one.
		 */
		final AtomicInteger refused = new AtomicInteger();

		@Override
		public void checkPermission(Permission p) {
			// Only socket connect or resolve checks are judged; returning for every other
			// permission grants it, which is also what lets unpaidAgain remove this manager.
			if (!(p instanceof SocketPermission) || !(p.getActions().contains("connect") || p.getActions().contains("resolve"))) return;
			// Strips a trailing port or port range: "localhost:8080" or "localhost:1024-" becomes
			// "localhost", while a resolve check names the host alone and stays unchanged.
			String host = p.getName().replaceFirst(":[0-9-]*$", "");
			if (host.equals("127.0.0.1") || host.equals("localhost")) return;
			refused.incrementAndGet();
			throw new SecurityException("not this machine");
		}

		@Override
		public void checkPermission(Permission p, Object context) {
			checkPermission(p);
		}
	}

	private LoopbackOnly guard;

	@Before
	public void keepOffTheNetwork() {
		guard = new LoopbackOnly();
		// On JVMs that disallow a runtime security manager by default, this call throws unless
		// java.security.manager=allow is set.
		System.setSecurityManager(guard);
	}

	@After
	public void unpaidAgain() {
		// paid is static, so without this reset one test's successful purchases would carry into
		// every test that runs after it.
		IabHelper.paid = false;
		System.setSecurityManager(null);
	}

	/** The shop as Shiritori starts it (goToIhashi). */
	private static ActivityIhashi openShop() {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.velvito.ihashi.ActivityIhashi")
				.putExtra("ss", "sessionhash").putExtra("packageName", "com.velvito.Shiritori");
		return Robolectric.buildActivity(ActivityIhashi.class, intent).setup().get();
	}

	private static void tap(View v) {
		v.performClick();
		waitFor(() -> true);
	}

	/** The row of the item that shows this content. */
	private static View row(View root, String content) {
		for (TextView tv : views(root, TextView.class))
			if (tv.getText().toString().equals(content)) return (View) tv.getParent().getParent();
		throw new AssertionError("no item " + content);
	}

	/** Kiyosuke's button under the bubble (showing this image). */
	private static View button(View root, int drawable) {
		for (ImageView iv : views(root, ImageView.class))
			if (iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == drawable) return iv;
		throw new AssertionError("no button");
	}

	@Test
	public void openAgreeAndBuyEndsUnpaid() {
		ActivityIhashi shop = openShop();
		assertEquals(R.anim.ihashi_activity_open_enter, shadowOf(shop).getPendingTransitionEnterAnimationResourceId());
		View root = shop.getWindow().getDecorView();
		String s = screen(root);
		assertTrue(s, s.contains("Welcome to the shop!"));
		// Title and price form one text, joined by a newline; the price is the one
		// Inventory.getSkuDetails gives for any SKU.
		assertTrue(s, s.contains("10 hints (orz). A hint shows words that can follow.\n¥100"));

		tap(row(root, "10 hints (orz). A hint shows words that can follow."));
		assertTrue(screen(root), screen(root).contains("Would you like this?"));
		tap(button(root, R.drawable.ihashi_requireagree));
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(terms).getMessage().toString().contains("used in Shiritori only"));
		// Since IabHelper.paid is false, the purchase ends with a user-cancelled result, which the
		// shop reports below.
		tap(terms.getButton(AlertDialog.BUTTON_POSITIVE));

		// Accepting the terms stores version 1; the paid test presets the same value before
		// opening the shop.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(shop).getInt("ComeContractVersion", 0));
		assertTrue(screen(root), screen(root).contains("The purchase was cancelled."));
		shop.finish();
		assertEquals(R.anim.ihashi_activity_close_enter, shadowOf(shop).getPendingTransitionEnterAnimationResourceId());
		assertEquals(0, guard.refused.get());
	}

	/** Tapping the stand while an item is shown: the terms it opens forward no item, and the detail button still gives that item. */
	@Test
	public void theStandKeepsTheShownItemForTheDetailButton() {
		ActivityIhashi shop = openShop();
		List<String> clicked = new ArrayList<String>();
		Kiyosuke kiyosuke = new Kiyosuke(shop, 320, "com.velvito.Shiritori", new Kiyosuke.KiyosukeFunctions() {
			@Override
			public void OnClickItem(String productID, int remain) {
				clicked.add(productID);
			}

			@Override
			public void pushNoren() {
			}
		});
		kiyosuke.startSpeak("10 hints", "com.velvito.shiritori.orz10", 10);
		tap(button(kiyosuke, R.drawable.ihashi_kiyosukedai));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(clicked.isEmpty());
		tap(button(kiyosuke, R.drawable.ihashi_showdetail));
		assertEquals(List.of("com.velvito.shiritori.orz10"), clicked);
	}

	@Test
	public void aPaidItemIsConsumedAndReportedToTheItemServer() {
		IabHelper.paid = true;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ComeContractVersion", 1).commit();
		ActivityIhashi shop = openShop();
		View root = shop.getWindow().getDecorView();
		tap(row(root, "10 hints (orz). A hint shows words that can follow."));
		tap(button(root, R.drawable.ihashi_showdetail));

		// the item server's address is not this machine: TIS's attempts are refused, and after its retries the shop says so
		assertTrue(screen(root), waitFor(() -> screen(root).contains("The purchase could not be checked.")));
		// The test expects one refusal more than TIS.retryCountMax, for example 4 refusals when
		// retryCountMax is 3.
		assertEquals(TIS.retryCountMax + 1, guard.refused.get());
		assertNull(BillingUtils.getInstance().getItem("com.velvito.shiritori.orz10"));
	}
}
