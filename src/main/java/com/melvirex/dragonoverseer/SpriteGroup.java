/*
 * Drives per-sprite animation state held in parallel arrays indexed by each sprite's selected
 * index, and saves that state through Android's Parcel. Callers set up a slot with methods such as
 * setState, setPosition, moveTo, startMoveTo and startFade, which record targets and usually call
 * refreshFromSprite to capture the sprite's current coordinates and clear the matching completion
 * flags. Each frame, updateSprites walks the first count slots, advances position, size and alpha,
 * writes the results back to the Sprite objects, and deactivates a slot once all its event flags
 * are true. A separate group of ten slots is moved by advance, which changes values in
 * caller-supplied posX and posY arrays according to velocity, bounce mode and an optional limit.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implements Parcelable so the whole animation state can be written to a Parcel and rebuilt from
 * it; the field order in writeToParcel and in the Parcel constructor must match exactly.
 */
public class SpriteGroup implements Parcelable {
	/**
	 * Length of every per-slot array, and the first value in the parcel so the reader can size its
	 * arrays before filling them.
	 */
	int capacity;
	int[] speed;
	int[] tweenSpeed;
	int[] fadeStep;
	/**
	 * Per-slot mode read by updateSprites: 1 steps toward target, 4 and 6 move in a fixed
	 * direction, and slots in 0, 1 and 4 have their position pushed to the sprite.
	 */
	int[] state;
	/**
	 * Per-axis step choice for state 1: 1 decreases the coordinate, 2 increases it, 3 snaps it to
	 * the target.
	 */
	Point[] collisionDir;
	/**
	 * Per-axis direction for states 4 and 6: 1 adds the step, 2 subtracts it, any other value
	 * leaves that axis alone.
	 */
	Point[] moveDir;
	PointF[] startPos;
	/**
	 * Remaining absolute distance per axis in state 1, counted down by each step.
	 */
	PointF[] distance;
	PointF[] tweenVel;
	Point[] tweenStart;
	Point[] anchor;
	Point[] tweenTarget;
	Point[] homePos;
	PointF[] target;
	PointF[] position;
	PointF[] tweenPos;

	boolean[] hasTarget;
	boolean[] changed;
	/**
	 * When true, the next state-1 update recomputes distance and collisionDir from position and
	 * target.
	 */
	boolean[] needsDistance;
	boolean[] active;
	boolean[] scaleEnabled;
	boolean[] forceVisible;
	boolean[] repeat;
	// Per-sprite completion flags: 1=target reached, 2=tween done, 4=move arrived, 5=fade finished
	boolean[][] events;
	boolean[] tweening;
	boolean[] paused;
	boolean[] fading;

	float[] alpha;
	float[] alphaTarget;

	/**
	 * Ten fixed slots, independent of capacity, hold the motion that advance performs on posX and
	 * posY.
	 */
	int[] spinRate = new int[10];
	boolean[] moving = new boolean[10];
	boolean[] halfSpeed = new boolean[10];
	boolean[] hasLimit = new boolean[10];
	boolean[] pendingReset = new boolean[10];

	/**
	 * Number of leading slots visited by updateSprites, deactivateAll and resetDistances; it must
	 * not exceed capacity or the length of the sprites array passed to updateSprites.
	 */
	int count = 0;

	/**
	 * Caller-owned coordinate arrays that advance writes into in place; set through
	 * setPositionArrays, and they must hold at least ten entries before advance moves any slot.
	 */
	float[] posX;
	float[] posY;
	/**
	 * Slot of the sprite most recently addressed by a sprite-taking method; saved and restored
	 * with the parcel.
	 */
	int currentIndex = 0;

	Point[] bounceMode = new Point[10];
	PointF[] limit     = new PointF[10];
	Point[] velocity   = new Point[10];

	PointF[] frameVelocity = new PointF[10];
	float[]  spin          = new float[10];
	PointF[] lastDelta     = new PointF[10];


