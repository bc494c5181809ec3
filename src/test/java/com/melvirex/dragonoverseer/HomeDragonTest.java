package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.melvirex.dragonoverseer.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The dragon page (HomeDragon) and the screens it opens, from HomeDefault as StartScreen opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeDragonTest {

	/** Every test is a fresh app start: the screens' process-wide flags start as a new process has them. */
	@Before
	public void freshProcess() {
		HomeDefault.activityLoaded = false;
		HomeDragon.viewsReady = false;
		HomeEffects.isLoaded = false;
		StartScreen.isLoading = false;
		BillingClient.testPurchases = null;
		java.util.Arrays.fill(StartScreen.dragonScaleValues, 0);
	}

	/** A short tap at raw screen position x, y on a view (the screens read getRawX/getRawY). */
	static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A short tap in the middle of the view. */
	static void tap(View v) {
		tapAt(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A short tap on frame i of a sprite (its offset box), on the view that takes the screen's touches. */
	static void tapSprite(View v, Sprite s, int i) {
		tapAt(v, s.posX + s.offsetX[i] + s.widths[i] / 2f, s.posY + s.offsetY[i] + s.heights[i] / 2f);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text a sprite draws in row i. */
	static String spriteText(Sprite s, int i) {
		return String.join("", s.textLines[i]).replace("\u2003", "");
	}

	/** Waits for the activity to start another one and returns that intent. */
	static Intent started(Activity from, long ms) throws Exception {
		TestServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, ms);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Builds a started activity as Android does, focus included. */
	static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
	}

	/** A new account (the dragon handed back as CreateRace's chain returns it), then HomeDefault as StartScreen opens it. */
	static Activity home() throws Exception {
		TestServer.start();
		Activity start = AppStart.launch(0);
		assertTrue(TestServer.waitFor(() -> start.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		tap(start.findViewById(R.id.startscreen_button_createdragon));
		shadowOf(start).receiveResult(started(start, 2000), Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.onWindowFocusChanged(true);
		Activity home = open(HomeDefault.class, started(start, 15000)).get();
		assertTrue(TestServer.waitFor(() -> HomeDefault.activityLoaded, 10000));
		return home;
	}

	/** HomeDragon as HomeDefault's Dragon button opens it, once its dragon data has come. */
	static ActivityController<HomeDragon> homeDragon(Activity home) throws Exception {
		tap(home.findViewById(R.id.buttondragon));
		ActivityController<HomeDragon> c = open(HomeDragon.class, started(home, 5000));
		assertTrue(TestServer.waitFor(() -> text(c.get(), R.id.dragonrace).equals("Fire Dragon"), 10000));
		return c;
	}

	@Test
	public void dragonPageShowsTheServersDragon() throws Exception {
		HomeDragon a = homeDragon(home()).get();
		assertEquals("Volroth", text(a, R.id.dragonname));
		assertEquals("Young", text(a, R.id.dragonage));
		assertEquals("50 10 5 5.0", text(a, R.id.actionpoints) + " " + text(a, R.id.movementpoints) + " "
				+ text(a, R.id.battlepoints) + " " + text(a, R.id.statpoints));
		assertEquals("1 0/100", text(a, R.id.level) + " " + text(a, R.id.exp) + "/" + text(a, R.id.levelexp));
		assertEquals("0/100 50.0% 3.0", text(a, R.id.rage) + "/" + text(a, R.id.maxrage) + " " + text(a, R.id.hunger) + " " + text(a, R.id.lightradius));
		assertEquals("0.0 0.0 0.0", text(a, R.id.physiquevalue) + " " + text(a, R.id.mindvalue) + " " + text(a, R.id.spiritvalue));
		assertEquals("0", text(a, R.id.trainrecord_value));
		tap(a.findViewById(R.id.buttondetails));
		assertTrue(TestServer.waitFor(() -> a.findViewById(R.id.detailsframe).getY() >= 0, 5000));
	}

	@Test
	public void customizeUploadsTheNewLook() throws Exception {
		Activity home = home();
		HomeDragon a = homeDragon(home).get();
		tap(a.findViewById(R.id.buttoncustomize));
		Intent skin = started(a, 3000);
		assertEquals("HomeDragon", skin.getStringExtra("parent"));
		CreateSkin s = open(CreateSkin.class, skin).get();
		assertTrue(TestServer.waitFor(() -> s.isReady, 10000));
		tap(s.findViewById(R.id.skin3));
		tap(s.findViewById(R.id.button_confirm));
		assertTrue(TestServer.waitFor(s::isFinishing, 10000));
		assertEquals("dragon_updated", shadowOf(s).getResultIntent().getStringExtra("result"));
		// The next start takes the look from the server, not from what this device kept.
		a.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).edit().remove("skincolorhue").commit();
		Activity start = AppStart.launch(0);
		started(start, 15000);
		assertEquals(120, start.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).getInt("skincolorhue", 0));
	}

	@Test
	public void statsUploadsSpentPointsWithinThePool() throws Exception {
		ActivityController<HomeDragon> c = homeDragon(home());
		HomeDragon a = c.get();
		tap(a.findViewById(R.id.buttonstats));
		Intent stats = started(a, 3000);
		assertEquals("HomeDragon", stats.getStringExtra("parent"));
		CreateStats s = open(CreateStats.class, stats).get();
		assertTrue(TestServer.waitFor(() -> s.setupComplete, 10000));
		for (int i = 0; i < 6; i++) {
			tap(s.findViewById(R.id.button_physique_add));
		}
		// The pool of 5 pays for five steps of a whole stat; the sixth is refused.
		assertEquals("5.0 0.0", text(s, R.id.physiquevalue) + " " + text(s, R.id.poolvalue));
		tap(s.findViewById(R.id.button_confirm));
		assertTrue(TestServer.waitFor(s::isFinishing, 10000));
		c.pause().resume();
		assertTrue(TestServer.waitFor(() -> text(a, R.id.statpoints).equals("0.0"), 10000));
		assertEquals("5.0", text(a, R.id.physiquevalue));
	}

	@Test
	public void effectsListTheServersTraitsAndShowTheirInfo() throws Exception {
		Activity home = home();
		int dragonId = home.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).getInt("dragonid", 0);
		assertTrue(TestServer.server.grantEffect(dragonId, "102", 60, 3, 5));
		HomeDragon a = homeDragon(home).get();
		tap(a.findViewById(R.id.buttoneffects));
		HomeEffects e = open(HomeEffects.class, started(a, 3000)).get();
		assertTrue(TestServer.waitFor(() -> HomeEffects.isLoaded, 10000));
		Sprite slot = e.spriteView.sprites[e.effectsZpos[0]];
		assertSame(e.effectBitmaps[0][3], slot.bitmaps[0]); // common (key 1xx), four stars (quality 60)
		assertEquals("Train for: +5AP Duration: 3 Times", spriteText(slot, 1));
		tapSprite(e.findViewById(R.id.headframe), slot, 0);
		Sprite popup = e.spriteView.sprites[e.popupIds[0]];
		assertTrue(popup.isDrawEnabled());
		assertEquals(spriteText(slot, 0), spriteText(popup, 0));
	}

	@Test
	public void buyStaminaEndsUnpaid() throws Exception {
		HomeDragon a = homeDragon(home()).get();
		tap(a.findViewById(R.id.buttonupgrade));
		Sprite popup = a.dragonView.sprites[a.popupIds[0]];
		assertTrue(popup.isDrawEnabled());
		tapSprite(a.findViewById(R.id.dynamicbuttonframe), popup, 1);
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(a.getSharedPreferences("MyPref", 0).getBoolean("upgraded_energy_1", false));
	}
}
