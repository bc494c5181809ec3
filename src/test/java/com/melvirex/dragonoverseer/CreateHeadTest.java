package com.melvirex.dragonoverseer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HostSurface.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class CreateHeadTest {

	@Test
	public void probe() throws Exception {
		TestServer.start();
		AppStart.launch(3000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateHead.class);
		CreateHead a = Robolectric.buildActivity(CreateHead.class, intent).setup().windowFocusChanged(true).get();
		TestServer.waitFor(() -> false, 1000);
		System.out.println("PROBE size " + a.dragonView.getWidth() + "x" + a.dragonView.getHeight()+" vw="+a.dragonView.sprites[0].viewWidth+" bmp="+a.dragonView.sprites[0].bitmap.getWidth()+"x"+a.dragonView.sprites[0].bitmap.getHeight());
		System.out.println("PROBE sprites " + a.dragonView.sprites[0] + " " + a.dragonView.sprites[1] + " ready=" + CreateHead.viewsReady);
	}
}