	public SpriteGroup(int capacity)
	{
		this.capacity = capacity;

		speed = new int[capacity];
		tweenSpeed = new int[capacity];
		fadeStep = new int[capacity];
		state = new int[capacity];
		collisionDir = new Point[capacity];
		moveDir = new Point[capacity];
		startPos = new PointF[capacity];
		distance = new PointF[capacity];
		tweenVel = new PointF[capacity];
		tweenStart = new Point[capacity];
		anchor = new Point[capacity];
		tweenTarget = new Point[capacity];
		homePos = new Point[capacity];
		target = new PointF[capacity];
		position = new PointF[capacity];
		tweenPos = new PointF[capacity];

		hasTarget = new boolean[capacity];
		changed = new boolean[capacity];
		needsDistance = new boolean[capacity];
		active = new boolean[capacity];
		scaleEnabled = new boolean[capacity];
		forceVisible = new boolean[capacity];
		repeat = new boolean[capacity];
		events = new boolean[capacity][8];
		tweening = new boolean[capacity];
		paused = new boolean[capacity];
		fading = new boolean[capacity];

		alpha = new float[capacity];
		alphaTarget = new float[capacity];

		for (int i = 0; i < this.capacity; i++)
		{
			forceVisible[i] = false;
			repeat[i] = false;
			collisionDir[i] = new Point(0,0);
			startPos[i] = new PointF(0f,0f);
			distance[i] = new PointF(0f,0f);
			tweenVel[i] = new PointF(0f,0f);
			tweenStart[i] = new Point(0,0);
			anchor[i] = new Point(0,0);
			tweenTarget[i] = new Point(0,0);
			homePos[i] = new Point(0,0);
			moveDir[i] = new Point(0,0);
			target[i] = new PointF(0f, 0f);
			position[i] = new PointF(0f, 0f);
			tweenPos[i] = new PointF(0f, 0f);

			// Default speed for every slot; with scaling on, applyScale turns 70 into
			// DensityUtils.dpToPx(35).
			speed[i] = 70;

			// Every event flag starts true, so a fresh slot already counts as finished until
			// refreshFromSprite or startMoveTo clears a flag.
			for (int x = 0; x < events[0].length; x++)
			{
				events[i][x] = true;
			}
			tweening[i] = false;
			paused[i] = false;
			fading[i] = false;
			scaleEnabled[i] = true;

			alpha[i] = 255f;
			alphaTarget[i] = 255f;
		}

		// The ten-slot arrays are sized by velocity.length, not capacity; halfSpeed defaults to
		// true so velocities go through applyHalfScale.
		for (int i = 0; i < velocity.length; i++)
		{
			bounceMode[i] = new Point(0, 0);
			velocity[i] = new Point(0, 0);

			frameVelocity[i] = new PointF(0f, 0f);
			lastDelta[i] = new PointF(0f, 0f);
			limit[i] = new PointF(0f, 0f);
			halfSpeed[i] = true;
		}

		// count is still 0 at this point, so both calls visit no slot.
		deactivateAll();
		resetDistances();

		DebugLog.logVerbose("SpriteAnimator constructor called", "true");
	}

