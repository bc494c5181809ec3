/*
 * Animates a fixed number of particle-emitter slots held as parallel arrays, where one index
 * describes one emitter, and writes the results back onto ParticleEmitter objects. The start
 * methods pick a slot from e.getCount() and store a goal, a speed or a fade target. All of them
 * except startPointMove then call updateFromSprite, which reads the slot's stored mode, clears
 * that mode's done flag and activates the slot. update steps each active slot among the first
 * activeCount: mode 1 walks toward goalPositions and snaps when close, mode 2 moves
 * subpixelPositions toward targetPositions, mode 4 moves at constant speed on chosen axes, and a
 * fade steps alpha toward targetAlpha. An active slot whose done flags are all true is reset, and
 * all slot state, including the ten-entry tables, is written to and rebuilt from a Parcel in one
 * fixed order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Every per-slot array below has capacity entries. An emitter's slot is the value its getCount()
 * returns, so that value must lie in 0..capacity-1 and also below activeCount for update to
 * animate it.
 */
public class EmitterAnimator implements Parcelable {
    /**
     * Slot chosen by the most recent start or updateFromSprite call; it is also written to the
     * parcel.
     */
    int activeIndex=0;
    /**
     * Number of leading slots that update, resetAll and markAllDirty visit; it is set through
     * setActiveCount or read back from a parcel.
     */
    int activeCount=0;
    /**
     * Length of every per-slot array; the parcel constructor passes it to the sizing constructor
     * before anything else is read.
     */
    int capacity;
    /**
     * Step speed for modes 1 and 4, converted by scaleToDensity each frame; the constructor sets
     * it to 70.
     */
    int[] intensities;
    /**
     * Step speed for mode 2, converted the same way as intensities.
     */
    int[] moveSpeeds;
    /**
     * Signed fade step: startFade makes it negative when the target alpha is below the emitter's
     * alpha.
     */
    int[] fadeRates;
    /**
     * Movement mode per slot: 1, 2 and 4 have their own branches in update, and mode 0 (the array
     * default) only pushes currentPositions to the emitter.
     */
    int[] modes;
    /**
     * Mode 1 axis codes: 1 moves toward smaller values, 2 toward larger values, and 3 snaps that
     * axis to the goal.
     */
    Point[] directions;
    /**
     * Mode 4 axis codes: 1 adds the step, 2 subtracts it, and any other value leaves the axis
     * still.
     */
    Point[] moveDirections;
    /**
     * Mode 1 distance still to travel on each axis, measured when needsRecalc is set and reduced
     * by each step.
     */
    PointF[] remainingDistances;
    /**
     * Mode 2 per-axis velocity, one ten-thousandth of the span to targetPositions, zeroed per axis
     * once within 3 units.
     */
    PointF[] velocities;
    /**
     * Integer copy of subpixelPositions taken by updateFromSprite as the base for the mode 2
     * velocity.
     */
    Point[] positions;
    Point[] lastPositions;
    /**
     * Float position for modes 0, 1 and 4; update sends it to the emitter through setPosition.
     */
    PointF[] currentPositions;
    /**
     * Mode 2 float state; update sends it rounded to the emitter through setSize rather than
     * setPosition.
     */
    PointF[] subpixelPositions;
    /**
     * When set, mode 4 clamps movement at goalPositions, and update marks done flag 4 once the
     * position equals the goal exactly.
     */
    boolean[] hasTarget;
    boolean[] dirty;
    /**
     * Asks the next mode 1 step to measure remainingDistances and choose directions again.
     */
    boolean[] needsRecalc;
    /**
     * Only active slots are stepped or written back to their emitter; resetParticle clears it.
     */
    boolean[] active;
    boolean[] enabled;
    boolean[] repeatable;
    boolean[] fadesAlpha;
    boolean[][] doneFlags; // per-emitter completion flags; 1, 2 and 4 track the movement modes, 5 the fade
    /**
     * Current alpha for fading slots; the constructor starts it at 255, and update applies it
     * through setAlpha.
     */
    float[] alpha;
    float[] targetAlpha;
    /**
     * Destination for mode 2, compared against subpixelPositions with a tolerance of 3.
     */
    Point[] targetPositions;
    Point[] originPositions;
    PointF[] startPositions;
    /**
     * Destination for modes 1 and 4; the startMove methods fill one axis and copy the emitter's
     * current value into the other.
     */
    PointF[] goalPositions;

