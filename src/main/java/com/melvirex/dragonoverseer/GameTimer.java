package com.melvirex.dragonoverseer;

import android.os.SystemClock;

/**
 * Deadlines are in milliseconds of timer time. When one passes, fired[i] stays true until setTimer
 * or cancel is called. Ids 0–29 are valid.
 */
public class GameTimer implements Runnable {
	Thread thread = null;
	volatile Boolean running = false;
	long delta = 0;
	long lastTime = 0;
	long currentTime = 0;
	long elapsed = 0;
	volatile long deadlines[] = new long [30];
	volatile boolean fired[] = new boolean[30];

	public GameTimer() {
		for (int i = 0; i < deadlines.length; i++) {
			deadlines [i] = -1L;
			fired [i] = false;
		}
		DebugLog.logVerbose ("Timer constructor called", "true");
	}

	private void startThread() {
		running = true;
		thread = new Thread (this);
		thread.start();
	}

	public void stop() {
		boolean completed = false;
		while (!completed) {
			try {
				running = false;
				if (thread != null) {
					// This tells the thread to stop, waits for it to end, then drops the reference
					// and clears all state.
					thread.join();
					thread = null;
				}
				this.clearAll();
				completed = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates local time(elapsed and delta).
	 */
	public void updateTime() {
		currentTime = System.currentTimeMillis();
		if (lastTime == 0) {
			lastTime = currentTime;
		}
		delta = currentTime - lastTime;
		// A zero lastTime makes the first delta 0, so time stopped while paused is not added.
		elapsed = elapsed + delta;
		lastTime = currentTime;
	}

	/**
	 * Pauses timer excecution.
	 */
	public void pause() {
		running = false;
	}
	
	/**
	 * Resets timers state for the id specified and sets new one.
	 * @param id - state index to the Array of states, valid range 0 - 29
	 * @param timeSeconds - duration of the new state in seconds.
	 */
	public synchronized void setTimer (int id, float timeSeconds) {
		fired [id] = false;
		// fired is cleared before the deadline is set, so isExpired never reports the previous run
		// after rescheduling.
		deadlines [id] = elapsed + Math.round(timeSeconds * 1000f);
	}
	
	/**
	 * Stops timer execution and clears states. 
	 */
	public void halt() {
		running = false;
		this.stop();
	}
	
	/**
	 * Cancels timer state.
	 * @param id - state index to the Array of States, valid range 0 - 29
	 */
	public synchronized void cancel (int id) {
		deadlines [id] = -1L;
		fired [id] = false;
	}
	
	/**
	 * Resets last time value used to compute deltaTime.
	 * Needs to be done when scheduler is restarted after period of inactivity
	 */
	public void resetLastTime() {
		lastTime = 0L;
	}
	
	/**
	 * Stops scheduler and resets all states of activity timers
	 */
	public void clearAll() {
		running = false;
		for (int i = 0; i < deadlines.length; i++) {
			deadlines [i] = -1L;
			this.fired [i] = false;
		}
		delta = 0;
		lastTime = 0;
		currentTime = 0;
		elapsed = 0;
	}
	
	public void start2() {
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
		DebugLog.logVerbose ("Timer", "start called");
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
					if (!thread.isAlive()) thread = null;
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
	
	public boolean isExpired (int id) {
		return this.fired [id];
	}

	@Override
	public void run() {
		while (running) {
			updateTime();

			for (int i = 0; i < deadlines.length; i++) {
				if (deadlines [i] >= 0) {
					// The check is strict: a deadline equal to elapsed fires on the next tick, at
					// most about 50 ms later.
					synchronized (this) {
						if (deadlines [i] >= 0 && elapsed > deadlines [i]) {
							deadlines [i] = -1;
							this.fired [i] = true;
						}
					}
				}
			}
			SystemClock.sleep (50);
		}
	}
}
