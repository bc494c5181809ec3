/*
 * Shows the active effects stored in preferences as a scrollable stack of sprite slots, and
 * watches the server for battle challenges while the screen is open. initScreen runs once to give
 * every sprite a fixed index and to create the sprites and helper threads. The first focus gain
 * after onResume then reads the "activeeffects" JSON, fills one slot per stored key and stacks the
 * slots. TouchHandler drags the stack, opens detail popups, resolves locked effects and answers
 * the challenge popup. Four Handlers take messages from the scheduler, view animator, network
 * thread and sprite view, and change the same sprites and flags.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Every sprite is addressed by an integer index into spriteView.sprites. The Zpos, popup and frame
 * arrays below map roles to those indices, and initSpriteIds fills them before any other code
 * touches a sprite.
 */
public class HomeEffects extends Activity {
	/**
	 * Static, so it outlives a single instance. onCreate clears it after a landscape restore and
	 * resetState clears it on exit, so the next focus gain rebuilds the screen. The touch handler
	 * ignores all input while it is false.
	 */
	public static boolean isLoaded;
	/**
	 * touchDownTime and releaseTime hold System.currentTimeMillis() cut to int. The cast wraps,
	 * but the difference of two wrapped values still equals the real gap for any gap under about
	 * 24 days, so the 150 ms tap tests hold. effectOffsetX and effectOffsetY are 20% of a slot's
	 * width and height and place each icon inside its slot.
	 */
	int touchDownTime, releaseTime,
	backgroundZpos, dragonZpos, closeButtonSprite,
	popupSprites[] = new int[5], 
	guiElementsZpos[] = new int[20],		//[0]infoButton
	foodsZpos[] = new int[20],				//food sprite slots
	effectsZpos[] = new int[120],			//effect info slots
	effectIconsZpos[] = new int[120],		//effect icons slots
	popupIds[] = new int[10],
	frameIds[][] = new int[5][8],
	activeEffectCount, effectOffsetX, effectOffsetY;
	/**
	 * Maps a numeric effect key such as "214" to a float array read as {quality, duration, value}.
	 * It is loaded from the "activeeffects" JSON preference when the screen is built and is
	 * updated in memory when a locked effect is accepted.
	 */
	HashMap<String, float[]> activeEffectsMap = new HashMap<>();
	ActivityScheduler scheduler;
	SoundPlayer soundEffects;
	/**
	 * Last orientation reported to onConfigurationChanged. It is static so that onCreate of a
	 * recreated instance can read it.
	 */
	static boolean isLandscape = true;
	float touchDownRawX, touchDownRawY;
	BitmapFactory.Options decodeOptions;
	ColorMatrixColorFilter grayFilter;
	/**
	 * Cache of slot backgrounds indexed [rarity][star level]. Rarity 0 is common, 1 uncommon and 2
	 * rare. Columns 0 to 4 hold the normal star backgrounds and column 6 holds the taller
	 * "_replace" background of locked effects. Each entry is loaded the first time it is needed
	 * and then shared by every slot that uses it.
	 */
	Bitmap effectBitmaps[][] = new Bitmap[3][7];
	/**
	 * Both strings are lists of "#" followed by an entry's key prefix without its first character.
	 * A slot whose key appears in activeEffectKeys is built locked, and each accepted unlock
	 * appends its key to removedEffectKeys.
	 */
	String activeEffectKeys = "", removedEffectKeys = "";
	/**
	 * effects[j] backs slot j: background sprite effectsZpos[j] and icon sprite
	 * effectIconsZpos[j]. selectedEffect is the entry last pressed in ACTION_DOWN.
	 */
	DragonData effects[] = new DragonData[120], selectedEffect;
	Context context;
	/**
	 * touchHeld, dragEnabled and releaseHandled gate ACTION_DOWN, ACTION_MOVE and ACTION_CANCEL/UP
	 * respectively, and setInputLocked sets all three together. battleStarting is set by
	 * launchActivity. It blocks input and sprite-loop resume, and it turns the next focus gain
	 * into an exit. resumed is true only between onResume and the next pause or exit.
	 */
	boolean touchAllowed = true, touchHeld = false, releaseHandled = false,
			dragEnabled = false, battleStarting = false, dragging, inputLocked, resumed = false;
	ViewAnimator viewAnimator;
	BitmapTransformer bitmapScaler;
	/**
	 * touchDownX and touchDownY are the drag anchor and move with each plain scroll step, while
	 * touchDownRawX and touchDownRawY keep the original press point. scale multiplies the design
	 * sizes (300x98 slot, 51x51 icon) before bitmaps are loaded.
	 */
	float touchDownX = 0, touchDownY = 0, scale = 1.0f;
	FullCustomView spriteView = null;
	View scrollViews[] = new View[20], errorViews[] = new View[10];
	ServerThread netClient;
	/**
	 * The four handlers are static nested classes that hold the activity only through a
	 * WeakReference. Messages still queued after the activity is gone therefore do not keep it
	 * reachable, and each handler returns early once the reference has been cleared.
	 */
	private final ScrollHandler scrollHandler = new ScrollHandler(this);
	private final ActionHandler actionHandler = new ActionHandler(this);
	private final PvpMonitorHandler pvpMonitorHandler = new PvpMonitorHandler(this);
	private final TimerHandler timerHandler = new TimerHandler(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// context is kept for the resource lookups made later from the nested TouchHandler and
    	// from the slot-building loop.
    	context = this;
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated. GameInitializer.initialize runs
        // before the layout is inflated only when the last recorded orientation was landscape.
        if(savedInstanceState != null) {
            if(isLandscape) GameInitializer.initialize(this, true);
        }
    	setContentView(R.layout.activity_home_effects);
		spriteView = (FullCustomView) findViewById(R.id.HomeEffectsCustomView);
		spriteView.setMaxSprites(500);
		// The header frame and every child of the scene layout whose resource name starts with
		// "button" get a TouchHandler. All of them share the activity's touch fields, so only one
		// gesture is tracked at a time.
		findViewById(R.id.headframe).setOnTouchListener(new TouchHandler());
		RelativeLayout sceneLayout = (RelativeLayout)findViewById(R.id.relativeframeeffects);
		final int childCount = sceneLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
		     View v = sceneLayout.getChildAt(i);
		     String idName = getResources().getResourceEntryName(v.getId());
		     // The length check keeps substring(0, 6) from throwing on entry names shorter than
		     // six characters.
		     if(idName.length() > 5) {
		    	 if(idName.substring(0, 6).equals("button")) v.setOnTouchListener(new TouchHandler());
		     }
		}
		// Clearing the static flag forces the next focus gain to rebuild the sprites for this new
		// instance. Otherwise the flag could still be true from the previous one.
		if(savedInstanceState != null && isLandscape) {
			isLoaded = false;
		}
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The settings item is consumed without any action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	/**
	 * Back is consumed without calling super, so the key never finishes the activity. Leaving goes
	 * through the close button, which runs exitScreen and its thread shutdown.
	 */
	@Override
	public void onBackPressed() {
	    //Do nothing.
	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);