    /**
     * These ten-entry tables have a fixed length independent of capacity and are parceled in loops
     * that run to 10, so they must keep exactly ten entries.
     */
    Point[] fixedPoints = new Point[10];
    PointF[] fixedOffsets = new PointF[10];
    Point[] targetPoints = new Point[10];
    int[] types = new int[10];
    boolean[] pausedFlags = new boolean[10];
    boolean[] stoppedFlags = new boolean[10];
    boolean[] hiddenFlags = new boolean[10];
    PointF[] restOffsets = new PointF[10];
    float[] speeds = new float[10];
    PointF[] startOffsets = new PointF[10];

    /**
     * Halves the value, rounds it and converts it with DensityUtils.dpToPx; for example 70 becomes
     * 35 and 5 becomes 3, because Math.round rounds 2.5 up.
     */
    private float scaleToDensity(float val) {
        return DensityUtils.dpToPx(Math.round(val / 2));
    }

    /**
     * A slot is finished only when every column of its done-flag row is true; columns no code
     * clears stay true after a reset, so only the cleared flags for modes 1, 2 and 4 and the fade
     * can keep a slot running.
     */
    public boolean isFinished(int i){
        for(int d=0;d<doneFlags[i].length;d++) {
            if(!doneFlags[i][d]){
                return false;
            }
        }
        return true;
    }

    /**
     * Sets needsRecalc for each of the first activeCount slots, so the next mode 1 step measures
     * distance and direction again from the current position.
     */
    public void markAllDirty(){
        for(int d=0;d<activeCount;d++) {
            needsRecalc[d] = true;
        }
    }

    /**
     * Starts an alpha fade from the emitter's alpha toward targetVal. The rate is stored as a
     * positive number and flipped when fading down: with alpha 255, target 0 and speed 51 the
     * stored rate is -51.
     */
    public void startFade(ParticleEmitter e, int targetVal, int speedVal){
        activeIndex = e.getCount();
        alpha[activeIndex] = e.alpha;
        targetAlpha[activeIndex] = targetVal;
        fadesAlpha[activeIndex] = true;
        fadeRates[activeIndex] = speedVal;
        if(targetAlpha[activeIndex]<alpha[activeIndex]) {
            fadeRates[activeIndex] *= -1;
        }
        // fadesAlpha is set before this call, so updateFromSprite clears done flag 5 and the slot
        // cannot finish until the fade reaches its target.
        updateFromSprite(e);
    }
    /**
     * Sets a goal on x only; y keeps the emitter's current value, so for mode 4 the y axis ends up
     * clamped to where it already is.
     */
    public void startMoveX(ParticleEmitter e, float val){
        activeIndex = e.getCount();
        hasTarget[activeIndex] = true;
        goalPositions[activeIndex].x = val;
        goalPositions[activeIndex].y = e.getY();
        // The slot's mode is not set here; what the goal does depends on the mode already stored
        // for the slot.
        updateFromSprite(e);
    }

    /**
     * Same as startMoveX but also replaces the slot's mode 1 and 4 speed.
     */
    public void startMoveXWithSpeed(ParticleEmitter e, float val, int speed){
        activeIndex = e.getCount();
        hasTarget[activeIndex] = true;
        goalPositions[activeIndex].x = val;
        goalPositions[activeIndex].y = e.getY();
        intensities[activeIndex] = speed;
        updateFromSprite(e);
    }

    /**
     * Mirror of startMoveX for the y axis, pinning x to the emitter's current value.
     */
    public void startMoveY(ParticleEmitter e, float val){
        activeIndex = e.getCount();
        hasTarget[activeIndex] = true;
        goalPositions[activeIndex].y = val;
        goalPositions[activeIndex].x = e.getX();
        updateFromSprite(e);
    }

    /**
     * Sets the mode 1 and 4 speed of a slot given by index instead of by an emitter.
     */
    public void setSpeed(int index, int value) {
        intensities[index] = value;
    }

    public void setEnabled(int index, boolean val){
        enabled[index] = val;
    }

    /**
     * Slots at or beyond this count are skipped by update, resetAll and markAllDirty.
     */
    public void setActiveCount(int val){
        activeCount=val;
    }

    /**
     * Puts the slot into mode 4 with raw axis codes vx and vy. It does not call updateFromSprite,
     * so the codes are used as given: 1 moves up the axis, 2 moves down it, and 0 holds it still.
     */
    public void startPointMove(ParticleEmitter e, int vx, int vy, int speed){

        activeIndex = e.getCount();
        modes[activeIndex] = 4;
        doneFlags[activeIndex][4] = false;
        moveDirections[activeIndex].x = vx;
        moveDirections[activeIndex].y = vy;
        intensities[activeIndex] = speed;
        // The start point is copied from the emitter so the first step continues from where the
        // emitter is drawn.
        currentPositions[activeIndex].x = e.getX();
        currentPositions[activeIndex].y = e.getY();
        active[activeIndex]=true;
    }

