/*
 * Holds one item's display data and its in-memory stats. The constructor reads the name and info
 * from the "StoredInfo" shared preferences under keys that start with "e" plus the given id. The
 * setters keep level, rank, slot, quality, value, power and the flags in fields only, and none of
 * them writes anything back.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;

public class DragonData {

    Context context;

    String name;
    String keyPrefix;
    String info;
    float value;
    float power;
    int quality;
    String levelText;
    int slot;
    int level;
    int rank;

    boolean locked;
    boolean active;
    boolean selectable;

    public DragonData(Context context, String id) {
        name = "not found";
        info = "not found";
        keyPrefix = "000";

        value = 0;
        power = 0;
        quality = 0;
        levelText="None";
        // Slot, level and rank start at -1 until the matching setter is called; selectable starts
        // true.
        slot = -1;
        level = -1;
        rank = -1;
        locked = false;
        active = false;
        selectable = true;
        this.context = context;
        // Keys are this prefix plus a field name, so id "12" reads "e12name" and "e12info"; a
        // missing key leaves the "not found" default.
        keyPrefix = "e" + id;
        SharedPreferences dSM = this.context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        name = dSM.getString(keyPrefix + "name", "not found");
        info = dSM.getString(keyPrefix + "info", "not found");
        dSM.getString(keyPrefix + "rarity", "not found");
        dSM.getString(keyPrefix + "image", "effect_enrage");
    }
    public void setSelectable(boolean value) {
        selectable = value;
    }

    public float getValue(){ return this.value;}

    public boolean isActive(){ return active;}

    public String getName() {
        return this.name;
    }

    public int getLevel(){ return this.level;}

    public int getRank(){ return this.rank;}

    public int getQuality() {
        return this.quality;
    }

    public int getSlot(){return this.slot;}

    public String getInfo() {
        return this.info;
    }

    public float getPower(){ return this.power;}

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getLevelText(){return this.levelText;}

    public void setValue(float value) {
        this.value = value;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLevel(int level){
        this.level=level;
    }

    public void setActive(boolean value){this.active=value;}

    /**
     * Accepts 0 to 99 inclusive: setQuality(7) stores 7 and sets levelText to "Level: 7". A value
     * outside that range, such as 100 or -1, changes nothing and is only logged when verbose
     * logging is on.
     */
    public void setQuality(int level) {
        if(level<=99 && level>=0) {
            context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

            this.quality = level;
            this.levelText = "Level: " + String.valueOf(level);
        }else DebugLog.logVerbose("Quality does not exist","Enter from 1-9");
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setPower(float power) {
        this.power = power;
    }
}
