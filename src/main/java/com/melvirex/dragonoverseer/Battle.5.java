/*
 * Builds the whole battle screen in one pass, and only while paused is false; its last statement
 * sets paused, so any later call does nothing. setupBattle first fills the sprite-slot tables
 * through initIndices and opens the connection object with the poll handler. It then loads both
 * dragons as ten-frame sprites, with even frames holding the body and odd frames an optional
 * pattern overlay. Next it lays out the HUD, placing each widget relative to sprites added before
 * it, such as the skill bar and the health bar. It ends by computing the projectile path, starting
 * timers and polling, and logging the first turn.
 */
package com.melvirex.dragonoverseer;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import java.lang.reflect.Array;

/**
 * Everything here hangs off one method. The int fields and arrays below are slot tables into
 * gameView.sprites. gameView, prefs, hud, background, decodeOptions, musicName, musicVolume and
 * spriteSlot are not declared in this class, so they come from GameBaseActivity.
 */
public class Battle extends GameBaseActivity
{
    /**
     * Number of skill icons that the layout loop near the end of setupBattle positions. That loop
     * indexes dragonIndices from 0 to activeCount - 1, so a value above 50 runs past the end of
     * that array.
     */
    int activeCount;
    /**
     * Opponent appearance data. Row 0 holds the pattern number in column 0 and the pattern's four
     * colour values in columns 1 to 4. Row 1, columns 1 to 4, holds the skin's four values. The
     * four values are in the same order that combinedFilter receives the player's bri, con, sat
     * and hue preferences. setupBattle reads it without a null check, so it must be assigned
     * before setup runs.
     */
    int[][] battleBoard;
    /**
     * One scaler is shared by every bitmap in setup. It may be set to 0.5 on low memory before the
     * dragon strips load, and it is reset to 1 right after the opponent sprite is scaled. Only the
     * two dragon sprites are built while the reduced scale can be in force.
     */
    BitmapTransformer bitmapScaler2;
    /**
     * Single sprite slots in gameView.sprites, like the tables further down. They default to 0 and
     * are read only after initIndices() at the top of setupBattle, so their values have to be set
     * by then.
     */
    int closeButtonId;
    int activeUnitIndex;
    int attackerSlot;
    int breathOfFireId;
    int defenderSlot;
    /**
     * Overwritten each time setupBattle builds a filter. After setup it holds the last one
     * created, the saturation filter, not the skin or pattern filter.
     */
    ColorMatrixColorFilter colorFilter;
    /**
     * Guards setupBattle: the body runs only while this is false, and the body's final statement
     * sets it true. volatile makes that write visible to other threads that read the flag.
     */
    volatile boolean paused = false;
    volatile boolean finished = false;
    volatile boolean active = true;
    int turnNumber = 1;
    String endReason = "";
    String battleId2 = "";
    /**
     * These start as two separate new ItemStore objects. setupBattle replaces both with
     * skillSlots[0], after which they refer to one shared object, so a change made through either
     * shows in both.
     */
    ItemStore currentSkill = new ItemStore(this, "1101");
    ItemStore activeTurn = new ItemStore(this, "1101");
    /**
     * Pixel x positions taken from the skill bar late in setup. combo is 28.62% of the way across
     * the bar, and rightBound is 77% across minus 5 dp. Both stay 0 until setupBattle reaches that
     * point.
     */
    int combo = 0;
    int rightBound = 0;
    /**
     * Total width in dp of the health and mana bar frames, end caps included. It is also the width
     * given to their value labels. With 6 dp caps the middle piece gets 180 - 12 = 168 dp.
     */
    int barMaxWidth = 180;
    int selectedIndex = 0;
    /**
     * enemyDragons is later replaced by skillSlots.clone(). That is a new array of the same 22
     * entries holding the same object references. A change inside an element shows through both
     * arrays, but storing a new entry in one array leaves the other unchanged.
     */
    ItemStore[] skillSlots = new ItemStore[22];
    ItemStore[] enemyDragons = new ItemStore[22];
    String battleId = "";
    /**
     * Tables that map a logical widget number to a slot in gameView.sprites. setupBattle uses
     * entries 1 to 17 of buttonViewIndices, all 50 dragonIndices for skill icons, all 30
     * skillRowIds, and popupIndices 0, 3 and 8.
     */
    int[] buttonViewIndices = new int[20];
    int[] dragonIndices = new int[50];
    int[] skillRowIds = new int[30];
    int[] popupIndices = new int[10];
    /**
     * Array.newInstance(int.class, 5, 8) gives an int[5][8]: five border frames of eight pieces
     * each. The pieces run clockwise from the upper left corner: top, upper right corner, right
     * side, lower right corner, bottom, lower left corner, left side.
     */
    int[][] frameIds = (int[][]) Array.newInstance(int.class, 5, 8);
    /**
     * Slot 0 is the player's dragon sprite and slot 1 the opponent's. The vertical placement of
     * both, and all eight path points, are derived from these two sprites.
     */
    int[] damageIndices = new int[2];
    int[] sideTotals = new int[2];
    int[] sideCounters = new int[2];
    /**
     * Seventy text sprites, each given an icon frame and an empty text line, then hidden and
     * parked at 300, 300 during setup.
     */
    int[] spriteIndices = new int[70];
    /**
     * Slots 0-2 form the health frame and 3-5 its filler. Slots 6-8 form the mana frame and 9-11
     * its filler. Slots 12-15 are brightened filler copies, hidden at start, and 16-17 are the
     * health and mana value labels.
     */
    int[] barIds = new int[20];
    /**
     * Entry 0 receives the player's clamped pattern number and entry 1 the opponent's unclamped
     * battleBoard[0][0].
     */
    int[] labelIndices = new int[2];
    /**
     * skillHandler is handed to the PvpConnection created in setupBattle, and resultHandler to
     * gameView. Both are built with this activity when the object is constructed.
     */
    private final PollHandler skillHandler = new PollHandler(this);
    private final ResultHandler resultHandler = new ResultHandler(this);



    /**
     * Order matters throughout: most positions are read back from sprites added earlier. For
     * example, the log frame sits 10 dp right of the health bar's right cap, and the skill icons
     * are sized from the skill bar's height. Moving a block above the sprites it measures would
     * read sizes and positions from sprites that have not been created yet.
     */
    public void setupBattle() {
        if (!paused) {
        	// Must stay first. Every sprite slot used below is taken from the index fields and
        	// arrays, which all hold 0 until assigned; with no assignment every widget would land
        	// in slot 0.
        	initIndices();
			gameView.setBaseFPS(40);
            gameView.setHandler(resultHandler);
            
            // The connection is created with skillHandler and driven through open, attach, start
            // and begin in that order, before any bitmap loads. It is stored in hud, which the
            // final block of setupBattle uses again.
            hud = new PvpConnection(this, skillHandler);            
        	
			hud.open();
			hud.attach();
			hud.start();
			hud.begin();
        	
			// The turn delay is set from TurnHandler's default and logged, so the value the view
			// runs with can be checked at run time.
			gameView.turnDelay = TurnHandler.DEFAULT_INTERVAL;
			DebugLog.logVerbose("TurnTumer=", String.valueOf(gameView.turnDelay));
            
			// Nearly every image below goes through this pair. The decoder decodes a resource at
			// about its target pixel size, and bitmapScaler2 then brings it to the exact dp or
			// pixel size.
			BitmapLoader decoder = new BitmapLoader();
            bitmapScaler2 = new BitmapTransformer();
        	
			// Drawables are looked up by name against StartScreen.packageName. getIdentifier
			// returns 0 when no resource with that name and type exists, so a misspelt name fails
			// only when the id is used.
			findViewById(com.melvirex.dragonoverseer.free.R.id.mainframe).setBackgroundResource(getResources().getIdentifier("battle_background", "drawable", StartScreen.packageName));
			
            // The close button sits in the top right corner with a margin of 5 dp, converted by
            // hand as densityDpi / 160 * 5, rounded. At 320 dpi that is round(2.0 * 5) = 10 px, so
            // x = screenWidth - buttonWidth - 10 and y = 10.
            gameView.addTextSprite(closeButtonId,"button_close", 1, 0);
                gameView.setAlphaValue(closeButtonId,60,54);
                gameView.sprites[closeButtonId].setPosition(StartScreen.screenWidth- gameView.sprites[closeButtonId].getWidth2()-(Math.round(((float) StartScreen.densityDpi/160)*5)), Math.round(((float) StartScreen.densityDpi/160)*5));
                gameView.sprites[closeButtonId].setDrawEnabled(true);
        	
				// The info button has two 54 dp frames: default in frame 0 and pressed in frame 1,
				// with frame 1 set inactive. Its x subtracts both button widths and a 3 dp margin
				// from screenWidth, so the close button has to be added first for its width to be
				// read.
				Bitmap bm = decoder.decodeSized(getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName),DensityUtils.dpToPx(54),DensityUtils.dpToPx(54),decodeOptions);
				Bitmap bm2 = bitmapScaler2.scaleToDp(bm, 54, 54, true);
				gameView.addBitmapSprite(buttonViewIndices[17], bm2, 2, 0);
				gameView.sprites[buttonViewIndices[17]].resetSize(0);
				bm = decoder.decodeSized(getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName),DensityUtils.dpToPx(54),DensityUtils.dpToPx(54),decodeOptions);
				bm2 = bitmapScaler2.scaleToDp(bm, 54, 54, true);
				gameView.sprites[buttonViewIndices[17]].addFrame(1, bm2);            
				gameView.sprites[buttonViewIndices[17]].resetSize(1);
				gameView.sprites[buttonViewIndices[17]].setActive(1, false);
				gameView.sprites[buttonViewIndices[17]].setPosition(StartScreen.screenWidth- gameView.sprites[closeButtonId].getWidth2()- gameView.sprites[buttonViewIndices[17]].getWidth2()-(Math.round(((float) StartScreen.densityDpi/160)*3)), Math.round(((float) StartScreen.densityDpi/160)*5));
				gameView.sprites[buttonViewIndices[17]].setDrawEnabled(true);
				gameView.sprites[buttonViewIndices[17]].setDrawAllFrames(true);  
        	