        // Focus changes that arrive before onResume has finished, or after a pause, are ignored,
        // because resumed is set only at the end of onResume.
        if (resumed)
        {
        	// Once launchActivity has started a battle, regaining focus ends this screen through
        	// exitScreen instead of rebuilding it.
        	if (battleStarting) {
        		this.exitScreen();
        	} else
            if (!isLoaded) {
            	// initScreen must run first. It fills the sprite index arrays and creates the slot
            	// sprites whose sizes are read a few lines below.
            	this.initScreen();
    			SharedPreferences sharedPrefs = this.getSharedPreferences("StoredInfo", MODE_PRIVATE);
    			float[] effectData = new float[4];
            	Gson textLoader = new Gson();
            	BitmapLoader bitmapLoader = new BitmapLoader();
                //Load the saved Active Effects keys.
        		Type listType = new TypeToken<HashMap<String, float[]>>() {}.getType();
    			// A missing preference yields "{}" and so an empty map. Each stored array is read
    			// below as [0] quality, [1] duration and [2] value.
    			this.activeEffectsMap = textLoader.fromJson(sharedPrefs.getString("activeeffects", "{}"), listType);
    			activeEffectCount = 0;
    			// Counts only the stored keys from "101" to "999", and activeEffectCount then
    			// bounds every slot loop in this class. Example: keys "101", "205" and "XXX" give
    			// a count of 2.
    			for(int pos = 101; pos < 1000; pos++) if(activeEffectsMap.containsKey(String.valueOf(pos))) activeEffectCount++;
    	    	//Number of active effects.
    	    	DebugLog.logVerbose("Number of Active Effects:", String.valueOf(activeEffectCount));
    			// Both offsets are 20% of the first slot's scaled size. With a 240x78 slot, an
    			// icon sits 48 px right of and 16 px below the slot's top-left corner.
    			effectOffsetX = Math.round(spriteView.sprites[effectsZpos[0]].getWidth2() * 0.2f);
    			effectOffsetY = Math.round(spriteView.sprites[effectsZpos[0]].getHeight2() * 0.2f);
    			 //Initialize effect slots.
				for(int i = 0; i < effectsZpos.length; i++) {
					// All 120 slot and icon sprites are centred horizontally on the screen at a
					// provisional Y. The stacking loop further down replaces that Y for the slots
					// in use.
					spriteView.sprites[effectsZpos[i]].setPosition(Math.round(StartScreen.screenWidth / 2.0f) -
							spriteView.sprites[effectsZpos[i]].getWidth2() / 2, Math.round(StartScreen.densityDpi / 160) * 100);
					spriteView.sprites[effectIconsZpos[i]].setPosition(Math.round(StartScreen.screenWidth / 2.0f) -
							spriteView.sprites[effectsZpos[i]].getWidth2() / 2 + effectOffsetX, 
							Math.round(StartScreen.densityDpi / 160) * 100 + effectOffsetY);
				}
				//initialize icons and imprinting image.
    			Bitmap effectBitmap6 = null, effectBitmap = null;
				String bitmapName;
				String key = "000";
    	    	// j walks the slots while checkId records where the key search resumes, so keys
    	    	// are given to slots in ascending numeric order. Example: keys 101 and 205 go to
    	    	// slots 0 and 1, and the second search starts at 102.
    	    	for(int j = 0, checkId = 101; j < activeEffectCount; j++) {
    	    		//Find the next stored effect key.
    	    		for(int pos = checkId; pos < 1000; pos++) {
    	    			// A key that is present in the map but outside the scanned range is not
    	    			// counted, so no pass is spent on it.
    	    			if(activeEffectsMap.containsKey(String.valueOf(pos)) == false) continue;
    	    			key = String.valueOf(pos);
    	    			effectData = activeEffectsMap.get(key);
    	    			checkId = pos + 1;
    	    			break;
    	    		}
    	    		// activeEffectCount counts exactly the keys in 101..999, so each pass of the
    	    		// search above finds a new key before it reaches 1000. Index 1 becomes the
    	    		// entry's value and index 2 its power.
    	    		float effectDuration = effectData[1];
    	    		float effectValue = effectData[2];
    	    		// The DragonData setters double as slot bookkeeping. The slot field holds the
    	    		// background sprite index, level holds the icon sprite index, and rank holds
    	    		// the position j in the list. The unlock and remove code reads rank to decide
    	    		// which neighbours to shift.
    	    		effects[j] = new DragonData(this, key);
					effects[j].setQuality((int)effectData[0]);
					effects[j].setSlot(effectsZpos[j]);
					effects[j].setLevel(effectIconsZpos[j]);
					effects[j].setRank(j);
					effects[j].setLocked(false);
					effects[j].setActive(true);
					effects[j].setValue(effectDuration);
					effects[j].setPower(effectValue);
					int baseLevel = 0, starLevel;
	    			bitmapName = "effect_background";

    	    		//Assign a base icon (with no imprinted image) based on power.
    	    		if(String.valueOf(key.charAt(0)).equals("1")) { //common	    	
    	    			baseLevel = 0;
    	    			bitmapName += "_common";
    	    		} else if(String.valueOf(key.charAt(0)).equals("2")) { //uncommon
    	    			baseLevel = 1;
    	    			bitmapName += "_uncommon";
    	    		} else if(String.valueOf(key.charAt(0)).equals("3")) { //rare
    	    			baseLevel = 2;
    	    			bitmapName += "_rare";
    	    		}
					// A locked entry gets the taller 300x123 "_replace" background from cache
					// column 6, and its icon gets saturationFilter(-255). Unlocked entries use the
					// 300x98 star background, and their icons get saturationFilter(0).
					if(activeEffectKeys.contains("#" + effects[j].getKeyPrefix().substring(1))) {
	    	    		effects[j].setLocked(true);
    	    			if(effectBitmaps[baseLevel][6] == null) {
			    	    	effectBitmap6 = bitmapLoader.loadBitmap(context.getResources().getIdentifier(bitmapName + "_replace", "drawable", StartScreen.packageName), Math.round(300 * scale), Math.round(123 * scale));
			    	    	effectBitmap6 = bitmapScaler.scaleToDp(effectBitmap6, Math.round(300 * scale), Math.round(123 * scale), true);
			    	    	effectBitmaps[baseLevel][6] = effectBitmap6;
    	    			}
    	    			effectBitmap = effectBitmaps[baseLevel][6];
    	    			spriteView.sprites[effectsZpos[j]].bitmaps[0] = effectBitmap;
    	    			spriteView.sprites[effectsZpos[j]].resetSize(0);
    	    			grayFilter = (ColorMatrixColorFilter)ColorFilters.saturationFilter(-255);
    	    			spriteView.sprites[effectIconsZpos[j]].setFilterAll(grayFilter);
	    	    	} else {
		    	    	    // Quality picks the star column and the "_1" to "_5" suffix. Above 80
		    	    	    // gives 4, above 55 up to 80 gives 3, above 35 gives 2, above 15 gives
		    	    	    // 1, and anything lower gives 0. Example: key "214" with quality 60
		    	    	    // loads "effect_background_uncommon_4" into effectBitmaps[1][3].
		    	    	    if(effects[j].quality > 80) {
	    	    			starLevel = 4;
	    	    			bitmapName += "_5";
		    	    	    } else if(effects[j].quality <= 80 && effects[j].quality > 55) {
	    	    			starLevel = 3;
	    	    			bitmapName += "_4";
	    	    		} else if(effects[j].quality <= 55 && effects[j].quality > 35) {
	    	    			starLevel = 2;
	    	    			bitmapName += "_3";
	    	    		} else if(effects[j].quality <= 35 && effects[j].quality > 15) {
	    	    			starLevel = 1;
	    	    			bitmapName += "_2";
	    	    		} else {
	    	    			starLevel = 0;
	    	    			bitmapName += "_1";
	    				}
	    	    		// Only the first slot of each rarity and star combination loads from
	    	    		// resources; later slots reuse the cached bitmap.
	    	    		if(effectBitmaps[baseLevel][starLevel] == null) {
			    	    	effectBitmap6 = bitmapLoader.loadBitmap(context.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), Math.round(300 * scale), Math.round(98 * scale));
			    	    	effectBitmap6 = bitmapScaler.scaleToDp(effectBitmap6, Math.round(300 * scale), Math.round(98 * scale), true);
			    	    	effectBitmaps[baseLevel][starLevel] = effectBitmap6;
	    	    		}
	    	    		effectBitmap = effectBitmaps[baseLevel][starLevel];
    	    			spriteView.sprites[effectsZpos[j]].bitmaps[0] = effectBitmap;
    	    			spriteView.sprites[effectsZpos[j]].resetSize(0);
    	    			ColorMatrixColorFilter filter = (ColorMatrixColorFilter)ColorFilters.saturationFilter(0);
    	    			spriteView.sprites[effectIconsZpos[j]].setFilterAll(filter);
				    }
	    			
    	    		//get info from the text file.
    	        	String idName = "e" + key;
    	        	String effectName = sharedPrefs.getString(idName + "name", "Name Not Found");
    	    		String effectType = sharedPrefs.getString(idName + "stat1type", "Null") + ": ";
    	    		String effectTypeMod = sharedPrefs.getString(idName + "stat1modtype", "");
    	    		String effectInfo = "";

    	    		//Display effect name and information.
    	    		effectInfo += effectType;
    	    		// Only positive values get a "+"; negative values already carry their own
    	    		// minus sign.
    	    		if(effectValue > 0) effectInfo += "+";
    	    		// Whole numbers are printed without a decimal part, so 3.0 prints "3" and 2.5
    	    		// prints "2.5".
    	    		if(effectValue - Math.round(effectValue) == 0) {
    	    			effectInfo += String.valueOf(Math.round(effectValue));
    	    		} else {
    	    			effectInfo += effectValue;
    	    		}
    	    		effectInfo += effectTypeMod + " ";
    	    		// The duration part appears only when the stored "dur" preference for the
    	    		// effect is positive. The number itself is left out for durations of 10000 or
    	    		// more, but the duration type is still appended. Durations below 1, such as
    	    		// 0.4, print as 1.
    	    		if(Float.valueOf(sharedPrefs.getFloat(idName + "dur", 0)) > 0) {
    	    			if(effectDuration < 10000) {
    	    				effectInfo += "Duration: ";
	    	    			effectInfo += Math.max(1, (int)effectDuration);
    	    			}
    	    			effectInfo += " " + sharedPrefs.getString(idName + "durtype", "");
    	    		}
    	    		
					// Longer names and info lines get smaller fonts, and longer names also get
					// wider maximum widths. Example: a 16-character name uses size 24 and width
					// 2.1, and a 30-character info line uses size 22.
					int nameTextSize = 30, infoTextSize = 28;
					float nameMaxSize = 1.5f;
					if(effectName.length() > 18) {
						nameTextSize = 22;
						nameMaxSize = 2.3f;
					} else if(effectName.length() > 14) {
						nameTextSize = 24;
						nameMaxSize = 2.1f;
					} else if(effectName.length() > 10) {
						nameTextSize = 26;
						nameMaxSize = 1.9f;
					}

					if(effectInfo.length() > 36) {
						infoTextSize = 20;
					} else if(effectInfo.length() > 28) {
						infoTextSize = 22;
					} else if(effectInfo.length() > 22) {
						infoTextSize = 24;
					} else if(effectInfo.length() > 14) {
						infoTextSize = 26;
					}
					
					//Set effect text.
					spriteView.sprites[effectsZpos[j]].setTextAt(0, effectName, Color.WHITE, nameTextSize, StartScreen.semiboldFont, nameMaxSize, 1.4f, 0.5f);
					spriteView.sprites[effectsZpos[j]].setTextAt(1, effectInfo, Color.WHITE, infoTextSize, StartScreen.semiboldFont, 0.5f, 1.4f, 0.5f);
					spriteView.sprites[effectsZpos[j]].setDrawEnabled(true);
					
					// The icon bitmap is loaded for every slot without caching, because each entry
					// names its own image in the "image" preference.
					bitmapName = sharedPrefs.getString(idName + "image", "effects_swiftness");
    	    		effectBitmap = bitmapLoader.loadBitmap(context.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), Math.round(51 * scale), Math.round(51 * scale));
					effectBitmap = bitmapScaler.scaleToDp(effectBitmap, Math.round(51 * scale), Math.round(51 * scale), true);
					spriteView.sprites[effectIconsZpos[j]].replaceBitmap(0, effectBitmap);
					spriteView.sprites[effectIconsZpos[j]].setDrawEnabled(true);
					
					// Stops after slot 119, the last of the 120 slot sprites, so the loop never
					// indexes past effectsZpos.
					if(j == effectsZpos.length - 1) break;
    	    	}
				//Display each effect in its own GUI element if there are any.
				for(int j = 0; j < activeEffectCount; j++) {
					int offset = 50;
        			for(int i = 0; i < j; i++) {
        				offset += spriteView.sprites[effectsZpos[i]].getHeight2();
        			}
					spriteView.sprites[effectsZpos[j]].setPosition(spriteView.sprites[effectsZpos[j]].getX(), offset);
					spriteView.sprites[effectIconsZpos[j]].setPosition(spriteView.sprites[effectIconsZpos[j]].getX(), 
							offset + effectOffsetY);
        		}
    	    	// Input is unlocked only after every slot has been placed.
    	    	this.setInputLocked(false);
    	    	// With no stored effects, the sprite message is shown instead, at the first slot's
    	    	// X and 35% of the screen height. Trigger 1 hides it after a duration of 5000.
    	    	if(activeEffectCount == 0) this.showMessage("By combining food in different ways, your dragon can " +
				"unlock genetic traits that will be listed here.", 
				spriteView.sprites[effectsZpos[0]].getX(),
				Math.round(StartScreen.screenHeight * 0.35f), 34, 5000, true, 1.0f);
        		// Set last, so touches are ignored until the list is fully built.
        		isLoaded = true;
        	}
        }
    }
	@Override
	protected void onPause() {
		
		// Clearing resumed first makes the touch and focus handlers ignore events while the
		// threads wind down.
		resumed = false;
		touchHeld = false;
		//Tell the threads to pause.
		int timeout = 500;
		if (this.scheduler != null) this.scheduler.pause();
		if (this.viewAnimator != null) this.viewAnimator.pause();
		if (this.spriteView != null) this.spriteView.pauseLoop();
		//Wait until the threads have acknowledged that they are pausing.
		if (this.spriteView != null) while (this.spriteView.threadRunning && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.scheduler != null) while (this.scheduler.alive && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.viewAnimator != null) while (this.viewAnimator.running && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		
		// The scheduler and animator are stopped after the waits whether or not they acknowledged
		// in time.
		if (this.scheduler != null) this.scheduler.stop();
		if (this.viewAnimator != null) this.viewAnimator.stop();
		//Prepare the views for being off-screen.
		if (this.spriteView != null) this.spriteView.stopLoop();
		//Unlock the canvas and release it.
		if (this.spriteView != null && this.spriteView.getVisibility() == View.VISIBLE) this.spriteView.redrawCanvas();
		// Music fades to volume 0 over 3.0 and is not stopped, so onResume can fade it back. The
		// sound-effect player is released, and onResume creates a new one.
		if (StartScreen.soundManager != null) StartScreen.soundManager.fadeSound("music", 3.0f, 0.0f, false);
		if(this.soundEffects != null) { 
			this.soundEffects.release();
			this.soundEffects = null;
		}
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
        // soundEffects is null after every pause, so each resume creates a new player.
        if (soundEffects == null) startSoundEffects();

        DebugLog.logVerbose("onResume", "Called!");
        
        //Tell the threads to resume.
        if (this.scheduler != null) this.scheduler.resume();
        // The network thread exists only after initScreen. It is restarted with a fresh
        // challenge-monitor request and then marked ready.
        if (this.netClient != null) 
        {
        	this.netClient.restart();
        	this.netClient.setRequestType("Request");
			this.netClient.appendPvpMonitor();
			this.netClient.markReady();
        }
        // While a battle launch is in progress the sprite loop stays paused, because
        // launchActivity has already stopped it and recycled its bitmaps.
        if (!this.battleStarting && this.spriteView != null) this.spriteView.resumeLoop();
        if (this.viewAnimator != null) this.viewAnimator.resume();
  
        // The cave track is started at volume 0.35 if it is not what the music channel is playing.
        // Otherwise the faded track comes back up to 0.35 over 3.0.
        if (StartScreen.soundManager != null) {
			if(!StartScreen.soundManager.isPlayingResource("music", "cave"))
			{
			   StartScreen.soundManager.playSound("music", "cave", 3.0f, 0.35f, false, 0);
			}
			else
			{
				StartScreen.soundManager.fadeSound("music", 3.0f, 0.35f, false);
			}
		}
		// Touch flags are cleared so that a gesture cut short by the pause cannot block the next
		// press. resumed is set last so the focus handler only ever sees a fully resumed activity.
		touchHeld = false;
		releaseHandled = false;
        dragEnabled = false;
		resumed = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//Remember the current orientation.
	    super.onConfigurationChanged(newConfig);
	    // Only portrait and landscape change the flag; any other orientation value leaves the last
	    // one in place.
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	isLandscape = false;
	    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	isLandscape = true;
	    }
	}
	/** Handles all input on views that belong to this activity. */
	public class TouchHandler implements View.OnTouchListener {
		
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// Every event returns true, even when ignored, so the views never see the touch.
	    	// Nothing is handled before the list is built, while the activity is paused, or once a
	    	// battle launch has begun.
	    	if(isLoaded == false || resumed == false || battleStarting == true) return true;
	    	// A press starts a gesture only if none is already held. setInputLocked(true) sets
	    	// touchHeld, which blocks new presses until it is cleared. The sprite view runs at 50
	    	// frames per second during the gesture and drops back to 6 on release.
	    	if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchHeld).equals(false))  {
	        	spriteView.setBaseFPS(50);
	        	touchHeld = true;
	        	touchAllowed = true;
	    		//Get initial touch coordinates for comparison with release coordinates below.
	    		float curX = event.getRawX(), curY = event.getRawY();
	    		touchDownX = curX; touchDownY = curY;
	    		touchDownRawX = curX; touchDownRawY = curY;
	    		touchDownTime = (int)System.currentTimeMillis();
	    		// A press inside frame 1 of the challenge popup is left to the release handler and
	    		// cannot select an effect lying behind the popup.
	    		if((spriteView.sprites[popupSprites[0]].containsPointAt(1, (int)curX, (int)curY, false) == true)) touchAllowed = false;
				   
		    	// The first drawn slot under the finger becomes selectedEffect and starts a drag.
		    	// Hidden slots, such as removed effects, are skipped.
		    	if(touchAllowed) { 
		    		for(int i = 0; i < activeEffectCount; i++) {
		    			if (spriteView.sprites[effectsZpos[i]].isDrawEnabled() == false) continue;
		    	    	if (spriteView.sprites[effectsZpos[i]].containsPoint(Math.round(curX), Math.round(curY))) {
		    	    		touchAllowed = false;
		    	    		selectedEffect = effects[i];
		    	    		dragging = true;
		    	    		break;
		    	    	}
		    		}
		    	}
	        }
	    	else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(dragEnabled).equals(false)) {
	    		touchAllowed = true;
	    		if(Boolean.valueOf(dragging)) {
	    			int vertMove = Math.round(event.getRawY() - touchDownY);
	    			// slot1 and slot2 are the first and last entries still active, which form the
	    			// top and bottom of the visible stack. Both stay 0 if no entry is active.
	    			int slot1 = 0, slot2 = 0;
	    	    	for(int j = 0; j < activeEffectCount; j++) {
	    	    		if(effects[j].isActive() == false) continue;
	    	    		slot1 = j;
	    	    		break;
	    	    	}
	    	    	for(int j = activeEffectCount - 1; j >= 0; j--) {
	    	    		if(effects[j].isActive() == false) continue;
	    	    		slot2 = j;
	    	    		break;
	    	    	}
	    			
	    			//Scrolling up or down while inside bounds.
	    			if(spriteView.sprites[effectsZpos[slot1]].getY() + vertMove > 25 && vertMove >= 0) { //scrolling down
		    	    	for(int j = 0, i = 50; j < activeEffectCount; j++) {
		    	    		if(effects[j].isActive() == false) continue;
		    				spriteView.sprites[effectsZpos[j]].setPosition(spriteView.sprites[effectsZpos[j]].getX(), i);
		    				spriteView.sprites[effectIconsZpos[j]].setPosition(spriteView.sprites[effectIconsZpos[j]].getX(), i + effectOffsetY);
		    				spriteView.spriteIndex.setTargetY(effectsZpos[j], i);
		    				spriteView.spriteIndex.setTargetY(effectIconsZpos[j], i + effectOffsetY);
		    				i += spriteView.sprites[effectsZpos[j]].getHeight2();
		    	    	}
		    	    	return true;
	    			} else if (spriteView.sprites[effectsZpos[slot2]].getY() + spriteView.sprites[effectsZpos[slot2]].getHeight2() + 
	    					vertMove < StartScreen.screenHeight - 100 && vertMove < 0) {
	    				//check if sprite is going to move off screen, and prevent it from sliding past the bottom of the screen.
	    				int move = 0;
	    				if(spriteView.sprites[effectsZpos[slot2]].getY() + spriteView.sprites[effectsZpos[slot2]].getHeight2() < StartScreen.screenHeight - 100)
	    					move = spriteView.sprites[effectsZpos[slot2]].getY() + spriteView.sprites[effectsZpos[slot2]].getHeight2();
	    				else move = StartScreen.screenHeight - 100;
	    				//scrolling up
	    	    		for(int j = activeEffectCount - 1; j >= 0; j--) {
	    	    			if(effects[j].isActive() == false) continue;
	    	    			move -= spriteView.sprites[effectsZpos[j]].getHeight2();
							spriteView.sprites[effectsZpos[j]].setPosition(spriteView.sprites[effectsZpos[j]].getX(), move);
							spriteView.sprites[effectIconsZpos[j]].setPosition(spriteView.sprites[effectIconsZpos[j]].getX(), 
									move + effectOffsetY);
		    				spriteView.spriteIndex.setTargetY(effectsZpos[j], move);
		    				spriteView.spriteIndex.setTargetY(effectIconsZpos[j], move + effectOffsetY);
	    	    		}
	    				return true;
	    			} else {
	    				// Inside the limits, every active slot and icon, together with its
	    				// spriteIndex target, shifts by vertMove. The anchor then moves to this
	    				// event so the next step is measured from here.
	    				for(int j = 0; j < activeEffectCount; j++) {
	    	    			if(effects[j].isActive() == false) continue;
		    				spriteView.sprites[effectsZpos[j]].setPosition(spriteView.sprites[effectsZpos[j]].getX(), 
		    						spriteView.sprites[effectsZpos[j]].getY() + vertMove);
		    				spriteView.sprites[effectIconsZpos[j]].setPosition(spriteView.sprites[effectIconsZpos[j]].getX(), 
		    						spriteView.sprites[effectIconsZpos[j]].getY() + vertMove);
		    				spriteView.spriteIndex.setTargetY(effectsZpos[j], spriteView.spriteIndex.getTargetY(effectsZpos[j]) + vertMove);
		    				spriteView.spriteIndex.setTargetY(effectIconsZpos[j], spriteView.spriteIndex.getTargetY(effectIconsZpos[j]) + vertMove);
	    				}
	    			}
    				touchDownY = event.getRawY();
    				touchDownX = event.getRawX();
	    		}
	    	} else if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(releaseHandled).equals(false)) {
	    		// A cancelled gesture only releases touchHeld; dragging and the selection stay as
	    		// they are until the next release.
	    		touchHeld = false;
	    	} else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(releaseHandled).equals(false)) {
				spriteView.setBaseFPS(6);
	            // touchAllowed is recomputed on release. The challenge popup can clear it, and
	            // only while it stays true do effect taps and buttons run.
	            touchAllowed = true;
	            
				releaseTime = (int)System.currentTimeMillis();
	    		float curX = event.getRawX(), curY = event.getRawY();
	            // Popup taps must last under 150 ms and move under 25 px on both axes. Regions are
	            // measured on the main popup. The left 40% of its width in the top 26% of its
	            // height adjusts the bid, the left 40% below 70% accepts, and the part right of
	            // 60% below 70% declines. X is tested at the press point and Y at the release
	            // point.
	            if(spriteView.sprites[popupSprites[0]].containsPointAt(1, (int)curX, (int)curY, false)) {
	            	//If the tap lasted less than 150 ms and moved less than 25 pixels in either direction.
	            	if(releaseTime - touchDownTime < 150 && Math.abs(curX - touchDownX) < 25 && Math.abs(curY - touchDownY) < 25) {
	            		
	            		if(touchDownX < spriteView.sprites[popupSprites[0]].getX() + Math.round(spriteView.sprites[popupSprites[0]].getScaledWidth(1, 1) * 0.4f)) {
	            			if(curY < spriteView.sprites[popupSprites[0]].getY() + Math.round(spriteView.sprites[popupSprites[0]].getScaledHeight(1, 1) * 0.26f)) {
	            				int activeCredits = netClient.pvpResponse;
			    				int bpSpent = activeCredits;
			    				getSharedPreferences("StoredInfo", MODE_PRIVATE);
			    				// The bid runs from 0 to alphaTracker.readInt(1) + 3 and is kept
			    				// in netClient.pvpResponse. Example: if readInt(1) returns 2, the
			    				// limit is 5. Raising a bid of 5 plays the limit sound and keeps
			    				// 5, and lowering a bid of 0 keeps 0 silently.
			    				int maxSpent = StartScreen.alphaTracker.readInt(1) + 3;
			    				// A tap right of the counter sprite's centre raises the bid by
			    				// one, and a tap left of it lowers the bid by one.
			    				if(touchDownX > spriteView.sprites[popupSprites[1]].getX() + spriteView.sprites[popupSprites[1]].getWidth2() / 2) {
			    					int add = activeCredits + 1;
			    					if(add > maxSpent) {
			    						soundEffects.play(soundEffects.limitSound, 0.9f);
						            	spriteView.sprites[popupSprites[0]].setTextAt(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
			    					}
			    					if(add <= maxSpent && add >= 0) {
				    					bpSpent = add;
					    				soundEffects.play(soundEffects.increaseSound, 0.4f);
			    					}		    					
			    				} else {
			    					bpSpent = activeCredits - 1;
			    					if(bpSpent > maxSpent || bpSpent < 0) {
				    					bpSpent = activeCredits;
				    				} else {
					    				soundEffects.play(soundEffects.decreaseSound, 0.6f);
				    				}		    					
			    				}
			    				netClient.pvpResponse = bpSpent;
			    				spriteView.sprites[popupSprites[1]].setTextAt(0, 
			    						String.valueOf(netClient.pvpResponse), Color.WHITE, 26, 
			    						StartScreen.semiboldFont, 0.5f, 0, 0);
	            			}
	            		}

	            		if(touchDownX < spriteView.sprites[popupSprites[0]].getX() + Math.round(spriteView.sprites[popupSprites[0]].getScaledWidth(1, 1) * 0.4f)) {
	            			if(curY > spriteView.sprites[popupSprites[0]].getY() + Math.round(spriteView.sprites[popupSprites[0]].getScaledHeight(1, 1) * 0.7f)) {
		            	    	//Accept the challenge.
		            	    	DebugLog.logVerbose("Pressed:", "accept");
								SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
								// The bid must not exceed the stored "battlepoints". A missing
								// value counts as 0, so only a bid of 0 can pass then.
								int existingBP = prefs.getInt("battlepoints", 0);
	            				if(existingBP >= netClient.pvpResponse) {
	            					boolean accepted = true;
		            				// A bid of 0 is accepted only by spending one unit from index
		            				// 1 of the "XXX" entry in the stored "activeeffects" map. The
		            				// map is read fresh from preferences and written back with
		            				// commit(). The key is not numeric, so the slot list never
		            				// shows it. Example: [x, 2, ...] becomes [x, 1, ...] and the
		            				// challenge is accepted; at 0 the red message appears instead.
		            				if(netClient.pvpResponse == 0) {
			            				//Consume a free attempt if one is available.
			    						HashMap<String, float[]> fraternizeMap = new HashMap<String, float[]>();
			    						Gson textReader = new Gson();
			    						Type attemptType = new TypeToken<HashMap<String, float[]>>() {}.getType();
			    		    			fraternizeMap = textReader.fromJson(prefs.getString("activeeffects", "{}"), attemptType);
			    		    			accepted = false;
			        		    		if(fraternizeMap.containsKey("XXX")) {
			        		    			float[] attempts = fraternizeMap.get("XXX");
			    		    				if(attempts[1] >= 1) {
			    		    					attempts[1] -= 1;
					        		    		fraternizeMap.remove("XXX");
			    							    fraternizeMap.put("XXX", attempts);
			    				            	SharedPreferences.Editor editor = prefs.edit();
			    								editor.putString("activeeffects", textReader.toJson(fraternizeMap));
			    				            	editor.commit();
			    				            	accepted = true;
			    		    				}
			        		    		}
			        		    		if(!accepted) {
			        		    			spriteView.sprites[popupSprites[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
			        		    		}
		            				}
		            				// An accepted challenge sends an "accept" response at once and
		            				// locks input until PvpMonitorHandler handles the server's
		            				// answer.
		            				if(accepted) {
		            					soundEffects.play(soundEffects.soundAccept, 0.9f);
		            					netClient.setRequestType("Request");
		            					netClient.appendPvpResponse("accept");
		            					netClient.requestUpdate();
		            					setInputLocked(true);
		            				}
				            	} else {
	            					spriteView.sprites[popupSprites[0]].setTextAt(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
	            				}
		            	    }
	            		}
	            		// Decline sends its response at once and does not lock input.
	            		if(touchDownX > spriteView.sprites[popupSprites[0]].getX() + Math.round(spriteView.sprites[popupSprites[0]].getScaledWidth(1, 1) * 0.6f)) {
	            			if(curY > spriteView.sprites[popupSprites[0]].getY() + Math.round(spriteView.sprites[popupSprites[0]].getScaledHeight(1, 1) * 0.7f)) {
		            	    	//Decline the challenge.
		            	    	soundEffects.play(soundEffects.soundBack, 0.7f);
		            	    	DebugLog.logVerbose("Pressed:", "decline");
		            	    	netClient.setRequestType("Request");
			            		netClient.appendPvpResponse("decline");
		            	        netClient.requestUpdate();
		            	        }
	            		}
            			// Any quick tap on the popup, whatever its region, skips the effect taps
            			// and the button handling for this release.
            			touchAllowed = false;
            		}
	            }
	            if(touchAllowed) { 
		    		if(Boolean.valueOf(dragging)) {
		    			// A quick tap on a slot (under 150 ms and 10 px) opens that entry's detail
		    			// popup at y = 100, left of the slot column by 1.03 popup widths. Trigger
		    			// 2 is cancelled and rescheduled, so the popup hides 10.0 after the latest
		    			// tap rather than the first.
		    			if(releaseTime - touchDownTime < 150 && Math.abs(curX - touchDownX) < 10 && Math.abs(curY - touchDownY) < 10) {
	    	    			spriteView.moveSprite(popupIds[0], spriteView.sprites[
	    	    					effectsZpos[0]].getX() - Math.round(spriteView.sprites[popupIds[0]].getWidth2() * 1.03f), 100);
	    	    			scheduler.cancelTrigger(2);
	    	    			showSelectedEffect();
	    	    			scheduler.scheduleTrigger(2, 10.0f);
	    	    			
		    			}
		    			// A quick tap in the lower third of a locked slot resolves it: the left
		    			// half accepts the effect and the right half removes it. Both change the
		    			// stack height, so the neighbours are moved with spriteIndex.moveTo
		    			// relative to their current targets.
		    			if(releaseTime - touchDownTime < 150 && selectedEffect.isLocked()) 
		    				if(Math.abs(curX - touchDownX) < 10 && Math.abs(curY - touchDownY) < 10) {
	    	    			if(curY > spriteView.sprites[selectedEffect.getSlot()].getY() + 
		    						Math.round(spriteView.sprites[selectedEffect.getSlot()].getHeight2() * 0.66f)) {
		    	    	    	int slot1 = 0, slot2 = 0;
		    	    	    	for(int j = 0; j < activeEffectCount; j++) {
		    	    	    		if(effects[j].isActive() == false) continue;
		    	    	    		slot1 = j;
		    	    	    		break;
		    	    	    	}
		    	    	    	for(int j = activeEffectCount - 1; j >= 0; j--) {
		    	    	    		if(effects[j].isActive() == false) continue;
		    	    	    		slot2 = j;
		    	    	    		break;
		    	    	    	}
		    	    			if(curX < spriteView.sprites[selectedEffect.getSlot()].getX() +
		    	    					Math.round(spriteView.sprites[selectedEffect.getSlot()].getWidth2() * 0.5f)) {
			    	    	    	//Unlock the effect and shift the other slots accordingly.
		    	    				DebugLog.logVerbose("Accept", "true");
		    	    				for(int i = 0; i < activeEffectCount; i++) {
		    	    					if(String.valueOf(effects[i].getKeyPrefix()).equals(selectedEffect.getKeyPrefix())) break;
		    	    					effects[i].isLocked();
		    	    				}
						    		// removedEffectKeys records the accepted key. The map entry is
						    		// rebuilt from the slot's current values in memory only.
						    		removedEffectKeys += "#" + selectedEffect.getKeyPrefix().substring(1);
						    		// The entry is removed and then put back with [0]=quality,
						    		// [1]=value, [2]=power taken from selectedEffect.
						    		activeEffectsMap.remove(selectedEffect.getKeyPrefix().substring(1));
		    	    				float value[] = new float[4];
		    	    				value[0] = selectedEffect.quality;
		    	    				value[1] = selectedEffect.getValue();
		    	    				value[2] = selectedEffect.getPower();
		    	    				activeEffectsMap.put(selectedEffect.getKeyPrefix().substring(1), value);
		    	    				selectedEffect.setLocked(false);
		    	    				// slotHeight is read before the background is swapped. The
		    	    				// swap to "effect_background" can change the slot's height,
		    	    				// and the difference decides how far the neighbours move.
		    	    				int slotHeight = spriteView.sprites[selectedEffect.getSlot()].getHeight2();
					    	    	spriteView.setSpriteString(selectedEffect.getSlot(), "effect_background");
			    	    			ColorMatrixColorFilter filter = (ColorMatrixColorFilter)ColorFilters.saturationFilter(0);
			    	    			spriteView.sprites[selectedEffect.getLevel()].setFilterAll(filter);
			    	    			
		    	    				// If, after the change, the stack's bottom stays at or above
		    	    				// the top of gui element 3 and the top slot is at or above y =
		    	    				// 0, the slots from the top down to this one move down by the
		    	    				// difference. Otherwise the slots below this one move up by
		    	    				// it. Example: a 123 px slot that becomes 98 px moves its
		    	    				// neighbours by 25 px.
		    	    				if(spriteView.sprites[effectsZpos[slot2]].getY() + spriteView.sprites[
		            	    				effectsZpos[slot2]].getHeight2() - (slotHeight - 
				    	    				spriteView.sprites[selectedEffect.getSlot()].getHeight2()) <= 
				    	    				spriteView.sprites[guiElementsZpos[3]].getY() && 
				    	    				spriteView.sprites[effectsZpos[slot1]].getY() <= 0) {
			    	    				
			    	    				for(int j = 0; j <= selectedEffect.getRank(); j++) {
			    	    					if(effects[j].isActive() == false) continue;
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectsZpos[j]), spriteView.spriteIndex.getTargetY(effectsZpos[j]) + 
					    	    					(slotHeight - spriteView.sprites[selectedEffect.getSlot()].getHeight2()));
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectIconsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectIconsZpos[j]), spriteView.spriteIndex.getTargetY(effectIconsZpos[j]) + 
					    	    					(slotHeight - spriteView.sprites[selectedEffect.getSlot()].getHeight2()));
					    	    		}
					    	    	} else {
					    	    		for(int j = selectedEffect.getRank() + 1; j < activeEffectCount; j++) {
					    	    			if(effects[j].isActive() == false) continue;
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectsZpos[j]), spriteView.spriteIndex.getTargetY(effectsZpos[j]) - 
					    	    					(slotHeight - spriteView.sprites[selectedEffect.getSlot()].getHeight2()));
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectIconsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectIconsZpos[j]), spriteView.spriteIndex.getTargetY(effectIconsZpos[j]) - 
					    	    					(slotHeight - spriteView.sprites[selectedEffect.getSlot()].getHeight2()));
					    	    		}
					    	    	} 
		    	    			} else {
		    	    				// Removal hides the slot and its icon, stops their animations
		    	    				// and marks the entry inactive, which the drag and shift loops
		    	    				// then skip. The same two-way shift follows, using the full
		    	    				// slot height.
		    	    				DebugLog.logVerbose("Deny", "true");
		    	    				selectedEffect.setLocked(false);
		    	    				spriteView.spriteIndex.stop(selectedEffect.getSlot());
		    	    				spriteView.spriteIndex.stop(selectedEffect.getLevel());
		    	    				spriteView.sprites[selectedEffect.getSlot()].setDrawEnabled(false);
		    	    				spriteView.sprites[selectedEffect.getLevel()].setDrawEnabled(false);
		    	    				spriteView.spriteIndex.setForceVisible(selectedEffect.getSlot(), false);
		    	    				spriteView.spriteIndex.setForceVisible(selectedEffect.getLevel(), false);
		    	    				selectedEffect.setActive(false);
				    	    		if(spriteView.sprites[effectsZpos[slot2]].getY() + spriteView.sprites[
		            	    				effectsZpos[slot2]].getHeight2() - spriteView.sprites[selectedEffect.getSlot()].getHeight2() 
		            	    				<= spriteView.sprites[guiElementsZpos[3]].getY() && spriteView.sprites[effectsZpos[slot1]].getY() <= 0) {
			    	    				for(int j = 0; j <= selectedEffect.getRank(); j++) {
			    	    					if(effects[j].isActive() == false) continue;
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectsZpos[j]), spriteView.spriteIndex.getTargetY(effectsZpos[j]) + 
					    	    					spriteView.sprites[selectedEffect.getSlot()].getHeight2());
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectIconsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectIconsZpos[j]), spriteView.spriteIndex.getTargetY(effectIconsZpos[j]) + 
					    	    					spriteView.sprites[selectedEffect.getSlot()].getHeight2());
					    	    		}
					    	    	} else {
					    	    		for(int j = selectedEffect.getRank() + 1; j < activeEffectCount; j++) {
					    	    			if(effects[j].isActive() == false) continue;
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectsZpos[j]), spriteView.spriteIndex.getTargetY(effectsZpos[j]) - 
					    	    					spriteView.sprites[selectedEffect.getSlot()].getHeight2());
					    	    			spriteView.spriteIndex.moveTo(spriteView.sprites[effectIconsZpos[j]], spriteView.spriteIndex.getTargetX(
					    	    					effectIconsZpos[j]), spriteView.spriteIndex.getTargetY(effectIconsZpos[j]) - 
					    	    					spriteView.sprites[selectedEffect.getSlot()].getHeight2());
					    	    		}
					    	    	}
		    	    			}
		    	    		}
	    	    		}
    	    		}
	            	// A release outside the touched view's bounds counts as the end of a drag and
	            	// presses no button.
	            	if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
	            		
	            		//Nothing, its just a drag event.
	            		
	            	} else {
	            		int id = v.getId();
	            		// The close button grays its sprite, plays the back sound through
	            		// StartScreen.screenAnimator and tears the screen down.
	            		if (id == R.id.buttonclose) {
	    		            	grayFilter = (ColorMatrixColorFilter)ColorFilters.saturationFilter(-255);
	    		            	spriteView.sprites[closeButtonSprite].setFilter(0, grayFilter);
	    		            	StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundBack, 0.7f);
	    		            	exitScreen();
	            		} else if (id == R.id.buttoninfo) {
								// The info button opens OnlineManualActivity with a "mode" extra,
								// and this activity is not finished.
								soundEffects.play(soundEffects.soundInfo, 0.7f);

	    		            	Intent userManual = new Intent(context, OnlineManualActivity.class);
								userManual.putExtra("mode", "https://game.example/modes/#traits");
	    		            	startActivity(userManual);
	            		}
                	}
	            }
	            // Every release handled here ends the gesture, whichever branch ran above.
	            inputLocked = false;
	            dragging = false; touchHeld = false; 
	            return true;
	    	}
	    	return true;
		}
	}
	/** Displays an error message at the designated coordinates. */
	private void showMessage(String message, int x, int y, int size, int duration, boolean bitmapVersion, float maxWidth)
	{
		// The sprite version draws into popupIds[8] and frames it with frame set 4. The other
		// version shows the errorMessage TextView in orange. Both schedule trigger 1, which
		// ActionHandler turns into hideErrorPopup.
		if (bitmapVersion)
		{
			//Uses regular sprite text, still needs to be a positional sub-sprite of a background.
			spriteView.sprites[popupIds[8]].setPosition(x, y);
			spriteView.sprites[popupIds[8]].setTextAt(0, message, Color.WHITE, size, StartScreen.semiboldFont, maxWidth, 1.4f, 0.035f);
			// The height must be updated after the text is set and before layoutFrame, which sizes
			// the frame from the sprite's height.
			spriteView.sprites[popupIds[8]].updateHeight();
			spriteView.sprites[popupIds[8]].setCenterAligned(0, true);
	    	spriteView.sprites[popupIds[8]].setDrawEnabled(true);
			scheduler.scheduleTrigger(1, duration);
			layoutFrame(popupIds[8], 4);
		}
		else
		{
	    	findViewById(R.id.errorMessage).setX(x);
	    	findViewById(R.id.errorMessage).setY(y);
	    	((TextView) findViewById(R.id.errorMessage)).setText(message);
	    	((TextView) findViewById(R.id.errorMessage)).setTextSize(size);
	    	((TextView) findViewById(R.id.errorMessage)).setTextColor(0xFFB43004);
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			scheduler.scheduleTrigger(1, duration);
		}
	}
	/** Places the frame sprites of a popup around the given sprite. */
	private void layoutFrame(int spriteId, int popupId)
	{
		// Frame pieces 0, 2, 4 and 6 are corners, and 1, 3, 5 and 7 are the top, right, bottom and
		// left edges. Corners are centred on the content's corners and edges stretch between them.
		// Example: content 300x100 at (50, 40) with 20x20 corners puts corners at (40, 30), (340,
		// 30), (340, 130) and (40, 130). The top edge starts at (60, 30) with width 280, and the
		// left edge starts at (40, 50) with height 80.
		int x = spriteView.sprites[spriteId].getX() - spriteView.sprites[frameIds[popupId][0]].getWidth2() / 2;
		int y = spriteView.sprites[spriteId].getY() - spriteView.sprites[frameIds[popupId][0]].getHeight2() / 2;
		// width and height are the spans left between two corners: the content size minus one
		// corner size.
		int width = spriteView.sprites[spriteId].getWidth2() - spriteView.sprites[frameIds[popupId][0]].getWidth2();
		int height = spriteView.sprites[spriteId].getHeight2() - spriteView.sprites[frameIds[popupId][0]].getHeight2();
		spriteView.sprites[frameIds[popupId][0]].setPosition(x, y);
		spriteView.sprites[frameIds[popupId][0]].setDrawEnabled(true);
		
		spriteView.sprites[frameIds[popupId][2]].setPosition(x + spriteView.sprites[spriteId].getWidth2(), y);
		spriteView.sprites[frameIds[popupId][2]].setDrawEnabled(true);
		spriteView.sprites[frameIds[popupId][4]].setPosition(x + spriteView.sprites[spriteId].getWidth2(), 
				y + spriteView.sprites[spriteId].getHeight2());
		spriteView.sprites[frameIds[popupId][4]].setDrawEnabled(true);
		spriteView.sprites[frameIds[popupId][6]].setPosition(x, y + spriteView.sprites[spriteId].getHeight2());
		spriteView.sprites[frameIds[popupId][6]].setDrawEnabled(true);
		
		spriteView.sprites[frameIds[popupId][1]].setPosition(x + spriteView.sprites[frameIds[popupId][0]].getWidth2(), y);
		spriteView.sprites[frameIds[popupId][1]].setSizeAll(width, spriteView.sprites[frameIds[popupId][1]].getHeight2());
		spriteView.sprites[frameIds[popupId][1]].setDrawEnabled(true);
		
		// The right and bottom edges are aligned to the outer side of their corners, so an edge
		// piece thinner than a corner still sits flush on the outside.
		spriteView.sprites[frameIds[popupId][3]].setPosition(x + spriteView.sprites[spriteId].getWidth2() + 
				spriteView.sprites[frameIds[popupId][2]].getWidth2() - 
				spriteView.sprites[frameIds[popupId][3]].getWidth2(), 
				y + spriteView.sprites[frameIds[popupId][0]].getHeight2());
		spriteView.sprites[frameIds[popupId][3]].setSizeAll(spriteView.sprites[frameIds[popupId][3]].getWidth2(), height);
		spriteView.sprites[frameIds[popupId][3]].setDrawEnabled(true);
		
		spriteView.sprites[frameIds[popupId][5]].setPosition(x + spriteView.sprites[frameIds[popupId][0]].getWidth2(), 
				y + spriteView.sprites[spriteId].getHeight2() + 
				spriteView.sprites[frameIds[popupId][4]].getHeight2() - 
				spriteView.sprites[frameIds[popupId][5]].getHeight2());
		spriteView.sprites[frameIds[popupId][5]].setSizeAll(width, spriteView.sprites[frameIds[popupId][5]].getHeight2());
		spriteView.sprites[frameIds[popupId][5]].setDrawEnabled(true);
		
		spriteView.sprites[frameIds[popupId][7]].setPosition(x, 
				y + spriteView.sprites[frameIds[popupId][0]].getHeight2());
		spriteView.sprites[frameIds[popupId][7]].setSizeAll(spriteView.sprites[frameIds[popupId][7]].getWidth2(), height);
		spriteView.sprites[frameIds[popupId][7]].setDrawEnabled(true);
	}
	/** Hides the frame sprites of a popup. */
	private void hideFrame(int popupId)
	{
		// Hides all eight pieces of one frame set; the popup sprite itself is hidden by the
		// caller.
		for(int i = 0; i < 8; i++) spriteView.sprites[frameIds[popupId][i]].setDrawEnabled(false);
	}
	/** Moves the scrolling views to the positions reported in the message. */
	private static class ScrollHandler extends Handler {
		private final WeakReference<HomeEffects> effectsRef;
		
		public ScrollHandler(HomeEffects c) { effectsRef = new WeakReference<HomeEffects>(c); }
		
		@Override
	    public void handleMessage(Message message) {
			HomeEffects effects = effectsRef.get();
			if(effects == null) {
				return;
			}
	    	// Positions arrive in tenths of a pixel, so 1234 means x = 123.4. Only views 0 and 1
	    	// are handled, and either may be missing.
	    	Bundle scrollPositions = message.getData();
	    	int[] posX = scrollPositions.getIntArray("CurrentViewPosX");
	    	int[] posY = scrollPositions.getIntArray("CurrentViewPosY");
			for(int i = 0; i < 2; i++) {
				if(effects.scrollViews[i] == null) continue;
                effects.scrollViews[i].setX(posX[i] / 10.0f);
                effects.scrollViews[i].setY(posY[i] / 10.0f);
                // The two views tile a looping scroll. Once one has moved fully past the left
                // edge, it is placed right after the other with a 5 px overlap, and the animator
                // is given the new position. Example: with both views 800 wide, posX[1] = -8100
                // gives -810 < -800; with posX[0] = -100, view 1 moves to 800 - 10 - 5 = 785.
                if(i == 1) {
                	if(posX[1] / 10.0f < effects.scrollViews[1].getWidth() * (-1)) {
                		float position = effects.scrollViews[0].getWidth() + 
                				posX[0] / 10.0f - 5.0f;
                		effects.scrollViews[1].setX(position);
                		effects.viewAnimator.setScrollPosition(1, position, 0);
                	}
                } else if(i == 0) {
                	if(posX[0] / 10.0f < effects.scrollViews[0].getWidth() * (-1)) {
                		float position = effects.scrollViews[1].getWidth() + 
                				posX[1] / 10.0f - 5.0f;
                		effects.scrollViews[0].setX(position);
                		effects.viewAnimator.setScrollPosition(0, position, 0);
                	}
                }
			}
	    }
	}
	/** Handles sprite and view manipulation delays, and actions triggered when they complete. */
	private static class ActionHandler extends Handler {
		private final WeakReference<HomeEffects> effectsRef;
		
		public ActionHandler(HomeEffects c) { effectsRef = new WeakReference<HomeEffects>(c); }
		
		@Override
		public void handleMessage(Message message) {
			HomeEffects effects = effectsRef.get();
			if(effects == null) {
				return;
			}
			// Trigger 1 ends an error message and trigger 2 ends the detail popups; both are
			// scheduled with delays through ActivityScheduler. Other values are ignored.
			int trigger = message.getData().getInt("trigger");
			if (Integer.valueOf(trigger) == 1)
			{	
				effects.hideErrorPopup();
			}
			else if (Integer.valueOf(trigger) == 2)
			{
				effects.hidePopups();
			}
		}
	}
	/** Monitors the network connection status and displays status to the user. */
	private static class PvpMonitorHandler extends Handler {
		private final WeakReference<HomeEffects> effectsRef;
		
		public PvpMonitorHandler(HomeEffects c) { effectsRef = new WeakReference<HomeEffects>(c); }
		
		@Override
		public void handleMessage(final Message message)
		{
			HomeEffects effects = effectsRef.get();
			if(effects == null)
			{
				return;
			}
			Bundle bundle = message.getData();
			// The trigger string tells which request finished: it contains "_pvpmonitor" for
			// challenge polling or "_pvpresponse" for an answer to a challenge. Failures also
			// contain "FAIL", "FAIL_client" or "FAIL_server". Any other trigger is ignored.
			String trigger = bundle.getString("trigger");
			String status;
			DebugLog.logVerbose("Trigger:", trigger);
			if (!trigger.contains("_pvpmonitor")) //Not from the challenge monitor.
			{
				if (!trigger.contains("_pvpresponse")) //Not from the action response either.
				{
					return;
				}
				//The server answered the challenge response.
				if (!trigger.contains("FAIL"))
				{
					// concedeResult is the server's state for the answered challenge.
					// String.valueOf turns null into "null", which matches none of the cases
					// below.
					String concedeResult = String.valueOf(effects.netClient.concedeResult);

					DebugLog.logVerbose("server got response", "true");
					DebugLog.logVerbose("server got response", concedeResult);
		        	//Slide the challenge popup out of view.
		        	effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[0]], 0, 2, 40);
					effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[0]], 
							-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);
					effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[1]], 0, 2, 40);
					effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[1]], 
							-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);
					effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[2]], 0, 2, 40);
					effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[2]], 
							-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);
	            	// While the battle is being created, the client polls again after 1.5 with the
	            	// status "waitingforbattle" and input stays locked.
	            	if(String.valueOf(concedeResult).equals("creatingbattle")) {
						status = "waitingforbattle";
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpResponse(status);
						effects.netClient.setUpdateWithDelay(1.5f, true);
						return;
	            	} else if(String.valueOf(concedeResult).equals("created")) {
						DebugLog.logVerbose("server got response", "battle created");
						// A created battle starts Battle with request code 1 and "LOADBATTLE". The
						// lines after this chain still run afterwards and queue a monitor poll.
						effects.netClient.setUpdateWithDelay(3.0f, true);
						effects.launchActivity(Battle.class, 1, "LOADBATTLE");
	            	} else if(String.valueOf(concedeResult).equals("declined")) {
						status = "decline";
						DebugLog.logVerbose("server got response", status);
	            	} else if(String.valueOf(concedeResult).equals("timeout")) {
						status = "timeout!";
						DebugLog.logVerbose("server got response", status);
	            	}
					// Every other answer, including "declined", "timeout" and unknown values,
					// returns to challenge polling after 3.0 and unlocks input.
					effects.netClient.setRequestType("Request");
		        	effects.netClient.appendPvpMonitor(); //Check for responses until it is satisfactory.
					effects.netClient.setUpdateWithDelay(3.0f, true); //Wait for a while between client requests.
					effects.setInputLocked(false);
				} else //If the challenge response failed however it failed.
				{
					// Failures resend netClient.declineText after 2.0 while resumed, or after 5.0
					// otherwise (2 + 1 * 3). On an authentication failure with defaultRetries at 5
					// or more, input is unlocked and the client is set not resumed instead.
					if (String.valueOf(effects.netClient.authResult).equals("AUTHENTICATION_FAILED") && effects.netClient.defaultRetries < 5)
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpResponse(effects.netClient.declineText);
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true);
					}
					else if (String.valueOf(effects.netClient.authResult).equals("AUTHENTICATION_FAILED") && effects.netClient.defaultRetries >= 5)
					{
						effects.setInputLocked(false);
						effects.netClient.setResumed(false); //Network currently unavailable, rest until the player re-opens this activity.
					}
					else if (trigger.contains("FAIL_client"))
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpResponse(effects.netClient.declineText);
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true);
					}
					else if (trigger.contains("FAIL_server"))
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpResponse(effects.netClient.declineText);
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true);
					}
				}
			}
			else //Triggered by the challenge monitor.
			{
				if (!trigger.contains("FAIL"))
				{
					// A monitor result containing "timeout" or equal to "ERROR" simply polls
					// again, 2.0 later in the foreground and 5.0 later in the background.
					if (String.valueOf(effects.netClient.pvpLog).contains("timeout") || String.valueOf(effects.netClient.pvpLog).equals("ERROR"))
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpMonitor(); //Check for responses until it is satisfactory.
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true); //Wait for a while between client requests.
					}
					else if (String.valueOf(effects.netClient.pvpLog).contains("_CHALLENGED")) //A battle was requested.
					{
						DebugLog.logVerbose("someone challenged you!", "true");
	    				if (effects.soundEffects != null) effects.soundEffects.play(effects.soundEffects.soundChallenge, 0.7f);

	    				String pvpResponse = String.valueOf(effects.netClient.pvpLog);
	    				String challengerName = MessageParser.getField(pvpResponse, "_USERNAME", 0);
	    				String pvpDifficulty = MessageParser.getField(pvpResponse, "_DIFFICULTY", 0);					
	    				String challengeType = MessageParser.getField(pvpResponse, "_TYPE", 0);
	    				String challengeSeconds = MessageParser.getField(pvpResponse, "_TIMER", 0);

	    				effects.spriteView.countdownMs = Integer.valueOf(challengeSeconds);
	    				effects.spriteView.sprites[effects.popupSprites[0]].setTextAt(2, "", 0xFFE11F1F, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
	    				if(String.valueOf(challengeType).equals("arena")) {
	    					effects.spriteView.sprites[effects.popupSprites[0]].setTextAt(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
	    					effects.spriteView.sprites[effects.popupSprites[0]].setTextAt(1, "Difficulty: " + pvpDifficulty, Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
	    				} else if(String.valueOf(challengeType).equals("friendly")) {
	    					effects.spriteView.sprites[effects.popupSprites[0]].setTextAt(0, challengerName + " challenges you to a duel!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
	    				}
	    				effects.spriteView.sprites[effects.popupSprites[2]].setTextAt(0, challengeSeconds, Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
	    				// The pieces slide down to y = 0 so the popup becomes visible; the bid
	    				// counter keeps its last value.
	    				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[0]], 0, 1, 40);
	    				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[0]], 
	    						0, 40);
	    				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[1]], 0, 1, 40);
	    				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[1]], 
	    						0, 40);
	    				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[2]], 0, 1, 40);
	    				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[2]], 
	    						0, 40);
					}
					// setResumed(false) is called after every successful monitor result, including
					// the branch that has just queued another poll.
					effects.netClient.setResumed(false);
				}
				else //If the challenge monitor failed however it failed.
				{
					if (String.valueOf(effects.netClient.authResult).equals("AUTHENTICATION_FAILED") && effects.netClient.defaultRetries < 5)
					{
						effects.netClient.setRequestType("Request"); 
						effects.netClient.appendPvpMonitor();
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true); //Wait for a while between client requests.
					}
					else if (String.valueOf(effects.netClient.authResult).equals("AUTHENTICATION_FAILED") && effects.netClient.defaultRetries >= 5)
					{
						effects.netClient.setResumed(false); //Network currently unavailable, rest until the player re-opens this activity.
					}
					else if (trigger.contains("FAIL_client"))
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpMonitor();
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true); //Wait for a while between client requests.
					}
					else if (trigger.contains("FAIL_server"))
					{
						effects.netClient.setRequestType("Request");
						effects.netClient.appendPvpMonitor();
						effects.netClient.setUpdateWithDelay(2.0f + (((effects.resumed) ? 0.0f : 1.0f) * 3.0f), true); //Wait for a while between client requests.
					}
				}
			}	
		}
	}
	/** Tracks the elapsed time for timed events and displays its value to the user if necessary. */
	private static class TimerHandler extends Handler {
		private final WeakReference<HomeEffects> effectsRef;
		
		public TimerHandler(HomeEffects c) { effectsRef = new WeakReference<HomeEffects>(c); }
		
		@Override
		public void handleMessage(final Message message)
		{
			HomeEffects effects = effectsRef.get();
			if(effects == null)
			{
				return;
			}
			Bundle bundle = message.getData();
			// countdownMs is shown in whole seconds using integer division. Over 10 seconds is
			// white, 6 to 10 is orange (7400 ms shows 7), and 5 or below is red. A negative value
			// shows 0 and closes the challenge.
			int timer = effects.spriteView.countdownMs;
			int seconds = timer / 1000;
			// A negative value is stored back as 0, but the local copy stays negative, so this
			// message still runs the close branch once.
			if (timer < 0) effects.spriteView.countdownMs = 0;
    		if(seconds > 10) {
	        	effects.spriteView.sprites[effects.popupSprites[2]].setTextAt(0, String.valueOf(seconds), Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
    		} else if(seconds > 5) {
	        	effects.spriteView.sprites[effects.popupSprites[2]].setTextAt(0, String.valueOf(seconds), 0xFFE1A31F, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
    		} else {
            	effects.spriteView.sprites[effects.popupSprites[2]].setTextAt(0, String.valueOf(seconds), 0xFFE11F1F, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
    		}
    		// On expiry the popup pieces slide off screen. Unless a response is pending
    		// (moodPending), challenge polling resumes after 2.0.
    		if(timer < 0) {
				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[0]], 0, 2, 40);
				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[0]], 
						-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);
				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[1]], 0, 2, 40);
				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[1]], 
						-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);
				effects.spriteView.spriteIndex.startMoveTo(effects.spriteView.sprites[effects.popupSprites[2]], 0, 2, 40);
				effects.spriteView.spriteIndex.moveToYSpeed(effects.spriteView.sprites[effects.popupSprites[2]], 
						-DensityUtils.dpToPx(10) - effects.spriteView.sprites[effects.popupSprites[0]].getScaledHeight(1, 1), 40);

	        	if (effects.netClient.moodPending == false) {
	        		//Go back to checking for challenges.
					effects.netClient.setRequestType("Request");
		        	effects.netClient.appendPvpMonitor(); //Check for responses until it is satisfactory.
					effects.netClient.setUpdateWithDelay(2.0f, true);	
	        	}
    		}
	    }	
	}
	/** Removes error messages only if they're still being displayed. */
	private void hideErrorPopup() {
		// Hides the message sprite and frame set 4 that showMessage laid out.
		spriteView.sprites[popupIds[8]].setDrawEnabled(false);
		hideFrame(4);
	}
	/** Removes the notification popup messages. */
	private void hidePopups() {
		// Hides the detail popup with frame set 0 and the currently-active popup with frame set 3,
		// both opened by showSelectedEffect.
		spriteView.sprites[popupIds[0]].setDrawEnabled(false);
		hideFrame(0);
		spriteView.sprites[popupIds[3]].setDrawEnabled(false);
		hideFrame(3);
	}
	
    private void initSpriteIds()
    {
		// Fixed sprite index layout, all below the 500 set in onCreate. Index 1 is the background
		// and 2 the dragon. 3..12 are the first ten gui elements, 13..132 the 120 effect slots,
		// 133..252 their icons, 253 the close button and 254..258 the challenge popup pieces. A
		// new sprite needs an index not used here.
		int counterB = 3;
		backgroundZpos = 1;
		dragonZpos = 2;
		
		for(int i = counterB; i < 13; i++) {
			guiElementsZpos[i - counterB] = i;
		}
		//Effect info slots sprites.
		for(int i = 13; i < 133; i++) {
			effectsZpos[i - 13] = i;
		}
		//Effect icon slots sprites.
		for(int i = 133; i < 253; i++) {
			effectIconsZpos[i - 133] = i;
		}
		//Close button sprite.
		closeButtonSprite = 253;
        //Message popup background sprite.
        for (int i = 254; i < 259; i++)	popupSprites[i - 254] = i;
        //Sprite ids for a standard popup frame.
        popupIds[0] = 268; //1st popup
        // frameIds[n] holds the eight frame pieces drawn around popup n. Sets 0 to 3 sit right
        // after their popup index, and set 4 sits at 311..318, next to the message sprite
        // popupIds[8] at 310.
        for (int i = 269; i < 277; i++) frameIds[0][i - 269] = i;
        popupIds[1] = 277; //2nd popup
        for (int i = 278; i < 286; i++) frameIds[1][i - 278] = i;
        popupIds[2] = 286; //3rd Popup
        for (int i = 287; i < 295; i++) frameIds[2][i - 287] = i;
        popupIds[3] = 295;
        for (int i = 296; i < 304; i++) frameIds[3][i - 296] = i;
        for (int i = 304; i < 309; i++) popupIds[i - 304] = i;
        popupIds[4] = 309;
        popupIds[8] = 310;
        for (int i = 311; i < 319; i++) frameIds[4][i - 311] = i;
	    
    	spriteView.setDragonZpos(dragonZpos);
    	spriteView.setGuiElementsZpos(guiElementsZpos);
    	spriteView.setFoodsZpos(foodsZpos);
    	spriteView.setEffectsZpos(effectsZpos);
    	spriteView.setBackgroundZpos(backgroundZpos);
    }
	private void startSoundEffects()
	{
		// loadSounds runs right after construction, so every later play call finds its sounds
		// loaded.
		soundEffects = new SoundPlayer(this, 10);
		soundEffects.loadSounds();
	}
	/** Prepares the things that only need to be called once when this Activity is first created. */
	public void initScreen()
	{
		// Runs once per load. The guard returns while isLoaded is true, and onWindowFocusChanged
		// sets isLoaded after filling the slots.
		if (isLoaded) return;
	    initSpriteIds();
	    // The sprite view idles at 6 frames per second, and touches raise it to 50 while a finger
	    // is down. Countdown messages from the sprite view go to timerHandler.
	    spriteView.setBaseFPS(6);
    	spriteView.setHandler(this.timerHandler);
		//Stored preferences.
		getSharedPreferences("StoredInfo", MODE_PRIVATE);
    	// Each helper is wired to its own handler: scheduler triggers go to actionHandler, network
    	// results to pvpMonitorHandler, and view scroll positions to scrollHandler.
    	this.scheduler = new ActivityScheduler(this, this.actionHandler);  
        this.scheduler.enable();
    	//Prepare audio effects for this activity.
    	if (this.soundEffects == null) this.startSoundEffects();
    	this.netClient = new ServerThread(this, this.pvpMonitorHandler);
    	this.netClient.start3();
        this.viewAnimator = new ViewAnimator(this, this.scrollHandler);
		this.viewAnimator.initialize();
		this.viewAnimator.initialize();
    	this.errorViews[0] = findViewById(R.id.errorMessage);
    	//Prepare the views for being on-screen.
	    this.viewAnimator.initialize();
    	this.viewAnimator.initialize();
  
        BitmapLoader bitmapLoader = new BitmapLoader();
        this.bitmapScaler = new BitmapTransformer();
	    // Decode options for the challenge popup and info buttons. RGB_565 stores 2 bytes per
	    // pixel with no alpha channel. inScaled false turns off the density scaling BitmapFactory
	    // would otherwise apply to drawable resources, because the target sizes already come from
	    // dpToPx.
	    this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inJustDecodeBounds = false;
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.decodeOptions.inDither = false;
        this.decodeOptions.inScaled = false;
        this.decodeOptions.inMutable = false;
        Bitmap effectBitmap = null, tempBitmap = null;
	    String bitmapName;

    	bitmapName = "gui_challenged";
		tempBitmap = bitmapLoader.decodeSized(this.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), this.decodeOptions);
    	effectBitmap = this.bitmapScaler.scaleToDp(tempBitmap, 230, 130, true);
    	
    	// popupSprites[0] is the challenge popup. Frame 1 is the 230x130 dp picture, and frame 0
    	// is the dark backing: as wide as the picture, 78% of its height, and offset down by the
    	// remaining 22%. It starts horizontally centred above the screen at y = -10 dp minus its
    	// height, and PvpMonitorHandler slides it in.
    	spriteView.addTextSprite(this.popupSprites[0], "popup_background_black", 2, 20);
    	spriteView.sprites[this.popupSprites[0]].addFrame(1, effectBitmap);
    	spriteView.sprites[this.popupSprites[0]].setSpriteSizeAt(0, Math.round(spriteView.sprites[this.popupSprites[0]].getScaledWidth(1, 1)), 
    			spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1) - Math.round(spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.22f));
    	spriteView.moveSprite(this.popupSprites[0], StartScreen.screenWidth / 2 - spriteView.sprites[this.popupSprites[0]].getScaledWidth(1, 1) / 2, 
    			-DensityUtils.dpToPx(10) - spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1));
    	spriteView.sprites[this.popupSprites[0]].setOffset(0, 0, Math.round(spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.22f));
    	spriteView.sprites[this.popupSprites[0]].setDrawAllFrames(true);
    	spriteView.sprites[this.popupSprites[0]].setTintAlphaAt(0, 0);
    	spriteView.sprites[this.popupSprites[0]].setCenterAlignedAll(true);
    	spriteView.sprites[this.popupSprites[0]].setDrawEnabled(true);

    	// popupSprites[1] shows the bid, centred at 17.16% of the popup's width, and
    	// popupSprites[2] shows the countdown at 80.94%. Both sit 12.92% of the popup's height
    	// below its top and are moved by the same slide calls as the popup.
    	spriteView.addTextSprite(this.popupSprites[1], "popup_background_black", 1, 1);
    	spriteView.setSpriteOffset(this.popupSprites[1], 
    			DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
    	spriteView.moveSprite(this.popupSprites[1], spriteView.sprites[this.popupSprites[0]].getX() + 
    			Math.round(spriteView.sprites[this.popupSprites[0]].getScaledWidth(1, 1) * 0.1716f) -
    			spriteView.sprites[this.popupSprites[1]].getWidth2() / 2, spriteView.sprites[this.popupSprites[0]].getY());
    	spriteView.sprites[this.popupSprites[1]].setOffsetY(0, Math.round(spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.1292f));
    	spriteView.sprites[this.popupSprites[1]].addText("1", Color.WHITE, 26, StartScreen.semiboldFont, 0.5f, 0, 0);
    	spriteView.sprites[this.popupSprites[1]].setCenterAligned(0, true);
    	spriteView.sprites[this.popupSprites[1]].setDrawAllFrames(true);
    	spriteView.sprites[this.popupSprites[1]].setTintAlphaAt(0, 0);
    	spriteView.sprites[this.popupSprites[1]].setDrawEnabled(true);
    	
    	spriteView.addTextSprite(this.popupSprites[2], "popup_background_black", 1, 1);
    	spriteView.setSpriteOffset(this.popupSprites[2], 
    			DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
    	spriteView.moveSprite(this.popupSprites[2], spriteView.sprites[this.popupSprites[0]].getX() + 
    			Math.round(spriteView.sprites[this.popupSprites[0]].getScaledWidth(1, 1) * 0.8094f), spriteView.sprites[this.popupSprites[0]].getY());
    	spriteView.sprites[this.popupSprites[2]].setOffsetY(0, Math.round(spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.1292f));
    	spriteView.sprites[this.popupSprites[2]].addText("10", Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
    	spriteView.sprites[this.popupSprites[2]].setDrawAllFrames(true);
    	spriteView.sprites[this.popupSprites[2]].setTintAlphaAt(0, 0);
    	spriteView.sprites[this.popupSprites[2]].setDrawEnabled(true);
    	
    	// The background is stretched to the full screen size at the origin.
    	spriteView.addTextSprite(this.backgroundZpos, "home_train_background", 1, 1);
    	spriteView.setSpriteOffset(this.backgroundZpos, 
    			StartScreen.screenWidth, StartScreen.screenHeight);
    	spriteView.moveSprite(this.backgroundZpos, 0, 0);
    	spriteView.sprites[backgroundZpos].setDrawEnabled(true);

    	spriteView.addTextSprite(this.closeButtonSprite, "button_close", 1, 1);
    	spriteView.setSpriteAlpha(this.closeButtonSprite, 60, 54);
    	// densityDpi / 160.0f converts dp to pixels, so the close button sits 5 dp from the top
    	// and right edges. At 480 dpi that is 15 px.
    	spriteView.sprites[closeButtonSprite].setPosition(StartScreen.screenWidth - 
    			spriteView.sprites[closeButtonSprite].getWidth2() -
    			Math.round(StartScreen.densityDpi / 160.0f * 5), 
    			Math.round(StartScreen.densityDpi / 160.0f * 5));
		spriteView.sprites[closeButtonSprite].setDrawEnabled(true);

    	bitmapName = "button_info_default";
		tempBitmap = bitmapLoader.decodeSized(this.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), this.decodeOptions);
    	effectBitmap = this.bitmapScaler.scaleToDp(tempBitmap, 54, 54, true);
    	spriteView.addBitmapSprite(this.guiElementsZpos[0], effectBitmap, 2, 0);
    	spriteView.sprites[this.guiElementsZpos[0]].resetSize(0);
    	bitmapName = "button_info_pressed";
		tempBitmap = bitmapLoader.decodeSized(this.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), this.decodeOptions);
    	effectBitmap = this.bitmapScaler.scaleToDp(tempBitmap, 54, 54, true);
    	spriteView.sprites[this.guiElementsZpos[0]].addFrame(1, effectBitmap);
    	spriteView.sprites[this.guiElementsZpos[0]].resetSize(1);
    	spriteView.sprites[this.guiElementsZpos[0]].setActive(1, false);

    	// The info button sits left of the close button with a 3 dp gap. Its second frame holds
    	// the pressed image but is inactive.
    	spriteView.sprites[this.guiElementsZpos[0]].setPosition(StartScreen.screenWidth - 
    			spriteView.sprites[closeButtonSprite].getWidth2() - 
    			spriteView.sprites[this.guiElementsZpos[0]].getWidth2() -
    			Math.round(StartScreen.densityDpi / 160.0f * 3), 
    			Math.round(StartScreen.densityDpi / 160.0f * 5));
		spriteView.sprites[this.guiElementsZpos[0]].setDrawEnabled(true);
    	spriteView.sprites[this.guiElementsZpos[0]].setDrawAllFrames(true);
	    
    	//This part places all the effect slots in the appropriate position.
    	bitmapName = "effect_background_common_1";
	    effectBitmap = bitmapLoader.loadBitmap(this.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), Math.round(300 * this.scale), Math.round(98 * this.scale));
    	effectBitmap = this.bitmapScaler.scaleToDp(effectBitmap, Math.round(300 * this.scale), Math.round(98 * this.scale), true);
    	effectBitmaps[0][0] = effectBitmap;
    	// All 120 slot sprites start hidden, with the common one-star background and placeholder
    	// name and description lines. onWindowFocusChanged replaces those lines through setTextAt
    	// 0 and 1.
    	for(int i = 0; i < effectsZpos.length; i++) {
    		spriteView.addBitmapSprite(effectsZpos[i], effectBitmaps[0][0], 1, 5);
    		spriteView.sprites[effectsZpos[i]].setSizeScale(0.8f);
    		spriteView.sprites[effectsZpos[i]].resetSize(0);
        	spriteView.sprites[effectsZpos[i]].setDrawEnabled(false);
        	spriteView.sprites[effectsZpos[i]].setScaledPosition(250, 20);
    		spriteView.setSpriteText(effectsZpos[i], "Effect Name", Color.WHITE, 32, StartScreen.semiboldFont, 1.0f, 1.4f, 0.32f);
    		spriteView.setSpriteText(effectsZpos[i], "Effect Description", Color.WHITE, 32, StartScreen.semiboldFont, 1.0f, 1.4f, 0.32f);

		}
    	bitmapName = "effect_swiftness";
	    effectBitmap = bitmapLoader.loadBitmap(this.getResources().getIdentifier(bitmapName, "drawable", StartScreen.packageName), Math.round(51 * this.scale), Math.round(51 * this.scale));
    	effectBitmap = this.bitmapScaler.scaleToDp(effectBitmap, Math.round(51 * this.scale), Math.round(51 * this.scale), true);
    	
    	//Preload effect icons.
    	for(int j = 0; j < effectIconsZpos.length; j++) {
    		// Icon sprites likewise start hidden with a shared placeholder image, and
    		// onWindowFocusChanged replaces bitmap 0 of each used icon.
    		spriteView.addBitmapSprite(effectIconsZpos[j], effectBitmap, 1, 1);
        	spriteView.sprites[effectIconsZpos[j]].setScaledPosition(250, 20);
        	spriteView.setSpriteFrame(1, effectIconsZpos[j]);
        	spriteView.setSpriteSize((int)effectIconsZpos[j], 1); 
        	spriteView.sprites[effectIconsZpos[j]].setDrawEnabled(false);
    		spriteView.sprites[effectIconsZpos[j]].resetSize(0);
    	}
    	spriteView.addTextSprite(this.popupIds[0], "popup_background_black", 1, 5);
    	spriteView.moveSprite(this.popupIds[0], 0, 0);
    	// The detail popup is at most 150 dp wide and no wider than the space left of the centred
    	// slot column minus 8 dp. Example: on a 1280 px screen with a 480 px slot at density 2.0,
    	// 640 - 240 - 16 = 384, so 300 px (150 dp) is used.
    	spriteView.setSpriteOffset(this.popupIds[0], 
    			Math.min(DensityUtils.dpToPx(150), StartScreen.screenWidth / 2 - spriteView.sprites[this.effectsZpos[0]].getWidth2() / 2 -
    					DensityUtils.dpToPx(8)), 400);
    	spriteView.setSpriteFrameIndex(this.popupIds[0], 165);
    	spriteView.sprites[this.popupIds[0]].setDrawEnabled(false);
    	
    	spriteView.addTextSprite(this.popupIds[3], "popup_background_black", 1, 5);
    	spriteView.moveSprite(this.popupIds[3], 0, 0);
    	spriteView.setSpriteAlpha(this.popupIds[3], 150, 200);
    	spriteView.setSpriteFrameIndex(this.popupIds[3], 165);
    	spriteView.sprites[this.popupIds[3]].setDrawEnabled(false);
    	
    	// Five frame sets of eight silver pieces are created hidden at 20x20; layoutFrame
    	// positions and stretches them when a popup opens.
    	for(int j = 0; j < 5; j++) {
    		spriteView.addTextSprite(this.frameIds[j][0], "silverframe_corner_left_upper", 1, 1);
        	spriteView.sprites[this.frameIds[j][0]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][0]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][1], "silverframe_horizontal", 1, 1);
        	spriteView.sprites[this.frameIds[j][1]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][1]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][2], "silverframe_corner_right_upper", 1, 1);
        	spriteView.sprites[this.frameIds[j][2]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][2]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][3], "silverframe_vertical_right", 1, 1);
        	spriteView.sprites[this.frameIds[j][3]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][3]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][4], "silverframe_corner_right_lower", 1, 1);
        	spriteView.sprites[this.frameIds[j][4]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][4]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][5], "silverframe_horizontal_lower", 1, 1);
        	spriteView.sprites[this.frameIds[j][5]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][5]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][6], "silverframe_corner_left_lower", 1, 1);
        	spriteView.sprites[this.frameIds[j][6]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][6]].setDrawEnabled(false);
    	
    		spriteView.addTextSprite(this.frameIds[j][7], "silverframe_vertical", 1, 1);
        	spriteView.sprites[this.frameIds[j][7]].setSize(20, 20);
        	spriteView.sprites[this.frameIds[j][7]].setDrawEnabled(false);
    	}
    	this.grayFilter = (ColorMatrixColorFilter)ColorFilters.saturationFilter(-200);
    	
    	// The message sprite popupIds[8] is as wide as a slot and 80 dp tall; showMessage moves it
    	// and sets its text.
    	spriteView.addTextSprite(this.popupIds[8], "popup_background_black", 1, 5);
    	spriteView.moveSprite(this.popupIds[8], 0, 0);
    	spriteView.setSpriteOffset(this.popupIds[8], 
    			spriteView.sprites[this.effectsZpos[0]].getWidth2(), DensityUtils.dpToPx(80));
    	spriteView.setSpriteFrameIndex(this.popupIds[8], 165);
    	spriteView.sprites[this.popupIds[8]].setDrawEnabled(false);
    	spriteView.setSpriteText(this.popupIds[8], "Error!", 0xFFB43004, 30, StartScreen.semiboldFont, 0.0f, 1.4f, 0.0f);
    	
    	// Once every sprite exists, the sprite animations are cleared and the helpers are started.
    	// The first challenge-monitor request is queued before the network thread is marked ready.
    	spriteView.spriteIndex.deactivateAll();
    	spriteView.resetSprites();
    	spriteView.resumeLoop();
    	if (this.scheduler != null) this.scheduler.resume();
		if (this.viewAnimator != null) this.viewAnimator.resume();
	 	if (this.netClient != null) this.netClient.restart();
    	this.netClient.setRequestType("Request");
		this.netClient.appendPvpMonitor();
		this.netClient.requestUpdate();
		this.viewAnimator.initialize();
		this.viewAnimator.start();
		scheduler.start();
		this.spriteView.requestStop();
		this.netClient.markReady();
    }
	/** Prepares things that need to be done WHENEVER this Activity needs to clean itself up. */
	protected void exitScreen()
	{
		
		// resumed is cleared first so the touch and focus handlers stop acting during the
		// shutdown.
		resumed = false;
	    if (this.netClient != null) this.netClient.pause();
		if (this.viewAnimator != null) 
		{
			this.viewAnimator.stop();
			this.viewAnimator.pause();
		}
		if (this.spriteView != null) 
		{
			//Tell each thread to expect to be terminated.
			this.spriteView.resumeLoop();
			this.spriteView.pauseLoop();
		}	
		if (this.scheduler != null) this.scheduler.pause();
		
		// One 1000 ms budget covers all four waits, each polling every 10 ms.
		int timeout = 1000;
		if (this.netClient != null) while ((this.netClient.busy || this.netClient.connection.active) && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.spriteView != null) while (this.spriteView.threadRunning && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.scheduler != null) while (this.scheduler.alive && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.viewAnimator != null) while (this.viewAnimator.running && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		
		// Pending messages with what = 1 are removed from each handler so none of them arrives
		// after teardown; messages with other what values stay queued.
		this.pvpMonitorHandler.removeMessages(1);
		this.timerHandler.removeMessages(1);
		this.actionHandler.removeMessages(1);
		this.scrollHandler.removeMessages(1);
		//Prepare the views for being off-screen.
		if (this.viewAnimator != null) this.viewAnimator.stop();
		if (this.scheduler != null) this.scheduler.halt();
		if (this.spriteView != null) this.spriteView.destroyLoop();
		if (this.netClient != null) this.netClient.shutdown();
		this.spriteView.recycleBitmaps();
		this.resetState();
		if(this.soundEffects != null) { 
			this.soundEffects.release();
			this.soundEffects = null;
		}
		this.finish();
    }
	/** Prepares things that need to be done WHENEVER the player launches a different Activity for themselves. */
	protected void launchActivity(Class<?> nextActivity, int requestCode, String option)
	{
		// The challenge popup pieces slide off screen first, using the main popup's height for all
		// three.
		spriteView.spriteIndex.startMoveTo(spriteView.sprites[this.popupSprites[0]], 0, 2, 40);
		this.spriteView.spriteIndex.moveToYSpeed(this.spriteView.sprites[this.popupSprites[0]], 
				-DensityUtils.dpToPx(10) - this.spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1), 40); 
		spriteView.spriteIndex.startMoveTo(spriteView.sprites[this.popupSprites[1]], 0, 2, 40);
		this.spriteView.spriteIndex.moveToYSpeed(this.spriteView.sprites[this.popupSprites[1]], 
				-DensityUtils.dpToPx(10) - this.spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1), 40); 
		spriteView.spriteIndex.startMoveTo(spriteView.sprites[this.popupSprites[2]], 0, 2, 40);
		this.spriteView.spriteIndex.moveToYSpeed(this.spriteView.sprites[this.popupSprites[2]], 
				-DensityUtils.dpToPx(10) - this.spriteView.sprites[this.popupSprites[0]].getScaledHeight(1, 1), 40); 
	    // When a countdown is running and no response is pending, the countdown is zeroed and a
	    // network update is scheduled for 2.0 later.
	    if (this.spriteView.countdownMs > 0 && this.netClient.moodPending == false)
	    {
	    	this.spriteView.countdownMs = 0; //deactivate.
	    	this.netClient.setUpdateWithDelay(2.0f, true);	
	    }
    	// Pausing follows the same pattern as exitScreen: pause everything, wait up to 1000 ms
    	// shared across the threads, then stop them.
    	this.resumed = false;
		this.viewAnimator.stop();
		this.viewAnimator.pause();
		this.scheduler.pause(); 
		//Pause the threads along with the screen.
		int timeout = 1000;
		this.netClient.pause();
		this.spriteView.pauseLoop();
		if (this.netClient != null) while ((this.netClient.busy || this.netClient.connection.active) && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.spriteView != null) while (this.spriteView.threadRunning && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.scheduler != null) while (this.scheduler.alive && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
		if (this.viewAnimator != null) while (this.viewAnimator.running && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
 	    this.viewAnimator.stop();
 	    this.viewAnimator.stop();
 	    this.scheduler.stop();
		this.netClient.stop();
		this.spriteView.stopLoop();
		// The network thread is waited on again with a fresh 1000 ms budget after it has been
		// stopped.
		timeout = 1000; //Wait again for the server thread.
 	    if (netClient != null) while ((this.netClient.busy || this.netClient.connection.active) && timeout > 0)
		{
			SystemClock.sleep(10);
			timeout -= 10;
		}
	    this.spriteView.recycleBitmaps();
	    // battleStarting makes the next focus gain call exitScreen, keeps onResume from restarting
	    // the sprite loop, and blocks all touches.
	    this.battleStarting = true;
	    //Launch the requested activity.
		Intent newActivity = new Intent(this, nextActivity);
		newActivity.putExtra("mode", option);
		if (netClient != null) netClient.defaultRetries = 0;
		this.startActivityForResult(newActivity, requestCode);
    }
	/** Prevents input from being processed for this Activity. */
	public void setInputLocked(boolean input)
	{
		// Setting all three flags true blocks presses, moves and releases in TouchHandler, and
		// false reopens them. Accepting a challenge locks input, and PvpMonitorHandler or the
		// screen build unlocks it.
		this.touchHeld = input;
		this.dragEnabled = input;
		this.releaseHandled = input;
	}
	/**
	 * Fills the detail popup with the selected entry's name, level text and info, measures it and
	 * then frames it. For a locked entry whose key is in activeEffectsMap, a second popup 16 dp
	 * below shows the stored level and duration cut to whole numbers, so 12.9 shows as 12.
	 */
	public void showSelectedEffect() {
		spriteView.sprites[this.popupIds[0]].clearText();
		spriteView.sprites[this.popupIds[0]].setTextAt(0, selectedEffect.getName(), 
				0xFFF7E5A6, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
		spriteView.sprites[this.popupIds[0]].setTextAt(1, selectedEffect.getLevelText(), 
				Color.WHITE, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
		spriteView.sprites[this.popupIds[0]].setTextAt(2, selectedEffect.getInfo(), 
				Color.WHITE, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
		spriteView.sprites[this.popupIds[0]].updateHeight();
		spriteView.sprites[this.popupIds[0]].setDrawEnabled(true);
		this.layoutFrame(this.popupIds[0], 0);

		if(selectedEffect.isLocked()) {
	    	spriteView.moveSprite(this.popupIds[3], spriteView.sprites[this.popupIds[0]].getX(), 
					spriteView.sprites[this.popupIds[0]].getY() + 
					spriteView.sprites[this.popupIds[0]].getHeight2() +
					Math.round(StartScreen.densityDpi / 160.0f * 16));
			if(activeEffectsMap.containsKey(this.selectedEffect.getKeyPrefix().substring(1))) {
				float[] effectData = activeEffectsMap.get(this.selectedEffect.getKeyPrefix().substring(1));
		    	int quality = (int)effectData[0];
		    	int duration = (int)effectData[1];
	    	
				spriteView.sprites[this.popupIds[3]].clearText();
				spriteView.sprites[this.popupIds[3]].setTextAt(0, "(Currently Active)", 
						0xFF8AE1EE, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
				spriteView.sprites[this.popupIds[3]].setTextAt(1, "" + selectedEffect.getName(), 
						0xFFF7E5A6, 30, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				spriteView.sprites[this.popupIds[3]].setTextAt(2, "Level: " + quality, 
						Color.WHITE, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				spriteView.sprites[this.popupIds[3]].setTextAt(3, "Duration: " + duration, 
						Color.WHITE, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				spriteView.sprites[this.popupIds[3]].updateHeight();
				spriteView.sprites[this.popupIds[3]].setDrawEnabled(true);
				this.layoutFrame(this.popupIds[3], 3);
			}
		}
	}
	/** Resets values for the static and local variables used by this activity. */
	private void resetState()
	{
    	isLoaded = false;
        this.viewAnimator = null;
        this.spriteView = null;
	}
}
