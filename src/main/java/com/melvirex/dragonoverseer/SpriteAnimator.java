/*
 * Plays a sprite-sheet animation. The bitmap is treated as one row of frameCount equal frames, and
 * each draw call copies the current frame, scaled, into a viewWidth by viewHeight box at the
 * canvas origin, then steps to the next frame. Mode 1 loops through the frames and mode 2 bounces
 * back and forth. setSize must supply the box size before drawing shows anything.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class SpriteAnimator {

    Bitmap bitmap;
    int sheetWidth;
    int sheetHeight;
    int frameHeight;
    int frameWidth;
    int frameCount = 24;
    boolean ready = true, paused = false;
    int viewWidth;
    int viewHeight;
    int mode = 1, direction = 1;

    Paint paint = new Paint();
    ColorMatrixColorFilter colorFilter;
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    int frame = 0;

    public SpriteAnimator(CustomView view, Bitmap b) {
        this.bitmap = b;
        this.sheetWidth = bitmap.getWidth(); //width of the sprite sheet in pixels
        this.sheetHeight = bitmap.getHeight();
        // Integer division: a 2400-pixel-wide sheet gives 100-pixel frames, and any leftover
        // pixels at the right edge are never drawn.
        this.frameWidth = sheetWidth / frameCount;
        this.frameHeight = sheetHeight;
    }

    public void setColorFilter(ColorMatrixColorFilter m)
    {
        colorFilter = m;
    }

    public void setBitmap(Bitmap b)
    {
        this.bitmap = b;
        this.sheetWidth = bitmap.getWidth(); //width of the sprite sheet in pixels
        this.sheetHeight = bitmap.getHeight();
        this.frameWidth = sheetWidth / frameCount;
        this.frameHeight = sheetHeight;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void advanceFrame()
    {
        // Mode 1 wraps around, so with 24 frames, frame 23 is followed by frame 0.
        if(Integer.valueOf(mode) == 1)
           this.frame = (frame + 1) % frameCount;
        else if(Integer.valueOf(mode)==2)
        {
            // Mode 2 bounces: it climbs to the last frame (frameCount - 1), then steps down to 1
            // and climbs again.
            if(frame == frameCount - 1)
                direction=-1;
            else if(frame == 1 && direction < 0)
                direction = 1;
            this.frame+=direction;
        }
    }

    /**
     * Draws the current frame unless paused, then advances the animation
     */
    public void draw(Canvas canvas)
    {



        // The frame still advances while paused, so resume shows a later frame than the one paused
        // on. draw performs the same step as advanceFrame, so calling both each tick moves two
        // frames.
        if(!paused) {
            paint.setColorFilter(colorFilter);
            // where to draw the sprite
            srcRect.set(frame * frameWidth, 0, frameWidth
                    * (frame + 1), frameHeight);
            dstRect.set(0, 0, viewWidth, viewHeight);
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        }

        if(Integer.valueOf(mode)==1)
            this.frame = (frame + 1) % frameCount;
        else if(Integer.valueOf(mode)==2)
        {
            if(frame == frameCount - 1)
                direction=-1;
            else if(frame == 1 && direction < 0)
                direction=1;
            this.frame+=direction;
        }
    }

    public void resume()
    {
        paused = false;
    }

    public void setSize(int left, int top, int width, int height)
    {
        // draw scales each frame to this width and height, starting at the canvas origin.
        viewWidth = width;
        viewHeight = height;
        ready = true;
    }

    public void pause()
    {
        paused=true;
    }

}