    /**
     * Prepares the slot's stored mode for a new run, clearing that mode's done flag, then marks
     * the slot active. It is called after the goal fields are written, because mode 4 reads
     * goalPositions here to choose its axis codes.
     */
    void updateFromSprite(ParticleEmitter e) {
        activeIndex = e.getCount();
        // Mode 1 restarts from the emitter's position and sets needsRecalc, so the next update
        // measures the remaining distance and picks the axis directions.
        if(modes[activeIndex]==1) {
            doneFlags[activeIndex][1] = false;
            startPositions[activeIndex].x = currentPositions[activeIndex].x = e.getX();
            startPositions[activeIndex].y = currentPositions[activeIndex].y = e.getY();
            needsRecalc[activeIndex] = true;
        } else if(modes[activeIndex]==2){
            doneFlags[activeIndex][2] = false;
            positions[activeIndex].y = (int)subpixelPositions[activeIndex].y;
            positions[activeIndex].x = (int)subpixelPositions[activeIndex].x;
            velocities[activeIndex].x = (targetPositions[activeIndex].x - positions[activeIndex].x) / 10000f;
            velocities[activeIndex].y = (targetPositions[activeIndex].y - positions[activeIndex].y) / 10000f;
        } else if(modes[activeIndex]==4){
            doneFlags[activeIndex][4] = false;
            startPositions[activeIndex].x = currentPositions[activeIndex].x = e.getX();
            startPositions[activeIndex].y = currentPositions[activeIndex].y = e.getY();
            // Example: a goal x of 300 with the emitter at x 100 gives code 1 (add); a goal of 100
            // or less gives code 2 (subtract), including a goal equal to the current x.
            if(moveDirections[activeIndex].x!=0) {
                if (goalPositions[activeIndex].x > currentPositions[activeIndex].x) {
                    moveDirections[activeIndex].x = 1;
                } else {
                    moveDirections[activeIndex].x = 2;
                }
            }
            if(moveDirections[activeIndex].y!=0) {
                if (goalPositions[activeIndex].y > currentPositions[activeIndex].y) {
                    moveDirections[activeIndex].y = 1;
                } else {
                    moveDirections[activeIndex].y = 2;
                }
            }
        }
        // The fade flag is cleared only when a fade is pending, so a non-fading slot is not held
        // open by flag 5.
        if(fadesAlpha[activeIndex]) doneFlags[activeIndex][5] = false;
        dirty[activeIndex] = false;
        active[activeIndex] = true;
    }

    /**
     * Resets each of the first activeCount slots.
     */
    public void resetAll(){
        for(int d=0;d<activeCount;d++) {
            resetParticle(d);

        }

    }

    public void resetIndex(int index){
        resetParticle(index);
    }

    /**
     * Clears active and sets every done flag, which stops update from stepping or writing this
     * slot. The row length is read from row 0, since every row is built 8 long.
     */
    public void resetParticle(int index){
        active[index] = false;
        for(int d=0;d<doneFlags[0].length;d++) {
            doneFlags[index][d] = true;
        }
    }

