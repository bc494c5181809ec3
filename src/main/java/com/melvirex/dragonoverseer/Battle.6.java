/*
 * Runs the battle screen. onCreate builds the layout, fonts, spinning loading icon, stored values
 * and touch listeners. onWindowFocusChanged then creates two NetworkClients, each with its own
 * handler, plus an ActivityScheduler, shows the views for the current battleMode and, except in
 * CHALLENGE mode, sends the first request through creatureA. The finished flag makes that setup
 * run once per instance. onPause stops and pauses creatureB, waiting briefly each time, and
 * onResume restarts it. The static enabled flag, set by orientation changes, decides whether a
 * recreated activity reinitializes the game.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import com.melvirex.dragonoverseer.free.R;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

// The battle screen: its fields and the lifecycle callbacks that build, pause, resume and start the battle.
public class Battle extends GameBaseActivity {
	
	/**
	 * Given to creatureA in onWindowFocusChanged, so responses to the requests built there arrive
	 * here.
	 */
	private final HandlerBase serverResponseHandler = new HandlerBase(this);
	
	/**
	 * Given to creatureB in onWindowFocusChanged.
	 */
	private final PollHandler animHandler = new PollHandler(this);
	
	/**
	 * Given to the ActivityScheduler created in onWindowFocusChanged.
	 */
	private final ActionHandler endHandler = new ActionHandler(this);
	
    /**
     * Set to true at the end of the setup in onWindowFocusChanged, so later focus changes never
     * create a second pair of clients; auto-unboxed in the !finished test.
     */
    volatile Boolean finished = Boolean.FALSE;
    boolean ready = false;
    boolean inputLocked;
    boolean animationsPending = false;
    BitmapTransformer bitmapScaler2;
    Context context;
    RotateAnimation loadingAnimation;
	int dragonIndex = 1;
	String battleMode = "DEFAULT";
	String lastLog = "";
	ItemStore activeTurn = new ItemStore(this, "1101");
	String[] chosenTargets = new String[8];
	int arenaRank = 1;
	int arenaTier = 1;
	int battlePoints = 1;
	int dragonId = 0;
	int barWidth = 180;
	/**
	 * onCreate sets this to UTC, so formatted times do not depend on the device time zone.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	int[][] frameIds = new int[5][8];
	int[] damageIndices = new int[2];
	int[] barrierIndices = new int[2];
	int[] spriteIndices = new int[70];
	int[] barIds = new int[20];
	int[] labelIndices = new int[2];
    
    /**
     * Static, so it keeps its value when the activity is recreated after a configuration change;
     * onCreate reads it only when restoring from saved state.
     */
    static boolean enabled = true;
    
    @Override
    public void onBackPressed() {}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // Orientations other than portrait and landscape leave enabled unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	enabled = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enabled = true;
        }
    }

    @Override protected void onCreate(Bundle state) {    	
    	super.onCreate(state);
    	context = this;
    	// A non-null state means the activity is being recreated; a fresh launch skips
    	// GameInitializer.
    	if(state != null) {
    		if(enabled) {
    			GameInitializer.initialize(this, true);
    		}
    	}
		AudioPlayer sm = StartScreen.soundManager;
		if(sm != null) {
			// Starts the music only if that resource is not already playing; otherwise calls
			// fadeSound with the same rate and volume, so a running track continues rather than
			// restarting.
			if(!sm.isPlayingResource("music", String.valueOf(musicName))) {
				StartScreen.soundManager.playSound("music", String.valueOf(musicName), musicRate, 
					musicVolume, musicLoop, gameMode);
			} else {
				StartScreen.soundManager.fadeSound("music", musicRate, musicVolume, false);
			}
		}

    	setContentView(R.layout.activity_battle);
	
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		battleView = (BattleCustomView) findViewById(R.id.BattleCustomView);
		// Sets the battle view's sprite limit to 310 before mainView is taken from its surface.
		battleView.setMaxSprites(310);
		mainView = battleView.surface;
		
		//set typefaces
		((TextView) findViewById(R.id.battle_title)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.battle_state)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_opponent)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.battle_tips)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_error)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_insertedopponent)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_insertedopponent)).setTextColor(getResources().getColor(R.color.green));
	
		//rotate the loading icon
		loadingAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn per second, repeating until clearAnimation is called, which only the
		// CHALLENGE branch does.
		loadingAnimation.setDuration(1000);
		loadingAnimation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
		
		//get previous variables
		dragonId = storedPrefs.getInt("dragonid", 0);
		// The stored "level" value, defaulting to 1, goes into dragonIndex.
		dragonIndex = storedPrefs.getInt("level", 1);
		clearSkillSlots();
		// getExtras() must be non-null, so the activity needs launch extras. A missing "mode"
		// becomes the string "null", which matches no branch in onWindowFocusChanged.
		battleMode = String.valueOf(getIntent().getExtras().getString("mode"));
		// Bundle.getInt gives 0 when "BattlePoints" is absent.
		battlePoints = getIntent().getExtras().getInt("BattlePoints");
		
		//enable buttons
		findViewById(R.id.battle_layout).setOnTouchListener(new BattleTouchListener());
		// Each view gets its own BattleTouchListener instance.
		findViewById(R.id.battle_button_back).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_challenge).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_tryagain).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_widensearch).setOnTouchListener(new BattleTouchListener());
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override protected void onPause() {
    	//give the second client up to 100 ms to finish its current work after each step
    	int remaining = 100;
    	super.onPause();
    	
    	// Stops creatureB's timer, then polls every 10 ms until both running and connection.busy
    	// are false or the 100 ms budget is spent. If busy stays true, the loop runs ten times
    	// (100 down to 0) and moves on anyway. creatureA is not touched here.
    	if(creatureB != null) {
    		creatureB.stopTimer();
    	}
    	if(creatureB != null) {
    		while((creatureB.running || creatureB.connection.busy) && remaining > 0) {
    			SystemClock.sleep(10);
    			remaining -= 10;
    		}
    	}
    	// Resets the budget so the wait after pause() also gets up to 100 ms, about 200 ms in the
    	// worst case on the UI thread.
    	remaining = 100;
    	if(creatureB != null) {
            creatureB.pause();
    	}
    	if(creatureB != null) {
    		while((creatureB.running || creatureB.connection.busy) && remaining > 0) {
    			SystemClock.sleep(10);
    			remaining -= 10;
    		}
    	}
    }
    
    @Override protected void onResume() {
    	// startAnimation2 runs only while releasable is null.
    	if(releasable == null) {
    		startAnimation2();
    	}
    	
    	if(creatureB != null) {
        	// Only creatureB is restarted here.
        	creatureB.restart();
    	}
    	
    	super.onResume();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override 
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Runs only while the inherited running flag is true and setup has not yet completed. For
    	// example, on the first focus gain the clients are built, but after losing and regaining
    	// focus finished is true and the block is skipped.
    	if(running && !finished) {
    		startAnimation2();
    		//network
    		creatureA = new NetworkClient(this, serverResponseHandler);
    		creatureA.start3();
			creatureB = new NetworkClient(this, animHandler);
			creatureB.start3();
	
			background = new ActivityScheduler(this, endHandler);
			background.enable();
		
			// Shows the tip only when stored statpoints exceed 1; a value of exactly 1 shows
			// nothing.
			if(storedPrefs.getFloat("statpoints", 0) > 1) {
				findViewById(R.id.battle_tips).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_tips)).setText("Make sure to spend your statpoints before battles!");
			}
		
			// Hides the battle view and removes the try-again button while the mode-specific
			// screen is set up.
			findViewById(R.id.BattleCustomView).setVisibility(View.INVISIBLE);
			findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
			
			//set up the screen for the chosen mode
			if(String.valueOf(battleMode).equals("CHALLENGE")) {
				findViewById(R.id.loadingicon).clearAnimation();
				findViewById(R.id.loadingicon).setVisibility(View.GONE);
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_title)).setText("Challenge");
				((TextView) findViewById(R.id.battle_state)).setText("");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_opponent).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_insertedopponent).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_button_challenge).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
			} else if(String.valueOf(battleMode).equals("ARENA")){
				findViewById(R.id.loadingicon).setVisibility(View.GONE);
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				creatureA.setRequestType("Request");
				creatureA.appendMaturity();
				// ARENA sends arenaTier, battlePoints, arenaRank and lastLog with the request.
				creatureA.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
				creatureA.requestUpdate();
			} else if(String.valueOf(battleMode).equals("LOADBATTLE")){
				((TextView) findViewById(R.id.battle_title)).setText("Battle");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_state)).setText("Loading...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				creatureA.setRequestType("Request");
				creatureA.appendMaturity();
				creatureA.appendDownloadBattle();
				creatureA.requestUpdate();
			}  else if(String.valueOf(battleMode).equals("LOADBATTLECHALLENGE")){
				((TextView) findViewById(R.id.battle_title)).setText("Friendly Challenge");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_state)).setText("Loading Battle...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				creatureA.setRequestType("Request");
				creatureA.appendMaturity();
				creatureA.appendDownloadBattle();
				creatureA.requestUpdate();
			} else if(String.valueOf(battleMode).equals("LOADNPCBATTLE")){
				((TextView) findViewById(R.id.battle_title)).setText("World boss encounter");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				((TextView) findViewById(R.id.battle_state)).setText("Loading Battle...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				creatureA.setRequestType("Request");
				creatureA.appendMaturity();
				creatureA.appendDownloadBattle();
				creatureA.requestUpdate();
			}
	
			// Both clients were assigned just above, so these checks always pass and both clients
			// are restarted after any request has been queued.
			if(creatureA != null) {
	    		creatureA.restart();
			}
			if(creatureB != null) {
	    		creatureB.restart();
			}
			
			// Both clients are marked ready after the restart; finished is then set so this setup
			// is never repeated.
			creatureA.markReady();
			creatureB.markReady();
			finished = true;
		}
    }

}
