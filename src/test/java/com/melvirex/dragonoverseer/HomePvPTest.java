/*
 * Drives HomePvP from a newly created account. home() goes through StartScreen to HomeDefault, and
 * pvp() or reopen() open HomePvP and wait until the challengeable checkboxes show, which marks the
 * server's answer as read. started() and follow() match queued intents by class, so each later
 * screen is built from what the previous one really started. The tests cover the spend-point
 * limits, arena and challenge launches into Battle with their extras, and challengeable toggles
 * that a later HomePvP reads back from the server.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the manifest keeps every screen in landscape
public class HomePvPTest {

	/** A short tap at (x, y) in the view's own coordinates (raw = local here), as the touch listeners read it. */
	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event carries a time 20 ms after the down, so the listeners see a short tap
		// rather than a zero-length one.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tap(View view) {
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** The next activity the given one started, if it is of class cls. */
	static Intent started(Activity from, Class<?> cls) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		// An intent of another class is peeked but not consumed, so it stays queued and the method
		// returns null; a caller polling for a different class can still take it.
		return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())
				? shadowOf(from).getNextStartedActivity() : null;
	}

	/** Waits until from starts an activity of class cls and builds it from that intent, focused. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) throws Exception {
		// The one-element array lets the polled lambda hand out the intent it consumed, since a
		// lambda cannot assign a local variable.
		Intent[] next = new Intent[1];
		assertTrue(cls.getSimpleName() + " not started", TestServer.waitFor(() -> (next[0] = started(from, cls)) != null, 20000));
		return Robolectric.buildActivity(cls, next[0]).setup().windowFocusChanged(true).get();
	}

	/**
	 * HomeDefault as StartScreen opens it for a new account: launch, Create, the create flow's answer
	 * "dragon_created" (CreateRace..CreateStats return it), the dragon registered on the stand-in.
	 */
	static HomeDefault home() throws Exception {
		HomeDefault.activityLoaded = false; // as in a new process (Robolectric keeps statics from earlier tests)
		TestServer.start();
		Activity start = AppStart.launch(0);
		View create = start.findViewById(R.id.startscreen_button_createdragon);
		assertTrue(TestServer.waitFor(() -> create.getVisibility() == View.VISIBLE, 15000));
		tap(create);
		Intent race = started(start, CreateRace.class);
		assertNotNull(race);
		// The create flow's screens are skipped: StartScreen gets the answer they would return and
		// the focus it would regain on coming back, and then goes on to HomeDefault.
		shadowOf(start).receiveResult(race, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.onWindowFocusChanged(true);
		HomeDefault home = follow(start, HomeDefault.class);
		// The condition is never true, so this only pauses for about a second while HomeDefault's
		// loading runs.
		TestServer.waitFor(() -> false, 1000);
		return home;
	}

	static HomePvP pvp(HomeDefault home) throws Exception {
		tap(home.findViewById(R.id.buttonpvp));
		HomePvP pvp = follow(home, HomePvP.class);
		// the challengeable state read from the server shows the checkboxes
		assertTrue(TestServer.waitFor(() -> pvp.findViewById(R.id.buttonchallengeable_public).getVisibility() == View.VISIBLE, 15000));
		return pvp;
	}

	/** HomePvP opened again from HomeDefault (a plain intent, as switchActivity starts it). */
	static HomePvP reopen(HomeDefault home) throws Exception {
		// The plain intent carries no extras, so HomePvP starts from its defaults again, as the
		// challenge launch below shows with 1 point.
		HomePvP pvp = Robolectric.buildActivity(HomePvP.class, new Intent(home, HomePvP.class)).setup().windowFocusChanged(true).get();
		assertTrue(TestServer.waitFor(() -> pvp.findViewById(R.id.buttonchallengeable_public).getVisibility() == View.VISIBLE, 15000));
		return pvp;
	}

	static int image(Activity a, int id) {
		// Gives the resource id the checkbox's drawable was made from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void arenaAndChallengeOpenBattleWithThePointsSet() throws Exception {
		HomeDefault home = home();
		HomePvP pvp = pvp(home);
		tap(pvp.findViewById(R.id.button_spend_add));
		// The spend value starts at 1, and one tap on add makes it 2.
		assertEquals("2", ((TextView) pvp.findViewById(R.id.spendpointvalue)).getText().toString());
		tap(pvp.findViewById(R.id.buttonarena));
		Intent battle = started(pvp, Battle.class);
		assertNotNull(battle);
		assertEquals("ARENA", battle.getStringExtra("mode"));
		assertEquals(2, battle.getIntExtra("BattlePoints", -1));

		pvp = reopen(home);
		tap(pvp.findViewById(R.id.buttonchallenge));
		Battle challenge = follow(pvp, Battle.class);
		assertEquals("CHALLENGE", challenge.getIntent().getStringExtra("mode"));
		assertEquals(1, challenge.getIntent().getIntExtra("BattlePoints", -1));
		TextView state = challenge.findViewById(R.id.battle_state);
		tap(challenge.findViewById(R.id.battle_button_challenge));
		// An empty opponent name is refused on the screen with an error, before anything is sent.
		assertEquals("Username must be between 3-14 characters", ((TextView) challenge.findViewById(R.id.battle_error)).getText().toString());
		((TextView) challenge.findViewById(R.id.battle_insertedopponent)).setText("nobodyhere");
		tap(challenge.findViewById(R.id.battle_button_challenge));
		assertTrue(TestServer.waitFor(() -> state.getText().toString().equals("There is no dragon named nobodyhere."), 15000));
	}

	@Test
	public void pointsStayWithinTheLimitAndZeroNeedsFightingSpirit() throws Exception {
		HomeDefault home = home();
		HomePvP pvp = pvp(home);
		TextView value = pvp.findViewById(R.id.spendpointvalue);
		View add = pvp.findViewById(R.id.button_spend_add), dec = pvp.findViewById(R.id.button_spend_dec);
		// From the starting 1, two taps reach 3, which is the limit here, so the offer sprite is
		// still hidden.
		tap(add);
		tap(add);
		assertFalse(pvp.gameView.sprites[pvp.spendViewIds[0]].isDrawEnabled());
		tap(add); // over the limit of 3 (no Gambler upgrade): the offer shows, the value stays
		assertEquals("3", value.getText().toString());
		assertTrue(pvp.gameView.sprites[pvp.spendViewIds[0]].isDrawEnabled());
		// Four taps from 3 pass 2, 1 and 0, and the fourth shows that the value holds at 0.
		for (int i = 0; i < 4; i++) tap(dec);
		assertEquals("0", value.getText().toString());
		tap(pvp.findViewById(R.id.buttonarena));
		// At 0 points, with no matching active effect stored, the arena tap starts no Battle and
		// shows the error instead.
		assertNull(started(pvp, Battle.class));
		assertEquals(View.VISIBLE, pvp.findViewById(R.id.homepvp_error).getVisibility());
		tap(pvp.findViewById(R.id.buttonclose));

		// An active effect is stored under key "XXX" with a second entry of 2, and reopening makes
		// HomePvP read it.
		home.getSharedPreferences("StoredInfo", 0).edit().putString("activeeffects", "{\"XXX\":[0,2]}").commit();
		HomePvP charged = reopen(home);
		// The reopened screen is back at 1, so one tap brings it to 0.
		tap(charged.findViewById(R.id.button_spend_dec));
		tap(charged.findViewById(R.id.buttonarena));
		Intent battle = started(charged, Battle.class);
		assertEquals(0, battle.getIntExtra("BattlePoints", -1));
		// Launching at 0 points uses one charge: the count falls from 2 to 1, and the list is
		// written back as doubles.
		assertEquals("{\"XXX\":[0.0,1.0]}", home.getSharedPreferences("StoredInfo", 0).getString("activeeffects", ""));
	}

	@Test
	public void challengeableTogglesAreKeptByTheServerWithTheCooldown() throws Exception {
		HomeDefault home = home();
		HomePvP pvp = pvp(home);
		// The server's starting state is public checked and clan empty.
		assertEquals(R.drawable.gui_checkbox_checked, image(pvp, R.id.buttonchallengeable_public));
		assertEquals(R.drawable.gui_checkbox_empty, image(pvp, R.id.buttonchallengeable_clan));
		tap(pvp.findViewById(R.id.buttonchallengeable_clan));
		// Each toggle waits until its request is no longer pending, so the second tap does not
		// overlap the first.
		TestServer.waitFor(() -> !pvp.challengeableClient.moodPending, 5000);
		tap(pvp.findViewById(R.id.buttonchallengeable_public));
		TestServer.waitFor(() -> !pvp.challengeableClient.moodPending, 5000);
		tap(pvp.findViewById(R.id.buttonclose));

		HomePvP again = reopen(home);
		assertEquals(R.drawable.gui_checkbox_empty, image(again, R.id.buttonchallengeable_public));
		assertEquals(R.drawable.gui_checkbox_checked, image(again, R.id.buttonchallengeable_clan));
		// Turning public off starts a cooldown, which the next HomePvP reads from the server and
		// shows as remaining minutes.
		assertEquals("11m", ((TextView) again.findViewById(R.id.buttonchallengeable_public_cooldown)).getText().toString());
		tap(again.findViewById(R.id.buttonchallengeable_public)); // refused while the cooldown runs
		assertEquals(R.drawable.gui_checkbox_empty, image(again, R.id.buttonchallengeable_public));
	}
}
