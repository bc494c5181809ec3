/*
 * Runs one session of a dragon training mini-game and reports its score back to the activity that
 * started it. The layout and listeners are set up in onCreate, but sprites, the server session and
 * the first request are built in onWindowFocusChanged, once views have been measured. Server
 * replies reach TriggerMessageHandler and the end of a run reaches DeathMessageHandler; both
 * change the shared flags ready, inputLocked and gameStarted. The touch listener reads those flags
 * before acting. Play starts only after the server's _SPENDAP reply passes the hash check. The
 * game ends when finishWithResult stops the session and the view, sets the result Intent and
 * finishes.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;

/**
 * The back key is ignored by the empty onBackPressed override, so this screen closes only through
 * finishWithResult.
 */
public class TrainPhysique extends Activity
{
    /**
     * Static switch read by onCreate: when false, a recreated activity ignores its saved Bundle
     * and reads the launch Intent as if it were new.
     */
    static boolean useSavedState = true;

    /**
     * ready is set once the sprites and first request exist, and it gates all touch input. loaded
     * is set only when a started game was restored, so the next focus change rebuilds the session
     * without rebuilding sprites.
     */
    SecureVar ready = new SecureVar(false), loaded = new SecureVar(false);
    /**
     * resumed sits between onResume and onPause and gates both setup and input. paused mirrors the
     * pause and resume buttons. gameStarted turns true only after the server reply passes the hash
     * check, and it decides what onSaveInstanceState writes.
     */
    boolean resumed = false, paused = false, gameStarted = false;
    /**
     * Z-positions of the six GUI sprites, set to 93..98 during setup: index 0 arrows, 1 fire, 2
     * health bar, 3 score-screen button, 4 score panel, 5 pause/resume. They also serve as channel
     * indices into gameView.state.channels.
     */
    SecureVar[] guiElements = new SecureVar[6];
    /**
     * Set by the reply handlers while a request is pending or being retried. The touch listener
     * ignores every event while it is true.
     */
    boolean inputLocked = false;
    /**
     * Created anew on each setup path in onWindowFocusChanged; it is null until then, which is why
     * the lifecycle methods null-check it.
     */
    ServerThread session;
    TrainPhysiqueCustomView gameView = null;
    /**
     * Read from the launch Intent (default 1) or from the saved Bundle. It is sent with every
     * _SPENDAP and _TRAINRESULT request and returned in the result Intent.
     */
    int actionPoints;

    ScrollingImageViewDO scrollingBackground;

    /**
     * Only slots 3, 4 and 5 are filled in this class: the score-screen, pause and resume views.
     */
    View[] buttons = new View[10];
    SoundPlayer soundPlayer;

    /**
     * Built from the stored skin-color preferences and applied only to the dragon sprite on
     * channel 2.
     */
    ColorMatrixColorFilter colorFilter;

    /**
     * Both handlers are built with the activity, which they hold only weakly, and are passed to
     * the session and the game view so replies and the end-of-run signal come back on this thread.
     */
    private final TriggerMessageHandler triggerHandler = new TriggerMessageHandler(this);
    private final DeathMessageHandler deathHandler = new DeathMessageHandler(this);

//OVERRIDEN METHODS SECTION

    @Override
    public void onBackPressed() {}

