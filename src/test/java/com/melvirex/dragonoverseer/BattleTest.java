package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** Battle against the stand-in server: opening, a turn, the end with its result, concede. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class BattleTest {
	static final List<ActivityController<Battle>> opened = new ArrayList<>();

	/** A battle left open stops its threads as Android pauses it, so none runs into the next test. */
	@After
	public void pauseOpenBattles() {
		for (ActivityController<Battle> battle : opened) {
			if (!battle.get().isFinishing()) battle.pause();
		}
		opened.clear();
	}

	/** A new account, made as StartScreen makes it when CreateStats returns "dragon_created". */
	static GameServer account() throws Exception {
		GameServer server = TestServer.start();
		ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup().windowFocusChanged(true);
		StartScreen screen = start.get();
		assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		screen.onActivityResult(StartScreen.createRequestCode, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.windowFocusChanged(false).windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null, 20000));
		return server;
	}

	/** Battle as HomePvP / the Home screens start it. */
	static ActivityController<Battle> open(String mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Battle.class).putExtra("BattlePoints", 1).putExtra("mode", mode);
		ActivityController<Battle> battle = Robolectric.buildActivity(Battle.class, intent).setup().windowFocusChanged(true);
		opened.add(battle);
		return battle;
	}

	static boolean loaded(Battle b) throws Exception {
		return TestServer.waitFor(() -> b.findViewById(R.id.BattleCustomView).getVisibility() == View.VISIBLE && b.paused, 20000);
	}

	/** A quick tap at (x, y), as BattleTouchListener gets it. */
	static void tap(View view, float x, float y) {
		View.OnTouchListener listener = Shadows.shadowOf(view).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		listener.onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap on a battle sprite, at fx of its width. */
	static void tap(Battle b, int sprite, float fx) {
		Sprite s = b.battleView.sprites[sprite];
		tap(b.findViewById(R.id.battle_layout), s.getX() + s.getWidth2() * fx, s.getY() + s.getHeight2() / 2f);
	}

	/** The send button reacts on its right fifth only. */
	static void send(Battle b) {
		tap(b, b.buttonViewIndices[3], 0.9f);
	}

	/** What the battle shows and waits for, for failure messages. */
	static String state(Battle b) {
		BattleCustomView v = b.battleView;
		return "turn=" + v.turnCounter + " canSelect=" + b.canSelect + " over=" + b.battleOver + " submitted=" + b.turnSubmitted
				+ " effects=" + v.firstEffectsDone + "/" + v.secondEffectsDone + " phase=" + v.turnPhase + " awaiting=" + v.awaitingTurn
				+ " input=" + v.inputReady + " ended=" + b.attackPending + " winner=" + b.winner + " points=" + b.finished2
				+ " player=" + v.playerSkills + " opponent=" + v.opponentSkills;
	}

	/** Waits up to 20 s for the condition; a failure shows the battle's state at the end of the wait. */
	static void awaitState(Battle b, java.util.function.BooleanSupplier condition) throws Exception {
		boolean reached = TestServer.waitFor(condition, 20000);
		assertTrue(state(b), reached);
	}

	static String text(Sprite s) {
		return s.textLines[0][0];
	}

	/** The view's running sequence for side i (0 = the player's skill). */
	static BattleSequence primary(BattleCustomView view, int i) throws Exception {
		java.lang.reflect.Field f = BattleCustomView.class.getDeclaredField("primaryEffects");
		f.setAccessible(true);
		return ((BattleSequence[]) f.get(view))[i];
	}

	/** Whether a request since the from-th one contains part. */
	static boolean requested(GameServer server, int from, String part) {
		synchronized (server.requests) {
			return server.requests.subList(from, server.requests.size()).stream().anyMatch(r -> r.contains(part));
		}
	}

	@Test
	public void arenaBattleOpensAndPlaysTurns() throws Exception {
		GameServer server = account();
		int from = server.requests.size();
		Battle battle = open("ARENA").get();
		assertTrue(loaded(battle));
		BattleCustomView view = battle.battleView;
		// the board from the server's battle data: both dragons, the bars, the skill bar
		assertTrue(view.sprites[battle.damageIndices[0]].isDrawEnabled() && view.sprites[battle.damageIndices[0]].isDone());
		assertTrue(view.sprites[battle.damageIndices[1]].isDrawEnabled() && view.sprites[battle.damageIndices[1]].isDone());
		assertEquals(String.valueOf(Math.round(view.maxHealth)), text(view.sprites[battle.barIds[16]]));
		assertEquals(String.valueOf((int) view.maxMana), text(view.sprites[battle.barIds[17]]));
		assertEquals(2, battle.skillSlots.length);
		String base = battle.skillSlots[0].getCode(), strong = battle.skillSlots[1].getCode();
		assertTrue(base.matches("1[1-4]01") && strong.matches("1[1-4]02"));

		// turn 1: the base skill, sent while the opening is still shown; the bars keep the loaded values
		String health = text(view.sprites[battle.barIds[16]]);
		send(battle);
		assertTrue(TestServer.waitFor(() -> requested(server, from, "_battleturn:_TURN:1:_SKILL:" + base + ":"), 10000));
		assertEquals(health, text(view.sprites[battle.barIds[16]]));
		awaitState(battle, () -> view.turnCounter == 2 && battle.canSelect && !battle.battleOver);
		assertEquals(view.pendingHealth, view.health, 0f);

		// turn 2: the strong skill (10 mana) on a chosen target
		tap(battle, battle.skillSlots[1].index, 0.5f);
		send(battle);
		tap(battle.findViewById(R.id.battle_layout), view.anchorPoints[7].x, view.anchorPoints[7].y);
		send(battle);
		assertTrue(TestServer.waitFor(() -> view.turnCounter == 3, 10000));
		assertTrue(requested(server, from, "_battleturn:_TURN:2:_SKILL:" + strong + ":_TARGETS:dragon_enemy:"));
		assertEquals("the answer's mana while the turn plays", view.pendingMana, view.mana, 0f);
		// the skill's animation runs on the view to its end, then the next turn may be chosen
		awaitState(battle, () -> battle.canSelect && view.firstEffectsDone && view.secondEffectsDone);
		BattleSequence played = primary(view, 0);
		assertEquals(strong, played.currentAnimation);
		assertTrue(played.completed);
		assertEquals(String.valueOf(Math.max(Math.round(view.pendingHealth), 0)), text(view.sprites[battle.barIds[16]]));
		assertEquals(String.valueOf((int) view.pendingMana), text(view.sprites[battle.barIds[17]]));
		// a hit of the strong skill leaves a burn, listed on the opponent's slot
		if (view.playerSkills.contains("_HIT:hit")) {
			ItemStore burn = null;
			for (ItemStore e : battle.opponentTurns) if (e.level == 7) burn = e;
			tap(battle.findViewById(R.id.battle_layout), view.anchorPoints[7].x, view.anchorPoints[7].y);
			assertTrue(view.sprites[burn.index].isDrawEnabled());
		}
	}

	/** Plays turns (a tap on send skips what is still shown) until the server ends the battle. */
	static void fightToTheEnd(Battle b) throws Exception {
		assertTrue(TestServer.waitFor(() -> {
			if (!b.turnSubmitted && !b.attackPending) send(b);
			return b.attackPending;
		}, 90000));
	}

	/** The result screens: the banner, then (after _points) the detail and the exit button; exit returns the result. */
	static Intent resultScreensAndExit(Battle b) throws Exception {
		BattleCustomView view = b.battleView;
		int banner = b.winner.equals("player") ? 0 : b.winner.equals("opponent") ? 1 : 2;
		awaitState(b, () -> view.sprites[b.buttonViewIndices[5]].isDrawEnabled());
		assertEquals(banner, view.sprites[b.buttonViewIndices[5]].firstIndex);
		awaitState(b, () -> b.finished2 && view.sprites[b.buttonViewIndices[6]].isDrawEnabled());
		if (banner != 2) {
			int detail = b.endReason.equals("levelup") ? 2 : b.endReason.equals("explost") ? 1 : 0;
			assertTrue(view.sprites[b.buttonViewIndices[7]].isDrawEnabled());
			assertEquals(detail, view.sprites[b.buttonViewIndices[7]].firstIndex);
		}
		tap(b, b.buttonViewIndices[6], 0.5f);
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(b).getResultCode());
		Intent result = Shadows.shadowOf(b).getResultIntent();
		assertEquals(new int[]{4, 3, 1}[banner], result.getIntExtra("result", 0));
		assertEquals(Integer.parseInt(view.rewardValue), result.getIntExtra("reward", -99));
		return result;
	}

	@Test
	public void storedBattleIsReplayedAndFoughtToItsResult() throws Exception {
		GameServer server = account();
		ActivityController<Battle> arena = open("ARENA");
		assertTrue(loaded(arena.get()));
		send(arena.get());
		assertTrue(TestServer.waitFor(() -> arena.get().battleView.turnCounter == 2, 20000));
		arena.pause();

		// the Home screens reopen a stored battle with LOADBATTLE: its log so far is replayed
		int before = server.requests.size();
		Battle battle = open("LOADBATTLE").get();
		assertTrue(loaded(battle));
		fightToTheEnd(battle);
		String turns = String.join("\n", server.requests.subList(before, server.requests.size()));
		assertTrue(turns.contains("_battleturn:_TURN:2:") && !turns.contains("_battleturn:_TURN:1:"));
		resultScreensAndExit(battle);
	}

	@Test
	public void challengeWaitsForTheOpponentAndConcedeEndsIt() throws Exception {
		GameServer server = account();
		int from = server.requests.size();
		server.addAccount("rival", "rival@example.org", "secret");
		Battle battle = open("CHALLENGE").get();
		((TextView) battle.findViewById(R.id.battle_insertedopponent)).setText("rival");
		tap(battle.findViewById(R.id.battle_button_challenge), 0, 0);
		// rival accepts on its own device, then never picks a skill
		assertTrue(TestServer.waitFor(() -> server.answerChallenge("rival", true), 10000));
		assertTrue(loaded(battle));
		send(battle);
		assertTrue(TestServer.waitFor(() -> requested(server, from, "_decidedFirst_battleturn:_TURN:1:"), 15000));
		assertTrue(battle.turnSubmitted && battle.battleView.turnCounter == 1);

		// tapping the own dragon offers to give up; confirming concedes
		tap(battle, battle.damageIndices[0], 0.5f);
		tap(battle, battle.buttonViewIndices[1], 0.5f);
		assertTrue(TestServer.waitFor(() -> battle.attackPending, 20000));
		assertTrue(requested(server, from, "_updateconcede:"));
		assertTrue(battle.conceded);
		assertEquals("opponent", battle.winner);
		assertEquals(3, resultScreensAndExit(battle).getIntExtra("result", 0));
	}
}
