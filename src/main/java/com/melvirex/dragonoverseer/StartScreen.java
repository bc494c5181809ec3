/*
 * Runs the game's first screen. It sets up shared display, sound and font state and starts a
 * ServerThread. It then leads the player through an existing-dragon lookup, an account login, an
 * alpha-code check or the creation of a new dragon, and hands off to the home screen. Button
 * presses queue a request on the controller and send it with requestUpdate. The controller answers
 * through UiHandler, whose trigger string decides whether to retry after a delay, show a message,
 * or queue the next request. isReady, isResumed and isNavigating together gate touch handling, and
 * the setup pass in onWindowFocusChanged runs again whenever isReady is set back to false.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;

public class StartScreen extends Activity {

	/**
	 * Handed to the ServerThread built in each setup pass. Every server reply for this screen
	 * arrives through it on the main thread, which lets handleMessage change views directly.
	 */
	private final UiHandler uiHandler = new UiHandler(this);

	/**
	 * The nested class is static and holds the activity only weakly, so a message still queued
	 * after the activity is gone does not keep it in memory. handleMessage drops such a message
	 * once the reference is cleared.
	 */
	private static class UiHandler extends Handler {
		private final WeakReference<StartScreen> screenRef;

		public UiHandler(StartScreen startScreen) {
			screenRef = new WeakReference<>(startScreen);
		}

		/**
		 * Dispatches on the message's "trigger" string. Every message must carry one, because
		 * contains is called on it with no null check. The tests use contains, so their order
		 * matters: _alphaaccess is checked first, then triggers without _dragonid (newdragon
		 * before sharedprefsDL), then _dragonid replies. Branches that schedule a retry return
		 * early and skip the setResumed(false) call that settled branches reach.
		 */
		@Override
		public void handleMessage(Message msg) {
			StartScreen startScreen = screenRef.get();
			if (startScreen == null) {
				return;
			}
			String stringtrigger;
			stringtrigger = msg.getData().getString("trigger");

			// Any reply unblocks the buttons that gotoActivity or the login button blocked;
			// branches that navigate again set the flag back themselves.
			startScreen.isNavigating = false;

			if (stringtrigger.contains("_alphaaccess"))
			{


				String authResult = startScreen.gameController.authResult;
				// The code is accepted when the server's result equals the MD5 of betaCode with a
				// fixed text spliced in after its first three characters. For a code "ABCD1", the
				// hashed input is "ABC", then the text, then "D1". The beta button stores only
				// input longer than three characters, which these substring calls need.
				String md5ey = Md5Util.md5(startScreen.betaCode.substring(0, 3) + "PRE.alpha" + startScreen.betaCode.substring(3, startScreen.betaCode.length()));


				if(String.valueOf(authResult).equals(md5ey))
				{
					// Clearing betaRequired unlocks the login and create-dragon buttons in
					// ButtonTouchListener.
					startScreen.betaRequired = false;
					startScreen.findViewById(R.id.startscreen_button_betacode).setVisibility(View.INVISIBLE);
					startScreen.findViewById(R.id.insertbetacode).setVisibility(View.INVISIBLE);
					startScreen.findViewById(R.id.insertedbetacode).setVisibility(View.INVISIBLE);
				}
				else
				{
					// An explicit rejection leaves the beta fields visible for another try. Any
					// other result queues the same alpha request again and sends it after 2
					// seconds.
					if(String.valueOf(authResult).equals("AUTHENTICATION_FAILED"))
					{

					}
					else
					{
						startScreen.gameController.setRequestType("Alpha");
						startScreen.gameController.appendRaw("_alphacode:" + startScreen.betaCode);

						startScreen.gameController.setUpdateWithDelay(2.0f, true);
						return;
					}
				}
			}
			else
			{
				if(!stringtrigger.contains("_dragonid"))
				{
					if(stringtrigger.contains("newdragon"))
					{
						// A failed creation splits three ways. Too many dragons sends the player
						// to the login form, no free worlds restores the start buttons, and any
						// other failure resends the whole dragon request.
						if(stringtrigger.contains("FAIL"))
						{
							if(String.valueOf(startScreen.gameController.authResult).equals("AUTHENTICATION_FAILED_TOMANYDRAGONS"))
							{

								// Shows the failure text together with the login form and hides
								// the other messages and start buttons, so only one message is
								// visible.
								startScreen.findViewById(R.id.creatingdragonfailed).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
								startScreen.findViewById(R.id.connectionerror).setVisibility(View.GONE);
								startScreen.findViewById(R.id.poorconnection).setVisibility(View.GONE);
								startScreen.findViewById(R.id.creatingdragon).setVisibility(View.INVISIBLE);
								startScreen.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
								startScreen.findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);
								startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.INVISIBLE);
								startScreen.findViewById(R.id.insertusername).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.insertedusername).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.insertpassword).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.insertedpassword).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.startscreen_button_executelogin).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.startscreen_button_back).setVisibility(View.VISIBLE);

								startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
								startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
							}
							else
							{
								if(String.valueOf(startScreen.gameController.authResult).equals("AUTHENTICATION_FAILED_OUTOFWORLDS"))
								{
									startScreen.findViewById(R.id.creatingdragonnoworlds).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.creatingdragon).setVisibility(View.INVISIBLE);

									startScreen.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
									startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
								}
								else {

									// sendDragon rebuilds the request from the same fields, so the
									// retry carries the same name, race, appearance and stats. A
									// FAIL_client_broken trigger retries after 0.5 seconds; other
									// failures retry after 2 seconds.
									startScreen.sendDragon("newdragon");

									if (stringtrigger.contains("FAIL_client_broken")) {
										startScreen.gameController.setUpdateWithDelay(0.5f, true);
									}
									else
									{
										startScreen.gameController.setUpdateWithDelay(2.0f, true);
									}
									startScreen.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);

									// The spinner is started only while it is hidden, so repeated
									// retries do not restart a rotation already running.
									if (startScreen.findViewById(R.id.startscreenloadingicon).getVisibility() != View.VISIBLE) {
										startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
										startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
										startScreen.findViewById(R.id.startscreenloadingicon).startAnimation(startScreen.loadingSpin);
									}
									return;
								}
							}
						}
						else
						{
							// A created dragon is followed at once by the first data download. The
							// _firstLogin suffix travels with the request, so its reply can mark
							// the account as created.
							startScreen.sendRequest("sharedprefsDL_firstLogin");
							startScreen.gameController.setUpdateWithDelay(0.5f, true);

							return;
						}
					}
					else
					{
						if(stringtrigger.contains("sharedprefsDL"))
						{
							// A failed download resends the same variant, keeping the _firstLogin
							// suffix when present. It waits 0.5 seconds for a broken client and
							// 1.5 seconds otherwise.
							if(stringtrigger.contains("FAIL"))
							{
								if(stringtrigger.contains("_firstLogin"))
								{
									startScreen.sendRequest("sharedprefsDL_firstLogin");
								}
								else
								{
									startScreen.sendRequest("sharedprefsDL");
								}

								if (stringtrigger.contains("FAIL_client_broken")) {
									startScreen.gameController.setUpdateWithDelay(0.5f, true);
								}
								else
								{
									startScreen.gameController.setUpdateWithDelay(1.5f, true);
								}

								startScreen.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);

								// Unlike the creation retry, this path restarts the spinner
								// animation on each failure.
								startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
								startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.startscreenloadingicon).startAnimation(startScreen.loadingSpin);

								return;
							}
							else
							{
								// Storing "true" under successfullycreated is the marker that the
								// setup pass checks on later starts; while that entry is empty,
								// the stored userid is reset to 0.
								if(stringtrigger.contains("sharedprefsDL_firstLogin"))
								{


									UserDataStore balance = new UserDataStore();
									balance.saveEntry(startScreen, "successfullycreated", "true");
								}
					// A fresh array has every flag false, so the next sendRequest asks for every
					// section again.
					startScreen.requestFlags = new boolean[20];

								// The music fades while gotoActivity blocks. HomeDefault then
								// opens with homeRequestCode, which also strips the start screen's
								// images and views.
								startScreen.soundManager.fadeSound("music", 5, 0.0f, false);

								startScreen.gotoActivity(HomeDefault.class, startScreen.homeRequestCode, "create_dragon");
								startScreen.creatingDragon = false;
							}
						}
						else
						{
							// Triggers that match none of the known names are ignored and return
							// without the setResumed(false) call.
							return;
						}
					}
				}
				else
				{
					if(stringtrigger.contains("FAIL"))
					{
						// For an outdated client only the update button is offered; the create and
						// login buttons stay hidden on this path.
						if(String.valueOf(startScreen.gameController.dragonIdStr).equals("OLDCLIENT"))
						{
							startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
							startScreen.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
							startScreen.findViewById(R.id.startscreen_button_updategame).setVisibility(View.VISIBLE);
							startScreen.findViewById(R.id.poorconnection).setVisibility(View.GONE);
						}
						else
						{
							// A failed plain lookup (not a login) is retried while defaultRetries
							// is below 5, after 0.2 + defaultRetries × 0.45 seconds. For example,
							// 0 waits 0.2 s and 4 waits 0.2 + 1.8 = 2.0 s.
							if(!stringtrigger.contains("_login"))
							{
								if (startScreen.gameController.defaultRetries < 5) {
									startScreen.gameController.setRequestType("Request");
									startScreen.gameController.appendDragonId(startScreen.requestId);

									startScreen.gameController.setUpdateWithDelay(0.2f + ((float) startScreen.gameController.defaultRetries * 0.45f), true);

									startScreen.findViewById(R.id.poorconnection).setVisibility(View.VISIBLE);
									if (startScreen.findViewById(R.id.startscreenloadingicon).getVisibility() != View.VISIBLE) {
										startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
										startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
										startScreen.findViewById(R.id.startscreenloadingicon).startAnimation(startScreen.loadingSpin);
									}
									return;
								} else {
									// Once the limit is reached, the screen falls back to the
									// create and login choices and the counter is reset for the
									// next attempt.
									startScreen.soundManager.playSound("music", "battle_normal", 4.0f, 0.7f, false, 0);

									startScreen.findViewById(R.id.poorconnection).setVisibility(View.INVISIBLE);

									startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
									startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);
									startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);

									startScreen.gameController.defaultRetries = 0;
								}
							}
							else
							{
								// Wrong credentials are shown only on an explicit rejection. Any
								// other login failure is retried once after 0.1 seconds, and a
								// second such failure shows the connection error.
								if(String.valueOf(startScreen.gameController.authResult).equals("AUTHENTICATION_FAILED"))
								{
									startScreen.findViewById(R.id.wrongcredentials).setVisibility(View.VISIBLE);
								}
								else
								{
									if(startScreen.isFirstLoginAttempt)
									{
										startScreen.isFirstLoginAttempt = false;

										startScreen.gameController.setRequestType("Login");
										startScreen.gameController.appendDragonId(startScreen.requestId);
										startScreen.gameController.setUpdateWithDelay(0.1f, true);
										return;
									}
									else
									{
										startScreen.findViewById(R.id.connectionerror).setVisibility(View.VISIBLE);
									}
								}
							}
						}

					}
					else
					{
						startScreen.findViewById(R.id.poorconnection).setVisibility(View.INVISIBLE);
						startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
						startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);

						// isZeroId accepts only text that parses to 0. A zero id leads to the
						// create and login buttons shown after this block, plus the beta-code
						// field while betaRequired is set.
						if(isZeroId(startScreen.gameController.dragonIdStr))
						{
							startScreen.soundManager.playSound("music", "battle_normal", 4.0f, 0.7f, false, 0);

							startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
							startScreen.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);


							if(startScreen.betaRequired)
							{
								startScreen.findViewById(R.id.startscreen_button_betacode).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.insertbetacode).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.insertedbetacode).setVisibility(View.VISIBLE);
							}
						}
						else
						{
							// ERROR is retried every 1.5 seconds while defaultRetries is below 5,
							// without showing the connection text. After that, the start buttons
							// are shown.
							if(String.valueOf(startScreen.gameController.dragonIdStr).equals("ERROR"))
							{
								if(startScreen.gameController.defaultRetries<5)
								{
									startScreen.gameController.setRequestType("Request");
									startScreen.gameController.appendDragonId(startScreen.requestId);

									startScreen.gameController.setUpdateWithDelay(1.5f, true);
									return;
								}
								else
								{
									startScreen.soundManager.playSound("music", "battle_normal", 4.0f, 0.7f, false, 0);

									startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
								}
							}
							else
							{
								// An outdated client returns before the create and login buttons
								// are shown, so only the update button is offered.
								if(String.valueOf(startScreen.gameController.dragonIdStr).equals("OLDCLIENT"))
								{
									startScreen.findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.startscreen_button_updategame).setVisibility(View.VISIBLE);
									startScreen.findViewById(R.id.poorconnection).setVisibility(View.GONE);

									startScreen.gameController.setResumed(false);
									return;
								}

								// Any other id counts as a known dragon. After a login, the
								// account is marked as created, and the typed username is stored
								// under email only when the login form was used.
								if(stringtrigger.contains("_login"))
								{
									UserDataStore balance = new UserDataStore();
									balance.saveEntry(startScreen, "successfullycreated", "true");
									if(startScreen.isLoginRequested)
									{
										balance.saveEntry(startScreen, "email", String.valueOf(startScreen.lastUsername));
									}
								}

								startScreen.gameController.setResumed(false);

								// The data download is sent at once with requestUpdate instead of
								// a delayed update, and the spinner keeps running until its reply.
								startScreen.sendRequest("sharedprefsDL");
								startScreen.gameController.requestUpdate();

								startScreen.findViewById(R.id.startscreenloadingicon).clearAnimation();
								startScreen.findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
								startScreen.findViewById(R.id.startscreenloadingicon).startAnimation(startScreen.loadingSpin);



								return;
							}
						}
						// Reached by the zero-id case and by the ERROR case once its retries are
						// used up.
						startScreen.findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
						startScreen.findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
					}

					startScreen.gameController.setResumed(false);
					return;
				}
			}

			// Reached when the alpha branch settles and after the sharedprefsDL success path has
			// navigated away.
			startScreen.gameController.setResumed(false);
		}
	}



	/**
	 * Created afresh in each setup pass and null before the first one, which is why the lifecycle
	 * methods check it.
	 */
	ServerThread gameController;
	/**
	 * One full turn per second around the icon's centre, repeating until clearAnimation; every
	 * place that shows the loading icon starts this same animation.
	 */
	RotateAnimation loadingSpin;
	/**
	 * Static, so it outlives a setup pass; a new instance is built only when the pass is not for a
	 * new dragon.
	 */
	public static AudioPlayer soundManager;
	public static SoundPlayer screenAnimator;

	public static float density;
	public static float scaledDensity;
	public static int densityDpi;
	public static String packageName;
	/**
	 * screenWidth and screenHeight hold the default display's size in pixels, taken in the setup
	 * pass.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Updated on orientation changes. onCreate goes past its early return only when this is true
	 * and a saved state exists.
	 */
	static boolean isLandscape = true;
	public static Bitmap sharedBitmap;
	public static Random random;
	public static HashMap<String, String[]> stringArrayCache;
	public static Resources appResources;
	public static StringBuilder logBuilder;
	public static MessageDigest md5Digest;
	public static volatile int loadStep;
	public static volatile int loadProgress;

	public static boolean creatingDragon;
	public static boolean isCreating;
	public static Typeface primitiveFont;
	public static Typeface semiboldFont;
	public static Typeface boldFont;
	public static boolean wasPaused;
	public static volatile boolean isLoading;
	public static int pollCount;

	public static volatile boolean[] stepDone = new boolean[8];
	public static Bitmap[] buttonBitmaps = new Bitmap[7];

	/**
	 * widthTracker and heightTracker receive the display size in the setup pass; 500 is their
	 * value until then.
	 */
	public static SecureVar widthTracker = new SecureVar(500);
	public static SecureVar heightTracker = new SecureVar(500);
	public static SecureVar alphaTracker = new SecureVar(0);
	public static SecureVar scaleTracker = new SecureVar(0);
	public static SecureVar offsetTracker = new SecureVar(0);
	public static SecureVar rotationTracker = new SecureVar(0);
	public static SecureVar colorTracker = new SecureVar(0);

	/**
	 * Sent with every Request, Login and Dragon request built on this screen.
	 */
	int requestId = 43;
	/**
	 * While false, the next focus change after onResume runs the whole setup pass. Touches are
	 * ignored until it becomes true.
	 */
	Boolean isReady = false;
	public static InetAddress serverAddress = null;


	public static float uiScale = 1;

	public static SecureVar densityTracker = new SecureVar(0);



	/**
	 * These codes tell onActivityResult which child activity returned. homeRequestCode also
	 * triggers the view teardown in gotoActivity.
	 */
	public static int createRequestCode = 1;
	public static int homeRequestCode = 2;
	/**
	 * Race value sent with a new dragon by sendDragon.
	 */
	public static int dragonType = 1;

	public static boolean isOffline = false;

	/**
	 * A true entry at index i leaves out one section in sendRequest. Index 13 is never read
	 * because race is always sent, and index 16 covers both the manual and the nationality.
	 */
	public static volatile boolean[] requestFlags = new boolean[20];

	public static volatile boolean isSyncing = false;
	public static int lastProgress = -100;
	public static int pendingCount = 0;
	public static int selectedMode = 1;
	public static int lastRequestNumber, lastGameLogId;

	/**
	 * Allows one silent retry of a login that failed without an explicit rejection; the shown code
	 * only ever sets it to false.
	 */
	public boolean isFirstLoginAttempt = true;
	/**
	 * True while a navigation or login is in flight. ButtonTouchListener ignores presses until a
	 * server reply clears it.
	 */
	boolean isNavigating = false;
	/**
	 * Set at the end of onResume and cleared in onPause and gotoActivity; both the setup pass and
	 * button handling require it.
	 */
	boolean isResumed = false;
	/**
	 * Set when CreateRace reports a created dragon. It makes the setup pass send the dragon
	 * instead of a lookup and skip rebuilding the sound players.
	 */
	boolean isNewDragon = false;
	boolean betaRequired = false;
	/**
	 * Name sent with every new dragon by sendDragon.
	 */
	String defaultDragonName = "Volroth";
	/**
	 * Set only from input longer than three characters, as the alpha check splits it after the
	 * third.
	 */
	String betaCode = "";
	/**
	 * Username typed at the last login attempt, saved as email once a login succeeds.
	 */
	String lastUsername = "NONE";
	boolean isLoginRequested = false;

	/**
	 * Row 0 holds the pattern choices and row 1 the skin choices, and row 2 is zeroed by
	 * loadDragonStyle. Each row holds the type, then the bri, con, sat and hue values.
	 */
	public static int[][] dragonStyleValues = new int[3][5];

	/**
	 * Holds 5*4+1 = 21 floats, passed unchanged to appendUpdateStats by sendDragon.
	 */
	public static float[] dragonScaleValues = new float[5*4+1];



	/**
	 * Registers a high-importance channel with id challenges, with lights and vibration.
	 * Notification channels exist only from API 26, so older devices skip this. Registering an
	 * existing id again keeps the settings the user changed for it.
	 */
	private void createChallengesChannel() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			CharSequence name = getString(R.string.notifcation_challenges_name);

			String description = getString(R.string.notifcation_challenges_desc);

			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel channel = new NotificationChannel("challenges", name, importance);

			channel.setDescription(description);

			channel.enableLights(true);

			channel.enableVibration(true);

			channel.shouldVibrate();
			channel.shouldShowLights();

			NotificationManager notificationManager = getSystemService(NotificationManager.class);

			notificationManager.createNotificationChannel(channel);

		}

	}

	/**
	 * Registers the points channel the same way as challenges, but with default importance and no
	 * lights or vibration set.
	 */
	private void createPointsChannel() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			CharSequence name = getString(R.string.notifcation_points);

			String description = getString(R.string.notifcation_points_desc);

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel("points", name, importance);

			channel.setDescription(description);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);

			notificationManager.createNotificationChannel(channel);

		}

	}

	/**
	 * True only when the text parses as the integer 0, such as "0" or "00". Null, "ERROR",
	 * "OLDCLIENT" or any other non-number gives false instead of throwing.
	 */
	private static boolean isZeroId(String id) {
		try {
			return Integer.parseInt(id) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Copies the saved pattern and skin choices from StoredInfo into dragonStyleValues before a
	 * new dragon is sent. Missing types default to 1 and missing values default to 0.
	 */
	private void loadDragonStyle() {
		SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
		dragonStyleValues[0][0] = prefs.getInt("patterntype", 1);
		dragonStyleValues[0][1] = prefs.getInt("patterncolorbri", 0);
		dragonStyleValues[0][2] = prefs.getInt("patterncolorcon", 0);
		dragonStyleValues[0][3] = prefs.getInt("patterncolorsat", 0);
		dragonStyleValues[0][4] = prefs.getInt("patterncolorhue", 0);
		dragonStyleValues[1][0] = prefs.getInt("skintype", 1);
		dragonStyleValues[1][1] = prefs.getInt("skincolorbri", 0);
		dragonStyleValues[1][2] = prefs.getInt("skincolorcon", 0);
		dragonStyleValues[1][3] = prefs.getInt("skincolorsat", 0);
		dragonStyleValues[1][4] = prefs.getInt("skincolorhue", 0);
		dragonStyleValues[2][0] = 0;
		dragonStyleValues[2][1] = 0;
		dragonStyleValues[2][2] = 0;
		dragonStyleValues[2][3] = 0;
		dragonStyleValues[2][4] = 0;
	}

	/**
	 * Queues a Request with the context tag, every section whose flag is clear, and any pending
	 * purchases. It sends nothing itself; the caller follows with requestUpdate or
	 * setUpdateWithDelay.
	 */
	private void sendRequest(String context) {
		gameController.setRequestType("Request");

		gameController.appendRaw(context);

		if (!requestFlags[0]) {
			gameController.appendExp();
		}
		if (!requestFlags[1]) {
			gameController.appendInventorySlots();
		}
		if (!requestFlags[2]) {
			gameController.appendPageNames();
		}
		if (!requestFlags[3]) {
			gameController.appendItemNotes();
		}
		if (!requestFlags[4]) {
			gameController.appendLevel();
		}
		if (!requestFlags[5]) {
			gameController.appendMaturity();
		}
		if (!requestFlags[6]) {
			gameController.appendBattleId();
		}
		if (!requestFlags[7]) {
			gameController.appendMood();
		}
		if (!requestFlags[8]) {
			gameController.appendName();
		}
		if (!requestFlags[9]) {
			gameController.appendPoints();
		}
		if (!requestFlags[10]) {
			gameController.appendStats();
		}
		if (!requestFlags[11]) {
			gameController.appendScores();
		}
		if (!requestFlags[12]) {
			gameController.appendAppearance();
		}
		// Race is appended unconditionally, so requestFlags[13] has no effect here.
		gameController.appendRace();
		if (!requestFlags[14]) {
			gameController.appendPayables();
		}
		if (!requestFlags[15]) {
			gameController.appendActiveEffects();
		}

		// The stored manual version goes with the request so the reply can be matched against it.
		UserDataStore balance = new UserDataStore();
		if (!requestFlags[16]) {
			gameController.appendGameManual(balance.loadEntry(this, "gamemanualversion"));
			gameController.appendNationality();
		}

		// The element list is read up to its first empty entry. A null entry counts as non-empty,
		// because String.valueOf turns it into "null".
		String[] elements = Elements.getElements();
		int elementCount = 0;

		for (int i = 0; i < elements.length; i++) {
			if (!String.valueOf(elements[i]).equals("")) {
				elementCount++;
			} else {
				break;
			}
		}

		// Both loops stop at the same first empty entry, so i stays below elementCount. For
		// example, with entries a, b, then an empty one, purchaseData gets two slots.
		String[] purchaseData = new String[elementCount];
		for (int i = 0; i < elementCount; i++) {
			purchaseData[i] = "";
		}
		boolean hasData = false;

		for (int i = 0; i < elements.length; i++) {
			if (!String.valueOf(elements[i]).equals("")) {
				String value = balance.loadEntryFromFile(this, String.valueOf(elements[i]), "pendingpurchases.txt");
				// Pending values that are empty or "0" stay as empty strings. The purchase section
				// is added only when at least one element has another value.
				if (!String.valueOf(value).equals("") && !String.valueOf(value).equals("0")) {
					hasData = true;
					purchaseData[i] = value;
				}
			} else {
				break;
			}
		}

		if (hasData) {
			gameController.requestPurchase(purchaseData);
		}
	}

	/**
	 * Queues a Dragon request with the context tag, requestId and the new dragon's name, race,
	 * appearance and stats. Like sendRequest, it leaves the sending to the caller.
	 */
	private void sendDragon(String context) {
		gameController.setRequestType("Dragon");

		gameController.appendRaw(context);
		gameController.createDragon(requestId);

		gameController.appendUpdateName(defaultDragonName);
		gameController.appendUpdateRace(dragonType);
		gameController.appendUpdateAppearance(dragonStyleValues);
		gameController.appendUpdateStats(dragonScaleValues);
	}

	/**
	 * Leaves for a child activity. It blocks touches, drops queued messages with what == 1, pauses
	 * the controller and waits for it to idle, then starts the child for a result.
	 */
	protected void gotoActivity(Class<?> targetActivity, int requestCode, String extraData) {

		DebugLog.logVerbose("startscreen", "startscreen gotoActivity");

		isNavigating = true;
		isResumed = false;

		uiHandler.removeMessages(1);

		gameController.pause();

		// wait up to one second for the server thread to go idle
		if(gameController != null) {
			// Polls every 10 ms for at most 1000 ms (about 100 checks) on the main thread.
			// Navigation goes ahead even if the controller is still running after that.
			int t = 1000;
			while ((gameController.running == true || gameController.connection.running == true) && t > 0) {
				SystemClock.sleep(10);
				t = t - 10;
			}
		}

		// Going home recycles the bitmaps of six start-screen views and removes those views from
		// the layout. After this, findViewById returns null for them, so no later code on this
		// screen may touch them.
		if(Integer.valueOf(requestCode) == Integer.valueOf(homeRequestCode))
		{
			findViewById(R.id.startscreenbackgroundcreate).setVisibility(View.GONE);

			findViewById(R.id.startscreenloadingicon).clearAnimation();

			ImageView imageView0 = (ImageView) findViewById(R.id.startscreen_button_betacode);
			BitmapDrawable bmpDrawable0 = (BitmapDrawable) imageView0.getDrawable();
			bmpDrawable0.getBitmap().recycle();

			ImageView imageView1 = (ImageView) findViewById(R.id.startscreen_button_createdragon);
			BitmapDrawable bmpDrawable1 = (BitmapDrawable) imageView1.getDrawable();
			bmpDrawable1.getBitmap().recycle();

			ImageView imageView2 = (ImageView) findViewById(R.id.startscreen_button_executelogin);
			BitmapDrawable bmpDrawable2 = (BitmapDrawable) imageView2.getDrawable();
			bmpDrawable2.getBitmap().recycle();

			ImageView imageView3 = (ImageView) findViewById(R.id.startscreen_button_login);
			BitmapDrawable bmpDrawable3 = (BitmapDrawable) imageView3.getDrawable();
			bmpDrawable3.getBitmap().recycle();

			ImageView imageView4 = (ImageView) findViewById(R.id.startscreenbackground);
			BitmapDrawable bmpDrawable4 = (BitmapDrawable) imageView4.getDrawable();
			bmpDrawable4.getBitmap().recycle();

			ImageView imageView5 = (ImageView) findViewById(R.id.startscreenloadingicon);
			BitmapDrawable bmpDrawable5 = (BitmapDrawable) imageView5.getDrawable();
			bmpDrawable5.getBitmap().recycle();



			// The views are detached after their bitmaps are recycled, so they are not drawn again
			// with a recycled bitmap.
			ViewGroup testdelete = (ViewGroup) findViewById(R.id.startscreen_button_betacode).getParent();
			testdelete.removeView( findViewById(R.id.startscreen_button_betacode) );

			testdelete = (ViewGroup) findViewById(R.id.startscreen_button_createdragon).getParent();
			testdelete.removeView( findViewById(R.id.startscreen_button_createdragon) );

			testdelete = (ViewGroup) findViewById(R.id.startscreen_button_executelogin).getParent();
			testdelete.removeView( findViewById(R.id.startscreen_button_executelogin) );

			testdelete = (ViewGroup) findViewById(R.id.startscreen_button_login).getParent();
			testdelete.removeView( findViewById(R.id.startscreen_button_login) );

			testdelete = (ViewGroup) findViewById(R.id.startscreenbackground).getParent();
			testdelete.removeView( findViewById(R.id.startscreenbackground) );

			testdelete = (ViewGroup) findViewById(R.id.startscreenloadingicon).getParent();
			testdelete.removeView( findViewById(R.id.startscreenloadingicon) );
		}

		Intent intent = new Intent(this, targetActivity);
		// Every child is given "DragonCreation" as its parent extra.
		intent.putExtra("parent", "DragonCreation");

		if (gameController != null) {
			// Resets the retry counter, so the next lookup starts again from the shortest delay.
			gameController.defaultRetries = 0;
		}

		startActivityForResult(intent, requestCode);
	}

	/**
	 * Acts only on RESULT_OK. A created dragon sets isNewDragon and clears isReady, so the next
	 * setup pass sends the dragon. onResume is called directly to restart the controller and music
	 * and to set isResumed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == createRequestCode) {
				if (String.valueOf(data.getStringExtra("result")).equals("dragon_created")) {
					isNewDragon = true;

					isReady = false;

					findViewById(R.id.creatingdragon).setVisibility(View.VISIBLE);
					findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
					findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);
					findViewById(R.id.startscreen_button_betacode).setVisibility(View.INVISIBLE);
					findViewById(R.id.insertbetacode).setVisibility(View.INVISIBLE);
					findViewById(R.id.insertedbetacode).setVisibility(View.INVISIBLE);


					onResume();
				} else {
					// Any other result from CreateRace unblocks the buttons that gotoActivity
					// blocked.
					isNavigating = false;
				}
			}

			if (requestCode == homeRequestCode) {
				// Back from home, onResume restarts the controller; isReady stays true, so no new
				// setup pass runs.
				onResume();
			}
		}
	}

	/**
	 * Back presses are swallowed, so this screen can be left only through its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Orientations other than portrait or landscape leave isLandscape unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			isLandscape = false;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start_screen);

		// Pivot type 1 is Animation.RELATIVE_TO_SELF, so 0.5, 0.5 is the icon's centre; a repeat
		// count of -1 means INFINITE.
		loadingSpin = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
		loadingSpin.setDuration(1000L);
		loadingSpin.setRepeatCount(-1);

		findViewById(R.id.startscreenloadingicon).setVisibility(View.INVISIBLE);

		// One listener class serves all six buttons and tells them apart by view id on release.
		findViewById(R.id.startscreen_button_createdragon).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.startscreen_button_updategame).setOnTouchListener(new ButtonTouchListener());


		findViewById(R.id.startscreen_button_login).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.startscreen_button_executelogin).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.startscreen_button_back).setOnTouchListener(new ButtonTouchListener());
		findViewById(R.id.startscreen_button_betacode).setOnTouchListener(new ButtonTouchListener());

		// Display metrics, sound, fonts and the controller are set up later, in
		// onWindowFocusChanged, not here.
		StoredInfoInitializer.initStoredInfo(this);

		// isReady is false after either outcome, so the first focus change while resumed always
		// runs the setup pass.
		if (savedInstanceState == null || !isLandscape) {
			return;
		}

		isReady = false;
	}

	/**
	 * Stops the controller's timer, waits up to 500 ms for it to idle, pauses it, then waits up to
	 * 500 ms more. onPause can therefore block the main thread for about a second before the music
	 * fades out.
	 */
	@Override
	protected void onPause() {
		isResumed = false;

		int t = 500;

		if(gameController != null) {
			gameController.stopTimer();

			if (gameController != null) {
				while ((gameController.running == true || gameController.connection.running == true) && t > 0) {
					SystemClock.sleep(10);
					t = t - 10;
				}
			}

			gameController.pause();
		}

		if (gameController != null) {
			t = 500;
			while ((gameController.running == true || gameController.connection.running == true) && t > 0) {
				SystemClock.sleep(10);
				t = t - 10;
			}
		}


		if(soundManager!=null) {
			soundManager.fadeSound("music", 3, 0f, false);
		}


		super.onPause();
	}

	/**
	 * super.onResume runs first. isResumed is set last, so touches and the setup pass start only
	 * after the controller has restarted and the music has resumed.
	 */
	@Override
	protected void onResume()
	{
		DebugLog.logVerbose("onResume", "Called!");

		super.onResume();

		if(gameController != null) {
			gameController.restart();
		}

		if(soundManager!=null) {
			// Music starts fresh if it is not playing; otherwise it fades back up to 0.7 after the
			// fade-out in onPause.
			if(soundManager.isPlayingResource("music", "battle_normal")==false) {
				soundManager.playSound("music", "battle_normal", 3, 0.7f, false, 0);
			}
			else
			{
				soundManager.fadeSound("music", 3, 0.7f, false);
			}
		}

		isResumed = true;
	}

		@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs the full setup pass on a focus change while resumed, once per reset of isReady. The
	 * pass covers notification channels, display metrics, sound, fonts, a new controller and the
	 * first request.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		DebugLog.logVerbose("startscreen", "startscreen onWindowFocusChanged");

		DebugLog.logVerbose("NATION", String.valueOf(getResources().getConfiguration().locale.getDisplayCountry()));

		if (isResumed) {

			if (!Boolean.valueOf(isReady)) {
				DebugLog.logVerbose("startscreen", "startscreen onWindowFocusChanged CREATION");

				try {
					MessageDigest md5Digest = java.security.MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				createChallengesChannel();
				createPointsChannel();

				packageName = getApplicationContext().getPackageName();

				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;

				// The screen size goes into both the plain statics and the width and height
				// trackers.
				widthTracker.storeInt(size.x);
				heightTracker.storeInt(size.y);

				appResources = getResources();
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				densityDpi = metrics.densityDpi;

				densityTracker.storeInt(densityDpi);

				scaledDensity = metrics.scaledDensity;
				float density = metrics.density;

				DebugLog.logVerbose("scaledDensity:", String.valueOf(scaledDensity));

				// Passes for a new dragon reuse the static sound players built by the first pass.
				if (!isNewDragon) {

					soundManager = new AudioPlayer(this);


					soundManager.startLoop();
					soundManager.playSound("music", "newskill", 0.001f, 0.45f, false, 0);

					screenAnimator = new SoundPlayer(this, 2);
					screenAnimator.loadSounds();
				}

				primitiveFont = Typeface.createFromAsset(getAssets(), "font/primitive.ttf");
				semiboldFont = Typeface.createFromAsset(getAssets(), "font/crimson_semibold.ttf");
				boldFont = Typeface.createFromAsset(getAssets(), "font/crimson_bold.ttf");

				((TextView) findViewById(R.id.creatingdragon)).setTypeface(primitiveFont);
				((TextView) findViewById(R.id.poorconnection)).setTypeface(semiboldFont);
				((TextView) findViewById(R.id.connectionerror)).setTypeface(semiboldFont);
				((TextView) findViewById(R.id.wrongcredentials)).setTypeface(semiboldFont);
				((TextView) findViewById(R.id.creatingdragonfailed)).setTypeface(semiboldFont);
				((TextView) findViewById(R.id.creatingdragonnoworlds)).setTypeface(semiboldFont);



				((TextView) findViewById(R.id.insertusername)).setTypeface(semiboldFont);
				((TextView) findViewById(R.id.insertpassword)).setTypeface(semiboldFont);
				((EditText) findViewById(R.id.insertedusername)).setTypeface(semiboldFont);
				((EditText) findViewById(R.id.insertedpassword)).setTypeface(semiboldFont);

				((TextView) findViewById(R.id.loading)).setTypeface(semiboldFont);

				// Any older controller is stopped and paused before it is replaced by one bound to
				// uiHandler.
				if (gameController != null) {
					gameController.stopTimer();
					gameController.pause();
				}
				gameController = new ServerThread(this, uiHandler);

				// The controller is started and given its defaults before the first request is
				// queued; it is restarted and marked ready only afterwards.
				gameController.start3();

				gameController.initializeDefaults();

				// A new dragon is sent right away. A normal start only asks for the dragon id, and
				// the reply in UiHandler picks the next step.
				if (isNewDragon) {
					loadDragonStyle();

					sendDragon("newdragon");
					gameController.requestUpdate();

					findViewById(R.id.startscreenloadingicon).clearAnimation();
					findViewById(R.id.startscreenloadingicon).setVisibility(View.VISIBLE);
					findViewById(R.id.startscreenloadingicon).startAnimation(loadingSpin);

				} else {

					UserDataStore balance = new UserDataStore();

					String isOnServer = String.valueOf(balance.loadEntry(this, "successfullycreated"));
					// Without the successfullycreated marker, the stored userid is reset to 0
					// before the lookup.
					if(isOnServer.equals(""))
					{
						balance.saveEntry(this, "userid", "0");
					}

					gameController.setRequestType("Request");

					gameController.appendDragonId(requestId);

					gameController.requestUpdate();


				}

				if (gameController != null) {
					gameController.restart();
				}

				if(soundManager!=null)
				{
					soundManager.restartThread();
				}

				gameController.markReady();

				soundManager.enableUpdates();

				// Set last, so any touch during the setup pass is ignored.
				isReady = true;

			}


		}
	}

	/**
	 * Consumes every touch on the start-screen buttons. Actions run only on a release inside the
	 * view while the screen is ready, resumed and not navigating. Only the beta and login cases
	 * fall through to requestUpdate, which sends the request they queued.
	 */
	public class ButtonTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {

			Boolean BoolFalse = false;

			if(isReady==true) {
				if(isResumed==true) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if(Boolean.valueOf(isNavigating)==BoolFalse) {
							if (v.getTag() != null) {
								// The tag must be a numeric string. Tags -1 and 1 switch to the
								// pressed images; other values leave the image alone.
								switch (Integer.parseInt((String) v.getTag())) {
									case -1:
										((ImageView) v).setImageResource(R.drawable.sub_pressed);
										break;
									case 1:
										((ImageView) v).setImageResource(R.drawable.add_pressed);
										break;
								}
							}
							return true;
						}
					}
					else
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if(Boolean.valueOf(isNavigating)==BoolFalse) {
							return true;
						}
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						if(Boolean.valueOf(isNavigating)==BoolFalse) {
							if (v.getTag() != null) {
								switch (Integer.parseInt((String) v.getTag())) {
									case -1:

										((ImageView) v).setImageResource(R.drawable.sub_default);
										break;
									case 1:

										((ImageView) v).setImageResource(R.drawable.add_default);
										break;
								}
							}
							// A release outside the view's bounds counts as a cancelled press and
							// does nothing.
							if (!(event.getX() < 0 || event.getX() > v.getWidth())) {
								if ((event.getY() < 0 || event.getY() > v.getHeight())) {
									return true;
								}
							} else {
								return true;
							}

							switch (v.getId()) {
								default:
									return true;
								case R.id.startscreen_button_login:
								{
									// While betaRequired is set, the login and create buttons do
									// nothing.
									if(!betaRequired)
									{
										findViewById(R.id.startscreen_button_createdragon).setVisibility(View.INVISIBLE);
										findViewById(R.id.startscreen_button_login).setVisibility(View.INVISIBLE);
										findViewById(R.id.startscreenbackground).setVisibility(View.INVISIBLE);

										findViewById(R.id.insertusername).setVisibility(View.VISIBLE);
										findViewById(R.id.insertedusername).setVisibility(View.VISIBLE);
										findViewById(R.id.insertpassword).setVisibility(View.VISIBLE);
										findViewById(R.id.insertedpassword).setVisibility(View.VISIBLE);
										findViewById(R.id.startscreen_button_executelogin).setVisibility(View.VISIBLE);
										findViewById(R.id.startscreen_button_back).setVisibility(View.VISIBLE);
									}
									return true;
								}
								case R.id.startscreen_button_updategame:
								{
									// Opens the app's store listing, limited to the store app's
									// package.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melvirex.dragonoverseer.free"));
									intent.setPackage("com.android.vending");
									startActivity(intent);
									return true;
								}
								case R.id.startscreen_button_betacode:
								{
									String insertedCode = ((TextView) findViewById(R.id.insertedbetacode)).getText().toString();

									// The code must have at least four characters, since the alpha
									// check splits it after its third character.
									if (String.valueOf(insertedCode).length() > 3) {
										betaCode = insertedCode;
										gameController.setRequestType("Alpha");
										gameController.appendRaw("_alphacode:" + betaCode);
									}
									else {
										return true;
									}

									break;
								}
								case R.id.startscreen_button_createdragon:
								{
									if(!betaRequired)
									{
										gotoActivity(CreateRace.class, createRequestCode, "create_dragon");
										creatingDragon = true;
									}
									return true;
								}
								case R.id.startscreen_button_executelogin:
								{
									DebugLog.logVerbose("ExectingLogin", "ExecuteLogin??");


									// Old messages are cleared before validation, so input
									// rejected below leaves the screen with no message at all.
									findViewById(R.id.creatingdragonfailed).setVisibility(View.INVISIBLE);
									findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
									findViewById(R.id.connectionerror).setVisibility(View.GONE);
									findViewById(R.id.poorconnection).setVisibility(View.GONE);

									String insertedName = ((TextView) findViewById(R.id.insertedusername)).getText().toString();
									String insertedPassword = ((TextView) findViewById(R.id.insertedpassword)).getText().toString();

									// Usernames over 60 characters and passwords over 20 are
									// rejected silently, as is a press while the controller has
									// moodPending set.
									if(String.valueOf(insertedName).length() > 60)
									{
										return true;
									}
									if(String.valueOf(insertedPassword).length() > 20)
									{
										return true;
									}

									if(gameController.moodPending == true)
									{
										return true;
									}

									if(!betaRequired)
									{
										// isNavigating stays true until a reply reaches UiHandler,
										// so a second press cannot queue another login.
										isNavigating = true;
										// loginUser receives the typed name and loginName the
										// typed password.
										gameController.loginUser = String.valueOf(insertedName);
										lastUsername = String.valueOf(insertedName);
										gameController.loginName = String.valueOf(insertedPassword);


										DebugLog.logVerbose("MailUsed:", String.valueOf(gameController.loginUser));

										InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(findViewById(R.id.insertedusername).getWindowToken(), 0);
										imm.hideSoftInputFromWindow(findViewById(R.id.insertedpassword).getWindowToken(), 0);

										isLoginRequested = true;

										gameController.setRequestType("Login");

										gameController.appendDragonId(requestId);
										break;
									}

									return true;
								}
								case R.id.startscreen_button_back:
								{
									findViewById(R.id.startscreen_button_createdragon).setVisibility(View.VISIBLE);
									findViewById(R.id.startscreen_button_login).setVisibility(View.VISIBLE);
									findViewById(R.id.startscreenbackground).setVisibility(View.VISIBLE);

									findViewById(R.id.insertusername).setVisibility(View.INVISIBLE);
									findViewById(R.id.insertedusername).setVisibility(View.INVISIBLE);
									findViewById(R.id.insertpassword).setVisibility(View.INVISIBLE);
									findViewById(R.id.insertedpassword).setVisibility(View.INVISIBLE);
									findViewById(R.id.startscreen_button_executelogin).setVisibility(View.INVISIBLE);
									findViewById(R.id.startscreen_button_back).setVisibility(View.INVISIBLE);


									findViewById(R.id.creatingdragonfailed).setVisibility(View.INVISIBLE);
									findViewById(R.id.wrongcredentials).setVisibility(View.GONE);
									findViewById(R.id.connectionerror).setVisibility(View.GONE);
									findViewById(R.id.poorconnection).setVisibility(View.GONE);

									return true;
								}
							}

							// Reached only through a break from the beta or login case, and sends
							// the request they queued above.
							gameController.requestUpdate();
						}
						return true;
					}
				}
			}
			return true;
		}
	}

}
