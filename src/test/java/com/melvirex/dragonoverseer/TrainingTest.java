package com.melvirex.dragonoverseer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TrainingTest {

	/** HomeTrain as HomeDefault's Train button opens it, with focus, once its one-time setup has run. */
	static HomeTrain homeTrain() throws Exception {
		HomeDefault home = HomeDefaultTest.home(HomeDefaultTest.homeIntent()).get();
		HomeDefaultTest.tap(home.findViewById(R.id.buttontrain));
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeTrain.class.getName(), intent.getComponent().getClassName());
		HomeTrain train = Robolectric.buildActivity(HomeTrain.class, intent).setup().windowFocusChanged(true).get();
		assertTrue(train.windowReady);
		return train;
	}

	@Test
	public void homeTrainSpendsWithinLimitAndStartsPhysique() throws Exception {
		HomeTrain train = homeTrain();
		TextView value = train.findViewById(R.id.spendpointvalue);
		System.out.println("PROBE value0=" + value.getText() + " screen " + StartScreen.screenWidth + "x" + StartScreen.screenHeight + " ap=" + train.getSharedPreferences("StoredInfo", 0).getInt("actionpoints", -1));
		HomeDefaultTest.tap(train.findViewById(R.id.button_spendphysique_add));
		HomeDefaultTest.tap(train.findViewById(R.id.button_spendphysique_add));
		System.out.println("PROBE value=" + value.getText());
		HomeDefaultTest.tap(train.findViewById(R.id.button_spendphysique_add));
		System.out.println("PROBE value=" + value.getText() + " popup=" + train.gameView.sprites[train.dragonViewIndex[0]].isDrawEnabled());
		HomeDefaultTest.tap(train.findViewById(R.id.button_spendphysique_dec));
		System.out.println("PROBE value=" + value.getText() + " popup=" + train.gameView.sprites[train.dragonViewIndex[0]].isDrawEnabled());
		HomeDefaultTest.tap(train.findViewById(R.id.buttonphysique));
		ShadowActivity.IntentForResult next = shadowOf(train).getNextStartedActivityForResult();
		System.out.println("PROBE next=" + (next == null ? null : next.intent + " " + next.requestCode + " " + next.intent.getExtras()));
		ActivityController<TrainPhysique> c = Robolectric.buildActivity(TrainPhysique.class, next.intent).create();
		TrainPhysique game = c.get();
		game.gameView.holder = surface(game.gameView);
		c.start().postCreate(null).resume().visible().windowFocusChanged(true);
		TrainPhysiqueCustomView v = game.gameView;
		for (int i = 0; i < 80 && !game.isFinishing(); i++) {
			TestServer.waitFor(() -> false, 500);
			System.out.println("PROBE t=" + i + " started=" + game.gameStarted + " paused=" + game.paused + " alive=" + v.threadAlive + " score=" + v.state.modeA + "/" + v.state.levelC.intValue
				+ " lives=" + v.state.levelA.intValue + " fire=" + v.state.levelB.intValue + " dragonFrame=" + v.state.channels[2].currentFrame[0] + " visibleEnemies=" + visible(v)
				+ " goto=" + game.findViewById(R.id.gotoScoreScreen).getVisibility() + " vD=" + v.state.volumeD.intValue);
			if (i == 4) HomeDefaultTest.tap(game.findViewById(R.id.controlsfire));
			if (i == 5) HomeDefaultTest.tap(game.findViewById(R.id.pause));
			if (i == 7) HomeDefaultTest.tap(game.findViewById(R.id.resume));
			if (game.findViewById(R.id.gotoScoreScreen).getVisibility() == View.VISIBLE) {
				HomeDefaultTest.tap(game.findViewById(R.id.gotoScoreScreen));
			}
		}
		System.out.println("PROBE result=" + shadowOf(game).getResultCode() + " " + shadowOf(game).getResultIntent() + " " + (shadowOf(game).getResultIntent() == null ? null : shadowOf(game).getResultIntent().getExtras()));
		shadowOf(train).receiveResult(next.intent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
		ShadowActivity.IntentForResult score = shadowOf(train).getNextStartedActivityForResult();
		System.out.println("PROBE score=" + (score == null ? null : score.intent + " " + score.requestCode + " " + score.intent.getExtras()));
		System.out.println("PROBE prefs=" + train.getSharedPreferences("StoredInfo", 0).getString("trainresults", "?") + " best=" + train.getSharedPreferences("StoredInfo", 0).getInt("personalscore1", -1));
		TrainScoreScreen ss = Robolectric.buildActivity(TrainScoreScreen.class, score.intent).setup().windowFocusChanged(true).get();
		String[] ids = {"score", "plusbonusequals", "gainedexp", "levelup", "levelsgained", "personalbestscore", "nationalbestscore", "nationalbestcountry", "worldbestscore", "worldbestcountry"};
		for (int i = 0; i < 40; i++) {
			TestServer.waitFor(() -> false, 500);
			StringBuilder b = new StringBuilder("PROBE ss t=" + i);
			for (String id : ids) {
				TextView tv = ss.findViewById(ss.getResources().getIdentifier(id, "id", ss.getPackageName()));
				b.append(' ').append(id).append('=').append(tv.getText()).append(tv.isShown() ? "" : "(hidden)");
			}
			b.append(" buttons=").append(ss.findViewById(R.id.buttonsframe).isShown()).append(ss.findViewById(R.id.buttonplayagain).isShown());
			System.out.println(b);
			if (ss.findViewById(R.id.buttonplayagain).isShown()) break;
		}
		HomeDefaultTest.tap(ss.findViewById(R.id.buttonplayagain));
		System.out.println("PROBE ss result=" + shadowOf(ss).getResultCode() + " " + (shadowOf(ss).getResultIntent() == null ? null : shadowOf(ss).getResultIntent().getExtras()) + " finishing=" + ss.isFinishing());
		System.out.println("PROBE requests=" + TestServer.server.requests);
	}

	static int visible(TrainPhysiqueCustomView v) {
		int n = 0;
		for (int i = 13; i < 93; i++) if (v.state.channels[i] != null && v.state.channels[i].isVisible()) n++;
		return n;
	}

	/** The host's surface for a SurfaceView: Robolectric gives none, so frames are drawn into a bitmap of the view's size. */
	static android.view.SurfaceHolder surface(View view) {
		android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
		return (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(TrainingTest.class.getClassLoader(), new Class<?>[]{android.view.SurfaceHolder.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getSurface": return surface;
				case "lockCanvas": return new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
				default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
	}
}
