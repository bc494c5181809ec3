package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * The thread runs only while running is true and advances time only while ticking is true.
 * Triggers whose deadline has passed are sent to the handler as what=1, with the trigger index and
 * time in the bundle.
 */
public class ActivityScheduler implements Runnable {
	volatile Boolean alive = false;
	Thread thread = null;
	volatile Boolean running = false;
	volatile Boolean triggerEnabled = false;
	volatile Boolean ticking = false;
	long elapsed = 0;
	long lastTime = 0;
	long currentTime = 0;
	long time = 0;
	/**
	 * -1 marks an unset slot. Any value of 0 or more is a deadline in milliseconds of scheduler
	 * time.
	 */
	volatile long triggers[] = new long [30];
	int triggerCount = 0;
	Handler handler;
	int messageId = 12;

	public ActivityScheduler (Activity act, Handler h) {
		this.handler = h;
		for (int i = 0; i < triggers.length; i++) {
			triggers [i] = -1;
		}
		DebugLog.logVerbose ("ActivityScheduler constructor called", "true");
	}
	
	private void resetState() {
		this.running = false;

		for (int i = 0; i < triggers.length; i++) {
			triggers [i] = -1;
		}

		elapsed = 0;
		lastTime = 0;
		currentTime = 0;
		time = 0;
		triggerCount = 0;
		ticking = false;
		messageId = 12;
	}

	private void startThread() {
		running = true;
		thread = new Thread (this);
		thread.setPriority (Thread.MIN_PRIORITY);
		thread.start();
	}

	public void scheduleTrigger (int id, float timeSeconds) {
		// The delay is counted from the current scheduler time, so it is relative to now.
		synchronized (triggers) {
			triggers [id] = time + Math.round(timeSeconds * 1000f);
		}
	}
	
	/**
	 * Add new time trigger that will fire after timeSeconds to the end of trigger Array. First trigger will have id 0.
	 * @param timeSeconds fire delay seconds,
	 */
	public void addTrigger (float timeSeconds) {
		// This stores the delay itself, not time plus the delay, so it is measured from scheduler
		// time zero. More than 30 additions throws ArrayIndexOutOfBoundsException.
		triggers [triggerCount] = Math.round(timeSeconds * 1000f);
		triggerCount++;
	}

	public void stop() {
		boolean completed = false;
		while (!completed) {
			try {
				running = false;
				if (thread != null) {
					// join waits until the thread has ended, so its fields are cleared only after
					// it stops.
					thread.join ();
				}
				resetState();
				completed = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateTime() {
		currentTime = System.currentTimeMillis();
		// A zero lastTime gives an elapsed of 0 on the first tick, so a pause is not counted as
		// passed time.
		if (lastTime == 0) {
			lastTime = currentTime;
		}
		elapsed = currentTime - lastTime;
		time = time + elapsed;
		lastTime = currentTime;
	}
	
	public void pause() {
		running = false;
	}
	
	public boolean isTriggerSet (int id) {
		boolean set = true;
		if (triggers [id] == -1) { 
			set = false;
		}
		return set;
	}
	
	public void resume() {
		ticking = true;
	}
	
	/**
	 * Stop time updating and trigger onset.
	 */
	public void halt() {
		running = triggerEnabled = false;
		this.stop();
	}
	
	public void cancelTrigger (int id) {
		triggers [id] = -1;
	}
	
	public void resetLastTime() {
		lastTime = 0;
	}
	
	/**
	 * Restarts the thread only when none is running. A thread still alive and running is kept as it is.
	 */
	public void start() {
		triggerEnabled = true;
		if (thread != null) {
			if (thread.isAlive() && running) {
				return;
			} else {
				boolean completed = false;
				while (!completed) {
					try {
						thread.join ();
						thread = null;
						completed = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		startThread();
	}
	
	public void enable() {
		DebugLog.logVerbose ("ActivityScheduler", "start called");
		if (!running) {
			running = true;
		}
	}
	
	public void waitForThread() {
		boolean completed = false;
		while (!completed) {
			try {
				if (thread != null) {
					thread.join (50);
				}
				completed = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Stops time updating, waits for the thread and then resets the last time.
	 */
	public void stopAndWait() {
		running = false;
		//loop and sleep for safety
		this.waitForThread();
		this.resetLastTime();
	}

	@Override
	public void run() {
		alive = true;
		while (running) {
			if (ticking) {
				updateTime();

				for (int i = 0; i < triggers.length; i++) {
					if (triggers [i] >= 0) {
						// The check is strict: a trigger fires only once time is past its
						// deadline, and it is cleared first so it fires once. When triggerEnabled
						// is false the trigger is still cleared, but no message is sent.
						boolean fired;
						synchronized (triggers) {
							fired = triggers [i] >= 0 && time > triggers [i];
							if (fired) {
								triggers [i] = -1;
							}
						}
						if (fired) {
							// messageId rises on every fire, but msg.what is then overwritten with
							// 1, so the handler matches on what==1.
							messageId++;
							Message msg = handler.obtainMessage (messageId);
							Bundle bundle = new Bundle();
							bundle.putInt ("trigger", i);
							bundle.putLong ("time", time);
							msg.setData (bundle);
							msg.what = 1;
							if (triggerEnabled) {
								handler.sendMessage (msg);
							}
						}
					}
				}
			}
			SystemClock.sleep (50);
		}
		alive = false;
	}
}
