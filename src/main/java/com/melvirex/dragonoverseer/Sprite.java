/*
 * Draws one on-screen object made of image slots and word-wrapped text rows, and drives their
 * frame animation. Each slot is a horizontal strip of animation frames, and the text rows are
 * drawn over slot 0's rectangle. Loading and set methods fill arrays indexed by slot or by row.
 * setTextAt wraps a string into segments and layoutText measures them. draw, drawWithPath or
 * drawRange fill the source and destination rectangles, then drawFrame paints the bitmaps and the
 * text and steps the animation through updateAnimation. Most scalar and array state is written to
 * a Parcel, and bitmaps are rebuilt from their stored source names.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Random;

/**
 * Every array is sized by initialize, which each constructor calls first, so slot indexes must
 * stay below count and row indexes below textCount.
 */
public class Sprite implements Parcelable {

	int count;
	int textCount;
	/**
	 * Arrays of length count are per image slot and arrays of length textCount are per text row,
	 * except savedX and savedY, which always hold 10 saved positions.
	 */
	int[] widths, heights, frameCounts, offsetX, offsetY, frameWidths, frameHeights, frameTimings, alphas,
			frameCounters, frameIndices, lineStarts, animModes, lastFrames, wrapWidths, textColors, textSizes, pingPongDirs, savedX, savedY;
	/**
	 * sequenceFrames has 10 columns per slot. -2 marks a free entry, -1 matches any frame, and any
	 * other value is the frame that fires the entry. charWidths[row][segment] holds the measured
	 * pixel width of each wrapped segment.
	 */
	int[][] sequenceFrames, charWidths;
	float[] lineSpacings, charSpacings, scales, scaleYs;
	boolean tintApplied, done, hidden, rotating, deltaMode, textDirty, drawAllFrames, offsetEnabled,
			drawEnabled, shadowEnabled = true;
	/**
	 * scaledWidth is slot 0's width times sizeScale and sets the wrap width in setTextAt.
	 * activeCount is the exclusive upper bound of the slots drawFrame walks.
	 */
	int lastX, lastY, deltaX, deltaY, offsetIndex, posX, posY, selectedIndex, firstIndex, activeCount, alphaValue, scaledWidth, textHeight, lineHeight, shadowColor = 0xFF000000, pathIndex, textX;
	/**
	 * Holds the last position each text segment was drawn at; entries start at (-10, -10) until
	 * drawFrame writes them.
	 */
	Point[][] charPoints;
	float pivotX, pivotY, rotation, sizeScale = 0.94f;
	private Paint[] spritePaints;
	/**
	 * loops[slot][column] decides whether a fired sequence entry re-arms to 0 instead of being
	 * freed. charVisible lets single segments be hidden while still being positioned.
	 */
	boolean[][] loops, charVisible;
	Typeface[] typefaces;
	/**
	 * Only active slots are drawn, and updateAnimation flips these flags when a sequence entry
	 * fires.
	 */
	volatile boolean[] active;
	boolean[] centerAligned, rightAligned, filterBitmaps, antialiased, keepSource;
	public boolean dirty = false;
	String[] sourceNames, labels, tags;
	String label;
	Bitmap[] bitmaps;
	String[][] textLines;
	ColorMatrixColorFilter[] filters;
	Random random;
	BitmapLoader bitmapRenderer;
	/**
	 * Scratch cursor values that drawFrame rewrites for every line it draws.
	 */
	float textCursorY, lineOffset;
	int currentLine, currentChar;
	/**
	 * The rectangles are allocated once in initialize and set in place on every draw call.
	 */
	Rect[] srcRects, dstRects, offsetRects;
	Paint textPaint, shadowPaint, measurePaint;



	/**
	 * Android calls this to rebuild a Sprite from a Parcel written by writeToParcel.
	 */
	public static final Creator<Sprite> CREATOR = new Creator<Sprite>() {
		@Override
		public Sprite createFromParcel(Parcel in) { return new Sprite(in); }
		@Override
		public Sprite[] newArray(int size) { return new Sprite[size]; }
	};

	/**
	 * Shorthand that loads slot 0 by name with smoothing and shrink on, scale 1, an empty tag and
	 * keepSource on.
	 */
	public Sprite(String imageName, int spriteCount, int textCount) {
		this(imageName, true, true, spriteCount, textCount, 1f, 1f, "", true);
	}

	public Sprite(String imageName, boolean smooth, boolean shrink, int spriteCount, int textCount, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		initialize(spriteCount, textCount);

		sourceNames[0] = imageName;
		filterBitmaps[0] = smooth;
		antialiased[0] = shrink;
		scales[0] = scaleX;
		scaleYs[0] = scaleY;
		tags[0] = colorTag;
		this.keepSource[0] = keepSource;

		// The load options are stored just above so that the Parcel constructor can repeat exactly
		// the same load.
		bitmaps[0] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[0], antialiased[0], scales[0], scaleYs[0], tags[0], this.keepSource[0]);
		widths[0] = bitmaps[0].getWidth();
		// For example, a 200 px wide image gives round(200 * 0.94) = 188.
		scaledWidth = Math.round(widths[0] * sizeScale);
		heights[0] = bitmaps[0].getHeight();
		// frameCounts[0] is still 1 from initialize here, so the frame width equals the full
		// bitmap width.
		frameWidths[0] = Math.round((float) widths[0] / frameCounts[0]);
		frameHeights[0] = heights[0];

