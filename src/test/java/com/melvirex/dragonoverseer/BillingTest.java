/*
 * Checks that purchase flows started from the training, PvP and dragon screens end without
 * granting anything. Each test reaches its screen from the hub through HomeDragonTest's helpers,
 * then taps until the "Buy Gambler" or upgrade popup is drawn and taps it. The static
 * BillingClient.testPurchases decides what the billing client reports. A null list is expected to
 * end in "Purchase Canceled", and a purchase whose signature does not verify is expected to end in
 * "Error : Invalid Purchase". The set-up and tear-down reset that shared state between tests.
 */
package com.melvirex.dragonoverseer;

import static com.melvirex.dragonoverseer.HomeDragonTest.home;
import static com.melvirex.dragonoverseer.HomeDragonTest.homeDragon;
import static com.melvirex.dragonoverseer.HomeDragonTest.open;
import static com.melvirex.dragonoverseer.HomeDragonTest.started;
import static com.melvirex.dragonoverseer.HomeDragonTest.tap;
import static com.melvirex.dragonoverseer.HomeDragonTest.tapSprite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melvirex.dragonoverseer.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The purchase flow of BillingActivity's screens against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Before
	public void freshProcess() {
		// Reuses HomeDragonTest's reset so each test starts as a new process would.
		new HomeDragonTest().freshProcess();
	}

	@After
	public void unpaid() {
		// testPurchases is static and outlives the test, so a list left here would make later
		// tests see a paid purchase.
		BillingClient.testPurchases = null;
	}

	/** Nothing is granted: no flag, nothing kept to send to the server. */
	static void assertNotGranted(Activity a, String sku) {
		// A grant would show in two places: the boolean stored under the sku in "MyPref", and an
		// entry for the sku in pendingpurchases.txt waiting to go to the server; both are checked.
		assertFalse(a.getSharedPreferences("MyPref", 0).getBoolean(sku, false));
		assertEquals("", new UserDataStore().loadEntryFromFile(a, sku, "pendingpurchases.txt"));
	}

	@Test
	public void billingFlowAnswersUnpaid() throws Exception {
		Activity home = home();
		tap(home.findViewById(R.id.buttontrain));
		// started waits up to 5000 ms for the intent the hub starts, and open builds HomeTrain
		// from it.
		HomeTrain t = open(HomeTrain.class, started(home, 5000)).get();
		// The sprite indexes read next are only set once the window is ready.
		assertTrue(TestServer.waitFor(() -> t.windowReady, 10000));
		Sprite popup = t.gameView.sprites[t.dragonViewIndex[0]];
		// Spending past the limit opens "Buy Gambler" (taps wait while the screen's own request is in flight).
		assertTrue(TestServer.waitFor(() -> {
			tap(t.findViewById(R.id.button_spendphysique_add));
			return popup.isDrawEnabled();
		}, 10000));
		// The touch goes through the dynamic button frame, which receives the screen's touches,
		// aimed at the drawn popup.
		tapSprite(t.findViewById(R.id.dynamicbuttonframe), popup, 1);
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		// upgraded_spending_1 is the sku the Buy Gambler offer uses, so neither its flag nor a
		// pending entry may exist.
		assertNotGranted(t, "upgraded_spending_1");
	}

	@Test
	public void pvpGamblerEndsUnpaid() throws Exception {
		Activity home = home();
		tap(home.findViewById(R.id.buttonpvp));
		HomePvP p = open(HomePvP.class, started(home, 5000)).get();
		assertTrue(TestServer.waitFor(() -> p.initialized, 10000));
		// In HomePvP the popup's index comes from spendViewIds rather than dragonViewIndex.
		Sprite popup = p.gameView.sprites[p.spendViewIds[0]];
		// Spending past the limit opens "Buy Gambler" (taps wait while the screen's own request is in flight).
		assertTrue(TestServer.waitFor(() -> {
			tap(p.findViewById(R.id.button_spend_add));
			return popup.isDrawEnabled();
		}, 10000));
		tapSprite(p.findViewById(R.id.headframe), popup, 1);
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		assertNotGranted(p, "upgraded_spending_1");
	}

	@Test
	public void paidPurchaseItsSignatureCannotVerifyIsRefused() throws Exception {
		HomeDragon a = homeDragon(home()).get();
		// The purchase carries state 1, a JSON body naming the same sku, a token, an order id and
		// a signature that cannot verify; it must be set before the tap so the billing flow
		// reports it.
		BillingClient.testPurchases = Collections.singletonList(new Purchase("upgraded_energy_1", 1,
				"{\"productId\":\"upgraded_energy_1\"}", "c2lnbmF0dXJl", "token1", "GPA.0001", 1L));
		tap(a.findViewById(R.id.buttonupgrade));
		// Taps the upgrade popup, which is found through popupIds[0] on the dragon view.
		tapSprite(a.findViewById(R.id.dynamicbuttonframe), a.dragonView.sprites[a.popupIds[0]], 1);
		assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast());
		// A paid but unverifiable purchase must leave nothing behind, just like a cancelled one.
		assertNotGranted(a, "upgraded_energy_1");
	}
}
