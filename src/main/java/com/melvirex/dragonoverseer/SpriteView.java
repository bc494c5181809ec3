/*
 * Surface view that holds an array of sprites, a parallel SpriteGroup of positions, and the timing
 * state for a drawing thread. setMaxSprites must run first: it creates the array and group that
 * the add methods fill and the setters index into. updateTimers turns wall-clock time into
 * elapsed, pending, counter and countdown values, which advanceFrames and checkCounter then
 * consume. resumeLoop, pauseLoop, stopLoop and destroyLoop manage a thread that runs this object's
 * run method, which, like the surface callbacks, has an empty body in this class.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class SpriteView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    /**
     * Volatile so a change made on one thread is seen by another.
     */
    volatile boolean loopRunning;
    SurfaceHolder surfaceHolder;
    Sprite[] sprites;
    boolean messagesEnabled, drawEnabled, pausedFlag;
    /**
     * Millisecond values kept by updateTimers: pendingMs feeds advanceFrames and counterMs feeds
     * checkCounter. frameIntervalMs comes from setBaseFPS.
     */
    int baseFps, maxSpriteIndex, elapsedMs, counterMs, lastTimeMs, nowMs, pendingMs, frameAccumulator, frameIntervalMs;
    Thread loopThread;
    Canvas canvas;
    SpriteGroup spriteIndex;
    volatile boolean finishFlag;
    public SpriteView selfRef;
    Handler handler;
    /**
     * Positive while a countdown runs, 0 when there is none, and negative once updateTimers has
     * taken it through zero.
     */
    int countdownMs;

    public SpriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loopThread = null;
        this.loopRunning = false;
        this.messagesEnabled = false;
        this.pausedFlag = false;
        this.finishFlag = false;
        this.maxSpriteIndex = 0;
        this.elapsedMs = 0;
        this.lastTimeMs = 0;
        this.nowMs = 0;
        this.pendingMs = 0;
        this.frameAccumulator = 0;
        this.frameIntervalMs = 0;
        this.counterMs = 0;
        this.countdownMs = 0;
        this.drawEnabled = true;
        this.selfRef = this;
    }

    private void startThread() {
        this.loopRunning = true;
        this.loopThread = new Thread(this);
        this.loopThread.setPriority(Thread.NORM_PRIORITY);
        this.loopThread.start();
    }

    public void run() {
    }

    public void setBaseFPS(int fps) {
        // Accepts 1 to 120; for example, 60 gives frameIntervalMs = round(16.67) = 17. Any other
        // value is logged and the previous rate is kept.
        if (fps > 0 && fps < 121) {
            this.baseFps = fps;
            this.frameIntervalMs = Math.round(1000.0f / (float) fps);
        } else {
            DebugLog.logVerbose("FPS number not valid set fps between:", "1-120");
        }

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A layout value of WRAP_CONTENT (-2) gets a fixed 40 px width and 100 px height.
        // MATCH_PARENT (-1) takes the size from the parent's measure spec, and any other value is
        // used as an exact pixel size.
        int width = this.getLayoutParams().width;
        if (width == -2) {
            width = 40;
        } else if (width == -1 || width == -1) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = this.getLayoutParams().height;
        if (height == -2) {
            height = 100;
        } else if (height == -1 || height == -1) {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        }

        this.setMeasuredDimension(width | 1073741824, height | 1073741824);
    }

    public void resetSprites() {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
                this.sprites[i].markDone();
            }
        }
    }

    /**
     * Makes one join of up to 50 ms, retrying only if interrupted, then drops the thread reference
     * whether or not the thread has ended.
     */
    public void joinThread() {
        boolean joined = false;

        while (true) {
            while (!joined) {
                try {
                    if (this.loopThread != null) {
                        this.loopThread.join(50L);
                    }

                    joined = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.loopThread = null;
            return;
        }
    }

    public void stopLoop() {
        this.loopRunning = false;
        // Zeroing lastTimeMs makes the next updateTimers treat its call as the first, so time
        // spent stopped is not counted as elapsed.
        this.lastTimeMs = 0;
        this.joinThread();
    }

    public boolean checkCounter() {
        // Returns true once more than 90 ms have built up through updateTimers and restarts the
        // count; for example, 95 ms gives true and resets to 0.
        if (this.counterMs > 90) {
            this.counterMs = 0;
            return true;
        } else {
            return false;
        }
    }

    public void setDrawEnabled(boolean enabled) {
        this.drawEnabled = enabled;
    }

    public void setSpriteFilter(ColorMatrixColorFilter filter, int index) {
        this.sprites[index].setFilterAll(filter);
    }

    public void setSpriteText(int index, String text, int x, int y, Typeface typeface, float size, float shadowRadius, float shadowOffset) {
        this.sprites[index].addText(text, x, y, typeface, size, shadowRadius, shadowOffset);
    }

    public void setSpriteString(int index, String image) {
        this.sprites[index].loadImage(image);
        this.refreshSprite(index);
    }

    public void setSpriteLabel(int index, String image) {
        this.sprites[index].setFirstImage(image);
        this.refreshSprite(index);
    }

    public void setSpriteTextAt(int index, int textIndex, String text, int x, int y, Typeface typeface, float size, float shadowRadius, float shadowOffset) {
        this.sprites[index].setTextAt(textIndex, text, x, y, typeface, size, shadowRadius, shadowOffset);
    }

    /**
     * Acts only when a canvas was stored earlier: it locks the surface, clears it to transparent
     * and posts it. lockCanvas can return null when the surface is not valid, and then nothing is
     * posted.
     */
    public void redrawCanvas() {
        if (this.canvas != null) {
            try {
                this.canvas = this.surfaceHolder.lockCanvas();
                if (this.canvas != null) {
                    this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                }
            } finally {
                if (this.canvas != null) {
                    this.surfaceHolder.unlockCanvasAndPost(this.canvas);
                }
            }
        }

    }

    /**
     * Same bounded single join as joinThread.
     */
    public void stopAndJoin() {
        boolean joined = false;

        while (true) {
            while (!joined) {
                try {
                    if (this.loopThread != null) {
                        this.loopThread.join(50L);
                    }

                    joined = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.loopThread = null;
            return;
        }
    }

    /**
     * Stores the sprite and gives it its own index. maxSpriteIndex and the group count rise when
     * the index is higher, and setMaxSprites must already have created both.
     */
    public void addBitmapSprite(int index, Bitmap bitmap, int x, int y) {
        this.sprites[index] = new Sprite(bitmap, x, y);
        this.sprites[index].setSelectedIndex(index);
        if (index > this.maxSpriteIndex) {
            this.maxSpriteIndex = index;
            this.spriteIndex.setCount(index);
        }

    }

    /**
     * Same bookkeeping as addBitmapSprite, for a sprite built from a string.
     */
    public void addTextSprite(int index, String image, int x, int y) {
        this.sprites[index] = new Sprite(image, x, y);
        this.sprites[index].setSelectedIndex(index);
        if (index > this.maxSpriteIndex) {
            this.maxSpriteIndex = index;
            this.spriteIndex.setCount(index);
        }

    }

    /**
     * Same bookkeeping as addBitmapSprite, with the extra sprite settings passed to the
     * constructor.
     */
    public void addAnimatedSprite(int index, String image, boolean firstFlag, boolean secondFlag, int x, int y, float scaleX, float scaleY, String extra, boolean thirdFlag) {
        this.sprites[index] = new Sprite(image, firstFlag, secondFlag, x, y, scaleX, scaleY, extra, thirdFlag);
        this.sprites[index].setSelectedIndex(index);
        if (index > this.maxSpriteIndex) {
            this.maxSpriteIndex = index;
            this.spriteIndex.setCount(index);
        }

    }

    /**
     * Relies on setBaseFPS having set a positive frameIntervalMs. The first interval of pendingMs
     * is dropped and only the excess goes into frameAccumulator. With 33 ms frames and 100 ms
     * pending, 67 is added, two updates run, and 1 ms carries over. Returns whether pendingMs
     * exceeded one frame.
     */
    public boolean advanceFrames() {
        if (this.pendingMs > this.frameIntervalMs) {
            this.frameAccumulator += this.pendingMs - this.frameIntervalMs;
            this.pendingMs = 0;

            // advance every sprite once per whole frame interval that has passed
            for (; this.frameAccumulator > this.frameIntervalMs; this.frameAccumulator -= this.frameIntervalMs) {
                for (int i = 0; i < this.sprites.length; ++i) {
                    if (this.sprites[i] != null) {
                        this.sprites[i].updateAnimation(false);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public void updateTimers() {
        // The millisecond clock is cut to int, but int subtraction wraps, so elapsedMs stays right
        // while calls are less than about 24 days apart.
        this.nowMs = (int) System.currentTimeMillis();
        // A lastTimeMs of 0 marks the first call, or the first after stopLoop or destroyLoop, so
        // elapsed is 0.
        if (this.lastTimeMs == 0) {
            this.lastTimeMs = this.nowMs;
        }

        this.elapsedMs = 0;
        this.elapsedMs = this.nowMs - this.lastTimeMs;
        if (this.countdownMs > 0) {
            this.countdownMs -= this.elapsedMs;
            // A countdown that lands exactly on 0 is pushed to -1 so it reads as finished rather
            // than as no countdown. 30 ms left with 30 elapsed gives -1; with 40 elapsed it gives
            // -10.
            if (this.countdownMs == 0) {
                --this.countdownMs;
            }
        }

        this.pendingMs += this.elapsedMs;
        this.counterMs += this.elapsedMs;
        this.lastTimeMs = this.nowMs;
    }

    public void setSpriteFrame(int frameCount, int index) {
        this.sprites[index].setFrameCount(frameCount);
    }

    public void setSpriteOffset(int index, int width, int height) {
        this.sprites[index].setSizeAll(width, height);
    }

    /**
     * moveSprite and slideSprite both keep the SpriteGroup's position for that index in step with
     * the sprite.
     */
    public void moveSprite(int index, int x, int y) {
        this.sprites[index].setPosition(x, y);
        this.spriteIndex.setPositionAt(index, x, y);
    }

    public void slideSprite(int index, int x, int y) {
        this.sprites[index].setScaledPosition(x, y);
        this.spriteIndex.setPositionAt(index, x, y);
    }

    public void setSpriteAlpha(int index, int width, int height) {
        this.sprites[index].setSize(width, height);
    }

    public void setSpriteFrameIndex(int index, int alpha) {
        this.sprites[index].setTintAlpha(alpha);
    }

    public void pauseLoop() {
        this.loopRunning = false;
    }

    public Sprite getSprite(int index) {
        return this.sprites[index];
    }

    public void requestStop() {
        this.finishFlag = true;
    }

    /**
     * Besides stopping, it clears messagesEnabled, which resumeLoop sets back.
     */
    public void destroyLoop() {
        this.lastTimeMs = 0;
        this.loopRunning = false;
        this.messagesEnabled = false;
        this.stopAndJoin();
    }

    /**
     * Frees every bitmap of every sprite and nulls the slots; the Sprite objects stay in the
     * array.
     */
    public void recycleBitmaps() {
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
                for (int j = 0; j < this.sprites[i].bitmaps.length; ++j) {
                    if (this.sprites[i].bitmaps[j] != null) {
                        this.sprites[i].bitmaps[j].recycle();
                        this.sprites[i].bitmaps[j] = null;
                    }
                }
            }
        }

    }

    /**
     * If the old thread is still alive and running, the call returns without starting a second one.
     * A stopped thread is joined and then replaced.
     */
    public void resumeLoop() {
        this.messagesEnabled = true;
        if (this.loopThread == null) {
            this.startThread();
        } else {
            if (this.loopThread.isAlive() && this.loopRunning) {
                return;
            }

            boolean joined = false;

            while (!joined) {
                try {
                    // Join without a timeout, so the caller blocks until the old thread ends when
                    // it is alive but loopRunning is false.
                    this.loopThread.join();
                    this.loopThread = null;
                    joined = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.startThread();
        }

    }

    public void refreshSprite(int index) {
        this.sprites[index].resume();
    }

    public void setFrameBrowsingBackAndFourth(int index) {
        this.sprites[index].setPingPongMode();
    }

    public void setFrameBrowsingNormal(int index) {
        this.sprites[index].setForwardMode();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMaxSprites(int count) {
        // Replaces the array and group, dropping any sprites added before; later indices must be
        // below count.
        this.sprites = new Sprite[count];
        this.spriteIndex = new SpriteGroup(count);
        this.maxSpriteIndex = 0;
    }

    public void setSpriteSize(int index, int delay) {
        this.sprites[index].setFrameDelay(this.baseFps, delay);
    }
}
