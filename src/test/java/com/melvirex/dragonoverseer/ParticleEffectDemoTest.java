package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** ParticleEffectDemo (started by nothing) opens from an explicit intent and does its work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class, qualifiers = "land")
public class ParticleEffectDemoTest {
	private static final String[] KEYS = {"101", "102", "103", "104", "105", "106", "107", "108", "201", "202", "203", "204"};

	/** The positions of the emitter's live particles. */
	private static String live(ParticleEmitter emitter) {
		try {
			Field particles = ParticleEmitter.class.getDeclaredField("particles");
			particles.setAccessible(true);
			StringBuilder out = new StringBuilder();
			for (Particle p : (Particle[]) particles.get(emitter)) {
				if (p.active) {
					out.append(p.position.x).append(',').append(p.position.y).append(' ');
				}
			}
			return out.toString();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A touch at the middle of sprite i of the demo's view, delivered as Android delivers it (from the window). */
	private static void touch(ParticleEffectDemo demo, int action, int sprite, int dy) {
		Sprite s = demo.customView.sprites[sprite];
		int[] at = new int[2];
		demo.customView.getLocationOnScreen(at);
		MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + s.getX() + s.getWidth2() / 2f, at[1] + s.getY() + s.getHeight2() / 2f + dy, 0);
		demo.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void particlesPlayAndTouchesSwitchAndScrollTheEffects() throws Exception {
		AppStart.launch(0); // StartScreen sets the statics (screen size, fonts) the demo reads; no server is needed
		Application app = RuntimeEnvironment.getApplication();
		// Twelve active effects of the game's own list (names and images stored by StartScreen), as the server sends them.
		SharedPreferences prefs = app.getSharedPreferences("StoredInfo", 0);
		StringBuilder effects = new StringBuilder("{");
		for (String key : KEYS) {
			effects.append(effects.length() > 1 ? "," : "").append('"').append(key).append("\":[1,5,2,0]");
		}
		prefs.edit().putString("activeeffects", effects.append('}').toString()).commit();
		ParticleEffectDemo demo = Robolectric.buildActivity(ParticleEffectDemo.class, new Intent(app, ParticleEffectDemo.class))
				.setup().windowFocusChanged(true).get();
		FullCustomView view = demo.customView;

		// The view's loop plays the fire preset: particles live and move.
		assertTrue(TestServer.waitFor(() -> !live(view.hudElements[0]).isEmpty(), 5000));
		String before = live(view.hudElements[0]);
		assertTrue(TestServer.waitFor(() -> !live(view.hudElements[0]).equals(before), 5000));

		// Past the tenth, each effect still has a card of its own.
		assertTrue(prefs.getString("e203name", "").startsWith(view.sprites[demo.effectIds[10]].getTextLine(0)));

		// A touch on an effect's card shows that effect in the popup; a touch on another switches to it.
		Sprite popup = view.sprites[demo.buttonIds[0]];
		for (int card : new int[]{3, 0}) {
			touch(demo, MotionEvent.ACTION_DOWN, demo.effectIds[card], 0);
			touch(demo, MotionEvent.ACTION_UP, demo.effectIds[card], 0);
			assertTrue(popup.isDrawEnabled());
			assertTrue(popup.getTextLine(0), !popup.getTextLine(0).isEmpty() && prefs.getString("e" + KEYS[card] + "name", "").startsWith(popup.getTextLine(0)));
		}

		// Dragging up from a card scrolls the list by the drag; dragging down past the top puts it back at y = 50.
		int[] y = new int[KEYS.length];
		for (int i = 0; i < y.length; i++) {
			y[i] = view.sprites[demo.effectIds[i]].getY();
		}
		touch(demo, MotionEvent.ACTION_DOWN, demo.effectIds[2], 0);
		touch(demo, MotionEvent.ACTION_MOVE, demo.effectIds[2], -12);
		for (int i = 0; i < y.length; i++) {
			assertEquals(y[i] - 12, view.sprites[demo.effectIds[i]].getY());
		}
		touch(demo, MotionEvent.ACTION_MOVE, demo.effectIds[2], 40);
		touch(demo, MotionEvent.ACTION_UP, demo.effectIds[2], 0);
		assertEquals(50, view.sprites[demo.effectIds[0]].getY());
		assertEquals(y[1], view.sprites[demo.effectIds[1]].getY());
	}
}
