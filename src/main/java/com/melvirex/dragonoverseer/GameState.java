/*
 * Holds a set of game values, most of them wrapped in SecureVar objects, together with a
 * SpriteAnimator3 and an AnimatedSprite array, and moves them across Android Parcels.
 * writeToParcel and the Parcel constructor handle the fields in one fixed sequence, so adding,
 * removing or reordering a field means changing both in the same way. The five left and right
 * level values are parceled as plain float arrays, which act as a buffer between the SecureVar
 * arrays and the parcel in both directions. modeA and offsetA are not parceled.
 */
package com.melvirex.dragonoverseer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class GameState implements Parcelable {

    /**
     * num sets the size of both the SpriteAnimator3 and the channel array, whose entries start as
     * null; each of the five left and right levels starts at zero.
     */
    public GameState(int num)
    {

        this.mixer = new SpriteAnimator3(num);
        this.channels = new AnimatedSprite[num];

        for (int i = 0;i < this.leftLevels.length; i++) {

            leftLevels[i] = new SecureVar(0);
            rightLevels[i] = new SecureVar(0);
            leftLevelValues[i] = 0.0f;
            rightLevelValues[i] = 0.0f;

        }

    }


    public GameState(Parcel in) {

            // readParcelableArray returns Parcelable[], so the result is copied into a typed
            // AnimatedSprite[]; a null result stays null.
            Parcelable[] channelArray = in.readParcelableArray(AnimatedSprite.class.getClassLoader());
            this.channels = channelArray == null ? null : Arrays.copyOf(channelArray, channelArray.length, AnimatedSprite[].class);
            this.mixer = in.readParcelable(SpriteAnimator3.class.getClassLoader());

            // enabled is sent as an int: 1 for true, and any other value reads back as false.
            if (in.readInt() == 1)
            {
                this.enabled.storeBoolean(true);
            }
            else
            {
                this.enabled.storeBoolean(false);
            }

            this.volumeA.storeInt(in.readInt());
            this.volumeB.storeInt(in.readInt());
            this.volumeC.storeInt(in.readInt());
            this.volumeD.storeInt(in.readInt());
            this.volumeE.storeInt(in.readInt());
            this.volumeF.storeInt(in.readInt());
            this.volumeG.storeInt(in.readInt());
            this.frameRate = in.readInt();
            this.frameInterval = in.readInt();

            this.levelA.storeInt(in.readInt());
            this.levelB.storeInt(in.readInt());
            this.levelC.storeInt(in.readInt());
            this.speed.storeFloat(in.readFloat());
            this.levelD.storeInt(in.readInt());
            this.levelE.storeInt(in.readInt());
            this.levelF.storeInt(in.readInt());
            this.levelG.storeInt(in.readInt());
            this.nameA.storeString(String.valueOf(in.readString()));
            this.nameB.storeString(String.valueOf(in.readString()));
            this.levelH.storeInt(in.readInt());
            this.levelI.storeInt(in.readInt());
            this.modeB = in.readInt();
            this.levelJ.storeInt(in.readInt());
            this.levelK.storeInt(in.readInt());
            // These fill the existing arrays, so counts, offsets and the two float arrays must
            // keep the lengths that were written: 2, 6, 5 and 5.
            in.readIntArray(this.counts);
            in.readIntArray(this.offsets);
            in.readFloatArray(this.leftLevelValues);
            in.readFloatArray(this.rightLevelValues);


        // Rebuilds the SecureVar levels from the float values just read.
        for (int i = 0;i < this.leftLevelValues.length; i++) {

            leftLevels[i] = new SecureVar(0);
            rightLevels[i] = new SecureVar(0);
            leftLevels[i].storeFloat(leftLevelValues[i]);
            rightLevels[i].storeFloat(rightLevelValues[i]);

        }

    }


    /**
     * Zero, meaning the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes the fields in exactly the order the Parcel constructor reads them; each SecureVar
     * contributes the value its read method returns.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelableArray(this.channels, flags);
        dest.writeParcelable(this.mixer, flags);

        dest.writeInt(this.enabled.readBoolean(1)?1:0);
        dest.writeInt(this.volumeA.readInt(1));
        dest.writeInt(this.volumeB.readInt(1));
        dest.writeInt(this.volumeC.readInt(1));
        dest.writeInt(this.volumeD.readInt(1));
        dest.writeInt(this.volumeE.readInt(1));
        dest.writeInt(this.volumeF.readInt(1));
        dest.writeInt(this.volumeG.readInt(1));
        dest.writeInt(this.frameRate);
        dest.writeInt(this.frameInterval);

        dest.writeInt(this.levelA.readInt(1));
        dest.writeInt(this.levelB.readInt(1));
        dest.writeInt(this.levelC.readInt(1));
        dest.writeFloat(this.speed.readFloat(1));
        dest.writeInt(this.levelD.readInt(1));
        dest.writeInt(this.levelE.readInt(1));
        dest.writeInt(this.levelF.readInt(1));
        dest.writeInt(this.levelG.readInt(1));
        dest.writeString(String.valueOf(this.nameA.readString(1)));
        dest.writeString(String.valueOf(this.nameB.readString(1)));
        dest.writeInt(this.levelH.readInt(1));
        dest.writeInt(this.levelI.readInt(1));
        dest.writeInt(this.modeB);
        dest.writeInt(this.levelJ.readInt(1));
        dest.writeInt(this.levelK.readInt(1));
        dest.writeIntArray(this.counts);
        dest.writeIntArray(this.offsets);

        // Copies the SecureVar levels into the float arrays first, so the arrays written are
        // current; as a side effect this overwrites the arrays.
        for (int i = 0;i < this.leftLevelValues.length; i++) {

            this.leftLevelValues[i] = leftLevels[i].readFloat(1);
            this.rightLevelValues[i] = rightLevels[i].readFloat(1);

        }

        dest.writeFloatArray(this.leftLevelValues);
        dest.writeFloatArray(this.rightLevelValues);


    }


    /**
     * Parcelable requires this; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<GameState> CREATOR = new Creator<GameState>() {
        public GameState createFromParcel(Parcel in) {
            return new GameState(in);
        }

        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };



    SecureVar enabled = new SecureVar(false);

    SecureVar volumeA = new SecureVar(0);
    SecureVar volumeB = new SecureVar(0);
    SecureVar volumeC = new SecureVar(0);
    SecureVar volumeD = new SecureVar(0);
    SecureVar volumeE = new SecureVar(0);
    SecureVar volumeF = new SecureVar(0);
    SecureVar volumeG = new SecureVar(0);

    SecureVar nameA = new SecureVar("INVALID");
    SecureVar nameB = new SecureVar("INVALID");


    int frameRate = 60;
    /**
     * round(1000 / 60) = round(16.67) = 17 ms per frame; both frame fields are parceled as plain
     * ints.
     */
    int frameInterval = Math.round(1000.0f / 60);


    SecureVar levelA = new SecureVar(3);
    SecureVar levelB = new SecureVar(10);
    SecureVar levelC = new SecureVar(0);
    SecureVar speed = new SecureVar(1.0f);
    SecureVar levelD = new SecureVar(10);
    SecureVar levelE = new SecureVar(0);
    SecureVar levelF = new SecureVar(13);
    SecureVar levelG = new SecureVar(0);
    SecureVar levelH = new SecureVar(0);
    SecureVar levelI = new SecureVar(0);
    SecureVar levelJ = new SecureVar(0);
    SecureVar levelK = new SecureVar(0);



    /**
     * modeA and offsetA are not written to the parcel, so after a round trip they come back as 0
     * and 0.0; modeB is parceled.
     */
    int modeA = 0;
    float offsetA = 0.0f;
    int modeB = 3;

    /**
     * Five entries each, matching leftLevelValues and rightLevelValues, whose length drives the
     * copy loops when parceling.
     */
    SecureVar[] leftLevels = new SecureVar[5];
    SecureVar[] rightLevels = new SecureVar[5];

    float[] leftLevelValues = new float[5];
    float[] rightLevelValues = new float[5];

    int[] counts = new int[2];
    int[] offsets = new int[6];

    SpriteAnimator3 mixer;
    AnimatedSprite[] channels;


}
