/*
 * Holds per-frame sprite geometry and flags, plus five fixed transition slots, and copies the
 * whole state through an Android Parcel. The main constructor allocates every per-frame array at
 * frameCount and fills the five slot arrays. startAnimation and configureSpawn set up a slot, and
 * stopMotion switches its active flag off. update is called with caller-owned arrays: it moves
 * each active slot toward its targets, writes results back into those arrays and deactivates a
 * slot once both targets are matched. writeToParcel and the Parcel constructor must read and write
 * fields in the same order.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-frame state lives in arrays sized by frameCount. The five transition slots, held in the
 * SecureVar arrays, have a fixed size and do not depend on frameCount. The whole object can
 * travel in a Parcel.
 */
public class SpriteAnimator3 implements Parcelable {

    /**
     * Sets the length of every per-frame array; it is written first to the Parcel so the Parcel
     * constructor can allocate arrays of the right size before reading them.
     */
    int frameCount;
    int[] durations, delays, speeds;
    Point[] positions, startPositions, sizes, offsets, origins, bounds;
    PointF[] scales, targetScales, pivots, velocities, pivotOffsets, accelerations;
    boolean[] loopFlags, pausedFlags, activeFlags, doneFlags, visibleFlags, reverseFlags;
    /**
     * Slot index most recently passed to startAnimation; it is also carried through the Parcel.
     */
    int currentIndex = 0;
    /**
     * Upper bound for the activateAll and resetAll loops, independent of frameCount; a value above
     * frameCount makes those loops index past the per-frame arrays.
     */
    int count = 0;

    /**
     * Fixed five-element arrays that this class only copies to and from the Parcel.
     */
    int[] values = new int[5];
    boolean[] flags = new boolean[5];

    /**
     * Starts at 20.0f; within this class it is only read and written during Parcel copying.
     */
    SecureVar speedLimit = new SecureVar(20.0f);
    /**
     * Each index 0 to 4 is one transition slot, and the same index selects the matching entry in
     * all eight slot arrays; update always walks exactly these five slots.
     */
    SecureVar[] xTargets = new SecureVar[5], yTargets = new SecureVar[5];
    SecureVar[] xSpeeds = new SecureVar[5], ySpeeds = new SecureVar[5];
    SecureVar[] xDelays = new SecureVar[5], yDelays = new SecureVar[5];
    SecureVar[] xActive = new SecureVar[5], yActive = new SecureVar[5];

    /**
     * Allocates every per-frame array, gives each frame zeroed Point/PointF objects and a duration
     * of 70, then creates the five slot values. A negative frameCount makes the array allocation
     * throw NegativeArraySizeException.
     */
    public SpriteAnimator3(int frameCount) {
        this.frameCount = frameCount;

        this.durations = new int[frameCount];
        this.delays = new int[frameCount];
        this.speeds = new int[frameCount];
        this.positions = new Point[frameCount];
        this.startPositions = new Point[frameCount];
        this.scales = new PointF[frameCount];
        this.targetScales = new PointF[frameCount];
        this.pivots = new PointF[frameCount];
        this.sizes = new Point[frameCount];
        this.offsets = new Point[frameCount];
        this.origins = new Point[frameCount];
        this.bounds = new Point[frameCount];
        this.velocities = new PointF[frameCount];
        this.pivotOffsets = new PointF[frameCount];
        this.accelerations = new PointF[frameCount];
        this.loopFlags = new boolean[frameCount];
        this.pausedFlags = new boolean[frameCount];
        this.activeFlags = new boolean[frameCount];
        this.doneFlags = new boolean[frameCount];
        this.visibleFlags = new boolean[frameCount];
        this.reverseFlags = new boolean[frameCount];

        // Each element gets its own Point or PointF instance, so later writes to one frame never
        // change another frame.
        for (int i = 0; i < frameCount; i++){
            visibleFlags[i] = false;
            reverseFlags[i] = false;

            positions[i] = new Point(0, 0);
            scales[i] = new PointF(0.0f, 0.0f);
            targetScales[i] = new PointF(0.0f, 0.0f);
            pivots[i] = new PointF(0.0f, 0.0f);
            sizes[i] = new Point(0, 0);
            offsets[i] = new Point(0, 0);
            origins[i] = new Point(0, 0);
            bounds[i] = new Point(0, 0);

            startPositions[i] = new Point(0, 0);
            velocities[i] = new PointF(0.0f, 0.0f);
            pivotOffsets[i] = new PointF(0.0f, 0.0f);
            accelerations[i] = new PointF(0.0f, 0.0f);

            durations[i] = 70;

        }

        // The bound is xTargets.length (5), so one pass fills all eight slot arrays at the same
        // index.
        for (int i = 0; i < xTargets.length; i++) {
            xTargets[i] = new SecureVar(0);
            yTargets[i] = new SecureVar(0);

            xSpeeds[i] = new SecureVar(0.0f);
            ySpeeds[i] = new SecureVar(0.0f);

            xDelays[i] = new SecureVar(0);
            yDelays[i] = new SecureVar(0);

            xActive[i] = new SecureVar(false);
            yActive[i] = new SecureVar(false);
        }

        // Both calls loop only over indices below count, which is still 0 here, so at construction
        // they change no element.
        resetAll();
        activateAll();

        DebugLog.logVerbose("SpriteAnimator constructor called", "true");

    }

