/*
 * Runs the home screen for the player's dragon: an animated dragon on a sprite surface, a slide-in
 * details panel of server statistics, buttons that open other screens, a purchase popup for
 * storage upgrades and a panel for incoming duel challenges. Two ServerThread clients do the
 * network work: dataClient fetches dragon data and handles purchases and reports to
 * PurchaseHandler, while pvpClient polls for challenges, sends answers and reports to
 * PvpResponseHandler. CountdownHandler and ViewPositionHandler turn render and animation ticks
 * into UI changes. The scene and both clients are built once on first window focus. Around other
 * activities they are torn down and then rebuilt through needsRebuild, and onPause, openActivity
 * and closeGame pause or stop them with bounded waits. DragonTouchListener sends each release to
 * the popup, the challenge panel or a button, and three lock flags allow only one press at a time.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Inherits repurchase, setServerCom and the handler field from BillingActivity. The four message
 * handlers below are fields created with the activity, so they exist before any server thread that
 * posts to them is built.
 */
public class HomeDragon extends BillingActivity {
	/**
	 * Static, so it survives when Android recreates the activity in the same process.
	 * onWindowFocusChanged runs its one-time sprite and thread setup only while this is false, and
	 * the touch listener ignores every event until it is true. releaseResources clears it when the
	 * screen closes.
	 */
	public static boolean viewsReady = false;
	/**
	 * Static orientation flag, true by default. onConfigurationChanged updates it, and onCreate
	 * uses it to decide whether a restored activity re-runs GameInitializer and resets viewsReady.
	 */
	static boolean isLandscape = true;

	/**
	 * True only from the end of onResume until a pause, close or activity switch begins. It gates
	 * the first-time setup and touch handling, and it picks the retry delay in the pvp handler: 2
	 * while active, 5 otherwise.
	 */
	boolean isActive = false;
	/**
	 * Cleared when a release lands on the popup or on the challenge panel, so the same release is
	 * not also dispatched to the button underneath.
	 */
	boolean touchConsumed = true;
	/**
	 * Despite the names, these work as busy locks: the touch listener accepts a down, cancel or up
	 * only while the matching flag is false, and swallows moves while moveAllowed is false.
	 * setTouchAllowed(true) therefore blocks input while a request is in flight, and the handlers,
	 * onResume or a scroll set the flags back to false.
	 */
	boolean pressAllowed = false, releaseAllowed = false, moveAllowed = false;
	/**
	 * Set by openActivity after it recycles the sprite bitmaps. onResume then reloads the dragon,
	 * popup and frame bitmaps once and clears the flag.
	 */
	boolean needsRebuild = false;
	/**
	 * Raw screen coordinates of the current press. touchStartX/Y feed the tap-distance checks and
	 * the region tests on the challenge panel.
	 */
	float lastTouchX, lastTouchY, touchStartX = 0.0F, touchStartY = 0.0F;
	/**
	 * Press and release times are currentTimeMillis cast to int. The cast drops high bits, but the
	 * difference of two nearby values still comes out right, and the tap-length checks use only
	 * that difference.
	 */
	int dragonIndex, touchDownTime, touchUpTime;
	/**
	 * Sprite slots inside dragonView, filled by setLayerOrder. Slots 3 to 12 are GUI elements
	 * (only the first three are built), slot 13 is the popup, and slots 14 to 21 are the eight
	 * pieces of one frame row.
	 */
	int[] guiElementIds = new int[10];
	int[] popupIds = new int[1];
	int[][] frameIds = new int[1][8];
	/**
	 * Dragon statistics indexed by position; updateDetailsText reads fixed indices from 10 to 86.
	 * When dragon data arrives, this field is pointed at the data client's own dragonValues array,
	 * so both then refer to the same object.
	 */
	float[] stats = new float[100];
	Context context;
	/**
	 * Each handler holds the activity through a WeakReference and is created with the instance, so
	 * a message handled after the activity has been collected is dropped instead of keeping the
	 * activity alive.
	 */
	private final ViewPositionHandler viewHandler = new ViewPositionHandler(this);
	private final PurchaseHandler purchaseHandler = new PurchaseHandler(this);
	private final PvpResponseHandler pvpHandler = new PvpResponseHandler(this);
	private final CountdownHandler countdownHandler = new CountdownHandler(this);
	/**
	 * dataClient carries dragon-data and purchase requests and reports to purchaseHandler.
	 * pvpClient polls for challenges, sends challenge answers and reports to pvpHandler. Both are
	 * created in onWindowFocusChanged, so they are null until the first focus setup.
	 */
	ServerThread dataClient, pvpClient;
	SoundPlayer soundPlayer;
	FullCustomView dragonView = null;
	/**
	 * Scratch field reused for the skin, pattern and close-button filters; it keeps whichever
	 * filter was built last.
	 */
	ColorMatrixColorFilter colorFilter;
	ViewAnimator viewAnimator;

	/**
	 * Copied from viewAnimator after the slide frames are registered. ViewPositionHandler uses
	 * viewTypes to choose between moving a view (1) and resizing it (2), and viewCount to bound
	 * its loop. views[i] must hold the view the animator tracks at index i.
	 */
	int[] viewTypes = new int[20];
	int viewCount = 0;
	View[] views = new View[5];

	/**
	 * Drops the references to the animator, the surface view and the pvp client and clears
	 * viewsReady. closeGame calls it after those objects are stopped and their bitmaps recycled;
	 * dataClient stays set.
	 */
	private void releaseResources() {
		viewsReady = false;
		viewAnimator = null;
		dragonView = null;
		pvpClient = null;
	}

	/**
	 * Fixes the sprite slot layout and passes the dragon's slot and the GUI slots to dragonView
	 * for ordering. It must run before any sprite is added, because every later add uses these
	 * indices; the dragon uses slot 2.
	 */
	private void setLayerOrder() {
		dragonIndex = 1+1;
		for (int i=3; i<13; i++) {
			guiElementIds[i-3] = i;
		}
		popupIds[0] = 13;

		for (int i=14; i<22; i++) {
			frameIds[0][i-14] = i;
		}

		dragonView.setDragonZpos(dragonIndex);
		dragonView.setGuiElementsZpos(guiElementIds);
	}

