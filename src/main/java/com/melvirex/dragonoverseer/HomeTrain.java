/*
 * Runs a training home screen. The player picks how many action points to spend, the code checks
 * and consumes stored points and spirit effects in the "StoredInfo" preferences, and then it
 * launches the training and score screens. A sprite view draws a challenge panel, a countdown and
 * an upgrade popup framed by eight border sprites, and SpendTouchListener maps touches onto spend
 * changes, purchases and battle accept or decline requests. Two ServerThread connections answer
 * through weak-referenced Handlers, one for purchases and one polling for battle challenges. Setup
 * runs once in onWindowFocusChanged after onResume sets resumed, and every exit stops the loops
 * and waits a bounded time for them to go idle.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class HomeTrain extends  BillingActivity {
	
	/*-------------------------------------------------------*/
	//Start variables
	/*------------------------------------------------------*/
	Context context;
	
	
	/**
	 * Raw screen coordinates of the latest ACTION_DOWN. The release code compares them with the
	 * release point to tell a tap from a drag, and uses pressX to pick a region of the challenge
	 * panel.
	 */
	float pressX = 0;
	float pressY = 0;
	
	
	/**
	 * Press and release times from System.currentTimeMillis, cut to int. Only their difference is
	 * used, and int subtraction still gives the right interval for gaps under about 24 days, even
	 * when the cast wraps.
	 */
	int pressTime;
	int releaseTime;
	/**
	 * Layer passed to gameView.setDragonZpos. initLayoutIndices sets it to 2, just before the GUI
	 * slots that start at 3.
	 */
	int dragonZpos;

	
	/**
	 * Maps an effect id to a float array parsed from the "activeeffects" JSON string. Index 1 of
	 * each array is the remaining count that startTraining and the accept branch decrement.
	 */
	HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();
	
	/*---------------------------------------------------------*/
	//Server Variables
	/*--------------------------------------------------------*/
	ServerThread purchaseConnection;
	/**
	 * Connection that polls for challenges and sends responses. Its pvpResponse field also holds
	 * the battle difficulty edited in the challenge panel.
	 */
	ServerThread pvpConnection;
	/**
	 * Cleared by PurchaseHandler whenever a purchase message arrives.
	 */
	boolean purchasing;
	/*--------------------------------------------------------*/
	/*--------------------------------------------------------*/
	
	
	/*-------------------------------------*/
	//More less important
	/*-------------------------------------*/
	
	boolean windowReady = false;
	/**
	 * Set at the end of onResume and cleared by onPause, quit and both launch methods. The touch
	 * listener and the setup in onWindowFocusChanged act only while it is set.
	 */
	boolean resumed = false;
	/**
	 * Volatile so every thread sees the latest value. When true, onResume only makes sure a sound
	 * player exists and skips restarting loops and connections, because onActivityResult, which
	 * runs before onResume, is opening another screen.
	 */
	volatile boolean navigating = false;
	/**
	 * Set at each down and up, and cleared when the popup or the challenge panel took the release.
	 * A cleared value makes the button dispatch at the end of onTouch skip that release.
	 */
	boolean touchHandled = true;
	/**
	 * Touch gates. While canStartTouch is true a new ACTION_DOWN is ignored, and while canEndTouch
	 * is true releases do nothing. onTouch sets canStartTouch at a down and clears it at the up,
	 * and setTouchState flips all three flags to lock or unlock input.
	 */
	boolean canStartTouch  = false;
	boolean canEndTouch = false;
	boolean canMoveTouch = false;
	float lastX;
	float lastY;
	/**
	 * Static, so the last orientation seen by onConfigurationChanged survives the activity being
	 * recreated. onCreate reads it when restoring from a saved state.
	 */
	static boolean landscape = true;
	
	
	/**
	 * Created in onWindowFocusChanged with positionHandler, which applies the positions and sizes
	 * it reports. It is null until then and again after resetState.
	 */
	public ViewAnimator viewLayoutManager;
	
	/*----------------------------------*/
	//Layout stuff
	/*----------------------------------*/
	
	int[] guiZpos = new int[(int)(3+3+2+2)];
	
	/**
	 * Sprite slot of the upgrade popup. initLayoutIndices sets it to 13, right after guiZpos. The
	 * ten guiZpos entries hold slots 3 to 12, and its first three are the challenge panel, the
	 * difficulty display and the timer.
	 */
	int[] dragonViewIndex = new int[1];
	
	/**
	 * One frame of eight border sprite slots, 14 to 21, ordered clockwise from the top-left corner
	 * (corner, bar, corner, bar and so on). Both layoutFrame and the init loop in
	 * onWindowFocusChanged depend on this order.
	 */
	int [][] frameIndices = new int[1][8];
	
	/**
	 * Kept as a field so the filter set by the close branch stays on the close button while the
	 * screen shuts down.
	 */
	ColorMatrixColorFilter closeButtonFilter;
	
	/**
	 * Starting width and height given to every frame sprite. layoutFrame later stretches the bars
	 * to fit the target.
	 */
	static final int frameSidePadding = 20;
		
	
	/**
	 * Looked up in onCreate. Most methods use it without a null check, so they must run after
	 * onCreate and before resetState.
	 */
	FullCustomView gameView = null;
	
	
	/*--------------------------------------*/
	//  Battle Variables
	/*--------------------------------------*/
	
	int spentPoints = 1;
	
	
	/**
	 * Released and set to null in onPause and quit. onResume and onWindowFocusChanged create a new
	 * one when it is null.
	 */
	SoundPlayer soundPlayer;
	
	
	/*----------------------------------*/
	
	/*-----------------------------------------*/
	//custom methods
	/*-------------------------------------------*/
	
	

	public void setTouchState(boolean state) {
		
		// Passing true locks all touch input in onTouch until a later call passes false. The code
		// does this while waiting for a server reply. onResume also clears the three flags.
		canStartTouch = state;
		canMoveTouch = state;
		canEndTouch = state;
		
	}
	
	/**
	 * Clears windowReady so the next focus gain while resumed rebuilds everything, and drops the
	 * animator and view references. quit calls this only after the view's bitmaps are recycled.
	 */
	private void resetState() {//reset activity state

		windowReady = false;
	
		viewLayoutManager = null;
		
		gameView = null;
		
		

	}
	
	

	/**
	 * Assigns fixed sprite slots: guiZpos gets 3 to 12, the popup gets 13 and the frame gets 14 to
	 * 21. It needs gameView from onCreate, and it must run before any sprite is added, because the
	 * add calls in onWindowFocusChanged use these slots.
	 */
	private void initLayoutIndices() {
		
		//layout indices
		int guiTelegraphStartIndex = 3;
		int guiTelegraphEndIndex = guiTelegraphStartIndex+10;
		int guiJoystickBackSpriteIndex = guiTelegraphEndIndex;
		int guiViewStartIndex = guiJoystickBackSpriteIndex+1;
		int guiViewEndIndex = guiViewStartIndex+(1*8);
		
		
		/*-----------------------------------------*/
		//Initialises the layouts indices
		/*-------------------------------------------*/
		
		dragonZpos = 2;
		// Example: i runs from 3 to 12, which writes guiZpos[0] = 3 through guiZpos[9] = 12 and
		// fills all ten entries.
		for(int i=guiTelegraphStartIndex;i<guiTelegraphEndIndex;i++) {
			guiZpos[i-guiTelegraphStartIndex] = i;
		}
		
		dragonViewIndex[0] = guiJoystickBackSpriteIndex;
	
		
		
		// indexCount stays 0, so this fills the single frame row: frameIndices[0][0] = 14 through
		// frameIndices[0][7] = 21.
		int indexCount = 0;
		for(int i=guiViewStartIndex;i<guiViewEndIndex;i++) {
			
			frameIndices[indexCount][i-guiViewStartIndex] = i;
			
		}
		gameView.setDragonZpos(dragonZpos);
		gameView.setGuiElementsZpos(guiZpos);
		
		
		
	}
	
	
	/*-----------------------------------------*/
	//Battle Listeners
	/*-------------------------------------------*/
	private void startTraining() {
		// Launches TrainPhysique with request code 1 when enough points are stored. If spentPoints
		// is 0 it first needs a "102" effect whose count is at least 1, consumes one count and
		// saves the map. On any refusal it shows a red message, unlocks touches, clears navigating
		// and calls onResume so the loops and flags restart.
		if (hasEnoughActionPoints() == true) {//has enough AP to train
			
			if(spentPoints != 0) { //points are spent, no spirit needed
				launchScreen(TrainPhysique.class, 1, "");
				return;
				
			} else {
				// 0 points need a training spirit
				activeEffects = new Gson().fromJson(getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).getString("activeeffects", "{}"), new TypeToken<HashMap<String, float[]>>(){}.getType());
				
				
				// The map was parsed again from preferences just above, so the stored count is the
				// one checked. If key "102" is missing, the error branch below runs.
				if(activeEffects.containsKey("102")) {//has a training spirit
					
					float[] spiritEffect = activeEffects.get("102");
					
					// Example: a stored count of 2.0 becomes 1.0 and the training goes ahead,
					// while 0.5 fails this test and the training is refused.
					if(spiritEffect[1] >= 1) {//remove if greater or equal 1
						//remove training spirit
						spiritEffect[1] -= 1;//remove 1 from effect
						
						
						activeEffects.remove("102");
						activeEffects.put("102", spiritEffect);
						
						SharedPreferences dragonStored = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = dragonStored.edit();
						Gson textParser = new Gson();
						editor.putString("activeeffects", textParser.toJson(activeEffects));
						// commit writes synchronously, so the decrement is stored before
						// TrainPhysique starts.
						editor.commit();//store ownership
						
						
						
					} else {//else error giving
						((TextView)findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.red));
						findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);
					
						((TextView)findViewById(R.id.hometrain_error)).setText("You need training spirit to be able to train for 0 actionpoints");
						

						setTouchState(false);
						navigating = false;
						onResume();
						return;//cancel training
					}
				} else {//else error giving
					((TextView)findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.red));
					findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);
				
					((TextView)findViewById(R.id.hometrain_error)).setText("You need training spirit to be able to train for 0 actionpoints");
					

					setTouchState(false);
					navigating = false;
					onResume();
					return;//cancel training
				}
				launchScreen(TrainPhysique.class, 1, "");
			}
		} else {//not enough points to duel
			//show text that you need more points
			((TextView)findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.red));
					findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);
				
					((TextView)findViewById(R.id.hometrain_error)).setText("You do not have enough Action Points to spend, All dragonpoints are increased every 3 hours");
					

			setTouchState(false);
			navigating = false;
			onResume(); //restart app
			return;//cancel training
			
		}
		
		
	}


	/*---------------------------------------------------------*/
	//Battle checkers
	/*---------------------------------------------------------*/
	private boolean hasEnoughActionPoints() {
		
		// A missing "actionpoints" key counts as 0. Example: 2 stored with spentPoints 3 returns
		// false. With spentPoints 0 any non-negative stored value passes, which is why
		// startTraining then asks for a spirit.
		SharedPreferences dragonStored = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
		int actionPoints = dragonStored.getInt("actionpoints", 0);//number of action points available
		
		
		if (actionPoints >= spentPoints) {//check if enough for training
			return true;//it is possible to spend the choosen amount
		}
		//else
		return false;//it is not possible to spend the amount
		
	}
	

	
	
	/*-----------------------------------------*/
	//Spending methods
	/*-------------------------------------------*/
	
	private void adjustSpend(int id, int points) {//adjust spend by id
		
		// Only id 1 is handled. The limit is alphaTracker.readInt(1) plus 3. A change past the
		// limit opens the upgrade popup instead, a change that would go below 0 is ignored, and
		// any other change updates spentPoints and its label. Example: readInt gives 0, so the
		// limit is 3; from 3, +1 gives 4 and opens the popup, while from 0, -1 gives -1 and does
		// nothing.
		if(id == 1) {//physique
			getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
			
			int maxPoints = (int) (StartScreen.alphaTracker.readInt(1) + 3);
			if(spentPoints+points > maxPoints) {
				
				soundPlayer.play(soundPlayer.soundError, 0.9f);

				
				
				// The popup is rebuilt from scratch each time: its label, a size of 70% by 80% of
				// the screen, the button states and eleven text rows.
				gameView.sprites[dragonViewIndex[0]].setLabel("Buy Gambler");
				gameView.sprites[dragonViewIndex[0]].setSpriteSizeAt(0, Math.round(StartScreen.screenWidth*0.7f), Math.round(StartScreen.screenHeight*0.8f));
				
				//upgrade availability
				int prestigeTier = StartScreen.alphaTracker.readInt(1);
				// Each unlock button stays active while tier plus 3 is still below the limit its
				// row offers (5, 10 or 50). Example: tier 2 means a limit of 5, so the first
				// button turns off while the other two stay on.
				if(prestigeTier < 2)
					gameView.sprites[dragonViewIndex[0]].setActive(1, true);
				else gameView.sprites[dragonViewIndex[0]].setActive(1, false);
				if(prestigeTier < 7)
					gameView.sprites[dragonViewIndex[0]].setActive(2, true);
				else gameView.sprites[dragonViewIndex[0]].setActive(2, false);
				if(prestigeTier < 47)
					gameView.sprites[dragonViewIndex[0]].setActive(3, true);
				else gameView.sprites[dragonViewIndex[0]].setActive(3, false);
				
				// Any frame still shown is hidden before the popup is resized. layoutFrame below
				// draws the frame again around the new bounds.
				hideFrame(0);
				
				pressX = -100;
			
				gameView.sprites[dragonViewIndex[0]].clearText();
				gameView.sprites[dragonViewIndex[0]].setTextAt(0, "Upgrading Limit", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(1, "Your exp reward are multiplied by the number of points of energy you choose to spend before a session\nIf you like living on the edge or simply want to increase your dragons rate of growth you have 3 choices which raises your point limit:", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(2, "High Roller", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(3, "Upgrade your limit to 5 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				
				// The empty rows 4, 7 and 10 act as spacers, so the tier titles sit on rows 2, 5
				// and 8, which the button offsets below read.
				gameView.sprites[dragonViewIndex[0]].setTextAt(4, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(5, "Baller", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(6, "Upgrade your limit to 10 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(7, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(8, "Badass", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(9, "Upgrade your limit to 50 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
				
				gameView.sprites[dragonViewIndex[0]].setTextAt(10, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);
				
				
				gameView.sprites[dragonViewIndex[0]].setCenterAligned(0, true);//center horizontal text block
				// lineStarts and widths are read below, so this runs only after every text row is
				// set.
				gameView.sprites[dragonViewIndex[0]].updateHeight();
				
				//button height taken once from the laid out text rows
				int elementHeight = gameView.sprites[dragonViewIndex[0]].lineStarts[4]-gameView.sprites[dragonViewIndex[0]].lineStarts[2];
				// Each button's width is its height times 3.014, the 211 by 70 shape of the unlock
				// bitmap. Each x puts the button's right edge 8 dp inside the popup's right edge
				// (widths[0] minus widths[1]). Each y is the line start of the title row for that
				// tier.
				gameView.sprites[dragonViewIndex[0]].setSpriteSizeAt(1, Math.round(elementHeight*3.014f), elementHeight);
				gameView.sprites[dragonViewIndex[0]].setOffset(1, gameView.sprites[dragonViewIndex[0]].widths[0]-gameView.sprites[dragonViewIndex[0]].widths[1]-DensityUtils.dpToPx(8), gameView.sprites[dragonViewIndex[0]].lineStarts[2]);
				gameView.sprites[dragonViewIndex[0]].setSpriteSizeAt(2, Math.round(elementHeight*3.014f), elementHeight);
				gameView.sprites[dragonViewIndex[0]].setOffset(2, gameView.sprites[dragonViewIndex[0]].widths[0]-gameView.sprites[dragonViewIndex[0]].widths[1]-DensityUtils.dpToPx(8), gameView.sprites[dragonViewIndex[0]].lineStarts[5]);
				gameView.sprites[dragonViewIndex[0]].setSpriteSizeAt(3, Math.round(elementHeight*3.014f), elementHeight);
				gameView.sprites[dragonViewIndex[0]].setOffset(3, gameView.sprites[dragonViewIndex[0]].widths[0]-gameView.sprites[dragonViewIndex[0]].widths[1]-DensityUtils.dpToPx(8), gameView.sprites[dragonViewIndex[0]].lineStarts[8]);
				
				
				
				gameView.sprites[dragonViewIndex[0]].setPosition((StartScreen.screenWidth/2)-(gameView.sprites[dragonViewIndex[0]].getWidth2()/2),(StartScreen.screenHeight/2)-(gameView.sprites[dragonViewIndex[0]].getHeight2()/2));//center screen
				
				// The frame is laid out only after setPosition, because layoutFrame reads the
				// popup's x and y.
				layoutFrame(dragonViewIndex[0], 0);
				
				
				gameView.sprites[dragonViewIndex[0]].setDrawEnabled(true);
				
				return;
			}
			// Reached only when the sum is within the limit. The inner check drops changes that
			// would take spentPoints below 0.
			if (spentPoints+points <= maxPoints) {
				if (spentPoints+points >= 0) {
					if (points > 0) {//if increase
						soundPlayer.play(soundPlayer.increaseSound, 0.4f);
					} else {
						soundPlayer.play(soundPlayer.decreaseSound, 0.6f);
					}
					spentPoints = spentPoints+points;
					
					((TextView)findViewById(R.id.spendpointvalue)).setText(String.valueOf(spentPoints));
				}
			}
		}
	}

	
	
	/**
	 * Places the eight sprites of frame frameID around sprite spriteIndex, with each corner
	 * centred on a corner of the target so the border straddles its edge. Example: target at (100,
	 * 200), size 300 by 150, corners 20 by 20. That gives left 90 and top 190, corners at
	 * (90,190), (390,190), (390,340) and (90,340), horizontal bars from x 110 with width 280, and
	 * vertical bars from y 210 with height 130.
	 */
	private void layoutFrame(int spriteIndex, int frameID) {
		
		Sprite targetSprite = gameView.sprites[spriteIndex];
		
		int left = targetSprite.getX()-gameView.sprites[frameIndices[frameID][0]].getWidth2()/2;
		int top  = targetSprite.getY()-gameView.sprites[frameIndices[frameID][0]].getHeight2()/2;
		
		// right and bottom are the bar lengths: the target size minus one corner size. Each bar
		// starts after its first corner and ends exactly where the opposite corner begins.
		int right = targetSprite.getWidth2()-gameView.sprites[frameIndices[frameID][0]].getWidth2();
		int bottom = targetSprite.getHeight2()-gameView.sprites[frameIndices[frameID][0]].getHeight2();
		
		//set first aka top-left corner
		gameView.sprites[frameIndices[frameID][0]].setPosition(left, top);
		gameView.sprites[frameIndices[frameID][0]].setDrawEnabled(true);
		
		//set second aka top-right corner
		gameView.sprites[frameIndices[frameID][2]].setPosition(left+targetSprite.getWidth2(), top);
		gameView.sprites[frameIndices[frameID][2]].setDrawEnabled(true);
		
		//set third aka bottom-right corner
		gameView.sprites[frameIndices[frameID][4]].setPosition(left+targetSprite.getWidth2(), top+targetSprite.getHeight2());
		gameView.sprites[frameIndices[frameID][4]].setDrawEnabled(true);
		
		//set fourth aka bottom-left corner
		gameView.sprites[frameIndices[frameID][6]].setPosition(left, top+targetSprite.getHeight2());
		gameView.sprites[frameIndices[frameID][6]].setDrawEnabled(true);
		
		//set fifth aka top horizontal bar
		gameView.sprites[frameIndices[frameID][1]].setPosition(left+gameView.sprites[frameIndices[frameID][0]].getWidth2(), top);
		gameView.sprites[frameIndices[frameID][1]].setSizeAll(right, gameView.sprites[frameIndices[frameID][1]].getHeight2());
		gameView.sprites[frameIndices[frameID][1]].setDrawEnabled(true);
		
		//set sixth aka right vertical bar
		gameView.sprites[frameIndices[frameID][3]].setPosition(left+targetSprite.getWidth2()+gameView.sprites[frameIndices[frameID][2]].getWidth2()-gameView.sprites[frameIndices[frameID][3]].getWidth2(), top+gameView.sprites[frameIndices[frameID][0]].getHeight2());
		gameView.sprites[frameIndices[frameID][3]].setSizeAll(gameView.sprites[frameIndices[frameID][3]].getWidth2(), bottom);
		gameView.sprites[frameIndices[frameID][3]].setDrawEnabled(true);
		
		//set seventh aka bottom horizontal bar
		gameView.sprites[frameIndices[frameID][5]].setPosition(left+gameView.sprites[frameIndices[frameID][0]].getWidth2(), top+targetSprite.getHeight2()+gameView.sprites[frameIndices[frameID][4]].getHeight2()-gameView.sprites[frameIndices[frameID][5]].getHeight2());
		gameView.sprites[frameIndices[frameID][5]].setSizeAll(right, gameView.sprites[frameIndices[frameID][5]].getHeight2());
		gameView.sprites[frameIndices[frameID][5]].setDrawEnabled(true);
		
		//set eight aka left vertical bar
		gameView.sprites[frameIndices[frameID][7]].setPosition(left, top+gameView.sprites[frameIndices[frameID][0]].getHeight2());
		gameView.sprites[frameIndices[frameID][7]].setSizeAll(gameView.sprites[frameIndices[frameID][7]].getWidth2(), bottom);
		gameView.sprites[frameIndices[frameID][7]].setDrawEnabled(true);
		
		
		
	}
	
	/**
	 * Turns off all eight border sprites of one frame. It is used when the popup closes or is
	 * about to be rebuilt.
	 */
	private void hideFrame(int frameID) {
		
		for(int i=0; i<8; i++) {
			
			gameView.sprites[frameIndices[frameID][i]].setDrawEnabled(false);
			
		}
		
		
		
	}
	
	

	
	
	/*-----------------------------------------*/
	//Touch listener
	/*-------------------------------------------*/
	public class SpendTouchListener implements View.OnTouchListener 
	{

		/**
		 * Acts only when windowReady and resumed are both set, and always returns true so the view
		 * keeps receiving the rest of its gesture. A down records the press and may close the
		 * popup. An up checks, in order, a popup purchase, a challenge panel action, and then the
		 * button action for the view's id.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			
			// Same as windowReady && resumed.
			if(!(!windowReady | !resumed)) {
				// A down is taken only while canStartTouch is false, and it then sets the flag.
				// All listeners share the outer flags, so another view pressed before this release
				// is ignored.
				if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(canStartTouch).equals(false)) {

					canStartTouch = true;
					touchHandled = true;
					
					float wX = event.getRawX();
					float wY = event.getRawY();



					pressX = wX;
					pressY = wY;

					lastX = pressX;
					lastY = pressY;


					pressTime = (int) System.currentTimeMillis();
					// The empty branch keeps the popup when the press is inside it or the popup is
					// already hidden. A press anywhere else while it shows closes the popup and
					// its frame.
					if(gameView.sprites[dragonViewIndex[0]].containsPoint(Math.round(wX), Math.round(wY)) == true || gameView.sprites[dragonViewIndex[0]].isDrawEnabled() == false) {
						
					} else {
						//touched outside the visible popup
						gameView.sprites[dragonViewIndex[0]].setDrawEnabled(false);
						hideFrame(0);
					}

					
					// Tags must be strings holding an integer, or parseInt throws. A tag of 1 or
					// -1 swaps in the pressed add or subtract image, and any other value changes
					// nothing.
					if (v.getTag() != null) {
						switch(Integer.parseInt((String) v.getTag())){
							case 1 :
								((ImageView)v).setImageResource(R.drawable.add_pressed);
								break;
							case -1 :
								((ImageView)v).setImageResource(R.drawable.sub_pressed);
								break;
						}
					}
	        		return true;
	        	}
	        	// Moves are swallowed without tracking, because the tap tests at release compare
	        	// against the press point instead.
	        	if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(canMoveTouch).equals(false)) {
					touchHandled = true;

					return true;
				}

				// A cancelled gesture only reopens the down gate, so the next press is accepted.
				if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(canEndTouch).equals(false)) {
					canStartTouch = false;
					return true;
				}

				// Releases are handled only while canEndTouch is false, so setTouchState(true)
				// blocks every action below while a server request is pending.
				if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(canEndTouch).equals(false)) {
					touchHandled = true;
					releaseTime = (int) System.currentTimeMillis();
					float wX = event.getRawX();
					float wY = event.getRawY();
					
					// The popup takes the release when it is shown and the release falls on its
					// background frame. touchHandled is then cleared, so no button action follows.
					if (gameView.sprites[dragonViewIndex[0]].isDrawEnabled() == true) {
						 if (gameView.sprites[dragonViewIndex[0]].containsPointAt(0, (int)wX, (int)wY, false) == true) {
						 	
						 	// When getPackageName equals the compared name, a release on the popup
						 	// opens a chooser with a prefilled mail draft that carries the device
						 	// id. Any other package buys the tier whose active button was tapped.
						 	if(String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full")) {
						 		
						 		String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                			    Settings.Secure.ANDROID_ID); 

						 		// A null ANDROID_ID is replaced by placeholder text, so the mail
						 		// body never contains the word null.
						 		if(android_id == null) {
						 			android_id = "[No Device ID found]";
						 		}

						 		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
								emailIntent.setData(Uri.parse("mailto:"+Uri.encode("support@mail.example")+"?subject="
								        + Uri.encode("Unlock all premium content")+"&body="+Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: "+android_id)));
								startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						 	} else {
					 
								
								// A purchase needs a tap: an active button under the release, less
								// than 250 ms between press and release, and less than 25 dp of
								// travel on each axis. Only the first button that matches is
								// bought.
								if(gameView.sprites[dragonViewIndex[0]].isActive(1) && gameView.sprites[dragonViewIndex[0]].containsPointAt(1, (int)wX, (int)wY, true) && releaseTime - pressTime < 250
										&& Math.abs(wX - pressX) < DensityUtils.dpToPx(25) && Math.abs(wY-pressY) < DensityUtils.dpToPx(25)) {

									purchase("upgraded_spending_1", false);
									
								} else if(gameView.sprites[dragonViewIndex[0]].isActive(2) && gameView.sprites[dragonViewIndex[0]].containsPointAt(2, (int)wX, (int)wY, true) && releaseTime - pressTime < 250
										&& Math.abs(wX - pressX) < DensityUtils.dpToPx(25) && Math.abs(wY-pressY) < DensityUtils.dpToPx(25)) {
										
									purchase("upgraded_spending_2", false);
									
								} else if(gameView.sprites[dragonViewIndex[0]].isActive(3) && gameView.sprites[dragonViewIndex[0]].containsPointAt(3, (int)wX, (int)wY, true) && releaseTime - pressTime < 250
										&& Math.abs(wX - pressX) < DensityUtils.dpToPx(25) && Math.abs(wY-pressY) < DensityUtils.dpToPx(25)) {
										
									purchase("upgraded_spending_3", false);
									
								}
						 	}
							touchHandled = false;
							
						}
					}
					// Challenge panel: a release on its frame 1, held for less than 150 ms and
					// moved less than 25 pixels, counts as a tap. The press x and the release y
					// then pick the region. The left 40% with the top 26% changes difficulty, the
					// left 40% with the bottom 30% accepts, and the right 40% with the bottom 30%
					// declines.
					if (gameView.sprites[guiZpos[0]].containsPointAt(1, (int)wX, (int)wY, false) == true) {
						 if(releaseTime - pressTime < 150) {
							if(Math.abs(wX - pressX) < 25 && Math.abs(wY-pressY) < 25) {
								
								if(pressX < gameView.sprites[guiZpos[0]].getX()+Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)*0.4f)) {
									if(wY < gameView.sprites[guiZpos[0]].getY()+Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.26f)) {

										//toggle difficulty
										int difficulty = pvpConnection.pvpResponse;

										SharedPreferences dragonStored = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
										// Same limit as in adjustSpend: the tier plus 3.
										int maxPoints = (int) (StartScreen.alphaTracker.readInt(1) + 3);



										// A press right of the middle of the difficulty display
										// raises the value, and any other press lowers it.
										if(pressX > gameView.sprites[guiZpos[1]].getX()+gameView.sprites[guiZpos[1]].getWidth2()/2) {
											//increase

											difficulty++;
											// Example with a limit of 4: 4 + 1 = 5 plays the error
											// sound and shows the limit text, and the else branch
											// below puts the value back to 4. When decreasing, 0 -
											// 1 = -1 is restored to 0 with no sound.
											if(difficulty > maxPoints) {

												soundPlayer.play(soundPlayer.soundError, 0.9f);

												

												gameView.sprites[guiZpos[0]].setTextAt(2, "This is your dragons current limit.", 0xFFFFFFFF, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
											}

											if(difficulty <= maxPoints) {
												if(difficulty >= 0) {
													soundPlayer.play(soundPlayer.increaseSound, 0.4f);
												} else difficulty--;

											} else {
												difficulty--;
											}


										} else {
											//decrease

											difficulty--;
											if(difficulty <= maxPoints) {
												if(difficulty >= 0) {
													soundPlayer.play(soundPlayer.decreaseSound, 0.6f);
												} else difficulty++;

											} else {
												difficulty++;
											}
										}

										// The edited value lives in pvpConnection.pvpResponse,
										// which the accept branch below compares with the stored
										// battle points.
										pvpConnection.pvpResponse = difficulty;
										gameView.sprites[guiZpos[1]].setTextAt(0, String.valueOf(pvpConnection.pvpResponse), 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);


									}
								}
								if(pressX < gameView.sprites[guiZpos[0]].getX()+Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)*0.4f)) {
									if(wY > gameView.sprites[guiZpos[0]].getY()+Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.7f)) {

										//accept battle

										DebugLog.logVerbose("Pressed:", "accept");

										SharedPreferences dragonStored = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

										// A missing "battlepoints" key counts as 0, so then only a
										// difficulty of 0 can pass, and that needs a fighting
										// spirit.
										int ticketCount = dragonStored.getInt("battlepoints", 0);
										if(ticketCount >= pvpConnection.pvpResponse) {
											boolean canAccept = true;
											// A difficulty of 0 costs no battle points but uses
											// one count of the "XXX" effect, saved with commit
											// before the request is sent. Without a usable count,
											// canAccept becomes false and a red note appears in
											// row 2.
											if(pvpConnection.pvpResponse == 0) {

												boolean doNotConsume = false;
												HashMap<String,float[]> activeeffects = new HashMap<String,float[]>();
												Gson textParser = new Gson();
												Type type = new TypeToken<HashMap<String, float[]>>(){}.getType();
												activeeffects = textParser.fromJson(dragonStored.getString("activeeffects", "{}"), type);

												if(activeeffects.containsKey("XXX")) {//has a fighting spirit

													float[] spiritEffect = activeeffects.get("XXX");

													if(spiritEffect[1] >= 1) {//remove if greater or equal 1
														//remove fighting spirit
														spiritEffect[1] -= 1;//remove 1 from effect



														activeeffects.remove("XXX");
														activeeffects.put("XXX", spiritEffect);

														SharedPreferences.Editor editor = dragonStored.edit();
														editor.putString("activeeffects", textParser.toJson(activeeffects));
														editor.commit();//store ownership

														doNotConsume = true;
													}
												}

												if(doNotConsume == false) {
													
													gameView.sprites[guiZpos[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
													
													canAccept = false;
												}
											}

											// After an accept, input stays locked until a
											// TriggerHandler path for the response calls
											// setTouchState(false).
											if(canAccept) {
												soundPlayer.play(soundPlayer.soundAccept, 0.9f);

												pvpConnection.setRequestType("Request");
												pvpConnection.appendPvpResponse("accept");
												pvpConnection.requestUpdate();

												setTouchState(true);
											}
										} else {

											gameView.sprites[guiZpos[0]].setTextAt(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);

										}
									}
								}
								// Decline needs no point check. It only queues the decline request
								// and leaves touch input unlocked.
								if(pressX > gameView.sprites[guiZpos[0]].getX()+Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)*0.6f)) {
									if(wY > gameView.sprites[guiZpos[0]].getY()+Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.7f)) {

										//decline battle
										soundPlayer.play(soundPlayer.soundClose, 0.7f);

										DebugLog.logVerbose("Pressed:", "decline");

										pvpConnection.setRequestType("Request");
										pvpConnection.appendPvpResponse("decline");
										pvpConnection.requestUpdate();

									}
								}
								// Any tap on the panel, even outside the three regions, skips the
								// button dispatch below for this release.
								touchHandled = false;
								
							}
						}
						
					}
					
					// Reached when neither the popup nor the panel took the release. The view's
					// normal image is restored first.
					if (touchHandled) {
		        			        		//if buttons not touched
		                		if(v.getTag() != null) {
						switch(Integer.parseInt((String) v.getTag())){
							case 1 :
								((ImageView)v).setImageResource(R.drawable.add_default);
									
								break;
							case -1 :
								((ImageView)v).setImageResource(R.drawable.sub_default);
								
								break;
							}
						
							}
		
						// The release must still be inside the view that got the down, measured in
						// coordinates relative to that view, so sliding off a button cancels its
						// action.
						if (event.getX() >= 0 && event.getX() <= v.getWidth() 
							&& event.getY() >= 0 && event.getY() <= v.getHeight()) 
						{
							switch(v.getId()){

								case R.id.button_spendphysique_add:
									adjustSpend(1, 1);
									break;
								case R.id.button_spendphysique_dec: 
									adjustSpend(1, -1);
									
									break;
								// The close sound plays through StartScreen.screenAnimator, and
								// quit then releases soundPlayer and finishes the activity.
								case R.id.buttonclose:
									
									//Filter indefinetly
									closeButtonFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255.0f);  
							   		((ImageView)findViewById(R.id.buttonclose)).setColorFilter(closeButtonFilter);
							   		
							   		StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundClose, 0.7f);
										
									quit();
									break;
								case R.id.buttoninfo:
									soundPlayer.play(soundPlayer.soundInfo, 0.7f);

									Intent intent1 = new Intent(context, OnlineManualActivity.class);
									intent1.putExtra("mode", "https://manual.example/modes/#train");
					
									startActivity(intent1);
									
									break;
								// Training starts here. startTraining may refuse, and if it does
								// it re-runs onResume.
								case R.id.buttonphysique:
									StartScreen.screenAnimator.play(StartScreen.screenAnimator.confirmSound, 0.7f);
									
									startTraining(); //initiate training

									break;
									
							}
						}
					}

					// The down gate reopens after every handled release, including releases that
					// triggered an action.
					canStartTouch = false;
				}
			}
			
			return true;
	      }
		
	      
	}
	

	/*-----------------------------------------*/
	//Initializers
	/*-------------------------------------------*/
	private void initSoundPlayer() {
		
		// Called from onResume and onWindowFocusChanged only when soundPlayer is null, so one
		// player exists at a time.
		soundPlayer = new SoundPlayer(this,10);
		soundPlayer.loadSounds();
		soundPlayer.loadSounds();
		
	}
	
	


	
	/*------------------------------------*/
	//Survival methods
	/*-----------------------------------*/
	
	
	protected void quit() {//quit normally
		
		
		// Shuts the screen down in a fixed order: stop timers and pause loops, wait for them to go
		// idle, drop queued handler messages, shut down the connections, recycle bitmaps, clear
		// state, release the sound player, then finish.
		resumed = false;
		
		if(pvpConnection != null) {
			pvpConnection.stopTimer();
		}
		if(purchaseConnection != null) {
			purchaseConnection.stopTimer();
		}
		
		if(viewLayoutManager != null) {
			viewLayoutManager.stop();
			viewLayoutManager.pause();
		}
		if(gameView != null) {
			gameView.resumeLoop();
			gameView.pauseLoop();
		}
		
		// The four waits share one 1000 ms budget in 10 ms steps. Example: if the pvp wait uses
		// 600 ms, the other three get 400 ms between them.
		int waitingTime = 1000;
		
		
		if(pvpConnection != null) {
			while((pvpConnection.busy || pvpConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(gameView != null) {
			while(gameView.threadRunning == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(viewLayoutManager != null) {
			while(viewLayoutManager.running == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		
		// Messages with what 1 are dropped from all four handlers, so no queued message runs
		// against state that is torn down below.
		triggerHandler.removeMessages(1);
		tickHandler.removeMessages(1);
		positionHandler.removeMessages(1);
		purchaseHandler.removeMessages(1);
		
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);//removes all messages!
		}
		
		
		
		if(purchaseConnection != null) {
			
			purchaseConnection.shutdown();
		}
		
		if(viewLayoutManager != null) {
			
			viewLayoutManager.stop();
		}
		
		if(pvpConnection != null) {
			pvpConnection.shutdown();
		}
		
		//free all resources
		

		if (gameView != null) {
			
			
			
			// Bitmaps are recycled before resetState drops the gameView reference.
			gameView.recycleBitmaps();
			
			
		}
		
		
		
		resetState();
		
		
		if(soundPlayer != null) {


			soundPlayer.release();
			soundPlayer= null;
		}
		
		
		
		this.finish();
	}
	
	
	
	/**
	 * Hides the challenge panel, stops everything in two phases, and starts targetClass for a
	 * result with spentPoints as "ActionPoints" and returnData2 as "mode". It uses gameView, both
	 * connections and viewLayoutManager without null checks, so it may only run after
	 * onWindowFocusChanged has built them.
	 */
	protected void launchScreen(Class<?> targetClass, int requestID, String returnData2) {//go to adjusted screen
		

		

		// The three panel sprites slide to y = -10 dp minus the panel height, the same off-screen
		// position they start at in onWindowFocusChanged.
		gameView.spriteIndex.startMoveTo(gameView.sprites[guiZpos[0]], 0, 2, 40);
		gameView.spriteIndex.moveToYSpeed(gameView.sprites[guiZpos[0]], -DensityUtils.dpToPx(10)-gameView.sprites[guiZpos[0]].getScaledHeight(1, 1), 40);

		gameView.spriteIndex.startMoveTo(gameView.sprites[guiZpos[1]], 0, 2, 40);
		gameView.spriteIndex.moveToYSpeed(gameView.sprites[guiZpos[1]], -DensityUtils.dpToPx(10)-gameView.sprites[guiZpos[0]].getScaledHeight(1, 1), 40);

		gameView.spriteIndex.startMoveTo(gameView.sprites[guiZpos[2]], 0, 2, 40);
		gameView.spriteIndex.moveToYSpeed(gameView.sprites[guiZpos[2]], -DensityUtils.dpToPx(10)-gameView.sprites[guiZpos[0]].getScaledHeight(1, 1), 40);

		// If a challenge countdown is still running and no mood request is pending, the countdown
		// is zeroed and a pvp update is scheduled 2 s out.
		if (gameView.countdownMs > 0 && pvpConnection.moodPending == false) {
			gameView.countdownMs = 0;
			pvpConnection.setUpdateWithDelay(2.0f, true);
		}

		findViewById(R.id.hometrain_error).setVisibility(View.GONE);

		
		resumed = false;
		
		viewLayoutManager.stop();
		purchaseConnection.stopTimer();
		viewLayoutManager.pause();
		pvpConnection.stopTimer();
		gameView.pauseLoop();
		
		// First phase: the waits share a 1000 ms budget for connections, the view loop and the
		// animator.
		int waitingTime = 1000;
		
		if(pvpConnection != null) {
			while((pvpConnection.busy || pvpConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(gameView != null) {
			while(gameView.threadRunning == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(viewLayoutManager != null) {
			while(viewLayoutManager.running == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		
		
		// Second phase: pause the connections, stop the animator and the view loop, then wait
		// again, up to a fresh 1000 ms, for the connections only.
		purchaseConnection.pause();
		viewLayoutManager.stop();
		pvpConnection.pause();
		gameView.stopLoop();

		waitingTime = 1000;
		if(pvpConnection != null) {
			while((pvpConnection.busy || pvpConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		
		Intent intent1 = new Intent(this, targetClass);
		intent1.putExtra("ActionPoints", spentPoints);
		intent1.putExtra("mode", returnData2);
		
		// Retry counters go back to 0 before leaving, so the retry delays and the five-retry limit
		// in the handlers start over.
		if(purchaseConnection != null) {
			purchaseConnection.defaultRetries = 0;
		}
		if(pvpConnection != null) {
			pvpConnection.defaultRetries = 0;
		}

		startActivityForResult(intent1, requestID);
	}
	

	/**
	 * Runs the same two-phase shutdown as launchScreen, then opens targetClass with "Score"
	 * (default 0) and "ActionPoints" (default 1) copied from result. The same intent is also set
	 * as this activity's own OK result. result must not be null, since its extras are read without
	 * a check.
	 */
	protected void launchScreenWithResult(Class<?> targetClass, int requestID, Intent result) {//go to adjusted screen with result data

		resumed = false;
		
		viewLayoutManager.stop();
		purchaseConnection.stopTimer();
		viewLayoutManager.pause();
		pvpConnection.stopTimer();
		gameView.pauseLoop();
		
		int waitingTime = 1000;
		
		if(pvpConnection != null) {
			while((pvpConnection.busy || pvpConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(gameView != null) {
			while(gameView.threadRunning == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(viewLayoutManager != null) {
			while(viewLayoutManager.running == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		
		
		purchaseConnection.pause();
		viewLayoutManager.stop();
		pvpConnection.pause();
		gameView.stopLoop();
		
		waitingTime = 1000;
		if(pvpConnection != null) {
			while((pvpConnection.busy || pvpConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		
		
		Intent intent1 = new Intent(this, targetClass);
		intent1.putExtra("Score", result.getIntExtra("Score", 0));
		intent1.putExtra("ActionPoints", result.getIntExtra("ActionPoints", 1));

		
		setResult(RESULT_OK, intent1);
		
		
		if(purchaseConnection != null) {
			purchaseConnection.defaultRetries = 0;
		}
		if(pvpConnection != null) {
			pvpConnection.defaultRetries = 0;
		}
		
		
		startActivityForResult(intent1, requestID);
	}

	
	
	/*-------------------------------------*/
	// Override and other default methods
	/*-----------------------------------*/
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


    	// Cleared first. The branches that open another screen set it again, so the onResume that
    	// follows this callback skips its restart.
    	navigating = false;
		if(resultCode == RESULT_OK) {//ok, else cancel
    		// Request 1 returns from training, and its result data is forwarded to
    		// TrainScoreScreen as request 4.
    		if(requestCode == 1){
    	    	/*-----------------------------------*/
    			//Training screen result
    			/*----------------------------------*/
    			navigating = true;


				launchScreenWithResult(TrainScoreScreen.class, 4, data);

	    	}
    		
    		if(requestCode == 4){
    	    	/*-----------------------------------*/
    			//Single goal score result screen result
    			/*----------------------------------*/

				int resultAction = data.getIntExtra("choice", 3);

				// The choice extra defaults to 3, so a result without it returns home through
				// quit. Choice 1 trains again with the same spentPoints, and choice 2 does
				// nothing.
				if(resultAction == 1){
					//train again
					navigating = true;
					startTraining();
				}
				if(resultAction == 2){


				}
				if(resultAction == 3){
					//return to home screen
					navigating = true;
					quit();
				}
    	    }
    	} else if(resultCode == RESULT_CANCELED) {//result for user did not train
			
			// String.valueOf turns a missing intent or extra into the text "null", so the equals
			// check below cannot throw.
			String eventMessage = String.valueOf(data != null ? data.getStringExtra("Details") : null);



			if(eventMessage.equals("notenoughap")) {//not enough action points

				//display error
				((TextView)findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.red));
				findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);

				((TextView)findViewById(R.id.hometrain_error)).setText("You do not have enough Action Points to spend, All dragonpoints are increased every 3 hours");

				
			}

		}
		
		
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig); // if not declared, throws exception !!!!
        // Only the two named orientations change the flag. Any other value keeps the last one.
        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                landscape=false;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscape=true;
                break;
                }
    }
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {//start activity
		super.onCreate(savedInstanceState);
		// On a restore while the last known orientation was landscape, GameInitializer runs again
		// before the layout is set.
		if( savedInstanceState != null ) {//Check if screen was rotated
        	
        	if(landscape) {
        		GameInitializer.initialize(this, true);
        	}
        }
		
		setContentView(R.layout.activity_home_train);
		
		gameView = (FullCustomView) findViewById(R.id.HomeDefaultCustomView);
		
		context = this;
		
		//bind fonts to text-views
        ((TextView) findViewById(R.id.spendpointvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.hometrain_error)).setTypeface(StartScreen.semiboldFont);
        
        
        
        // Every child of dynamicbuttonframe whose resource name starts with "button" gets its own
        // SpendTouchListener. Each child needs an id, because getResourceEntryName throws for a
        // view without a resource name.
        RelativeLayout buttonframe = (RelativeLayout) findViewById(R.id.dynamicbuttonframe);
        
     // loop through children
    	for (int i = 0; i < buttonframe.getChildCount(); i++) {

    	    View layoutChild = buttonframe.getChildAt(i);

    	    String idName = getResources().getResourceEntryName(layoutChild.getId()); // id name as string

    	    // The length test guards substring(0, 6), which would throw on names shorter than six
    	    // characters. For example, "btn" (3) is skipped and "button" (6) passes.
    	    if(idName.length() > 5) {
    	    	if(idName.substring(0, 6).equals("button")) {//this is a button

	    	        layoutChild.setOnTouchListener(new SpendTouchListener());
	    	    }
    	    }
    	}
        
        //set buttons as buttons
        findViewById(R.id.button_spendphysique_add).setOnTouchListener(new SpendTouchListener());
	    findViewById(R.id.button_spendphysique_dec).setOnTouchListener(new SpendTouchListener());
	    // The frame itself also listens, so touches on the frame outside its buttons still reach
	    // the popup and panel checks.
	    findViewById(R.id.dynamicbuttonframe).setOnTouchListener(new SpendTouchListener());
        
       
        
        
		if( savedInstanceState != null )
        {//Check if screen was rotated
         	
             if(landscape) {
            	 windowReady = false;
             }
         }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {//create settings
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {//handle selected settings
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onBackPressed() {
		/*-----------------------------*/
		//do nothing on back, must close in screen
		//----------------------------*/
		
	}
	
	
	/**
	 * Pauses within two 500 ms budgets instead of quit's 1000 ms, and handles only the purchase
	 * connection, the animator and the view loop. It then fades the music to 0 over 3 s and
	 * releases the sound player. A visible view gets one redrawCanvas call after its loop stops.
	 */
	@Override
	protected void onPause() {//pause app
		resumed = false;
		
		if(purchaseConnection != null) {
			purchaseConnection.stopTimer();
		}
		
		if(viewLayoutManager != null) {
			viewLayoutManager.pause();
		}
		if(gameView != null) {
			gameView.pauseLoop();
		}
		// One 500 ms budget shared by the three waits, in 10 ms steps.
		int waitingTime = 500;
		
		if(purchaseConnection != null) {
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(gameView != null) {
			while(gameView.threadRunning == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		
		if(viewLayoutManager != null) {
			while(viewLayoutManager.running == true && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}
		

		if(purchaseConnection != null) {
			purchaseConnection.pause();
		}
		
		if(viewLayoutManager != null) {
			viewLayoutManager.stop();
		}
		if(gameView != null) {
			gameView.stopLoop();
			if(gameView.getVisibility() == View.VISIBLE) {
				gameView.redrawCanvas();
			}
		}
		
		if(StartScreen.soundManager != null) {
			StartScreen.soundManager.fadeSound("music", 3.0f, 0, false);
		}
		
		
		if(purchaseConnection != null) {
			waitingTime = 500;
			while((purchaseConnection.busy || purchaseConnection.connection.active) && waitingTime > 0) {
				SystemClock.sleep(10);
				waitingTime = waitingTime - 10;
			}
		}

		if(soundPlayer != null) {


			soundPlayer.release();
			soundPlayer= null;
		}
		
		super.onPause();
	}
	
	
	
	/**
	 * Always makes sure a sound player exists. The rest runs only when navigating is false: it
	 * resumes the animator, the connections and the view loop, queues a pvp monitor request,
	 * starts the "cave" music or fades it to 0.35 over 3 s, unlocks touches and sets resumed.
	 */
	@Override
	protected void onResume() {//start app
		
		super.onResume();


		if(soundPlayer == null) {
			initSoundPlayer();
		}

		if(navigating == false) {

			DebugLog.logVerbose("onResume", "Called!");
			

			

			if(viewLayoutManager != null) {
				viewLayoutManager.resume();
			}
			if(purchaseConnection != null) {
				purchaseConnection.restart();
			}
			if(pvpConnection != null) {
				pvpConnection.restart();
				pvpConnection.setRequestType("Request");
				pvpConnection.appendPvpMonitor();
				pvpConnection.markReady();
			}
			
			if(gameView != null) {
				
				gameView.resumeLoop();
			}

			if(StartScreen.soundManager != null) {
				if(StartScreen.soundManager.isPlayingResource("music", "cave") == false) {
					StartScreen.soundManager.playSound("music", "cave", 3.0f, 0.35f, false, 0);

				} else {
					StartScreen.soundManager.fadeSound("music", 3.0f, 0.35f, false);
				}
			}
			
			// Clearing the gates here is what unlocks input again after startTraining refuses and
			// calls onResume.
			canStartTouch = false;
			canEndTouch = false;
			canMoveTouch = false;
			resumed = true;


		}
		
	}

	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// One-time setup when focus arrives while the activity is resumed and not yet built.
		// resumed must already be true, so onResume has to run before this.
		if (resumed && !Boolean.valueOf(windowReady)) {//Window not ready
			
			
			if(soundPlayer == null) {
				initSoundPlayer();
			}
			
			// Each connection reports to its own handler: purchases go to purchaseHandler, and
			// challenges and responses go to triggerHandler.
			purchaseConnection = new ServerThread(this, purchaseHandler);
			purchaseConnection.start3();
			
			
			pvpConnection = new ServerThread(this, triggerHandler);
			pvpConnection.start3();
			
			SharedPreferences dragonStored = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
			
			
			//start view layout logic
		
			viewLayoutManager = new ViewAnimator(this, positionHandler);
			viewLayoutManager.initialize();
			// viewTypes and viewCount from the animator tell ViewPositionHandler which customViews
			// entries to move or resize.
			viewTypes = viewLayoutManager.getViewTypes();
		   	viewCount = viewLayoutManager.getViewCount();
		   	
		   	
			float hungerEnergy = dragonStored.getFloat("hunger", 0);
			// When stored hunger is above 90, a white tip replaces the error text. A missing key
			// counts as 0.
			if(hungerEnergy > 90) {
				findViewById(R.id.hometrain_error).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.hometrain_error)).setTextColor(getResources().getColor(R.color.white));
				((TextView)findViewById(R.id.hometrain_error)).setText("Tip: Your dragons hunger affects the exp gained");
			}
			

			
			// Slots must be assigned before any sprite below is added at guiZpos, dragonViewIndex
			// or frameIndices.
			initLayoutIndices();
			
			
			
			//restart timer
			gameView.setBaseFPS(30);
			gameView.setHandler(tickHandler);
			gameView.setDrawEnabled(true);
			
			//-----------------------------------------------------------------------------
			//Init sprites
			//----------------------------------------------------------------------------
			
			
			BitmapLoader bitmapDecoder = new BitmapLoader();
			BitmapTransformer bitmapScaler = new BitmapTransformer();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// RGB_565 stores no alpha and uses half the memory per pixel of ARGB_8888. inScaled
			// false stops the decoder from applying density scaling.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = false;
			options.inScaled = false;
			options.inMutable = false;
			
			//Telegraph objects
			Bitmap scaledBitmap = bitmapScaler.scaleToDp(bitmapDecoder
					.decodeSized(
							getResources().getIdentifier("gui_challenged", "drawable",
									StartScreen.packageName), DensityUtils.dpToPx(230), DensityUtils.dpToPx(130),  options),
									230,
									130,
									true);
			
			// Challenge panel: frame 1 is the 230 by 130 dp bitmap, and frame 0 is a text
			// background sized to 78% of its height and offset down by the other 22%. The sprite
			// starts above the screen at y = -10 dp minus its height, until a challenge slides it
			// to 0.
			gameView.addTextSprite(guiZpos[0], "popup_background_black", 2, 20);
			gameView.sprites[guiZpos[0]].addFrame(1, scaledBitmap);
			
			gameView.sprites[guiZpos[0]].setSpriteSizeAt(0, Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)), gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)-Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.22F));
			gameView.moveSprite(guiZpos[0], StartScreen.screenWidth/2-gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)/2, -DensityUtils.dpToPx(10)-gameView.sprites[guiZpos[0]].getScaledHeight(1, 1));
			
			gameView.sprites[guiZpos[0]].setOffset(0, 0, Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.22F));
			
			
			gameView.sprites[guiZpos[0]].setDrawAllFrames(true);
			gameView.sprites[guiZpos[0]].setTintAlphaAt(0, 0);
			gameView.sprites[guiZpos[0]].setCenterAlignedAll(true);
			
			gameView.sprites[guiZpos[0]].setDrawEnabled(true);
			
			//Difficulty and timer displays
			
			gameView.addTextSprite(guiZpos[1], "popup_background_black", 1, 1);
			gameView.setSpriteOffset(guiZpos[1], DensityUtils.dpToPx(50),DensityUtils.dpToPx(10));
			// The difficulty display is centred at 17.16% of the panel width, and the timer's left
			// edge is at 80.94%. Both use the panel's y so they slide with it, and their text sits
			// 12.92% of the panel height down.
			gameView.moveSprite(guiZpos[1], gameView.sprites[guiZpos[0]].getX()+Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)*0.1716f)-gameView.sprites[guiZpos[1]].getWidth2()/2, gameView.sprites[guiZpos[0]].getY());
			
			gameView.sprites[guiZpos[1]].setOffsetY(0, Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.1292F));
			gameView.sprites[guiZpos[1]].addText("1", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
			gameView.sprites[guiZpos[1]].setCenterAligned(0, true);
			
			gameView.sprites[guiZpos[1]].setDrawAllFrames(true);
			gameView.sprites[guiZpos[1]].setTintAlphaAt(0, 0);
			
			gameView.sprites[guiZpos[1]].setDrawEnabled(true);
			
			gameView.addTextSprite(guiZpos[2], "popup_background_black", 1, 1);
			gameView.setSpriteOffset(guiZpos[2], DensityUtils.dpToPx(50),DensityUtils.dpToPx(10));
			gameView.moveSprite(guiZpos[2], gameView.sprites[guiZpos[0]].getX()+Math.round(gameView.sprites[guiZpos[0]].getScaledWidth(1, 1)*0.8094F), gameView.sprites[guiZpos[0]].getY());
			
			gameView.sprites[guiZpos[2]].setOffsetY(0, Math.round(gameView.sprites[guiZpos[0]].getScaledHeight(1, 1)*0.1292F));
			gameView.sprites[guiZpos[2]].addText("10", 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
			gameView.sprites[guiZpos[2]].setDrawAllFrames(true);
			gameView.sprites[guiZpos[2]].setTintAlphaAt(0, 0);
			
			gameView.sprites[guiZpos[2]].setDrawEnabled(true);
			
			//-----------------------------------------------------------------------------
			//Upgrade popup sprites
			//------------------------------------------------------------------------------
			
			
			gameView.addTextSprite(dragonViewIndex[0], "popup_background_black", 4, 15);
			
			// The upgrade popup starts hidden at the origin. adjustSpend fills, sizes and shows
			// it.
			gameView.moveSprite(dragonViewIndex[0], 0, 0);
			gameView.sprites[dragonViewIndex[0]].setSpriteSize(0, Math.round(StartScreen.screenWidth*0.6f), 120);
			gameView.sprites[dragonViewIndex[0]].setTintAlphaAt(0, 165);
			
			
			//set elements
			
			//unlock buttons
			scaledBitmap = bitmapScaler.scaleToDp(bitmapDecoder
						.decodeSized(
								getResources().getIdentifier("button_unlock", "drawable",
										StartScreen.packageName), DensityUtils.dpToPx(211), DensityUtils.dpToPx(70),  options),
										211,
										70,
										true);
			
			// The three unlock buttons share one bitmap and start inactive. adjustSpend activates
			// them by tier and sets their final size and offset.
			gameView.sprites[dragonViewIndex[0]].addFrame(1, scaledBitmap);
			gameView.sprites[dragonViewIndex[0]].setActive(1, false);
			gameView.sprites[dragonViewIndex[0]].resetSize(1);
			
			gameView.sprites[dragonViewIndex[0]].addFrame(2, scaledBitmap);
			gameView.sprites[dragonViewIndex[0]].setActive(2, false);
			gameView.sprites[dragonViewIndex[0]].resetSize(2);
			
			gameView.sprites[dragonViewIndex[0]].addFrame(3, scaledBitmap);
			gameView.sprites[dragonViewIndex[0]].setActive(3, false);
			gameView.sprites[dragonViewIndex[0]].resetSize(3);
			
			//position them
			gameView.sprites[dragonViewIndex[0]].setOffset(1, (gameView.sprites[dragonViewIndex[0]].widths[0]-gameView.sprites[dragonViewIndex[0]].widths[1])/2, gameView.sprites[dragonViewIndex[0]].lineStarts[2]);
			
			gameView.sprites[dragonViewIndex[0]].setDrawAllFrames(true);
			gameView.sprites[dragonViewIndex[0]].setDrawEnabled(false);

			//init frame
			
			for(int i=0; i<1 ; i++) {
				//top-left corner
				gameView.addTextSprite(frameIndices[i][0], "silverframe_corner_left_upper", 1, 1);
				
				// Each frame sprite starts as a frameSidePadding square and hidden. layoutFrame
				// stretches the bars and shows them.
				gameView.sprites[frameIndices[i][0]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][0]].setDrawEnabled(false);
				
				//top horizontal bar
				gameView.addTextSprite(frameIndices[i][1], "silverframe_horizontal", 1, 1);
				
				gameView.sprites[frameIndices[i][1]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][1]].setDrawEnabled(false);
				
				
				//top-right corner
				gameView.addTextSprite(frameIndices[i][2], "silverframe_corner_right_upper", 1, 1);
				
				gameView.sprites[frameIndices[i][2]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][2]].setDrawEnabled(false);
				
				//right vertical bar
				gameView.addTextSprite(frameIndices[i][3], "silverframe_vertical_right", 1, 1);
				
				gameView.sprites[frameIndices[i][3]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][3]].setDrawEnabled(false);
				
				//bottom-right corner
				gameView.addTextSprite(frameIndices[i][4], "silverframe_corner_right_lower", 1, 1);
				
				gameView.sprites[frameIndices[i][4]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][4]].setDrawEnabled(false);
				
				//buttom horizontal bar
				gameView.addTextSprite(frameIndices[i][5], "silverframe_horizontal_lower", 1, 1);
				
				gameView.sprites[frameIndices[i][5]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][5]].setDrawEnabled(false);
				
				//bottom-left corner
				gameView.addTextSprite(frameIndices[i][6], "silverframe_corner_left_lower", 1, 1);
				
				gameView.sprites[frameIndices[i][6]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][6]].setDrawEnabled(false);
				
				//left vertical bar
				gameView.addTextSprite(frameIndices[i][7], "silverframe_vertical", 1, 1);
				
				gameView.sprites[frameIndices[i][7]].setSize(frameSidePadding, frameSidePadding);
				gameView.sprites[frameIndices[i][7]].setDrawEnabled(false);
				
				
			}
	
			
			//Load game data, then load views
			
			gameView.spriteIndex.setCount(20);
			
			Gson textParser = new Gson();
			Type type = new TypeToken<HashMap<String, float[]>>(){}.getType();
			// activeEffects is loaded here once. startTraining parses it again from preferences
			// before spending.
			activeEffects = textParser.fromJson(dragonStored.getString("activeeffects", "{}"), type);

			gameView.spriteIndex.deactivateAll();
			
			//load main view
	        gameView.resetSprites();
	        //start pvp connection
	        //start server connection
	        if(viewLayoutManager != null) {
				viewLayoutManager.resume();
			}
			if(purchaseConnection != null) {
				purchaseConnection.restart();
			}
			if(pvpConnection != null) {
				pvpConnection.restart();
			}
			
			if(gameView != null) {
				
				gameView.resumeLoop();
			}
			
			// The first challenge poll is queued only after both connections have been restarted.
			pvpConnection.setRequestType("Request");
			pvpConnection.appendPvpMonitor();
			pvpConnection.requestUpdate();

			purchaseConnection.markReady();
			viewLayoutManager.start();
			pvpConnection.markReady();
			gameView.requestStop();
			
	        // windowReady is set last, so onTouch ignores touches until every sprite above exists.
	        setServerCom(purchaseConnection);
	        
	        windowReady = true;
		}
    	DebugLog.logVerbose("On window Focus", "true");
		
		
	}
	/*---------------------------------------*/
	
	
	/*-------------*/
	//Handlers
	/*-------------*/
	
	public View[] customViews = new View[5];
	
	
	/**
	 * Each handler holds the activity through a WeakReference, so a queued message does not keep a
	 * finished activity alive. handleMessage returns at once when get() gives null.
	 */
	private final PurchaseHandler purchaseHandler = new PurchaseHandler(this);
	
	/**
	 * Handles purchase results from purchaseConnection, and only "trigger" strings containing
	 * "_PURCHASE" do anything. The retry paths lock input with setTouchState(true), and the paths
	 * that reach the end unlock it.
	 */
	private static class PurchaseHandler extends Handler {
		private final WeakReference<HomeTrain> homeRef;
		public PurchaseHandler(HomeTrain home) {
			this.homeRef = new WeakReference<HomeTrain>(home);
			
		}
		@Override
		public void handleMessage(Message msg) {

			HomeTrain home = homeRef.get();
			if(home == null) {
				return;
			}
			
			String event = msg.getData().getString("trigger");
			// Cleared before the event is checked, so even an ignored message resets it.
			home.purchasing = false;
			if(event.contains("_PURCHASE") == true) {//purchased with status data
				
				if (event.contains("FAIL") == true) {

					
					
					// Authentication failures retry while fewer than five retries have been made,
					// with a delay of 0.2 + 0.45 × retries seconds (for example, 3 retries gives
					// 1.55 s). From five on, the screen pauses and AppRestarter restarts the app.
					if(String.valueOf(home.purchaseConnection.authResult).equals("AUTHENTICATION_FAILED") && home.purchaseConnection.defaultRetries < 5) {
						home.purchaseConnection.setRequestType("Request");
						home.purchaseConnection.appendRaw("PURCHASE");
						home.purchaseConnection.requestPurchase(home.purchaseConnection.purchases);	
						home.purchaseConnection.setUpdateWithDelay((float)(0.2f+(home.purchaseConnection.defaultRetries*0.45f)), true);
					
						home.setTouchState(true);
						
						return;
					} else if(String.valueOf(home.purchaseConnection.authResult).equals("AUTHENTICATION_FAILED") && home.purchaseConnection.defaultRetries >= 5) {
						home.purchaseConnection.setResumed(false);
						home.onPause();
						AppRestarter.restartApp(home);
						
						return;
					}
					
					// A "FAIL_client_broken" event retries after 0.5 s and any other client
					// failure after 1.5 s. A server failure stops the connection and falls through
					// to unlock touches, and any other failure returns at once.
					if (event.contains("FAIL_client") == true) { //connection error
						home.purchaseConnection.setRequestType("Request");
						home.purchaseConnection.appendRaw("PURCHASE");
						home.purchaseConnection.requestPurchase(home.purchaseConnection.purchases);	
						
						if(event.contains("FAIL_client_broken") == true) {
							home.purchaseConnection.setUpdateWithDelay(0.5f, true);
						} else {
							home.purchaseConnection.setUpdateWithDelay(1.5f, true);
						}
						
						
						home.setTouchState(true);
						
						return;
					} else if(event.contains("FAIL_server") == true) {//server error
						home.purchaseConnection.setResumed(false);
					} else {
						return;
					}
				} else {
					boolean assetPurchased = true;
					// Any entry whose second column is "failed" resends the whole purchase list
					// with the same retry delay and stops here. Only a list without failures plays
					// the purchase sound and closes the popup and its frame.
					for(int i=0; i<home.purchaseConnection.purchaseResults.length; i++) {
						
						if(String.valueOf(home.purchaseConnection.purchaseResults[i][1]).equals("failed")) {
							assetPurchased = false;
				
							
							home.purchaseConnection.setRequestType("Request");
							home.purchaseConnection.appendRaw("PURCHASE");
							home.purchaseConnection.requestPurchase(home.purchaseConnection.purchases);
							
						
							home.purchaseConnection.setUpdateWithDelay((float)(0.2f+(home.purchaseConnection.defaultRetries*0.45f)), true);
						
							home.setTouchState(true);
							break;
						}
					}
					
					
					
					if(assetPurchased == false) {
						return;
					}
					
					
					home.soundPlayer.play(home.soundPlayer.soundPurchase, 0.8f);

					home.purchaseConnection.setResumed(false);

					home.gameView.sprites[home.dragonViewIndex[0]].setDrawEnabled(false);
					home.hideFrame(0);
				}
				
				
				home.setTouchState(false);
				
				
			}
		}
	}
	
	/**
	 * Replaced in onWindowFocusChanged by the animator's own array and count.
	 */
	int[] viewTypes = new int[20];
	int viewCount = 0;
	
	
	private final ViewPositionHandler positionHandler = new ViewPositionHandler(this);
	
	
	/**
	 * Applies animator updates to customViews. Positions and sizes arrive as ints in tenths of a
	 * pixel, so 1234 becomes 123.4 px. Type 1 moves a view, type 2 resizes a RelativeLayout, and a
	 * view whose switch flag is false is marked not busy. viewCount must not exceed the five
	 * customViews slots, and each array needs at least viewCount entries.
	 */
	private static class ViewPositionHandler extends Handler {
		private final WeakReference<HomeTrain> homeRef;
		public ViewPositionHandler(HomeTrain home) {
			this.homeRef = new WeakReference<HomeTrain>(home);
			
		}
		@Override
		public void handleMessage(Message msg) {

			HomeTrain home = homeRef.get();
			if(home == null) {
				return;
			}
			
			Bundle msgData = msg.getData();
			boolean[] viewBusy = msgData.getBooleanArray("ViewBusy");
			boolean[] viewSwitches = msgData.getBooleanArray("ViewSwitches");
			int[] viewPosXSubInts = msgData.getIntArray("CurrentViewPosX");
			int[] viewPosYSubInts = msgData.getIntArray("CurrentViewPosY");
			int[] viewSizeXSubInts = msgData.getIntArray("CurrentViewSizesX");
			int[] viewSizeYSubInts = msgData.getIntArray("CurrentViewSizesY");
			
			for(int i=0; i<home.viewCount; i++) {
				if(home.customViews[i] != null && viewBusy[i] == true) {
					if(home.viewTypes[i] == 1) {
						home.customViews[i].setX((float)viewPosXSubInts[i]/10.0f);
						home.customViews[i].setY((float)viewPosYSubInts[i]/10.0f);
						
						if(viewSwitches[i] == false) {
							home.viewLayoutManager.setViewBusy(i, false);
						}
					} else if(home.viewTypes[i] == 2) {
						
						RelativeLayout layout = (RelativeLayout)home.customViews[i];
						
						ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();//get parameters
	        			
	        			// Math.round rounds halves up: 1235 becomes 123.5 and then 124.
	        			layoutParams.width = (int) Math.round((float)viewSizeXSubInts[i]/10.0f);
	        			layoutParams.height = (int) Math.round((float)viewSizeYSubInts[i]/10.0f);
						
						layout.setLayoutParams(layoutParams);
						
						if(viewSwitches[i] == false) {
							home.viewLayoutManager.setViewBusy(i, false);
						}
					}
				}
				
			}
		}

	}
	
	
	
	private final TriggerHandler triggerHandler = new TriggerHandler(this);
	
	
	/**
	 * Handles replies on pvpConnection. Monitor events poll for challenges and show the panel when
	 * one arrives. Response events report the result of an accept or decline and may launch the
	 * battle.
	 */
	private static class TriggerHandler extends Handler {
		private final WeakReference<HomeTrain> homeRef;
		public TriggerHandler(HomeTrain home) {
			this.homeRef = new WeakReference<HomeTrain>(home);
			
		}
		@Override
		public void handleMessage(Message msg) {

			HomeTrain home = homeRef.get();
			if(home == null) {
				return;
			}
			String event = msg.getData().getString("trigger");
			
			DebugLog.logVerbose("Trigger:", event);
			
			if(event.contains("_pvpmonitor") == true) {
				if (event.contains("FAIL") == true) { //connection error
					
					// Authentication failures re-queue the same request while fewer than five
					// retries have been made, and stop the connection from five on.
					if(String.valueOf(home.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && home.pvpConnection.defaultRetries < 5) {
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpMonitor();
						// The delay is 2 + 3 × (resumed ? 0 : 1): 2 s while the screen is resumed
						// and 5 s otherwise.
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
						
						return;
					} else if(String.valueOf(home.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && home.pvpConnection.defaultRetries >= 5) {
						home.pvpConnection.setResumed(false);
						
						return;
						
					}
						
					if (event.contains("FAIL_client") == true) {//client error
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpMonitor();
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
						
						return;
					} else if(event.contains("FAIL_server") == true) {//server error
						// A server failure re-queues here and then also reaches the shared delay
						// call after this block.
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpMonitor();
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
					} else {
						return;
					}
				} else {
					String pvpLog = String.valueOf(home.pvpConnection.pvpLog);
					
					
					// With no challenge yet, poll again. Any other log that is not a challenge
					// queues nothing here before the connection is stopped below.
					if(String.valueOf(pvpLog).contains("timeout") || String.valueOf(pvpLog).equals("ERROR")) {//no battle, do it again
					
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpMonitor();
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
					} else if(String.valueOf(pvpLog).contains("_CHALLENGED")) {
						DebugLog.logVerbose("someone challenged you!", "true");
						
						if(home.soundPlayer != null) {
							home.soundPlayer.play(home.soundPlayer.alertSound, 0.7f);
						}
						
						
						// Fields are pulled from the log by name. _TIMER must be an integer
						// string, since Integer.valueOf throws otherwise, and it seeds
						// gameView.countdownMs, which TickHandler turns into the seconds shown.
						String username = MessageParser.getField(String.valueOf(pvpLog), "_USERNAME", 0);
						String difficulty = MessageParser.getField(String.valueOf(pvpLog), "_DIFFICULTY", 0);
						String type = MessageParser.getField(String.valueOf(pvpLog), "_TYPE", 0);
						String time = MessageParser.getField(String.valueOf(pvpLog), "_TIMER", 0);
						home.gameView.countdownMs = Integer.valueOf(time); 
						
						// Row 2 holds the panel's status message, and it is cleared for each new
						// challenge.
						home.gameView.sprites[home.guiZpos[0]].setTextAt(2, "", 0xFFE11F1F, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
						
						// Only "arena" and "friendly" set the title rows. Any other type keeps the
						// previous text.
						if(String.valueOf(type).equals("arena")) {
							home.gameView.sprites[home.guiZpos[0]].setTextAt(0, "Challenger from the Arena!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
							home.gameView.sprites[home.guiZpos[0]].setTextAt(1, "Difficulty: "+difficulty, 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
						} else if(String.valueOf(type).equals("friendly")) {
							home.gameView.sprites[home.guiZpos[0]].setTextAt(0, username+" challenges you to a duel!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
						}

						home.gameView.sprites[home.guiZpos[2]].setTextAt(0, time, 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);


						// All three panel sprites slide to y 0, which brings the panel down from
						// its hidden position.
						home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[0]], 0, 1, 40);
						home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[0]], 0.0f, 40);

						home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[1]], 0, 1, 40);
						home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[1]], 0.0f, 40);

						home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[2]], 0, 1, 40);
						home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[2]], 0.0f, 40);
						
					}
					
					// setResumed(false) follows every monitor reply that is not a failure. Later
					// polls are queued by onResume, by the response path below, or by TickHandler
					// when the countdown ends.
					home.pvpConnection.setResumed(false);
					return;//no need to continue
				}
				home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
				return;//no need to continue
			}
			
			
			
			
			
			if(event.contains("_pvpresponse") == true) {
				if (event.contains("FAIL") == true) { //connection error
					
					if(String.valueOf(home.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && home.pvpConnection.defaultRetries < 5) {
						home.pvpConnection.setRequestType("Request");
						// Retries resend declineText with the same 2 s or 5 s delay.
						home.pvpConnection.appendPvpResponse(home.pvpConnection.declineText);
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
						
						return;
					} else if(String.valueOf(home.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && home.pvpConnection.defaultRetries >= 5) {
						home.setTouchState(false);
						home.pvpConnection.setResumed(false);
						
						return;
						
					}
						
					if (event.contains("FAIL_client") == true) {//client error
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpResponse(home.pvpConnection.declineText);
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
						
						return;
					} else if(event.contains("FAIL_server") == true) {//server error
						home.pvpConnection.setRequestType("Request");
						home.pvpConnection.appendPvpResponse(home.pvpConnection.declineText);
						home.pvpConnection.setUpdateWithDelay((float)(2.0f+((home.resumed ? 0:1)*3.0f)), true);
						
					} else {
						return;
					}
				} else {
					// Any reply hides the panel first. Then "creatingbattle" polls again in 1.5 s
					// with "waitingforbattle" and returns while input stays locked. "created"
					// launches Battle and then falls through like every other answer, which resets
					// the monitor and unlocks input.
					String response = String.valueOf(home.pvpConnection.concedeResult);
					
					DebugLog.logVerbose("server got response", "true");
					DebugLog.logVerbose("server got response", response);
					home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[0]], 0, 2, 40);
					home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[0]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);

					home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[1]], 0, 2, 40);
					home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[1]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);

					home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[2]], 0, 2, 40);
					home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[2]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);

					if(String.valueOf(response).equals("creatingbattle")) {
						
						home.pvpConnection.setRequestType("Request");
						
						home.pvpConnection.appendPvpResponse("waitingforbattle");
						
						home.pvpConnection.setUpdateWithDelay(1.5f, true);
						
						
						
						
						return;
					} else if(String.valueOf(response).equals("created")) {
						DebugLog.logVerbose("server got response", "battle created");
						
						
						//launch battle
						home.pvpConnection.setUpdateWithDelay(3f, true);
						
						// launchScreen blocks this thread for up to two 1000 ms budgets while it
						// stops the loops.
						home.launchScreen(Battle.class, 1, "LOADBATTLE");
					
					} else if(String.valueOf(response).equals("declined")) {
						DebugLog.logVerbose("server got response", "decline");
					} else if(String.valueOf(response).equals("timeout")) {
						DebugLog.logVerbose("server got response", "timeout!");
					}
					
					
					//clear response
					home.pvpConnection.setRequestType("Request");
					// The next challenge poll is queued 3 s out, and input is unlocked.
					home.pvpConnection.appendPvpMonitor();
					
					home.pvpConnection.setUpdateWithDelay(3.0f, true);
					
					home.setTouchState(false);
				
				}
				return;//no need to continue, end here
				
				
			}
			
			
		}
	}
	
	
	
	
	
	
	
	private final TickHandler tickHandler = new TickHandler(this);
	
	/**
	 * Receives messages from gameView, which was given this handler in onWindowFocusChanged. It
	 * redraws the countdown text, and once the countdown goes negative it slides the panel away
	 * and queues the next poll unless a mood request is pending.
	 */
	private static class TickHandler extends Handler {
		private final WeakReference<HomeTrain> homeRef;
		public TickHandler(HomeTrain home) {
			this.homeRef = new WeakReference<HomeTrain>(home);
			
		}
		@Override
		public void handleMessage(Message msg) {

			HomeTrain home = homeRef.get();
			if(home == null) {
				return;
			}
			
			String event = msg.getData().getString("trigger");
			
			
			
			int displayMillis = home.gameView.countdownMs;
			// Integer division truncates toward zero. Example: -999 ms gives 0 s.
			int displaySeconds = displayMillis/1000;
			
			// A negative timer is reset to 0, so the hide branch below runs once when the
			// countdown runs out.
			if(displayMillis < 0) {
				home.gameView.countdownMs = 0;
			}
			// One colour is used above 10 s, a second from 6 to 10 s, and a third at 5 s and
			// below. Example: 7500 ms gives 7 and the second colour, and 10999 ms gives 10, still
			// the second colour.
			if(displaySeconds > 10) {
				home.gameView.sprites[home.guiZpos[2]].setTextAt(0, String.valueOf(displaySeconds), 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
			
			} else if(displaySeconds > 5) {
				home.gameView.sprites[home.guiZpos[2]].setTextAt(0, String.valueOf(displaySeconds), 0xFFE1A31F, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
				
			} else {
				home.gameView.sprites[home.guiZpos[2]].setTextAt(0, String.valueOf(displaySeconds), 0xFFE11F1F, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
				
			}

			if(displayMillis < 0) {
				home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[0]], 0, 2, 40);
				home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[0]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);

				home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[1]], 0, 2, 40);
				home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[1]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);

				home.gameView.spriteIndex.startMoveTo(home.gameView.sprites[home.guiZpos[2]], 0, 2, 40);
				home.gameView.spriteIndex.moveToYSpeed(home.gameView.sprites[home.guiZpos[2]], -DensityUtils.dpToPx(10)-home.gameView.sprites[home.guiZpos[0]].getScaledHeight(1, 1), 40);
				// A pending mood request holds back the next poll, the same test launchScreen
				// uses.
				if(home.pvpConnection.moodPending == false) {
					
					home.pvpConnection.setRequestType("Request");
					home.pvpConnection.appendPvpMonitor();
					home.pvpConnection.setUpdateWithDelay(2.0f, true);
				}
			}
		}
	}
	/*-------------*/
}
