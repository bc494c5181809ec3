package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** CreateHead (started by nothing) opens from an explicit intent and its colour picking recolours the dragon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class, qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateHeadTest {

	/** The colour at the middle of the dragon as the view draws it. */
	private static int dragonColour(CustomView view) {
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.onDraw(new Canvas(frame));
		return frame.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** A tap (down, up) at a point of v given as fractions of its size, delivered from the window. */
	private static void tap(CreateHead screen, View v, float fx, float fy) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + fx * (v.getWidth() - 1), at[1] + fy * (v.getHeight() - 1), 0);
			screen.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void swatchesAndTheCustomPaletteRecolourTheDragon() throws Exception {
		AppStart.launch(0); // StartScreen sets the statics (package name, screen size) CreateHead reads; no server is needed
		ActivityController<CreateHead> controller = Robolectric.buildActivity(CreateHead.class, new Intent(RuntimeEnvironment.getApplication(), CreateHead.class))
				.setup().windowFocusChanged(true);
		CreateHead screen = controller.get();
		CustomView dragon = screen.dragonView;
		int plain = dragonColour(dragon);

		tap(screen, screen.findViewById(R.id.skin2), 0.5f, 0.5f);
		int skin2 = dragonColour(dragon);
		assertNotEquals(plain, skin2);

		// The seventh swatch slides the custom colour panel in; a colour taken from its palette recolours the dragon and closes it.
		View panel = screen.findViewById(R.id.skincustomcolor);
		float closed = panel.getX();
		tap(screen, screen.findViewById(R.id.skin7), 0.5f, 0.5f);
		assertTrue(TestServer.waitFor(() -> panel.getX() == 0 && !CreateHead.skinController.isViewBusy("skincustomcolor"), 5000));
		TestServer.waitFor(() -> false, 300); // a player's next tap: the animator's last frames are through
		tap(screen, screen.findViewById(R.id.customcolorpallete), 1f, 0f);
		int custom = dragonColour(dragon);
		assertNotEquals(skin2, custom);
		assertNotEquals(plain, custom);
		assertTrue(TestServer.waitFor(() -> panel.getX() == closed, 5000));

		// A pause ends the dragon's loop; a resume (and the focus that follows) runs it again.
		controller.pause();
		assertTrue(TestServer.waitFor(() -> !dragon.thread.isAlive(), 5000));
		controller.resume().windowFocusChanged(true);
		assertTrue(dragon.thread.isAlive());

		tap(screen, screen.findViewById(R.id.skin1), 0.5f, 0.5f);
		assertEquals(plain, dragonColour(dragon));
	}
}
