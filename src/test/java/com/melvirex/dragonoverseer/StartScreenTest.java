/*
 * Launches the start screen against the game server. With the server running and no account, both
 * the create and login buttons show; with the server stopped, the poor-connection view shows, each
 * within 15 seconds.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Test
	public void launcherShowsCreateAndLoginWithNoAccount() throws Exception {
		TestServer.start();
		Activity activity = AppStart.launch(0);
		assertTrue(TestServer.waitFor(() -> activity.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.startscreen_button_login).getVisibility());
	}

	@Test
	public void launcherShowsPoorConnectionWithNoServer() throws Exception {
		// Stopping the server first makes the start screen's request fail.
		TestServer.stop();
		Activity activity = AppStart.launch(0);
		assertTrue(TestServer.waitFor(() -> activity.findViewById(R.id.poorconnection).getVisibility() == View.VISIBLE, 15000));
	}
}
