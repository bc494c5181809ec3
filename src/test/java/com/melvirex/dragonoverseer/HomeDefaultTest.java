/*
 * Drives HomeDefault, the hub screen, from a freshly created account. homeIntent resets statics,
 * restarts TestServer, launches StartScreen, answers its create-dragon request with
 * "dragon_created" and returns the intent StartScreen then opens HomeDefault with. home builds the
 * activity from that intent and waits until its first server poll is answered. The tests then tap
 * menu buttons, popup regions and the chat input. They check started intents, sprite text,
 * notifications and the replies the hub receives. Taps are built at raw screen points and shifted
 * into the target view's own coordinates.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class HomeDefaultTest {

	/** A short tap at screen point (x, y), delivered to v in its own coordinates as Android does. */
	static void tap(View v, float x, float y) {
		// The view's on-screen origin is subtracted below, so a view at (100, 50) receives a tap
		// at (130, 70) as the local point (30, 20).
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Down and up share one timestamp, so the tap has no duration and cannot count as a long
		// press.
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
		// The view's centre in screen coordinates, from its origin plus half its size.
		tap(v, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A tap on the scene at a fraction of a sprite's frame-1 size (the popup's regions). */
	static void tapPopup(HomeDefault home, float fx, float fy) {
		Sprite popup = home.fullView.sprites[home.spriteIds[0]];
		// Popup regions are given as fractions of the sprite's frame-1 scaled size and added to
		// its position, so the same fractions hit the same button at any screen size.
		tap(home.findViewById(R.id.dynamicheadframe), popup.getX() + popup.getScaledWidth(1, 1) * fx, popup.getY() + popup.getScaledHeight(1, 1) * fy);
	}

	/** The text a sprite holds, its wrapped lines joined. */
	static String text(Sprite s) {
		StringBuilder b = new StringBuilder();
		// Each row holds the wrapped lines of one text entry; lines that are only an em space are
		// dropped and each row ends with a newline.
		for (String[] row : s.textLines) {
			for (String line : row) {
				if (!"\u2003".equals(line)) b.append(line);
			}
			b.append('\n');
		}
		return b.toString();
	}

	static Sprite gui(HomeDefault home, int k) {
		// k indexes guiElementIds; in these tests 19 is the help scroll and 26 the chat log.
		return home.fullView.sprites[home.guiElementIds[k]];
	}

	/** A new account on a fresh stand-in (StartScreen registers it when CreateRace hands back "dragon_created"), then the intent it opens HomeDefault with. */
	static Intent homeIntent() throws Exception {
		// Both counters are static and would carry over from a previous test otherwise.
		StartScreen.lastRequestNumber = StartScreen.lastGameLogId = 0; // as in a new process (Robolectric keeps statics between tests)
		// Stopping first means the server holds no account or queued data from an earlier test.
		TestServer.stop();
		TestServer.start();
		Activity start = AppStart.launch(0);
		assertTrue(TestServer.waitFor(() -> start.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		// The create button starts an activity for a result; instead of running it, the test hands
		// back the result it would return.
		tap(start.findViewById(R.id.startscreen_button_createdragon));
		ShadowActivity.IntentForResult create = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(create.intent, Activity.RESULT_OK, new Intent().putExtra("result", "dragon_created"));
		// Focus coming back is what makes StartScreen continue and register the account, so the
		// wait below needs it.
		start.onWindowFocusChanged(true);
		assertTrue(TestServer.waitFor(() -> shadowOf(start).peekNextStartedActivityForResult() != null, 20000));
		ShadowActivity.IntentForResult home = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(HomeDefault.class.getName(), home.intent.getComponent().getClassName());
		assertEquals("DragonCreation", home.intent.getStringExtra("parent"));
		// HomeDefault is expected to be opened for a result with request code 2 and parent
		// "DragonCreation".
		assertEquals(2, home.requestCode);
		// Cleared so StartScreen's record of started activities holds nothing from this set-up.
		shadowOf(start).clearNextStartedActivities();
		return home.intent;
	}

	/** HomeDefault built from the intent, with focus, once it has set up its scene and polled the server once. */
	static ActivityController<HomeDefault> home(Intent intent) throws Exception {
		// Without the reset, the wait below could pass at once on the flag left by an earlier
		// test.
		HomeDefault.activityLoaded = false; // as in a new process (Robolectric keeps statics between tests)
		ActivityController<HomeDefault> c = Robolectric.buildActivity(HomeDefault.class, intent).setup().windowFocusChanged(true);
		// String.valueOf turns a null pvpLog into "null", so the wait keeps polling instead of
		// throwing until the arena status reply has arrived.
		assertTrue(TestServer.waitFor(() -> HomeDefault.activityLoaded && String.valueOf(c.get().pvpClient.pvpLog).contains("_PVPARENASTATUS"), 15000));
		return c;
	}

	@Test
	public void menuButtonsOpenTheirScreensAndHomePollsAgainOnReturn() throws Exception {
		ActivityController<HomeDefault> c = home(homeIntent());
		HomeDefault home = c.get();
		// buttons and screens are matched by index, so both arrays must keep the same order.
		int[] buttons = {R.id.buttondragon, R.id.buttonhalloffame, R.id.buttonfeed, R.id.buttonpvp, R.id.buttontrain, R.id.buttonexplore, R.id.buttonsettings};
		Class<?>[] screens = {HomeDragon.class, HomeHallofFame.class, HomeFeed.class, HomePvP.class, HomeTrain.class, Explore.class, RequestForm.class};
		for (int i = 0; i < buttons.length; i++) {
			tap(home.findViewById(buttons[i]));
			Intent next = shadowOf(home).getNextStartedActivity();
			// A missing start becomes a null class name, so the assertion fails with a message
			// rather than a null pointer.
			assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
			if (screens[i] == RequestForm.class) assertEquals("MENU", next.getStringExtra("mode"));
			// getNextStartedActivity consumes the intent, and pause then resume acts as coming
			// back, so each pass sees only its own button's start.
			c.pause().resume(); // back from that screen
		}
		// home resumes and polls the server again
		home.pvpClient.pvpLog = "away";
		// pvpLog was overwritten with a marker just before, so this wait only passes after a poll
		// made on resume.
		assertTrue(TestServer.waitFor(() -> String.valueOf(home.pvpClient.pvpLog).contains("_PVPARENASTATUS"), 30000));
	}

	@Test
	public void infoModeShowsEachButtonsHelpAndManualOpensTheOnlineManual() throws Exception {
		HomeDefault home = home(homeIntent()).get();
		Sprite scroll = gui(home, 19);
		tap(home.findViewById(R.id.buttoninfo));
		assertTrue(scroll.isDrawEnabled());
		// Entering info mode opens the scroll with the first entry of homedefault_help.
		assertTrue(text(scroll).contains(StartScreen.stringArrayCache.get("homedefault_help")[0]));
		int[] buttons = {R.id.buttondragon, R.id.buttonhalloffame, R.id.buttonfeed, R.id.buttonpvp, R.id.buttontrain, R.id.buttonexplore, R.id.buttonsettings, R.id.buttonintro};
		String[] keys = {"dragon_info", "halloffame_info", "feed_info", "pvp_info", "train_info", "explore_info", "settings_info", "introduction"};
		// In info mode each button swaps in its own help text from stringArrayCache instead of
		// opening its screen.
		for (int i = 0; i < buttons.length; i++) {
			tap(home.findViewById(buttons[i]));
			assertTrue(keys[i], text(scroll).contains(StartScreen.stringArrayCache.get(keys[i])[0]));
		}
		// None of the taps in info mode started an activity.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		tap(home.findViewById(R.id.buttonmanual));
		Intent manual = shadowOf(home).getNextStartedActivity();
		assertEquals(OnlineManualActivity.class.getName(), manual.getComponent().getClassName());
		assertEquals("https://manual.example/game/#overview", manual.getStringExtra("mode"));
		tap(home.findViewById(R.id.buttoninfo));
		// A second tap on the info button leaves info mode and hides the scroll.
		assertFalse(scroll.isDrawEnabled());
	}

	@Test
	public void typedChatMessageIsSentAndShownInTheLog() throws Exception {
		HomeDefault home = home(homeIntent()).get();
		Sprite log = gui(home, 26);
		TestServer.server.say("Rival", "Anyone here?"); // the hub polls the game log
		// Newlines are removed because wrapping can split the message across rows.
		assertTrue(TestServer.waitFor(() -> text(log).replace("\n", "").contains("Rival: Anyone here?"), 10000));
		// Sending with nothing typed must post nothing; the count at the end proves it.
		home.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND); // nothing typed: nothing is posted
		home.chatInput.setText("Hello from the hub");
		home.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A sent message clears the input.
		assertEquals("", home.chatInput.getText().toString());
		assertTrue(TestServer.waitFor(() -> text(log).replace("\n", "").contains("Volroth: Hello from the hub"), 10000));
		// split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact number
		// of own messages: one.
		assertEquals(1, text(log).split("Volroth:", -1).length - 1);
	}

	@Test
	public void storedBattleOpensTheBattleAndAnUnregisteredLevel4DragonOpensRegistration() throws Exception {
		Intent intent = homeIntent();
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// A non-zero battleid in StoredInfo makes HomeDefault start Battle in LOADBATTLE mode
		// during set-up, before any server poll.
		app.getSharedPreferences("StoredInfo", 0).edit().putInt("battleid", 7).commit();
		HomeDefault.activityLoaded = false;
		HomeDefault home = Robolectric.buildActivity(HomeDefault.class, intent).setup().windowFocusChanged(true).get();
		ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Battle.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("LOADBATTLE", next.intent.getStringExtra("mode"));

		app.getSharedPreferences("StoredInfo", 0).edit().putInt("battleid", 0).putInt("level", 4).putString("name", "Dragon1001").commit();
		// The flag is reset again so the second build sets itself up from scratch.
		HomeDefault.activityLoaded = false;
		home = Robolectric.buildActivity(HomeDefault.class, intent).setup().windowFocusChanged(true).get();
		next = shadowOf(home).getNextStartedActivityForResult();
		// With no stored battle, level 4 and this stored name, set-up opens RequestForm in
		// REGISTER mode instead.
		assertEquals(RequestForm.class.getName(), next.intent.getComponent().getClassName());
		assertEquals("REGISTER", next.intent.getStringExtra("mode"));
	}

	@Test
	public void challengePopupCountsDownAndAcceptingWithinTheBetLimitOpensTheBattle() throws Exception {
		HomeDefault home = home(homeIntent()).get();
		TestServer.server.queueChallenge("Volroth", "Rival", "Level 1", "friendly", 25000);
		Sprite popup = home.fullView.sprites[home.spriteIds[0]];
		Sprite timer = home.fullView.sprites[home.spriteIds[2]];
		// The popup has slid in once its y is 0 or more, and the countdown shows one or two digits
		// from 0 to 19.
		assertTrue(TestServer.waitFor(() -> popup.getY() >= 0 && text(timer).trim().matches("1?[0-9]"), 15000));
		assertTrue(text(popup).contains("Rival challenges you to a duel!"));
		// a bet of 0 needs a fighting-spirit charge (none here): Accept is refused
		tapPopup(home, 0.05f, 0.1f);
		tapPopup(home, 0.2f, 0.85f);
		assertEquals(0, home.pvpClient.pvpResponse);
		assertTrue(text(popup).contains("0 BP requires fighting spirit."));
		// the bet: up to the Gambler limit (0 + 3), one step past it is refused
		for (int i = 0; i < 4; i++) {
			tapPopup(home, 0.36f, 0.1f);
		}
		assertEquals(3, home.pvpClient.pvpResponse);
		assertTrue(text(popup).contains("This is your dragons current limit."));
		tapPopup(home, 0.2f, 0.85f);
		// Accepting within the limit makes the server start the battle, which the hub opens in
		// LOADBATTLE mode.
		assertTrue(TestServer.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 15000));
		ShadowActivity.IntentForResult battle = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Battle.class.getName(), battle.intent.getComponent().getClassName());
		assertEquals("LOADBATTLE", battle.intent.getStringExtra("mode"));
	}

	@Test
	public void anUnansweredChallengeSlidesAwayWhenItsTimeRunsOutAndTheNextOneShows() throws Exception {
		HomeDefault home = home(homeIntent()).get();
		TestServer.server.queueChallenge("Volroth", "Rival", "Level 1", "friendly", 5000);
		Sprite popup = home.fullView.sprites[home.spriteIds[0]];
		assertTrue(TestServer.waitFor(() -> popup.getY() >= 0, 15000));
		// With a 5000 ms challenge left unanswered, the popup slides back above the screen (y
		// below 0).
		assertTrue(TestServer.waitFor(() -> popup.getY() < 0, 20000));
		TestServer.server.queueChallenge("Volroth", "Other", "Level 1", "friendly", 25000);
		// The second challenge only shows once the first has gone, and its text names the new
		// challenger.
		assertTrue(TestServer.waitFor(() -> popup.getY() >= 0 && text(popup).contains("Other"), 15000));
	}

	@Test
	public void challengeAndPointsNotificationsFollowTheSettingsAndOpenTheGame() throws Exception {
		HomeDefault home = home(homeIntent()).get();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		TestServer.server.queueChallenge("Volroth", "Rival", "3", "arena", 25000);
		// An arena challenge raises exactly one notification, on the "challenges" channel.
		assertTrue(TestServer.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 15000));
		Notification challenged = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("challenges", challenged.getChannelId());
		// Tapping the notification opens StartScreen with ACTION_MAIN, as a launcher start would.
		Intent open = shadowOf(challenged.contentIntent).getSavedIntent();
		assertEquals(StartScreen.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());

		// Decline: the server takes it, and the popup goes
		Sprite popup = home.fullView.sprites[home.spriteIds[0]];
		assertTrue(TestServer.waitFor(() -> popup.getY() >= 0, 5000));
		// (0.8, 0.85) is the popup's Decline region.
		tapPopup(home, 0.8f, 0.85f);
		// The server's "declined" answer and the popup's exit must both be seen.
		assertTrue(TestServer.waitFor(() -> "declined".equals(home.pvpClient.concedeResult) && popup.getY() < 0, 10000));

		// New points: no notification while notificationpoints is off (its default), one when it is on
		nm.cancelAll();
		TestServer.server.replenish("Volroth");
		// Waiting for the _REPLENISHED reply ensures the hub has handled it before checking that
		// nothing was posted.
		assertTrue(TestServer.waitFor(() -> String.valueOf(home.pvpClient.pvpLog).contains("_REPLENISHED"), 10000));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// With notificationpoints on, the next replenish raises one notification on the "points"
		// channel.
		home.getSharedPreferences("StoredInfo", 0).edit().putBoolean("notificationpoints", true).commit();
		TestServer.server.replenish("Volroth");
		assertTrue(TestServer.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals("points", all.get(0).getChannelId());
	}
}