            // Math.min caps the stored pattern at 4 but sets no lower bound. A stored 7 becomes 4,
            // and a missing key gives the default 1. A stored 0 or negative value fails the > 0
            // tests below and takes the black-image branches.
            labelIndices[0]=Math.min(prefs.getInt("patterntype", 1), 4);
            int patternType = labelIndices[0];

                
                // When memory is low, the scaler's factor is set to 0.5 before the large dragon
                // strips are scaled. The setScale(false, 1f) after the opponent sprite undoes this
                // for all later images.
                if (MemoryUtils.isMemoryLow()) {
                    bitmapScaler2.setScale(true, 0.5f);
                }

        		// Idle body strip: 2880 by 86 dp, cut into 24 tiles, so each tile is 2880 / 24 =
        		// 120 dp wide, the figure in the debug label. The race number is written as a
        		// fixed 1, so both dragons load the same race art.
        		Bitmap bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
				Bitmap bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 2880, 86, true, 24);
				DebugLog.logVerbose("ScreenDPI", String.valueOf(StartScreen.densityDpi));
				DebugLog.logVerbose("120x24 dp is pixels:", String.valueOf(DensityUtils.dpToPx(2880)));
				DebugLog.logVerbose("PostSCale Width:", String.valueOf(bitmap1u.getWidth()));
				DebugLog.logVerbose("PostSCale Height:", String.valueOf(bitmap1u.getHeight()));
        		// Frame 0 of the player's sprite. Ten frames are reserved so each of the five
        		// animations (idle, hurt, projectile, spell, death) gets one body frame and one
        		// overlay frame.
        		gameView.addBitmapSprite(damageIndices[0], bitmap1u, 10, 0);
            	gameView.sprites[damageIndices[0]].setFrameDelay(gameView.baseFps, 20);
                gameView.sprites[damageIndices[0]].setActive(0, true);
            	gameView.sprites[damageIndices[0]].setSpriteFrameCount(0,24);
            		gameView.sprites[damageIndices[0]].resetSize(0);
            		Resources res1 = getResources();
            		// With a pattern, the overlay strip uses the same size and tile count as the
            		// body so the two stay aligned. Frame 1 is then active together with frame 0.
            		// Without a pattern, frame 1 still gets a bitmap, sized 0 by 0 and inactive,
            		// so that frames 2 to 9 keep their numbers.
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 2880, 86, true, 24);
            			gameView.sprites[damageIndices[0]].addFrame(1, bitmap1pt); 
            			gameView.sprites[damageIndices[0]].setActive(1, true);
            			gameView.sprites[damageIndices[0]].setSpriteFrameCount(1,24);
            			gameView.sprites[damageIndices[0]].resetSize(1);
            		} else {
            			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
            			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            			gameView.sprites[damageIndices[0]].addFrame(1, bitmap1p);
            			gameView.sprites[damageIndices[0]].setSpriteSize(1, 0, 0);
            			gameView.sprites[damageIndices[0]].setActive(1, false);
            		} 
                    
        		// Hurt strip: 1800 by 93 dp in 12 tiles of 150 dp each. It gets an offset of -15,
        		// -4 passed together with the scaler's factor, and the overlay in frame 3 receives
        		// the identical offset so body and pattern line up.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 1800, 93, true, 12);
        		gameView.sprites[damageIndices[0]].addFrame(2, bitmap1u);
    			gameView.sprites[damageIndices[0]].setActive(2, false);
            	gameView.sprites[damageIndices[0]].setSpriteFrameCount(2,12);
            		gameView.sprites[damageIndices[0]].resetSize(2);
            		gameView.sprites[damageIndices[0]].setScaledOffsetBy(2,-15,-4,bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 1800, 93, true, 12);
            			gameView.sprites[damageIndices[0]].addFrame(3, bitmap1pt); 
            			gameView.sprites[damageIndices[0]].setActive(3, false);
            			gameView.sprites[damageIndices[0]].setSpriteFrameCount(3,12);
            				gameView.sprites[damageIndices[0]].resetSize(3);
            				gameView.sprites[damageIndices[0]].setScaledOffsetBy(3,-15,-4,bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			gameView.sprites[damageIndices[0]].addFrame(3, bitmap1p);
                			gameView.sprites[damageIndices[0]].setSpriteSize(3, 0, 0);
                			gameView.sprites[damageIndices[0]].setActive(3, false);
            			} 
            		
        		// Projectile strip: 6188 by 124 dp in 34 tiles of 182 dp each, offset -31, -19.
        		// Frames 4 and 5 both start inactive.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6188, 124, true, 34);
        		gameView.sprites[damageIndices[0]].addFrame(4, bitmap1u);
    		    gameView.sprites[damageIndices[0]].setActive(4, false);
            	gameView.sprites[damageIndices[0]].setSpriteFrameCount(4,34);
            		gameView.sprites[damageIndices[0]].resetSize(4);
            		gameView.sprites[damageIndices[0]].setScaledOffsetBy(4,-31,-19, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6188, 124, true, 34);
            			gameView.sprites[damageIndices[0]].addFrame(5, bitmap1pt); 
            			gameView.sprites[damageIndices[0]].setActive(5, false);
            			gameView.sprites[damageIndices[0]].setSpriteFrameCount(5,34);
            				gameView.sprites[damageIndices[0]].resetSize(5);
            				gameView.sprites[damageIndices[0]].setScaledOffsetBy(5,-31,-19, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			gameView.sprites[damageIndices[0]].addFrame(5, bitmap1p);
                			gameView.sprites[damageIndices[0]].setSpriteSize(5, 0, 0);
                			gameView.sprites[damageIndices[0]].setActive(5, false);
            			} 
        		
        		// Spell strip: 6264 by 139 dp in 36 tiles of 174 dp each, offset -27, -27 for both
        		// frames 6 and 7.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6264, 139, true, 36);
        		gameView.sprites[damageIndices[0]].addFrame(6, bitmap1u);
    			gameView.sprites[damageIndices[0]].setActive(6, false);
            	gameView.sprites[damageIndices[0]].setSpriteFrameCount(6,36);
            		gameView.sprites[damageIndices[0]].resetSize(6);
            		gameView.sprites[damageIndices[0]].setScaledOffsetBy(6,-27,-27, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6264, 139, true, 36);
            			gameView.sprites[damageIndices[0]].addFrame(7, bitmap1pt); 
            			gameView.sprites[damageIndices[0]].setActive(7, false);
            			gameView.sprites[damageIndices[0]].setSpriteFrameCount(7,36);
            				gameView.sprites[damageIndices[0]].resetSize(7);
            				gameView.sprites[damageIndices[0]].setScaledOffsetBy(7,-27,-27, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			gameView.sprites[damageIndices[0]].addFrame(7, bitmap1p);
                			gameView.sprites[damageIndices[0]].setSpriteSize(7, 0, 0);
                			gameView.sprites[damageIndices[0]].setActive(7, false);
            			} 
            		
            		
        		// Death strip: 4664 by 119 dp in 22 tiles of 212 dp each, offset -46, -17. It has
        		// the largest offset of the five animations.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 4664, 119, true, 22);
        		gameView.sprites[damageIndices[0]].addFrame(8, bitmap1u);
    			gameView.sprites[damageIndices[0]].setActive(8, false);
            	gameView.sprites[damageIndices[0]].setSpriteFrameCount(8,22);
            		gameView.sprites[damageIndices[0]].resetSize(8);
                	gameView.sprites[damageIndices[0]].setScaledOffsetBy(8,-46,-17, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 4664, 119, true, 22);
            			gameView.sprites[damageIndices[0]].addFrame(9, bitmap1pt); 
            			gameView.sprites[damageIndices[0]].setActive(9, false);
            			gameView.sprites[damageIndices[0]].setSpriteFrameCount(9,22);
            				gameView.sprites[damageIndices[0]].resetSize(9);
            				gameView.sprites[damageIndices[0]].setScaledOffsetBy(9,-46,-17, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			gameView.sprites[damageIndices[0]].addFrame(9, bitmap1p);
                			gameView.sprites[damageIndices[0]].setSpriteSize(9, 0, 0);
                			gameView.sprites[damageIndices[0]].setActive(9, false);
            			}
        		
            		
        		// Only the idle pair, frames 0 and 1, ends up active. Frames 2 to 9 were all set
        		// inactive above, so the sprite shows the idle animation until other code
        		// activates another pair.
        		gameView.sprites[damageIndices[0]].setDrawAllFrames(true);              		
        		gameView.setFrameDelay(damageIndices[0], 20);
                gameView.visibilityTimer.show(damageIndices[0],1);
        		gameView.sprites[damageIndices[0]].setDrawEnabled(true);
        		
        		// Pairs each body frame with its overlay, 0 with 1 through 8 with 9. This relies
        		// on the even/odd layout kept by the branches above.
        		gameView.sprites[damageIndices[0]].setFrameIndex(0,1);
            	gameView.sprites[damageIndices[0]].setFrameIndex(2,3);
            	gameView.sprites[damageIndices[0]].setFrameIndex(4,5);
            	gameView.sprites[damageIndices[0]].setFrameIndex(6,7);
            	gameView.sprites[damageIndices[0]].setFrameIndex(8,9);
            		// Left edge at x 0. The top sits one sixth of the sprite's height above the
            		// screen's vertical centre, using integer division. At screenHeight 720 and
            		// sprite height 172 that gives 360 - 28 = 332.
            		gameView.sprites[damageIndices[0]].setPosition(0, (StartScreen.screenHeight/2)- (gameView.sprites[damageIndices[0]].getHeight2()/6));
        		// Each of the four skin preferences defaults to 1. The skin filter goes on the
        		// even body frames only. The pattern filter goes on the odd frames only when a
        		// pattern exists, so the zero-size black frames get no filter.
        		ColorMatrixColorFilter cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
            		colorFilter = cFilter;
            		gameView.sprites[damageIndices[0]].setFilter(0,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(2,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(4,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(6,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(8,cFilter);            		
        		
        		if (patternType > 0) {
        			cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(prefs.getInt("patterncolorbri", 1), prefs.getInt("patterncolorcon", 1), prefs.getInt("patterncolorsat", 1), prefs.getInt("patterncolorhue", 1));
            		colorFilter = cFilter;
            		gameView.sprites[damageIndices[0]].setFilter(1,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(3,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(5,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(7,cFilter);
            		gameView.sprites[damageIndices[0]].setFilter(9,cFilter);  
        		} 
        		
    				// Applies the scaler's inverse to the whole sprite. This uses the factor set
    				// before the strips were scaled, which may be the low-memory 0.5.
    				gameView.sprites[damageIndices[0]].setScale(bitmapScaler2.getInverseScale());
        		
        		// Opponent size factor chosen from battleId: 1 for npc_common, 1.2 for
        		// npc_uncommon and 1.3 for npc_rare. None of these strings contains another, so
        		// the order of the tests does not matter. With no match the factor stays 1, and
        		// musicName and musicVolume keep whatever values they already held.
        		float sKillMod = 1f;
       			if (battleId.contains("npc_common")) { 
       				sKillMod = 1f;            				
       				musicName = "battle_normal";
       				musicVolume = 0.7f;
           			}else if (battleId.contains("npc_uncommon")) { 
           				sKillMod = 1.2f;
           				musicName = "battle_normal";
           				musicVolume = 0.7f;
           				}else if (battleId.contains("npc_rare")) { 
           					sKillMod = 1.3f;
           					musicName = "battle_rare";
           					musicVolume = 0.7f;

        		}

    			// Music is skipped entirely when StartScreen.soundManager is null; the rest of
    			// setup goes on without it.
    			if (StartScreen.soundManager != null) {
    				StartScreen.soundManager.playSound("music", String.valueOf(musicName), 4f, musicVolume, false, 0);
    			}
    			
                		
        		// Opponent sprite. The same five strips are loaded, but each one, body or overlay,
        		// is passed through flipHorizontal before scaleToDpTiles, so the opponent is built
        		// from mirrored strips.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
        		bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);               		
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 2880, 86, true, 24);

        		gameView.addBitmapSprite(damageIndices[1], bitmap1u, 10, 0);                   		
        		gameView.sprites[damageIndices[1]].setFrameDelay(gameView.baseFps, 20);
                gameView.sprites[damageIndices[1]].setActive(0, true);
            	gameView.sprites[damageIndices[1]].setSpriteFrameCount(0,24);
            		gameView.sprites[damageIndices[1]].resetSize(0);
            		// Unlike the player's sprite, the opponent's sprite is paused as soon as its
            		// idle frame is set up.
            		gameView.sprites[damageIndices[1]].pause();
                		// The opponent's pattern comes from battleBoard[0][0] without the cap of 4
                		// used for the player, and the branch tests != 0 rather than > 0. Any
                		// non-zero value, including a negative one, builds the resource name from
                		// that number.
                		labelIndices[1]=battleBoard[0][0];
                		if (battleBoard[0][0] != 0) {
                			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
                			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
							Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 2880, 86, true, 24);
                			gameView.sprites[damageIndices[1]].addFrame(1, bitmap1pt);
                			gameView.sprites[damageIndices[1]].setActive(1, true);
                			gameView.sprites[damageIndices[1]].setSpriteFrameCount(1,24);
                			gameView.sprites[damageIndices[1]].resetSize(1);
                			gameView.sprites[damageIndices[1]].setDrawAllFrames(true);
                		} else {
                			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			gameView.sprites[damageIndices[1]].addFrame(1, bitmap1p);
                			gameView.sprites[damageIndices[1]].setSpriteSize(1, 0, 0);
                			gameView.sprites[damageIndices[1]].setActive(1, false);
                		} 
                		
                		
                		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
        				bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 1800, 93, true, 12);
                		gameView.sprites[damageIndices[1]].addFrame(2, bitmap1u);
            			gameView.sprites[damageIndices[1]].setActive(2, false);
                    	gameView.sprites[damageIndices[1]].setSpriteFrameCount(2,12);
                    		gameView.sprites[damageIndices[1]].resetSize(2);
                    		gameView.sprites[damageIndices[1]].setScaledOffsetBy(2,-15,-4,bitmapScaler2.getScale());
                    		if (battleBoard[0][0] != 0) {
                    			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
                    			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                    			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 1800, 93, true, 12);
                    			gameView.sprites[damageIndices[1]].addFrame(3, bitmap1pt); 
                    			gameView.sprites[damageIndices[1]].setActive(3, false);
                    			gameView.sprites[damageIndices[1]].setSpriteFrameCount(3,12);
                    				gameView.sprites[damageIndices[1]].resetSize(3);
                    				gameView.sprites[damageIndices[1]].setScaledOffsetBy(3,-15,-4,bitmapScaler2.getScale());
                    			} else {
                        			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                        			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                        			gameView.sprites[damageIndices[1]].addFrame(3, bitmap1p);
                        			gameView.sprites[damageIndices[1]].setSpriteSize(3, 0, 0);
                        			gameView.sprites[damageIndices[1]].setActive(3, false);
                    			} 
                    		
                    		
                    		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
            				bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
    						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6188, 124, true, 34);
                    		gameView.sprites[damageIndices[1]].addFrame(4, bitmap1u);
                			gameView.sprites[damageIndices[1]].setActive(4, false);
                        	gameView.sprites[damageIndices[1]].setSpriteFrameCount(4,34);
                        		gameView.sprites[damageIndices[1]].resetSize(4);
                        		gameView.sprites[damageIndices[1]].setScaledOffsetBy(4,-31,-19, bitmapScaler2.getScale());
                        		if (battleBoard[0][0] != 0) {
                        			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
                        			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                        			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6188, 124, true, 34);
                        			gameView.sprites[damageIndices[1]].addFrame(5, bitmap1pt); 
                        			gameView.sprites[damageIndices[1]].setActive(5, false);
                        			gameView.sprites[damageIndices[1]].setSpriteFrameCount(5,34);
                        				gameView.sprites[damageIndices[1]].resetSize(5);
                        				gameView.sprites[damageIndices[1]].setScaledOffsetBy(5,-31,-19, bitmapScaler2.getScale());
                        			} else {
                            			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                            			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                            			gameView.sprites[damageIndices[1]].addFrame(5, bitmap1p);
                            			gameView.sprites[damageIndices[1]].setSpriteSize(5, 0, 0);
                            			gameView.sprites[damageIndices[1]].setActive(5, false);
                        			} 
                        		
                        		
                        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
            					bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
    							bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6264, 139, true, 36);
                        		gameView.sprites[damageIndices[1]].addFrame(6, bitmap1u);
                    			gameView.sprites[damageIndices[1]].setActive(6, false);
                            	gameView.sprites[damageIndices[1]].setSpriteFrameCount(6,36);
                            		gameView.sprites[damageIndices[1]].resetSize(6);
                            		gameView.sprites[damageIndices[1]].setScaledOffsetBy(6,-27,-27, bitmapScaler2.getScale());
                            		if (battleBoard[0][0] != 0) {
                            			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
                            			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6264, 139, true, 36);
                            			gameView.sprites[damageIndices[1]].addFrame(7, bitmap1pt); 
                            			gameView.sprites[damageIndices[1]].setActive(7, false);
                            			gameView.sprites[damageIndices[1]].setSpriteFrameCount(7,36);
                            				gameView.sprites[damageIndices[1]].resetSize(7);
                            				gameView.sprites[damageIndices[1]].setScaledOffsetBy(7,-27,-27, bitmapScaler2.getScale());
                            			} else {
                                			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                			gameView.sprites[damageIndices[1]].addFrame(7, bitmap1p);
                                			gameView.sprites[damageIndices[1]].setSpriteSize(7, 0, 0);
                                			gameView.sprites[damageIndices[1]].setActive(7, false);
                            			} 
                            		
                            		
                            		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
            						bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
            						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 4664, 119, true, 22);
                            		gameView.sprites[damageIndices[1]].addFrame(8, bitmap1u);
                        			gameView.sprites[damageIndices[1]].setActive(8, false);
                                	gameView.sprites[damageIndices[1]].setSpriteFrameCount(8,22);
                                		gameView.sprites[damageIndices[1]].resetSize(8);
                                    	gameView.sprites[damageIndices[1]].setScaledOffsetBy(8,-46,-17, bitmapScaler2.getScale());
                                		if (battleBoard[0][0] != 0) {
                                			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
                                			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                                			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 4664, 119, true, 22);
                                			gameView.sprites[damageIndices[1]].addFrame(9, bitmap1pt); 
                                			gameView.sprites[damageIndices[1]].setActive(9, false);
                                			gameView.sprites[damageIndices[1]].setSpriteFrameCount(9,22);
                                				gameView.sprites[damageIndices[1]].resetSize(9);
                                				gameView.sprites[damageIndices[1]].setScaledOffsetBy(9,-46,-17, bitmapScaler2.getScale());
                                			} else {
                                    			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                                    			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                    			gameView.sprites[damageIndices[1]].addFrame(9, bitmap1p);
                                    			gameView.sprites[damageIndices[1]].setSpriteSize(9, 0, 0);
                                    			gameView.sprites[damageIndices[1]].setActive(9, false);
                                			}
                                		
                                		// Opponent scale is the inverse scale multiplied by the
                                		// battle's size factor; for a rare battle at inverse scale
                                		// 1 that is 1.3. The scaler is reset to 1 right after, so
                                		// every HUD image below is scaled without the low-memory
                                		// factor.
                                		gameView.sprites[damageIndices[1]].setScale(bitmapScaler2.getInverseScale()*sKillMod);
                                		bitmapScaler2.setScale(false, 1f);
                                		gameView.sprites[damageIndices[1]].setDrawAllFrames(true);              		
                                		gameView.setFrameDelay(damageIndices[1], 20);
                                        gameView.visibilityTimer.show(damageIndices[1],1);
                                		gameView.sprites[damageIndices[1]].setDrawEnabled(true);
                                		
                                		gameView.sprites[damageIndices[1]].setFrameIndex(0,1);
                                    	gameView.sprites[damageIndices[1]].setFrameIndex(2,3);
                                    	gameView.sprites[damageIndices[1]].setFrameIndex(4,5);
                                    	gameView.sprites[damageIndices[1]].setFrameIndex(6,7);
                                    	gameView.sprites[damageIndices[1]].setFrameIndex(8,9);
                                    	gameView.sprites[damageIndices[1]].resetAll();
                                    		// Right-aligned at screenWidth minus the sprite width.
                                    		// The top is raised by round((factor / inverse - 1) *
                                    		// playerHeight / 2), using the inverse scale read
                                    		// after the reset. At screenHeight 720, player height
                                    		// 172, factor 1.3 and inverse 1, y = 332 - round(25.8)
                                    		// = 306.
                                    		gameView.sprites[damageIndices[1]].setPosition((StartScreen.screenWidth-gameView.sprites[damageIndices[1]].getWidth2()), (StartScreen.screenHeight/2)- (gameView.sprites[damageIndices[0]].getHeight2()/6)-(Math.round(((sKillMod/bitmapScaler2.getInverseScale())-1)*gameView.sprites[damageIndices[0]].getHeight2()/2f)));
                                		// The opponent's skin filter uses battleBoard row 1 and
                                		// the pattern filter row 0, each with columns 1 to 4. They
                                		// go on the even and odd frames in the same way as the
                                		// player's filters.
                                		cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(battleBoard[1][1], battleBoard[1][2], battleBoard[1][3], battleBoard[1][4]);
                                		colorFilter = cFilter;
                                		gameView.sprites[damageIndices[1]].setFilter(0,cFilter);
                                		gameView.sprites[damageIndices[1]].setFilter(2,cFilter);
                                		gameView.sprites[damageIndices[1]].setFilter(4,cFilter);
                                		gameView.sprites[damageIndices[1]].setFilter(6,cFilter);
                                		gameView.sprites[damageIndices[1]].setFilter(8,cFilter);
                                		if (battleBoard[0][0] != 0) {
                                			cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(battleBoard[0][1], battleBoard[0][2], battleBoard[0][3], battleBoard[0][4]);
                                			colorFilter = cFilter;
                                			gameView.sprites[damageIndices[1]].setFilter(1,cFilter);
                                    		gameView.sprites[damageIndices[1]].setFilter(3,cFilter);
                                    		gameView.sprites[damageIndices[1]].setFilter(5,cFilter);
                                    		gameView.sprites[damageIndices[1]].setFilter(7,cFilter);
                                    		gameView.sprites[damageIndices[1]].setFilter(9,cFilter);  
                                		} 
                                		
                                		// Concede and cancel are 169 by 56 dp and both start
                                		// hidden. Concede ends at the horizontal centre and cancel
                                		// starts 5 dp right of it. Both tops are screenHeight / 2
                                		// minus the button height, so their bottoms meet the
                                		// centre line.
                                		bm = decoder.decodeSized(getResources().getIdentifier("pvp_button_concede", "drawable", StartScreen.packageName),DensityUtils.dpToPx(169),DensityUtils.dpToPx(56),decodeOptions);
										bm2 = bitmapScaler2.scaleToDp(bm, 169, 56, true);
										gameView.addBitmapSprite(buttonViewIndices[1], bm2, 1, 1);
                                		gameView.setOffsetRaw(buttonViewIndices[1], StartScreen.screenWidth/2-gameView.sprites[buttonViewIndices[1]].getWidth2(), (StartScreen.screenHeight/2)-gameView.sprites[buttonViewIndices[1]].getHeight2());
                                		gameView.sprites[buttonViewIndices[1]].setDrawEnabled(false);
                                		
                                		bm = decoder.decodeSized(getResources().getIdentifier("pvp_button_cancel", "drawable", StartScreen.packageName),DensityUtils.dpToPx(169),DensityUtils.dpToPx(56),decodeOptions);
										bm2 = bitmapScaler2.scaleToDp(bm, 169, 56, true);
										gameView.addBitmapSprite(buttonViewIndices[2], bm2, 1, 1);
                                		gameView.setOffsetRaw(buttonViewIndices[2], StartScreen.screenWidth/2+DensityUtils.dpToPx(5), (StartScreen.screenHeight/2)-gameView.sprites[buttonViewIndices[2]].getHeight2());
                                		gameView.sprites[buttonViewIndices[2]].setDrawEnabled(false);
                                		
                                		// The skill bar is sized in pixels from the screen, 94% of
                                		// the width with height at 0.1447 of that width. At
                                		// screenWidth 1280 this is 1203 by 174 px. It is centred
                                		// horizontally with its bottom 10 dp above the screen
                                		// bottom, giving y = 720 - 174 - 20 = 526 at 2x density.
                                		bm = decoder.decodeSized(getResources().getIdentifier("battle_skillbar", "drawable", StartScreen.packageName),Math.round(StartScreen.screenWidth*0.94f),Math.round((StartScreen.screenWidth*0.94f)*0.1447f),decodeOptions);
                                		bm2 = bitmapScaler2.scaleToPx(bm, Math.round(StartScreen.screenWidth*0.94f), Math.round((StartScreen.screenWidth*0.94f)*0.1447f), true);
                                		gameView.addBitmapSprite(buttonViewIndices[3], bm2, 1, 1);
                                		gameView.setOffsetRaw(buttonViewIndices[3], StartScreen.screenWidth/2-gameView.sprites[buttonViewIndices[3]].getWidth2()/2, (StartScreen.screenHeight)-gameView.sprites[buttonViewIndices[3]].getHeight2()-DensityUtils.dpToPx(10));
                                		gameView.sprites[buttonViewIndices[3]].setDrawEnabled(true);
                                		
                                		// A black box 80% of the skill bar's width and height,
                                		// centred on the bar by subtracting half of each size from
                                		// the bar's centre.
                                		gameView.addTextSprite(activeUnitIndex,"popup_background_black", 1, 0);
                                			gameView.sprites[activeUnitIndex].setSizeAll(Math.round(gameView.sprites[buttonViewIndices[3]].getWidth2()*0.8f), Math.round(gameView.sprites[buttonViewIndices[3]].getHeight2()*0.8f));
                                			gameView.setOffsetRaw(activeUnitIndex, gameView.sprites[buttonViewIndices[3]].getX()+ gameView.sprites[buttonViewIndices[3]].getWidth2()/2- gameView.sprites[activeUnitIndex].getWidth2()/2, gameView.sprites[buttonViewIndices[3]].getY()+ gameView.sprites[buttonViewIndices[3]].getHeight2()/2- gameView.sprites[activeUnitIndex].getHeight2()/2);
                                			gameView.setActive(activeUnitIndex,0xa5);
                                			gameView.sprites[activeUnitIndex].setDrawEnabled(true);
                                		
                                        // The target button images are scaled by a factor of bar
                                        // height / bitmap height, so they match the bar's height
                                        // whatever the source size; a 174 px bar and a 120 px
                                        // image give 1.45. Both are right-aligned to the bar's
                                        // right edge, hidden, and drawn at the same spot.
                                        int resId = getResources().getIdentifier("battle_skillbar_targetbutton", "drawable", StartScreen.packageName);
                                        bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                        float temp = (float) gameView.sprites[buttonViewIndices[3]].getHeight2()/bm.getHeight();
                                        bm2 = bitmapScaler2.scaleByFactor(bm,temp,temp, true);
    									gameView.addBitmapSprite(buttonViewIndices[15], bm2, 1, 1);
                                		gameView.setOffsetRaw(buttonViewIndices[15], gameView.sprites[buttonViewIndices[3]].getX()+gameView.sprites[buttonViewIndices[3]].getWidth2()-gameView.sprites[buttonViewIndices[15]].getWidth2(), gameView.sprites[buttonViewIndices[3]].getY());
                                		gameView.sprites[buttonViewIndices[15]].setDrawEnabled(false);
                                		
                                        resId = getResources().getIdentifier("battle_skillbar_targetbutton_highlight", "drawable", StartScreen.packageName);
                                        bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                        temp = (float) gameView.sprites[buttonViewIndices[3]].getHeight2()/bm.getHeight();
                                        bm2 = bitmapScaler2.scaleByFactor(bm,temp,temp, true);
    									gameView.addBitmapSprite(buttonViewIndices[16], bm2, 1, 1);
                                		gameView.setOffsetRaw(buttonViewIndices[16], gameView.sprites[buttonViewIndices[3]].getX()+gameView.sprites[buttonViewIndices[3]].getWidth2()-gameView.sprites[buttonViewIndices[16]].getWidth2(), gameView.sprites[buttonViewIndices[3]].getY());
                                		gameView.sprites[buttonViewIndices[16]].setDrawEnabled(false);
                                		
                                		// A value label placed 6.8% across and 25% down the skill
                                		// bar. Its offsets are 0.4886 of the bar's scaled height,
                                		// the same ratio used for the skill icon size. It starts
                                		// with the text 15.
                                		gameView.addTextSprite(buttonViewIndices[4],"popup_background_black", 1, 5);
                                		gameView.setOffsetRaw(buttonViewIndices[4], gameView.sprites[buttonViewIndices[3]].getX()+Math.round(gameView.sprites[buttonViewIndices[3]].getWidth2()*0.068f), gameView.sprites[buttonViewIndices[3]].getY()+Math.round(gameView.sprites[buttonViewIndices[3]].getHeight2()*0.25f));
                                		gameView.setOffsetY(buttonViewIndices[4], Math.round(gameView.sprites[buttonViewIndices[3]].getScaledHeight(0,1)*0.4886f), Math.round(gameView.sprites[buttonViewIndices[3]].getScaledHeight(0,1)*0.4886f));
                                		gameView.setActive(buttonViewIndices[4],0x0);
                                		gameView.sprites[buttonViewIndices[4]].setDrawEnabled(true);
                                		gameView.setSpriteText(buttonViewIndices[4], "15", Color.WHITE, 0x30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                                		gameView.sprites[buttonViewIndices[4]].setCenterAligned(0, true);

                    				// One sprite holds the result banners in frame order victory
                    				// 0, defeat 1 and draw 2. It is centred horizontally one sixth
                    				// down the screen and starts hidden.
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_victory", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
    			                    gameView.addBitmapSprite(buttonViewIndices[5], bm2, 3,1);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_defeat", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				gameView.sprites[buttonViewIndices[5]].addFrame(1,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_draw", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				gameView.sprites[buttonViewIndices[5]].addFrame(2,bm2);
                    				gameView.setOffsetRaw(buttonViewIndices[5], StartScreen.screenWidth/2-gameView.sprites[buttonViewIndices[5]].getWidth2()/2, StartScreen.screenHeight/6);
                    				gameView.sprites[buttonViewIndices[5]].setDrawEnabled(false);
                    				
                    				// Centred horizontally with its centre 5 dp below the vertical
                    				// middle of the screen, and hidden at start.
                    				bm = decoder.decodeSized(getResources().getIdentifier("done_special", "drawable", StartScreen.packageName),DensityUtils.dpToPx(120),DensityUtils.dpToPx(54),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 120, 54, true);
    			                    gameView.addBitmapSprite(buttonViewIndices[6], bm2, 1, 1);
                    				gameView.setOffsetRaw(buttonViewIndices[6], StartScreen.screenWidth/2-gameView.sprites[buttonViewIndices[6]].getWidth2()/2, (StartScreen.screenHeight/2)-gameView.sprites[buttonViewIndices[6]].getHeight2()/2+DensityUtils.dpToPx(5));
                    				gameView.sprites[buttonViewIndices[6]].setDrawEnabled(false);
                    				
                    				// Result messages in frame order exp gained 0, exp lost 1,
                    				// level up 2 and skill learned 3; frame 3 is 200 dp wide, the
                    				// others 180. The sprite sits below the banner at 70% of the
                    				// banner's height, so the banner must be placed first.
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_expgained", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
    			                    gameView.addBitmapSprite(buttonViewIndices[7], bm2, 4,1);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_explost", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
                    				gameView.sprites[buttonViewIndices[7]].addFrame(1,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_levelup", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
                    				gameView.sprites[buttonViewIndices[7]].addFrame(2,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_skilllearned", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				gameView.sprites[buttonViewIndices[7]].addFrame(3,bm2);
                    				gameView.setOffsetRaw(buttonViewIndices[7], StartScreen.screenWidth/2-gameView.sprites[buttonViewIndices[7]].getWidth2()/2, gameView.sprites[buttonViewIndices[5]].getY()+Math.round(gameView.sprites[buttonViewIndices[5]].getHeight2()*0.7f) );
                    				gameView.sprites[buttonViewIndices[7]].setDrawEnabled(false);
                    				
                    				// A full-width black panel half the screen tall, starting a
                    				// quarter of the way down, which covers the middle half of the
                    				// screen. It starts hidden.
                    				resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                       	        	bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                       	        	gameView.addBitmapSprite(buttonViewIndices[8], bm, 1, 0);
                      	        		gameView.sprites[buttonViewIndices[8]].setSizeAll(StartScreen.screenWidth, (int)(StartScreen.screenHeight*0.5f));
                      	        		gameView.sprites[buttonViewIndices[8]].setPosition(0, (int)(StartScreen.screenHeight*0.25f));
                      	        		gameView.sprites[buttonViewIndices[8]].setDrawEnabled(false);
                              	        
                      	        	// Each of the 70 slots gets a text sprite at 300, 300, an icon
                      	        	// in frame 1, frame 0 set inactive, empty text and a tint
                      	        	// alpha of 0. dirty is set true on each, and all start hidden.
                      	        	for (int h = 0; h<spriteIndices.length; h++) {
                  	        			gameView.addTextSprite(spriteIndices[h], "popup_background_black", 2, 5);
                  	        			gameView.setOffsetRaw(spriteIndices[h], 300, 300);
                  	        			gameView.setAlphaValue(spriteIndices[h], 150, 200);
                  	        			gameView.sprites[spriteIndices[h]].loadSprite(1, "valueicon_dodge_increase", false, false,32.0f,32.0f,"DP", true);
                  	        			gameView.sprites[spriteIndices[h]].setDrawAllFrames(true);
                  	        			gameView.sprites[spriteIndices[h]].setActive(0, false);
                  	        			gameView.sprites[spriteIndices[h]].setText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			gameView.sprites[spriteIndices[h]].setText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			gameView.sprites[spriteIndices[h]].setText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			gameView.sprites[spriteIndices[h]].setText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			gameView.sprites[spriteIndices[h]].updateHeight();
                  	        			gameView.sprites[spriteIndices[h]].setTintAlpha(0x0);
                  	        			gameView.sprites[spriteIndices[h]].setDrawEnabled(false);
                  	        			gameView.sprites[spriteIndices[h]].dirty = true;
                      	        	} 
                      	        	
                      	        	// Both bars use barMaxWidth as their total dp width, and temp1
                      	        	// is reset to it before the mana bar.
                      	        	int temp1 = barMaxWidth;
                      	        	
                      	        	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 25, true);
    								gameView.addBitmapSprite(barIds[0], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[0], DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
                                	gameView.sprites[barIds[0]].setDrawEnabled(true);
                                	
                                	// The middle piece's width is barMaxWidth minus twice the left
                                	// cap width converted back to dp, so the caps and the middle
                                	// add up to 180 dp. At 2x density a 12 px cap gives 180 - 12 =
                                	// 168 dp. The right cap is placed at the end of the middle
                                	// piece.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar", "drawable", StartScreen.packageName),DensityUtils.dpToPx(temp1-DensityUtils.pxToDp(gameView.sprites[barIds[0]].getWidth2()*2)),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, temp1-DensityUtils.pxToDp(gameView.sprites[barIds[0]].getWidth2()*2), 25, true);
    								gameView.addBitmapSprite(barIds[1], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[1], gameView.sprites[barIds[0]].getX()+gameView.sprites[barIds[0]].getWidth2(), gameView.sprites[barIds[0]].getY());
                                	gameView.sprites[barIds[1]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 25, true);
    								gameView.addBitmapSprite(barIds[2], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[2], gameView.sprites[barIds[1]].getX()+gameView.sprites[barIds[1]].getWidth2(), gameView.sprites[barIds[1]].getY());
                                	gameView.sprites[barIds[2]].setDrawEnabled(true);
                                	
                                	Math.round(temp1 * (gameView.healthCurrent / gameView.healthMax));

                                	// The filler starts at the frame's left x. It consists of an 8
                                	// dp left end, a 1 dp middle and an 8 dp right end, each
                                	// placed at the right edge of the piece before it.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	gameView.addBitmapSprite(barIds[3], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[3], gameView.sprites[barIds[0]].getX(), gameView.sprites[barIds[0]].getY());
                                	gameView.sprites[barIds[3]].setDrawEnabled(true);

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 25, true);
                                	gameView.addBitmapSprite(barIds[4], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[4], gameView.sprites[barIds[3]].getX()+gameView.sprites[barIds[3]].getWidth2(), gameView.sprites[barIds[3]].getY());
                                	gameView.sprites[barIds[4]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	gameView.addBitmapSprite(barIds[5], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[5], gameView.sprites[barIds[4]].getX()+gameView.sprites[barIds[4]].getWidth2(), gameView.sprites[barIds[4]].getY());
                                	gameView.sprites[barIds[5]].setDrawEnabled(true);
                                	
                                	temp1 = barMaxWidth;
                                	
                                	// The mana bar mirrors the health bar at 19 dp tall. Its top
                                	// is 2 dp below the health frame, so the health frame must be
                                	// placed first.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 19, true);
    								gameView.addBitmapSprite(barIds[6], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[6], DensityUtils.dpToPx(10), gameView.sprites[barIds[0]].getY()+gameView.sprites[barIds[0]].getHeight2()+DensityUtils.dpToPx(2));
                                	gameView.sprites[barIds[6]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar", "drawable", StartScreen.packageName),DensityUtils.dpToPx(temp1-DensityUtils.pxToDp(gameView.sprites[barIds[6]].getWidth2()*2)),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, temp1-DensityUtils.pxToDp(gameView.sprites[barIds[6]].getWidth2()*2), 19, true);
    								gameView.addBitmapSprite(barIds[7], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[7], gameView.sprites[barIds[6]].getX()+gameView.sprites[barIds[6]].getWidth2(), gameView.sprites[barIds[6]].getY());
                                	gameView.sprites[barIds[7]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 19, true);
    								gameView.addBitmapSprite(barIds[8], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[8], gameView.sprites[barIds[7]].getX()+gameView.sprites[barIds[7]].getWidth2(), gameView.sprites[barIds[7]].getY());
                                	gameView.sprites[barIds[8]].setDrawEnabled(true);
                                	
                                	Math.round(temp1 * (gameView.manaCurrent / gameView.manaMax));

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	gameView.addBitmapSprite(barIds[9], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[9], gameView.sprites[barIds[6]].getX(), gameView.sprites[barIds[6]].getY());
                                	gameView.sprites[barIds[9]].setDrawEnabled(true);

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 19, true);
                                	gameView.addBitmapSprite(barIds[10], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[10], gameView.sprites[barIds[9]].getX()+gameView.sprites[barIds[9]].getWidth2(), gameView.sprites[barIds[9]].getY());
                                	gameView.sprites[barIds[10]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	gameView.addBitmapSprite(barIds[11], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[11], gameView.sprites[barIds[10]].getX()+gameView.sprites[barIds[10]].getWidth2(), gameView.sprites[barIds[10]].getY());
                                	gameView.sprites[barIds[11]].setDrawEnabled(true);
                                	
                                	// Copies of the middle and right filler pieces for both bars,
                                	// each carrying a brightness filter of 100, placed where the
                                	// originals start and hidden at start.
                                	cFilter = (ColorMatrixColorFilter) ColorFilters.brightnessFilter(100f);
                                	colorFilter = cFilter;
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 25, true);
                                	gameView.addBitmapSprite(barIds[12], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[12], gameView.sprites[barIds[3]].getX()+gameView.sprites[barIds[3]].getWidth2(), gameView.sprites[barIds[3]].getY());
                                	gameView.sprites[barIds[12]].setFilterAll(cFilter);
                                	gameView.sprites[barIds[12]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	gameView.addBitmapSprite(barIds[13], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[13], gameView.sprites[barIds[12]].getX()+gameView.sprites[barIds[12]].getWidth2(), gameView.sprites[barIds[12]].getY());
                                	gameView.sprites[barIds[13]].setFilterAll(cFilter);
                                	gameView.sprites[barIds[13]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 19, true);
                                	gameView.addBitmapSprite(barIds[14], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[14], gameView.sprites[barIds[9]].getX()+gameView.sprites[barIds[9]].getWidth2(), gameView.sprites[barIds[9]].getY());
                                	gameView.sprites[barIds[14]].setFilterAll(cFilter);
                                	gameView.sprites[barIds[14]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	gameView.addBitmapSprite(barIds[15], bm2, 1, 0);
                                	gameView.setOffsetRaw(barIds[15], gameView.sprites[barIds[14]].getX()+gameView.sprites[barIds[14]].getWidth2(), gameView.sprites[barIds[14]].getY());
                                	gameView.sprites[barIds[15]].setFilterAll(cFilter);
                                	gameView.sprites[barIds[15]].setDrawEnabled(false);
                                	
                                	// The health and mana value labels are anchored at each bar's
                                	// left edge and vertical centre. Their offset width is
                                	// barMaxWidth in pixels, and the text is the current value
                                	// cast to int. Both start hidden.
                                	gameView.addTextSprite(barIds[16],"popup_background_black", 1, 2);
                                		gameView.setOffsetRaw(barIds[16], gameView.sprites[barIds[0]].getX(), gameView.sprites[barIds[0]].getY()+gameView.sprites[barIds[0]].getHeight2()/2);
                                		gameView.setOffsetY(barIds[16], DensityUtils.dpToPx(barMaxWidth), 0);
                                		gameView.setActive(barIds[16],0x0);
                                		gameView.sprites[barIds[16]].setText(String.valueOf((int)gameView.healthCurrent), Color.WHITE, 0x18, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                                		gameView.sprites[barIds[16]].setCenterAligned(0, true);
                                		gameView.sprites[barIds[16]].setDrawEnabled(false);
                                	
                                	gameView.addTextSprite(barIds[17],"popup_background_black", 1, 2);
                                    	gameView.setOffsetRaw(barIds[17], gameView.sprites[barIds[6]].getX(), gameView.sprites[barIds[6]].getY()+gameView.sprites[barIds[6]].getHeight2()/2);
                                    	gameView.setOffsetY(barIds[17], DensityUtils.dpToPx(barMaxWidth), 0);
                                   		gameView.setActive(barIds[17],0x0);
                                    	gameView.sprites[barIds[17]].setText(String.valueOf((int)gameView.manaCurrent), Color.WHITE, 0x18, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                                    	gameView.sprites[barIds[17]].setCenterAligned(0, true);
                                   		gameView.sprites[barIds[17]].setDrawEnabled(false);
                                
                                   		// Both updates run only after every bar piece and both
                                   		// label sprites exist.
                                   		updateHealthBar();
                                    	updateManaBar();
                                    	
                                	// The head is decoded at 50 by 50 dp and scaled to 20 by 50
                                	// dp. It sits at the left edge 10 dp below the mana bar. The
                                	// second copy is flipped and placed at screenWidth minus its
                                	// own width, so its right edge meets the screen edge.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName),DensityUtils.dpToPx(50),DensityUtils.dpToPx(50),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 50, true);
                                	gameView.addBitmapSprite(buttonViewIndices[9], bm2, 1, 1);
                                	gameView.sprites[buttonViewIndices[9]].setPosition(0, gameView.sprites[barIds[6]].getY()+gameView.sprites[barIds[6]].getHeight2()+DensityUtils.dpToPx(10));
                               		gameView.sprites[buttonViewIndices[9]].setDrawEnabled(true);
                               		
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName),DensityUtils.dpToPx(50),DensityUtils.dpToPx(50),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 50, true);
    								bm = bitmapScaler2.flipHorizontal(bm2,true);
    								gameView.addBitmapSprite(buttonViewIndices[10], bm, 1, 1);
                                	gameView.sprites[buttonViewIndices[10]].setPosition(StartScreen.screenWidth-bm.getWidth(), gameView.sprites[barIds[6]].getY()+gameView.sprites[barIds[6]].getHeight2()+DensityUtils.dpToPx(10));
                               		gameView.sprites[buttonViewIndices[10]].setDrawEnabled(true);
                               		
                               		// The log's expanded offset is half the screen height. logSpan
                               		// and logScrollY below are derived from it.
                               		gameView.logOffset = StartScreen.screenHeight/2;
                               		
                               		// Log frame: frame 0 holds the left side, 1 the right side, 2
                               		// the bottom and 3 the more-text marker. The frame sprite has
                               		// 4 frames and its offsets are set from each other's scaled
                               		// sizes.
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(20),DensityUtils.dpToPx(377),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 377, true);
    								gameView.addBitmapSprite(buttonViewIndices[13], bm2, 4, 0);

                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(20),DensityUtils.dpToPx(377),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 377, true);
                                	gameView.sprites[buttonViewIndices[13]].addFrame(1,bm2);
                                	
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_bottom", "drawable", StartScreen.packageName),DensityUtils.dpToPx(230),DensityUtils.dpToPx(31),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 230, 31, true);
                                	gameView.sprites[buttonViewIndices[13]].addFrame(2,bm2);    
                                	
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName),DensityUtils.dpToPx(13),DensityUtils.dpToPx(3),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 13, 3, true);
                                	gameView.sprites[buttonViewIndices[13]].addFrame(3,bm2);                          	
                                    
                                	// The bottom sits 10 dp above the end of the left side. The
                                	// marker is centred on the bottom piece, 1 dp below the left
                                	// side's height. The right side is moved to the bottom's width
                                	// minus its own width.
                                	gameView.sprites[buttonViewIndices[13]].setOffsetRaw(2, 0, gameView.sprites[buttonViewIndices[13]].getScaledHeight(0, 1)-DensityUtils.dpToPx(10));
                                	gameView.sprites[buttonViewIndices[13]].setOffsetRaw(3, (gameView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)/2)-(gameView.sprites[buttonViewIndices[13]].getScaledWidth(3, 1)/2), gameView.sprites[buttonViewIndices[13]].getScaledHeight(0, 1)+DensityUtils.dpToPx(1));
                                	gameView.sprites[buttonViewIndices[13]].setOffsetRaw(1, gameView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)-gameView.sprites[buttonViewIndices[13]].getScaledWidth(1,1), 0);
                                	// x is 10 dp right of the health bar's right cap. y is
                                	// -(offsetY[2] - 0.6 * bottomHeight), so most of the frame
                                	// lies above the screen top. With offsetY[2] 367 and a bottom
                                	// 31 px tall, y = -(367 - 18) = -349 and the bottom piece
                                	// starts at 18.
                                	gameView.sprites[buttonViewIndices[13]].setPosition(gameView.sprites[barIds[2]].getX()+gameView.sprites[barIds[2]].getWidth2()+DensityUtils.dpToPx(10), ((-1)*((gameView.sprites[buttonViewIndices[13]].offsetY[2]-(int)(gameView.sprites[buttonViewIndices[13]].getScaledHeight(2, 1)*0.6f)))));
                              	    gameView.sprites[buttonViewIndices[13]].setDrawAllFrames(true);
                              	    gameView.sprites[buttonViewIndices[13]].setDrawEnabled(true);
                              	    
                              	    // The text area's width is the bottom width minus the right
                              	    // side width. Its height is the right side height plus half
                              	    // the bottom height. It is anchored half a side-width in from
                              	    // the frame's left.
                              	    gameView.addTextSprite(buttonViewIndices[11],"popup_background_black", 2, 0);
                                    gameView.setOffsetY(buttonViewIndices[11], gameView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)-gameView.sprites[buttonViewIndices[13]].getScaledWidth(1,1), gameView.sprites[buttonViewIndices[13]].getScaledHeight(1, 1)+(gameView.sprites[buttonViewIndices[13]].getScaledHeight(2, 1)/2));
                                    gameView.setOffsetRaw(buttonViewIndices[11], gameView.sprites[buttonViewIndices[13]].getX()+(gameView.sprites[buttonViewIndices[13]].getScaledWidth(1,1)/2), gameView.sprites[buttonViewIndices[13]].getY());
                              	    gameView.sprites[buttonViewIndices[11]].setDrawAllFrames(true);
                              	    gameView.sprites[buttonViewIndices[11]].setTintAlphaAt(0, 0xB9);
                              	    gameView.sprites[buttonViewIndices[11]].setDrawEnabled(true);
                              	    
                              	    // A second text sprite placed at the bottom piece's offset. It
                              	    // is pinned in visibilityTimer, and every entry of its
                              	    // charVisible grid is set false.
                              	    gameView.addTextSprite(buttonViewIndices[12],"popup_background_black", 2, 0xc8);
                                    gameView.setOffsetY(buttonViewIndices[12], gameView.sprites[buttonViewIndices[11]].getWidth2(), 0);
                                    gameView.setOffsetRaw(buttonViewIndices[12], gameView.sprites[buttonViewIndices[13]].getX()+(gameView.sprites[buttonViewIndices[13]].getScaledWidth(1, 1)/2), gameView.sprites[buttonViewIndices[13]].getY()+gameView.sprites[buttonViewIndices[13]].offsetY[2]);
                              	    gameView.sprites[buttonViewIndices[12]].setDrawAllFrames(true);
                              	    gameView.sprites[buttonViewIndices[12]].setTintAlphaAt(0, 0x00);
                              	    gameView.sprites[buttonViewIndices[12]].setDrawEnabled(true);      
                              	    gameView.visibilityTimer.setPinned(buttonViewIndices[12], true);
                              	    
                              	  // The inner bound comes from row 0, so each row of charVisible
                              	  // is assumed to be as long as row 0.
                              	  for (int ai = 0; ai < gameView.sprites[buttonViewIndices[12]].charVisible.length; ai++) for (int ad = 0; ad < gameView.sprites[buttonViewIndices[12]].charVisible[0].length; ad++) gameView.sprites[buttonViewIndices[12]].charVisible[ai][ad] = false;  	
                              	    
                               		// Top piece with four frames: the bar 0, the more-text marker
                               		// 1, expand 2 and contract 3. Expand and contract share one
                               		// spot at 83% across and 45% down, and contract starts
                               		// inactive.
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_top", "drawable", StartScreen.packageName),DensityUtils.dpToPx(230),DensityUtils.dpToPx(33),decodeOptions);
        								bm2 = bitmapScaler2.scaleToDp(bm, 230, 33, true);
        								gameView.addBitmapSprite(buttonViewIndices[14], bm2, 4, 0);
        								
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName),DensityUtils.dpToPx(13),DensityUtils.dpToPx(3),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 13, 3, true);
                                	gameView.sprites[buttonViewIndices[14]].addFrame(1,bm2);  
        								
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_expand", "drawable", StartScreen.packageName),DensityUtils.dpToPx(10),DensityUtils.dpToPx(10),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 10, 10, true);
                            		gameView.sprites[buttonViewIndices[14]].addFrame(2,bm2);                          	
                                    
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_contract", "drawable", StartScreen.packageName),DensityUtils.dpToPx(10),DensityUtils.dpToPx(10),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 10, 10, true);
                                	gameView.sprites[buttonViewIndices[14]].addFrame(3,bm2);                                   	
                               		gameView.sprites[buttonViewIndices[14]].setActive(3, false);
                               		gameView.sprites[buttonViewIndices[14]].setPosition(gameView.sprites[buttonViewIndices[13]].getX(), 0);
                               		gameView.sprites[buttonViewIndices[14]].setOffsetRaw(1, (gameView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)/2)-(gameView.sprites[buttonViewIndices[14]].getScaledWidth(1, 1)/2), Math.round((gameView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.75f)));
                               		gameView.sprites[buttonViewIndices[14]].setOffsetRaw(2, Math.round((gameView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)*0.83f)), Math.round((gameView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.45f)));
                               		gameView.sprites[buttonViewIndices[14]].setOffsetRaw(3, Math.round((gameView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)*0.83f)), Math.round((gameView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.45f)));
                              	    gameView.sprites[buttonViewIndices[14]].setDrawAllFrames(true);
                              	    gameView.sprites[buttonViewIndices[14]].setDrawEnabled(true);  
                              	    
                              	    // Log bounds are taken from the frame: logBottom is the bottom
                              	    // piece's screen y and logTop the frame's y. With y -349,
                              	    // offsetY[2] 367 and logOffset 360, logBottom = 18, logSpan =
                              	    // 18 - 360 = -342 and logScrollY = 11.
                              	    gameView.logBottom = gameView.sprites[buttonViewIndices[13]].getY()+gameView.sprites[buttonViewIndices[13]].offsetY[2];
                              	    gameView.logSpan = gameView.logBottom-gameView.logOffset;
                              		gameView.logTop = gameView.sprites[buttonViewIndices[13]].getY();
                              		gameView.logScrollY = gameView.sprites[buttonViewIndices[13]].getY()+gameView.logOffset;
                               		
                               		
                             // The marker size is 0.664496 of the skill bar's height, 116 px for a
                             // 174 px bar. One bitmap is added to two slots, both parked hidden at
                             // 250, 250 with a single frame.
                             bm = decoder.decodeSized(getResources().getIdentifier("skill_marker", "drawable", StartScreen.packageName),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),decodeOptions);
                             bm2 = bitmapScaler2.scaleToPx(bm, Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)), true);
                             gameView.addBitmapSprite(attackerSlot, bm2, 1, 1);
                         	gameView.sprites[attackerSlot].setScaledPosition(250, 250);
                         	gameView.setFrameCount(1,attackerSlot);     
                         	gameView.setFrameDelay(attackerSlot, 1);
                         	gameView.sprites[attackerSlot].setDrawEnabled(false);
                               		
                         	gameView.addBitmapSprite(defenderSlot, bm2, 1, 1);
                        	gameView.sprites[defenderSlot].setScaledPosition(250, 250);
                        	gameView.setFrameCount(1,defenderSlot);     
                        	gameView.setFrameDelay(defenderSlot, 1);
                        	gameView.sprites[defenderSlot].setDrawEnabled(false);
           						
                        	// The skill icon is 0.4886 of the bar's height, 85 px for a 174 px
                        	// bar. The same bitmap object is shared by all 50 icon sprites, the
                        	// breath-of-fire slot and frame 1 of every skill row.
                        	bm = decoder.decodeSized(getResources().getIdentifier("skill_breathoffire", "drawable", StartScreen.packageName),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),decodeOptions);
                        	bm2 = bitmapScaler2.scaleToPx(bm, Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)), true);
                        	
                        	for (int am=0; am<dragonIndices.length; am++) {
                        		gameView.addBitmapSprite(dragonIndices[am], bm2, 1, 1);
                            	gameView.sprites[dragonIndices[am]].setScaledPosition(250, 250);
                            	gameView.setFrameCount(1,dragonIndices[am]);  
                           	  	gameView.setFrameDelay(dragonIndices[am], 1);
                           	  	gameView.sprites[dragonIndices[am]].setDrawEnabled(false);
                        	}
                        	
                        	gameView.addBitmapSprite(breathOfFireId, bm2, 1, 1);
                        	gameView.sprites[breathOfFireId].setScaledPosition(250, 250);
                        	gameView.setFrameCount(1,breathOfFireId);
                        	gameView.setFrameDelay(breathOfFireId, 1);
                        	gameView.sprites[breathOfFireId].setDrawEnabled(false);
                    				
                        	// Thirty four-frame rows are each sized 200 by 100, with the icon in
                        	// frame 1, a green separator in 2 and an indicator in 3. Frame 0's
                        	// tint alpha is 0, and the rows start hidden.
                        	for (int am=0; am<skillRowIds.length; am++) {
                        		gameView.addTextSprite(skillRowIds[am],"popup_background_black", 4, 1);
                        		gameView.sprites[skillRowIds[am]].setScaledPosition(250, 250);
                        		gameView.sprites[skillRowIds[am]].setSize(200, 100);
                        		gameView.sprites[skillRowIds[am]].addFrame(1,bm2);
                           	  	gameView.sprites[skillRowIds[am]].setTintAlphaAt(0,0);
                           	  	gameView.sprites[skillRowIds[am]].setImage(2, "battle_skilllist_separator_green");
                           	  	gameView.sprites[skillRowIds[am]].setImage(3, "skill_indicator_positive");
                          	  	gameView.sprites[skillRowIds[am]].setDrawAllFrames(true);
                         		gameView.sprites[skillRowIds[am]].setDrawEnabled(false);
                        	}   
                        	
                        	// buildDragons runs before buildSkills, and enemyDragons is cloned
                        	// only after both. Any change made to skillSlots before the clone is
                        	// copied into it.
                        	this.buildDragons();
                    		this.buildSkills();  
                    		enemyDragons = skillSlots.clone();

                    		
                    		// The turn log is applied before the skill entries are read.
                    		// setGrayscale runs with false and then with true, so true is the last
                    		// state set.
                    		applyTurnLog();
                    		setGrayscale(false);
                    		setGrayscale(true);
                    		// Both fields end up referring to whatever sits in skillSlots[0]. If
                    		// that entry was never filled, the array default null replaces the
                    		// ItemStore objects built at construction.
                    		currentSkill = skillSlots[0];
                    		activeTurn = skillSlots[0];
                    		
                         	// A full-screen black popup at 0, 0 with alpha 0xa5, hidden at start.
                         	gameView.addTextSprite(popupIndices[0],"popup_background_black", 1, 20);
                         	gameView.setOffsetRaw(popupIndices[0], 0, 0);
                         	gameView.setAlphaValue(popupIndices[0], 0xa5, 200);
                         	gameView.setActive(popupIndices[0],0xa5);
                         	gameView.sprites[popupIndices[0]].setDrawEnabled(false);
                         	
                		bm = decoder.decodeSized(getResources().getIdentifier("valueicon_duration", "drawable", StartScreen.packageName),DensityUtils.dpToPx(32),DensityUtils.dpToPx(32),decodeOptions);
						bm2 = bitmapScaler2.scaleToPx(bm, DensityUtils.dpToPx(32),DensityUtils.dpToPx(32), true);
                        
                         	// The duration popup uses frame 1 for a 32 dp icon and draws all
                         	// frames. Frame 0 has tint alpha 0xa5.
                         	gameView.addTextSprite(popupIndices[3],"popup_background_black", 2, 10);
                         	gameView.setOffsetRaw(popupIndices[3], 0, 0);
                         	gameView.setAlphaValue(popupIndices[3], 0xa5, 200);
                         	gameView.sprites[popupIndices[3]].addFrame(1,bm2);
                         	gameView.sprites[popupIndices[3]].setDrawAllFrames(true);
                         	gameView.sprites[popupIndices[3]].setTintAlphaAt(0, 0xa5);
                         	gameView.sprites[popupIndices[3]].setDrawEnabled(false);
                         	
                         	// For each of the five frames, the eight border pieces are added in
                         	// clockwise order, each sized 20 by 20 and hidden. Their real sizes
                         	// and positions must be set elsewhere before they are shown.
                         	for (int a=0; a<5; a++) {
                             	gameView.addTextSprite(frameIds[a][0],"silverframe_corner_left_upper", 1, 1);
                             	gameView.sprites[frameIds[a][0]].setSize(20,20);
                         		gameView.sprites[frameIds[a][0]].setDrawEnabled(false);
                         		gameView.addTextSprite(frameIds[a][1],"silverframe_horizontal", 1, 1);
                             	gameView.sprites[frameIds[a][1]].setSize(20,20);
                         		gameView.sprites[frameIds[a][1]].setDrawEnabled(false);
                         		gameView.addTextSprite(frameIds[a][2],"silverframe_corner_right_upper", 1, 1);
                             	gameView.sprites[frameIds[a][2]].setSize(20,20);
                         		gameView.sprites[frameIds[a][2]].setDrawEnabled(false);
                         		gameView.addTextSprite(frameIds[a][3],"silverframe_vertical_right", 1, 1);
                             	gameView.sprites[frameIds[a][3]].setSize(20,20);
                        		gameView.sprites[frameIds[a][3]].setDrawEnabled(false);
                        		gameView.addTextSprite(frameIds[a][4],"silverframe_corner_right_lower", 1, 1);
                             	gameView.sprites[frameIds[a][4]].setSize(20,20);
                         		gameView.sprites[frameIds[a][4]].setDrawEnabled(false);
                         		gameView.addTextSprite(frameIds[a][5],"silverframe_horizontal_lower", 1, 1);
                             	gameView.sprites[frameIds[a][5]].setSize(20,20);
                         		gameView.sprites[frameIds[a][5]].setDrawEnabled(false);
                         		gameView.addTextSprite(frameIds[a][6],"silverframe_corner_left_lower", 1, 1);
                             	gameView.sprites[frameIds[a][6]].setSize(20,20);
                        		gameView.sprites[frameIds[a][6]].setDrawEnabled(false);
                        		gameView.addTextSprite(frameIds[a][7],"silverframe_vertical", 1, 1);
                             	gameView.sprites[frameIds[a][7]].setSize(20,20);
                        		gameView.sprites[frameIds[a][7]].setDrawEnabled(false);
                        		
                         	}
                         	// The saturation filter of -200 is only stored in colorFilter; none of
                         	// the sprites added after it receives it.
                         	cFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-200f);
                         		colorFilter = cFilter;
                         	gameView.addTextSprite(popupIndices[8],"popup_background_black", 1, 5);
                         	gameView.setOffsetRaw(popupIndices[8], 0, 0);
                         	gameView.setAlphaValue(popupIndices[8], 0x78, 80);
                         	gameView.setActive(popupIndices[8],0xd2);
                         	gameView.sprites[popupIndices[8]].setDrawEnabled(false);
                         	
                         	// The error popup's text is set here with a fixed colour and a size of
                         	// 30. The sprite starts hidden.
                         	gameView.setSpriteText(popupIndices[8], "Error!", 0xffb43004, 30, StartScreen.semiboldFont, 0f, 1.4f, 0f);
                               		
                            // The loading icon is shown in spriteSlot while polling and the first
                            // turn have not yet started.
                            LoadingIconHelper.showLoadingIcon(gameView,spriteSlot);
                            
                            DebugLog.logVerbose("Number of Skills:", String.valueOf(activeCount));
                                		
                         	// Each of the first activeCount icons is placed 15% across the screen
                         	// and vertically centred on the skill bar. At 1280 by 720 that is x
                         	// 192, with y = 526 + 87 - 42 = 571 if the heights are ints.
                         	for (int b=0; b<activeCount; b++) {
                         		gameView.sprites[dragonIndices[b]].setPosition(Math.round((StartScreen.screenWidth*0.15f)),  gameView.sprites[buttonViewIndices[3]].getY()+Math.round((gameView.sprites[buttonViewIndices[3]].getHeight2()/2)-gameView.sprites[dragonIndices[b]].getHeight2()/2));
                         	}
                         	
                         	// All flags are cleared before combo and rightBound are computed.
                         	setAllFlags(false);
                         	// combo is 28.62% across the bar and rightBound is 77% across minus 5
                         	// dp. With bar x 39 and width 1203 at 2x density, combo = round(383.3)
                         	// = 383 and rightBound = 39 + 926 - 10 = 955.
                         	combo = Math.round(gameView.sprites[buttonViewIndices[3]].getX()+(gameView.sprites[buttonViewIndices[3]].getWidth2()*0.2862f));
                         	rightBound = gameView.sprites[buttonViewIndices[3]].getX()+Math.round((gameView.sprites[buttonViewIndices[3]].getWidth2()*0.77f))-DensityUtils.dpToPx(5);
                            
                            // Only the first icon is moved to 16.3% across the bar, 39 + 196 = 235
                            // in the example, and made visible. The others stay hidden at the x
                            // set just above.
                            gameView.sprites[dragonIndices[0]].setPosition(gameView.sprites[buttonViewIndices[3]].getX()+Math.round((gameView.sprites[buttonViewIndices[3]].getWidth2()*0.163f)),gameView.sprites[dragonIndices[0]].getY());
                            gameView.sprites[dragonIndices[0]].setDrawEnabled(true);
                            
                            // layoutUnits runs after the first icon and the bar bounds are fixed,
                            // so it can read them.
                            layoutUnits();
                            
                            // The enemy count is set to 40, 20 and the tick timer is scheduled at
                            // 40, matching the base FPS of 40 set at the start.
                            gameView.setEnemyCount(40,20);
							gameView.tickTimer.schedule(40);
                    		
							// Every target entry is marked active. The loop walks the whole
							// targetList, so every entry must be non-null.
							for (int r=0; r<gameView.targetList.length; r++) 	gameView.targetList[r].active=true;
							
                			// Polling starts only after the handlers are attached and the sprites
                			// exist, with the timers reset first.
                			PollHandler.logRequest("Request");
                            PollHandler.resetTimers();
                            PollHandler.startPolling(); 
                    		
                        		// Point 0 is the player's horizontal centre at 60% of its height.
                        		// Point 7 is the opponent's x plus half the player's width, at the
                        		// same y. Both points are computed from the sprites' current x and
                        		// y, so both dragons must be positioned first.
                        		gameView.pathPoints[0] = new PointF((gameView.sprites[damageIndices[0]].x+(gameView.sprites[damageIndices[0]].getWidth2()/2f)),gameView.sprites[damageIndices[0]].y+Math.round((gameView.sprites[damageIndices[0]].getHeight2()*0.6f)));
                        		gameView.pathPoints[7] = new PointF((gameView.sprites[damageIndices[1]].x+(gameView.sprites[damageIndices[0]].getWidth2()/2f)),gameView.sprites[damageIndices[0]].y+Math.round((gameView.sprites[damageIndices[0]].getHeight2()*0.6f)));
                            	// step is the span divided by 7 and rounded, and points 1 to 6 are
                            	// spaced by it. Point 7 is not recomputed, so the rounding error
                            	// falls on the last gap. With x0 200 and x7 1000, step is 114,
                            	// giving 314, 428, 542, 656, 770, 884, and a last gap of 116.
                            	float step = Math.round((gameView.pathPoints[7].x-gameView.pathPoints[0].x)/7f);
                              	gameView.pathPoints[1] = new PointF(gameView.pathPoints[0].x+(1f*step),gameView.pathPoints[0].y);
                              	gameView.pathPoints[2] = new PointF(gameView.pathPoints[0].x+(2f*step),gameView.pathPoints[0].y);
                              	gameView.pathPoints[3] = new PointF(gameView.pathPoints[0].x+(3f*step),gameView.pathPoints[0].y);
                             	gameView.pathPoints[4] = new PointF(gameView.pathPoints[0].x+(4f*step),gameView.pathPoints[0].y);
                             	gameView.pathPoints[5] = new PointF(gameView.pathPoints[0].x+(5f*step),gameView.pathPoints[0].y);
                             	gameView.pathPoints[6] = new PointF(gameView.pathPoints[0].x+(step*6f),gameView.pathPoints[0].y);
                        	// Every flag is cleared and then only the two endpoints, 0 and 7, are
                        	// set. activeFlags must have at least 8 entries.
                        	for (int t = 0; t<gameView.activeFlags.length; t++) {
                        		gameView.activeFlags[t] = false;
                        	}
                    		gameView.activeFlags[0]=true;
                    		gameView.activeFlags[7]=true;
                    		
                             // The visibility timer gets a 300 interval and starts before the base
                             // FPS switch.
                             gameView.visibilityTimer.setInterval(300);
                             gameView.visibilityTimer.start();
                        	gameView.setBaseFPS2();

                    	  	// currentTurn is kept as a string of digits and incremented through
                    	  	// Integer.valueOf, which throws NumberFormatException if it is not a
                    	  	// valid integer. The log entry is keyed by this new value, but its
                    	  	// text uses turnCounter, so the two counters may show different
                    	  	// numbers.
                    	  	gameView.currentTurn = String.valueOf(Integer.valueOf(gameView.currentTurn)+1);
                    	  	gameView.logEntries.put(String.valueOf(gameView.currentTurn), "Turn "+ gameView.turnCounter+":");
                    	  	gameView.appendLog(gameView.currentTurn);

                            // background is started only when it is set, but the resume call
                            // further down has no null check, so background must be set before
                            // setup runs.
                            if (background != null) {
                            	background.start();
                            }
                            if (hud != null)hud.update();

                            // bind and refresh follow hud.update. hud is always set at this point,
                            // because it was assigned at the start of setupBattle.
                            hud.bind();
                            hud.refresh();		
                            
                            background.resume();
                            // The view is asked to stop after everything is started. paused is
                            // then set, which makes any later setupBattle call skip the whole
                            // body.
                            gameView.requestStop();
            				this.paused = true;
        }
    }
}
