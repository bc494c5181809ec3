package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class ExploreTest {

	/** A tap (down, up) at raw screen point x, y, delivered to view. */
	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
			event.offsetLocation(-at[0], -at[1]);
			view.dispatchTouchEvent(event);
		}
	}

	/** StartScreen makes an account as it does when CreateStats returns "dragon_created"; opens HomeDefault as it does. */
	static HomeDefault home() throws Exception {
		TestServer.start();
		ActivityController<StartScreen> start = Robolectric.buildActivity(StartScreen.class).setup().windowFocusChanged(true);
		StartScreen screen = start.get();
		assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		System.out.println("T create visible " + System.currentTimeMillis() % 100000);
		screen.onActivityResult(StartScreen.createRequestCode, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.windowFocusChanged(false).windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeDefault.class.getName(), intent.getComponent().getClassName());
		System.out.println("T home started " + System.currentTimeMillis() % 100000);
		HomeDefault home = Robolectric.buildActivity(HomeDefault.class, intent).setup().windowFocusChanged(true).get();
		System.out.println("T home built " + System.currentTimeMillis() % 100000);
		assertTrue(TestServer.waitFor(() -> home.activityLoaded && home.running, 15000));
		System.out.println("T home loaded " + System.currentTimeMillis() % 100000);
		return home;
	}

	/** HomeDefault's Explore button opens Explore, which is built as Android builds it from that intent. */
	static Explore explore() throws Exception {
		HomeDefault home = home();
		View button = home.findViewById(R.id.buttonexplore);
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		tap(button, at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		System.out.println("explore button at " + at[0] + "," + at[1] + " " + button.getWidth() + "x" + button.getHeight());
		assertTrue(TestServer.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 5000));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Explore.class.getName(), intent.getComponent().getClassName());
		System.out.println("T explore started " + System.currentTimeMillis() % 100000);
		Explore explore = Robolectric.buildActivity(Explore.class, intent).setup().windowFocusChanged(true).get();
		assertNotNull(explore);
		return explore;
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(event);
	}

	@Test
	public void mapIsLoadedAroundTheDragon() throws Exception {
		long t0 = System.currentTimeMillis();
		System.out.println("T start " + System.currentTimeMillis() % 100000);
		Explore explore = explore();
		System.out.println("T explore built " + (System.currentTimeMillis() - t0));
		assertTrue(TestServer.waitFor(() -> explore.mapLoaded, 30000));
		System.out.println("T map loaded " + (System.currentTimeMillis() - t0));
		DragonMovement engine = explore.exploreView.engine;
		System.out.println("target " + engine.dragonState.target + " bonus " + engine.dragonState.bonus + " mult " + engine.dragonState.multiplier + " speed " + engine.dragonState.speed + " grid " + explore.gridSize + " nav " + explore.navCenterX + "," + explore.navCenterY + " screen " + StartScreen.screenWidth + "x" + StartScreen.screenHeight);
		View v = explore.findViewById(R.id.ExploreCustomView);
		long d0 = System.nanoTime();
		explore.exploreView.onDraw(new HostSurface.Headless(android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888)));
		System.out.println("T draw ms " + (System.nanoTime() - d0) / 1000000 + " canvas " + new android.graphics.Canvas().getClass() + " mode " + org.robolectric.shadows.ShadowView.class);
		TestServer.waitFor(() -> explore.exploreView.engine.gridManager.tintData.size() > 0, 3000);
		touch(v, MotionEvent.ACTION_DOWN, explore.navCenterX, explore.navCenterY);
		touch(v, MotionEvent.ACTION_MOVE, explore.navCenterX, explore.navCenterY + 60);
		for (int i = 0; i < 30; i++) {
			TestServer.waitFor(() -> false, 100);
			System.out.println("t " + engine.dragonState.target + " off " + explore.exploreView.offsetY[0] + " status " + explore.exploreView.statusText + " mode " + explore.exploreView.currentMode);
		}
		touch(v, MotionEvent.ACTION_UP, explore.navCenterX, explore.navCenterY + 60);
		TestServer.waitFor(() -> false, 1000);
		System.out.println("after target " + engine.dragonState.target + " bonus " + engine.dragonState.bonus + " moves " + java.util.Arrays.deepToString(engine.pendingMoves).substring(0, 120));
	}
}