    /**
     * Advances each active slot by one frame and writes the result to the matching emitter; aE is
     * indexed by slot and must have at least activeCount entries. It is synchronized so that two
     * update calls cannot interleave on the same instance.
     */
    public synchronized void update(ParticleEmitter[] aE, float ft) {

        // The frame time is divided by 100, so every step below is the speed times ft/100; an ft
        // of 50 scales each step by 0.5.
        ft/=100;
        for(int d=0;d<activeCount;d++) {
            // Slots without an emitter are skipped entirely, including their fade and reset.
            if(aE[d] == null) continue;
            if(modes[d]==1){
                if (active[d]) {
                    // Pixel distance moved this frame on each moving axis, shared by both axes, so
                    // diagonal moves travel farther than straight ones.
                    float addThis = ((scaleToDensity((float) intensities[d])) * ft);
                    if (needsRecalc[d]) {
                        // distance from the current position to the goal on each axis
                        if (goalPositions[d].x >= 0) {
                            if (currentPositions[d].x >= 0) {
                                remainingDistances[d].x = Math.abs(currentPositions[d].x - goalPositions[d].x);
                            } else if (currentPositions[d].x < 0) {
                                remainingDistances[d].x = (Math.abs(currentPositions[d].x) + goalPositions[d].x);
                            }
                        } else if (goalPositions[d].x < 0) {
                            if (currentPositions[d].x >= 0) {
                                remainingDistances[d].x = (Math.abs(goalPositions[d].x) + currentPositions[d].x);
                            } else if (currentPositions[d].x < 0) {
                                remainingDistances[d].x = Math.abs(Math.abs(currentPositions[d].x) - (Math.abs(goalPositions[d].x)));
                            }
                        }
                        if (goalPositions[d].y >= 0) {
                            if (currentPositions[d].y >= 0) {
                                remainingDistances[d].y = Math.abs((currentPositions[d].y) - goalPositions[d].y);
                            } else if (currentPositions[d].y < 0) {
                                remainingDistances[d].y = (Math.abs(currentPositions[d].y) + goalPositions[d].y);
                            }
                        } else if (goalPositions[d].y < 0) {
                            if (currentPositions[d].y >= 0) {
                                remainingDistances[d].y = (Math.abs(goalPositions[d].y) + currentPositions[d].y);
                            } else if (currentPositions[d].y < 0) {
                                remainingDistances[d].y = Math.abs(Math.abs(currentPositions[d].y) - (Math.abs(goalPositions[d].y)));
                            }
                        }
                        // An axis moves only if more than 14 units remain; otherwise it gets code
                        // 3 and snaps. For example a current x of 100 and a goal of 40 give 60
                        // remaining and code 1.
                        if ((currentPositions[d].x > goalPositions[d].x) && (remainingDistances[d].x > 14)) {
                            directions[d].x = 1;
                        } else if ((currentPositions[d].x < goalPositions[d].x) && (remainingDistances[d].x > 14)) {
                            directions[d].x = 2;
                        } else {
                            directions[d].x = 3;
                        }
                        if ((currentPositions[d].y > goalPositions[d].y) && (remainingDistances[d].y > 14)) {
                            directions[d].y = 1;
                        } else if ((currentPositions[d].y < goalPositions[d].y) && (remainingDistances[d].y > 14)) {
                            directions[d].y = 2;
                        } else {
                            directions[d].y = 3;
                        }
                        needsRecalc[d] = false;
                    }
                    // Runs while either axis has distance left. Trace with a step of 25 from x 100
                    // to goal 40: remaining drops from 60 to 35 and then to 10 (x is 50), the axis
                    // turns to code 3, and on the next frame x snaps to 40.
                    if (((remainingDistances[d].x) > 0) || ((remainingDistances[d].y) > 0)) {
                        if (directions[d].x == 1) {
                            remainingDistances[d].x -= addThis;
                            currentPositions[d].x -= addThis;
                        } else if (directions[d].x == 2) {
                            remainingDistances[d].x -= addThis;
                            currentPositions[d].x += addThis;
                        } else if (directions[d].x == 3) {
                            remainingDistances[d].x = 0;
                            currentPositions[d].x = goalPositions[d].x;
                        }
                        if (directions[d].y == 1) {
                            remainingDistances[d].y -= addThis;
                            currentPositions[d].y -= addThis;
                        } else if (directions[d].y == 2) {
                            remainingDistances[d].y -= addThis;
                            currentPositions[d].y += addThis;
                        } else if (directions[d].y == 3) {
                            remainingDistances[d].y = 0;
                            currentPositions[d].y = goalPositions[d].y;
                        }
                        // When both axes have snapped, a repeatable slot is reset at once;
                        // resetting sets every done flag and clears active, so the goal is
                        // pushed to the emitter first.
                        if((directions[d].y == 3) && (directions[d].x == 3)){
                            if(repeatable[d]){
                                aE[d].setPosition(Math.round(currentPositions[d].x), Math.round(currentPositions[d].y));
                                resetParticle(d);
                            }
                        }
                        // An axis that comes within 14 units is switched to snapping, which takes
                        // effect on the next frame rather than this one.
                        if (remainingDistances[d].x <= 14) {
                            directions[d].x = 3;
                        }
                        if (remainingDistances[d].y <= 14) {
                            directions[d].y = 3;
                        }
                    } else {
                        // Both distances are used up; only a repeatable slot is pinned to the goal
                        // here and gets its mode 1 done flag.
                        if (repeatable[d]) {
                            remainingDistances[d].x = 0;
                            remainingDistances[d].y = 0;
                            currentPositions[d].x = goalPositions[d].x;
                            currentPositions[d].y = goalPositions[d].y;
                            doneFlags[d][1] = true;
                        }
                    }
                }
            } else if(modes[d]==2){
                if (active[d]) {
                    // Mode 2 moves by velocity times the scaled step; with a velocity of 0.04 and
                    // a step of 25 the x value grows by 1 per frame.
                    float addThis = ((scaleToDensity((float) moveSpeeds[d])) * ft);
                    subpixelPositions[d].x += velocities[d].x * addThis;
                    subpixelPositions[d].y += velocities[d].y * addThis;
                    float remainingX = Math.abs(subpixelPositions[d].x - targetPositions[d].x);
                    float remainingY = Math.abs(subpixelPositions[d].y - targetPositions[d].y);
                    // Each axis stops on its own once within 3 units of the target.
                    if (remainingX < 3) {
                        velocities[d].x = 0;
                    }
                    if (remainingY < 3) {
                        velocities[d].y = 0;
                    }
                    // A repeatable slot lands exactly on the target and marks mode 2 done only
                    // when both axes are within tolerance.
                    if((repeatable[d]) && (remainingX < 3) && (remainingY < 3)){
                        subpixelPositions[d].x = targetPositions[d].x;
                        subpixelPositions[d].y = targetPositions[d].y;
                        doneFlags[d][2] = true;
                    }
                }
            } else if(modes[d]==4){
                if (active[d]) {
                    // Mode 4 moves each axis by a fixed step according to its code;
                    // Integer.valueOf(...).equals(1) is the same test as comparing the code with
                    // 1.
                    float addThis = ((scaleToDensity((float) intensities[d])) * ft);
                        if(Integer.valueOf(moveDirections[d].x).equals(1)){
                            currentPositions[d].x += addThis;
                            // Code 1 increases x, and the clamp stops it from passing a goal above
                            // the start.
                            if(hasTarget[d]) { // stop the movement at the target point
                                if (goalPositions[d].x < currentPositions[d].x) {
                                    currentPositions[d].x = goalPositions[d].x;
                                }
                            }
                        } else if(Integer.valueOf(moveDirections[d].x).equals(2)){
                            currentPositions[d].x -= addThis;
                            if(hasTarget[d]) { // stop the movement at the target point
                                if (goalPositions[d].x > currentPositions[d].x) {
                                    currentPositions[d].x = goalPositions[d].x;
                                }
                            }
                        }
                    // The y axis follows the same rules as x, with code 1 adding and code 2
                    // subtracting.
                    if(Integer.valueOf(moveDirections[d].y).equals(1)){
                        currentPositions[d].y += addThis;
                        if(hasTarget[d]) {
                            if (goalPositions[d].y < currentPositions[d].y) {
                                currentPositions[d].y = goalPositions[d].y;
                            }
                        }
                     } else if(Integer.valueOf(moveDirections[d].y).equals(2)){
                        currentPositions[d].y -= addThis;
                        if(hasTarget[d]) {
                            if (goalPositions[d].y > currentPositions[d].y) {
                                currentPositions[d].y = goalPositions[d].y;
                            }
                        }
                    } else {
                        // When the y code is neither 1 nor 2, this branch calls setActive(true) on
                        // the emitter.
                        aE[d].setActive(true);
                    }
                }
            }

            // The fade runs alongside any movement mode and applies only while the slot is active.
            if (fadesAlpha[d]) {
                if (active[d]) {
                    // The step is rate/255 times the scaled frame time; a rate of -51 with ft at
                    // 0.5 lowers alpha by 0.1 per frame.
                    float addThis = ((float) fadeRates[d] / 255f) * ft;
                    alpha[d] += addThis;
                    // Passing the target in the rate's direction clamps alpha to it and marks the
                    // fade done.
                    if (((fadeRates[d] < 0) && (alpha[d] <= targetAlpha[d])) || ((fadeRates[d] > 0) && (alpha[d] >= targetAlpha[d]))) {
                        alpha[d] = targetAlpha[d];
                        doneFlags[d][5] = true;
                    }
                }
            }
            // The output method depends on the mode: modes 0 and 1 send rounded positions, mode 2
            // sends a rounded size, and mode 4 sends unrounded floats.
            if(active[d]) {
                if (modes[d] == 1) {
                    aE[d].setPosition(Math.round(currentPositions[d].x), Math.round(currentPositions[d].y));
                } else if (modes[d] == 2) {
                    aE[d].setSize(Math.round(subpixelPositions[d].x), Math.round(subpixelPositions[d].y));
                } else if (modes[d] == 4) {
                    aE[d].setPosition(currentPositions[d].x, currentPositions[d].y);
                } else if (modes[d] == 0) {
                    aE[d].setPosition(Math.round(currentPositions[d].x), Math.round(currentPositions[d].y));
                }
                if (fadesAlpha[d]) {
                    aE[d].setAlpha(alpha[d]);
                }
                // Exact float equality is reached because the mode 1 snap and the mode 4 clamp
                // copy the goal values directly.
                if (hasTarget[d]&&(Float.valueOf(goalPositions[d].y).equals(currentPositions[d].y)) && (Float.valueOf(goalPositions[d].x).equals(currentPositions[d].x))) {
                    doneFlags[d][4] = true;
                }
                // Once all flags are true the slot is reset, so it stops updating from the next
                // frame.
                if(isFinished(d)){
                    resetParticle(d);
                }
            }
        }
    }

