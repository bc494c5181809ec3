/*
 * A transparent SurfaceView that plays up to five layered sprite animations on its own background
 * thread. Callers put bitmaps into numbered slots through loadSprite or setSpriteImage, and each
 * one is wrapped in a SpriteAnimator. While running is set, run sleeps until a frame is due,
 * advances every sprite through tryUpdate, then locks the canvas and draws slots in index order,
 * so higher slots paint over lower ones. resume starts a fresh loop thread. pause and stopThread
 * end the loop and then empty every slot, so sprites must be loaded again afterwards.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;

/**
 * run calls onDraw directly to paint on the locked surface canvas.
 */
@SuppressLint("WrongCall")
public class CustomView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
    SurfaceHolder holder;
    Thread thread = null;
    /**
     * While running is true, run keeps looping; clearing it ends the thread after its current
     * pass.
     */
    volatile boolean running = false;
    /**
     * When false, the loop stays alive but only sleeps 50 ms per pass; startThread sets it and
     * only resetState clears it.
     */
    volatile boolean active = false;
    Canvas canvas;
    /**
     * bitmaps and sprites are parallel arrays indexed by slot, and the slot index is also the draw
     * layer.
     */
    Bitmap bitmaps[] = new Bitmap[5];
    SpriteAnimator sprites[] = new SpriteAnimator[5];
    int fps;
    int frameDelay;
    int elapsedTime = 0;
    /**
     * Zero means no reading has been taken yet; updateTimer then counts no time for its first
     * call.
     */
    int lastTime = 0;
    int now;
    /**
     * One more than the highest slot created so far; onDraw never looks past it.
     */
    int spriteCount = 0;
    /**
     * Leftover milliseconds beyond frameDelay, kept across tryUpdate calls.
     */
    int pending = 0;

    public CustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Together with the TRANSPARENT format below, this puts the surface above the window so
        // cleared pixels show what lies behind it.
        setZOrderOnTop(true);

        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);

        fps = 20;
        // At 20 fps this gives 50 ms per frame.
        frameDelay = Math.round(1000.0f / fps);
    }

    // clean variables
    private void resetState() {
        DebugLog.logVerbose("Resetting variables", "true");

        running = false;
        active = false;

        for(int i=0;i<this.sprites.length;i++) {
            this.sprites[i] = null;
            this.bitmaps[i] = null;
        }

        elapsedTime = 0;
        lastTime = 0;
        now = 0;
        fps = 20;
        frameDelay = Math.round(1000.0f / fps);
        spriteCount = 0;
    }

    //start new thread
    private void startThread(){
        this.running = true;
        this.active = true;
        this.thread = new Thread(this);
        this.thread.setPriority(Thread.NORM_PRIORITY);
        this.thread.start();
    }

    //create sprites from images
    public void loadSprite(int position, String drawable){
        int drawable_id = getResources().getIdentifier(String.valueOf(drawable),"drawable",StartScreen.packageName);
        this.bitmaps[position] = BitmapFactory.decodeResource(getResources(), drawable_id);
        // position must be 0 to 4, the array length.
        createSprite(position);
    }

    //change bitmaps during running game to new ones
    public void setSpriteImage(int spriteID,String drawableName){
        int drawable_id = getResources().getIdentifier(String.valueOf(drawableName),"drawable",StartScreen.packageName);
        bitmaps[spriteID] = BitmapFactory.decodeResource(getResources(), drawable_id);
        sprites[spriteID].setBitmap(bitmaps[spriteID]);

        // resetSprite calls resume on the sprite, so a replaced image restarts its animation.
        resetSprite(spriteID);
    }

    public void stopThread(){
        DebugLog.logVerbose("Trying to Exit Thread!","True");

        // If join is interrupted, the loop tries again, so resetState only runs after the thread
        // has finished.
        boolean retry = true;
        while(retry) {
            try {
                if(this.thread!=null) {
                    // Clears running and waits until the loop has ended, so resetState does not
                    // clear slots the loop still uses.
                    this.running = false;
                    this.thread.join();
                }

                resetState();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void createSprite(int layerOrder) {
        this.sprites[layerOrder] = new SpriteAnimator(this, this.bitmaps[layerOrder]);

        // For example, creating slot 3 while spriteCount is 1 raises it to 4; slots 1 and 2 stay
        // null and onDraw skips them.
        if(layerOrder+1 > this.spriteCount) {
            this.spriteCount = layerOrder+1;
        }
    }

    public boolean tryUpdate() {
        boolean updated = false;

        // Trace with frameDelay 50: elapsedTime 120 adds 70 to pending, and the loop advances each
        // sprite once, leaving pending at 20. elapsedTime 60 adds only 10, so nothing advances,
        // but the method still returns true and a redraw happens.
        if(this.elapsedTime > this.frameDelay) {
            this.pending = this.pending + (this.elapsedTime - this.frameDelay);
            this.elapsedTime = 0;

            while (this.pending > this.frameDelay) {
                for (int si = 0; si < this.sprites.length; si++) {
                    if (this.sprites[si] != null) {
                        this.sprites[si].advanceFrame();
                    }
                }

                this.pending = this.pending - this.frameDelay;//prepare next update
            }
            updated = true;
        }
        return updated;
    }

    public void updateTimer() {
        // The cast to int keeps only the low 32 bits, but the int subtraction below still gives
        // the right difference for short gaps.
        this.now = (int) (System.currentTimeMillis());
        if (this.lastTime == 0){
            this.lastTime=this.now;
        }

        this.elapsedTime = this.elapsedTime + (this.now-this.lastTime);

        this.lastTime = this.now;
    }

    public void pause() {
        // Resetting lastTime keeps the paused time from counting as elapsed time after resume.
        lastTime = 0;
        this.running = false;
        stopThread();
    }

    public void resume() {
        if (this.thread != null){
            // A live loop is already running, so no second thread is started.
            if (this.thread.isAlive() && this.running) {
                return;
            }
            boolean retry = true;
            while(retry) {
                try {
                    // Waits for the old thread to leave run before a new one replaces it.
                    this.thread.join();
                    this.thread = null;
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        startThread();//creates a new thread
    }

    public void resetSprite(int spriteID) {
        sprites[spriteID].resume();
    }

    /**
     * Only passes the bounds to each sprite; the actual painting happens in onDraw.
     */
    public void drawSprites(int startX, int endX,int startY,int endY){
        for(int i=0;i<this.sprites.length;i++){
            if(this.sprites[i] != null) {
                this.sprites[i].setSize(startX,endX,startY,endY);
            }else{
                DebugLog.logVerbose("skips draw because sprite is null on position:",String.valueOf(i));
            }
        }
    }

    public void stopSprite(int id){
        this.sprites[id].pause();
    }

    public void setSpriteFilter(ColorMatrixColorFilter colormatrix,int spriteId){
        this.sprites[spriteId].setColorFilter(colormatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.sprites != null) {
            // CLEAR wipes the previous frame to transparent pixels; without it, old sprite pixels
            // would remain under the new ones.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int i = 0; i < spriteCount; i++) {
                if(this.sprites[i] != null) {
                    // Sprites whose size has not been set through drawSprites are skipped.
                    if(this.sprites[i].isReady()){
                        this.sprites[i].draw(canvas);
                    } else{
                        DebugLog.logVerbose("Param is not set for sprite:",String.valueOf(i));
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        //Measure Width
        if(getLayoutParams().width == LayoutParams.WRAP_CONTENT){
            //Must be a better solution than this hardcoding
            width = 40;
        } else if(getLayoutParams().width == LayoutParams.MATCH_PARENT || getLayoutParams().width == LayoutParams.FILL_PARENT ){
            width = MeasureSpec.getSize(widthMeasureSpec);
        }else {
            //Must be a static size
            width = getLayoutParams().width;
        }
        width |= MeasureSpec.EXACTLY;
        //Measure Height
        if(getLayoutParams().height == LayoutParams.WRAP_CONTENT){
            //Must be a better solution than this hardcoding
            height = 100;
        }else if(getLayoutParams().height == LayoutParams.MATCH_PARENT || getLayoutParams().height == LayoutParams.FILL_PARENT){
            height = MeasureSpec.getSize(heightMeasureSpec);
        }else {
            height = getLayoutParams().height;
        }
        height |= MeasureSpec.EXACTLY;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        DebugLog.logVerbose("CustomView FOCUS","true");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    //game loop
    public void run() {
        while(this.running){
            if(this.active) {
                //handleFrameUpdates
                this.updateTimer();

                // For example, with frameDelay 50 and elapsedTime 12, the thread sleeps 39 ms, and
                // never less than 10 ms.
                if (this.elapsedTime <= this.frameDelay) {//sleeps until an update is required
                    int sleep = (this.frameDelay - this.elapsedTime + 1);
                    sleep = Math.max(sleep, 10);
                    SystemClock.sleep(sleep);

                    this.updateTimer();
                }

                // If there is no valid surface, nothing is advanced or drawn, and elapsedTime
                // keeps growing until the next valid pass.
                if(this.holder.getSurface().isValid()){
                    boolean draw = this.tryUpdate();

                    if (draw) {
                        try {
                            // lockCanvas may return null; the finally block posts only a canvas
                            // that was actually locked, so the surface is always unlocked after
                            // drawing.
                            this.canvas = this.holder.lockCanvas();
                            if (this.canvas != null) {
                                this.onDraw(this.canvas);
                            }
                        } finally {
                            if (this.canvas != null) {
                                this.holder.unlockCanvasAndPost(this.canvas);
                            }
                        }
                    }
                }
            }else{
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setFPS(int fps) {
        // Only 1 to 99 is accepted; for example, 30 gives round(33.3) = 33 ms. Other values are
        // logged and the current rate is kept.
        if(fps > 0 && fps < 100) {
            this.fps = fps;
            this.frameDelay = Math.round(1000f / this.fps);
        }else{
            DebugLog.logVerbose("FPS number not valid set fps between:","1-100");
        }
    }
}