    /**
     * Rebuilds an instance from a Parcel in exactly the order writeToParcel used. Reading
     * frameCount through this(...) sizes every array first; that matters because
     * Parcel.readIntArray and the other typed array reads throw when the stored length differs
     * from the target array's length. Point and PointF values are copied field by field into the
     * objects the main constructor created.
     */
    public SpriteAnimator3(Parcel in) {
        this(in.readInt());
        this.currentIndex = in.readInt();
        this.count = in.readInt();

        in.readIntArray(durations);
        in.readIntArray(delays);
        in.readIntArray(speeds);

        // Shared scratch buffers: each group is stored as two arrays, all x values followed by all
        // y values, and the same buffers are reused for every group.
        int[] temp = new int[frameCount];
        int[] otherTemp = new int[frameCount];
        float[] temp2 = new float[frameCount];
        float[] otherTemp2 = new float[frameCount];

        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            positions[i].x = temp[i];
            positions[i].y = otherTemp[i];
        }
        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            startPositions[i].x = temp[i];
            startPositions[i].y = otherTemp[i];
        }
        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            sizes[i].x = temp[i];
            sizes[i].y = otherTemp[i];
        }
        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            offsets[i].x = temp[i];
            offsets[i].y = otherTemp[i];
        }
        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            origins[i].x = temp[i];
            origins[i].y = otherTemp[i];
        }
        in.readIntArray(temp);
        in.readIntArray(otherTemp);
        for (int i = 0; i < frameCount; i++) {
            bounds[i].x = temp[i];
            bounds[i].y = otherTemp[i];
        }

        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            scales[i].x = temp2[i];
            scales[i].y = otherTemp2[i];
        }
        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            targetScales[i].x = temp2[i];
            targetScales[i].y = otherTemp2[i];
        }
        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            pivots[i].x = temp2[i];
            pivots[i].y = otherTemp2[i];
        }
        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            velocities[i].x = temp2[i];
            velocities[i].y = otherTemp2[i];
        }
        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            pivotOffsets[i].x = temp2[i];
            pivotOffsets[i].y = otherTemp2[i];
        }
        in.readFloatArray(temp2);
        in.readFloatArray(otherTemp2);
        for (int i = 0; i < frameCount; i++) {
            accelerations[i].x = temp2[i];
            accelerations[i].y = otherTemp2[i];
        }
        // Boolean arrays are read straight into the existing fields, in the same six-field order
        // used for writing.
        in.readBooleanArray(loopFlags);
        in.readBooleanArray(pausedFlags);
        in.readBooleanArray(activeFlags);
        in.readBooleanArray(doneFlags);
        in.readBooleanArray(visibleFlags);
        in.readBooleanArray(reverseFlags);

        // The slot section uses length 5 buffers because the slot arrays are fixed at five and do
        // not depend on frameCount.
        int[] temp3 = new int[5];
        int[] otherTemp3 = new int[5];
        float[] temp4 = new float[5];
        float[] otherTemp4 = new float[5];

        in.readIntArray(temp3);
        in.readIntArray(otherTemp3);
        for (int i = 0; i < temp3.length; i++) {
            xTargets[i].storeInt(temp3[i]);
            yTargets[i].storeInt(otherTemp3[i]);
        }
        in.readIntArray(temp3);
        in.readIntArray(otherTemp3);
        for (int i = 0; i < temp3.length; i++) {
            xDelays[i].storeInt(temp3[i]);
            yDelays[i].storeInt(otherTemp3[i]);
        }
        in.readFloatArray(temp4);
        in.readFloatArray(otherTemp4);
        for (int i = 0; i < temp4.length; i++) {
            xSpeeds[i].storeFloat(temp4[i]);
            ySpeeds[i].storeFloat(otherTemp4[i]);
        }

        // values sits between the speeds and the active flags because writeToParcel writes it at
        // that point; moving either side alone shifts every later read.
        in.readIntArray(values);

        boolean[] temp5 = new boolean[5];
        in.readBooleanArray(temp5);
        for (int i = 0; i < temp5.length; i++) {
            xActive[i].storeBoolean(temp5[i]);
        }
        in.readBooleanArray(temp5);
        for (int i = 0; i < temp5.length; i++) {
            yActive[i].storeBoolean(temp5[i]);
        }

        in.readBooleanArray(flags);
        // speedLimit is the final value on both sides of the Parcel.
        speedLimit.storeFloat(in.readFloat());
    }

    /**
     * Affects only frames with an index below count, not all frameCount frames.
     */
    public void activateAll() {
        for (int i = 0; i < count; i++) {
            activeFlags[i] = true;
        }
    }

    /**
     * Configures one slot for update. The slot's target (ySpeeds) becomes endValue, yTargets
     * records the direction and yDelays stores duration as the step size, while xTargets and
     * xDelays are zeroed. Both active flags end up true. startValue only decides the direction:
     * for example start 0, end 10 stores 1, and start 10, end 0 stores 2. index must be 0 to 4,
     * otherwise the slot arrays throw ArrayIndexOutOfBoundsException.
     */
    public void startAnimation(int index, float startValue, float endValue, int duration) {

        currentIndex = index;

        // Each store is skipped when the value already matches, so only changed fields are
        // written.
        if (!yActive[currentIndex].boolValue) {
            yActive[currentIndex].storeBoolean(true);
        }
        if (!Float.valueOf(ySpeeds[currentIndex].floatValue).equals(endValue)) {
            ySpeeds[currentIndex].verifyType("float");
            ySpeeds[currentIndex].storeFloat(endValue);
        }

        if (!Integer.valueOf(xTargets[currentIndex].intValue).equals(0)) {
            xTargets[currentIndex].storeInt(0);
        }

        // Equal start and end values fall into the else branch and store 2.
        if (startValue < endValue) {
            yTargets[currentIndex].storeInt(1);
        } else {
            yTargets[currentIndex].storeInt(2);
        }

        if (!Integer.valueOf(xDelays[currentIndex].intValue).equals(0)) {
            xDelays[currentIndex].storeInt(0);
        }

        yDelays[currentIndex].storeInt(duration);

        if (!xActive[currentIndex].boolValue) {
            xActive[currentIndex].storeBoolean(true);
        }
    }

    public void setCount(int i) {
        count = i;
    }

    /**
     * Changes pivotOffsets, not offsets; the ints are widened to float.
     */
    public void setOffset(int i, int x, int y) {
        pivotOffsets[i].x = x;
        pivotOffsets[i].y = y;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * Stores the four given ints as the slot's x/y targets and x/y step values, then activates the
     * slot. yActive is set false first, so update neither clamps nor runs its completion check for
     * this slot, and the slot stays active until stopMotion.
     */
    public void configureSpawn(int i, int fps, int ms, int fps2, int ms2) {
        yActive[i].storeBoolean(false);
        xTargets[i].storeInt(fps);
        yTargets[i].storeInt(ms);

        xDelays[i].storeInt(fps2);
        yDelays[i].storeInt(ms2);

        xActive[i].storeBoolean(true);
    }

    /**
     * Clears doneFlags only for indices below count.
     */
    public void resetAll() {
        for (int i = 0; i < count; i++) {
            clearFlag(i);
        }
    }

    public void clearFlag(int i) {
        doneFlags[i] = false;
    }

    /**
     * Turns off xActive, which makes update skip the slot completely; the other slot values stay
     * as they are.
     */
    public void stopMotion(int index) {
        if (xActive[index].boolValue) {
            xActive[index].storeBoolean(false);
        }
    }

    // Moves every active transition one step, clamping against the stored limit when limiting is on,
    // and switches a transition off once both tracked values have reached their targets.
    public void update(SecureVar[] speed, SecureVar[] position, float[] velocityX, float[] velocityY, float deltaTime, int spriteType) {
        // Converts the time step into a step factor; for example deltaTime 16 gives 0.16, and a
        // stored step of 50 then moves a value by 50 * 0.16 / 4 = 2.0.
        float delta = deltaTime / 100.0f;
        int orientation;
        int directionY;
        float calcX;
        float calcY;
        float limitX;
        float limitY;
        // The arguments to the SecureVar reads are built as Math.max(1, N / spriteType). With
        // spriteType 4 they are 64, 128, 32 and 8; any spriteType above N gives 1, and spriteType
        // 0 throws ArithmeticException from integer division.
        for (int i = 0; i < 5; i++) {
            limitX = 0;

            // Only slot 0 uses its stored ySpeeds value as the limit; slots 1 to 4 clamp against
            // 0.
            if (i == 0){
                limitY = ySpeeds[i].readFloatRandom(Math.max(1, 256/spriteType));
            } else {
                limitY = 0;
            }

            if (xActive[i].readBooleanRandom(Math.max(1, 512/spriteType))) {
                orientation = 0;
                directionY = 0;

                // Slot 0 only updates position (its direction comes from yTargets, 1 up or 2
                // down), slot 1 only raises speed, and slots 2 to 4 only lower speed.
                if (i == 0) {
                    directionY = yTargets[i].intValue;
                } else if (i == 1) {
                    orientation = 1;
                } else if (i >= 2) {
                    orientation = 2;
                }

                if(Integer.valueOf(orientation).equals(1)){
                    limitX = Float.valueOf(xDelays[i].readIntRandom(Math.max(1, 128/spriteType))) * delta / 4.0f;
                    calcX = speed[i].readFloatRandom(1);
                    calcX += limitX;

                    // When the slot's yActive is set, an increasing speed stops at limitY;
                    // otherwise the raw sum is written back unclamped.
                    if (yActive[i].readBooleanRandom(Math.max(1, 32/spriteType))) {
                        if(limitY < calcX){
                            speed[i].setFloat(limitY);
                            calcX = limitY;
                        } else {
                            speed[i].setFloat(calcX);
                        }
                    } else {
                        speed[i].setFloat(calcX);
                    }
                    // The value written to speed[i] is also mirrored into the caller's velocity
                    // arrays.
                    velocityX[i] = calcX;

                } else if (Integer.valueOf(orientation).equals(2)){
                    limitX = Float.valueOf(xDelays[i].readIntRandom(Math.max(1, 128/spriteType))) * delta / 4.0f;
                    calcX = speed[i].readFloatRandom(1);
                    calcX -= limitX;

                    if (yActive[i].readBooleanRandom(Math.max(1, 32/spriteType))) {
                        if(limitY > calcX){
                            speed[i].setFloat(limitY);
                            calcX = limitY;
                        } else {
                            speed[i].setFloat(calcX);
                        }
                    } else {
                        speed[i].setFloat(calcX);
                    }
                    velocityX[i] = calcX;
                }
                // Position moves by yDelays * delta / 4; for slot 0 the Math.min/Math.max calls
                // clamp at limitY whether or not yActive is set.
                if(Integer.valueOf(directionY).equals(1)){
                    limitX = Float.valueOf(yDelays[i].readIntRandom(Math.max(1, 128/spriteType))) * delta / 4.0f;
                    calcY = position[i].readFloatRandom(1);
                    calcY += limitX;

                    if (i == 0) {
                        calcY = Math.min(calcY, limitY);
                    }

                    if (yActive[i].readBooleanRandom(Math.max(1, 32/spriteType))) {
                        if(limitY < calcY){
                            position[i].setFloat(limitY);
                            calcY = limitY;
                        } else {
                            position[i].setFloat(calcY);
                        }
                    } else {
                        position[i].setFloat(calcY);
                    }

                    velocityY[i] = calcY;
                } else if(Integer.valueOf(directionY).equals(2)){
                    limitX = Float.valueOf(yDelays[i].readIntRandom(Math.max(1, 128/spriteType))) * delta / 4.0f;
                    calcY = position[i].readFloatRandom(1);
                    calcY -= limitX;

                    if (i == 0) {
                        calcY = Math.max(calcY, limitY);
                    }

                    if (yActive[i].readBooleanRandom(Math.max(1, 32/spriteType))) {
                        if(limitY > calcY){
                            position[i].setFloat(limitY);
                            calcY = limitY;
                        } else {
                            position[i].setFloat(calcY);
                        }
                    } else {
                        position[i].setFloat(calcY);
                    }

                    velocityY[i] = calcY;
                }
                // The completion check runs only when yActive is set. It compares the stored
                // targets with the current values using exact Float.equals, so a value that ends
                // slightly off its target keeps the slot active.
                if (yActive[i].readBooleanRandom(Math.max(1, 32/spriteType))) {
                    calcX = xSpeeds[i].readFloatRandom(1);
                    if (Float.valueOf(ySpeeds[i].readFloatRandom(1)).equals(position[i].floatValue)){
                        if (Float.valueOf(calcX).equals(speed[i].floatValue)){
                            xActive[i].verifyTypeAgain("boolean");
                            xActive[i].setBoolean(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them. Point and PointF groups
     * are split into an x array and a y array, and slot values are read out of SecureVar one by
     * one because the Parcel receives plain ints, floats and booleans.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(frameCount);
        dest.writeInt(currentIndex);
        dest.writeInt(count);

        dest.writeIntArray(durations);
        dest.writeIntArray(delays);
        dest.writeIntArray(speeds);

        // Both pairs of scratch arrays are refilled and rewritten for each group; this works
        // because Parcel's write methods store the contents at the time of the call.
        int[] tempArray = new int[frameCount], tempArray0 = new int[frameCount];
        float[] tempArray2 = new float[frameCount], tempArray3 = new float[frameCount];

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = positions[i].x;
            tempArray0[i] = positions[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = startPositions[i].x;
            tempArray0[i] = startPositions[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = sizes[i].x;
            tempArray0[i] = sizes[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = offsets[i].x;
            tempArray0[i] = offsets[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = origins[i].x;
            tempArray0[i] = origins[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray[i] = bounds[i].x;
            tempArray0[i] = bounds[i].y;
        }
        dest.writeIntArray(tempArray);
        dest.writeIntArray(tempArray0);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = scales[i].x;
            tempArray3[i] = scales[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = targetScales[i].x;
            tempArray3[i] = targetScales[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = pivots[i].x;
            tempArray3[i] = pivots[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = velocities[i].x;
            tempArray3[i] = velocities[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = pivotOffsets[i].x;
            tempArray3[i] = pivotOffsets[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        for (int i = 0; i < frameCount; i++) {
            tempArray2[i] = accelerations[i].x;
            tempArray3[i] = accelerations[i].y;
        }
        dest.writeFloatArray(tempArray2);
        dest.writeFloatArray(tempArray3);

        dest.writeBooleanArray(loopFlags);
        dest.writeBooleanArray(pausedFlags);
        dest.writeBooleanArray(activeFlags);
        dest.writeBooleanArray(doneFlags);
        dest.writeBooleanArray(visibleFlags);
        dest.writeBooleanArray(reverseFlags);

        // tempArray4 is reused for xActive and then for yActive, which are written as two separate
        // boolean arrays.
        boolean[] tempArray4 = new boolean[5];
        int[] tempArray5 = new int[5], tempArray6 = new int[5];
        float[] tempArray7 = new float[5], tempArray8 = new float[5];

        for (int i = 0; i < 5; i++) {
            tempArray5[i] = xTargets[i].readInt(1);
            tempArray6[i] = yTargets[i].readInt(1);
        }
        dest.writeIntArray(tempArray5);
        dest.writeIntArray(tempArray6);

        for (int i = 0; i < 5; i++) {
            tempArray5[i] = xDelays[i].readInt(1);
            tempArray6[i] = yDelays[i].readInt(1);
        }
        dest.writeIntArray(tempArray5);
        dest.writeIntArray(tempArray6);

        for (int i = 0; i < 5; i++) {
            tempArray7[i] = xSpeeds[i].readFloat(1);
            tempArray8[i] = ySpeeds[i].readFloat(1);
        }
        dest.writeFloatArray(tempArray7);
        dest.writeFloatArray(tempArray8);

        dest.writeIntArray(values);

        for(int i = 0; i < 5; i++) {
            tempArray4[i] = xActive[i].readBoolean(1);
        }
        dest.writeBooleanArray(tempArray4);

        for(int i = 0; i < 5; i++) {
            tempArray4[i] = yActive[i].readBoolean(1);
        }
        dest.writeBooleanArray(tempArray4);

        // this. is needed because the method parameter named flags hides the field.
        dest.writeBooleanArray(this.flags);
        dest.writeFloat(speedLimit.readFloat(1));
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<SpriteAnimator3> CREATOR = new Creator<SpriteAnimator3>() {
        @Override
        public SpriteAnimator3 createFromParcel(Parcel in) {
            return new SpriteAnimator3(in);
        }

        @Override
        public SpriteAnimator3[] newArray(int size) {
            return new SpriteAnimator3[size];
        }
    };
}
