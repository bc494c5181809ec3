package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class ExploreTest {
	ActivityController<Explore> controller;
	final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();
	/** What ended an app thread: on a device any of them ends the app. */
	final java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Closes the screens as they close themselves (exitGame clears their static set-up flags), so the next test starts afresh. */
	@After
	public void leave() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			Activity screen = opened.get(i).get();
			if (screen instanceof GameBaseActivity && !screen.isFinishing()) {
				((GameBaseActivity) screen).exitGame();
			}
			opened.get(i).pause().stop().destroy();
		}
	}

	/** One touch event at raw screen point x, y on view (the screens read getRawX/getRawY). */
	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		event.offsetLocation(-at[0], -at[1]);
		view.dispatchTouchEvent(event);
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** StartScreen makes an account as it does when CreateStats returns "dragon_created", opens HomeDefault, whose Explore button opens Explore. */
	Explore explore() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		TestServer.start();
		ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup().windowFocusChanged(true);
		opened.add(start);
		StartScreen screen = start.get();
		assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 30000));
		screen.onActivityResult(StartScreen.createRequestCode, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.windowFocusChanged(false).windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000));
		ActivityController<HomeDefault> hub = Robolectric.buildActivity(HomeDefault.class, shadowOf(screen).getNextStartedActivity());
		opened.add(hub);
		HomeDefault home = hub.setup().windowFocusChanged(true).get();
		assertTrue(TestServer.waitFor(() -> home.activityLoaded && home.running, 15000));
		View button = home.findViewById(R.id.buttonexplore);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		tap(button, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		assertTrue(TestServer.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 5000));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Explore.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Explore.class, intent);
		opened.add(controller);
		controller.setup().windowFocusChanged(true);
		Explore explore = controller.get();
		// the start-up chain: map data, then the food map, then the NPC map
		assertTrue(TestServer.waitFor(() -> explore.mapLoaded && !explore.exploreView.engine.gridManager.tintData.isEmpty(), 40000));
		return explore;
	}

	/** Holds the navigation pad pushed by (dx, dy) from its centre until done holds, then lets go. */
	static boolean steer(Explore explore, int dx, int dy, BooleanSupplier done) throws Exception {
		View view = explore.findViewById(R.id.ExploreCustomView);
		touch(view, MotionEvent.ACTION_DOWN, explore.navCenterX, explore.navCenterY);
		touch(view, MotionEvent.ACTION_MOVE, explore.navCenterX + dx, explore.navCenterY + dy);
		boolean reached = TestServer.waitFor(done, 15000);
		touch(view, MotionEvent.ACTION_UP, explore.navCenterX + dx, explore.navCenterY + dy);
		return reached;
	}

	/** The map rebuilt (zoom, return from a battle) still draws and moves the dragon a hex south, and no app thread died. */
	void walksOnAfterRebuild(Explore explore) throws Exception {
		DragonMovement engine = explore.exploreView.engine;
		Point here = new Point(engine.dragonState.target);
		assertTrue(steer(explore, 0, 24, () -> engine.dragonState.target.y > here.y));
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	/** Taps the centre of sprite id. */
	static void tapSprite(Explore explore, int id) {
		Sprite s = explore.exploreView.sprites[id];
		tap(explore.findViewById(R.id.ExploreCustomView), s.getX() + s.getWidth2() / 2f, s.getY() + s.getHeight2() / 2f);
	}

	/** Taps encounter popup option i (1 leave, 2 attack) where it is drawn. */
	static void tapOption(Explore explore, int i) {
		for (int x = 0; x < StartScreen.screenWidth; x += 2) {
			for (int y = 0; y < StartScreen.screenHeight; y += 2) {
				if (explore.encounterPopup.touchItem(i, x, y, true)) {
					tap(explore.findViewById(R.id.ExploreCustomView), x, y);
					return;
				}
			}
		}
		throw new AssertionError("option " + i + " is not shown");
	}

	static boolean sent(String text) {
		for (String r : TestServer.server.requests.toArray(new String[0])) {
			if (r.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void dragonWalksOverFoodAndItsMovesAreSentOnQuit() throws Exception {
		Explore explore = explore();
		DragonMovement engine = explore.exploreView.engine;
		Point start = new Point(engine.dragonState.target);
		// the view is centred on the dragon's map cell, which is lit; the lake 10 hexes west is still fogged
		HexMap grid = engine.gridManager;
		assertEquals(start.x, grid.cursor.x + (grid.gridSize.x - 1) / 2);
		assertEquals(start.y, grid.cursor.y + (grid.gridSize.y - 1) / 2);
		Sprite[] hexes = explore.exploreView.sprites;
		assertFalse(hexes[grid.cells[start.x - grid.cursor.x][start.y - grid.cursor.y].id].isActive(4));
		assertTrue(hexes[grid.cells[start.x - 10 - grid.cursor.x][start.y - grid.cursor.y].id].isActive(4));
		assertTrue(explore.exploreView.sprites[explore.dragonIndex].isDrawEnabled());
		assertEquals(10, Math.round(engine.dragonState.bonus));
		// food lies two hexes south; walking there spends 1 MP a hex and puts it into a slot
		assertTrue(grid.worldImageKeys.containsKey(start.x + ":" + (start.y + 2)));
		assertTrue(steer(explore, 0, 24, () -> engine.dragonState.target.y >= start.y + 2));
		assertTrue(TestServer.waitFor(() -> explore.slotItems[explore.lastSlot] != null, 5000));
		assertEquals("Food Retrieved!", explore.slotItems[explore.lastSlot].tag);
		assertEquals("Cloudberries", explore.slotItems[explore.lastSlot].getName());
		assertFalse(grid.worldImageKeys.containsKey(start.x + ":" + (start.y + 2)));
		Point at = new Point(engine.dragonState.target);
		assertEquals(10 - (at.y - start.y), Math.round(engine.dragonState.bonus));
		// zooming in rebuilds the map at twice the scale around the same hex, with the same MP
		int cells = explore.gridSize.x * explore.gridSize.y;
		tapSprite(explore, explore.buttonIds[5]);
		assertEquals(0.5f, explore.mapScale, 0f);
		assertTrue(explore.gridSize.x * explore.gridSize.y < cells);
		assertEquals(at, explore.exploreView.engine.dragonState.target);
		assertEquals(10 - (at.y - start.y), Math.round(explore.exploreView.engine.dragonState.bonus));
		walksOnAfterRebuild(explore);
		// closing sends the visited hexes; the server takes them and the screen closes
		tapSprite(explore, explore.buttonIds[1]);
		assertTrue(TestServer.waitFor(explore::isFinishing, 15000));
		assertTrue(sent("_UPDATEANDQUIT:_movement:4:"));
	}

	@Test
	public void stepIntoTheLakeIsRefusedAndTheDragonIsPutBackOnLand() throws Exception {
		Explore explore = explore();
		DragonMovement engine = explore.exploreView.engine;
		byte[][][] map = explore.serverClient.getMapData();
		Point start = new Point(engine.dragonState.target);
		// the client lets the dragon walk west into the lake (terrain 5, water); closing sends the moves
		assertTrue(steer(explore, -24, 0, () -> map[engine.dragonState.target.x][engine.dragonState.target.y][0] / 10 == 5));
		tapSprite(explore, explore.buttonIds[1]);
		// the server refuses the first step onto water: the screen stays, reloads the position and puts the dragon there
		Point back = engine.dragonState.target;
		assertTrue(TestServer.waitFor(() -> sent("_RELOADPOS:_position:") && explore.running && map[back.x][back.y][0] / 10 != 5, 15000));
		assertFalse(explore.isFinishing());
		assertEquals(explore.serverClient.position, back);
		assertTrue(back.x < start.x);
	}

	@Test
	public void npcEncounterLeavesOrOpensTheBattleAndTakesItsResult() throws Exception {
		Explore explore = explore();
		DragonMovement engine = explore.exploreView.engine;
		Point start = new Point(engine.dragonState.target);
		String npc = start.x + ":" + (start.y - 3);
		assertTrue(engine.gridManager.tintData.containsKey(npc));
		// walking onto the NPC stops the dragon and shows the leave / attack popup
		assertTrue(steer(explore, 0, -24, () -> engine.lockedMovement));
		assertEquals(npc, engine.dragonState.target.x + ":" + engine.dragonState.target.y);
		assertTrue(TestServer.waitFor(() -> explore.encounterPopup.background.isDrawEnabled(), 5000));
		// Leave closes it and walks on
		tapOption(explore, 1);
		assertFalse(explore.encounterPopup.background.isDrawEnabled());
		assertFalse(engine.lockedMovement);
		assertTrue(TestServer.waitFor(() -> sent("_exploreaction:2:"), 10000));
		assertTrue(steer(explore, 0, 24, () -> engine.dragonState.target.y == start.y - 2));
		assertTrue(steer(explore, 0, -24, () -> engine.lockedMovement));
		// Attack: the server starts the battle and Battle opens to load it
		assertTrue(TestServer.waitFor(() -> explore.encounterPopup.background.isDrawEnabled(), 5000));
		tapOption(explore, 2);
		assertTrue(TestServer.waitFor(() -> shadowOf(explore).peekNextStartedActivity() != null, 15000));
		Intent battle = shadowOf(explore).getNextStartedActivity();
		assertEquals(Battle.class.getName(), battle.getComponent().getClassName());
		assertEquals("LOADNPCBATTLE", battle.getStringExtra("mode"));
		// Battle returns its result as it does at the end of a won battle
		controller.windowFocusChanged(false).pause().stop().restart();
		Intent result = new Intent().putExtra("result", 4).putExtra("reward", 25).putExtra("timetorate", true);
		shadowOf(explore).receiveResult(battle, Activity.RESULT_OK, result);
		controller.resume();
		TestServer.waitFor(() -> false, 200);
		controller.windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> explore.mapLoaded, 15000));
		StoredItem slot = explore.slotItems[explore.lastSlot];
		assertEquals("Victory!", slot.tag);
		assertEquals("Experience gained: 25", slot.getNote(0));
		assertFalse(engine.gridManager.tintData.containsKey(npc));
		assertTrue(explore.exploreView.sprites[explore.buttonIds[8]].isDrawEnabled());
		// the player closes the rating prompt ("never")
		Sprite rate = explore.exploreView.sprites[explore.buttonIds[8]];
		tap(explore.findViewById(R.id.ExploreCustomView), rate.getX() + rate.getWidth2() * 0.48f, rate.getY() + rate.getHeight2() * 0.7f);
		assertFalse(rate.isDrawEnabled());
		walksOnAfterRebuild(explore);
	}
}
