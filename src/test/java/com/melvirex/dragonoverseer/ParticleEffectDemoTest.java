package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HostSurface.class)
public class ParticleEffectDemoTest {

	@Test
	public void probe() throws Exception {
		TestServer.start();
		AppStart.launch(3000);
		RuntimeEnvironment.getApplication().getSharedPreferences("StoredInfo", 0).edit()
				.putString("activeeffects", "{\"101\":[1,5,2,0],\"102\":[2,3,4,0]}").putString("e101name", "Swift").putString("e102name", "Strong").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParticleEffectDemo.class);
		ParticleEffectDemo a = Robolectric.buildActivity(ParticleEffectDemo.class, intent).setup().windowFocusChanged(true).get();
		TestServer.waitFor(() -> false, 1500);
		FullCustomView v = a.customView;
		System.out.println("PROBE active=" + v.hudElements[0].isActive() + " thread=" + v.threadRunning + " finish=" + v.finishFlag + " loop=" + v.loopRunning + " valid=" + v.surfaceHolder.getSurface().isValid() + " pend=" + v.pendingMs);
		for (int i = 0; i < 2; i++) System.out.println("PROBE card " + i + " " + v.sprites[a.effectIds[i]].getX() + "," + v.sprites[a.effectIds[i]].getY() + " " + v.sprites[a.effectIds[i]].getWidth2() + "x" + v.sprites[a.effectIds[i]].getHeight2() + " draw=" + v.sprites[a.effectIds[i]].isDrawEnabled());
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888); v.hudElements[0].draw(new android.graphics.Canvas(b)); int n=0; for (int x=0;x<400;x++) for(int y=0;y<400;y++) if ((b.getPixel(x,y)>>>24)!=0) n++; System.out.println("PROBE pixels "+n);
		java.lang.reflect.Field f = ParticleEmitter.class.getDeclaredField("particles"); f.setAccessible(true); Particle[] ps=(Particle[])f.get(v.hudElements[0]); int act=0; for (Particle q: ps) if (q.active) {act++; System.out.println("PROBE p "+q.position.x+","+q.position.y+" sc="+q.scale+" el="+q.elapsed+" life="+q.lifespan);} System.out.println("PROBE active particles "+act+" of "+ps.length);
		android.graphics.Canvas cc = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888)); v.hudElements[0].draw(cc); System.out.println("PROBE desc "+org.robolectric.Shadows.shadowOf(cc).getDescription());
		System.out.println("PROBE screen " + StartScreen.screenWidth + "x" + StartScreen.screenHeight + " count=" + a.activeEffectCount);
	}
}
