/*
 * Drives ServerThread directly against the game server that TestServer runs, the way the screens
 * do. Each test opens a thread bound to a main-looper handler, builds a request with the append
 * methods, calls requestUpdate and reads the trigger string the handler receives. The expected
 * triggers are rebuilt here from md5 of the signing parts, which pins down the signature formats
 * of Dragon, Request, Login and Alpha requests and the request number kept in userData. Other
 * tests check that replies land in StoredInfo with the right value types and that every request
 * the screens send is accepted. The rest cover the helpers MessageParser.getField, SecureVar and
 * Codec.inflate.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;

/** ServerThread: signing, replies decoded, the screens' requests, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerThreadTest {
	/**
	 * Appended after the date in the date-signed requests, and after the password hash in Login;
	 * the expected triggers below are built with it.
	 */
	private static final String SALT = "SALT_PLACEHOLDER";
	/**
	 * The trigger of each message the handler gets, in arrival order; send() clears it before each
	 * request.
	 */
	private final List<String> triggers = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open() and shut down after each test, so no thread outlives its test.
	 */
	private ServerThread thread;

	/** StartScreen has set its statics; a ServerThread joined to a handler as the screens join theirs. */
	private ServerThread open() throws Exception {
		TestServer.start();
		Activity start = AppStart.launch(0);
		// Waits until the start screen shows its create button, so its startup has run before the
		// thread is built.
		assertTrue(TestServer.waitFor(() -> start.findViewById(R.id.startscreen_button_createdragon).getVisibility() == View.VISIBLE, 15000));
		StartScreen.lastRequestNumber = 0; // per process: each test's account is a fresh process's
		// The handler only records the trigger; each test decides what to check.
		thread = new ServerThread(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				triggers.add(msg.getData().getString("trigger"));
			}
		});
		thread.start3();
		thread.restart();
		thread.markReady();
		return thread;
	}

	@After
	public void close() {
		// Null when open() was never reached.
		if (thread != null) {
			thread.shutdown();
		}
	}

	/** One request as a screen sends it; the trigger of its outcome (the arena's interim notices skipped). */
	private String send(Consumer<ServerThread> request) throws Exception {
		// Clearing first means the returned trigger belongs to this request only.
		triggers.clear();
		thread.setResumed(false);
		request.accept(thread);
		thread.requestUpdate();
		// Waits up to 40 s for the first trigger that is not an "_ONGOING" notice and returns that
		// trigger.
		assertTrue(TestServer.waitFor(() -> triggers.stream().anyMatch(t -> !t.startsWith("_ONGOING")), 40000));
		return triggers.stream().filter(t -> !t.startsWith("_ONGOING")).findFirst().get();
	}

	/** As the screens' handlers do: a rejected signature is sent again (next request number) up to 5 retries. */
	private String sendAsScreens(Consumer<ServerThread> request) throws Exception {
		String trigger = send(request);
		// A failed signature raises defaultRetries by one, as the bad-signature test shows, so the
		// loop stops when it reaches 5. That is the first send plus at most four repeats.
		while (trigger.startsWith("FAIL_authentication") && thread.defaultRetries < 5) {
			trigger = send(request);
		}
		return trigger;
	}

	private static String md5(String s) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads it back to 32 lowercase hex digits. A
		// digest that starts with a zero byte therefore still gives the 32 characters seen in the
		// triggers.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	private static String today() {
		// Gives month, four-digit year and day, in UTC. It has to match the date the signatures
		// use, or every expected hash differs.
		SimpleDateFormat f = new SimpleDateFormat("MMyyyydd");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private String stored(String key) {
		return new UserDataStore().loadEntry(app, key);
	}

	/** StartScreen.sendDragon: a new dragon with this race, look and stats. */
	private String createDragon(int race, int[][] look, float[] stats) throws Exception {
		return send(t -> {
			t.setRequestType("Dragon");
			t.appendRaw("newdragon");
			t.createDragon(43);
			t.appendUpdateName("Ashwing");
			t.appendUpdateRace(race);
			t.appendUpdateAppearance(look);
			t.appendUpdateStats(stats);
		});
	}

	@Test
	public void eachRequestTypeIsSignedAsTheServerChecks() throws Exception {
		open();
		String day = today();
		String created = createDragon(1, new int[3][5], new float[21]);
		// No account exists yet, so the signature is md5(date + SALT), followed by the request's
		// fields.
		assertTrue(created, created.startsWith(md5(day + SALT) + "_newdragon:_createdragon:"));
		// The new account starts at request number 0 in userData, and the dragon id the server
		// assigned is kept in StoredInfo.
		assertEquals("0", stored("requestnumber"));
		assertTrue(app.getSharedPreferences("StoredInfo", 0).getInt("dragonid", 0) > 0);

		String request = send(t -> {
			t.setRequestType("Request");
			t.appendDragonId(43);
		});
		// With an account, a Request is signed as the user id, a colon, then md5(userkey + request
		// number + date). The number here is 0, the stored value just checked. The 43 shows up
		// after _clientversion.
		assertEquals(stored("userid") + ":" + md5(stored("userkey") + "0" + day) + "_defaultrequest_dragonid:_clientversion:43:", request);

		// RequestForm registers the account (passcode, then register with md5(password)); StartScreen logs in with it.
		assertTrue(sendAsScreens(t -> {
			t.setRequestType("Request");
			t.appendPassCode("ashrider", "ash@mail.example");
		}).contains("_defaultrequest_passcode"));
		assertTrue(sendAsScreens(t -> {
			t.setRequestType("Request");
			t.appendRegister("ashrider", Md5Util.md5("emberpass"), "ash@mail.example", TestServer.server.getLastPasscode());
		}).contains("_defaultrequest_register"));
		String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// loginName carries the password. A Login is signed as the user, a colon, then
		// md5(md5(password) + date + SALT), followed by the device id (NOIDFOUND when there is
		// none) and the locale's country.
		String login = send(t -> {
			t.loginUser = "ashrider";
			t.loginName = "emberpass";
			t.setRequestType("Login");
			t.appendDragonId(43);
		});
		assertEquals("ashrider:" + md5(md5("emberpass") + day + SALT) + "_login:" + (device != null ? device : "NOIDFOUND") + ":"
				+ app.getResources().getConfiguration().locale.getCountry() + ":_dragonid:_clientversion:43:", login);

		// The server rejects this alpha code. The trigger is FAIL_authentication followed by the
		// request as sent, which shows that Alpha is signed with the date and salt and that the
		// raw field gets a closing colon.
		String alpha = send(t -> {
			t.setRequestType("Alpha");
			t.appendRaw("_alphacode:ABCDEF");
		});
		assertEquals("FAIL_authentication" + md5(day + SALT) + "_alphaaccess__alphacode:ABCDEF:", alpha);
	}

	@Test
	public void repliesAreDecodedIntoPrefs() throws Exception {
		open();
		float[] stats = new float[21];
		// Stats 1 to 21, so every value sent is distinct.
		for (int i = 0; i < stats.length; i++) {
			stats[i] = i + 1;
		}
		createDragon(2, new int[][]{{2, 11, 12, 13, 14}, {1, 21, 22, 23, 24}, {0, 0, 0, 0, 0}}, stats);
		SharedPreferences prefs = app.getSharedPreferences("StoredInfo", 0);
		// The stand-in's new dragon: race 2 is Frost; level 1 needs 100 exp; 9x12 bag with 3 items; 50 AP, 10 MP, 5 BP, 5 stat points.
		Map<String, Object> expected = new LinkedHashMap<>();
		expected.put("name", "Ashwing");
		expected.put("race", 2);
		expected.put("element", "Frost");
		expected.put("maturity", 1);
		expected.put("feedslots", 4);
		expected.put("level", 1);
		expected.put("battleid", 0);
		expected.put("expneeded", 100f);
		expected.put("inventoryslotsfree", 105);
		expected.put("inventoryslotstotal", 108);
		expected.put("actionpoints", 50);
		expected.put("movementpoints", 10);
		expected.put("battlepoints", 5);
		expected.put("statpoints", 5f);
		expected.put("maxhunger", 100f);
		expected.put("gold", 100);
		expected.put("lightradius", 3f);
		expected.put("physique", 1f);
		expected.put("mind", 8f);
		expected.put("spirit", 15f);
		expected.put("mindfullness", 21f);
		expected.put("dragonpower", 24f);
		expected.put("patterntype", 2);
		expected.put("patterncolorhue", 14);
		expected.put("skintype", 1);
		expected.put("skincolorbri", 21);
		expected.put("activeeffects", "{}");
		expected.put("itemnotes1", "#100000#199999");
		// The keys are removed first, so each value compared below must come from this reply and
		// not from the dragon creation or the start screen.
		SharedPreferences.Editor clear = prefs.edit();
		for (String key : expected.keySet()) {
			clear.remove(key);
		}
		clear.remove("pagenames").remove("position").remove("personalscore1").commit();

		// StartScreen's sharedprefsDL request (every field) with Explore's resources, dragon data and position.
		String trigger = sendAsScreens(t -> {
			t.setRequestType("Request");
			t.appendRaw("sharedprefsDL_firstLogin");
			t.appendExp();
			t.appendInventorySlots();
			t.appendPageNames();
			t.appendItemNotes();
			t.appendLevel();
			t.appendMaturity();
			t.appendBattleId();
			t.appendMood();
			t.appendName();
			t.appendPoints();
			t.appendStats();
			t.appendScores();
			t.appendAppearance();
			t.appendRace();
			t.appendPayables();
			t.appendActiveEffects();
			t.appendGameManual("");
			t.appendNationality();
			t.appendResources();
			t.appendDragonData();
			t.appendPosition();
		});
		// The user id, a colon, 32 hex digits of signature, then the echoed request path.
		assertTrue(trigger, trigger.matches("\\d+:[0-9a-f]{32}_defaultrequest_sharedprefsDL_firstLogin:.*"));
		Map<String, Object> actual = new LinkedHashMap<>();
		for (String key : expected.keySet()) {
			// getAll keeps each value's stored type: a float under expneeded equals 100f, but an
			// int 100 would not.
			actual.put(key, prefs.getAll().get(key));
		}
		assertEquals(expected, actual);
		// Values that vary between runs are checked only by their shape.
		assertTrue(prefs.getString("pagenames", "").startsWith("#01#02"));
		assertTrue(prefs.getString("position", "").matches("\\d+:\\d+"));
		assertTrue(prefs.contains("personalscore1"));
		assertTrue(StartScreen.stringArrayCache.containsKey("version"));
		// The game manual version from the reply is cached and also saved to userData.
		assertEquals(StartScreen.stringArrayCache.get("version")[0], stored("gamemanualversion"));
	}

	@Test
	public void eachRequestTheScreensSendSucceeds() throws Exception {
		open();
		createDragon(2, new int[3][5], new float[21]);
		// Insertion order is the sending order, and it matters: movement reads the position that
		// the explore request has just stored.
		Map<String, Consumer<ServerThread>> requests = new LinkedHashMap<>();
		requests.put("start", t -> t.appendDragonId(43));
		requests.put("explore", t -> {
			t.appendRaw("MAPDATA");
			t.appendWorldMap(1, 1);
			t.appendPosition();
			t.appendStatusMonitor();
			t.appendPoints();
			t.appendResources();
			t.appendDragonData();
			t.appendActiveEffects();
		});
		requests.put("movement", t -> {
			// The position is stored as "x:y", so "4:7" gives 4 and 7 as the first point of the
			// path.
			String[] at = app.getSharedPreferences("StoredInfo", 0).getString("position", "").split(":");
			t.appendRaw("UPDATEMOVEMENT");
			t.appendMovement(new int[][]{{Integer.parseInt(at[0]), Integer.parseInt(at[1])}, {-1, -1}}, 4, 1);
		});
		requests.put("dragon", t -> {
			t.appendRaw("DRAGONDATA");
			t.appendPoints();
			t.appendMaturity();
			t.appendMood();
			t.appendDragonData();
			t.appendActiveEffects();
			t.appendExp();
		});
		requests.put("spendap", t -> {
			t.appendRaw("_SPENDAP");
			t.appendServerValidation("k3Yx9QpL2w");
			t.appendUpdateSpendAp(5);
		});
		requests.put("trainresult", t -> {
			t.appendRaw("TRAINRESULT");
			t.appendScores();
			t.appendTrain("physique", "5:120");
		});
		requests.put("pvpmonitor", ServerThread::appendPvpLogTurn);
		requests.put("pvpresponse", t -> t.appendPvpResponse("decline"));
		requests.put("challengeable", ServerThread::appendGetChallengeable);
		requests.put("updatechallengeable", t -> t.appendUpdateChallengeable(1, 0));
		requests.put("purchase", t -> {
			t.appendRaw("PURCHASE");
			t.requestPurchase(new String[]{"[\"custom_notes\",\"token\",\"GPA.1\",\"1\"]"});
		});
		requests.put("halloffame", t -> t.appendHallOfFame(3));
		requests.put("arena", t -> {
			t.appendMaturity();
			t.appendArena(1, 1, 1, "");
		});
		requests.put("arenapoll", t -> {
			t.appendMaturity();
			t.appendArena(1, 1, 2, "");
		});
		requests.put("downloadbattle", ServerThread::appendDownloadBattle);
		requests.put("statusmonitor", ServerThread::appendStatusMonitor);
		requests.put("battleturn", t -> t.appendBattleTurn(1, "1201", "", 0, ""));
		requests.put("concede", ServerThread::prepareConcede);
		// Each entry is sent as a Request and must come back with a user id, a signature and
		// _defaultrequest. The map key names the failing entry in the message.
		for (Map.Entry<String, Consumer<ServerThread>> request : requests.entrySet()) {
			String trigger = sendAsScreens(t -> {
				t.setRequestType("Request");
				request.getValue().accept(t);
			});
			assertTrue(request.getKey() + ": " + trigger, trigger.matches("\\d+:[0-9a-f]{32}_defaultrequest.*"));
		}
	}

	@Test
	public void badSignatureFailsAuthenticationAndTheRetrySignsTheNextNumber() throws Exception {
		open();
		createDragon(1, new int[3][5], new float[21]);
		// Keeps the real key, then saves a wrong one so the server rejects the signature.
		String key = stored("userkey");
		new UserDataStore().saveEntry(app, "userkey", md5("not the key"));
		Consumer<ServerThread> start = t -> {
			t.setRequestType("Request");
			t.appendDragonId(43);
		};
		// One rejection sets authResult and raises defaultRetries to 1.
		assertTrue(send(start).startsWith("FAIL_authentication"));
		assertEquals("AUTHENTICATION_FAILED", thread.authResult);
		assertEquals(1, thread.defaultRetries);

		new UserDataStore().saveEntry(app, "userkey", key);
		// The failed attempt used request number 0, so the retry is signed with 1. The stored
		// number then moves on to 2, which the next send uses.
		String retry = send(start);
		assertEquals(stored("userid") + ":" + md5(key + "1" + today()) + "_defaultrequest_dragonid:_clientversion:43:", retry);
		assertEquals("2", stored("requestnumber"));
		assertTrue(send(start).contains(md5(key + "2" + today())));
	}

	@Test
	public void getFieldReadsTheColonClosedFieldsAfterItsTag() {
		String log = "_CHALLENGED:_USERNAME:bob:3:_TIMER:15000:_REST:open";
		// Fields are the colon-closed pieces after the tag: index 0 after _USERNAME is bob, index
		// 1 is 3.
		assertEquals("bob", MessageParser.getField(log, "_USERNAME", 0));
		assertEquals("3", MessageParser.getField(log, "_USERNAME", 1));
		assertEquals("15000", MessageParser.getField(log, "_TIMER", 0));
		assertEquals("", MessageParser.getField(log, "_REST", 0)); // no closing colon
		assertEquals("", MessageParser.getField(log, "_TIMER", 5)); // past the last field
		assertEquals("", MessageParser.getField(log, "_MISSING", 0));
		// Tags count as fields too, so the first piece after _CHALLENGED is the _USERNAME tag.
		assertEquals("_USERNAME", MessageParser.getField(log, "_CHALLENGED", 0));
	}

	@Test
	public void secureVarReadsBackWhatItStored() {
		SecureVar value = new SecureVar(7);
		value.addInt(5);
		// 7 plus 5 reads back as 12.
		assertEquals(12, value.readInt(1));
		value.storeFloat(1.23456f);
		// Floats keep three decimals, cut rather than rounded: 1.23456 reads as 1.234, not 1.235,
		// and -2.0009 reads as -2.0.
		assertEquals(1.234f, value.readFloat(1), 0f);
		value.setFloat(-2.0009f);
		assertEquals(-2.0f, value.readFloatRandom(1), 0f);
		value.storeString("ember:1");
		// A string containing a colon still reads back whole.
		assertEquals("ember:1", value.readString(1));
		value.setBoolean(true);
		assertTrue(value.readBoolean(1));
	}

	@Test
	public void codecInflatesZlibStreams() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 400; i++) {
			// The ä, £ and dash check that multibyte UTF-8 survives the round trip.
			text.append("Drachenfeuer ").append(i).append(" – ä£ ");
		}
		byte[] raw = text.toString().getBytes(StandardCharsets.UTF_8);
		// Deflater's default output carries the zlib header that Codec expects.
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		// deflate returns how many bytes it filled; those bytes are written out until the stream
		// is finished.
		while (!deflater.finished()) {
			zipped.write(buffer, 0, deflater.deflate(buffer));
		}
		assertArrayEquals(raw, Codec.inflate(zipped.toByteArray()));
		assertEquals(text.toString(), Codec.inflateToString(zipped.toByteArray()));
		try {
			// Plain text lacks the zlib header, so inflating it has to throw DataFormatException.
			Codec.inflate("not zlib".getBytes(StandardCharsets.UTF_8));
			throw new AssertionError("inflated a stream with no zlib header");
		} catch (DataFormatException expected) {
			// a reply that is not zlib fails its download
		}
	}
}