	/**
	 * Fills every text view on the details panel and the header meters from stats and from the
	 * StoredInfo preferences. Integer stats are rounded, fractions are shown as percentages
	 * through MathUtil.roundTo, and multipliers are shown as gains by subtracting 100 after
	 * scaling, so 1.25 shows as +25.0%. stats[35] is read as minutes, so 135 shows as 2h 15m. Win
	 * rate is wins over wins plus losses: 30 and 10 show as 30/10 (75.0%). The fourth and fifth
	 * columns of the grouped rows are fixed placeholders.
	 */
	private void updateDetailsText() {
		// All persisted dragon fields come from the private StoredInfo file. The defaults here,
		// such as an empty element, name "_" and level 0, are what appears before anything is
		// stored.
		SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

		((TextView) findViewById(R.id.dragonrace)).setText(prefs.getString("element", "")+" Dragon");
		((TextView) findViewById(R.id.detail4_value)).setText(String.valueOf(Math.round(stats[10])));
		((TextView) findViewById(R.id.detail5_value)).setText(String.valueOf(Math.round(stats[11])));
		((TextView) findViewById(R.id.detail6_value)).setText(String.valueOf(Math.round(stats[12])));
		((TextView) findViewById(R.id.detail7_value)).setText(String.valueOf("-"+MathUtil.roundTo(stats[20] , 2)));
		((TextView) findViewById(R.id.detail8_value)).setText(String.valueOf("-"+MathUtil.roundTo(stats[21]*100 , 2))+"%");
		((TextView) findViewById(R.id.detail9_value)).setText(String.valueOf("-"+MathUtil.roundTo(stats[22]*100 , 2))+"%");
		((TextView) findViewById(R.id.detail10_value)).setText(String.valueOf(Math.round(stats[13])));
		((TextView) findViewById(R.id.detail11_value)).setText(String.valueOf(MathUtil.roundTo(stats[23]*100 , 2))+"%");
		((TextView) findViewById(R.id.detail12_value)).setText(String.valueOf(Math.round(stats[14])));
		((TextView) findViewById(R.id.detail13_value)).setText(String.valueOf(MathUtil.roundTo(stats[24]*100 , 0))+"%");
		((TextView) findViewById(R.id.detail14_value)).setText(String.valueOf("+"+MathUtil.roundTo(stats[25]*100-100 , 2))+"%");
		((TextView) findViewById(R.id.detail15_value)).setText(String.valueOf(MathUtil.roundTo(stats[26]*100 , 3))+"%");
		((TextView) findViewById(R.id.detail16_value)).setText(String.valueOf(Math.round(stats[15])));
		((TextView) findViewById(R.id.detail17_value)).setText(String.valueOf(MathUtil.roundTo(stats[27]*100 , 2))+"%");
		((TextView) findViewById(R.id.detail18_value)).setText(String.valueOf("+"+MathUtil.roundTo(stats[28]*100-100 , 1))+"%");
		((TextView) findViewById(R.id.detail19_value)).setText(String.valueOf("+"+MathUtil.roundTo(stats[29]*100-100 , 1))+"%");
		((TextView) findViewById(R.id.detail20_value)).setText(String.valueOf(Math.round(stats[16])));
		((TextView) findViewById(R.id.detail21_value)).setText(String.valueOf(Math.round(stats[30])));
		((TextView) findViewById(R.id.detail22_value)).setText(String.valueOf(Math.round(stats[17])));
		((TextView) findViewById(R.id.detail23_value)).setText(String.valueOf(MathUtil.roundTo(stats[31]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail24_value)).setText(String.valueOf(MathUtil.roundTo(stats[32]*100 , 1))+"% - "+String.valueOf(MathUtil.roundTo(stats[33]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail25_value)).setText(String.valueOf(Math.round(stats[18])));
		((TextView) findViewById(R.id.detail26_value)).setText("+"+String.valueOf(Math.round(stats[34])));

		((TextView) findViewById(R.id.tillnextturn_value)).setText(String.valueOf(((int)stats[35])/60)+"h "+String.valueOf(Math.round(stats[35])%60)+"m");
		((TextView) findViewById(R.id.turnsspent_value)).setText(String.valueOf(MathUtil.roundTo(stats[36], 1)));
		((TextView) findViewById(R.id.detail29_value)).setText(String.valueOf(MathUtil.roundTo(stats[37] , 1)));
		((TextView) findViewById(R.id.detail30_value)).setText(String.valueOf(MathUtil.roundTo(stats[38] , 2)));

		((TextView) findViewById(R.id.detail31_value)).setText(String.valueOf(Math.round(stats[39])));
		((TextView) findViewById(R.id.detail32_value)).setText(String.valueOf(Math.round(stats[40])));
		((TextView) findViewById(R.id.detail33_value)).setText(String.valueOf(Math.round(stats[41])));
		((TextView) findViewById(R.id.winrate_value)).setText(String.valueOf(Math.round(stats[42]))+"/"+String.valueOf(Math.round(stats[43]))+" ("+String.valueOf(MathUtil.roundTo(stats[42]/(stats[43]+stats[42])*100 , 2))+"%)");
		((TextView) findViewById(R.id.detail34_value)).setText(String.valueOf(Math.round(stats[44]))+"/"+String.valueOf(Math.round(stats[45]))+" ("+String.valueOf(MathUtil.roundTo(stats[44]/(stats[44]+stats[45])*100 , 2))+"%)");
		((TextView) findViewById(R.id.detail35_value)).setText(String.valueOf(Math.round(stats[71])));
		((TextView) findViewById(R.id.trainrecord_value)).setText(String.valueOf(Math.round(stats[46])));
		((TextView) findViewById(R.id.detail36_value)).setText(String.valueOf(Math.round(stats[47])));

		((TextView) findViewById(R.id.explored_value)).setText(String.valueOf(MathUtil.roundTo(stats[48]*100 , 4))+"%");
		((TextView) findViewById(R.id.traitsunlocked_value)).setText(String.valueOf(Math.round(stats[55])+Math.round(stats[57])+Math.round(stats[59])));
		((TextView) findViewById(R.id.skillslearned_value)).setText(String.valueOf(Math.round(stats[49])+Math.round(stats[51])+Math.round(stats[53])));

		((TextView) findViewById(R.id.detail40_value1)).setText(String.valueOf(Math.round(stats[49])+"/"+Math.round(stats[50])));
		((TextView) findViewById(R.id.detail40_value2)).setText(String.valueOf(Math.round(stats[51])+"/"+Math.round(stats[52])));
		((TextView) findViewById(R.id.detail40_value3)).setText(String.valueOf(Math.round(stats[53])+"/"+Math.round(stats[54])));
		((TextView) findViewById(R.id.detail40_value4)).setText(String.valueOf(Math.round(0.0F)+"/"+Math.round(0.0F)));
		((TextView) findViewById(R.id.detail40_value5)).setText(String.valueOf(Math.round(0.0F)+"/"+Math.round(0.0F)));

		((TextView) findViewById(R.id.detail41_value1)).setText(String.valueOf(Math.round(stats[55])+"/"+Math.round(stats[56])));
		((TextView) findViewById(R.id.detail41_value2)).setText(String.valueOf(Math.round(stats[57])+"/"+Math.round(stats[58])));
		((TextView) findViewById(R.id.detail41_value3)).setText(String.valueOf(Math.round(stats[59])+"/"+Math.round(stats[60])));
		((TextView) findViewById(R.id.detail41_value4)).setText(String.valueOf(Math.round(0.0F)+"/"+Math.round(0.0F)));
		((TextView) findViewById(R.id.detail41_value5)).setText(String.valueOf(Math.round(0.0F)+"/"+Math.round(0.0F)));

		((TextView) findViewById(R.id.detail42_value1)).setText(String.valueOf(MathUtil.roundTo(stats[61]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail42_value2)).setText(String.valueOf(MathUtil.roundTo(stats[62]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail42_value3)).setText(String.valueOf(MathUtil.roundTo(stats[63]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail42_value4)).setText("-");
		((TextView) findViewById(R.id.detail42_value5)).setText("-");

		((TextView) findViewById(R.id.detail44_value1)).setText(String.valueOf("+"+MathUtil.roundTo(stats[66]*100-100 , 1))+"%");
		((TextView) findViewById(R.id.detail44_value2)).setText(String.valueOf("+"+MathUtil.roundTo(stats[67]*100-100 , 1))+"%");
		((TextView) findViewById(R.id.detail44_value3)).setText(String.valueOf("+"+MathUtil.roundTo(stats[68]*100-100 , 1))+"%");
		((TextView) findViewById(R.id.detail44_value4)).setText("-");
		((TextView) findViewById(R.id.detail44_value5)).setText("-");

		((TextView) findViewById(R.id.detail45_value1)).setText(String.valueOf(MathUtil.roundTo(stats[72]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail45_value2)).setText(String.valueOf(MathUtil.roundTo(stats[73]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail45_value3)).setText(String.valueOf(MathUtil.roundTo(stats[74]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail45_value4)).setText("-");
		((TextView) findViewById(R.id.detail45_value5)).setText("-");

		((TextView) findViewById(R.id.detail46_value1)).setText(String.valueOf(MathUtil.roundTo(stats[77]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail46_value2)).setText(String.valueOf(MathUtil.roundTo(stats[78]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail46_value3)).setText(String.valueOf(MathUtil.roundTo(stats[79]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail46_value4)).setText("-");
		((TextView) findViewById(R.id.detail46_value5)).setText("-");

		((TextView) findViewById(R.id.detail37_value)).setText(String.valueOf(MathUtil.roundTo(stats[82]*100 , 2))+"%");
		((TextView) findViewById(R.id.detail38_value)).setText(String.valueOf(MathUtil.roundTo(stats[83]*100 , 2))+"%");

		((TextView) findViewById(R.id.detail49_value1)).setText(String.valueOf(MathUtil.roundTo(stats[84]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail49_value2)).setText(String.valueOf(MathUtil.roundTo(stats[85]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail49_value3)).setText(String.valueOf(MathUtil.roundTo(stats[86]*100 , 1))+"%");
		((TextView) findViewById(R.id.detail49_value4)).setText("-");
		((TextView) findViewById(R.id.detail49_value5)).setText("-");

		((TextView) findViewById(R.id.dragonname)).setText(prefs.getString("name", "_"));
		((TextView) findViewById(R.id.dragonage)).setText(prefs.getString("age"+prefs.getInt("maturity", 1), "Young"));
		((TextView) findViewById(R.id.actionpoints)).setText(String.valueOf(prefs.getInt("actionpoints", 0)));
		((TextView) findViewById(R.id.movementpoints)).setText(String.valueOf(prefs.getInt("movementpoints", 0)));
		((TextView) findViewById(R.id.battlepoints)).setText(String.valueOf(prefs.getInt("battlepoints", 0)));
		((TextView) findViewById(R.id.statpoints)).setText(String.valueOf(prefs.getFloat("statpoints", 0)));
		((TextView) findViewById(R.id.level)).setText(String.valueOf(prefs.getInt("level", 0)));
		((TextView) findViewById(R.id.physiquevalue)).setText(String.valueOf(prefs.getFloat("physique", 0)));
		((TextView) findViewById(R.id.mindvalue)).setText(String.valueOf(prefs.getFloat("mind", 0)));
		((TextView) findViewById(R.id.spiritvalue)).setText(String.valueOf(prefs.getFloat("spirit", 0)));
		((TextView) findViewById(R.id.exp)).setText(String.valueOf(Math.round(prefs.getFloat("currentexp", 0))));
		((TextView) findViewById(R.id.levelexp)).setText(String.valueOf(Math.round(prefs.getFloat("expneeded", 0))));

		// The width of the experience frame serves as the full length of all three meters. Views
		// report a width of 0 before the first layout pass, so the call from onCreate leaves the
		// meters empty until the data handler calls this again.
		int barmaxXts = findViewById(R.id.progressbarexpframe).getWidth();
		ImageView barxprog = (ImageView) findViewById(R.id.progressbarexp);

		ViewGroup.LayoutParams params2 = barxprog.getLayoutParams();
		// Meter length is frame width times value over maximum, with negative values floored at 0.
		// A 400 px frame with 150 of 600 exp gives 100 px.
		params2.width = Math.round(barmaxXts*(Math.max(prefs.getFloat("currentexp", 0), 0)/prefs.getFloat("expneeded", 0)));
		barxprog.setLayoutParams(params2);

		((TextView) findViewById(R.id.rage)).setText(String.valueOf(Math.round(prefs.getFloat("rage", 0))));
		((TextView) findViewById(R.id.maxrage)).setText(String.valueOf(Math.round(prefs.getFloat("maxrage", 0))));

		ImageView barxrage = (ImageView) findViewById(R.id.ragemeter);

		ViewGroup.LayoutParams params3 = barxrage.getLayoutParams();
		// Rage uses the same formula against maxrage, still measured against the experience
		// frame's width.
		params3.width = Math.round(barmaxXts*(Math.max(prefs.getFloat("rage", 0), 0)/prefs.getFloat("maxrage", 0)));
		barxrage.setLayoutParams(params3);

		((TextView) findViewById(R.id.hunger)).setText(String.valueOf(MathUtil.roundTo(prefs.getFloat("hunger", 0), 2))+"%");
		((TextView) findViewById(R.id.hungerexpbonus)).setText("Exp Bonus: "+String.valueOf(MathUtil.roundTo(prefs.getFloat("hungerexpbonus", 0)*100, 2))+"%");
		((TextView) findViewById(R.id.lightradius)).setText(String.valueOf(MathUtil.roundTo(prefs.getFloat("lightradius", 0), 2)));

		ImageView barxhunger = (ImageView) findViewById(R.id.hungermeter);

		ViewGroup.LayoutParams params = barxhunger.getLayoutParams();
		// The hunger meter uses the same width formula, with maxhunger as the maximum.
		params.width = Math.round(barmaxXts*(Math.max(prefs.getFloat("hunger", 0), 0)/prefs.getFloat("maxhunger", 0)));
		barxhunger.setLayoutParams(params);

		// hunger is clamped to 50..93% and mapped onto a hue shift for the meter tint
		ColorFilter filter = ColorFilters.hueFilter(Math.round(Math.max(Math.min(prefs.getFloat("hunger", 0)/100, 0.93F), 0.5F)*(430-50)-315.4F)*-1);

		// The body and both end caps of the meter share the hue filter built above. Worked
		// through: hunger 70 gives 0.70*380-315.4 = -49.4, which rounds to -49 and is negated to
		// 49. Any hunger at or below 50 gives 125, and any at or above 93 gives -38.
		barxhunger.setColorFilter(filter);
		((ImageView) findViewById(R.id.hungermeter_left)).setColorFilter(filter);
		((ImageView) findViewById(R.id.hungermeter_right)).setColorFilter(filter);
	}

	/**
	 * Wraps the sprite at index in a frame made of the eight sprites in frameIds[frameIdRow].
	 * Positions 0, 2, 4 and 6 are the corners, clockwise from top left; positions 1, 3, 5 and 7
	 * are the top, right, bottom and left edges. The top-left corner is centred on the target's
	 * top-left point, and each edge is stretched to the target's width or height minus one
	 * corner's size. The frame sprites must already exist, from the focus setup or the onResume
	 * rebuild.
	 */
	private void layoutFrame(int index, int frameIdRow) {
		Sprite target = dragonView.sprites[index];
		int leftX = target.getX()-dragonView.sprites[frameIds[frameIdRow][0]].getWidth2()/2;
		int topY = target.getY()-dragonView.sprites[frameIds[frameIdRow][0]].getHeight2()/2;
		// Example: a 300x200 target at (100,50) with 20x20 corners gives leftX 90, topY 40 and
		// edge lengths 280 and 180. The corners land at (90,40), (390,40), (390,240) and (90,240).
		int widthOffset = target.getWidth2()-dragonView.sprites[frameIds[frameIdRow][0]].getWidth2();
		int heightOffset = target.getHeight2()-dragonView.sprites[frameIds[frameIdRow][0]].getHeight2();
		dragonView.sprites[frameIds[frameIdRow][0]].setPosition(leftX, topY);
		dragonView.sprites[frameIds[frameIdRow][0]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][2]].setPosition(target.getWidth2()+leftX, topY);
		dragonView.sprites[frameIds[frameIdRow][2]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][4]].setPosition(target.getWidth2()+leftX, target.getHeight2()+topY);
		dragonView.sprites[frameIds[frameIdRow][4]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][6]].setPosition(leftX, target.getHeight2()+topY);
		dragonView.sprites[frameIds[frameIdRow][6]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][1]].setPosition(dragonView.sprites[frameIds[frameIdRow][0]].getWidth2()+leftX, topY);
		dragonView.sprites[frameIds[frameIdRow][1]].setSizeAll(widthOffset, dragonView.sprites[frameIds[frameIdRow][1]].getHeight2());
		dragonView.sprites[frameIds[frameIdRow][1]].setDrawEnabled(true);
		// The right edge is placed so its outer side lines up with the outer side of the top-right
		// corner, even when the edge sprite is narrower than the corner. The bottom edge below is
		// aligned the same way against the bottom-right corner.
		dragonView.sprites[frameIds[frameIdRow][3]].setPosition(target.getWidth2()+leftX+dragonView.sprites[frameIds[frameIdRow][2]].getWidth2()-dragonView.sprites[frameIds[frameIdRow][3]].getWidth2(), dragonView.sprites[frameIds[frameIdRow][0]].getHeight2()+topY);
		dragonView.sprites[frameIds[frameIdRow][3]].setSizeAll(dragonView.sprites[frameIds[frameIdRow][3]].getWidth2(), heightOffset);
		dragonView.sprites[frameIds[frameIdRow][3]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][5]].setPosition(dragonView.sprites[frameIds[frameIdRow][0]].getWidth2()+leftX, target.getHeight2()+topY+dragonView.sprites[frameIds[frameIdRow][4]].getHeight2()-dragonView.sprites[frameIds[frameIdRow][5]].getHeight2());
		dragonView.sprites[frameIds[frameIdRow][5]].setSizeAll(widthOffset, dragonView.sprites[frameIds[frameIdRow][5]].getHeight2());
		dragonView.sprites[frameIds[frameIdRow][5]].setDrawEnabled(true);
		dragonView.sprites[frameIds[frameIdRow][7]].setPosition(leftX, topY+dragonView.sprites[frameIds[frameIdRow][0]].getHeight2());
		dragonView.sprites[frameIds[frameIdRow][7]].setSizeAll(dragonView.sprites[frameIds[frameIdRow][7]].getWidth2(), heightOffset);
		dragonView.sprites[frameIds[frameIdRow][7]].setDrawEnabled(true);
	}

	/**
	 * Hides all eight pieces of one frame row; it is called whenever the popup it surrounds is
	 * closed.
	 */
	private void hideFrame(int frameIdRow) {
		for (int i=0; i<8; i++) {
			dragonView.sprites[frameIds[frameIdRow][i]].setDrawEnabled(false);
		}
	}

	/**
	 * Creates the sound player with 10 as its constructor argument and loads its sounds. onPause
	 * releases it, and onResume or the first focus setup recreate it when it is null.
	 */
	private void initSoundPlayer() {
		soundPlayer = new SoundPlayer(this, 10);

		soundPlayer.loadSounds();

		soundPlayer.loadSounds();
	}

	/**
	 * Leaves this screen for another activity. It slides the challenge panel and its two numbers
	 * above the top edge and drops a running countdown. It then pauses the animator, timers and
	 * render loop and waits for them to go idle before stopping them. It recycles the sprite
	 * bitmaps and sets needsRebuild so onResume reloads them. Call it only after the first focus
	 * setup, since it uses both server threads and the animator directly. duration is passed on as
	 * the request code.
	 */
	protected void openActivity(Class<?> cls, int duration, String mode) {
		dragonView.spriteIndex.startMoveTo(dragonView.sprites[guiElementIds[0]], 0, 2, 40);
		// The target y is 10 dp plus the panel's height above the top edge, the same resting place
		// the panel gets in the first setup. The two counters use the panel's height, so all three
		// leave together.
		dragonView.spriteIndex.moveToYSpeed(dragonView.sprites[guiElementIds[0]], -DensityUtils.dpToPx(10)-dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);
		dragonView.spriteIndex.startMoveTo(dragonView.sprites[guiElementIds[1]], 0, 2, 40);
		dragonView.spriteIndex.moveToYSpeed(dragonView.sprites[guiElementIds[1]], -DensityUtils.dpToPx(10)-dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);
		dragonView.spriteIndex.startMoveTo(dragonView.sprites[guiElementIds[2]], 0, 2, 40);
		dragonView.spriteIndex.moveToYSpeed(dragonView.sprites[guiElementIds[2]], -DensityUtils.dpToPx(10)-dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);

		// A countdown still running on exit is dropped, and a new monitor poll is scheduled after
		// 2 unless a mood update is already pending.
		if (dragonView.countdownMs > 0 && !pvpClient.moodPending) {
			dragonView.countdownMs = 0;
			pvpClient.setUpdateWithDelay(2.0F, true);
		}

		// isActive goes false first, so the touch listener stops accepting input during the
		// teardown.
		isActive = false;

		viewAnimator.pause();

		dataClient.stopTimer();
		pvpClient.stopTimer();

		dragonView.pauseLoop();

		// All four wait loops share one 1000 ms budget. If the pvp client takes 600 ms to go idle,
		// the data client, render thread and animator together get the remaining 400 ms, and the
		// method carries on even if something is still running.
		int ct = 1000;

		if (pvpClient != null) {
			// Each wait polls every 10 ms while either the thread or its connection reports that
			// it is running; the single | evaluates both flags.
			while ((pvpClient.running | pvpClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dataClient != null) {
			while ((dataClient.running | dataClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dragonView != null) {
			while (dragonView.threadRunning && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (viewAnimator != null) {
			while (viewAnimator.running && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		// Once the waits end, the paused workers are stopped.
		viewAnimator.stop();
		dataClient.pause();
		pvpClient.pause();
		dragonView.stopLoop();

		// A fresh 1000 ms budget covers a second wait, for the two server threads only, before the
		// bitmaps are recycled.
		ct = 1000;

		if (pvpClient != null) {
			while ((pvpClient.running | pvpClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dataClient != null) {
			while ((dataClient.running | dataClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		// Set before recycling so that onResume knows the sprites no longer hold usable bitmaps.
		needsRebuild = true;

		dragonView.recycleBitmaps();

		// The launched screen receives this activity's name under "parent" and the caller's mode
		// string.
		Intent in = new Intent(this, cls);
		in.putExtra("parent", "HomeDragon");
		in.putExtra("mode", mode);

		// The retry counters are reset so each client starts with a full allowance; the handlers
		// give up after 5 authentication failures.
		if (dataClient != null) {
			dataClient.defaultRetries = 0;
		}

		if (pvpClient != null) {
			pvpClient.defaultRetries = 0;
		}

		startActivityForResult(in, duration);
	}

	/**
	 * Sets all three touch locks at once. Passing true blocks the listener until a handler reply,
	 * a scroll or onResume sets them false again.
	 */
	public void setTouchAllowed(boolean bool) {
		pressAllowed = bool;
		moveAllowed = bool;
		releaseAllowed = bool;
	}

	/**
	 * Queues one request on dataClient made of the DRAGONDATA marker and the sections appended
	 * here. It does not send anything, so callers follow it with requestUpdate or
	 * setUpdateWithDelay.
	 */
	public void requestDragonData() {
		dataClient.setRequestType("Request");
		dataClient.appendRaw("DRAGONDATA");
		dataClient.appendPoints();
		dataClient.appendMaturity();
		dataClient.appendMood();
		dataClient.appendDragonData();
		dataClient.appendActiveEffects();
		dataClient.appendExp();
	}

	/**
	 * Back is ignored; the close button, through closeGame, is the way out of this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In Configuration, orientation 1 is portrait and 2 is landscape; any other value leaves
		// isLandscape unchanged.
		if (newConfig.orientation == 1) {
			isLandscape = false;
		}else if (newConfig.orientation == 2) {
			isLandscape = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is kept for the intents built inside the touch listener.
		context = this;
		super.onCreate(savedInstanceState);

		// When the activity is restored from saved state while in landscape, GameInitializer runs
		// again before the layout is inflated.
		if (savedInstanceState != null) {
			if (isLandscape) {
				GameInitializer.initialize(this, true);
			}
		}
		setContentView(R.layout.activity_home_dragon);

		// The custom surface view owns every sprite used below. It is looked up here but filled
		// only in onWindowFocusChanged.
		dragonView = (FullCustomView) findViewById(R.id.HomeDragonCustomView);

		((TextView) findViewById(R.id.dragonname)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.dragonage)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.dragonrace)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.leveltext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.level)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.hungertext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.lightradiustext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.actionpointstext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.movementpointstext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.battlepointstext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.statpointstext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.statsoverview)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.physiquetext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.mindtext)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.spirittext)).setTypeface(StartScreen.primitiveFont);

		((TextView) findViewById(R.id.actionpoints)).setTypeface(StartScreen.boldFont);
		((TextView) findViewById(R.id.movementpoints)).setTypeface(StartScreen.boldFont);
		((TextView) findViewById(R.id.battlepoints)).setTypeface(StartScreen.boldFont);
		((TextView) findViewById(R.id.statpoints)).setTypeface(StartScreen.boldFont);

		((TextView) findViewById(R.id.physiquevalue)).setTypeface(StartScreen.boldFont);
		((TextView) findViewById(R.id.mindvalue)).setTypeface(StartScreen.boldFont);
		((TextView) findViewById(R.id.spiritvalue)).setTypeface(StartScreen.boldFont);

		((TextView) findViewById(R.id.exp)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.separator)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.levelexp)).setTypeface(StartScreen.semiboldFont);

		((TextView) findViewById(R.id.hunger)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.hungerexpbonus)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.lightradius)).setTypeface(StartScreen.semiboldFont);

		((TextView) findViewById(R.id.dragonname)).bringToFront();
		((LinearLayout) findViewById(R.id.dragontypeframe)).bringToFront();

		// The first fill uses the stored preferences and the initial all-zero stats array. Server
		// values replace them when the first DRAGONDATA reply arrives.
		updateDetailsText();

		RelativeLayout parent = (RelativeLayout) findViewById(R.id.dynamicbuttonframe);

		// Each child of the button frame whose resource name begins with "button" gets its own
		// touch listener. The length check before substring stops names shorter than six
		// characters from throwing. Every child must have an id with a resource name, because
		// getResourceEntryName is called for each one.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			String temp = getResources().getResourceEntryName(child.getId());
			if ((temp.length() > 5) && (temp.substring(0, 6).equals("button"))) {
				child.setOnTouchListener(new DragonTouchListener());
			}
		}

		RelativeLayout parent2 = (RelativeLayout) findViewById(R.id.scrollview);

		// Children of the details container are styled by name. Names starting with "header" get
		// the primitive font and a 2 dp shadow; any other name of six or more characters gets the
		// semibold font and a 1 dp shadow. Such children are cast to TextView, so only text views
		// may carry those names.
		for (int j = 0; j < parent2.getChildCount(); j++) {
			View child2 = parent2.getChildAt(j);
			String temp2 = getResources().getResourceEntryName(child2.getId());
			if (temp2.length() > 5) {
				if (temp2.substring(0, 6).equals("header")) {
					((TextView)child2).setTypeface(StartScreen.primitiveFont);
					((TextView)child2).setShadowLayer(DensityUtils.dpToPx(2), DensityUtils.dpToPx(2), DensityUtils.dpToPx(2), 0xFF4A3C1A);
				}else {
					((TextView)child2).setTypeface(StartScreen.semiboldFont);
					((TextView)child2).setShadowLayer(1F, DensityUtils.dpToPx(1), DensityUtils.dpToPx(1), 0xFF4A3C1A);
				}
			}
		}

		// Any scroll of the details list resets the three touch locks to false, so the listener is
		// ready to accept a new press.
		findViewById(R.id.scrollviewroot).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				pressAllowed = false;
				moveAllowed = false;
				releaseAllowed = false;
			}
		});

		// The container itself, the exit button and the details backdrop also get listeners, so a
		// release over them reaches the id switch in the listener.
		findViewById(R.id.dynamicbuttonframe).setOnTouchListener(new DragonTouchListener());

		findViewById(R.id.detailsexit).setOnTouchListener(new DragonTouchListener());
		findViewById(R.id.detailsparent).setOnTouchListener(new DragonTouchListener());

		ScrollView parentScroll = (ScrollView) findViewById(R.id.scrollviewroot);
		ViewGroup.LayoutParams params1 = parentScroll.getLayoutParams();
		// The details list is 60.37% of the screen height tall and is placed 17.96% down. On a
		// 1080 px high screen that is 652 px tall, starting near 194 px.
		params1.height = Math.round(StartScreen.screenHeight*0.6037F);
		parentScroll.setLayoutParams(params1);

		findViewById(R.id.scrollviewroot).setY(StartScreen.screenHeight*0.1796F);
		((ImageView)(findViewById(R.id.detailsparent))).setX(StartScreen.screenWidth*0.24F);

		// viewsReady is static, so after a restore it may still be true from the previous
		// instance. Clearing it makes onWindowFocusChanged build the sprites and threads again.
		if (savedInstanceState != null) {
			if (isLandscape) {
				viewsReady = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the home menu; the settings item is consumed without any action.
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops the data timer, pauses the animator and render loop, and waits up to 500 ms shared
	 * across the three waits before stopping them. It then redraws the surface once if it is
	 * visible and waits up to another 500 ms for the data client. Music fades to zero and the
	 * sound player is released. pvpClient is not touched here, and onResume restarts it. Each step
	 * checks for null because onPause can run before the first focus setup.
	 */
	@Override
	protected void onPause() {
		isActive = false;
		if (dataClient != null) {
			dataClient.stopTimer();
		}

		if (viewAnimator != null) {
			viewAnimator.pause();
		}
		if (dragonView != null)
			dragonView.pauseLoop();

		int ct = 500;

		if (dataClient != null) {
			while ((dataClient.running | dataClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dragonView != null) {
			while (dragonView.threadRunning && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (viewAnimator != null) {
			while (viewAnimator.running && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dataClient != null) {
			dataClient.pause();
		}

		if (viewAnimator != null) {
			viewAnimator.stop();
		}
		if (dragonView != null)
			dragonView.stopLoop();

		if ((dragonView != null) && (dragonView.getVisibility() == SurfaceView.VISIBLE)) {
			dragonView.redrawCanvas();
		}

		ct = 500;

		if (dataClient != null) {
			while ((dataClient.running | dataClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (StartScreen.soundManager != null) {
			// Music fades to volume 0 over 3. onResume fades it back to 0.35 or restarts the cave
			// track.
			StartScreen.soundManager.fadeSound("music", 3F, 0.0F, false);
		}

		if (soundPlayer != null) {
			soundPlayer.release();

			soundPlayer = null;
		}

		super.onPause();
	}

	/**
	 * Restarts what onPause stopped. Server calls run only once the clients exist: the data client
	 * gets a fresh dragon-data request and restarts, and the pvp client restarts with a monitor
	 * poll marked ready. After an openActivity round trip, needsRebuild reloads every bitmap that
	 * was recycled. The touch locks are cleared and isActive is set last, so the listener accepts
	 * input only once everything is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (soundPlayer == null) {
			initSoundPlayer();
		}

		DebugLog.logVerbose("onResume", "Called!");

		// dataClient is null before the first focus setup, so nothing is sent here on the very
		// first resume.
		if (dataClient != null) {
			requestDragonData();
			dataClient.requestUpdate();
			dataClient.restart();
		}

		if (pvpClient != null) {
			pvpClient.restart();

			pvpClient.setRequestType("Request");
			pvpClient.appendPvpMonitor();
			pvpClient.markReady();
		}

		// The rebuild mirrors the first setup in onWindowFocusChanged, but it replaces bitmaps on
		// the existing dragon sprite with setBitmap instead of adding the sprite again. Both paths
		// must be changed together.
		if (needsRebuild) {
			SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
			BitmapTransformer transformer = new BitmapTransformer();
			BitmapLoader loader = new BitmapLoader();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = false;
			opts.inScaled = false;
			opts.inMutable = false;

			// With nothing stored, the defaults give race 1 and pattern 1; a pattern type of 0
			// means no pattern layer.
			final int patternType = prefs.getInt("patterntype", 1);
			final int race = prefs.getInt("race", 1);

			// The race sheet is decoded at 5376 by 160 dp and cut into 24 tiles of 224 dp each.
			// Under low memory the transformer halves it before tiling.
			Bitmap dragonBmp = loader.decodeSized(getResources().getIdentifier("dragonrace"+String.valueOf(race), "drawable", StartScreen.packageName), DensityUtils.dpToPx(5376), DensityUtils.dpToPx(160), opts);
			if (MemoryUtils.isMemoryLow()) {
				transformer.setScale(true, 0.5F);
			}
			dragonBmp = transformer.scaleToDpTiles(dragonBmp, 5376, 160, true, 24);

			dragonView.sprites[dragonIndex].setBitmap(0, dragonBmp);
			if (patternType > 0) {
				dragonBmp = loader.decodeSized(getResources().getIdentifier("skinpattern"+String.valueOf(patternType), "drawable", StartScreen.packageName), DensityUtils.dpToPx(5376), DensityUtils.dpToPx(160), opts);
				dragonBmp = transformer.scaleToDpTiles(dragonBmp, 5376, 160, true, 24);

				dragonView.sprites[dragonIndex].setBitmap(1, dragonBmp);
				dragonView.sprites[dragonIndex].setActive(1, true);
				dragonView.sprites[dragonIndex].resetFrameIndices(0, 1);
			}

			// The skin filter and the pattern filter are each built from their four stored integer
			// values.
			colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));

			dragonView.sprites[dragonIndex].setFilter(0, colorFilter);
			if (patternType > 0) {
				colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("patterncolorbri", 1), prefs.getInt("patterncolorcon", 1), prefs.getInt("patterncolorsat", 1), prefs.getInt("patterncolorhue", 1));

				dragonView.sprites[dragonIndex].setFilter(1, colorFilter);
			}
			// The sprite takes the transformer's inverse scale before the transformer is set back
			// to 1.0, so the GUI bitmaps decoded after this are not shrunk.
			dragonView.sprites[dragonIndex].setScale(transformer.getInverseScale());
			transformer.setScale(false, 1.0F);

			int framePopupBackgroundBlack = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
			Bitmap popupBackgroundBlackBmp = BitmapFactory.decodeResource(getResources(), framePopupBackgroundBlack, opts);

			// The three GUI sprites share one decoded background bitmap as frame 0; frame 1 of the
			// panel gets the challenge artwork.
			dragonView.sprites[guiElementIds[0]].bitmaps[0] = popupBackgroundBlackBmp;
			dragonView.sprites[guiElementIds[1]].bitmaps[0] = popupBackgroundBlackBmp;
			dragonView.sprites[guiElementIds[2]].bitmaps[0] = popupBackgroundBlackBmp;

			Bitmap popupBackgroundWhiteBmp = loader.decodeSized(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), opts);
			popupBackgroundWhiteBmp = transformer.scaleToDp(popupBackgroundWhiteBmp, 230, 130, true);

			dragonView.sprites[guiElementIds[0]].bitmaps[1] = popupBackgroundWhiteBmp;

			// The popup sprite is added again with the same arguments as in the first setup: 60%
			// of the screen wide, 120 high and tint alpha 165. It then gets three hidden copies of
			// one button bitmap as frames 1 to 3.
			dragonView.addTextSprite(popupIds[0], "popup_background_black", 4, 15);
			dragonView.moveSprite(popupIds[0], 0, 0);
			dragonView.sprites[popupIds[0]].setSpriteSize(0, Math.round(StartScreen.screenWidth*0.6F), 120);
			dragonView.sprites[popupIds[0]].setTintAlphaAt(0, 165);

			Bitmap frameButtonBackgroundBlackBmp = loader.decodeSized(getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName), DensityUtils.dpToPx(211), DensityUtils.dpToPx(70), opts);
			frameButtonBackgroundBlackBmp = transformer.scaleToDp(frameButtonBackgroundBlackBmp, 211, 70, true);

			dragonView.sprites[popupIds[0]].addFrame(1, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(1, false);
			dragonView.sprites[popupIds[0]].resetSize(1);
			dragonView.sprites[popupIds[0]].addFrame(2, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(2, false);
			dragonView.sprites[popupIds[0]].resetSize(2);
			dragonView.sprites[popupIds[0]].addFrame(3, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(3, false);
			dragonView.sprites[popupIds[0]].resetSize(3);

			// Frame 1 is centred horizontally and placed at the start of text slot 2. The upgrade
			// button case later resizes and re-places all three buttons.
			dragonView.sprites[popupIds[0]].setOffsetRaw(1, (dragonView.sprites[popupIds[0]].widths[0]-dragonView.sprites[popupIds[0]].widths[1])/2, dragonView.sprites[popupIds[0]].lineStarts[2]);
			dragonView.sprites[popupIds[0]].setDrawAllFrames(true);
			dragonView.sprites[popupIds[0]].setDrawEnabled(false);

//rebuild
			for (int i=0; i<1; i++) {
				// Frame row 0 gets its eight pieces in layoutFrame order, corners at even
				// positions and edges at odd ones. Each is 20 by 20 and stays hidden until
				// layoutFrame shows it.
				dragonView.addTextSprite(frameIds[i][0], "silverframe_corner_left_upper", 1, 1);
				dragonView.sprites[frameIds[i][0]].setSize(20, 20);
				dragonView.sprites[frameIds[i][0]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][1], "silverframe_horizontal", 1, 1);
				dragonView.sprites[frameIds[i][1]].setSize(20, 20);
				dragonView.sprites[frameIds[i][1]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][2], "silverframe_corner_right_upper", 1, 1);
				dragonView.sprites[frameIds[i][2]].setSize(20, 20);
				dragonView.sprites[frameIds[i][2]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][3], "silverframe_vertical_right", 1, 1);
				dragonView.sprites[frameIds[i][3]].setSize(20, 20);
				dragonView.sprites[frameIds[i][3]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][4], "silverframe_corner_right_lower", 1, 1);
				dragonView.sprites[frameIds[i][4]].setSize(20, 20);
				dragonView.sprites[frameIds[i][4]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][5], "silverframe_horizontal_lower", 1, 1);
				dragonView.sprites[frameIds[i][5]].setSize(20, 20);
				dragonView.sprites[frameIds[i][5]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][6], "silverframe_corner_left_lower", 1, 1);
				dragonView.sprites[frameIds[i][6]].setSize(20, 20);
				dragonView.sprites[frameIds[i][6]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][7], "silverframe_vertical", 1, 1);
				dragonView.sprites[frameIds[i][7]].setSize(20, 20);
				dragonView.sprites[frameIds[i][7]].setDrawEnabled(false);
			}

			dragonView.resetSprites();

			needsRebuild = false;
		}

		if (dragonView != null)
			dragonView.resumeLoop();
		if (viewAnimator != null)
			viewAnimator.resume();

		// The touch locks are cleared here, so no press left over from before the pause keeps
		// input blocked.
		pressAllowed = false;
		releaseAllowed = false;
		moveAllowed = false;

		isActive = true;

		// If the cave track is not already on the music channel, it starts at 0.35 over 3.
		// Otherwise the volume lowered in onPause fades back to 0.35.
		if (StartScreen.soundManager != null) {
			if (!StartScreen.soundManager.isPlayingResource("music", "cave")) {
				StartScreen.soundManager.playSound("music", "cave", 3.0F, 0.35F, false, 0);
			}else {
				StartScreen.soundManager.fadeSound("music", 3F, 0.35F, false);
			}
		}
	}

	/**
	 * Only logs and defers to the default saving; no game state is put into the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		DebugLog.logVerbose("saveInstance!", "Called!");
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs the one-time setup the first time the window gains focus while the screen is active and
	 * viewsReady is false. It creates both server threads and builds the dragon sprite, the
	 * challenge panel with its stake and timer numbers, and the purchase popup with its frame. It
	 * then requests the first dragon data, sets up the slide animation for the details panel and
	 * finally sets viewsReady.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if ((isActive) && (!Boolean.valueOf(viewsReady))) {
			if (soundPlayer == null) {
				initSoundPlayer();
			}

			// Each thread reports to its own handler: the data thread to purchaseHandler and the
			// pvp thread to pvpHandler.
			dataClient = new ServerThread((BillingActivity)this, purchaseHandler);
			dataClient.start3();
			pvpClient = new ServerThread((BillingActivity)this, pvpHandler);
			pvpClient.start3();

			// The slot indices must be set before any sprite is added below.
			setLayerOrder();

			// The base frame rate is 25, and dragonView posts countdown ticks to countdownHandler.
			dragonView.setBaseFPS(25);
			dragonView.setHandler(countdownHandler);
			dragonView.setDrawEnabled(true);

			BitmapTransformer transformer = new BitmapTransformer();
			BitmapLoader loader = new BitmapLoader();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = false;
			opts.inScaled = false;
			opts.inMutable = false;

			SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

			Bitmap dragonBmp;
			if (MemoryUtils.isMemoryLow()) {
				transformer.setScale(true, 0.5F);
			}

			final int patternType = prefs.getInt("patterntype", 1);
			final int race = prefs.getInt("race", 1);

			// The same 5376 by 160 dp sheet in 24 tiles of 224 dp as in the rebuild; here the
			// low-memory scale is chosen before decoding.
			dragonBmp = loader.decodeSized(getResources().getIdentifier("dragonrace"+String.valueOf(race), "drawable", StartScreen.packageName), DensityUtils.dpToPx(5376), DensityUtils.dpToPx(160), opts);
			dragonBmp = transformer.scaleToDpTiles(dragonBmp, 5376, 160, true, 24);

			// The dragon sprite goes in its fixed slot with full alpha and 24 animation frames in
			// layer 0.
			dragonView.addBitmapSprite(dragonIndex, dragonBmp, 2, 0);
			dragonView.sprites[dragonIndex].alphaValue = 255;
			dragonView.sprites[dragonIndex].setActive(0, true);
			dragonView.sprites[dragonIndex].setSpriteFrameCount(0, 24);
			dragonView.sprites[dragonIndex].resetSize(0);

			// The pattern goes in frame 1 over the base skin in frame 0. Without a pattern, frame
			// 1 still gets a zero-size, inactive placeholder, so the sprite always has two frames;
			// setFilter(1) runs only when a pattern exists.
			if (patternType > 0) {
				dragonBmp = loader.decodeSized(getResources().getIdentifier("skinpattern"+String.valueOf(patternType), "drawable", StartScreen.packageName), DensityUtils.dpToPx(5376), DensityUtils.dpToPx(160), opts);
				dragonBmp = transformer.scaleToDpTiles(dragonBmp, 5376, 160, true, 24);

				dragonView.sprites[dragonIndex].addFrame(1, dragonBmp);
				dragonView.sprites[dragonIndex].setActive(1, true);
				dragonView.sprites[dragonIndex].setSpriteFrameCount(1, 24);
				dragonView.sprites[dragonIndex].resetSize(1);
			}else {
				int framesPopupBackground = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

				dragonBmp = BitmapFactory.decodeResource(getResources(), framesPopupBackground, opts);

				dragonView.sprites[dragonIndex].addFrame(1, dragonBmp);
				dragonView.sprites[dragonIndex].setSpriteSize(1, 0, 0);
				dragonView.sprites[dragonIndex].setActive(1, false);
			}

			dragonView.sprites[dragonIndex].setFrameDelay(dragonView.baseFps, 25);
			dragonView.sprites[dragonIndex].setDrawEnabled(true);
			dragonView.sprites[dragonIndex].setDrawAllFrames(true);
			dragonView.sprites[dragonIndex].resetFrameIndices(0, 1);

			colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));

			dragonView.sprites[dragonIndex].setFilter(0, colorFilter);
			if (patternType > 0) {
				colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("patterncolorbri", 1), prefs.getInt("patterncolorcon", 1), prefs.getInt("patterncolorsat", 1), prefs.getInt("patterncolorhue", 1));

				dragonView.sprites[dragonIndex].setFilter(1, colorFilter);
			}
			dragonView.sprites[dragonIndex].setScale(transformer.getInverseScale());
			// The sprite is centred horizontally, with its top at half the screen height minus its
			// height divided by 2.8. A 448x320 sprite on a 1920x1080 screen lands at (736, 426).
			dragonView.moveSprite(dragonIndex, StartScreen.screenWidth/2-dragonView.sprites[dragonIndex].getWidth2()/2, StartScreen.screenHeight/2-Math.round(dragonView.sprites[dragonIndex].getHeight2()/2.8F));
			transformer.setScale(false, 1.0F);

			Bitmap popupBackgroundWhiteBmp = loader.decodeSized(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), opts);
			popupBackgroundWhiteBmp = transformer.scaleToDp(popupBackgroundWhiteBmp, 230, 130, true);

			// The challenge panel uses frame 0 as the dark background and frame 1 as the challenge
			// artwork.
			dragonView.addTextSprite(guiElementIds[0], "popup_background_black", 2, 20);

			dragonView.sprites[guiElementIds[0]].addFrame(1, popupBackgroundWhiteBmp);

			// The background is as wide as the artwork but 22% shorter, and the offset below moves
			// it down by that 22%, so it covers only the lower part. With 300 px artwork it is 234
			// px high, starting 66 px down.
			dragonView.sprites[guiElementIds[0]].setSpriteSizeAt(0, Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)), dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)-Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.22F));

			// The panel starts 10 dp plus its own height above the screen, out of sight. A
			// challenge slides it to y 0; openActivity, a pvp response or an expired countdown
			// slide it back here.
			dragonView.moveSprite(guiElementIds[0], StartScreen.screenWidth/2-dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)/2, -DensityUtils.dpToPx(10)-dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1));
			dragonView.sprites[guiElementIds[0]].setOffset(0, 0, Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.22F));
			dragonView.sprites[guiElementIds[0]].setDrawAllFrames(true);
			dragonView.sprites[guiElementIds[0]].setTintAlphaAt(0, 0);
			dragonView.sprites[guiElementIds[0]].setCenterAlignedAll(true);
			dragonView.sprites[guiElementIds[0]].setDrawEnabled(true);

			// The stake counter is centred at 17.16% of the panel width and starts at 1; only the
			// touch listener changes its text after this.
			dragonView.addTextSprite(guiElementIds[1], "popup_background_black", 1, 1);
			dragonView.setSpriteOffset(guiElementIds[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
			dragonView.moveSprite(guiElementIds[1], dragonView.sprites[guiElementIds[0]].getX()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)*0.1716F)-dragonView.sprites[guiElementIds[1]].getWidth2()/2, dragonView.sprites[guiElementIds[0]].getY());

			dragonView.sprites[guiElementIds[1]].setOffsetY(0, Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.1292F));
			dragonView.sprites[guiElementIds[1]].addText("1", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
			dragonView.sprites[guiElementIds[1]].setCenterAligned(0, true);
			dragonView.sprites[guiElementIds[1]].setDrawAllFrames(true);
			dragonView.sprites[guiElementIds[1]].setTintAlphaAt(0, 0);
			dragonView.sprites[guiElementIds[1]].setDrawEnabled(true);

			// The countdown number sits at 80.94% of the panel width and starts at 10. Both
			// numbers are lowered by 12.92% of the panel height.
			dragonView.addTextSprite(guiElementIds[2], "popup_background_black", 1, 1);
			dragonView.setSpriteOffset(guiElementIds[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
			dragonView.moveSprite(guiElementIds[2], dragonView.sprites[guiElementIds[0]].getX()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)*0.8094F), dragonView.sprites[guiElementIds[0]].getY());
			dragonView.sprites[guiElementIds[2]].setOffsetY(0, Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.1292F));
			dragonView.sprites[guiElementIds[2]].addText("10", 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
			dragonView.sprites[guiElementIds[2]].setDrawAllFrames(true);
			dragonView.sprites[guiElementIds[2]].setTintAlphaAt(0, 0);
			dragonView.sprites[guiElementIds[2]].setDrawEnabled(true);

			// Popup construction is the same as in the onResume rebuild.
			dragonView.addTextSprite(popupIds[0], "popup_background_black", 4, 15);
			dragonView.moveSprite(popupIds[0], 0, 0);
			dragonView.sprites[popupIds[0]].setSpriteSize(0, Math.round(StartScreen.screenWidth*0.6F), 120);
			dragonView.sprites[popupIds[0]].setTintAlphaAt(0, 165);

			Bitmap frameButtonBackgroundBlackBmp = loader.decodeSized(getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName), DensityUtils.dpToPx(211), DensityUtils.dpToPx(70), opts);
			frameButtonBackgroundBlackBmp = transformer.scaleToDp(frameButtonBackgroundBlackBmp, 211, 70, true);

			dragonView.sprites[popupIds[0]].addFrame(1, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(1, false);
			dragonView.sprites[popupIds[0]].resetSize(1);
			dragonView.sprites[popupIds[0]].addFrame(2, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(2, false);
			dragonView.sprites[popupIds[0]].resetSize(2);
			dragonView.sprites[popupIds[0]].addFrame(3, frameButtonBackgroundBlackBmp);
			dragonView.sprites[popupIds[0]].setActive(3, false);
			dragonView.sprites[popupIds[0]].resetSize(3);

			dragonView.sprites[popupIds[0]].setOffsetRaw(1, (dragonView.sprites[popupIds[0]].widths[0]-dragonView.sprites[popupIds[0]].widths[1])/2, dragonView.sprites[popupIds[0]].lineStarts[2]);
			dragonView.sprites[popupIds[0]].setDrawAllFrames(true);
			dragonView.sprites[popupIds[0]].setDrawEnabled(false);

			for (int i=0; i<1; i++) {
				dragonView.addTextSprite(frameIds[i][0], "silverframe_corner_left_upper", 1, 1);
				dragonView.sprites[frameIds[i][0]].setSize(20, 20);
				dragonView.sprites[frameIds[i][0]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][1], "silverframe_horizontal", 1, 1);
				dragonView.sprites[frameIds[i][1]].setSize(20, 20);
				dragonView.sprites[frameIds[i][1]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][2], "silverframe_corner_right_upper", 1, 1);
				dragonView.sprites[frameIds[i][2]].setSize(20, 20);
				dragonView.sprites[frameIds[i][2]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][3], "silverframe_vertical_right", 1, 1);
				dragonView.sprites[frameIds[i][3]].setSize(20, 20);
				dragonView.sprites[frameIds[i][3]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][4], "silverframe_corner_right_lower", 1, 1);
				dragonView.sprites[frameIds[i][4]].setSize(20, 20);
				dragonView.sprites[frameIds[i][4]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][5], "silverframe_horizontal_lower", 1, 1);
				dragonView.sprites[frameIds[i][5]].setSize(20, 20);
				dragonView.sprites[frameIds[i][5]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][6], "silverframe_corner_left_lower", 1, 1);
				dragonView.sprites[frameIds[i][6]].setSize(20, 20);
				dragonView.sprites[frameIds[i][6]].setDrawEnabled(false);
				dragonView.addTextSprite(frameIds[i][7], "silverframe_vertical", 1, 1);
				dragonView.sprites[frameIds[i][7]].setSize(20, 20);
				dragonView.sprites[frameIds[i][7]].setDrawEnabled(false);
			}

			dragonView.spriteIndex.setCount(20);

			// The first dragon-data request goes out right away. Its reply fills stats and sends
			// the first pvp monitor poll.
			requestDragonData();
			dataClient.requestUpdate();

			viewAnimator = new ViewAnimator(this, viewHandler);
			viewAnimator.start();
			viewAnimator.stop();
			viewAnimator = new ViewAnimator(this, viewHandler);
			viewAnimator.start();
			viewAnimator.maxViews = 20;

			// The details panel starts one screen height above its place and is registered as a
			// slide frame with 120. views[0] must be this view so ViewPositionHandler moves the
			// right one.
			findViewById(R.id.detailsframe).setY(-StartScreen.screenHeight);
			viewAnimator.addSlideFrame("detailsframe", 120, 0.0F);
			views[0] = findViewById(R.id.detailsframe);

			// The animator's type and count arrays are copied into the fields that
			// ViewPositionHandler reads.
			int[] temp1 = viewAnimator.getViewTypes();
			int temp2 = viewAnimator.getViewCount();

			viewTypes = temp1;

			viewCount = temp2;

			findViewById(R.id.detailsframe).setVisibility(View.VISIBLE);
			findViewById(R.id.detailsframe).bringToFront();

			findViewById(R.id.detailsexit).bringToFront();
			findViewById(R.id.detailsparent).bringToFront();

			dragonView.spriteIndex.deactivateAll();

			dragonView.resetSprites();

			if (viewAnimator != null)
				viewAnimator.resume();
			if (dataClient != null)
				dataClient.restart();
			if (pvpClient != null)
				pvpClient.restart();
			if (dragonView != null)
				dragonView.resumeLoop();

			viewAnimator.resume();
			dataClient.markReady();
			pvpClient.markReady();
			dragonView.requestStop();

			// dataClient is passed to the inherited setServerCom.
			setServerCom(dataClient);

			// Set last, so the touch listener stays inert until the whole scene exists and the
			// setup is not repeated on later focus changes.
			viewsReady = true;
		}

		DebugLog.logVerbose("On window Focus", "true");
	}

	/**
	 * Shuts the screen down for good. It stops the timers and pauses the workers, then waits up to
	 * 1000 ms shared across four loops. It removes pending messages and shuts down both clients,
	 * destroys the render loop and recycles bitmaps. Finally it releases sound and finishes the
	 * activity.
	 */
	protected void closeGame() {
		isActive = false;

		if (pvpClient != null) {
			pvpClient.stopTimer();
		}

		if (viewAnimator != null) {
			viewAnimator.pause();

			viewAnimator.pause();
		}
		if (dragonView != null) {
			dragonView.resumeLoop();
			dragonView.pauseLoop();
		}

		if (dataClient != null) {
			dataClient.stopTimer();
		}

		int ct = 1000;

		if (pvpClient != null) {
			while ((pvpClient.running | pvpClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dataClient != null) {
			while ((dataClient.running | dataClient.connection.running) && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (dragonView != null) {
			while (dragonView.threadRunning && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		if (viewAnimator != null) {
			while (viewAnimator.running && ct > 0) {
				SystemClock.sleep(10);
				ct -= 10;
			}
		}

		// Removes queued messages whose what is 1 from each of this activity's four handlers; the
		// inherited handler is cleared of all callbacks and messages.
		purchaseHandler.removeMessages(1);
		viewHandler.removeMessages(1);
		pvpHandler.removeMessages(1);
		countdownHandler.removeMessages(1);

		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		if (pvpClient != null)
			pvpClient.shutdown();

		if (viewAnimator != null) {
			viewAnimator.stop();
		}
		if (dragonView != null) {
			dragonView.destroyLoop();
		}
		if (dataClient != null) {
			dataClient.shutdown();
		}

		dragonView.recycleBitmaps();

		releaseResources();

		if (soundPlayer != null) {
			soundPlayer.release();

			soundPlayer = null;
		}

		finish();
	}

	/**
	 * Handles every reply from dataClient by its trigger string. Purchase replies retry, restart
	 * the app or complete the purchase. Failed dragon-data requests are retried, and successful
	 * dragon data replaces stats, redraws the details and sends a pvp monitor poll. Paths that do
	 * not return early end with setResumed(false) on the data client.
	 */
	private static class PurchaseHandler extends Handler {
		private final WeakReference<HomeDragon> dragonRef;

		public PurchaseHandler(HomeDragon dragon) {
			dragonRef = new WeakReference<>(dragon);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler may outlive the activity, and a message that arrives after the activity
			// is collected is dropped.
			HomeDragon dragon = dragonRef.get();
			if (dragon == null) {
				return;
			}

			// Branch order matters: _PURCHASE is tested first, so a failed purchase never reaches
			// the generic FAIL branch below.
			String trigger = (msg.getData()).getString("trigger");

			if (trigger.contains("_PURCHASE")) {
				if (trigger.contains("FAIL")) {
					// An authentication failure resends the whole purchase with a growing delay of
					// retries*0.45+0.2: 0.2 with no retries counted, 2.0 at 4. Touch stays locked
					// until the retry answers.
					if (String.valueOf(dragon.dataClient.authResult).equals("AUTHENTICATION_FAILED") && dragon.dataClient.defaultRetries < 5) {
						dragon.dataClient.setRequestType("Request");

						dragon.dataClient.appendRaw("PURCHASE");

						dragon.dataClient.requestPurchase(dragon.dataClient.purchases);

						dragon.dataClient.setUpdateWithDelay(dragon.dataClient.defaultRetries * 0.45F + 0.2F, true);

						dragon.setTouchAllowed(true);

						return;
					}else {
						// After 5 authentication failures the activity is paused and the app
						// restarted.
						if (String.valueOf(dragon.dataClient.authResult).equals("AUTHENTICATION_FAILED") && dragon.dataClient.defaultRetries >= 5) {
							dragon.dataClient.setResumed(false);

							dragon.onPause();

							AppRestarter.restartApp(dragon);

							return;
						}else {
							// FAIL_client_broken also contains FAIL_client, so it takes this
							// branch and gets the shorter 0.5 delay; other client failures wait
							// 1.5.
							if (trigger.contains("FAIL_client")) {
								dragon.dataClient.setRequestType("Request");

								dragon.dataClient.appendRaw("PURCHASE");

								dragon.dataClient.requestPurchase(dragon.dataClient.purchases);

								if (trigger.contains("FAIL_client_broken")) {
									dragon.dataClient.setUpdateWithDelay(0.5F, true);
								}else {
									dragon.dataClient.setUpdateWithDelay(1.5F, true);
								}

								dragon.setTouchAllowed(true);

								return;
							}else if (trigger.contains("FAIL_server")) {
								dragon.dataClient.setResumed(false);
							}else {
								return;
							}
						}
					}
				}else {
					// Any purchase entry marked failed resends the whole purchase list and leaves
					// the popup open. Only when none failed does the sound play and the popup and
					// its frame close.
					boolean proceed = true;

					for (int i=0; i<dragon.dataClient.purchaseResults.length; i++) {
						// purchaseResults rows hold the result text in column 1, and the first
						// failed row stops the scan.
						if (String.valueOf(dragon.dataClient.purchaseResults[i][1]).equals("failed")) {
							dragon.dataClient.setRequestType("Request");

							dragon.dataClient.appendRaw("PURCHASE");

							dragon.dataClient.requestPurchase(dragon.dataClient.purchases);

							dragon.dataClient.setUpdateWithDelay(dragon.dataClient.defaultRetries*0.45F+0.2F, true);

							dragon.setTouchAllowed(true);

							proceed = false;

							break;
						}
					}

					if (!proceed) {
						return;
					}

					dragon.soundPlayer.play(dragon.soundPlayer.soundPurchase, 0.8F);

					dragon.dataClient.setResumed(false);

					dragon.dragonView.sprites[dragon.popupIds[0]].setDrawEnabled(false);
					dragon.hideFrame(0);
				}
				// Touch is unlocked for every purchase outcome that reaches this point.
				dragon.setTouchAllowed(false);
				return;
			}else if (trigger.contains("FAIL")) {
				// A failed DRAGONDATA request is rebuilt and resent after 0.5 for a broken client
				// or 3.0 otherwise. Other failures fall through to setResumed(false).
				if (trigger.contains("DRAGONDATA")) {
					dragon.requestDragonData();
					if (trigger.contains("FAIL_client_broken")) {
						dragon.dataClient.setUpdateWithDelay(0.5F, true);
					}else {
						dragon.dataClient.setUpdateWithDelay(3.0F, true);
					}
					return;
				}
			}else if (!trigger.contains("NOTALLOWED")) {
				if (trigger.contains("DRAGONDATA")) {
					//read the outcome and execute required actions
					dragon.stats = dragon.dataClient.dragonValues;

					// stats now shares the client's array. updateDetailsText fills the panel, and
					// the pvp monitor poll is sent immediately; after the first focus setup, this
					// is where challenge polling begins.
					dragon.updateDetailsText();

					dragon.pvpClient.setRequestType("Request");

					dragon.pvpClient.appendPvpMonitor();

					dragon.pvpClient.requestUpdate();
				}
			}

			dragon.dataClient.setResumed(false);
		}
	}

	/**
	 * Applies animator frames to the real views on the UI thread. Positions and sizes arrive in
	 * tenths of a pixel, so a y of -10800 is set as -1080.0. A view of type 1 is moved, a view of
	 * type 2 is resized as a RelativeLayout, and other types are skipped. When its switch entry
	 * turns false the view is marked not busy, which lets the details buttons use it again.
	 */
	private static class ViewPositionHandler extends Handler {
		private final WeakReference<HomeDragon> dragonRef;

		public ViewPositionHandler(HomeDragon dragon) {
			dragonRef = new WeakReference<>(dragon);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeDragon dragon = dragonRef.get();
			if (dragon == null) {
				return;
			}

			Bundle bdl = msg.getData();

			// These arrays are indexed like views and viewTypes and must be at least viewCount
			// long.
			boolean[] viewBusy = bdl.getBooleanArray("ViewBusy");
			boolean[] viewBools = bdl.getBooleanArray("ViewSwitches");
			int[] viewPosX = bdl.getIntArray("CurrentViewPosX");
			int[] viewPosY = bdl.getIntArray("CurrentViewPosY");
			int[] viewSizesX = bdl.getIntArray("CurrentViewSizesX");
			int[] viewSizesY = bdl.getIntArray("CurrentViewSizesY");

			for (int i = 0; i < dragon.viewCount; i++) {
				// Only views that the animator reports as busy are touched.
				if ((dragon.views[i] != null) && (viewBusy[i])) {
					if (dragon.viewTypes[i] == 1) {
						dragon.views[i].setX(viewPosX[i] / 10.0F);
						dragon.views[i].setY(viewPosY[i] / 10.0F);
						if (!viewBools[i]) {
							dragon.viewAnimator.setViewBusy(i, false);
						}
					}else if (dragon.viewTypes[i] == 2) {
						ViewGroup.LayoutParams params = dragon.views[i].getLayoutParams();
						params.width = Math.round(viewSizesX[i] / 10.0F);
						params.height = Math.round(viewSizesY[i] / 10.0F);

						((RelativeLayout) dragon.views[i]).setLayoutParams(params);
						if (!viewBools[i]) {
							dragon.viewAnimator.setViewBusy(i, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies on pvpClient. A _pvpmonitor reply either polls again, shows an incoming
	 * challenge or simply ends. A _pvpresponse reply closes the challenge panel and acts on the
	 * server's answer. Failures resend the same kind of request with a delay of 2 while the screen
	 * is active and 5 when it is not, and stop after 5 authentication failures.
	 */
	private static class PvpResponseHandler extends Handler {
		private final WeakReference<HomeDragon> dragonRef;

		public PvpResponseHandler(HomeDragon dragon) {
			dragonRef = new WeakReference<>(dragon);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeDragon dragon = dragonRef.get();
			if (dragon == null) {
				return;
			}

			String trigger = (msg.getData()).getString("trigger");

			DebugLog.logVerbose("Trigger:", trigger);
			if (trigger.contains("_pvpmonitor")) {
				if (!trigger.contains("FAIL")) {
					String log = dragon.pvpClient.pvpLog;
					// A timeout or ERROR log means no challenge yet: the monitor request is
					// rebuilt and resent after 2 while active, or 5 in the background.
					if ((String.valueOf(log).contains("timeout")) || (String.valueOf(log).equals("ERROR"))) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpMonitor();

						dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
					}else if (String.valueOf(log).contains("_CHALLENGED")) {
						if (dragon.soundPlayer != null) {
							dragon.soundPlayer.play(dragon.soundPlayer.soundChallenge, 0.7F);
						}
						String tmp = String.valueOf(dragon.pvpClient.pvpLog);
						String userName = MessageParser.getField(tmp, "_USERNAME", 0);
						String difficulty = MessageParser.getField(tmp, "_DIFFICULTY", 0);
						String mode = MessageParser.getField(tmp, "_TYPE", 0);
						String timer = MessageParser.getField(tmp, "_TIMER", 0);

						dragon.dragonView.countdownMs = Integer.valueOf(timer).intValue();

						dragon.dragonView.sprites[dragon.guiElementIds[0]].setTextAt(2, "", 0xFFE11F1F, 26, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
						if (String.valueOf(mode).equals("arena")) {
							dragon.dragonView.sprites[dragon.guiElementIds[0]].setTextAt(0, "Challenger from the Arena!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
							dragon.dragonView.sprites[dragon.guiElementIds[0]].setTextAt(1, "Difficulty: " + difficulty, 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
						}else if (String.valueOf(mode).equals("friendly")) {
							dragon.dragonView.sprites[dragon.guiElementIds[0]].setTextAt(0, userName + " challenges you to a duel!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
						}

						// The same timer string is drawn on the countdown number right away,
						// before the first tick arrives.
						dragon.dragonView.sprites[dragon.guiElementIds[2]].setTextAt(0, timer, 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);

						dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[0]], 0, 1, 40);
						dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[0]], 0.0F, 40);
						dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[1]], 0, 1, 40);
						dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[1]], 0.0F, 40);
						dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[2]], 0, 1, 40);
						dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[2]], 0.0F, 40);
					}

					// Any successful monitor reply ends the request; only the timeout and ERROR
					// case above queues another poll.
					dragon.pvpClient.setResumed(false);
				}else if ((String.valueOf(dragon.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (dragon.pvpClient.defaultRetries < 5)) {
					dragon.pvpClient.setRequestType("Request");

					dragon.pvpClient.appendPvpMonitor();

					dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
				}else {
					// After 5 authentication failures polling stops. FAIL_client and FAIL_server
					// retry with the usual active or background delay, and other failures return
					// without retrying.
					if ((String.valueOf(dragon.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (dragon.pvpClient.defaultRetries >= 5)) {
						dragon.pvpClient.setResumed(false);

						return;
					}
					if (trigger.contains("FAIL_client")) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpMonitor();

						dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
					}else if (trigger.contains("FAIL_server")) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpMonitor();

						dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
					}
					return;
				}
			}else if (trigger.contains("_pvpresponse")) {
				// The panel always slides away first, whatever the answer.
				if (!trigger.contains("FAIL")) {
					String response = String.valueOf(dragon.pvpClient.concedeResult);

					DebugLog.logVerbose("server got response", "true");
					DebugLog.logVerbose("server got response", response);

					dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[0]], 0, 2, 40);
					dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[0]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);
					dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[1]], 0, 2, 40);
					dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[1]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);
					dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[2]], 0, 2, 40);
					dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[2]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);

					// While the server is still creating the battle, a waitingforbattle response
					// is sent after 1.5 and the handler returns, leaving touch locked.
					if (String.valueOf(response).equals("creatingbattle")) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpResponse("waitingforbattle");

						dragon.pvpClient.setUpdateWithDelay(1.5F, true);

						return;
					} else if (String.valueOf(response).equals("created")) {
						DebugLog.logVerbose("server got response", "battle created");

						dragon.pvpClient.setUpdateWithDelay(3.0F, true);

						dragon.openActivity(Battle.class, 1, "LOADBATTLE");

					} else if (String.valueOf(response).equals("declined")) {
						response = "decline";

						DebugLog.logVerbose("server got response", response);
					} else if (String.valueOf(response).equals("timeout")) {
						response = "timeout!";

						DebugLog.logVerbose("server got response", response);
					}
					// Every answer except creatingbattle ends here with a fresh monitor poll after
					// 3 and touch unlocked.
					dragon.pvpClient.setRequestType("Request");

					dragon.pvpClient.appendPvpMonitor();

					dragon.pvpClient.setUpdateWithDelay(3.0F, true);

					dragon.setTouchAllowed(false);
				}else if ((String.valueOf(dragon.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (dragon.pvpClient.defaultRetries < 5)) {
					dragon.pvpClient.setRequestType("Request");

					dragon.pvpClient.appendPvpResponse(dragon.pvpClient.declineText);

					dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
				}else {
					// After 5 authentication failures touch is unlocked and the response is
					// dropped.
					if ((String.valueOf(dragon.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (dragon.pvpClient.defaultRetries >= 5)) {
						dragon.setTouchAllowed(false);

						dragon.pvpClient.setResumed(false);

						return;
					}
					if (trigger.contains("FAIL_client")) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpResponse(dragon.pvpClient.declineText);

						dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
					}else if (trigger.contains("FAIL_server")) {
						dragon.pvpClient.setRequestType("Request");

						dragon.pvpClient.appendPvpResponse(dragon.pvpClient.declineText);

						dragon.pvpClient.setUpdateWithDelay(2.0F+3.0F*(dragon.isActive?0.0F:1.0F), true);
					}
					return;
				}
			}
		}
	}

	/**
	 * Receives ticks from dragonView while a challenge countdown runs and updates the timer number
	 * on the panel. Once the countdown goes negative, it hides the panel and polls again unless a
	 * mood update is pending.
	 */
	private static class CountdownHandler extends Handler {
		private final WeakReference<HomeDragon> dragonRef;

		public CountdownHandler(HomeDragon dragon) {
			dragonRef = new WeakReference<>(dragon);
		}

		@Override
		public void handleMessage(Message msg) {
			HomeDragon dragon = dragonRef.get();
			if (dragon == null) {
				return;
			}

			String trigger = (msg.getData()).getString("trigger");

			// The countdown value is in milliseconds and is turned into whole seconds by integer
			// division, which truncates toward zero. For example, 12500 gives 12 and 3999 gives 3.
			int count = dragon.dragonView.countdownMs;

			int temp = count / 1000;

			// A negative countdown is reset to 0 here. count keeps the old value, so the slide-out
			// below still runs for this one message.
			if (count < 0) {
				dragon.dragonView.countdownMs = 0;
			}
			// Above 10 seconds the number uses the first color, from 6 to 10 the second, and at 5
			// or below the third. 7300 ms shows 7 in the second color, and -500 ms truncates to 0
			// and shows in the third.
			if (temp > 10) {
				dragon.dragonView.sprites[dragon.guiElementIds[2]].setTextAt(0, String.valueOf(temp), 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
			}else if (temp > 5) {
				dragon.dragonView.sprites[dragon.guiElementIds[2]].setTextAt(0, String.valueOf(temp), 0xFFE1A31F, 28, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
			}else {
				dragon.dragonView.sprites[dragon.guiElementIds[2]].setTextAt(0, String.valueOf(temp), 0xFFE11F1F, 28, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
			}

			if (count < 0) {
				dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[0]], 0, 2, 40);
				dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[0]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);
				dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[1]], 0, 2, 40);
				dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[1]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);
				dragon.dragonView.spriteIndex.startMoveTo(dragon.dragonView.sprites[dragon.guiElementIds[2]], 0, 2, 40);
				dragon.dragonView.spriteIndex.moveToYSpeed(dragon.dragonView.sprites[dragon.guiElementIds[2]], -DensityUtils.dpToPx(10)-dragon.dragonView.sprites[dragon.guiElementIds[0]].getScaledHeight(1, 1), 40);

				// Polling resumes after 2, but only when pvpClient has no mood update pending.
				if (!dragon.pvpClient.moodPending) {
					dragon.pvpClient.setRequestType("Request");

					dragon.pvpClient.appendPvpMonitor();

					dragon.pvpClient.setUpdateWithDelay(2.0F, true);
				}
			}
		}
	}

	/**
	 * A shared listener for the buttons, the button frame and the details views. It acts only once
	 * setup is done and the screen is active, and it uses the touch locks to accept one press at a
	 * time. A release is tried against the purchase popup first, then the challenge panel. Only if
	 * neither takes it is it dispatched by view id as a button press.
	 */
	public class DragonTouchListener implements View.OnTouchListener {

		public DragonTouchListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((viewsReady) && (isActive)) {
				// A down is taken only when no press is in progress. It records the start point
				// and time and closes the popup if the press falls outside it. Returning true
				// keeps the later events of this gesture coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(pressAllowed).equals(Boolean.valueOf(false))) {
					pressAllowed = true;

					touchConsumed = true;

					float xTouch = event.getRawX();
					float yTouch = event.getRawY();

					touchStartX = xTouch;
					touchStartY = yTouch;

					lastTouchX = xTouch;
					lastTouchY = yTouch;

					touchDownTime = (int)System.currentTimeMillis();

					if ((!(dragonView.sprites[popupIds[0]].containsPoint(Math.round(xTouch), Math.round(yTouch)))) && (dragonView.sprites[popupIds[0]].isDrawEnabled())) {
						dragonView.sprites[popupIds[0]].setDrawEnabled(false);

						hideFrame(0);
					}

					v.getTag();

					return true;
				}if ((event.getAction() == MotionEvent.ACTION_MOVE) && (Boolean.valueOf(moveAllowed).equals(Boolean.valueOf(false)))) {
					touchConsumed = true;

					return true;
				}if ((event.getAction() == MotionEvent.ACTION_CANCEL) && (Boolean.valueOf(releaseAllowed).equals(Boolean.valueOf(false)))) {
					pressAllowed = false;

					return true;
				}if ((event.getAction() == MotionEvent.ACTION_UP) && (Boolean.valueOf(releaseAllowed).equals(Boolean.valueOf(false)))) {
					touchConsumed = true;

					touchUpTime = (int)System.currentTimeMillis();

					float xRelease = event.getRawX();
					float yRelease = event.getRawY();

					if (dragonView.sprites[popupIds[0]].isDrawEnabled()) {
						if (dragonView.sprites[popupIds[0]].containsPointAt(0, (int) xRelease, (int) yRelease, false)) {
							// When the package name matches the literal here, a hit on the popup
							// opens a mail chooser that carries the device's Android ID instead of
							// buying anything. The ID falls back to placeholder text when it is
							// null.
							if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full")) {
								String bugreport_deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id");
								if (bugreport_deviceid == null) {
									bugreport_deviceid = "[No Device ID found]";
								}

								Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
								String uriText2 = "mailto:" + Uri.encode("support@mailbox.example")
										+ "?subject=" + Uri.encode("Unlock all premium content")
										+ "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\n" +
										"Enter your order ID: [ENTER ORDER ID HERE AND SEND]" +
										"\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt." +
										"\n\nDevice ID: "+bugreport_deviceid);

								Uri uri2 = Uri.parse(uriText2);

								sendIntent.setData(uri2);
								startActivity(Intent.createChooser(sendIntent, "Send mail..."));
							}else {
								// Otherwise, a tap on an active tier button in frames 1 to 3
								// starts its repurchase. A tap means under 250 ms and less than 25
								// dp of movement on each axis.
								if ((dragonView.sprites[popupIds[0]].isActive(1)) &&
										(dragonView.sprites[popupIds[0]].containsPointAt(1, (int) xRelease, (int) yRelease, true)) &&
										(touchUpTime - touchDownTime < 250) &&
										(Math.abs(xRelease - touchStartX) < DensityUtils.dpToPx(25)) &&
										(Math.abs(yRelease - touchStartY) < DensityUtils.dpToPx(25))) {
									repurchase("upgraded_energy_1");
								}else if ((dragonView.sprites[popupIds[0]].isActive(2)) &&
										(dragonView.sprites[popupIds[0]].containsPointAt(2, (int) xRelease, (int) yRelease, true)) &&
										(touchUpTime - touchDownTime < 250) &&
										(Math.abs(xRelease - touchStartX) < DensityUtils.dpToPx(25)) &&
										(Math.abs(yRelease - touchStartY) < DensityUtils.dpToPx(25))) {
									repurchase("upgraded_energy_2");
								}else if ((dragonView.sprites[popupIds[0]].isActive(3)) &&
										(dragonView.sprites[popupIds[0]].containsPointAt(3, (int) xRelease, (int) yRelease, true)) &&
										(touchUpTime - touchDownTime < 250) &&
										(Math.abs(xRelease - touchStartX) < DensityUtils.dpToPx(25)) &&
										(Math.abs(yRelease - touchStartY) < DensityUtils.dpToPx(25))) {
									repurchase("upgraded_energy_3");
								}
							}

							touchConsumed = false;
						}
					}

					// The challenge panel reacts to taps under 150 ms that move less than 25 raw
					// pixels. Its regions are tested with the press point for x and the release
					// point for y. The left 40% within the top 26% adjusts the stake, the left 40%
					// below 70% accepts, and the part right of 60% below 70% declines.
					if ((dragonView.sprites[guiElementIds[0]].containsPointAt(1, (int) xRelease, (int) yRelease, false)) && (touchUpTime - touchDownTime < 150) && (Math.abs(xRelease - touchStartX) < 25.0F) && (Math.abs(yRelease - touchStartY) < 25.0F)) {
						if ((touchStartX < dragonView.sprites[guiElementIds[0]].getX()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)*0.40F)) &&
								(yRelease < dragonView.sprites[guiElementIds[0]].getY()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.26F))) {
							// The stake lives in pvpClient.pvpResponse and is kept between 0 and
							// alphaTracker.readInt(1)+3. A press on the right half of the counter
							// adds one, the left half subtracts one, and a step past either bound
							// is undone. With readInt 2 the limit is 5: at 5 a plus plays the
							// limit sound and shows the warning, and at 0 a minus plays nothing.
							int inputCount = pvpClient.pvpResponse;

							getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

							int limitForDifficulty = (StartScreen.alphaTracker.readInt(1)+3);
							if (touchStartX > dragonView.sprites[guiElementIds[1]].getX()+dragonView.sprites[guiElementIds[1]].getWidth2()/2) {
								inputCount++;

								if (inputCount > limitForDifficulty) {
									soundPlayer.play(soundPlayer.limitSound, 0.9F);

									dragonView.sprites[guiElementIds[0]].setTextAt(2, "This is your dragons current limit.", 0xFFFFFFFF, 22, StartScreen.semiboldFont, 0.6F, 1.4F, 0.035F);
								}
								if ((inputCount > limitForDifficulty) || (inputCount < 0)) {
									inputCount--;
								}else {
									soundPlayer.play(soundPlayer.soundUp, 0.4F);
								}
							}else {
								inputCount--;

								if ((inputCount > limitForDifficulty) || (inputCount < 0)) {
									inputCount++;
								}else {
									soundPlayer.play(soundPlayer.soundDown, 0.6F);
								}
							}
							// The clamped value is stored back on the client and drawn on the
							// counter sprite.
							pvpClient.pvpResponse = inputCount;

							dragonView.sprites[guiElementIds[1]].setTextAt(0, String.valueOf(pvpClient.pvpResponse), 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5F, 0.0F, 0.0F);
						}
						if ((touchStartX < dragonView.sprites[guiElementIds[0]].getX()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)*0.40F)) && (yRelease > dragonView.sprites[guiElementIds[0]].getY()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.7F))) {
							DebugLog.logVerbose("Pressed:", "accept");

							SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

							int currAmount = prefs.getInt("battlepoints", 0);

							int reqAmount = pvpClient.pvpResponse;
							// Accepting needs at least as many battle points as the stake.
							if (currAmount >= reqAmount) {
								boolean allowed = true;
								// a challenge for 0 BP consumes one fighting spirit charge
								if (reqAmount == 0) {
									// A 0 BP stake instead spends from the XXX entry in the stored
									// activeeffects JSON. If its second value is at least 1, one
									// is taken off and the map is written back with commit, which
									// writes synchronously. Without the entry, or with less than
									// 1, the accept is refused with a message.
									HashMap<String, float[]> activeEffects = new HashMap<>();

									Gson jsonParser = new Gson();

									Type type = new TypeToken<HashMap<String, float[]>>() {
									}.getType();

									String json = prefs.getString("activeeffects", "{}");

									activeEffects = (HashMap<String, float[]>) jsonParser.fromJson(json, type);

									if (activeEffects.containsKey("XXX")) {
										float[] data = activeEffects.get("XXX");

										if (data[1] >= 1.0F) {
											data[1] -= 1.0F;

											activeEffects.remove("XXX");

											activeEffects.put("XXX", data);

											SharedPreferences.Editor presetEditor = prefs.edit();

											String value2 = jsonParser.toJson(activeEffects);

											presetEditor.putString("activeeffects", value2);

											presetEditor.commit();
										}else {
											allowed = false;

											dragonView.sprites[guiElementIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6F, 1.4F, 0.035F);
										}
									}else {
										allowed = false;

										dragonView.sprites[guiElementIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6F, 1.4F, 0.035F);
									}
								}
								// Accepting sends an accept response right away and locks touch
								// until the pvp handler answers.
								if (allowed) {
									soundPlayer.play(soundPlayer.soundAccept, 0.9F);

									pvpClient.setRequestType("Request");

									pvpClient.appendPvpResponse("accept");

									pvpClient.requestUpdate();

									setTouchAllowed(true);
								}
							}else {
								dragonView.sprites[guiElementIds[0]].setTextAt(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6F, 1.4F, 0.035F);
							}
						}
						// Declining sends a decline response at once; touch is not locked for it.
						if ((touchStartX > dragonView.sprites[guiElementIds[0]].getX()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledWidth(1, 1)*0.60F)) && (yRelease > dragonView.sprites[guiElementIds[0]].getY()+Math.round(dragonView.sprites[guiElementIds[0]].getScaledHeight(1, 1)*0.7F))) {
							soundPlayer.play(soundPlayer.soundClose, 0.7F);

							DebugLog.logVerbose("Pressed:", "decline");

							pvpClient.setRequestType("Request");

							pvpClient.appendPvpResponse("decline");

							pvpClient.requestUpdate();
						}

						// Any quick tap on the panel, even outside the three regions, stops the
						// button dispatch.
						touchConsumed = false;
					}
					if (touchConsumed) {
						v.getTag();

						// A button press needs the release inside the view's own bounds, so
						// sliding off a button cancels it.
						if ((event.getX() >= 0.0F) &&
								(event.getX() <= v.getWidth()) &&
								(event.getY() >= 0.0F) &&
								(event.getY() <= v.getHeight())) {
							switch (v.getId()) {
							// Screens opened through openActivity leave this activity paused with
							// its bitmaps recycled, and onResume rebuilds them.
							case R.id.buttoncustomize: {
								StartScreen.screenAnimator.play(StartScreen.screenAnimator.buttonClick, 0.7F);

								openActivity(CreateSkin.class, 1, "");
								break;
							}
							// Builds the purchase popup at 70% by 80% of the screen. It has eleven
							// text slots with the three tier headings at slots 2, 5 and 8, and the
							// stored upgrade level decides which tier buttons appear.
							case R.id.buttonupgrade: {
								soundPlayer.play(soundPlayer.soundUpgrade, 0.7F);

								dragonView.sprites[popupIds[0]].setLabel("Buy Stamina");
								dragonView.sprites[popupIds[0]].setSpriteSizeAt(0, Math.round(StartScreen.screenWidth*0.7F), Math.round(StartScreen.screenHeight*0.8F));

								// Level 0 shows all three tier buttons, level 1 shows tiers two
								// and three, level 2 only tier three, and level 3 or more none.
								int level = StartScreen.colorTracker.readInt(1);
								if (level < 1) {
									dragonView.sprites[popupIds[0]].setActive(1, true);
								}else {
									dragonView.sprites[popupIds[0]].setActive(1, false);
								}
								if (level < 2) {
									dragonView.sprites[popupIds[0]].setActive(2, true);
								}else {
									dragonView.sprites[popupIds[0]].setActive(2, false);
								}
								if (level < 3) {
									dragonView.sprites[popupIds[0]].setActive(3, true);
								}else {
									dragonView.sprites[popupIds[0]].setActive(3, false);
								}

								hideFrame(0);

								touchStartX = -100.0F;

								dragonView.sprites[popupIds[0]].clearText();

								dragonView.sprites[popupIds[0]].setTextAt(0, "Upgrading Max Storage", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(1, "By default, fully rested dragons have a maximum of 8 AP, 8 BP and 600 MP, (if you max, excess points are stored on server & never lost. Those points are replenished during the upcoming days as a bonus)\nUpgrade your dragons max to help you keep an optimal progression & catch up rate by avoiding to max out. It also enables longer play-sessions more sporadically.", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(2, "Banker", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(3, "Upgrade your max to 20 AP, 20 BP & 1500 MP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(4, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5F, 0.5F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(5, "Capitalist", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(6, "Upgrade your max to 40 AP, 40 BP & 3000 MP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(7, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5F, 0.5F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(8, "Magnate", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(9, "Upgrade your max to 100 AP, 100 BP & 7500 MP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
								dragonView.sprites[popupIds[0]].setTextAt(10, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5F, 0.5F, 0.035F);

								dragonView.sprites[popupIds[0]].setCenterAligned(0, true);

								dragonView.sprites[popupIds[0]].updateHeight();

								// Button height is the distance between text slots 2 and 4, and
								// width is 3.014 times that, so 60 px gives 181 by 60. Each button
								// is right-aligned 8 dp from the popup edge, at the start of its
								// tier heading.
								int stringH = dragonView.sprites[popupIds[0]].lineStarts[4]-dragonView.sprites[popupIds[0]].lineStarts[2];

								dragonView.sprites[popupIds[0]].setSpriteSizeAt(1, Math.round(stringH*3.014F), stringH);
								dragonView.sprites[popupIds[0]].setOffsetRaw(1, dragonView.sprites[popupIds[0]].widths[0]-dragonView.sprites[popupIds[0]].widths[1]-DensityUtils.dpToPx(8), dragonView.sprites[popupIds[0]].lineStarts[2]);
								dragonView.sprites[popupIds[0]].setSpriteSizeAt(2, Math.round(stringH*3.014F), stringH);
								dragonView.sprites[popupIds[0]].setOffsetRaw(2, dragonView.sprites[popupIds[0]].widths[0]-dragonView.sprites[popupIds[0]].widths[1]-DensityUtils.dpToPx(8), dragonView.sprites[popupIds[0]].lineStarts[5]);
								dragonView.sprites[popupIds[0]].setSpriteSizeAt(3, Math.round(stringH*3.014F), stringH);
								dragonView.sprites[popupIds[0]].setOffsetRaw(3, dragonView.sprites[popupIds[0]].widths[0]-dragonView.sprites[popupIds[0]].widths[1]-DensityUtils.dpToPx(8), dragonView.sprites[popupIds[0]].lineStarts[8]);
								// The popup is centred on the screen before it is framed, since
								// layoutFrame reads its final position and size.
								dragonView.sprites[popupIds[0]].setPosition(StartScreen.screenWidth/2-dragonView.sprites[popupIds[0]].getWidth2()/2, StartScreen.screenHeight/2-dragonView.sprites[popupIds[0]].getHeight2()/2);
								layoutFrame(popupIds[0], 0);
								dragonView.sprites[popupIds[0]].setDrawEnabled(true);
								break;
							}
							case R.id.buttoneffects: {
								StartScreen.screenAnimator.play(StartScreen.screenAnimator.buttonClick, 0.7F);

								openActivity(HomeEffects.class, 1, "");
								break;
							}
							case R.id.buttonstats: {
								StartScreen.screenAnimator.play(StartScreen.screenAnimator.buttonClick, 0.7F);

								openActivity(CreateStats.class, 1, "");
								break;
							}
							case R.id.buttoninfo: {
								soundPlayer.play(soundPlayer.soundInfo, 0.7F);

								Intent in = new Intent(context, OnlineManualActivity.class);
								in.putExtra("mode", "https://manual.example/modes/#dragon");
								startActivity(in);
								break;
							}
							case R.id.buttondetails: {
								// The details panel opens only when its slide animation is idle,
								// and the dragon fades to alpha 0 over 60 while it is shown.
								if (!Boolean.valueOf(viewAnimator.isViewBusy("detailsframe"))) {
									viewAnimator.openView("detailsframe", 160);

									dragonView.spriteIndex.startFade(dragonView.sprites[dragonIndex], 0, 60);
									soundPlayer.play(soundPlayer.soundDetails, 0.5F);
								}else {
									DebugLog.logVerbose("views is busy", "true");
								}
								break;
							}
							case R.id.detailsparent: {
								if (!Boolean.valueOf(viewAnimator.isViewBusy("detailsframe"))) {
									soundPlayer.play(soundPlayer.soundInfo, 0.7F);
								}else {
									DebugLog.logVerbose("views is busy", "true");
								}
								break;
							}
							case R.id.substat1:
								if (!Boolean.valueOf(viewAnimator.isViewBusy("detailsframe"))) {
									soundPlayer.play(soundPlayer.soundInfo, 0.7F);
								}else {
									DebugLog.logVerbose("views is busy", "true");
								}
								break;
							// Closing calls the same openView as opening and fades the dragon back
							// to 255 over 40.
							case R.id.detailsexit:
								if (!Boolean.valueOf(viewAnimator.isViewBusy("detailsframe"))) {
									viewAnimator.openView("detailsframe", 160);

									dragonView.spriteIndex.startFade(dragonView.sprites[dragonIndex], 255, 40);
									soundPlayer.play(soundPlayer.soundClose, 0.7F);
								}else {
									DebugLog.logVerbose("views is busy", "true");
								}
								break;
							case R.id.buttonclose: {
								// The close button is greyed with a full desaturation before
								// closeGame finishes the activity.
								colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255F);

								((ImageView)findViewById(R.id.buttonclose)).setColorFilter(colorFilter);

								StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundClose, 0.7F);
								closeGame();
								break;
							}
							default: {
								break;
							}
							}
						}
					}
					// Every handled release clears the press lock, so the next down is accepted.
					pressAllowed = false;
				}
			}
			// Events not taken above report false.
			return false;
		}
	}
}
