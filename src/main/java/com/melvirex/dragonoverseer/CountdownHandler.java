/*
 * Refreshes the challenge timer sprite from fullView.countdownMs on each message, handled on the
 * thread whose Looper this Handler was created on. Once the countdown has gone negative, it slides
 * the three challenge sprites off screen and, unless a mood request is pending, queues a log-turn
 * request on the PvP client. Subclasses supply init, which the constructor calls after the
 * activity reference is set.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class CountdownHandler extends Handler {

    /**
     * Weak so that queued messages do not keep a finished activity alive; handleMessage drops any
     * message that arrives after the activity has been collected.
     */
    private final WeakReference<GameBaseActivity> activityRef;

    public CountdownHandler(Activity context) {
        super();
        // The cast throws ClassCastException unless the context is a GameBaseActivity.
        activityRef = new WeakReference<GameBaseActivity>((GameBaseActivity) context);
        // Called from the constructor, so a subclass's init runs before that subclass's own field
        // initializers and constructor body.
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
        // The value is taken before the clamp below, so a negative countdown still reaches the
        // slide-out branch once.
        int countDownMs = parent.fullView.countdownMs;
        // Integer division truncates toward zero, so -999 ms still shows 0.
        int time = countDownMs / 1000;
        // Example: a value of -16 shows "0" in red, is written back as 0, and triggers the
        // slide-out below on this message.
        if (countDownMs < 0) {
            parent.fullView.countdownMs = 0;
        }

        // Timer text turns orange below 11 seconds and red below 6
        if (time > 10) {
            parent.fullView.sprites[parent.spriteIds[2]].setTextAt(
                    0, String.valueOf(time), Color.WHITE,
                    28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
        } else if (time > 5) {
            parent.fullView.sprites[parent.spriteIds[2]].setTextAt(
                    0, String.valueOf(time), 0xFFE1A31F,
                    28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
        } else {
            parent.fullView.sprites[parent.spriteIds[2]].setTextAt(
                    0, String.valueOf(time), 0xFFE11F1F,
                    28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
        }
        if (countDownMs < 0) {
            // Each sprite gets the same move arguments and a target y of 10 dp plus sprite 0's
            // scaled height above zero, the reverse of the slide-in done in RequestHandler.
            parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[0]], 0, 2, 40);
            parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[0]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);

            parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[1]], 0, 2, 40);
            parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[1]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);
            parent.fullView.spriteIndex.startMoveTo(parent.fullView.sprites[parent.spriteIds[2]], 0, 2, 40);
            parent.fullView.spriteIndex.moveToYSpeed(parent.fullView.sprites[parent.spriteIds[2]], -DensityUtils.dpToPx(10) - parent.fullView.sprites[parent.spriteIds[0]].getScaledHeight(1, 1), 40);

            // While a mood request is pending, nothing new is queued; otherwise a log-turn request
            // is queued with a delay argument of 2.
            if (!parent.pvpClient.moodPending) {
                parent.pvpClient.setRequestType("Request");
                parent.pvpClient.appendPvpLogTurn();
                parent.pvpClient.setUpdateWithDelay(2f, true);
            }
        }
    }
}
