/*
 * Tracks where one sprite sits on screen, keeping its top-left corner in origin and its middle in
 * center, and finds which grid cell a touch falls in. It also carries two timed boosts:
 * startEffect raises speed and applyMultiplier raises multiplier. tick is given the elapsed time,
 * counts both timers down and applies what happens when each one ends.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;

public class GridCursor {
    public Point cell;
    public Point offset;

    public Point center;
    public Point origin;
    public Point anchor;
    public Point target;
    public Point pivot;
    float baseSpeed;
    float speed;
    int type;
    int hits;
    int combo;
    int count;
    float bonus;
    float multiplier;
    float effectTimer;
    float effectPower;
    float pulseTimer;
    float pulseAmount;

    public GridCursor(int type) {
        cell = new Point(0, 0);
        offset = new Point(0, 0);
        center = new Point(0, 0);
        origin = new Point(0, 0);
        anchor = new Point(0, 0);
        target = new Point(0, 0);
        pivot = new Point(0, 0);
        baseSpeed = 2;
        speed=2;
        this.type = type;
        hits = 0;
        combo = 0;
        count = 0;
        bonus = 0;
        multiplier = 1;
        effectTimer = 0;
        effectPower = 0;
        pulseTimer = 0;
        pulseAmount = 0;
    }
    /**
     * Scans column by column, and within each column from row 0 up, using bitmapOrder[col][row] as
     * the index into sp and m as the column and row counts. The first sprite that contains (x, y),
     * tested relative to center, sets cell; if none does, cell keeps its old value.
     */
    public void findTouchedCell(Sprite[] sp,Point m, int[][] bitmapOrder, float x, float y){
        int col, row;
        search:
        for(col=0;col<m.x;col++) {
            for (row=0; row<m.y; row++) {
                Sprite touched = sp[bitmapOrder[col][row]];
                if (touched.containsPointWithOffset(center.x, center.y,x,y)) {
                    cell.x = col;
                    cell.y = row;
                    break search;
                }
            }
        }
        DebugLog.logVerbose("GridPosition:",String.valueOf(cell.x)+String.valueOf(cell.y));

    }
    public void tick(float deltaTime){

        if(effectTimer>0){
            effectTimer-=deltaTime;

            if(effectTimer<=0){
                effectTimer=0;
                // All power added since the effect began is removed at once. For example,
                // startEffect(1,3) then startEffect(1,5) gives speed 4 and effectPower 2, and five
                // time units later speed is back to 2.
                speed-=effectPower;
                effectPower=0;
            }
        }
        // The pulse timer counts down while it is above zero. When it reaches zero, multiplier
        // gets a further |amount|/100.
        if(pulseTimer>0){
            pulseTimer-=deltaTime;
            if(pulseTimer<=0){
                pulseTimer=0;
                multiplier+=Math.abs(pulseAmount)/100f;

            }
        }

    }
    /**
     * Ends a running effect at once but leaves the pulse timer and the multiplier as they are.
     */
    public void reset(){
        effectPower=0f;
        effectTimer=0f;
        speed=baseSpeed;
    }

    public void startEffect(float power, float duration){
        if(duration>0){
            effectPower+=power;
            effectTimer=duration;
            speed+=power;
        }
    }
    /**
     * Only durations above 1 take effect. The amount is applied twice, now and again when tick
     * ends the pulse: amount 5 with duration 2 makes the multiplier 1.05, then 1.10, and amount -5
     * makes it 0.95, then 1.00.
     */
    public void applyMultiplier(float amount,float duration){
        if(duration>1) {
            pulseAmount = amount;
            pulseTimer = duration;

            //very slight change

            multiplier += amount/100f;
        }
    }

    public void centerOn(Sprite target){
        origin.x=anchor.x-target.getWidth2()/2;
        origin.y=anchor.y-target.getHeight2()/2;
        moveTo(target,anchor.x-target.getWidth2()/2,anchor.y-target.getHeight2()/2);
    }
    public synchronized void selectSprite(Sprite target, int x){

            target.restorePosition(x);
            origin.x=target.savedX[x];
            origin.y=target.savedY[x];
            //get the center
            center.x = target.savedX[x] + target.getWidth2() / 2;
            center.y = target.savedY[x] + target.getHeight2() / 2;

    }
    /**
     * Writes offset only; anchor is set by placeCentered.
     */
    public void setAnchor(int x,int y){
        offset.x=x;
        offset.y=y;
    }
    public void placeCentered(Sprite target,int x,int y){
        // Anchor becomes the sprite's middle at (x, y). A sprite whose getWidth2 and getHeight2
        // are 40 and 20, placed at (100, 50), gives anchor (120, 60), which centerOn uses later.
        anchor.x=x+target.getWidth2()/2;
        anchor.y=y+target.getHeight2()/2;
        moveTo(target, x, y);
    }
    public void setTarget(int x,int y){
        target.x=x;
        target.y=y;
    }
    public boolean moveTo(Sprite target,int x,int y){
        //while we have a target, save old position
        origin.x=x;
        origin.y=y;
        target.setPosition(x,y);
        //get the center
        center.x=x+target.getWidth2()/2;
        center.y=y+target.getHeight2()/2;
        return true;
    }
    /**
     * Updates origin and center the same way moveTo does, but leaves the sprite where it is.
     */
    public void snapTo(Sprite target,int x,int y){
        //while we have a target, save old position
        origin.x=x;
        origin.y=y;
        //get the center
        center.x=x+target.getWidth2()/2;
        center.y=y+target.getHeight2()/2;
    }

}
