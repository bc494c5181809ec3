/*
 * Runs timed battle animations one frame at a time. Each update method is a small state machine
 * that walks forward through the phaseDone flags. It uses the timer and idleTimer countdowns, and
 * whether EffectPlayer still reports a sprite as moving, to decide when to place, move, stop, hide
 * or fade the Target objects indexed by spriteIds. Results go outward by filling a new Bundle in
 * savedState with a "trigger" string and a float "modifier" and then calling notifyHandler. These
 * carry hurt and unfreeze cues and health changes. A sequence ends by calling finish(), and the
 * flags, timers and spriteIds must be set up before the first update call.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Holds all per-sequence state as package-private fields, so the update methods and outside code
 * share it directly and nothing here resets it between sequences.
 */
public class BattleSequence {

    /**
     * Only damageTable[0][0] is read here; it is parsed with Float.valueOf, so it must hold a
     * numeric string or the update throws.
     */
    String[][] damageTable;

    int spellSpriteId;

    /**
     * Passed as the last argument of every startPointMove call that launches the main sprite.
     */
    int laneOffset;
    /**
     * Compared against timer in the last phase; once timer falls below it, the one-time fade-out
     * starts before the sprites are finally deactivated.
     */
    int threshold;
    int cooldown;
    Bundle savedState;
    Message pendingMessage;
    String label;
    String animationName;
    Handler handler;
    Mover animator;
    Mover actors;
    Mover castEffect;
    boolean started;
    /**
     * Set once the fade-out has been started, so the threshold check fires only once per sequence;
     * volatile makes the write visible to other threads that read it.
     */
    volatile boolean triggered;
    float timer;
    float secondaryTimer;
    /**
     * One flag per phase; each update method tests them in order and acts only on the first one
     * still false, so phases never run out of order. Setting a later flag early (as the
     * non-centered branches do with phaseDone[2]) skips that phase.
     */
    boolean phaseDone[];
    /**
     * Indexes into the Target array passed to each update; a value of -1 marks an unused slot and
     * is skipped by every fade and deactivate loop.
     */
    int[] spriteIds;
    int[] lastHits;
    int[] hitIds;
    int[] lanes;
    int[] lastDamage;
    int[] drops;
    int[] hitTimers;
    int[] bodyIds;
    int[] auraIds;

    PointF[] waypoints;
    PointF origin;
    boolean facingLeft;
    boolean dual;
    boolean enlarged;
    PointF target;
    /**
     * Only column 1 is written, set to 1; updateWait, updateWaitTwo and updateRetreat set it on
     * every row, the others only on rows 0 and 7, so the array needs at least 8 rows with 2
     * columns.
     */
    int[][] animFlags;
    boolean hasSource;
    int activeCount;
    boolean finished;
    int[] animationTimers;
    float idleTimer;
    boolean centered;


