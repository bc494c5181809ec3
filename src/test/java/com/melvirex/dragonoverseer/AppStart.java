package com.melvirex.dragonoverseer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host here: the stand-in game server, then the manifest's launcher activity
 * through the launcher intent; prints what the screen shows once it has settled (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The host's media: Robolectric's MediaPlayer plays any sound as one second of silence. */
	static void prepareHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Launches the launcher activity (focused, as the screens do their setup then), lets it run for settleMs. */
	static Activity launch(long settleMs) throws Exception {
		prepareHost();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		launcher.setClassName(context, name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().windowFocusChanged(true).get();
		TestServer.waitFor(() -> false, settleMs);
		return activity;
	}

	/** The ids and texts of the visible views under view. */
	static String shown(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view.getId() != View.NO_ID) {
			out.append(view.getResources().getResourceEntryName(view.getId()));
			if (view instanceof TextView) {
				out.append(" \"").append(((TextView) view).getText()).append('"');
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	@Test
	public void start() throws Exception {
		TestServer.start();
		Activity activity = launch(5000);
		System.out.println("Shown:\n" + shown(activity.getWindow().getDecorView()));
		Intent next = shadowOf(activity).peekNextStartedActivity();
		System.out.println("In front: " + (next != null ? next.getComponent().getClassName() : activity.getClass().getName()));
	}
}
