package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * Animates the activity's own views, each registered by its id name into the next slot. While
 * running and ticking, the thread steps every busy slot towards its target once per frameDelay ms
 * and sends the handler a what=1 message. Its bundle holds one entry per slot: ViewBusy,
 * ViewSwitches (false once the slot has stopped moving), and CurrentViewPosX/Y, CurrentViewSizesX/Y,
 * CurrentNumber and CurrentFontSize, all multiplied by 10. The handler applies them by the slot's
 * type (1 move, 2 resize, 3 move and resize, 5 number, 6 font size) and frees a finished slot with
 * setViewBusy(i, false). Moves and resizes go speed px per frame; numbers, bars and font sizes go
 * speed units per second.
 */
public class ViewAnimator implements Runnable {
	Activity activity;
	Handler handler;
	Thread thread = null;
	volatile boolean running = false;
	volatile boolean ticking = false;
	int frameDelay = 33;
	int maxViews = 20;
	int viewCount = 0;
	String[] names;
	View[] views;
	int[] types;
	boolean[] busy, switches, open, started;
	/** Open Y of a slide frame. */
	float[] openPos, homeX, homeY, speeds;
	int[] limits;
	/** Per slot: x, y, width, height, number, font size. */
	float[][] current, target;

	public ViewAnimator(Activity act, Handler h) {
		this.activity = act;
		this.handler = h;
		names = new String[maxViews];
		views = new View[maxViews];
		types = new int[maxViews];
		busy = new boolean[maxViews];
		switches = new boolean[maxViews];
		open = new boolean[maxViews];
		started = new boolean[maxViews];
		openPos = new float[maxViews];
		homeX = new float[maxViews];
		homeY = new float[maxViews];
		speeds = new float[maxViews];
		limits = new int[maxViews];
		current = new float[maxViews][6];
		target = new float[maxViews][6];
		DebugLog.logVerbose("ViewAnimator constructor called", "true");
	}

	/**
	 * Forgets every registered view.
	 */
	public void initialize() {
		for (int i = 0; i < viewCount; i++) {
			names[i] = null;
			views[i] = null;
			busy[i] = switches[i] = open[i] = false;
		}
		viewCount = 0;
	}

