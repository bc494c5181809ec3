/*
 * Shows the results screen after a training round: it counts up the score, animates an experience
 * bar through any level-ups, raises the stored best scores in the "StoredInfo" preferences and
 * returns the player's next choice to the caller through setResult. At the same time a
 * ServerThread polls for duel challenges. A challenge appears as a popup of FullCustomView sprites
 * with a battle point selector and a countdown. Setup runs once in onWindowFocusChanged, gated by
 * the static ready flag. After that, five static Handler subclasses receive messages from the
 * worker objects and drive the later steps on the UI thread; each holds the activity through a
 * WeakReference.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The lifecycle order matters here. onCreate styles the labels and hides the frames, and onResume
 * sets resumed. The first focus gain then builds the threads, sprites and animations and sets
 * ready. Touches are ignored until both flags are true. The screen ends only through exitScreen,
 * which tears everything down and calls finish, or through launchActivity, which starts a battle.
 */
public class TrainScoreScreen extends Activity
{
    /**
     * Static, so it keeps the last orientation seen across activity instances. onCreate reads it
     * to decide whether a restored instance must call GameInitializer again.
     */
    static boolean landscape = true;

    /**
     * Becomes true only as the last step of onResume and false on pause or exit. The focus setup
     * and the touch listener both require it, and PvpHandler uses it to pick a retry delay of 2 or
     * 5.
     */
    boolean resumed = false;
    /**
     * Static and public, so it outlives this instance. It turns true at the end of the one-time
     * focus setup and blocks that setup from running again. resetState, and onCreate on a
     * landscape restore, set it back to false so that a later instance sets itself up again.
     */
    public static boolean ready = false;
    /**
     * Set only after the animations are registered, in either the focus setup or
     * TrainResultHandler, so a tap cannot call refreshScore before the trainResults data exists.
     */
    boolean inputEnabled = false;
    /**
     * Holds System.currentTimeMillis truncated to int. Subtracting two truncated values still
     * gives the real gap for short presses, because both values wrap the same way.
     */
    int pressTime;
    int releaseTime;
    /**
     * These three flags gate ACTION_DOWN, ACTION_UP/ACTION_CANCEL and ACTION_MOVE. setInputLocked
     * raises all three while an accepted duel is waiting on the server, so no button can act in
     * that time.
     */
    boolean pressLocked = false;
    boolean releaseLocked = false;
    boolean moveLocked = false;
    float lastX;
    float lastY;
    int finalScore;
    int level;
    int actionPoints;
    float progress;
    /**
     * Cleared only when a quick, short release lands inside the popup. In that case the button
     * action for the same release is skipped.
     */
    boolean tap = true;
    SharedPreferences pref;
    /**
     * The experience needed for the level the bar is currently filling. It is the denominator of
     * progress and of the bar speed expGain, and it is taken from trainResults "needed", indexed
     * by levels above the starting level.
     */
    float tempExpNeeded;
    float exp;
    float expGained;
    /**
     * ViewUpdateHandler pairs valueViews[i] with slot i of the animator's data arrays. The views
     * are stored in the order they are registered: 0 score, 1 scoreframe, 2 gainedexp, 3
     * progressbarfiller. Index 3 is the one treated as the level bar.
     */
    View[] valueViews = new View[5];
    /**
     * Filled in the focus setup as 0 scoremathframe, 1 progressbarframe, 2 recordsframe, 3
     * buttonsframe, 4 levelsgained and 5 levelup. Frames 0 to 3 are revealed in stages through
     * setChildrenState.
     */
    View[] scoreViews = new View[10];

    /**
     * Sets both the start value of the gained-exp count-up and the bar speed. For example, 3000 *
     * 0.255 rounds to 765 per action point. resetState replaces it with 8000.
     */
    float baseExp = 3000;

    SoundPlayer sounds;
    int dragonZ;
    /**
     * Sprite slots in FullCustomView, set by setupZOrder to 3 through 12. Slots 0, 1 and 2 hold
     * the challenge popup, the battle point selector and the countdown.
     */
    int[] guiElementIds = new int[10];
    FullCustomView fullCustomView = null;
    ViewAnimator animator;
    ActivityScheduler tweener;
    ServerThread trainConnection;
    ServerThread pvpConnection;

    /**
     * The measured pixel width of progressbarcontainer. It can only be read after layout, which is
     * why it is set in the focus setup and in TrainResultHandler.
     */
    int barWidth;
    /**
     * Starting filler width in pixels, equal to barWidth times the pre-training progress. For
     * example, 600 * 0.5 gives 300.
     */
    int progressWidth;
    /**
     * Target width of the next fill. A full level uses barWidth divided by densityDpi/160; at 480
     * dpi, 600 px becomes 200. The last fill scales that by progress. refreshScore instead sets it
     * to barWidth * progress in pixels.
     */
    int fillerWidth;
    /**
     * Starts as level[1] - level[0] and drops by one each time a full-bar fill is scheduled. When
     * it reaches 0, the next fill is the final partial one and cleared is set.
     */
    int levelsDelta;
    int levelsDeltaTotal;
    /**
     * The fill speed passed to the animator, computed as baseExp * 100 / tempExpNeeded *
     * actionPoints. For example, 8000 * 100 / 4000 = 200, and with 2 action points that becomes
     * 400. It is recomputed for each level because tempExpNeeded changes.
     */
    float expGain;

    /**
     * A stage counter advanced by AnimationHandler. Values 1, 2 and 3 each start one stage, and
     * higher values do nothing.
     */
    int animPhase = 1;
    /**
     * True once the final partial fill has been scheduled. When that fill completes,
     * ViewUpdateHandler saves the level data and reveals the records and buttons instead of
     * starting another level.
     */
    boolean cleared = false;
    /**
     * Re-armed while the bar animation is still running. It is cleared on the first completion
     * message, so repeated completion frames for the same fill count only one level.
     */
    boolean levelUp = true;
    /**
     * Counts completed full bars on screen. It drives the "Level up!" and "N X" labels.
     */
    int levelsGained = 0;

    /**
     * Parsed from the "trainresults" JSON. The keys "level", "gained" and "current" hold [before,
     * after] at indices 0 and 1. "needed" is indexed by the number of levels above the starting
     * level.
     */
    HashMap<String, int[]> trainResults = new HashMap<>();

    /**
     * Copies of the animator's per-slot view types and of its slot count. ViewUpdateHandler loops
     * over the first size slots.
     */
    int[] types = new int[20];
    int size = 0;

    /**
     * The raw screen position at ACTION_DOWN. It is used for the 25 px tap radius and for the
     * popup region tests, which combine this press x with the release y.
     */
    float downX = 0;
    float downY = 0;

    /**
     * Created during construction on the main thread, so every handleMessage runs there.
     * exitScreen removes pending messages of what 1 from each of these handlers.
     */
    private final TrainResultHandler trainResultHandler = new TrainResultHandler(this);
    private final ViewUpdateHandler viewUpdateHandler = new ViewUpdateHandler(this);
    private final AnimationHandler animationHandler = new AnimationHandler(this);
    private final PvpHandler pvpHandler = new PvpHandler(this);
    private final CountdownHandler countdownHandler = new CountdownHandler(this);

    /**
     * Builds the SoundPlayer used by this screen. onPause releases it and sets it to null, so
     * onResume and the focus setup rebuild it when it is missing.
     */
    private void initSounds()
    {
        sounds = new SoundPlayer(this,
                10);
        sounds.loadSounds();
        sounds.loadSounds();
    }

    /**
     * Skips to the end state when the score frame is tapped. It stops the animator and tweener,
     * cancels their pending updates, and then sets the score, frame position, bar width, revealed
     * frames and saved values directly to their final state.
     */
    private void refreshScore()
    {
        animator.pause();
        animator.stop();
        tweener.halt();
        // A single 500 ms budget covers both waits, polled every 10 ms. If the animator uses all
        // of it, the tweener gets no wait at all.
        int waitTimeout = 500;
        while(animator.running && waitTimeout > 0)
        {
            SystemClock.sleep(10);
            waitTimeout -= 10;
        }
        while(tweener.alive && waitTimeout > 0)
        {
            SystemClock.sleep(10);
            waitTimeout -= 10;
        }
        // Drops queued frame and phase messages so that none of them overwrites the final values
        // set below after the stop.
        viewUpdateHandler.removeMessages(1);
        animationHandler.removeMessages(1);
        SystemClock.sleep(20);

        ((TextView)valueViews[0]).setText(String.valueOf(finalScore));
        ((RelativeLayout)valueViews[1]).setGravity(Gravity.LEFT);
        valueViews[1].setX(valueViews[1].getX() + valueViews[1].getMeasuredWidth()/2 - valueViews[0].getMeasuredWidth()/2);
        ((TextView)valueViews[0]).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(22));
        valueViews[1].setX(StartScreen.screenWidth / 2 - scoreViews[1].getMeasuredWidth() / 2);
        valueViews[1].setY(DensityUtils.dpToPx(104));
        scoreViews[0].setX(StartScreen.screenWidth / 2 - (scoreViews[1].getMeasuredWidth() / 2) + (DensityUtils.dpToPx(11) * ((TextView)valueViews[0]).length()) + DensityUtils.dpToPx(5));
        // Jumps straight to the final level. For example, with level [5, 7], levelsDelta is 2,
        // tempExpNeeded is needed[2] and the label reads "2 X".
        level = trainResults.get("level")[1];
        levelsDelta = trainResults.get("level")[1] - trainResults.get("level")[0];
        tempExpNeeded = trainResults.get("needed")[levelsDelta];
        if(levelsDelta == 1)
        {
            ((TextView)scoreViews[5]).setText("Level up!");
        } else if(levelsDelta > 1)
        {
            ((TextView)scoreViews[5]).setText("Level up!");
            ((TextView)scoreViews[4]).setText(levelsDelta + " X");
        }
        ((TextView)valueViews[2]).setText(String.valueOf(Math.round(expGained)));
        // Uses the progress the setup computed for the final level. With barWidth 600 and progress
        // 0.25, the filler is set to 150 px.
        fillerWidth = Math.round(barWidth * progress);
        ImageView imageView = ((ImageView)valueViews[3]);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = Math.round(fillerWidth);
        imageView.setLayoutParams(layoutParams);

        // Reveals the score math, the progress bar, the records (including their nested rows) and
        // the buttons in one step, skipping the staged reveal.
        setChildrenState(scoreViews[0], "Linear", false, true, true, true, false);
        setChildrenState(scoreViews[1], "Relative", false, true, true, true, false);
        setChildrenState(scoreViews[2], "Linear", true, true, true, true, false);
        setChildrenState(scoreViews[3], "Relative", false, true, true, true, false);

