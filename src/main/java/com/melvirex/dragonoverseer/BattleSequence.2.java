/*
 * Drives battle animations frame by frame as small state machines. Each private method is called
 * repeatedly with the elapsed delta. It moves through phases recorded in phaseDone, counting timer
 * or idleTimer down to decide when to move on, and calls finish() at the end. All methods share
 * the instance fields, chiefly spriteIds, which maps role slots to indices in the passed targets
 * array, and animationName, whose "hit", "dodged" or "miss" substring picks the outcome branch.
 * Moves are started on the EffectPlayer, and later phases poll seq.active until the lead sprite's
 * move has ended.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Handler;

public class BattleSequence {
    // ─── Instance State ───────────────────────────────────────────────────────
    Handler handler;
    int delay;

    /**
     * Role slots mapped to indices in the targets array. Slot 0 is always the lead sprite that
     * moves and whose getCount feeds processSprite. A value of -1 marks an empty slot, which the
     * fade and deactivate loops skip.
     */
    int[] spriteIds;
    /**
     * When true, an extra cast slot is shown and later stopped, and the cast sound plays on
     * arrival. Hit outcomes then skip applyDamage.
     */
    boolean dual;

    /**
     * Supplies the outcome sounds (hit, attackHit, groupHit, retreat, flee), all played at 0.7f.
     */
    Mover animator;
    /**
     * Its castSound is played at 0.7f when a dual sprite arrives at the centre and at 0.0f when
     * the idle hold ends.
     */
    Mover castEffect;

    /**
     * Start point where lead sprites are placed before moving. Its y is also used for the trailing
     * sprites' fixed positions.
     */
    PointF origin;
    /**
     * Destination. Its x is the move target when not centered, and the base for the 25 dp and 50
     * dp offsets.
     */
    PointF target;

    /**
     * Counts down the hold at screen centre after arrival. It is only decremented in that idle
     * phase.
     */
    float idleTimer;
    /**
     * Serves as the start delay in phase 0 and as the linger and fade countdown later. Methods
     * overwrite it with fixed values such as 1500, 3500 or 5500 on entering the last phase.
     */
    float timer;
    /**
     * Matched with contains, so only the substrings "hit", "dodged" and "miss" matter, checked in
     * that order.
     */
    String animationName;

    /**
     * After the idle hold, true sends the lead sprite on to target.x. False stops it instead.
     */
    boolean finished;
    int activeCount;
    int groupId;
    int spread;

    /**
     * The [0][0] entry must be 0 for runHurtSequence to apply damage.
     */
    int[][] counters;
    /**
     * The [0][0] entry is parsed with Float.valueOf and negated, so "15" yields -15.0. A
     * non-numeric string throws NumberFormatException.
     */
    String[][] damageTable;

    float[] offsets;
    int[] bodyIds;
    /**
     * Passed as the last argument of startPointMove for every lead sprite.
     */
    int laneOffset;

    /**
     * Per-phase completion flags. The methods read indices 0 to 4, so the array needs at least
     * five entries.
     */
    boolean[] phaseDone;
    /**
     * Picks the sign of the 40 px arrival offset and the side of the 25 dp trailing offset.
     */
    boolean facingLeft;
    /**
     * True makes lead sprites stop near screen centre and spawn cast sprites there. False skips
     * the cast and idle phases.
     */
    boolean centered;

    /**
     * The one-shot fade starts once timer drops below this value. The sprites stay active until
     * timer goes negative.
     */
    int threshold;
    int actorSlot;

    int cooldown;

    String label;
    /**
     * Column 1 of each row is set to 1. Hit outcomes write rows 0 and 7, so those sequences need
     * at least eight rows.
     */
    int[][] animFlags;

    float offsetX;

    /**
     * Set once a fade has started, so the fade loop does not restart every frame. Being volatile,
     * a write is visible to other threads at once.
     */
    volatile boolean triggered;
    // ─── Primary Sequence ─────────────────────────────────────────────────────

    private void runPrimarySequence(Target[] targets,
                                     Sprite[] frames,
                                     SpriteGroup index,
                                     EffectPlayer seq,
                                     float delta) {
        // Both calls run every frame before the phase logic, so frames and sprite processing
        // continue during the waits.
        advanceFrame(frames, index, delta);
        processSprite(seq, targets[spriteIds[0]].getCount());

        if (!phaseDone[0]) {
            // Phase 0 waits out the initial timer delay, then places the lead sprite and slots 1
            // to 3 at origin and launches the move.
            if (timer < 0) {
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);

                
                for (int j = 1; j <= 3; j++) {
                    targets[spriteIds[j]].setActive(true);
                    targets[spriteIds[j]].setPositionWithFlags(origin.x, origin.y, true, false);

                    // Trailing slots 1 to 3 are fixed 25 dp on the near side of their stop point:
                    // to the left of it when facingLeft, to the right otherwise. The stop point is
                    // the screen centre when centered, else target.x.
                    if (centered) {
                        if (facingLeft)
                            {targets[spriteIds[j]].setFixedPosition(StartScreen.screenWidth / 2 - DensityUtil.dpToPx(25), (int) origin.y);}
                        else
                            {targets[spriteIds[j]].setFixedPosition(StartScreen.screenWidth / 2 + DensityUtil.dpToPx(25), (int) origin.y);}
                        targets[spriteIds[j]].setDestinationAreaY(1000);
                    } else {
                        if (facingLeft)
                            {targets[spriteIds[j]].setFixedPosition((int) target.x - DensityUtil.dpToPx(25), (int) origin.y);}
                        else
                            {targets[spriteIds[j]].setFixedPosition((int) target.x + DensityUtil.dpToPx(25), (int) origin.y);}
                        targets[spriteIds[j]].setDestinationAreaY(1000);
                    }
                }
                // With screenWidth 1080, facingLeft moves the lead to 540 + 40 = 580, otherwise to
                // 500. The 40 is raw pixels, not dp, and screenWidth / 2 is integer division.
                int offset = facingLeft ? 40 : -40;
                seq.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                if (centered)
                    {seq.startMoveX(targets[spriteIds[0]], StartScreen.screenWidth / 2 + offset);}
                else
                    {seq.startMoveX(targets[spriteIds[0]], target.x);}
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            // Phase 1 polls seq.active for the lead slot. Once the move ends, the centered path
            // spawns cast slots 4 and 5 (and 8 if dual) at screen centre and the lead's height.
            // The other path sets phaseDone[2] so the idle hold is skipped.
            if (!seq.active[spriteIds[0]]) {
                // Movement finished
                if (centered) {
                    if (dual)
                        {castEffect.playSound(castEffect.castSound, 0.7f);}
                    targets[spriteIds[4]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[4]].setActive(true);
                    targets[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[5]].setActive(true);
                    if (dual){
                        targets[spriteIds[8]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[8]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (phaseDone[2]) {
            if (!phaseDone[3]) {
                // After the idle hold, this waits for the resumed move to target.x. On the
                // non-centered path the arrival move has already ended, so it fires at once.
                if (!seq.active[spriteIds[0]]) {
                    animFlags[0][1] = 1;
                    animFlags[7][1] = 1;
                    // "hit" is tested first, so a name containing both "hit" and "miss" takes the
                    // hit branch.
                    if (animationName.contains("hit")) {
                        animator.playSound(animator.hitSound, 0.7f);
                        targets[spriteIds[0]].stopEmitting();
                        targets[spriteIds[1]].stopEmitting();
                        targets[spriteIds[2]].stopEmitting();
                        targets[spriteIds[3]].stopEmitting();
                        // Impact slots 6 and 7 appear at the lead sprite's current position, after
                        // its emitters are stopped.
                        targets[spriteIds[6]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[6]].setActive(true);
                        targets[spriteIds[7]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[7]].setActive(true);
                        if (!dual)
                            {applyDamage(Float.valueOf(damageTable[0][0]) * -1);}
                        fireTrigger("_ANIMATION_HURT");
                    } else if (animationName.contains("dodged")) {
                        // Sends the lead to 2 * (target.x - origin.x). For example, origin.x 100
                        // and target.x 400 give 600, and the trailing slots are fixed at that same
                        // x.
                        seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                        for (int j = 1; j <= 3; j++) {
                            if (facingLeft)
                                {targets[spriteIds[j]].setFixedPositionAndParticles((int) ((target.x - origin.x) * 2), (int) origin.y, true);}
                            else
                                {targets[spriteIds[j]].setFixedPositionAndParticles((int) ((target.x - origin.x) * 2), (int) origin.y, true);}
                            targets[spriteIds[j]].setDestinationAreaY(1000);
                        }
                    } else if (animationName.contains("miss")) {
                        seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                        for (int j = 1; j <= 3; j++) {
                            if (facingLeft)
                                {targets[spriteIds[j]].setFixedPositionAndParticles((int) ((target.x - origin.x) * 2), (int) origin.y, true);}
                            else
                                {targets[spriteIds[j]].setFixedPositionAndParticles((int) ((target.x - origin.x) * 2), (int) origin.y, true);}
                            targets[spriteIds[j]].setDestinationAreaY(1000);
                        }
                    }
                    // All three outcomes linger 3500 before the fade phase removes the sprites.
                    timer = 3500;
                    phaseDone[3] = true;
                }
            } else if (!phaseDone[4]) {
                // The fade starts once, when timer drops below threshold. Because triggered guards
                // it, later frames keep counting down without restarting the fade.
                if (timer < threshold && !triggered) {
                    triggered = true;
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1)
                            {seq.startFade(targets[spriteIds[i]], 0, 34);
                        }
                    }
                }
                // When timer goes negative, every used slot is deactivated before finish(), so no
                // sprite of this sequence stays visible.
                if (timer < 0) {
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1)
                            {targets[spriteIds[i]].setActive(false);}
                    }
                    finish();
                } else {
                    timer -= delta;
                }
            }
        } else {
            // The idle hold is reached only on the centered path, after phase 1. When idleTimer
            // expires, the cast sound is replayed at volume 0.0f and cast slots 4, 5 and 8 stop
            // emitting.
            if (idleTimer < 0) {
                castEffect.playSound(castEffect.castSound, 0.0f);
                targets[spriteIds[4]].stopEmitting();
                targets[spriteIds[5]].stopEmitting();
                if (dual)
                    {targets[spriteIds[8]].stopEmitting();}
                // When finished is true, the lead resumes toward target.x and the trailing slots
                // are re-fixed 25 dp from it. Setting phaseDone[2] hands control to the outcome
                // branch, which waits for that move. Otherwise the emitters stop and finish() is
                // called directly.
                if (finished) {
                    seq.startMoveX(targets[spriteIds[0]], target.x);
                    for (int j = 1; j <= 3; j++) {
                        if (facingLeft)
                            {targets[spriteIds[j]].setFixedPositionAndParticles((int) target.x - DensityUtil.dpToPx(25), (int) origin.y, true);}
                        else
                            {targets[spriteIds[j]].setFixedPositionAndParticles((int) target.x + DensityUtil.dpToPx(25), (int) origin.y, true);}
                        targets[spriteIds[j]].setDestinationAreaY(1000);
                    }
                    phaseDone[2] = true;
                } else {
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    targets[spriteIds[2]].stopEmitting();
                    targets[spriteIds[3]].stopEmitting();
                    finish();
                }
            } else {
                idleTimer -= delta;
            }
        }
    }

    /**
     * Shows slot 0 for a fixed 1500 countdown, then fades it and finishes. The two phase checks
     * are separate ifs, so the first call also subtracts its delta from the fresh 1500.
     */
    private void runEffectSequence(Target[] targets,
                                    Sprite[] frames,
                                    SpriteGroup index,
                                    EffectPlayer seq,
                                    float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            // Every animFlags row is flagged here, not just rows 0 and 7.
            for (int i = 0; i < animFlags.length; i++)
                {animFlags[i][1] = 1;}
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
            timer = 1500;
        }
        if (!phaseDone[1]) {
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                targets[spriteIds[0]].setActive(false);
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * A single-lead version of the primary sequence. Slot 1 is the cast sprite (slot 3 more if
     * dual) and slot 2 the impact sprite. Here the idle hold is phase 2, tested with the usual
     * negation.
     */
    private void runAttackSequence(Target[] targets,
                                    Sprite[] frames,
                                    SpriteGroup index,
                                    EffectPlayer seq,
                                    float delta) {
        advanceFrame(frames, index, delta);
        processSprite(seq, targets[spriteIds[0]].getCount());

        if (!phaseDone[0]) {
            if (timer < 0) {
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                int offset = facingLeft ? 40 : -40;
                seq.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                // Same arrival math as the primary sequence: centre plus or minus 40 px, or
                // target.x.
                if (centered)
                    {seq.startMoveX(targets[spriteIds[0]], StartScreen.screenWidth / 2 + offset);}
                else
                    {seq.startMoveX(targets[spriteIds[0]], target.x);}
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            if (!seq.active[spriteIds[0]]) {
                // Movement finished
                if (centered) {
                    if (dual)
                        {castEffect.playSound(castEffect.castSound, 0.7f);}
                    targets[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[1]].setActive(true);
                    if (dual){
                        targets[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[3]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (idleTimer < 0) {
                castEffect.playSound(castEffect.castSound, 0.0f);
                targets[spriteIds[1]].stopEmitting();
                if (dual)
                    {targets[spriteIds[3]].stopEmitting();}
                // When finished is true, the lead moves on and phase 3 waits for that move. When
                // false, the method jumps straight to phase 4 with a 700 countdown. It marks
                // triggered so the threshold fade there cannot fire again, and starts its own fade
                // with 70 instead of 34.
                if (finished) {
                    seq.startMoveX(targets[spriteIds[0]], target.x);
                    phaseDone[2] = true;
                } else {
                    targets[spriteIds[0]].stopEmitting();
                    phaseDone[2] = true;
                    phaseDone[3] = true;
                    timer = 700;
                    triggered = true;
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1)
                            {seq.startFade(targets[spriteIds[i]], 0, 70);
                        }
                    }
                }
            } else {
                idleTimer -= delta;
            }
        } else if (!phaseDone[3]) {
            // After the resumed move ends, the outcome is resolved from animationName and the
            // linger countdown is chosen.
            if (!seq.active[spriteIds[0]]) {
                // Movement finished
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;
                if (animationName.contains("hit")) {
                    // Only the hit branch spawns impact slot 2, and like the primary sequence it
                    // applies damage only when not dual.
                    animator.playSound(animator.attackHitSound, 0.7f);
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[2]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setActive(true);
                    if (!dual)
                        {applyDamage(Float.valueOf(damageTable[0][0]) * -1);}
                    fireTrigger("_ANIMATION_HURT");
                } else if (animationName.contains("dodged")) {
                    // Dodge and miss both send the lead to 2 * (target.x - origin.x), and no
                    // impact sprite appears.
                    seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                } else if (animationName.contains("miss")) {
                    seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                    
                }

                // A hit lingers 1500. Any other outcome lingers 3200, leaving time for the outward
                // move before the fade.
                timer = 1500;
                if (!animationName.contains("hit")) {
                    timer = 3200;
                }
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {targets[spriteIds[i]].setActive(false);}
                }
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Waits out the initial timer, plays the retreat sound and shows slot 0 beside the target.
     * After a further 5500 it fades all used slots, flags every animFlags row and finishes in the
     * same call.
     */
    private void runRetreatSequence(Target[] targets,
                                     Sprite[] frames,
                                     SpriteGroup index,
                                     EffectPlayer seq,
                                     float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.playSound(animator.retreatSound, 0.7f);
                // Places the sprite 50 dp left of and 40 dp below target, since Android screen y
                // grows downward.
                targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtil.dpToPx(50), target.y + DensityUtil.dpToPx(40), true, false);
                targets[spriteIds[0]].setActive(true);
                timer = 5500;
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            // The fade starts only when the full 5500 has elapsed, and threshold is not consulted.
            // finish() follows immediately, without waiting for the fade or deactivating.
            if (timer < 0) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
                for (int i = 0; i < animFlags.length; i++)
                    {animFlags[i][1] = 1;}
                phaseDone[1] = true;
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Only activates slot 0 once, guarded by phaseDone[0]. It sets no timer and does not call
     * finish(), and the remaining parameters are not read.
     */
    private void startIdle(Target[] targets,
                            Sprite[] frames,
                            SpriteGroup index,
                            EffectPlayer seq,
                            float delta) {
        if (!phaseDone[0]) {
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Places slot 0 at the same 50 dp left, 40 dp down spot beside target as the retreat and
     * entrance sequences, once. It does not call finish().
     */
    private void moveIntoPlace(Target[] targets,
                                Sprite[] frames,
                                SpriteGroup index,
                                EffectPlayer seq,
                                float delta) {
        if (!phaseDone[0]) {
            targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtil.dpToPx(50), target.y + DensityUtil.dpToPx(40), true, false);
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Shows slot 0 for a 1500 countdown and may apply damage on the first frame. It then fades and
     * finishes like runEffectSequence.
     */
    private void runHurtSequence(Target[] targets,
                                  Sprite[] frames,
                                  SpriteGroup index,
                                  EffectPlayer seq,
                                  float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            for (int i = 0; i < animFlags.length; i++)
                {animFlags[i][1] = 1;}
            targets[spriteIds[0]].setActive(true);
            // Check for incoming hit
            if (animationName.contains("hit")) {
                // Damage applies only if counters[0][0] is 0 and the damage string is non-empty.
                // The empty check keeps Float.valueOf from throwing on "". A value of "20" applies
                // -20.0.
                if (counters[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) {
                    applyDamage(Float.valueOf(damageTable[0][0]) * -1);
                }
            }
            phaseDone[0] = true;
            timer = 1500;
        }
        if (!phaseDone[1]) {
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                targets[spriteIds[0]].setActive(false);
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Shows slot 0 beside target for 4000, fading once timer drops below threshold, then
     * deactivates it and finishes.
     */
    private void runEntranceSequence(Target[] targets,
                                      Sprite[] frames,
                                      SpriteGroup index,
                                      EffectPlayer seq,
                                      float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            for (int i = 0; i < animFlags.length; i++)
                {animFlags[i][1] = 1;}
            targets[spriteIds[0]].setActive(true);
            targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtil.dpToPx(50), target.y + DensityUtil.dpToPx(40), true, false);
            phaseDone[0] = true;
            timer = 4000;
        }
        if (!phaseDone[1]) {
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                targets[spriteIds[0]].setActive(false);
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Waits out the initial timer, plays the flee sound and shows slot 0 where it already is.
     * After 3000 more it fades all used slots, flags every animFlags row and finishes in the same
     * call.
     */
    private void runFleeSequence(Target[] targets,
                                  Sprite[] frames,
                                  SpriteGroup index,
                                  EffectPlayer seq,
                                  float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.playSound(animator.fleeSound, 0.7f);
                targets[spriteIds[0]].setActive(true);
                timer = 3000;
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            if (timer < 0) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
                for (int i = 0; i < animFlags.length; i++)
                    {animFlags[i][1] = 1;}
                phaseDone[1] = true;
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    // ─── Group Attack ─────────────────────────────────────────────────────────

    private void runGroupAttackSequence(Target[] targets,
                                         Sprite[] frames,
                                         SpriteGroup index,
                                         EffectPlayer seq,
                                         float delta) {
        // Runs two lead sprites, slots 0 and 1, together, processing both each frame. Phase checks
        // poll only slot 0, on the assumption that both moves, given the same start and
        // destination, end together. Slot 2 is the cast sprite (slot 5 if dual), and slots 3 and 4
        // are the impact sprites.
        advanceFrame(frames, index, delta);
        processSprite(seq, targets[spriteIds[0]].getCount());
        processSprite(seq, targets[spriteIds[1]].getCount());

        if (!phaseDone[0]) {
            if (timer < 0) {
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setActive(true);
                targets[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);
                // Both leads get the same startPointMove and the same destination, so they travel
                // stacked from origin.
                int offset = facingLeft ? 40 : -40;
                seq.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                seq.startPointMove(targets[spriteIds[1]], 1, 0, laneOffset);
                if (centered) {
                    seq.startMoveX(targets[spriteIds[0]], StartScreen.screenWidth / 2 + offset);
                    seq.startMoveX(targets[spriteIds[1]], StartScreen.screenWidth / 2 + offset);
                } else {
                    seq.startMoveX(targets[spriteIds[0]], target.x);
                    seq.startMoveX(targets[spriteIds[1]], target.x);
                }
                phaseDone[0] = true;
            } else {
                timer -= delta;
            }
        } else if (!phaseDone[1]) {
            if (!seq.active[spriteIds[0]]) {
                if (centered) {
                    if (dual)
                        {castEffect.playSound(castEffect.castSound, 0.7f);}
                    targets[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setActive(true);
                    if (dual){
                        targets[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[5]].setActive(true);
                    }
                } else {
                    phaseDone[2] = true;
                }
                phaseDone[1] = true;
            }
        } else if (!phaseDone[2]) {
            if (idleTimer < 0) {
                castEffect.playSound(castEffect.castSound, 0.0f);
                targets[spriteIds[2]].stopEmitting();
                if (dual)
                    {targets[spriteIds[5]].stopEmitting();}
                if (finished) {
                    seq.startMoveX(targets[spriteIds[0]], target.x);
                    seq.startMoveX(targets[spriteIds[1]], target.x);
                    phaseDone[2] = true;
                } else {
                    // When finished is false, both leads stop emitting and control jumps to phase
                    // 4 with a 700 countdown. A fade with 70 starts, and triggered is set so the
                    // threshold fade is skipped.
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    phaseDone[2] = true;
                    phaseDone[3] = true;
                    timer = 700;
                    triggered = true;
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (spriteIds[i] > -1)
                            {seq.startFade(targets[spriteIds[i]], 0, 70);
                        }
                    }
                }
            } else {
                idleTimer -= delta;
            }
        } else if (!phaseDone[3]) {
            if (!seq.active[spriteIds[0]]) {
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;
                if (animationName.contains("hit")) {
                    animator.playSound(animator.groupHitSound, 0.7f);
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    // Only slot 0's particles are cleared, while emitters on both leads are
                    // stopped.
                    targets[spriteIds[0]].clearParticles();
                    targets[spriteIds[3]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[3]].setActive(true);
                    targets[spriteIds[4]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[4]].setActive(true);
                    if (!dual)
                        {applyDamage(Float.valueOf(damageTable[0][0]) * -1);}
                    fireTrigger("_ANIMATION_HURT");
                } else if (animationName.contains("dodged")) {
                    seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                    seq.startMoveX(targets[spriteIds[1]], 2 * (target.x - origin.x));
                } else if (animationName.contains("miss")) {
                    seq.startMoveX(targets[spriteIds[0]], 2 * (target.x - origin.x));
                    seq.startMoveX(targets[spriteIds[1]], 2 * (target.x - origin.x));
                }
                // Every group outcome lingers 5500, longer than the single attack's 1500 or 3200.
                timer = 5500;
                phaseDone[3] = true;
            }
        } else if (!phaseDone[4]) {
            // Same one-shot threshold fade and final deactivation of every used slot as the other
            // multi-phase sequences.
            if (timer < threshold && !triggered) {
                triggered = true;
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {seq.startFade(targets[spriteIds[i]], 0, 34);
                    }
                }
            }
            if (timer < 0) {
                for (int i = 0; i < spriteIds.length; i++) {
                    if (spriteIds[i] > -1)
                        {targets[spriteIds[i]].setActive(false);}
                }
                finish();
            } else {
                timer -= delta;
            }
        }
    }

    /**
     * Only activates slot 0 once, like startIdle. It never finishes on its own and ignores the
     * other parameters.
     */
    private void activateGroup(Target[] targets,
                                Sprite[] frames,
                                SpriteGroup index,
                                EffectPlayer seq,
                                float delta) {
        if (!phaseDone[0]) {
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

}