	public SpriteGroup(Parcel parcel)
	{
		// Runs the main constructor with the saved capacity so every array and every Point and
		// PointF exists before values are copied in; Parcel's array readers expect the same length
		// that was written.
		this(parcel.readInt());

		int[] tempInt; int[] tempInt2; float[] tempFloat; float[]tempFloat2;
		currentIndex = parcel.readInt();
		count = parcel.readInt();
		parcel.readIntArray(speed);
		parcel.readIntArray(tweenSpeed);
		parcel.readIntArray(fadeStep);
		parcel.readIntArray(state);
		tempInt = new int[capacity];
		tempInt2 = new int[capacity];
		tempFloat = new float[capacity];
		tempFloat2 = new float[capacity];
		// Point and PointF arrays travel as two parallel arrays, all x values followed by all y
		// values.
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			collisionDir[i].x = tempInt[i];
			collisionDir[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			moveDir[i].x = tempInt[i];
			moveDir[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tweenStart[i].x = tempInt[i];
			tweenStart[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			anchor[i].x = tempInt[i];
			anchor[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tweenTarget[i].x = tempInt[i];
			tweenTarget[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			homePos[i].x = tempInt[i];
			homePos[i].y = tempInt2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			startPos[i].x = tempFloat[i];
			startPos[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			distance[i].x = tempFloat[i];
			distance[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tweenVel[i].x = tempFloat[i];
			tweenVel[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			target[i].x = tempFloat[i];
			target[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			position[i].x = tempFloat[i];
			position[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tweenPos[i].x = tempFloat[i];
			tweenPos[i].y = tempFloat2[i];
		}
		parcel.readBooleanArray(hasTarget);
		parcel.readBooleanArray(changed);
		parcel.readBooleanArray(needsDistance);
		parcel.readBooleanArray(active);
		parcel.readBooleanArray(scaleEnabled);
		parcel.readBooleanArray(forceVisible);
		parcel.readBooleanArray(repeat);
		parcel.readBooleanArray(tweening);
		parcel.readBooleanArray(paused);
		parcel.readBooleanArray(fading);
		parcel.readFloatArray(alpha);
		parcel.readFloatArray(alphaTarget);
		// Each slot's eight event flags were written as a separate array, so they are read back
		// one slot at a time.
		for (int i = 0; i < capacity; i++)
		{
			parcel.readBooleanArray(events[i]);
		}

		// The ten-slot section follows, read in the same order writeToParcel uses.
		tempInt = new int[10];
		tempInt2 = new int[10];
		tempFloat = new float[10];
		tempFloat2 = new float[10];
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < 10; i++)
		{
			bounceMode[i].x = tempInt[i];
			bounceMode[i].y = tempInt2[i];
		}
		parcel.readIntArray(tempInt);
		parcel.readIntArray(tempInt2);
		for (int i = 0; i < 10; i++)
		{
			velocity[i].x = tempInt[i];
			velocity[i].y = tempInt2[i];
		}

		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < 10; i++)
		{
			limit[i].x = tempFloat[i];
			limit[i].y = tempFloat2[i];
		}

		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < 10; i++)
		{
			frameVelocity[i].x = tempFloat[i];
			frameVelocity[i].y = tempFloat2[i];
		}
		parcel.readFloatArray(tempFloat);
		parcel.readFloatArray(tempFloat2);
		for (int i = 0; i < 10; i++)
		{
			lastDelta[i].x = tempFloat[i];
			lastDelta[i].y = tempFloat2[i];
		}

		parcel.readIntArray(spinRate);
		parcel.readBooleanArray(moving);
		parcel.readBooleanArray(halfSpeed);
		parcel.readBooleanArray(hasLimit);
		parcel.readBooleanArray(pendingReset);
		parcel.readFloatArray(spin);
	}

	// ===========================================================
	// Private Helpers
	// ===========================================================

	private float applyScale(int index, float value) {
		// When scaling is on for the slot, halves the value, rounds it and passes the result to
		// DensityUtils.dpToPx; otherwise the value is returned unchanged.
		return scaleEnabled[index] ? DensityUtils.dpToPx(Math.round(value / 2f)) : value;
	}

	private float applyHalfScale(int index, float value) {
		// Same halving as applyScale, but keyed on the ten-slot halfSpeed flag, for the velocities
		// used by advance.
		return halfSpeed[index] ? DensityUtils.dpToPx(Math.round(value / 2f)) : value;
	}

	private void updateVelocity(int index, float scale) {
		// Derives this frame's per-axis displacement from the stored integer velocity, with scale
		// being the time factor dt from advance; for example velocity x 40 with halfSpeed off and
		// dt 0.16 gives 40 * 0.16 / 4 = 1.6.
		frameVelocity[index].x = applyHalfScale(index, (float) velocity[index].x) * scale / 4f;
		frameVelocity[index].y = applyHalfScale(index, (float) velocity[index].y) * scale / 4f;
		spin[index] = applyHalfScale(index, spinRate[index]) * scale;
	}

	// ===========================================================
	// Lifecycle
	// ===========================================================

	public void deactivateAll()
	{
		// Only the first count slots are reset.
		for (int i = 0; i < count; i++)
		{
			this.deactivate(i);
		}
	}

	public void stop(int index)
	{
		// Same effect as deactivate.
		deactivate(index);
	}

	public void deactivate(int index)
	{
			// Marks the slot inactive and sets every event flag, so isFinished reports true and
			// updateSprites skips the slot's position, size and alpha output.
			active[index] = false;
			for (int x = 0; x < events[0].length; x++)
			{
				events[index][x] = true;
			}
	}

	/**
	 * Halts a ten-slot entry in advance without touching its position.
	 */
	public void stopMoving(int index) { moving[index] = false; }

	// ===========================================================
	// Getters / Setters
	// ===========================================================

	public void setTargetX(int index, float x) { target[index].x = x; }

	public void setTargetY(int index, float y) { target[index].y = y; }

	public synchronized PointF[] advance(float delta, float scale) {
		// delta is divided by 100 to get the time factor, the same rule updateSprites uses; the
		// method returns lastDelta, the live field array that the next call overwrites.
		float dt = delta / 100f;

		for (int i = 0; i < velocity.length; i++) {
			if (!moving[i]) continue;
			updateVelocity(i, dt);

			// Caps the dominant axis at 35% of scale and rescales the other axis to keep the
			// ratio; for example scale 100 and frameVelocity (70, 35): x dominates, factor is 0.5,
			// so x becomes 35 and y becomes 35 * 0.5 = 17.5.
			float maxVelX = scale * 0.35f;
			float maxVelY = scale * 0.35f;

			if (Math.abs(frameVelocity[i].x) >= Math.abs(frameVelocity[i].y)) {
				if (Math.abs(frameVelocity[i].x) > maxVelX) {
					float factor = Math.abs(frameVelocity[i].y) / Math.abs(frameVelocity[i].x);
					frameVelocity[i].x = (frameVelocity[i].x > 0f) ? maxVelX : -maxVelX;
					frameVelocity[i].y = (frameVelocity[i].y > 0f) ? maxVelY : -maxVelY;
					frameVelocity[i].y *= factor;
				}
			} else if (Math.abs(frameVelocity[i].y) > maxVelY) {
				float factor = Math.abs(frameVelocity[i].x) / Math.abs(frameVelocity[i].y);
				frameVelocity[i].x = (frameVelocity[i].x > 0f) ? maxVelX : -maxVelX;
				frameVelocity[i].y = (frameVelocity[i].y > 0f) ? maxVelY : -maxVelY;
				frameVelocity[i].x *= factor;
			}

			// bounceMode 1 adds the displacement and 2 subtracts it; any other value leaves the
			// axis and its lastDelta as they were, and with a limit set the position is clamped so
			// it cannot pass the limit in the direction of travel.
			if (Integer.valueOf(bounceMode[i].x).equals(1)) {
				posX[i] += frameVelocity[i].x;
				lastDelta[i].x = frameVelocity[i].x;
				if (hasLimit[i] && limit[i].x < posX[i]) posX[i] = limit[i].x;
			} else if (Integer.valueOf(bounceMode[i].x).equals(2)) {
				posX[i] -= frameVelocity[i].x;
				lastDelta[i].x = -frameVelocity[i].x;
				if (hasLimit[i] && limit[i].x > posX[i]) posX[i] = limit[i].x;
			}

			if (Integer.valueOf(bounceMode[i].y).equals(1)) {
				posY[i] += frameVelocity[i].y;
				lastDelta[i].y = frameVelocity[i].y;
				if (hasLimit[i] && limit[i].y < posY[i]) posY[i] = limit[i].y;
			} else if (Integer.valueOf(bounceMode[i].y).equals(2)) {
				posY[i] -= frameVelocity[i].y;
				lastDelta[i].y = -frameVelocity[i].y;
				if (hasLimit[i] && limit[i].y > posY[i]) posY[i] = limit[i].y;
			}

			// A reset requested by setLimit snaps both axes to the limit once, after any movement
			// made this frame.
			if (pendingReset[i]) {
				posX[i] = limit[i].x;
				posY[i] = limit[i].y;
				pendingReset[i] = false;
			}

			// Movement stops only when both axes equal the limit exactly, and Float.equals
			// compares bit patterns, so 0.0 and -0.0 differ; since setRebound clears hasLimit, a
			// rebound keeps moving until stopMoving or setLimit is called.
			if (hasLimit[i]
					&& Float.valueOf(limit[i].y).equals(posY[i])
					&& Float.valueOf(limit[i].x).equals(posX[i]))
				moving[i] = false;
		}

		return lastDelta;
	}

	public synchronized void updateSprites(Sprite[] sprites, float delta)
	{
		float dt = delta / 100f;

		// Null sprite entries are skipped; movement, tween and fade each advance on their own,
		// then their results are written to the sprite at the same index and the slot is
		// deactivated once isFinished is true.
		for (int i = 0; i < count; i++)
		{
			if (sprites[i] == null) continue;
			if (this.state[i] == 1)
			{
				// Step towards the target until the remaining distance is used up
				if (Boolean.valueOf(active[i]))
				{
					// Per-frame step in pixels; each moving axis advances by the full step.
					float step = Float.valueOf(applyScale(i, (float)this.speed[i])) * dt;
					if (Boolean.valueOf(needsDistance[i]))
					{
						// Set up direction
						if (this.target[i].x >= 0) // target x is non-negative
						{
							if (this.position[i].x >= 0)
							{
								this.distance[i].x = Math.abs(this.position[i].x - this.target[i].x);
							}
							else if (this.position[i].x < 0)
							{
								this.distance[i].x = Math.abs(this.position[i].x) + this.target[i].x;
							}
						}
						else if (this.target[i].x < 0) // target x is negative
						{
							if (this.position[i].x >= 0)
							{
								this.distance[i].x = this.position[i].x + Math.abs(this.target[i].x);
							}
							else if (this.position[i].x < 0)
							{
								this.distance[i].x = Math.abs(Math.abs(this.position[i].x) - Math.abs(this.target[i].x));
							}
						}

						if (this.target[i].y >= 0) // target y is non-negative
						{
							if (this.position[i].y >= 0)
							{
								this.distance[i].y = Math.abs(this.position[i].y - this.target[i].y);
							}
							else if (this.position[i].y < 0)
							{
								this.distance[i].y = Math.abs(this.position[i].y) + this.target[i].y;
							}
						}
						else if (this.target[i].y < 0) // target y is negative
						{
							if (this.position[i].y >= 0)
							{
								this.distance[i].y = this.position[i].y + Math.abs(this.target[i].y);
							}
							else if (this.position[i].y < 0)
							{
								this.distance[i].y = Math.abs(Math.abs(this.position[i].y) - Math.abs(this.target[i].y));
							}
						}

						// Axes more than 14 units from the target step toward it, with 1 when the
						// target is smaller and 2 when it is larger; closer axes get 3 and snap to
						// the target on the next step.
						if (this.position[i].x > this.target[i].x && Float.valueOf(this.distance[i].x) > 14f)
						{
							this.collisionDir[i].x = 1;
						}
						else if (this.position[i].x < this.target[i].x && Float.valueOf(this.distance[i].x) > 14f)
						{
							this.collisionDir[i].x = 2;
						}
						else
						{
							this.collisionDir[i].x = 3;
						}
						if (this.position[i].y > this.target[i].y && Float.valueOf(this.distance[i].y) > 14f)
						{
							this.collisionDir[i].y = 1;
						}
						else if (this.position[i].y < this.target[i].y && Float.valueOf(this.distance[i].y) > 14f)
						{
							this.collisionDir[i].y = 2;
						}
						else
						{
							this.collisionDir[i].y = 3;
						}

						needsDistance[i] = false;
					}

					// Runs while either axis still has distance left; an axis set to 3 zeroes its
					// own distance on this pass.
					if (Float.valueOf(this.distance[i].x) > 0f || Float.valueOf(this.distance[i].y) > 0f)
					{
						if (this.collisionDir[i].x == 1)
						{
							this.distance[i].x -= step;
							this.position[i].x -= step;
						}
						else if (this.collisionDir[i].x == 2)
						{
							this.distance[i].x -= step;
							this.position[i].x += step;
						}
						else if (this.collisionDir[i].x == 3)
						{
							this.distance[i].x = 0f;
							this.position[i].x = this.target[i].x;
						}
						if (this.collisionDir[i].y == 1)
						{
							this.distance[i].y -= step;
							this.position[i].y -= step;
						}
						else if (this.collisionDir[i].y == 2)
						{
							this.distance[i].y -= step;
							this.position[i].y += step;
						}
						else if (this.collisionDir[i].y == 3)
						{
							this.distance[i].y = 0f;
							this.position[i].y = this.target[i].y;
						}

						// With repeat set, a slot whose axes have both snapped writes its final
						// position to the sprite and is deactivated at once.
						if (this.collisionDir[i].y == 3 && this.collisionDir[i].x == 3 && repeat[i])
						{
							sprites[i].setPosition(Math.round(position[i].x), Math.round(position[i].y));
							deactivate(i);
						}


						// Once the remaining distance is within 14, the next frame snaps that
						// axis; for example position 100, target 40, step 10: distance falls 50,
						// 40, 30, 20, 10, at 10 the axis switches to 3, and it lands on 40 the
						// following frame.
						if (Float.valueOf(this.distance[i].x) <= 14f)
						{
							this.collisionDir[i].x = 3;
						}
						if (Float.valueOf(this.distance[i].y) <= 14f)
						{
							this.collisionDir[i].y = 3;
						}

					}
					else
					{
						// Both distances are used up; only with repeat is the position set to the
						// target and the target-reached flag raised.
						if (repeat[i])
						{
							this.distance[i].x = 0f;
							this.distance[i].y = 0f;
							this.position[i].x = this.target[i].x;
							this.position[i].y = this.target[i].y;
							this.events[i][1] = true;
						}
					}
				}
			}
			// Moving ====================================================================
			else if (this.state[i] == 4 || this.state[i] == 6)
			{
				if (Boolean.valueOf(active[i]))
				{
					// States 4 and 6 move at a constant step in moveDir; with hasTarget set, each
					// axis is clamped at its target so it cannot overshoot.
					float step = Float.valueOf(applyScale(i, (float)this.speed[i])) * dt;
					if (Integer.valueOf(this.moveDir[i].x).equals(1))
					{
						this.position[i].x += step;
						if (hasTarget[i] && this.target[i].x < this.position[i].x) this.position[i].x = this.target[i].x;
					}
					else if (Integer.valueOf(this.moveDir[i].x).equals(2))
					{
						this.position[i].x -= step;
						if (hasTarget[i] && this.target[i].x > this.position[i].x) this.position[i].x = this.target[i].x;
					}
					if (Integer.valueOf(this.moveDir[i].y).equals(1))
					{
						this.position[i].y += step;
						if (hasTarget[i] && this.target[i].y < this.position[i].y) this.position[i].y = this.target[i].y;
					}
					else if (Integer.valueOf(this.moveDir[i].y).equals(2))
					{
						this.position[i].y -= step;
						if (hasTarget[i] && this.target[i].y > this.position[i].y) this.position[i].y = this.target[i].y;
					}
					// Stop drawing when out of screen bounds
					if (!forceVisible[i] && this.position[i].x < StartScreen.screenWidth && this.position[i].x > 0 - sprites[i].getWidth2() &&
							this.position[i].y < StartScreen.screenHeight && this.position[i].y > 0 - sprites[i].getHeight2())
					{
						// The visible region runs from minus the sprite's getWidth2 up to
						// screenWidth horizontally, and likewise with getHeight2 and screenHeight;
						// forceVisible keeps drawing on wherever the sprite is.
						sprites[i].setDrawEnabled(true);
					}
					else if (!forceVisible[i])
					{
						sprites[i].setDrawEnabled(false);
					}
					else
					{
						sprites[i].setDrawEnabled(true);
					}
				}
			}
			// Tweening runs regardless of state, moving tweenPos toward tweenTarget by tweenVel
			// times the scaled tween speed.
			if (tweening[i])
			{
				if (Boolean.valueOf(active[i]))
				{
					float step = Float.valueOf(applyScale(i, (float)this.tweenSpeed[i])) * dt;

					this.tweenPos[i].x += this.tweenVel[i].x * step;
					this.tweenPos[i].y += this.tweenVel[i].y * step;

					float tweenSpeedX = Math.abs(tweenPos[i].x - tweenTarget[i].x);
					float tweenSpeedY = Math.abs(tweenPos[i].y - tweenTarget[i].y);

					// Within 3 units of the target an axis stops changing; only with repeat are
					// both axes snapped and the tween-done flag set once both are that close.
					if (tweenSpeedX < 3f) tweenVel[i].x = 0f;
					if (tweenSpeedY < 3f) tweenVel[i].y = 0f;

					if (repeat[i])
					{
						if (Float.valueOf(tweenSpeedX) < 3f && Float.valueOf(tweenSpeedY) < 3f)
						{
							tweenPos[i].x = tweenTarget[i].x;
							tweenPos[i].y = tweenTarget[i].y;
							events[i][2] = true;
						}
					}
				}
			}

			if (this.fading[i])
			{
				if (Boolean.valueOf(active[i]))
				{
					// fadeStep's sign sets the direction; crossing alphaTarget clamps alpha to it
					// and marks the fade done, while a fadeStep of 0 meets neither test and alpha
					// stays put.
					float step = Float.valueOf(fadeStep[i]) * dt;

					this.alpha[i] += step;
					if ((fadeStep[i] < 0 && this.alpha[i] <= this.alphaTarget[i]) ||
							(fadeStep[i] > 0 && this.alpha[i] >= this.alphaTarget[i]))
					{
						this.alpha[i] = this.alphaTarget[i];
						this.events[i][5] = true;
					}
				}
			}

			if (Boolean.valueOf(active[i]))
			{
				// States 0, 1 and 4 push the rounded position to the sprite; state 6 moves only
				// internally here.
				if (this.state[i] == 1 || this.state[i] == 4 || this.state[i] == 0)
				{
					sprites[i].setPosition(Math.round(position[i].x), Math.round(position[i].y));
				}
				if (tweening[i])
				{
					sprites[i].setSizeAll(Math.round(tweenPos[i].x),
							Math.round(tweenPos[i].y));
				}
				if (fading[i])
				{
					sprites[i].setTintAlpha(Math.round(alpha[i]));
					sprites[i].setAlphaAll(Math.round(alpha[i]));
				}
				// The move-arrived flag needs exact float equality on both axes, which the
				// clamping in states 4 and 6 or the snapping in state 1 produces.
				if ((this.hasTarget[i]) && Float.valueOf(target[i].y).equals(position[i].y) && Float.valueOf(target[i].x).equals(position[i].x) )
				{
					this.events[i][4] = true;
				}
				if (isFinished(i))
				{
					// Deactivation sets all flags true, so the slot stops updating until a setter
					// reactivates it.
					deactivate(i);
				}
			}
		}
	}

	public boolean isFinished(int index)
	{
		// True only when all eight flags are set; no method in this class clears flags 0, 3, 6 or
		// 7, so flags 1, 2, 4 and 5 decide the result.
		for (int i = 0; i < this.events[index].length; i++)
		{
			if (!this.events[index][i]) return false;
		}

		return true;
	}

	public void setFadeEnabled(Sprite sprite, boolean state)
	{
		// Turns fading on or off for the sprite's slot without resetting alpha, fadeStep or the
		// fade-done flag; startFade sets those.
		currentIndex = sprite.getSelectedIndex();

		this.fading[currentIndex] = state;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so the content mask is 0.
		return 0;
	}

	public void resetDistances()
	{
		// Forces the next state-1 update of each of the first count slots to recompute distance
		// and direction.
		for (int i = 0; i < count; i++)
		{
			needsDistance[i] = true;
		}
	}

	public float getTargetX(int index)
	{
		return this.target[index].x;
	}

	public float getTargetY(int index)
	{
		return this.target[index].y;
	}

	public void startFade(Sprite sprite, int toAlpha, int amount)
	{
		// Starts from the sprite's current alphaValue and flips the step's sign when fading down,
		// so amount is a positive rate; for example 255 to 0 with amount 50 gives fadeStep -50,
		// and at delta 16 (dt 0.16) alpha drops 8 per frame, passing 0 on the 32nd frame and
		// clamping there.
		int i = sprite.getSelectedIndex();
		currentIndex = i;
		alpha[i] = sprite.alphaValue;
		alphaTarget[i] = toAlpha;
		fading[i] = true;
		fadeStep[i] = amount;
		if (alphaTarget[i] < alpha[i]) fadeStep[i] = fadeStep[i] * -1;
		// refreshFromSprite clears the fade-done flag and activates the slot; in states 1 and 4 it
		// also re-reads the sprite's position.
		refreshFromSprite(sprite);
	}

	// Tell animator to move sprite to new position
	public void moveToX(Sprite spr, float x)
	{
		// Keeps the sprite's current y so only x changes; set the slot's state first, because
		// refreshFromSprite chooses its setup from that state.
		currentIndex = spr.getSelectedIndex();
		this.hasTarget[currentIndex] = true;
		this.target[currentIndex].x = x;
		this.target[currentIndex].y = spr.getY();
		refreshFromSprite(spr);
	}

	public void moveTo(Sprite sprite, float x, float y)
	{
		// Sets both target axes; as with moveToX, the slot's state decides how refreshFromSprite
		// prepares the move.
		currentIndex = sprite.getSelectedIndex();
		this.hasTarget[currentIndex] = true;
		this.target[currentIndex].x = x;
		this.target[currentIndex].y = y;
		refreshFromSprite(sprite);
	}

	// Tell animator to move sprite to new position
	public void moveToY(Sprite spr, float y)
	{
		currentIndex = spr.getSelectedIndex();
		this.hasTarget[currentIndex] = true;
		this.target[currentIndex].y = y;
		this.target[currentIndex].x = spr.getX();
		refreshFromSprite(spr);
	}

	// Tell animator to move sprite to new position with a set speed
	public void moveToYSpeed(Sprite spr, float y, int speed)
	{
		currentIndex = spr.getSelectedIndex();
		this.hasTarget[currentIndex] = true;
		this.target[currentIndex].y = y;
		// Unlike moveToY, also copies the sprite's x into position and replaces the slot's speed
		// before refreshFromSprite runs.
		this.target[currentIndex].x = this.position[currentIndex].x = spr.getX();
		this.speed[currentIndex] = speed;
		refreshFromSprite(spr);
	}

	public void setState(int index, int state)
	{
		this.state[index] = state;
	}

	public void setForceVisible(int index, boolean b)
	{
		this.forceVisible[index] = b;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setPosition(Sprite sprite, float x, float y)
	{
		currentIndex = sprite.getSelectedIndex();
		// Snaps start, position and target together and puts the slot in state 0, so the next
		// update writes this position to the sprite and, with hasTarget set and position equal to
		// target, raises move-arrived; other flags are left as they are, so if they are all true
		// the slot is deactivated on that same update.
		hasTarget[currentIndex] = true;
		this.startPos[currentIndex].x = this.position[currentIndex].x = this.target[currentIndex].x = x;
		this.startPos[currentIndex].y = this.position[currentIndex].y = this.target[currentIndex].y = y;
		state[currentIndex] = 0;
		changed[currentIndex] = false;
		active[currentIndex] = true;
	}

	public void setScaled(int index, boolean scaled)
	{
		scaleEnabled[index] = scaled;
	}

	public void setHalfSpeed(int index, boolean scaled)
	{
		halfSpeed[index] = scaled;
	}

	/**
	 * Sends ten-slot entry b straight to the limit: both bounce modes are zeroed so no axis moves,
	 * the pending reset snaps posX and posY to the limit on the next advance, and the equality
	 * check then clears moving in that same call.
	 */
	public void setLimit(int b, float pbX, float pbY) {
		currentIndex = b;
		hasLimit[b] = true;
		limit[b].x = pbX;
		limit[b].y = pbY;
		bounceMode[b].x = 0;
		bounceMode[b].y = 0;
		pendingReset[b] = true;
		moving[b] = true;
	}

	/**
	 * Stores the caller's arrays by reference, so changes made by advance appear directly in them.
	 */
	public void setPositionArrays(float[] x, float[] y) { posX = x; posY = y; }

	public void setPositionAt(int index, int x, int y)
	{
		this.position[index].x = x;
		this.position[index].y = y;
	}

	public void startMoveTo(Sprite sprite, int toX, int toY, int spd)
	{
		currentIndex = sprite.getSelectedIndex();
		// toX and toY are used directly as moveDir codes (1 positive, 2 negative, anything else no
		// motion) since refreshFromSprite is not called here; position comes from the sprite and
		// only the move-arrived flag is cleared.
		this.state[currentIndex] = 4;
		this.events[currentIndex][4] = false;
		this.moveDir[currentIndex].x = toX;
		this.moveDir[currentIndex].y = toY;
		this.speed[currentIndex] = spd;
		this.position[currentIndex].x = sprite.getX();
		this.position[currentIndex].y = sprite.getY();
		this.active[currentIndex] = true;

	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		int[] tempInt;
		int[] tempInt2;
		float[] tempFloat;
		float[] tempFloat2;
		// capacity goes first so the reading constructor can allocate arrays of the right length
		// before reading the rest in this exact order.
		out.writeInt(capacity);
		out.writeInt(currentIndex);
		out.writeInt(this.count);
		out.writeIntArray(speed);
		out.writeIntArray(tweenSpeed);
		out.writeIntArray(fadeStep);
		out.writeIntArray(state);
		tempInt = new int[capacity];
		tempInt2 = new int[capacity];
		tempFloat = new float[capacity];
		tempFloat2 = new float[capacity];
		// Points are split into an x array and a y array, and the temporary arrays are reused for
		// each field in turn.
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = collisionDir[i].x;
			tempInt2[i] = collisionDir[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = moveDir[i].x;
			tempInt2[i] = moveDir[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = tweenStart[i].x;
			tempInt2[i] = tweenStart[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = anchor[i].x;
			tempInt2[i] = anchor[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = tweenTarget[i].x;
			tempInt2[i] = tweenTarget[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempInt[i] = homePos[i].x;
			tempInt2[i] = homePos[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = startPos[i].x;
			tempFloat2[i] = startPos[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = distance[i].x;
			tempFloat2[i] = distance[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = tweenVel[i].x;
			tempFloat2[i] = tweenVel[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = target[i].x;
			tempFloat2[i] = target[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = position[i].x;
			tempFloat2[i] = position[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < capacity; i++)
		{
			tempFloat[i] = tweenPos[i].x;
			tempFloat2[i] = tweenPos[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		out.writeBooleanArray(hasTarget);
		out.writeBooleanArray(changed);
		out.writeBooleanArray(needsDistance);
		out.writeBooleanArray(active);
		out.writeBooleanArray(scaleEnabled);
		out.writeBooleanArray(forceVisible);
		out.writeBooleanArray(repeat);
		out.writeBooleanArray(tweening);
		out.writeBooleanArray(paused);
		out.writeBooleanArray(fading);
		out.writeFloatArray(alpha);
		out.writeFloatArray(alphaTarget);
		for (int i = 0; i < capacity; i++)
		{
			out.writeBooleanArray(events[i]);
		}

		// The ten-slot section uses its own length-10 temporaries.
		tempInt = new int[10];
		tempInt2 = new int[10];
		tempFloat = new float[10];
		tempFloat2 = new float[10];
		for (int i = 0; i < 10; i++)
		{
			tempInt[i] = bounceMode[i].x;
			tempInt2[i] = bounceMode[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < 10; i++)
		{
			tempInt[i] = velocity[i].x;
			tempInt2[i] = velocity[i].y;
		}
		out.writeIntArray(tempInt);
		out.writeIntArray(tempInt2);
		for (int i = 0; i < 10; i++)
		{
			tempFloat[i] = limit[i].x;
			tempFloat2[i] = limit[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);

		for (int i = 0; i < 10; i++)
		{
			tempFloat[i] = frameVelocity[i].x;
			tempFloat2[i] = frameVelocity[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);
		for (int i = 0; i < 10; i++)
		{
			tempFloat[i] = lastDelta[i].x;
			tempFloat2[i] = lastDelta[i].y;
		}
		out.writeFloatArray(tempFloat);
		out.writeFloatArray(tempFloat2);

		out.writeIntArray(spinRate);
		out.writeBooleanArray(moving);
		out.writeBooleanArray(halfSpeed);
		out.writeBooleanArray(hasLimit);
		out.writeBooleanArray(pendingReset);
		out.writeFloatArray(spin);
	}

	/**
	 * Starts continuous motion for ten-slot entry index: mode and mode2 pick the x and y
	 * directions (1 adds, 2 subtracts) and the velocities are stored as integers for
	 * updateVelocity; with hasLimit cleared, advance never stops the entry by itself.
	 */
	public void setRebound(int index, int mode, int mode2, int velocityX, int velocityY) {
		this.hasLimit[index] = false;
		this.bounceMode[index].x = mode;
		this.bounceMode[index].y = mode2;
		this.velocity[index].x = velocityX;
		this.velocity[index].y = velocityY;
		moving[index] = true;
	}

	public void syncToSprite(Sprite sprite) {
		// refreshFromSprite sets currentIndex again itself, so the result is the same as calling
		// it directly.
		currentIndex = sprite.getSelectedIndex();
		refreshFromSprite(sprite);
	}

	void refreshFromSprite(Sprite sprite)
	{
		// Prepares the sprite's slot for a new run from its state and active effects, clears the
		// matching completion flags, and reactivates it.
		currentIndex = sprite.getSelectedIndex();
		if (state[currentIndex] == 1)
		{
			// State 1 restarts from the sprite's coordinates and recomputes distance and direction
			// on the next update.
			startPos[currentIndex].x = position[currentIndex].x = sprite.getX();
			startPos[currentIndex].y = position[currentIndex].y = sprite.getY();
			events[currentIndex][1] = false;
			needsDistance[currentIndex] = true;

		}
		else if (state[currentIndex] == 4)
		{
			startPos[currentIndex].x = position[currentIndex].x = sprite.getX();
			startPos[currentIndex].y = position[currentIndex].y = sprite.getY();
			// Only axes with a nonzero moveDir are re-aimed at the target, and a target equal to
			// the position counts as decreasing, giving 2.
			if (moveDir[currentIndex].x != 0)
			{
				// Moving right
				if (target[currentIndex].x > position[currentIndex].x)
				{
					moveDir[currentIndex].x = 1;
				}
				// Moving left
				else
				{
					moveDir[currentIndex].x = 2;
				}
			}
			if (moveDir[currentIndex].y != 0)
			{
				// Moving down
				if (target[currentIndex].y > position[currentIndex].y)
				{
					moveDir[currentIndex].y = 1;
				}
				// Moving up
				else
				{
					moveDir[currentIndex].y = 2;
				}
			}
			events[currentIndex][4] = false;
		}

		if (tweening[currentIndex])
		{
			// Restarts the tween from the current size truncated to int, with velocity equal to
			// the gap divided by 10000; for example 100 to 200 gives 0.01, so a scaled tween speed
			// of 50 at dt 0.16 grows the size by 0.08 per frame.
			tweenStart[currentIndex].y = (int) tweenPos[currentIndex].y;
			tweenStart[currentIndex].x = (int) tweenPos[currentIndex].x;
			tweenVel[currentIndex].x = (tweenTarget[currentIndex].x - tweenStart[currentIndex].x) / (float) 10000;
			tweenVel[currentIndex].y = (tweenTarget[currentIndex].y - tweenStart[currentIndex].y) / (float) 10000;
			events[currentIndex][2] = false;
		}
		if (fading[currentIndex])
		{
			events[currentIndex][5] = false;
		}
		changed[currentIndex] = false;
		active[currentIndex] = true;
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<SpriteGroup> CREATOR
			= new Parcelable.Creator<SpriteGroup>()
	{
		@Override
		public SpriteGroup createFromParcel(Parcel in)
		{
			return new SpriteGroup(in);
		}


		@Override
		public SpriteGroup[] newArray(int size)
		{
			return new SpriteGroup[size];
		}
	};
}
