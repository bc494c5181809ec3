/*
 * Runs per-frame battle effect animations as small state machines. Each update method is called
 * repeatedly with the elapsed milliseconds and runs only the first phase whose phaseDone (or
 * enabledFlags) entry is still false, so at most one phase moves forward per call. Emitters and
 * text sprites live in arrays owned by the caller; this object only holds indices into them:
 * spriteIds for emitters and animationTimers for sprites. The float timer is a millisecond
 * countdown shared by all phases, and a phase that completes usually reloads it for the next wait.
 * Sequences end by fading or deactivating their emitters, setting animFlags entries and calling
 * finish(), applying damage parsed from damageTable strings along the way. initFrames must run
 * before updateBannerSlide, because it computes the banner's slide target attackIndex.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Handler;
import java.util.Random;

public class BattleSequence {
    int anchorIndex;
    /**
     * On-screen x the skill banner slides in to; initFrames computes it from the banner's text
     * widths and the anchor sprite.
     */
    int attackIndex;
    /**
     * Indices into the emitters array for each role in a sequence; loops skip entries of -1 as
     * unused slots, but the slots each update method addresses directly must hold real indices.
     */
    int[] spriteIds;
    int stepIndex;
    /**
     * Damage values kept as strings and parsed with Float.valueOf when applied; an empty string
     * means there is no value in that cell.
     */
    String[][] damageTable;
    /**
     * Indices into the sprites array: entries 0 to 15 are value popups and entry 16 is the
     * skill-name banner, as initFrames sets them up.
     */
    int[] animationTimers;
    String[][] valueTable;
    String currentAnimation;
    String groupName;
    String label;
    PointF origin;
    PointF target;
    PointF[] waypoints;
    boolean facingLeft;
    boolean centered;
    String animationName;
    int[][] animFlags;
    boolean[] sideFlags;
    boolean enlarged;
    float extraTimer;
    float idleTimer;
    /**
     * Millisecond countdown shared by every phase; phases test it for going below zero and then
     * reload it with the next wait.
     */
    float timer;
    float bannerTimer;
    Random random;
    int laneOffset;
    int delay2;
    /**
     * Countdown level at which the closing fade starts, so the fade overlaps the last part of the
     * final wait.
     */
    int threshold;
    boolean finished;
    /**
     * One completion flag per phase; the update methods check them in order and run the first one
     * still false, so setting several at once skips those phases.
     */
    boolean[] phaseDone;
    /**
     * Banner slide state: [0] slid in, [1] allowed to slide out, [2] slid out. updateBannerSlide
     * sets [0] and [2] but never [1].
     */
    boolean[] enabledFlags;
    boolean active2;
    boolean defeated;
    /**
     * Set once the closing fade has started, so the fade loop runs only once even though the timer
     * stays below threshold for many frames.
     */
    volatile boolean triggered;
    int sequenceId;
    int anchorIndex2;
    boolean dual;
    int[] effectIndices;
    int[] emitterIndices;
    int[] spriteIndices;
    int[] iconIndices;
    int attackerSlot;
    int defenderSlot;
    Handler handler;
    SoundPlayer animator;
    SoundPlayer castEffect;
    int[] layerIndices;

    /**
     * Plays an attack: a pair of emitters travels toward the target, optionally stopping
     * mid-screen for cast effects, then reacts to a hit, dodge or miss. Emitter slots are 0 and 1
     * for the travelling pair, 2, 3 and 6 for cast effects (6 only when dual), and 4 and 5 for
     * impact effects.
     */
    private void updateAttackSequence(ParticleEmitter[] emitters, TextSprite[] sprites,
                                      SpriteAnimator spriteAnimator,
                                      EmitterAnimator emitterAnimator,
                                      float elapsedMs) {
        // Frame advance and both processSprite calls run on every call, before the phase checks,
        // so they continue while the phases wait.
        advanceFrame(sprites, spriteAnimator, elapsedMs);
        processSprite(emitterAnimator, emitters[spriteIds[0]].getCount());
        processSprite(emitterAnimator, emitters[spriteIds[1]].getCount());

        if (!phaseDone[0]) {
            // Phase 0: after timer expires, start the attack movement animations.
            if (timer < 0) {
                emitters[spriteIds[0]].setActive(true);
                emitters[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                emitters[spriteIds[1]].setActive(true);
                emitters[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);
                // Offsets the mid-screen stop by 40 px away from the facing direction; for
                // example, with screenWidth 1080 the stop is x 580 when facingLeft and 500
                // otherwise.
                float slide = facingLeft ? 40 : -40;
                emitterAnimator.startPointMove(emitters[spriteIds[0]], 1, 0, laneOffset);
                emitterAnimator.startPointMove(emitters[spriteIds[1]], 1, 0, laneOffset);
                if (centered) {
                    emitterAnimator.startMoveX(emitters[spriteIds[0]], StartScreen.screenWidth / 2 + slide);
                    emitterAnimator.startMoveX(emitters[spriteIds[1]], StartScreen.screenWidth / 2 + slide);
                } else {
                    // When not centered the pair goes straight to the target, and phase 1 then
                    // skips phase 2.
                    emitterAnimator.startMoveX(emitters[spriteIds[0]], target.x);
                    emitterAnimator.startMoveX(emitters[spriteIds[1]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= elapsedMs;
            }
        } else if (!phaseDone[1]) {
            // Phase 1: wait for the approach to finish, then show the cast effects in the middle of the screen.
            if (!emitterAnimator.active[spriteIds[0]]) {
                if (centered) {
                    // The cast sound plays only for dual attacks, but the cast emitters appear for
                    // every centered attack.
                    if (dual) castEffect.play(castEffect.castSound, 0.7f);
                    emitters[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, emitters[spriteIds[0]].getY(), true, false);
                    emitters[spriteIds[2]].setActive(true);
                    emitters[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, emitters[spriteIds[0]].getY(), true, false);
                    emitters[spriteIds[3]].setActive(true);
                    if (dual) {
                        emitters[spriteIds[6]].setPositionWithFlags(StartScreen.screenWidth / 2, emitters[spriteIds[0]].getY(), true, false);
                        emitters[spriteIds[6]].setActive(true);
                    }
                } else {
                    // Without a mid-screen stop there are no cast effects to stop, so phase 2 is
                    // marked done and phase 3 waits for the move to target.x started in phase 0.
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            // Phase 2: stop the cast effects, then either fade everything out or move on to the target.
            if (idleTimer < 0) {
                // Plays castSound at volume 0 when leaving the mid-screen stop; this is the only
                // place the cast sound is played at zero volume.
                castEffect.play(castEffect.castSound, 0.0f);
                emitters[spriteIds[2]].stopEmitting();
                emitters[spriteIds[3]].stopEmitting();
                if (dual) emitters[spriteIds[6]].stopEmitting();
                // When finished is false the attack ends at the mid-screen stop: all later phases
                // up to 5 are marked done, and phase 6 takes over with a 700 ms countdown.
                if (!finished) {
                    emitters[spriteIds[0]].stopEmitting();
                    emitters[spriteIds[1]].stopEmitting();
                    phaseDone[2] = true;
                    phaseDone[3] = true;
                    phaseDone[4] = true;
                    phaseDone[5] = true;
                    timer = 700;
                    // The fade is started right here with duration 70, so triggered is set to keep
                    // phase 6 from starting its own 34-length fade.
                    triggered = true;
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1) emitterAnimator.startFade(emitters[spriteIds[i]], 0, 70);
                    }
                    return;
                }
                // A completed cast continues from the middle of the screen to the target.
                emitterAnimator.startMoveX(emitters[spriteIds[0]], target.x);
                emitterAnimator.startMoveX(emitters[spriteIds[1]], target.x);
                phaseDone[2] = true;
            } else {
                idleTimer -= elapsedMs;
            }
        } else if (!phaseDone[3]) {
            // Phase 3: wait for the movement, then react based on whether the attack hit, dodged, or missed.
            if (!emitterAnimator.active[spriteIds[0]]) {
                if (animationName.contains("hit")) {
                    animator.play(animator.hitSound, 0.7f);
                    // First damage value, negated, so "25" becomes -25; it applies only when not
                    // dual and the cell is non-empty.
                    if (!dual && !damageTable[0][0].equals("")) {
                        applyDamage(-1 * Float.valueOf(damageTable[0][0]));
                    }
                    // A defeated target makes the pair overshoot 100 dp past the target (to the
                    // left when dual, to the right otherwise); phase 4 then brings it back and
                    // phase 5 strikes again.
                    if (defeated) {
                        if (dual) {
                            emitterAnimator.startMoveX(emitters[spriteIds[0]], target.x - DensityUtils.dpToPx(100));
                            emitterAnimator.startMoveX(emitters[spriteIds[1]], target.x - DensityUtils.dpToPx(100));
                        } else {
                            emitterAnimator.startMoveX(emitters[spriteIds[0]], target.x + DensityUtils.dpToPx(100));
                            emitterAnimator.startMoveX(emitters[spriteIds[1]], target.x + DensityUtils.dpToPx(100));
                        }
                    } else {
                        emitters[spriteIds[0]].stopEmitting();
                        emitters[spriteIds[1]].stopEmitting();
                    }
                    // Impact effects appear where slot 0 is now, which is the target point unless
                    // an overshoot move has just begun.
                    emitters[spriteIds[4]].setPositionWithFlags(emitters[spriteIds[0]].getX(), emitters[spriteIds[0]].getY(), true, false);
                    emitters[spriteIds[4]].setActive(true);
                    emitters[spriteIds[5]].setPositionWithFlags(emitters[spriteIds[0]].getX(), emitters[spriteIds[0]].getY(), true, false);
                    emitters[spriteIds[5]].setActive(true);
                    // The hurt trigger fires if either row 0 or row 7 has a second-hit value,
                    // whether or not damage was applied above.
                    if (!damageTable[0][1].equals("") || !damageTable[7][1].equals("")) fireTrigger("_ANIMATION_HURT");
                } else if (animationName.contains("dodged")) {
                    // Dodge and miss both send the pair to twice the origin-to-target distance as
                    // an absolute x; for example, origin 200 and target 700 give x 1000, past the
                    // target.
                    emitterAnimator.startMoveX(emitters[spriteIds[0]], (target.x - origin.x) * 2);
                    emitterAnimator.startMoveX(emitters[spriteIds[1]], (target.x - origin.x) * 2);
                } else if (animationName.contains("miss")) {
                    emitterAnimator.startMoveX(emitters[spriteIds[0]], (target.x - origin.x) * 2);
                    emitterAnimator.startMoveX(emitters[spriteIds[1]], (target.x - origin.x) * 2);
                }
                phaseDone[3] = true;
                // Only a hit on a defeated target runs phases 4 and 5; every other outcome jumps
                // to phase 6. The wait is 1500 ms after a hit and 3200 ms after a dodge or miss,
                // which gives the longer move time to play.
                if (!animationName.contains("hit") || !defeated) {
                    animFlags[0][1] = 1;
                    animFlags[7][1] = 1;
                    timer = 1500;
                    if (!animationName.contains("hit")) timer = 3200;
                    phaseDone[4] = true;
                    phaseDone[5] = true;
                }
            }
        } else if (!phaseDone[4]) {
            // Phase 4: move both emitters on to the target.
            if (!emitterAnimator.active[spriteIds[0]]) {
                // Returns the pair from the overshoot point to the target for the second strike.
                emitterAnimator.startMoveX(emitters[spriteIds[0]], target.x);
                emitterAnimator.startMoveX(emitters[spriteIds[1]], target.x);
                phaseDone[4] = true;
            }
        } else if (!phaseDone[5]) {
            // Phase 5: final impact — show the hit effects again and apply the second damage value if any.
            if (!emitterAnimator.active[spriteIds[0]]) {
                animator.play(animator.hitSound, 0.7f);
                emitters[spriteIds[0]].stopEmitting();
                emitters[spriteIds[1]].stopEmitting();
                // The impact emitters from phase 3 are reused with a fresh one-shot burst at the
                // pair's current position.
                emitters[spriteIds[4]].startBurst(1, false);
                emitters[spriteIds[5]].startBurst(1, false);
                emitters[spriteIds[4]].setPositionWithFlags(emitters[spriteIds[0]].getX(), emitters[spriteIds[0]].getY(), true, false);
                emitters[spriteIds[4]].setActive(true);
                emitters[spriteIds[5]].setPositionWithFlags(emitters[spriteIds[0]].getX(), emitters[spriteIds[0]].getY(), true, false);
                emitters[spriteIds[5]].setActive(true);
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;
                timer = 1500;
                // Second damage value, negated, under the same not-dual and non-empty rule as the
                // first hit.
                if (!dual && !damageTable[0][1].equals("")) {
                    applyDamage(-1 * Float.valueOf(damageTable[0][1]));
                }
                if (!damageTable[0][1].equals("") || !damageTable[7][1].equals("")) fireTrigger("_ANIMATION_HURT");
                phaseDone[5] = true;
            }
        } else if (!phaseDone[6]) {
            // Phase 6: wait for timer, begin fading all sprites, then deactivate and finish.
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) emitterAnimator.startFade(emitters[spriteIds[i]], 0, 34);
                }
            }
            // All used slots are deactivated before finish(), so no emitter stays on after the
            // sequence ends.
            if (timer < 0) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) emitters[spriteIds[i]].setActive(false);
                }
                finish();
                return;
            }
            timer -= elapsedMs;
        }
    }

    // Activates the first two emitters once.
    private void updateRevealSequence(ParticleEmitter[] emitters, TextSprite[] sprites,
                                      SpriteAnimator spriteAnimator,
                                      EmitterAnimator emitterAnimator,
                                      float elapsedMs) {
        if (!phaseDone[0]) {
            emitters[spriteIds[0]].setActive(true);
            emitters[spriteIds[1]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Shows an attacker pair at waypoints[attackerSlot] and a third emitter at
     * waypoints[defenderSlot], holds them for 3000 ms, then fades everything and finishes.
     */
    private void updateMoveSequence(ParticleEmitter[] emitters, TextSprite[] sprites,
                                    SpriteAnimator spriteAnimator,
                                    EmitterAnimator emitterAnimator,
                                    float elapsedMs) {
        advanceFrame(sprites, spriteAnimator, elapsedMs);

        if (!phaseDone[0]) {
            // Phase 0: place the emitters on their waypoints and show them.
            if (timer < 0) {
                emitters[spriteIds[0]].setPositionWithFlags(waypoints[attackerSlot].x, waypoints[attackerSlot].y, true, false);
                emitters[spriteIds[1]].setPositionWithFlags(waypoints[attackerSlot].x, waypoints[attackerSlot].y, true, false);
                emitters[spriteIds[2]].setPositionWithFlags(waypoints[defenderSlot].x, waypoints[defenderSlot].y, true, false);
                emitters[spriteIds[0]].setActive(true);
                emitters[spriteIds[1]].setActive(true);
                emitters[spriteIds[2]].setActive(true);
                timer = 3000;
                phaseDone[0] = true;
                // Returning here skips the decrement below, so the 3000 ms hold starts counting on
                // the next call.
                return;
            }
        } else {
            // Once the sequence has finished, later calls return at once and leave timer
            // unchanged.
            if (phaseDone[1]) {
                return;
            }
            // Phase 1: fade all sprites, mark the animations done and finish.
            if (timer < 0) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) emitterAnimator.startFade(emitters[spriteIds[i]], 0, 34);
                }
                // Marks column 1 of every animFlags row, not just rows 0 and 7 as the attack
                // sequence does.
                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i][1] = 1;
                }
                // Only a dual hit applies damage here, passing the first value un-negated to
                // applySecondaryDamage.
                if (animationName.contains("hit") && dual) {
                    applySecondaryDamage(Float.valueOf(damageTable[0][0]));
                }
                phaseDone[1] = true;
                finish();
                return;
            }
        }
        timer -= elapsedMs;
    }

    /**
     * Slides the skill-name banner (sprite animationTimers[16]) in from its off-screen side to
     * attackIndex, then back out once enabledFlags[1] is set and bannerTimer has run out.
     */
    private void updateBannerSlide(ParticleEmitter[] emitters, TextSprite[] sprites,
                                   SpriteAnimator spriteAnimator,
                                   EmitterAnimator emitterAnimator,
                                   float elapsedMs) {
        // Phase 0: slide the banner into position.
        if (!enabledFlags[0]) {
            // The move modes are swapped between sliding in and sliding out: an active2 banner
            // slides in with mode 1 and out with mode 2, and the other side does the reverse.
            if (active2) {
                spriteAnimator.startMoveTo(sprites[animationTimers[16]], 1, 0, delay2);
            } else {
                spriteAnimator.startMoveTo(sprites[animationTimers[16]], 2, 0, delay2);
            }
            spriteAnimator.setFadeEnabled(sprites[animationTimers[16]], false);
            spriteAnimator.moveToX(sprites[animationTimers[16]], attackIndex);
            enabledFlags[0] = true;
        } else if (enabledFlags[1] && !enabledFlags[2] && bannerTimer < 0) {
            // Phase 2: after the hold time, slide the banner back out.
            if (sprites[animationTimers[16]].isShown()) {
                if (active2) {
                    spriteAnimator.startMoveTo(sprites[animationTimers[16]], 2, 0, delay2);
                } else {
                    spriteAnimator.startMoveTo(sprites[animationTimers[16]], 1, 0, delay2);
                }
                if (active2) {
                    // An active2 banner leaves to the left, fully off-screen at minus its width;
                    // otherwise it leaves past the right edge at screenWidth.
                    spriteAnimator.moveToX(sprites[animationTimers[16]], -sprites[animationTimers[16]].getWidth2());
                } else {
                    spriteAnimator.moveToX(sprites[animationTimers[16]], StartScreen.screenWidth);
                }
            }
            enabledFlags[2] = true;
        } else {
            // bannerTimer counts down on every call that starts no slide, including calls made
            // before slide-out is allowed and calls after it has happened.
            bannerTimer -= elapsedMs;
        }
    }

    // Sets up the value popups and the skill-name banner.
    private void initFrames(TextSprite[] sprites) {
        // Every sprite first gets the shared popup setup: a black background with a 32 dp value
        // icon, hidden and with nothing drawn, and every text slot blanked. The banner sprite then
        // overwrites parts of this.
        for (int i = 0; i < animationTimers.length; i++) {
            sprites[animationTimers[i]].setSprite(0, "popup_background_black", false, false, 1, 1, "", true);
            sprites[animationTimers[i]].setSprite(1, "valueicon_dragonscale_increase", false, false, 32, 32, "DP", true);
            sprites[animationTimers[i]].setSize(150, 200);
            sprites[animationTimers[i]].setOffsetRaw(0, 0, 0);
            // Shifts the icon left by half its scaled width so that it is centred on its anchor
            // point.
            sprites[animationTimers[i]].setOffsetRaw(1, 0, (int) (-1 * (float) sprites[animationTimers[i]].getScaledWidth(1, 1) / 2f));
            sprites[animationTimers[i]].setActive(0, false);
            sprites[animationTimers[i]].updateHeight();
            sprites[animationTimers[i]].setTintAlpha(0);
            sprites[animationTimers[i]].setOffsetEnabled(true);
            sprites[animationTimers[i]].dirty = false;
            sprites[animationTimers[i]].setDrawEnabled(false);
            for (int j = 0; j < sprites[animationTimers[i]].textCount; j++) {
                sprites[animationTimers[i]].setTextAt(j, "", -1, 32, StartScreen.typeface, 1, 0.8f, 0);
            }

            if (i < 16) {
                // The first 16 sprites are value popups.
                if (dual) {
                    sprites[animationTimers[i]].setRightAligned(0, false);
                    sprites[animationTimers[i]].setOffsetX(1, -sprites[animationTimers[i]].getScaledWidth(1, 1) - DensityUtils.dpToPx(6));
                } else {
                    sprites[animationTimers[i]].setRightAligned(0, true);
                    sprites[animationTimers[i]].setOffsetX(1, sprites[animationTimers[i]].getWidth2() + DensityUtils.dpToPx(6));
                }
            } else {
                // The remaining sprites form the skill-name banner that slides across the screen.
                sprites[animationTimers[i]].setShadowEnabled(false);
                sprites[animationTimers[i]].setSprite(0, "battle_skillscroll", false, false, 336, 36, "DP", true);
                sprites[animationTimers[i]].setSprite(1, label, false, false, 16, 16, "DP", true);
                sprites[animationTimers[i]].setOffsetRaw(0, 0, (int) (-1 * (float) sprites[animationTimers[i]].getHeight2() / 2f));
                sprites[animationTimers[i]].setOffsetRaw(1, 0, (int) (-1 * (float) sprites[animationTimers[i]].getScaledWidth(1, 1) / 2f));
                sprites[animationTimers[i]].setActive(0, true);
                sprites[animationTimers[i]].setTintAlphaAt(0, 255);
                sprites[animationTimers[i]].setTintAlphaAt(1, 255);
                // The group name is drawn in the banner's first text slot, and its measured width
                // (wrapWidths[0] plus charWidths[0][0]) positions the label icon 10 dp past the
                // text.
                sprites[animationTimers[i]].setTextAt(0, groupName, 0xff583315, 32, StartScreen.typeface, 0, 0.5f, 0.07f);
                if (active2) {
                    sprites[animationTimers[i]].setRightAligned(0, true);
                } else {
                    sprites[animationTimers[i]].setRightAligned(0, false);
                }
                if (active2) {
                    sprites[animationTimers[i]].setOffsetX(1, sprites[animationTimers[i]].getWidth2() - sprites[animationTimers[i]].wrapWidths[0] - sprites[animationTimers[i]].charWidths[0][0] - sprites[animationTimers[i]].getScaledWidth(1, 1) - DensityUtils.dpToPx(10));
                } else {
                    sprites[animationTimers[i]].setOffsetX(1, sprites[animationTimers[i]].wrapWidths[0] + sprites[animationTimers[i]].charWidths[0][0] + DensityUtils.dpToPx(10));
                }
                int max;
                if (active2) {
                    // Both sides park the banner just off-screen, at about 46% of the anchor
                    // sprite's height. max is the x where the text, the icon, a 10 dp gap and the
                    // anchor sprite's width are all visible from that edge.
                    sprites[animationTimers[i]].setPosition(-sprites[animationTimers[i]].getWidth2(), sprites[anchorIndex].getY() + (int) ((float) sprites[anchorIndex].getHeight2() * 0.46f));
                    max = -sprites[animationTimers[i]].getWidth2() + sprites[animationTimers[i]].charWidths[0][0] + sprites[animationTimers[i]].wrapWidths[0] + sprites[animationTimers[i]].getScaledWidth(1, 1) + DensityUtils.dpToPx(10) + sprites[anchorIndex].getWidth2();
                } else {
                    sprites[animationTimers[i]].setPosition(StartScreen.screenWidth, sprites[anchorIndex].getY() + (int) ((float) sprites[anchorIndex].getHeight2() * 0.46f));
                    max = StartScreen.screenWidth - sprites[animationTimers[i]].charWidths[0][0] - sprites[animationTimers[i]].wrapWidths[0] - sprites[animationTimers[i]].getScaledWidth(1, 1) - DensityUtils.dpToPx(10) - sprites[anchorIndex].getWidth2();
                }
                // Every banner sprite writes attackIndex, so with several sprites at index 16 or
                // above, the last one's target is the one kept.
                attackIndex = max;
                sprites[animationTimers[i]].setDrawEnabled(true);
            }
        }
    }

    /**
     * ExpDrain text is gold for level lines and for values without a minus sign, and red for
     * values with one. Other text is white unless enlarged is set and the value is not passive, in
     * which case it is yellow.
     */
    private int colorForText(String text, boolean passive) {
        if (currentAnimation.contains("ExpDrain")) {
            if (text.contains("Level")) {
                return 0xffe5ca36;
            }
            if (!text.contains("-")) {
                return 0xffe5ca36;
            }
            return 0xffdd1919;
        } else if (!enlarged || passive) {
            return 0xffffffff;
        }
        return 0xffe3d93d;
    }

    /**
     * Sizes depend on the length of the number, so "- 125" has its first two characters dropped,
     * leaves "125" (3 characters) and gets 38, or 46 on an enlarged, non-passive hit.
     */
    private int textSizeFor(String text, boolean passive) {
        // Scale the damage number font down as the string gets longer to avoid overflow.
        String stripped = String.valueOf(text);
        if (stripped.contains("-")) stripped = stripped.substring(2);
        if (enlarged && animationName.contains("hit") && !passive) {
            if (stripped.length() < 4) return 46;
            if (stripped.length() < 6) return 38;
            if (stripped.length() < 10) return 30;
            return 22;
        }
        if (stripped.length() < 4) return 38;
        if (stripped.length() < 6) return 32;
        if (stripped.length() < 10) return 26;
        return 20;
    }

    /**
     * Plays a two-stage effect: emitter 0 at waypoints[anchorIndex2] for 4000 ms, then emitter 1
     * at the target for another 4000 ms, after which all animFlags are marked done and the
     * sequence finishes.
     */
    private void updateTargetSequence(ParticleEmitter[] emitters, TextSprite[] sprites,
                                      SpriteAnimator spriteAnimator,
                                      EmitterAnimator emitterAnimator,
                                      float elapsedMs) {
        advanceFrame(sprites, spriteAnimator, elapsedMs);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.moveSound, 0.7f);
                DebugLog.logVerbose("MovedFromTARGET?", String.valueOf(anchorIndex2));
                emitters[spriteIds[0]].setPositionWithFlags(waypoints[anchorIndex2].x, waypoints[anchorIndex2].y, true, true);
                // Emitter 1 is placed here but stays inactive until the second stage turns it on.
                emitters[spriteIds[1]].setPositionWithFlags(target.x, target.y, true, true);
                emitters[spriteIds[0]].setActive(true);
                timer = 4000;
                phaseDone[0] = true;
            } else {
                timer -= elapsedMs;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0) {
                emitters[spriteIds[0]].stopEmitting();
                emitters[spriteIds[1]].setActive(true);
                timer = 4000;
                phaseDone[1] = true;
            } else {
                timer -= elapsedMs;
            }
        } else if (!phaseDone[2]) {
            if (timer < 0) {
                emitters[spriteIds[1]].stopEmitting();
                for (int i = 0; i < animFlags.length; i++) {
                    animFlags[i][1] = 1;
                }
                phaseDone[2] = true;
                finish();
                return;
            } else {
                timer -= elapsedMs;
            }
        }
    }

    private String localizeText(String text) {
        return Elements.formatText(text);
    }

    private String localizeLabel(String text) {
        return Elements.formatLabel(text);
    }

    /**
     * Drops five droplet emitters (slots 0 to 4) from above the screen to random heights near
     * waypoints[0].y. Each landing fires a one-particle burst from the matching splash emitter
     * (slots 5 to 9), and droplets keep falling again until a 5000 ms window closes.
     */
    private void updateSpawnSequence(ParticleEmitter[] emitters, TextSprite[] sprites,
                                     SpriteAnimator spriteAnimator,
                                     EmitterAnimator emitterAnimator,
                                     float elapsedMs) {
        advanceFrame(sprites, spriteAnimator, elapsedMs);

        if (!phaseDone[0]) {
            // Phase 0: spawn all five droplets at random off-screen positions and let them fall.
            if (timer < 0) {
                emitters[spriteIds[0]].setActive(true);
                // The x range is 25 to screenWidth - 26; for example, 25 to 1054 on a 1080 px
                // screen. The first droplet starts at y 0 and the others start up to 399 px above
                // the top edge.
                emitters[spriteIds[0]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, 0, true, false);
                emitters[spriteIds[1]].setActive(true);
                emitters[spriteIds[1]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                emitters[spriteIds[2]].setActive(true);
                emitters[spriteIds[2]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                emitters[spriteIds[3]].setActive(true);
                emitters[spriteIds[3]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                emitters[spriteIds[4]].setActive(true);
                emitters[spriteIds[4]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), true, false);
                emitterAnimator.startPointMove(emitters[spriteIds[0]], 0, 1, 25);
                // Each droplet lands somewhere from waypoints[0].y to 124 px below it.
                emitterAnimator.startMoveY(emitters[spriteIds[0]], waypoints[0].y + random.nextInt(125));
                emitterAnimator.startPointMove(emitters[spriteIds[1]], 0, 1, 25);
                emitterAnimator.startMoveY(emitters[spriteIds[1]], waypoints[0].y + random.nextInt(125));
                emitterAnimator.startPointMove(emitters[spriteIds[2]], 0, 1, 25);
                emitterAnimator.startMoveY(emitters[spriteIds[2]], waypoints[0].y + random.nextInt(125));
                emitterAnimator.startPointMove(emitters[spriteIds[3]], 0, 1, 25);
                emitterAnimator.startMoveY(emitters[spriteIds[3]], waypoints[0].y + random.nextInt(125));
                emitterAnimator.startPointMove(emitters[spriteIds[4]], 0, 1, 25);
                emitterAnimator.startMoveY(emitters[spriteIds[4]], waypoints[0].y + random.nextInt(125));
                emitterAnimator.setEnabled(spriteIds[0], true);
                emitterAnimator.setEnabled(spriteIds[1], true);
                emitterAnimator.setEnabled(spriteIds[2], true);
                emitterAnimator.setEnabled(spriteIds[3], true);
                emitterAnimator.setEnabled(spriteIds[4], true);
                phaseDone[0] = true;
                timer = 5000;
            } else {
                timer -= elapsedMs;
            }
        } else if (!phaseDone[1]) {
            // Phase 1: wait for each droplet to arrive; emit splash particle on landing.
            for (int i = 0; i < 5; i++) {
                // doneFlags[..][4] is polled as the sign that a droplet has finished its fall this
                // frame.
                if (emitterAnimator.doneFlags[spriteIds[i]][4]) {
                    animator.play(animator.splashSound, 0.4f);
                    // The splash emitter is cleared and its timer restarted before it moves,
                    // because one splash emitter serves every landing of the same droplet.
                    emitters[spriteIds[i + 5]].clearParticles();
                    emitters[spriteIds[i + 5]].resetTimer();
                    emitters[spriteIds[i + 5]].setPositionWithFlags(emitters[spriteIds[i]].getX(), emitters[spriteIds[i]].getY(), true, false);
                    emitters[spriteIds[i + 5]].startBurst(1, false);
                    emitters[spriteIds[i + 5]].setActive(true);
                    emitters[spriteIds[i]].setPositionWithFlags(random.nextInt(StartScreen.screenWidth - 50) + 25, -random.nextInt(400), false, false);
                    // While the 5000 ms window is still open, a landed droplet is sent back up and
                    // falls again. After it closes, the droplet stops emitting and its done flag
                    // is cleared, so it doesn't splash again.
                    if (timer > 0) {
                        emitterAnimator.startMoveY(emitters[spriteIds[i]], waypoints[0].y + random.nextInt(125));
                    } else {
                        emitters[spriteIds[i]].stopEmitting();
                        emitterAnimator.doneFlags[spriteIds[i]][4] = false;
                    }
                }
            }
            // The phase ends only when none of the five droplets reports being active; the splash
            // emitters are not checked.
            if (emitters[spriteIds[0]].isActive() || emitters[spriteIds[1]].isActive() ||
                    emitters[spriteIds[2]].isActive() || emitters[spriteIds[3]].isActive() ||
                    emitters[spriteIds[4]].isActive()) {
                // still active
            } else {
                phaseDone[1] = true;
                // timer is set to 300 and then decremented by the same frame's elapsed time just
                // below, so the final wait is 300 ms minus that frame.
                timer = 300;
            }
            timer -= elapsedMs;
        } else if (!phaseDone[2]) {
            // Phase 2: fade all sprites, then apply damage on a hit, deactivate all sprites and finish.
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) emitterAnimator.startFade(emitters[spriteIds[i]], 0, 34);
                }
            }
            if (timer < 0) {
                // A hit applies the first damage value, negated, and then switches the hurt
                // trigger off and on, so it fires again even if it is already on.
                if (animationName.contains("hit")) {
                    applyDamage(-1 * Float.valueOf(damageTable[0][0]));
                    fireTriggerOff("_ANIMATION_HURT");
                    fireTriggerOn("_ANIMATION_HURT");
                }
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1) emitters[spriteIds[i]].setActive(false);
                }
                finish();
                return;
            }
            timer -= elapsedMs;
        }
    }
}
