/*
 * Checks that resources resolve under the package the screens look them up in: drawables found by
 * name, the bundled font asset, and the launcher activity resolved from a MAIN and LAUNCHER
 * intent.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

	@Test
	public void resourcePackageLoadsAsTheScreensUseIt() {
		Context context = RuntimeEnvironment.getApplication();
		String pkg = context.getPackageName();
		assertEquals("com.melvirex.dragonoverseer.free", pkg);
		// getIdentifier returns 0 when no resource has that name.
		assertNotEquals(0, context.getResources().getIdentifier("dragonrace1", "drawable", pkg));
		assertNotNull(context.getResources().getDrawable(context.getResources().getIdentifier("skinpattern1", "drawable", pkg)));
		assertNotNull(Typeface.createFromAsset(context.getAssets(), "font/crimson_bold.ttf"));

		// setPackage limits resolution to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		assertEquals("com.melvirex.dragonoverseer.StartScreen", info.activityInfo.name);
	}
}