    /**
     * Rebuilds an animator through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<EmitterAnimator> CREATOR = new Creator<EmitterAnimator>() {
        @Override
        public EmitterAnimator createFromParcel(Parcel in) {
            return new EmitterAnimator(in);
        }

        @Override
        public EmitterAnimator[] newArray(int size) {
            return new EmitterAnimator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        // Capacity goes first because the reader needs it to allocate every array before filling
        // them.
        p.writeInt(capacity);
        p.writeInt(activeIndex);
        p.writeInt(activeCount);
        p.writeIntArray(intensities);
        p.writeIntArray(moveSpeeds);
        p.writeIntArray(fadeRates);
        p.writeIntArray(modes);
        // These scratch arrays are reused for each point array; every loop overwrites all capacity
        // entries before the array is written.
        int[] dumpX = new int[capacity];
        int[] dumpY = new int[capacity];
        float[] dumpFX = new float[capacity];
        float[] dumpFY = new float[capacity];
        for(int d=0;d<capacity;d++) {
            dumpX[d] = directions[d].x;
            dumpY[d] = directions[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpX[d] = moveDirections[d].x;
            dumpY[d] = moveDirections[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpX[d] = positions[d].x;
            dumpY[d] = positions[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpX[d] = lastPositions[d].x;
            dumpY[d] = lastPositions[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpX[d] = targetPositions[d].x;
            dumpY[d] = targetPositions[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpX[d] = originPositions[d].x;
            dumpY[d] = originPositions[d].y;
        }
        p.writeIntArray(dumpX);
        p.writeIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = startPositions[d].x;
            dumpFY[d] = startPositions[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = remainingDistances[d].x;
            dumpFY[d] = remainingDistances[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = velocities[d].x;
            dumpFY[d] = velocities[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = goalPositions[d].x;
            dumpFY[d] = goalPositions[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = currentPositions[d].x;
            dumpFY[d] = currentPositions[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            dumpFX[d] = subpixelPositions[d].x;
            dumpFY[d] = subpixelPositions[d].y;
        }
        p.writeFloatArray(dumpFX);
        p.writeFloatArray(dumpFY);

        // Boolean arrays are written whole; their lengths must equal capacity for the reader,
        // which fills arrays of that size.
        p.writeBooleanArray(hasTarget);
        p.writeBooleanArray(dirty);
        p.writeBooleanArray(needsRecalc);
        p.writeBooleanArray(active);
        p.writeBooleanArray(enabled);
        p.writeBooleanArray(repeatable);
        p.writeBooleanArray(fadesAlpha);
        p.writeFloatArray(alpha);
        p.writeFloatArray(targetAlpha);
        // One boolean array per slot, each 8 long, read back row by row in the same order.
        for(int d=0;d<capacity;d++) {
            p.writeBooleanArray(doneFlags[d]);
        }

        // The ten-entry tables use their own scratch arrays of length 10 so their parcel length
        // does not depend on capacity.
        int[] dumpX10 = new int[10];
        int[] dumpY10 = new int[10];
        float[] dumpFX10 = new float[10];
        float[] dumpFY10 = new float[10];
        for(int d=0;d<10;d++) {
            dumpX10[d] = fixedPoints[d].x;
            dumpY10[d] = fixedPoints[d].y;
        }
        p.writeIntArray(dumpX10);
        p.writeIntArray(dumpY10);
        for(int d=0;d<10;d++) {
            dumpX10[d] = targetPoints[d].x;
            dumpY10[d] = targetPoints[d].y;
        }
        p.writeIntArray(dumpX10);
        p.writeIntArray(dumpY10);
        for(int d=0;d<10;d++) {
            dumpFX10[d] = fixedOffsets[d].x;
            dumpFY10[d] = fixedOffsets[d].y;
        }
        p.writeFloatArray(dumpFX10);
        p.writeFloatArray(dumpFY10);
        for(int d=0;d<10;d++) {
            dumpFX10[d] = restOffsets[d].x;
            dumpFY10[d] = restOffsets[d].y;
        }
        p.writeFloatArray(dumpFX10);
        p.writeFloatArray(dumpFY10);
        for(int d=0;d<10;d++) {
            dumpFX10[d] = startOffsets[d].x;
            dumpFY10[d] = startOffsets[d].y;
        }
        p.writeFloatArray(dumpFX10);
        p.writeFloatArray(dumpFY10);
        p.writeIntArray(types);
        p.writeBooleanArray(pausedFlags);
        p.writeBooleanArray(stoppedFlags);
        p.writeBooleanArray(hiddenFlags);
        p.writeFloatArray(speeds);
    }
    /**
     * Allocates every per-slot array at cSize and fills it with zeroed points. Each slot starts
     * inactive and mode 0, with all done flags set, speed 70 and alpha 255.
     */
    public EmitterAnimator(int cSize) {
        capacity = cSize;
        intensities = new int[capacity];
        moveSpeeds = new int[capacity];
        fadeRates = new int[capacity];
        modes = new int[capacity];
        directions = new Point[capacity];
        moveDirections = new Point[capacity];
        startPositions = new PointF[capacity];
        remainingDistances = new PointF[capacity];
        velocities = new PointF[capacity];
        positions = new Point[capacity];
        lastPositions = new Point[capacity];
        targetPositions = new Point[capacity];
        originPositions = new Point[capacity];
        goalPositions = new PointF[capacity];
        currentPositions = new PointF[capacity];
        subpixelPositions = new PointF[capacity];
        hasTarget = new boolean[capacity];
        dirty = new boolean[capacity];
        needsRecalc = new boolean[capacity];
        active = new boolean[capacity];
        enabled = new boolean[capacity];
        repeatable = new boolean[capacity];
        fadesAlpha = new boolean[capacity];
        // Each slot gets 8 done flags, of which indices 1, 2, 4 and 5 are cleared by the start
        // methods.
        doneFlags = (boolean[][]) Array.newInstance(boolean.class, capacity, 8);
        alpha = new float[capacity];
        targetAlpha = new float[capacity];
        // Point objects are created once here and later mutated in place, so the parcel
        // constructor can write into them without replacing them.
        for (int d = 0; d < capacity; d++) {
            enabled[d] = false;
            repeatable[d] = false;

            directions[d] = new Point(0, 0);
            startPositions[d] = new PointF(0f, 0f);
            remainingDistances[d] = new PointF(0f, 0f);
            velocities[d] = new PointF(0f, 0f);
            positions[d] = new Point(0, 0);
            lastPositions[d] = new Point(0, 0);
            targetPositions[d] = new Point(0, 0);
            originPositions[d] = new Point(0, 0);
            moveDirections[d] = new Point(0, 0);
            goalPositions[d] = new PointF(0f, 0f);
            currentPositions[d] = new PointF(0f, 0f);
            subpixelPositions[d] = new PointF(0f, 0f);

            intensities[d] = 70;
            fadesAlpha[d] = false;
            for (int a = 0; a < doneFlags[0].length; a++) {
                doneFlags[d][a] = true;
            }
            alpha[d] = 255f;
            targetAlpha[d] = 255f;
        }
        // The loop bound is targetPoints.length, which is 10, covering every fixed table.
        for (int d = 0; d < targetPoints.length; d++) {
            fixedPoints[d] = new Point(0, 0);
            targetPoints[d] = new Point(0, 0);

            restOffsets[d] = new PointF(0f, 0f);
            startOffsets[d] = new PointF(0f, 0f);
            fixedOffsets[d] = new PointF(0f, 0f);
        }

        resetAll();
        markAllDirty();
        DebugLog.logVerbose("EmitterAnimator constructor called", "true");
    }
    /**
     * Builds the full array set from the leading capacity value, then overwrites it in exactly the
     * order writeToParcel uses, including fadesAlpha, alpha, targetAlpha and the done flags.
     */
    public EmitterAnimator(Parcel in){
        // The first int is the capacity, so this(in.readInt()) builds arrays of the right size
        // before the remaining fields are copied into them.
        this(in.readInt());
        activeIndex = in.readInt();
        activeCount = in.readInt();
        // readIntArray fills the existing array and requires the stored length to match it, which
        // holds because both sides size these arrays from capacity.
        in.readIntArray(intensities);
        in.readIntArray(moveSpeeds);
        in.readIntArray(fadeRates);
        in.readIntArray(modes);
        // Scratch arrays receive each x and y pair before it is copied into the existing Point and
        // PointF objects.
        int[] dumpX = new int[capacity];
        int[] dumpY = new int[capacity];
        float[] dumpFX = new float[capacity];
        float[] dumpFY = new float[capacity];
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            directions[d].x = dumpX[d];
            directions[d].y = dumpY[d];
        }
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            moveDirections[d].x = dumpX[d];
            moveDirections[d].y = dumpY[d];
        }
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            positions[d].x = dumpX[d];
            positions[d].y = dumpY[d];
        }
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            lastPositions[d].x = dumpX[d];
            lastPositions[d].y = dumpY[d];
        }
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            targetPositions[d].x = dumpX[d];
            targetPositions[d].y = dumpY[d];
        }
        in.readIntArray(dumpX);
        in.readIntArray(dumpY);
        for(int d=0;d<capacity;d++) {
            originPositions[d].x = dumpX[d];
            originPositions[d].y = dumpY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            startPositions[d].x = dumpFX[d];
            startPositions[d].y = dumpFY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            remainingDistances[d].x = dumpFX[d];
            remainingDistances[d].y = dumpFY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            velocities[d].x = dumpFX[d];
            velocities[d].y = dumpFY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            goalPositions[d].x = dumpFX[d];
            goalPositions[d].y = dumpFY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            currentPositions[d].x = dumpFX[d];
            currentPositions[d].y = dumpFY[d];
        }
        in.readFloatArray(dumpFX);
        in.readFloatArray(dumpFY);
        for(int d=0;d<capacity;d++) {
            subpixelPositions[d].x = dumpFX[d];
            subpixelPositions[d].y = dumpFY[d];
        }
        in.readBooleanArray(hasTarget);
        in.readBooleanArray(dirty);
        in.readBooleanArray(needsRecalc);
        in.readBooleanArray(active);
        in.readBooleanArray(enabled);
        in.readBooleanArray(repeatable);
        in.readBooleanArray(fadesAlpha);
        in.readFloatArray(alpha);
        in.readFloatArray(targetAlpha);
        // Each slot's done-flag row is read into its existing 8-entry array in slot order.
        for(int d=0;d<capacity;d++) {
            in.readBooleanArray(doneFlags[d]);
        }

        int[] dumpX10 = new int[10];
        int[] dumpY10 = new int[10];
        float[] dumpFX10 = new float[10];
        float[] dumpFY10 = new float[10];
        // The fixed tables are read back in the order they were written: fixedPoints,
        // targetPoints, fixedOffsets, restOffsets, then startOffsets.
        in.readIntArray(dumpX10);
        in.readIntArray(dumpY10);
        for(int d=0;d<10;d++) {
            fixedPoints[d].x = dumpX10[d];
            fixedPoints[d].y = dumpY10[d];
        }
        in.readIntArray(dumpX10);
        in.readIntArray(dumpY10);
        for(int d=0;d<10;d++) {
            targetPoints[d].x = dumpX10[d];
            targetPoints[d].y = dumpY10[d];
        }
        in.readFloatArray(dumpFX10);
        in.readFloatArray(dumpFY10);
        for(int d=0;d<10;d++) {
            fixedOffsets[d].x = dumpFX10[d];
            fixedOffsets[d].y = dumpFY10[d];
        }
        in.readFloatArray(dumpFX10);
        in.readFloatArray(dumpFY10);
        for(int d=0;d<10;d++) {
            restOffsets[d].x = dumpFX10[d];
            restOffsets[d].y = dumpFY10[d];
        }
        in.readFloatArray(dumpFX10);
        in.readFloatArray(dumpFY10);
        for(int d=0;d<10;d++) {
            startOffsets[d].x = dumpFX10[d];
            startOffsets[d].y = dumpFY10[d];
        }
        in.readIntArray(types);
        in.readBooleanArray(pausedFlags);
        in.readBooleanArray(stoppedFlags);
        in.readBooleanArray(hiddenFlags);
        in.readFloatArray(speeds);

    }
}