	private int indexOf(String name) {
		for (int i = 0; i < viewCount; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the slot of the named view, registering it with its present state when it is new.
	 */
	private int slotOf(String name, int type) {
		int i = indexOf(name);
		if (i < 0) {
			i = viewCount++;
			names[i] = name;
			views[i] = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			current[i][2] = views[i].getWidth();
			current[i][3] = views[i].getHeight();
			if (views[i] instanceof TextView) {
				current[i][5] = ((TextView) views[i]).getTextSize();
			}
			syncPosition(i);
			homeX[i] = current[i][0];
			homeY[i] = current[i][1];
			System.arraycopy(current[i], 0, target[i], 0, 6);
		}
		types[i] = type;
		return i;
	}

	private void syncPosition(int i) {
		current[i][0] = views[i].getX();
		current[i][1] = views[i].getY();
	}

	private synchronized void runSlot(int i) {
		started[i] = true;
		busy[i] = true;
		switches[i] = true;
		start();
	}

	/**
	 * Registers a view that moves in X; runAnimation alone moves it to openX.
	 */
	public void registerView(String name, int speed, float openX) {
		int i = slotOf(name, 1);
		speeds[i] = speed;
		target[i][0] = openX;
	}

	public void addSlideFrame(String name, int speed, float openY) {
		int i = slotOf(name, 1);
		speeds[i] = speed;
		openPos[i] = openY;
	}

	public void addFrame(String name, int speed, int maxHeight) {
		int i = slotOf(name, 2);
		speeds[i] = speed;
		limits[i] = maxHeight;
	}

	public void moveViewTo(String name, float x) {
		int i = indexOf(name);
		syncPosition(i);
		target[i][0] = x;
		target[i][1] = current[i][1];
		runSlot(i);
	}

	/**
	 * Moves the view back to where it was when registered.
	 */
	public void closeView(String name) {
		int i = indexOf(name);
		syncPosition(i);
		target[i][0] = homeX[i];
		target[i][1] = homeY[i];
		runSlot(i);
	}

	/**
	 * Slides a slide frame to its open Y, or, when it is open, up above the screen by its height.
	 */
	public void openView(String name, int speed) {
		int i = indexOf(name);
		syncPosition(i);
		speeds[i] = speed;
		target[i][0] = current[i][0];
		target[i][1] = open[i] ? -views[i].getHeight() : openPos[i];
		open[i] = !open[i];
		runSlot(i);
	}

	/**
	 * Grows a frame to the height its content wants, at most its registered limit.
	 */
	public void showFrame(String name) {
		int i = indexOf(name);
		views[i].measure(View.MeasureSpec.makeMeasureSpec(Math.round(current[i][2]), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(limits[i], View.MeasureSpec.AT_MOST));
		target[i][3] = views[i].getMeasuredHeight();
		runSlot(i);
	}

	public void hideFrame(String name) {
		int i = indexOf(name);
		target[i][3] = 0;
		runSlot(i);
	}

	public void expandFrame(String name, int speed) {
		speeds[indexOf(name)] = speed;
		showFrame(name);
	}

	/**
	 * Starts the prepared animation of the named view.
	 */
	public void runAnimation(String name) {
		runSlot(indexOf(name));
	}

	/**
	 * Prepares the named text view to count from 0 up to number, speed per second.
	 */
	public void countUp(String name, int speed, int number) {
		int i = slotOf(name, 5);
		current[i][4] = 0;
		target[i][4] = number;
		speeds[i] = speed * frameDelay / 1000f;
	}

	/**
	 * Prepares the named bar to grow from startWidth px to widthDp, speed dp per second.
	 */
	public void fillBar(int widthDp, String name, int startWidth, int speed) {
		int i = slotOf(name, 2);
		current[i][2] = startWidth;
		target[i][2] = DensityUtils.dpToPx(widthDp);
		speeds[i] = DensityUtils.dpToPx(speed) * frameDelay / 1000f;
	}

	public void growBar(String name, int widthDp, int startWidth, int speed) {
		fillBar(widthDp, name, startWidth, speed);
		runAnimation(name);
	}

	/**
	 * Prepares the named frame to resize to widthDp x heightDp.
	 */
	public void setupFrame(String name, int widthDp, int heightDp, int speed) {
		int i = slotOf(name, 3);
		target[i][2] = DensityUtils.dpToPx(widthDp);
		target[i][3] = DensityUtils.dpToPx(heightDp);
		speeds[i] = speed;
	}

	public void moveFrame(String name, int x, int y, int speed) {
		int i = slotOf(name, 3);
		syncPosition(i);
		target[i][0] = x;
		target[i][1] = y;
		speeds[i] = speed;
		runSlot(i);
	}

	/**
	 * Changes the font size of the named text view to sizePx, speed px per second.
	 */
	public void animateText(String name, int sizePx, int speed) {
		int i = slotOf(name, 6);
		target[i][5] = sizePx;
		speeds[i] = speed * frameDelay / 1000f;
		runSlot(i);
	}

	public boolean isViewBusy(String name) {
		int i = indexOf(name);
		return i >= 0 && busy[i];
	}

	public void setViewBusy(int index, boolean isBusy) {
		busy[index] = isBusy;
	}

	public void setViewVisible(View view, boolean isBusy) {
		for (int i = 0; i < viewCount; i++) {
			if (views[i] == view) {
				busy[i] = isBusy;
			}
		}
	}

	/**
	 * Places a slot at x, y without animating, e.g. a scrolling view that has wrapped around.
	 */
	public void setScrollPosition(int index, float x, float y) {
		current[index][0] = target[index][0] = x;
		current[index][1] = target[index][1] = y;
	}

	public int[] getViewTypes() {
		return types;
	}

	public int getViewCount() {
		return viewCount;
	}

	/**
	 * Starts the thread only when none is alive, and lets the slots move.
	 */
	public void start() {
		ticking = true;
		running = true;
		if (thread != null && thread.isAlive()) {
			return;
		}
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Ends the loop after its current frame; the slots keep their state.
	 */
	public void pause() {
		running = false;
	}

	public void resume() {
		start();
	}

	/**
	 * Ends the loop and waits at most 50 ms for the thread.
	 */
	public void stop() {
		running = ticking = false;
		boolean completed = false;
		while (!completed) {
			try {
				if (thread != null) {
					thread.join(50);
					if (!thread.isAlive()) thread = null;
				}
				completed = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves each value of a slot by at most its speed; returns whether anything moved.
	 */
	private boolean step(int i) {
		// A slot reports moving on its first frame after runSlot, even when it starts at its target.
		boolean moved = started[i];
		started[i] = false;
		for (int k = 0; k < 6; k++) {
			float delta = target[i][k] - current[i][k];
			if (delta != 0) {
				current[i][k] = Math.abs(delta) <= speeds[i] ? target[i][k] : current[i][k] + Math.signum(delta) * speeds[i];
				moved = true;
			}
		}
		return moved;
	}

	private int[] tenths(int k) {
		int[] values = new int[maxViews];
		for (int i = 0; i < viewCount; i++) {
			values[i] = Math.round(current[i][k] * 10f);
		}
		return values;
	}

	@Override
	public void run() {
		while (running) {
			if (ticking) {
				boolean anyBusy = false;
				for (int i = 0; i < viewCount; i++) {
					if (busy[i]) {
						anyBusy = true;
						synchronized (this) {
							if (switches[i]) {
								switches[i] = step(i);
							}
						}
					}
				}
				if (anyBusy) {
					Bundle bundle = new Bundle();
					bundle.putBooleanArray("ViewBusy", busy.clone());
					bundle.putBooleanArray("ViewSwitches", switches.clone());
					bundle.putIntArray("CurrentViewPosX", tenths(0));
					bundle.putIntArray("CurrentViewPosY", tenths(1));
					bundle.putIntArray("CurrentViewSizesX", tenths(2));
					bundle.putIntArray("CurrentViewSizesY", tenths(3));
					bundle.putIntArray("CurrentNumber", tenths(4));
					bundle.putIntArray("CurrentFontSize", tenths(5));
					Message msg = handler.obtainMessage(1);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
			SystemClock.sleep(frameDelay);
		}
	}
}
