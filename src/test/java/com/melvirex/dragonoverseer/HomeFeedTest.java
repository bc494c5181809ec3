/*
 * Feeds one inventory item through the real screens. HomeDefaultTest's helpers open HomeDefault,
 * and its Feed button must start HomeFeed, which the test builds from the captured intent. The
 * test waits for the inventory list to fill from TestServer, selects the first row and presses
 * Feed. It then checks the reply text, that the list lost one row, and the hunger shown.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class HomeFeedTest {

	@Test
	public void feedingAnItemFromTheInventorySendsItAndShowsTheResult() throws Exception {
		HomeDefault home = HomeDefaultTest.home(HomeDefaultTest.homeIntent()).get();
		HomeDefaultTest.tap(home.findViewById(R.id.buttonfeed));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeFeed.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the activity is built here by hand, with
		// window focus given as a device would give it.
		HomeFeed feed = Robolectric.buildActivity(HomeFeed.class, intent).setup().windowFocusChanged(true).get();
		LinearLayout list = feed.findViewById(R.id.feed_inventory);
		assertTrue(TestServer.waitFor(() -> list.getChildCount() == 3, 10000)); // the stand-in's starting inventory

		list.getChildAt(0).performClick();
		HomeDefaultTest.tap(feed.findViewById(R.id.buttonfeed));
		TextView info = feed.findViewById(R.id.feed_iteminfo);
		assertTrue(TestServer.waitFor(() -> info.getText().toString().contains("Your dragon ate it."), 10000));
		assertEquals(2, list.getChildCount());
		// the stand-in's starting hunger 50, lowered by 15 for the meal
		assertEquals("35.0%", ((TextView) feed.findViewById(R.id.feed_hunger)).getText().toString());
	}
}
