/*
 * Robolectric tests of RequestForm, the screen the home screen's Settings button opens, which also
 * registers accounts. Each test opens the form through HomePvPTest's helpers, taps its buttons and
 * reads the results back from its views, from SharedPreferences "StoredInfo", from the userData
 * store, from the sound pool and from the notification shadow. The registration tests go through
 * the game server that TestServer runs, and they wait on the form's busy flag between steps. The
 * manual test checks that OnlineManualActivity's WebView client lets a link on the manual's own
 * host through and holds back a link to another host.
 */
package com.melvirex.dragonoverseer;

import static com.melvirex.dragonoverseer.HomePvPTest.follow;
import static com.melvirex.dragonoverseer.HomePvPTest.home;
import static com.melvirex.dragonoverseer.HomePvPTest.started;
import static com.melvirex.dragonoverseer.HomePvPTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the manifest keeps every screen in landscape
public class RequestFormTest {

	/**
	 * Set by every menu() call to the HomeDefault the form was opened from, so it always refers to
	 * the latest home screen.
	 */
	static HomeDefault home;

	/** RequestForm as HomeDefault's Settings button opens it (mode MENU). */
	static RequestForm menu() throws Exception {
		home = home();
		tap(home.findViewById(R.id.buttonsettings));
		RequestForm form = follow(home, RequestForm.class);
		assertEquals("MENU", form.getIntent().getStringExtra("mode"));
		return form;
	}

	static String text(RequestForm form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	static int shown(RequestForm form, int id) {
		return form.findViewById(id).getVisibility();
	}

	/**
	 * Counts every notification posted so far through the shadow NotificationManager. The count is
	 * not reset within a test, so the 0 and then 1 below mean the challenge posted nothing and the
	 * points notice posted one.
	 */
	static int notifications(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
	}

	@Test
	public void settingsChangeTheSoundAndNotificationsAndAreKept() throws Exception {
		RequestForm form = menu();
		tap(form.findViewById(R.id.requestform_button_settings));
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_settings));
		// Mode 0 is the private mode. Each setting is checked in three places: the live sound
		// manager, these preferences and the userData file that UserDataStore reads.
		SharedPreferences prefs = form.getSharedPreferences("StoredInfo", 0);
		UserDataStore store = new UserDataStore();

		// One tap turns music from on to off, and all three places reflect the change at once.
		tap(form.findViewById(R.id.requestform_settings_button_music));
		assertFalse(StartScreen.soundManager.musicEnabled);
		assertFalse(prefs.getBoolean("music", true));
		assertEquals("false", store.loadEntry(form, "music"));
		tap(form.findViewById(R.id.button_musicvolume_add)); // stays at 100
		// Volume moves in steps of 10. The add above is capped at 100, so one decrease gives 90,
		// shown as "90%".
		tap(form.findViewById(R.id.button_musicvolume_dec));
		assertEquals("90%", text(form, R.id.musicvolumevalue));
		assertEquals(90, StartScreen.soundManager.musicVolume);
		// Effects volume follows the same steps, from 100 down to 90, and is written to userData
		// as the plain number.
		tap(form.findViewById(R.id.button_effectsvolume_dec));
		assertEquals(90, StartScreen.soundManager.effectsVolume);
		assertEquals("90", store.loadEntry(form, "effectsvolume"));

		// the effects follow the setting: the tap sound at 0.7 x 90 %, then nothing once effects are off
		shadowOf(form.soundPlayer.soundPool).clearPlayed();
		tap(form.findViewById(R.id.button_effectsvolume_add));
		assertEquals(0.63f, shadowOf(form.soundPlayer.soundPool).getResourcePlaybacks(R.raw.sfx_tap).get(0).leftVolume, 0.001f);
		tap(form.findViewById(R.id.requestform_settings_button_effects));
		assertFalse(StartScreen.soundManager.effectsEnabled);
		shadowOf(form.soundPlayer.soundPool).clearPlayed();
		tap(form.findViewById(R.id.button_effectsvolume_dec));
		assertTrue(shadowOf(form.soundPlayer.soundPool).getResourcePlaybacks(R.raw.sfx_tap).isEmpty());

		// Each tap flips its setting: challenge notices go from on to off and points notices from
		// off to on, as the stored "false" and "true" show.
		tap(form.findViewById(R.id.requestform_settings_button_whenchallenged));
		tap(form.findViewById(R.id.requestform_settings_button_notifypoints));
		assertEquals("false", store.loadEntry(form, "notificationchallenges"));
		assertEquals("true", store.loadEntry(form, "notificationpoints"));
		// With challenge notices off, this posts nothing even though the log is well formed. The
		// points notice sent right after it posts one.
		PvpNotifier.notifyChallenge(form, "_CHALLENGED:_USERNAME:Rival:_DIFFICULTY:Level 1:_TYPE:arena:_TIMER:20000:");
		assertEquals(0, notifications(form));
		PvpNotifier.notifyPoints(form, "timeout_REPLENISHED:2:");
		assertEquals(1, notifications(form));