		// Marks every text row empty. setFrameCount(1) then picks random.nextInt(1) = 0 as the
		// start frame, and setFrameDelay(120, 1) sets a 120-tick frame timing.
		clearText();
		setFrameCount(1);
		setFrameDelay(120, 1);
	}

	public Sprite(Bitmap imageBitmap, int spriteCount, int textCount) {
		initialize(spriteCount, textCount);

		// The empty name makes the Parcel constructor skip this slot, so after restore its bitmap
		// is null and drawFrame does not draw it.
		sourceNames[0] = "";
		bitmaps[0] = imageBitmap;
		widths[0] = bitmaps[0].getWidth();
		scaledWidth = Math.round(widths[0] * sizeScale);
		heights[0] = bitmaps[0].getHeight();
		frameWidths[0] = Math.round((float) widths[0] / frameCounts[0]);
		frameHeights[0] = heights[0];

		clearText();
		setFrameCount(1);
		setFrameDelay(120, 1);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either side without
	 * the other misaligns every later value.
	 */
	public Sprite(Parcel in) {
		count = in.readInt();
		textCount = in.readInt();
		// initialize must run first, because readIntArray, readFloatArray, readBooleanArray and
		// readStringArray fill existing arrays and throw when the stored length differs.
		initialize(count, textCount);
		posX = in.readInt();
		posY = in.readInt();
		lastX = in.readInt();
		lastY = in.readInt();
		deltaX = in.readInt();
		deltaY = in.readInt();
		offsetIndex = in.readInt();
		selectedIndex = in.readInt();
		firstIndex = in.readInt();
		activeCount = in.readInt();
		alphaValue = in.readInt();
		scaledWidth = in.readInt();
		textHeight = in.readInt();
		lineHeight = in.readInt();
		pathIndex = in.readInt();
		shadowColor = in.readInt();
		in.readIntArray(offsetX);
		in.readIntArray(offsetY);
		in.readIntArray(frameWidths);
		in.readIntArray(frameHeights);
		in.readIntArray(frameTimings);
		in.readIntArray(frameCounters);
		in.readIntArray(frameCounts);
		in.readIntArray(frameIndices);
		in.readIntArray(widths);
		in.readIntArray(heights);
		in.readIntArray(animModes);
		in.readIntArray(pingPongDirs);
		in.readIntArray(savedX);
		in.readIntArray(savedY);
		in.readIntArray(lineStarts);
		in.readIntArray(textSizes);
		in.readIntArray(alphas);
		in.readIntArray(textColors);
		in.readIntArray(wrapWidths);
		// Each row's width array is read separately, matching the per-row writes in writeToParcel.
		for (int i = 0; i < textCount; i++) {
			in.readIntArray(charWidths[i]);
		}
		pivotX = in.readFloat();
		pivotY = in.readFloat();
		rotation = in.readFloat();
		sizeScale = in.readFloat();
		in.readFloatArray(lineSpacings);
		in.readFloatArray(charSpacings);
		in.readFloatArray(scales);
		in.readFloatArray(scaleYs);
		// The ten flags come back in the same fixed order they were packed in writeToParcel.
		boolean[] flags = new boolean[10];
		in.readBooleanArray(flags);
		tintApplied = flags[0];
		done = flags[1];
		hidden = flags[2];
		drawEnabled = flags[3];
		rotating = flags[4];
		deltaMode = flags[5];
		textDirty = flags[6];
		drawAllFrames = flags[7];
		offsetEnabled = flags[8];
		shadowEnabled = flags[9];
		in.readBooleanArray(centerAligned);
		in.readBooleanArray(rightAligned);
		in.readBooleanArray(active);
		in.readBooleanArray(filterBitmaps);
		in.readBooleanArray(antialiased);
		in.readBooleanArray(keepSource);
		label = in.readString();
		in.readStringArray(sourceNames);
		in.readStringArray(tags);
		in.readStringArray(labels);
		for (int i = 0; i < textCount; i++) {
			in.readStringArray(textLines[i]);
		}

		// Bitmaps are not parceled. Only slots with a non-empty source name are reloaded, using
		// that slot's stored options.
		bitmapRenderer = new BitmapLoader();
		bitmaps = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			if (sourceNames[i] != null && sourceNames[i].length() > 0) {
				bitmaps[i] = bitmapRenderer.loadDrawableByName(sourceNames[i], filterBitmaps[i], antialiased[i], scales[i], scaleYs[i], tags[i], keepSource[i]);
			}
		}
		Typeface[] typefaces = new Typeface[textCount];
		Paint[] paints = new Paint[activeCount];
		random = new Random();
	}

	/**
	 * Resets the sprite to count slots and textCount rows and discards all previous arrays, so any
	 * earlier text, bitmaps and filters are lost.
	 */
	public void initialize(int spriteCount, int textCount) {
		count = spriteCount;
		this.textCount = textCount;
		// Ten sequence columns per slot, which is the range that findFreeColumn and
		// updateAnimation scan.
		sequenceFrames = new int[spriteCount][10];
		loops = new boolean[count][10];

		lastFrames = new int[count];
		offsetX = new int[count];
		offsetY = new int[count];
		frameWidths = new int[count];
		frameHeights = new int[count];
		frameTimings = new int[count];
		frameCounters = new int[count];
		frameCounts = new int[count];
		frameIndices = new int[count];
		widths = new int[count];
		heights = new int[count];
		animModes = new int[count];
		pingPongDirs = new int[count];
		savedX = new int[10];
		savedY = new int[10];

		lineStarts = new int[this.textCount];
		textSizes = new int[this.textCount];
		alphas = new int[this.textCount];
		// Every text row starts fully opaque.
		for (int i = 0; i < alphas.length; i++) {
			alphas[i] = 255;
		}
		textColors = new int[this.textCount];
		wrapWidths = new int[this.textCount];
		// Each row is capped at 30 wrapped segments; setTextAt, layoutText and drawFrame all loop
		// to 30.
		charWidths = new int[this.textCount][30];

		posX = 0;
		posY = 0;
		lastX = 0;
		lastY = 0;
		deltaX = 0;
		deltaY = 0;
		offsetIndex = 0;
		selectedIndex = -1;
		firstIndex = 0;
		// Starts at 1 to match slot 0 being the only active slot at the end of this method.
		activeCount = 1;
		alphaValue = 0;
		scaledWidth = 0;
		textHeight = 0;
		lineHeight = 0;
		pathIndex = 0;
		shadowColor = 0xFF000000;

		pivotX = 0f;
		pivotY = 0f;
		rotation = 0f;
		sizeScale = 0.94f;
		tintApplied = false;
		done = false;
		hidden = false;
		drawEnabled = false;
		rotating = false;
		deltaMode = false;
		textDirty = false;
		drawAllFrames = false;
		offsetEnabled = false;
		shadowEnabled = true;
		label = "";

		sourceNames = new String[count];
		labels = new String[this.textCount];
		textLines = new String[this.textCount][30];

		charVisible = new boolean[this.textCount][30];
		for (int i = 0; i < charVisible.length; i++) {
			for (int j = 0; j < charVisible[0].length; j++) {
				charVisible[i][j] = true;
			}
		}

		charPoints = new Point[this.textCount][30];
		for (int i = 0; i < charPoints.length; i++) {
			for (int j = 0; j < charPoints[0].length; j++) {
				charPoints[i][j] = new Point(-10, -10);
			}
		}

		lineSpacings = new float[this.textCount];
		charSpacings = new float[this.textCount];
		centerAligned = new boolean[this.textCount];
		rightAligned = new boolean[this.textCount];

		active = new boolean[count];
		filterBitmaps = new boolean[count];
		antialiased = new boolean[count];
		scales = new float[count];
		scaleYs = new float[count];
		tags = new String[count];
		keepSource = new boolean[count];
		bitmaps = new Bitmap[count];
		filters = new ColorMatrixColorFilter[count];
		typefaces = new Typeface[this.textCount];
		spritePaints = new Paint[count];

		random = new Random();
		bitmapRenderer = new BitmapLoader();

		textCursorY = 0;
		currentLine = 0;
		currentChar = 0;
		lineOffset = 0;

		srcRects = new Rect[count];
		dstRects = new Rect[count];
		offsetRects = new Rect[count];
		textPaint = new Paint();
		shadowPaint = new Paint();
		measurePaint = new Paint();

		// Per-slot defaults: all sequence columns free, lastFrames -1 so updateAnimation never
		// skips the slot, one frame, forward mode (1), and timing 2 with counter 1, which advances
		// the frame on every third call.
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < sequenceFrames[0].length; j++) {
				sequenceFrames[i][j] = -2;
			}
			for (int j = 0; j < loops[0].length; j++) {
				loops[i][j] = false;
			}
			lastFrames[i] = -1;
			frameTimings[i] = 2;
			frameCounters[i] = 1;
			frameIndices[i] = 0;
			frameCounts[i] = 1;
			animModes[i] = 1;
			srcRects[i] = new Rect();
			dstRects[i] = new Rect();
			offsetRects[i] = new Rect();
			pingPongDirs[i] = 1;
			spritePaints[i] = new Paint();
			filters[i] = null;
		}
		// Only slot 0 starts active; the load and add methods switch on further slots.
		active[0] = true;
	}

	@Override
	public int describeContents() { return 0; }

	/**
	 * Edges are inclusive and use slot 0's size without offsets: with posX 100 and width 50, x
	 * from 100 to 150 hits. In delta mode it always returns false, because the path offset used
	 * for drawing is not known here.
	 */
	public boolean containsPoint(int x, int y) {
		if (!deltaMode) {
			return x >= posX && x <= posX + widths[0] && y >= posY && y <= posY + heights[0];
		}
		DebugLog.logVerbose("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
		return false;
	}

	/**
	 * Same inclusive test as containsPoint, shifted by caller-supplied offsets and ignoring
	 * deltaMode.
	 */
	public boolean containsPointWithOffset(int x, int y, float offX, float offY) {
		return x >= posX + offX && x <= posX + offX + widths[0] && y >= posY + offY && y <= posY + offY + heights[0];
	}

	/**
	 * Uses the given slot's size, and with withOffset also that slot's offset. Like containsPoint,
	 * it returns false in delta mode.
	 */
	public boolean containsPointAt(int index, int x, int y, boolean withOffset) {
		if (!deltaMode) {
			if (withOffset) {
				return x >= posX + offsetX[index] && x <= posX + widths[index] + offsetX[index]
						&& y >= posY + offsetY[index] && y <= posY + heights[index] + offsetY[index];
			}
			return x >= posX && x <= posX + widths[index] && y >= posY && y <= posY + heights[index];
		}
		DebugLog.logVerbose("CoordinatesInsideSprite Check ERROR", "DeltaMovement are missing to make correct check!");
		return false;
	}

	public boolean isDone() { return done; }
	public boolean isActive(int index) { return active[index]; }
	public boolean isDrawEnabled() { return drawEnabled; }

	/**
	 * Returns the text row whose vertical band contains y, measured from the sprite top. It
	 * returns -1 outside the sprite or above the first row. A row is reported as soon as the next
	 * row is empty or starts below y. The last row is reported when no following row exists.
	 */
	public int findCharAt(int x, int y) {
		// lineStarts is filled by layoutText, so the row lookup only reflects the last layout.
		if (containsPoint(x, y) && y - posY >= lineStarts[0]) {
			// lineStarts is measured from the sprite top, so y is made relative before the
			// comparisons.
			y = y - posY;
			int lineIndex;
			for (int i = 0; i < textCount; i = lineIndex) {
				lineIndex = i + 1;
				// an em space in the first slot marks an unused text row
				if (lineIndex >= textCount || textLines[lineIndex][0] == "\u2003") {
					return i;
				}
				if (y < lineStarts[lineIndex]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the first column of the trailing run of columns that are free (-2) in every slot. A
	 * used column resets the answer to -1. For example, used, free, used, free, free gives 3, and
	 * any layout whose last column is used gives -1.
	 */
	public int findFreeColumn() {
		boolean freeColumn = false;
		int columnIndex = -1;
		for (int i = 0; i < sequenceFrames[0].length; i++) {
			freeColumn = true;
			for (int j = 0; j < count; j++) {
				if (sequenceFrames[j][i] != -2) {
					freeColumn = false;
					break;
				}
			}
			if (freeColumn && columnIndex == -1) {
				columnIndex = i;
			} else if (!freeColumn || columnIndex == -1) {
				columnIndex = -1;
			}
		}
		return columnIndex;
	}

	/**
	 * column -1, as returned by findFreeColumn when nothing is free, is silently ignored.
	 */
	public void setSequenceFrame(int targetFrame, int sourceFrame, int column, boolean loop) {
		if (column != -1) {
			sequenceFrames[targetFrame][column] = sourceFrame;
			loops[targetFrame][column] = loop;
		}
	}

	/**
	 * Indexes at or above count are rejected with a log message, and firstIndex stays unchanged.
	 */
	public void setFirstIndex(int index) {
		if (index < count) {
			firstIndex = index;
		} else {
			DebugLog.logVerbose("there is only 5 bitmaps for each sprite", "index out of bounds");
		}
	}
	public void markDone() { done = true; }

	public void setDrawEnabled(boolean enabled) { drawEnabled = enabled; }
	public void setShadowEnabled(boolean enabled) { shadowEnabled = enabled; }
	/**
	 * Turning this on makes drawWithPath and drawRange add pathXs[index] and pathYs[index] to
	 * positions, and makes the containsPoint checks return false.
	 */
	public void setPathIndex(int index, boolean enabled) {
		deltaMode = enabled;
		pathIndex = index;
	}

	public void setSelectedIndex(int index) { selectedIndex = index; }
	public int getSelectedIndex() { return selectedIndex; }

	/**
	 * Converts dp to px through DensityUtils before storing, unlike setOffset, which stores raw
	 * values.
	 */
	public void setScaledOffset(int index, int x, int y) {
		offsetX[index] = DensityUtils.dpToPx(x);
		offsetY[index] = DensityUtils.dpToPx(y);
	}

	/**
	 * The scale is applied after the dp conversion.
	 */
	public void setScaledOffsetBy(int index, int x, int y, float scale) {
		offsetX[index] = MathUtil.scaleInt(DensityUtils.dpToPx(x), scale);
		offsetY[index] = MathUtil.scaleInt(DensityUtils.dpToPx(y), scale);
	}

	public void setOffset(int index, int x, int y) {
		offsetX[index] = x;
		offsetY[index] = y;
	}

	public void setOffsetX(int index, int x) { offsetX[index] = x; }
	public void setOffsetY(int index, int y) { offsetY[index] = y; }
	public void setOffsetRaw(int index, int x, int y) {
		offsetX[index] = x;
		offsetY[index] = y;
	}
	public void setOffsetEnabled(boolean enabled) { offsetEnabled = enabled; }

	public int getWidth2() { return widths[0]; }
	public int getHeight2() { return heights[0]; }
	public int getX() { return posX; }
	public int getY() { return posY; }
	public void setY(int y) { posY = y; }
	/**
	 * Integer division, so the result is truncated.
	 */
	public int getScaledWidth(int index, int scale) { return bitmaps[index].getWidth() / scale; }
	public int getScaledHeight(int index, int scale) { return bitmaps[index].getHeight() / scale; }
	public void setScaledPosition(int x, int y) {
		posX = DensityUtils.dpToPx(x);
		posY = DensityUtils.dpToPx(y);
	}

	public void setLabel(String text) { label = text; }
	public String getLabel() { return label; }

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * All slots get the same frame count. Slot 0 starts on a random frame and the others copy it
	 * so they stay in step. With a 480 px strip and count 4, each frame is 120 px wide.
	 */
	public void setFrameCount(int count) {
		frameCounts[0] = count;
		frameWidths[0] = Math.round((float) widths[0] / frameCounts[0]);
		frameIndices[0] = random.nextInt(frameCounts[0]);
		for (int i = 1; i < this.count; i++) {
			frameCounts[i] = count;
			frameWidths[i] = Math.round((float) widths[i] / frameCounts[i]);
			frameIndices[i] = frameIndices[0];
		}
	}

	/**
	 * Applies to every slot. Integer division is floored at 1 tick: 120/1 gives 120, and 5/10
	 * gives 0, which is raised to 1.
	 */
	public void setFrameDelay(int timing, int divisor) {
		frameTimings[0] = Math.max(1, timing / divisor);
		for (int i = 1; i < this.count; i++) {
			frameTimings[i] = frameTimings[0];
		}
	}

	/**
	 * When lastFrames[i] equals frameIndices[i], updateAnimation neither steps nor counts that
	 * slot, so this freezes slots once they reach the given frame. resetLastFrames undoes it.
	 */
	public void setAllLastFrames(int frame) {
		for (int i = 0; i < lastFrames.length; i++) {
			lastFrames[i] = frame;
		}
	}

	/**
	 * The width and height are given in dp and converted; every other slot copies slot 0's
	 * converted size.
	 */
	public void setSize(int width, int height) {
		widths[0] = DensityUtils.dpToPx(width);
		scaledWidth = Math.round(widths[0] * sizeScale);
		heights[0] = DensityUtils.dpToPx(height);
		for (int i = 1; i < count; i++) {
			widths[i] = widths[0];
			heights[i] = heights[0];
		}
	}

	/**
	 * Like setSize, but the width and height are taken as raw pixels.
	 */
	public void setSizeAll(int width, int height) {
		widths[0] = width;
		scaledWidth = Math.round(widths[0] * sizeScale);
		heights[0] = height;
		for (int i = 1; i < count; i++) {
			widths[i] = widths[0];
			heights[i] = heights[0];
		}
	}

	/**
	 * Only scaledWidth is recomputed, so already wrapped text keeps its segments until setTextAt
	 * runs again.
	 */
	public void setSizeScale(float scale) {
		sizeScale = scale;
		scaledWidth = Math.round(widths[0] * sizeScale);
	}

	public void setFirstImage(String imageName) {
		setFirstSprite(imageName, true, true, 1f, 1f, "", true);
	}

	/**
	 * Updates only the frame rectangle and leaves widths, heights and scaledWidth alone, so the
	 * drawn size does not change.
	 */
	public void setFirstSprite(String imageName, boolean smooth, boolean shrink, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		filterBitmaps[0] = smooth;
		antialiased[0] = shrink;
		sourceNames[0] = imageName;
		scales[0] = scaleX;
		scaleYs[0] = scaleY;
		tags[0] = colorTag;
		this.keepSource[0] = keepSource;

		bitmaps[0] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[0], antialiased[0], scales[0], scaleYs[0], tags[0], this.keepSource[0]);
		frameWidths[0] = Math.round((float) bitmaps[0].getWidth() / frameCounts[0]);
		frameHeights[0] = bitmaps[0].getHeight();
	}

	public void loadImage(String imageName) {
		loadFirstSprite(imageName, true, true, 1f, 1f, "", true);
	}

	/**
	 * Unlike setFirstSprite, this also resets slot 0's drawn size and scaledWidth to the new
	 * bitmap's size.
	 */
	public void loadFirstSprite(String imageName, boolean smooth, boolean shrink, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		filterBitmaps[0] = smooth;
		antialiased[0] = shrink;
		sourceNames[0] = imageName;
		scales[0] = scaleX;
		scaleYs[0] = scaleY;
		tags[0] = colorTag;
		this.keepSource[0] = keepSource;

		bitmaps[0] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[0], antialiased[0], scales[0], scaleYs[0], tags[0], this.keepSource[0]);
		widths[0] = bitmaps[0].getWidth();
		scaledWidth = Math.round(widths[0] * sizeScale);
		heights[0] = bitmaps[0].getHeight();
		frameWidths[0] = Math.round((float) widths[0] / frameCounts[0]);
		frameHeights[0] = bitmaps[0].getHeight();
	}

	/**
	 * Every call adds one to activeCount, even when the slot already held a bitmap, and the slot
	 * is marked active.
	 */
	public void addFrame(int index, Bitmap bitmap) {
		sourceNames[index] = "";
		bitmaps[index] = bitmap;
		activeCount++;
		active[index] = true;
		widths[index] = bitmaps[index].getWidth();
		heights[index] = bitmaps[index].getHeight();
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameHeights[index] = heights[index];
		// Resets the slot to one frame (start frame 0) and a 120-tick timing.
		setSpriteFrameCount(index, 1);
		setSpriteFrameTiming(index, 120, 1);
	}

	public void setCenterAligned(int index, boolean centerAligned) {
		this.centerAligned[index] = centerAligned;
	}

	public void setCenterAlignedAll(boolean centerAligned) {
		for (int i = 0; i < this.centerAligned.length; i++) {
			this.centerAligned[i] = centerAligned;
		}
	}

	public void setRightAligned(int index, boolean rightAligned) {
		this.rightAligned[index] = rightAligned;
	}

	/**
	 * Same bookkeeping as addFrame, but the bitmap is loaded by name and the load options are kept
	 * for Parcel restore.
	 */
	public void loadSprite(int index, String imageName, boolean smooth, boolean shrink, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		filterBitmaps[index] = smooth;
		antialiased[index] = shrink;
		sourceNames[index] = imageName;
		scales[index] = scaleX;
		scaleYs[index] = scaleY;
		tags[index] = colorTag;
		this.keepSource[index] = keepSource;

		bitmaps[index] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[index], antialiased[index], scales[index], scaleYs[index], tags[index], this.keepSource[index]);
		activeCount++;
		active[index] = true;
		widths[index] = bitmaps[index].getWidth();
		heights[index] = bitmaps[index].getHeight();
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameHeights[index] = heights[index];
		setSpriteFrameCount(index, 1);
		setSpriteFrameTiming(index, 120, 1);
	}

	public void setImage(int index, String imageName) {
		loadSprite(index, imageName, true, true, 1f, 1f, "", true);
	}

	/**
	 * activeCount grows only when the slot was empty, so reloading an existing slot keeps the
	 * count. The active flag is not changed.
	 */
	public void setSprite(int index, String imageName, boolean smooth, boolean shrink, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		if (bitmaps[index] == null) {
			activeCount++;
		}
		filterBitmaps[index] = smooth;
		antialiased[index] = shrink;
		sourceNames[index] = imageName;
		scales[index] = scaleX;
		scaleYs[index] = scaleY;
		tags[index] = colorTag;
		this.keepSource[index] = keepSource;

		bitmaps[index] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[index], antialiased[index], scales[index], scaleYs[index], tags[index], this.keepSource[index]);
		widths[index] = bitmaps[index].getWidth();
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
		heights[index] = bitmaps[index].getHeight();
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameHeights[index] = bitmaps[index].getHeight();
	}

	public void setSpriteImage(int index, String imageName) {
		loadSpriteResource(index, imageName, true, true, 1f, 1f, "", true);
	}

	/**
	 * Picks a random start frame in [0, count); a count of 0 or less makes random.nextInt throw.
	 */
	public void setSpriteFrameCount(int index, int count) {
		frameCounts[index] = count;
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameIndices[index] = random.nextInt(frameCounts[index]);
	}

	public void setSpriteFrameTiming(int index, int timing, int divisor) {
		frameTimings[index] = Math.max(1, timing / divisor);
	}

	public void resetFrameIndices(int index0, int index1) {
		frameIndices[index0] = 0;
		frameIndices[index1] = 0;
	}

	/**
	 * Changes only the bitmap and frame rectangle. activeCount, the active flag and the drawn size
	 * are untouched.
	 */
	public void loadSpriteResource(int index, String imageName, boolean smooth, boolean shrink, float scaleX, float scaleY, String colorTag, boolean keepSource) {
		filterBitmaps[index] = smooth;
		antialiased[index] = shrink;
		sourceNames[index] = imageName;
		scales[index] = scaleX;
		scaleYs[index] = scaleY;
		tags[index] = colorTag;
		this.keepSource[index] = keepSource;

		bitmaps[index] = bitmapRenderer.loadDrawableByName(imageName, filterBitmaps[index], antialiased[index], scales[index], scaleYs[index], tags[index], this.keepSource[index]);
		frameWidths[index] = Math.round((float) bitmaps[index].getWidth() / frameCounts[index]);
		frameHeights[index] = bitmaps[index].getHeight();
	}

	/**
	 * Ends with resetSize, so the drawn size becomes one frame's size rather than the full bitmap
	 * width.
	 */
	public void setBitmap(int index, Bitmap bitmap) {
		bitmaps[index] = bitmap;
		widths[index] = bitmaps[index].getWidth();
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
		heights[index] = bitmaps[index].getHeight();
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameHeights[index] = bitmaps[index].getHeight();
		resetSize(index);
	}

	/**
	 * Same as setBitmap but records an empty source name, counts a previously empty slot in
	 * activeCount and keeps the full bitmap width.
	 */
	public void replaceBitmap(int index, Bitmap bitmap) {
		if (bitmaps[index] == null) {
			activeCount++;
		}
		sourceNames[index] = "";
		bitmaps[index] = bitmap;
		widths[index] = bitmaps[index].getWidth();
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
		heights[index] = bitmaps[index].getHeight();
		frameWidths[index] = Math.round((float) widths[index] / frameCounts[index]);
		frameHeights[index] = bitmaps[index].getHeight();
	}

	/**
	 * Converts dp to px. Only slot 0 changes scaledWidth.
	 */
	public void setSpriteSize(int index, int width, int height) {
		widths[index] = DensityUtils.dpToPx(width);
		heights[index] = DensityUtils.dpToPx(height);
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
	}

	/**
	 * Raw-pixel version of setSpriteSize.
	 */
	public void setSpriteSizeAt(int index, int width, int height) {
		widths[index] = width;
		heights[index] = height;
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
	}

	/**
	 * For a 480 by 60 strip of 4 frames, the drawn size becomes 120 by 60.
	 */
	public void resetSize(int index) {
		widths[index] = frameWidths[index];
		heights[index] = frameHeights[index];
		if (index == 0) {
			scaledWidth = Math.round(widths[index] * sizeScale);
		}
	}

	/**
	 * Mode 2 bounces between the first and last frame; updateAnimation keeps the direction in
	 * pingPongDirs.
	 */
	public void setPingPongMode() {
		for (int i = 0; i < count; i++) {
			animModes[i] = 2;
		}
	}

	/**
	 * Reverse mode starts each slot on its last frame so that the first step moves backward.
	 */
	public void setReverseMode() {
		for (int i = 0; i < count; i++) {
			animModes[i] = 3;
			frameIndices[i] = frameCounts[i] - 1;
		}
	}

	public void setForwardMode() {
		for (int i = 0; i < count; i++) {
			animModes[i] = 1;
		}
	}

	public void setActive(int index, boolean active) { this.active[index] = active; }

	/**
	 * Fills the first empty row and returns its index. When no row is empty, nothing is written
	 * and 0 is returned.
	 */
	public int addText(String text, int color, int size, Typeface typeface, float lineSpacing, float charSpacing, float wrapOffset) {
		measurePaint.setTypeface(typeface);
		measurePaint.setTextSize(10f);
		for (int i = 0; i < textCount; i++) {
			if (textLines[i][0] == "\u2003") {
				setTextAt(i, text, color, size, typeface, lineSpacing, charSpacing, wrapOffset);
				return i;
			}
		}
		return 0;
	}

	/**
	 * When every row is taken, the rows shift up one, dropping row 0 and freeing the last row, so
	 * the new text lands at the bottom.
	 */
	public int addTextWithShift(String text, int color, int size, Typeface typeface, float lineSpacing, float charSpacing, float wrapOffset) {
		boolean hasEmptySlot = false;
		for (int i = 0; i < textCount; i++) {
			if (textLines[i][0] == "\u2003") {
				hasEmptySlot = true;
			}
		}
		if (!hasEmptySlot) {
			shiftTextRows(-1);
		}
		return addText(text, color, size, typeface, lineSpacing, charSpacing, wrapOffset);
	}

	/**
	 * Wraps text into up to 30 segments for one row, stores that row's style, then lays out all
	 * rows again. An index outside the rows is only logged, but layoutText still runs.
	 */
	public void setTextAt(int index, String text, int color, int size, Typeface typeface, float lineSpacing, float charSpacing, float wrapOffset) {
		int textSize;
		String remainingText;
		int charIndex;
		// The semibold font uses round(dpToPx(size) / 1.66), and other fonts use dpToPx of the
		// truncated half size. For example, size 25 becomes dpToPx(12).
		if (typeface.equals(StartScreen.semiboldFont)) {
			textSize = Math.round(DensityUtils.dpToPx(size) / 1.66f);
			textDirty = true;
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(10f);
			if (index >= 0 && index < textCount) {
				typefaces[index] = typeface;
				textSizes[index] = textSize;
				measurePaint.setTextSize(textSize);
				lineSpacings[index] = lineSpacing;
				charSpacings[index] = charSpacing;
				textColors[index] = color;
				// wrapWidths is reused by drawFrame as the left inset, or for right-aligned rows
				// the right inset, of this row.
				wrapWidths[index] = Math.round(scaledWidth * wrapOffset + DensityUtils.dpToPx(3));
				for (int i = 0; i < 30; i++) {
					textLines[index][i] = "\u2003";
				}
				remainingText = text;
				for (int i = 0; i < 30; i++) {
					// The usable width is scaledWidth minus the inset. For example, with
					// scaledWidth 188, wrapOffset 0.1 and dpToPx(3) = 6, the inset is round(24.8)
					// = 25 and 163 px are available.
					charIndex = measurePaint.breakText(remainingText, true, scaledWidth - Math.round(scaledWidth * wrapOffset + DensityUtils.dpToPx(3)), null);
					// break at the last whitespace so words are not split
					if (remainingText.length() > charIndex && remainingText.substring(0, charIndex).contains(" ")) {
						// Steps back until the character before the cut is whitespace: if "big red
						// d" fits from "big red dragon", the cut moves to 8, giving "big red " and
						// leaving "dragon".
						while (!Character.isWhitespace(remainingText.charAt(charIndex - 1))) {
							charIndex--;
						}
					}
					textLines[index][i] = remainingText.substring(0, charIndex);
					// Stops once the rest fits on one segment. Text that still remains after 30
					// segments is dropped.
					if (remainingText.length() <= charIndex) {
						break;
					}
					remainingText = remainingText.substring(charIndex);
				}
			} else {
				DebugLog.logVerbose("Outside textarray", "Give a number between 0-" + (textCount - 1));
			}
		} else {
			textSize = DensityUtils.dpToPx((int) (size / 2f));
			textDirty = true;
			measurePaint.setTypeface(typeface);
			measurePaint.setTextSize(10f);
			if (index >= 0 && index < textCount) {
				typefaces[index] = typeface;
				textSizes[index] = textSize;
				measurePaint.setTextSize(textSize);
				lineSpacings[index] = lineSpacing;
				charSpacings[index] = charSpacing;
				textColors[index] = color;
				wrapWidths[index] = Math.round(scaledWidth * wrapOffset + DensityUtils.dpToPx(3));
				for (int i = 0; i < 30; i++) {
					textLines[index][i] = "\u2003";
				}
				remainingText = text;
				for (int i = 0; i < 30; i++) {
					charIndex = measurePaint.breakText(remainingText, true, scaledWidth - Math.round(scaledWidth * wrapOffset + DensityUtils.dpToPx(3)), null);
					if (remainingText.length() > charIndex && remainingText.substring(0, charIndex).contains(" ")) {
						while (!Character.isWhitespace(remainingText.charAt(charIndex - 1))) {
							charIndex--;
						}
					}
					textLines[index][i] = remainingText.substring(0, charIndex);
					if (remainingText.length() <= charIndex) {
						break;
					}
					remainingText = remainingText.substring(charIndex);
				}
			} else {
				DebugLog.logVerbose("Outside textarray", "Give a number between 0-" + (textCount - 1));
			}
		}
		layoutText();
	}

	/**
	 * Resets every segment of every row to the em-space marker that the other methods treat as
	 * empty; the styles and positions stay as they were.
	 */
	public void clearText() {
		for (int i = 0; i < textCount; i++) {
			for (int j = 0; j < 30; j++) {
				textLines[i][j] = "\u2003";
			}
		}
	}

	public float getLineStart(int index) {
		return lineStarts[index];
	}

	/**
	 * Returns only the first wrapped segment of the row.
	 */
	public String getTextLine(int index) {
		return textLines[index][0];
	}

	/**
	 * Only negative directions are handled. For -1, rows 1 to n-1 move to 0 to n-2 and each source
	 * row is reset to the marker, so the last row ends empty. Zero, positive values, or a
	 * magnitude of textCount or more change nothing.
	 */
	public void shiftTextRows(int direction) {
		if (direction < 0 && Math.abs(direction) < textLines.length) {
			for (int i = Math.abs(direction); i < textLines.length; i++) {
				for (int j = 0; j < textLines[0].length; j++) {
					textLines[i + direction][j] = String.valueOf(textLines[i][j]);
					textLines[i][j] = "\u2003";
				}
				typefaces[i + direction] = typefaces[i];
				textSizes[i + direction] = textSizes[i];
				lineSpacings[i + direction] = lineSpacings[i];
				charSpacings[i + direction] = charSpacings[i];
				textColors[i + direction] = textColors[i];
				wrapWidths[i + direction] = wrapWidths[i];
				// Each row gets its own copy of the width array, so two rows never share one
				// array.
				charWidths[i + direction] = charWidths[i].clone();
				lineStarts[i + direction] = lineStarts[i];
			}
		}
	}

	/**
	 * Measures each non-empty row to fill lineStarts (the top of each row relative to the sprite),
	 * the first row's lineHeight, the total textHeight and each segment's pixel width. It uses the
	 * same spacing factors as drawFrame, so hit tests match what is drawn.
	 */
	public void layoutText() {
		int lastLine = 0;
		float totalHeight = 0f;
		textHeight = (int) totalHeight;
		float lastLineHeight = 0f;
		for (int i = 0; i < textCount; i++) {
			lineStarts[i] = 0;
			if (textLines[i][0] != "\u2003") {
				textPaint.setTypeface(typefaces[i]);
				textPaint.setTextSize(textSizes[i]);
				textPaint.setColor(textColors[i]);
				textPaint.setSubpixelText(true);
				textPaint.setAlpha(alphas[i]);
				// The -0.44 factor makes the value negative for positive spacing, so subtracting
				// it moves down. For example, a 40 px font height with spacing 1 gives -17.6,
				// adding 17.6 px.
				float currentLineHeight = lineSpacings[i] * (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) * -0.44f;
				totalHeight -= currentLineHeight;
				if (i == 0) {
					lineHeight = Math.abs(Math.round(currentLineHeight));
				}
				for (int charIndex = 0; charIndex < 30; charIndex++) {
					if (textLines[i][charIndex] != "\u2003") {
						charWidths[i][charIndex] = Math.round(textPaint.measureText(textLines[i][charIndex]));
						if (charIndex == 0) {
							// The row starts half a line gap above the current total. For example,
							// a total of 17.6 gives round(17.6 - 8.8) = 9.
							lineStarts[i] = Math.round(totalHeight - Math.abs(currentLineHeight / 2f));
							lastLine = i;
						}
						// Each segment adds charSpacing times the font height times 0.53, which is
						// 21.2 px for a 40 px font at spacing 1.
						lastLineHeight = charSpacings[i] * (textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top) * -0.53f;
						totalHeight -= lastLineHeight;
					}
				}
			}
		}
		// textHeight was set to 0 at the start, so the subtraction has no effect and the result is
		// the total minus half of the last segment step.
		textHeight = Math.round(totalHeight - lastLineHeight / 2f) - textHeight;
		// Writes an end mark just past the last filled row, so findCharAt sees that row end below
		// the whole text.
		if (lineStarts.length > lastLine + 1) {
			lineStarts[lastLine + 1] = lineHeight + textHeight;
		}
	}

	/**
	 * Fires pending sequence entries, then steps frame indexes. It returns false only when,
	 * without force, it finds an active slot at frame 2 that holds a re-armed (0) sequence entry;
	 * then nothing is stepped.
	 */
	public boolean updateAnimation(boolean force) {
		if (!force) {
			for (int i = 0; i < count; i++) {
				if (active[i] && frameIndices[i] == 2) {
					for (int colIndex = 0; colIndex < sequenceFrames[0].length; colIndex++) {
						if (sequenceFrames[i][colIndex] == 0) {
							return false;
						}
					}
				}
			}
		}
		// Columns are handled in order. Processing stops at the first column that still holds an
		// entry after firing, and moves on only past columns that are now fully free.
		int columnIndex = 0;
		boolean empty = false;
		while (columnIndex < sequenceFrames[0].length) {
			int animationIndex = 0;
			while (true) {
				if (animationIndex >= count) {
					break;
				}
				if (active[animationIndex]) {
					int currentFrame = frameIndices[animationIndex];
					// Only the first active slot is tested. Its current frame, or a -1 entry,
					// fires the column for every slot whose entry equals that frame or is -1.
					if (sequenceFrames[animationIndex][columnIndex] == currentFrame || sequenceFrames[animationIndex][columnIndex] == -1) {
						for (int index = 0; index < count; index++) {
							if (sequenceFrames[index][columnIndex] == currentFrame || sequenceFrames[index][columnIndex] == -1) {
								// Firing flips the slot's active flag and restarts it at frame 1,
								// or at the last frame in reverse mode.
								active[index] = !active[index];
								if (animModes[index] == 3) {
									frameIndices[index] = frameCounts[index] - 1;
								} else {
									frameIndices[index] = 1;
								}
								// A looping entry is re-armed to 0, so it fires again when frame 0
								// comes round; otherwise the entry is freed to -2.
								if (loops[index][columnIndex]) {
									sequenceFrames[index][columnIndex] = 0;
									loops[index][columnIndex] = false;
								} else {
									sequenceFrames[index][columnIndex] = -2;
								}
							}
						}
					}
					break;
				}
				animationIndex++;
			}
			empty = true;
			for (int i = 0; i < count; i++) {
				if (sequenceFrames[i][columnIndex] != -2) {
					empty = false;
					break;
				}
			}
			if (!empty) {
				break;
			}
			columnIndex++;
		}
		// Only the firstIndex slot is stepped unless drawAllFrames is set, because the loop
		// returns after the first slot it processes.
		for (int i = firstIndex; i < count; i++) {
			if (lastFrames[i] != frameIndices[i]) {
				if (frameCounters[i] == 1) {
					if (animModes[i] == 1) {
						// Forward mode wraps: with 4 frames, frame 3 goes to 0.
						frameIndices[i] = (frameIndices[i] + 1) % frameCounts[i];
					} else if (animModes[i] == 2) {
						// With 3 frames the sequence is 0, 1, 2, 1, 0, 1. The direction flips at
						// the ends and the clamp keeps the index within range.
						if (frameIndices[i] == frameCounts[i] - 1) {
							pingPongDirs[i] = -1;
						} else if (frameIndices[i] == 0 && pingPongDirs[i] < 0) {
							pingPongDirs[i] = 1;
						}
						frameIndices[i] = Math.max(0, Math.min(frameCounts[i] - 1, frameIndices[i] + pingPongDirs[i]));
					} else if (animModes[i] == 3) {
						// Reverse mode wraps from 0 to the last frame and otherwise counts down.
						if (frameIndices[i] == 0) {
							frameIndices[i] = frameCounts[i] - 1;
						} else {
							frameIndices[i] = (frameIndices[i] - 1) % frameCounts[i];
						}
					}
				}
				// The counter runs 1 to timing and then 0, and the frame steps only when it is 1,
				// so the frame changes every timing + 1 calls. Timing 120 gives once per 121
				// calls.
				frameCounters[i] = (frameCounters[i] + 1) % (frameTimings[i] + 1);
				if (!drawAllFrames) {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * index -1 draws slots firstIndex through activeCount - 1, or only firstIndex without
	 * drawAllFrames. A non-negative index draws only that slot.
	 */
	private void drawFrame(Canvas canvas, int index) {
		int from = firstIndex;
		int to = activeCount - 1;
		// Keeps the start from passing the end when activeCount is below firstIndex + 1.
		from = Math.min(from, to);
		if (index >= 0) {
			from = index;
			to = from;
		}
		for (int i = from; i <= to; i++) {
			// Slot 3 is skipped when StartScreen.isOffline is set and the label is "hex". A
			// skipped slot does not reach the break, so the loop goes on to the next slot.
			if (i != 3 || !StartScreen.isOffline || !String.valueOf(label).equals("hex")) {
				if (active[i]) {
					if (rotating && bitmaps[i] != null) {
						canvas.save();
						// Rotates about the centre of the box at posX and posY without the slot
						// offset, then restores the canvas so later draws are not rotated.
						canvas.rotate(rotation, posX + widths[i] / 2, posY + heights[i] / 2);
						canvas.drawBitmap(bitmaps[i], srcRects[i], dstRects[i], spritePaints[i]);
						canvas.restore();
					} else if (bitmaps[i] != null) {
						canvas.drawBitmap(bitmaps[i], srcRects[i], dstRects[i], spritePaints[i]);
					}
				}
				if (!drawAllFrames) {
					break;
				}
			}
		}
		// Text is drawn only in a full draw or when drawing the last active slot, so drawRange
		// shows the text once, after the top slot.
		if (index < 0 || (index >= 0 && index == activeCount - 1)) {
			if (textDirty) {
				// With offsets enabled, the text box is the slot rectangle moved back by its
				// offset, so text ignores per-slot offsets.
				for (int rectIndex = 0; rectIndex < offsetRects.length; rectIndex++) {
					if (offsetEnabled) {
						offsetRects[rectIndex].left = dstRects[rectIndex].left - offsetX[rectIndex];
						offsetRects[rectIndex].right = dstRects[rectIndex].right - offsetX[rectIndex];
						offsetRects[rectIndex].top = dstRects[rectIndex].top - offsetY[rectIndex];
						offsetRects[rectIndex].bottom = dstRects[rectIndex].bottom - offsetY[rectIndex];
					} else {
						offsetRects[rectIndex].left = dstRects[rectIndex].left;
						offsetRects[rectIndex].right = dstRects[rectIndex].right;
						offsetRects[rectIndex].top = dstRects[rectIndex].top;
						offsetRects[rectIndex].bottom = dstRects[rectIndex].bottom;
					}
				}
				// Text starts at the top of slot 0's box and moves down by the same spacing rules
				// as layoutText.
				textCursorY = offsetRects[0].top;
				for (currentLine = 0; currentLine < textCount; currentLine++) {
					if (textLines[currentLine][0] != "\u2003") {
						textPaint.setTypeface(typefaces[currentLine]);
						textPaint.setTextSize(textSizes[currentLine]);
						textPaint.setColor(textColors[currentLine]);
						textPaint.setSubpixelText(true);
						textPaint.setAlpha(alphas[currentLine]);
						int shadowSize;
						int shadowOffsetX;
						if (shadowEnabled) {
							shadowPaint.setTypeface(typefaces[currentLine]);
							shadowPaint.setTextSize(textSizes[currentLine]);
							shadowPaint.setColor(shadowColor);
							shadowPaint.setSubpixelText(true);
							shadowPaint.setAlpha(alphas[currentLine]);
							// The shadow size is 5.8% of the text size, clamped between dpToPx(1)
							// and dpToPx(5). If those are 2 and 10, a 60 px size gives 3, and the
							// shadow is shifted 4 px right and 3 px down.
							shadowSize = Math.max(Math.min(Math.round(textSizes[currentLine] * 0.058f), DensityUtils.dpToPx(5)), DensityUtils.dpToPx(1));
							shadowOffsetX = Math.round(shadowSize * 1.25f);
						} else {
							shadowSize = 0;
							shadowOffsetX = 0;
						}
						float lineHeight = textPaint.getFontMetrics().bottom - textPaint.getFontMetrics().top;
						lineOffset = lineSpacings[currentLine] * lineHeight * -0.44f;
						textCursorY -= lineOffset;
						for (currentChar = 0; currentChar < 30; currentChar++) {
							if (textLines[currentLine][currentChar] != "\u2003") {
								textCursorY -= charSpacings[currentLine] * lineHeight * -0.53f;
								// Centred rows use slot 0's width. Left rows use wrapWidths as the
								// left inset, and right rows use it as the inset from the right
								// edge.
								if (centerAligned[currentLine]) {
									textX = (offsetRects[0].left + widths[0] / 2) - charWidths[currentLine][currentChar] / 2;
								} else if (!rightAligned[currentLine]) {
									textX = offsetRects[0].left + wrapWidths[currentLine];
								} else {
									textX = (offsetRects[0].left + widths[0] - charWidths[currentLine][currentChar]) - wrapWidths[currentLine];
								}
								charPoints[currentLine][currentChar].x = textX;
								charPoints[currentLine][currentChar].y = (int) textCursorY;
								// Each position is recorded even when not drawn. Drawing is
								// skipped for hidden segments and for those more than 100 px above
								// or below the screen.
								if (charVisible[currentLine][currentChar] && charPoints[currentLine][currentChar].y > -100 && charPoints[currentLine][currentChar].y < StartScreen.screenHeight + 100) {
									if (shadowEnabled) {
										canvas.drawText(textLines[currentLine][currentChar], (charPoints[currentLine][currentChar].x + shadowOffsetX), textCursorY + shadowSize, shadowPaint);
									}
									canvas.drawText(textLines[currentLine][currentChar], textX, textCursorY, textPaint);
								}
							}
						}
					}
				}
			}
			// The animation steps once per text-drawing pass, with force set so that the frame-2
			// gate in updateAnimation is bypassed.
			updateAnimation(true);
		}
	}

	/**
	 * Sizes slot 0 to the laid-out text, so call it after layoutText.
	 */
	public void updateHeight() {
		heights[0] = lineHeight + textHeight;
	}

	/**
	 * Nothing happens while hidden or before setDrawEnabled(true). Otherwise the rectangles are
	 * refreshed, drawn, and the drawn position is recorded in lastX and lastY.
	 */
	public void draw(Canvas canvas) {
		if (!hidden && drawEnabled) {
			for (int i = firstIndex; i < count; i++) {
				// Selects the current frame from the strip: frame 2 at 120 px wide reads x from
				// 240 to 360 at full frame height.
				srcRects[i].set(frameIndices[i] * frameWidths[i], 0, frameWidths[i] * (frameIndices[i] + 1), frameHeights[i]);
				if (!drawAllFrames) {
					break;
				}
			}
			for (int i = firstIndex; i < count; i++) {
				dstRects[i].set(posX + offsetX[i], posY + offsetY[i], posX + widths[i] + offsetX[i], posY + heights[i] + offsetY[i]);
				if (!drawAllFrames) {
					break;
				}
			}
			drawFrame(canvas, -1);
			lastX = posX;
			lastY = posY;
		}
	}

	/**
	 * Like draw, but in delta mode adds the path point at pathIndex to each position. pathIndex
	 * must be within both path arrays. lastX and lastY are not updated.
	 */
	public synchronized void drawWithPath(Canvas canvas, float[] pathXs, float[] pathYs) {
		if (!hidden && drawEnabled) {
			for (int i = firstIndex; i < count; i++) {
				srcRects[i].set(frameIndices[i] * frameWidths[i], 0, frameWidths[i] * (frameIndices[i] + 1), frameHeights[i]);
				if (!drawAllFrames) {
					break;
				}
			}
			if (deltaMode) {
				for (int i = firstIndex; i < count; i++) {
					deltaX = 0;
					deltaY = 0;
					deltaX = posX + offsetX[i] + Math.round(pathXs[pathIndex]);
					deltaY = posY + offsetY[i] + Math.round(pathYs[pathIndex]);
					dstRects[i].set(deltaX, deltaY, deltaX + widths[i], deltaY + heights[i]);
					if (!drawAllFrames) {
						break;
					}
				}
			} else {
				for (int i = firstIndex; i < count; i++) {
					dstRects[i].set(posX + offsetX[i], posY + offsetY[i], posX + widths[i] + offsetX[i], posY + heights[i] + offsetY[i]);
					if (!drawAllFrames) {
						break;
					}
				}
			}
			drawFrame(canvas, -1);
		}
	}

	/**
	 * Refreshes and draws only the given slot, using the same delta rule as drawWithPath.
	 */
	public synchronized void drawRange(Canvas canvas, float[] pathXs, float[] pathYs, int index) {
		if (!hidden && drawEnabled) {
			for (int i = index; i < index + 1; i++) {
				srcRects[i].set(frameIndices[i] * frameWidths[i], 0, frameWidths[i] * (frameIndices[i] + 1), frameHeights[i]);
				if (!drawAllFrames) {
					break;
				}
			}
			if (deltaMode) {
				for (int i = index; i < index + 1; i++) {
					deltaX = 0;
					deltaY = 0;
					deltaX = posX + offsetX[i] + Math.round(pathXs[pathIndex]);
					deltaY = posY + offsetY[i] + Math.round(pathYs[pathIndex]);
					dstRects[i].set(deltaX, deltaY, deltaX + widths[i], deltaY + heights[i]);
					if (!drawAllFrames) {
						break;
					}
				}
			} else {
				for (int i = index; i < index + 1; i++) {
					dstRects[i].set(posX + offsetX[i], posY + offsetY[i], posX + widths[i] + offsetX[i], posY + heights[i] + offsetY[i]);
					if (!drawAllFrames) {
						break;
					}
				}
			}
			drawFrame(canvas, index);
		}
	}

	/**
	 * Centres the sprite by slot 0's size on the StartScreen dimensions.
	 */
	public void centerOnScreen() {
		posX = StartScreen.screenWidth / 2 - getWidth2() / 2;
		posY = StartScreen.screenHeight / 2 - getHeight2() / 2;
	}

	/**
	 * Sets every entry back to -1, so updateAnimation steps all slots again.
	 */
	public void resetLastFrames() {
		for (int i = 0; i < lastFrames.length; i++) {
			lastFrames[i] = -1;
		}
	}

	public void resume() { hidden = false; }
	public void setRotation(float rotation) {
		rotating = true;
		this.rotation = rotation;
	}

	/**
	 * Reapplies each slot's stored filter together with the new alpha, and sets tintApplied so
	 * that later setFilter calls keep this alpha.
	 */
	public void setTintAlpha(int alpha) {
		tintApplied = true;
		alphaValue = alpha;
		for (int i = 0; i < count; i++) {
			spritePaints[i].setColorFilter(filters[i]);
			spritePaints[i].setStyle(Paint.Style.FILL);
			spritePaints[i].setAlpha(alphaValue);
		}
	}

	public void setTintAlphaAt(int index, int alpha) {
		tintApplied = true;
		alphaValue = alpha;
		spritePaints[index].setColorFilter(filters[index]);
		spritePaints[index].setStyle(Paint.Style.FILL);
		spritePaints[index].setAlpha(alphaValue);
	}

	public void setAlphaAll(int alpha) {
		for (int i = 0; i < alphas.length; i++) {
			alphas[i] = alpha;
		}
	}

	/**
	 * Keeps the current tint alpha once setTintAlpha or setTintAlphaAt has run; applyFilter only
	 * swaps the filter.
	 */
	public void setFilter(int index, ColorMatrixColorFilter filter) {
		filters[index] = filter;
		spritePaints[index].setColorFilter(filters[index]);
		if (tintApplied) {
			spritePaints[index].setStyle(Paint.Style.FILL);
			spritePaints[index].setAlpha(alphaValue);
		}
	}

	public void applyFilter(int index, ColorMatrixColorFilter filter) {
		filters[index] = filter;
		spritePaints[index].setColorFilter(filters[index]);
	}

	/**
	 * The same filter object is shared by every slot's paint.
	 */
	public void setFilterAll(ColorMatrixColorFilter filter) {
		for (int i = 0; i < filters.length; i++) {
			filters[i] = filter;
		}
		for (int i = 0; i < count; i++) {
			spritePaints[i].setColorFilter(filters[i]);
		}
	}

	public void clearFilter(int index) {
		filters[index] = null;
		spritePaints[index].setColorFilter(filters[index]);
	}

	/**
	 * Multiplies the drawn size of every slot and scaledWidth, rounding at each call, so repeated
	 * scaling accumulates rounding.
	 */
	public void scaleSize(float scaleX, float scaleY) {
		scaledWidth = Math.round(scaledWidth * scaleX);
		for (int i = 0; i < count; i++) {
			widths[i] = Math.round(widths[i] * scaleX);
			heights[i] = Math.round(heights[i] * scaleY);
		}
	}

	public void scaleSpriteSize(int index, float scaleX, float scaleY) {
		if (index == 0) {
			scaledWidth = Math.round(scaledWidth * scaleX);
		}
		widths[index] = Math.round(widths[index] * scaleX);
		heights[index] = Math.round(heights[index] * scaleY);
	}

	public void scaleOffsets(float scaleX, float scaleY) {
		for (int i = 0; i < count; i++) {
			offsetX[i] = Math.round(offsetX[i] * scaleX);
			offsetY[i] = Math.round(offsetY[i] * scaleY);
		}
	}

	public void scaleOffsetAt(int index, float scaleX, float scaleY) {
		offsetX[index] = Math.round(offsetX[index] * scaleX);
		offsetY[index] = Math.round(offsetY[index] * scaleY);
	}

	/**
	 * Only scales above 1 are applied: 1.5 turns a width of 100 into 150 and an offset of 10 into
	 * 15. Values of 1 or less are ignored.
	 */
	public void setScale(float scale) {
		if (scale > 1f) {
			scaleSize(scale, scale);
			scaleOffsets(scale, scale);
		}
	}

	public void scaleSpriteAt(int index, float scale) {
		if (scale > 1f) {
			scaleSpriteSize(index, scale, scale);
			scaleOffsetAt(index, scale, scale);
		}
	}

	/**
	 * Valid indexes are 0 to 9, the fixed length of savedX and savedY.
	 */
	public void savePosition(int index) {
		savedX[index] = posX;
		savedY[index] = posY;
	}

	public void restorePosition(int index) {
		posX = savedX[index];
		posY = savedY[index];
	}

	public void setDrawAllFrames(boolean drawAllFrames2) { this.drawAllFrames = drawAllFrames2; }

	/**
	 * Writes fields in the exact order the Parcel constructor reads them. Bitmaps, filters, paints
	 * and typefaces are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(count);
		dest.writeInt(textCount);
		dest.writeInt(posX);
		dest.writeInt(posY);
		dest.writeInt(lastX);
		dest.writeInt(lastY);
		dest.writeInt(deltaX);
		dest.writeInt(deltaY);
		dest.writeInt(offsetIndex);
		dest.writeInt(selectedIndex);
		dest.writeInt(firstIndex);
		dest.writeInt(activeCount);
		dest.writeInt(alphaValue);
		dest.writeInt(scaledWidth);
		dest.writeInt(textHeight);
		dest.writeInt(lineHeight);
		dest.writeInt(pathIndex);
		dest.writeInt(shadowColor);
		dest.writeIntArray(offsetX);
		dest.writeIntArray(offsetY);
		dest.writeIntArray(frameWidths);
		dest.writeIntArray(frameHeights);
		dest.writeIntArray(frameTimings);
		dest.writeIntArray(frameCounters);
		dest.writeIntArray(frameCounts);
		dest.writeIntArray(frameIndices);
		dest.writeIntArray(widths);
		dest.writeIntArray(heights);
		dest.writeIntArray(animModes);
		dest.writeIntArray(pingPongDirs);
		dest.writeIntArray(savedX);
		dest.writeIntArray(savedY);
		dest.writeIntArray(lineStarts);
		dest.writeIntArray(textSizes);
		dest.writeIntArray(alphas);
		dest.writeIntArray(textColors);
		dest.writeIntArray(wrapWidths);
		for (int i = 0; i < textCount; i++) {
			dest.writeIntArray(charWidths[i]);
		}
		dest.writeFloat(pivotX);
		dest.writeFloat(pivotY);
		dest.writeFloat(rotation);
		dest.writeFloat(sizeScale);
		dest.writeFloatArray(lineSpacings);
		dest.writeFloatArray(charSpacings);
		dest.writeFloatArray(scales);
		dest.writeFloatArray(scaleYs);
		// The flag order here must match the flags[0..9] assignments in the Parcel constructor.
		dest.writeBooleanArray(new boolean[]{tintApplied, done, hidden, drawEnabled, rotating, deltaMode, textDirty, drawAllFrames, offsetEnabled, shadowEnabled});
		dest.writeBooleanArray(centerAligned);
		dest.writeBooleanArray(rightAligned);
		dest.writeBooleanArray(active);
		dest.writeBooleanArray(filterBitmaps);
		dest.writeBooleanArray(antialiased);
		dest.writeBooleanArray(keepSource);
		dest.writeString(label);
		// Source names are what allow the bitmaps to be reloaded on restore; slots filled from raw
		// bitmaps carry "".
		dest.writeStringArray(sourceNames);
		dest.writeStringArray(tags);
		dest.writeStringArray(labels);
		for (int i = 0; i < textCount; i++) {
			dest.writeStringArray(textLines[i]);
		}
	}
}