    /**
     * Two paths share the same layout and listeners. A restored Bundle (with useSavedState) brings
     * back screen metrics and, if play had begun, the game state and GUI z-positions. A fresh
     * launch only reads actionPoints from the Intent. Sprites are not built here because their
     * sizes depend on measured views.
     */
    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);
        // Runs before anything else on the restore path so shared state is initialized before
        // StartScreen's trackers are written below.
        if (instance != null && useSavedState){ GameInitializer.initialize(this, true);}

        // Restore path; the keys read here must match the ones onSaveInstanceState writes.
        if (instance != null && useSavedState){//Saved instance state
            DebugLog.logVerbose("createdFromSavedSTate", "creatingFromSavedSTate");

            setContentView(R.layout.activity_train_physique);
            gameView = (TrainPhysiqueCustomView)(findViewById(R.id.CustomView));
            gameView.setHandler(deathHandler);
            // Cleared first so it becomes true only when a started game is actually restored
            // below.
            loaded.storeBoolean(false);
            gameStarted = instance.getBoolean("gameStarted");
            actionPoints = instance.getInt("actionpoints");

            // The saved screen size and density go back into StartScreen's static trackers because
            // setup and touch scaling read heightTracker and widthTracker.
            StartScreen.widthTracker.storeInt(instance.getInt("screenwidth"));
            StartScreen.heightTracker.storeInt(instance.getInt("screenheight"));
            StartScreen.densityDpi = instance.getInt("screendpi");
            StartScreen.densityTracker.storeInt(StartScreen.densityDpi);

            // A started game gets its parceled GameState back and skips rebuilding sprites; ready
            // and loaded both become true, so the next focus change takes the loaded branch.
            if (gameStarted)
            {
                gameView.state = instance.getParcelable("data");

                // Holds the six z-positions written by onSaveInstanceState; each becomes a new
                // SecureVar in the same slot.
                int[] GUIzPOS = instance.getIntArray("guiElementsZpos");

                //restore gui zpos
                for (int i = 0; i < GUIzPOS.length; i++){
                    guiElements[i] = new SecureVar(GUIzPOS[i]);
                }
                // The collider is rebuilt over the restored channels rather than saved, so it
                // always matches the channels the state holds.
                gameView.collider =  new Board(gameView.state.channels);

                // With ready true, the full setup branch in onWindowFocusChanged is skipped, and
                // loaded makes it run the lighter restart branch once.
                ready.storeBoolean(true);
                loaded.storeBoolean(true);
            }
            else
            {
                // A restored game that had not started is rebuilt from scratch: a new
                // GameState(100), then the full setup on the next focus change because ready is
                // false.
                ready.storeBoolean(false);
                gameView.state = new GameState( 100);
                gameView.collider =  new Board(gameView.state.channels);
            }

            (findViewById(R.id.controlsarrows)).setOnTouchListener(new TrainPhysiqueTouchListener());
            (findViewById(R.id.controlsfire)).setOnTouchListener(new TrainPhysiqueTouchListener());
            // Four controls share the same listener class, which tells them apart by view id.
            findViewById(R.id.pause).setOnTouchListener(new TrainPhysiqueTouchListener());
            findViewById(R.id.resume).setOnTouchListener(new TrainPhysiqueTouchListener());
            (findViewById(R.id.resume)).setVisibility(View.INVISIBLE);
            (findViewById(R.id.pause)).setVisibility(View.VISIBLE);
            // The score-screen button stays hidden until a successful _TRAINRESULT reply makes it
            // visible.
            findViewById(R.id.gotoScoreScreen).setVisibility(View.INVISIBLE);
            (findViewById(R.id.gotoScoreScreen)).setOnTouchListener(new TrainPhysiqueTouchListener());
        }
        else {
            // Fresh launch; the state of gameView comes from the view itself, since only the
            // restore path assigns one here.
            setContentView(R.layout.activity_train_physique);
            gameView = (TrainPhysiqueCustomView)(findViewById(R.id.CustomView));
            gameView.setHandler(deathHandler);

            //get actionpoints
            Bundle extras = getIntent().getExtras();
            // getExtras() on an Intent with no extras returns null, so this line expects the
            // caller to pass at least one extra.
            actionPoints = extras.getInt("ActionPoints", 1);

            (findViewById(R.id.controlsarrows)).setOnTouchListener(new TrainPhysiqueTouchListener());
            (findViewById(R.id.controlsfire)).setOnTouchListener(new TrainPhysiqueTouchListener());
            findViewById(R.id.pause).setOnTouchListener(new TrainPhysiqueTouchListener());
            findViewById(R.id.resume).setOnTouchListener(new TrainPhysiqueTouchListener());
            (findViewById(R.id.resume)).setVisibility(View.INVISIBLE);
            (findViewById(R.id.pause)).setVisibility(View.VISIBLE);
            findViewById(R.id.gotoScoreScreen).setVisibility(View.INVISIBLE);
            (findViewById(R.id.gotoScoreScreen)).setOnTouchListener(new TrainPhysiqueTouchListener());
        }

        DebugLog.logVerbose("ONCREATE CALLED", "TRUE");
    }

    /**
     * Inflates the home_default menu into the action bar; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Инфлейтим меню и добавляем пункты в ActionBar
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Обработчик нажатия кнопок ActionBar'а
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The session timer is stopped first, and bounded waits let its threads settle before pause
     * and again after the view is stopped. The game is paused, the surface cleared, pending
     * end-of-run messages dropped and audio released before super.onPause.
     */
    @Override
    protected void onPause()
    {
        resumed = false;

        // Stopping the timer first keeps the session from sending more updates while the view is
        // being stopped.
        if (session != null){ session.stopTimer();}
        // Budget in milliseconds for the first wait: at 10 ms per loop, at most 20 sleeps, after
        // which pausing goes on even if the threads are still running.
        int timeoutThreads = 200;

        // Waits while either the session thread or its connection reports running, up to the 200
        // ms budget.
        if (session != null){ while ((session.running || session.connection.running) && timeoutThreads > 0){ SystemClock.sleep(10); timeoutThreads -= 10;}}
        if (session != null){ session.pause();}
        // Pauses through pauseGame only if the player has not already paused, so leaving mid-run
        // shows the resume button on return.
        if (gameView != null && !paused){ pauseGame();}
        if (gameView != null){ gameView.stop();}
        // Clears the drawn frame only while the view is visible.
        if (gameView != null && gameView.getVisibility() == View.VISIBLE){ gameView.clearSurface();}
        // Second, longer budget: up to 50 sleeps of 10 ms after the view has stopped.
        timeoutThreads = 500;

        if (session != null){ while ((session.running || session.connection.running) && timeoutThreads > 0){ SystemClock.sleep(10); timeoutThreads -= 10;}}
        // Drops queued messages with what = 1 so an end-of-run message posted before pause is not
        // handled while the activity is in the background.
        if (deathHandler != null){deathHandler.removeMessages(1);}
        // Released and set to null here; onResume and setup recreate it through initAudio when
        // null.
        if (soundPlayer != null){ soundPlayer.release(); soundPlayer = null;}

        super.onPause();
    }

    /**
     * Undoes onPause: sound is reloaded if released, the session and view resume, input is
     * unlocked and resumed is set so onWindowFocusChanged and the touch listener may act.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause sets soundPlayer to null, so this check reloads audio on every return from the
        // background.
        if (soundPlayer == null){initAudio();}
        DebugLog.logVerbose("onResume", "Called!");
        if (session != null){ session.restart();}
        if (gameView != null){ gameView.resume();}

        // Cleared here so a lock left by an unfinished request before pausing does not block input
        // after returning.
        inputLocked = false;
        resumed = true;
    }

    /**
     * Writes the keys onCreate reads back. The game state and GUI z-positions are written only
     * once gameStarted is true; otherwise a restore rebuilds everything from setup.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {

        DebugLog.logVerbose("onSaveInstanceStaTe", "onSaveInstCalled");

        // Key names must match those read in onCreate exactly, or the restored values fall back to
        // Bundle defaults.
        out.putBoolean("gameStarted", gameStarted);
        out.putInt("actionpoints", actionPoints);

        // Screen metrics go into the Bundle too, because onCreate restores them into StartScreen's
        // static trackers.
        out.putInt("screenwidth", StartScreen.widthTracker.readInt(1));
        out.putInt("screenheight", StartScreen.heightTracker.readInt(1));
        out.putInt("screendpi", StartScreen.densityTracker.readInt(1));

        // gameStarted turns true only after setup has filled every guiElements slot, so readInt
        // below does not meet a null entry.
        if (Boolean.valueOf(gameStarted))
        {
            out.putParcelable("data", gameView.state);

            // Create a new array with same size as "guiElements".
            int[] GUIzPOS= new int[guiElements.length];
            // Loop through "guiElements" and pick up all numbers.
            for(int i = 0; i < GUIzPOS.length; i++)
            {
                // Copies each z-position out of its SecureVar; with the values set in setup the
                // array is 93..98.
                GUIzPOS[i] = guiElements[i].readInt(1);
            }

            // onCreate rebuilds guiElements from this array.
            out.putIntArray("guiElementsZpos", GUIzPOS);
        }

        super.onSaveInstanceState(out);
    }

    /**
     * Setup runs here rather than in onCreate because sprite and GUI sizes come from measured
     * views, and getWidth/getHeight return 0 before layout. Nothing happens unless resumed is
     * true. A restored started game takes the loaded branch once; otherwise, while ready is false,
     * the full setup runs and sends the first _SPENDAP request.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Focus can change before onResume or after onPause; only a resumed activity may build the
        // session or sprites.
        if (resumed){

            // Restored-game path: the sprites already exist in the parceled state, so only the
            // session, view references and view bounds are set up again.
            if (loaded.boolValue){

                loaded.verifyType("boolean");

                gameView.setBaseFPS(60);

                if (soundPlayer == null){initAudio();}

                // A new session is created each time this branch runs; the trigger handler
                // receives its replies.
                session = new ServerThread(this, triggerHandler);
                session.start3();

                scrollingBackground = (ScrollingImageViewDO)findViewById(R.id.scrolling_background);

                buttons[3] = findViewById(R.id.gotoScoreScreen);
                buttons[4] = findViewById(R.id.pause);
                buttons[5] = findViewById(R.id.resume);

                // The session is marked ready and restarted before the view starts so updates flow
                // as soon as play resumes.
                session.markReady();
                session.restart();

                logViewBounds(gameView);
                gameView.start();
                inputLocked = false;
                // The restored game always opens paused, so the player must press resume, which
                // needs nameB to read VALIDSESSION.
                pauseGame();

                // Cleared so later focus changes do not rebuild the session again.
                loaded.storeBoolean(false);
            }
            else if (!Boolean.valueOf(ready.boolValue))
            {
                // Full setup path; it runs until ready is set true at its end.
                ready.verifyType("boolean");

                if (soundPlayer == null){initAudio();}

                session = new ServerThread(this, triggerHandler);
                session.start3();

                // Channel layout: 2 for the dragon, 3..12 for ten fireballs, 13..92 for eighty
                // enemies and 93..98 for the GUI.
                int[] fireballRef = new int[10];
                int[] enemyRef = new int[80];

                //needs 80
                for (int i = 13; i < 93; i++) {
                    // i = 13 goes into slot 0 and i = 92 into slot 79, so enemyRef runs 13..92.
                    enemyRef[i - 13 /*shift*/] = i;
                }

                for (int i = 3; i < 13; i++) {
                    // i = 3 goes into slot 0 and i = 12 into slot 9, so fireballRef runs 3..12.
                    fireballRef[i - 3 /*shift*/] = i;
                }

                // modeB is set to the first fireball channel, 3.
                gameView.state.modeB = fireballRef[0];

                for (int i = 93; i < 99; i++) {
                    // i = 93 goes to guiElements[0] and i = 98 to guiElements[5].
                    guiElements[i - 93 /*shift*/] = new SecureVar(i);
                }

                // These ranges tell the view which channels are the dragon, the fireballs and the
                // enemies, and must match the arrays filled above.
                gameView.setDragonZpos(2);
                gameView.setFireballsZposStart(fireballRef[0]);
                gameView.setFireballsZposEnd(fireballRef[9]);
                gameView.setEnemiesZposStart(enemyRef[0]);
                gameView.setEnemiesZposEnd(enemyRef[79]);

                for (int i = 0 /*shift*/; i < guiElements.length; i++) {
                    // Copies the six GUI z-positions 93..98 into state.offsets slots 0..5.
                    gameView.state.offsets[i] = guiElements[i].intValue;
                }

                gameView.setBaseFPS(60);

                // All sprite sizes below scale by screen height against a 768 px reference.
                int _height = StartScreen.heightTracker.readInt(1);

                // Example: a 1080 px high screen gives 1080 / 768 = 1.40625; a 768 px screen gives
                // 1.0 and keeps every base size.
                float scaleForDevice = ((float)_height/768f);
                DebugLog.logVerbose("ScaleForDev: ", String.valueOf(scaleForDevice));

                //FOR OTHER PARAMETERS PLAYER PREF

                SharedPreferences pref = getSharedPreferences("StoredInfo", MODE_PRIVATE);

                // Views found here are used by pauseGame, resumeGame and the handlers, which read
                // them later without a null check.
                scrollingBackground = (ScrollingImageViewDO)findViewById(R.id.scrolling_background);

                buttons[3] = findViewById(R.id.gotoScoreScreen);
                buttons[4] = findViewById(R.id.pause);
                buttons[5] = findViewById(R.id.resume);

                // Bitmap options set up here; RGB_565 is used with dithering.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                options.inMutable = false;

                // Bitmaps loaded through this loader are stored in StartScreen's static slots, so
                // later runs reuse them instead of loading again.
                BitmapLoader bitmapLoader = new BitmapLoader();

                //dragon sprite
                gameView.addSprite(2, "dragonrace1_train", false, false, 3, 0, Math.round(scaleForDevice*144)*22, Math.round(scaleForDevice*90), "PX", true);
                // The dragon sprite added above is 22 frames wide: at scale 1.40625, round(144 ×
                // 1.40625) = round(202.5) = 203 per frame, so the strip is 203 × 22 = 4466 px wide
                // and round(126.5) = 127 px high.
                gameView.setSpriteSpeed(22, 2);
                gameView.state.channels[2].resetFrameSize(0);
                gameView.setSpriteDuration(2, 30);
                // The dragon sits 965 scaled px left of the right edge and is centered vertically.
                // Example: width 1920 and height 1080 give x = round(1920 − 1357.03) = 563 and y =
                // 540 − 126 / 2 = 477.
                gameView.moveSprite(2, Math.round(((float)StartScreen.widthTracker.readInt(1) - (965f*scaleForDevice))),  (_height / 2) - (int)(90f*scaleForDevice) / 2);
                gameView.state.channels[2].setFirstFrame(0);
                gameView.state.channels[2].setState(0,true);
                gameView.state.channels[2].setVisible(true);
                // The mixer's speedLimit is the screen height minus the dragon channel's
                // heightValue.
                gameView.state.mixer.speedLimit.storeFloat((float)StartScreen.heightTracker.readInt(1) - gameView.state.channels[2].heightValue.readInt(1));

                // The fireball bitmap is loaded only while the shared slot is empty; all ten
                // fireball channels then share that one bitmap.
                if (StartScreen.sharedBitmap == null) {
                    StartScreen.sharedBitmap = bitmapLoader.loadDrawableByName("fireball", false, false, (int)(864f*scaleForDevice), (int)(56f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                //fireball sprites
                for (int i = 0; i < 10; i++) {

                    // Each fireball reuses StartScreen.sharedBitmap rather than loading its own
                    // copy.
                    gameView.addSpriteWithBitmap(fireballRef[i], "fireball", false, false, 1, 0, (int)(864f*scaleForDevice), (int)(56f*scaleForDevice), "PX", true, StartScreen.sharedBitmap);
                    gameView.setSpriteSpeed(6, fireballRef[i]);
                    gameView.state.channels[fireballRef[i]].resetFrameSize(0);
                    gameView.setSpriteDuration(fireballRef[i], 30);
                    gameView.state.channels[fireballRef[i]].setFirstFrame(0);
                    // Fireballs start at x equal to the screen width, at the right edge of the
                    // screen.
                    gameView.moveSprite(fireballRef[i], StartScreen.widthTracker.readInt(1), 0);
                    gameView.state.channels[fireballRef[i]].setState(1, true);
                    gameView.state.channels[fireballRef[i]].markDirty(10, 11, 11, 11);
                    gameView.state.channels[fireballRef[i]].setVisible(true);
                    gameView.state.channels[fireballRef[i]].depthValue.storeInt(10);
                }


                // Spawn values scale with the device too; at 1.40625, 220 becomes round(309.375) =
                // 309.
                gameView.state.mixer.configureSpawn(1, 1, 3, Math.round(220f*scaleForDevice), 0);

                // Same load-once rule for the seven enemy, power-up and effect bitmaps in
                // buttonBitmaps 0..6; each frame strip has 13 frames, except the explosion and
                // collision strips, which have 8.
                if (StartScreen.buttonBitmaps[0] == null) {
                    StartScreen.buttonBitmaps[0] = bitmapLoader.loadDrawableByName("training_physique_enemy1", false, false, Math.round(152f*scaleForDevice)*13, (int)(76f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[1] == null) {
                    StartScreen.buttonBitmaps[1] = bitmapLoader.loadDrawableByName("training_physique_enemy2", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[2] == null) {
                    StartScreen.buttonBitmaps[2] = bitmapLoader.loadDrawableByName("training_physique_enemy3", false, false, Math.round(126f*scaleForDevice)*13, (int)(63f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[3] == null) {
                    StartScreen.buttonBitmaps[3] = bitmapLoader.loadDrawableByName("training_physique_powerup1", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[4] == null) {
                    StartScreen.buttonBitmaps[4] = bitmapLoader.loadDrawableByName("training_physique_powerup2", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[5] == null) {
                    StartScreen.buttonBitmaps[5] = bitmapLoader.loadDrawableByName("training_physique_explosion", false, false, Math.round(261f*scaleForDevice)*8, (int)(144f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                if (StartScreen.buttonBitmaps[6] == null) {
                    StartScreen.buttonBitmaps[6] = bitmapLoader.loadDrawableByName("training_physique_collision", false, false, Math.round(261f*scaleForDevice)*8, (int)(144f*scaleForDevice), "PX", true);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                //Enemy sprites
                for (int i = 0; i < 80; i++) {
                    // Every one of the 80 enemy channels gets all seven bitmaps as frames 0..6:
                    // three enemy kinds, two power-ups, an explosion and a collision, all shared
                    // from buttonBitmaps.
                    gameView.addSpriteWithBitmap(enemyRef[i], "training_physique_enemy1", false, false, 7, 0, Math.round(152f*scaleForDevice)*13, (int)(76f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[0]);

                    // The sizes passed for each frame must match those used when the shared bitmap
                    // was loaded above, or frames will be cut at the wrong width.
                    gameView.state.channels[enemyRef[i]].setFrameBitmap(1, "training_physique_enemy2", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[1]);
                    gameView.state.channels[enemyRef[i]].setFrameBitmap(2, "training_physique_enemy3", false, false, Math.round(126f*scaleForDevice)*13, (int)(63f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[2]);

                    gameView.state.channels[enemyRef[i]].setFrameBitmap(3, "training_physique_powerup1", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[3]);
                    gameView.state.channels[enemyRef[i]].setFrameBitmap(4, "training_physique_powerup2", false, false, Math.round(144f*scaleForDevice)*13, (int)(72f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[4]);

                    // Frames 5 and 6 use the larger 261 × 144 base strips.
                    gameView.state.channels[enemyRef[i]].setFrameBitmap(5, "training_physique_explosion", false, false, Math.round(261f*scaleForDevice)*8, (int)(144f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[5]);
                    gameView.state.channels[enemyRef[i]].setFrameBitmap(6, "training_physique_collision", false, false, Math.round(261f*scaleForDevice)*8, (int)(144f*scaleForDevice), "PX", true, StartScreen.buttonBitmaps[6]);

                    gameView.setSpriteSpeed(13, enemyRef[i]);

                    gameView.state.channels[enemyRef[i]].setFrameCountAt(5, 8);
                    gameView.state.channels[enemyRef[i]].setFrameCountAt(6, 8);
                    // The two effect frames are shifted up and left by a quarter of their frame
                    // size, so the larger effect lines up over the smaller enemy frame it
                    // replaces.
                    gameView.state.channels[enemyRef[i]].setOffset(5, -Math.round(gameView.state.channels[enemyRef[i]].frameWidth[5] * 0.25f), -Math.round(gameView.state.channels[enemyRef[i]].frameHeight[5] * 0.25f));
                    gameView.state.channels[enemyRef[i]].setOffset(6, -Math.round(gameView.state.channels[enemyRef[i]].frameWidth[6] * 0.25f), -Math.round(gameView.state.channels[enemyRef[i]].frameHeight[6] * 0.25f));

                    gameView.setSpriteDuration(enemyRef[i], 30);
                    gameView.setFrameBrowsingBackAndFourth(enemyRef[i]);
                    gameView.state.channels[enemyRef[i]].setFirstFrame(0);
                    // Enemies start hidden at x = −200 and are made visible later by the game
                    // logic.
                    gameView.moveSprite(enemyRef[i], -200, 0);
                    gameView.state.channels[enemyRef[i]].setState(2, true);
                    gameView.state.channels[enemyRef[i]].markDirty(10, 11, 11, 11);
                    gameView.state.channels[enemyRef[i]].setVisible(false);

                }

                // Three more spawn setups, with scaled values 120, 148 and 180 (169, 208 and 253
                // at 1.40625).
                gameView.state.mixer.configureSpawn(2, 2, 3, Math.round(120f*scaleForDevice), 0);
                gameView.state.mixer.configureSpawn(3, 2, 3, Math.round(148f*scaleForDevice), 0);
                gameView.state.mixer.configureSpawn(4, 2, 3, Math.round(180f*scaleForDevice), 0);

                // GUI sprites copy the size and position of their layout views, which are measured
                // by the time focus arrives.
                View thumb = ((View)findViewById(R.id.controlsarrowsgraphics));

                //arrows button sprite
                gameView.addSprite(guiElements[0].readInt(1), "gui_train_physique_arrows", false, false, 1, 0, thumb.getWidth(), thumb.getHeight(), "PX", true);
                // guiElements[0] (channel 93) draws the arrow control at the place of
                // controlsarrowsgraphics.
                gameView.setSpriteSpeed(1, guiElements[0].intValue);
                gameView.setSpriteGroup(guiElements[0].intValue, (int)thumb.getX(), (int)thumb.getY());
                gameView.state.channels[guiElements[0].intValue].setFirstFrame(0);
                gameView.state.channels[guiElements[0].intValue].setVisible(true);

                thumb = ((View)findViewById(R.id.controlsfiregraphics));

                //fire button sprite
                gameView.addSprite(guiElements[1].readInt(1), "button_fire_default", false, false, 2, 0, thumb.getWidth(), thumb.getHeight(), "PX", true);
                // The fire button gets two frames, 0 for released and 1 for pressed.
                gameView.state.channels[guiElements[1].intValue].setFrame(1, "button_fire_pressed", false, false, thumb.getWidth(), thumb.getHeight(), "PX", true);
                gameView.setSpriteSpeed(1, guiElements[1].intValue);
                gameView.setSpriteGroup(guiElements[1].intValue, (int)thumb.getX(), (int)thumb.getY());
                gameView.state.channels[guiElements[1].intValue].setFirstFrame(0);
                gameView.state.channels[guiElements[1].intValue].setVisible(true);

                //pause button sprite
                gameView.addSprite(guiElements[5].readInt(1), "button_pause", false, false, 2, 0, DensityUtils.dpToPx(35), DensityUtils.dpToPx(35), "PX", true);
                // The pause button's frame 1 is its resume image; pauseGame selects frame 1 and
                // resumeGame frame 0.
                gameView.state.channels[guiElements[5].intValue].setFrame(1, "button_resume", false, false, DensityUtils.dpToPx(35), DensityUtils.dpToPx(35), "PX", true);
                gameView.setSpriteSpeed(1, guiElements[5].intValue);
                gameView.setSpriteGroup(guiElements[5].intValue, DensityUtils.dpToPx(8), DensityUtils.dpToPx(6));
                gameView.state.channels[guiElements[5].intValue].setFirstFrame(0);
                gameView.state.channels[guiElements[5].intValue].setVisible(true);

                thumb = ((View)findViewById(R.id.gotoScoreScreen));

                //score screen button sprite
                gameView.addSprite(guiElements[3].readInt(1), "overrun", false, false, 1, 0, thumb.getWidth(), thumb.getHeight(), "PX", true);
                gameView.setSpriteSpeed(1, guiElements[3].intValue);
                gameView.setSpriteGroup(guiElements[3].intValue, (int)thumb.getX(), (int)thumb.getY());
                gameView.state.channels[guiElements[3].intValue].setFirstFrame(0);

                // guiElements[4] is the score panel, 184 × 51 dp with three text blocks;
                // guiElements[3] above stays invisible until the result reply.
                gameView.addSprite(guiElements[4].readInt(1), "train_gui", false, false, 4, 4, DensityUtils.dpToPx(184), DensityUtils.dpToPx(51), "PX", true);
                gameView.setSpriteSpeed(1, guiElements[4].intValue);
                gameView.state.channels[guiElements[4].intValue].setScale(1f);

                //Score text block
                gameView.setSpriteText(guiElements[4].intValue, "14653", -1, 32, StartScreen.boldFont, 3.0f, 0.0f, 0.4f);
                // The third text block shows the current value of state.levelB.
                gameView.setSpriteText(guiElements[4].intValue, "+3.5%", -1, 32, StartScreen.boldFont, 0.0f, 0.0f, 0.74f);
                gameView.setSpriteText(guiElements[4].intValue, String.valueOf(gameView.state.levelB.intValue), -1, 32, StartScreen.boldFont, 2.2f, 1.0f, 0.39f);

                gameView.setSpriteGroup(guiElements[4].intValue, 0, 0);
                gameView.state.channels[guiElements[4].intValue].setFirstFrame(0);
                gameView.state.channels[guiElements[4].intValue].setVisible(true);

                // The health bar has four frames, 0..3, and sits at the panel's left edge.
                gameView.addSprite(guiElements[2].readInt(1), "train_healthbar_0", false, false, 4, 0, DensityUtils.dpToPx(90), DensityUtils.dpToPx(17), "PX", true);
                gameView.state.channels[guiElements[2].intValue].setFrame(1, "train_healthbar_1", false, false, DensityUtils.dpToPx(90), DensityUtils.dpToPx(17), "PX", true);
                gameView.state.channels[guiElements[2].intValue].setFrame(2, "train_healthbar_2", false, false, DensityUtils.dpToPx(90), DensityUtils.dpToPx(17), "PX", true);
                gameView.state.channels[guiElements[2].intValue].setFrame(3, "train_healthbar_3", false, false, DensityUtils.dpToPx(90), DensityUtils.dpToPx(17), "PX", true);
                gameView.setSpriteSpeed(1, guiElements[2].intValue);
                gameView.state.channels[guiElements[2].intValue].setFirstFrame(3);
                gameView.state.channels[guiElements[2].intValue].setFirstFrame(0);
                // The bar sits 0.87 of the panel's bitmap height down; for a 153 px panel that is
                // round(133.11) = 133.
                gameView.setSpriteGroup(guiElements[2].intValue, 0, Math.round(gameView.state.channels[guiElements[4].intValue].getBitmapHeight() * 0.87f));
                gameView.state.channels[guiElements[2].intValue].setVisible(true);

                // Each skin setting is read from the StoredInfo preferences with a default of 1,
                // and the combined filter tints the dragon on channel 2.
                colorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(pref.getInt("skincolorbri", 1), pref.getInt("skincolorcon", 1), pref.getInt("skincolorsat", 1), pref.getInt("skincolorhue", 1));

                // Channel 2 is the dragon set up above.
                gameView.setSpriteFilter(colorFilter, 2);

                logViewBounds(gameView);

                DebugLog.logVerbose("Checking validation", "validationString");

                // A random value of length 10 is stored in nameA; it is sent with the spend
                // request and later hashed to check the server's reply.
                gameView.state.nameA.storeString(String.valueOf(RandomUtils.generate(10)));

                // The first request spends actionPoints under the _SPENDAP tag with nameA for
                // validation; its reply comes back to TriggerMessageHandler, which starts play
                // only if the check passes.
                session.setRequestType("Request");
                session.appendRaw("_SPENDAP");
                session.appendServerValidation(gameView.state.nameA.readString(1));
                session.appendUpdateSpendAp(actionPoints);
                session.setUpdateWithDelay( 0.2f, true);
                
                // session was created at the top of this branch, so the check always passes here.
                if (session != null){ session.restart();}

                session.markReady();
                // Setting ready last keeps the touch listener idle until every sprite and the
                // first request exist, and stops this branch from running again.
                ready.storeBoolean(true);
            }
        }

        DebugLog.logVerbose("On window Focus", "true");
    }

//GAME LOGIC SECTION

    private void initAudio()
    {
        // Called from onResume and both setup paths whenever soundPlayer is null.
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
    }

    /**
     * Run last by finishWithResult after finish(); clearing gameView and the button views makes
     * later code see null.
     */
    private void resetState()
    {
        ready.storeBoolean(false);
        resumed = paused = false;
        colorFilter = null;
        // After this, anything that reads gameView without a null check fails, so nothing should
        // run that code once the activity has finished.
        gameView = null;

        for (int i = 0; i < buttons.length; i++){ buttons[i] = null;}
    }

    /**
     * Reads the game view's on-screen position and size, logs them and passes them to
     * setAllSpriteParams; it needs a measured view, so it is called only from
     * onWindowFocusChanged.
     */
    private void logViewBounds(TrainPhysiqueCustomView v) {
        int id = v.getId();

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int xCoordinate = location[0];
        int yCoordinate = location[1];
        int width = v.getWidth();
        int height = v.getHeight();

        DebugLog.logVerbose("View X", Integer.toString(xCoordinate));
        DebugLog.logVerbose("View Y", Integer.toString(yCoordinate));
        DebugLog.logVerbose("View Width", Integer.toString(width));
        DebugLog.logVerbose("View Height", Integer.toString(height));

        // Location is in screen coordinates from getLocationOnScreen, so it includes any status
        // bar offset.
        v.setAllSpriteParams(xCoordinate, yCoordinate, width, height);
    }

    /**
     * If the train track is not already playing on the music channel it is started; otherwise the
     * running music is faded back up.
     */
    private void playTrainMusic()
    {
        if (StartScreen.soundManager != null)
        {
            // Checking first avoids restarting the track from the beginning after a pause.
            if (!StartScreen.soundManager.isPlayingResource("music", "train"))
            {
                StartScreen.soundManager.playSound("music", "train", 0.8f, 0.6f, false, 600);
            }
            else{
                StartScreen.soundManager.fadeSound("music", 0.8f, 0.6f, false);
            }
        }
    }

    /**
     * Shared by pauseGame and the end-of-run handler; it does nothing when
     * StartScreen.soundManager is null.
     */
    private void lowerMusic()
    {
        if (StartScreen.soundManager != null)
        {StartScreen.soundManager.fadeSound("music", 0.5f, 0.0f, false);}
    }

    /**
     * Builds the result Intent, stops the session and the view, waits for their threads, then
     * shuts down, releases audio and finishes. success picks RESULT_OK or RESULT_CANCELED;
     * _details is passed back as "Details", for example "notenoughap" when the server refuses the
     * spend.
     */
    protected void finishWithResult(boolean success, String _details)
    {
        resumed = false;

        Intent result = new Intent();
        // Game 1 identifies this mini-game to the caller, and Score is state.levelC at the moment
        // of finishing.
        result.putExtra("Game", 1);
        result.putExtra("Score", gameView.state.levelC.readInt(1));
        result.putExtra("ActionPoints", actionPoints);
        result.putExtra("Details", _details);

        // One budget of 1000 ms is shared by both waits below, so together they sleep at most 100
        // times.
        int timeoutThreads = 1000;
        if (success){ setResult(RESULT_OK, result);} else { setResult(RESULT_CANCELED, result);}

        if (session != null){ session.stopTimer();}
        if (gameView != null){ gameView.start();gameView.stopRunning();}

        // The session and connection threads are waited on first, then the view's thread, with
        // whatever remains of the budget.
        if (session != null){ while ((session.running || session.connection.running) && timeoutThreads > 0){ SystemClock.sleep(10); timeoutThreads -= 10;}}
        if (gameView != null){ while (gameView.threadAlive && timeoutThreads > 0){ SystemClock.sleep(10); timeoutThreads -= 10;}}
        // Pending messages with what = 1 are dropped from both handlers so no reply or end-of-run
        // message reaches the activity after shutdown.
        deathHandler.removeMessages(1);
        triggerHandler.removeMessages(1);
        if (session != null){ session.shutdown();}
        if (gameView != null){ gameView.reset();}
        if (soundPlayer != null){ soundPlayer.release(); soundPlayer = null;}

        // resetState runs after finish(), which schedules the activity's teardown rather than
        // running it at once.
        finish();
        resetState();
    }

    /**
     * Stops the game loop and waits up to 300 ms for its thread, switches the pause sprite to its
     * resume frame, halts the background and swaps the pause view for the resume view. It is
     * called by the pause button, by onPause and by the restore path.
     */
    public void pauseGame() {

        paused = true;

        //lower music volume
        lowerMusic();

        // queueStart and stopRunning are called in this order before the wait loop.
        if (gameView != null) {gameView.queueStart();}
        if (gameView != null) {gameView.stopRunning();}

        // Up to 30 sleeps of 10 ms while threadAlive stays true.
        int timeoutThreads = 300;
        if (gameView != null){ while (gameView.threadAlive && timeoutThreads > 0){ SystemClock.sleep(10); timeoutThreads -= 10;}}
        if (gameView != null){ gameView.stop();}
        // guiElements[5] is null until setup has run, so the sprite frame changes only once the
        // GUI exists.
        if (gameView != null && guiElements[5] != null) {gameView.state.channels[guiElements[5].readInt(1)].setFirstFrame(1);}
        if (gameView != null) {gameView.resume();}

        if (scrollingBackground != null) {scrollingBackground.stopScrolling();}

        // Only one of pause and resume is enabled and visible at a time; resumeGame makes the
        // opposite swap.
        findViewById(R.id.pause).setEnabled(false);
        findViewById(R.id.pause).setFocusable(false);
        findViewById(R.id.resume).setEnabled(true);
        findViewById(R.id.resume).setFocusable(true);
        findViewById(R.id.resume).setVisibility(View.VISIBLE);
        findViewById(R.id.pause).setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses pauseGame and brings the music back. It needs gameView, guiElements[5] and
     * scrollingBackground to be set, which the touch listener ensures by requiring ready and a
     * VALIDSESSION.
     */
    public void resumeGame() {

        // The game loop restarts before the GUI changes, so the frame switch below shows up in the
        // running view.
        gameView.start();
        gameView.state.channels[guiElements[5].readInt(1)].setFirstFrame(0);
        scrollingBackground.startScrolling();

        findViewById(R.id.pause).setEnabled(true);
        findViewById(R.id.pause).setFocusable(true);
        findViewById(R.id.resume).setEnabled(false);
        findViewById(R.id.resume).setFocusable(false);
        findViewById(R.id.resume).setVisibility(View.INVISIBLE);
        findViewById(R.id.pause).setVisibility(View.VISIBLE);

        // paused is cleared before the music comes back, so onPause will pause again if the app
        // leaves now.
        paused = false;

        playTrainMusic();
    }

// UI HANDLERS SECTION

    private static class TriggerMessageHandler extends Handler
    {
        /**
         * Held weakly so a queued reply does not keep a finished activity alive; handleMessage
         * returns when it has been collected.
         */
        private final WeakReference<TrainPhysique> physiqueRef;

        public TriggerMessageHandler(TrainPhysique physique)
        {
            physiqueRef = new WeakReference<TrainPhysique>(physique);
        }

        /**
         * Routes a session reply by the text of its "trigger" string: _SPENDAP replies start play
         * or end the game, and _TRAINRESULT replies show the score-screen button. In both,
         * failures are resent with growing delays and the input lock is set while a resend is
         * pending. Any other trigger just unlocks input.
         */
        @Override
        public void handleMessage(Message m)
        {
            TrainPhysique physique = physiqueRef.get();
            if (physique == null)
            {
                return;
            }

            // The trigger is read from the message Bundle; a message without the "trigger" key
            // gives null here.
            String trigger = m.getData().getString("trigger");
            boolean locked = false;

            // Reply to the spend request sent at setup.
            if (trigger.contains("_SPENDAP")) {

                if (trigger.contains("FAIL"))
                {
                    // Authentication failures are checked before the trigger's failure kind, so
                    // while defaultRetries is below 5 they take this branch even if the trigger
                    // also says FAIL_client or FAIL_server. The delay grows 0.45 per retry: with 3
                    // retries it is 0.2 + 1.35 = 1.55.
                    if (String.valueOf(physique.session.authResult).equals("AUTHENTICATION_FAILED") && ((physique.session.defaultRetries < 5)))
                    {
                        physique.session.setRequestType("Request");
                        physique.session.appendRaw("_SPENDAP");
                        physique.session.appendServerValidation(physique.gameView.state.nameA.readString(1));
                        physique.session.appendUpdateSpendAp(physique.actionPoints);
                        physique.session.setUpdateWithDelay( 0.2f + (physique.session.defaultRetries * 0.45f), true);
                    }
                    else if (String.valueOf(physique.session.authResult).equals("AUTHENTICATION_FAILED") && (physique.session.defaultRetries >= 5)){
                        // After five authentication failures the session is stopped, onPause is
                        // called directly and the app is restarted through AppRestarter.
                        physique.session.setResumed(false);
                        physique.inputLocked = false;
                        
                        physique.onPause();

                        AppRestarter.restartApp(physique);
                        return;
                    }
                    else if (trigger.contains("FAIL_client"))
                    {
                        // Client-side failure: the same spend request is rebuilt with nameA and
                        // actionPoints; a broken client waits 0.5 instead of 1.5.
                        physique.session.setRequestType("Request");
                        physique.session.appendRaw("_SPENDAP");
                        physique.session.appendServerValidation(physique.gameView.state.nameA.readString(1));
                        physique.session.appendUpdateSpendAp(physique.actionPoints);

                        if (trigger.contains("FAIL_client_broken"))
                        {
                            // After either delay the code falls through to the lock below, so
                            // input stays blocked until the resend is answered.
                            physique.session.setUpdateWithDelay( 0.5f, true);
                        }
                        else
                        {
                            physique.session.setUpdateWithDelay( 1.5f, true);
                        }
                    }
                    else if (trigger.contains("FAIL_server"))
                    {
                        // A NOTALLOWED answer from the server ends the game as cancelled with
                        // details "notenoughap".
                        if (trigger.contains("NOTALLOWED"))
                        {
                            DebugLog.logVerbose("Server says NOT ALLOWED ", trigger);

                            physique.session.setResumed(false);
                            physique.finishWithResult(false, "notenoughap");
                            return;
                        }
                        else
                        {
                            // Any other server failure is resent after the longest delay, 5, with
                            // input locked.
                            physique.session.setRequestType("Request");
                            physique.session.appendRaw("_SPENDAP");
                            physique.session.appendServerValidation(physique.gameView.state.nameA.readString(1));
                            physique.session.appendUpdateSpendAp(physique.actionPoints);
                            physique.session.setUpdateWithDelay( 5f, true);
                            locked = true;
                            physique.inputLocked = locked;
                            return;
                        }
                    }
                    else
                    {
                        // A FAIL trigger matching none of the cases above unlocks input and sends
                        // nothing.
                        physique.inputLocked = locked;
                        return;
                    }

                    // Reached by the authentication retry and client failure branches, so input
                    // stays locked while the resend is pending.
                    locked = true;
                    physique.inputLocked = locked;
                    return;
                }
                else
                {
                    // A success reply can still carry NOTALLOWED, which is handled the same way as
                    // the server refusal above.
                    if (trigger.contains("NOTALLOWED"))
                    {
                        DebugLog.logVerbose("Server says NOT ALLOWED ", trigger);

                        physique.session.setResumed(false);
                        physique.finishWithResult(false, "notenoughap");
                    }
                    else
                    {
                        // The expected reply is the MD5 of nameA with "VALIDATION_SALT" inserted
                        // after its first three characters; substring(0, 3) needs nameA to hold at
                        // least three characters.
                        String verificationString = Md5Util.md5((physique.gameView.state.nameA.readString(1)).substring(0, 3) + "VALIDATION_SALT" + (physique.gameView.state.nameA.readString(1)).substring(3));

                        // String.valueOf turns a null serverMessage into the text "null", so a
                        // missing message fails the match instead of throwing here.
                        if (String.valueOf(physique.session.serverMessage).equals(verificationString))
                        {
                            // VALIDSESSION in nameB is what the resume button checks, so a game
                            // that never passed this check cannot be resumed.
                            physique.gameView.state.nameB.storeString("VALIDSESSION");

                            DebugLog.logVerbose("ServerLEGIT", physique.session.serverMessage + "=" + verificationString);

                            physique.gameView.start();

                            //restart background scrolling
                            if (physique.scrollingBackground != null) {
                                physique.scrollingBackground.stopScrolling();
                                physique.scrollingBackground.startScrolling();
                            }

                            if (StartScreen.soundManager != null) {StartScreen.soundManager.clearPausePosition("train");}

                            physique.playTrainMusic();

                            physique.gameStarted = true;
                            locked = false;
                            physique.inputLocked = locked;
                        }
                        else
                        {
                            // A reply that fails the check ends the game as cancelled with empty
                            // details.
                            physique.finishWithResult(false, "");
                        }
                    }

                    // Every success-path outcome clears the session's resumed flag before
                    // returning.
                    physique.session.setResumed(false);
                    return;
                }
            }
            else if (trigger.contains("_TRAINRESULT")) {

                // Reply to the score report sent by DeathMessageHandler or by one of the resends
                // below.
                if (trigger.contains("FAIL"))
                {
                    // Same retry order as for _SPENDAP, but each resend rebuilds the whole score
                    // report: exp, tag, optional _retry suffix, scores and a fresh hash.
                    if (String.valueOf(physique.session.authResult).equals("AUTHENTICATION_FAILED") && ((physique.session.defaultRetries < 5)))
                    {
                        physique.session.setRequestType("Request");
                        physique.session.appendExp();
                        physique.session.appendRaw("_TRAINRESULT");

                        if (trigger.contains("_retry") || trigger.contains("FAIL_client_broken"))
                        {
                            // The _retry suffix is added to the buffer right after the
                            // _TRAINRESULT tag when the failed request was itself a retry or the
                            // client was broken.
                            physique.session.requestBuffer = physique.session.requestBuffer + "_retry";
                        }

                        physique.session.appendScores();

                        //Getting hash for result
                        String scoreVerification = String.valueOf(physique.session.requestNumber) + "VALIDATION_SALT" + physique.gameView.state.nameA.readString(1) + String.valueOf(physique.gameView.state.levelC.readInt(1));
                        // The score hash is the MD5 of requestNumber, "VALIDATION_SALT", nameA and
                        // the score levelC joined as text, for example "7" + "VALIDATION_SALT" +
                        // nameA + "1200".
                        scoreVerification = Md5Util.md5(scoreVerification);

                        // The train payload is actionPoints, score and hash joined by colons, such
                        // as "3:1200:" followed by the hash.
                        physique.session.appendTrain("physique", String.valueOf(physique.actionPoints) + ":" + String.valueOf(physique.gameView.state.levelC.readInt(1)) + ":" + scoreVerification);

                        // With 4 retries the delay is 0.2 + 1.8 = 2.0.
                        physique.session.setUpdateWithDelay( 0.2f + (physique.session.defaultRetries * 0.45f), true);
                        locked = true;
                        physique.inputLocked = locked;
                        return;
                    }
                    else if (String.valueOf(physique.session.authResult).equals("AUTHENTICATION_FAILED") && (physique.session.defaultRetries >= 5)){
                        // After five authentication failures the app restarts the same way as for
                        // _SPENDAP.
                        physique.session.setResumed(false);
                        physique.inputLocked = false;

                        physique.onPause();

                        AppRestarter.restartApp(physique);
                        return;
                    }
                    else if (trigger.contains("FAIL_client"))
                    {
                        // Client-side failure: the report is rebuilt and resent after 0.5 for a
                        // broken client or 1.5 otherwise.
                        physique.session.setRequestType("Request");
                        physique.session.appendExp();
                        physique.session.appendRaw("_TRAINRESULT");

                        if (trigger.contains("_retry") || trigger.contains("FAIL_client_broken"))
                        {
                            physique.session.requestBuffer = physique.session.requestBuffer + "_retry";
                        }

                        physique.session.appendScores();

                        //Getting hash for result
                        String scoreVerification = String.valueOf(physique.session.requestNumber) + "VALIDATION_SALT" + physique.gameView.state.nameA.readString(1) + String.valueOf(physique.gameView.state.levelC.readInt(1));
                        scoreVerification = Md5Util.md5(scoreVerification);

                        physique.session.appendTrain("physique", String.valueOf(physique.actionPoints) + ":" + String.valueOf(physique.gameView.state.levelC.readInt(1)) + ":" + scoreVerification);

                        if (trigger.contains("FAIL_client_broken"))
                        {
                            physique.session.setUpdateWithDelay( 0.5f, true);
                        }
                        else
                        {
                            physique.session.setUpdateWithDelay( 1.5f, true);
                        }

                        locked = true;
                        physique.inputLocked = locked;
                        return;
                    }
                    else if (trigger.contains("FAIL_server"))
                    {
                        if (trigger.contains("NOTALLOWED"))
                        {
                            // The server may refuse a score report once: the first refusal is
                            // resent with _retry at 0.5, and a refusal of that retry ends the game
                            // as cancelled.
                            if (trigger.contains("_retry"))
                            {
                                DebugLog.logVerbose("Server says NOT ALLOWED ", trigger);

                                physique.session.setResumed(false);
                                physique.finishWithResult(false, "");
                                return;
                            }
                            else {

                                // Resend of a refused report, always marked _retry so a second
                                // refusal takes the branch above.
                                physique.session.setRequestType("Request");
                                physique.session.appendExp();
                                physique.session.appendRaw("_TRAINRESULT");
                                physique.session.requestBuffer = physique.session.requestBuffer + "_retry";
                                physique.session.appendScores();

                                //Getting hash for result
                                String scoreVerification = String.valueOf(physique.session.requestNumber) + "VALIDATION_SALT" + physique.gameView.state.nameA.readString(1) + String.valueOf(physique.gameView.state.levelC.readInt(1));
                                scoreVerification = Md5Util.md5(scoreVerification);

                                physique.session.appendTrain("physique", String.valueOf(physique.actionPoints) + ":" + String.valueOf(physique.gameView.state.levelC.readInt(1)) + ":" + scoreVerification);
                                physique.session.setUpdateWithDelay( 0.5f, true);

                                locked = true;
                                physique.inputLocked = locked;
                                return;
                            }

                        }
                        else
                        {
                            // Other server failures are resent without _retry after 5 and then
                            // fall through to the lock below.
                            physique.session.setRequestType("Request");
                            physique.session.appendExp();
                            physique.session.appendRaw("_TRAINRESULT");
                            physique.session.appendScores();

                            //Getting hash for result
                            String scoreVerification = String.valueOf(physique.session.requestNumber) + "VALIDATION_SALT" + physique.gameView.state.nameA.readString(1) + String.valueOf(physique.gameView.state.levelC.readInt(1));
                            scoreVerification = Md5Util.md5(scoreVerification);

                            physique.session.appendTrain("physique", String.valueOf(physique.actionPoints) + ":" + String.valueOf(physique.gameView.state.levelC.readInt(1)) + ":" + scoreVerification);
                            // This branch has no return and continues to the lock after the if
                            // chain.
                            physique.session.setUpdateWithDelay(5f, true);
                        }
                    }
                    else
                    {
                        // An unrecognized FAIL on the score report unlocks input without
                        // resending.
                        physique.inputLocked = locked;
                        return;
                    }

                    // Reached only by the server failure branch that does not return, so input
                    // stays locked until the 5-second resend is answered.
                    locked = true;
                    physique.inputLocked = locked;
                    return;
                }
                else
                {
                    // A successful score report shows both the real score-screen view and its
                    // sprite; touching it calls finishWithResult(true, "").
                    physique.buttons[3].setVisibility(View.VISIBLE);
                    physique.gameView.state.channels[physique.guiElements[3].readInt(1)].setVisible(true);

                    physique.gameView.resume();

                    locked = false;
                    physique.inputLocked = locked;
                    return;
                }

            }

            // Triggers that are neither _SPENDAP nor _TRAINRESULT only unlock input.
            locked = false;
            physique.inputLocked = locked;
        }
    }

    /**
     * Receives the game view's end-of-run message and sends the score report; the replies go to
     * TriggerMessageHandler.
     */
    private static class DeathMessageHandler extends Handler
    {
        private final WeakReference<TrainPhysique> physiqueRef;

        public DeathMessageHandler(TrainPhysique physique)
        {
            physiqueRef = new WeakReference<TrainPhysique>(physique);
        }

        @Override
        public void handleMessage(Message m)
        {
            // Returns without action once the weakly held activity has been collected.
            TrainPhysique physique = physiqueRef.get();
            if (physique == null)
            {
                return;
            }

            Bundle bundle = m.getData();
            // Only a message whose "dead" flag is true starts the report; other messages are
            // ignored.
            boolean sceneFinished = bundle.getBoolean("dead");

            if (sceneFinished == true) {

                physique.lowerMusic();

                // Input is locked from the end of the run until a _TRAINRESULT reply unlocks it.
                physique.inputLocked = true;

                (physique.buttons[4]).setEnabled(false);
                (physique.buttons[4]).setFocusable(false);
                (physique.buttons[4]).setVisibility(View.INVISIBLE);

                // Both pause and resume are hidden, so the player cannot resume a finished run
                // while the report is pending.
                physique.buttons[5].setEnabled(false);
                physique.buttons[5].setFocusable(false);
                physique.buttons[5].setVisibility(View.INVISIBLE);

                physique.scrollingBackground.stopScrolling();

                // The first score report; unlike the resends in TriggerMessageHandler, it is sent
                // with requestUpdate rather than a delay.
                physique.session.setRequestType("Request");
                physique.session.appendExp();

                String trainScoreVerification = "";
                // The hash here is built before appendRaw and appendScores, while the resends
                // build it after appendScores; both use the requestNumber read at that moment.
                String validationString = String.valueOf(physique.session.requestNumber) + "VALIDATION_SALT" + physique.gameView.state.nameA.readString(1) + String.valueOf(physique.gameView.state.levelC.readInt(1));
                trainScoreVerification = Md5Util.md5(validationString);

                physique.session.appendRaw("_TRAINRESULT");
                physique.session.appendScores();
                physique.session.appendTrain("physique", String.valueOf(physique.actionPoints) + ":" + String.valueOf(physique.gameView.state.levelC.readInt(1)) + ":" + trainScoreVerification);

                // The reply comes back as a _TRAINRESULT trigger.
                physique.session.requestUpdate();
            }
        }
    }

    /**
     * Shared by the arrows, fire, pause, resume and score-screen views, which it tells apart by
     * id. Every event is consumed, even when ignored.
     */
    public class TrainPhysiqueTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Input is ignored until setup has set ready, while the activity is not resumed and
            // while a request holds inputLocked.
            if (ready.boolValue && resumed && !inputLocked){

                int eventAction = event.getAction();

                // ACTION_DOWN steers the dragon and handles pause and resume at once. The fire and
                // score-screen actions wait for ACTION_UP inside the view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    String tag = String.valueOf(v.getTag());

                    switch (v.getId()) {
                        // Steering strength grows with the distance of the touch from the pad's
                        // vertical center, capped at 110, then scales with screen height over 768.
                        case R.id.controlsarrows:

                            // Example: pad height 200 and touch y = 20 give |20 − 100| / 100 × 110
                            // = 88. Touches beyond the edges clamp to 0..110.
                            float dragonPercent = (Math.min(Math.max((Math.abs(event.getY() - ((float) v.getHeight() / 2f))) / ((float) v.getHeight() / 2f) * 110f, 0), 110));
                            dragonPercent *= (((float) StartScreen.heightTracker.readInt(128) / 768f));
                            int dragonDir = 0;

                            // The upper half gives direction 0 and the lower half 1. A touch
                            // exactly at height / 2 matches the first test, and one outside the
                            // pad keeps 0.
                            if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= 0) && (event.getY() <= (v.getHeight() / 2)))
                            {
                                dragonDir = 0;
                            }
                            else if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= (v.getHeight() / 2)) && (event.getY() <= v.getHeight()))
                            {
                                dragonDir = 1;
                            }

                            // On a 1536 px high screen, 88 becomes 176 and queueSwipe gets round(4
                            // × 176) = 704.
                            gameView.queueSwipe(dragonDir, Math.round(4f * dragonPercent));
                            break;

                        // Resume works only after the spend reply passed the hash check and while
                        // state.enabled reads false.
                        case R.id.resume:
                            if (String.valueOf(gameView.state.nameB.readString(1)).equals("VALIDSESSION") && !(gameView.state.enabled.readBoolean(1)))
                            {
                                //pressed button sound
                                soundPlayer.play(soundPlayer.resumeSound, 0.7f);

                                resumeGame();
                            }
                            break;

                        // Pause does not check VALIDSESSION; inputLocked and ready already keep it
                        // idle during setup and pending requests.
                        case R.id.pause:
                            //pressed button sound
                            soundPlayer.play(soundPlayer.pauseSound, 0.7f);
                            pauseGame();
                            break;

                    }

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    // Moving on the pad keeps steering with the same math as ACTION_DOWN, so the
                    // dragon follows the finger.
                    if (v.getId() == R.id.controlsarrows) {

                        float dragonPercent = (Math.min(Math.max((Math.abs(event.getY() - ((float) v.getHeight() / 2f))) / ((float) v.getHeight() / 2f) * 110f, 0), 110));
                        dragonPercent *= (((float) StartScreen.heightTracker.readInt(128) / 768f));
                        int dragonDir = 0;

                        if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= 0) && (event.getY() <= (v.getHeight() / 2)))
                        {
                            dragonDir = 0;
                        }
                        else if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= (v.getHeight() / 2)) && (event.getY() <= v.getHeight()))
                        {
                            dragonDir = 1;
                        }

                        gameView.queueSwipe(dragonDir, Math.round(4f * dragonPercent));
                    }

                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    String tag = String.valueOf(v.getTag());

                    // Lifting from the arrow pad calls queueStart, even when the finger ends
                    // outside the pad.
                    if (v.getId() == R.id.controlsarrows)
                    {
                        gameView.queueStart();
                    }

                    // Fire and score-screen actions happen only if the finger is released inside
                    // the view, so dragging off cancels them.
                    if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {

                        switch (v.getId()) {

                            case R.id.controlsfire:
                                // A fireball is fired only while getFireballs() is above zero;
                                // otherwise the tap does nothing.
                                if (gameView.getFireballs() > 0){
                                    //pressed button sound
                                    soundPlayer.play(soundPlayer.fireSound, 0.9f);

                                    gameView.queueLabel();
                                }
                                break;
                            // Plays the confirm sound and ends as RESULT_OK; this view is visible
                            // only after a successful _TRAINRESULT reply.
                            case R.id.gotoScoreScreen:
                                //pressed button sound
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.confirmSound, 0.7f);
                                finishWithResult(true, "");
                                break;
                            // A close button, if attached to this listener, ends the game as
                            // cancelled with empty details.
                            case R.id.buttonclose:finishWithResult(false, ""); break;
                        }

                        return true;
                    }
                }
            }

            // Returning true for every event, even ignored ones, keeps the view receiving the rest
            // of the gesture.
            return true;
        }
    }

}
