package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class HomeDefaultTest {

	/** A short tap at screen point (x, y), delivered to v in its own coordinates as Android does. */
	static void tap(View v, float x, float y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			e.offsetLocation(-at[0], -at[1]);
			v.dispatchTouchEvent(e);
		}
	}

	static void tap(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		tap(v, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A new account (StartScreen registers it when CreateRace hands back "dragon_created"), then the intent it opens HomeDefault with. */
	static Intent homeIntent() throws Exception {
		TestServer.start();
		Activity start = AppStart.launch(0);
		assertTrue(TestServer.waitFor(() -> start.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		tap(start.findViewById(R.id.startscreen_button_createdragon));
		Intent create = shadowOf(start).getNextStartedActivity();
		shadowOf(start).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		start.onWindowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null, 20000));
		ShadowActivity.IntentForResult home = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(HomeDefault.class.getName(), home.intent.getComponent().getClassName());
		assertEquals(2, home.requestCode);
		return home.intent;
	}

	/** HomeDefault built from the intent, with focus, once it has set up its scene and client. */
	static ActivityController<HomeDefault> home(Intent intent) throws Exception {
		HomeDefault.activityLoaded = false; // as in a new process (Robolectric keeps statics between tests)
		ActivityController<HomeDefault> c = Robolectric.buildActivity(HomeDefault.class, intent).setup().windowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> HomeDefault.activityLoaded && c.get().running, 10000));
		return c;
	}

	@Test
	public void menuButtonsOpenTheirScreensAndHomeWorksAgainOnReturn() throws Exception {
		ActivityController<HomeDefault> c = home(homeIntent());
		HomeDefault home = c.get();
		int[] buttons = {R.id.buttondragon, R.id.buttonhalloffame, R.id.buttonfeed, R.id.buttonpvp, R.id.buttontrain, R.id.buttonexplore, R.id.buttonsettings};
		Class<?>[] screens = {HomeDragon.class, HomeHallofFame.class, HomeFeed.class, HomePvP.class, HomeTrain.class, Explore.class, RequestForm.class};
		for (int i = 0; i < buttons.length; i++) {
			TestServer.waitFor(() -> false, 300);
			tap(home.findViewById(buttons[i]));
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
			home.creatureB.pvpLog = "away";
			c.pause().resume();
			assertTrue(TestServer.waitFor(() -> String.valueOf(home.creatureB.pvpLog).contains("_PVPARENASTATUS"), 8000));
		}
	}
}
