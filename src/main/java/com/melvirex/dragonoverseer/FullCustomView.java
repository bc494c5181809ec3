/*
 * Runs a transparent overlay with its own render loop on a worker thread, drawing sprites and
 * particle emitters onto the surface from its holder. Label texts are queued by storing them in
 * labelsByIndex under an id's decimal string and passing that id to addSlot. Each frame of run()
 * then calls updateLabels, which appends every queued label to the text sprite at guiZpos[26],
 * scrolls that sprite and frees the slot. Sprites, spriteIndex and guiZpos are shared between the
 * loop thread and callers. stopAndJoin clears them afterwards.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.HashMap;

@SuppressLint("WrongCall")
public class FullCustomView extends SpriteView implements Runnable, SurfaceHolder.Callback {

    /**
     * Holds indices into sprites. updateLabels reads entry 26 as the scrolling text sprite and
     * entry 27 as the sprite whose midline cuts the text off. setGuiElementsZpos replaces the
     * whole array.
     */
    int[] guiZpos;
    /**
     * Sprites with an index below this value are drawn beneath the particle emitters and the rest
     * above them. At 0, every sprite is drawn above.
     */
    int zBoundary = 0;
    /**
     * While false, updateLabels returns without touching sprites, and queued labels stay in
     * slotIds.
     */
    volatile boolean updateEnabled;
    int logClosedY, logOpenY;
    int logTextClosedY, logTextOpenY;
    /**
     * Height in pixels the text sprite may reach before each further label scrolls it up.
     */
    int logHeight;
    volatile boolean paused;
    ParticleEmitter[] hudElements;
    /**
     * True only while run() is inside its loop.
     */
    volatile Boolean threadRunning = false;
    volatile int slotCount;

    /**
     * Maps an id's decimal string to its label text. The text may start with "_textColor" and
     * "_bold" fields, which updateLabels strips.
     */
    volatile HashMap<String, String> labelsByIndex;

    /**
     * Queue of ids of pending labels, where -1 marks a free slot. With 100 slots, addSlot drops an
     * id once all are taken.
     */
    volatile int[] slotIds;

    public FullCustomView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        updateEnabled = false;
        logClosedY = 0;
        logOpenY = 0;
        logTextClosedY = 0;
        logTextOpenY = 0;
        logHeight = 0;
        paused = false;
        slotCount = 0;
        labelsByIndex = new HashMap<>();
        slotIds = new int[100];
        guiZpos = new int[29];
        // init runs last because it fills slotIds, which must already be allocated.
        init(context);
    }

    private void init(Context context) {
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Room for 150 sprites. Indices in guiZpos and up to maxSpriteIndex must stay below this.
        spriteIndex = new SpriteGroup(150);
        sprites = new Sprite[150];

        // A single placeholder emitter. initSprites replaces the array with the real count.
        hudElements = new ParticleEmitter[1];
        for (int i = 0; i < hudElements.length; i++) {
            hudElements[i] = new ParticleEmitter(ParticlePreset.debuffBurst, 1);
        }

        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }

        // Puts the surface above the window and makes it transparent, so whatever is not drawn
        // shows the views beneath.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        baseFps = 30;
        // With 30 fps this gives 33 ms per frame, since 1000/30 = 33.3 is rounded down.
        frameIntervalMs = Math.round((float) 1000 / baseFps);
        // The thread is only created here; starting it is left to the caller.
        loopThread = new Thread(this);
        loopRunning = true;
        // While drawEnabled is false, onDraw fills the canvas with opaque black instead of
        // clearing it.
        drawEnabled = false;
    }

    public void setDragonZpos (int z) {
    }

    public void setGuiElementsZpos (int zPositions[]) {
        guiZpos = zPositions;
    }

    public void setFoodsZpos (int foodZPositions[]) {
    }

    public void setEffectsZpos (int effectsZPositions[]) {
    }

    public void setBackgroundZpos (int backgroundZPositions) {
    }

    /**
     * Drops sprite state so a stopped loop holds no references. spriteIndex and guiZpos must be
     * set again before updateLabels or updateSprites can run.
     */
    private void resetVariables() {
        DebugLog.logVerbose("Resetting vAriables", "true");
        loopRunning = false;
        pausedFlag = false;
        finishFlag = false;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        spriteIndex = null;
        pendingMs = 0;
        frameAccumulator = 0;
        lastTimeMs = 0;
        nowMs = 0;
        baseFps = 10;
        frameIntervalMs = 0;
        maxSpriteIndex = 0;
        counterMs = 0;
        guiZpos = null;
        countdownMs = 0;

        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
    }

    // Appends queued labels to the text sprite, scrolls it up by the added height
    // and hides characters that lie below the reference sprite's midline.
    private void updateLabels() {
        if (updateEnabled) {
            int cutOff = sprites[guiZpos[26]].textHeight;
            int targetHeight = cutOff;
            Typeface tf = StartScreen.semiboldFont;
            int textMoveSpeed = 30;

            // The number of pending labels picks the scroll mode. With more than 15 the sprite
            // jumps with no animation; 11 to 15 use speed 150; 6 to 10 use speed 90; otherwise 30.
            // For example, 12 pending labels move at 150.
            int itemCount = 0;
            for (int i = 0; i < slotIds.length; i++) {
                if (slotIds[i] != -1) {
                    itemCount++;
                }
            }

            boolean moveDynamically = false;

            if (itemCount > 15) {
                moveDynamically = true;
            } else if (itemCount > 10) {
                textMoveSpeed = 150;
            } else if (itemCount > 5) {
                textMoveSpeed = 90;
            }

            for (int i = 0; i < slotIds.length; i++) {
                if (slotIds[i] != -1) {
                    // A missing map entry comes back as null, which String.valueOf turns into the
                    // text "null".
                    String newText = String.valueOf(labelsByIndex.get(String.valueOf(slotIds[i])));

                    // Taken before this label is added, so newHeight - targetHeight below is the
                    // height this label alone adds.
                    targetHeight = sprites[guiZpos[26]].textHeight;
                    tf = StartScreen.semiboldFont;
                    int textColor = -1;
                    if (newText.contains("_textColor")) {
                        // Parsed as hex through Long, so eight-digit ARGB values with a high
                        // alpha, such as FF00FF00, fit; the int cast keeps the same bits.
                        textColor = (int) Long.valueOf(String.valueOf(MessageParser.getField(newText, "_textColor", 0)), 16).longValue();
                        // Cuts through the first colon after the value: the search starts 11
                        // characters after "_textColor:", its own length, so "_textColor:<value>:"
                        // is removed.
                        newText = newText.substring(newText.indexOf(":", newText.indexOf("_textColor:") + 11) + 1);
                    }

                    if (newText.contains("_bold")) {
                        if (Integer.valueOf(MessageParser.getField(newText, "_bold", 0)) == 1) {
                            // Bold applies to this label only; tf is reset for each label.
                            tf = StartScreen.boldFont;
                        }
                        // Removes "_bold" plus three more characters, eight in all, for example
                        // turning "_bold:1:Hi" into "Hi".
                        newText = newText.substring(newText.indexOf("_bold") + 8);
                    }

                    int newTextIndex;

                    // Text holding this marker is added at size 32 and centred; any other text at
                    // size 26, not centred.
                    if (newText.contains("-\u00a4-SPECIAL-\u00a4-")) {
                        newTextIndex = sprites[guiZpos[26]].addTextWithShift(newText, textColor, 32, tf, 1f, 1.4f, 0.1f);
                        sprites[guiZpos[26]].setCenterAligned(newTextIndex, true);
                    } else {
                        newTextIndex = sprites[guiZpos[26]].addTextWithShift(newText, textColor, 26, tf, 1f, 1.3f, 0.1f);
                        sprites[guiZpos[26]].setCenterAligned(newTextIndex, false);
                    }

                    int newHeight = sprites[guiZpos[26]].textHeight;
                    // Scrolling starts only after the text is taller than logHeight; below
                    // that, new lines are just appended.
                    if (newHeight > logHeight) {
                        if (moveDynamically) {
                            // While the sprite is still moving, the shift starts from its target Y
                            // and not its current Y, so labels added quickly one after another add
                            // up. For example, a target of -100 with 30 px of new text becomes
                            // -130.
                            if (spriteIndex.isFinished(guiZpos[26])) {
                                sprites[guiZpos[26]].setY(sprites[guiZpos[26]].getY() - (newHeight - targetHeight));
                            } else {
                                sprites[guiZpos[26]].setY(Math.round(spriteIndex.getTargetY(guiZpos[26])) - (newHeight - targetHeight));
                            }
                        } else {
                            if (spriteIndex.isFinished(guiZpos[26])) {
                                spriteIndex.moveToYSpeed(sprites[guiZpos[26]], sprites[guiZpos[26]].getY() - (newHeight - targetHeight), textMoveSpeed);
                            } else {
                                spriteIndex.moveToYSpeed(sprites[guiZpos[26]], spriteIndex.getTargetY(guiZpos[26]) - (newHeight - targetHeight), textMoveSpeed);
                            }
                        }
                        // Both log text positions move by the same height so they keep matching
                        // the scrolled text.
                        logTextClosedY -= (newHeight - targetHeight);
                        logTextOpenY -= (newHeight - targetHeight);
                    }
                    // Removing the entry and freeing the slot makes sure each label is added
                    // exactly once.
                    labelsByIndex.remove(String.valueOf(slotIds[i]));
                    slotIds[i] = -1;

                }
            }

            // Characters above y = 0 are hidden too. Every row is walked to the width of row 0.
            for (int row = 0; row < sprites[guiZpos[26]].textLines.length; row++) {
                for (int col = 0; col < sprites[guiZpos[26]].textLines[0].length; col++) {
                    if (sprites[guiZpos[26]].textLines[row][col] != " ") {
                        if (sprites[guiZpos[26]].charPoints[row][col].y >= 0) {
                            if (sprites[guiZpos[26]].charPoints[row][col].y <= sprites[guiZpos[27]].getY() + sprites[guiZpos[27]].offsetY[2] + (sprites[guiZpos[27]].getScaledHeight(2, 1) / 2)) {
                                sprites[guiZpos[26]].charVisible[row][col] = true;
                            } else {
                                sprites[guiZpos[26]].charVisible[row][col] = false;
                            }
                        } else {
                            sprites[guiZpos[26]].charVisible[row][col] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first free slot. Duplicate ids are accepted, and an id is dropped with no error
     * when all 100 slots are taken.
     */
    public void addSlot(int id) {
        for (int i = 0; i < slotIds.length; i++) {
            if (slotIds[i] == -1) {
                slotIds[i] = id;
                break;
            }
        }
    }

    /**
     * Replaces every emitter; each new one uses the same preset and the given particle count.
     */
    public void initSprites (int length, int particles) {
        hudElements = new ParticleEmitter[length];
        for (int i = 0; i < hudElements.length; i++) {
            hudElements[i] = new ParticleEmitter(ParticlePreset.debuffBurst, particles);
        }
    }

    @Override
    public void stopAndJoin() {
        super.stopAndJoin();
        // Runs after the superclass call returns, so state is cleared only after that call
        // completes.
        resetVariables();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sprites != null) {
            if (hudElements != null) {
                if (!drawEnabled) {
                    canvas.drawRGB(0, 0, 0);
                } else {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }

                // Draw order: sprites [0, zBoundary), then active emitters, then sprites
                // [zBoundary, maxSpriteIndex] inclusive. A sprite is drawn only if it is enabled
                // and isDone() is true.
                for (int i = 0; i < zBoundary; i++) {
                    if (sprites[i] != null) {
                        if (sprites[i].isDrawEnabled()) {
                            if (Boolean.valueOf(sprites[i].isDone())) {
                                sprites[i].draw(canvas);
                            }
                        }
                    }
                }

                for (int i = 0; i < hudElements.length; i++) {
                    if (hudElements[i] != null) {
                        if (hudElements[i].isActive()) {
                            hudElements[i].draw(canvas);
                        }
                    }
                }

                for (int i = zBoundary; i <= maxSpriteIndex; i++) {
                    if (sprites[i] != null) {
                        if (sprites[i].isDrawEnabled()) {
                            if (Boolean.valueOf(sprites[i].isDone())) {
                                sprites[i].draw(canvas);
                            }
                        }
                    }
                }
            }
        }
    }

    public void run() {
        threadRunning = true;
        while (loopRunning) {
            // Until finishFlag becomes true the loop only polls, every 50 ms.
            if (Boolean.valueOf(finishFlag)) {
                updateTimers();
                // When less than one frame's time has built up, sleeps the shortfall plus 1 ms, at
                // least 10 ms. With 33 ms per frame and 20 ms pending, that is 14 ms.
                if (pendingMs <= frameIntervalMs) {
                    SystemClock.sleep(Math.max(frameIntervalMs - pendingMs + 1, 10));
                    updateTimers();
                }
                // A surface that is not valid yet, or is already gone, is skipped without drawing.
                if (!surfaceHolder.getSurface().isValid()) continue;
                // A pause draws one last frame, then clears the flag and stops the loop.
                if (pausedFlag) {
                    if (pausedFlag) {
                        try {
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null)
                                onDraw(canvas);
                        } finally {
                            if (canvas != null)
                                surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                        pausedFlag = false;
                        stopLoop();
                    }
                } else {
                    // The elapsed time is read before advanceFrames, and that same value drives
                    // both emitters and sprite movement.
                    int renderMs = pendingMs;
                    if (advanceFrames()) {
                        if (checkCounter()) {
                            // Message 1 is sent only when checkCounter reports true, a handler is
                            // set and messagesEnabled is on.
                            if (handler != null) {
                                if (messagesEnabled)
                                    handler.sendEmptyMessage(1);
                            }
                        }
                        for (int i = 0; i < hudElements.length; i++) {
                            if (hudElements[i].isActive()) {
                                // Emitters take seconds, so 33 ms becomes 0.033.
                                hudElements[i].update((float) renderMs / 1000);
                            }
                        }

                        // Labels are added before sprites move, so the scroll they start is
                        // applied in the same frame's update.
                        updateLabels();
                        spriteIndex.updateSprites(sprites, renderMs);
                        // The canvas is posted in finally, so the surface is unlocked even if
                        // onDraw throws.
                        try {
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null)
                                onDraw(canvas);
                        } finally {
                            if (canvas != null)
                                surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } else {
                SystemClock.sleep(50);
            }
        }
        threadRunning = false;
    }

}
