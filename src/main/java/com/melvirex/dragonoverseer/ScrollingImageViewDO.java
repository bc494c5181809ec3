/*
 * Draws a horizontal strip of bitmaps that scrolls on its own, with images, speed and autostart
 * read from styled attributes. With an array of images, each may be added to frames several times
 * and frameOrder is filled with random indices. A single image gives a one-frame strip. onDraw
 * tiles frames from scrollOffset across the clip width. While animating, it uses updateTimer and
 * advanceOffset to decide when to shift the strip, then posts the next redraw.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Scrolling view
 */
public class ScrollingImageViewDO extends View {

	/**
	 * Every image passes through this loader, which decodes the resource and calls scaleToPx with
	 * three times the screen height and the screen height. The field is public, static and not
	 * final.
	 */
	public static c.b.a.a.a_2 bitmapLoader = new c.b.a.a.a_2() {
		@Override
		public Bitmap a(Context context, int resId) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			BitmapTransformer transformer = new BitmapTransformer();
			return transformer.scaleToPx(bitmap, StartScreen.screenHeight*3, StartScreen.screenHeight, true);
		}
	};

	/**
	 * Can hold the same bitmap several times, which weights how often it is picked.
	 */
	private List<Bitmap> frames;

	private Rect clipBounds = new Rect();

	private int maxFrameHeight;

	/**
	 * Indices into frames, walked cyclically while drawing.
	 */
	private int[] frameOrder;

	/**
	 * X of the first visible frame. onDraw keeps it above minus that frame's width.
	 */
	private float scrollOffset = 0;

	private int accumulatedMs;
	private int frameDeltaMs;
	private int currentTimeMs;
	private float speed;

	private boolean animating;

	private int frameIndex = 0;

	private int pendingMs = 0;
	private int lastTimeMs = 0;

	private int fps = 60;
	/**
	 * 1000/60 = 16.67, rounded to 17 ms.
	 */
	private int frameDelayMs = Math.round(1000f / fps);

	public ScrollingImageViewDO(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollingImageView, 0, 0);
		boolean autoStart;

		try {
			// Attributes are read by position in the styleable. Position 0 equal to 0 means
			// scrolling starts at once.
			autoStart = ta.getInt(0, 0) == 0;
			speed = ta.getDimension(3, 10);
			int shuffleSequenceLength = ta.getInt(2, 1000);
			int timesInLoopId = ta.getResourceId(1, 0);
			int[] timesInLoop = new int[0];
			if (timesInLoopId > 0) {
				timesInLoop = getResources().getIntArray(timesInLoopId);
			}
			// In the layout editor the single-image branch is taken.
			int type = isInEditMode() ? TypedValue.TYPE_STRING : ta.peekValue(4).type;

			if (type == TypedValue.TYPE_REFERENCE) {
				TypedArray imageResources = getResources().obtainTypedArray(
						ta.getResourceId(4, 0));
				try {
					int sumOfTimesInLoop = 0;
					for (int time : timesInLoop)
						sumOfTimesInLoop += time;
					frames = new ArrayList<>(Math.max(imageResources.length(), sumOfTimesInLoop));

					for (int i = 0; i < imageResources.length(); i++) {
						// Repeat count is timesInLoop[i] with a minimum of 1, or 1 when no entry
						// exists. For example, {2, 0} with images A and B gives frames [A, A, B].
						int times = timesInLoop.length > 0 && i < timesInLoop.length ? Math.max(1,timesInLoop[i]) : 1;
						Bitmap bitmap = bitmapLoader.a(getContext(), imageResources.getResourceId(i, 0));
						for (int a = 0; a < times; a++) {
							frames.add(bitmap);
						}
						maxFrameHeight = Math.max(bitmap.getHeight(), maxFrameHeight);
					}
					final Random rand = new Random();

					frameOrder = new int[shuffleSequenceLength];

					for (int i = 0; i < frameOrder.length; i++) {
						// With frames [A, A, B], A is drawn for about two thirds of the sequence.
						frameOrder[i] = rand.nextInt(frames.size());
					}
				} finally {
					imageResources.recycle();
				}

			} else if (type == TypedValue.TYPE_STRING) {
				Bitmap bitmap = bitmapLoader.a(getContext(),
						ta.getResourceId(4, 0));
				if (bitmap != null) {
					frames = Collections.singletonList(bitmap);
					frameOrder = new int[] { 0 };
					maxFrameHeight = frames.get(0).getHeight();
				} else {
					// With no frames, onDraw returns before drawing, and frameOrder stays unset.
					frames = Collections.emptyList();
				}
			}

		} finally {
			ta.recycle();
		}

		if (autoStart) {
			startScrolling();
		}
	}

	private Bitmap getFrame(int i) {
		return frames.get(frameOrder[i]);
	}

	private float mirrorX(float viewportWidth, float baseX) {
		// A negative speed mirrors positions, so the strip runs the other way. With a clip width
		// of 1000, a width of 300 and baseX 0, the bitmap lands at 700.
		return speed < 0 ? clipBounds.width() - viewportWidth - baseX : baseX;
	}

	// Consumes elapsed time in whole frame steps; true when a frame is due.
	public boolean advanceOffset() {
		// Time beyond one delay is carried into pendingMs, then cut down to at most one delay. For
		// example, 40 ms with a delay of 17 gives 23, then 6, and the method returns true.
		if (accumulatedMs > frameDelayMs) {
		pendingMs += accumulatedMs - frameDelayMs;
		accumulatedMs = 0;
		while (pendingMs > frameDelayMs) {
			pendingMs -= frameDelayMs;
		}
			return true;
		}

		return false;
	}

	public void updateTimer() {
		// Starts from the time carried over from earlier steps, then adds the real time since the
		// last call. On the first call that is 0.
		accumulatedMs = pendingMs;
		// The cast wraps the millisecond clock, but the difference between two close readings
		// stays correct.
		currentTimeMs = (int) System.currentTimeMillis();
		if (lastTimeMs == 0) lastTimeMs = currentTimeMs;
		frameDeltaMs = 0;
		frameDeltaMs = currentTimeMs - lastTimeMs;
		accumulatedMs += frameDeltaMs;
		lastTimeMs = currentTimeMs;
	}

	public void startScrolling() {
		if (!animating) {
			animating = true;
			postInvalidateOnAnimation();
		}
	}

	public void stopScrolling() {
		if (animating) {
			animating = false;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		DebugLog.logVerbose("OndrawCalled","This thim");
		if (isInEditMode()) {
			return;
		}
		super.onDraw(canvas);

		if (canvas == null || frames.isEmpty()) {
			// Nothing to do
			return;
		}


		canvas.getClipBounds(clipBounds);

		// Its result is not used here; it only uses up time already in accumulatedMs.
		advanceOffset();

		// Once the first frame has scrolled fully off the left edge, its width is added back and
		// the next frame in frameOrder becomes first.
		while (scrollOffset <= -getFrame(frameIndex).getWidth()) {
			scrollOffset += getFrame(frameIndex).getWidth();
			frameIndex = (frameIndex + 1) % frameOrder.length;
		}

		// Draw bitmap frames starting at the offset and extending past view
		// bounds

		float currX = scrollOffset;
		int i = 0;
		// Bitmaps are tiled until the right edge of the clip is covered.
		while (currX < clipBounds.width()) {
			Bitmap currBitmap = getFrame((frameIndex + i) % frameOrder.length);
			float bitmapWidth = currBitmap.getWidth();

			canvas.drawBitmap(currBitmap, mirrorX(bitmapWidth, currX), 0,
					null);
			currX += bitmapWidth;
			i++;
		}
		if (animating && speed != 0) {
			updateTimer();
			if (advanceOffset()) {
				// Each due step moves the strip 2.1 times the absolute speed, so speed 10 moves it
				// 21 px.
				scrollOffset -= Math.abs(speed *2.1f);
			}
			// The next redraw is posted even when no step was due yet, so scrolling keeps going.
			postInvalidateDelayed(frameDelayMs);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored, and the view is always twice the screen width by the
		// screen height.
		setMeasuredDimension(StartScreen.screenWidth * 2, StartScreen.screenHeight);
	}

	public void setSpeed(float speed) {
		// Only the sign affects direction, through mirrorX; the size sets the step length.
		this.speed = speed;
		if (animating)
			postInvalidateOnAnimation();
	}
}
