package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class HomeScratchTest {
	static void dump(HomeDefault h, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(StartScreen.screenWidth, StartScreen.screenHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawRGB(40, 60, 80);
		h.fullView.onDraw(c);
		try (FileOutputStream o = new FileOutputStream("/tmp/jobhome-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		for (int i = 0; i < h.fullView.sprites.length; i++) {
			Sprite s = h.fullView.sprites[i];
			if (s != null) System.out.println("PROBE " + name + " sprite " + i + " at " + s.getX() + "," + s.getY() + " size " + s.getWidth2() + "x" + s.getHeight2() + " draw=" + s.isDrawEnabled() + " done=" + s.isDone());
		}
	}
	@Test
	public void probe() throws Exception {
		HomeDefault h = HomeDefaultTest.home(HomeDefaultTest.homeIntent()).get();
		TestServer.waitFor(() -> false, 3000);
		dump(h, "loaded");
	}
}