		// kept: the next start reads them back from userData.txt into StoredInfo
		prefs.edit().clear().commit();
		// The preferences were just emptied, so the values read back here can only come from the
		// userData file. The read of "notificationpoints" defaults to false, so true proves the
		// value was restored.
		StoredInfoInitializer.initStoredInfo(form);
		assertFalse(prefs.getBoolean("music", true));
		assertFalse(prefs.getBoolean("effects", true));
		assertEquals(90, prefs.getInt("musicvolume", 0));
		assertTrue(prefs.getBoolean("notificationpoints", false));
	}

	@Test
	public void menuPagesLinksAndClose() throws Exception {
		RequestForm form = menu();
		tap(form.findViewById(R.id.requestform_button_credits));
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_credits));
		// Opening a page puts its name in the shared title view.
		assertEquals("Credits", text(form, R.id.requestform_title));
		// Back hides the page and brings back the menu buttons, the link button among them.
		tap(form.findViewById(R.id.requestform_button_back));
		assertEquals(View.GONE, shown(form, R.id.requestform_credits));
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_button_discord));

		// The link button fires an ACTION_VIEW intent whose data is the first entry of the
		// matching array that StartScreen cached in stringArrayCache.
		tap(form.findViewById(R.id.requestform_button_discord));
		Intent discord = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, discord.getAction());
		assertEquals(StartScreen.stringArrayCache.get("discord")[0], discord.getDataString());
		tap(form.findViewById(R.id.requestform_button_contribute));
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_contributescrollview));
		// The contribute page's final button opens the same address as the link button.
		tap(form.findViewById(R.id.requestform_button_contributefinal));
		assertEquals(discord.getDataString(), shadowOf(form).getNextStartedActivity().getDataString());
		tap(form.findViewById(R.id.requestform_button_back));

		// The info button starts OnlineManualActivity with the manual address, pointing at the
		// settings section, in its "mode" extra.
		tap(form.findViewById(R.id.buttoninfo));
		Intent manual = started(form, OnlineManualActivity.class);
		assertEquals("https://manual.example/modes/#settings", manual.getStringExtra("mode"));
		tap(form.findViewById(R.id.buttonclose));
		assertTrue(form.isFinishing());
	}

	/** Fills the register fields and presses Next. */
	static void next(RequestForm form, String user, String password, String mail) throws Exception {
		((TextView) form.findViewById(R.id.requestform_insertedusername)).setText(user);
		((TextView) form.findViewById(R.id.requestform_insertedpassword)).setText(password);
		((TextView) form.findViewById(R.id.requestform_insertedmail)).setText(mail);
		tap(form.findViewById(R.id.requestform_button_next));
		// Runs the main looper until the form is no longer busy with the request Next started, for
		// up to 15 s. The caller then checks the error text or the next field.
		TestServer.waitFor(() -> !form.busy, 15000);
	}

	static void confirm(RequestForm form, String passcode) throws Exception {
		((TextView) form.findViewById(R.id.requestform_insertedpasscode)).setText(passcode);
		tap(form.findViewById(R.id.requestform_button_confirm));
		// A right passcode ends with the form closing, so finishing also ends the wait, busy or
		// not.
		TestServer.waitFor(() -> !form.busy || form.isFinishing(), 15000);
	}

	@Test
	public void registerWithTheMailedPasscode() throws Exception {
		RequestForm form = menu();
		tap(form.findViewById(R.id.requestform_button_register));
		// The suffix is nanoTime modulo 1,000,000, that is 0 to 999999. Names therefore run from
		// "rider0" (6 characters) to "rider999999" (11), inside the 6 to 14 the error message
		// names, and they differ between runs so the server does not find them taken.
		String user = "rider" + System.nanoTime() % 1000000;
		next(form, user, "secret12", user + "@mail.example");
		// The passcode field shows once Next has succeeded.
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_insertedpasscode));
		((TextView) form.findViewById(R.id.requestform_insertedpasscode)).setText(TestServer.server.getLastPasscode());
		tap(form.findViewById(R.id.requestform_button_confirm));
		// the message shows in a turn of the UI thread of its own; the form closes in a later one
		for (long end = System.currentTimeMillis() + 15000; !text(form, R.id.requestform_error).equals("Registration Complete!") && System.currentTimeMillis() < end; ) {
			// A zero next-task time means nothing is queued on the main looper yet, so the loop
			// sleeps while the reply arrives. Otherwise it runs exactly one task, which lets the
			// test see the message before the task that closes the form runs.
			if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
				Thread.sleep(20);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		assertEquals("Registration Complete!", text(form, R.id.requestform_error));
		assertFalse(form.isFinishing());
		// The form finishes only after the message's turn. The account name is then in StoredInfo
		// and the email in userData.
		assertTrue(TestServer.waitFor(form::isFinishing, 15000));
		assertEquals(user, form.getSharedPreferences("StoredInfo", 0).getString("name", ""));
		assertEquals(user + "@mail.example", new UserDataStore().loadEntry(form, "email"));

		// the password went as its md5, which the stand-in checks at login: another device logs in with it
		for (File f : form.getFilesDir().listFiles()) f.delete();
		// With the files and StoredInfo emptied there is no account data left, so the launch below
		// starts fresh and has to log in with the name and the plain password.
		form.getSharedPreferences("StoredInfo", 0).edit().clear().commit();
		Activity start = AppStart.launch(0);
		View login = start.findViewById(R.id.startscreen_button_login);
		// The login button appears once the start screen is ready.
		assertTrue(TestServer.waitFor(() -> login.getVisibility() == View.VISIBLE, 15000));
		tap(login);
		((TextView) start.findViewById(R.id.insertedusername)).setText(user);
		((TextView) start.findViewById(R.id.insertedpassword)).setText("secret12");
		tap(start.findViewById(R.id.startscreen_button_executelogin));
		// Success is the start screen opening HomeDefault, which needs the server to accept the
		// login.
		assertTrue(TestServer.waitFor(() -> started(start, HomeDefault.class) != null, 20000));
	}

	@Test
	public void registerErrorsShowTheirMessages() throws Exception {
		RequestForm first = menu();
		tap(first.findViewById(R.id.requestform_button_register));
		String user = "taken" + System.nanoTime() % 1000000;
		next(first, user, "secret12", user + "@mail.example");
		// Registers a first account whose name the second registration will find taken.
		confirm(first, TestServer.server.getLastPasscode());

		// a second player (another device: no account data here) registers next
		for (File f : first.getFilesDir().listFiles()) f.delete();
		first.getSharedPreferences("StoredInfo", 0).edit().clear().commit();
		HomeDefault other = home();
		// mode REGISTER, as HomeDefault opens it by itself for an unregistered dragon past level 3
		RequestForm form = Robolectric.buildActivity(RequestForm.class, new Intent(other, RequestForm.class).putExtra("mode", "REGISTER"))
				.setup().windowFocusChanged(true).get();
		// In REGISTER mode the fields show at once, without tapping the register button.
		assertEquals(View.VISIBLE, shown(form, R.id.requestform_insertedusername));
		// Each next() waits for its reply, so the error text read after it belongs to that
		// attempt. An empty name fails the length check, the first account's name is taken, and a
		// new name with an empty mail gets the mail message.
		next(form, "", "secret12", "a@mail.example");
		assertEquals("Username must be between 6-14 characters", text(form, R.id.requestform_error));
		next(form, user, "secret12", "b@mail.example");
		assertEquals("Username already taken", text(form, R.id.requestform_error));
		next(form, user + "x", "secret12", "");
		assertEquals("Email adress already in use", text(form, R.id.requestform_error));
		next(form, user + "x", "secret12", user + "x@mail.example");
		// A wrong passcode shows its message and leaves the form open.
		confirm(form, "1");
		assertEquals("Wrong passcode", text(form, R.id.requestform_error));
		assertFalse(form.isFinishing());
	}

	@Test
	public void manualOpensItsUrlAndStaysOnItsHost() throws Exception {
		RequestForm form = menu();
		tap(form.findViewById(R.id.buttoninfo));
		OnlineManualActivity manual = follow(form, OnlineManualActivity.class);
		WebView web = manual.findViewById(R.id.onlinemanual_webview);
		String url = "https://manual.example/modes/#settings";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// A link on the manual's own host returns false, so the WebView loads it itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://manual.example/modes/#pvp")));
		web.loadUrl("https://manual.example/modes/#pvp"); // the WebView follows a link it was not told to override
		// A link to another host returns true, so the client takes it and the WebView does not
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/")));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		tap(manual.findViewById(R.id.onlinemanual_close));
		assertTrue(manual.isFinishing());
	}

	/**
	 * Builds a request for the given URL as a main-frame GET from a user gesture, with null
	 * headers.
	 */
	static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}
}