        // Saves the reached level and experience. The editor is committed only at the end of the
        // method, so the score reads below still see the previously stored values.
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("level", level);
        edit.putFloat("currentexp", exp);
        edit.putFloat("expneeded", tempExpNeeded);

        // Plays at most one record sound, checking world first, then national, then personal. This
        // chain runs before any put, so it compares against the stored values.
        if(Integer.valueOf(pref.getInt("worldscore1", 0)).intValue() < finalScore)
        {
            sounds.play(sounds.worldSound, 0.7f);
        }
        else if(Integer.valueOf(pref.getInt("nationalscore1", 0)).intValue() < finalScore)
        {
            sounds.play(sounds.nationalSound, 0.7f);
        }
        else if(Integer.valueOf(pref.getInt("personalscore1", 0)).intValue() < finalScore)
        {
            sounds.play(sounds.personalSound, 0.7f);
        }
        // Each best score is raised independently. A score that beats all three stored values
        // updates all three keys.
        if(Integer.valueOf(pref.getInt("personalscore1", 0)).intValue() < finalScore)
        {
            edit.putInt("personalscore1", finalScore);
        }
        if(Integer.valueOf(pref.getInt("nationalscore1", 0)).intValue() < finalScore)
        {
            edit.putInt("nationalscore1", finalScore);
        }
        if(Integer.valueOf(pref.getInt("worldscore1", 0)).intValue() < finalScore)
        {
            edit.putInt("worldscore1", finalScore);
        }
        edit.commit();

    }

    /**
     * Returns every per-run field to its start value. Because ready is static, this lets a later
     * instance run its focus setup again.
     */
    private void resetState()
    {
        ready = false;
        resumed = false;
        inputEnabled = false;
        animPhase = 1;
        cleared = false;
        levelUp = true;
        level = 0;
        exp = 0;
        progressWidth = 0;
        progress = 0;
        finalScore = 0;
        actionPoints = 0;
        levelsGained = 0;
        expGained = 0;
        barWidth = 0;
        fillerWidth = 0;
        size = 0;
        levelsDelta = 0;
        tempExpNeeded = 0;
        expGain = 0;
        // baseExp is set to 8000 here, not its field start value of 3000, so runs after a reset
        // use larger count-up and speed values.
        baseExp = 8000;

        // Replaces types, scoreViews and valueViews with new empty arrays of the same sizes.
        for(int i = 0; i < 20; i++)
        {
            types = new int[20];
        }

        for (int i = 0; i < 10; i++)
        {
            scoreViews = new View[10];
        }
        for(int i = 0; i < 5; i++)
        {
            valueViews = new View[5];
        }

    }

    /**
     * The dragon is drawn at z 2, and the ten GUI sprites get ids 3 to 12 in order.
     * guiElementIds[0] is 3 (the popup), [1] is 4 (the selector) and [2] is 5 (the countdown).
     */
    private void setupZOrder()
    {
        dragonZ = 2;

        int i = 0;
        int j = 3;
        while (i < 10)
        {
            guiElementIds[i] = j;
            i += 1;
            j += 1;
        }

        fullCustomView.setDragonZpos(dragonZ);
        fullCustomView.setGuiElementsZpos(guiElementIds);
    }

    // Applies enabled/focusable/visibility to the children (and optionally grandchildren) of a layout
    public void setChildrenState(View view, String layoutType, boolean includeNested, boolean active, boolean enabled, boolean focusable, boolean hidden)
    {
        // hidden gives INVISIBLE rather than GONE, so hidden frames keep their layout space and
        // the measured widths used for positioning stay valid.
        int visibility;
        if (Boolean.valueOf(hidden))
        {
            visibility = View.INVISIBLE;
        }
        else
        {
            visibility = View.VISIBLE;
        }
        // The view, and with includeNested every direct child, is cast to the layout type named. A
        // child of another type throws ClassCastException.
        if (String.valueOf(layoutType).equals("Linear"))
        {
            LinearLayout layout = (LinearLayout) view;
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                View child = layout.getChildAt(i);
                // Only one extra level is covered. Grandchildren are updated, but nothing deeper
                // is.
                if (Boolean.valueOf(includeNested))
                {
                    LinearLayout nested = (LinearLayout) child;
                    for (int k = 0; k < nested.getChildCount(); k++)
                    {
                        View grandChild = nested.getChildAt(k);
                        grandChild.setEnabled(enabled);
                        grandChild.setFocusable(focusable);
                        grandChild.setVisibility(visibility);
                    }
                }
                child.setEnabled(enabled);
                child.setFocusable(focusable);
                child.setVisibility(visibility);
            }
        }
        else if (String.valueOf(layoutType).equals("Relative"))
        {
            RelativeLayout layout = (RelativeLayout) view;
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                View child = layout.getChildAt(i);
                if (Boolean.valueOf(includeNested))
                {
                    RelativeLayout nested = (RelativeLayout) child;
                    for (int k = 0; k < nested.getChildCount(); k++)
                    {
                        View grandChild = nested.getChildAt(k);
                        grandChild.setEnabled(enabled);
                        grandChild.setFocusable(focusable);
                        grandChild.setVisibility(visibility);
                    }
                }
                child.setEnabled(enabled);
                child.setFocusable(focusable);
                child.setVisibility(visibility);
            }
        }
        else
        {
            // An unrecognised layout type only logs a message and changes no view.
            DebugLog.logVerbose("Invalid layout type", String.valueOf(layoutType));
        }
    }

    /**
     * Tears the screen down in a fixed order: signal every worker to stop, wait for them, drop
     * queued messages, shut the workers down, reset the shared state, release sounds and finish.
     * Callers set the result before calling this.
     */
    protected void exitScreen()
    {
        StartScreen.soundManager.fadeSound("music", 5, 0, false);

        //stop timers, pause animator and tweener, stop animator and drawing loop
        resumed = false;
        // Null checks are needed because these objects are created only in the focus setup, so an
        // exit before setup finds them null.
        if(pvpConnection != null)
        {
            pvpConnection.stopTimer();
        }
        if(animator != null)
        {
            animator.pause();
            animator.stop();
        }
        if(trainConnection != null)
        {
            trainConnection.stopTimer();
        }
        if(tweener != null)
        {
            tweener.pause();
        }
        if(fullCustomView != null)
        {
            fullCustomView.resumeLoop();
            fullCustomView.pauseLoop();
        }

        //wait for all threads to finish
        int waitTimeout = 1000;
        // One 1000 ms budget is shared by all five waits. Workers that are still running after it
        // is used up are shut down anyway below.
        if(pvpConnection != null)
        {
            while ((pvpConnection.running || pvpConnection.connection.running) && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(trainConnection != null)
        {

            while ((trainConnection.running || trainConnection.connection.running) && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }

        if(fullCustomView != null)
        {
            while(fullCustomView.threadRunning && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(tweener != null)
        {
            while(tweener.alive && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(animator != null)
        {
            while(animator.running && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }

        // Only messages with what 1 are removed. This stops late frames from touching views after
        // finish.
        pvpHandler.removeMessages(1);
        countdownHandler.removeMessages(1);
        trainResultHandler.removeMessages(1);
        viewUpdateHandler.removeMessages(1);
        animationHandler.removeMessages(1);

        //shutdown threads
        if(trainConnection != null)
        {
            // Shutdown comes after the waits and the message removal, so no handler receives new
            // work from a worker that has already been stopped.
            trainConnection.shutdown();
        }
        if(tweener != null)
        {
            tweener.halt();
        }
        if(pvpConnection != null)
        {
            pvpConnection.shutdown();
        }
        if(fullCustomView != null)
        {
            fullCustomView.destroyLoop();
        }

        // Runs before finish so that the static ready flag is false for the next instance.
        resetState();
        if(sounds != null)
        {
            sounds.release();
            sounds = null;
        }

        finish();
    }

    protected void launchActivity(Class<?> activity, int code, String launchMode)
    {
        // Slides all three popup sprites up to -10 dp minus the popup height, the same hidden
        // position the setup uses. The selector and countdown use the popup height as well, so all
        // three leave together.
        fullCustomView.spriteIndex.startMoveTo(fullCustomView.sprites[guiElementIds[0]], 0, 2, 40);
        fullCustomView.spriteIndex.moveToYSpeed(fullCustomView.sprites[guiElementIds[0]], -DensityUtils.dpToPx(10) - fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);
        fullCustomView.spriteIndex.startMoveTo(fullCustomView.sprites[guiElementIds[1]], 0, 2, 40);
        fullCustomView.spriteIndex.moveToYSpeed(fullCustomView.sprites[guiElementIds[1]], -DensityUtils.dpToPx(10) - fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);
        fullCustomView.spriteIndex.startMoveTo(fullCustomView.sprites[guiElementIds[2]], 0, 2, 40);
        fullCustomView.spriteIndex.moveToYSpeed(fullCustomView.sprites[guiElementIds[2]], -DensityUtils.dpToPx(10) - fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1), 40);


        // If a challenge countdown is still running and no mood request is pending, the countdown
        // is zeroed and monitoring is rescheduled after 2.
        if(fullCustomView.countdownMs > 0 && !pvpConnection.moodPending)
        {
            fullCustomView.countdownMs = 0;
            pvpConnection.setUpdateWithDelay(2, true);
        }
        resumed = false;
        animator.pause();
        animator.stop();
        pvpConnection.stopTimer();
        fullCustomView.pauseLoop();
        trainConnection.stopTimer();
        tweener.pause();

        // Two-stage stop. First a stop request with a 1000 ms wait, then
        // pause/stopLoop/stopAndWait, then a second 1000 ms wait for the connections only. The
        // budgets are separate, so this can block for up to two seconds.
        int waitTimeout = 1000;

        if(pvpConnection != null)
        {
            while ((pvpConnection.running || pvpConnection.connection.running) && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }

        if(trainConnection != null)
        {

            while ((trainConnection.running || trainConnection.connection.running) && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }

        if(fullCustomView != null)
        {
            while(fullCustomView.threadRunning && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(tweener != null)
        {
            while(tweener.alive && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(animator != null)
        {
            while(animator.running && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        // The second round makes the loops fully stopped, not just paused, before the new activity
        // takes over.
        animator.stop();
        pvpConnection.pause();
        fullCustomView.stopLoop();
        trainConnection.pause();
        tweener.stopAndWait();

        int shutdownTimeout = 1000;
        if(pvpConnection != null)
        {
            while ((pvpConnection.running || pvpConnection.connection.running) && shutdownTimeout > 0)
            {
                SystemClock.sleep(10);
                shutdownTimeout -= 10;
            }
        }
        if(trainConnection != null)
        {
            while ((trainConnection.running || trainConnection.connection.running) && shutdownTimeout > 0)
            {
                SystemClock.sleep(10);
                shutdownTimeout -= 10;
            }
        }

        // The launched activity receives launchMode as the "mode" extra. PvpHandler calls this
        // with Battle, request code 1 and "LOADBATTLE".
        Intent returnIntent = new Intent(this, activity);
        returnIntent.putExtra("mode", launchMode);
        if(trainConnection != null)
        {
            // Zeroing defaultRetries resets the retry count that PvpHandler compares against 5
            // after authentication failures.
            trainConnection.defaultRetries = 0;
        }
        if(pvpConnection != null)
        {
            pvpConnection.defaultRetries = 0;
        }
        startActivityForResult(returnIntent, code);
    }

    /**
     * Locking all three flags stops the touch listener from handling any further press or release
     * until PvpHandler unlocks them.
     */
    public void setInputLocked(boolean state)
    {
        pressLocked = state;
        moveLocked = state;
        releaseLocked = state;
    }

    /**
     * Leaving is only possible through the buttons, which call exitScreen and so stop every worker
     * before finish.
     */
    @Override
    public void onBackPressed()
    {
        // back navigation is disabled on this screen
    }

    @Override
    public void onConfigurationChanged(Configuration newOrientation)
    {
        super.onConfigurationChanged(newOrientation);
        // Only landscape and portrait change the flag. Any other orientation value leaves the
        // previous setting.
        switch (newOrientation.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                landscape = true;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                landscape = false;
                break;
        }
    }

    /**
     * Only light work happens here. Measured sizes are unknown until layout, so threads, sprites
     * and animations wait for the first focus gain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On a restore while landscape, the shared game state is rebuilt through GameInitializer
        // before any view uses StartScreen fields.
        if(savedInstanceState != null && landscape)
        {
            GameInitializer.initialize(this, true);
        }

        // Extract extra information from intent
        finalScore = getIntent().getExtras().getInt("Score", 0);
        // getExtras must not be null. A missing "Score" defaults to 0 and a missing "ActionPoints"
        // defaults to 1.
        actionPoints = getIntent().getExtras().getInt("ActionPoints", 1);
        setContentView(R.layout.activity_train_score_screen);
        fullCustomView = (FullCustomView) findViewById(R.id.TrainScoreScreenCustomView);

        //main container
        TextView viewMain = (TextView)findViewById(R.id.scoretitle);
        viewMain.setTypeface(StartScreen.primitiveFont);

        //labels
        TextView labelScore = (TextView)findViewById(R.id.score);
        labelScore.setTypeface(StartScreen.boldFont);
        TextView labelPreBonus = (TextView)findViewById(R.id.plusbonusequals);
        labelPreBonus.setTypeface(StartScreen.boldFont);
        TextView labelGainedExp= (TextView)findViewById(R.id.gainedexp);
        labelGainedExp.setTypeface(StartScreen.boldFont);
        TextView labelExpText = (TextView)findViewById(R.id.exptext);
        labelExpText.setTypeface(StartScreen.boldFont);
        TextView labelLevelUp = (TextView)findViewById(R.id.levelup);
        labelLevelUp.setTypeface(StartScreen.semiboldFont);
        TextView labelLevelsGained = (TextView)findViewById(R.id.levelsgained);
        labelLevelsGained.setTypeface(StartScreen.boldFont);
        TextView labelHighScores = (TextView)findViewById(R.id.highscores);
        labelHighScores.setTypeface(StartScreen.semiboldFont);
        TextView labelPersonalBest = (TextView)findViewById(R.id.personalbest);
        labelPersonalBest.setTypeface(StartScreen.semiboldFont);
        TextView labelNationalBest = (TextView)findViewById(R.id.nationalbest);
        labelNationalBest.setTypeface(StartScreen.semiboldFont);
        TextView labelWorldBest = (TextView)findViewById(R.id.worldbest);
        labelWorldBest.setTypeface(StartScreen.semiboldFont);

        //values
        TextView valueScore = (TextView)findViewById(R.id.personalbestscore);
        valueScore.setTypeface(StartScreen.boldFont);
        TextView valueNational = (TextView)findViewById(R.id.nationalbestscore);
        valueNational.setTypeface(StartScreen.boldFont);
        TextView valueWorld = (TextView)findViewById(R.id.worldbestscore);
        valueWorld.setTypeface(StartScreen.boldFont);
        TextView valueNationalBestCountry = (TextView)findViewById(R.id.nationalbestcountry);
        valueNationalBestCountry.setTypeface(StartScreen.semiboldFont);
        TextView valueWorldBestCountry= (TextView)findViewById(R.id.worldbestcountry);
        valueWorldBestCountry.setTypeface(StartScreen.semiboldFont);


        // Every result frame starts hidden and disabled. The AnimationHandler stages and
        // ViewUpdateHandler reveal them later.
        setChildrenState(findViewById(R.id.scoremathframe), "Linear", false, false, false, false, true);
        setChildrenState(findViewById(R.id.progressbarframe), "Relative", false, false, false, false, true);
        setChildrenState(findViewById(R.id.recordsframe), "Linear", true, false, false, false, true);
        setChildrenState(findViewById(R.id.buttonsframe), "Relative", false, false, false, false, true);
        findViewById(R.id.progressbarfiller);

        //set listener for the buttons and the score frame
        findViewById(R.id.buttondone).setOnTouchListener(new ScoreTouchListener());
        // Each view gets its own listener instance, but all of them share the activity's lock
        // flags and down position.
        findViewById(R.id.buttonplayagain).setOnTouchListener(new ScoreTouchListener());
        findViewById(R.id.buttonchoosetraining).setOnTouchListener(new ScoreTouchListener());
        findViewById(R.id.scorescreenframe).setOnTouchListener(new ScoreTouchListener());

        //action points multiplier label
        if(Integer.valueOf(actionPoints).equals(1))
        {
            // An action point count of 1 shows just " ="; otherwise the multiplier is shown, for
            // example 3 gives "x 3 =".
            labelPreBonus.setText(" =");
        }
        else
        {
            labelPreBonus.setText("x " + actionPoints + " =");
        }

        // The static ready flag may still be true from an earlier instance. Clearing it lets this
        // restored instance run the focus setup.
        if((savedInstanceState != null && landscape))
        {
            ready = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the workers in two rounds with a shared 500 ms budget, then waits up to 500 ms more
     * for the train connection and releases sounds. pvpConnection is not stopped here; while
     * paused, PvpHandler reschedules polls with the longer delay.
     */
    @Override
    protected void onPause()
    {
        // The music fades over 1.5 here, compared with 5 in exitScreen.
        StartScreen.soundManager.fadeSound("music", 1.5f, 0, false);

        resumed = false;
        if(trainConnection != null)
        {
            trainConnection.stopTimer();
        }
        if(tweener != null)
        {
            tweener.pause();
        }
        if(animator != null)
        {
            animator.stop();
        }
        if(fullCustomView != null)
        {
            fullCustomView.pauseLoop();
        }

        // One budget is shared by all four waits, polled every 10 ms.
        int waitTimeout = 500;
        if(trainConnection != null)
        {
            while ((trainConnection.running || trainConnection.connection.running) && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }

        if(fullCustomView != null)
        {
            while(fullCustomView.threadRunning && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(tweener != null)
        {
            while(tweener.alive && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        if(animator != null)
        {
            while(animator.running && waitTimeout > 0)
            {
                SystemClock.sleep(10);
                waitTimeout -= 10;
            }
        }
        // After the first stop request, these calls put each worker into its paused or stopped
        // state so that onResume can restart it.
        if(trainConnection != null)
        {
            trainConnection.pause();
        }
        if(tweener != null)
        {
            tweener.stopAndWait();
        }
        if(animator != null)
        {
            animator.stop();
        }
        if(fullCustomView != null)
        {
            fullCustomView.stopLoop();
        }
        // One more draw after the loop stops, made only when the view is visible.
        if((fullCustomView != null) && (fullCustomView.getVisibility() == View.VISIBLE))
        {
            fullCustomView.redrawCanvas();
        }
        // A separate 500 ms wait for the train connection.
        int w = 500;
        if(trainConnection != null)
        {
            while ((trainConnection.running || trainConnection.connection.running) && w > 0)
            {
                SystemClock.sleep(10);
                w -= 10;
            }
        }
        // Released here and rebuilt in onResume or in the focus setup when it is null.
        if(sounds != null)
        {
            sounds.release();
            sounds = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause leaves sounds null, so every resume rebuilds the player before anything can
        // play.
        if (sounds == null)
        {
            initSounds();
        }
        DebugLog.logVerbose("onResume", "Called!");
        // On the first resume these fields are still null and nothing restarts. After a pause they
        // are non-null and are restarted here, and the PvP monitor request is queued again.
        if(trainConnection != null)
        {
            trainConnection.restart();
        }
        if(tweener != null)
        {
            tweener.start();
        }
        if(animator != null)
        {
            animator.start();
        }
        if(pvpConnection != null)
        {
            pvpConnection.restart();
            pvpConnection.setRequestType("Request");
            pvpConnection.appendPvpMonitor();
            pvpConnection.markReady();
        }
        if(fullCustomView != null)
        {
            fullCustomView.resumeLoop();
        }

        // Clears any lock left from an accepted duel that was still pending when the screen
        // paused.
        pressLocked = false;
        releaseLocked = false;
        moveLocked = false;

        // Set last, so the focus callback that follows sees a fully resumed screen and runs the
        // setup.
        resumed = true;
    }

    /**
     * Nothing screen-specific is saved, so a restore relies on onCreate and on the static flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * The first focus gain after resume runs the whole setup. By then layout has run, so measured
     * widths such as barWidth are available. ready makes later focus changes skip this block.
     */
    public void onWindowFocusChanged(boolean boolFocus)
    {
        super.onWindowFocusChanged(boolFocus);
        // Both conditions are needed: resumed ensures onResume has run, and !ready keeps the block
        // from running twice for one instance.
        if (resumed && !Boolean.valueOf(ready))
        {

            StartScreen.soundManager.playSound("music", "scorescreen", 4, 1, false, 0);

            // onResume has normally made the SoundPlayer already, so one is built here only if it
            // is missing.
            if (sounds == null)
            {
                initSounds();
            }

            getSharedPreferences("StoredInfo", MODE_PRIVATE);
            // The tweener sends its timed triggers to AnimationHandler, and pvpConnection reports
            // to PvpHandler. Both start here, before the views they refer to are stored.
            tweener = new ActivityScheduler(this, animationHandler);
            tweener.enable();
            pvpConnection = new ServerThread(this, pvpHandler);
            pvpConnection.start3();

            // These indices must match the uses in refreshScore, AnimationHandler and
            // ViewUpdateHandler, for example 1 for the progress frame and 5 for the level-up
            // label.
            scoreViews[0] = findViewById(R.id.scoremathframe);
            scoreViews[1] = findViewById(R.id.progressbarframe);
            scoreViews[2] = findViewById(R.id.recordsframe);
            scoreViews[3] = findViewById(R.id.buttonsframe);
            scoreViews[4] = findViewById(R.id.levelsgained);
            scoreViews[5] = findViewById(R.id.levelup);
            trainConnection = new ServerThread(this, trainResultHandler);
            trainConnection.start3();
            // The animator posts frames to ViewUpdateHandler, with a frame delay of 33.
            animator = new ViewAnimator(this, viewUpdateHandler);
            animator.frameDelay = 33;
            animator.initialize();
            // Must run before any sprite is added, because the sprite ids come from guiElementIds.
            setupZOrder();
            fullCustomView.setBaseFPS(25);
            fullCustomView.setHandler(countdownHandler);
            fullCustomView.setDrawEnabled(true);
            BitmapLoader bitmapLoader = new BitmapLoader();
            BitmapTransformer bitmapMutator = new BitmapTransformer();
            int targetX;
            int targetY;
            int resId;
            Bitmap bg;
            BitmapFactory.Options options;
            // The popup image is decoded at 230 by 130 dp in pixels as RGB_565, with inScaled off
            // so that BitmapFactory applies no density scaling of its own.
            targetX = DensityUtils.dpToPx(230);
            targetY = DensityUtils.dpToPx(130);

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inScaled = false;

            options.inMutable = false;

            // The drawable id is looked up by name at run time. scaleToDp then sizes the decoded
            // bitmap to 230 by 130 dp.
            resId = getResources().getIdentifier("gui_" + "challenged", "drawable", StartScreen.packageName);
            bg = bitmapLoader.decodeSized(resId, targetX, targetY, options);
            bg = bitmapMutator.scaleToDp(bg, 230, 130, true);

            //popup window
            fullCustomView.addTextSprite
                    (
                            guiElementIds[0],
                            "popup_background_black",
                            2,
                            20
                    );
            // Frame 1 carries the background image. Touch tests on the popup use containsPointAt
            // with frame 1.
            fullCustomView.sprites[guiElementIds[0]].addFrame(1, bg);
            // Frame 0's height is reduced by 22 percent of the popup height. For example, a height
            // of 390 gives round(85.8) = 86, so frame 0 is 304 tall.
            fullCustomView.sprites[guiElementIds[0]].setSpriteSizeAt
                    (
                            0,
                            Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1)),
                            fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) - Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.22f)
                    );
            // The popup starts centered horizontally and above the top edge at -10 dp minus its
            // height. PvpHandler slides it to y 0 when a challenge arrives.
            fullCustomView.moveSprite(guiElementIds[0], StartScreen.screenWidth / 2 - fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) / 2, -DensityUtils.dpToPx(10) - fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1));
            // The offset matches the 22 percent removed from frame 0 above, which moves it down by
            // that amount.
            fullCustomView.sprites[guiElementIds[0]].setOffset(0, 0, Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.22f));
            fullCustomView.sprites[guiElementIds[0]].setDrawAllFrames(true);
            fullCustomView.sprites[guiElementIds[0]].setTintAlphaAt(0, 0);
            fullCustomView.sprites[guiElementIds[0]].setCenterAlignedAll(true);
            fullCustomView.sprites[guiElementIds[0]].setDrawEnabled(true);


            //battle point selector
            fullCustomView.addTextSprite
                    (
                            guiElementIds[1],
                            "popup_background_black",
                            1,
                            1
                    );
            fullCustomView.setSpriteOffset(guiElementIds[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            // The selector is centered at 17.16 percent of the popup width and shares the popup's
            // y, so it moves off screen and back with the popup.
            fullCustomView.moveSprite(guiElementIds[1], fullCustomView.sprites[guiElementIds[0]].getX() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) * 0.1716f) - fullCustomView.sprites[guiElementIds[1]].getWidth2() / 2, fullCustomView.sprites[guiElementIds[0]].getY());
            fullCustomView.sprites[guiElementIds[1]].setOffsetY(0, Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.1292f));
            // Shows "1" at the start. Each later change writes pvpConnection.pvpResponse into this
            // text.
            fullCustomView.sprites[guiElementIds[1]].addText("1", Color.WHITE, 26, StartScreen.semiboldFont, (1.0f / 2), 0, 0);
            fullCustomView.sprites[guiElementIds[1]].setCenterAligned(0, true);
            fullCustomView.sprites[guiElementIds[1]].setDrawAllFrames(true);
            fullCustomView.sprites[guiElementIds[1]].setTintAlphaAt(0, 0);
            fullCustomView.sprites[guiElementIds[1]].setDrawEnabled(true);


            //countdown
            fullCustomView.addTextSprite
                    (
                            guiElementIds[2],
                            "popup_background_black",
                            1,
                            1
                    );
            fullCustomView.setSpriteOffset(guiElementIds[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            // The countdown sits at 80.94 percent of the popup width. CountdownHandler rewrites
            // its text, and PvpHandler sets the first value from _TIMER.
            fullCustomView.moveSprite(guiElementIds[2], fullCustomView.sprites[guiElementIds[0]].getX() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) * 0.8094f), fullCustomView.sprites[guiElementIds[0]].getY());
            fullCustomView.sprites[guiElementIds[2]].setOffsetY(0, Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.1292f));
            fullCustomView.sprites[guiElementIds[2]].addText("10", Color.WHITE, 28, StartScreen.semiboldFont, (1.0f / 2), 0, 0);
            fullCustomView.sprites[guiElementIds[2]].setDrawAllFrames(true);
            fullCustomView.sprites[guiElementIds[2]].setTintAlphaAt(0, 0);
            fullCustomView.sprites[guiElementIds[2]].setDrawEnabled(true);

            fullCustomView.spriteIndex.setCount(20);

            // pref is assigned here and is used later by refreshScore, ViewUpdateHandler and
            // TrainResultHandler.
            SharedPreferences.Editor edit = (pref = getSharedPreferences("StoredInfo", MODE_PRIVATE)).edit();

            String clientTrainResultsJson = pref.getString("trainresults", "{}");
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, int[]>>() {}.getType();
            // Index 0 of each entry is the state before training. It sets the starting level, the
            // gained exp text and the starting bar fill.
            trainResults = (HashMap) gson.fromJson(clientTrainResultsJson, type);
            level = trainResults.get("level")[0];
            expGained = trainResults.get("gained")[0];
            exp = trainResults.get("current")[0];
            tempExpNeeded = trainResults.get("needed")[0];
            // Deducts this round's action points from the stored total and commits. For example,
            // 10 stored minus 3 leaves 7.
            edit.putInt("actionpoints", pref.getInt("actionpoints", 0) - actionPoints);
            edit.commit();

            // Each stored best is raised to finalScore only if it is lower. The record labels
            // below then show the updated values.
            if(Integer.valueOf(pref.getInt("personalscore1", 0)).intValue() < finalScore)
            {
                edit.putInt("personalscore1", finalScore);
            }
            if(Integer.valueOf(pref.getInt("nationalscore1", 0)).intValue() < finalScore)
            {
                edit.putInt("nationalscore1", finalScore);
            }
            if(Integer.valueOf(pref.getInt("worldscore1", 0)).intValue() < finalScore)
            {
                edit.putInt("worldscore1", finalScore);
            }
            edit.commit();

            ((TextView)findViewById(R.id.personalbestscore)).setText(String.valueOf(pref.getInt("personalscore1", 0)));
            ((TextView)findViewById(R.id.nationalbestscore)).setText(String.valueOf(pref.getInt("nationalscore1", 0)));
            ((TextView)findViewById(R.id.nationalbestcountry)).setText(String.valueOf(pref.getString("nationalscore1nation", "?")));
            ((TextView)findViewById(R.id.worldbestscore)).setText(String.valueOf(pref.getInt("worldscore1", 0)));
            ((TextView)findViewById(R.id.worldbestcountry)).setText(String.valueOf(pref.getString("worldscore1nation", "?")));

            // The starting fill. For example, exp 1500 of 3000 needed gives 0.5, so a 600 px bar
            // starts 300 px wide.
            View parent = findViewById(R.id.progressbarcontainer);
            progress = exp / tempExpNeeded;
            barWidth = parent.getMeasuredWidth();
            ImageView view = (ImageView)findViewById(R.id.progressbarfiller);
            ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
            progressWidth = Math.round(barWidth * progress);
            layoutParam.width = progressWidth;
            view.setLayoutParams(layoutParam);

            // Switches to the post-training values. For example, with level [5, 7], levelsDelta is
            // 2 and progress uses needed[2].
            exp = trainResults.get("current")[1];
            levelsDelta = trainResults.get("level")[1] - level;
            tempExpNeeded = trainResults.get("needed")[levelsDelta];
            progress = exp / tempExpNeeded;
            // Any level-up makes the first fill a full bar and uses up one level. With no
            // level-up, the first fill is the final partial one and cleared is set immediately.
            if(levelsDelta > 0)
            {
                fillerWidth = Math.round(barWidth / (StartScreen.densityDpi / 160.0f));
                levelsDelta--;
            }
            else
            {
                fillerWidth = Math.round((barWidth / (StartScreen.densityDpi / 160.0f)) * progress);
                cleared = true;
            }

            // Registration order decides animator slots, and each findViewById that follows stores
            // the view at the matching valueViews index.
            animator.countUp("score", finalScore * 5, finalScore);
            valueViews[0] = findViewById(R.id.score);
            animator.setupFrame("scoreframe", 200, 60, 150);
            valueViews[1] = findViewById(R.id.scoreframe);
            // The count-up for gained exp starts from round(baseExp * 0.255) times actionPoints
            // and ends at round(expGained).
            animator.countUp("gainedexp", Math.round(((float)(baseExp) * 0.255f)) * actionPoints, Math.round(expGained));
            valueViews[2] = findViewById(R.id.gainedexp);
            // The fill speed for the first bar. ViewUpdateHandler recomputes it for each later
            // level.
            expGain = (float)(baseExp) * 100 / tempExpNeeded;
            expGain = expGain * actionPoints;
            animator.fillBar(fillerWidth, "progressbarfiller", progressWidth, (int)expGain);
            valueViews[3] = findViewById(R.id.progressbarfiller);
            animator.setViewVisible(valueViews[3], false);
            types = animator.getViewTypes();
            size = animator.getViewCount();

            // Four trigger points go to the tweener that posts to AnimationHandler. Its first
            // three messages start stages 1 to 3.
            tweener.addTrigger(0.6f);
            tweener.addTrigger(4f);
            tweener.addTrigger(5f);
            tweener.addTrigger(8f);

            // From here on a tap on the score frame can call refreshScore, since trainResults and
            // the views are now set.
            inputEnabled = true;

            fullCustomView.spriteIndex.deactivateAll();
            fullCustomView.resetSprites();

            // Starts or restarts every worker now that all the data exists, then queues the first
            // PvP monitor request.
            if(trainConnection != null)
            {
                trainConnection.restart();
            }
            if(animator != null)
            {
                animator.start();
            }
            if(tweener != null)
            {
                tweener.start();
            }
            if(pvpConnection != null)
            {
                pvpConnection.restart();
            }
            if(fullCustomView != null)
            {
                fullCustomView.resumeLoop();
            }
            pvpConnection.setRequestType("Request");
            pvpConnection.appendPvpMonitor();
            pvpConnection.requestUpdate();
            trainConnection.markReady();
            animator.start();
            tweener.resume();
            pvpConnection.markReady();
            fullCustomView.requestStop();
            // Setting ready last blocks this block on later focus changes and lets the touch
            // listener act.
            ready = true;
        }

        DebugLog.logVerbose("On window Focus", "true");
    }

    /**
     * Handles input for the buttons and for the score frame. A quick tap inside the challenge
     * popup adjusts, accepts or declines the duel. Any other release inside the touched view runs
     * that view's action.
     */
    public class ScoreTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            // Every event is consumed, so no event passes to other listeners even while the screen
            // is not ready.
            if(ready)
            {
                if (resumed && inputEnabled)
                {
                    // Only one press is tracked at a time. A second ACTION_DOWN is ignored until
                    // the release or cancel clears pressLocked.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(pressLocked).equals(Boolean.FALSE))
                    {
                        pressLocked = true;
                        tap = true;
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();
                        downX = rawX;
                        downY = rawY;
                        lastX = rawX;
                        lastY = rawY;
                        // The press time and the down position later decide whether the release
                        // counts as a quick tap on the popup.
                        pressTime = (int) System.currentTimeMillis();
                        // Views tagged with a name swap to the "button_<tag>_pressed" drawable.
                        // Untagged views such as the score frame keep their look.
                        if (v.getTag() != null)
                        {
                            int resId = getResources().getIdentifier("button_" + v.getTag() + "_pressed", "drawable", getPackageName());
                            ((ImageView) v).setImageResource(resId);
                        }
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(moveLocked).equals(Boolean.FALSE))
                    {
                        // Moving does not cancel the tap. Distance is checked only at release,
                        // against the down position.
                        tap = true;
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(releaseLocked).equals(Boolean.FALSE))
                    {
                        // A cancelled gesture only unlocks the press. No action runs and the
                        // pressed drawable stays.
                        pressLocked = false;
                        return true;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(releaseLocked).equals(Boolean.FALSE))
                    {
                        // Release handling has three parts: popup handling, then the button action
                        // if tap is still true, then unlocking the press.
                        tap = true;
                        releaseTime = (int) System.currentTimeMillis();

                        float x = event.getRawX();
                        float y = event.getRawY();

                        //popup actions
                        if (fullCustomView.sprites[guiElementIds[0]].containsPointAt(1, (int) x, (int) y, false))
                        {
                            // A popup tap must last under 150 ms and move less than 25 px on both
                            // axes. For example, a 120 ms release 10 px away passes.
                            if(releaseTime - pressTime < 150)
                            {
                                if(Math.abs(x - downX) < 25 && Math.abs(y - downY) < 25)
                                {
                                    // The top-left region is the battle point selector: left 40
                                    // percent of the width and top 26 percent of the height. The
                                    // test uses the press x and the release y.
                                    if (downX < (fullCustomView.sprites[guiElementIds[0]].getX() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) * 0.4f)) && y < (fullCustomView.sprites[guiElementIds[0]].getY() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.26f)))
                                    {
                                        int response = pvpConnection.pvpResponse;
                                        getSharedPreferences("StoredInfo", MODE_PRIVATE);
                                        // The limit is the spending upgrade level plus 3.
                                        int limit = 3 + StartScreen.alphaTracker.readInt(1);
                                        int newX;
                                        // Pressing right of the selector's center adds one and
                                        // pressing left of it subtracts one. The result is
                                        // accepted only when it stays within 0 to limit.
                                        if(downX > (fullCustomView.sprites[guiElementIds[1]].getX() + fullCustomView.sprites[guiElementIds[1]].getWidth2() / 2))
                                        {
                                            //increase by 1
                                            newX = response + 1;

                                            //checks
                                            if(newX > limit)
                                            {
                                                sounds.play(sounds.limitSound, 0.9f);
                                                fullCustomView.sprites[guiElementIds[0]].setTextAt(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                            }

                                            // For example, with a limit of 3, pressing up at 3
                                            // gives 4, which shows the limit message and keeps 3.
                                            // Pressing down at 0 gives -1, which is rejected
                                            // silently.
                                            if(newX <= limit && newX >= 0)
                                            {
                                                sounds.play(sounds.increaseSound, 0.4f);
                                                response = newX;
                                            }

                                        }
                                        else
                                        {
                                            //decrease by 1
                                            newX = response - 1;

                                            //checks
                                            if(newX <= limit && newX >= 0)
                                            {
                                                sounds.play(sounds.decreaseSound, 0.6f);
                                                response = newX;
                                            }
                                        }
                                        // The value is stored on the connection, and accepting
                                        // reads it from there.
                                        pvpConnection.pvpResponse = response;
                                        fullCustomView.sprites[guiElementIds[1]].setTextAt(0, String.valueOf(pvpConnection.pvpResponse), Color.WHITE, 26, StartScreen.semiboldFont, 1.0f / 2, 0, 0);
                                    }
                                    // Accept is the bottom-left region: left 40 percent of the
                                    // width and bottom 30 percent of the height.
                                    if (downX < (fullCustomView.sprites[guiElementIds[0]].getX() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) * 0.4f)) && y > (fullCustomView.sprites[guiElementIds[0]].getY() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.7f)))
                                    {
                                        DebugLog.logVerbose("Pressed:", "accept");

                                        SharedPreferences tempPref = getSharedPreferences("StoredInfo", MODE_PRIVATE);

                                        // The stored battle points must cover the chosen amount
                                        // before anything is sent.
                                        int bp = tempPref.getInt("battlepoints", 0);
                                        int requiredBP = pvpConnection.pvpResponse;

                                        if(bp >= requiredBP)
                                        {
                                            // A 0 BP accept also needs an "XXX" entry in the
                                            // "activeeffects" JSON with a second element of at
                                            // least 1. One is subtracted and the map is saved back
                                            // before the accept is sent.
                                            if(requiredBP == 0)
                                            {
                                                new HashMap<String, float[]>();
                                                Gson gson = new Gson();
                                                Type type = new TypeToken<HashMap<String, float[]>>() {}.getType();
                                                String json = tempPref.getString("activeeffects", "{}");
                                                HashMap<String, float[]> activeEffects = (HashMap) gson.fromJson(json, type);

                                                if (activeEffects.containsKey("XXX"))
                                                {
                                                    float[] value = activeEffects.get("XXX");
                                                    float timer = value[1];
                                                    if(timer >= 1)
                                                    {
                                                        // The decremented array is put back under the same
                                                        // key, so the saved JSON holds the lowered count.
                                                        value[1]--;
                                                        activeEffects.remove("XXX");
                                                        activeEffects.put("XXX", value);
                                                        SharedPreferences.Editor editTempPref = tempPref.edit();
                                                        editTempPref.putString("activeeffects", gson.toJson(activeEffects));
                                                        editTempPref.commit();
                                                        sounds.play(sounds.soundAccept, 0.9f);

                                                        pvpConnection.setRequestType("Request");
                                                        pvpConnection.appendPvpResponse("accept");
                                                        pvpConnection.requestUpdate();
                                                        // Input stays locked until PvpHandler gets the
                                                        // "_pvpresponse" result or gives up after
                                                        // authentication failures.
                                                        setInputLocked(true);

                                                    }
                                                    else
                                                    {
                                                        fullCustomView.sprites[guiElementIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                                    }
                                                }
                                                else
                                                {
                                                    fullCustomView.sprites[guiElementIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                                }

                                            }
                                            else
                                            {

                                                sounds.play(sounds.soundAccept, 0.9f);

                                                pvpConnection.setRequestType("Request");
                                                pvpConnection.appendPvpResponse("accept");
                                                pvpConnection.requestUpdate();

                                                setInputLocked(true);
                                            }
                                        }
                                        else
                                        {
                                            // Too few stored points only shows the message in the
                                            // popup. Nothing is sent.
                                            fullCustomView.sprites[guiElementIds[0]].setTextAt(2, "Not enough Battle Points.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                        }
                                    }
                                    // Decline is the bottom-right region: right 40 percent of the
                                    // width and bottom 30 percent of the height. It sends at once
                                    // and does not lock input.
                                    if (downX > (fullCustomView.sprites[guiElementIds[0]].getX() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledWidth(1, 1) * 0.6f)) && y > (fullCustomView.sprites[guiElementIds[0]].getY() + Math.round(fullCustomView.sprites[guiElementIds[0]].getScaledHeight(1, 1) * 0.7f)))
                                    {

                                        sounds.play(sounds.soundClose, 0.7f);
                                        DebugLog.logVerbose("Pressed:", "decline");
                                        pvpConnection.setRequestType("Request");
                                        pvpConnection.appendPvpResponse("decline");
                                        pvpConnection.requestUpdate();

                                    }
                                    // Any quick tap inside the popup clears tap, even one outside
                                    // all three regions, so no button action runs from the same
                                    // release.
                                    tap = false;
                                }
                            }
                        }

                        // Tagged views get their "button_<tag>_default" drawable back whether or
                        // not the release counts.
                        if (tap)
                        {
                            if (v.getTag() != null)
                            {
                                int resId = getResources().getIdentifier("button_" + v.getTag() + "_default", "drawable", getPackageName());
                                ((ImageView) v).setImageResource(resId);
                            }

                            // getX and getY are relative to v, so releasing after dragging off the
                            // view restores the drawable but runs no action.
                            boolean releasedInsideThisView = (event.getX() >= 0 && event.getX() <= v.getWidth()
                                    && event.getY() >= 0 && event.getY() <= v.getHeight());

                            if (releasedInsideThisView)
                            {
                                //Launch the original buttons action
                                Intent intent;
                                // Each finish button returns a "choice" of 3, 1 or 2 with
                                // RESULT_OK and then exits. The close case exits without setting a
                                // result.
                                switch (v.getId())
                                {
                                    case R.id.buttondone:
                                        StartScreen.screenAnimator.play(StartScreen.screenAnimator.chooseSound, 0.7f);
                                        intent = new Intent();
                                        intent.putExtra("choice", 3);
                                        // Activity finished ok, return the data
                                        setResult(RESULT_OK, intent);
                                        exitScreen();
                                        break;
                                    case R.id.buttonplayagain:
                                        StartScreen.screenAnimator.play(StartScreen.screenAnimator.chooseSound, 0.7f);
                                        intent = new Intent();
                                        intent.putExtra("choice", 1);
                                        // Activity finished ok, return the data
                                        setResult(RESULT_OK, intent);
                                        exitScreen();
                                        break;
                                    case R.id.buttonchoosetraining:
                                        StartScreen.screenAnimator.play(StartScreen.screenAnimator.chooseSound, 0.7f);
                                        intent = new Intent();
                                        intent.putExtra("choice", 2);
                                        // Activity finished ok, return the data
                                        setResult(RESULT_OK, intent);
                                        exitScreen();
                                        break;
                                    case R.id.buttonclose:
                                        StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundClose, 0.7f);
                                        exitScreen();
                                        break;
                                    // Tapping the score frame skips to the final state. The tick
                                    // plays when the final level is above the starting level,
                                    // because refreshScore recomputes levelsDelta.
                                    case R.id.scorescreenframe:
                                        refreshScore();
                                        if (levelsDelta > 0)
                                        {
                                            sounds.play(sounds.tickSound, 0.7f);
                                        }
                                        break;
                                }
                            }
                        }
                        // The press unlocks even when releaseLocked blocked this branch, but in
                        // that case this line is not reached, so the press stays locked.
                        pressLocked = false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Receives countdown updates from FullCustomView through setHandler. It redraws the countdown
     * number, and at expiry it hides the popup and resumes PvP monitoring.
     */
    private static class CountdownHandler extends Handler
    {
        private final WeakReference<TrainScoreScreen> screenRef;
        public CountdownHandler(TrainScoreScreen screen)
        {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A collected activity means the screen is gone, so the message is dropped.
            final TrainScoreScreen screen = screenRef.get();
            if(screen == null)
            {
                return;
            }
            FullCustomView view = screen.fullCustomView;
            int countdown = view.countdownMs;
            // Integer division: -999..999 ms all give 0, so expiry is taken from the ms value.
            boolean expired = countdown < 0;
            countdown = countdown/1000;

            if(expired)
            {
                view.countdownMs = 0;
            }

            // Seconds above 10 draw white, 6 to 10 use a second color, and 5 or fewer use the
            // color of the popup's error texts. For example, 7400 ms gives 7, the middle color.
            if(countdown > 10)
            {
                view.sprites[screen.guiElementIds[2]].setTextAt(0, String.valueOf(countdown), Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            else if(countdown > 5)
            {
                view.sprites[screen.guiElementIds[2]].setTextAt(0, String.valueOf(countdown), 0xffe1a31f, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            else
            {
                view.sprites[screen.guiElementIds[2]].setTextAt(0, String.valueOf(countdown), 0xffe11f1f, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
            }

            // At expiry the three sprites slide up together to the hidden position, the same
            // motion launchActivity and the response branch use.
            if(expired)
            {
                view.spriteIndex.startMoveTo
                        (
                                view.sprites[screen.guiElementIds[0]],
                                0,
                                2,
                                40
                        );

                view.spriteIndex.moveToYSpeed
                        (
                                view.sprites[screen.guiElementIds[0]],
                                -DensityUtils.dpToPx(10) - view.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                40
                        );

                view.spriteIndex.startMoveTo
                        (
                                view.sprites[screen.guiElementIds[1]],
                                0,
                                2,
                                40
                        );

                view.spriteIndex.moveToYSpeed
                        (
                                view.sprites[screen.guiElementIds[1]],
                                -DensityUtils.dpToPx(10) - view.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                40
                        );

                view.spriteIndex.startMoveTo
                        (
                                view.sprites[screen.guiElementIds[2]],
                                0,
                                2,
                                40
                        );

                view.spriteIndex.moveToYSpeed
                        (
                                view.sprites[screen.guiElementIds[2]],
                                -DensityUtils.dpToPx(10) - view.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                40
                        );

                // Monitoring is rescheduled after 2 unless a mood request is still pending.
                if(!screen.pvpConnection.moodPending)
                {
                    screen.pvpConnection.setRequestType("Request");
                    screen.pvpConnection.appendPvpMonitor();
                    screen.pvpConnection.setUpdateWithDelay(2, true);
                }

            }
        }
    }

    /**
     * Receives results of pvpConnection requests, identified by the "trigger" string. Monitor
     * results may open the challenge popup or schedule another poll. Response results close the
     * popup and may start a battle.
     */
    private static class PvpHandler extends Handler
    {
        private final WeakReference<TrainScoreScreen> screenRef;
        public PvpHandler(TrainScoreScreen screen)
        {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final TrainScoreScreen screen = screenRef.get();
            if(screen == null)
            {
                return;
            }
            // The trigger must be present. contains is called on it right away.
            String trigger = msg.getData().getString("trigger");
            DebugLog.logVerbose("Trigger:", trigger);

            // A monitor result with no "FAIL" is judged by the text in pvpLog.
            if (trigger.contains("_pvpmonitor"))
            {
                if (!trigger.contains("FAIL"))
                {
                    String passedString = String.valueOf(screen.pvpConnection.pvpLog);

                    // A timeout or "ERROR" polls again after 2 while resumed and 2 + 3 = 5 while
                    // not.
                    if (String.valueOf(passedString).contains("timeout") || passedString.equals("ERROR"))
                    {
                        screen.pvpConnection.setRequestType("Request");
                        screen.pvpConnection.appendPvpMonitor();
                        screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                    }
                    else if (String.valueOf(passedString).contains("_CHALLENGED"))
                    {
                        DebugLog.logVerbose("someone challenged you!", "true");
                        if (screen.sounds != null)
                        {
                            screen.sounds.play(screen.sounds.soundChallenge, 0.7f);
                        }

                        // Fields are read from the same log text. _TIMER sets countdownMs and is
                        // also shown as the first countdown text.
                        String tempValue = String.valueOf(screen.pvpConnection.pvpLog);
                        String username = MessageParser.getField(tempValue, "_USERNAME", 0);
                        String difficulty = MessageParser.getField(tempValue, "_DIFFICULTY", 0);
                        String type = MessageParser.getField(tempValue, "_TYPE", 0);
                        String timer = MessageParser.getField(tempValue, "_TIMER", 0);
                        // Integer.valueOf throws on text that is not a number.
                        screen.fullCustomView.countdownMs = Integer.valueOf(timer); //countdown starts here
                        screen.fullCustomView.sprites[screen.guiElementIds[0]].setTextAt(2, "", 0xffe11f1f, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        if (String.valueOf(type).equals("arena"))
                        {
                            screen.fullCustomView.sprites[screen.guiElementIds[0]].setTextAt(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            screen.fullCustomView.sprites[screen.guiElementIds[0]].setTextAt(1, "Difficulty: " + difficulty, Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }
                        else if (String.valueOf(type).equals("friendly"))
                        {
                            screen.fullCustomView.sprites[screen.guiElementIds[0]].setTextAt(0, username + " challenges you to a duel!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }

                        screen.fullCustomView.sprites[screen.guiElementIds[2]].setTextAt(0, timer, Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0, 0);

                        // Moving to y 0 brings the popup and both child sprites down from their
                        // hidden start. The second argument is 1 here and 2 when they slide away.
                        screen.fullCustomView.spriteIndex.startMoveTo
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[0]],
                                        0,
                                        1,
                                        40
                                );

                        screen.fullCustomView.spriteIndex.moveToYSpeed
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[0]],
                                        0,
                                        40
                                );

                        screen.fullCustomView.spriteIndex.startMoveTo
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[1]],
                                        0,
                                        1,
                                        40
                                );

                        screen.fullCustomView.spriteIndex.moveToYSpeed
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[1]],
                                        0,
                                        40
                                );

                        screen.fullCustomView.spriteIndex.startMoveTo
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[2]],
                                        0,
                                        1,
                                        40
                                );

                        screen.fullCustomView.spriteIndex.moveToYSpeed
                                (
                                        screen.fullCustomView.sprites[screen.guiElementIds[2]],
                                        0,
                                        40
                                );


                    }
                    // Runs after every successful monitor result. A log that is neither a
                    // timeout/error nor a challenge schedules no new poll in this branch.
                    screen.pvpConnection.setResumed(false);
                }
                else
                {
                    // Authentication failures retry while defaultRetries is below 5. At 5 or more,
                    // monitoring stops.
                    if(String.valueOf(screen.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && screen.pvpConnection.defaultRetries < 5)
                    {
                        screen.pvpConnection.setRequestType("Request");
                        screen.pvpConnection.appendPvpMonitor();
                        screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                    }
                    else if(String.valueOf(screen.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && screen.pvpConnection.defaultRetries >= 5)
                    {
                        screen.pvpConnection.setResumed(false);
                    }
                    else
                    {
                        // Client and server failures both retry, with the same 2 or 5 delay.
                        if (trigger.contains("FAIL_client"))
                        {
                            screen.pvpConnection.setRequestType("Request");
                            screen.pvpConnection.appendPvpMonitor();
                            screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                        }
                        else if (trigger.contains("FAIL_server"))
                        {
                            screen.pvpConnection.setRequestType("Request");
                            screen.pvpConnection.appendPvpMonitor();
                            screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                        }
                    }
                }
            }
            else if (trigger.contains("_pvpresponse"))
            {
                // Any successful response result first slides the popup away, whatever the
                // server's answer.
                if (!trigger.contains("FAIL"))
                {
                    String passedString;
                    passedString = String.valueOf(screen.pvpConnection.concedeResult);
                    DebugLog.logVerbose("server got response", "true");
                    DebugLog.logVerbose("server got response", String.valueOf(passedString));
                    screen.fullCustomView.spriteIndex.startMoveTo
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[0]],
                                    0,
                                    2,
                                    40
                            );

                    screen.fullCustomView.spriteIndex.moveToYSpeed
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[0]],
                                    -DensityUtils.dpToPx(10) - screen.fullCustomView.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                    40
                            );

                    screen.fullCustomView.spriteIndex.startMoveTo
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[1]],
                                    0,
                                    2,
                                    40
                            );

                    screen.fullCustomView.spriteIndex.moveToYSpeed
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[1]],
                                    -DensityUtils.dpToPx(10) - screen.fullCustomView.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                    40
                            );

                    screen.fullCustomView.spriteIndex.startMoveTo
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[2]],
                                    0,
                                    2,
                                    40
                            );

                    screen.fullCustomView.spriteIndex.moveToYSpeed
                            (
                                    screen.fullCustomView.sprites[screen.guiElementIds[2]],
                                    -DensityUtils.dpToPx(10) - screen.fullCustomView.sprites[screen.guiElementIds[0]].getScaledHeight(1, 1),
                                    40
                            );

                    // "creatingbattle" keeps waiting: it sends "waitingforbattle" after 1.5 and
                    // keeps input locked.
                    if (String.valueOf(passedString).equals("creatingbattle"))
                    {
                        screen.pvpConnection.setRequestType("Request");
                        screen.pvpConnection.appendPvpResponse("waitingforbattle");
                        screen.pvpConnection.setUpdateWithDelay(1.5f, true);
                    }
                    else
                    {
                        // "created" starts the battle through launchActivity. Every answer other
                        // than "creatingbattle" then goes back to monitoring after 3 and unlocks
                        // input.
                        if (String.valueOf(passedString).equals("created"))
                        {
                            DebugLog.logVerbose("server got response", "battle created");
                            screen.pvpConnection.setUpdateWithDelay(3, true);
                            screen.launchActivity(Battle.class, 1, "LOADBATTLE");
                        }
                        else if (String.valueOf(passedString).equals("declined"))
                        {
                            DebugLog.logVerbose("server got response", "decline");
                        }
                        else if (String.valueOf(passedString).equals("timeout"))
                        {
                            DebugLog.logVerbose("server got response", "timeout!");
                        }
                        screen.pvpConnection.setRequestType("Request");
                        screen.pvpConnection.appendPvpMonitor();
                        screen.pvpConnection.setUpdateWithDelay(3, true);
                        screen.setInputLocked(false);
                    }
                }
                else
                {
                    // Failed responses resend the connection's declineText, with the same retry
                    // limits and delays as the monitor branch.
                    if(String.valueOf(screen.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && screen.pvpConnection.defaultRetries < 5)
                    {
                        screen.pvpConnection.setRequestType("Request");
                        screen.pvpConnection.appendPvpResponse(screen.pvpConnection.declineText);
                        screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                    }
                    else if(String.valueOf(screen.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && screen.pvpConnection.defaultRetries >= 5)
                    {
                        screen.setInputLocked(false);
                        screen.pvpConnection.setResumed(false);
                    } else
                    {
                        if (trigger.contains("FAIL_client"))
                        {
                            screen.pvpConnection.setRequestType("Request");
                            screen.pvpConnection.appendPvpResponse(screen.pvpConnection.declineText);
                            screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                        }
                        else if (trigger.contains("FAIL_server"))
                        {
                            screen.pvpConnection.setRequestType("Request");
                            screen.pvpConnection.appendPvpResponse(screen.pvpConnection.declineText);
                            screen.pvpConnection.setUpdateWithDelay(2 + (screen.resumed ? 0 : 1)*3, true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs one stage of the result reveal per trigger message from the tweener, keyed by
     * animPhase, and then advances it.
     */
    private static class AnimationHandler extends Handler
    {
        private final WeakReference<TrainScoreScreen> screenRef;
        public AnimationHandler(TrainScoreScreen screen)
        {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final TrainScoreScreen screen = screenRef.get();
            if(screen == null)
            {
                return;
            }
            msg.getData().getLong("time");
            // Stage 1 plays the countdown sound and starts the score count-up. It uses sounds
            // directly, so the player must exist, which onResume and the focus setup ensure.
            if(Integer.valueOf(screen.animPhase).intValue() == 1)
            {
                screen.sounds.play(screen.sounds.countdownSound, 0.2f);
                screen.animator.runAnimation("score");
            } else if(Integer.valueOf(screen.animPhase).intValue() == 2)
            {
                ((RelativeLayout)screen.valueViews[1]).setGravity(Gravity.LEFT);
                // After switching to left gravity, the frame moves right by half its width and
                // left by half the score text's width.
                screen.valueViews[1].setX(screen.valueViews[1].getX() + screen.valueViews[1].getMeasuredWidth()/2 - screen.valueViews[0].getMeasuredWidth()/2);
                screen.animator.animateText("score", DensityUtils.dpToPx(22), 800);
                screen.animator.moveFrame("scoreframe", StartScreen.screenWidth / 2 - screen.scoreViews[1].getMeasuredWidth() / 2, DensityUtils.dpToPx(104), 13);
                // The types are refreshed because animateText and moveFrame add new animated
                // values for this stage.
                screen.types = screen.animator.getViewTypes();
            } else if(Integer.valueOf(screen.animPhase).intValue() == 3)
            {
                // Puts the score math frame just right of the score digits. For example, with a
                // 1080 px screen, a 600 px progress frame, 4 digits and density 3: 240 + 4 * 33 +
                // 15 = 387.
                screen.scoreViews[0].setX(StartScreen.screenWidth / 2 - (screen.scoreViews[1].getMeasuredWidth() / 2) + (DensityUtils.dpToPx(11) * ((TextView) screen.valueViews[0]).length()) + DensityUtils.dpToPx(5));
                screen.setChildrenState(screen.scoreViews[0], "Linear", false, true, true, true, false);
                screen.setChildrenState(screen.scoreViews[1], "Relative", false, true, true, true, false);
                screen.animator.runAnimation("progressbarfiller");
                screen.animator.runAnimation("gainedexp");
            }
            // The counter advances after every message, so only the first three messages do
            // anything.
            screen.animPhase++;
        }
    }

    /**
     * Applies each animator frame to its view. Values arrive in tenths of a pixel or unit. When a
     * slot's switch turns off, its animation has ended and it is marked idle.
     */
    private static class ViewUpdateHandler extends Handler
    {
        private final WeakReference<TrainScoreScreen> screenRef;
        public ViewUpdateHandler(TrainScoreScreen screen)
        {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final TrainScoreScreen screen = screenRef.get();
            if(screen == null)
            {
                return;
            }
            // Arrays are indexed by animator slot. For example, a CurrentViewPosX of 5435 becomes
            // x 543.5.
            Bundle data = msg.getData();
            boolean[] viewBusy = data.getBooleanArray("ViewBusy");
            boolean[] viewSwitches = data.getBooleanArray("ViewSwitches");
            int[] x = data.getIntArray("CurrentViewPosX");
            int[] y = data.getIntArray("CurrentViewPosY");
            int[] width = data.getIntArray("CurrentViewSizesX");
            int[] height = data.getIntArray("CurrentViewSizesY");
            int[] anchor = data.getIntArray("CurrentNumber");
            int[] fontSize = data.getIntArray("CurrentFontSize");
            // Slots beyond size, and null views, are skipped. Together with the registration order
            // this keeps types[i] and valueViews[i] referring to the same view.
            for(int i = 0; i < screen.size; i++)
            {
                if(screen.valueViews[i] != null)
                {
                    if (viewBusy[i])
                    {
                        // Type 1 moves a view, type 2 resizes an image, type 3 moves and resizes a
                        // RelativeLayout, type 5 sets a number text and type 6 sets the text size
                        // in pixels.
                        if (screen.types[i] == 1)
                        {
                            screen.valueViews[i].setX(x[i]/10f);
                            screen.valueViews[i].setY(y[i]/10f);
                            if (!viewSwitches[i])
                            {
                                screen.animator.setViewBusy(i, false);
                            }
                        } else if (screen.types[i] == 2)
                        {
                            ImageView view = (ImageView) screen.valueViews[i];
                            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                            layoutParams.width = Math.round(width[i] / 10f);
                            layoutParams.height = Math.round(height[i] / 10f);
                            view.setLayoutParams(layoutParams);
                            // While slot 3 is still animating, levelUp is re-armed, so the next
                            // completion frame for that fill is handled once.
                            if (viewSwitches[i])
                            {
                                if (i == 3)
                                {
                                    screen.levelUp = true;
                                }
                            } else
                            {
                                // Slot 3 completing means the bar has filled. While cleared is
                                // false it counts a level and schedules the next fill. Once
                                // cleared is true it saves and reveals the records and buttons.
                                if (Integer.valueOf(i).intValue() == 3 && Boolean.valueOf(screen.levelUp))
                                {
                                    screen.animator.setViewBusy(i, false);
                                    if (!Boolean.valueOf(screen.cleared))
                                    {
                                        // bar filled up: start the next level
                                        screen.levelUp = false;
                                        // For example, starting at level 5, the first completion
                                        // gives level 6 and needed[1]. The index is always the
                                        // level minus the starting level.
                                        screen.level++;
                                        screen.tempExpNeeded = screen.trainResults.get("needed")[screen.level - screen.trainResults.get("level")[0]];
                                        layoutParams.width = 0;
                                        layoutParams.height = Math.round(height[i] / 10f);
                                        view.setLayoutParams(layoutParams);
                                        screen.levelsGained++;
                                        screen.sounds.play(screen.sounds.tickSound, 0.7f);
                                        if (screen.levelsGained == 1)
                                        {
                                            ((TextView) screen.scoreViews[5]).setText("Level up!");
                                        } else if (screen.levelsGained > 1)
                                        {
                                            ((TextView) screen.scoreViews[4]).setText(screen.levelsGained + " X");
                                        }
                                        // This follows the same rule as the setup. With level [5,
                                        // 7], the first full fill is scheduled in setup, this
                                        // completion schedules the second full fill, the next
                                        // schedules the partial fill, and the one after that
                                        // saves.
                                        if (screen.levelsDelta > 0)
                                        {
                                            screen.fillerWidth = Math.round(screen.barWidth / (StartScreen.densityDpi / 160.0f));
                                            screen.levelsDelta--;
                                        } else
                                        {
                                            screen.fillerWidth = Math.round((screen.barWidth / (StartScreen.densityDpi / 160.0f)) * screen.progress);
                                            screen.cleared = true;
                                        }
                                        // The speed is recomputed because tempExpNeeded changed.
                                        // The bar grows from 0 toward the new fillerWidth.
                                        screen.expGain = (float)(screen.baseExp) * 100 / screen.tempExpNeeded;
                                        screen.expGain = screen.expGain * screen.actionPoints;
                                        screen.animator.growBar("progressbarfiller", screen.fillerWidth, 0, (int)screen.expGain);
                                    } else
                                    {
                                        // The final completion saves the level and experience and
                                        // updates records the same way refreshScore does. The
                                        // sound chain reads stored values before the puts are
                                        // committed.
                                        SharedPreferences.Editor edit = screen.pref.edit();
                                        edit.putInt("level", screen.level);
                                        edit.putFloat("currentexp", screen.exp);
                                        edit.putFloat("expneeded", screen.tempExpNeeded);
                                        if (Integer.valueOf(screen.pref.getInt("worldscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            screen.sounds.play(screen.sounds.worldSound, 0.7f);
                                        } else if (Integer.valueOf(screen.pref.getInt("nationalscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            screen.sounds.play(screen.sounds.nationalSound, 0.7f);
                                        } else if (Integer.valueOf(screen.pref.getInt("personalscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            screen.sounds.play(screen.sounds.personalSound, 0.7f);
                                        }

                                        if (Integer.valueOf(screen.pref.getInt("personalscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            edit.putInt("personalscore1", screen.finalScore);
                                        }

                                        if (Integer.valueOf(screen.pref.getInt("nationalscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            edit.putInt("nationalscore1", screen.finalScore);
                                        }

                                        if (Integer.valueOf(screen.pref.getInt("worldscore1", 0)).intValue() < screen.finalScore)
                                        {
                                            edit.putInt("worldscore1", screen.finalScore);
                                        }

                                        edit.commit();

                                        screen.setChildrenState(screen.scoreViews[2], "Linear", true, true, true, true, false);
                                        screen.setChildrenState(screen.scoreViews[3], "Relative", false, true, true, true, false);

                                    }
                                } else if (Integer.valueOf(i).intValue() != 3)
                                {
                                    // Slots other than 3 only go idle. A completing slot 3 with
                                    // levelUp already cleared is left busy.
                                    screen.animator.setViewBusy(i, false);
                                }
                            }
                        } else if (screen.types[i] == 3)
                        {
                            screen.valueViews[i].setX(x[i]/10f);
                            screen.valueViews[i].setY(y[i]/10f);
                            RelativeLayout view = (RelativeLayout) screen.valueViews[i];
                            ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
                            layoutParam.width = Math.round(width[i]/10f);
                            layoutParam.height = Math.round(height[i]/10f);
                            view.setLayoutParams(layoutParam);

                            if (!viewSwitches[i])
                            {
                                screen.animator.setViewBusy(i, false);
                            }
                        }
                        else if (screen.types[i] == 5)
                        {
                            ((TextView)screen.valueViews[i]).setText(String.valueOf(Math.round(anchor[i]/10f)));
                            // As with the other types, an ended animation marks its slot idle so
                            // later frames leave the final text in place.
                            if (!viewSwitches[i])
                            {
                                screen.animator.setViewBusy(i, false);
                            }
                        }
                        else if (screen.types[i] == 6)
                        {
                            ((TextView)screen.valueViews[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(fontSize[i]/10f));
                            if (!viewSwitches[i])
                            {
                                screen.animator.setViewBusy(i, false);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the train connection's result for this round. A failure resends the request, and a
     * success fills trainResults and registers the same animations as the focus setup.
     */
    private static class TrainResultHandler extends Handler
    {
        private final WeakReference<TrainScoreScreen> screenRef;
        public TrainResultHandler(TrainScoreScreen screen)
        {
            screenRef = new WeakReference<>(screen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final TrainScoreScreen screen = screenRef.get();
            if(screen == null)
            {
                return;
            }
            String trigger = msg.getData().getString("trigger");

            // Only failures of a "TRAINRESULT" request are retried. Other failures are ignored.
            if(trigger.contains("FAIL"))
            {
                if(trigger.contains("TRAINRESULT"))
                {
                    screen.trainConnection.setRequestType("Request");
                    screen.trainConnection.appendRaw("TRAINRESULT");
                    screen.trainConnection.appendScores();
                    // The training entry is sent as "actionPoints:finalScore", for example
                    // "2:1500".
                    screen.trainConnection.appendTrain("physique", String.valueOf(screen.actionPoints) + ":" + String.valueOf(screen.finalScore));
                    // "FAIL_client_broken" retries after 0.5, and any other failure after 1.5.
                    if(trigger.contains("FAIL_client_broken"))
                    {
                        screen.trainConnection.setUpdateWithDelay(0.5f, true);
                    }
                    else
                    {
                        screen.trainConnection.setUpdateWithDelay(1.5f, true);
                    }
                }

            }
            else if(!trigger.contains("NOTALLOWED") && trigger.contains("TRAINRESULT"))
            {
                String clientTrainResultsJson = screen.pref.getString("trainresults", "{}");
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, int[]>>() {}.getType();
                screen.trainResults = (HashMap) gson.fromJson(clientTrainResultsJson, type);

                // The map held by trainConnection supplies the values used from here on, with
                // index 0 for before and index 1 for after.
                screen.trainResults = screen.trainConnection.trainResults;

                screen.level = screen.trainResults.get("level")[0];
                screen.expGained = screen.trainResults.get("gained")[0];
                screen.exp = screen.trainResults.get("current")[0];
                screen.tempExpNeeded = screen.trainResults.get("needed")[0];

                screen.pref = screen.getSharedPreferences("StoredInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = screen.pref.edit();

                if(Integer.valueOf(screen.pref.getInt("personalscore1", 0)).intValue() < screen.finalScore)
                {
                    edit.putInt("personalscore1", screen.finalScore);
                }
                if(Integer.valueOf(screen.pref.getInt("nationalscore1", 0)).intValue() < screen.finalScore)
                {
                    edit.putInt("nationalscore1", screen.finalScore);
                }
                if(Integer.valueOf(screen.pref.getInt("worldscore1", 0)).intValue() < screen.finalScore)
                {
                    edit.putInt("worldscore1", screen.finalScore);
                }
                edit.commit();

                ((TextView)screen.findViewById(R.id.personalbestscore)).setText(String.valueOf(screen.pref.getInt("personalscore1", 0)));
                ((TextView)screen.findViewById(R.id.nationalbestscore)).setText(String.valueOf(screen.pref.getInt("nationalscore1", 0)));
                ((TextView)screen.findViewById(R.id.nationalbestcountry)).setText(String.valueOf(screen.pref.getString("nationalscore1nation", "?")));
                ((TextView)screen.findViewById(R.id.worldbestscore)).setText(String.valueOf(screen.pref.getInt("worldscore1", 0)));
                ((TextView)screen.findViewById(R.id.worldbestcountry)).setText(String.valueOf(screen.pref.getString("worldscore1nation", "?")));

                View parent = screen.findViewById(R.id.progressbarcontainer);
                screen.progress = screen.exp / screen.tempExpNeeded;
                screen.barWidth = parent.getMeasuredWidth();
                ImageView view = (ImageView)screen.findViewById(R.id.progressbarfiller);
                ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
                screen.progressWidth = Math.round(screen.barWidth * screen.progress);
                layoutParam.width = screen.progressWidth;
                view.setLayoutParams(layoutParam);

                screen.exp = screen.trainResults.get("current")[1];
                // levelsDeltaTotal keeps the full level gain, while levelsDelta counts down as
                // full fills are scheduled.
                screen.levelsDeltaTotal = screen.levelsDelta = screen.trainResults.get("level")[1]-screen.level;
                screen.tempExpNeeded = screen.trainResults.get("needed")[screen.levelsDelta];
                screen.progress = screen.exp / screen.tempExpNeeded;
                if(screen.levelsDelta > 0)
                {
                    screen.fillerWidth = Math.round(screen.barWidth / (StartScreen.densityDpi / 160.0f));
                    screen.levelsDelta--;
                }
                else
                {
                    screen.fillerWidth = Math.round((screen.barWidth / (StartScreen.densityDpi / 160.0f)) * screen.progress);
                    screen.cleared = true;
                }

                // The same registration order as the setup, so the slots match valueViews 0 to 3.
                screen.animator.countUp("score", screen.finalScore * 5, screen.finalScore);
                screen.valueViews[0] = screen.findViewById(R.id.score);
                screen.animator.setupFrame("scoreframe", 200, 60, 150);
                screen.valueViews[1] = screen.findViewById(R.id.scoreframe);
                // The start value here is round(baseExp * 0.255) without the action point factor
                // used in the focus setup.
                screen.animator.countUp("gainedexp", Math.round(((float)(screen.baseExp) * 0.255f))
                        , Math.round(screen.expGained));
                screen.valueViews[2] = screen.findViewById(R.id.gainedexp);
                screen.expGain = (float)(screen.baseExp) * 100 / screen.tempExpNeeded;
                screen.expGain = screen.expGain * screen.actionPoints;
                screen.animator.fillBar(screen.fillerWidth, "progressbarfiller", screen.progressWidth, (int)screen.expGain);
                screen.valueViews[3] = screen.findViewById(R.id.progressbarfiller);
                screen.animator.setViewVisible(screen.valueViews[3], false);
                screen.types = screen.animator.getViewTypes();
                screen.size = screen.animator.getViewCount();

                // Registers another set of four trigger points for AnimationHandler stages.
                screen.tweener.addTrigger(0.6f);
                screen.tweener.addTrigger(4f);
                screen.tweener.addTrigger(5f);
                screen.tweener.addTrigger(8f);

                screen.inputEnabled = true;

                // Marks the train connection not resumed once the result has been applied.
                screen.trainConnection.setResumed(false);
            }
        }
    }
}
