/*
 * Routes PvP request results by substrings of the message's "trigger". A failed or timed-out
 * monitor result re-queues a monitor or log-turn request, chosen by retrying. A challenge result
 * fills the challenge sprites from the parsed log, slides them in, and loads the countdown that
 * CountdownHandler reads. Response results poll again while a battle is being created, or switch
 * to the battle screen once it is created; any other outcome resumes monitoring and releases touch
 * locks. When authResult is AUTHENTICATION_FAILED, retries continue only while defaultRetries is
 * below 5.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class RequestHandler extends Handler {

    /**
     * Chooses the request re-queued after a cycle: true queues a log turn, false a monitor
     * request. It is set false by the constructor and set nowhere else here.
     */
    boolean retrying;
    private final WeakReference<GameBaseActivity> activityRef;

    public RequestHandler(Activity context) {
        super();
        // The cast throws ClassCastException unless the context is a GameBaseActivity; the weak
        // reference lets messages arriving after the activity is collected be dropped.
        activityRef = new WeakReference<GameBaseActivity>((GameBaseActivity) context);
        retrying = false;
        // Runs after retrying is set, so a subclass's init sees it as false.
        init(context);
    }

    abstract void init(Activity context);

    @Override
    public void handleMessage(Message msg) {
        GameBaseActivity parent = activityRef.get();
        if (parent == null) {
            return;
        }
        Bundle b = msg.getData();
        String trigger = b.getString("trigger");
        DebugLog.logVerbose("Trigger:", trigger);
        // Tested before "_pvpresponse", so a trigger containing both is handled as a monitor
        // result.
        if (trigger.contains("_pvpmonitor")) {
            if (trigger.contains("FAIL")) {
                // Under an authentication failure, retries continue only while defaultRetries is
                // below 5; otherwise a retry needs FAIL_client or FAIL_server. A FAIL trigger with
                // neither suffix and no authentication failure does nothing.
                if (String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && parent.pvpClient.defaultRetries < 5 ||
                        !String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED")
                        && trigger.contains("FAIL_client") ||
                        !String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED")
                                && trigger.contains("FAIL_server")) {
                    parent.pvpClient.setRequestType("Request");
                    if (retrying) {
                        parent.pvpClient.appendPvpLogTurn();
                    } else {
                        parent.pvpClient.appendPvpMonitor();
                    }
                    // The delay argument is 3 * 0 + 2 = 2 while the activity is running and 5 when
                    // it is not.
                    parent.pvpClient.setUpdateWithDelay(3f * (parent.running ? 0f : 1f) + 2f, true);
                } else if (String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && parent.pvpClient.defaultRetries >= 5) {
                    parent.pvpClient.setResumed(false);
                }
            } else {
                String outstring = parent.pvpClient.pvpLog;
                // A timed-out or ERROR log is retried like a failure; the _PVPARENASTATUS and
                // _NEWLOGS markers also call onLoad or onUnload first.
                if (String.valueOf(outstring).contains("timeout") || String.valueOf(outstring).equals("ERROR")) {
                    if (String.valueOf(outstring).contains("_PVPARENASTATUS")) {
                        parent.onLoad();
                    }
                    if (String.valueOf(outstring).contains("_NEWLOGS")) {
                        parent.onUnload();
                    }
                    parent.pvpClient.setRequestType("Request");
                    if (retrying) {
                        parent.pvpClient.appendPvpLogTurn();
                    } else {
                        parent.pvpClient.appendPvpMonitor();
                    }
                    parent.pvpClient.setUpdateWithDelay(3f * (parent.running ? 0f : 1f) + 2f, true);
                } else if (String.valueOf(outstring).contains("_CHALLENGED")) {
                    DebugLog.logVerbose("someone challenged you!", "true");
                    if (parent.soundPlayer != null) {
                        parent.soundPlayer.play(parent.soundPlayer.soundChallenge, 0.7F);
                    }
                    String jsonString = String.valueOf(parent.pvpClient.pvpLog);
                    String username = MessageParser.getField(jsonString, "_USERNAME", 0);
                    String difficulty = MessageParser.getField(jsonString, "_DIFFICULTY", 0);
                    String pvpType = MessageParser.getField(jsonString, "_TYPE", 0);
                    String timer = MessageParser.getField(jsonString, "_TIMER", 0);
                    // Integer.valueOf throws NumberFormatException if _TIMER is not an integer;
                    // the value becomes the countdown that CountdownHandler shows as whole
                    // seconds.
                    parent.fullView.countdownMs = Integer.valueOf(timer);
                    // Clears text slot 2. Only the types arena and friendly fill slot 0, so any
                    // other type leaves it as it was.
                    parent.fullView.sprites[parent.spriteIds[0]].setTextAt(2, "", 0xFFE11F1F,
                            26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);

                    if (String.valueOf(pvpType).equals("arena")) {
                        parent.fullView.sprites[parent.spriteIds[0]].setTextAt(0, "Challenger from the Arena!", Color.WHITE,
                                26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        parent.fullView.sprites[parent.spriteIds[0]].setTextAt(1, "Difficulty: " + difficulty, Color.WHITE,
                                26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);

                    } else if (String.valueOf(pvpType).equals("friendly")) {
                        parent.fullView.sprites[parent.spriteIds[0]].setTextAt(0, username + " challenges you to a duel!", Color.WHITE,
                                26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                    }

                    parent.fullView.sprites[parent.spriteIds[2]].setTextAt(
                            0, timer, Color.WHITE,
                            28, StartScreen.semiboldFont, 0.5f, 0f, 0f);

                    // Slides each sprite to y 0 with the same move arguments, bringing the
                    // challenge into view.
                    parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[0]], 0, 1, 40);
                    parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[0]], 0f, 40);
                    parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[1]], 0, 1, 40);
                    parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[1]], 0f, 40);
                    parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[2]], 0, 1, 40);
                    parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[2]], 0f, 40);
                }
                // Runs for every monitor result that is not a FAIL, including the retry and
                // challenge paths.
                parent.pvpClient.setResumed(false);
            }
        } else if (trigger.contains("_pvpresponse")) {
            if (trigger.contains("FAIL")) {

                // Unlike the monitor path this is an else-if chain, so FAIL_client and FAIL_server
                // are retried only when authResult is not AUTHENTICATION_FAILED. Each retry
                // re-sends a response built from declineText.
                if (String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && parent.pvpClient.defaultRetries < 5) {
                    parent.pvpClient.setRequestType("Request");
                    parent.pvpClient.appendPvpResponse(parent.pvpClient.declineText);
                    parent.pvpClient.setUpdateWithDelay(3f * (parent.running ? 0f : 1f) + 2f, true);
                } else if (String.valueOf(parent.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && parent.pvpClient.defaultRetries >= 5) {
                    // Ends the retry loop here: touch locks are released and no further request is
                    // queued.
                    parent.setTouchLocks(false);
                    parent.pvpClient.setResumed(false);
                } else if (trigger.contains("FAIL_client")) {
                    parent.pvpClient.setRequestType("Request");
                    parent.pvpClient.appendPvpResponse(parent.pvpClient.declineText);
                    parent.pvpClient.setUpdateWithDelay(3f * (parent.running ? 0f : 1f) + 2f, true);
                } else if (trigger.contains("FAIL_server")) {
                    parent.pvpClient.setRequestType("Request");
                    parent.pvpClient.appendPvpResponse(parent.pvpClient.declineText);
                    parent.pvpClient.setUpdateWithDelay(3f * (parent.running ? 0f : 1f) + 2f, true);
                }
            } else {
                String outstring1 = String.valueOf(parent.pvpClient.concedeResult);
                DebugLog.logVerbose("server got response", "true");
                DebugLog.logVerbose("server got response", String.valueOf(outstring1));
                // The challenge sprites slide out on any response that is not a FAIL, before its
                // outcome is checked.
                parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[0]], 0, 2, 40);
                parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[0]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);

                parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[1]], 0, 2, 40);
                parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[1]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);

                parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[2]], 0, 2, 40);
                parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[2]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);

                // While the battle is being created, this polls again with waitingforbattle and a
                // shorter delay argument of 1.5.
                if (String.valueOf(outstring1).equals("creatingbattle")) {
                    parent.pvpClient.setRequestType("Request");
                    parent.pvpClient.appendPvpResponse("waitingforbattle");
                    parent.pvpClient.setUpdateWithDelay(1.5f, true);
                } else {
                    if (String.valueOf(outstring1).equals("created")) {
                        DebugLog.logVerbose("server got response", "battle created");
                        parent.pvpClient.setUpdateWithDelay(3f, true);
                        // The code after this still runs, so a monitor or log-turn request is
                        // queued and touch locks are released even when switching screens.
                        parent.switchScreen(Battle.class, 1, "LOADBATTLE");
                    } else if (String.valueOf(outstring1).equals("declined")) {
                        DebugLog.logVerbose("server got response", "decline");
                    } else if (String.valueOf(outstring1).equals("timeout")) {
                        DebugLog.logVerbose("server got response", "timeout!");
                    }
                    // Every outcome except creatingbattle, including unrecognised values, resumes
                    // monitoring.
                    parent.pvpClient.setRequestType("Request");
                    if (retrying) {
                        parent.pvpClient.appendPvpLogTurn();
                    } else {
                        parent.pvpClient.appendPvpMonitor();
                    }
                    parent.pvpClient.setUpdateWithDelay(3f, true);
                    parent.setTouchLocks(false);
                }
            }
        }
    }
}
