/*
 * Draws an animated sprite, made of one or more layered bitmap strips plus optional wrapped text
 * boxes, onto an Android Canvas, and saves and restores its state through a Parcel. Each
 * constructor first calls allocateArrays to build every per-frame and per-text-box array, then
 * loads or takes the first bitmap, clears the text and sets one frame at the slowest delay.
 * setFrame or setFrameBitmap add further layers. Each draw or drawAlongPath call fills the source
 * and destination rectangles for the current frame, then drawSprite paints bitmaps and text and
 * advances the per-layer timers, so animation speed is counted in draw calls. layoutText splits
 * text into lines and layoutAllText measures and places them; position, size and state are
 * mirrored in SecureVar holders that writeToParcel writes in place of the plain fields.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

public class AnimatedSprite implements Parcelable {

    // ===========================================================
    // Fields
    // ===========================================================

    int numFrames;
    /**
     * Number of text boxes; each box holds up to 30 lines in textLines, and every per-box array is
     * allocated with this length.
     */
    int numTextBoxes;

    // position of sprite
    int posX;
    int posY;

    // position at the last draw() call
    int lastX;
    int lastY;

    // draw position used while following a path
    int drawX;
    int drawY;
    int pivotX;

    int layer;
    int firstFrame; // first frame in animation
    /**
     * Count of loaded bitmaps. It starts at 1 for the constructor's bitmap, and setFrame or
     * setFrameBitmap add one per call. drawSprite's bitmap loop runs up to this bound rather than
     * numFrames.
     */
    int bitmapCount;
    int pivotY;
    /**
     * Width of bitmap 0 times scale, rounded. For example, 200 px at the default 0.94 gives 188.
     * layoutText wraps lines to this width minus the text offset.
     */
    int scaledWidth;
    int textTotalHeight; // total pixel height of all text lines
    int firstLineHeight; // pixel height of the first text line

    // index into the path offsets used by drawAlongPath()
    int state;

    float originX;
    float originY;
    float rotation; // degrees to rotate at which sprite will be drawn
    /**
     * Default scale, applied only to scaledWidth. It changes the text wrap width, not the drawn
     * bitmap size.
     */
    float scale = 0.94f;

    boolean pendingFlag;
    /**
     * Set by markDirty and read by isChanged. The only resets in this class are in allocateArrays
     * and when read from a Parcel.
     */
    boolean changed;

    boolean disabled;
    /**
     * False after allocateArrays, so draw and drawAlongPath paint nothing until setVisible(true)
     * is called.
     */
    boolean visible;
    /**
     * Once setRotation has been called this stays true, so later draws always go through
     * canvas.save/rotate/restore, even at 0 degrees.
     */
    boolean rotating;
    /**
     * Chosen by setState; when true, drawAlongPath adds the path offsets at index state to each
     * frame's position.
     */
    boolean followingPath;

    // are there any text instances for drawings?
    boolean hasText;
    /**
     * When false, every per-frame loop handles only index firstFrame and then breaks.
     */
    boolean allFrames; // handle all frames instead of only the first one

    String label;

    /**
     * Each bitmap is a horizontal strip of frameCount equal-width frames; the source rectangle in
     * draw selects one of them.
     */
    Bitmap[] bitmaps;

    // current animation frame of each bitmap
    volatile int[] currentFrame;

    int[] offsetX;
    int[] offsetY;
    /**
     * Width of one animation frame, bitmapWidth divided by frameCount. For example, a 400 px strip
     * with 4 frames gives 100 px.
     */
    int[] frameWidth;
    int[] frameHeight;

    // number of draw calls to wait before displaying next frame in animation list
    int[] animationPeriod;
    /**
     * Counts draw calls from 0 to animationPeriod; the frame advances on the call where it equals
     * 1.
     */
    int[] animationTimer;
    int[] frameCount;
    /**
     * Destination width in pixels. It stays the full strip width until resetFrameSize copies
     * frameWidth into it.
     */
    int[] bitmapWidth;
    int[] bitmapHeight;
    /**
     * 1 loops and 2 ping-pongs in drawSprite; any other value leaves the frame unchanged while the
     * timer keeps cycling.
     */
    int[] animationMode;
    /**
     * Step of +1 or -1 used only in ping-pong mode.
     */
    int[] animationDirection;

    //--- Keyframing -----//

    int[] keyframeTimes;
    int[] keyframeValues;

    /**
     * Filled by layoutAllText with the y of each box's first line. The slot after the last used
     * box holds the total text height.
     */
    int[] textBoxY;
    int[] textSize;
    int[] textColor;
    int[] textOffsetX;
    /**
     * Measured pixel width of each line, filled by layoutAllText; drawSprite uses it to centre
     * lines.
     */
    int[][] textCharWidths;

    boolean[] textCentered;

    // for animated bitmaps
    boolean[] frameVisible;
    boolean[] flipX;
    boolean[] flipY;
    boolean[] dithered;

    /**
     * These holders mirror size, position and state. writeToParcel writes their values, while
     * drawing uses the plain int fields.
     */
    SecureVar widthValue = new SecureVar(0);
    SecureVar heightValue = new SecureVar(0);
    SecureVar depthValue = new SecureVar(0);
    SecureVar enabledValue = new SecureVar(false);
    SecureVar xPosValue = new SecureVar(0);
    SecureVar yPosValue = new SecureVar(0);
    SecureVar stateValue = new SecureVar(0);

    // names of each Bitmap; sent to BitmapLoader to create the Bitmaps
    String[] spriteNames;
    String[] auxStrings;
    String[] spriteLabels;

    ColorMatrixColorFilter colorFilter;

    Typeface[] typefaces;
    Paint[] framePaints;
    Rect[] frameSrcRects;
    Rect[] frameDestRects;
    /**
     * Chooses the random start frame in setFrameCount and setFrameCountAt.
     */
    Random random; // for animations to start at a random frame
    BitmapLoader bitmapLoader;

    String[][] textLines;
    float[] textWidthScale;
    float[] textLineSpacing;
    float[] bitmapScaleX;
    float[] bitmapScaleY;

    int textY; // used to keep a running tally of y position of text
    int currentTextBox; // keep track of which text array
    int currentTextLine; // keep track of which array in the 2d text array
    float textLineOffset; // height offset of the current text box

    /**
     * In loop mode, when set, the animation stops on its last frame instead of wrapping to frame
     * 0.
     */
    boolean stopAtEnd = false;
    /**
     * Set by drawSprite when a loop animation with stopAtEnd reaches its last frame; nothing in
     * this class clears it.
     */
    boolean animationFinished = false;

    /**
     * Reconfigured with each box's typeface, size and colour before that box is measured or drawn.
     */
    Paint textPaint; // change colors before drawing each string
    /**
     * Used only by layoutText to find how many characters fit on a line.
     */
    Paint measurePaint;

    /**
     * Loads bitmap 0 by name through the BitmapLoader that allocateArrays creates, so
     * allocateArrays must run first. frameCount[0] is 1 at this point, so frameWidth[0] starts as
     * the full bitmap width.
     */
    public AnimatedSprite(String spriteLabel, boolean flip, boolean flipY, int numFrames, int numTextBoxes, float bitmapScale, float bitmapScaleY, String label, boolean dithered) {
        super();

        // create arrays to hold properties and animations for the number of frames
        this.allocateArrays(numFrames, numTextBoxes);

        this.spriteNames[0] = spriteLabel;
        this.flipX[0] = flip;
        this.flipY[0] = flipY;
        this.bitmapScaleX[0] = bitmapScale;
        this.bitmapScaleY[0] = bitmapScaleY;
        this.spriteLabels[0] = label;
        this.dithered[0] = dithered;
        // Every property passed to the loader is kept in the arrays, so the Parcel constructor can
        // reload the same bitmap later.
        bitmaps[0] = bitmapLoader.loadDrawableByName(this.spriteNames[0], this.flipX[0], this.flipY[0], this.bitmapScaleX[0], this.bitmapScaleY[0], this.spriteLabels[0], this.dithered[0]);
        this.bitmapWidth[0] = bitmaps[0].getWidth();
        this.scaledWidth = Math.round(this.bitmapWidth[0] * this.scale);
        this.bitmapHeight[0] = bitmaps[0].getHeight();

        this.frameWidth[0] = bitmapWidth[0] / frameCount[0];
        this.frameHeight[0] = bitmapHeight[0];

        // no text by default
        this.clearText();

        // One frame with delay 1 gives animationPeriod 120, and nextInt(1) always sets the start
        // frame to 0.
        this.setFrameCount(1);
        this.setFrameDelay(1);
    }

    /**
     * Same setup as the other constructor, but takes an already-built bitmap instead of loading
     * one by name.
     */
    public AnimatedSprite(String spriteLabel, boolean flip, boolean flipY, int numFrames, int numTextBoxes, float bitmapScale, float bitmapScaleY, String label, boolean dithered, Bitmap bitmap) {
        super();

        // create arrays to hold properties and animations for the number of frames
        this.allocateArrays(numFrames, numTextBoxes);

        this.spriteNames[0] = spriteLabel;
        this.flipX[0] = flip;
        this.flipY[0] = flipY;
        this.bitmapScaleX[0] = bitmapScale;
        this.bitmapScaleY[0] = bitmapScaleY;
        this.spriteLabels[0] = label;
        this.dithered[0] = dithered;

        // The name and flags are still stored, so a sprite rebuilt from a Parcel reloads this
        // bitmap by spriteLabel.
        this.bitmaps[0] = bitmap;

        this.bitmapWidth[0] = bitmaps[0].getWidth();
        this.scaledWidth = Math.round(this.bitmapWidth[0] * this.scale);
        this.bitmapHeight[0] = bitmaps[0].getHeight();

        this.frameWidth[0] = bitmapWidth[0] / frameCount[0];
        this.frameHeight[0] = bitmapHeight[0];

        // no text by default
        this.clearText();

        this.setFrameCount(1);
        this.setFrameDelay(1);
    }

    // Method:	draw
    // Use:		draws the frames and text of this sprite to the canvas, then advances the animation
    private void drawSprite(Canvas canvas) {
        // Draw the frames from the Bitmap[] bitmaps array to the canvas
        for(int i = firstFrame; i < bitmapCount; i++) {
            // Hidden frames are skipped for drawing, but their timers below still advance.
            if(frameVisible[i]) {
                if(rotating == true) {
                    canvas.save();
                    // Rotates about the centre of the drawn bitmap, taken from the destination
                    // rectangle set just before drawing.
                    canvas.rotate(this.rotation, frameDestRects[i].left + bitmapWidth[i]/2, frameDestRects[i].top + bitmapHeight[i]/2);
                    canvas.drawBitmap(bitmaps[i], frameSrcRects[i], frameDestRects[i], framePaints[i]);
                    canvas.restore();
                }
                else {
                    canvas.drawBitmap(bitmaps[i], frameSrcRects[i], frameDestRects[i], framePaints[i]);
                }
            } // if(visible)
            if(!allFrames){
                break; // for loop
            }
        }

        // Draw text, if it exists:

        // there are numTextBoxes number of text arrays, with each array holding up to 30 lines;
        // each text box has its own typeface, size and color
        if (hasText) {
            this.textY = frameDestRects[0].top;

            currentTextBox = 0;
            while (currentTextBox < numTextBoxes) {
                // Boxes whose first line is the empty marker are skipped entirely.
                if (textLines[currentTextBox][0] != "\u2003") {
                    textPaint.setTypeface(typefaces[currentTextBox]);
                    textPaint.setTextSize(textSize[currentTextBox]);
                    textPaint.setColor(textColor[currentTextBox]);
                    textPaint.setSubpixelText(true);

                    // move the starting y by the height of this text box's font
                    textLineOffset = (textPaint.ascent() + textPaint.descent()) * textWidthScale[currentTextBox];
                    textY -= textLineOffset;

                    currentTextLine = 0;

                    // All 30 slots are checked, so empty lines in the middle of a box are skipped
                    // without ending the box.
                    while (currentTextLine < 30) {
                        if (textLines[currentTextBox][currentTextLine] != "\u2003") {
                            // increments self.textY to next place where a text will be drawn
                            textY -= (textPaint.ascent() + textPaint.descent()) * textLineSpacing[currentTextBox];

                            String text;
                            float textX;

                            // For example, with left 10, bitmapWidth[0] 200 and a line measured at
                            // 80, the centred x is 10 + 100 - 40 = 70.
                            if (Boolean.valueOf(textCentered[currentTextBox]).equals(Boolean.TRUE)) {
                                text = textLines[currentTextBox][currentTextLine];
                                textX = frameDestRects[0].left + bitmapWidth[0] / 2 - textCharWidths[currentTextBox][currentTextLine] / 2;

                            } else {
                                text = textLines[currentTextBox][currentTextLine];
                                // Left-aligned lines start textOffsetX pixels from the left edge
                                // of frame 0, the offset layoutText computed.
                                textX = frameDestRects[0].left + textOffsetX[currentTextBox];

                            }

                            canvas.drawText(text, textX, textY, textPaint);
                        }

                        currentTextLine++;
                    }
                }

                currentTextBox++;
            }
        }

        // increment the timer and then current animation frame
        for(int i = firstFrame; i < numFrames; i++) {
            // Timer and frame steps also run through numFrames, not bitmapCount, and break after
            // firstFrame unless allFrames is set.
            if(animationTimer[i] == 1) // advance the frame once per timer cycle
            {
                if(Integer.valueOf(animationMode[i]).intValue() == 1) {
                    // With frameCount 4, frames go 0,1,2,3. At 3 the next index wraps to 0, so the
                    // animation finishes and stays on frame 3.
                    if(stopAtEnd && (((currentFrame[i] + 1) % frameCount[i]) == 0)){
                        animationFinished = true;
                    }
                    else {
                        currentFrame[i] = ((currentFrame[i] + 1) % frameCount[i]);
                    }

                }
                else if(Integer.valueOf(animationMode[i]).intValue() == 2){ // ping pong
                    // Ping-pong with frameCount 3 runs 0,1,2,1,0,1,… The direction flips at each
                    // end, and the clamp keeps the index in range, so with one frame it stays at
                    // 0.
                    if(currentFrame[i] == frameCount[i] - 1){
                        animationDirection[i] = -1;
                    }
                    else if(currentFrame[i] == 0){
                        if(animationDirection[i] < 0){
                            animationDirection[i] = 1;
                        }
                    }
                    currentFrame[i] = Math.max(0, Math.min(frameCount[i] - 1, currentFrame[i] + animationDirection[i]));
                }
            }

            // The timer cycles from 0 to animationPeriod, so the frame advances once every
            // animationPeriod+1 calls. With period 2 the timer goes 1,2,0,1, one step per three
            // draws.
            animationTimer[i] = ((animationTimer[i] + 1) % (animationPeriod[i] + 1));

            if(!allFrames){
                break; // for loop
            }
        }
    }

    /**
     * Always writes both coordinates to the SecureVar holders as well as the plain fields.
     */
    public void setPosition( int x, int y ) {
		this.xPosValue.storeInt(x);
		this.yPosValue.storeInt(y);
		this.posX = x;
		this.posY = y;
	}

    /**
     * x > posX || x < posX means the value changed; the SecureVar is written only then, while the
     * plain fields are always set.
     */
    public void moveTo(int x, int y){
        if (x > posX || x < posX) {
            this.xPosValue.storeInt(x);
        }

        if (y > posY || y < posY) {
            this.yPosValue.storeInt(y);
        }

		this.posX = x;
		this.posY = y;
	}


	/**
	 * Same change-only update as moveTo, for y alone.
	 */
	public void setPosY( final int y ) {
        if (y > posY || y < posY) {
            this.yPosValue.storeInt(y);
        }

		this.posY = y;
	}

    // Method:	resetFrameSize( )
    // Use:		sets the drawn size of every frame to the size of one animation frame and stores the size of the given frame

    public void resetFrameSize(int i) {

        for(int frame = firstFrame; frame < numFrames; frame++) {
            this.bitmapWidth[frame] = frameWidth[frame];
            this.bitmapHeight[frame] = frameHeight[frame];

            // scaledWidth is refreshed only when frame 0 is in the loop, that is when firstFrame
            // is 0.
            if(frame == 0) {
                scaledWidth = Math.round(bitmapWidth[frame] * scale);
            }
        }

        this.widthValue.storeInt(this.bitmapWidth[i]);
        this.heightValue.storeInt(this.bitmapHeight[i]);
    }

    /**
     * Only stores the value; nothing in this class reads layer besides the Parcel code.
     */
    public void setLayer( int z ) {
        this.layer = z;
    }

    /**
     * Text already laid out keeps its line breaks; only the next layoutText uses the new
     * scaledWidth.
     */
    public void setScale( float s ) {
        this.scale = s;
        this.scaledWidth = Math.round(bitmapWidth[0] * s);
    }


    /**
     * The rectangle is ignored; the call only flags the sprite as changed.
     */
    public void markDirty(int dirtyStartX, int dirtyStartY, int dirtyEndX, int dirtyEndY) {
        changed = Boolean.TRUE;
    }


    /**
     * Sets numFrames first, so arrays sized by frameCount and by numFrames have the same length.
     * frameVisible[0] is written at the end, so frameCount must be at least 1.
     */
    public void allocateArrays(int frameCount, int numTextBoxes) {
        this.numFrames = frameCount;
        this.numTextBoxes = numTextBoxes;

        this.offsetX = new int[frameCount];
        this.offsetY = new int[frameCount];
        this.frameWidth = new int[frameCount];
        this.frameHeight = new int[frameCount];

        this.animationPeriod = new int[frameCount];
        this.animationTimer = new int[frameCount];
        this.frameCount = new int[frameCount];
        this.currentFrame = new int[frameCount];
        this.bitmapWidth = new int[numFrames];
        this.bitmapHeight = new int[numFrames];
        // The size and enabled holders are replaced by new objects; the position and state holders
        // are reused and set to 0.
        this.widthValue = new SecureVar(0);
        this.heightValue = new SecureVar(0);
        this.enabledValue = new SecureVar(false);
        this.animationMode = new int[numFrames];
        this.animationDirection = new int[numFrames];

        // Keyframe arrays always have 10 slots, whatever the frame count.
        this.keyframeTimes = new int[10];
        this.keyframeValues = new int[10];

        this.textBoxY = new int[numTextBoxes];
        this.textSize = new int[numTextBoxes];
        this.textColor = new int[numTextBoxes];
        this.textOffsetX = new int[numTextBoxes];
        this.textCharWidths = new int[numTextBoxes][30];

        this.posX = 0;
        this.posY = 0;
        this.xPosValue.storeInt(0);
        this.yPosValue.storeInt(0);
        this.lastX = 0;
        this.lastY = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.pivotX = 0;
        this.layer = -1;
        this.firstFrame = 0;
        this.bitmapCount = 1;
        this.pivotY = 0;
        this.scaledWidth = 0;
        this.textTotalHeight = 0;
        this.firstLineHeight = 0;
        this.state = 0;
        this.stateValue.storeInt(0);
        this.originX = 0f;
        this.originY = 0f;
        this.rotation = 0f;

        this.pendingFlag = false;
        this.changed = false;
        this.disabled = false;
        // Sprites start hidden with layer -1 and bitmapCount 1.
        this.visible = false;
        this.rotating = false;
        this.followingPath = false;
        this.hasText = false;
        this.allFrames = false;
        this.label = "";

        spriteNames = new String[numFrames];
        auxStrings  = new String[numTextBoxes];
        textLines  = new String[numTextBoxes][30];
        textWidthScale  = new float[numTextBoxes];
        textLineSpacing  = new float[numTextBoxes];
        textCentered  = new boolean[numTextBoxes];
        frameVisible  = new boolean[numFrames];
        flipX  = new boolean[numFrames];
        flipY  = new boolean[numFrames];
        bitmapScaleX  = new float[numFrames];
        bitmapScaleY  = new float[numFrames];
        spriteLabels  = new String[numFrames];
        dithered  = new boolean[numFrames];
        bitmaps  = new Bitmap[numFrames];
        this.colorFilter = null;
        typefaces  = new Typeface[numTextBoxes];
        framePaints  = new Paint[numFrames];
        random = new Random();
        // Each sprite gets its own loader; the constructors and setFrame use it to build bitmaps
        // by name.
        bitmapLoader = new BitmapLoader();

        // used by text drawing
        this.textY = 0;
        this.currentTextBox = 0;
        this.currentTextLine = 0;
        this.textLineOffset = 0.0f;

        this.frameSrcRects = new Rect[numFrames];
        this.frameDestRects = new Rect[this.numFrames];

        // for text:
        this.textPaint = new Paint();
        this.measurePaint = new Paint();

        // Per-frame defaults: loop mode, forward direction, one frame, period 2 with the timer at
        // 1 so the first draw advances, plus fresh rectangles and paints.
        for(int i = 0; i < this.numFrames; i++) {

            this.animationPeriod[i] = 2;
            this.animationTimer[i] = 1;
            currentFrame[i] = 0;
            this.frameCount[i] = 1;
            this.animationMode[i] = 1; // loop
            this.frameSrcRects[i] = new Rect();
            this.frameDestRects[i] = new Rect();
            this.animationDirection[i] = 1;
            this.framePaints[i] = new Paint();

        }

        // Only frame 0 starts visible; setFrame and setFrameBitmap make the other frames visible.
        this.frameVisible[0] = true;

    }

    /**
     * stateValue is written only when the state changes. state also indexes the path arrays passed
     * to drawAlongPath.
     */
    public void setState(int state, boolean onPath) {
        this.followingPath = onPath;
        if(this.state != state){
            this.stateValue.storeInt(state);
        }
        this.state = state;
    }

    public void setFirstFrame(int firstFrame) {
        // Indices at or past numFrames are logged and ignored.
        if(firstFrame < this.numFrames) {
            this.firstFrame = firstFrame;
        }
        else {
            DebugLog.logVerbose("there is only 5 bitmaps for each sprite", "index out of bounds");
        }
    }



    public void setVisible(boolean visible){
        this.visible = visible;
    }

    /**
     * Loads the bitmap for layer frameIndex by name and makes it visible. Its frame width is
     * computed with the current frameCount, then reset to one frame at delay 1.
     */
    public void setFrame(int frameIndex, String label, boolean flip, boolean flipY, float bitmapScale, float bitmapScaleY, String strLabel, boolean dithered) {
        this.flipX[frameIndex] = flip;
        this.flipY[frameIndex] = flipY;

        this.spriteNames[frameIndex] = label;
        this.bitmapScaleX[frameIndex] = bitmapScale;
        this.bitmapScaleY[frameIndex] = bitmapScaleY;
        this.spriteLabels[frameIndex] = strLabel;
        this.dithered[frameIndex] = dithered;

        this.bitmaps[frameIndex] = bitmapLoader.loadDrawableByName(this.spriteNames[frameIndex], this.flipX[frameIndex], this.flipY[frameIndex], bitmapScaleX[frameIndex], this.bitmapScaleY[frameIndex], this.spriteLabels[frameIndex], this.dithered[frameIndex]);
        // One more loaded bitmap, which extends drawSprite's loop bound.
        this.bitmapCount++;

        this.frameVisible[frameIndex] = true;

        this.bitmapWidth[frameIndex] = bitmaps[frameIndex].getWidth();
        this.bitmapHeight[frameIndex] = bitmaps[frameIndex].getHeight();

        this.frameWidth[frameIndex] = bitmapWidth[frameIndex] / frameCount[frameIndex];
        this.frameHeight[frameIndex] = bitmapHeight[frameIndex];

        this.setFrameCountAt(frameIndex, 1);
        this.setFrameDelayAt(frameIndex, 1);
    }


    /**
     * Same as setFrame, but takes a ready bitmap; the name is still stored so a Parcel copy can
     * reload it.
     */
    public void setFrameBitmap(int frameIndex, String label, boolean flip, boolean flipY, float bitmapScale, float bitmapScaleY, String strLabel, boolean dithered, Bitmap bitmap) {
        this.flipX[frameIndex] = flip;
        this.flipY[frameIndex] = flipY;

        this.spriteNames[frameIndex] = label;
        this.bitmapScaleX[frameIndex] = bitmapScale;
        this.bitmapScaleY[frameIndex] = bitmapScaleY;
        this.spriteLabels[frameIndex] = strLabel;
        this.dithered[frameIndex] = dithered;

        this.bitmaps[frameIndex] = bitmap;
        this.bitmapCount++;

        this.frameVisible[frameIndex] = true;

        this.bitmapWidth[frameIndex] = bitmaps[frameIndex].getWidth();
        this.bitmapHeight[frameIndex] = bitmaps[frameIndex].getHeight();

        this.frameWidth[frameIndex] = bitmapWidth[frameIndex] / frameCount[frameIndex];
        this.frameHeight[frameIndex] = bitmapHeight[frameIndex];

        this.setFrameCountAt(frameIndex, 1);
        this.setFrameDelayAt(frameIndex, 1);
    }


    public void addText(final String text, int textcolor, int maxTextWidth, Typeface typeface, float textWidthScale, float textLineSpacing, float textXOffsetScale) {

        // add the text to the first empty text box,
        // marked by a spacer character at index 0

        //--- Check textLines array for empty ---//

        this.measurePaint.setTypeface(Typeface.MONOSPACE);
        this.measurePaint.setTextSize(10.0f);

        for(int i = 0; i < this.numTextBoxes; i++) {
            if(textLines[i][0] == "\u2003") {
                this.layoutText(i, text, textcolor, maxTextWidth, typeface, textWidthScale, textLineSpacing, textXOffsetScale);
                break; // for loop
            }

            // Logs once the scan index reaches 14, whether or not the box was free.
            if(i >= 14) {
                DebugLog.logVerbose("ARRAY FULL", "CANT ADD MORE TEXT");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Applies the filter to every frame's paint; a null filter clears it.
     */
    public void setColorFilter2(ColorMatrixColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        for(int i = 0; i < this.numFrames; i++) {
            this.framePaints[i].setColorFilter(this.colorFilter);
        }
    }


    /**
     * Wraps strng into up to 30 lines of box textIndex, then calls layoutAllText so line widths
     * and positions are current. Text beyond 30 lines is dropped. An index outside
     * 0..numTextBoxes-1 only logs, but hasText is still set.
     */
    public void layoutText(int textIndex, String strng, int textcolor, int maxTextWidth, final Typeface typeface, float textWidthScale, float textLineSpacing, float textXOffsetScale) {
        // splits the string into lines that fit the sprite width and stores them in the text box

        boolean isSemiBold = typeface.equals(StartScreen.semiboldFont);
        int textSize;

        if(isSemiBold){
            // The text size comes from maxTextWidth / 1.66, cut to int before DensityUtils.dpToPx.
            // For example, 20 becomes 12.
            textSize = DensityUtils.dpToPx((int)(maxTextWidth / 1.66f));
            this.hasText =  Boolean.TRUE;
            this.measurePaint.setTypeface(typeface);
            this.measurePaint.setTextSize(10.0f);

            if(textIndex >= 0 && textIndex < this.numTextBoxes){
                this.typefaces[textIndex] =  typeface;
                this.textSize[textIndex] =  textSize;
                this.measurePaint.setTextSize(textSize);

                int charCount;
                // The semibold branch scales line height by 1.34 and spacing by 1.6 on top of the
                // given factors.
                this.textWidthScale[textIndex] =  1.34f * textWidthScale;
                this.textLineSpacing[textIndex] =  1.6f * textLineSpacing;
                this.textColor[textIndex] =  textcolor;
                // For example, with scaledWidth 188, scale 0.94 and a factor 0.1, the offset is
                // round(17.67) = 18, plus dpToPx(5).
                this.textOffsetX[textIndex] =  Math.round(0.94f * textXOffsetScale * this.scaledWidth);

                this.textOffsetX[textIndex] += DensityUtils.dpToPx(5);

                // mark every line as empty
                for(int i = 0; i < 30; i++) {
                    // Clearing first means a shorter new text leaves no lines from an earlier one.
                    this.textLines[textIndex][i] =  "\u2003";
                }

                String stringToBreak = strng;
                String testString;

                for(int i = 0; i < 30; i++) {

                    // breakText returns how many leading characters fit within the width left
                    // after the offset, measured with the box's own typeface and size.
                    charCount = measurePaint.breakText(stringToBreak, true, this.scaledWidth - this.textOffsetX[textIndex], null);

                    // if the string does not fit on this line, break it at the last whitespace
                    if(stringToBreak.length() > charCount) {

                        testString = stringToBreak.substring(0, charCount);

                        // If the fitted prefix has a space, charCount steps back until the
                        // character before it is whitespace. For "fire breath" with 8 fitting, it
                        // stops at 5, giving "fire " and leaving "breath". The loop ends because
                        // that space lies inside the prefix.
                        if( testString.contains( " ") ) {

                            while( Boolean.valueOf( Character.isWhitespace( stringToBreak.charAt( charCount - 1 ) ) ).equals( Boolean.FALSE ) ) {
                                charCount--;
                            }
                        }

                    }

                    // A prefix with no space is cut mid-word. If no character fits, charCount is
                    // 0, an empty line is stored and nothing is consumed.
                    testString = stringToBreak.substring(0, charCount);
                    // set the value for the textLine
                    this.textLines[textIndex][i] = testString;

                    // The rest fits on this line, so layout is done.
                    if(stringToBreak.length() <= charCount) {
                        break;
                    }

                    // remove all the characters up to index charCount from test text
                    stringToBreak = stringToBreak.substring(charCount);

                }

            }
            else {
                DebugLog.logVerbose("Outside textarray", "Give a number between 0-" + (this.numTextBoxes - 1));
            }
        }

        else {
            // The other typefaces use maxTextWidth * 0.5, so 20 becomes dpToPx(10).
            textSize = DensityUtils.dpToPx((int)(maxTextWidth * 0.5f));
            this.hasText =  Boolean.TRUE;
            this.measurePaint.setTypeface(Typeface.MONOSPACE);
            this.measurePaint.setTextSize(10.0f);

            if(textIndex >= 0 && textIndex < this.numTextBoxes){
                this.typefaces[textIndex] =  typeface;
                this.textSize[textIndex] =  textSize;
                // Breaking is measured in monospace at 80% of the size, while drawing uses the
                // given typeface at full size, so the break width is an estimate.
                this.measurePaint.setTextSize(textSize * 0.8f);

                int charCount;
                this.textWidthScale[textIndex] =  textWidthScale;
                this.textLineSpacing[textIndex] =  textLineSpacing;
                this.textColor[textIndex] =  textcolor;
                this.textOffsetX[textIndex] =  Math.round(textXOffsetScale * this.scaledWidth);

                for(int i = 0; i < 30; i++) {
                    this.textLines[textIndex][i] =  "\u2003";
                }

                String stringToBreak = strng;
                String testString;

                for(int i = 0; i < 30; i++) {

                    charCount = measurePaint.breakText(stringToBreak, true, this.scaledWidth - Math.round(this.scaledWidth * textXOffsetScale), null);

                    // if the string does not fit on this line, break it at the last whitespace
                    if(stringToBreak.length() > charCount) {

                        testString = stringToBreak.substring(0, charCount);

                        if( testString.contains( " ") ) {

                            while( Boolean.valueOf( Character.isWhitespace( stringToBreak.charAt( charCount - 1 ) ) ).equals( Boolean.FALSE ) ) {
                                charCount--;
                            }
                        }

                    }

                    testString = stringToBreak.substring(0, charCount);
                    // set the value for the textLine
                    this.textLines[textIndex][i] = testString;

                    if(stringToBreak.length() <= charCount) {
                        break;
                    }

                    // remove all the characters up to index charCount from test text
                    stringToBreak = stringToBreak.substring(charCount);

                }

            }
            else {
                DebugLog.logVerbose("Outside textarray", "Give a number between 0-" + (this.numTextBoxes - 1));
            }
        }

        this.layoutAllText();
    }

    /**
     * Every layer gets the same frame count. Frame 0's random start frame is copied to the others
     * so the layers stay in step. frameCount must be positive, or the division and nextInt throw.
     */
    public void setFrameCount(int frameCount) {
        this.frameCount[0] = frameCount;
        this.frameWidth[0] = bitmapWidth[0] / this.frameCount[0];
        this.currentFrame[0] = this.random.nextInt(this.frameCount[0]);
        for(int i = 1; i < numFrames; i++){
            this.frameCount[i] = frameCount;
            this.frameWidth[i] = bitmapWidth[i] / this.frameCount[i];
            this.currentFrame[i] = this.currentFrame[0];
        }
    }

    /**
     * Sets one layer's count and gives it its own random start frame in 0..frameCount-1.
     */
    public void setFrameCountAt(int frameIndex, int frameCount) {
        this.frameCount[frameIndex] = frameCount;
        this.frameWidth[frameIndex] = bitmapWidth[frameIndex] / this.frameCount[frameIndex];
        this.currentFrame[frameIndex] = this.random.nextInt(this.frameCount[frameIndex]);
    }

    /**
     * Height of layer 0 only.
     */
    public int getBitmapHeight() {
        return this.bitmapHeight[0];
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isChanged() {
        return changed;
    }

    // Iterate through all the text arrays and determine where each line
    // of each array should be based upon how many lines of text
    // are in each array; fills in textBoxY and textCharWidths
    public void layoutAllText() {

        float textY = 0f;
        int textEndY;
        // textTotalHeight starts at 0, so at the end it equals the final running y.
        this.textTotalHeight =  Math.round(textY);
        // Index of the last box with any text; it stays 0 if no box has text.
        int last = 0;

        for(int i = 0; i < this.numTextBoxes; i++) {
            this.textBoxY[i] =  0;
            if(this.textLines[i][0] != "\u2003") {

                this.textPaint.setTypeface(this.typefaces[i]);
                this.textPaint.setTextSize(this.textSize[i]);
                this.textPaint.setColor(this.textColor[i]);
                this.textPaint.setSubpixelText(true);

                float lineOffset = (this.textPaint.ascent() + this.textPaint.descent()) * this.textWidthScale[i];
                textY -= lineOffset;

                if(i == 0) {
                    this.firstLineHeight = Math.abs(Math.round(lineOffset));
                }

                for(int j = 0; j < 30; j++) {

                    if(this.textLines[i][j] != "\u2003") {
                        // Widths are measured with this box's paint settings, matching what
                        // drawSprite uses to centre.
                        this.textCharWidths[i][j] = Math.round(this.textPaint.measureText(this.textLines[i][j]));

                        if(j == 0) {
                            // A box's y is half a line above the running position at its first
                            // line.
                            this.textBoxY[i] = Math.round(textY - Math.abs(lineOffset / 2.0f));
                            last = i;
                        }

                        // move down to the next line
                        textY -=  (this.textPaint.ascent() + this.textPaint.descent()) * this.textLineSpacing[i];
                    }

                }
            }

        }

        textEndY = Math.round(textY);
        // This is the final y minus 0, the full height of all boxes.
        this.textTotalHeight = textEndY - this.textTotalHeight;
        // the slot after the last used text box holds the total text height, if there is one
        if(last + 1 < this.textBoxY.length) {
            // In the example above this writes 20 + 80 = 100 into textBoxY[1], if a slot exists
            // after the last used box.
            this.textBoxY[last + 1] = this.firstLineHeight + this.textTotalHeight;
        }
    }


    // Method:	draw
    // Use:		draws this sprite to the canvas at its position
    public void draw(Canvas canvas) {
        // A disabled or hidden sprite draws nothing, and its animation does not advance.
        if(!this.disabled && this.visible) {
            // define the rectangle, from source Bitmap, to extract
            for(int i = firstFrame; i < numFrames; i++) {
                // Frames sit side by side in the strip. With frameWidth 50 and currentFrame 2, the
                // source rectangle spans x 100 to 150 over the full frame height.
                frameSrcRects[i].set( currentFrame[i] * frameWidth[i], 0, frameWidth[i] * (currentFrame[i] + 1), frameHeight[i] );

                if(!allFrames){
                    break; // for loop
                }
            }

            // define the rectangle to draw to
            for(int i = firstFrame; i < numFrames; i++) {
                // The destination is sized by bitmapWidth and bitmapHeight, so without
                // resetFrameSize one frame is stretched over the whole strip width.
                frameDestRects[i].set(posX + offsetX[i], posY + offsetY[i], bitmapWidth[i] + posX + offsetX[i], bitmapHeight[i] + posY + offsetY[i]);

                if(!allFrames){
                    break; // for loop
                }
            }

            // Draw the frames from the Bitmap[] bitmaps array to the canvas
            drawSprite(canvas);

            // The position just drawn is kept; drawAlongPath does not update these.
            this.lastX = this.posX;
            this.lastY = this.posY;
        }

    }


    // Method:	drawAlongPath
    // Use:		draws this sprite to the canvas; when following a path, the path offsets at index state are added to its position
    public synchronized void drawAlongPath(Canvas canvas, float[] bezierX, float[] bezierY){
        if(!this.disabled && this.visible){
            // define the rectangle, from source Bitmap, to extract
            for(int i = firstFrame; i < numFrames; i++) {
                frameSrcRects[i].set(currentFrame[i] * frameWidth[i], 0, frameWidth[i] * (currentFrame[i] + 1), frameHeight[i]);

                if(!allFrames){
                    break; // for loop
                }
            }

            // define the rectangle to draw to
            if(this.followingPath == true){
                for(int i = firstFrame; i < numFrames; i++) {
                    this.drawX = 0;
                    this.drawY = 0;
                    this.drawX = posX + offsetX[i] + Math.round(bezierX[state]);
                    this.drawY = posY + offsetY[i] + Math.round(bezierY[state]);
                    frameDestRects[i].set(drawX, drawY, drawX + bitmapWidth[i], drawY + bitmapHeight[i]);
                    if(!allFrames){
                        break; // for loop
                    }
                }

            }
            else{
                for(int i = firstFrame; i < numFrames; i++) {
                    frameDestRects[i].set(posX + offsetX[i], posY + offsetY[i], bitmapWidth[i] + posX + offsetX[i], bitmapHeight[i] + posY + offsetY[i]);

                    if(!allFrames){
                        break; // for loop
                    }
                }
            }

            // Draw the frames from the Bitmap[] bitmaps array to the canvas
            drawSprite(canvas);
        }
    }


    //--- Getters And Setters -----//

    public void clearText(){
        for(int i = 0; i < this.numTextBoxes; i++){
            for(int j = 0; j < 30; j++){
                textLines[i][j] = "\u2003";
            }
        }
    }

    public void setRotation( final float degrees ) {

        // Rotation is about each frame's destination centre, set in drawSprite.
        this.rotating = true;
        this.rotation = degrees;
    }



    // set the frame delay for all frames
    public void setFrameDelay(int delayPerSecond) {
        this.animationPeriod[0] = Math.max( 1, 120 / delayPerSecond );
        for(int i = 1; i < numFrames; i++){
            this.animationPeriod[i] = animationPeriod[0];
        }
    }

    // set the frame delay for a specific frame in the animation
    public void setFrameDelayAt(int frameIndex, int delayPerSecond) {
        // Same formula as setFrameDelay, for one layer only.
        this.animationPeriod[frameIndex] = Math.max( 1, 120 / delayPerSecond );
    }

    public void setPingPong(){
        for(int i = 0; i < numFrames; i++){
            this.animationMode[i] = 2; // ping pong
        }
    }

    public void setPingPongAt(int frameIndex){
        this.animationMode[frameIndex] = 2; // ping pong
    }

    public void setLoop(){
        for(int i = 0; i < numFrames; i++){
            this.animationMode[i] = 1; // loop
        }
    }

    public void setLoopAt(int frameIndex){
        this.animationMode[frameIndex] = 1; // loop
    }


    /**
     * Offsets are added to posX and posY when the destination rectangle is built.
     */
    public void setOffset(int frameIndex, int x, int y) {
        this.offsetX[frameIndex] = x;
        this.offsetY[frameIndex] = y;
    }


    // create an AnimatedSprite from a Parcel
    public AnimatedSprite(Parcel in) {
        numFrames = in.readInt();
        numTextBoxes = in.readInt();
        // The arrays are allocated before the array reads below, because readIntArray and its
        // siblings fill existing arrays whose lengths must match what was written.
        this.allocateArrays(numFrames, numTextBoxes);
        posX = in.readInt();
        posY = in.readInt();
        xPosValue.storeInt(posX);
        yPosValue.storeInt(posY);
        widthValue.storeInt(in.readInt());
        heightValue.storeInt(in.readInt());
        depthValue.storeInt(in.readInt());
        lastX = in.readInt();
        lastY = in.readInt();
        drawX = in.readInt();
        drawY = in.readInt();
        pivotX = in.readInt();
        layer = in.readInt();
        firstFrame = in.readInt();
        bitmapCount = in.readInt();
        pivotY = in.readInt();
        scaledWidth = in.readInt();
        textTotalHeight = in.readInt();
        firstLineHeight = in.readInt();
        state = in.readInt();
        // The plain state is restored separately from the value stored in stateValue.
        stateValue.storeInt(in.readInt());

        in.readIntArray(offsetX);
        in.readIntArray(offsetY);
        in.readIntArray(frameWidth);
        in.readIntArray(frameHeight);
        in.readIntArray(animationPeriod);
        in.readIntArray(animationTimer);
        in.readIntArray(frameCount);
        in.readIntArray(currentFrame);
        in.readIntArray(bitmapWidth);
        in.readIntArray(bitmapHeight);
        in.readIntArray(animationMode);
        in.readIntArray(animationDirection);
        in.readIntArray(this.keyframeTimes);
        in.readIntArray(this.keyframeValues);
        in.readIntArray(textBoxY);
        in.readIntArray(textSize);
        in.readIntArray(textColor);
        in.readIntArray(textOffsetX);

        for(int i = 0; i < this.numTextBoxes; i++) {
            in.readIntArray(this.textCharWidths[i]);
        }

        this.originX = in.readFloat();
        this.originY = in.readFloat();
        this.rotation = in.readFloat();
        this.scale = in.readFloat();

        in.readFloatArray(textWidthScale);
        in.readFloatArray(textLineSpacing);
        in.readFloatArray(bitmapScaleX);
        in.readFloatArray(bitmapScaleY);

        // The eight flags travel as one array in this fixed order.
        boolean[] tempFlags = new boolean[8];
        in.readBooleanArray(tempFlags);

        this.pendingFlag =  tempFlags[0];
        this.changed =  tempFlags[1];
        this.disabled =  tempFlags[2];
        this.visible =  tempFlags[3];
        this.rotating = tempFlags[4];
        this.followingPath =  tempFlags[5];
        this.hasText =  tempFlags[6];
        this.allFrames =  tempFlags[7];

        in.readBooleanArray(this.textCentered);
        in.readBooleanArray(this.frameVisible);
        in.readBooleanArray(this.flipX);
        in.readBooleanArray(this.flipY);
        in.readBooleanArray(this.dithered);

        this.label = in.readString();
        in.readStringArray(spriteNames);
        in.readStringArray(spriteLabels);
        in.readStringArray(auxStrings);

        // read the text lines of each text box
        for(int i = 0; i < this.numTextBoxes; i++) {
            in.readStringArray(textLines[i]);
            for(int j = 0; j < 30; j++) {
                textLines[i][j] = textLines[i][j].intern();
            }
        }

        this.bitmapLoader = new BitmapLoader();
        this.bitmaps = new Bitmap[numFrames];

        // reload the Bitmaps from their names; Bitmaps are not sent over the Parcel
        for(int i = 0; i < numFrames; i++) {
            // shared Bitmaps are created once and kept in StartScreen

            if(spriteNames[i] == null) {
                // Slots never given a bitmap have no name and stay null.
                continue;
            }

            // These names share one bitmap in static fields on StartScreen. The first sprite to
            // need it loads it, and later sprites reuse the same object.
            if(spriteNames[i].equals("fireball")) {
                if(StartScreen.sharedBitmap == null) {
                    StartScreen.sharedBitmap = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.sharedBitmap;

            }

            else if(i == 0 && spriteNames[i].equals( "training_physique_enemy1")) {
                if(StartScreen.buttonBitmaps[0] == null) {
                    StartScreen.buttonBitmaps[0] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[0];

            }

            else if(i == 1 && spriteNames[i].equals( "training_physique_enemy2")) {
                if(StartScreen.buttonBitmaps[1] == null) {
                    StartScreen.buttonBitmaps[1] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[1];

            }

            else if(i == 2 && spriteNames[i].equals( "training_physique_enemy3")) {
                if(StartScreen.buttonBitmaps[2] == null) {
                    StartScreen.buttonBitmaps[2] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[2];

            }

            else if(spriteNames[i].equals( "training_physique_powerup1")) {
                if(StartScreen.buttonBitmaps[3] == null) {
                    StartScreen.buttonBitmaps[3] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[3];

            }

            else if(spriteNames[i].equals( "training_physique_powerup2")) {
                if(StartScreen.buttonBitmaps[4] == null) {
                    StartScreen.buttonBitmaps[4] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[4];

            }

            else if(spriteNames[i].equals( "training_physique_explosion")) {
                if(StartScreen.buttonBitmaps[5] == null) {
                    StartScreen.buttonBitmaps[5] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[5];

            }

            else if(spriteNames[i].equals( "training_physique_collision")) {
                if(StartScreen.buttonBitmaps[6] == null) {
                    StartScreen.buttonBitmaps[6] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
                    DebugLog.logVerbose("TrainSpriteCreated!", "True!!");
                }

                this.bitmaps[i] = StartScreen.buttonBitmaps[6];

            }

            else {
                // Any other name gets a fresh bitmap for this sprite.
                this.bitmaps[i] = bitmapLoader.loadDrawableByName(spriteNames[i], this.flipX[i], this.flipY[i], bitmapScaleX[i], bitmapScaleY[i], spriteLabels[i], this.dithered[i]);
            }
        }

        Typeface[] typefaces =  new Typeface[numTextBoxes];
        Paint[] framePaints =  new Paint[bitmapCount];
        this.random = new Random();
    }

    // write an AnimatedSprite to a Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(numFrames);
        out.writeInt(numTextBoxes);
        // Position, size and depth come from the SecureVar holders, and the Parcel constructor
        // restores posX and posY from them.
        out.writeInt(this.xPosValue.readInt(1));
        out.writeInt(this.yPosValue.readInt(1));
        out.writeInt(this.widthValue.readInt(1));
        out.writeInt(this.heightValue.readInt(1));
        out.writeInt(this.depthValue.readInt(1));
        out.writeInt(lastX);
        out.writeInt(lastY);
        out.writeInt(drawX);
        out.writeInt(drawY);
        out.writeInt(pivotX);
        out.writeInt(layer);
        out.writeInt(firstFrame);
        out.writeInt(bitmapCount);
        out.writeInt(pivotY);
        out.writeInt(scaledWidth);
        out.writeInt(textTotalHeight);
        out.writeInt(firstLineHeight);
        out.writeInt(state);
        // state and stateValue are both written, since setState only updates stateValue when the
        // state changes.
        out.writeInt(this.stateValue.readInt(1));

        out.writeIntArray(offsetX);
        out.writeIntArray(offsetY);
        out.writeIntArray(frameWidth);
        out.writeIntArray(frameHeight);
        out.writeIntArray(animationPeriod);
        out.writeIntArray(animationTimer);
        out.writeIntArray(frameCount);
        out.writeIntArray(currentFrame);
        out.writeIntArray(bitmapWidth);
        out.writeIntArray(bitmapHeight);
        out.writeIntArray(animationMode);
        out.writeIntArray(animationDirection);
        out.writeIntArray(this.keyframeTimes);
        out.writeIntArray(this.keyframeValues);
        out.writeIntArray(textBoxY);
        out.writeIntArray(textSize);
        out.writeIntArray(textColor);
        out.writeIntArray(textOffsetX);

        // One array per text box, read back in the same order.
        for(int i = 0; i < this.numTextBoxes; i++) {
            out.writeIntArray(this.textCharWidths[i]);
        }

        out.writeFloat(this.originX);
        out.writeFloat(this.originY);
        out.writeFloat(this.rotation);
        out.writeFloat(this.scale);

        out.writeFloatArray(textWidthScale);
        out.writeFloatArray(textLineSpacing);
        out.writeFloatArray(bitmapScaleX);
        out.writeFloatArray(bitmapScaleY);

        boolean[] tempFlags = new boolean[8];
        tempFlags[0] = this.pendingFlag;
        tempFlags[1] = this.changed;
        tempFlags[2] = this.disabled;
        tempFlags[3] = this.visible;
        tempFlags[4] = this.rotating;
        tempFlags[5] = this.followingPath;
        tempFlags[6] = this.hasText;
        tempFlags[7] = this.allFrames;

        out.writeBooleanArray(tempFlags);
        out.writeBooleanArray(this.textCentered);
        out.writeBooleanArray(this.frameVisible);
        out.writeBooleanArray(this.flipX);
        out.writeBooleanArray(this.flipY);
        out.writeBooleanArray(this.dithered);

        out.writeString(this.label);
        out.writeStringArray(spriteNames);
        out.writeStringArray(spriteLabels);
        out.writeStringArray(auxStrings);

        // write the text lines of each text box
        for(int i = 0; i < numTextBoxes; i++) {
            out.writeStringArray(textLines[i]);
        }
    }

    /**
     * Android uses this creator to rebuild sprites from a Parcel, through the Parcel constructor
     * above.
     */
    public static final Parcelable.Creator<AnimatedSprite> CREATOR = new Parcelable.Creator<AnimatedSprite>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it from
         * the given Parcel whose data had previously been written by
         * Parcelable.writeToParcel().
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public AnimatedSprite createFromParcel(Parcel source) {
            return new AnimatedSprite(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public AnimatedSprite[] newArray(int size) {
            return new AnimatedSprite[size];
        }
    };

}
