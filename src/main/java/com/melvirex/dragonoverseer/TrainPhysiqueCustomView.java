/*
 * Runs a side-scrolling game on its own thread and draws it onto a transparent SurfaceView layered
 * above the window. Input from the UI thread arrives through queueStart, queueSwipe and queueLabel
 * as volatile pending flags, and the loop in run consumes each flag once per tick. Each tick
 * builds up elapsed milliseconds until more than frameInterval has passed. It then applies the
 * queued input, turns game time into score, resolves fireball and dragon collisions through Board,
 * advances the layers, spawns sprites and redraws every channel. All game values live in the
 * GameState held in state. The loop uses the slot numbers stored by the Zpos setters as indices
 * into state.channels. A death is reported to the Handler given to setHandler as message what 1
 * with "dead" set to true.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.Random;

@SuppressLint("WrongCall")
public class TrainPhysiqueCustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    /**
     * Shared by run and clearSurface; clearSurface does nothing until at least one canvas has been
     * locked here.
     */
    Canvas canvas;
    SurfaceHolder holder;
    Context context;
    /**
     * Set true when run starts and false after its loop exits.
     */
    volatile Boolean threadAlive = false;
    SoundPlayer soundPlayer;
    GameState state;
    Thread thread = null;
    /**
     * Loop condition of run; stopRunning, stop and reset clear it, and start sets it again.
     */
    private volatile boolean running = false;
    /**
     * Gates the death message: start sets it and reset clears it, so after reset no "dead" message
     * is sent.
     */
    private volatile boolean notifyHandler = false;
    /**
     * Set by resume; the next pass of the loop draws one frame without advancing the game and then
     * stops the loop.
     */
    private volatile boolean redrawRequested = false;
    Random random;
    Handler handler;
    /**
     * Built over the channels array of the GameState created in the constructor.
     */
    Board collider;
    /** Set by queueSwipe; consumed by the game loop. */
    volatile boolean pendingStick = false;
    /** Set by queueStart; consumed by the game loop. */
    volatile boolean pendingReset = false;
    /** Set by queueLabel; consumed by the game loop. */
    volatile boolean pendingLabel = false;
    /** Direction value of the last queued swipe. */
    volatile float pendingSwipeX = 0.0F;
    /** Distance of the last queued swipe. */
    volatile int pendingSwipeDistance = 0;
    /** Per-slot results of the last collision check. */
    boolean[] hitFlags;

    public TrainPhysiqueCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // state must exist before Board is built from its channels; init runs last, registering
        // the surface callbacks and setting running.
        state = new GameState(100);
        thread = null;
        random = new Random();
        collider = new Board(state.channels);
        pendingStick = false;
        pendingReset = false;
        pendingLabel = false;
        pendingSwipeX = 0.0F;
        pendingSwipeDistance = 0;
        init(context);
    }

    /** Raises the enemy spawn chance once enough points have been collected. */
    private void adjustSpawnBudget(int divisor) {
        // Only while levelD is at least 3 can it drop, so it never falls below 2; spawnEnemy
        // spawns with chance 1 in levelD, so each drop makes spawns more frequent.
        int levelDValue = state.levelD.readIntRandom(Math.max(1, 64 / divisor));
        if (levelDValue >= 3) {
            int volumeEValue = state.volumeE.readIntRandom(Math.max(1, 32 / divisor));
            // The threshold shrinks as levelD rises toward 10. For example, levelD 10 gives gap 0
            // and threshold 5000, while levelD 3 gives gap 7 and threshold 5000 + 49 * 400 = 24600
            // points of volumeE.
            int gap = 10 - levelDValue;
            int threshold = 5000 + gap * gap * 400;
            if (volumeEValue > threshold) {
                // Only the threshold is subtracted, so points above it carry over toward the next
                // drop.
                state.volumeE.addInt(-threshold);
                state.levelD.addInt(-1);
            }
        }
    }

    /** Grants a fireball for every 4000 points collected. */
    private void awardFireballs() {
        // The comparison is strict, so exactly 4000 waits for the next award. At most one fireball
        // is granted per call even above 8000, and the remainder carries over. Text slot 2 of
        // sprite offsets[4] shows the new count.
        if (state.volumeF.intValue > 4000) {
            state.volumeF.addInt(-4000);
            state.levelB.addInt(1);
            setSpriteLabel(state.offsets[4], 2, String.valueOf(state.levelB.intValue),
                    -1, 32, StartScreen.boldFont, 2.2F, 1.0F, 0.39F);
        }
    }

    /**
     * Each true result removes 20 units from volumeB. For example, volumeB 65 allows three spawn
     * attempts in the loop at the end of a tick (65, 45, 25 pass; 5 fails).
     */
    private boolean tryConsumeTime(int divisor) {
        if (state.volumeB.readIntRandom(Math.max(1, 64 / divisor)) > 20) {
            state.volumeB.addInt(-20);
            return true;
        }
        return false;
    }

    public void addSprite(int index, String name, boolean playOnce, boolean smallFrames, int delay,
                          int frameCount, float startX, float startY, String soundRes, boolean faceLeft) {
        // Every slot index used here marks the sprite with that index as its layer, so onDraw
        // paints higher indices later and on top.
        this.state.channels[index] = new AnimatedSprite(name, playOnce, smallFrames, delay, frameCount, startX, startY, soundRes, faceLeft);
        this.state.channels[index].setLayer(index);
        // levelE tracks the highest slot filled so far; onDraw walks slots 0 through levelE
        // inclusive, and the mixer count follows it. Lower indices leave it unchanged.
        if (index > this.state.levelE.readInt(1)) {
            this.state.levelE.storeInt(index);
            this.state.mixer.setCount(this.state.levelE.intValue);
        }
    }

    public void addSpriteWithBitmap(int index, String name, boolean playOnce, boolean smallFrames, int delay,
                                    int frameCount, float startX, float startY, String soundRes, boolean faceLeft, Bitmap bitmap) {
        // Same bookkeeping as addSprite, with a sprite built from a bitmap the caller supplies.
        this.state.channels[index] = new AnimatedSprite(name, playOnce, smallFrames, delay, frameCount, startX, startY, soundRes, faceLeft, bitmap);
        this.state.channels[index].setLayer(index);
        if (index > this.state.levelE.readInt(1)) {
            this.state.levelE.storeInt(index);
            this.state.mixer.setCount(this.state.levelE.intValue);
        }
    }

    private void init(Context context) {
        this.context = context;
        createSoundPlayer();
        // Placing the surface on top with a TRANSPARENT format lets onDraw clear to transparent
        // each frame so the views underneath show through; no thread starts until start.
        setZOrderOnTop(true);
        this.holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        running = true;
    }

    private void spawnEnemy(int divisor) {
        SecureVar spawnBudget = state.volumeD;
        // Spawns only once volumeD reaches 1000, with a 1 in levelD chance per call; levelD has to
        // stay positive for Random.nextInt.
        if (spawnBudget.intValue >= 1000 && random.nextInt(state.levelD.intValue) == 1) {
            if (state.levelF.intValue < 13 || state.levelF.intValue > 92) {
                state.levelF.verifyTypeAgain("int");
            }

            // levelF is the next slot to reuse; the assignment at the end of this method moves it
            // on.
            int channel = state.levelF.readIntRandom(Math.max(1, 8 / divisor));
            // The candidate's x is its own x plus the offset of the layer it was last placed in.
            // If that is not at least 500 left of the dragon's x, the slot is still in play and
            // the spawn is skipped, with levelF unchanged so the same slot is tried again.
            float xPos = state.channels[channel].xPosValue.readIntRandom(Math.max(1, 64 / divisor))
                    + state.leftLevels[state.channels[channel].stateValue.readIntRandom(Math.max(1, 64 / divisor))].floatValue;
            if (xPos > state.channels[state.levelG.intValue].xPosValue.intValue - 500) {
                return;
            }

            int baseHeight = state.channels[channel].heightValue.readIntRandom(Math.max(1, 64 / divisor));
            // range is the tracked screen height plus the sprite height, and offset is half that
            // height. An enemy's y then falls between -offset and range - offset - 1, so it may
            // stick out half its height past either edge.
            int range = Math.round(StartScreen.heightTracker.readIntRandom(Math.max(1, 32 / divisor)) + 1.0F * baseHeight);
            int offset = Math.round(baseHeight * 0.5F);
            state.channels[channel].animationFinished = false;
            state.channels[channel].stopAtEnd = false;
            if (state.channels[channel].enabledValue.boolValue) {
                state.channels[channel].enabledValue.storeBoolean(false);
            }

            int depthState = 0;
            // One spawn in 35 becomes a pickup instead of an enemy: one in 20 of those uses
            // animation 4 with depth 2, the rest animation 3 with depth 1. The collision loop
            // reads depth 1 as a small speed bonus and depth 2 as a large one.
            if (random.nextInt(35) == 2) {
                setSpriteDuration(channel, 20);
                if (random.nextInt(20) == 2) {
                    state.channels[channel].setState(2, true);
                    setSpriteAnimation(channel, 4);
                    // Pickups are placed just past the right edge, adjusted by the layer 2 offset.
                    // Their y lies in 0 to range - 2 * baseHeight - 1, which keeps them fully on
                    // screen. This needs the tracked height to exceed the sprite height, or
                    // nextInt gets a bound that is not positive.
                    moveSprite(channel, Math.abs((int) state.leftLevels[2].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range - baseHeight * 2));
                    depthState = 2;
                } else {
                    state.channels[channel].setState(2, true);
                    setSpriteAnimation(channel, 3);
                    moveSprite(channel, Math.abs((int) state.leftLevels[2].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range - baseHeight * 2));
                    depthState = 1;
                }
            } else if (spawnBudget.intValue < 10000) {
                setSpriteDuration(channel, 20);
                state.channels[channel].setState(2, true);
                setSpriteAnimation(channel, 0);
                state.channels[channel].resetFrameSize(0);
                moveSprite(channel, Math.abs((int) state.leftLevels[2].floatValue) + StartScreen.screenWidth,
                        random.nextInt(range) - offset);
            } else if (spawnBudget.intValue >= 10000 && spawnBudget.intValue < 30000) {
                if (random.nextInt(3) == 2) {
                    setSpriteDuration(channel, 30);
                    state.channels[channel].setState(3, true);
                    setSpriteAnimation(channel, 1);
                    state.channels[channel].resetFrameSize(1);
                    moveSprite(channel, Math.abs((int) state.leftLevels[3].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range) - offset);
                } else {
                    setSpriteDuration(channel, 20);
                    state.channels[channel].setState(2, true);
                    setSpriteAnimation(channel, 0);
                    state.channels[channel].resetFrameSize(0);
                    moveSprite(channel, Math.abs((int) state.leftLevels[2].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range) - offset);
                }
            } else if (spawnBudget.intValue >= 30000) {
                if (random.nextInt(3) == 2) {
                    setSpriteDuration(channel, 60);
                    state.channels[channel].setState(4, true);
                    setSpriteAnimation(channel, 2);
                    state.channels[channel].resetFrameSize(2);
                    moveSprite(channel, Math.abs((int) state.leftLevels[4].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range) - offset);
                } else {
                    setSpriteDuration(channel, 30);
                    state.channels[channel].setState(3, true);
                    setSpriteAnimation(channel, 1);
                    state.channels[channel].resetFrameSize(1);
                    moveSprite(channel, Math.abs((int) state.leftLevels[3].floatValue) + StartScreen.screenWidth,
                            random.nextInt(range) - offset);
                }
            }

            // Depth 0 marks an enemy; the collision code treats it as able to be shot and as
            // costing a life on contact.
            state.channels[channel].depthValue.setInt(depthState);
            if (depthState > 0) {
                // A pickup gives back the 20 units tryConsumeTime took, so it does not use up one
                // of the tick's spawn attempts.
                state.volumeB.addInt(20);
            }

            state.channels[channel].setVisible(true);
            // Advances levelF round-robin through slots 13 to 92. For example, channel 13 gives
            // 14, and channel 92 gives 13 + 80 % 80 = 13.
            state.levelF.setInt(13 + (channel - 12) % 80);
        }
    }

    private void createSoundPlayer() {
        soundPlayer = new SoundPlayer(context, 10);
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
    }

    private boolean applyFrameTime(int frameDelta) {
        // A tick runs only when the built-up delta exceeds frameInterval and frameInterval lies
        // between 5 and 100. The delta then feeds both the spawn budget volumeB and the score
        // accumulator volumeG, and volumeA is cleared so the next tick starts from zero.
        if (frameDelta > state.frameInterval && state.frameInterval < 101 && state.frameInterval > 4) {
            state.volumeB.addInt(frameDelta);
            state.volumeG.addInt(frameDelta);
            state.volumeA.setInt(0);
            return true;
        }
        return false;
    }

    /** Returns the milliseconds accumulated since the last processed frame. */
    private int nextFrameDelta() {
        int nowMs = (int)(System.nanoTime() / 1000000L);
        // volumeC holds the time of the previous call in milliseconds; stop, reset and run store 0
        // there.
        int lastTimeMs = state.volumeC.readIntRandom(256);
        if (nowMs - lastTimeMs > 200) {
            state.volumeC.verifyTypeAgain("int");
        }

        // A zero last time counts as a first frame, so time spent stopped adds nothing to the
        // delta.
        if (lastTimeMs == 0) {
            lastTimeMs = nowMs;
        }

        int elapsed = state.volumeA.readIntRandom(256);
        if (elapsed > 400) {
            state.volumeA.verifyTypeAgain("int");
        }

        // The new delta is the carry in volumeA plus the time since the last call, and it is
        // stored back as the carry. For example, with frameInterval 17, a carry of 8 and 5 ms
        // since the last call, 13 is rejected. Six ms later 19 is returned and a tick runs.
        int delta = elapsed + (nowMs - lastTimeMs);
        state.volumeA.setInt(delta);
        state.volumeC.setInt(nowMs);
        return delta;
    }

    private boolean tryAwardScore() {
        // Once more than 250 ms of game time has built up in volumeG, all of it is added to the
        // score volumeD, the spawn level counter volumeE and the fireball counter volumeF.
        if (state.volumeG.intValue > 250) {
            int added = state.volumeG.readIntRandom(1);
            int gained = state.volumeD.readIntRandom(1) + added;
            state.volumeD.setInt(gained);
            state.volumeE.addInt(added);
            state.volumeF.addInt(added);
            // For example, volumeD 1000 plus 260 gives 1260, and with speed 1.0 levelC becomes
            // round(1260 / 2.5) = 504.
            state.levelC.setInt(Math.round(gained / 2.5F * state.speed.readFloatRandom(1)));
            state.volumeG.setInt(0);
            return true;
        }
        return false;
    }

    private void resetState() {
        // Replaces the whole GameState, so sprites and settings stored in the old one are no
        // longer used by this view.
        state = new GameState(100);
    }

    public void setSpriteAnimation(int index, int mode) {
        state.channels[index].setFirstFrame(mode);
    }

    private void startThread() {
        running = true;
        thread = new Thread(this);
        // Priority 8 is above Thread.NORM_PRIORITY (5).
        thread.setPriority(8);
        thread.start();
    }

    public void joinThread() {
        DebugLog.logVerbose("Trying to Exit Thread!", "True");
        boolean joined = false;
        // Retries the join if interrupted. join waits at most 50 ms, and the reference is kept
        // while the thread is still running, so start does not launch a second one.
        while (!joined) {
            try {
                if (thread != null) {
                    thread.join(50L);
                    if (!thread.isAlive()) {
                        thread = null;
                    }
                }
                joined = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        // running is cleared first so the loop ends at its next check, and the time base is zeroed
        // so a later start counts no paused time.
        running = false;
        state.volumeC.storeInt(0);
        joinThread();
    }

    public void setSpriteFilter(ColorMatrixColorFilter filter, int index)
    {
        state.channels[index].setColorFilter2(filter);
    }

    public void resume() {
        // The flag is set before the thread starts, so the new loop draws a single frame of the
        // current state and stops; the game does not advance.
        redrawRequested = true;
        start();
    }

    public void setSpriteText(int spriteIndex, String string, int group, int xPos, Typeface typeface, float rotate, float padding, float scale)
    {
        state.channels[spriteIndex].addText(string, group, xPos, typeface, rotate, padding, scale);
    }

    public void setSpriteLabel(int spriteIndex, int textIndex, String string, int group, int xPos, Typeface typeface, float rotate, float padding, float scale)
    {
        state.channels[spriteIndex].layoutText(textIndex, string, group, xPos, typeface, rotate, padding, scale);
    }

    public void clearSurface() {
        // Skipped until a canvas has been locked once. The finally block posts only a canvas that
        // was actually locked.
        if (canvas != null) {
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public void terminate() {
        DebugLog.logVerbose("Trying to Exit Thread!", "True");
        boolean joined = false;
        while (!joined) {
            try {
                if (thread != null) {
                    thread.join(50L);
                    if (!thread.isAlive()) thread = null;
                }
                // The state is replaced after the join attempt, which waits at most 50 ms per
                // pass.
                resetState();
                joined = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int getFireballs() {
        return state.levelB.intValue;
    }

    public int getScoreHolder() {
        // modeA is the score shown on screen, round(volumeD / 2.5), updated on each scoring tick.
        return state.modeA;
    }

    public float getScoreMultiplierHolder() {
        // offsetA is the speed multiplier copied at the last scoring tick.
        return state.offsetA;
    }

    public void setSpriteGroup(int spriteIndex, int groupId, int groupIndex) {
        // The sprite and the mixer both record the group of this slot; calling only one of them
        // would leave them out of step.
        state.channels[spriteIndex].setPosition(groupId, groupIndex);
        state.mixer.setOffset(spriteIndex, groupId, groupIndex);
    }

    public void moveSprite(int index, int xpos, int ypos) {
        state.channels[index].moveTo(xpos, ypos);
    }

    public void setAllSpriteParams(int xpos, int yspeed, int xspeed, int ypos) {
        int i = 0;
        while (true) {
            if (i >= state.channels.length) break;
            if (state.channels[i] != null) {
                state.channels[i].markDirty(xpos, yspeed, xspeed, ypos);
            }
            else
            {
                DebugLog.logVerbose("cant set Parameters because sprite is null on position:", String.valueOf(i));
            }
            i++;
        }
    }

    public void queueStart() {
        // A queued start cancels any pending swipe. In run it also wins over a swipe queued in the
        // same tick, because the two are handled in an if and else if.
        if (!pendingReset) {
            pendingReset = true;
            pendingStick = false;
        }
    }

    /** Queues a swipe for the next game tick, unless one is already pending. */
    public void queueSwipe(float xPos, int yPos) {
        if (!pendingStick) {
            pendingSwipeX = xPos;
            pendingSwipeDistance = yPos;
            // The flag is written after the values. Under the Java memory model a volatile write
            // makes those values visible to the loop once it sees the flag.
            pendingStick = true;
        }
    }

    /** Queues a fireball shot for the next game tick. */
    public void queueLabel() {
        if (!pendingLabel) {
            pendingLabel = true;
        }
    }

    public void reset() {
        // notifyHandler is cleared before terminate so that a death during shutdown sends no
        // message; terminate then discards the state.
        state.volumeC.storeInt(0);
        running = false;
        notifyHandler = false;
        terminate();
    }

    @Override
    public void run() {
        int renderDivisor = 1;
        // A zero time base makes the first delta count no elapsed time.
        state.volumeC.setInt(0);
        threadAlive = true;
        while (running) {
            int frameDelta = nextFrameDelta();
            // The delta was already folded into volumeA, so time spent waiting for a valid surface
            // still counts toward the next tick.
            if (!holder.getSurface().isValid()) {
                continue;
            }

            // Redraw-only pass from resume: draws the frame and leaves without advancing the game.
            if (redrawRequested) {
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        onDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                redrawRequested = false;
                stopRunning();
                continue;
            }

            // Not enough time has built up; nothing is updated or drawn this pass.
            if (!applyFrameTime(frameDelta)) {
                continue;
            }

            renderDivisor = 1;
            // Long frames raise renderDivisor by doubling it while the delta is halved to 66 or
            // less. For example, 150 becomes 75 and then 37, giving divisor 4. The divisor shrinks
            // the arguments passed to readIntRandom and is handed to Board and the mixer.
            int scaledDelta = frameDelta;
            while (scaledDelta > 66) {
                scaledDelta /= 2;
                renderDivisor *= 2;
            }

            // levelA counts lives. At zero the death sound plays, enabled is set and the Handler
            // is told. The rest of this tick still runs, and the loop ends at its next check.
            if (state.levelA.readIntRandom(256 / renderDivisor) < 1) {
                soundPlayer.play(soundPlayer.deathSound, 0.6F);
                state.enabled.setBoolean(true);
                Message msg = this.handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("dead", true);
                msg.setData(bundle);
                msg.what = 1;
                if (notifyHandler) {
                    this.handler.sendMessage(msg);
                }
                stopRunning();
            }

            if (pendingReset) {
                // Channel 2 is the sprite the swipe handling turns and speeds up; a start puts it
                // back to no rotation and delay 30 and halts motion 0 in the mixer.
                state.channels[2].setRotation(0.0F);
                state.mixer.stopMotion(0);
                state.channels[2].setFrameDelay(30);
                pendingReset = false;
            } else if (pendingStick) {
                int swipeDistance = pendingSwipeDistance;
                if (swipeDistance > 0) {
                    if (pendingSwipeX > 0.0F) {
                        // Rotation is the swipe distance over 18, signed by direction; a distance
                        // of 360 gives 20 or -20.
                        state.channels[2].setRotation(Math.round((float) swipeDistance / 18.0F));
                    } else {
                        state.channels[2].setRotation(-Math.round((float) swipeDistance / 18.0F));
                    }

                    // A positive swipe while frame index 0 is below 3 or at least 19 shortens the
                    // frame delay. For example, distance 500 gives 30 - 20 = 10, never below 1.
                    // Otherwise the delay grows, as in distance 100 giving 130, capped at 240.
                    if (pendingSwipeX > 0.0F && (state.channels[2].currentFrame[0] < 3 || state.channels[2].currentFrame[0] >= 19)) {
                        state.channels[2].setFrameDelay(Math.max(30 - pendingSwipeDistance / 25, 1));
                    } else {
                        state.channels[2].setFrameDelay(Math.min(pendingSwipeDistance + 30, 240));
                    }
                } else {
                    state.channels[2].setRotation(0.0F);
                    state.channels[2].setFrameDelay(30);
                }

                // A new motion starts when yTargets[0] is 0, when it is 2 with a positive swipe,
                // or when it is 1 with a swipe below 1. Otherwise only the delay of the running
                // motion is updated, and only if the distance changed.
                if (Integer.valueOf(state.mixer.yTargets[0].intValue).equals(0) || (Integer.valueOf(state.mixer.yTargets[0].intValue).equals(2) && pendingSwipeX > 0.0F) || (Integer.valueOf(state.mixer.yTargets[0].intValue).equals(1) && pendingSwipeX < 1.0F)) {
                    if (pendingSwipeX > 0.0F) {
                        // The swipe value is replaced by a signed target of tracked height times
                        // 0.8828125 halved; a height of 1024 gives 452.
                        pendingSwipeX = StartScreen.heightTracker.readIntRandom(1) * 0.8828125F / 2.0F;
                    } else {
                        pendingSwipeX = 0.0F - StartScreen.heightTracker.readIntRandom(1) * 0.8828125F / 2.0F;
                    }

                    // Distances are capped at 700 before the mixer sees them; a distance of 0 or
                    // less halts the motion instead.
                    if (pendingSwipeDistance > 700) {
                        pendingSwipeDistance = 700;
                    }

                    if (pendingSwipeDistance > 0) {
                        state.mixer.startAnimation(0, state.rightLevels[0].floatValue, pendingSwipeX, pendingSwipeDistance);
                    } else {
                        state.mixer.stopMotion(0);
                    }
                } else if (!Integer.valueOf(state.mixer.yDelays[0].intValue).equals(pendingSwipeDistance)) {
                    if (pendingSwipeDistance > 700) {
                        pendingSwipeDistance = 700;
                    }

                    if (pendingSwipeDistance > 0) {
                        state.mixer.yDelays[0].setInt(pendingSwipeDistance);
                        if (!state.mixer.xActive[0].boolValue) {
                            state.mixer.xActive[0].setBoolean(true);
                        }
                    } else {
                        state.mixer.stopMotion(0);
                    }
                }

                // Cleared only after handling, so queueSwipe drops new swipes until this point.
                pendingStick = false;
            }

            if (pendingLabel) {
                // The fireball slot modeB is placed 60 px right of the dragon, less the layer 1
                // offset, and centred on the dragon's height plus the layer 0 offset.
                int dragonSlot = state.levelG.readIntRandom(1);
                state.levelB.addInt(-1);
                setSpriteLabel(state.offsets[4], 2, String.valueOf(state.levelB.intValue), -1, 32, StartScreen.boldFont, 2.2F, 1.0F, 0.39F);
                int firstSlot = state.levelH.readIntRandom(1);
                int slotCount = state.levelI.readIntRandom(1) - firstSlot;
                moveSprite(
                        state.modeB,
                        getSprite(dragonSlot).getPosX() + 60 - Math.abs((int) state.leftLevels[1].readFloatRandom(1)),
                        getSprite(dragonSlot).getPosY() + getSprite(dragonSlot).getBitmapHeight() / 2 - getSprite(state.modeB).getBitmapHeight() / 2 + (int) state.rightLevels[0].readFloatRandom(1)
                );
                // modeB cycles through slots levelH up to but not including levelI. With levelH 20
                // and levelI 25, slot 24 is followed by 20. levelI has to exceed levelH, or the
                // modulo divides by zero.
                state.modeB = firstSlot + (state.modeB - firstSlot + 1) % slotCount;
                pendingLabel = false;
            }

            if (tryAwardScore()) {
                state.modeA = Math.round(state.volumeD.intValue / 2.5F);
                state.offsetA = state.speed.floatValue;
                setSpriteLabel(state.offsets[4], 0, String.valueOf(state.modeA),
                        -1, 32, StartScreen.boldFont, 3.0F, 0.0F, 0.38F);
                // Shows the speed bonus as a percentage with one decimal: speed 1.035 gives
                // round(35.0) / 10 = "+3.5%".
                setSpriteLabel(state.offsets[4], 1,
                        "+" + (float) Math.round((state.offsetA - 1.0F) * 1000.0F) / 10.0F + "%",
                        -1, 32, StartScreen.boldFont, 0.0F, 0.0F, 0.74F);
                // Spawn chance and fireball awards are checked only on ticks that scored.
                adjustSpawnBudget(renderDivisor);
                awardFireballs();
            }

            int spriteIndex = 0;
            while (spriteIndex < state.channels.length) {
                // Sprites flagged by enabledValue whose hit or death animation has ended are
                // parked at y -500 and cleared, which frees them for reuse by spawnEnemy.
                if (state.channels[spriteIndex] != null && state.channels[spriteIndex].enabledValue.boolValue && state.channels[spriteIndex].animationFinished) {
                    if (state.channels[spriteIndex].enabledValue.readBoolean(Math.max(1, 64 / renderDivisor))) {
                        state.channels[spriteIndex].setPosY(-500);
                        state.channels[spriteIndex].animationFinished = false;
                        state.channels[spriteIndex].stopAtEnd = false;
                        state.channels[spriteIndex].setPingPongAt(3);
                        state.channels[spriteIndex].enabledValue.storeBoolean(false);
                    }
                }

                spriteIndex++;
            }

            // Collisions, layer movement through mixer.update and spawning run only while volumeD
            // is above 1000.
            if (state.volumeD.intValue > 1000) {
                int depthSample = Math.max(1, 512 / renderDivisor);
                int dragonSlot = state.levelG.readIntRandom(depthSample);
                int firstSlot = state.levelJ.readIntRandom(depthSample);
                int slotCount = state.levelK.readIntRandom(depthSample);
                // First check: fireball slots levelH to levelI, group 1, against the enemy range
                // given by levelJ and levelK.
                hitFlags = collider.detectCollisions(
                        state.leftLevelValues, state.rightLevelValues,
                        1, state.levelH.readIntRandom(depthSample), state.levelI.readIntRandom(depthSample),
                        -1, firstSlot, slotCount, 15, 4, renderDivisor);

                boolean detected = false;
                int minSlot = 0;
                int slotIndex = 0;
                while (slotIndex < hitFlags.length) {
                    if (hitFlags[slotIndex]) {
                        // Only depth 0 sprites, the enemies, can be shot. Depth is set to 3 so
                        // later checks ignore the sprite, and mode 5 plays once; the pass at 567
                        // hides the sprite when it ends.
                        if (state.channels[slotIndex].depthValue.readIntRandom(depthSample) == 0) {
                            state.channels[slotIndex].yPosValue.verifyTypeAgain("int");
                            state.channels[slotIndex].setFrameDelay(40);
                            state.channels[slotIndex].setFirstFrame(5);
                            state.channels[slotIndex].setLoopAt(5);
                            state.channels[slotIndex].depthValue.storeInt(3);
                            state.channels[slotIndex].currentFrame[5] = 0;
                            state.channels[slotIndex].animationTimer[5] = 2;
                            state.channels[slotIndex].stopAtEnd = true;
                            state.channels[slotIndex].enabledValue.storeBoolean(true);
                            soundPlayer.play(soundPlayer.hitSound, 0.2F);
                            detected = true;
                        } else if (slotIndex < firstSlot) {
                            // Flagged slots below levelJ are the fireballs; minSlot keeps the
                            // highest such index, and that fireball is moved off-screen below when
                            // an enemy was hit.
                            minSlot = slotIndex;
                        }
                    }
                    slotIndex++;
                }

                if (detected) {
                    int resetSample = Math.max(1, 8 / renderDivisor);
                    state.channels[minSlot].widthValue.readIntRandom(resetSample);
                    state.channels[minSlot].heightValue.readIntRandom(resetSample);
                    state.channels[minSlot].xPosValue.readIntRandom(resetSample);
                    state.channels[minSlot].yPosValue.verifyTypeAgain("int");
                    state.channels[minSlot].setPosY(-500);
                    soundPlayer.play(soundPlayer.hitSound, 0.2F);
                }

                // Second check: the single dragon slot, group 0, against the same enemy range.
                hitFlags = collider.detectCollisions(
                        state.leftLevelValues, state.rightLevelValues,
                        0, dragonSlot, dragonSlot,
                        -1, firstSlot, slotCount,
                        25, 26, renderDivisor);

                // firstSlot is reused as the loop index from levelJ to the end of the flags, so
                // after this loop it no longer holds levelJ.
                while (firstSlot < hitFlags.length) {
                    if (hitFlags[firstSlot]) {
                        boolean damage = false;
                        boolean slowHit = false;
                        boolean heavyHit = false;
                        boolean annihilate = false;

                        int effectType = state.channels[firstSlot].depthValue.readIntRandom(1);
                        // Depth 0 is an enemy, 1 and 2 are pickups, and 3 is a sprite already
                        // playing its end animation, which is left alone.
                        switch (effectType) {
                            case 0:
                                damage = true;
                                break;
                            case 1:
                                slowHit = true;
                                break;
                            case 2:
                                heavyHit = true;
                                break;
                            case 3:
                                annihilate = true;
                        }

                        if (damage) {
                            state.channels[firstSlot].setFrameDelay(30);
                            state.channels[firstSlot].setFirstFrame(6);
                            state.channels[firstSlot].setLoopAt(6);
                            state.channels[firstSlot].depthValue.storeInt(3);
                            state.channels[firstSlot].currentFrame[6] = 0;
                            state.channels[firstSlot].animationTimer[6] = 2;
                            state.channels[firstSlot].stopAtEnd = true;
                            state.channels[firstSlot].enabledValue.storeBoolean(true);
                        } else if (!annihilate) {
                            state.channels[firstSlot].setPosY(-500);
                        }

                        // Speed and lives change only if the dragon itself is flagged; speed
                        // raises the score rate through levelC and the displayed bonus.
                        if (hitFlags[dragonSlot]) {
                            if (slowHit) {
                                soundPlayer.play(soundPlayer.bonusSound, 0.6F);
                                state.speed.addFloat(0.005F);
                            }

                            if (heavyHit) {
                                soundPlayer.play(soundPlayer.bonusSound, 0.6F);
                                state.speed.addFloat(0.03F);
                            }

                            if (damage) {
                                DebugLog.logVerbose("Life lost", "-1");
                                state.levelA.addInt(-1);
                                // The lives sprite shows frame min(lives, 3), never below 0.
                                state.channels[state.offsets[2]].setFirstFrame(Math.max(Math.min(state.levelA.intValue, 3), 0));
                                if (state.levelA.readIntRandom(1) < 1) {
                                    soundPlayer.play(soundPlayer.deathSound, 0.6F);
                                    state.enabled.setBoolean(true);
                                    Message msg = this.handler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("dead", true);
                                    msg.setData(bundle);
                                    msg.what = 1;
                                    if (notifyHandler) {
                                        this.handler.sendMessage(msg);
                                    }
                                    stopRunning();
                                    // At zero lives the loop over hits stops. The layers still
                                    // update, spawns still run and the frame is still drawn before
                                    // run exits.
                                    break;
                                }
                                soundPlayer.play(soundPlayer.lifeLostSound, 0.5F);
                            }
                        }
                    }

                    firstSlot++;
                }

                state.mixer.update(state.leftLevels, state.rightLevels, state.leftLevelValues, state.rightLevelValues, frameDelta, renderDivisor);
                // Spends the spawn budget 20 units at a time, making one spawn attempt per unit
                // spent.
                while (tryConsumeTime(renderDivisor)) {
                    spawnEnemy(renderDivisor);
                }
            }

            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // onDraw is called directly on the locked canvas, which is why the class
                    // suppresses WrongCall.
                    onDraw(canvas);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        threadAlive = false;
    }

    public void setBackgroundsZpos(int[] backgroundsZpos) {
        // The caller's array is stored as is in state.counts.
        state.counts = backgroundsZpos;
    }

    public void setBaseFPS(int baseFps) {
        // Accepts 11 to 120 fps and stores the interval rounded to milliseconds: 60 gives 17 and
        // 30 gives 33. Other values keep the previous setting.
        if (baseFps > 10 && baseFps < 121) {
            state.frameRate = baseFps;
            state.frameInterval = Math.round(1000.0f / (float) baseFps);
        }
        else
        {
            DebugLog.logVerbose("FPS number not valid set fps between:", "10-120");
        }
    }

    public void setDragonZpos(int zPos) {
        // levelG is the dragon's slot, used by the collision checks, fireball placement and the
        // spawn distance test.
        state.levelG.storeInt(zPos);
    }

    public void setEnemiesZposEnd(int zPos) {
        // levelJ and levelK give the enemy range passed to Board.
        state.levelK.storeInt(zPos);
    }

    public void setEnemiesZposStart(int zPos) {
        state.levelJ.storeInt(zPos);
    }

    public void setFireballsZposEnd(int zPos) {
        // levelH and levelI bound the fireball slots that modeB cycles through.
        state.levelI.storeInt(zPos);
    }

    public void setFireballsZposStart(int zPos) {
        state.levelH.storeInt(zPos);
    }

    public void setFrameBrowsingBackAndFourth(int spritePosition) {
        state.channels[spritePosition].setPingPong();
    }

    public void setFrameBrowsingNormal(int spritePosition) {
        state.channels[spritePosition].setLoop();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSpriteDuration(int spritePosition, int duration) {
        state.channels[spritePosition].setFrameDelay(duration);
    }

    public void setSpriteSpeed(int speedDepend, int spritePosition) {
        state.channels[spritePosition].setFrameCount(speedDepend);
    }

    /**
     * Left empty; the loop polls the surface for validity each pass instead of reacting to these
     * callbacks.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int p1, int p2, int p3)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {

    }

    public void start() {
        // running is set before the liveness check, so a loop that was told to stop but has not
        // exited yet simply keeps going and no second thread starts.
        running = true;
        notifyHandler = true;
        if (thread != null) {
            if (thread.isAlive()) {
                return;
            }
            boolean joined = false;
            while (!joined) {
                try {
                    // A finished thread is joined and dropped before a new one is created.
                    thread.join(50L);
                    thread = null;
                    joined = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        startThread();
    }

    public void stopRunning() {
        running = false;
    }

    public AnimatedSprite getSprite(int index) {
        return state.channels[index];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state.channels != null) {
            // Clears to transparent, then paints slots 0 through levelE in index order, so higher
            // slots land on top. Slots that are empty, hidden or unchanged are skipped.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int i = 0; i < this.state.levelE.intValue + 1; i++) {
                if (state.channels[i] != null && state.channels[i].isVisible() && Boolean.valueOf(state.channels[i].isChanged()).booleanValue()) {
                    // Sprites following a path are drawn against the layer level values rather
                    // than at their own position.
                    if (state.channels[i].followingPath) {
                        state.channels[i].drawAlongPath(canvas, state.leftLevelValues, state.rightLevelValues);
                    }
                    else
                    {
                        state.channels[i].draw(canvas);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = 40;
        int desiredHeight = 100;
        //Measure Width
        int width;
        // WRAP_CONTENT falls back to a fixed 40 by 100. MATCH_PARENT and FILL_PARENT share the
        // value -1 and take the spec size. Any other value is used as an exact pixel size;
        // getLayoutParams must not be null here.
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            width = desiredWidth;
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || getLayoutParams().width == ViewGroup.LayoutParams.FILL_PARENT)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        else
        {
            width = getLayoutParams().width;
        }
        //Measure Height
        int height;
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            height = desiredHeight;
        } else if(getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT|| getLayoutParams().height == ViewGroup.LayoutParams.FILL_PARENT)
        {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        else
        {
            height = getLayoutParams().height;
        }

        setMeasuredDimension(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
    }
}
