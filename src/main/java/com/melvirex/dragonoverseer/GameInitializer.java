/*
 * Fills StartScreen's static fields with the state the app needs. With initialRun true it also
 * creates the one-time objects: trackers, flag and value arrays, the help text cache, the MD5
 * digest and both audio players. Every call refreshes the package name, the screen size,
 * resources, density values, the Random instance and the three fonts. The width and height
 * trackers written later are created only in the initialRun branch, so that branch has to have run
 * before any call with initialRun false.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class GameInitializer {
	
	/**
	 * Creates and initializes necessary global and instance objects.
	 * @return	always true.
	 * @param act	the calling Activity.
	 * @param initialRun	 true to also create the one-time global objects.
	 */
	public static boolean initialize (Activity act, boolean initialRun) {
		if (initialRun) {
			StartScreen.isLandscape = true;
			StartScreen.pollCount = 0;
			StartScreen.loadStep = 0;
			StartScreen.buttonBitmaps = new Bitmap[10];
			StartScreen.widthTracker = new SecureVar(500);
			StartScreen.heightTracker = new SecureVar(500);
			StartScreen.isCreating = true;
			StartScreen.alphaTracker = new SecureVar(0);
			StartScreen.scaleTracker = new SecureVar(0);
			StartScreen.offsetTracker = new SecureVar(0);
			StartScreen.rotationTracker = new SecureVar(0);
			StartScreen.requestFlags = new boolean[20];
			StartScreen.uiScale = 1f;
			StartScreen.createRequestCode = 1;
			StartScreen.homeRequestCode = 2;
			StartScreen.selectedMode = 1;
			StartScreen.dragonType = 1;
			StartScreen.lastProgress = -100;
			StartScreen.isSyncing = false;
			StartScreen.pendingCount = 0;
			StartScreen.dragonStyleValues = new int[3][5];
			StartScreen.dragonScaleValues = new float[21];
			StartScreen.stepDone = new boolean[8];
			StartScreen.stringArrayCache = new HelpTextMap().texts;
			try {
				// If MD5 is unavailable, the stack trace is printed and md5Digest keeps its
				// previous value, while initialization continues.
				StartScreen.md5Digest = MessageDigest.getInstance ("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			StartScreen.soundManager = new AudioPlayer (act);
			// The loop is started before playSound and enableUpdates are called on the same
			// player.
			StartScreen.soundManager.startLoop();
			StartScreen.soundManager.playSound("music", "newskill", 0.001f, 0.9f, true, 0);
			StartScreen.soundManager.enableUpdates();
			StartScreen.screenAnimator = new SoundPlayer (act, 2);
			StartScreen.screenAnimator.loadSounds();
		}
		StartScreen.logBuilder = new StringBuilder();
		StartScreen.packageName = act.getApplicationContext().getPackageName();
		Display display = act.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		// getSize fills the Point with the display size in pixels, which is stored both as plain
		// fields and in the trackers.
		display.getSize(point);
		StartScreen.screenWidth = point.x;
		StartScreen.screenHeight = point.y;
		StartScreen.widthTracker.storeInt (point.x);
		StartScreen.heightTracker.storeInt (point.y);
		
		Resources resources = act.getResources();
		StartScreen.appResources = resources;
		DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		StartScreen.densityDpi = metrics.densityDpi;
		StartScreen.densityTracker.storeInt (metrics.densityDpi);
		StartScreen.scaledDensity = metrics.scaledDensity;
		StartScreen.density = metrics.density;
		
		StartScreen.random = new Random();
		
		StartScreen.primitiveFont = Typeface.createFromAsset(act.getAssets(), "font/primitive.ttf");
		StartScreen.semiboldFont = Typeface.createFromAsset(act.getAssets(), "font/crimson_semibold.ttf");
		StartScreen.boldFont = Typeface.createFromAsset(act.getAssets(), "font/crimson_bold.ttf");
		
		// Returns true on every path; failures before this point either are caught or propagate as
		// exceptions.
		return true;
	}

}
