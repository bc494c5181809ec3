/*
 * Robolectric tests of the training flow on a 960 by 540 dp landscape screen, using
 * HomeDefaultTest's helpers and the game server that TestServer runs. HomeTrain sets how many
 * points to spend and starts TrainPhysique for result with request code 1. TrainPhysique plays
 * until the run ends, sends the result and returns Game, Score, ActionPoints and Details.
 * HomeTrain then opens TrainScoreScreen with code 4, and that screen's buttons return a choice
 * HomeTrain acts on. Robolectric gives a SurfaceView no surface, so physique() installs a proxy
 * holder with a bitmap canvas before the game starts.
 */
package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Training (HomeTrain, TrainPhysique, TrainScoreScreen) on a landscape phone, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TrainingTest {

	/** HomeTrain as HomeDefault's Train button opens it for a new account, with focus. */
	static HomeTrain homeTrain() throws Exception {
		// A new account's home screen, as HomeDefaultTest builds it.
		HomeDefault home = HomeDefaultTest.home(HomeDefaultTest.homeIntent()).get();
		HomeDefaultTest.tap(home.findViewById(R.id.buttontrain));
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The Train button's intent is checked, then used to build HomeTrain with window focus.
		assertEquals(HomeTrain.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeTrain.class, intent).setup().windowFocusChanged(true).get();
	}

	/** TrainPhysique built from HomeTrain's intent; the host gives its SurfaceView a surface to draw on (Robolectric has none). */
	static TrainPhysique physique(Intent intent) {
		// The activity is only created here, not started, so the holder can be replaced before
		// start() runs.
		ActivityController<TrainPhysique> c = Robolectric.buildActivity(TrainPhysique.class, intent).create();
		View view = c.get().gameView;
		Surface surface = new Surface(new SurfaceTexture(0));
		// The proxy answers getSurface with a surface over a SurfaceTexture and lockCanvas with a
		// fresh canvas the size of the view. That size is at least 1 by 1, because a bitmap cannot
		// be 0 wide before layout. Every other holder method returns null.
		c.get().gameView.holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("getSurface") ? surface : m.getName().equals("lockCanvas")
						? new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) : null);
		return c.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the stand-in server has received a request containing part. */
	static boolean sent(String part) {
		// Locks the list while scanning it, because the server may add to it meanwhile.
		synchronized (TestServer.server.requests) {
			return TestServer.server.requests.stream().anyMatch(r -> r.contains(part));
		}
	}

	/** Waits for the run to end (the dragon has lost its lives, the result is sent) and leaves it by the score-screen button. */
	static Intent playToTheEnd(TrainPhysique game) throws Exception {
		// The score-screen button shows once the run has ended, within two minutes. Tapping it
		// finishes the game with RESULT_OK and the result intent returned here.
		assertTrue(TestServer.waitFor(() -> game.findViewById(R.id.gotoScoreScreen).getVisibility() == View.VISIBLE, 120000));
		HomeDefaultTest.tap(game.findViewById(R.id.gotoScoreScreen));
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		return shadowOf(game).getResultIntent();
	}

	@Test
	public void homeTrainSetsTheSpendWithinTheLimitAndStartsPhysique() throws Exception {
		HomeTrain train = homeTrain();
		View add = train.findViewById(R.id.button_spendphysique_add), dec = train.findViewById(R.id.button_spendphysique_dec);
		HomeDefaultTest.tap(add);
		HomeDefaultTest.tap(add);
		// The spend starts at 1: two adds reach 3, and three decreases later bring it to 0, so
		// each tap moves it by 1.
		assertEquals("3", text(train, R.id.spendpointvalue));
		HomeDefaultTest.tap(add);
		Sprite popup = train.gameView.sprites[train.dragonViewIndex[0]];
		assertEquals("3", text(train, R.id.spendpointvalue));
		// The third add leaves the spend at 3 and shows the "Buy Gambler" popup on the dragon view
		// instead.
		assertTrue(popup.isDrawEnabled() && popup.getLabel().equals("Buy Gambler") && popup.isActive(1));
		for (int i = 0; i < 3; i++) {
			HomeDefaultTest.tap(dec);
		}
		assertEquals("0", text(train, R.id.spendpointvalue));
		// With 0 to spend, the Physique button starts nothing and shows the training-spirit error.
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		assertNull(shadowOf(train).getNextStartedActivity());
		assertEquals("You need training spirit to be able to train for 0 actionpoints", text(train, R.id.hometrain_error));
		HomeDefaultTest.tap(add);
		HomeDefaultTest.tap(add);
		// Two adds bring the spend to 2. With 1 action point the start is refused; with 2,
		// TrainPhysique starts for result with code 1 and ActionPoints 2.
		train.getSharedPreferences("StoredInfo", 0).edit().putInt("actionpoints", 1).commit();
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		assertNull(shadowOf(train).getNextStartedActivity());
		assertEquals("You do not have enough Action Points to spend, All dragonpoints are increased every 3 hours", text(train, R.id.hometrain_error));
		train.getSharedPreferences("StoredInfo", 0).edit().putInt("actionpoints", 2).commit();
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		ShadowActivity.IntentForResult next = shadowOf(train).getNextStartedActivityForResult();
		assertEquals(TrainPhysique.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(1, next.requestCode);
		assertEquals(2, next.intent.getIntExtra("ActionPoints", -1));
	}

	@Test
	public void physiqueRunsFrameByFrameUntilTheDragonFallsAndReturnsItsScore() throws Exception {
		HomeTrain train = homeTrain();
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		ShadowActivity.IntentForResult start = shadowOf(train).getNextStartedActivityForResult();
		TrainPhysique game = physique(start.intent);
		TrainPhysiqueCustomView v = game.gameView;
		assertTrue(TestServer.waitFor(() -> game.gameStarted, 15000));
		// the background scrolls on: a draw within a frame of the last one still asks for the next
		ScrollingImageViewDO background = game.scrollingBackground;
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		background.onDraw(canvas);
		// Advances the looper's clock by 50 ms, then clears the invalidated flag so only the
		// second draw can set it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		shadowOf(background).clearWasInvalidated();
		background.onDraw(canvas);
		assertTrue(TestServer.waitFor(() -> shadowOf(background).wasInvalidated(), 1000));
		// Starting the run spent the single point with the server, and state.nameA's string goes
		// as the validation field.
		assertTrue(sent("__SPENDAP:_servervalidation:" + v.state.nameA.stringValue + ":_updatespendap:1:"));
		int frame = v.state.channels[2].currentFrame[0];
		// Waits for the run to get going. modeA keeps rising while the game runs, which the pause
		// check below relies on.
		assertTrue(TestServer.waitFor(() -> v.state.modeA > 400 && v.state.channels[2].currentFrame[0] != frame && v.state.channels[13].isVisible(), 10000));

		View arrows = game.findViewById(R.id.controlsarrows);
		long t = SystemClock.uptimeMillis();
		// A press at the middle of the arrows' width, 1 px from the top; rightLevelValues[0] falls
		// below -20 while it is held.
		arrows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, arrows.getWidth() / 2f, 1, 0));
		assertTrue(TestServer.waitFor(() -> v.state.rightLevelValues[0] < -20, 2000));
		arrows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, arrows.getWidth() / 2f, 1, 0));
		HomeDefaultTest.tap(game.findViewById(R.id.controlsfire));
		// The fire button puts modeB at 4 within 2 s.
		assertTrue(TestServer.waitFor(() -> v.state.modeB == 4, 2000));

		HomeDefaultTest.tap(game.findViewById(R.id.pause));
		// While paused, modeA stays the same through a second of looper time, and the resume
		// button shows.
		int paused = v.state.modeA;
		TestServer.waitFor(() -> false, 1000);
		assertEquals(paused, v.state.modeA);
		assertEquals(View.VISIBLE, game.findViewById(R.id.resume).getVisibility());
		// a rebuilt screen (a turn of the phone) gets the paused run back from its saved state
		Bundle out = new Bundle();
		game.onSaveInstanceState(out);
		// Writing the bundle into a Parcel and reading it back tests GameState's real parcelling.
		// The class loader lets getParcelable find GameState.
		Parcel parcel = Parcel.obtain();
		out.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle in = Bundle.CREATOR.createFromParcel(parcel);
		in.setClassLoader(GameState.class.getClassLoader());
		GameState saved = in.getParcelable("data");
		// Every non-null channel keeps its position across the round trip.
		for (int i = 0; i < v.state.channels.length; i++) {
			if (v.state.channels[i] != null) {
				assertEquals(v.state.channels[i].posX, saved.channels[i].posX);
				assertEquals(v.state.channels[i].posY, saved.channels[i].posY);
			}
		}
		HomeDefaultTest.tap(game.findViewById(R.id.resume));
		// Resuming lets modeA pass its paused value again.
		assertTrue(TestServer.waitFor(() -> v.state.modeA > paused, 2000));

		// The run ends when levelA reaches 0, and levelC then holds the score the result must
		// carry.
		assertTrue(TestServer.waitFor(() -> v.state.levelA.intValue == 0, 120000));
		int score = v.state.levelC.intValue;
		Intent result = playToTheEnd(game);
		assertTrue(sent("_exp:__TRAINRESULT:_scores:_train:physique:"));
		// The result carries Game 1, the final score, the single point spent and empty Details.
		assertEquals(1, result.getIntExtra("Game", 0));
		assertEquals(score, result.getIntExtra("Score", -1));
		assertEquals(1, result.getIntExtra("ActionPoints", 0));
		assertEquals("", result.getStringExtra("Details"));

		// Feeding the result to HomeTrain opens TrainScoreScreen with request code 4 and the same
		// score.
		shadowOf(train).receiveResult(start.intent, Activity.RESULT_OK, result);
		ShadowActivity.IntentForResult scores = shadowOf(train).getNextStartedActivityForResult();
		assertEquals(TrainScoreScreen.class.getName(), scores.intent.getComponent().getClassName());
		assertEquals(4, scores.requestCode);
		assertEquals(score, scores.intent.getIntExtra("Score", -1));
	}

	@Test
	public void scoreScreenShowsTheServersResultAndHomeTrainActsOnEachChoice() throws Exception {
		HomeTrain train = homeTrain();
		// One add makes the spend 2.
		HomeDefaultTest.tap(train.findViewById(R.id.button_spendphysique_add));
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		Intent physique = shadowOf(train).getNextStartedActivity();
		shadowOf(train).receiveResult(physique, Activity.RESULT_OK, playToTheEnd(physique(physique)));
		Intent scores = shadowOf(train).getNextStartedActivity();
		int score = scores.getIntExtra("Score", -1);
		// trainresults in StoredInfo is a JSON map of int arrays. gained[0] is the experience
		// shown, and level holds the level before and after the run.
		Map<String, int[]> results = new Gson().fromJson(train.getSharedPreferences("StoredInfo", 0).getString("trainresults", ""),
				new TypeToken<Map<String, int[]>>(){}.getType());

		TrainScoreScreen screen = Robolectric.buildActivity(TrainScoreScreen.class, scores).setup().windowFocusChanged(true).get();
		// The screen fills in as the server answers, so this waits up to 30 s for the done button
		// and the personal best to show.
		assertTrue(TestServer.waitFor(() -> screen.findViewById(R.id.buttondone).isShown() && screen.findViewById(R.id.personalbestscore).isShown(), 30000));
		// Together the score and bonus views read the score, then "x 2 =".
		assertEquals(score + "x 2 =", text(screen, R.id.score) + text(screen, R.id.plusbonusequals));
		assertEquals(String.valueOf(results.get("gained")[0]), text(screen, R.id.gainedexp));
		int levels = results.get("level")[1] - results.get("level")[0];
		// With no level gained the text is empty, one level gives "Level up!", and three give
		// "Level up!" plus "3 X".
		assertEquals((levels > 0 ? "Level up!" : "") + (levels > 1 ? levels + " X" : ""), text(screen, R.id.levelup) + text(screen, R.id.levelsgained));
		assertEquals(String.valueOf(score), text(screen, R.id.personalbestscore));
		assertTrue(Integer.parseInt(text(screen, R.id.worldbestscore)) >= score && text(screen, R.id.worldbestcountry).equals("US"));

		// Choose training returns 2, play again 1 and done 3. Done comes last because it finishes
		// HomeTrain.
		int[] buttons = {R.id.buttonchoosetraining, R.id.buttonplayagain, R.id.buttondone};
		int[] choices = {2, 1, 3};
		for (int i = 0; i < 3; i++) {
			// Each button is tried on a new screen, since a tap finishes the screen.
			TrainScoreScreen next = i == 0 ? screen : Robolectric.buildActivity(TrainScoreScreen.class, scores).setup().windowFocusChanged(true).get();
			// A tap on the frame reveals the buttons.
			HomeDefaultTest.tap(next.findViewById(R.id.scorescreenframe));
			assertTrue(next.findViewById(buttons[i]).isShown());
			HomeDefaultTest.tap(next.findViewById(buttons[i]));
			assertTrue(next.isFinishing());
			assertEquals(choices[i], shadowOf(next).getResultIntent().getIntExtra("choice", 0));
			shadowOf(train).receiveResult(scores, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
			Intent started = shadowOf(train).getNextStartedActivity();
			// Only play again starts TrainPhysique, and only done finishes HomeTrain.
			assertEquals(choices[i] == 1 ? TrainPhysique.class.getName() : null, started == null ? null : started.getComponent().getClassName());
			assertEquals(choices[i] == 3, train.isFinishing());
		}
	}
}
