/*
 * Shows the saved effects stored in SharedPreferences as a scrollable list of sprite panels on a
 * FullCustomView, with detail popups and a close button. onCreate binds the view and the touch
 * listener. onResume sets resumed, and the next window-focus change, while the static initialized
 * flag is false, runs startDemo to build every sprite from the index tables that initZPositions
 * fills. The same focus change then parses the "activeeffects" JSON, fills effects and stacks the
 * panels. The touch listener selects on down, scrolls on move, accepts, denies or closes on up.
 * Two weak-reference handlers take messages from the worker objects.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class ParticleEffectDemo extends Activity{
	
	/**
	 * Both hold System.currentTimeMillis() cast to int. Because of two's-complement wraparound,
	 * the difference of the truncated values still equals the real gap for short intervals, which
	 * the release handler compares against 150 ms.
	 */
	int touchDownTime, touchUpTime;
	/**
	 * The background layer is 1 and the dragon layer is 2. initZPositions sets zBoundary to
	 * dragonZ + 1, so every GUI index starts at 3.
	 */
	int backgroundZ, dragonZ;
	/**
	 * Raw screen coordinates of the last down or move event. The move handler measures its
	 * distance from here and then resets both, so each move scrolls only by the change since the
	 * previous event.
	 */
	float touchStartX, touchStartY;
	/**
	 * Sprite index of the close button. initZPositions sets it to 50 + zBoundary, which is 53 with
	 * the current layers.
	 */
	int closeButtonIndex;
	boolean dragging;
	/**
	 * Set when a touch down lands on a visible panel and cleared on every release. Move scrolling
	 * and tap handling only act while it is true.
	 */
	boolean effectSelected;
	/**
	 * The effect whose panel was hit on the last touch down. showSelectedEffect and the release
	 * branch read it.
	 */
	DragonData selectedEffect;
	
    /**
     * Rebuilt with a saturation of -255 each time a locked effect is loaded, and then applied to
     * that effect's label sprite.
     */
    ColorMatrixColorFilter colorFilter;
    /**
     * Keys are kept as "#" plus the key. An effect whose key appears in savedEffectKeys is loaded
     * as locked, and accepting an effect appends its key to pendingEffectKeys.
     */
    String savedEffectKeys = "", pendingEffectKeys = "";
    
	/**
	 * The flag is static, so every instance shares it. The focus handler runs setup only while it
	 * is false, and the touch listener ignores input until it is true.
	 */
	public static boolean initialized = false;
	/**
	 * One DragonData per shown panel, filled in rank order by the focus handler up to
	 * activeEffectCount. Slots past that count stay null, so every loop over effects must stop at
	 * activeEffectCount.
	 */
	DragonData[] effects = new DragonData[20];
	int activeEffectCount;
	boolean resumed = false;
	boolean touchEnabled = true, touchUpEnabled = true, moveEnabled = true;
	boolean freeTouch = true;
	/**
	 * Static so it survives recreation. onConfigurationChanged writes it, and onCreate reads it to
	 * decide whether to run GameInitializer.
	 */
	static boolean landscape = true;
	/**
	 * These sprite index tables are all filled by initZPositions. startDemo, layout and hit
	 * testing address sprites only through them.
	 */
	int[] guiZ = new int[20];
    int[] foodZ = new int[20];
    int[] effectIds = new int[20];
    int[] effectLabelIds = new int[20];
    int[] buttonIds = new int[10];
    int[][] frameIds = new int[5][8];
    int[][] textIds = new int[99][12];
	/**
	 * Built in startDemo around scrollHandler. The lifecycle methods pause, stop and resume it,
	 * and releaseResources nulls it.
	 */
	ViewAnimator effectManager;
	
	
    /**
     * Built in startDemo around triggerHandler, so its messages reach TriggerHandler.
     */
    ActivityScheduler effectUpdater;
	/**
	 * Maps an effect key (three digits, without the prefix character) to {quality, duration,
	 * power, 0}. It is replaced wholesale by the JSON in "activeeffects" when the list loads.
	 */
	HashMap<String, float[]> savedEffects = new HashMap<String, float[]>();
	
	public ParticleEffectDemo(){
		
	}
	
	/**
	 * Both handlers are created with the instance and hold it only weakly. stopDemo removes their
	 * pending what == 1 messages.
	 */
	private final ScrollHandler scrollHandler = new ScrollHandler(this);
	private final TriggerHandler triggerHandler = new TriggerHandler(this);
	/**
	 * Bound in onCreate and nulled by releaseResources. startDemo and the focus handler use it
	 * without a null check.
	 */
	FullCustomView customView = null;
	
    
	/**
	 * ScrollHandler positions only the first two entries and skips null ones.
	 */
	View[] effectViews = new View[20];
	View[] messageViews = new View[10];
	
    
	/** Starts the Particle Effects Demo */
    public void startDemo() {
    	// The flag is static, so it outlives a single instance. It is cleared again in
    	// releaseResources and whenever onCreate runs.
    	if(!initialized){
    		// Must come first: every addTextSprite below uses an index from the tables this fills,
    		// and before that call they are all 0.
    		initZPositions();
    		customView.setBaseFPS(50);
    		
    		SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
    		
    		// The updater is built before the animator, and both are started further down once the
    		// sprites exist.
    		effectUpdater = new ActivityScheduler(this, triggerHandler);
    		effectUpdater.enable();
    		
    		effectManager = new ViewAnimator(this, scrollHandler);
    		effectManager.initialize();
    		
    		effectManager.start();
    		
    		// TriggerHandler hides this view on trigger 1.
    		messageViews[0] = findViewById(R.id.errorMessage);
    		effectManager.initialize();
    		effectManager.initialize();

// -- Initialize Views --------------------------------------------------
    		
    		customView.addTextSprite(closeButtonIndex, "button_close", 1, 1);
    		customView.setSpriteAlpha(closeButtonIndex, 35, 35);
    		// The close button sits 7 dp in from the right and top edges. At 320 dpi the margin is
    		// round(7 * 2.0) = 14 px, so x = screenWidth - buttonWidth - 14 and y = 14.
    		customView.sprites[closeButtonIndex].setPosition(StartScreen.screenWidth - customView.sprites[closeButtonIndex].getWidth2() - Math.round(7 * (StartScreen.densityDpi / 160f)), Math.round(7 * (StartScreen.densityDpi / 160f)));
    		customView.sprites[closeButtonIndex].setDrawEnabled(true);
    		
    		int id = getResources().getIdentifier("effect_background", "drawable", StartScreen.packageName);
    		BitmapFactory.decodeResource(getResources(), id);
    		// Each of the 20 panel slots gets a hidden background sprite with placeholder text.
    		// The focus handler repositions and fills only the slots it uses.
    		for(int i = 0; i < effectIds.length; i++){
    			customView.addTextSprite(effectIds[i], "effect_background", 1, 5);
    			customView.sprites[effectIds[i]].setDrawEnabled(false);
            	customView.sprites[effectIds[i]].setScaledPosition(250, 20);
            	customView.setSpriteText(effectIds[i], "Effect Name", 0xffffffff, 32, StartScreen.semiboldFont, 1f, 1.4f, 0.25f);
            	customView.setSpriteText(effectIds[i], "Effect Description", 0xffffffff, 32, StartScreen.semiboldFont, 1f, 1.4f, 0.25f);
    		}
    		
			id = getResources().getIdentifier("effect_swiftness", "drawable", StartScreen.packageName);
			BitmapFactory.decodeResource(getResources(), id);
			// Each label sprite starts hidden on frame 1 and is drawn only once the focus handler
			// loads its effect image.
			for(int i = 0; i < effectLabelIds.length; i++){
				customView.addTextSprite(effectLabelIds[i], "effect_swiftness", 1, 1);
				customView.sprites[effectLabelIds[i]].setScaledPosition(250, 20);
				customView.setSpriteFrame(1, effectLabelIds[i]);
				customView.setSpriteSize(effectLabelIds[i], 1);
				customView.sprites[effectLabelIds[i]].setDrawEnabled(false);
			}

    		// Popup 0 shows the selected effect and popup 3 shows the currently active version of
    		// a locked effect. Both start hidden and are framed with frame sets 0 and 3.
    		customView.addTextSprite(buttonIds[0], "popup_background_black", 1, 5);
    		customView.moveSprite(buttonIds[0], 0, 0);
    		customView.setSpriteAlpha(buttonIds[0], 150, 200);
    		customView.setSpriteFrameIndex(buttonIds[0], 165);
    		customView.sprites[buttonIds[0]].setDrawEnabled(false);
            
			customView.addTextSprite(buttonIds[3], "popup_background_black", 1, 5);
    		customView.moveSprite(buttonIds[3], 0, 0);
    		customView.setSpriteAlpha(buttonIds[3], 150, 200);
    		customView.setSpriteFrameIndex(buttonIds[3], 165);
    		customView.sprites[buttonIds[3]].setDrawEnabled(false);
			
			// Frame pieces
			for(int i = 0; i < frameIds.length; i++){
				customView.addTextSprite(frameIds[i][0], "silverframe_corner_left_upper", 1, 1);
				customView.sprites[frameIds[i][0]].setSize(20, 20);
				customView.sprites[frameIds[i][0]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][1], "silverframe_horizontal", 1, 1);
				customView.sprites[frameIds[i][1]].setSize(20, 20);
				customView.sprites[frameIds[i][1]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][2], "silverframe_corner_right_upper", 1, 1);
				customView.sprites[frameIds[i][2]].setSize(20, 20);
				customView.sprites[frameIds[i][2]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][3], "silverframe_vertical_right", 1, 1);
				customView.sprites[frameIds[i][3]].setSize(20, 20);
				customView.sprites[frameIds[i][3]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][4], "silverframe_corner_right_lower", 1, 1);
				customView.sprites[frameIds[i][4]].setSize(20, 20);
				customView.sprites[frameIds[i][4]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][5], "silverframe_horizontal_lower", 1, 1);
				customView.sprites[frameIds[i][5]].setSize(20, 20);
				customView.sprites[frameIds[i][5]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][6], "silverframe_corner_left_lower", 1, 1);
				customView.sprites[frameIds[i][6]].setSize(20, 20);
				customView.sprites[frameIds[i][6]].setDrawEnabled(false);
				
				customView.addTextSprite(frameIds[i][7], "silverframe_vertical", 1, 1);
				customView.sprites[frameIds[i][7]].setSize(20, 20);
				customView.sprites[frameIds[i][7]].setDrawEnabled(false);
			}
            
			colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-200);
            

			// Messages
    		
    		customView.addTextSprite(buttonIds[8], "popup_background_black", 1, 5);
    		customView.moveSprite(buttonIds[8], 0, 0);
    		customView.setSpriteAlpha(buttonIds[8], 120, 80);
    		customView.setSpriteFrameIndex(buttonIds[8], 165);
    		customView.sprites[buttonIds[8]].setDrawEnabled(false);
    		customView.setSpriteText(buttonIds[8], "Error!", 0xffb43004, 30, StartScreen.semiboldFont, 0.0f, 1.4f, 0.0f);
            
    		customView.spriteIndex.deactivateAll();
    		
    		customView.initSprites(5, 50);
    		customView.hudElements[0].setActive(true);
    		// Only the first HUD element is switched on, and it uses the small fire particle
    		// preset.
    		customView.hudElements[0].setConfig(ParticlePreset.fireSmall);
    		customView.resetSprites();
    		customView.resumeLoop();
    		
    		// Both workers are resumed here after the sprite set exists, because their messages
    		// drive sprites and views built above.
    		if(effectUpdater != null)
    			effectUpdater.start();
    		if(effectManager != null)
    			effectManager.resume();
    		
    		effectManager.resume();
    		effectManager.initialize();
    		
    		effectUpdater.resume();
    		
            customView.requestStop();
    		
    	}
    }
    
    /** Initializes all object z positions.
     */
    private void initZPositions(){
    	// The layout with zBoundary 3 is: guiZ 3 to 12, foodZ 13 to 32, effectIds[0..9] 33 to 42,
    	// effectLabelIds[0..9] 43 to 52, close button 53 and popup 0 at 54.
    	backgroundZ = 1;
    	dragonZ = 2;
    	customView.zBoundary = dragonZ + 1;

    	// Ten GUI indices, so guiZ[3], which the deny and accept branches use as a lower screen
    	// limit, is 6.
    	for(int i = 0 + customView.zBoundary; i < 10 + customView.zBoundary; i++){
    		guiZ[i - customView.zBoundary] = i;
    	}
    	
    	for(int i = 10 + customView.zBoundary; i < 30 + customView.zBoundary; i++){
    		foodZ[i - customView.zBoundary - 10] = i;
    	}
    	
    	for(int i = 30 + customView.zBoundary; i < 40 + customView.zBoundary; i++){
    		effectIds[i - customView.zBoundary - 30] = i;
    	}
    	
    	for(int i = 40 + customView.zBoundary; i < 50 + customView.zBoundary; i++){
    		effectLabelIds[i - customView.zBoundary - 40] = i;
    	}
    	
    	// Effects 10 to 19 and their labels take the food block, which this screen never draws, so
    	// they stay under the popups like the first ten.
    	for(int i = 10; i < 20; i++){
    		// Slot i takes foodZ[i - 10] (13 to 22), and its label takes foodZ[i] (23 to 32).
    		effectIds[i] = foodZ[i - 10];
    		effectLabelIds[i] = foodZ[i];
    	}
    	
    	// Indices from 55 upward are fixed numbers and do not move with zBoundary, so the close
    	// button and popup 0 fit below them only while zBoundary stays at 3 or 4.
    	closeButtonIndex = 50 + customView.zBoundary;
    	buttonIds[0] = closeButtonIndex + 1;
    	for(int i = 55; i < 63; i++)
    		frameIds[0][i - 55] = i;
    	buttonIds[1] = 63;
    	for(int i = 64; i < 72; i++)
    		frameIds[1][i - 64] = i;
    	buttonIds[2] = 72;
    	for(int i = 73; i < 81; i++)
    		frameIds[2][i - 73] = i;
    	buttonIds[3] = 81;
    	for(int i = 82; i < 90; i++)
    		frameIds[3][i - 82] = i;
    	// This fills buttonIds[5] to [9] with 90 to 94, so the error popup buttonIds[8] is 93.
    	for(int i = 90; i < 95; i++)
    		buttonIds[i - 85] = i;
    	buttonIds[4] = 95;
    	for(int i = 96; i < 104; i++)
    		frameIds[4][i - 96] = i;
    	
    	// The view receives the finished tables only after all of them are filled.
    	customView.setDragonZpos(dragonZ);
    	customView.setGuiElementsZpos(guiZ);
    	customView.setFoodsZpos(foodZ);
    	customView.setEffectsZpos(effectIds);
    	customView.setBackgroundZpos(backgroundZ);
    }
    
    /** Prevents the back button from quitting the current activity
     */
    @Override
    public void onBackPressed(){
    }
    
    /** Releases the demo's static state and views between restarts */
    private void releaseResources(){
    	initialized = false;
	   	effectManager = null;
	   	customView = null;
    }
    
    
    /** Called on Demo quit */
    protected void stopDemo(){
    	// With resumed false, both the touch listener and the focus handler stop acting.
    	resumed = false;
    	
    	if(effectManager != null){
    		effectManager.pause();
    		effectManager.stop();
    	}
    	
    	if(customView != null){
    		customView.resumeLoop();
    		customView.pauseLoop();
    	}
    	
    	if(effectUpdater != null)
    		effectUpdater.pause();
    	
    	// The three waits share one 1000 ms budget, polled every 10 ms. If the render thread takes
    	// 600 ms to stop, the other two waits together get at most 400 ms.
    	int maxSleep = 1000;
    	
    	if(customView != null)
			while(customView.threadRunning && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	if(effectUpdater != null)
			while(effectUpdater.alive && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	if(effectManager != null)
			while(effectManager.running && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	// This drops queued messages whose what is 1, so neither handler runs against the activity
    	// after it finishes.
    	triggerHandler.removeMessages(1);
    	scrollHandler.removeMessages(1);
    	
    	if(effectManager != null)
    		effectManager.stop();
    	
    	if(effectUpdater != null)
    		effectUpdater.halt();
    	
    	if(customView != null)
    		customView.destroyLoop();
    	
    	// finish comes before releaseResources, so customView is still set for destroyLoop above.
    	finish();
    	
    	this.releaseResources();
    }
    
    /** Disables or enables the touch listener */
    public void setTouchEnabled(boolean enable){
    	touchEnabled = enable;
    	moveEnabled = enable;
    	touchUpEnabled = enable;
    }
    

    /** Shows the popup for the selected effect and, if it is locked, the currently active one */
    public void showSelectedEffect(){
    	// The popup holds three text lines: name, level text and info. updateHeight must run
    	// before arrangeFrame, because the frame sizes itself from the panel height.
    	int popupIndex = buttonIds[0];
    	customView.sprites[popupIndex].clearText();
    	customView.sprites[popupIndex].setTextAt(0, selectedEffect.getName(), 0xffffffff, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
    	customView.sprites[popupIndex].setTextAt(1, selectedEffect.getLevelText(), 0xffffffff, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
    	customView.sprites[popupIndex].setTextAt(2, selectedEffect.getInfo(), 0xffffffff, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
    	
    	customView.sprites[popupIndex].updateHeight();
    	customView.sprites[popupIndex].setDrawEnabled(true);
    	
    	arrangeFrame(popupIndex, 0);
    	
    	// For a locked effect, the second popup goes below the first with a 16 dp gap. At 240 dpi
    	// the gap is 24 px.
    	if(selectedEffect.isLocked()){
    		customView.moveSprite(buttonIds[3], customView.sprites[buttonIds[0]].getX(), customView.sprites[buttonIds[0]].getY() + customView.sprites[buttonIds[0]].getHeight2() + Math.round(16 * (StartScreen.densityDpi / 160f)));
    		
        	
	    	// The map key is the effect's key prefix without its first character. If that key is
	    	// absent, no second popup is shown.
	    	if(savedEffects.containsKey(selectedEffect.getKeyPrefix().substring(1))){
				float values[] = savedEffects.get(selectedEffect.getKeyPrefix().substring(1));
		    	
	    		// The stored quality and duration floats are truncated to int for display, so 2.9
	    		// shows as 2.
	    		int presetQuality = (int) values[0];
				int duration = (int) values[1];
				
		    	
		    	customView.sprites[buttonIds[3]].clearText();
		    	customView.sprites[buttonIds[3]].setTextAt(0, "(Currently Active)", 0xff8ae1ee, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
		    	customView.sprites[buttonIds[3]].setTextAt(1, "" + selectedEffect.getName(), 0xffffffff, 30, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
		    	customView.sprites[buttonIds[3]].setTextAt(2, "Level: " + presetQuality, 0xffffffff, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
		    	customView.sprites[buttonIds[3]].setTextAt(3, "Duration: " + duration, 0xffffffff, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
		    	
		    	
		    	customView.sprites[buttonIds[3]].updateHeight();
		    	customView.sprites[buttonIds[3]].setDrawEnabled(true);
		    	
		    	arrangeFrame(buttonIds[3], 3);
	    	}
    	}
    }
    
    /** Places the eight frame pieces of the given frame around a panel sprite */
    private void arrangeFrame(int panelIndex, int frameIndex){
    	// The corners straddle the panel edges by half their size. With a panel at (100,200) of
    	// 300x120 and 20x20 corners: x = 90, y = 190, and the edges are 280 wide and 100 tall.
    	int x, y, width, height;
    	x = customView.sprites[panelIndex].getX() - customView.sprites[frameIds[frameIndex][0]].getWidth2() / 2;
    	y = customView.sprites[panelIndex].getY() - customView.sprites[frameIds[frameIndex][0]].getHeight2() / 2;
    	width = customView.sprites[panelIndex].getWidth2() - customView.sprites[frameIds[frameIndex][0]].getWidth2();
    	height = customView.sprites[panelIndex].getHeight2() - customView.sprites[frameIds[frameIndex][0]].getHeight2();
    	
    	customView.sprites[frameIds[frameIndex][0]].setPosition(x, y);
    	customView.sprites[frameIds[frameIndex][0]].setDrawEnabled(true);
    	
    	// In that example, the other corners land at (390,190), (390,310) and (90,310).
    	customView.sprites[frameIds[frameIndex][2]].setPosition(x + customView.sprites[panelIndex].getWidth2(), y);
    	customView.sprites[frameIds[frameIndex][2]].setDrawEnabled(true);
    	
    	customView.sprites[frameIds[frameIndex][4]].setPosition(x + customView.sprites[panelIndex].getWidth2(), y + customView.sprites[panelIndex].getHeight2());
    	customView.sprites[frameIds[frameIndex][4]].setDrawEnabled(true);
    	
    	customView.sprites[frameIds[frameIndex][6]].setPosition(x, y + customView.sprites[panelIndex].getHeight2());
    	customView.sprites[frameIds[frameIndex][6]].setDrawEnabled(true);
    	
    	
    	// The top edge starts right after the top-left corner, at (110,190) in the example, and is
    	// stretched to the span between the corners.
    	customView.sprites[frameIds[frameIndex][1]].setPosition(x + customView.sprites[frameIds[frameIndex][0]].getWidth2(), y);
    	customView.sprites[frameIds[frameIndex][1]].setSizeAll(width, customView.sprites[frameIds[frameIndex][1]].getHeight2());
    	customView.sprites[frameIds[frameIndex][1]].setDrawEnabled(true);
    	
    	// The right edge is placed so its outer side lines up with the outer side of the
    	// right-hand corners, whatever its own width.
    	customView.sprites[frameIds[frameIndex][3]].setPosition(x + customView.sprites[panelIndex].getWidth2() + customView.sprites[frameIds[frameIndex][2]].getWidth2() - customView.sprites[frameIds[frameIndex][3]].getWidth2(), y + customView.sprites[frameIds[frameIndex][0]].getHeight2());
    	customView.sprites[frameIds[frameIndex][3]].setSizeAll(customView.sprites[frameIds[frameIndex][3]].getWidth2(), height);
    	customView.sprites[frameIds[frameIndex][3]].setDrawEnabled(true);
    	
    	customView.sprites[frameIds[frameIndex][5]].setPosition(x + customView.sprites[frameIds[frameIndex][0]].getWidth2(), y + customView.sprites[panelIndex].getHeight2() + customView.sprites[frameIds[frameIndex][4]].getHeight2() - customView.sprites[frameIds[frameIndex][5]].getHeight2());
    	customView.sprites[frameIds[frameIndex][5]].setSizeAll(width, customView.sprites[frameIds[frameIndex][5]].getHeight2());
    	customView.sprites[frameIds[frameIndex][5]].setDrawEnabled(true);
    	
    	customView.sprites[frameIds[frameIndex][7]].setPosition(x, y + customView.sprites[frameIds[frameIndex][0]].getHeight2());
    	customView.sprites[frameIds[frameIndex][7]].setSizeAll(customView.sprites[frameIds[frameIndex][7]].getWidth2(), height);
    	customView.sprites[frameIds[frameIndex][7]].setDrawEnabled(true);
    	
    }
    
    /**
     * Hides all eight pieces of one frame set.
     */
    private void hideFrame(int frameIndex){
    	for(int i = 0; i < 8; i++)
    		customView.sprites[frameIds[frameIndex][i]].setDrawEnabled(false);
    }
    
    // -- Activity States --------------------------------------------------------------------------------------------------------
    
    /** When the app moves to background or is otherwise 
     * stopped temporarily, this is called for cleanup.
     */
	@Override
    protected void onPause(){
    	// Input and the focus-driven setup both stop acting once resumed is false.
    	resumed = false;
    	touchEnabled = false;
    	
    	if(effectUpdater != null)
    		effectUpdater.pause();
    	
    	if(effectManager != null)
    		effectManager.stop();
    	
    	
    	
    	if(customView != null)
    		customView.pauseLoop();
    	
    	// This uses the same shared polling budget as stopDemo, but it is only 500 ms here.
    	int maxSleep = 500;
    	
    	if(customView != null)
			while(customView.threadRunning && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	if(effectUpdater != null)
			while(effectUpdater.alive && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	if(effectManager != null)
			while(effectManager.running && maxSleep > 0){
			    SystemClock.sleep(10);
			    maxSleep -= 10;
			}
    	
    	if(effectUpdater != null)
    		effectUpdater.stopAndWait();
    	
    	if(effectManager != null)
    		effectManager.stop();
    	
		if(customView != null)
    		customView.stopLoop();
		
		// One last redraw after the loop stops, done only while the view is on screen.
		if(customView != null && customView.getVisibility() == View.VISIBLE)
			customView.redrawCanvas();
    	
		
		
    	super.onPause();
    }
    
	
    
    /** When the activity returns from pause state, this
     * is called to prepare the scene for display again.
     */
    @Override
	protected void onResume() {
		super.onResume();
		DebugLog.logVerbose("onResume", "Called!");
		// On the first launch both workers are still null, because startDemo creates them. These
		// restarts only take effect on later resumes.
		if(effectUpdater != null)
			effectUpdater.start();
		
		if(customView != null)
    		customView.resumeLoop();
		
		if(effectManager != null)
			effectManager.resume();
		
		// Clearing all three flags opens input, and resumed lets the next focus change run setup
		// if it has not run yet.
		touchEnabled = false;
		touchUpEnabled = false;
		moveEnabled = false;
		resumed = true;
	}
    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
    
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Checks the orientation of the screen
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	landscape = false;
	    }
	    else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	landscape = true;
	    }
	}

    @Override
    @SuppressWarnings("unchecked")
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Start the demo once the activity has resumed
        if(resumed && !(Boolean)initialized)
        {
        	this.startDemo();
        	
        	SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
        	
        	
        	// Stored effect keys are searched from here on
        	int effectId = 101;
			float values[] = new float[4];
        	
			// Load saved effects
        	Gson jsonParser = new Gson();
        	Type type = new TypeToken<HashMap<String, float[]>>() {}.getType();
			// A missing preference gives "{}", so an empty map and zero effects.
			savedEffects = jsonParser.fromJson(prefs.getString("activeeffects", "{}"), type);
			
			activeEffectCount = 0;
			// Only keys "101" to "999" are counted, and other keys are ignored. The count is
			// capped at the 20 panel slots, so 25 stored keys show 20 panels.
			for(int pos = 101; pos < 1000; pos++) if(savedEffects.containsKey(String.valueOf(pos))) activeEffectCount++;
			DebugLog.logVerbose("Number of Active Effects:", String.valueOf(activeEffectCount = Math.min(activeEffectCount, effectIds.length)));
			
			// Every slot is first centred horizontally. At 480 dpi the panels start at y = 300 and
			// the labels at x + 15, y = 315. The stacking loop below then replaces the y values.
			for(int i = 0; i < effectIds.length; i++){
				// The density factor is kept fractional before Math.round, so at 240 dpi it is 1.5.
				customView.sprites[effectIds[i]].setPosition(Math.round(StartScreen.screenWidth / 2f) - customView.sprites[effectIds[i]].getWidth2() / 2, Math.round(StartScreen.densityDpi / 160f * 100));
				customView.sprites[effectLabelIds[i]].setPosition(Math.round(StartScreen.screenWidth / 2f) - customView.sprites[effectIds[i]].getWidth2() / 2 + Math.round(StartScreen.densityDpi / 160f * 5), Math.round(StartScreen.densityDpi / 160f * 105));
			}

			String key = "000";
			// Each pass finds the next stored key above the previous one. Only keys 101 to 999 are
			// counted, so every pass finds one.
			for(int i = 0; i < activeEffectCount; i++){
				// n is incremented before the break so the next pass starts just after the key it
				// found. With keys 101 and 105, pass one stops at 101 and pass two scans 102 to
				// 105.
				for(int n = effectId; n < 1000; n++){
					if(savedEffects.containsKey(String.valueOf(n))){
						
						key = String.valueOf(n);
						values = savedEffects.get(key);
						
						n++;
						effectId = n;
						break;
					}
				}
				
				// The stored array layout is quality, duration, power.
				int quality = (int) values[0];
				float duration = values[1];
				float value = values[2];
				
				effects[i] = new DragonData(this, key);
				effects[i].setQuality(quality);
    			// Slot and level hold the sprite indices of this effect's panel and label. The
    			// release handler finds the sprites through getSlot and getLevel.
    			effects[i].setSlot(effectIds[i]);
    			effects[i].setLevel(effectLabelIds[i]);
				effects[i].setRank(i);
    			effects[i].setLocked(false);
    			
    			effects[i].setValue(duration); // Duration
    			effects[i].setPower(value);
    			
    			// A locked effect gets the replacement background and a label with all colour
    			// removed.
    			if(savedEffectKeys.contains("#" + effects[i].getKeyPrefix().substring(1))){

    				DebugLog.logVerbose("!!!!", " sd");
        			effects[i].setLocked(true);
        			customView.setSpriteString(effectIds[i], "effect_background_replace");
        			
        			colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255);
        			customView.sprites[effectLabelIds[i]].setFilterAll(colorFilter);
        		}
        		else{
        			customView.setSpriteString(effectIds[i], "effect_background");
        		}
				
				// The display strings come from preferences keyed by "e" plus the key, so key 105
				// reads "e105name", "e105stat1type" and so on.
				String name = prefs.getString("e" + key + "name", "Name Not Found");
				String description = prefs.getString("e" + key + "stat1type", "Null") + ": ";
				
				// The sign and decimals follow the value: 3.0 gives "+3", 2.5 gives "+2.5", -1.0
				// gives "-1", and 0 gives "0" with no plus.
				if(value > 0)
					description += "+";
				
				if(value - Math.round(value) == 0)
					description += String.valueOf(Math.round(value));
				else
					description += value;
				
				description += prefs.getString("e" + key + "stat1modtype", "") + " ";
				
				
				// The duration is shown only when the stored "dur" float is positive. It is shown
				// as at least 1, so a duration of 0.4 reads 1.
				if(Float.valueOf(prefs.getFloat("e" + key + "dur", 0f)) > 0){
					description += "Duration: ";
					description += Math.max(1, (int)duration);
					
					description += " " + prefs.getString("e" + key + "durtype", "");
					
				}
				

				customView.sprites[effectIds[i]].setTextAt(0, name, 0xffffffff, 30, StartScreen.semiboldFont, 0.5f, 1.4f, 0.32f);
				customView.sprites[effectIds[i]].setTextAt(1, description, 0xffffffff, 28, StartScreen.semiboldFont, 0.5f, 1.4f, 0.32f);
				customView.sprites[effectIds[i]].setDrawEnabled(true);
				
				// The image name falls back to "effects_swiftness" when no image preference
				// exists.
				int id = getResources().getIdentifier(prefs.getString("e" + key + "image", "effects_swiftness"), "drawable", StartScreen.packageName);
	    		BitmapLoader bitmapManager = new BitmapLoader();
	    		bitmapManager.loadResourceWithUnits(id, false, true, 1f, 1f, "PC", true);
	    		customView.sprites[effectLabelIds[i]].loadImage(prefs.getString("e" + key + "image", "effects_swiftness"));
				customView.sprites[effectLabelIds[i]].setDrawEnabled(true);
				if(i == effectIds.length - 1)
					break;
			}

            // Panels are stacked from y = 50, each below the sum of the heights before it. Heights
            // of 120 give y = 50, 170 and 290, with labels 5 dp lower.
            int iconPlacement;
            
            for(int i = 0; i < activeEffectCount; i++){
                iconPlacement = 50;
                
	            for(int n = 0; n < i; n++){
	                iconPlacement += customView.sprites[effectIds[n]].getHeight2();
	            }
	            
	            customView.sprites[effectIds[i]].setPosition(customView.sprites[effectIds[i]].getX(), iconPlacement);
	            customView.sprites[effectLabelIds[i]].setPosition(customView.sprites[effectLabelIds[i]].getX(), iconPlacement + Math.round(StartScreen.densityDpi / 160f * 5));
            }
            
            // Opens input, since false means accept. It must come before initialized is set, so
            // the first touch after setup is handled.
            setTouchEnabled(false);
            
        	initialized = true;
        }
    }

	/**
	 * Hides the error popup and its frame, set 4.
	 */
	private void hideErrorMessage(){
		customView.sprites[buttonIds[8]].setDrawEnabled(false);
    	hideFrame(4);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A restored instance that is in landscape reruns GameInitializer before the layout is
		// set.
		if (savedInstanceState != null && landscape)
			GameInitializer.initialize(this, true);
		
		setContentView(R.layout.activity_particle_effect_demo);
		// Because the flag is static, a new instance must clear it or the focus handler would skip
		// setup for the fresh view.
		initialized = false;
        
        // This must be bound before startDemo runs, which uses it without a null check.
        customView = (FullCustomView) findViewById(R.id.ParticleEffectsDemoCustomView);
        // All touches are read from the head frame view, but hit tests use raw screen coordinates
        // against sprite positions.
        findViewById(R.id.headframe).setOnTouchListener(new EffectTouchListener());
        
        if(savedInstanceState != null && landscape){
        	initialized = false;
        }
	}
	
	public class EffectTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent){
        	// Each action is handled only while its flag is false. The flag is set back to false
        	// when the touch is released or cancelled.
        	
        	try {
				// Every event waits 50 ms before it is handled.
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}  
        	
        	// Before setup finishes, or while paused, events are consumed without action.
        	if((Boolean)initialized && resumed)
	        {
	            // Select an effect on touch down events
	            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchEnabled).equals(Boolean.FALSE)){
	            	// Setting touchEnabled blocks further downs until a release or cancel clears
	            	// it. freeTouch is set true just above, so the hit test always runs.
	            	touchEnabled = true;
	            	freeTouch = true;
	            	
	            	float touchX = motionEvent.getRawX();
	            	float touchY = motionEvent.getRawY();
	            	touchStartX = touchX;
	            	touchStartY = touchY;
	            	touchDownTime = (int) System.currentTimeMillis();
	            	if(freeTouch){
	    	            boolean acceptEffect = false;
	    	            // Panels are tested in rank order, and the first drawn panel containing
	    	            // the point wins.
	    	            for(int i = 0; i < activeEffectCount; i++){
	    	            	if(customView.sprites[effectIds[i]].isDrawEnabled() && customView.sprites[effectIds[i]].containsPoint(Math.round(touchX), Math.round(touchY))){
	    	            		acceptEffect = true;
	    	            		freeTouch = false;
	    	            		selectedEffect = effects[i];
	    	            		break;
	    	            	}
	    	            }
	    	            
	    	            // Show the Pop up
	    	            if(acceptEffect)
	    	            {
	    	            	// The popup opens to the left of the first panel, at y = 100. With
	    	            	// panel x = 240 and popup width 200, x = 240 - round(210) = 30.
	    	            	customView.moveSprite(buttonIds[0], customView.sprites[effectIds[0]].getX() - (int)Math.round(customView.sprites[buttonIds[0]].getWidth2() * 1.05f), 100);
	    	            	showSelectedEffect();
	    	            	effectSelected = true;
	    	            }
	
	    	            // The event is consumed even when no panel was hit.
	    	            return true;
	            	}
	            	
	            }
	            // Scroll the effect list on move events
	            else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(moveEnabled).equals(Boolean.FALSE)){
	            	if((Boolean)effectSelected){	            
		            	float touchY = motionEvent.getRawY();
		            	// The distance is measured since the previous event, because touchStartY
		            	// is reset at the end of each move.
		            	int totalDistance = Math.round(touchY - touchStartY);
		            	
		            	// highestRank is the first selectable panel and lowestRank is the last, so
		            	// hidden, denied panels do not limit scrolling.
		            	int highestRank = 0, lowestRank = 0;
		            	for(int n = 0; n < activeEffectCount; n++){
		            		if(effects[n].isSelectable()){
		            			highestRank = n;
		                        break;
		            		}
		            	}
		            	int spacingThreshold = 50;
		                // The fixed vertical offset of labels from their panels, read from slot 0.
		                // It is reused to keep labels with panels when the list is rebuilt.
		                int totalHeightDiff = customView.sprites[effectLabelIds[0]].getY() - customView.sprites[effectIds[0]].getY();
		                for(int n = activeEffectCount - 1; n >= 0; n--){
		                    if(effects[n].isSelectable()){
		                        lowestRank = n;
		                        break;
		                    }
		                }
		                
		                // A downward drag that would push the top panel below y = 25 instead snaps
		                // the selectable panels back into a stack from y = 50, moving the targets
		                // too.
		                if(customView.sprites[effectIds[highestRank]].getY() + totalDistance > 25 && totalDistance >= 0){
		                	for(int i = 0; i < activeEffectCount; i++){
		                		if(effects[i].isSelectable()){
				            		customView.sprites[effectIds[i]].setPosition(customView.sprites[effectIds[i]].getX(), spacingThreshold);
				            		customView.sprites[effectLabelIds[i]].setPosition(customView.sprites[effectLabelIds[i]].getX(), spacingThreshold + totalHeightDiff);
				  
				            		customView.spriteIndex.setTargetY(effectIds[i], spacingThreshold);
				            		customView.spriteIndex.setTargetY(effectLabelIds[i], spacingThreshold + totalHeightDiff);
				            		
				                    spacingThreshold += customView.sprites[effectIds[i]].getHeight2();
		                		}
		                	}
		                	
		                	return true;
		                }
		                
		                
		
		                // An upward drag that would lift the list bottom above screenHeight - 100
		                // restacks upward from min(current bottom, screenHeight - 100), last panel
		                // first.
		                if(customView.sprites[effectIds[lowestRank]].getY() + customView.sprites[effectIds[lowestRank]].getHeight2() + totalDistance < StartScreen.screenHeight - 100 && totalDistance < 0){
		                	
		                	spacingThreshold = customView.sprites[effectIds[lowestRank]].getY() + customView.sprites[effectIds[lowestRank]].getHeight2();
		                	if(spacingThreshold < StartScreen.screenHeight - 100)
		                		spacingThreshold = customView.sprites[effectIds[lowestRank]].getY() + customView.sprites[effectIds[lowestRank]].getHeight2();
		                	else
		                		spacingThreshold = StartScreen.screenHeight - 100;
		                	
		                	
		                	for(int i = activeEffectCount - 1; i >= 0; i--){
		                		if(effects[i].isSelectable()){
		                			spacingThreshold -= customView.sprites[effectIds[i]].getHeight2();
				            		customView.sprites[effectIds[i]].setPosition(customView.sprites[effectIds[i]].getX(), spacingThreshold);
				            		customView.sprites[effectLabelIds[i]].setPosition(customView.sprites[effectLabelIds[i]].getX(), spacingThreshold + totalHeightDiff);
				  
				            		customView.spriteIndex.setTargetY(effectIds[i], spacingThreshold);
				            		customView.spriteIndex.setTargetY(effectLabelIds[i], spacingThreshold + totalHeightDiff);
		                		}
		            		}
		                	
		                	return true;
		                }
		                else{
		                	
		                	// Otherwise every selectable panel and label moves by the drag
		                	// distance, and so do their animation targets, so the animator does
		                	// not pull them back.
		                	for(int i = 0; i < activeEffectCount; i++){
		                		if(effects[i].isSelectable()){
		                			customView.sprites[effectIds[i]].setPosition(customView.sprites[effectIds[i]].getX(), customView.sprites[effectIds[i]].getY() + totalDistance);
				            		customView.sprites[effectLabelIds[i]].setPosition(customView.sprites[effectLabelIds[i]].getX(), customView.sprites[effectLabelIds[i]].getY() + totalDistance);
				  
				            		customView.spriteIndex.setTargetY(effectIds[i], customView.spriteIndex.getTargetY(effectIds[i]) + totalDistance);
				            		customView.spriteIndex.setTargetY(effectLabelIds[i], customView.spriteIndex.getTargetY(effectLabelIds[i]) + totalDistance);
		                		}
		                	}
		                }
		                
		                touchStartY = motionEvent.getRawY();
		                touchStartX = motionEvent.getRawX();
		                return true;
	            	}
	            	else
	            		return true;
	            }
	            else if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(touchUpEnabled).equals(Boolean.FALSE)){
	            	// Clears only the down flag, so the next touch down is accepted.
	            	touchEnabled = false;
	            	return true;
	            }
	            // Accept or deny the selected effect on release events
	            else if(motionEvent.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(touchUpEnabled).equals(Boolean.FALSE)){
	            	touchUpTime = (int) System.currentTimeMillis();
	            	float touchX = motionEvent.getRawX();
	            	float touchY = motionEvent.getRawY();
	            	// A tap is a release under 150 ms after the down, with a panel selected.
	            	if(Boolean.valueOf(effectSelected) && touchUpTime - touchDownTime < 150){

	            		// Only a locked effect reacts, and only to taps in the lower third of its
	            		// panel. With panel y = 200 and height 150, the tap must be below 299.
	            		if(selectedEffect.isLocked() && touchY > customView.sprites[selectedEffect.getSlot()].getY() + Math.round(customView.sprites[selectedEffect.getSlot()].getHeight2() * 0.66f)){
		            		// Get the index of the first selectable item
		                    int firstSelectable = 0, lowestRank = 0;
		            		for(int n = 0; n < activeEffectCount; n++){
		            			if(effects[n].isSelectable()){
		            				firstSelectable = n;
		                            break;
		            			}
		            		}
		            		
		                    for(int n = activeEffectCount - 1; n >= 0; n--){
		                        if(effects[n].isSelectable()){
		                            lowestRank = n;
		                            break;
		                        }
		                    }
		                    
		                    // The left half accepts and the right half denies. With panel x = 240
		                    // and width 600, the split is at x = 540.
		                    if(touchX < customView.sprites[selectedEffect.getSlot()].getX() + Math.round(customView.sprites[selectedEffect.getSlot()].getWidth2() * 0.5f)){
		                    	
		                    	DebugLog.logVerbose("Accept", "true");
		                    	
		                        for(int n = 0; n < activeEffectCount; n++){
		                            if(String.valueOf(effects[n].getKeyPrefix()).equals(selectedEffect.getKeyPrefix()))
		                            	break;
		                            effects[n].isLocked();
		                        }
		                        
		                        // Accepting records the key and replaces its stored array with the
		                        // effect's current quality, value and power, followed by 0.
		                        pendingEffectKeys += "#" + selectedEffect.getKeyPrefix().substring(1);
		                        
		                        savedEffects.remove(selectedEffect.getKeyPrefix().substring(1));
		                        float[] values = {selectedEffect.getQuality(), selectedEffect.getValue(), selectedEffect.getPower(), 0};
		                        savedEffects.put(selectedEffect.getKeyPrefix().substring(1), values);
		                        
		                        selectedEffect.setLocked(false);
		                        
		                        touchY = customView.sprites[selectedEffect.getSlot()].getHeight2();
		                        
		                        
		                        // The normal background replaces the locked one.
		                        customView.setSpriteString(selectedEffect.getSlot(), "effect_background");
		                        if(customView.sprites[effectIds[lowestRank]].getY() + customView.sprites[effectIds[lowestRank]].getHeight2() - (touchY - (customView.sprites[selectedEffect.getSlot()].getHeight2())) > customView.sprites[guiZ[3]].getY() || customView.sprites[effectIds[firstSelectable]].getY() > 0){
		                    		for(int i = selectedEffect.getRank() + 1; i < activeEffectCount; i++){
		                    			if(effects[i].isSelectable()){
		                    				customView.spriteIndex.moveTo(customView.sprites[effectIds[i]], customView.spriteIndex.getTargetX(effectIds[i]), customView.spriteIndex.getTargetY(effectIds[i]) - (touchY - customView.sprites[selectedEffect.getSlot()].getHeight2()));
		                    				customView.spriteIndex.moveTo(customView.sprites[effectLabelIds[i]], customView.spriteIndex.getTargetX(effectLabelIds[i]), customView.spriteIndex.getTargetY(effectLabelIds[i]) - (touchY - customView.sprites[selectedEffect.getSlot()].getHeight2()));
		                    			}
		                    		}
		                    	}
		                    	else{
		                    		for(int i = 0; i <= selectedEffect.getRank(); i++){
		                    			if(effects[i].isSelectable()){
		                    				customView.spriteIndex.moveTo(customView.sprites[effectIds[i]], customView.spriteIndex.getTargetX(effectIds[i]), customView.spriteIndex.getTargetY(effectIds[i]) + (touchY - customView.sprites[selectedEffect.getSlot()].getHeight2()));
		                    				customView.spriteIndex.moveTo(customView.sprites[effectLabelIds[i]], customView.spriteIndex.getTargetX(effectLabelIds[i]), customView.spriteIndex.getTargetY(effectLabelIds[i]) + (touchY - customView.sprites[selectedEffect.getSlot()].getHeight2()));
		                    			}
		                    		}
		                    	}
		                    }
		                    else{

		                    	DebugLog.logVerbose("Deny", "true");
		                    	// Denying hides and deactivates the panel and label, and marks the
		                    	// effect unselectable, so scroll and tap logic skip it from now
		                    	// on.
		                    	selectedEffect.setLocked(false);
		                    	
		                    	customView.spriteIndex.deactivate(selectedEffect.getSlot());
		                    	customView.spriteIndex.deactivate(selectedEffect.getLevel());
		                    	
		                    	customView.sprites[selectedEffect.getSlot()].setDrawEnabled(false);
		                    	customView.sprites[selectedEffect.getLevel()].setDrawEnabled(false);
		                    	
		                    	customView.spriteIndex.setForceVisible(selectedEffect.getSlot(), false);
		                    	customView.spriteIndex.setForceVisible(selectedEffect.getLevel(), false);
		                    	
		                    	selectedEffect.setSelectable(false);
		                    	
		                        // touchY now holds where the list bottom would be once this
		                        // panel's height is removed.
		                        touchY = customView.sprites[effectIds[lowestRank]].getY() + customView.sprites[effectIds[lowestRank]].getHeight2() - customView.sprites[selectedEffect.getSlot()].getHeight2();
		                        
		                        // If the shorter list would end above guiZ[3]'s sprite while the
		                        // first panel is at or above the top, panels up to the removed one
		                        // slide down by its height. Otherwise the panels below it slide up
		                        // to close the gap.
		                        if(touchY <= customView.sprites[guiZ[3]].getY() && customView.sprites[effectIds[firstSelectable]].getY() <= 0){
			                    	
		                        	for(int i = 0; i <= selectedEffect.getRank(); i++){
		                    			if(effects[i].isSelectable()){
		                    				customView.spriteIndex.moveTo(customView.sprites[effectIds[i]], customView.spriteIndex.getTargetX(effectIds[i]), customView.spriteIndex.getTargetY(effectIds[i]) + customView.sprites[selectedEffect.getSlot()].getHeight2());
		                    				customView.spriteIndex.moveTo(customView.sprites[effectLabelIds[i]], customView.spriteIndex.getTargetX(effectLabelIds[i]), customView.spriteIndex.getTargetY(effectLabelIds[i]) + customView.sprites[selectedEffect.getSlot()].getHeight2());
		                    			}
		                    		}
		            			}
		            			else{
		            				for(int i = selectedEffect.getRank() + 1; i < activeEffectCount; i++){
		                    			if(effects[i].isSelectable()){
		                    				customView.spriteIndex.moveTo(customView.sprites[effectIds[i]], customView.spriteIndex.getTargetX(effectIds[i]), customView.spriteIndex.getTargetY(effectIds[i]) - customView.sprites[selectedEffect.getSlot()].getHeight2());
		                    				customView.spriteIndex.moveTo(customView.sprites[effectLabelIds[i]], customView.spriteIndex.getTargetX(effectLabelIds[i]), customView.spriteIndex.getTargetY(effectLabelIds[i]) - customView.sprites[selectedEffect.getSlot()].getHeight2());
		                    			}
		                    		}
		            			}
		                    }
		            	}
		            	
	            	} 
	                
	                // If the touch is within the button
	                if(motionEvent.getX() >= 0 &&
	                   motionEvent.getX() <= view.getWidth() &&
	                   motionEvent.getY() >= 0 &&
	                   motionEvent.getY() <= view.getHeight())
	                {
	                	// Only a release that lands on the close button sprite ends the demo.
	                	if(customView.sprites[closeButtonIndex].containsPoint(Math.round(motionEvent.getRawX()), Math.round(motionEvent.getRawY()))){
	                		stopDemo();
	                	}
	                }
	                
	                // Every release clears the selection and reopens touch down.
	                dragging = false;
	                effectSelected = false;
	                touchEnabled = false;
                	return true;
                	
	            }
	            
	        }
	        return true;
        }
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_default, menu);
		// Inflates the home_default menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Holding the activity weakly lets a queued message arrive after the activity is collected, in
	 * which case it is ignored.
	 */
	private static class TriggerHandler extends Handler {
	    private final WeakReference<ParticleEffectDemo> activityRef;

	    public TriggerHandler(ParticleEffectDemo activity){
	        this.activityRef = new WeakReference<ParticleEffectDemo>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg){
	    	ParticleEffectDemo activity = this.activityRef.get();
	    	if(activity == null){
	    		return;
	    	}
	    	Bundle bundle = msg.getData();
	    	// A missing "trigger" key reads as 0, which matches no branch.
	    	int trigger = bundle.getInt("trigger");
	    	
	    	if(Integer.valueOf(trigger) == 1){
	    		// Trigger 1 hides the error popup, its frame and the errorMessage view. Triggers 2
	    		// to 5 do nothing.
	    		activity.hideErrorMessage();
	    		activity.messageViews[0].setVisibility(View.INVISIBLE);
	    	}
	    	else if(Integer.valueOf(trigger) == 2){
	    		
	    	}
	    	else if(Integer.valueOf(trigger) == 3){
	    		
	    	}
	    	else if(Integer.valueOf(trigger) == 4){
	    		
	    	}
	    	else if(Integer.valueOf(trigger) == 5){
	    		
	    	}
		}
	}
	
	/**
	 * Applies scroll positions from the ViewAnimator to the first two effect views.
	 */
	private static class ScrollHandler extends Handler {
	    private final WeakReference<ParticleEffectDemo> activityRef;

	    public ScrollHandler(ParticleEffectDemo activity){
	        this.activityRef = new WeakReference<ParticleEffectDemo>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg){
	    	ParticleEffectDemo activity = this.activityRef.get();
	    	if(activity == null){
	    		return;
	    	}
	    	Bundle b = msg.getData();
	    	// Positions arrive in tenths of a pixel, so 1234 places a view at 123.4.
	    	int[] currentPosX = b.getIntArray("CurrentViewPosX");
	    	int[] currentPosY = b.getIntArray("CurrentViewPosY");
	    	
	    	for(int i = 0; i < 2; i++){
	    		if(activity.effectViews[i] != null){
			    	activity.effectViews[i].setX(currentPosX[i] / 10f);
					activity.effectViews[i].setY(currentPosY[i] / 10f);
					
					if(i == 1){
						// The two views leapfrog. When one has scrolled fully off the left, it is
						// moved to 5 px before the other view's right end, and the animator is
						// told its new position. With widths of 800, a position of -8010 gives
						// -801 < -800, and with the other view at -1 it moves to 800 - 1 - 5 =
						// 794.
						if(currentPosX[1] / 10f < activity.effectViews[1].getWidth() * -1){
							activity.effectViews[1].setX(activity.effectViews[0].getWidth() + currentPosX[0] / 10f - 5);
							activity.effectManager.setScrollPosition(1, activity.effectViews[0].getWidth() + currentPosX[0] / 10f - 5, 0);
						}
					}
					else if(i == 0){
						if(currentPosX[0] / 10f < activity.effectViews[0].getWidth() * -1){
							activity.effectViews[0].setX(activity.effectViews[1].getWidth() + currentPosX[1] / 10f - 5);
							activity.effectManager.setScrollPosition(0, activity.effectViews[1].getWidth() + currentPosX[1] / 10f - 5, 0);
						}
					}
	    		}
	    	}
		}
	}
}
