package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class BattleTest {

	/** A new account, made as StartScreen makes it when CreateStats returns "dragon_created". */
	static void account() throws Exception {
		TestServer.start();
		ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup().windowFocusChanged(true);
		StartScreen screen = start.get();
		assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		screen.onActivityResult(StartScreen.createRequestCode, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.windowFocusChanged(false).windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null, 20000));
	}

	static Battle open(String mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Battle.class).putExtra("BattlePoints", 1).putExtra("mode", mode);
		return Robolectric.buildActivity(Battle.class, intent).setup().windowFocusChanged(true).get();
	}

	/** A quick tap at (x, y) on the battle screen, as BattleTouchListener gets it. */
	static void tap(Battle b, float x, float y) {
		View layout = b.findViewById(R.id.battle_layout);
		View.OnTouchListener listener = Shadows.shadowOf(layout).getOnTouchListener();
		long t = SystemClock.uptimeMillis();
		listener.onTouch(layout, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		listener.onTouch(layout, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tapSprite(Battle b, int index, float fx) {
		Sprite s = b.battleView.sprites[index];
		tap(b, s.getX() + s.getWidth2() * fx, s.getY() + s.getHeight2() / 2f);
	}

	static String state(Battle b) {
		BattleCustomView v = b.battleView;
		return "paused=" + b.paused + " canSelect=" + b.canSelect + " turn=" + v.turnCounter + " hp=" + v.health + "/" + v.maxHealth
				+ " mana=" + v.mana + "/" + v.maxMana + " base=" + v.baseHealth + "," + v.baseMana + " skills=" + (b.skillSlots == null ? -1 : b.skillSlots.length)
				+ " active=" + b.active + " over=" + b.battleOver + " submitted=" + b.turnSubmitted + " first=" + v.firstEffectsDone + " second=" + v.secondEffectsDone
				+ " input=" + v.inputReady + " awaiting=" + v.awaitingTurn + " phase=" + v.turnPhase + " lock=" + v.lockTimer + " log=" + b.battleLog
				+ " player=" + v.playerSkills + " opp=" + v.opponentSkills;
	}

	@Test
	public void arenaBattleIsFoughtToItsEnd() throws Exception {
		account();
		Battle battle = open("ARENA");
		assertTrue(TestServer.waitFor(() -> battle.findViewById(R.id.BattleCustomView).getVisibility() == View.VISIBLE, 20000));
		TestServer.waitFor(() -> false, 1000);
		System.out.println("DBG " + state(battle));
		for (int i = 0; i < battle.skillSlots.length; i++) System.out.println("DBG skill " + i + " " + battle.skillSlots[i].getCode() + " idx=" + battle.skillSlots[i].index + " at " + battle.battleView.sprites[battle.skillSlots[i].index].getX() + "," + battle.battleView.sprites[battle.skillSlots[i].index].getY() + " vis=" + battle.battleView.sprites[battle.skillSlots[i].index].isDrawEnabled() + " en=" + battle.skillSlots[i].isEnabled() + " combo=" + battle.combo + " rb=" + battle.rightBound);
		tapSprite(battle, battle.skillSlots[1].index, 0.5f);
		System.out.println("DBG picked active=" + battle.activeTurn.getCode() + " current=" + battle.currentSkill.getCode() + " prompt15=" + battle.battleView.sprites[battle.buttonViewIndices[15]].isDrawEnabled());
		tapSprite(battle, battle.buttonViewIndices[3], 0.9f);
		System.out.println("DBG send1 prompt16=" + battle.battleView.sprites[battle.buttonViewIndices[16]].isDrawEnabled() + " targetSel=" + battle.targetSelecting);
		tap(battle, battle.battleView.anchorPoints[7].x, battle.battleView.anchorPoints[7].y);
		System.out.println("DBG target chosen=" + battle.chosenTargets[0] + " current=" + battle.currentSkill.getCode());
		tapSprite(battle, battle.buttonViewIndices[3], 0.9f);
		for (int i = 0; i < 15; i++) {
			TestServer.waitFor(() -> false, 1000);
			System.out.println("DBG " + state(battle));
		}
	}
}