    /**
     * Two-sprite attack sequence: launch both sprites, optionally hold a centered cast effect for
     * idleTimer, then move to the target. It resolves hit, dodge or miss from animationName, sends
     * a hurt trigger, and fades everything out.
     */
    private void updateAttack(
            Target[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float elapsed) {

        // Runs on every call, before any phase logic, so frames keep advancing even while the
        // method only waits on a timer.
        advanceFrame(spriteList, spriteGroup, elapsed);

        // Both launched sprites are processed each frame with their current counts, whatever the
        // phase.
        processSprite(effectPlayer, targetList[spriteIds[0]].getCount());
        processSprite(effectPlayer, targetList[spriteIds[1]].getCount());

        // Phase 0 waits for the initial delay in timer, then places both sprites at origin and
        // starts them moving.
        if (!phaseDone[0]) {
            if (timer < 0.0f) {
                targetList[spriteIds[0]].setActive(true);
                targetList[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                targetList[spriteIds[1]].setActive(true);
                targetList[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);

                // The 40-unit offset stops the sprites short of the screen centre on the side they
                // come from: with screenWidth 1080, facing left gives 540 + 40 = 580, otherwise
                // 540 - 40 = 500. Integer division drops the half pixel on odd widths.
                float startOffset = -40.0f;
                if (facingLeft) {
                    startOffset = 40.0f;
                }

                effectPlayer.startPointMove(targetList[spriteIds[0]], 1, 0, laneOffset);
                effectPlayer.startPointMove(targetList[spriteIds[1]], 1, 0, laneOffset);

                if (centered) {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (float)(StartScreen.screenWidth / 2) + startOffset);
                    effectPlayer.startMoveX(targetList[spriteIds[1]], (float)(StartScreen.screenWidth / 2) + startOffset);
                } else {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], target.x);
                    effectPlayer.startMoveX(targetList[spriteIds[1]], target.x);
                }

                phaseDone[0] = true;
            } else {
                timer -= elapsed;
            }
        } else if (!phaseDone[1]) {
            // Phase 1 waits until EffectPlayer no longer reports sprite 0 as active, meaning its
            // approach move has ended.
            if (!effectPlayer.active[spriteIds[0]]) {
                if (centered) {
                    if (dual) {
                        castEffect.setVolume(castEffect.soundId, 0.7f);
                    }
                    targetList[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[2]].setActive(true);
                    targetList[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[3]].setActive(true);

                    if (dual) {
                        targetList[spriteIds[6]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                        targetList[spriteIds[6]].setActive(true);
                    }
                } else {
                    // Without a centered cast there is nothing to hold, so phase 2 is marked done
                    // and the next call goes straight to the arrival check of phase 3.
                    phaseDone[2] = true;
                }

                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            // Phase 2 holds the centered effect until idleTimer runs out, then silences the cast
            // sound and stops the effect emitters.
            if (idleTimer < 0.0f) {
                castEffect.setVolume(castEffect.soundId, 0.0f);

                targetList[spriteIds[2]].stopEmitting();

                targetList[spriteIds[3]].stopEmitting();

                if (dual) {
                    targetList[spriteIds[6]].stopEmitting();
                }

                // When finished is false the sequence ends here, with a faster fade (70) of every
                // used sprite; otherwise the sprites continue on to the target.
                if (!finished) {
                    targetList[spriteIds[0]].stopEmitting();
                    targetList[spriteIds[1]].stopEmitting();
                    triggered = true;

                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1) {
                            effectPlayer.startFade(targetList[spriteIds[i]], 0, 70);
                        }
                    }

                    finish();
                } else {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], target.x);
                    effectPlayer.startMoveX(targetList[spriteIds[1]], target.x);
                    phaseDone[2] = true;
                }

            } else {
                idleTimer -= elapsed;
            }
        } else if (!phaseDone[3]) {
            // Phase 3 resolves the outcome once sprite 0 has stopped moving; animationName is
            // matched by substring, so a name containing "hit" wins over "dodged" or "miss".
            if (!effectPlayer.active[spriteIds[0]]) {
                if (animationName.contains("hit")) {
                    animator.setVolume(animator.hitSoundId, 0.7f);

                    Float dmg;

                        if (!dual) {
                            // Damage is negated when not dual and sent unchanged when dual. For
                            // example, a table value of "25" sends a modifier of -25 in the first
                            // case and 25 in the second.
                            dmg = (Float.valueOf(damageTable[0][0])) * -1.0f;
                            applyDamage(dmg);
                        } else if (dual) {
                            dmg = Float.valueOf(damageTable[0][0]);
                            applyDamage(dmg);
                        }

                    // The impact effects in slots 4 and 5 appear where sprite 0 ended up, not at
                    // target, so they follow wherever the move actually stopped.
                    targetList[spriteIds[4]].setPositionWithFlags(targetList[spriteIds[0]].getX(), targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[4]].setActive(true);
                    targetList[spriteIds[5]].setPositionWithFlags(targetList[spriteIds[0]].getX(), targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[5]].setActive(true);
                } else {
                    if (animationName.contains("dodged")) {
                        // The overshoot position is twice the origin-to-target distance. For
                        // example, origin.x 100 and target.x 300 give 400, so dodged and miss
                        // sprites fly past instead of stopping.
                        effectPlayer.startMoveX(targetList[spriteIds[0]], (target.x - origin.x) * 2.0f);
                        effectPlayer.startMoveX(targetList[spriteIds[1]], (target.x - origin.x) * 2.0f);
                    } else if (animationName.contains("miss")) {
                        effectPlayer.startMoveX(targetList[spriteIds[0]], (target.x - origin.x) * 2.0f);
                        effectPlayer.startMoveX(targetList[spriteIds[1]], (target.x - origin.x) * 2.0f);
                    }
                }

                // The timer is restarted for every outcome, including names that match none of the
                // three words, so phase 4 always waits the same 1500.
                timer = 1500.0f;
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < 0.0f) {
                targetList[spriteIds[0]].stopEmitting();
                targetList[spriteIds[1]].stopEmitting();

                // Rows 0 and 7 are flagged just before the hurt trigger is sent, so the flags are
                // already set when the handler is notified.
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;
                fireTrigger("_ANIMATION_HURT");
                timer = 1500.0f;
                phaseDone[4] = true;
            } else {
                timer -= elapsed;
            }
        } else {
            // The final phase does nothing further once phaseDone[5] is set.
            if (phaseDone[5]) {
                return;
            }

            // Fading starts when timer drops below threshold, and sprites are deactivated only
            // once it goes negative. The threshold therefore sets how long the fade runs before
            // everything disappears.
            if (timer < threshold && !triggered) {
                triggered = true;

                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        effectPlayer.startFade(targetList[spriteIds[i]], 0, 34);
                    }
                }
            }

            if (timer < 0.0f) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        targetList[spriteIds[i]].setActive(false);
                    }
                }

                finish();
            } else {
                timer -= elapsed;
            }
        }
    }

    /**
     * Pure delay sequence: it waits out the initial timer, then a fixed 3000, then fades every
     * used sprite, flags all animFlags rows and finishes. No trigger is sent.
     */
    private void updateWait(
            Target[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float deltaTime) {

        advanceFrame(sprites, spriteGroup, deltaTime);

        // The first countdown uses whatever timer was set to before the sequence; when it goes
        // negative, the 3000 wait replaces it rather than adding to the leftover.
        if (!phaseDone[0]) {
            if (timer < 0.0f) {
                timer = 3000.0f;
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0.0f) {
                triggered = true;

                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        effectPlayer.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }

                // Every row of animFlags is flagged here, unlike the hit sequences that flag only
                // rows 0 and 7.
                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i][1] = 1;
                }

                phaseDone[1] = true;
                finish();
            } else {
                timer -= deltaTime;
            }
        }
    }


    // Copies the stored value pairs from animationTimers into the per-effect arrays
    private void resetTimers() {
        // animationTimers must hold at least 16 entries and each target array at least 2; entries
        // are taken in pairs in the order shown.
        lastHits[0] = animationTimers[0];
        lastHits[1] = animationTimers[1];
        hitIds[0] = animationTimers[2];
        hitIds[1] = animationTimers[3];
        lanes[0] = animationTimers[4];
        lanes[1] = animationTimers[5];
        lastDamage[0] = animationTimers[6];
        lastDamage[1] = animationTimers[7];
        drops[0] = animationTimers[8];
        drops[1] = animationTimers[9];
        hitTimers[0] = animationTimers[10];
        hitTimers[1] = animationTimers[11];
        bodyIds[0] = animationTimers[12];
        bodyIds[1] = animationTimers[13];
        auraIds[0] = animationTimers[14];
        auraIds[1] = animationTimers[15];
    }

    /**
     * Single-sprite variant of the attack: the cast effect uses slots 1 and 3, the impact uses
     * slot 2, and the hurt trigger is sent as soon as the hit lands rather than after a further
     * delay.
     */
    private void updateDodge(
            Target[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float elapsed) {

        advanceFrame(spriteList, spriteGroup, elapsed);

        // Only sprite 0 is processed each frame, because it is the only moving sprite in this
        // sequence.
        processSprite(effectPlayer, targetList[spriteIds[0]].getCount());

        if (!phaseDone[0]) {
            if (this.timer < 0.0f) {
                targetList[spriteIds[0]].setActive(true);
                targetList[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);

                float startOffset = -40.0f;
                if (facingLeft) {
                    startOffset = 40.0f;
                }

                effectPlayer.startPointMove(targetList[spriteIds[0]], 1, 0, laneOffset);

                if (this.centered) {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (float)(StartScreen.screenWidth / 2) + startOffset);
                } else {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], target.x);
                }

                phaseDone[0] = true;
            } else {
                timer -= elapsed;
            }
        } else if (!phaseDone[1]) {
            // Same arrival check as the attack sequence; the centered effect goes to slot 1, plus
            // slot 3 in dual mode.
            if (!effectPlayer.active[spriteIds[0]]) {
                if (this.centered) {
                    if (dual) {
                        castEffect.setVolume(castEffect.soundId, 0.7f);
                    }
                    targetList[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[1]].setActive(true);
                    if (dual) {
                        targetList[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                        targetList[spriteIds[3]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }

                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (this.idleTimer < 0.0f) {
                castEffect.setVolume(castEffect.soundId, 0.0f);
                targetList[spriteIds[1]].stopEmitting();
                if (dual) {
                    targetList[spriteIds[3]].stopEmitting();
                }

                // Ending here stops only sprite 0; no fade is started on this path, unlike
                // updateAttack.
                if (!finished) {
                    targetList[spriteIds[0]].stopEmitting();

                    this.finish();
                } else {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], target.x);
                    phaseDone[2] = true;
                }
            } else {
                idleTimer -= elapsed;
            }
        } else if (!phaseDone[3]) {
            if (!effectPlayer.active[spriteIds[0]]) {
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;

                // Damage is applied only when not dual, always as the negated table value, and the
                // hurt trigger follows it.
                if (animationName.contains("hit")) {
                    animator.setVolume(animator.hurtSoundId, 0.7f);

                    targetList[spriteIds[0]].stopEmitting();

                    targetList[spriteIds[2]].setPositionWithFlags(targetList[spriteIds[0]].getX(), targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[2]].setActive(true);

                    if (!dual) {
                        Float dmg = (Float.valueOf(damageTable[0][0])) * -1.0f;
                        applyDamage(dmg);
                    }

                    fireTrigger("_ANIMATION_HURT");
                } else if (animationName.contains("dodged")) {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (target.x - origin.x) * 2.0f);
                } else if (animationName.contains("miss")) {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (target.x - origin.x) * 2.0f);
                }

                // A hit keeps 1500 for the fade phase. Any other name gets 3200, giving a dodge or
                // miss overshoot more time to play before the sprites are faded and removed.
                this.timer = 1500.0f;

                if (!animationName.contains("hit")) {
                    timer = 3200.0f;
                }

                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            // Same fade-then-deactivate ending as updateAttack; the early return skips the
            // decrement on the call that finishes.
            if (timer < threshold && !triggered) {
                triggered = true;

                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        effectPlayer.startFade(targetList[spriteIds[i]], 0, 34);
                    }
                }
            }

            if (timer < 0.0f) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        targetList[spriteIds[i]].setActive(false);
                    }
                }

                finish();
                return;
            }

            timer -= elapsed;
        }
    }



    /**
     * Same logic as updateWait: an initial wait, a 3000 wait, then fade all sprites, flag every
     * animFlags row and finish.
     */
    private void updateWaitTwo(
            Target[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float deltaTime) {

        advanceFrame(sprites, spriteGroup, deltaTime);

        if (!phaseDone[0]) {
            if (timer < 0.0f) {
                timer = 3000.0f;
                phaseDone[0] = true;
            } else {
                timer -= deltaTime;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0.0f) {
                triggered = true;

                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        effectPlayer.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }

                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i][1] = 1;
                }

                phaseDone[1] = true;
                finish();
            } else {
                timer -= deltaTime;
            }
        }
    }


    /**
     * Sends a named trigger whose modifier records the mode: 1.0 when dual, 0.0 otherwise. A new
     * Bundle is built on each call, so no keys carry over from an earlier message.
     */
    private void fireTrigger(String trigger) {
        savedState = new Bundle();
        savedState.putString("trigger", trigger);
        if (dual) {
            savedState.putFloat("modifier", 1.0f);
        } else {
            savedState.putFloat("modifier", 0.0f);
        }

        notifyHandler();
    }

    /**
     * Like fireTrigger but always sends a modifier of 1.0, whatever the dual setting.
     */
    private void fireTriggerOn(String trigger) {
        savedState = new Bundle();
        savedState.putString("trigger", trigger);
        savedState.putFloat("modifier", 1.0f);

        notifyHandler();
    }

    /**
     * Freeze spell sequence: sprite 0 travels toward the centre or straight at the target, a
     * spread effect in slot 4 is sized from waypoints, and the frozen look switches from slot 2 to
     * slot 3. It ends with an optional hurt and always an unfreeze trigger, with the actor sound
     * held at 0.7 and then silenced.
     */
    private void updateFreeze(
            Target[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float elapsed) {

        advanceFrame(spriteList, spriteGroup, elapsed);

        processSprite(effectPlayer, targetList[spriteIds[0]].getCount());

        if (!phaseDone[0]) {
            if (this.timer < 0.0f) {
                // Unlike the other sequences, sprite 0 is not reactivated or placed at origin
                // here; both branches aim at the screen centre with the ±40 offset.
                float gap = -40.0f;
                if (facingLeft) {
                    gap = 40.0f;
                }

                effectPlayer.startPointMove(targetList[spriteIds[0]], 1, 0, laneOffset);

                if (this.centered) {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (float)(StartScreen.screenWidth / 2) + gap);
                } else {
                    effectPlayer.startMoveX(targetList[spriteIds[0]], (float)(StartScreen.screenWidth / 2) + gap);
                }

                phaseDone[0] = true;
            } else {
                timer -= elapsed;
            }
        } else if (!phaseDone[1]) {
            // On arrival the actor sound fades to 0.7. When not centered, sprite 0 moves on to
            // target.x at speed 400 and phase 2 is skipped.
            if (!effectPlayer.active[spriteIds[0]]) {
                actors.fadeTo(actors.actorSoundId, 0.7f);
                if (centered) {
                    if (dual) {
                        castEffect.setVolume(castEffect.soundId, 0.7f);
                    }
                    targetList[spriteIds[2]].setHidden(false);
                    targetList[spriteIds[4]].setActive(true);
                    targetList[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[1]].setActive(true);

                    if (dual) {
                        targetList[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);
                        targetList[spriteIds[5]].setActive(true);
                    }
                } else {
                    effectPlayer.startMoveXWithSpeed(targetList[spriteIds[0]], target.x, 400);
                    phaseDone[2] = true;
                }

                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (idleTimer < 0.0f) {
                castEffect.setVolume(castEffect.soundId, 0.0f);
                if (dual) {
                    targetList[spriteIds[5]].stopEmitting();
                }

                // Ending early deactivates every used sprite immediately, without a fade, then
                // silences the actor sound and sends the unfreeze trigger.
                if (!finished) {
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1) {
                            targetList[spriteIds[i]].setActive(false);
                        }
                    }

                    actors.setVolume(actors.actorSoundId, 0.0f);
                    fireTrigger("_ANIMATION_UNFREEZE");
                    finish();
                } else {
                    // When continuing, the move to the target uses speed 800, twice the 400 used
                    // by the non-centered path.
                    effectPlayer.startMoveXWithSpeed(targetList[spriteIds[0]], target.x, 800);
                    phaseDone[2] = true;
                }
            } else {
                idleTimer -= elapsed;
            }
        }  else if (!phaseDone[3]) {
            if (!effectPlayer.active[spriteIds[0]]) {
                targetList[spriteIds[0]].stopEmitting();
                targetList[spriteIds[4]].setActive(true);
                // The spread width is the horizontal distance from waypoints[0] to waypoints[7],
                // so waypoints needs at least 8 entries.
                targetList[spriteIds[4]].setWidth((int)(waypoints[7].x - waypoints[0].x));
                targetList[spriteIds[4]].scaleSpread(2.0f);
                targetList[spriteIds[4]].setPositionWithFlags(StartScreen.screenWidth / 2, targetList[spriteIds[0]].getY(), true, false);

                if (animationName.contains("hit")) {
                    animator.setVolume(animator.hurtSoundId, 0.7f);

                    timer = 1500.0f;
                    targetList[spriteIds[2]].setHidden(true);
                    targetList[spriteIds[3]].setHidden(false);

                    if (enlarged) {
                        targetList[spriteIds[4]].setScale(1.34f, false);
                    }

                    targetList[spriteIds[1]].setPositionWithFlags(targetList[spriteIds[0]].getX(), targetList[spriteIds[0]].getY(), true, false);
                    targetList[spriteIds[1]].setActive(true);
                } else {
                    if (animationName.contains("dodged")) {
                        timer = 1500.0f;
                        targetList[spriteIds[1]].setActive(false);
                        targetList[spriteIds[4]].setHidden(true);
                        // The cast to int happens before the doubling: a distance of 200.6 becomes
                        // 200 and then 400.
                        targetList[spriteIds[3]].setFixedX((int)(target.x - origin.x) * 2, true);
                    } else if (animationName.contains("miss")) {
                        timer = 1500.0f;
                        targetList[spriteIds[1]].setActive(false);
                        targetList[spriteIds[4]].setHidden(true);
                        targetList[spriteIds[3]].setFixedX((int)(target.x - origin.x) * 2, true);
                    }
                }

                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            // Phase 4 ends the sequence when timer runs out: it deactivates all sprites, applies
            // damage on a non-dual hit, then sends hurt (for hits) followed by unfreeze, so the
            // handler gets them in that order.
            if (timer < 0.0f) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        targetList[spriteIds[i]].setActive(false);
                    }
                }

                animFlags[0][1] = 1;
                animFlags[7][1] = 1;

                if (animationName.contains("hit")) {
                    if (!dual) {
                        Float dmg = (Float.valueOf(damageTable[0][0])) * -1.0f;
                        applyDamage(dmg);
                    }

                    fireTrigger("_ANIMATION_HURT");
                }

                actors.setVolume(actors.actorSoundId, 0.0f);
                fireTrigger("_ANIMATION_UNFREEZE");
                finish();
            } else {
                timer -= elapsed;
            }

            // Runs on every call in this phase, after the decrement. With the 1500 reset, the swap
            // to the slot 3 look and the visible spread happens once about 200 has elapsed. If
            // animationName matched none of the words, timer is not reset in phase 3.
            if (timer < 1300.0f) {
                targetList[spriteIds[2]].setHidden(true);
                targetList[spriteIds[3]].setHidden(false);
                targetList[spriteIds[4]].setHidden(false);
            }
        }
    }

    /**
     * Counterpart of fireTriggerOn that always sends a modifier of 0.0.
     */
    private void fireTriggerOff(String trigger) {
        savedState = new Bundle();
        savedState.putString("trigger", trigger);
        savedState.putFloat("modifier", 0.0f);

        notifyHandler();
    }

    /**
     * Health changes go out under the "_UPDATEHEALTH" trigger, carrying the signed amount
     * unchanged in "modifier"; callers choose the sign.
     */
    private void applyDamage(Float amount) {
        savedState = new Bundle();
        savedState.putString("trigger", "_UPDATEHEALTH");
        savedState.putFloat("modifier", amount);

        notifyHandler();
    }

    /**
     * Spawn-and-retreat sequence: after the initial delay it places sprite 0 at
     * waypoints[activeCount], then 400 later sprite 1 at the same point. After a further 3000 it
     * fades everything, flags all animFlags rows, applies positive damage for a dual hit, and
     * finishes.
     */
    private void updateRetreat(
            Target[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EffectPlayer effectPlayer,
            float elapsed) {

        advanceFrame(sprites, spriteGroup, elapsed);

        // activeCount indexes waypoints, so it must be within its bounds when the sequence starts.
        if (!phaseDone[0]) {
            if (timer < 0.0f) {
                animator.setVolume(animator.spawnSoundId, 0.5f);
                targets[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
                targets[spriteIds[0]].setActive(true);
                timer = 400.0f;
                phaseDone[0] = true;
            } else {
                timer -= elapsed;
            }
        }

        // This check is not an else of phase 0, so it is evaluated in the same call, right after
        // phase 0 has set or reduced timer.
        if (!phaseDone[1]) {
            // While started is true, the second spawn is held back and timer keeps falling.
            if (timer < 0.0f && !started) {
                animator.setVolume(animator.spawnSoundId, 0.7f);
                targets[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
                targets[spriteIds[1]].setActive(true);
                timer = 3000.0f;
                phaseDone[1] = true;
                // Returning skips the decrement at the end, so the full 3000 starts counting on
                // the next call.
                return;
            }
        } else {
            // After the final step, every later call returns here before touching timer.
            if (phaseDone[2]) {
                return;
            }

            if (timer < 0.0f) {
                triggered = true;

                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) {
                        effectPlayer.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }

                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i][1] = 1;
                }

                // Only a dual hit changes health here, and it sends the table value unnegated.
                if (animationName.contains("hit") && dual) {
                    Float dmg = (Float.valueOf(damageTable[0][0]));
                    applyDamage(dmg);
                }

                phaseDone[2] = true;
                finish();
                return;
            }
        }

        // Reached on every call that did not return, including the calls where phase 0 already
        // reduced timer.
        timer -= elapsed;
    }

    /**
     * Sends a mana change under "_UPDATEMANA" with the amount unchanged in "modifier", built the
     * same way as applyDamage.
     */
    private void sendManaUpdate(Float amount) {
        savedState = new Bundle();
        savedState.putString("trigger", "_UPDATEMANA");
        savedState.putFloat("modifier", amount);

        notifyHandler();
    }
}
