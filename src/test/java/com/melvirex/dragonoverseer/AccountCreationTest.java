/*
 * Drives the app's account flows through Robolectric against a GameServer from TestServer:
 * resuming a stored account, login, the alpha code, the update prompt, and dragon creation through
 * CreateRace, CreateSkin and CreateStats. Static helpers send real touch events and pause through
 * TestServer.waitFor, while next and back hand intents and results between activity controllers in
 * the order Android's lifecycle uses, so each screen's setup runs as on a device. Assertions read
 * the visible views, the app's stored entries, and the requests or dragon data the server
 * recorded.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import gameserver.GameServer;

/** Account resume, login, alpha code, update link and dragon creation, from StartScreen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationTest {

	/**
	 * Tags that the last _sharedprefsDL request must all contain when a stored account is resumed
	 * at launch.
	 */
	private static final String[] DOWNLOAD = {"_exp:", "_inventoryslots:", "_pagenames:", "_itemnotes:", "_level:",
			"_maturity:", "_battleid:", "_mood:", "_name:", "_points:", "_stats:", "_scores:", "_appearance:", "_race:",
			"_payables:", "_activeeffects:", "_gamemanual:", "_nationality:"};

	/** The launcher activity through the launcher intent, focused as Android gives it. */
	static ActivityController<StartScreen> launch() {
		// The media provider is set before setup() runs the activity's lifecycle.
		AppStart.prepareHost();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Guards that the manifest still sends the launcher intent to StartScreen, the type this
		// method returns.
		assertEquals(StartScreen.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(StartScreen.class, launcher).setup().windowFocusChanged(true);
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// Only x varies between callers, which lets a swipe move along one row; y and the meta
		// state stay 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 0, 0);
		// dispatchTouchEvent goes through the view's own touch handling, so listeners and click
		// detection both see the event.
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v) throws InterruptedException {
		touch(v, MotionEvent.ACTION_DOWN, 0);
		touch(v, MotionEvent.ACTION_UP, 0);
		// A condition that never holds makes waitFor a fixed 60 ms pause, so the screen's reaction
		// to the tap can arrive before the caller checks it.
		TestServer.waitFor(() -> false, 60);
	}

	static void tap(Activity a, int id) throws InterruptedException {
		tap(a.findViewById(id));
	}

	static boolean shown(Activity a, int id) {
		// A view missing from the layout counts as not shown instead of throwing.
		return a.findViewById(id) != null && a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen from started for a result, started as Android does: from pauses and stops, the new one is focused. */
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		// This call consumes the recorded intent, so it can be taken only once per started screen.
		ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
		assertNotNull(cls.getSimpleName() + " not started", started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// The old screen is paused and stopped before the new one is built, the order Android uses
		// when one screen covers another.
		from.pause().stop();
		return Robolectric.buildActivity(cls, started.intent).setup().windowFocusChanged(true);
	}

	/** child has finished: its result goes to parent, which restarts and, unless it finishes too, is focused again. */
	static void back(ActivityController<?> child, ActivityController<?> parent) {
		// The child must already have called finish; back does not finish it.
		assertTrue(child.get().isFinishing());
		ShadowActivity result = shadowOf(child.get());
		parent.restart();
		// The result is delivered after restart and before resume, the point at which Android
		// calls onActivityResult.
		shadowOf(parent.get()).receiveResult(child.getIntent(), result.getResultCode(), result.getResultIntent());
		child.pause().stop().destroy();
		if (!parent.get().isFinishing()) {
			parent.resume().windowFocusChanged(true);
		}
	}

	static boolean opened(Activity a, Class<?> cls) {
		// peek leaves the intent recorded, so opened can be polled repeatedly inside waitFor.
		ShadowActivity.IntentForResult next = shadowOf(a).peekNextStartedActivityForResult();
		return next != null && next.intent.getComponent().getClassName().equals(cls.getName());
	}

	static void login(StartScreen a, String user, String password) throws InterruptedException {
		tap(a, R.id.startscreen_button_login);
		// The login button has to reveal the credential fields before any text is typed into them.
		assertTrue(shown(a, R.id.insertedusername));
		((TextView) a.findViewById(R.id.insertedusername)).setText(user);
		((TextView) a.findViewById(R.id.insertedpassword)).setText(password);
		tap(a, R.id.startscreen_button_executelogin);
	}

	@Test
	public void launchWithStoredAccountDownloadsEveryFieldAndOpensHome() throws Exception {
		GameServer server = TestServer.start();
		server.addAccount("resumer", "resumer@example.org", "pw1234");
		ActivityController<StartScreen> first = launch();
		assertTrue(TestServer.waitFor(() -> shown(first.get(), R.id.startscreen_button_login), 15000));
		login(first.get(), "resumer", "pw1234");
		assertTrue(TestServer.waitFor(() -> opened(first.get(), HomeDefault.class), 15000));
		shadowOf(first.get()).getNextStartedActivityForResult();
		// The stored account survives destroying the activity, so the second launch must reach
		// HomeDefault from storage alone, with no login.
		first.pause().stop().destroy(); // the app is closed

		// Clearing the list leaves only the second launch's requests for the download search
		// below.
		server.requests.clear();
		StartScreen again = launch().get();
		assertTrue(TestServer.waitFor(() -> opened(again, HomeDefault.class), 15000));
		assertEquals("DragonCreation", shadowOf(again).peekNextStartedActivityForResult().intent.getStringExtra("parent"));
		String download = null;
		// The loop keeps the last request carrying the download tag.
		for (String r : server.requests) {
			if (r.contains("_sharedprefsDL:")) download = r;
		}
		assertNotNull(download);
		for (String tag : DOWNLOAD) {
			assertTrue(tag + " missing in " + download, download.contains(tag));
		}
	}

	@Test
	public void loginRefusesWrongOrEmptyCredentialsThenStoresTheAccount() throws Exception {
		TestServer.start().addAccount("rider", "rider@example.org", "secret1");
		StartScreen a = launch().get();
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.startscreen_button_login), 15000));
		// An empty password and then a wrong one are each refused, and the fields stay so the user
		// can try again.
		login(a, "rider", "");
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.wrongcredentials), 15000));
		assertTrue(shown(a, R.id.insertedpassword) && shown(a, R.id.startscreen_button_executelogin));
		((TextView) a.findViewById(R.id.insertedpassword)).setText("wrong1");
		tap(a, R.id.startscreen_button_executelogin);
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.wrongcredentials), 15000));
		assertFalse(opened(a, HomeDefault.class));

		((TextView) a.findViewById(R.id.insertedpassword)).setText("secret1");
		tap(a, R.id.startscreen_button_executelogin);
		assertTrue(TestServer.waitFor(() -> opened(a, HomeDefault.class), 15000));
		assertEquals("true", new UserDataStore().loadEntry(a, "successfullycreated"));
		// The entry named email holds what was typed as the user name.
		assertEquals("rider", new UserDataStore().loadEntry(a, "email"));
	}

	@Test
	public void alphaCodeIsSentAndRefusedAndTheFieldsStay() throws Exception {
		GameServer server = TestServer.start();
		StartScreen a = launch().get();
		// The flag is set before the alpha code button shows, so the screen offers the code field.
		a.betaRequired = true; // an alpha build
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.startscreen_button_betacode), 15000));
		((TextView) a.findViewById(R.id.insertedbetacode)).setText("ABCDEF");
		tap(a, R.id.startscreen_button_betacode);
		assertTrue(TestServer.waitFor(() -> {
			// Reading is synchronized on the list, as server threads add requests while the stream
			// runs.
			synchronized (server.requests) {
				return server.requests.stream().anyMatch(r -> r.contains("_alphaaccess__alphacode:ABCDEF:"));
			}
		}, 10000));
		// A 1.5 s pause lets the server's refusal arrive before the screen's state is checked.
		TestServer.waitFor(() -> false, 1500);
		assertTrue(a.betaRequired);
		assertTrue(shown(a, R.id.insertedbetacode) && shown(a, R.id.startscreen_button_betacode));
		tap(a, R.id.startscreen_button_createdragon);
		// Without alpha access, create dragon must not open CreateRace.
		assertFalse(opened(a, CreateRace.class));
	}

	@Test
	public void oldClientShowsUpdateWhichOpensTheStorePage() throws Exception {
		GameServer server = TestServer.start();
		// One above the minimum the app passes makes this client too old; finally restores 43 even
		// when an assertion fails, so later tests starting the same server are not held at the
		// update screen.
		server.minClientVersion = 44;
		try {
			StartScreen a = launch().get();
			assertTrue(TestServer.waitFor(() -> shown(a, R.id.startscreen_button_updategame), 15000));
			assertFalse(shown(a, R.id.startscreen_button_createdragon));
			tap(a, R.id.startscreen_button_updategame);
			// The store page opens with a plain startActivity, not for a result.
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("com.android.vending", store.getPackage());
			assertTrue(store.getDataString().endsWith("id=com.melvirex.dragonoverseer.free"));
		} finally {
			server.minClientVersion = 43;
		}
	}

	@Test
	public void createdDragonIsRegisteredWithItsRaceLookAndStats() throws Exception {
		GameServer server = TestServer.start();
		ActivityController<StartScreen> start = launch();
		StartScreen a = start.get();
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.startscreen_button_createdragon), 15000));
		tap(a, R.id.startscreen_button_createdragon);

		ActivityController<CreateRace> race = next(start, CreateRace.class);
		View type3 = race.get().findViewById(R.id.type3);
		// Starting at x 500 and moving left by 70 % of the view's width is a swipe; with a width
		// of 200 px the finger ends at 360. It turns the race shown to the one named Light.
		touch(type3, MotionEvent.ACTION_DOWN, 500);
		touch(type3, MotionEvent.ACTION_MOVE, 500 - type3.getWidth() * 0.7f);
		touch(type3, MotionEvent.ACTION_UP, 500 - type3.getWidth() * 0.7f);
		assertEquals("Light", text(race.get(), R.id.racename));
		tap(race.get(), R.id.button_confirm);

		ActivityController<CreateSkin> skin = next(race, CreateSkin.class);
		tap(skin.get(), R.id.skin3);
		tap(skin.get(), R.id.patterncolor2);
		tap(skin.get(), R.id.patterntype3);
		tap(skin.get(), R.id.button_confirm);

		ActivityController<CreateStats> stats = next(skin, CreateStats.class);
		// A fixed pause, as the add buttons react only once the groups are open.
		TestServer.waitFor(() -> false, 3500); // the stat groups open one after another first
		tap(stats.get(), R.id.button_physique_add);
		tap(stats.get(), R.id.button_agility_add);
		// Two raises leave 1.75 in the pool.
		assertEquals("1.75", text(stats.get(), R.id.poolvalue));
		tap(stats.get(), R.id.button_confirm);

		// Results return innermost first, each parent restarting before it is resumed.
		back(stats, skin);
		back(skin, race);
		back(race, start);
		assertTrue(TestServer.waitFor(() -> opened(a, HomeDefault.class), 20000));

		// The dragon id the app stored is 0 when absent; dragon then finds nothing and the
		// assertion below fails.
		Object[] held = server.dragon(a.getSharedPreferences("StoredInfo", 0).getInt("dragonid", 0));
		assertNotNull(held);
		assertEquals(4, held[0]);
		assertArrayEquals(new int[][]{{2, -20, -10, -30, 35}, {0, 0, 0, -60, 120}, {0, 0, 0, 0, 0}}, (int[][]) held[1]);
		// 21 stats in all, those not raised staying at 1.
		float[] expected = new float[21];
		java.util.Arrays.fill(expected, 1); // every stat starts at 1
		expected[0] = 2.25f; // physique: +1 from its own step, +1/4 from agility's
		expected[1] = 2.5f; // vitality: +1, +1/2
		expected[2] = 3; // agility: +1, +1
		expected[3] = expected[4] = expected[5] = expected[6] = 2; // endurance, strength, speed, muscularity
		assertArrayEquals(expected, (float[]) held[2], 0.001f);
		assertEquals("true", new UserDataStore().loadEntry(a, "successfullycreated"));
	}

	@Test
	public void statPoolLimitsRaisingAndGivesBackOnLowering() throws Exception {
		TestServer.start();
		StartScreen a = launch().get();
		assertTrue(TestServer.waitFor(() -> shown(a, R.id.startscreen_button_createdragon), 15000));
		Intent fromSkin = new Intent(a, CreateStats.class).putExtra("parent", "CreateSkin").putExtra("result", "create_dragon");
		// CreateStats gets the extras CreateSkin would send, skipping race and skin.
		CreateStats s = Robolectric.buildActivity(CreateStats.class, fromSkin).setup().windowFocusChanged(true).get();
		// Each raise takes 1 from the pool: three mind raises take mind from 1 to 4 and empty it.
		for (int i = 0; i < 3; i++) tap(s, R.id.button_mind_add);
		assertEquals("0.0", text(s, R.id.poolvalue));
		// With the pool at 0, neither this raise nor the logic one changes anything.
		tap(s, R.id.button_mind_add);
		tap(s, R.id.button_logic_add);
		assertEquals("4.0", text(s, R.id.mindvalue)); // 1 to start with
		assertEquals("0.0", text(s, R.id.poolvalue));
		// Lowering mind gives its point back, 4.0 to 3.0 and pool 0.0 to 1.0.
		tap(s, R.id.button_mind_dec);
		assertEquals("3.0", text(s, R.id.mindvalue));
		assertEquals("1.0", text(s, R.id.poolvalue));
	}
}
