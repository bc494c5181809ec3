/*
 * Runs timed, multi-stage battle effect sequences one frame at a time. Each run method is called
 * repeatedly with the elapsed time and first calls advanceFrame. It then uses the phaseDone flags
 * as a step counter, so only one stage acts per call. A stage counts timer (or idleTimer) down by
 * deltaSeconds and acts once the value goes negative. Stages place and activate targets chosen
 * through spriteIds, start moves and fades on the EffectPlayer, and set column 1 of animFlags rows
 * to 1. Every path ends by fading all valid targets and calling finish(). The caller must size the
 * arrays to the highest index used and load timer before the first call.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BattleSequence
{

    /**
     * Indexes into the targets array passed to each run method; fade and deactivate loops skip
     * entries of -1, so unused slots must hold -1 rather than a stale id.
     */
    int[]         spriteIds;
    int           actorSlot;
    Bundle        savedState;
    Message       pendingMessage;
    /**
     * Cells are parsed with Float.valueOf, so any cell reached by applyDamage or sendManaUpdate
     * must hold a number; runIntroPhase only tests column 0 for emptiness.
     */
    String[][]    damageTable;
    String        label;
    PointF        origin;
    PointF        target;
    /**
     * processSprite reads entries 2 and 5 as x thresholds, and runIntroPhase indexes it by the
     * chosen damageTable row, so it needs at least six entries and one per table row.
     */
    PointF[]      waypoints;
    boolean       facingLeft;
    boolean       centered;
    String        animationName;
    /**
     * Each row's column 1 is set to 1 when a stage ends; only that column is touched here.
     */
    int[][]       animFlags;
    boolean[]     slotFlags;
    /**
     * Used only by the centred hold in runPhaseTwo, counted down independently of timer.
     */
    float         idleTimer;
    /**
     * Counted down by deltaSeconds; a stage fires on the first call where it is below zero, then
     * reloads it (3400, 3000, 2000 or 5000) for the next stage.
     */
    float         timer;
    int           laneOffset;
    /**
     * groupId, farLane and activeCount are passed as speed values to EffectPlayer.setSpeed by
     * processSprite.
     */
    int           groupId;
    int           farLane;
    int           activeCount;
    /**
     * In the last stage of runPhaseTwo the fade starts once timer drops below this value, before
     * the timer itself runs out.
     */
    int           threshold;
    boolean       finished;
    /**
     * Stage flags tested in index order; runPhaseTwo uses six entries, the other methods two.
     */
    boolean[]     phaseDone;
    boolean       started;
    boolean       paused;
    /**
     * Set when the closing fade starts; volatile, so reads from other threads see the write
     * without locking.
     */
    volatile boolean triggered;
    int           delay;
    boolean       dual;
    int[]         extraIds;
    int           slotIndex;
    Handler       handler;
    Mover         animator;
    Mover         auxAnimator;
    Mover         castEffect;

    /**
     * Two timed stages: the first expiry plays the impact sound, activates the first target and
     * reloads timer with 3400; the second fades every target, flags all animation rows and calls
     * finish().
     */
    private void runPhaseOne(Target[] targets, Sprite[] sprites, SpriteGroup group, EffectPlayer effects, float deltaSeconds){

        advanceFrame(sprites, group, deltaSeconds);

        if(!phaseDone[0]){
            if(timer < 0){
                animator.setVolume(animator.impactSound, 0.7f);
                targets[spriteIds[0]].setActive(true);
                timer = 3400;
                phaseDone[0] = true;
                // Returning skips the decrement below, so the reloaded 3400 starts counting on the
                // next call.
                return;
            }
        }
        else{
            if(phaseDone[1]){
                // Once both stages are done, later calls only advance the frame.
                return;
            }
            if(timer < 0){
                triggered = true;
                for(int t = 0; t < spriteIds.length; t++){
                    if(spriteIds[t] > -1){
                        effects.startFade(targets[spriteIds[t]], 0, 34);
                    }
                }
                for(int i = 0; i < animFlags.length; i++){
                    animFlags[i][1] = 1;
                }
                phaseDone[1] = true;
                finish();
                return;
            }
        }
        timer -= deltaSeconds;
    }

    /**
     * Launches four projectiles, optionally holds them at screen centre, resolves the outcome
     * named in animationName, then fades out. Non-centred runs skip the hold by setting
     * phaseDone[2] in stage 1; centred runs go through the final else branch until it sets
     * phaseDone[2] or ends the sequence.
     */
    private void runPhaseTwo(Target[] targets, Sprite[] sprites, SpriteGroup group, EffectPlayer effects, float deltaSeconds){

        advanceFrame(sprites, group, deltaSeconds);

        // speed management for all 4 effect sprites
        processSprite(effects, targets[spriteIds[0]].getCount());
        // The count of each of the first four targets is used as the index into the effect
        // player's position and speed tables.
        processSprite(effects, targets[spriteIds[1]].getCount());
        processSprite(effects, targets[spriteIds[2]].getCount());
        processSprite(effects, targets[spriteIds[3]].getCount());

        if(!phaseDone[0]){
            if(timer < 0){
                // Dual flags row 0 here and row 7 after impact; the single case does the reverse.
                if(dual){
                    animFlags[0][1] = 1;
                }
                else{
                    animFlags[7][1] = 1;
                }
                if(dual){
                    // Dual runs charge damage and mana at launch by negating the table value ("12"
                    // gives -12.0); single runs apply damage only on a hit, after impact.
                    applyDamage(Float.valueOf(damageTable[0][0]) * -1);
                }
                if(dual){
                    sendManaUpdate(Float.valueOf(damageTable[0][1]) * -1);
                }
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setActive(true);
                targets[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[2]].setActive(true);
                targets[spriteIds[2]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[3]].setActive(true);
                targets[spriteIds[3]].setPositionWithFlags(origin.x, origin.y, true, false);
                // Despite its name this shifts the x destination: with screenWidth 800 and
                // facingLeft the projectiles head to 440, otherwise to 360.
                float yOffset = facingLeft ? 40 : -40;
                effects.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                effects.startPointMove(targets[spriteIds[1]], 1, 0, laneOffset);
                effects.startPointMove(targets[spriteIds[2]], 1, 0, laneOffset);
                effects.startPointMove(targets[spriteIds[3]], 1, 0, laneOffset);
                if(centered){
                    effects.startMoveX(targets[spriteIds[0]], (StartScreen.screenWidth / 2) + yOffset);
                    effects.startMoveX(targets[spriteIds[1]], (StartScreen.screenWidth / 2) + yOffset);
                    effects.startMoveX(targets[spriteIds[2]], (StartScreen.screenWidth / 2) + yOffset);
                    effects.startMoveX(targets[spriteIds[3]], (StartScreen.screenWidth / 2) + yOffset);
                }
                else{
                    effects.startMoveX(targets[spriteIds[0]], target.x);
                    effects.startMoveX(targets[spriteIds[1]], target.x);
                    effects.startMoveX(targets[spriteIds[2]], target.x);
                    effects.startMoveX(targets[spriteIds[3]], target.x);
                }
                phaseDone[0] = true;
            }
            else{
                timer -= deltaSeconds;
            }
        }
        else if(!phaseDone[1]){
            // Waits until the effect player reports the first projectile's entry inactive, taken
            // as the end of its outward move.
            if(!effects.active[spriteIds[0]]){
                if(centered){
                    if(dual){
                        castEffect.setVolume(castEffect.chargeSound, 0.7f);
                    }
                    // Charge effects 4 and 5 (and 10 when dual) are placed at screen centre at the
                    // first projectile's current height.
                    targets[spriteIds[4]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[4]].setActive(true);
                    targets[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[5]].setActive(true);
                    if(dual){
                        targets[spriteIds[10]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[10]].setActive(true);
                    }
                }
                else{
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        }
        else if(phaseDone[2]){
            if(!phaseDone[3]){
                if(!effects.active[spriteIds[0]]){
                    if(animationName.contains("hit")){
                        animator.setVolume(animator.impactSound, 0.7f);
                        targets[spriteIds[0]].stopEmitting();
                        targets[spriteIds[1]].stopEmitting();
                        targets[spriteIds[6]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[6]].setActive(true);
                        targets[spriteIds[7]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[7]].setActive(true);
                        targets[spriteIds[8]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[8]].setActive(true);
                        targets[spriteIds[9]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[9]].setActive(true);
                    }
                    else if(animationName.contains("dodged")){
                        effects.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[1]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[2]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[3]], 2 * (target.x - origin.x));
                    }
                    else if(animationName.contains("miss")){
                        effects.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[1]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[2]], 2 * (target.x - origin.x));
                        effects.startMoveX(targets[spriteIds[3]], 2 * (target.x - origin.x));
                    }
                    // Gives the outcome 3000 before damage and the hurt trigger are applied.
                    timer = 3000;
                    phaseDone[3] = true;
                }
            }
            else if(!phaseDone[4]){
                if(timer < 0){
                    // Only a hit applies damage and fires the hurt trigger; dodged and miss go
                    // straight to the animation flag.
                    boolean healing = animationName.contains("hit");
                    if(healing){
                        if(!dual){
                            applyDamage(Float.valueOf(damageTable[0][0]) * -1);
                        }
                        fireTrigger("_ANIMATION_HURT");
                    }
                    if(dual){
                        animFlags[7][1] = 1;
                    }
                    else{
                        animFlags[0][1] = 1;
                    }
                    // Reload for the closing stage; the fade begins when timer falls under
                    // threshold.
                    timer = 2000;
                    phaseDone[4] = true;
                }
                else{
                    timer -= deltaSeconds;
                }
            }
            else if(!phaseDone[5]){
                // The triggered check makes the fade start once even though this stage runs every
                // frame until timer expires.
                if((timer < threshold) && !triggered){
                    triggered = true;
                    for(int t = 0; t < spriteIds.length; t++){
                        if(spriteIds[t] > -1){
                            effects.startFade(targets[spriteIds[t]], 0, 34);
                        }
                    }
                }
                if(timer < 0){
                    for(int t = 0; t < spriteIds.length; t++){
                        if(spriteIds[t] > -1){
                            targets[spriteIds[t]].setActive(false);
                        }
                    }
                    finish();
                }
                else{
                    timer -= deltaSeconds;
                }
            }
        }
        else{
            // Centred hold: once idleTimer runs out the charge sound is muted and its emitters
            // stopped before choosing how to continue.
            if(idleTimer < 0){
                castEffect.setVolume(castEffect.chargeSound, 0f);
                targets[spriteIds[4]].stopEmitting();
                targets[spriteIds[5]].stopEmitting();
                if(dual){
                    targets[spriteIds[10]].stopEmitting();
                }
                // If finished is set, the held projectiles are sent on to the target and the
                // outcome stages take over; otherwise the sequence ends here with a fade whose
                // last argument is 50 rather than the 34 used elsewhere.
                if(finished){
                    effects.startMoveX(targets[spriteIds[0]], target.x);
                    effects.startMoveX(targets[spriteIds[1]], target.x);
                    effects.startMoveX(targets[spriteIds[2]], target.x);
                    effects.startMoveX(targets[spriteIds[3]], target.x);
                    phaseDone[2] = true;
                }
                else{
                    triggered = true;
                    for(int t = 0; t < spriteIds.length; t++){
                        if(spriteIds[t] > -1){
                            effects.startFade(targets[spriteIds[t]], 0, 50);
                        }
                    }
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    targets[spriteIds[2]].stopEmitting();
                    targets[spriteIds[3]].stopEmitting();
                    finish();
                }
            }
            else{
                idleTimer -= deltaSeconds;
            }
        }
    }

    /**
     * When a handler is set, sends savedState in a message; obtainMessage receives the incremented
     * pendingCount as its code, but what is then overwritten to 1, so the message always arrives
     * with what 1 while the counter still advances on every send.
     */
    private void notifyHandler(){
        if(handler != null){
            pendingMessage = handler.obtainMessage(++StartScreen.pendingCount);
            pendingMessage.setData(savedState);
            pendingMessage.what = 1;
            handler.sendMessage(pendingMessage);
        }
    }

    /**
     * Returns false only while a centred run is still held (centred and not finished); otherwise
     * picks a speed from the sprite's x position, or leaves it unchanged once past the relevant
     * threshold, and returns true.
     */
    private boolean processSprite(EffectPlayer effects, int type){
        if(dual){
            if(!centered || finished){
                // adjust effect sprite speeds depending on where they are on screen
                if(effects.currentPositions[type].x > waypoints[5].x){
                    effects.setSpeed(type, activeCount);
                }
                else if(effects.currentPositions[type].x > (StartScreen.screenWidth / 2)){
                    effects.setSpeed(type, groupId);
                }
                else{
                    return true;
                }
            }
            else{
                return false;
            }
        }
        else{
            if(!centered || finished){
                // adjust effect sprite speeds depending on where they are on screen
                if(centered && finished){
                    // Released centred single runs mirror the dual case, comparing against
                    // waypoints[2].x and the centre from the left side.
                    if(effects.currentPositions[type].x < waypoints[2].x){
                        effects.setSpeed(type, activeCount);
                    }
                    else if(effects.currentPositions[type].x < (StartScreen.screenWidth / 2)){
                        effects.setSpeed(type, groupId);
                    }
                    else{
                        return true;
                    }
                }
                else{
                    // Non-centred single runs use one step: farLane until the sprite passes screen
                    // centre.
                    if(effects.currentPositions[type].x < (StartScreen.screenWidth / 2)){
                        effects.setSpeed(type, farLane);
                    }
                    else{
                        return true;
                    }
                }
            }
            else{
                return false;
            }
        }
        return true;
    }

    /**
     * Activates the first target once; later calls do nothing while phaseDone[0] stays set.
     */
    private void armFirstSprite(Target[] targets, Sprite[] sprites, SpriteGroup group, EffectPlayer effects, float deltaSeconds){
        if(!phaseDone[0]){
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * On the first expiry, places five targets at a waypoint chosen from damageTable and spreads
     * them with paired moves; on the second it stops them, flags all animations, fades everything
     * and calls finish().
     */
    private void runIntroPhase(Target[] targets, Sprite[] sprites, SpriteGroup group, EffectPlayer effects, float deltaSeconds){

        advanceFrame(sprites, group, deltaSeconds);

        if(!phaseDone[0]){
            if(timer < 0){
                animator.setVolume(animator.burstSound, 0.7f);
                int lane = 0;
                // Keeps the last row whose first cell is not empty, defaulting to 0; rows "5", "",
                // "8" pick lane 2. A null cell becomes the text "null" and so counts as filled.
                for(int t = 0; t < damageTable.length; t++){
                    if(!String.valueOf(damageTable[t][0]).equals("")){
                        lane = t;
                    }
                }
                targets[spriteIds[0]].setPositionWithFlags(waypoints[lane].x, waypoints[lane].y, true, false);
                targets[spriteIds[1]].setPositionWithFlags(waypoints[lane].x, waypoints[lane].y, true, false);
                targets[spriteIds[2]].setPositionWithFlags(waypoints[lane].x, waypoints[lane].y, true, false);
                targets[spriteIds[3]].setPositionWithFlags(waypoints[lane].x, waypoints[lane].y, true, false);
                targets[spriteIds[4]].setPositionWithFlags(waypoints[lane].x, waypoints[lane].y, true, false);
                // Targets 3 and 4 also get a fixed position, truncated to int, at the same
                // waypoint.
                targets[spriteIds[3]].setFixedPosition((int) waypoints[lane].x, (int) waypoints[lane].y);
                targets[spriteIds[4]].setFixedPosition((int) waypoints[lane].x, (int) waypoints[lane].y);
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[1]].setActive(true);
                targets[spriteIds[2]].setActive(true);
                targets[spriteIds[3]].setActive(true);
                targets[spriteIds[4]].setActive(true);
                // Targets 1 and 3 start with point-move argument 2 and a move of x minus 100;
                // targets 2 and 4 with argument 1 and x plus 100, giving two mirrored pairs around
                // target 0.
                effects.startPointMove(targets[spriteIds[1]], 2, 0, 2);
                effects.startPointMove(targets[spriteIds[3]], 2, 0, 2);
                effects.startMoveY(targets[spriteIds[1]], targets[spriteIds[1]].getX() - 100, 2);
                effects.startMoveY(targets[spriteIds[3]], targets[spriteIds[3]].getX() - 100, 2);
                effects.startPointMove(targets[spriteIds[2]], 1, 0, 2);
                effects.startPointMove(targets[spriteIds[4]], 1, 0, 2);
                effects.startMoveY(targets[spriteIds[2]], targets[spriteIds[2]].getX() + 100, 2);
                effects.startMoveY(targets[spriteIds[4]], targets[spriteIds[4]].getX() + 100, 2);
                // Gives the spread 5000 before the closing stage.
                timer = 5000;
                phaseDone[0] = true;
                return;
            }
        }
        else{
            if(phaseDone[1]){
                return;
            }
            if(timer < 0){
                for(int i = 0; i < animFlags.length; i++){
                    animFlags[i][1] = 1;
                }
                phaseDone[1] = true;
                targets[spriteIds[0]].stopEmitting();
                targets[spriteIds[1]].stopEmitting();
                targets[spriteIds[2]].stopEmitting();
                targets[spriteIds[3]].stopEmitting();
                targets[spriteIds[4]].stopEmitting();
                triggered = true;
                for(int t = 0; t < spriteIds.length; t++){
                    if(spriteIds[t] > -1){
                        effects.startFade(targets[spriteIds[t]], 0, 34);
                    }
                }
                finish();
                return;
            }
        }
        // Shared countdown for both stages; skipped on the calls that reload timer or have
        // finished.
        timer -= deltaSeconds;
    }

}
