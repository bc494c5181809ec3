/*
 * Runs the screen where the player spends a point pool across a tree of dragon stats, and it also
 * watches for incoming PvP challenges while the screen is open. The "Stats" preferences hold only
 * this session's changes, and they sit on top of the base values kept in "StoredInfo". onCreate
 * resets those changes and attaches the touch listeners. onWindowFocusChanged then does one-time
 * setup of two ServerThreads, the sprite popup and the ViewAnimator frames. Touches flow through
 * StatTouchListener into adjustStat, applyStatChange and updateBonuses, while four Handlers take
 * messages from the server threads, the animator and the draw loop.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import java.util.Locale;

public class CreateStats extends Activity {

    //VISUAL COMPONENTS ---------------------------------------------------------------------------

    FullCustomView customView = null;

    /**
     * Slots 0 to 18 are filled during setup. ViewPositionHandler reads frameViews[v] together with
     * the animator's arrays at the same index v, so each view must sit at the index the
     * ViewAnimator uses for that frame.
     */
    View[] frameViews = new View[30];

    /**
     * Set first thing in onCreate so the inner touch listener can build Intents from it.
     */
    Context context;

    //GAMEPLAY COMPONENTS -------------------------------------------------------------------------

    SoundPlayer soundPlayer;
    /**
     * Created in onWindowFocusChanged and set to null by resetState, so it is null before setup
     * and after exit. Callers that use it without a null check rely on setup having run.
     */
    ViewAnimator frameManager;

    /**
     * Two separate connections: downloadClient uploads the stats and reports to DownloadHandler,
     * and pvpClient polls for challenges and reports to PvpHandler.
     */
    ServerThread downloadClient, pvpClient;
    /**
     * Guards the one-time setup in onWindowFocusChanged. Every touch listener ignores input until
     * both this and resumed are true.
     */
    boolean setupComplete = false;
    /**
     * True only from the end of onResume until onPause, submitStats, exitWithResult or
     * launchNextActivity clears it. It also picks the PvP retry delay and gates the timed
     * auto-taps.
     */
    boolean resumed = false;

    /**
     * Cleared when an up event lands on the challenge popup, so that tap does not also reach the
     * stat view underneath.
     */
    boolean tapValid = true;
    /**
     * Each lock blocks one kind of touch event. setTouchLocks sets all three together, and
     * onResume or any scroll of the stat table clears them.
     */
    boolean touchDownLock = false;
    boolean touchUpLock = false;
    boolean touchMoveLock = false;

    /**
     * Holds sprite slots in customView: index 0 is the challenge popup, 1 and 2 are its point
     * label and countdown label, and 3 is the info button. setupViewLayers maps these entries to
     * the slots 3 to 12.
     */
    int[] viewIndices = new int[10];
    /**
     * Static, so the value survives activity recreation. onCreate reruns GameInitializer only when
     * it restores saved state while this is true.
     */
    static boolean isLandscape = true;


    //STAT DATA ---------------------------------------------------------------------------------

    float[] statValues = new float[21];

    /**
     * Draw layer handed to customView for the dragon; setup puts it at 2, below the GUI layers.
     */
    int dragonZ;
    /**
     * Raw screen coordinates of the current press. The up handler compares them with the release
     * point to tell a tap from a drag.
     */
    float downX, downY, lastX, lastY;
    /**
     * Both are truncated to int from currentTimeMillis. upTime - downTime still gives the right
     * small difference, because int subtraction wraps the same way the truncation does.
     */
    int downTime, upTime;

    /**
     * These describe the stat last passed to adjustStat. They are read from the StoredInfo keys
     * named stat+type, stat+sub1, stat+sub2 and stat+parent, and lowercased so they match the keys
     * used in Stats.
     */
    String statType;
    String parentStat;
    String grandparentStat;
    String subStat1;
    String subStat2;
    String subSubStat1;
    String subSubStat2;
    String subSubStat3;
    String subSubStat4;
    String sibling1, sibling2;

    /**
     * Key of the stat whose info scroll is showing. The parent and sub-stat buttons build their
     * lookup key from it.
     */
    String currentStat = "physique";

    /**
     * Written by updateBonuses to find the stats that feed the parent and grandparent bonuses.
     */
    String grandparentSub1;
    String grandparentSub2;
    String parentSibling;
    String parentSiblingSub1;
    String parentSiblingSub2;
    String sibling;

    /**
     * Filled by updateBonuses. Slot 0 is a placeholder the minimum loop skips; slots 1 to 4 hold
     * the changed stat, its sibling and the two children of its parent's sibling.
     */
    String[] chainStats = new String[5];

    //SAVE PLAYER STATS LOCALLY

    private void commitStats()
    {
        // Merges this session's changes into the stored base. For each key listed under statlist1
        // to statlist21, StoredInfo gets the Stats value plus its own value; for example, a base
        // of 2.0 plus a change of 1.5 stores 3.5. The remaining pool then replaces statpoints.
        SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);
        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorCache = localCache.edit();

        // Keys run from 1 to 21, which matches the 21 entries of statValues filled in submitStats.
        for (int StatString = 1; StatString < 22; StatString++) {
            String dataLookUp = localCache.getString("statlist" + String.valueOf(StatString), "not found");
            float finalStat = statCacheLocal.getFloat(dataLookUp, 0) + localCache.getFloat(dataLookUp, 0);
            editorCache.putFloat(dataLookUp, finalStat);
        }

        float pool = statCacheLocal.getFloat("pool", 0);
        editorCache.putFloat("statpoints", pool);
        // commit writes synchronously, so the merged values are stored before the handler calls
        // exitWithResult right after.
        editorCache.commit();
    }

    /**
     * Set from frameManager at the end of setup. ViewPositionHandler walks only this many entries,
     * so it does nothing before setup.
     */
    int viewCount = 0;
    /**
     * Per-frame kind reported by the animator: ViewPositionHandler moves a view of type 1 and
     * resizes a view of type 2.
     */
    int[] viewTypes = new int[20];

    /**
     * Each handler reaches the activity only through a WeakReference and returns early once that
     * reference is cleared, so a queued message holds no strong reference to the screen.
     */
    private final DownloadHandler downloadHandler = new DownloadHandler(this);
    private final ViewPositionHandler viewHandler = new ViewPositionHandler(this);
    private final PvpHandler pvpHandler = new PvpHandler(this);
    private final TimerHandler timerHandler = new TimerHandler(this);

    /**
     * Receives upload results from downloadClient. A trigger containing FAIL leads to a retry, an
     * app restart or a stop that clears the touch locks. A success on _updatestats either commits
     * or refuses the stats, and then always leaves the screen with dragon_created.
     */
    private static class DownloadHandler extends Handler {

        private final WeakReference<CreateStats> statsRef;

        public DownloadHandler(CreateStats stats) {
            statsRef = new WeakReference<>(stats);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateStats stats = statsRef.get();
            if (stats == null) {
                return;
            }
            Bundle b = msg.getData();

            String trigger = b.getString("trigger");

            if(trigger.contains("FAIL"))
            {
                // Authentication failures retry with a delay of defaultRetries*0.45+0.2, so 0
                // retries gives 0.2 and 4 retries gives 2.0. Each retry sets the request type and
                // appends statValues again before it is rescheduled.
                if ((String.valueOf(stats.downloadClient.authResult).equals("AUTHENTICATION_FAILED")) && (stats.downloadClient.defaultRetries < 5)) {
                    DebugLog.logVerbose("Download Failed", "tryin again in a few seconds...");
                    stats.downloadClient.setRequestType("Request");
                    stats.downloadClient.appendUpdateStats(stats.statValues);
                    stats.downloadClient.setUpdateWithDelay(stats.downloadClient.defaultRetries * 0.45f + 0.2f, true);
                } else {
                    // Reaching this point with an authentication failure means the first branch
                    // was skipped, so five or more retries were already used. The connection is
                    // stopped, onPause is called directly and the whole app is restarted.
                    if (((String.valueOf(stats.downloadClient.authResult).equals("AUTHENTICATION_FAILED")) && (stats.downloadClient.defaultRetries >= 5))) {
                        stats.downloadClient.setResumed(false);
                        stats.onPause();
                        AppRestarter.restartApp(stats);
                        return;
                    }
                    // Client-side failures retry without checking defaultRetries, with a delay of
                    // 0.5 for a FAIL_client_broken trigger and 1.5 for any other FAIL_client
                    // trigger.
                    if (trigger.contains("FAIL_client")) {
                        DebugLog.logVerbose("Download Failed", "tryin again in a few seconds...");
                        stats.downloadClient.setRequestType("Request");
                        stats.downloadClient.appendUpdateStats(stats.statValues);
                        stats.downloadClient.setUpdateWithDelay((trigger.contains("FAIL_client_broken") ? 0.5f : 1.5f), true);
                    } else if(trigger.contains("FAIL_server"))
                        {
                        // A server failure is not retried: the connection leaves its resumed state
                        // and the touch locks are cleared. A FAIL trigger that matches none of
                        // these cases just returns.
                        stats.downloadClient.setResumed(false);
                        stats.setTouchLocks(false);
                    }
                }
                return;
            }

            // The upload reply is judged by errors[3]. If it contains OK, commitStats merges the
            // changes into StoredInfo; otherwise the changes are only logged and not merged.
            // Either way the screen exits with dragon_created.
            if (trigger.contains("_updatestats")) {
                if ((stats.downloadClient.errors[3].contains("OK")))
                {
                    stats.commitStats();
                } else
                {
                    DebugLog.logVerbose("Changes not Allowed", stats.downloadClient.errors[3]);
                }
                stats.exitWithResult("dragon_created");

            }
        }

    }

    /**
     * Applies the animator's per-cycle positions and sizes to the real views on the UI thread. The
     * bundle arrays are indexed the same way as frameViews and viewTypes.
     */
    private static class ViewPositionHandler extends Handler {

        private final WeakReference<CreateStats> statsRef;

        public ViewPositionHandler(CreateStats stats) {
            statsRef = new WeakReference<>(stats);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateStats stats = statsRef.get();
            if (stats == null) {
                return;
            }
            Bundle b = msg.getData();

            boolean[] ViewBusy = b.getBooleanArray("ViewBusy");
            boolean[] ViewSwitches = b.getBooleanArray("ViewSwitches");

            int[] currentPosX = b.getIntArray("CurrentViewPosX");
            int[] currentPosY = b.getIntArray("CurrentViewPosY");

            int[] currentSizesX = b.getIntArray("CurrentViewSizesX");
            int[] currentSizesY = b.getIntArray("CurrentViewSizesY");

            // Only views still marked busy are updated. When ViewSwitches[v] is false, this update
            // is the last one, and the view is reported idle back to the animator.
            for (int v = 0; v < stats.viewCount; v++) {
                // If view has changed during last cycle, then it is repositioned
                if (stats.frameViews[v] != null) {
                    if (ViewBusy[v]) {
                        // Type 1 frames are moved: a position value of 1234 places the view at
                        // 123.4 pixels.
                        if (stats.viewTypes[v] == 1) {
                            // View coordinates come in a 10x format
                            stats.frameViews[v].setX(((float) currentPosX[v] / 10));
                            stats.frameViews[v].setY(((float) currentPosY[v] / 10));
                            if (!ViewSwitches[v]) {
                                stats.frameManager.setViewBusy(v, false); // Notify re-position complete
                            }

                        } else if (stats.viewTypes[v] == 2) {
                            RelativeLayout thisLayout = (RelativeLayout) stats.frameViews[v];
                            ViewGroup.LayoutParams params = thisLayout.getLayoutParams();
                            // Type 2 frames are resized instead. Rounding turns 1235 into 124
                            // pixels (123.5 rounded up), and setLayoutParams is called again so
                            // the new size is applied.
                            params.width = (Math.round((float) currentSizesX[v] / 10));
                            params.height = (Math.round((float) currentSizesY[v] / 10));
                            thisLayout.setLayoutParams(params);

                            if (!ViewSwitches[v]) {
                                stats.frameManager.setViewBusy(v, false); // Notify re-position complete
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles replies for the two PvP request kinds: _pvpresponse, the answer to a challenge, and
     * _pvpmonitor, the polling for new challenges. Failures follow the same authentication-limit
     * pattern as DownloadHandler, but they resend the request instead of restarting the app.
     */
    private static class PvpHandler extends Handler {

        private final WeakReference<CreateStats> statsRef;

        public PvpHandler(CreateStats stats) {
            statsRef = new WeakReference<>(stats);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateStats stats = statsRef.get();
            if (stats == null) {
                return;
            }
            Bundle b = msg.getData();

            String trigger = b.getString("trigger");

            DebugLog.logVerbose("Trigger:", trigger);

            if (trigger.contains("_pvpresponse")) {
                if (trigger.contains("FAIL")) {
                    // The retry delay is (resumed ? 0 : 1)*3 + 2, which is 2 while the screen is
                    // active and 5 while it is not. A failed response is resent with declineText,
                    // not with the player's original answer.
                    if ((String.valueOf(stats.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (stats.pvpClient.defaultRetries < 5)) {
                        stats.pvpClient.setRequestType("Request");
                        stats.pvpClient.appendPvpResponse(stats.pvpClient.declineText);
                        stats.pvpClient.setUpdateWithDelay((stats.resumed ? 0.0f : 1.0f) * 3 + 2, true);
                    } else {
                        // After five or more authentication failures the response is abandoned,
                        // and the touch locks set when the player accepted are released.
                        if (((String.valueOf(stats.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (stats.pvpClient.defaultRetries >= 5))) {
                            stats.setTouchLocks(false);
                            stats.pvpClient.setResumed(false);
                            return;
                        }
                        if (trigger.contains("FAIL_client")) {
                            stats.pvpClient.setRequestType("Request");
                            stats.pvpClient.appendPvpResponse(stats.pvpClient.declineText);
                            stats.pvpClient.setUpdateWithDelay((stats.resumed ? 0.0f : 1.0f) * 3 + 2, true);
                        } else if (trigger.contains("FAIL_server")) {
                            stats.pvpClient.setRequestType("Request");
                            stats.pvpClient.appendPvpResponse(stats.pvpClient.declineText);
                            stats.pvpClient.setUpdateWithDelay((stats.resumed ? 0.0f : 1.0f) * 3 + 2, true);
                        }
                    }
                } else {
                    // concedeResult holds the server's verdict on the answer that was sent.
                    String text = String.valueOf(stats.pvpClient.concedeResult);

                    //PRINT UI
                    DebugLog.logVerbose("server got response", "true");
                    DebugLog.logVerbose("server got response", text);

                    // On any successful response the popup and both labels slide back to the
                    // hidden spot used in setup: 10 dp above the top edge, minus the popup height.
                    // All three use sprite 0's height, so they end at the same y.
                    stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[0]], 0, 2, 40);
                    stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[0]],
                                                   -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);
                    stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[1]], 0, 2, 40);
                    stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[1]],
                                                   -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);
                    stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[2]], 0, 2, 40);
                    stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[2]],
                                                   -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);

                    //RESPOND
                    if (String.valueOf(text).equals("creatingbattle")) {
                        // While the battle is being created, the client polls with
                        // waitingforbattle every 1.5 and returns early. The touch locks therefore
                        // stay set, and no monitor request is queued yet.
                        stats.pvpClient.setRequestType("Request");
                        stats.pvpClient.appendPvpResponse("waitingforbattle");
                        stats.pvpClient.setUpdateWithDelay(1.5f, true);
                        return;
                    } else if (String.valueOf(text).equals("created")) {
                        // For created, one more update is scheduled after 3 and control passes to
                        // Battle. Execution then continues below, which queues a monitor request
                        // and clears the touch locks, as it does for declined and timeout.
                        DebugLog.logVerbose("server got response", "battle created");
                        stats.pvpClient.setUpdateWithDelay(3, true);

                        stats.launchNextActivity(Battle.class, 1, "LOADBATTLE");
                    } else if (String.valueOf(text).equals("declined")) {
                        DebugLog.logVerbose("server got response", "decline");
                    } else if (String.valueOf(text).equals("timeout")) {
                        DebugLog.logVerbose("server got response", "timeout!");
                    }
                    // Every outcome except creatingbattle returns to watching for challenges after
                    // 3 and lets the player touch the screen again.
                    stats.pvpClient.setRequestType("Request");
                    stats.pvpClient.appendPvpMonitor();
                    stats.pvpClient.setUpdateWithDelay(3, true);
                    stats.setTouchLocks(false);
                }
            } else if (trigger.contains("_pvpmonitor"))
            {

                //PVP MONITOR

                if (trigger.contains("FAIL")) {
                    // Monitor failures re-poll with the same 2-or-5 delay, except after five or
                    // more authentication failures, when monitoring stops instead.
                    if ((String.valueOf(stats.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) && (stats.pvpClient.defaultRetries < 5)) {
                        stats.pvpClient.setRequestType("Request");
                        stats.pvpClient.appendPvpMonitor();
                        stats.pvpClient.setUpdateWithDelay(2 + 3 * (stats.resumed ? 0.0f : 1.0f), true);
                    } else {
                        if (((String.valueOf(stats.pvpClient.authResult).equals("AUTHENTICATION_FAILED"))) && (stats.pvpClient.defaultRetries >= 5))
                        {
                            stats.pvpClient.setResumed(false);
                            return;
                        }
                        if (trigger.contains("FAIL_client")) {
                            stats.pvpClient.setRequestType("Request");
                            stats.pvpClient.appendPvpMonitor();
                            stats.pvpClient.setUpdateWithDelay(2 + 3 * (stats.resumed ? 0.0f : 1.0f), true);
                        } else if (trigger.contains("FAIL_server")) {
                            stats.pvpClient.setRequestType("Request");
                            stats.pvpClient.appendPvpMonitor();
                            stats.pvpClient.setUpdateWithDelay(2 + 3 * (stats.resumed ? 0.0f : 1.0f), true);
                        }
                    }
                } else {
                    // pvpLog holds the monitor reply. A reply containing timeout, or equal to
                    // ERROR, simply schedules the next poll.
                    String text = String.valueOf(stats.pvpClient.pvpLog);
                    if (String.valueOf(text).contains("timeout") || String.valueOf(text).equals("ERROR")) {
                        stats.pvpClient.setRequestType("Request");
                        stats.pvpClient.appendPvpMonitor();
                        stats.pvpClient.setUpdateWithDelay(2 + 3 * (stats.resumed ? 0.0f : 1.0f), true);

                    } else if (String.valueOf(text).contains("_CHALLENGED")) {
                        // soundPlayer is released and set to null in onPause, so the challenge
                        // sound is skipped while paused.
                        if (stats.soundPlayer != null) {
                            stats.soundPlayer.play(stats.soundPlayer.soundChallenge, 0.7f);
                        }

                        // A challenge reply carries the fields _USERNAME, _DIFFICULTY, _TYPE and
                        // _TIMER, read with MessageParser. The timer must be an integer string,
                        // because Integer.valueOf throws on anything else.
                        String challengerInfo = MessageParser.getField(text, "_USERNAME", 0);
                        String difficulty = MessageParser.getField(text, "_DIFFICULTY", 0);
                        String type = MessageParser.getField(text, "_TYPE", 0);
                        String timer = MessageParser.getField(text, "_TIMER", 0);

                        // countdownMs is the value TimerHandler turns into whole seconds. Text
                        // slot 2, which other code uses for warnings, is blanked for the new
                        // challenge.
                        stats.customView.countdownMs = Integer.valueOf(timer);
                        stats.customView.sprites[stats.viewIndices[0]].setTextAt(2, "", -2023649, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);

                        // Arena challenges show a title plus the difficulty, and friendly ones
                        // name the challenger. Any other type leaves text slots 0 and 1 as they
                        // were.
                        if(String.valueOf(type).equals("arena"))
                        {
                            stats.customView.sprites[stats.viewIndices[0]].setTextAt(0, "Challenger from the Arena!", -1, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            stats.customView.sprites[stats.viewIndices[0]].setTextAt(1, "Difficulty: " + difficulty, -1, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }else if(String.valueOf(type).equals("friendly"))
                        {
                            stats.customView.sprites[stats.viewIndices[0]].setTextAt(0, challengerInfo + " challenges you to a duel!", -1, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }

                        stats.customView.sprites[stats.viewIndices[2]].setTextAt(0, timer, -1, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);

                        // Moving the three popup sprites to y 0 slides the popup into view from
                        // its hidden spot above the screen.
                        stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[0]], 0, 1, 40);
                        stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[0]], 0, 40);

                        stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[1]], 0, 1, 40);
                        stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[1]], 0, 40);

                        stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[2]], 0, 1, 40);
                        stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[2]], 0, 40);
                    }
                    // setResumed(false) runs after every successful monitor reply, whatever the
                    // reply contained.
                    stats.pvpClient.setResumed(false);
                }
            }
        }

    }

    /**
     * Fed by customView, which receives this handler during setup. Each message refreshes the
     * countdown label, and once the count drops below zero the popup is closed.
     */
    private static class TimerHandler extends Handler {

        private final WeakReference<CreateStats> statsRef;

        public TimerHandler(CreateStats stats) {
            statsRef = new WeakReference<>(stats);
        }

        @Override
        public void handleMessage(Message msg) {
            final CreateStats stats = statsRef.get();
            if (stats == null) {
                return;
            }

            // Integer division truncates toward zero, so 7500 ms shows 7. A small negative count
            // such as -300 still shows 0, because remaining is computed before the clamp below.
            int remaining = stats.customView.countdownMs / 1000;
            boolean expired = stats.customView.countdownMs < 0;
            if(expired)
            {
                stats.customView.countdownMs = 0;
            }

            // A remaining count of 11 or more uses color -1, 6 to 10 uses -1989857, and 5 or less
            // uses -2023649.
            int c = (remaining > 10) ? -1 : (((remaining > 5) ? -1989857 : -2023649));
            stats.customView.sprites[stats.viewIndices[2]].setTextAt(0, String.valueOf(remaining), c, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);


            // This fires when the count has dropped below zero. It hides the popup
            // and resumes monitoring unless a mood request is pending.
            if (expired)
            {
                // The hide target matches the one in PvpHandler: minus 10 dp minus sprite 0's
                // scaled height, applied to all three sprites.
                stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[0]], 0, 2, 40);
                stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[0]],
                                               -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);
                stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[1]], 0, 2, 40);
                stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[1]],
                                               -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);
                stats.customView.spriteIndex.startMoveTo(stats.customView.sprites[stats.viewIndices[2]], 0, 2, 40);
                stats.customView.spriteIndex.moveToYSpeed(stats.customView.sprites[stats.viewIndices[2]],
                                               -DensityUtils.dpToPx(10) - stats.customView.sprites[stats.viewIndices[0]].getScaledHeight(1, 1), 40);

                if(!stats.pvpClient.moodPending) {
                    stats.pvpClient.setRequestType("Request");
                    stats.pvpClient.appendPvpMonitor();
                    stats.pvpClient.setUpdateWithDelay(2, true);
                }
            }
        }

    }

    /**
     * Opens or closes branches of the stat tree for a tapped frame, and sends +1 or -1 button
     * presses to adjustStatFromResource. StatTouchListener calls it after a valid tap, and the
     * timed taps in setup call it directly.
     */
    private void onStatTap(View v) {

        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        String removefile = getResources().getResourceEntryName(v.getId());
        // Drops the five-character frame suffix, so physiqueframe yields physique, the key used in
        // StoredInfo.
        final String fileName = removefile.substring(0, removefile.length() - 5);

        // Looks up the tapped stat's two children and their four children, then its parent and the
        // parent's two children. Every result is lowercased to match the frame names.
        String sub1 = localCache.getString(fileName + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        String subsub1 = localCache.getString(sub1 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        String subsub2 = localCache.getString(sub1 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        String sub2 = localCache.getString(fileName + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        String subsub3 = localCache.getString(sub2 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        String subsub4 = localCache.getString(sub2 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        String parent = localCache.getString(fileName + "parent", "None Found").toLowerCase(Locale.ENGLISH);
        String gpsub1 = localCache.getString(parent + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        String gpsub2 = localCache.getString(parent + "sub2", "None Found").toLowerCase(Locale.ENGLISH);

        // psib is the tapped stat's sibling, meaning whichever of the parent's two children is not
        // the tapped stat. Its two children are hidden when the tapped frame opens.
        String psib;
        if(gpsub1.equals(fileName))
        {
            psib = gpsub2;
        } else
        {
            psib = gpsub1;
        }
        String psibsub1 = localCache.getString(psib + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        String psibsub2 = localCache.getString(psib + "sub2", "None Found").toLowerCase(Locale.ENGLISH);


        // The tag drives the action. statinfo does nothing here, and mainstat and stat open
        // branches of the tree. Any other tag must parse as an integer, since parseInt throws
        // otherwise, and only -1 and 1 change a stat.
        if (v.getTag() != null) {

            if (!v.getTag().toString().equals("statinfo")) {
                if (v.getTag().toString().equals("mainstat")) {
                    soundPlayer.play(soundPlayer.buttonClick, 0.5f);
                    // The open is skipped only when both child frames are still animating; if just
                    // one is busy it proceeds.
                    if (Boolean.valueOf(frameManager.isViewBusy(sub1 + "frame")) && (Boolean.valueOf(frameManager.isViewBusy(sub2 + "frame")))) {
                        DebugLog.logVerbose("views is busy", "true");
                    } else {
                        // A top-level frame first hides the other two groups. It then shows its
                        // own two children and hides their four children, so only one level opens.
                        if (removefile.equals("physiqueframe")) {
                            hideSpiritFrames();
                            hideIntellectFrames();
                        } else if(removefile.equals("mindframe"))
                            {
                            hideSpiritFrames();
                            hidePhysicalFrames();
                        } else if(removefile.equals("spiritframe"))
                            {
                            hideIntellectFrames();
                            hidePhysicalFrames();
                        }
                        frameManager.showFrame(sub1 + "frame");
                        frameManager.hideFrame(subsub1 + "frame");
                        frameManager.hideFrame(subsub2 + "frame");
                        frameManager.showFrame(sub2 + "frame");
                        frameManager.hideFrame(subsub3 + "frame");
                        frameManager.hideFrame(subsub4 + "frame");
                    }
                } else if (v.getTag().toString().equals("stat")) {
                    soundPlayer.play(soundPlayer.buttonClick, 0.5f);
                    if (Boolean.valueOf(frameManager.isViewBusy(sub1 + "frame")) && (Boolean.valueOf(frameManager.isViewBusy(sub2 + "frame")))) {
                        DebugLog.logVerbose("views is busy", "true");
                    } else {
                        // A second-level frame hides the other two groups and expands both of its
                        // parent's children, itself and its sibling. It then hides the sibling's
                        // children and shows its own two.
                        if (removefile.equals("vitalityframe") || removefile.equals("strengthframe"))
                        {
                            hideSpiritFrames();
                            hideIntellectFrames();
                        } else if(removefile.equals("wisdomframe") || removefile.equals("intelligenceframe"))
                        {
                            hideSpiritFrames();
                            hidePhysicalFrames();
                        } else if(removefile.equals("willframe") || removefile.equals("perceptionframe"))
                        {
                            hideIntellectFrames();
                            hidePhysicalFrames();
                        }
                        frameManager.expandFrame(gpsub1 + "frame", 40);
                        frameManager.expandFrame(gpsub2 + "frame", 40);
                        frameManager.hideFrame(psibsub1 + "frame");
                        frameManager.hideFrame(psibsub2 + "frame");
                        frameManager.showFrame(sub1 + "frame");
                        frameManager.showFrame(sub2 + "frame");
                    }
                } else {
                    Integer statModifier = Integer.parseInt((String) v.getTag());
                    if ((statModifier == -1) || (statModifier == 1)) {
                        adjustStatFromResource(getResources().getResourceEntryName(v.getId()), Integer.valueOf((String) v.getTag()));
                    }

                }
            }
        }
    }

    /**
     * Drops the animator and custom view so the null checks in onPause and exitWithResult skip
     * them, and clears setupComplete.
     */
    private void resetState()
    {
        setupComplete = false;
        frameManager = null;
        customView = null;
    }

    private void setupViewLayers()
    {
        // The dragon draws at layer 2, and the ten GUI slots take layers 3 to 12. So
        // viewIndices[0] is 3 and viewIndices[9] is 12, and these numbers also index
        // customView.sprites.
        dragonZ = 2;
        for (int i = 3; i < 13; i++) {
            viewIndices[i-3] = i;
        }

        customView.setDragonZpos(dragonZ);
        customView.setGuiElementsZpos(viewIndices);
    }

    /**
     * Applies one step of modifier to a stat and partial credit to its two ancestors, then redraws
     * their three value labels and the pool. With modifier 1 the pool loses 0.25, the stat gains
     * 1, the parent gains 0.5 and the grandparent gains 0.25; modifier -1 reverses every step.
     * Stored values are session changes in Stats, and the labels show change plus the StoredInfo
     * base.
     */
    void applyStatChange(final String changedstat, final String parentstat, final String grandparentstat, int modifier) {

        float preferenceRead;

        DebugLog.logVerbose("modifier = ", String.valueOf(modifier));

        SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);
        SharedPreferences.Editor editorCache = statCacheLocal.edit();
        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        float pool = statCacheLocal.getFloat("pool", 0);
        // modifier is an int, so the float literal keeps the division fractional; in int math 1/4
        // would be 0 and the pool would never move.
        editorCache.putFloat("pool", pool - modifier / 4.0f);
        preferenceRead = statCacheLocal.getFloat(changedstat, 0) + (float) modifier;
        editorCache.putFloat(changedstat, preferenceRead);

        preferenceRead = statCacheLocal.getFloat(parentstat, 0) + modifier / 2.0f;
        editorCache.putFloat(parentstat, preferenceRead);

        preferenceRead = statCacheLocal.getFloat(grandparentstat, 0) + modifier / 4.0f;
        editorCache.putFloat(grandparentstat, preferenceRead);
        // Committed before the labels are read back, so the reads below see the new values.
        editorCache.commit();

        DebugLog.logVerbose("Modifier", String.valueOf(modifier / 4.0f));

        //statnumber
        int text1 = getResources().getIdentifier(changedstat + "value", "id", getPackageName());
        // Each label id is built from the stat key plus value, so strength needs a strengthvalue
        // id in the layout for findViewById to find a view.
        float statPreference = statCacheLocal.getFloat(changedstat, 0) + localCache.getFloat(changedstat, 0);
        ((TextView) findViewById(text1)).setText(Float.toString(statPreference));
        // The color reflects only this session's change. Any positive change highlights the label,
        // with a different color for the stat, parent and grandparent levels; zero or less uses
        // basecolor.
        if (statCacheLocal.getFloat(changedstat, 0) > 0.0f) {
            ((TextView) findViewById(text1)).setTextColor(getResources().getColor(R.color.feathergold));
        } else {
            ((TextView) findViewById(text1)).setTextColor(getResources().getColor(R.color.basecolor));
        }
        //parentstat
        int text2 = getResources().getIdentifier(parentstat + "value", "id", getPackageName());
        ((TextView) findViewById(text2)).setText(Float.toString(statCacheLocal.getFloat(parentstat, 0) + localCache.getFloat(parentstat, 0)));
        if (statCacheLocal.getFloat(parentstat, 0) > 0.0f) {
            ((TextView) findViewById(text2)).setTextColor(getResources().getColor(R.color.lightgoldold));
        } else {
            ((TextView) findViewById(text2)).setTextColor(getResources().getColor(R.color.basecolor));
        }
        //grandparentstat
        int text3 = getResources().getIdentifier(grandparentstat + "value", "id", getPackageName());
        ((TextView) findViewById(text3)).setText(Float.toString(statCacheLocal.getFloat(grandparentstat, 0) + localCache.getFloat(grandparentstat, 0)));
        if (statCacheLocal.getFloat(grandparentstat, 0) > 0.0f) {
            ((TextView) findViewById(text3)).setTextColor(getResources().getColor(R.color.gold));
        } else {
            ((TextView) findViewById(text3)).setTextColor(getResources().getColor(R.color.basecolor));
        }
        int text4 = getResources().getIdentifier("poolvalue", "id", getPackageName());
        ((TextView) findViewById(text4)).setText(Float.toString(statCacheLocal.getFloat("pool", 0)));
        // Recomputes the two bonus labels that depend on the changed stat.
        updateBonuses(changedstat);
    }

    /**
     * Turns a button resource name into a stat key by dropping its first seven and last four
     * characters, then adjusts that stat. The name needs at least eleven characters, because
     * substring throws on shorter ones.
     */
    void adjustStatFromResource(String resourceName, int modifier)
    {
        final String changedstat = resourceName.substring(7, resourceName.length() - 4);

        adjustStat(changedstat, modifier);
    }

    /**
     * Enables or disables every row of attributeframe and each child inside it. It is called with
     * false when the info scroll opens and true when it closes. Each row must be a RelativeLayout,
     * or the cast fails.
     */
    public void setAttributeFrameEnabled(boolean enabled)
    {
        LinearLayout statsContainer = (LinearLayout) findViewById(R.id.attributeframe);
        // loop through each row in the table.
        for (int r = 0; r < statsContainer.getChildCount(); r++) {

            View v = statsContainer.getChildAt(r); //gets each stat row layout
            RelativeLayout statRow = (RelativeLayout) v; //for each stat row
            for (int c = 0; c < statRow.getChildCount(); c++) {
                View v2 = statRow.getChildAt(c); //gets each view (button) and sub/add button inside rows
                v2.setEnabled(enabled);
                v2.setFocusable(enabled);
            }

            v.setEnabled(enabled);
            v.setFocusable(enabled);
        }
    }

    /**
     * Fills the info scroll for one stat. A route starting with info is a resource name, so
     * infostrength gives the key strength and the heading Strength. Any other route is a stored
     * stat name, lowercased for the key and shown as given. The route needs at least four
     * characters for the prefix check.
     */
    public void showStatInfo(String route)
    {
        String statName = route;
        String statKey;
        if(route.substring(0,4).equals("info"))
        {
            statKey = route.substring(4);
            statName = Character.toUpperCase(route.charAt(4)) + route.substring(5);

        } else {
            statKey = route.toLowerCase(Locale.ENGLISH);
        }

        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.statname)).setText(statName);
        ((TextView) findViewById(R.id.statinfo)).setText(StartScreen.stringArrayCache.get(statKey + "info")[0]);

        ((TextView) findViewById(R.id.substat1)).setText(localCache.getString(statKey + "sub1", "None Found"));
        ((TextView) findViewById(R.id.substat2)).setText(localCache.getString(statKey + "sub2", "None Found"));
        // dragon powers is the one key given a third sub-stat button. It also gets a description
        // text size of 0 and hides the parent button below; every other key disables substat3.
        if(statKey.equals("dragon powers"))
        {
            ((TextView) findViewById(R.id.substat3)).setText(localCache.getString(statKey + "sub3", "None Found"));
            findViewById(R.id.substat3).setEnabled(true);
            ((TextView) findViewById(R.id.statinfo)).setTextSize(0);
        } else
        {
            ((TextView) findViewById(R.id.substat3)).setText(localCache.getString("", ""));
            findViewById(R.id.substat3).setEnabled(false);
            ((TextView) findViewById(R.id.statinfo)).setTextSize(18);
        }


        // An empty sub1 entry marks a stat with no children, so both child buttons are disabled.
        // An absent entry reads as None Found and leaves them enabled.
        if("".equals(localCache.getString(statKey + "sub1", "None Found")))
        {
            findViewById(R.id.substat1).setEnabled(false);
            findViewById(R.id.substat2).setEnabled(false);
        } else
        {
            findViewById(R.id.substat1).setEnabled(true);
            findViewById(R.id.substat2).setEnabled(true);
        }

        ((ScrollView)findViewById(R.id.scrollviewroot)).scrollTo(0,0);

        // Saved so that the parent and sub-stat buttons can navigate outward from this stat.
        currentStat = statKey;

        if(statKey.equals("dragon powers"))
        {
            ((ImageView) findViewById(R.id.statinfoparent)).setVisibility(View.INVISIBLE);
        } else
        {
            ((ImageView) findViewById(R.id.statinfoparent)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles one press of a +1 or -1 button. The stat's type sets how far the change spreads:
     * quarter changes the stat itself, half changes both children, and whole changes all four
     * grandchildren, each through applyStatChange. A raise needs 0.25, 0.5 or 1 in the pool, and a
     * lowering needs every stat that would drop to be at least 1.
     */
    void adjustStat(String changedstat, int modifier)
    {
        SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);
        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        statType = localCache.getString(changedstat + "type", "NoType Found").toLowerCase(Locale.ENGLISH);
        subStat1 = localCache.getString(changedstat + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        subSubStat1 = localCache.getString(subStat1 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        subSubStat2 = localCache.getString(subStat1 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        subStat2 = localCache.getString(changedstat + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        subSubStat3 = localCache.getString(subStat2 + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        subSubStat4 = localCache.getString(subStat2 + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        parentStat = localCache.getString(changedstat + "parent", "None Found").toLowerCase(Locale.ENGLISH);
        grandparentStat = localCache.getString(parentStat + "parent", "None Found").toLowerCase(Locale.ENGLISH);

        // By operator precedence this reads (value >= 1 and lowering) or raising. It guards only
        // the quarter branch; the half and whole checks below stand on their own.
        if (statCacheLocal.getFloat(changedstat, 0) >= 1 && modifier < 0 || modifier > 0) {
            if (modifier < 0) {
                soundPlayer.play(soundPlayer.decreaseSound, 0.7f);
            }
            DebugLog.logVerbose("Reduce Check okay", "true");
            DebugLog.logVerbose("changedstat = ", changedstat);
            // A quarter raise needs at least 0.25 in the pool, matching the modifier/4 cost in
            // applyStatChange, so a pool of 0.25 allows exactly one more raise.
            if (statType.equals("quarter") && (statCacheLocal.getFloat("pool", 0) >= 0.25f && modifier > 0 || modifier < 0)) {
                if (modifier > 0) {
                    soundPlayer.play(soundPlayer.increaseSound, 0.5f);
                }
                applyStatChange(changedstat, parentStat, grandparentStat, modifier);
            }
        }

        // Half stats move both children, each time passing this stat as the parent. For +1 the
        // pool drops 0.5, each child gains 1, this stat gains 1 (0.5 twice) and the parent gains
        // 0.5. Lowering requires both children to be at 1 or more.
        if (statType.equals("half") && (statCacheLocal.getFloat("pool", 0) >= 0.5f && modifier > 0 || modifier < 0)
                && (statCacheLocal.getFloat(subStat1, 0) >= 1 && statCacheLocal.getFloat(subStat2, 0) >= 1 && modifier < 0
                || modifier > 0)) {
            if (modifier > 0) {
                soundPlayer.play(soundPlayer.halfIncreaseSound, 0.6f);
            }
            applyStatChange(subStat1, changedstat, parentStat, modifier);
            applyStatChange(subStat2, changedstat, parentStat, modifier);
        }

        // Whole stats move all four grandchildren. For +1 the pool drops 1; each grandchild gains
        // 1, each child gains 1 (0.5 twice) and this stat gains 1 (0.25 four times). Lowering
        // requires all four grandchildren to be at 1 or more.
        if (statType.equals("whole") && (statCacheLocal.getFloat("pool", 0) >= 1 && modifier > 0 || modifier < 0)
                && (statCacheLocal.getFloat(subSubStat1, 0) >= 1 && statCacheLocal.getFloat(subSubStat2, 0) >= 1
                && statCacheLocal.getFloat(subSubStat3, 0) >= 1 && statCacheLocal.getFloat(subSubStat4, 0) >= 1 && modifier < 0
                || modifier > 0)) {
            if (modifier > 0) {
                soundPlayer.play(soundPlayer.wholeIncreaseSound, 0.8f);
            }
            applyStatChange(subSubStat1, subStat1, changedstat, modifier);
            applyStatChange(subSubStat2, subStat1, changedstat, modifier);
            applyStatChange(subSubStat3, subStat2, changedstat, modifier);
            applyStatChange(subSubStat4, subStat2, changedstat, modifier);
        }
    }

    /**
     * Recomputes two bonus labels after a change: the parent's bonus and the grandparent's chain
     * bonus over four stats. Both read only this session's changes in Stats, not the StoredInfo
     * base.
     */
    void updateBonuses(String changedstat)
    {
        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);

        String parent = localCache.getString(changedstat + "parent", "None Found").toLowerCase(Locale.ENGLISH);
        sibling1 = localCache.getString(parent + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        sibling2 = localCache.getString(parent + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        String grandparent = localCache.getString(parent + "parent", "None Found").toLowerCase(Locale.ENGLISH);
        grandparentSub1 = localCache.getString(grandparent + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        grandparentSub2 = localCache.getString(grandparent + "sub2", "None Found").toLowerCase(Locale.ENGLISH);
        sibling = sibling1.equals(changedstat) ? sibling2 : sibling1;
        parentSibling = grandparentSub1.equals(parent) ? grandparentSub2 : grandparentSub1;
        parentSiblingSub1 = localCache.getString(parentSibling + "sub1", "None Found").toLowerCase(Locale.ENGLISH);
        parentSiblingSub2 = localCache.getString(parentSibling + "sub2", "None Found").toLowerCase(Locale.ENGLISH);

        // the parent bonus is the whole part of the lower of the two siblings
        float lowest;
        if (statCacheLocal.getFloat(changedstat, 0) < statCacheLocal.getFloat(sibling, 0)) {
            lowest = statCacheLocal.getFloat(changedstat, 0);
        } else {
            lowest = statCacheLocal.getFloat(sibling, 0);
        }
        // Subtracting lowest % 1 removes the fraction, so 2.75 gives 2. A bonus below 1 replaces
        // the label text with a single space.
        int bonus = (int) (lowest - lowest % 1.0f);
        if (bonus >= 1) {
            ((TextView) findViewById(getResources().getIdentifier(parent + "bonus", "id", getPackageName())))
                    .setText(Integer.toString(bonus) + " x BONUS!");
        } else {
            ((TextView) findViewById(getResources().getIdentifier(parent + "bonus", "id", getPackageName()))).setText(" ");
        }

        // The loop starts at index 1, so the minimum covers the four real stats. For example,
        // changes of 3, 2.5, 4 and 1.75 give 1.75 and a chain bonus of 1.
        chainStats[0] = "NONE";
        chainStats[1] = changedstat;
        chainStats[2] = sibling;
        chainStats[3] = parentSiblingSub1;
        chainStats[4] = parentSiblingSub2;
        float chainLowest = statCacheLocal.getFloat(String.valueOf(chainStats[1]), 0);
        for (int i = 1; i < 5; i++) {
            float value = statCacheLocal.getFloat(String.valueOf(chainStats[i]), 0);
            if (value < chainLowest) {
                chainLowest = value;
            }
        }
        int chainBonus = (int) (chainLowest - chainLowest % 1.0f);
        if (chainBonus >= 1) {
            ((TextView) findViewById(getResources().getIdentifier(grandparent + "bonus", "id", getPackageName())))
                    .setText(Integer.toString(chainBonus) + " x BONUS!");
        } else {
            ((TextView) findViewById(getResources().getIdentifier(grandparent + "bonus", "id", getPackageName()))).setText(" ");
        }
    }

    /**
     * One instance is attached to each stat frame, button and info-scroll control. It pairs a down
     * with an up to detect a tap, then checks whether the release hit the challenge popup or the
     * info sprite. Otherwise it routes the tap to the info scroll, the switch on view id and
     * onStatTap. It always returns true, so the view keeps receiving the rest of the gesture.
     */
    public class StatTouchListener implements View.OnTouchListener {

        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Input is ignored until setup has run and the activity is resumed.
            if((Boolean.valueOf(setupComplete) && Boolean.valueOf(resumed))) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchDownLock).equals(Boolean.FALSE)) {
                    DebugLog.logVerbose("TOUCH DOWN", "TOUCH DOWN");

                    // Setting touchDownLock blocks further down events until an up, a cancel, a
                    // scroll or onResume clears it.
                    touchDownLock = true;
                    tapValid = true;

                    downX = event.getRawX();
                    downY = event.getRawY();

                    lastX = downX;
                    lastY = downY;
                    
                    downTime = (int) System.currentTimeMillis();

                    // Numeric tags mark the +1 and -1 buttons. The pressed image shown here stays
                    // until an up event that reaches the tapValid block restores the default.
                    if (v.getTag() != null) {

                        if (!v.getTag().toString().equals("statinfo") && !v.getTag().toString().equals("stat") && !v.getTag().toString().equals("mainstat")) {

                            Integer statModifier = Integer.parseInt((String) v.getTag());
                            if (statModifier == -1) {
                                ((ImageView) v).setImageResource(R.drawable.sub_pressed);
                            } else if (statModifier == 1) {
                                ((ImageView) v).setImageResource(R.drawable.add_pressed);
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(touchMoveLock).equals(Boolean.FALSE)) {
                    tapValid = true;
                    DebugLog.logVerbose("TOUCH MOVE", "TOUCH MOVE");
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)) {
                    touchDownLock = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)) {

                    DebugLog.logVerbose("TOUCH UP", "TOUCH UP");
                    tapValid = true;

                    upTime = (int) System.currentTimeMillis();

                    float currentX = event.getRawX();
                    float currentY = event.getRawY();

                    // A press counts as a quick tap only if it lasts under 150 ms and moves under
                    // 25 pixels on each axis. For example, 120 ms with 30 pixels of horizontal
                    // travel fails.
                    if(customView.sprites[viewIndices[0]].containsPointAt(1,(int)currentX,(int)currentY,false)
                            && !(upTime - downTime >= 150 || Math.abs(currentX - downX) >= 25
                            || Math.abs(currentY - downY) >= 25))
                    {
                        // Regions are fractions of the popup sprite. The left 40% and top 26% form
                        // the point picker: a press right of the left label's center raises the
                        // stake, and a press left of it lowers it.
                        if(downX < customView.sprites[viewIndices[0]].getX() + Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1,1)*0.4f) &&
                                currentY < customView.sprites[viewIndices[0]].getY() + Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1,1)*0.26f))
                        {
                            // The stake ranges from 0 to the value read from
                            // StartScreen.alphaTracker plus 3. With a limit of 5, pressing up at 5
                            // plays limitSound, shows the warning and keeps 5.
                            int pvpMaxPoints = pvpClient.pvpResponse;
                            int maxpoints = StartScreen.alphaTracker.readInt(1) + 3;
                            int nextPoints;

                            if(downX > (customView.sprites[viewIndices[1]].getX() + customView.sprites[viewIndices[1]].getWidth2()/2)) {
                                nextPoints = pvpMaxPoints + 1;
                                if (nextPoints > maxpoints)
                                {
                                    soundPlayer.play(soundPlayer.limitSound, 0.9f);
                                    customView.sprites[viewIndices[0]].setTextAt(2, "This is your dragons current limit.", -1, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                }
                                if(nextPoints <= maxpoints && nextPoints >= 0) {
                                    soundPlayer.play(soundPlayer.increaseSound, 0.4f);
                                    pvpMaxPoints = nextPoints;
                                }
                            }else {
                                nextPoints = pvpMaxPoints - 1;
                                if (nextPoints <= maxpoints && nextPoints >= 0) {
                                    soundPlayer.play(soundPlayer.decreaseSound, 0.6f);
                                    pvpMaxPoints = nextPoints;
                                }
                            }

                            // pvpResponse holds the chosen stake until accept sends it, and the
                            // left label shows it.
                            pvpClient.pvpResponse = pvpMaxPoints;
                            customView.sprites[viewIndices[1]].setTextAt(0, String.valueOf(pvpClient.pvpResponse), -1, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
                        }

                        // The left 40% and bottom 30% form the accept region, and the stake must
                        // not exceed the stored battlepoints.
                        if(downX < customView.sprites[viewIndices[0]].getX() + Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1,1)*0.4f) &&
                                currentY > customView.sprites[viewIndices[0]].getY() + Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1,1)*0.7f))
                        {
                            DebugLog.logVerbose("Pressed:", "accept");

                            SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                            if (localCache.getInt("battlepoints", 0) >= pvpClient.pvpResponse) {
                                boolean canAccept = true;
                                if (pvpClient.pvpResponse == 0) {
                                    // a zero point challenge uses up one charge of the stored effect
                                    canAccept = false;
                                    String stateName = "XXX";
                                    Gson textLoader = new Gson();
                                    Type stringFloatType = new TypeToken<HashMap<String, float[]>>() {
                                    }.getType();
                                    // activeeffects is a JSON map from name to float array, and
                                    // effect[1] is used as a charge count. A count of 2 becomes 1
                                    // and the map is written back; without the entry or a charge
                                    // left, accept is refused with a message.
                                    String stateJson = localCache.getString("activeeffects", "{}");
                                    HashMap<String, float[]> restored = textLoader.fromJson(stateJson, stringFloatType);

                                    if (restored.containsKey(stateName)) {
                                        float[] effect = restored.get(stateName);
                                        if (effect[1] >= 1) {
                                            effect[1] = effect[1] - 1;

                                            restored.remove(stateName);
                                            restored.put(stateName, effect);

                                            SharedPreferences.Editor editorCache = localCache.edit();
                                            editorCache.putString("activeeffects", textLoader.toJson(restored));
                                            editorCache.commit();
                                            canAccept = true;
                                        }
                                    }

                                    if (!canAccept) {
                                        customView.sprites[viewIndices[0]].setTextAt(2, "0 BP requires fighting spirit.", -2023649, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                    }
                                }

                                // Accepting sends the answer at once and locks touches until
                                // PvpHandler receives a reply.
                                if (canAccept) {
                                    soundPlayer.play(soundPlayer.soundAccept, 0.9f);

                                    pvpClient.setRequestType("Request");
                                    pvpClient.appendPvpResponse("accept");
                                    pvpClient.requestUpdate();
                                    setTouchLocks(true);
                                }
                            }else{
                                customView.sprites[viewIndices[0]].setTextAt(2, "Not enough Battle Points.", -2023649, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                            }
                        }
                        // The right 40% and bottom 30% form the decline region; decline is sent at
                        // once without locking touches.
                        if(downX > customView.sprites[viewIndices[0]].getX() + Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1,1)*0.6f) &&
                                currentY > customView.sprites[viewIndices[0]].getY() + Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1,1)*0.7f))
                        {
                            soundPlayer.play(soundPlayer.buttonClick, 0.7f);
                            DebugLog.logVerbose("Pressed:", "decline");
                            pvpClient.setRequestType("Request");
                            pvpClient.appendPvpResponse("decline");
                            pvpClient.requestUpdate();
                        }

                        // Any quick tap on the popup, even outside these regions, is consumed
                        // here.
                        tapValid = false;
                    }

                    // Sprite 3 is the info button in the top-right corner, and a quick tap on it
                    // opens OnlineManualActivity.
                    if(customView.sprites[viewIndices[3]].containsPointAt(1,(int)currentX,(int)currentY,false)
                            && !(upTime - downTime >= 150 || Math.abs(currentX - downX) >= 25
                            || Math.abs(currentY - downY) >= 25))
                    {
                        soundPlayer.play(soundPlayer.soundInfo, 0.7f);
                        Intent intent = new Intent(context, OnlineManualActivity.class);
                        intent.putExtra("mode", "https://manual.example/modes/#modestats");
                        startActivity(intent);
                    }

                    // tapValid is set true on every event, so only the popup check above can stop
                    // a release from reaching the views below.
                    if (tapValid) {
                        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                        String resourceName = getResources().getResourceEntryName(v.getId());

                        if (v.getTag() != null) {

                            // A view tagged statinfo opens the scroll: the table is disabled, the
                            // scroll is filled from the tapped resource name and slid in over 120,
                            // unless the scroll is still animating.
                            if (v.getTag().toString().equals("statinfo")) {
                                if(Boolean.valueOf(frameManager.isViewBusy("statinfoframe"))) {
                                    DebugLog.logVerbose("views is busy", "true");
                                } else {
                                    setAttributeFrameEnabled(false);
                                    showStatInfo(resourceName);
                                    frameManager.openView("statinfoframe", 120);
                                    soundPlayer.play(soundPlayer.panelSound, 0.5f);
                                }
                            } else {
                                // A +1 or -1 button gets its default image back on any release the
                                // popup did not consume, even one that was not a quick tap.
                                if(!v.getTag().toString().equals("stat") && !v.getTag().toString().equals("mainstat"))
                                {
                                    Integer statModifier = Integer.parseInt((String) v.getTag());
                                    if (statModifier == -1) {
                                        ((ImageView) v).setImageResource(R.drawable.sub_default);
                                    } else if (statModifier == 1) {
                                        ((ImageView) v).setImageResource(R.drawable.add_default);
                                    }
                                }
                            }

                        }

                        // The remaining actions fire only if the finger lifted inside the view;
                        // getX and getY are relative to the view.
                        if (event.getX() >= 0 && (event.getX() <= v.getWidth() && (event.getY() >= 0 && event.getY() <= v.getHeight()))) {

                            switch (v.getId()) {

                                case R.id.statinfoexit:
                                {
                                    // statinfoexit re-enables the stat table and calls openView on
                                    // statinfoframe again, unless that frame is still animating.
                                    if ((Boolean.valueOf(frameManager.isViewBusy("statinfoframe")))) {
                                        DebugLog.logVerbose("views is busy", "true");
                                    } else {
                                        setAttributeFrameEnabled(true);
                                        frameManager.openView("statinfoframe", 120);
                                        soundPlayer.play(soundPlayer.buttonClick, 0.7f);
                                    }
                                    break;
                                }

                                // The parent and sub-stat buttons refill the scroll with a related
                                // stat. The StoredInfo key is currentStat plus parent, sub1, sub2
                                // or sub3, chosen by the button's id.
                                case R.id.statinfoparent:
                                case R.id.substat1:
                                case R.id.substat2:
                                case R.id.substat3:
                                    if ((Boolean.valueOf(frameManager.isViewBusy("statinfoframe")))) {
                                        DebugLog.logVerbose("views is busy", "true");
                                    } else {
                                        soundPlayer.play(soundPlayer.soundInfo, 0.7f);
                                        showStatInfo(localCache.getString(currentStat + ((v.getId() == R.id.statinfoparent) ? "parent" : (v.getId() == R.id.substat1) ? "sub1" : (v.getId() == R.id.substat2) ? "sub2" : "sub3"), "None Found"));
                                    }
                                    break;
                                default:
                                    break;

                            }

                            // onStatTap runs for every view that passed the bounds check,
                            // including the scroll controls; their tags decide whether it does
                            // anything.
                            onStatTap(v);
                        }
                    }
                    // Released after every up event, whether or not the release counted as a tap.
                    touchDownLock = false;
                }
            }
            return true;
        }
    }

    /**
     * Leaving out the super call swallows the key entirely; the on-screen back button calls
     * exitWithResult instead.
     */
    @Override
    public void onBackPressed() {
        //exit to main menu is disabled

    }

    /**
     * Set around server requests and the automatic opening sequence so that touches are ignored
     * meanwhile.
     */
    public void setTouchLocks(boolean value)
    {
        touchDownLock = value;
        touchUpLock = value;
        touchMoveLock = value;
    }

    /**
     * Hides the physique branch, which is the branch left open when physiqueframe or one of its
     * second-level frames is tapped.
     */
    void hidePhysicalFrames()
    {
        frameManager.hideFrame("vitalityframe");
        frameManager.hideFrame("agilityframe");
        frameManager.hideFrame("enduranceframe");
        frameManager.hideFrame("strengthframe");
        frameManager.hideFrame("speedframe");
        frameManager.hideFrame("muscularityframe");

    }

    /**
     * Hides the branch left open when mindframe, wisdomframe or intelligenceframe is tapped.
     */
    void hideIntellectFrames()
    {
        frameManager.hideFrame("wisdomframe");
        frameManager.hideFrame("knowledgeframe");
        frameManager.hideFrame("disciplineframe");
        frameManager.hideFrame("intelligenceframe");
        frameManager.hideFrame("logicframe");
        frameManager.hideFrame("insightframe");
    }

    /**
     * Hides the branch left open when spiritframe, willframe or perceptionframe is tapped.
     */
    void hideSpiritFrames()
    {
        frameManager.hideFrame("willframe");
        frameManager.hideFrame("inspirationframe");
        frameManager.hideFrame("imaginationframe");
        frameManager.hideFrame("perceptionframe");
        frameManager.hideFrame("empathyframe");
        frameManager.hideFrame("mindfullnessframe");
    }


    /**
     * Totals each of the 21 stats (base plus change) into statValues and
     * StartScreen.dragonScaleValues. When the parent extra is CreateSkin it exits at once without
     * merging into StoredInfo; otherwise it uploads the totals and DownloadHandler ends the
     * screen. Clearing resumed first makes the touch listeners ignore input while this runs.
     */
    protected void submitStats() {

        resumed = false;
        SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);
        SharedPreferences localCache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        for (int StatString = 1; StatString < 22; StatString++) {
            String dataLookUp = localCache.getString("statlist" + String.valueOf(StatString), "not found");
            float finalStat = statCacheLocal.getFloat(dataLookUp, 0) + localCache.getFloat(dataLookUp, 0);
            statValues[StatString -1] = finalStat;
            StartScreen.dragonScaleValues[StatString -1] = finalStat;
        }

        // String.valueOf turns an absent parent extra into the text null, so the comparison below
        // does not throw on it.
        String calledFrom = String.valueOf(this.getIntent().getExtras().getString("parent"));

        if(calledFrom.equals("CreateSkin"))
        {
            exitWithResult("dragon_created");
        } else
        {
            downloadClient.setRequestType("Request");
            downloadClient.appendUpdateStats(statValues);
            downloadClient.requestUpdate();
        }

    }

    /**
     * Shuts the screen down and finishes it, returning RESULT in the result extra. Loops and
     * timers are stopped first. It then waits for both clients, the draw thread and the animator
     * to go idle, removes queued messages, shuts the clients down and releases sound.
     */
    protected void exitWithResult(String RESULT) {

        resumed = false;

        if(customView != null)
        {
            customView.stopLoop();
        }

        if (pvpClient != null) {
            pvpClient.stopTimer();
        }

        if (frameManager != null) {
            frameManager.pause();
            frameManager.stop();
        }

        if (downloadClient != null) {
            downloadClient.stopTimer();
        }

        // All four waits share one 1000 ms budget in 10 ms sleeps, so if the PvP client takes 700
        // ms the rest get 300 ms together. The waits block the calling thread.
        int waitTime = 1000;

        if (pvpClient != null) {
            while (((Boolean.valueOf(pvpClient.running) || (Boolean.valueOf(pvpClient.connection.running))) && waitTime > 0)) {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (downloadClient != null) {
            while (((Boolean.valueOf(downloadClient.running) || (Boolean.valueOf(downloadClient.connection.running))) && waitTime > 0)) {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (customView != null)
        {
            while ((Boolean.valueOf(customView.threadRunning)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (frameManager != null)
        {
            while ((Boolean.valueOf(frameManager.running)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        // Removes pending messages with what code 1 from all four handlers before the clients are
        // shut down.
        pvpHandler.removeMessages(1);
        timerHandler.removeMessages(1);
        downloadHandler.removeMessages(1);
        viewHandler.removeMessages(1);

        if (frameManager != null) {
            frameManager.stop();
        }

        if (downloadClient != null) {
            downloadClient.shutdown();
        }

        if (pvpClient != null) {
            pvpClient.shutdown();
        }

        if (customView != null)
        {
            customView.destroyLoop();
        }

        // resetState sets customView and frameManager to null, so it must come after their last
        // use above.
        resetState();

        if(soundPlayer != null)
        {
            soundPlayer.release();
            soundPlayer = null;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", RESULT);
        // The caller receives RESULT_OK on every path, and the result extra tells it which path
        // ended the screen.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Hides the challenge popup, stops every thread and starts type for a result, with requestData
     * in the mode extra. Unlike exitWithResult, it pauses the clients rather than shutting them
     * down, so onResume can restart them.
     */
    protected void launchNextActivity(Class<?> type, int requestType, String requestData) {

        customView.spriteIndex.startMoveTo(customView.sprites[viewIndices[0]], 0, 2, 40);
        customView.spriteIndex.moveToYSpeed(customView.sprites[viewIndices[0]],
                                       -DensityUtils.dpToPx(10) - customView.sprites[viewIndices[0]].getScaledHeight(1, 1), 40);
        customView.spriteIndex.startMoveTo(customView.sprites[viewIndices[1]], 0, 2, 40);
        customView.spriteIndex.moveToYSpeed(customView.sprites[viewIndices[1]],
                                       -DensityUtils.dpToPx(10) - customView.sprites[viewIndices[0]].getScaledHeight(1, 1), 40);
        customView.spriteIndex.startMoveTo(customView.sprites[viewIndices[2]], 0, 2, 40);
        customView.spriteIndex.moveToYSpeed(customView.sprites[viewIndices[2]],
                                       -DensityUtils.dpToPx(10) - customView.sprites[viewIndices[0]].getScaledHeight(1, 1), 40);

        if((customView.countdownMs > 0) && !pvpClient.moodPending)
        {
            customView.countdownMs = 0;
            pvpClient.setUpdateWithDelay(2, true); //This will start or re-start monitor
        }

        resumed = false;

        frameManager.stop();
        downloadClient.stopTimer();
        pvpClient.stopTimer();
        customView.stopLoop();

        // Uses two separate 1000 ms budgets: one while the threads stop, and a second after the
        // pause calls below.
        int waitTime = 1000;

        if (pvpClient != null) {
            while ((Boolean.valueOf(pvpClient.running) || (Boolean.valueOf(pvpClient.connection.running))) && waitTime > 0) {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (downloadClient != null) {
            while ((Boolean.valueOf(downloadClient.running) || (Boolean.valueOf(downloadClient.connection.running))) && waitTime > 0) {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (customView != null)
        {
            while ((Boolean.valueOf(customView.threadRunning)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (frameManager != null)
        {
            while ((Boolean.valueOf(frameManager.running)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        frameManager.stop();
        downloadClient.pause();
        pvpClient.pause();

        customView.pauseLoop();

        int pauseWaitTime = 1000;

        if (pvpClient != null) {
            while ((Boolean.valueOf(pvpClient.running) || (Boolean.valueOf(pvpClient.connection.running))) && pauseWaitTime > 0) {
                SystemClock.sleep(10);
                pauseWaitTime -= 10;
            }
        }

        if (downloadClient != null) {
            while ((Boolean.valueOf(downloadClient.running) || (Boolean.valueOf(downloadClient.connection.running))) && pauseWaitTime > 0) {
                SystemClock.sleep(10);
                pauseWaitTime -= 10;
            }
        }

        Intent intent = new Intent(this, type);
        intent.putExtra("mode", requestData);

        // Both retry counters go back to zero, so the five-failure limits in the handlers count
        // afresh after returning.
        if(downloadClient != null) {
            downloadClient.defaultRetries = 0;
        }

        if(pvpClient != null) {
            pvpClient.defaultRetries = 0;
        }

        startActivityForResult(intent, requestType);
    }


    /**
     * Keeps the static isLandscape in step with the orientation; any other orientation value
     * leaves it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                isLandscape = false;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
                break;
        }
    }


    /**
     * Builds the static part of the screen: fonts, positions, a fresh Stats change store, the base
     * value labels and all touch listeners. The sprites, server threads and animator are created
     * later in onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;
        super.onCreate(savedInstanceState);

        // When restoring in landscape, GameInitializer runs again with the flag true before the
        // layout is set.
        if (savedInstanceState != null)
        {
            if (isLandscape)
            {
                GameInitializer.initialize(this, true);
            }
        }

        setContentView(R.layout.activity_create_stats);

        customView = (FullCustomView) findViewById(R.id.CreateStatsCustomView);

        // - - - - - - - - - - - - - - - TYPE TRANSFORM - - - - - - - - - - - - - - -

        ((TextView) findViewById(R.id.statname)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.statinfo)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.substat1)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.substat2)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.substat3)).setTypeface(StartScreen.primitiveFont);

        ((TextView) findViewById(R.id.distribute)).setTypeface(StartScreen.primitiveFont);

        // - - - - - - - - - - - - - - - - STATS - - - - - - - - - - - - - - - - - - -
        ((TextView) findViewById(R.id.agility)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.discipline)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.empathy)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.endurance)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.imagination)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.insight)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.inspiration)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.intelligence)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.knowledge)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.logic)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.mind)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.mindfullness)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.muscularity)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.perception)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.physique)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.speed)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.spirit)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.strength)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.vitality)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.will)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.wisdom)).setTypeface(StartScreen.primitiveFont);

        // - - - - - - - - - - - - - - - - POINTS - - - - - - - - - - - - - - - - - - -
        ((TextView) findViewById(R.id.pool)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.poolvalue)).setTypeface(StartScreen.boldFont);

        // - - - - - - - - - - - - - - - POINT VALUES - - - - - - - - - - - - - - - - - - - -
        ((TextView) findViewById(R.id.agilityvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.disciplinevalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.empathyvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.endurancevalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.imaginationvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.insightvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.inspirationvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.intelligencevalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.knowledgevalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.logicvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.mindvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.mindfullnessvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.muscularityvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.perceptionvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.physiquevalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.speedvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.spiritvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.strengthvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.vitalityvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.willvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.wisdomvalue)).setTypeface(StartScreen.boldFont);

        // - - - - - - - - - - - - - - - POINT BONUSES - - - - - - - - - - - - - - - - - - - -
        ((TextView) findViewById(R.id.physiquebonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.strengthbonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.vitalitybonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.mindbonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.intelligencebonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.wisdombonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.spiritbonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.willbonus)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.perceptionbonus)).setTypeface(StartScreen.semiboldFont);

        // The stat table is placed at 32% of StartScreen.screenWidth and the parent button at 24%.
        findViewById(R.id.scrollviewroot).setX(StartScreen.screenWidth * 0.32f);

        ((ImageView) findViewById(R.id.statinfoparent)).setX(StartScreen.screenWidth * 0.24f);
        //LOAD BASE Stats

        SharedPreferences localcache = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        // Stats holds only this session's changes. It is cleared, each of the 21 listed keys is
        // set to 0, and pool is set to statpoints, or 3 when none is stored.
        SharedPreferences preference = getSharedPreferences("Stats", 0);

        SharedPreferences.Editor editor = preference.edit();
        editor.clear();

        for (int StatString = 1; StatString < 22; StatString++) {
            String dataLookUp = String.valueOf(localcache.getString("statlist" + String.valueOf(StatString), "0"));
            editor.putFloat(dataLookUp, 0);
        }
        float pool = localcache.getFloat("statpoints", 3);
        editor.putFloat("pool", pool);

        editor.commit();

        // The labels start from the stored base alone; applyStatChange later shows base plus
        // change.
        for (int StatString = 1; StatString < 22; StatString++) {
            String dataLookUp = localcache.getString("statlist" + String.valueOf(StatString), "not found");

            int textID = getResources().getIdentifier(dataLookUp + "value", "id", getPackageName());

            ((TextView) findViewById(textID)).setText(Float.toString(localcache.getFloat(dataLookUp, 0)));
        }


        // Any scroll of the table clears all three touch locks, including locks set by
        // setTouchLocks while a server request is running.
        findViewById(R.id.scrollviewroot).getViewTreeObserver().addOnScrollChangedListener
                (

                        new ViewTreeObserver.OnScrollChangedListener() {

                            @Override
                            public void onScrollChanged() {
                                touchDownLock = false; touchMoveLock = false; touchUpLock = false;
                            }
                        }
                );

        // - - - - - - - - - - - - - - - POPUP BUTTONS - - - - - - - - - - - - - - - - - - -
        ImageView button_accept = (ImageView) findViewById(R.id.button_confirm);

        // The confirm button returns true only on a down it accepts, which makes it receive the
        // matching up; every other case returns false.
        button_accept.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if((Boolean.valueOf(setupComplete) && Boolean.valueOf(resumed))) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchDownLock).equals(Boolean.FALSE)) {
                        ((ImageView) v).setImageResource(R.drawable.button_done_pressed);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)) {
                        ((ImageView) v).setImageResource(R.drawable.button_done_default);
                        // Releasing outside the button cancels the press; releasing inside it
                        // calls submitStats.
                        if (event.getX() >= 0 && (event.getX() <= v.getWidth() && (event.getY() >= 0 && event.getY() <= v.getHeight()))) {
                            StartScreen.screenAnimator.play(StartScreen.screenAnimator.confirmSound, 0.7f);

                            submitStats();
                            DebugLog.logVerbose("Clicked:", " true");
                        }
                    }
                }
                return false;
            }
        });

        // The back button exits with create_dragon without uploading, and it leaves the Stats
        // changes unmerged.
        ImageView button_decline = (ImageView) findViewById(R.id.button_back);

        button_decline.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if((Boolean.valueOf(setupComplete) && Boolean.valueOf(resumed))) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchDownLock).equals(Boolean.FALSE)) {
                        ((ImageView) v).setImageResource(R.drawable.back_pressed);

                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)) {
                        ((ImageView) v).setImageResource(R.drawable.back_default);
                        if (event.getX() >= 0 && (event.getX() <= v.getWidth() && (event.getY() >= 0 && event.getY() <= v.getHeight()))) {

                            StartScreen.screenAnimator.play(StartScreen.screenAnimator.confirmSound, 0.7f);


                            exitWithResult("create_dragon");
                            DebugLog.logVerbose("Clicked:", " true");
                        }
                    }
                }
                return false;
            }
        });

        // - - - - - - - - - - - - - - - STAT TABLE LISTENER - - - - - - - - - - - - - - - - - - -
        LinearLayout statsContainer = (LinearLayout) findViewById(R.id.attributeframe);

        // loop through each row in the table.
        for (int r = 0; r < statsContainer.getChildCount(); r++) {
            // Every row must be a RelativeLayout. Only children whose resource name is longer than
            // five characters and starts with info or button get a StatTouchListener. Each child
            // needs an id, because getResourceEntryName throws for a view that has none.
            RelativeLayout statRow = (RelativeLayout) statsContainer.getChildAt(r); //for each stat row
            for (int c = 0; c < statRow.getChildCount(); c++)
            {
                View v2 = statRow.getChildAt(c); //gets each view (button) and sub/add button inside rows
                String resourceName = getResources().getResourceEntryName(v2.getId());

                if(resourceName.length() > 5) {
                    if (resourceName.substring(0, 4).equals("info")) {
                        v2.setOnTouchListener(new StatTouchListener());
                    } else if (resourceName.substring(0, 6).equals("button")) {
                        v2.setOnTouchListener(new StatTouchListener());
                    }
                }
            }
        }

        // The nine tree frames, the scroll controls and overframe each get their own
        // StatTouchListener.
        findViewById(R.id.physiqueframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.mindframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.spiritframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.vitalityframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.strengthframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.wisdomframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.intelligenceframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.willframe).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.perceptionframe).setOnTouchListener(new StatTouchListener());


        findViewById(R.id.statinfoexit).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.statinfoparent).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.substat1).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.substat2).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.substat3).setOnTouchListener(new StatTouchListener());
        findViewById(R.id.overframe).setOnTouchListener(new StatTouchListener());

        // - - - - - - - - - - - - - - - VIEW SETUP - - - - - - - - - - - - - - - - - - -

        if (savedInstanceState != null)
        {
            if (isLandscape)
            {
                setupComplete = false;
            }
        }

    }

    /**
     * Stops the upload client, animator and draw loop and waits for them under one 500 ms budget.
     * It then pauses them and waits up to another 500 ms for the upload client. Finally it fades
     * the music, releases the sound player and collapses the stat rows.
     */
    @Override
    protected void onPause() {
        resumed = false;

        if (downloadClient != null) {
            downloadClient.stopTimer();
        }

        if (frameManager != null) {
            frameManager.stop();
        }

        if (customView != null)
        {
            customView.stopLoop();
        }

        int waitTime = 500;

        if (downloadClient != null) {
            while (((Boolean.valueOf(downloadClient.running) || (Boolean.valueOf(downloadClient.connection.running))) && waitTime > 0)) {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (customView != null)
        {
            while ((Boolean.valueOf(customView.threadRunning)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (frameManager != null)
        {
            while ((Boolean.valueOf(frameManager.running)) && waitTime > 0)
            {
                SystemClock.sleep(10);
                waitTime -= 10;
            }
        }

        if (downloadClient != null) {
            downloadClient.pause();
        }

        if (frameManager != null) {
            frameManager.stop();
        }

        if (customView != null)
        {
            customView.pauseLoop();
        }

        if (customView != null)
        {
            if (customView.getVisibility() == View.VISIBLE) {
                customView.redrawCanvas();
            }
        }

        int pauseWaitTime = 500;

        if (downloadClient != null) {
            while (((Boolean.valueOf(downloadClient.running) || (Boolean.valueOf(downloadClient.connection.running))) && pauseWaitTime > 0)) {
                SystemClock.sleep(10);
                pauseWaitTime -= 10;
            }
        }

        // Both branches fade the music out, and neither runs it while soundManager is null.
        if (StartScreen.creatingDragon && StartScreen.soundManager != null)
        {
            StartScreen.soundManager.fadeSound("music", 3.0f, 0.0f, false);
        } else
        {
            if (StartScreen.soundManager != null) {
                StartScreen.soundManager.fadeSound("music", 3.0f, 0.0f, false);
            }
        }

        // Released here and rebuilt in onResume, so soundPlayer is null while paused; PvpHandler
        // checks for that before playing.
        if (soundPlayer != null)
        {
            soundPlayer.release();
            soundPlayer = null;
        }

        // Rows tagged stat are set to height 0, so every branch is closed when the screen comes
        // back.
        collapseStatRows();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Restarts whatever already exists: the sound player, both clients, the animator and the draw
     * loop, and it queues a monitor request on pvpClient. On the first resume the clients and
     * animator are still null, so only sound and music start, and setup follows in
     * onWindowFocusChanged.
     */
    @Override
    protected void onResume() {
        DebugLog.logVerbose("onResume", "Called!");
        super.onResume();

        if (soundPlayer == null)
        {
            initSoundPlayer();
        }

        if (downloadClient != null)
        {
            downloadClient.restart();
        }

        if (frameManager != null)
        {
            frameManager.resume();
            frameManager.start();
        }

        if (pvpClient != null)
        {
            pvpClient.restart();
            pvpClient.setRequestType("Request");
            pvpClient.appendPvpMonitor();
            pvpClient.markReady();
        }

        if (customView != null)
        {
            customView.resumeLoop();
        }

        // The music depends on StartScreen.creatingDragon: battle_normal at level 0.7 when it is
        // set, cave at 0.35 otherwise. A track already playing is faded to that level instead of
        // being restarted.
        if (! (StartScreen.soundManager == null)) {
            if (StartScreen.creatingDragon) {
                if (StartScreen.soundManager.isPlayingResource("music", "battle_normal")) {
                    StartScreen.soundManager.fadeSound("music", 3.0f, 0.7f, false);
                } else {
                    StartScreen.soundManager.playSound("music", "battle_normal", 3.0f, 0.7f, false, 0);
                }
            } else {
                if (StartScreen.soundManager.isPlayingResource("music", "cave")) {
                    StartScreen.soundManager.fadeSound("music", 3.0f, 0.35f, false);
                } else {
                    StartScreen.soundManager.playSound("music", "cave", 3.0f, 0.35f, false, 0);
                }
            }
        }

        touchDownLock = false; touchUpLock = false; touchMoveLock = false;
        // Set last, so touches stay ignored until everything above has restarted.
        resumed = true;
    }


    /**
     * Runs the one-time setup the first time focus arrives while resumed. It shows the pool,
     * layers the info scroll, starts both server threads, builds the popup and info-button
     * sprites, registers the animated frames and starts everything. While a dragon is being
     * created it then opens the stat groups on a timer.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (resumed && !Boolean.valueOf(setupComplete))
        {
            final SharedPreferences statCacheLocal = getSharedPreferences("Stats", 0);
            int poolValue = getResources().getIdentifier("poolvalue", "id", getPackageName());
            ((TextView) findViewById(poolValue)).setText(Float.toString(statCacheLocal.getFloat("pool", 0)));
            //LAYERING FRAME
            findViewById(R.id.statinfoframe).bringToFront();
            findViewById(R.id.statinfoexit).bringToFront();
            findViewById(R.id.statinfoparent).bringToFront();
            findViewById(R.id.scrollviewroot).bringToFront();

            if (soundPlayer == null)
            {
                initSoundPlayer();
            }

            // Each ServerThread reports to its own handler. start3 is called here, and markReady
            // is called near the end of setup.
            downloadClient = new ServerThread(this, downloadHandler);
            downloadClient.start3();

            pvpClient = new ServerThread(this, pvpHandler);
            pvpClient.start3();

            setupViewLayers();

            customView.setBaseFPS(10);
            customView.setHandler(timerHandler);
            customView.setDrawEnabled(true);

            BitmapLoader bitmapLoader = new BitmapLoader();
            BitmapTransformer bitmapTransformer = new BitmapTransformer();
            BitmapFactory.Options sizeCalculator = new BitmapFactory.Options();
            // Popup art is decoded as RGB_565 at its dp size and then scaled to 230 by 130 dp.
            sizeCalculator.inJustDecodeBounds = false;
            sizeCalculator.inPreferredConfig = Bitmap.Config.RGB_565;
            sizeCalculator.inDither = false;
            sizeCalculator.inScaled = false;
            sizeCalculator.inMutable = false;

            // - - - - - - - - - - - - - - - - - - - - - - - - - - START - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Bitmap tileBitmap = bitmapTransformer.scaleToDp(bitmapLoader.decodeSized(getResources().getIdentifier("gui_challenged",
                                                                                                            "drawable",
                                                                                                            StartScreen.packageName),
                                                                                       DensityUtils.dpToPx(230),
                                                                                       DensityUtils.dpToPx(130),
                                                                                       sizeCalculator), 230, 130, true);


            customView.addTextSprite(viewIndices[0], "popup_background_black", 2, 20);
            customView.sprites[viewIndices[0]].addFrame(1, tileBitmap);

            // Frame 0, the text background, is sized to the popup's width and 78% of its height,
            // and is offset down by 22%. The popup starts hidden at 10 dp above the top minus its
            // height, the same spot the handlers send it back to.
            customView.sprites[viewIndices[0]].setSpriteSizeAt(0, Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1, 1)),
                                                               customView.sprites[viewIndices[0]].getScaledHeight(1, 1) -
                                                               Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1, 1)*0.22f));

            customView.moveSprite(viewIndices[0], (StartScreen.screenWidth/2) - customView.sprites[viewIndices[0]].getScaledWidth(1, 1)/2,
                                           -DensityUtils.dpToPx(10) - customView.sprites[viewIndices[0]].getScaledHeight(1, 1));

            customView.sprites[viewIndices[0]].setOffset(0, 0, Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1, 1) * 0.22f));
            customView.sprites[viewIndices[0]].setDrawAllFrames(true);
            customView.sprites[viewIndices[0]].setTintAlphaAt(0, 0);
            customView.sprites[viewIndices[0]].setCenterAlignedAll(true);
            customView.sprites[viewIndices[0]].setDrawEnabled(true);

            //LEFT
            customView.addTextSprite(viewIndices[1], "popup_background_black", 1, 1);
            // The left label is centered at 17.16% of the popup's width and the right label starts
            // at 80.94%. Both are lowered by 12.92% of the popup height, and their text starts at
            // 1 and 10.
            customView.setSpriteOffset(viewIndices[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            customView.moveSprite(viewIndices[1], customView.sprites[viewIndices[0]].getX() + Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1, 1) * 0.1716f) - customView.sprites[viewIndices[1]].getWidth2()/2,
                                                  customView.sprites[viewIndices[0]].getY() );

            customView.sprites[viewIndices[1]].setOffsetY(0, Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1, 1)*0.1292f));

            customView.sprites[viewIndices[1]].addText("1", -1, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);

            customView.sprites[viewIndices[1]].setCenterAligned(0, true);
            customView.sprites[viewIndices[1]].setDrawAllFrames(true);
            customView.sprites[viewIndices[1]].setTintAlphaAt(0, 0);
            customView.sprites[viewIndices[1]].setDrawEnabled(true);

            //RIGHT
            customView.addTextSprite(viewIndices[2], "popup_background_black", 1, 1);
            customView.setSpriteOffset(viewIndices[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            customView.moveSprite(viewIndices[2], customView.sprites[viewIndices[0]].getX() + Math.round(customView.sprites[viewIndices[0]].getScaledWidth(1, 1) * 0.8094f),
                                  customView.sprites[viewIndices[0]].getY() );


            customView.sprites[viewIndices[2]].setOffsetY(0, Math.round(customView.sprites[viewIndices[0]].getScaledHeight(1, 1)*0.1292f));

            customView.sprites[viewIndices[2]].addText("10", -1, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);

            customView.sprites[viewIndices[2]].setDrawAllFrames(true);
            customView.sprites[viewIndices[2]].setTintAlphaAt(0, 0);
            customView.sprites[viewIndices[2]].setDrawEnabled(true);

            // - - - - - - - - - - - - - - - - - - - - - - - - - - - END - - - - - - - - - - - - - - - - - - - - - - - - - - -

            tileBitmap = bitmapTransformer.scaleToDp(bitmapLoader.decodeSized(getResources().getIdentifier("button_info_default",
                                                                                                        "drawable",
                                                                                                        StartScreen.packageName),
                                                                                DensityUtils.dpToPx(54),
                                                                                DensityUtils.dpToPx(54),
                                                                                sizeCalculator), 54, 54, true);

            // Info button: frame 0 is the default image and frame 1 the pressed image, kept
            // inactive. It is placed 3 dp in from the top-right corner.
            customView.addBitmapSprite(viewIndices[3], tileBitmap, 2, 0);

            customView.sprites[viewIndices[3]].resetSize(0);


            tileBitmap = bitmapTransformer.scaleToDp(bitmapLoader.decodeSized(getResources().getIdentifier("button_info_pressed",
                                                                             "drawable",
                                                                             StartScreen.packageName),
                                                                                DensityUtils.dpToPx(54),
                                                                                DensityUtils.dpToPx(54),
                                                                                sizeCalculator), 54, 54, true);

            customView.sprites[viewIndices[3]].addFrame(1, tileBitmap);
            customView.sprites[viewIndices[3]].resetSize(1);
            customView.sprites[viewIndices[3]].setActive(1, false);
            customView.moveSprite(viewIndices[3], StartScreen.screenWidth - tileBitmap.getWidth() - DensityUtils.dpToPx(3), DensityUtils.dpToPx(3));
            customView.sprites[viewIndices[3]].setDrawEnabled(true);
            customView.sprites[viewIndices[3]].setDrawAllFrames(true);

            // spriteIndex gets 20 movement slots, and frameManager below is set to allow 20 views.
            customView.spriteIndex.setCount(20);

            frameManager = new ViewAnimator(this, viewHandler);
            frameManager.initialize();

            frameManager.maxViews = 20;

            // - - - - - - - - - - - - - - - - - - - - - - - - - FRAMES - - - - - - - - - - - - - - - - - - - - - - - - - - -
            frameManager.addFrame("vitalityframe", 40, 3000);
            frameViews[0] = findViewById(R.id.vitalityframe);

            frameManager.addFrame("strengthframe", 40, 3000);
            frameViews[1] = findViewById(R.id.strengthframe);

            frameManager.addFrame("wisdomframe", 40, 3000);
            frameViews[2] = findViewById(R.id.wisdomframe);

            frameManager.addFrame("intelligenceframe", 40, 3000);
            frameViews[3] = findViewById(R.id.intelligenceframe);

            frameManager.addFrame("willframe", 40, 3000);
            frameViews[4] = findViewById(R.id.willframe);

            frameManager.addFrame("perceptionframe", 40, 3000);
            frameViews[5] = findViewById(R.id.perceptionframe);
            // - - - - - - - - - - - - - - - - - - - - - - - - - INCREMENT - - - - - - - - - - - - - - - - - - - - - - - - - -
            frameManager.addFrame("agilityframe", 40, 3000);
            frameViews[6] = findViewById(R.id.agilityframe);

            frameManager.addFrame("enduranceframe", 40, 3000);
            frameViews[7] = findViewById(R.id.enduranceframe);

            frameManager.addFrame("speedframe", 40, 3000);
            frameViews[8] = findViewById(R.id.speedframe);

            frameManager.addFrame("muscularityframe", 40, 3000);
            frameViews[9] = findViewById(R.id.muscularityframe);

            frameManager.addFrame("disciplineframe", 40, 3000);
            frameViews[10] = findViewById(R.id.disciplineframe);

            frameManager.addFrame("knowledgeframe", 40, 3000);
            frameViews[11] = findViewById(R.id.knowledgeframe);

            frameManager.addFrame("logicframe", 40, 3000);
            frameViews[12] = findViewById(R.id.logicframe);

            frameManager.addFrame("insightframe", 40, 3000);
            frameViews[13] = findViewById(R.id.insightframe);

            frameManager.addFrame("inspirationframe", 40, 3000);
            frameViews[14] = findViewById(R.id.inspirationframe);

            frameManager.addFrame("imaginationframe", 40, 3000);
            frameViews[15] = findViewById(R.id.imaginationframe);

            frameManager.addFrame("empathyframe", 40, 3000);
            frameViews[16] = findViewById(R.id.empathyframe);

            frameManager.addFrame("mindfullnessframe", 40, 3000);
            frameViews[17] = findViewById(R.id.mindfullnessframe);

            // The info scroll is a slide frame with duration 120, and it starts positioned its own
            // height above the top edge.
            frameManager.addSlideFrame("statinfoframe", 120, 0.0f);
            frameViews[18] = findViewById(R.id.statinfoframe);

            findViewById(R.id.statinfoframe).setY(-frameViews[18].getHeight());

            ImageView img = (ImageView) findViewById(R.id.statinfobackground);

            img.setImageResource(R.drawable.gui_scroll);

            ImageView img2 = (ImageView) findViewById(R.id.statinfoexit);

            img2.setImageResource(R.drawable.button_closescroll);

            ImageView img3 = (ImageView) findViewById(R.id.statinfoparent);

            img3.setImageResource(R.drawable.returnbutton);

            // Read after every frame is added, so viewCount covers all 19 registered frames.
            viewTypes = frameManager.getViewTypes();
            viewCount = frameManager.getViewCount();

            customView.spriteIndex.deactivateAll();
            customView.resetSprites();

            if (downloadClient != null)
            {
                downloadClient.restart();
            }

            if (frameManager != null)
            {
                frameManager.start();
            }

            if (pvpClient != null)
            {
                pvpClient.restart();
            }

            if (customView != null)
            {
                customView.resumeLoop();
            }

            // Monitoring for challenges starts here only when the screen was not opened from
            // CreateSkin.
            if (!String.valueOf(getIntent().getExtras().getString("parent")).equals("CreateSkin")) {
                pvpClient.setRequestType("Request");
                pvpClient.appendPvpMonitor();
                pvpClient.requestUpdate();
            }

            downloadClient.markReady();

            frameManager.resume();

            pvpClient.markReady();

            customView.requestStop();

            // Marks setup as done, so later focus changes skip this whole block.
            setupComplete = true;

            if (StartScreen.creatingDragon) {
                // opens the stat groups one after another
                setTouchLocks(true);
                // The timed taps fire at 500, 1250, 2000, 2750 and 4000 ms, and each runs only
                // while the screen is still resumed. The touch locks set above are cleared at the
                // 2750 ms step, so a pause before then leaves them for onResume to clear.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    onStatTap(findViewById(R.id.physiqueframe));
                                }
                            }
                        }, 500);
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    onStatTap(findViewById(R.id.mindframe));
                                }
                            }
                        }, (int) (500 * 2.5f));
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    onStatTap(findViewById(R.id.spiritframe));
                                }
                            }
                        }, (int) (500 * 4f));
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    onStatTap(findViewById(R.id.willframe));
                                    setTouchLocks(false);
                                }
                            }
                        }, (int) (550 * 5.0f));
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (resumed) {
                                    onStatTap(findViewById(R.id.spiritframe));
                                }
                            }
                        }, (int) (500 * 8f));
                    }
                });
            }
        }

        DebugLog.logVerbose("On window Focus", "true");

    }

    /**
     * Sets every child of attributeframe tagged stat to height 0. Each child needs a tag, because
     * getTag().equals is called on it directly.
     */
    void collapseStatRows()
    {
        LinearLayout statsContainer = (LinearLayout) findViewById(R.id.attributeframe);
        // loop through each row in the table.
        for (int r = 0; r < statsContainer.getChildCount(); r++) {
            View v = statsContainer.getChildAt(r); //gets each stat row layout
            if (v.getTag().equals("stat")) {
                RelativeLayout statRow = (RelativeLayout) v; //for each stat row
                ViewGroup.LayoutParams params = statRow.getLayoutParams();
                params.height = 0;
                statRow.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds and loads the screen's sound effects; onResume and setup call it whenever soundPlayer
     * is null.
     */
    private void initSoundPlayer()
    {
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
    }

}
