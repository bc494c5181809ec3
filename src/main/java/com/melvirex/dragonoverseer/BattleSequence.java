/*
 * Drives a scripted fireball battle animation one frame at a time. A caller passes each frame's
 * deltaTime to an update method, which acts as a state machine: the phaseDone flags and the timer
 * and idleTimer countdowns decide which step runs. Each call first advances frames and processes
 * the two projectile sprites, then runs only the first unfinished phase and returns, so one
 * sequence spans many calls. spriteIds maps fixed roles to indexes into the targets array, and the
 * EffectPlayer performs motion and fades; its active array tells a phase when a move has ended.
 * Both constructors reset the shared state to the same starting values, and a sequence ends by
 * calling finish().
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Random;

/**
 * The state lives in package-visible fields. The update methods read spriteIds, damageTable,
 * origin and target, so these must be set before the first update; the constructors leave
 * spriteIds and damageTable null.
 */
public class BattleSequence
{
    int sequenceId;
    int sequenceType;
    int[] spriteIds;
    int skillId;
    Bundle messageData;
    Message message;
    String[][] damageTable;
    int[] slotValues;
    String[][] labels;
    String statusText = "";
    String skillName = "Fireball";
    String skillKey = "skill_breathoffire";
    /**
     * Both projectiles are placed at origin when they appear; target.x is where they travel when
     * centered is false, and where they continue after a charge.
     */
    PointF origin = new PointF(0f, 0f);
    PointF target = new PointF(0f, 0f);
    PointF[] waypoints = new PointF[8];
    /**
     * Flips the centered stop point from 40 left of screen middle to 40 right of it.
     */
    boolean facingLeft = false;
    /**
     * When true, the projectiles stop near screen middle and show charge sprites. When false, the
     * charge wait is skipped and they fly straight to target.x.
     */
    boolean centered = false;
    private volatile boolean[] slotFlags = new boolean[8];
    /**
     * Tested with contains in the order "hit", "dodged", "miss", so a value containing both "hit"
     * and "miss" takes the hit branch.
     */
    String animationName = "hit";
    int[][] animFlags = new int[8][2];
    boolean[] flags = new boolean[8];
    boolean running = false;
    float elapsed = 0f;
    /**
     * Counts down only during the charge phase; the constructors set it to 3000, replacing the
     * 2000 given here.
     */
    float idleTimer = 2000f;
    /**
     * Serves first as the start delay, then is reset when impact handling ends and reused as the
     * fade-out countdown.
     */
    float timer = 1500f;
    float duration = 3000f;
    float pendingValue = -1f;
    String resultText = "";
    String targetId = "-1";
    Random random = new Random();
    int spread = 70;
    /**
     * Math.round(32.4f) gives 32, which is passed as the last argument of startMotion; the sibling
     * fields round to 41, 24 and 46.
     */
    int laneOffset = Math.round(32.4f);
    int laneOffsetWide = Math.round(40.800003f);
    int laneOffsetNarrow = Math.round(24.0f);
    int laneOffsetFar = Math.round(45.600002f);
    int delay2 = 35;
    /**
     * The fade-out starts once timer drops below this value.
     */
    int threshold = 400;
    float defaultDelay = 1800f;
    float[] slotDelays = new float[8];
    boolean finished = false;
    /**
     * The fireball methods use indexes 0 to 4, set in order; a true flag makes later calls skip
     * that step.
     */
    boolean[] phaseDone = new boolean[20];
    boolean[] subPhaseDone = new boolean[20];
    boolean paused = false;
    boolean soundEnabled = true;
    boolean skipped = false;
    boolean critical = false;
    boolean blocked = false;
    boolean countered = false;
    boolean stunned = false;
    boolean showDamage = true;
    boolean reversed = false;
    boolean chained = false;
    boolean waiting = false;
    boolean queued = false;
    boolean aborted = false;
    /**
     * Set once a fade has been started, so each sequence starts the fade loop at most once;
     * volatile makes the write visible to other threads.
     */
    volatile boolean triggered = false;
    boolean released = false;
    /**
     * The constructors fill every cell with -1 and put 7 at [0][0], the same value as
     * defaultSequence.
     */
    int[][] sequenceTable = new int[10][8];
    int sequenceIndex = 0;
    int stepIndex = 0;
    /**
     * When true, a charge sound plays and an extra charge sprite is shown, and the hit branch
     * applies no damage or mana update.
     */
    boolean dual = true;
    boolean looping = false;
    boolean autoAdvance = true;
    int[] lastHits = new int[2];
    int[] hitIds = new int[2];
    int[] lanes = new int[2];
    int[] lastDamage = new int[2];
    int[] drops = new int[2];
    int[] hitTimers = new int[2];
    int[] bodyIds = new int[2];
    int[] auraIds = new int[2];
    int defaultSequence = 7;
    int sequenceCursor = 0;
    Handler handler;
    SoundPlayer animator;
    SoundPlayer ambientSounds;
    SoundPlayer castEffect;
    int[] unitIds;
    /**
     * Set by BattleCustomView on pool effects that last into the next turn; the others are ended.
     */
    boolean persistent;

    /**
     * Builds a sequence in its starting state with no unitIds; the other constructor performs the
     * same resets and also keeps unitIds.
     */
    public BattleSequence(Handler handler, SoundPlayer hitSounds, SoundPlayer ambientSounds, SoundPlayer castEffect)
    {
        this.handler = handler;
        this.animator = hitSounds;
        this.ambientSounds = ambientSounds;
        this.castEffect = castEffect;
        elapsed = 0f;
        idleTimer = 3000f;
        timer = 1500f;
        duration = 3000f;
        defaultDelay = 1800f;
        statusText = "";
        origin = new PointF(0f, 0f);
        target = new PointF(0f, 0f);
        waypoints = new PointF[8];
        facingLeft = false;
        centered = false;
        animationName = "hit";
        animFlags = new int[8][2];
        slotFlags = new boolean[8];
        running = false;
        slotDelays = new float[8];
        finished = false;
        phaseDone = new boolean[20];
        subPhaseDone = new boolean[20];

        for (int i = 0; i < phaseDone.length; i++)
            phaseDone[i] = false;

        for (int i = 0; i < subPhaseDone.length; i++)
            subPhaseDone[i] = false;

        // Uses animFlags.length to index slotActive as well, so slotActive must be at least 8
        // long, which its initializer gives.
        for (int i = 0; i < animFlags.length; i++)
        {
            animFlags[i][0] = 0;
            animFlags[i][1] = 0;
            flags[i] = false;
        }

        // Every slot starts with the 1800 default delay.
        for (int i = 0; i < slotDelays.length; i++)
            slotDelays[i] = defaultDelay;

        for (int i = 0; i < sequenceTable.length; i++)
        {
            for (int j = 0; j < sequenceTable[0].length; j++)
                sequenceTable[i][j] = -1;
        }
        // Set after the -1 fill so that this one cell survives it.
        sequenceTable[0][0] = 7;
    }

    public BattleSequence(Handler handler, int[] unitIds, SoundPlayer hitSounds, SoundPlayer ambientSounds, SoundPlayer castEffect)
    {
        this.handler = handler;
        this.animator = hitSounds;
        this.ambientSounds = ambientSounds;
        this.castEffect = castEffect;
        elapsed = 0f;
        idleTimer = 3000f;
        timer = 1500f;
        duration = 3000f;
        defaultDelay = 1800f;
        statusText = "";
        origin = new PointF(0f, 0f);
        target = new PointF(0f, 0f);
        waypoints = new PointF[8];
        facingLeft = false;
        centered = false;
        animationName = "hit";
        animFlags = new int[8][2];
        slotFlags = new boolean[8];
        running = false;
        slotDelays = new float[8];
        finished = false;
        phaseDone = new boolean[20];
        subPhaseDone = new boolean[20];
        // Keeps the array reference as passed; later changes to the caller's array show here.
        this.unitIds = unitIds;

        for (int i = 0; i < phaseDone.length; i++)
            phaseDone[i] = false;

        for (int i = 0; i < subPhaseDone.length; i++)
            subPhaseDone[i] = false;

        for (int i = 0; i < animFlags.length; i++)
        {
            animFlags[i][0] = 0;
            animFlags[i][1] = 0;
            flags[i] = false;
        }

        for (int i = 0; i < slotDelays.length; i++)
            slotDelays[i] = defaultDelay;

        for (int i = 0; i < sequenceTable.length; i++)
        {
            for (int j = 0; j < sequenceTable[0].length; j++)
                sequenceTable[i][j] = -1;
        }
        sequenceTable[0][0] = 7;
    }

    /**
     * Moves two projectile sprites from origin, optionally charges them at screen middle, then
     * plays the hit, dodge or miss outcome and fades everything out. Phases run in order: 0 start
     * delay, 1 arrival, 2 charge, 3 impact, 4 fade. It needs spriteIds entries 0 to 3 valid, and
     * entry 4 as well when centered and dual are both true.
     */
    private void updateFireballPhase(ParticleEmitter[] targets, Sprite[] textures, SpriteGroup animations, EmitterAnimator animator, float deltaTime)
    {
        // Runs on every call, including calls spent waiting out the start delay.
        advanceFrame(textures, animations, deltaTime);
        processSprite(animator, targets[spriteIds[0]].getCount());
        processSprite(animator, targets[spriteIds[1]].getCount());

        // wait for the start delay
        if (!phaseDone[0])
        {
            if (timer < 0)
            {
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setActive(true);
                targets[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);

                // With a screen width of 1080, centered projectiles stop at 540 - 40 = 500, or at
                // 580 when facingLeft is true.
                float offset = -40f;
                if ( facingLeft )
                    offset = 40f;
                animator.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                animator.startPointMove(targets[spriteIds[1]], 1, 0, laneOffset);

                if (centered)
                {
                    animator.startMoveX(targets[spriteIds[0]], StartScreen.screenWidth/2 + offset);
                    animator.startMoveX(targets[spriteIds[1]], StartScreen.screenWidth / 2 + offset);
                }
                else
                {
                    animator.startMoveX(targets[spriteIds[0]], target.x);
                    animator.startMoveX(targets[spriteIds[1]], target.x);
                }

                // Returning here means arrival is only checked from the next call on.
                phaseDone[0] = true;
                return;
            }
            // The check comes before the decrement, so with timer 1500 and a deltaTime of 16,
            // timer reaches -4 after 94 calls and the sprites appear on the 95th.
            timer -= deltaTime;
            return;
        }

        if (!phaseDone[1])
        {
            // Only sprite 0's motion is checked; both projectiles were given identical moves, so
            // they are taken to end together.
            if (!animator.active[spriteIds[0]])
            {
                if ( centered )
                {
                    if ( dual )
                        castEffect.play(castEffect.chargeSound, 0.7f);
                    targets[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setActive(true);

                    if (dual)
                    {
                        targets[spriteIds[4]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[4]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;

                phaseDone[1] = true;
            }
            return;
        }

        // wait for charge
        if (!phaseDone[2])
        {
            // With idleTimer at 3000, the charge is held until 3000 units of deltaTime have passed
            // since arrival.
            if (idleTimer < 0)
            {
                // Replays chargeSound with 0f as the second argument, where the start of the
                // charge used 0.7f.
                castEffect.play(castEffect.chargeSound, 0f);
                targets[spriteIds[2]].stopEmitting();
                if (dual)
                    targets[spriteIds[4]].stopEmitting();

                // If finished is still false, the sequence fades over 70 and ends here. Only when
                // finished is already true do the projectiles continue to target.x.
                if (!finished)
                {
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();

                    triggered = true;

                    for (int i = 0; i < spriteIds.length; i++)
                    {
                        if (spriteIds[i] > -1)
                            animator.startFade(targets[spriteIds[i]], 0, 70);
                    }

                    finish();
                }
                else
                {
                    animator.startMoveX(targets[spriteIds[0]], target.x);
                    animator.startMoveX(targets[spriteIds[1]], target.x);
                    phaseDone[2] = true;
                }
                return;
            }
            idleTimer -= deltaTime;
            return;
        }

        // wait for the move to end
        if (!phaseDone[3])
        {
            if (!animator.active[spriteIds[0]])
            {
                // Sets the second flag of slots 0 and 7 when the projectiles land, whatever the
                // outcome.
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;

                if (animationName.contains("hit"))
                {
                    // show hurt animation
                    this.animator.play(this.animator.impactSound, 0.7f);
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    targets[spriteIds[0]].setActive(false);
                    targets[spriteIds[1]].setActive(false);

                    // The impact sprite takes the position where projectile 0 stopped.
                    targets[spriteIds[3]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[3]].setActive(true);

                    // damageTable[0][0] is parsed as a float and negated, so "25" becomes -25.0. A
                    // non-numeric string throws NumberFormatException.
                    if ( !dual )
                        applyDamage(Float.valueOf(damageTable[0][0]) * -1);

                    fireTrigger("_ANIMATION_HURT");
                }
                else if ( animationName.contains("dodged") )
                {
                    // The argument is twice the travel distance: with origin.x 100 and target.x
                    // 400, the projectiles are sent to 600.
                    animator.startMoveX(targets[spriteIds[0]], (target.x - origin.x)*2);
                    animator.startMoveX(targets[spriteIds[1]], (target.x - origin.x)*2);
                }
                else if (animationName.contains("miss"))
                {
                    animator.startMoveX(targets[spriteIds[0]], (target.x - origin.x)*2);
                    animator.startMoveX(targets[spriteIds[1]], (target.x - origin.x)*2);
                }

                // A hit waits 1500 and other outcomes wait 3200; with threshold 400, the fade
                // starts after 1100 or 2800 of that time.
                timer = 1500f;
                if (!animationName.contains("hit"))
                    timer = 3200f;

                phaseDone[3] = true;
            }
            return;
        }

        // wait to fade out
        if ( phaseDone[4] )
            return;

        // If triggered was already set by an earlier path, this fade is not started again.
        if ( timer < threshold && !triggered )
        {
            triggered = true;

            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    animator.startFade(targets[spriteIds[i]], 0, 34);
            }
        }

        // Hides every used sprite before finish(), so none stays visible even if its fade has not
        // completed.
        if ( timer < 0 )
        {
            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    targets[spriteIds[i]].setActive(false);
            }

            finish();
            return;
        }

        timer -= deltaTime;
    }

    /**
     * Same phase order as updateFireballPhase, with three differences. A third charge sprite sits
     * at index 3, and the dual charge sprite moves to index 5. The impact uses sprite 4, plays
     * burstSound and calls sendManaUpdate. Ending the charge while finished is false does not end
     * at once: it jumps to a 700 fade countdown.
     */
    private void updateFireballMultiPhase (ParticleEmitter[] targets, Sprite[] textures, SpriteGroup animations, EmitterAnimator animator, float deltaTime)
    {
        advanceFrame(textures, animations, deltaTime);
        processSprite(animator, targets[spriteIds[0]].getCount());
        processSprite(animator, targets[spriteIds[1]].getCount());

        // wait for the start delay
        if ( !phaseDone[0] )
        {
            if (timer < 0)
            {
                targets[spriteIds[0]].setActive(true);
                targets[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setActive(true);
                targets[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);

                float offset = -40f;
                if ( facingLeft )
                    offset = 40f;
                animator.startPointMove(targets[spriteIds[0]], 1, 0, laneOffset);
                animator.startPointMove(targets[spriteIds[1]], 1, 0, laneOffset);

                if (centered)
                {
                    animator.startMoveX(targets[spriteIds[0]], StartScreen.screenWidth/2 + offset);
                    animator.startMoveX(targets[spriteIds[1]], StartScreen.screenWidth / 2 + offset);
                }
                else
                {
                    animator.startMoveX(targets[spriteIds[0]], target.x);
                    animator.startMoveX(targets[spriteIds[1]], target.x);
                }

                phaseDone[0] = true;
                return;
            }
            timer -= deltaTime;
            return;
        }

        if ( !phaseDone[1] )
        {
            if ( !animator.active[spriteIds[0]] )
            {
                if ( centered )
                {
                    if ( dual )
                        castEffect.play(castEffect.chargeSound, 0.7f);
                    targets[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setActive(true);

                    // Shown even when dual is false, unlike the sprite at index 5.
                    targets[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[3]].setActive(true);

                    if (dual)
                    {
                        targets[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[5]].setActive(true);
                    }
                }
                else
                    phaseDone[2] = true;
                phaseDone[1] = true;
            }
            return;
        }

        // wait for charge
        if ( !phaseDone[2] )
        {
            if ( idleTimer < 0 )
            {
                castEffect.play(castEffect.chargeSound, 0f);
                targets[spriteIds[2]].stopEmitting();
                targets[spriteIds[3]].stopEmitting();
                if (dual)
                    targets[spriteIds[5]].stopEmitting();

                if ( !finished )
                {
                    // Marking phases 2 and 3 done sends the next calls straight to the fade-out
                    // wait. Because triggered is already true, no second fade starts; the sprites
                    // are hidden and finish() runs once the 700 timer drops below 0.
                    phaseDone[2] = true;
                    phaseDone[3] = true;
                    timer = 700f;
                    triggered = true;

                    for (int i = 0; i < spriteIds.length; i++)
                    {
                        if (spriteIds[i] > -1)
                            animator.startFade(targets[spriteIds[i]], 0, 70);
                    }
                }
                else
                {
                    animator.startMoveX(targets[spriteIds[0]], target.x);
                    animator.startMoveX(targets[spriteIds[1]], target.x);
                    phaseDone[2] = true;
                    return;
                }
                return;
            }
            idleTimer -= deltaTime;
            return;
        }

        // wait for the move to end
        if ( !phaseDone[3] )
        {
            if ( !animator.active[spriteIds[0]] )
            {
                animFlags[0][1] = 1;
                animFlags[7][1] = 1;

                if ( animationName.contains("hit") )
                {
                    // show hurt animation
                    this.animator.play(this.animator.burstSound, 0.7f);
                    targets[spriteIds[0]].stopEmitting();
                    targets[spriteIds[1]].stopEmitting();
                    // The impact sprite takes the position where projectile 0 stopped.
                    targets[spriteIds[4]].setPositionWithFlags(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[4]].setActive(true);

                    // The same parse and negation as in the single version, so "25" sends -25.0;
                    // only non-dual sequences send it.
                    if ( !dual )
                        sendManaUpdate(Float.valueOf(damageTable[0][0]) * -1);

                    fireTrigger("_ANIMATION_HURT");
                }
                else if ( animationName.contains("dodged") )
                {
                    animator.startMoveX(targets[spriteIds[0]], (target.x - origin.x) * 2);
                    animator.startMoveX(targets[spriteIds[1]], (target.x - origin.x) * 2);
                }
                else if ( animationName.contains("miss") )
                {
                    animator.startMoveX(targets[spriteIds[0]], (target.x - origin.x) * 2);
                    animator.startMoveX(targets[spriteIds[1]], (target.x - origin.x) * 2);
                }

                // Unlike the single version, every outcome waits 3000, so the fade starts after
                // 2600 with threshold 400.
                timer = 3000f;
                phaseDone[3] = true;
            }
            return;
        }

        // fade out
        if ( phaseDone[4] )
            return;

        // Skipped when the charge-phase shortcut has already started the fade.
        if ( timer < threshold && !triggered )
        {
            triggered = true;

            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    animator.startFade(targets[spriteIds[i]], 0, 34);
            }
        }

        // Hides every used sprite before finish(), so none stays visible even if its fade has not
        // completed.
        if ( timer < 0 )
        {
            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    targets[spriteIds[i]].setActive(false);
            }

            finish();
            return;
        }

        timer -= deltaTime;
    }

    /**
     * Shows spriteIds[0]'s target on the first call; later calls do nothing because phaseDone[0]
     * stays true. The other parameters are not read here.
     */
    private void startIntro(ParticleEmitter[] targets, Sprite[] textures, SpriteGroup animations, EmitterAnimator animator, float deltaTime)
    {
        if (!phaseDone[0])
        {
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }


/*
 * Drives battle animations frame by frame as small state machines. Each private method is called
 * repeatedly with the elapsed delta. It moves through phases recorded in phaseDone, counting timer
 * or idleTimer down to decide when to move on, and calls finish() at the end. All methods share
 * the instance fields, chiefly spriteIds, which maps role slots to indices in the passed targets
 * array, and animationName, whose "hit", "dodged" or "miss" substring picks the outcome branch.
 * Moves are started on the EffectPlayer, and later phases poll seq.active until the lead sprite's
 * move has ended.
 */
    // ─── Instance State ───────────────────────────────────────────────────────
    int delay;

    int activeCount;
    int groupId;

    float[] offsets;

    int actorSlot;

    String label;

    float offsetX;

    // ─── Primary Sequence ─────────────────────────────────────────────────────

    private void runPrimarySequence(ParticleEmitter[] targets,
                                     Sprite[] frames,
                                     SpriteGroup index,
                                     EmitterAnimator seq,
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
                            {targets[spriteIds[j]].setFixedPosition(StartScreen.screenWidth / 2 - DensityUtils.dpToPx(25), (int) origin.y);}
                        else
                            {targets[spriteIds[j]].setFixedPosition(StartScreen.screenWidth / 2 + DensityUtils.dpToPx(25), (int) origin.y);}
                        targets[spriteIds[j]].setDestinationAreaY(1000);
                    } else {
                        if (facingLeft)
                            {targets[spriteIds[j]].setFixedPosition((int) target.x - DensityUtils.dpToPx(25), (int) origin.y);}
                        else
                            {targets[spriteIds[j]].setFixedPosition((int) target.x + DensityUtils.dpToPx(25), (int) origin.y);}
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
                        {castEffect.play(castEffect.castSound, 0.7f);}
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
                        animator.play(animator.hitSound, 0.7f);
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
                castEffect.play(castEffect.castSound, 0.0f);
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
                            {targets[spriteIds[j]].setFixedPositionAndParticles((int) target.x - DensityUtils.dpToPx(25), (int) origin.y, true);}
                        else
                            {targets[spriteIds[j]].setFixedPositionAndParticles((int) target.x + DensityUtils.dpToPx(25), (int) origin.y, true);}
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
    private void runEffectSequence(ParticleEmitter[] targets,
                                    Sprite[] frames,
                                    SpriteGroup index,
                                    EmitterAnimator seq,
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
    private void runAttackSequence(ParticleEmitter[] targets,
                                    Sprite[] frames,
                                    SpriteGroup index,
                                    EmitterAnimator seq,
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
                        {castEffect.play(castEffect.castSound, 0.7f);}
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
                castEffect.play(castEffect.castSound, 0.0f);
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
                    animator.play(animator.hitSound, 0.7f);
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
    private void runRetreatSequence(ParticleEmitter[] targets,
                                     Sprite[] frames,
                                     SpriteGroup index,
                                     EmitterAnimator seq,
                                     float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.escapeSound, 0.7f);
                // Places the sprite 50 dp left of and 40 dp below target, since Android screen y
                // grows downward.
                targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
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
    private void startIdle(ParticleEmitter[] targets,
                            Sprite[] frames,
                            SpriteGroup index,
                            EmitterAnimator seq,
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
    private void moveIntoPlace(ParticleEmitter[] targets,
                                Sprite[] frames,
                                SpriteGroup index,
                                EmitterAnimator seq,
                                float delta) {
        if (!phaseDone[0]) {
            targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }

    /**
     * Shows slot 0 for a 1500 countdown and may apply damage on the first frame. It then fades and
     * finishes like runEffectSequence.
     */
    private void runHurtSequence(ParticleEmitter[] targets,
                                  Sprite[] frames,
                                  SpriteGroup index,
                                  EmitterAnimator seq,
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
                if (sequenceTable[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) {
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
    private void runEntranceSequence(ParticleEmitter[] targets,
                                      Sprite[] frames,
                                      SpriteGroup index,
                                      EmitterAnimator seq,
                                      float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            for (int i = 0; i < animFlags.length; i++)
                {animFlags[i][1] = 1;}
            targets[spriteIds[0]].setActive(true);
            targets[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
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
    private void runFleeSequence(ParticleEmitter[] targets,
                                  Sprite[] frames,
                                  SpriteGroup index,
                                  EmitterAnimator seq,
                                  float delta) {
        advanceFrame(frames, index, delta);

        if (!phaseDone[0]) {
            if (timer < 0) {
                animator.play(animator.escapeSound, 0.7f);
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

    private void runGroupAttackSequence(ParticleEmitter[] targets,
                                         Sprite[] frames,
                                         SpriteGroup index,
                                         EmitterAnimator seq,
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
                        {castEffect.play(castEffect.castSound, 0.7f);}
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
                castEffect.play(castEffect.castSound, 0.0f);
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
                    animator.play(animator.hitSound, 0.7f);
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
    private void activateGroup(ParticleEmitter[] targets,
                                Sprite[] frames,
                                SpriteGroup index,
                                EmitterAnimator seq,
                                float delta) {
        if (!phaseDone[0]) {
            targets[spriteIds[0]].setActive(true);
            phaseDone[0] = true;
        }
    }


/*
 * Plays scripted battle animations as small per-tick state machines. Each update method is called
 * once per tick with the battler targets, sprites, sprite group, effect player and elapsed time.
 * It first advances frames, then runs only the first stage whose phaseDone flag is still false.
 * Timed stages count timer or idleTimer down by deltaTime and act once the value goes negative.
 * Movement stages instead wait until effectPlayer.moving reports the actor's slot idle. Every
 * stage sets its own flag, so the next tick moves on. Most sequences end by fading the sprites
 * listed in spriteIds, sometimes hiding them, and calling finish().
 */
	int actionType;
	String actionName;
	boolean holding;
	boolean muted;
	boolean hidden;
	boolean started;
	int stage;
	int[] layerIds;

	/**
	 * Five stages: after the delay, place the actor at origin and send it toward the target or the
	 * screen centre. When it stops, either show the cast effects at the centre or skip straight
	 * ahead. After idleTimer, either move on to the target or stop. On arrival, resolve by
	 * animationName, then fade and hide everything.
	 */
	private void updateAttackAnimation(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getCount());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setActive(true);
				battlers[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);

				// With canvasWidth 800, the centred approach ends at 360, or at 440 when
				// facingLeft is set.
				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.startPointMove(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.startMoveX(battlers[spriteIds[0]], StartScreen.screenWidth / 2 + direction);
				else effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			// The actor's moving slot is keyed by the same id as its battler entry, so this waits
			// for the moveTo issued in stage 0.
			if(effectPlayer.active[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					// In dual mode the cast sound plays and a third effect sprite, id 5, joins ids
					// 1 and 2 at the centre, level with the actor.
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setActive(true);
					battlers[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setActive(true);
					if(dual == true){
						battlers[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[5]].setActive(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stopEmitting();
				battlers[spriteIds[2]].stopEmitting();
				if(dual == true) battlers[spriteIds[5]].stopEmitting();

				// When finished is false the sequence ends here, before the strike stage, so no
				// damage or hurt trigger happens.
				if(finished == true){
					effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stopEmitting();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.active[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				// Checked in order: a name containing "hit" wins over "dodged" and "miss". The
				// other two both travel past the target; with origin.x 100 and target.x 300,
				// moveTo gets 400.
				if(animationName.contains("hit")){
					animator.play(animator.hitSound, 0.7f);
					battlers[spriteIds[0]].stopEmitting();
					battlers[spriteIds[3]].setPositionWithFlags(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[3]].setActive(true);
					battlers[spriteIds[4]].setPositionWithFlags(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[4]].setActive(true);
					// The first damageTable cell is parsed as a float and passed negated. Dual
					// mode skips the damage call but still fires the hurt trigger.
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}
				// A hit leaves 1500 before cleanup; dodges and misses get 3200, which also spans
				// the extra movement started above.
				timer = 1500;
				if(!animationName.contains("hit")) timer = 3200;
				phaseDone[3] = true;
			}
		}else if(phaseDone[4] == false){// Finished
			// Starts the fade once, when timer crosses the threshold; the hide below waits until
			// timer itself goes negative.
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
			}
			// Both the fade loop and this hide loop skip -1 ids, so spriteIds may hold unused
			// slots.
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setActive(false);
				}
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * The first tick sets every animFlags row, shows the sprite, may apply damage and loads a 1500
	 * countdown. Because the second block is a separate if, that same tick already starts counting
	 * down.
	 */
	private void updateHitReaction(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setActive(true);
			// Damage applies only for a "hit" name while counters[0][0] is 0 and the damage cell
			// is not empty; here the parsed value is passed without negation.
			if(animationName.contains("hit") && sequenceTable[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setActive(false);
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Two stages: after the initial delay, play the strike sound and show ids 0 and 1 for 3000.
	 * Then fade everything, set all flags and finish in the same tick, without a separate hide
	 * step.
	 */
	private void updateSpecialStrike(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				animator.play(animator.hitSound, 0.7f);
				battlers[spriteIds[0]].setActive(true);
				battlers[spriteIds[1]].setActive(true);

				timer = 3000;// Effect duration
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				// Set directly, without the threshold check, because the fade below always starts
				// at this point.
				triggered = true;

				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
				for(int i = 0; i < animFlags.length; i++){
					animFlags[i][1] = 1;
				}

				phaseDone[1] = true;
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Same flow as updateSpecialStrike but with the alternate sound and sprite id 7, so spriteIds
	 * needs at least eight entries.
	 */
	private void updateSpecialStrikeAlt(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				this.animator.play(this.animator.impactSound, 0.7f);
				battlers[spriteIds[0]].setActive(true);
				battlers[spriteIds[7]].setActive(true);

				timer = 3000;// Effect duration
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				triggered = true;

				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
				for(int i = 0; i < animFlags.length; i++){
					animFlags[i][1] = 1;
				}

				phaseDone[1] = true;
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Shows the sprite once and does nothing afterwards; this method never calls advanceFrame or
	 * finish.
	 */
	private void updateIdleDisplay(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		if(phaseDone[0] == false){
			battlers[spriteIds[0]].setActive(true);
			phaseDone[0] = true;
		}
	}

	/**
	 * Same stages as updateAttackAnimation with fewer effect sprites. The centre cast uses id 1,
	 * plus id 3 in dual mode, and the impact uses id 2 with the alternate strike sound.
	 */
	private void updateAttackAnimationAlt(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getCount());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setActive(true);
				battlers[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);

				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.startPointMove(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.startMoveX(battlers[spriteIds[0]], StartScreen.screenWidth / 2 + direction);
				else effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(effectPlayer.active[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setActive(true);
					if(dual == true){
						battlers[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[3]].setActive(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stopEmitting();
				if(dual == true) battlers[spriteIds[3]].stopEmitting();

				if(finished == true){
					effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stopEmitting();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.active[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				if(animationName.contains("hit")){
					animator.play(animator.hitSound, 0.7f);
					battlers[spriteIds[0]].stopEmitting();
					battlers[spriteIds[2]].setPositionWithFlags(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setActive(true);
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}
				timer = 1500;
				if(!animationName.contains("hit")) timer = 3200;
				phaseDone[3] = true;
			}
		}else if(phaseDone[4] == false){// Finished
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1){
						effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
					}
				}
			}
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setActive(false);
				}
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Like updateHitReaction but shows and hides two sprites, ids 0 and 1, and passes the damage
	 * negated.
	 */
	private void updateHitReactionAlt(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setActive(true);
			battlers[spriteIds[1]].setActive(true);
			if(animationName.contains("hit") && sequenceTable[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(-Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setActive(false);
				battlers[spriteIds[1]].setActive(false);
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Same one-shot reveal as updateIdleDisplay; it never finishes on its own.
	 */
	private void updateIdleDisplayAlt(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		if(phaseDone[0] == false){
			battlers[spriteIds[0]].setActive(true);
			phaseDone[0] = true;
		}
	}

	/**
	 * Single-sprite strike held for 3400 after the delay. It then fades with 20 instead of the 34
	 * used elsewhere, sets all flags and finishes.
	 */
	private void updateLongStrike(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				animator.play(animator.hitSound, 0.7f);
				battlers[spriteIds[0]].setActive(true);

				timer = 3400;// Effect duration
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				triggered = true;

				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 20);
				}
				for(int i = 0; i < animFlags.length; i++){
					animFlags[i][1] = 1;
				}

				phaseDone[1] = true;
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Same flow as updateHitReaction, except that the damage value is negated before applyDamage.
	 */
	private void updateDamageReaction(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setActive(true);
			if(animationName.contains("hit") && sequenceTable[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(-Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setActive(false);
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Identical to updateAttackAnimation apart from using heavyStrikeSound on a hit.
	 */
	private void updateHeavyAttackAnimation(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getCount());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setActive(true);
				battlers[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);

				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.startPointMove(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.startMoveX(battlers[spriteIds[0]], StartScreen.screenWidth / 2 + direction);
				else effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(effectPlayer.active[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setActive(true);
					battlers[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setActive(true);
					if(dual == true){
						battlers[spriteIds[5]].setPositionWithFlags(StartScreen.screenWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[5]].setActive(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stopEmitting();
				battlers[spriteIds[2]].stopEmitting();
				if(dual == true) battlers[spriteIds[5]].stopEmitting();

				if(finished == true){
					effectPlayer.startMoveX(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stopEmitting();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.active[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				if(animationName.contains("hit")){
					this.animator.play(this.animator.impactSound, 0.7f);
					battlers[spriteIds[0]].stopEmitting();
					battlers[spriteIds[3]].setPositionWithFlags(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[3]].setActive(true);
					battlers[spriteIds[4]].setPositionWithFlags(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[4]].setActive(true);
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.startMoveX(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}
				timer = 1500;
				if(!animationName.contains("hit")) timer = 3200;
				phaseDone[3] = true;
			}
		}else if(phaseDone[4] == false){// Finished
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setActive(false);
				}
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * After the delay, ids 1 and 2 appear at the current waypoint. 2000 later the main sprite id 0
	 * appears there, then the sequence holds for 6000 before fading and finishing.
	 */
	private void updateMultiTargetStrike(ParticleEmitter[] battlers, Sprite[] sprites, SpriteGroup group, EmitterAnimator effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[2]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[1]].setActive(true);
				battlers[spriteIds[2]].setActive(true);
				timer = 2000;
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[0]].setActive(true);
				phaseDone[1] = true;
				timer = 6000;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[2] == false){
			// Ending also needs started to be false. While started stays true, timer keeps falling
			// below zero and the sequence holds until the flag clears.
			if(timer < 0 && started == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.startFade(battlers[spriteIds[i]], 0, 34);
				}
				for(int i = 0; i < animFlags.length; i++){
					animFlags[i][1] = 1;
				}
				phaseDone[2] = true;
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

/*
 * Runs timed, multi-stage battle effect sequences one frame at a time. Each run method is called
 * repeatedly with the elapsed time and first calls advanceFrame. It then uses the phaseDone flags
 * as a step counter, so only one stage acts per call. A stage counts timer (or idleTimer) down by
 * deltaSeconds and acts once the value goes negative. Stages place and activate targets chosen
 * through spriteIds, start moves and fades on the EffectPlayer, and set column 1 of animFlags rows
 * to 1. Every path ends by fading all valid targets and calling finish(). The caller must size the
 * arrays to the highest index used and load timer before the first call.
 */

    Bundle        savedState;
    Message       pendingMessage;
    int[]         extraIds;
    int           slotIndex;

    /**
     * Two timed stages: the first expiry plays the impact sound, activates the first target and
     * reloads timer with 3400; the second fades every target, flags all animation rows and calls
     * finish().
     */
    private void runPhaseOne(ParticleEmitter[] targets, Sprite[] sprites, SpriteGroup group, EmitterAnimator effects, float deltaSeconds){

        advanceFrame(sprites, group, deltaSeconds);

        if(!phaseDone[0]){
            if(timer < 0){
                this.animator.play(this.animator.impactSound, 0.7f);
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
    private void runPhaseTwo(ParticleEmitter[] targets, Sprite[] sprites, SpriteGroup group, EmitterAnimator effects, float deltaSeconds){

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
                        castEffect.play(castEffect.chargeSound, 0.7f);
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
                        this.animator.play(this.animator.impactSound, 0.7f);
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
                castEffect.play(castEffect.chargeSound, 0f);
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
    private boolean processSprite(EmitterAnimator effects, int type){
        if(dual){
            if(!centered || finished){
                // adjust effect sprite speeds depending on where they are on screen
                if(effects.currentPositions[type].x > waypoints[5].x){
                    effects.setSpeed(type, laneOffsetFar);
                }
                else if(effects.currentPositions[type].x > (StartScreen.screenWidth / 2)){
                    effects.setSpeed(type, laneOffsetWide);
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
                        effects.setSpeed(type, laneOffsetFar);
                    }
                    else if(effects.currentPositions[type].x < (StartScreen.screenWidth / 2)){
                        effects.setSpeed(type, laneOffsetWide);
                    }
                    else{
                        return true;
                    }
                }
                else{
                    // Non-centred single runs use one step: farLane until the sprite passes screen
                    // centre.
                    if(effects.currentPositions[type].x < (StartScreen.screenWidth / 2)){
                        effects.setSpeed(type, laneOffsetNarrow);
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
    private void armFirstSprite(ParticleEmitter[] targets, Sprite[] sprites, SpriteGroup group, EmitterAnimator effects, float deltaSeconds){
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
    private void runIntroPhase(ParticleEmitter[] targets, Sprite[] sprites, SpriteGroup group, EmitterAnimator effects, float deltaSeconds){

        advanceFrame(sprites, group, deltaSeconds);

        if(!phaseDone[0]){
            if(timer < 0){
                this.animator.play(this.animator.burstSound, 0.7f);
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
                effects.startMoveXWithSpeed(targets[spriteIds[1]], targets[spriteIds[1]].getX() - 100, 2);
                effects.startMoveXWithSpeed(targets[spriteIds[3]], targets[spriteIds[3]].getX() - 100, 2);
                effects.startPointMove(targets[spriteIds[2]], 1, 0, 2);
                effects.startPointMove(targets[spriteIds[4]], 1, 0, 2);
                effects.startMoveXWithSpeed(targets[spriteIds[2]], targets[spriteIds[2]].getX() + 100, 2);
                effects.startMoveXWithSpeed(targets[spriteIds[4]], targets[spriteIds[4]].getX() + 100, 2);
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


/*
 * Runs a timed battle animation. Per-frame phase methods count a shared timer down by the frame
 * delta, switch particle emitters on and off through the indices collected into spriteIds, and
 * call finish once their last step ends. Each phase first calls frameRun, which advances a small
 * per-target state machine: it formats the next value from damageTable according to its keyword
 * label, picks an icon, floats the text sprite up at the target's position, then fades it out. The
 * two collect methods fill the emitter and sprite index arrays that the phases and frameRun read,
 * so they must run first. A static per-target flag in StartScreen stops two sequences from showing
 * text on the same target at once.
 */

    int level;
    /**
     * Sprite indices filled by collectVisibleViews; frameRun reads two per target, at i*2 and
     * i*2+1.
     */
    int[] animationTimers;
    String currentAnimation;
    // Per target: [0] = index of the shown entry, [1] = text stage
    float speed;
    boolean finished2;
    boolean allFinished;
    int round;
    int[] slots;
    int targetIndex;

    /**
     * Moves each target's text through stages 0 idle, 1 start, 2 hold and 3 fade-out, at most one
     * stage per call, so a full text takes several frames. A target whose current entry is empty
     * drops back to stage 0.
     */
    private void advanceFrame(Sprite[] spritecls, SpriteGroup group, float dt) {
        for (int i = 0; i < this.animFlags.length; i++) {
            String value = String.valueOf(this.damageTable[i][this.animFlags[i][0]]);
            String text = "";
            if (value.equals("")) {
                this.animFlags[i][1] = 0;
                continue;
            }
            // Consecutive entries alternate between the target's two sprites, so entry 1 of target
            // 2 uses slot 5 while slot 4 may still be fading out entry 0.
            int slot = i * 2 + this.animFlags[i][0] % 2;
            Sprite sprite = spritecls[this.animationTimers[slot]];
            // Stage 1 starts only if no sequence holds the shared flag for this target, or this
            // instance already holds it; otherwise it waits and retries next frame.
            if (this.animFlags[i][1] == 1 && (!StartScreen.stepDone[i] || slotFlags[i])) {
                int entry = this.animFlags[i][0];
                slotFlags[i] = true;
                StartScreen.stepDone[i] = true;
                iconSet:
                {
                    // Example: a "damage" entry of "25" becomes "-", a U+2006 space and "25",
                    // shown with the health-reduce icon.
                    if (labels[i][entry].contains("damage")) {
                        sprite.setSprite(1, "valueicon_health_reduce", false, false, 32.0F, 32.0F, "DP", true);
                        this.damageTable[i][entry] = "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                    } else if (labels[i][entry].contains("healing")) {
                        sprite.setSprite(1, "valueicon_health_increase", false, false, 32.0F, 32.0F, "DP", true);
                    } else if (labels[i][entry].contains("effects")) {
                        // Example: the label "opponents_remove_effects_fire" builds "opponents
                        // fire effects removed ", which is then capitalised to "Opponents fire
                        // effects removed ".
                        if (labels[i][entry].contains("effects_")) {
                            if (labels[i][entry].contains("yours")) {
                                text = "your ";
                            } else if (labels[i][entry].contains("opponents")) {
                                text = "opponents ";
                            }
                        }
                        if (labels[i][entry].contains("effects_all")) {
                            text = text + "effects ";
                        } else if (labels[i][entry].contains("effects_fire")) {
                            text = text + "fire effects ";
                        } else if (labels[i][entry].contains("effects_frost")) {
                            text = text + "frost effects ";
                        } else if (labels[i][entry].contains("effects_light")) {
                            text = text + "light effects ";
                        } else if (labels[i][entry].contains("effects_dark")) {
                            text = text + "dark effects ";
                        } else if (labels[i][entry].contains("effects_targeteffect")) {
                            text = text + "effect ";
                        }
                        // "remove_effects" also contains "move_effects", so it is checked first
                        if (labels[i][entry].contains("remove_effects")) {
                            text = text + "removed ";
                        } else if (labels[i][entry].contains("move_effects")) {
                            text = text + "moved here ";
                        } else if (labels[i][entry].contains("enhance_effects")) {
                            text = text + "+" + String.valueOf('\u2006') + this.damageTable[i][entry];
                        } else if (labels[i][entry].contains("weaken_effects")) {
                            text = text + "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                        }
                        if (labels[i][entry].contains("percent")) {
                            text = text + "% ";
                        }
                        // The label must match at least one keyword above, because capitalising
                        // reads a first character that an empty text lacks.
                        String caption = text.substring(0, 1).toUpperCase() + text.substring(1);
                        sprite.setSprite(1, "valueicon_other", false, false, 32.0F, 32.0F, "DP", true);
                        this.damageTable[i][entry] = caption;
                    } else {
                        String direction = "reduce";
                        String icon;
                        // Stat changes (enhance, weaken, increase, decrease) go to the else branch
                        // below; every other label is handled by keyword here.
                        if (!labels[i][entry].contains("enhance") && !labels[i][entry].contains("weaken")
                                && !labels[i][entry].contains("increase")
                                && !labels[i][entry].contains("decrease")) {
                            if (labels[i][entry].contains("duration")) {
                                // Duration values must parse as integers; anything over 100, such
                                // as 150, is shown as "Forever ".
                                if (Integer.parseInt(this.damageTable[i][entry]) > 100) {
                                    this.damageTable[i][entry] = "Forever ";
                                }
                                icon = "valueicon_duration";
                            } else if (!labels[i][entry].contains("exp")) {
                                if (labels[i][entry].contains("counter")) {
                                    // The countered flag, not the table value, decides this
                                    // entry's text.
                                    if (countered) {
                                        this.damageTable[i][entry] = "Countered!";
                                    } else {
                                        this.damageTable[i][entry] = "Counter failed";
                                    }
                                    icon = "valueicon_other";
                                } else if (labels[i][entry].contains("drawskill")) {
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + " skills";
                                    icon = "valueicon_skill_increase";
                                } else if (labels[i][entry].contains("discardskill")) {
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + " skills lost";
                                    icon = "valueicon_skill_reduce";
                                } else {
                                    if (!labels[i][entry].contains("freeze")) {
                                        if (labels[i][entry].contains("weaken")
                                                || labels[i][entry].contains("decrease")) {
                                            this.damageTable[i][entry] = "-" + String.valueOf('\u2006')
                                                    + this.damageTable[i][entry].substring(1);
                                        }
                                        sprite.setSprite(1, "valueicon_other", false, false, 32.0F, 32.0F, "DP", true);
                                        if (labels[i][entry].contains("unique")) {
                                            if (String.valueOf(this.currentAnimation).equals("3502")) {
                                                this.damageTable[i][entry] = this.damageTable[i][entry] + " cloned effects.";
                                            } else {
                                                String.valueOf(this.currentAnimation).equals("XXX");
                                            }
                                        }
                                        // Entries that reach here keep the generic icon set above
                                        // and skip the final setIcon.
                                        break iconSet;
                                    }
                                    // Freeze entries append a percent sign and the frozen note, so
                                    // "30" becomes "30% & Frozen", with the dragonscale-increase
                                    // icon.
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + "% & Frozen";
                                    icon = "valueicon_dragonscale_increase";
                                }
                            } else {
                                // A negative exp value such as "-5" has its sign replaced by "-"
                                // plus the U+2006 space and gets valueicon_exp_reduce; any other
                                // value gets valueicon_exp_increase.
                                if (this.damageTable[i][entry].contains("-")) {
                                    this.damageTable[i][entry] = "-" + String.valueOf('\u2006')
                                            + this.damageTable[i][entry].substring(1);
                                } else {
                                    direction = "increase";
                                }
                                icon = "valueicon_exp_" + direction;
                            }
                        } else {
                            if (!labels[i][entry].contains("weaken") && !labels[i][entry].contains("decrease")) {
                                direction = "increase";
                            } else {
                                this.damageTable[i][entry] = "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                            }
                            String prefix;
                            // The first matching stat wins, so a label naming two stats uses the
                            // earlier one in this chain. Example: "weaken_health_max" with "20"
                            // becomes "-", the space and "20", with icon
                            // valueicon_health_max_reduce.
                            if (labels[i][entry].contains("dragonscale")) {
                                prefix = "valueicon_dragonscale_";
                            } else if (labels[i][entry].contains("dodge")) {
                                prefix = "valueicon_dodge_";
                            } else if (labels[i][entry].contains("dragonforce")) {
                                prefix = "valueicon_dragonforce_";
                            } else if (labels[i][entry].contains("magicpersistence")) {
                                prefix = "valueicon_magicpersistence_";
                            } else if (labels[i][entry].contains("mentalendurance")) {
                                prefix = "valueicon_mentalendurance_";
                            } else if (labels[i][entry].contains("opportunism")) {
                                prefix = "valueicon_opportunism_";
                            } else if (labels[i][entry].contains("willpower")) {
                                prefix = "valueicon_willpower_";
                            } else if (labels[i][entry].contains("mana")) {
                                if (labels[i][entry].contains("_max")) {
                                    prefix = "valueicon_mana_max_";
                                } else {
                                    prefix = "valueicon_mana_";
                                }
                            } else if (labels[i][entry].contains("health")) {
                                if (labels[i][entry].contains("_max")) {
                                    prefix = "valueicon_health_max_";
                                } else {
                                    prefix = "valueicon_health_";
                                }
                            } else {
                                // A stat change that matches no known stat and no duration gets no
                                // icon.
                                if (!labels[i][entry].contains("duration")) {
                                    break iconSet;
                                }
                                prefix = "valueicon_duration_";
                            }
                            icon = prefix + direction;
                        }
                        sprite.setSprite(1, icon, false, false, 32.0F, 32.0F, "DP", true);
                    }
                }
                // Triggered entries get the suffix and always use the plain value layout below,
                // whatever the outcome.
                boolean byTrigger = labels[i][entry].contains("triggeredby");
                if (byTrigger) {
                    this.damageTable[i][entry] = this.damageTable[i][entry] + "(triggered)";
                }
                textSet:
                {
                    if (!animationName.contains("hit") && !byTrigger) {
                        if (animationName.contains("dodged")) {
                            sprite.setTextAt(0, "Dodged!", -4648687, textSizeFor("Dodged!", byTrigger),
                                    StartScreen.primitiveFont, 0.5F, 0.0F, 0.0F);
                        } else {
                            if (!animationName.contains("miss")) {
                                break textSet;
                            }
                            sprite.setTextAt(0, "Missed", -1, textSizeFor("Missed", byTrigger),
                                    StartScreen.primitiveFont, 0.5F, 0.0F, 0.0F);
                        }
                        // The entry value is shown in brackets below the outcome
                        String caption = "(" + this.damageTable[i][entry] + ")";
                        int color = colorForText(this.damageTable[i][entry], byTrigger);
                        int size = textSizeFor(this.damageTable[i][entry], byTrigger);
                        Typeface font = StartScreen.primitiveFont;
                        sprite.setTextAt(1, caption, color, size, font, 1.0F, 0.8F, 0.0F);
                    } else {
                        String caption = String.valueOf(this.damageTable[i][entry]);
                        int color = colorForText(this.damageTable[i][entry], byTrigger);
                        int size = textSizeFor(this.damageTable[i][entry], byTrigger);
                        Typeface font = StartScreen.primitiveFont;
                        sprite.setTextAt(0, caption, color, size, font, 0.5F, 0.0F, 0.0F);
                    }
                }
                // In dual mode the sprite's left edge sits 10 dp left of the target; otherwise its
                // right edge sits 10 dp right of it.
                if (dual) {
                    sprite.setPosition((int) waypoints[i].x - DensityUtils.dpToPx(10), (int) waypoints[i].y);
                } else {
                    sprite.setPosition((int) waypoints[i].x - sprite.getWidth2() + DensityUtils.dpToPx(10),
                            (int) waypoints[i].y);
                }
                sprite.setDrawEnabled(true);
                // The sprite then rises 45 dp above the target and fades in to full alpha; stage 2
                // takes over on the next frame.
                group.startMoveTo(sprite, 0, 2, 8);
                group.moveToY(sprite, waypoints[i].y - DensityUtils.dpToPx(45));
                group.startFade(sprite, 255, 30);
                this.animFlags[i][1]++;
            } else if (this.animFlags[i][1] == 2) {
                // When the hold time runs out, the sprite slides 150 dp above the target and fades
                // to 0 while the next entry, if any, begins on the other sprite.
                if (slotDelays[i] < 0.0F) {
                    group.moveToYSpeed(sprite, waypoints[i].y - DensityUtils.dpToPx(150), 4);
                    group.startFade(sprite, 0, 25);
                    int next = this.animFlags[i][0] + 1;
                    if (next <= this.damageTable[i].length - 1) {
                        // Show the next entry only on a hit
                        if (!String.valueOf(this.damageTable[i][this.animFlags[i][0] + 1]).equals("")
                                && animationName.contains("hit")) {
                            this.animFlags[i][0]++;
                            this.animFlags[i][1] = 1;
                            slotDelays[i] = defaultDelay;
                        } else {
                            // Otherwise the target moves to stage 3, and completed[1] records that
                            // its entries stopped early; reaching the last entry does not set it.
                            this.animFlags[i][1]++;
                            subPhaseDone[1] = true;
                        }
                    } else {
                        this.animFlags[i][1]++;
                    }
                } else {
                    slotDelays[i] -= dt;
                }
            } else if (this.animFlags[i][1] == 3 && sprite.alphas[0] == 0) {
                DebugLog.logVerbose("text for target " + i + ":", "DONE");
                sprite.setDrawEnabled(false);
                this.animFlags[i][1] = 0;
                this.flags[i] = true;
                StartScreen.stepDone[i] = false;
                slotFlags[i] = false;
            }
        }
        // Once texts are queued, onTextsFinished is reached only on a frame where every target is
        // back at stage 0; any active target makes the method return.
        if (finished2 && !allFinished) {
            for (int j = 0; j < this.animFlags.length; j++) {
                if (this.animFlags[j][1] > 0) {
                    allFinished = false;
                    return;
                }
                if (j >= this.animFlags.length - 1) {
                    finishAll2();
                }
            }
        }
    }

    /**
     * Stores the "_FROZEN" trigger and a modifier, 1 in dual mode and 0 otherwise, in a new Bundle
     * that replaces any earlier saved state, then calls notifyHandler.
     */
    private void resetState() {
        savedState = new Bundle();
        savedState.putString("trigger", "_FROZEN");
        float modifier = dual ? 1.0F : 0.0F;
        savedState.putFloat("modifier", modifier);
        notifyHandler();
    }

    /**
     * The first call starts text for every target, switches on emitter spriteIds[0] and sets the
     * timer to 1500; later calls count down. Example: with threshold 500 and dt 16, the fade
     * begins on the first frame the timer is below 500, about 63 frames in, and finish runs once
     * the timer is below 0.
     */
    private void runFirstPhase(ParticleEmitter[] emitters, Sprite[] spritecls, SpriteGroup group, EmitterAnimator animator, float dt) {
        // Texts advance every frame, whichever phase step is active.
        advanceFrame(spritecls, group, dt);

        if (!this.phaseDone[0]) {
            for (int i = 0; i < this.animFlags.length; i++) {
                this.animFlags[i][1] = 1;
            }
            emitters[this.spriteIds[0]].setActive(true);
            this.phaseDone[0] = true;
            this.timer = 1500.0F;
        }

        if (!this.phaseDone[1]) {
            if (this.timer < this.threshold && !this.triggered) {
                this.triggered = true;
                for (int i = 0; i < this.spriteIds.length; i++) {
                    if (this.spriteIds[i] > -1) {
                        animator.startFade(emitters[this.spriteIds[i]], 0, 34);
                    }
                }
            }
            if (this.timer < 0.0F) {
                emitters[this.spriteIds[0]].setActive(false);
                finish();
            } else {
                this.timer -= dt;
            }
        }
    }

    /**
     * Plays a three-step script on fixed targets and emitters, so animFlags needs at least 8
     * targets and spriteIds at least 6 entries. Step one counts down from whatever value the timer
     * holds on entry, turns on the emitters in spriteIds slots 4 and 3 once it drops below 4300,
     * then shows texts for targets 1 and 6. Step two waits 1000 and then for those texts to end
     * before showing targets 0 and 7. Step three waits 2000 and shuts everything down.
     */
    private void runSecondPhase(ParticleEmitter[] emitters, Sprite[] spritecls, SpriteGroup group, EmitterAnimator animator, float dt) {
        advanceFrame(spritecls, group, dt);

        if (!this.phaseDone[0]) {
            if (this.timer < 4300.0F) {
                emitters[this.spriteIds[4]].setActive(true);
                emitters[this.spriteIds[3]].setActive(true);
            }
            if (this.timer < 0.0F) {
                this.animFlags[1][1] = 1;
                this.animFlags[6][1] = 1;
                this.timer = 1000.0F;
                this.phaseDone[0] = true;
                // Returning here skips the decrement, so the new 1000 starts counting on the next
                // frame.
                return;
            }
        } else if (this.phaseDone[1]) {
            if (!this.phaseDone[2]) {
                if (this.timer < 0.0F) {
                    this.ambientSounds.play(this.ambientSounds.spellEffect, 0.0F);
                    emitters[this.spriteIds[5]].setActive(false);
                    emitters[this.spriteIds[4]].stopEmitting();
                    emitters[this.spriteIds[3]].stopEmitting();
                    emitters[this.spriteIds[2]].setActive(false);
                    emitters[this.spriteIds[1]].setActive(false);
                    emitters[this.spriteIds[0]].setActive(false);
                    this.phaseDone[2] = true;
                    finish();
                    return;
                }
                this.timer -= dt;
            }
            // After step three ends, phases[2] stops later calls from calling finish again; they
            // only run frameRun.
            return;
        } else if (this.timer < 0.0F) {
            // Waits until the first texts have finished
            if (this.animFlags[1][1] == 0 && this.animFlags[6][1] == 0) {
                this.animFlags[0][1] = 1;
                this.animFlags[7][1] = 1;
                this.timer = 2000.0F;
                this.phaseDone[1] = true;
            }
            return;
        }
        this.timer -= dt;
    }

    /**
     * Copies, in order, the indices of emitters whose repeating flag is set into spriteIds and
     * returns true as soon as it is full. Example: a spriteIds of length 2 with repeating emitters
     * at 1, 4 and 5 yields {1, 4} and returns true at index 4; with fewer matches it returns false
     * and the remaining slots keep their old values.
     */
    private boolean collectActiveTargets(ParticleEmitter[] emitters) {
        int count = 0;
        for (int i = 0; i < emitters.length; i++) {
            if (emitters[i].repeating) {
                this.spriteIds[count] = i;
                count++;
            }
            if (count > this.spriteIds.length - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans sprites from cursorIds' first to last value inclusive and records the dirty ones into
     * animationTimers, returning true once it is full. If the range ends first it returns false,
     * and the unfilled slots that frameRun reads keep earlier values.
     */
    private boolean collectVisibleViews(Sprite[] spritecls) {
        int count = 0;
        int start = this.unitIds[0];
        while (start <= this.unitIds[this.unitIds.length - 1]) {
            if (spritecls[start].dirty) {
                this.animationTimers[count] = start;
                count++;
            }
            if (count > this.animationTimers.length - 1) {
                return true;
            }
            start++;
        }
        return false;
    }


/*
 * Runs timed battle animations one frame at a time. Each update method is a small state machine
 * that walks forward through the phaseDone flags. It uses the timer and idleTimer countdowns, and
 * whether EffectPlayer still reports a sprite as moving, to decide when to place, move, stop, hide
 * or fade the Target objects indexed by spriteIds. Results go outward by filling a new Bundle in
 * savedState with a "trigger" string and a float "modifier" and then calling notifyHandler. These
 * carry hurt and unfreeze cues and health changes. A sequence ends by calling finish(), and the
 * flags, timers and spriteIds must be set up before the first update call.
 */
/**
 * Holds all per-sequence state as package-private fields, so the update methods and outside code
 * share it directly and nothing here resets it between sequences.
 */

    int spellSpriteId;

    float secondaryTimer;

    boolean enlarged;
    boolean hasSource;

    /**
     * Two-sprite attack sequence: launch both sprites, optionally hold a centered cast effect for
     * idleTimer, then move to the target. It resolves hit, dodge or miss from animationName, sends
     * a hurt trigger, and fades everything out.
     */
    private void updateAttack(
            ParticleEmitter[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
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
                        castEffect.play(castEffect.castSound, 0.7f);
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
                castEffect.play(castEffect.castSound, 0.0f);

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
                    animator.play(animator.hitSound, 0.7f);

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
            ParticleEmitter[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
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
    private void initTimers() {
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
            ParticleEmitter[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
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
                        castEffect.play(castEffect.castSound, 0.7f);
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
                castEffect.play(castEffect.castSound, 0.0f);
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
                    this.animator.play(this.animator.impactSound, 0.7f);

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
            ParticleEmitter[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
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
            ParticleEmitter[] targetList,
            Sprite[] spriteList,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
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
                ambientSounds.play(ambientSounds.iceEffect, 0.7f);
                if (centered) {
                    if (dual) {
                        castEffect.play(castEffect.castSound, 0.7f);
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
                castEffect.play(castEffect.castSound, 0.0f);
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

                    ambientSounds.play(ambientSounds.iceEffect, 0.0f);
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
                    this.animator.play(this.animator.impactSound, 0.7f);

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

                ambientSounds.play(ambientSounds.iceEffect, 0.0f);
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
            ParticleEmitter[] targets,
            Sprite[] sprites,
            SpriteGroup spriteGroup,
            EmitterAnimator effectPlayer,
            float elapsed) {

        advanceFrame(sprites, spriteGroup, elapsed);

        // activeCount indexes waypoints, so it must be within its bounds when the sequence starts.
        if (!phaseDone[0]) {
            if (timer < 0.0f) {
                animator.play(animator.spellEffect, 0.5f);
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
                animator.play(animator.spellEffect, 0.7f);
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
    int anchorIndex;
    /**
     * On-screen x the skill banner slides in to; initFrames computes it from the banner's text
     * widths and the anchor sprite.
     */
    int attackIndex;
    String[][] valueTable;
    boolean[] sideFlags;
    float extraTimer;
    float bannerTimer;
    boolean active2;
    boolean defeated;
    int anchorIndex2;
    int[] effectIndices;
    int[] emitterIndices;
    int[] spriteIndices;
    int[] iconIndices;
    int otherSlot;
    int[] layerIndices;

    /**
     * Plays an attack: a pair of emitters travels toward the target, optionally stopping
     * mid-screen for cast effects, then reacts to a hit, dodge or miss. Emitter slots are 0 and 1
     * for the travelling pair, 2, 3 and 6 for cast effects (6 only when dual), and 4 and 5 for
     * impact effects.
     */
    private void updateAttackSequence(ParticleEmitter[] emitters, Sprite[] sprites,
                                      SpriteGroup spriteAnimator,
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
    private void updateRevealSequence(ParticleEmitter[] emitters, Sprite[] sprites,
                                      SpriteGroup spriteAnimator,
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
    private void updateMoveSequence(ParticleEmitter[] emitters, Sprite[] sprites,
                                    SpriteGroup spriteAnimator,
                                    EmitterAnimator emitterAnimator,
                                    float elapsedMs) {
        advanceFrame(sprites, spriteAnimator, elapsedMs);

        if (!phaseDone[0]) {
            // Phase 0: place the emitters on their waypoints and show them.
            if (timer < 0) {
                emitters[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
                emitters[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
                emitters[spriteIds[2]].setPositionWithFlags(waypoints[otherSlot].x, waypoints[otherSlot].y, true, false);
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
                    applyDamage(Float.valueOf(damageTable[0][0]));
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
    private void updateBannerSlide(ParticleEmitter[] emitters, Sprite[] sprites,
                                   SpriteGroup spriteAnimator,
                                   EmitterAnimator emitterAnimator,
                                   float elapsedMs) {
        // Phase 0: slide the banner into position.
        if (!subPhaseDone[0]) {
            // The move modes are swapped between sliding in and sliding out: an active2 banner
            // slides in with mode 1 and out with mode 2, and the other side does the reverse.
            if (active2) {
                spriteAnimator.startMoveTo(sprites[animationTimers[16]], 1, 0, delay2);
            } else {
                spriteAnimator.startMoveTo(sprites[animationTimers[16]], 2, 0, delay2);
            }
            spriteAnimator.setFadeEnabled(sprites[animationTimers[16]], false);
            spriteAnimator.moveToX(sprites[animationTimers[16]], attackIndex);
            subPhaseDone[0] = true;
        } else if (subPhaseDone[1] && !subPhaseDone[2] && bannerTimer < 0) {
            // Phase 2: after the hold time, slide the banner back out.
            if (sprites[animationTimers[16]].isDrawEnabled()) {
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
            subPhaseDone[2] = true;
        } else {
            // bannerTimer counts down on every call that starts no slide, including calls made
            // before slide-out is allowed and calls after it has happened.
            bannerTimer -= elapsedMs;
        }
    }

    // Sets up the value popups and the skill-name banner.
    private void initFrames(Sprite[] sprites) {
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
                sprites[animationTimers[i]].setTextAt(j, "", -1, 32, StartScreen.semiboldFont, 1, 0.8f, 0);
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
                sprites[animationTimers[i]].setSprite(1, skillKey, false, false, 16, 16, "DP", true);
                sprites[animationTimers[i]].setOffsetRaw(0, 0, (int) (-1 * (float) sprites[animationTimers[i]].getHeight2() / 2f));
                sprites[animationTimers[i]].setOffsetRaw(1, 0, (int) (-1 * (float) sprites[animationTimers[i]].getScaledWidth(1, 1) / 2f));
                sprites[animationTimers[i]].setActive(0, true);
                sprites[animationTimers[i]].setTintAlphaAt(0, 255);
                sprites[animationTimers[i]].setTintAlphaAt(1, 255);
                // The group name is drawn in the banner's first text slot, and its measured width
                // (wrapWidths[0] plus charWidths[0][0]) positions the label icon 10 dp past the
                // text.
                sprites[animationTimers[i]].setTextAt(0, skillName, 0xff583315, 32, StartScreen.semiboldFont, 0, 0.5f, 0.07f);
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
    private void updateTargetSequence(ParticleEmitter[] emitters, Sprite[] sprites,
                                      SpriteGroup spriteAnimator,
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
        return Elements.skillName(text);
    }

    private String localizeLabel(String text) {
        return Elements.skillImage(text);
    }

    /**
     * Drops five droplet emitters (slots 0 to 4) from above the screen to random heights near
     * waypoints[0].y. Each landing fires a one-particle burst from the matching splash emitter
     * (slots 5 to 9), and droplets keep falling again until a 5000 ms window closes.
     */
    private void updateSpawnSequence(ParticleEmitter[] emitters, Sprite[] sprites,
                                     SpriteGroup spriteAnimator,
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
                    animator.play(animator.iceEffect, 0.4f);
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

/*
 * Drives one battle attack animation. A spawn method fills free particle-emitter slots for a
 * volley, barrage, orb, spell or single burst, and stores their slot numbers in ids. It then arms
 * a countdown, and one of the update methods is called each frame with the elapsed time d. Each
 * update method is a staged state machine: the first false entry of animTrig picks the current
 * stage, and a stage sets its flag once its timer runs out or the effect player reports the lead
 * emitter's move is no longer active. Stages read shared fields (origin, tar, center, dual, fin,
 * ani, dmg, fadeStart), so these must be set before spawning.
 */

	String curAnim, group;

	/**
	 * Allocates one slot and places an inactive burst 40 dp off the target's y; returns false when
	 * allocateEmitters cannot supply the slot.
	 */
	public boolean spawnSingle(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		spriteIds = new int[1];
		if (!collectActiveTargets(particleEmitters)) return false;
		particleEmitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireInterval, 35);
		// setCount stores the slot index in the emitter, so later getCount calls hand
		// processSprite this same slot number.
		particleEmitters[spriteIds[0]].setCount(spriteIds[0]);
		particleEmitters[spriteIds[0]].setActive(false);
		particleEmitters[spriteIds[0]].setPositionWithFlags(target.x, target.y + DensityUtils.dpToPx(40), true, false);
		// Flipping is cleared only for left-side attacks; other cases keep whatever the preset
		// sets.
		if (facingLeft) particleEmitters[spriteIds[0]].setFlipped(false);
		return true;
	}

	public boolean spawnVolley(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		// The sound and the 50 dp origin shift happen before allocation, so they still take effect
		// when the method returns false.
		animator.play(animator.arrowEffect, 0.7f);
		if (facingLeft) origin.x -= DensityUtils.dpToPx(50);
		else origin.x += DensityUtils.dpToPx(50);
		// Slot order matters to updatePhase and updateComplex: 0 caster, 1 to 3 channel, 4 impact,
		// 5 spark, 6 flash, 7 glow, 8 optional dual aura.
		spriteIds = new int[9];
		animationTimers = new int[17];

		if (!collectActiveTargets(particleEmitters)) return false;
		if (!collectVisibleViews(sprites)) return false;

		initFrames(sprites);
		initTimers();

		// Only the caster starts active; the other emitters wait for the update stages to place
		// and activate them.
		particleEmitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.shadowTendrilSmall, 0);
		particleEmitters[spriteIds[0]].setCount(spriteIds[0]);
		particleEmitters[spriteIds[0]].setActive(true);
		if (facingLeft) particleEmitters[spriteIds[0]].setFlipped(false);

		particleEmitters[spriteIds[1]] = new ParticleEmitter(ParticlePreset.drainPurple, 80);
		particleEmitters[spriteIds[1]].setCount(spriteIds[1]);
		particleEmitters[spriteIds[1]].setActive(false);
		if (!facingLeft) particleEmitters[spriteIds[1]].setFlipped(false);

		particleEmitters[spriteIds[2]] = new ParticleEmitter(ParticlePreset.drainPurple, 80);
		particleEmitters[spriteIds[2]].setCount(spriteIds[2]);
		particleEmitters[spriteIds[2]].setActive(false);
		if (!facingLeft) particleEmitters[spriteIds[2]].setFlipped(false);

		particleEmitters[spriteIds[3]] = new ParticleEmitter(ParticlePreset.drainPurple, 80);
		particleEmitters[spriteIds[3]].setCount(spriteIds[3]);
		particleEmitters[spriteIds[3]].setActive(false);
		if (!facingLeft) particleEmitters[spriteIds[3]].setFlipped(false);

		particleEmitters[spriteIds[4]] = new ParticleEmitter(ParticlePreset.smokeBlackDim, 50);
		particleEmitters[spriteIds[4]].setCount(spriteIds[4]);
		particleEmitters[spriteIds[4]].setActive(false);
		if (facingLeft) particleEmitters[spriteIds[4]].setFlipped(false);

		particleEmitters[spriteIds[5]] = new ParticleEmitter(ParticlePreset.smokeBlack, 40);
		particleEmitters[spriteIds[5]].setCount(spriteIds[5]);
		particleEmitters[spriteIds[5]].setActive(false);
		if (facingLeft) particleEmitters[spriteIds[5]].setFlipped(false);

		particleEmitters[spriteIds[6]] = new ParticleEmitter(ParticlePreset.darkRed, 40);
		particleEmitters[spriteIds[6]].setCount(spriteIds[6]);
		particleEmitters[spriteIds[6]].setActive(false);
		// The flash and glow are armed with a single burst now, so they fire once when a stage
		// later activates them.
		particleEmitters[spriteIds[6]].startBurst(1, true);
		if (facingLeft) particleEmitters[spriteIds[6]].setFlipped(false);
		// enlarge scales the flash and glow by 1.34, for example a 100 px effect becomes 134 px.
		if (enlarged) particleEmitters[spriteIds[6]].setScale(1.34f, false);

		particleEmitters[spriteIds[7]] = new ParticleEmitter(ParticlePreset.collisionThin, 15);
		particleEmitters[spriteIds[7]].setCount(spriteIds[7]);
		particleEmitters[spriteIds[7]].setActive(false);
		particleEmitters[spriteIds[7]].startBurst(1, true);
		if (facingLeft) particleEmitters[spriteIds[7]].setFlipped(false);
		if (enlarged) particleEmitters[spriteIds[7]].setScale(1.34f, false);

		if (dual) {
			particleEmitters[spriteIds[8]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			particleEmitters[spriteIds[8]].setCount(spriteIds[8]);
			particleEmitters[spriteIds[8]].setActive(false);
		} else spriteIds[8] = -1;

		fireTrigger("_ANIMATION_PROJECTILE");
		// The launch stage waits until this 700 countdown drops below zero; with d of 16 per call,
		// it fires on the 45th call.
		timer = 700;
		return true;
	}

	/**
	 * Sets up a single inactive orb emitter at the target and returns false if an emitter or
	 * sprite slot cannot be allocated.
	 */
	public boolean spawnOrb(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		spriteIds = new int[1];
		animationTimers = new int[17];

		if (!collectActiveTargets(particleEmitters)) return false;
		if (!collectVisibleViews(sprites)) return false;

		initFrames(sprites);
		initTimers();

		particleEmitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireTiny, 60);
		particleEmitters[spriteIds[0]].setCount(spriteIds[0]);
		particleEmitters[spriteIds[0]].setActive(false);
		particleEmitters[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
		if (facingLeft) particleEmitters[spriteIds[0]].setFlipped(false);
		return true;
	}

	public boolean spawnBarrage(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		animator.play(animator.fireEffect, 0.7f);
		// The launch point moves sp dp away from the target side: left for left-side attacks,
		// right otherwise.
		if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
		else origin.x += DensityUtils.dpToPx(spread);
		// Slot order matches updateSimple: 0 projectile, 1 trail (used as the channel effect), 2
		// impact flash, 3 optional dual aura.
		spriteIds = new int[4];
		animationTimers = new int[17];

		if (!collectActiveTargets(particleEmitters)) return false;
		if (!collectVisibleViews(sprites)) return false;

		initFrames(sprites);
		initTimers();

		particleEmitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireLarge, 30);
		particleEmitters[spriteIds[0]].setCount(spriteIds[0]);
		particleEmitters[spriteIds[0]].setActive(false);
		if (facingLeft) particleEmitters[spriteIds[0]].setFlipped(false);
		// Only the projectile gets setMoveFlags(true, true).
		particleEmitters[spriteIds[0]].setMoveFlags(true, true);

		particleEmitters[spriteIds[1]] = new ParticleEmitter(ParticlePreset.fireWisp, 40);
		particleEmitters[spriteIds[1]].setCount(spriteIds[1]);
		particleEmitters[spriteIds[1]].setActive(false);
		if (facingLeft) particleEmitters[spriteIds[1]].setFlipped(false);

		particleEmitters[spriteIds[2]] = new ParticleEmitter(ParticlePreset.fireBurst, 45);
		particleEmitters[spriteIds[2]].setCount(spriteIds[2]);
		particleEmitters[spriteIds[2]].setActive(false);
		particleEmitters[spriteIds[2]].startBurst(1, true);
		if (facingLeft) particleEmitters[spriteIds[2]].setFlipped(false);
		if (enlarged) particleEmitters[spriteIds[2]].setScale(1.34f, false);

		if (dual) {
			particleEmitters[spriteIds[3]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			particleEmitters[spriteIds[3]].setCount(spriteIds[3]);
			particleEmitters[spriteIds[3]].setActive(false);
		} else spriteIds[3] = -1;

		fireTrigger("_ANIMATION_PROJECTILE");
		timer = 700;
		return true;
	}

	public boolean castSpell(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		animator.play(animator.spellEffect, 0.7f);
		spriteIds = new int[1];
		animationTimers = new int[17];

		if (!collectActiveTargets(particleEmitters)) return false;
		if (!collectVisibleViews(sprites)) return false;

		initFrames(sprites);
		initTimers();

		// The spell target is copied from pt[0] in dual mode and from pt[7] otherwise, replacing
		// tar's coordinates in place.
		if (dual) {
			target.x = waypoints[0].x;
			target.y = waypoints[0].y;
		} else {
			target.x = waypoints[7].x;
			target.y = waypoints[7].y;
		}

		particleEmitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireDirectionalXLarge, 60);
		particleEmitters[spriteIds[0]].setCount(spriteIds[0]);
		particleEmitters[spriteIds[0]].setActive(false);
		// The effect is offset 50 dp left of the target x and 40 dp along y from the target y,
		// then fixed at x = tar.x truncated to int.
		particleEmitters[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
		particleEmitters[spriteIds[0]].setFixedPosition((int) target.x, 0);

		fireTrigger("_ANIMATION_SPELL");
		timer = 700;
		return true;
	}

	/**
	 * Stage machine for the volley layout; it is called once per frame with elapsed time d, and
	 * updates sprites and both lead emitters before checking stages.
	 */
	private void updatePhase(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EmitterAnimator eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[spriteIds[0]].getCount());
		processSprite(eff, particleEmitters[spriteIds[1]].getCount());

		/*
		0 - launch (cast spell, volley, etc)
		1 - projectiles reached the target
		2 - casting effect done
		3 - impact (hit, dodge or miss)
		4 - hurt animation
		5 - fade out and finish
		*/

		if (!phaseDone[0]) {
			if (timer < 0) {
				particleEmitters[spriteIds[0]].setActive(true);
				particleEmitters[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				particleEmitters[spriteIds[1]].setActive(true);
				particleEmitters[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);
				// The center meeting point sits 40 px from mid-screen toward the attacker's side;
				// on a 1080 px screen a left attack aims at 580 and a right attack at 500.
				float cx = -40f;
				if (facingLeft) cx = 40f;

				// Both lead emitters get the same point move with duration cd, so they travel
				// together.
				eff.startPointMove(particleEmitters[spriteIds[0]], 1, 0, laneOffset);
				eff.startPointMove(particleEmitters[spriteIds[1]], 1, 0, laneOffset);

				if (centered) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (StartScreen.screenWidth / 2) + cx);
					eff.startMoveX(particleEmitters[spriteIds[1]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
					eff.startMoveX(particleEmitters[spriteIds[1]], target.x);
				}

				phaseDone[0] = true;
			} else timer -= d;
		} else if (!phaseDone[1]) {
			// eff.active for the lead slot turns false when its move ends, which is the signal
			// that the projectiles have arrived.
			if (!eff.active[spriteIds[0]]) {
				if (centered) {
					if (dual) castEffect.play(castEffect.castSound, 0.7f);
					particleEmitters[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[2]].setActive(true);
					particleEmitters[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[3]].setActive(true);
					if (dual) {
						particleEmitters[spriteIds[6]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
						particleEmitters[spriteIds[6]].setActive(true);
					}
				} else phaseDone[2] = true;

				phaseDone[1] = true;
			}
		} else if (!phaseDone[2]) {
			if (idleTimer < 0) {
				// Playing the channel loop at volume 0 silences it when the channel ends.
				castEffect.play(castEffect.castSound, 0f);
				particleEmitters[spriteIds[2]].stopEmitting();
				particleEmitters[spriteIds[3]].stopEmitting();
				if (dual) particleEmitters[spriteIds[6]].stopEmitting();
				// fin decides whether the projectiles continue to the target; otherwise all
				// emitters fade over 70 and the sequence finishes here, skipping impact and hurt.
				if (finished) {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
					eff.startMoveX(particleEmitters[spriteIds[1]], target.x);
					phaseDone[2] = true;
				} else {
					particleEmitters[spriteIds[0]].stopEmitting();
					particleEmitters[spriteIds[1]].stopEmitting();
					triggered = true;
					for (int i = 0; i < spriteIds.length; i++) {
						if (spriteIds[i] > -1) eff.startFade(particleEmitters[spriteIds[i]], 0, 70);
					}
					finish();
				}
			} else idleTimer -= d;
		} else if (!phaseDone[3]) {
			if (!eff.active[spriteIds[0]]) {
				// ani is matched by substring, so the first of hit, dodged or miss that it
				// contains wins; if none match, only the timer is reset.
				if (animationName.contains("hit")) {
					animator.play(animator.hitSound, 0.7f);
					if (!dual) {
						// Damage comes from dmg[0][0] parsed as a number and negated, for example
						// "25" becomes -25; a non-numeric string makes Float.valueOf throw
						// NumberFormatException. Dual attacks apply no damage here.
						Float dd = Float.valueOf(damageTable[0][0]);
						applyDamage(dd * -1f);
					}
					particleEmitters[spriteIds[4]].setPositionWithFlags(particleEmitters[spriteIds[0]].getX(), particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[4]].setActive(true);
					particleEmitters[spriteIds[5]].setPositionWithFlags(particleEmitters[spriteIds[0]].getX(), particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[5]].setActive(true);
				} else if (animationName.contains("dodged")) {
					// On a dodge or miss the projectiles keep moving to (tar.x - origin.x) * 2,
					// for example 1200 when origin.x is 200 and tar.x is 800.
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[spriteIds[1]], (target.x - origin.x) * 2);
				} else if (animationName.contains("miss")) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[spriteIds[1]], (target.x - origin.x) * 2);
				}
				// Gives 1500 of elapsed time before the hurt stage runs.
				timer = 1500;
				phaseDone[3] = true;
			}
		} else if (!phaseDone[4]) {
			if (timer < 0) {
				if (animationName.contains("hit")) {
					particleEmitters[spriteIds[0]].stopEmitting();
					particleEmitters[spriteIds[1]].stopEmitting();
				}
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				fireTrigger("_ANIMATION_HURT");
				// Restarts the countdown for the final stage, whose fade starts once time drops
				// below fadeStart.
				timer = 1500;
				phaseDone[4] = true;
			} else timer -= d;
		} else if (!phaseDone[5]) {
			// The fade is issued once, when the remaining time crosses fadeStart; after that, tri
			// stops it from restarting each frame.
			if (timer < threshold && !triggered) {
				triggered = true;
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) eff.startFade(particleEmitters[spriteIds[i]], 0, 34);
				}
			}
			// After the countdown ends, every owned emitter is deactivated before finish, so none
			// keeps drawing.
			if (timer < 0) {
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) particleEmitters[spriteIds[i]].setActive(false);
				}
				finish();
			} else timer -= d;
		}
	}

	/**
	 * Stage machine for the barrage layout with one lead emitter; the trail in slot 1 serves as
	 * the channel effect, slot 2 as the impact flash and slot 3 as the dual aura.
	 */
	private void updateSimple(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EmitterAnimator eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[spriteIds[0]].getCount());

		/*
		0 - launch (cast spell, volley, etc)
		1 - projectile reached the target
		2 - casting effect done
		3 - impact (hit, dodge or miss), hurt animation on a hit
		4 - fade out and finish
		*/

		if (!phaseDone[0]) {
			if (timer < 0) {
				particleEmitters[spriteIds[0]].setActive(true);
				particleEmitters[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				float cx = -40f;
				if (facingLeft) cx = 40f;

				eff.startPointMove(particleEmitters[spriteIds[0]], 1, 0, laneOffset);

				if (centered) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
				}

				phaseDone[0] = true;
			} else timer -= d;
		} else if (!phaseDone[1]) {
			if (!eff.active[spriteIds[0]]) {
				if (centered) {
					if (dual) castEffect.play(castEffect.castSound, 0.7f);
					particleEmitters[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[1]].setActive(true);
					if (dual) {
						// In dual mode the aura in slot 3 is shown with the channel; without dual,
						// slot 3 is -1 and is never touched here.
						particleEmitters[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
						particleEmitters[spriteIds[3]].setActive(true);
					}
				} else phaseDone[2] = true;

				phaseDone[1] = true;
			}
		} else if (!phaseDone[2]) {
			if (idleTimer < 0) {
				castEffect.play(castEffect.castSound, 0f);
				particleEmitters[spriteIds[1]].stopEmitting();
				if (dual) particleEmitters[spriteIds[3]].stopEmitting();
				if (finished) {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
					phaseDone[2] = true;
				} else {
					// Without fin the projectile stops emitting and the sequence finishes at once,
					// with no fade step.
					particleEmitters[spriteIds[0]].stopEmitting();
					finish();
				}
			} else idleTimer -= d;
		} else if (!phaseDone[3]) {
			if (!eff.active[spriteIds[0]]) {
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				if (animationName.contains("hit")) {
					this.animator.play(this.animator.impactSound, 0.7f);
					// On a hit, impact sound, flash, damage and hurt trigger all happen in this
					// one stage, unlike updatePhase, which delays the hurt.
					particleEmitters[spriteIds[0]].stopEmitting();

					particleEmitters[spriteIds[2]].setPositionWithFlags(particleEmitters[spriteIds[0]].getX(), particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[2]].setActive(true);
					if (!dual) {
						Float dd = Float.valueOf(damageTable[0][0]);
						applyDamage(dd * -1f);
					}
					fireTrigger("_ANIMATION_HURT");
				} else if (animationName.contains("dodged")) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
				} else if (animationName.contains("miss")) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
				}
				timer = 1500;
				// Non-hits wait 3200 instead of 1500, so a dodged or missed projectile keeps
				// flying longer before the fade.
				if (!animationName.contains("hit")) timer = 3200;
				phaseDone[3] = true;
			}
		} else if (!phaseDone[4]) {
			if (timer < threshold && !triggered) {
				triggered = true;
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) eff.startFade(particleEmitters[spriteIds[i]], 0, 34);
				}
			}
			if (timer < 0) {
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) particleEmitters[spriteIds[i]].setActive(false);
				}
				finish();
			} else timer -= d;
		}
	}

	/**
	 * Stage machine for the volley layout that, unlike updatePhase, applies no damage and calls
	 * resetState after the hurt trigger.
	 */
	private void updateComplex(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EmitterAnimator eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[spriteIds[0]].getCount());
		processSprite(eff, particleEmitters[spriteIds[1]].getCount());

		if (!phaseDone[0]) {
			if (timer < 0) {
				particleEmitters[spriteIds[0]].setActive(true);
				particleEmitters[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				particleEmitters[spriteIds[1]].setActive(true);
				particleEmitters[spriteIds[1]].setPositionWithFlags(origin.x, origin.y, true, false);
				float cx = -40f;
				if (facingLeft) cx = 40f;

				eff.startPointMove(particleEmitters[spriteIds[0]], 1, 0, laneOffset);
				eff.startPointMove(particleEmitters[spriteIds[1]], 1, 0, laneOffset);

				if (centered) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (StartScreen.screenWidth / 2) + cx);
					eff.startMoveX(particleEmitters[spriteIds[1]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
					eff.startMoveX(particleEmitters[spriteIds[1]], target.x);
				}

				phaseDone[0] = true;
			} else timer -= d;
		} else if (!phaseDone[1]) {
			if (!eff.active[spriteIds[0]]) {
				if (centered) {
					if (dual) castEffect.play(castEffect.castSound, 0.7f);
					particleEmitters[spriteIds[2]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[2]].setActive(true);
					particleEmitters[spriteIds[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[3]].setActive(true);
					if (dual) {
						particleEmitters[spriteIds[6]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[spriteIds[0]].getY(), true, false);
						particleEmitters[spriteIds[6]].setActive(true);
					}
				} else phaseDone[2] = true;

				phaseDone[1] = true;
			}
		} else if (!phaseDone[2]) {
			if (idleTimer < 0) {
				castEffect.play(castEffect.castSound, 0f);
				particleEmitters[spriteIds[2]].stopEmitting();
				particleEmitters[spriteIds[3]].stopEmitting();
				if (dual) particleEmitters[spriteIds[6]].stopEmitting();
				if (finished) {
					eff.startMoveX(particleEmitters[spriteIds[0]], target.x);
					eff.startMoveX(particleEmitters[spriteIds[1]], target.x);
					phaseDone[2] = true;
				} else {
					// skip the impact and hurt stages, go straight to fading out
					phaseDone[2] = true;
					phaseDone[3] = true;
					phaseDone[4] = true;
					timer = 700;
					triggered = true;
					for (int i = 0; i < spriteIds.length; i++) {
						if (spriteIds[i] > -1) eff.startFade(particleEmitters[spriteIds[i]], 0, 70);
					}
					particleEmitters[spriteIds[0]].stopEmitting();
					particleEmitters[spriteIds[1]].stopEmitting();
				}
			} else idleTimer -= d;
		} else if (!phaseDone[3]) {
			if (!eff.active[spriteIds[0]]) {
				if (animationName.contains("hit")) {
					animator.play(animator.hitSound, 0.7f);
					particleEmitters[spriteIds[4]].setPositionWithFlags(particleEmitters[spriteIds[0]].getX(), particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[4]].setActive(true);
					particleEmitters[spriteIds[5]].setPositionWithFlags(particleEmitters[spriteIds[0]].getX(), particleEmitters[spriteIds[0]].getY(), true, false);
					particleEmitters[spriteIds[5]].setActive(true);
				} else if (animationName.contains("dodged")) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[spriteIds[1]], (target.x - origin.x) * 2);
				} else if (animationName.contains("miss")) {
					eff.startMoveX(particleEmitters[spriteIds[0]], (target.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[spriteIds[1]], (target.x - origin.x) * 2);
				}
				timer = 1500;
				phaseDone[3] = true;
			}
		} else if (!phaseDone[4]) {
			// The hurt trigger and resetState run only on a hit; dodges and misses still wait the
			// same 1500 before the final stage.
			if (timer < 0) {
				if (animationName.contains("hit")) {
					particleEmitters[spriteIds[0]].stopEmitting();
					particleEmitters[spriteIds[1]].stopEmitting();
					fireTrigger("_ANIMATION_HURT");
					resetState();
				}
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				timer = 1500;
				phaseDone[4] = true;
			} else timer -= d;
		} else if (!phaseDone[5]) {
			if (timer < threshold && !triggered) {
				triggered = true;
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) eff.startFade(particleEmitters[spriteIds[i]], 0, 34);
				}
			}
			if (timer < 0) {
				for (int i = 0; i < spriteIds.length; i++) {
					if (spriteIds[i] > -1) particleEmitters[spriteIds[i]].setActive(false);
				}
				finish();
			} else timer -= d;
		}
	}

/*
 * Builds the particle effects for one battle move. Each public move method sizes spriteIds to the
 * number of effects it needs and calls collectActiveTargets on the shared effect pool. Animated
 * moves also call collectVisibleViews, initFrames and initTimers on the sprite pool. The method
 * then writes new ParticleEmitter objects into effectPool at the slots held in spriteIds. The
 * methods read state set on the instance beforehand (target, origin, waypoints, facingLeft,
 * enlarged, dual, spread), and some change target or origin in place. Each returns false as soon
 * as a collection step fails and true once every emitter is placed.
 */
/**
 * A BattleSequence sets up the particle effects for the current battle move.
 */

    boolean[] enabledFlags;
    boolean active;

    String moveName;
    String moveDescription;

    float resetTimer;

    int moveIndex;

    int[] slotIndices;

    /**
     * Places one non-looping kaleidoscopeDim emitter on the target point. No sprite frames,
     * timers, cue or animation are set up, so the sprite pool is not touched.
     */
    public boolean singleStrike(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        // A one-slot array, so collectActiveTargets is asked for a single pool slot.
        spriteIds = new int[1];

        // Nothing is written to effectPool when this fails; the fresh spriteIds array remains on
        // the instance.
        if (!collectActiveTargets(effectPool)) {
            return false;
        }

        // Replaces whatever emitter object occupied that pool slot. setIndex records the slot on
        // the emitter so it matches its array position.
        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.kaleidoscopeDim, 15);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        // Emitters are built facing right, so only the left-facing case needs a call.
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Moves target to a waypoint, then launches a fallingStrike emitter from a point offset from
     * it toward a destination above it. There is no sprite-frame setup, unlike lightningStrike.
     */
    public boolean dropFromAbove(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        if (!collectActiveTargets(effectPool)) {
            return false;
        }

        // This runs only after collection succeeds, so a failed call leaves target unchanged.
        if (dual) { // pick a target
            target.x = waypoints[0].x;
            target.y = waypoints[0].y;
        } else {
            target.x = waypoints[7].x;
            target.y = waypoints[7].y;
        }

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireDirectionalX, 20);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        // The start point is offset from the target: 50 dp less in x and 40 dp more in y. If
        // dpToPx returned 100 and 80 for those, a target of (400, 300) would start the emitter at
        // (300, 380).
        effectPool[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
        // The destination keeps the target's x, truncated to int, and uses 0 for y. With target.x
        // 400.7 the destination is (400, 0).
        effectPool[spriteIds[0]].setFixedPosition((int)target.x, 0);

        return true;

    }

    /**
     * Single-emitter blast that, unlike singleStrike, also prepares sprite frames and timers
     * before placing the chargedBlast emitter on the target.
     */
    public boolean chargedBlast(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        // Allocated before either collection step, so the array is replaced even if the method
        // then returns false.
        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        // Runs only when effect collection succeeded. If it fails, effect slots may already be
        // reserved in spriteIds, but no emitter has been written yet.
        if (!collectVisibleViews(spritePool))
            return false;

        // initFrames reads the sprite pool and initTimers follows it, both only after both
        // collection steps succeed. Every animated move keeps this same order.
        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireBlackLarge, 35);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Same falling-strike placement as dropFromAbove, including overwriting target with waypoint 0
     * or 7. It also prepares sprite frames and timers first.
     */
    public boolean lightningStrike(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        if (dual) { // pick a target
            target.x = waypoints[0].x;
            target.y = waypoints[0].y;
        } else {
            target.x = waypoints[7].x;
            target.y = waypoints[7].y;
        }

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireDirectionalX, 20);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
        effectPool[spriteIds[0]].setFixedPosition((int)target.x, 0);

        return true;
    }

    /**
     * Spell move with one spellBurst emitter lifted 40 dp in y from the target, followed by the
     * spell animation.
     */
    public boolean castSpellBurst(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        // Played before any check, so the cue runs even when the method later returns false.
        animator.play(animator.spellEffect, 0.7f);

        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.regenerate, 45);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        // timer is written after this call, so any value startAnimation leaves in timer is
        // overwritten with 700.
        fireTrigger("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * Projectile move built from five emitters plus an optional dual marker. The slots in order
     * are launch, trail, glow, projectile and outer projectile, then the marker. It shifts origin
     * by spread, plays tripleCue and starts the projectile animation.
     */
    public boolean triplePattern(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        animator.play(animator.fireEffect, 0.7f);

        // shift the origin by the spread toward the facing direction
        if (facingLeft) {
            // The shift happens before collection, so origin stays moved even when the method
            // returns false. Example: facing left with origin.x 300 and dpToPx(spread) giving 40,
            // origin.x becomes 260; facing right it becomes 340.
            origin.x = origin.x - DensityUtils.dpToPx(spread);
        } else {
            origin.x = origin.x + DensityUtils.dpToPx(spread);
        }

        // Six slots: five fixed emitters and one optional marker at index 5.
        spriteIds = new int[6];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        // The launch emitter is created with 1 as its second constructor argument, far lower than
        // the other emitters of this move.
        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireDarkMid, 1);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }
        effectPool[spriteIds[0]].setMoveFlags(true, true);

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.fireSparks, 110);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }
        effectPool[spriteIds[1]].setMoveFlags(true, true);

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.smokeDimLow, 40);
        effectPool[spriteIds[2]].setCount(spriteIds[2]);
        effectPool[spriteIds[2]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFlipped(false);
        }

        // setMode(1, true) is applied only to the two projectile emitters of each projectile move.
        // The launch, trail and glow emitters keep their default mode.
        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.fireDarkredBurst, 60);
        effectPool[spriteIds[3]].setCount(spriteIds[3]);
        effectPool[spriteIds[3]].setActive(false);
        effectPool[spriteIds[3]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFlipped(false);
        }
        // The outer projectile below repeats this check, so both projectile layers scale together.
        if (enlarged){
            effectPool[spriteIds[3]].setScale(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.smokeDimWide, 60);
        effectPool[spriteIds[4]].setCount(spriteIds[4]);
        effectPool[spriteIds[4]].setActive(false);
        effectPool[spriteIds[4]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFlipped(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setScale(1.34f, false);
        }

        // The marker is created without setFacingRight, so it keeps its default facing whatever
        // facingLeft holds.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            effectPool[spriteIds[5]].setCount(spriteIds[5]);
            effectPool[spriteIds[5]].setActive(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        // The projectile animation gets the same 700 timer as the spell animation.
        fireTrigger("_ANIMATION_PROJECTILE");
        timer = 700;

        return true;
    }

    /**
     * Places one lineShotHit emitter 40 dp off the target in y. No frame or timer setup and no
     * cue.
     */
    public boolean lineShot(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        if (!collectActiveTargets(effectPool)) {
            return false;
        }

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.astralEnergy, 30);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        // The same 40 dp y offset is used by castSpellBurst, smallBurst and heavyBlow.
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Projectile move with the same structure as triplePattern, using the spray presets and
     * sprayCue. Slots 0 to 4 hold launch, trail, glow, projectile and outer projectile; slot 5
     * holds the optional dual marker.
     */
    public boolean sprayVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.arrowEffect, 0.7f);

        // shift the origin by the spread toward the facing direction
        if (facingLeft) {
            origin.x = origin.x - DensityUtils.dpToPx(spread);
        } else {
            origin.x = origin.x + DensityUtils.dpToPx(spread);
        }

        // Index 5 is either filled with a dualMarker or set to -1 below.
        spriteIds = new int[6];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireBlackFaint, 50);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.fireBlackDimRising, 45);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.smokeBlackDim, 40);
        effectPool[spriteIds[2]].setCount(spriteIds[2]);
        effectPool[spriteIds[2]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFlipped(false);
        }

        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.redPurpleTint, 60);
        effectPool[spriteIds[3]].setCount(spriteIds[3]);
        effectPool[spriteIds[3]].setActive(false);
        effectPool[spriteIds[3]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFlipped(false);
        }
        if (enlarged){
            effectPool[spriteIds[3]].setScale(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.darkRed, 60);
        effectPool[spriteIds[4]].setCount(spriteIds[4]);
        effectPool[spriteIds[4]].setActive(false);
        effectPool[spriteIds[4]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFlipped(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setScale(1.34f, false);
        }

        // Chosen after collection, so in the non-dual case the slot collectActiveTargets put at
        // index 5 is discarded and replaced by -1.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            effectPool[spriteIds[5]].setCount(spriteIds[5]);
            effectPool[spriteIds[5]].setActive(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        fireTrigger("_ANIMATION_PROJECTILE");
        timer = 700;

        return true;
    }

    /**
     * Reuses the spellBurst preset and offset from castSpellBurst, scaled down, with no cue,
     * animation start or timer change.
     */
    public boolean smallBurst(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();


        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.regenerate, 45);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        // Both axes are scaled to 0.34f. This setScale call is separate from the setSizeFactor
        // used on projectile emitters.
        effectPool[spriteIds[0]].scaleSpeed(0.34f, 0.34f);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Spell move that stacks twinInner and twinOuter emitters on the same target point, then
     * starts the spell animation.
     */
    public boolean doubleSpell(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        animator.play(animator.spellEffect, 0.7f);
        spriteIds = new int[2];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        // Both emitters share target.x and target.y, so they overlap exactly. They differ only in
        // preset and second constructor argument (35 and 50).
        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.iceshard, 35);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.iceshardWide, 50);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        effectPool[spriteIds[1]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        fireTrigger("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * Spell move that places eight identical ringBurst emitters, one on each of waypoints 0 to 7,
     * instead of on target.
     */
    public boolean ringBarrage(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.spellEffect, 0.7f);
        // Eight slots; slot i is paired with waypoints[i] below.
        spriteIds = new int[8];

        animationTimers = new int[17];


        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        // The point is read from waypoints rather than target, so target has no effect on this
        // move's placement.
        effectPool[spriteIds[0]].setPositionWithFlags(waypoints[0].x, waypoints[0].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        effectPool[spriteIds[1]].setPositionWithFlags(waypoints[1].x, waypoints[1].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[2]].setCount(spriteIds[2]);
        effectPool[spriteIds[2]].setActive(false);
        effectPool[spriteIds[2]].setPositionWithFlags(waypoints[2].x, waypoints[2].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFlipped(false);
        }

        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[3]].setCount(spriteIds[3]);
        effectPool[spriteIds[3]].setActive(false);
        effectPool[spriteIds[3]].setPositionWithFlags(waypoints[3].x, waypoints[3].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFlipped(false);
        }

        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[4]].setCount(spriteIds[4]);
        effectPool[spriteIds[4]].setActive(false);
        effectPool[spriteIds[4]].setPositionWithFlags(waypoints[4].x, waypoints[4].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFlipped(false);
        }

        effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[5]].setCount(spriteIds[5]);
        effectPool[spriteIds[5]].setActive(false);
        effectPool[spriteIds[5]].setPositionWithFlags(waypoints[5].x, waypoints[5].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[5]].setFlipped(false);
        }

        effectPool[spriteIds[6]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[6]].setCount(spriteIds[6]);
        effectPool[spriteIds[6]].setActive(false);
        effectPool[spriteIds[6]].setPositionWithFlags(waypoints[6].x, waypoints[6].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[6]].setFlipped(false);
        }

        effectPool[spriteIds[7]] = new ParticleEmitter(ParticlePreset.elements, 40);
        effectPool[spriteIds[7]].setCount(spriteIds[7]);
        effectPool[spriteIds[7]].setActive(false);
        effectPool[spriteIds[7]].setPositionWithFlags(waypoints[7].x, waypoints[7].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[7]].setFlipped(false);
        }

        fireTrigger("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * Places one burstStrike emitter on the target point, with no frame or timer setup and no cue.
     */
    public boolean burstStrike(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        if (!collectActiveTargets(effectPool)) {
            return false;
        }

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.iceshardSticky, 35);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Projectile move with four slots: quadLaunch, quadTrail and a bigProjectile emitter, plus the
     * optional dual marker at index 3. Unlike the five-emitter volleys, it always scales its
     * projectile.
     */
    public boolean quadVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.arrowEffect, 0.7f);

        // shift the origin by the spread toward the facing direction
        if (facingLeft) {
            origin.x = origin.x - DensityUtils.dpToPx(spread);
        } else {
            origin.x = origin.x + DensityUtils.dpToPx(spread);
        }


        // With only four slots, the dual marker sits at index 3 instead of 5.
        spriteIds = new int[4];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.astralStar, 65);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.pixelGlow, 60);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.kaleidoscope, 100);
        effectPool[spriteIds[2]].setCount(spriteIds[2]);
        effectPool[spriteIds[2]].setActive(false);
        effectPool[spriteIds[2]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFlipped(false);
        }
        // The projectile is scaled in both cases: 1.6f when enlarged, 1.4f otherwise.
        if (enlarged){
            effectPool[spriteIds[2]].setScale(1.6f, false);
        } else {
            effectPool[spriteIds[2]].setScale(1.4f, false);
        }

        // Same dual handling as the six-slot moves, applied to the last index of this smaller
        // array.
        if (dual){
            effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            effectPool[spriteIds[3]].setCount(spriteIds[3]);
            effectPool[spriteIds[3]].setActive(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[3] = -1;
        }

        fireTrigger("_ANIMATION_PROJECTILE");
        timer = 700;

        return true;
    }

    /**
     * Same twin emitter pair as doubleSpell, with smaller second arguments (25 and 35) and without
     * the spellCue, animation start or timer change.
     */
    public boolean twinShot(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[2];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();


        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.iceshard, 25);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.iceshardWide, 35);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        effectPool[spriteIds[1]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        return true;
    }

    /**
     * Places one heavyImpact emitter 40 dp off the target in y. The sprite pool is not touched.
     */
    public boolean heavyBlow(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        if (!collectActiveTargets(effectPool)) {
            return false;
        }

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireBlackFaint, 100);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Spell move with one quickSpell emitter on the target and a shorter timer than the other
     * animated moves.
     */
    public boolean quickSpell(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.spellEffect, 0.7f);
        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.crystals, 40);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        fireTrigger("_ANIMATION_SPELL");
        // 400 instead of the 700 used by every other move that starts an animation.
        timer = 400;

        return true;
    }

    /**
     * Places one bigProjectile emitter on the target after frame and timer setup. Unlike
     * quadVolley, it applies no setMode, setSizeFactor, cue or animation start.
     */
    public boolean bigShot(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.kaleidoscope, 100);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        effectPool[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        return true;
    }

    /**
     * Projectile move with the same six-slot layout as triplePattern and sprayVolley, using the
     * wave presets and volleyCue, the same cue quadVolley plays.
     */
    public boolean waveVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.arrowEffect, 0.7f);

        // shift the origin by the spread toward the facing direction
        if (facingLeft) {
            origin.x = origin.x - DensityUtils.dpToPx(spread);
        } else {
            origin.x = origin.x + DensityUtils.dpToPx(spread);
        }

        spriteIds = new int[6];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.breathFrost, 50);
        effectPool[spriteIds[0]].setCount(spriteIds[0]);
        effectPool[spriteIds[0]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFlipped(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.snowflakeWisp, 40);
        effectPool[spriteIds[1]].setCount(spriteIds[1]);
        effectPool[spriteIds[1]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFlipped(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.snowflakeSparse, 40);
        effectPool[spriteIds[2]].setCount(spriteIds[2]);
        effectPool[spriteIds[2]].setActive(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFlipped(false);
        }

        // The projectile layers here are created with 30 as their second argument, half the 60
        // used by the triple and spray projectiles.
        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.snowflakeLarge, 30);
        effectPool[spriteIds[3]].setCount(spriteIds[3]);
        effectPool[spriteIds[3]].setActive(false);
        effectPool[spriteIds[3]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFlipped(false);
        }
        if (enlarged){
            effectPool[spriteIds[3]].setScale(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.snowflakeSmall, 30);
        effectPool[spriteIds[4]].setCount(spriteIds[4]);
        effectPool[spriteIds[4]].setActive(false);
        effectPool[spriteIds[4]].startBurst(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFlipped(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setScale(1.34f, false);
        }

        // When dual is false, slot 5 is set to -1 and no marker emitter is written for it.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            effectPool[spriteIds[5]].setCount(spriteIds[5]);
            effectPool[spriteIds[5]].setActive(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        // Starts the shared projectile animation. timer is loaded with 700 afterwards, replacing
        // any value set by this call.
        fireTrigger("_ANIMATION_PROJECTILE");
        timer = 700;

        return true;
    }

/*
 * Turns one battle action into a set of particle emitters and text labels. start copies the
 * caster, targets, outcome and timing into the shared fields, then picks exactly one build method
 * from the effect flags, the status text and the spell code. Each build method sizes emitterSlots
 * (and usually labelSlots), asks reserveEmitters and reserveLabels for free indexes in the
 * caller's arrays, and fills those indexes with new inactive ParticleEmitter objects. Builders
 * read origin, target, waypoints, facingLeft and playerCast, so start must fill them before
 * dispatching. When no build succeeds, start sets every entry of emitterSlots and labelSlots to
 * -1.
 */
/**
 * Builds the particle emitters and text labels that make up the animation
 * of one battle action, chosen by the spell code it is started with.
 */
    int frameCounter;
    String effectName;
    String effectGroup;
    float elapsedTime;
    float progress;
    /**
     * endSeconds from start multiplied by 1000, so 1.5 seconds becomes 1500.
     */
    float cooldown;
    String status;
    String extraData;
    int phase;
    int phaseTimer;
    int holdTimer;
    float scaleFactor;
    boolean[] stepDone;
    boolean spellActive;
    boolean flinching;
    boolean aoeActive;
    boolean customEffect;
    boolean lastAction;
    boolean effectsMoved;
    int casterSlot;
    boolean hit;
    int[] flashSlots;
    int[] burstSlots;
    int[] trailSlots;
    int[] glowSlots;
    int[] sparkSlots;
    int labelCount;

    /**
     * Builds the three-emitter area spell 3202 at a fixed anchor waypoint rather than at the
     * caster or target, and switches the area-effect flags on.
     */
    public boolean buildSpell3202(ParticleEmitter[] emitters, Sprite[] labels) {
        animator.play(animator.spellEffect, 0.7F);
        spriteIds = new int[3];
        animationTimers = new int[17];
        // Reservation must come before any write through emitterSlots, because a new int array
        // holds zeros and every write would otherwise land in slot 0.
        if (!collectActiveTargets(emitters)) {
            return false;
        }
        if (!collectVisibleViews(labels)) {
            return false;
        }
        // setupLabels and prepareSequence run only after both reservations succeed.
        initFrames(labels);
        initTimers();
        activeCount = 0;
        if (!dual) {
            activeCount = 7;
        }

        // Core, sparks and aura all start inactive at the anchor waypoint; only core and aura
        // follow a left-facing caster.
        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.mirrorSmall, 1);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        emitters[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }

        emitters[spriteIds[1]] = new ParticleEmitter(ParticlePreset.crystals, 30);
        emitters[spriteIds[1]].setCount(spriteIds[1]);
        emitters[spriteIds[1]].setActive(false);
        emitters[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        // The spark emitter alone gets setFrame(1, true).
        emitters[spriteIds[1]].startBurst(1, true);

        emitters[spriteIds[2]] = new ParticleEmitter(ParticlePreset.pixelGlowSoft, 30);
        emitters[spriteIds[2]].setCount(spriteIds[2]);
        emitters[spriteIds[2]].setActive(false);
        emitters[spriteIds[2]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) {
            emitters[spriteIds[2]].setFlipped(false);
        }

        fireTrigger("_ANIMATION_SPELL");
        timer = 200.0F;
        // Resets the second entry of every slotStates row to 0 and re-enables every slot before
        // the area effect begins, so each row needs at least two entries.
        for (int i = 0; i < animFlags.length; i++) {
            animFlags[i][1] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        spellActive = true;
        aoeActive = true;
        return true;
    }

    /**
     * Critical 1302 is one blast at the target with 120 as its second constructor argument,
     * against 30 in the miss variant, and runs the spell animation for 400.
     */
    public boolean buildSpell1302Critical(ParticleEmitter[] emitters, Sprite[] labels) {
        animator.play(animator.spellEffect, 0.7F);
        spriteIds = new int[1];
        animationTimers = new int[17];
        if (!collectActiveTargets(emitters)) {
            return false;
        }
        if (!collectVisibleViews(labels)) {
            return false;
        }
        initFrames(labels);
        initTimers();

        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.smokeGreenDim, 120);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        emitters[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }

        fireTrigger("_ANIMATION_SPELL");
        timer = 400.0F;
        return true;
    }

    public boolean buildSpell3302(ParticleEmitter[] emitters, Sprite[] labels) {
        animator.play(animator.fireEffect, 0.7F);
        // The projectile starts a little in front of the caster.
        if (facingLeft) {
            origin.x = origin.x - DensityUtils.dpToPx(spread);
        } else {
            origin.x = origin.x + DensityUtils.dpToPx(spread);
        }
        // Eleven slots: body, trail, two flash and spark pairs, launch, smoke, two hit emitters
        // and an optional player glow.
        spriteIds = new int[11];
        animationTimers = new int[17];
        if (!collectActiveTargets(emitters)) {
            return false;
        }
        if (!collectVisibleViews(labels)) {
            return false;
        }
        initFrames(labels);
        initTimers();

        // None of the projectile emitters is given a position here, unlike the 1302 and 3202
        // builders that call setPosition.
        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.wishmaster, 80);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }

        emitters[spriteIds[1]] = new ParticleEmitter(ParticlePreset.pixelGlow, 45);
        emitters[spriteIds[1]].setCount(spriteIds[1]);
        emitters[spriteIds[1]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[1]].setFlipped(false);
        }

        emitters[spriteIds[2]] = new ParticleEmitter(ParticlePreset.astralStar, 6);
        emitters[spriteIds[2]].setCount(spriteIds[2]);
        emitters[spriteIds[2]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[2]].setFlipped(false);
        }
        // Both flash emitters and both spark emitters loop through setLooping(true, true).
        emitters[spriteIds[2]].setMoveFlags(true, true);

        emitters[spriteIds[3]] = new ParticleEmitter(ParticlePreset.pixelGlowSticky, 1);
        emitters[spriteIds[3]].setCount(spriteIds[3]);
        emitters[spriteIds[3]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[3]].setFlipped(false);
        }
        emitters[spriteIds[3]].setMoveFlags(true, true);

        emitters[spriteIds[4]] = new ParticleEmitter(ParticlePreset.fireSparks, 50);
        emitters[spriteIds[4]].setCount(spriteIds[4]);
        emitters[spriteIds[4]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[4]].setFlipped(false);
        }

        emitters[spriteIds[5]] = new ParticleEmitter(ParticlePreset.smokeDimWide, 40);
        emitters[spriteIds[5]].setCount(spriteIds[5]);
        emitters[spriteIds[5]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[5]].setFlipped(false);
        }

        emitters[spriteIds[6]] = new ParticleEmitter(ParticlePreset.lightCollisionSmall, 100);
        emitters[spriteIds[6]].setCount(spriteIds[6]);
        emitters[spriteIds[6]].setActive(false);
        // The two hit emitters ignore facing and are scaled by 1.34 only when the action is
        // flagged enlarged.
        if (enlarged) {
            emitters[spriteIds[6]].setScale(1.34F, false);
        }

        emitters[spriteIds[7]] = new ParticleEmitter(ParticlePreset.astralElemental, 45);
        emitters[spriteIds[7]].setCount(spriteIds[7]);
        emitters[spriteIds[7]].setActive(false);
        if (enlarged) {
            emitters[spriteIds[7]].setScale(1.34F, false);
        }

        emitters[spriteIds[8]] = new ParticleEmitter(ParticlePreset.astralStar, 3);
        emitters[spriteIds[8]].setCount(spriteIds[8]);
        emitters[spriteIds[8]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[8]].setFlipped(false);
        }
        emitters[spriteIds[8]].setMoveFlags(true, true);

        emitters[spriteIds[9]] = new ParticleEmitter(ParticlePreset.pixelGlowSticky, 1);
        emitters[spriteIds[9]].setCount(spriteIds[9]);
        emitters[spriteIds[9]].setActive(false);
        if (facingLeft) {
            emitters[spriteIds[9]].setFlipped(false);
        }
        emitters[spriteIds[9]].setMoveFlags(true, true);

        // Slot 10 exists only for player casts; otherwise its entry is -1, the same marker start
        // uses for released slots, so anything indexing emitters through emitterSlots has to skip
        // -1.
        if (dual) {
            emitters[spriteIds[10]] = new ParticleEmitter(ParticlePreset.astralEnergy, 15);
            emitters[spriteIds[10]].setCount(spriteIds[10]);
            emitters[spriteIds[10]].setActive(false);
        } else {
            spriteIds[10] = -1;
        }

        fireTrigger("_ANIMATION_PROJECTILE");
        timer = 700.0F;
        return true;
    }

    /**
     * Stores the action's parameters into the fields, dispatches to one builder and returns
     * whether it built. combo is read and may be incremented in place, so the caller sees the new
     * count.
     */
    public boolean applySpell(String status, int actor, boolean hit, boolean critical, ParticleEmitter[] emitters,
            Sprite[] labels, PointF[] positions, String spellCode, String[][] casters, String[][] targets,
            boolean isFacingLeft, boolean isPlayerCast, String result, String resultLabel, boolean isEnlarged,
            int caster, int[][] targetIndices, String extra, String[] names, String[][] details,
            boolean customEffect, boolean effectsMoved, boolean swapSides, float endSeconds, int movedCount,
            int[] combo, boolean lastAction) {
        // Longer combos play faster.
        if (combo[0] >= 5) {
            // Example: combo[0] of 4 fails the first test and gets 1300. A negative count matches
            // no branch and leaves stepDelay at its previous value.
            idleTimer = 900.0F;
        } else if (combo[0] >= 3) {
            idleTimer = 1300.0F;
        } else if (combo[0] >= 1) {
            idleTimer = 1800.0F;
        } else if (combo[0] == 0) {
            idleTimer = 2500.0F;
        }
        anchorIndex = actor;
        waypoints = positions.clone();
        currentAnimation = String.valueOf(spellCode);
        facingLeft = isFacingLeft;
        dual = isPlayerCast;
        // fromPlayerSide follows isPlayerCast unless swapSides inverts it; playerCast itself is
        // never inverted.
        active2 = isPlayerCast;
        if (swapSides) {
            active2 = !isPlayerCast;
        }
        casterSlot = caster;
        // origin and target are overwritten field by field, so both PointF objects must already
        // exist, and caster and targetSlots[0][0] must be valid indexes into positions.
        origin.x = waypoints[caster].x;
        origin.y = waypoints[casterSlot].y;
        sequenceTable = targetIndices.clone();
        target.x = waypoints[sequenceTable[0][0]].x;
        target.y = waypoints[sequenceTable[0][0]].y;
        // String.valueOf turns a null label into the text "null" instead of throwing.
        animationName = String.valueOf(resultLabel);
        enlarged = isEnlarged;
        damageTable = casters.clone();
        this.labels = targets.clone();
        this.effectName = String.valueOf(status);
        this.hasSource = hit;
        this.autoAim = critical;
        // A miss sets showMiss, but the effectsMoved check further down forces it back to false.
        if (!this.hasSource) {
            flinching = true;
        }
        extraData = extra;
        skillKey = localizeLabel(currentAnimation);
        skillName = localizeText(currentAnimation);
        String[] nameCopy = names.clone();
        String[][] detailCopy = details.clone();
        this.chained = customEffect;
        this.fromSelf = effectsMoved;
        anchorIndex2 = movedCount;
        DebugLog.logVerbose("effectsMovedFromTarget", String.valueOf(movedCount));
        this.countered = lastAction;
        if (effectsMoved) {
            flinching = false;
        }
        // Example: endSeconds of 1.5 gives an endDelay of 1500.
        cooldown = 1000.0F * endSeconds;
        // Any result text containing NONE means there is no outcome, and won then keeps its
        // earlier value. Otherwise a player cast adds one to combo[0], and won is true when the
        // text contains WON.
        if (result.contains("NONE")) {
            centered = false;
        } else {
            centered = true;
            if (isPlayerCast) {
                combo[0]++;
            }
            finished = result.contains("WON");
        }
        triggered = false;

        String code = String.valueOf(spellCode);
        boolean built;
        // Order matters: missing textures fail first, then customEffect wins over effectsMoved,
        // which wins over a frozen status, and only then is the spell code compared. For split
        // codes such as 1102, critical is tested before hit, so a critical flag picks the critical
        // builder even when hit is false.
        if (unitIds == null) {
            built = false;
        } else if (customEffect) {
            built = buildSpellAnimation(emitters, labels);
        } else if (effectsMoved) {
            built = prepareIdleAnimation(emitters, labels);
        } else if (String.valueOf(status).equals("frozen")) {
            built = buildDualBlasts(emitters, labels);
        } else if (code.equals("1101")) {
            built = spawnBarrage(emitters, labels);
        } else if (code.equals("1104")) {
            built = triplePattern(emitters, labels);
        } else if (code.equals("1201")) {
            built = waveVolley(emitters, labels);
        } else if (code.equals("1203")) {
            built = quickSpell(emitters, labels);
        } else if (code.equals("1301")) {
            built = sprayVolley(emitters, labels);
        } else if (code.equals("1401")) {
            built = buildArrowVolley(emitters, labels);
        } else if (code.equals("1303")) {
            built = buildProjectileAnimation(emitters, labels);
        } else if (code.equals("1402")) {
            built = buildFreezeAnimation(emitters, labels);
        } else if (code.equals("1403")) {
            built = buildDoubleSpellAnimation(emitters, labels);
        } else if (code.equals("1502")) {
            built = buildFireWave(emitters, labels);
        } else if (code.equals("1503")) {
            built = buildTripleSpell(emitters, labels);
        } else if (code.equals("1504")) {
            built = buildTwoSpellOrbs(emitters, labels);
        } else if (code.equals("2102")) {
            built = buildTenDarts(emitters, labels);
        } else if (code.equals("2202")) {
            built = buildBoulderBarrage(emitters, labels);
        } else if (code.equals("2203")) {
            built = buildIceStorm(emitters, labels);
        } else if (code.equals("2302")) {
            built = buildLightningBurst(emitters, labels);
        } else if (code.equals("2303")) {
            built = spawnVolley(emitters, labels);
        } else if (code.equals("2502")) {
            built = ringBarrage(emitters, labels);
        } else if (code.equals("3202")) {
            built = buildSpell3202(emitters, labels);
        } else if (code.equals("3302")) {
            built = buildSpell3302(emitters, labels);
        } else if (code.equals("3502")) {
            built = buildSpell3502(emitters, labels);
        } else if (code.equals("1102") && critical) {
            built = buildPoisonCloud(emitters, labels);
        } else if (code.equals("1102") && hit) {
            built = spawnSingle(emitters, labels);
        } else if (code.equals("1102") && !hit) {
            built = spawnOrb(emitters, labels);
        } else if (code.equals("1103") && critical) {
            built = castSpell(emitters, labels);
        } else if (code.equals("1103") && hit) {
            built = dropFromAbove(emitters, labels);
        } else if (code.equals("1103") && !hit) {
            built = lightningStrike(emitters, labels);
        } else if (code.equals("1202") && critical) {
            built = doubleSpell(emitters, labels);
        } else if (code.equals("1202") && hit) {
            built = burstStrike(emitters, labels);
        } else if (code.equals("1202") && !hit) {
            built = twinShot(emitters, labels);
        } else if (code.equals("1302") && critical) {
            built = buildSpell1302Critical(emitters, labels);
        } else if (code.equals("1302") && hit) {
            built = buildSpell1302Hit(emitters, labels);
        } else if (code.equals("1302") && !hit) {
            built = buildSpell1302Miss(emitters, labels);
        } else if (code.equals("2402") && critical) {
            built = quadVolley(emitters, labels);
        } else if (code.equals("2402") && hit) {
            built = singleStrike(emitters, labels);
        } else if (code.equals("2402") && !hit) {
            built = bigShot(emitters, labels);
        } else if (code.equals("2403") && critical) {
            built = castSpellBurst(emitters, labels);
        } else if (code.equals("2403") && hit) {
            built = lineShot(emitters, labels);
        } else if (code.equals("2403") && !hit) {
            built = smallBurst(emitters, labels);
        } else if (code.equals("3102") && critical) {
            built = buildBoltAnimation(emitters, labels);
        } else if (code.equals("3102") && hit) {
            built = heavyBlow(emitters, labels);
        } else if (code.equals("3102") && !hit) {
            built = chargedBlast(emitters, labels);
        } else if (code.equals("ExpDrain")) {
            built = buildBlessingAnimation(emitters, labels);
        } else {
            // Unknown codes, including the text "null" produced from a null spellCode, end up here
            // as a failed build.
            built = false;
        }

        if (built) {
            active = true;
        } else {
            // Release every reserved slot.
            if (spriteIds != null) {
                // Marks each index -1, the same marker used for an absent optional emitter. If
                // textures were missing no builder ran, and these arrays are whatever an earlier
                // action left.
                for (int i = 0; i < spriteIds.length; i++) {
                    spriteIds[i] = -1;
                }
            }
            if (animationTimers != null) {
                for (int i = 0; i < animationTimers.length; i++) {
                    animationTimers[i] = -1;
                }
            }
        }
        return built;
    }

    /**
     * Hit 1302 only reserves and places one impact emitter at the target. It plays no sound,
     * reserves no labels, skips setupLabels and prepareSequence and starts no animation, so
     * labelSlots, animationDuration and the current animation keep their earlier values.
     */
    public boolean buildSpell1302Hit(ParticleEmitter[] emitters, Sprite[] labels) {
        spriteIds = new int[1];
        if (!collectActiveTargets(emitters)) {
            return false;
        }

        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.smokeDimLow, 30);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        emitters[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }
        return true;
    }

    /**
     * Builds spell 3502 as five looping or aimed emitters gathered on the last occupied caster
     * position, running the spell animation for 700.
     */
    public boolean buildSpell3502(ParticleEmitter[] emitters, Sprite[] labels) {
        animator.play(animator.spellEffect, 0.7F);
        spriteIds = new int[5];
        animationTimers = new int[17];
        if (!collectActiveTargets(emitters)) {
            return false;
        }
        if (!collectVisibleViews(labels)) {
            return false;
        }
        initFrames(labels);
        initTimers();

        // The effect is centred on the last occupied caster position.
        int lastCaster = 0;
        // Example: first cells "A", "B" and "" leave lastCaster at 1; with no occupied row it
        // stays 0. A null first cell becomes "null" through String.valueOf and so counts as
        // occupied.
        for (int i = 0; i < damageTable.length; i++) {
            if (!String.valueOf(damageTable[i][0]).equals("")) {
                lastCaster = i;
            }
        }

        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.astralEnergy, 25);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        // These emitters are placed with moveTo rather than setPosition.
        emitters[spriteIds[0]].setPosition(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }
        emitters[spriteIds[0]].setMoveFlags(true, true);

        emitters[spriteIds[1]] = new ParticleEmitter(ParticlePreset.astralRing, 30);
        emitters[spriteIds[1]].setCount(spriteIds[1]);
        emitters[spriteIds[1]].setActive(false);
        emitters[spriteIds[1]].setPosition(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[spriteIds[1]].setFlipped(false);
        }
        emitters[spriteIds[1]].setMoveFlags(true, true);

        // The two rings are identical in type, count, position and facing, as are the two beams
        // further down.
        emitters[spriteIds[2]] = new ParticleEmitter(ParticlePreset.astralRing, 30);
        emitters[spriteIds[2]].setCount(spriteIds[2]);
        emitters[spriteIds[2]].setActive(false);
        emitters[spriteIds[2]].setPosition(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[spriteIds[2]].setFlipped(false);
        }
        emitters[spriteIds[2]].setMoveFlags(true, true);

        emitters[spriteIds[3]] = new ParticleEmitter(ParticlePreset.fireDirectionalXLarge, 65);
        emitters[spriteIds[3]].setCount(spriteIds[3]);
        emitters[spriteIds[3]].setActive(false);
        emitters[spriteIds[3]].setPosition(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[spriteIds[3]].setFlipped(false);
        }
        // Each beam is moved to and aimed at the same waypoint, so its start and aim point
        // coincide.
        emitters[spriteIds[3]].setFixedPosition((int) waypoints[lastCaster].x, (int) waypoints[lastCaster].y);

        emitters[spriteIds[4]] = new ParticleEmitter(ParticlePreset.fireDirectionalXLarge, 65);
        emitters[spriteIds[4]].setCount(spriteIds[4]);
        emitters[spriteIds[4]].setActive(false);
        emitters[spriteIds[4]].setPosition(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[spriteIds[4]].setFlipped(false);
        }
        emitters[spriteIds[4]].setFixedPosition((int) waypoints[lastCaster].x, (int) waypoints[lastCaster].y);

        fireTrigger("_ANIMATION_SPELL");
        timer = 700.0F;
        return true;
    }

    /**
     * Miss 1302 reserves labels and prepares the sequence like the critical variant but names no
     * animation and sets no duration.
     */
    public boolean buildSpell1302Miss(ParticleEmitter[] emitters, Sprite[] labels) {
        spriteIds = new int[1];
        animationTimers = new int[17];
        if (!collectActiveTargets(emitters)) {
            return false;
        }
        if (!collectVisibleViews(labels)) {
            return false;
        }
        initFrames(labels);
        initTimers();

        emitters[spriteIds[0]] = new ParticleEmitter(ParticlePreset.smokeGreenDim, 30);
        emitters[spriteIds[0]].setCount(spriteIds[0]);
        emitters[spriteIds[0]].setActive(false);
        emitters[spriteIds[0]].setPositionWithFlags(target.x, target.y, true, false);
        // setSize(0.34F, 0.34F) shrinks the 30-count blast for the miss, while the critical blast
        // keeps its default size.
        emitters[spriteIds[0]].scaleSpeed(0.34F, 0.34F);
        if (facingLeft) {
            emitters[spriteIds[0]].setFlipped(false);
        }
        return true;
    }

/*
 * Builds and drives the particle effects for one battle action. Each build method may shift origin
 * for the caster's facing and sizes spriteIds and animationTimers. It claims slots through
 * collectActiveTargets and collectVisibleViews, creates ParticleEmitter presets in the claimed
 * emitter slots, and sets a start timer. updateAnimation is then called every frame: it is gated
 * by attacking and active, and runs the update routine chosen by chained, fromSelf, effectName,
 * currentAnimation and the autoAim/hasSource flags. releaseEffects hands back every claimed slot,
 * and finish marks flags and phases done and posts a one-time log update.
 */
/**
 * Holds the state for one action, shared by the builders, the per-frame routines and the release
 * and finish steps. Every builder replaces spriteIds and animationTimers, so one instance drives
 * one sequence at a time.
 */
	int step;
	String[][] textTable;
	String targetName;
	String sourceName;
	float[] phaseTimes;
	boolean completed;
	/**
	 * Together with active, this gates updateAnimation. markTriggered sets it and releaseEffects
	 * clears it.
	 */
	boolean attacking;
	/**
	 * Guards finish so that the log update is posted only once per sequence.
	 */
	boolean isInvincible;
	boolean fromSelf;
	int[][] sequenceFlags;
	boolean autoAim;
	int[] primaryIds;
	int[] secondaryIds;
	int[] tertiaryIds;
	int[] quaternaryIds;
	int[] reservedIds;

	/**
	 * Builds the blessing beam: a caster emitter, a center collision, a hidden beam, two drain
	 * emitters toward the target, and an optional dual burst. It starts a looping sound and a 4500
	 * timer. It returns false without spawning anything if either slot collection fails.
	 */
	public boolean buildBlessingAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
		// Cleared so that updateAnimation does not run the banner slide for this sequence.
		flinching = false;
		
		// The array length sets how many emitter slots must be claimed: five effects plus the dual
		// slot.
		spriteIds = new int[6];
		animationTimers = new int[17];

		// Both collections must succeed before any index is read. On failure the arrays stay
		// allocated but nothing is spawned.
		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		// initFrames and initTimers run only after both collections, so they see the claimed
		// indices.
		initFrames(spriteViews);
		initTimers();

		//spawn casting
		activityDisplays[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireSmall, 0);
		//initialize variables and start positioning
		activityDisplays[spriteIds[0]].setCount(spriteIds[0]);
		activityDisplays[spriteIds[0]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[0]].setFlipped(false);
		}
		// The caster emitter sits exactly at origin.
		activityDisplays[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, false, false);

		DebugLog.logVerbose("originPos.x", String.valueOf(origin.x));

		//spawn orange collision particles at screen center
		activityDisplays[spriteIds[1]] = new ParticleEmitter(ParticlePreset.lightCollisionBright, 40);
		//initialize variables and start positioning
		activityDisplays[spriteIds[1]].setCount(spriteIds[1]);
		activityDisplays[spriteIds[1]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[1]].setFlipped(false);
		}
		// Centered horizontally on the screen at the caster's height.
		activityDisplays[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, origin.y, false, false);

		//spawn beam right side of projectile
		activityDisplays[spriteIds[2]] = new ParticleEmitter(ParticlePreset.beam, 30);
		//initialize variables and start positioning
		activityDisplays[spriteIds[2]].setCount(spriteIds[2]);
		activityDisplays[spriteIds[2]].setActive(false);
		// The beam is created hidden and inactive.
		activityDisplays[spriteIds[2]].setHidden(true);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFlipped(false);
		}
		// The beam's fixed x is 25 dp left of screen center when facingLeft and 25 dp right of it
		// otherwise. For example, a 1080 px width with 25 dp = 50 px gives 490 or 590.
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFixedX((StartScreen.screenWidth / 2) - DensityUtils.dpToPx(25), false);
		}
		else
		{
			activityDisplays[spriteIds[2]].setFixedX((StartScreen.screenWidth / 2) + DensityUtils.dpToPx(25), false);
		}
		activityDisplays[spriteIds[2]].setPositionWithFlags(origin.x, origin.y, false, false);

		//spawn orange drain particles top part of beam
		activityDisplays[spriteIds[3]] = new ParticleEmitter(ParticlePreset.drainOrange, 60);
		//initialize variables and start positioning
		activityDisplays[spriteIds[3]].setCount(spriteIds[3]);
		activityDisplays[spriteIds[3]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[3]].setFlipped(false);
		}
		// The first drain emitter starts 40 units below origin.y in value, and the second starts
		// 30 above it. Both are then fixed 25 dp beside target.x at the caster's height.
		activityDisplays[spriteIds[3]].setPositionWithFlags(origin.x, origin.y + 40, false, false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[3]].setFixedPosition((int) target.x - DensityUtils.dpToPx(25), (int) origin.y);
		}
		else
		{
			activityDisplays[spriteIds[3]].setFixedPosition((int) target.x + DensityUtils.dpToPx(25), (int) origin.y);
		}
		
		// Both drain emitters get the same destination area value of 1000.
		activityDisplays[spriteIds[3]].setDestinationAreaY(1000);

		//spawn orange drain particles beam below
		activityDisplays[spriteIds[4]] = new ParticleEmitter(ParticlePreset.drainOrange, 60);
		//initialize variables and start positioning
		activityDisplays[spriteIds[4]].setCount(spriteIds[4]);
		activityDisplays[spriteIds[4]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[4]].setFlipped(false);
		}
		activityDisplays[spriteIds[4]].setPositionWithFlags(origin.x, origin.y - 30, false, false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[4]].setFixedPosition((int) target.x - DensityUtils.dpToPx(25), (int) origin.y);
		}
		else
		{
			activityDisplays[spriteIds[4]].setFixedPosition((int) target.x + DensityUtils.dpToPx(25), (int) origin.y);
		}
		
		activityDisplays[spriteIds[4]].setDestinationAreaY(1000);

		// The longest start timer of the builders. The others use 700, or 300 for the double
		// spell.
		timer = 4500;

		// Unlike the other builders, this one uses loopAnimator with a looping sound at 0.4f.
		ambientSounds.playLooped(ambientSounds.spellEffect, 0.4f);

		// Only when dual does the last slot get a burst emitter. Otherwise this builder leaves
		// that index as collected.
		if (dual)
		{
			activityDisplays[spriteIds[spriteIds.length - 1]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			//initialize variables
			activityDisplays[spriteIds[spriteIds.length - 1]].setCount(spriteIds[spriteIds.length - 1]);
			activityDisplays[spriteIds[spriteIds.length - 1]].setActive(false);
		}

		return true;
	}

	/**
	 * Builds the dark projectile from six emitters plus an optional dual burst, then fires the
	 * projectile trigger with a 700 timer. The sound and the origin shift both happen before slot
	 * collection, so they persist even when the build returns false.
	 */
	public boolean buildProjectileAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
	    animator.play(animator.fireEffect, 0.7f);
	    
		// Moves origin.x by spread dp: subtracted when facingLeft, added otherwise.
		if (facingLeft == true)
		{
			origin.x = origin.x - DensityUtils.dpToPx(spread);
		}
		else
		{
			origin.x = origin.x + DensityUtils.dpToPx(spread);
		}
		
		// Seven slots: emitters 0 to 5 and the dual slot 6.
		spriteIds = new int[7];
		animationTimers = new int[17];
		
		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();

		//spawn deformed shadow particles
		activityDisplays[spriteIds[0]] = new ParticleEmitter(ParticlePreset.shadowDeformed, 40);
		//initialize variables
		activityDisplays[spriteIds[0]].setCount(spriteIds[0]);
		activityDisplays[spriteIds[0]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[0]].setFlipped(false);
		}
		
		//spawn green trail particles
		activityDisplays[spriteIds[1]] = new ParticleEmitter(ParticlePreset.trailGreen, 5);
		//initialize variables
		activityDisplays[spriteIds[1]].setCount(spriteIds[1]);
		activityDisplays[spriteIds[1]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[1]].setFlipped(false);
		}
		// Only the green trail gets move flags in this builder.
		activityDisplays[spriteIds[1]].setMoveFlags(true, true);
		
		//spawn big shadow tendril particles
		activityDisplays[spriteIds[2]] = new ParticleEmitter(ParticlePreset.shadowTendrilBig, 50);
		//initialize variables
		activityDisplays[spriteIds[2]].setCount(spriteIds[2]);
		activityDisplays[spriteIds[2]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFlipped(false);
		}

		//spawn darkness collision particles
		activityDisplays[spriteIds[3]] = new ParticleEmitter(ParticlePreset.darkCollision, 40);
		//initialize variables
		activityDisplays[spriteIds[3]].setCount(spriteIds[3]);
		activityDisplays[spriteIds[3]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[3]].setFlipped(false);
		}
		
		//spawn mid shadow tendril particles
		activityDisplays[spriteIds[4]] = new ParticleEmitter(ParticlePreset.shadowTendrilMid, 40);
		//initialize variables
		activityDisplays[spriteIds[4]].setCount(spriteIds[4]);
		activityDisplays[spriteIds[4]].setActive(false);
		// The mid tendril and the small collision start their single burst at build time. Both are
		// scaled by 1.34 when largeTarget.
		activityDisplays[spriteIds[4]].startBurst(1, false);
		if (enlarged)
		{
			activityDisplays[spriteIds[4]].setScale(1.34f, false);
		}
		
		//spawn small darkness collision particles
		activityDisplays[spriteIds[5]] = new ParticleEmitter(ParticlePreset.darkCollisionSmall, 15);
		//initialize variables
		activityDisplays[spriteIds[5]].setCount(spriteIds[5]);
		activityDisplays[spriteIds[5]].setActive(false);
		activityDisplays[spriteIds[5]].startBurst(1, false);
		if (enlarged)
		{
			activityDisplays[spriteIds[5]].setScale(1.34f, false);
		}
		
		if (dual)
		{
			activityDisplays[spriteIds[spriteIds.length - 1]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			//initialize variables
			activityDisplays[spriteIds[spriteIds.length - 1]].setCount(spriteIds[spriteIds.length - 1]);
			activityDisplays[spriteIds[spriteIds.length - 1]].setActive(false);
		}
		else
		{
			// Marked -1 so releaseEffects does not touch a slot this sequence never filled.
			spriteIds[spriteIds.length - 1] = -1;
		}

		fireTrigger("_ANIMATION_PROJECTILE");
		timer = 700;

		return true;
	}

	/**
	 * Claims one emitter slot and the text views but spawns no emitter. It only fires the spell
	 * trigger and sets a 700 timer.
	 */
	public boolean buildSpellAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
		spriteIds = new int[1];
		animationTimers = new int[17];
		
		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();

		fireTrigger("_ANIMATION_SPELL");
		timer = 700;

		return true;
	}
	
	/**
	 * Builds the bolt from three emitters (black fire, bright collision, large collision) plus the
	 * dual slot 3. It plays its sound and shifts origin before slot collection, like the
	 * projectile builder.
	 */
	public boolean buildBoltAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
		animator.play(animator.lightningEffect, 0.7f);
	    
		if (facingLeft == true)
		{
			origin.x = origin.x - DensityUtils.dpToPx(spread);
		}
		else
		{
			origin.x = origin.x + DensityUtils.dpToPx(spread);
		}
		
		spriteIds = new int[4];
		animationTimers = new int[17];
		
		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();

		//spawn black fire burst particles
		activityDisplays[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireBlackBurst, 30);
		//initialize variables
		activityDisplays[spriteIds[0]].setCount(spriteIds[0]);
		activityDisplays[spriteIds[0]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[0]].setFlipped(false);
		}
		activityDisplays[spriteIds[0]].setMoveFlags(true, true);
		
		//spawn bright collision particles
		activityDisplays[spriteIds[1]] = new ParticleEmitter(ParticlePreset.lightCollisionBright, 40);
		//initialize variables
		activityDisplays[spriteIds[1]].setCount(spriteIds[1]);
		activityDisplays[spriteIds[1]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[1]].setFlipped(false);
		}
		
		activityDisplays[spriteIds[2]] = new ParticleEmitter(ParticlePreset.lightCollisionLarge, 45);
		//initialize variables
		activityDisplays[spriteIds[2]].setCount(spriteIds[2]);
		activityDisplays[spriteIds[2]].setActive(false);
		// The large collision starts its burst at build time with true as the second argument,
		// where the projectile's bursts pass false.
		activityDisplays[spriteIds[2]].startBurst(1, true);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFlipped(false);
		}
		if (enlarged)
		{
			activityDisplays[spriteIds[2]].setScale(1.34f, false);
		}
		
		if (dual)
		{
			activityDisplays[spriteIds[spriteIds.length - 1]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			//initialize variables
			activityDisplays[spriteIds[spriteIds.length - 1]].setCount(spriteIds[spriteIds.length - 1]);
			activityDisplays[spriteIds[spriteIds.length - 1]].setActive(false);
		}
		else
		{
			spriteIds[spriteIds.length - 1] = -1;
		}

		fireTrigger("_ANIMATION_PROJECTILE");
		timer = 700;

		return true;
	}

	/**
	 * Does the same slot setup as the spell builder but fires no trigger and plays no sound. It
	 * only sets a 700 timer.
	 */
	public boolean prepareIdleAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
		spriteIds = new int[1];
		animationTimers = new int[17];

		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();
		timer = 700;

		return true;
	}

	/**
	 * Returns every slot this sequence claimed, then clears cleared, active and attacking so that
	 * updateAnimation stops. A second call finds only -1 indices and skips the per-slot work.
	 */
	public void reset(ParticleEmitter[] emitters, Sprite[] texts, SpriteGroup spriteAnim, EmitterAnimator emitterAnim)
	{
		//release every emitter used by this sequence
		if (spriteIds != null)
		{
			// Each claimed emitter is flagged released, deactivated and set to a fade of 1.0, then
			// released from emitterAnim and its running flag cleared.
			for (int i = 0; i < spriteIds.length; i++)
			{
				if (spriteIds[i] > -1)
				{
					emitters[spriteIds[i]].repeating = true;
					emitters[spriteIds[i]].setActive(false);
					emitters[spriteIds[i]].alpha = 1.0f;
					emitterAnim.resetIndex(spriteIds[i]);
					emitterAnim.enabled[spriteIds[i]] = false;
				}
			}
			// Done after the release loop so that every index is read before it is wiped.
			for (int i = 0; i < spriteIds.length; i++)
			{
				spriteIds[i] = -1;
			}
		}

		//release every sprite view used by this sequence
		if (animationTimers != null)
		{
			// The same release happens for text views through spriteAnim. Their fade and running
			// state are not touched.
			for (int i = 0; i < animationTimers.length; i++)
			{
				if (animationTimers[i] > -1)
				{
					texts[animationTimers[i]].dirty = true;
					texts[animationTimers[i]].setDrawEnabled(false);
					spriteAnim.deactivate(animationTimers[i]);
				}
			}
			for (int i = 0; i < animationTimers.length; i++)
			{
				animationTimers[i] = -1;
			}
		}

		for (int i = 0; i < subPhaseDone.length; i++)
		{
			subPhaseDone[i] = true;
		}
		// Clearing both gates makes every later updateAnimation call return at once.
		active = false;
		attacking = false;
	}

	/**
	 * Builds the freeze beam: an active caster emitter, two active hidden beams, a center
	 * collision, dim sparkles and an optional dual burst. It then fires the freeze trigger with a
	 * 700 timer. The origin shifts before collection and persists even on failure.
	 */
	public boolean buildFreezeAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
		if (facingLeft == true)
		{
			// The shift is spread + 50 dp, so a spread of 20 moves origin by 70 dp toward the
			// facing side.
			origin.x = origin.x - DensityUtils.dpToPx(spread + 50);
		}
		else
		{
			origin.x = origin.x + DensityUtils.dpToPx(spread + 50);
		}
		
		// Adds 10 dp to origin.y only when facing left and not centered.
		if(facingLeft && !centered)
			origin.y += DensityUtils.dpToPx(10);

		spriteIds = new int[6];
		animationTimers = new int[17];

		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();

		//spawn casting
		activityDisplays[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireSmall, 0);
		//initialize variables and start positioning
		activityDisplays[spriteIds[0]].setCount(spriteIds[0]);
		// Unlike the blessing builder, the caster emitter and both beams are set active at build
		// time.
		activityDisplays[spriteIds[0]].setActive(true);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[0]].setFlipped(false);
		}
		activityDisplays[spriteIds[0]].setPositionWithFlags(origin.x, origin.y, false, false);

		DebugLog.logVerbose("originPos.x", String.valueOf(origin.x));

		//spawn orange collision particles at screen center
		activityDisplays[spriteIds[1]] = new ParticleEmitter(ParticlePreset.lightCollisionBright, 40);
		//initialize variables and start positioning
		activityDisplays[spriteIds[1]].setCount(spriteIds[1]);
		activityDisplays[spriteIds[1]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[1]].setFlipped(false);
		}
		activityDisplays[spriteIds[1]].setPositionWithFlags(StartScreen.screenWidth / 2, origin.y, false, false);

		//spawn beam right side of projectile
		activityDisplays[spriteIds[2]] = new ParticleEmitter(ParticlePreset.beam, 45);
		//initialize variables and start positioning
		activityDisplays[spriteIds[2]].setCount(spriteIds[2]);
		activityDisplays[spriteIds[2]].setActive(true);
		activityDisplays[spriteIds[2]].setHidden(true);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFlipped(false);
		}
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[2]].setFixedX((StartScreen.screenWidth / 2) - DensityUtils.dpToPx(25), false);
		}
		else
		{
			activityDisplays[spriteIds[2]].setFixedX((StartScreen.screenWidth / 2) + DensityUtils.dpToPx(25), false);
		}
		activityDisplays[spriteIds[2]].setPositionWithFlags(origin.x, origin.y, false, false);

		//spawn beam left side of enemy
		activityDisplays[spriteIds[3]] = new ParticleEmitter(ParticlePreset.beam, 45);
		//initialize variables and start positioning
		activityDisplays[spriteIds[3]].setCount(spriteIds[3]);
		activityDisplays[spriteIds[3]].setActive(true);
		activityDisplays[spriteIds[3]].setHidden(true);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[3]].setFlipped(false);
		}
		if (facingLeft == true)
		{
			// The second beam is fixed 25 dp beside the target's x, where the first is fixed 25 dp
			// beside screen center.
			activityDisplays[spriteIds[3]].setFixedX((int) target.x - DensityUtils.dpToPx(25), false);
		}
		else
		{
			activityDisplays[spriteIds[3]].setFixedX((int) target.x + DensityUtils.dpToPx(25), false);
		}
		activityDisplays[spriteIds[3]].setPositionWithFlags(origin.x, origin.y, false, false);

		//spawn dim sparkles half way between caster and screen center
		activityDisplays[spriteIds[4]] = new ParticleEmitter(ParticlePreset.sparkleDim, 80);
		//initialize variables and start positioning
		activityDisplays[spriteIds[4]].setCount(spriteIds[4]);
		activityDisplays[spriteIds[4]].setActive(false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[4]].setFlipped(false);
		}
		// The sparkle width is half the span between waypoint 0 and waypoint 7, rounded. For
		// example, x values of 100 and 500 give 200.
		activityDisplays[spriteIds[4]].setWidth(Math.round((waypoints[7].x - waypoints[0].x) / 2));
		// Both branches place the sparkles at the midpoint between origin.x and screen center. For
		// example, with center 540, origin 900 gives 540 + 180 = 720, and origin 200 gives 200 +
		// 170 = 370.
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[4]].setPositionWithFlags((StartScreen.screenWidth / 2) + ((origin.x - (StartScreen.screenWidth / 2)) / 2), origin.y, false, false);
		}
		else
		{
			activityDisplays[spriteIds[4]].setPositionWithFlags(origin.x + ((StartScreen.screenWidth / 2 - origin.x) / 2), origin.y, false, false);
		}

		if (dual)
		{
			activityDisplays[spriteIds[spriteIds.length - 1]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
			//initialize variables
			activityDisplays[spriteIds[spriteIds.length - 1]].setCount(spriteIds[spriteIds.length - 1]);
			activityDisplays[spriteIds[spriteIds.length - 1]].setActive(false);
		}
		else
		{
			spriteIds[spriteIds.length - 1] = -1;
		}

		fireTrigger("_ANIMATION_FREEZE_PROJECTILE");
		timer = 700;

		return true;
	}

	/**
	 * Sets only the attacking gate. active must also be true before updateAnimation runs anything.
	 */
	public void markTriggered()
	{
		attacking = true;
	}

	/**
	 * Per-frame driver. The checks run in a fixed order: chained, then fromSelf, then a "frozen"
	 * effectName, then currentAnimation codes. For a code with three routes, autoAim wins, and
	 * otherwise hasSource picks between the remaining two, so exactly one runs. Codes with only an
	 * autoAim route do nothing when autoAim is false, and "ExpDrain" runs regardless of the flags.
	 */
	public void updateAnimation(ParticleEmitter[] emitters, Sprite[] texts, SpriteGroup spriteAnim, EmitterAnimator emitterAnim, float deltaTime)
	{
		if(!attacking || !active) return;
		
		// Example: with cooldown 50 and deltaTime 16, it becomes 34 and the frame is skipped.
		// Later, 10 minus 16 leaves -6, and the next frame proceeds.
		if(cooldown > 0)
		{
			cooldown -= deltaTime;
			return;
		}
		
		// The banner slide runs in addition to the chosen routine, not instead of it.
		if(flinching)
			updateBannerSlide(emitters, texts, spriteAnim, emitterAnim, deltaTime);

		//dispatch to the update routine for the current animation
		if(chained)
			updateWait(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(fromSelf)
			updateWaitTwo(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(effectName).equals("frozen"))
			updateRevealSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1101") && autoAim)
			updateSimple(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1104") && autoAim)
			runGroupAttackSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1201") && autoAim)
			updateAttackAnimation(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1203") && autoAim)
			updateLongStrike(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1301") && autoAim)
			updateHeavyAttackAnimation(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1401") && autoAim)
			updateDodge(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1303") && autoAim)
			updateAttack(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1402") && autoAim)
			updateFreeze(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1403") && autoAim)
			updateRetreat(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1502") && autoAim)
			updateAttackSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1503") && autoAim)
			updateMoveSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1504") && autoAim)
			updateTargetSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2102") && autoAim)
			updateSpawnSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2202") && autoAim)
			updatePhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2203") && autoAim)
			updateComplex(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2302") && autoAim)
			updateFireballMultiPhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2303") && autoAim)
			runPrimarySequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2502") && autoAim)
			updateSpecialStrikeAlt(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3202") && autoAim)
			updateMultiTargetStrike(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3302") && autoAim)
			runPhaseTwo(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3502") && autoAim)
			runIntroPhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1102") && autoAim)
			updateFireballPhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1102") && hasSource)
			startIntro(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1102") && !hasSource)
			runEffectSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && autoAim)
			runRetreatSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && hasSource)
			moveIntoPlace(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && !hasSource)
			runEntranceSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1202") && autoAim)
			updateSpecialStrike(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1202") && hasSource)
			updateIdleDisplay(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1202") && !hasSource)
			updateHitReactionAlt(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1302") && autoAim)
			runPhaseOne(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1302") && hasSource)
			armFirstSprite(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1302") && !hasSource)
			runFirstPhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2402") && autoAim)
			runAttackSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2402") && hasSource)
			startIdle(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2402") && !hasSource)
			runHurtSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2403") && autoAim)
			runFleeSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2403") && hasSource)
			activateGroup(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("2403") && !hasSource)
			updateHitReaction(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3102") && autoAim)
			updateAttackAnimationAlt(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3102") && hasSource)
			updateIdleDisplayAlt(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3102") && !hasSource)
			updateDamageReaction(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("ExpDrain"))
			runSecondPhase(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		// Advances after every frame that passes the gates, even when no route matches. A null
		// currentAnimation becomes "null" through String.valueOf and matches no code.
		elapsed += deltaTime;
	}

	/**
	 * Builds the double spell from two twirlTeal emitters at one waypoint, with no dual slot, so
	 * both indices stay claimed. It plays the spell sound, fires the spell trigger, sets a 300
	 * timer and marks started.
	 */
	public boolean buildDoubleSpellAnimation(ParticleEmitter[] activityDisplays, Sprite[] spriteViews)
	{
	    animator.play(animator.spellEffect, 0.7f);
	    
		spriteIds = new int[2];
		animationTimers = new int[17];
		
		if (!collectActiveTargets(activityDisplays))
		{
			return false;
		}
		if (!collectVisibleViews(spriteViews))
		{
			return false;
		}

		initFrames(spriteViews);
		initTimers();

		//aim at the first waypoint when dual, otherwise at waypoint 7
		activeCount = 0;
		
		// With dual the emitters sit at waypoint 0; otherwise at waypoint 7.
		if(!dual) activeCount = 7;

		//spawn twirl teal emitter
		activityDisplays[spriteIds[0]] = new ParticleEmitter(ParticlePreset.twirlTeal, 25);
		//initialize counters and start positioning
		activityDisplays[spriteIds[0]].setCount(spriteIds[0]);
		activityDisplays[spriteIds[0]].setActive(false);
		activityDisplays[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[0]].setFlipped(false);
		}
		// Only the first twirl is scaled down to 0.6.
		activityDisplays[spriteIds[0]].setScale(0.6f, false);

		//spawn another twirl emitter
		activityDisplays[spriteIds[1]] = new ParticleEmitter(ParticlePreset.twirlTeal, 30);
		//initialize variables and start positioning at the same waypoint
		activityDisplays[spriteIds[1]].setCount(spriteIds[1]);
		activityDisplays[spriteIds[1]].setActive(false);
		activityDisplays[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
		if (facingLeft == true)
		{
			activityDisplays[spriteIds[1]].setFlipped(false);
		}

		fireTrigger("_ANIMATION_SPELL");
		timer = 300;
		started = true;

		return true;
	}

	/**
	 * finish runs first, so its flag updates and log post happen before resetState2.
	 */
	public void stopAll()
	{
		finish();
		finishAll2();
	}

	/**
	 * Forces the sequence to its end state. It marks unset flags, may post a log update, and sets
	 * all phases done. completed follows only if allFinished is already true.
	 */
	public void finish()
	{
		// For each flag that is false, animFlags[i][1] moves from 0 to 1. Any other value in that
		// column is kept.
		for (int i = 0; i < flags.length; i++)
		{
			if (!(flags[i] == true))
			{
				if (animFlags[i][1] == 0)
				{
					animFlags[i][1] = 1;
				}
			}
			
		}
		// Only a sequence without a source posts this update. isInvincible is set first, so
		// repeated finish calls post it once.
		if (!isInvincible)
		{
			if (!hasSource)
			{
				isInvincible = true;
				
				// Builds a fresh Bundle with the _UPDATELOG trigger and extraData as the log entry
				// number before notifyHandler is called.
				savedState = new Bundle();
				savedState.putString("trigger", "_UPDATELOG");
				savedState.putString("logEntryNr", extraData);
				notifyHandler();
			}
		}

		DebugLog.logVerbose("FINISH ANIMATION", "DONE");

		// Every phase is marked done whether or not it ran.
		for (int i = 0; i < phaseDone.length; i++)
		{
			phaseDone[i] = true;
		}
		finished2 = true;

		if (allFinished == true)
		{
			completed = true;
		}
	} 

/*
 * Holds the state of one battle animation and builds particle effects for a set of attacks into a
 * caller-supplied Target array. Most builders run the same sequence. They set the animator speed
 * for an effect and allocate spriteIDs at the size they need plus a fresh hitTimers array; several
 * also shift origin by spread. They then run collectActiveTargets and collectVisibleViews,
 * returning false if either fails, followed by initFrames and initTimers. Only after that are
 * particles written at the indices held in spriteIDs, a trigger string fired and timer set to 700.
 * resetState2 clears per-animation flags and the matching entries of the static
 * StartScreen.stepDone array.
 */
    int counter;
    String name;
    String subName;
    String description;
    String parameter;
    int[] actorSlots;
    int[] targetSlots;
    int[] frameCounts;
    int[] frameDelays;
    int[] frameOffsets;

    /**
     * Builds a seven-slot effect. First, any damageWave row with a non-empty second entry sets
     * killOnComplete. Then origin.x shifts by dpToPx(spread): left when facingLeft, right
     * otherwise. The shift happens before the collection steps, so origin stays moved even when
     * the method returns false. Slots 0 to 5 get fixed presets, and slot 6 gets a collision burst
     * only for AOE builds. Returns true after firing "_ANIMATION_PROJECTILE" and setting timer.
     */
    public boolean buildFireWave(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.fireEffect, 0.7f);
        for (int i = 0; i < damageTable.length; i++) {
            // Example: rows {"a", ""} and {"b", "x"} set killOnComplete on the second row. A table
            // whose second entries are all empty leaves it at its earlier value rather than
            // setting it false.
            if (!damageTable[i][1].equals("")) {
                defeated = true;
            }

        }

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[7];
        // A zero-filled 17-entry array replaces any array left by an earlier build before
        // initTimers runs.
        animationTimers = new int[17];
        // spriteIDs is freshly zero-filled here, and its entries are used as indices only after
        // both collection steps. A false from either step aborts before the particles array is
        // touched.
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        // initFrames and initTimers run only after both collection steps have succeeded.
        initFrames(emitterImages);
        initTimers();

        // Each slot follows the same pattern: a new Target from a preset and a count, setCount
        // with the slot's own particles index, then setActive(false).
        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireBlue, 45);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        // Only slots 0 and 1 get setMoveFlags(true, true) in this effect.
        particles[spriteIds[0]].setMoveFlags(true, true);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.vortex, 45);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        particles[spriteIds[1]].setMoveFlags(true, true);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.astralRing, 40);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        // Only left-facing builds call setFlipped(false); right-facing ones keep the Target's
        // initial state.
        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }
        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.astralStar, 40);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[3]].setFlipped(false);
        }
        particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.astralSparkle, 90);
        particles[spriteIds[4]].setCount(spriteIds[4]);
        particles[spriteIds[4]].setActive(false);
        // Slots 4 and 5 start a burst with startBurst(1, false) during setup, unlike slots 0 to 3.
        particles[spriteIds[4]].startBurst(1, false);
        if (facingLeft) {
            particles[spriteIds[4]].setFlipped(false);
        }
        // The scale applies only to slots 4 and 5, not to the cast and trail slots.
        if (enlarged) {
            particles[spriteIds[4]].setScale(1.34f, false);
        }
        particles[spriteIds[5]] = new ParticleEmitter(ParticlePreset.twirlTeal, 15);
        particles[spriteIds[5]].setCount(spriteIds[5]);
        particles[spriteIds[5]].setActive(false);
        particles[spriteIds[5]].startBurst(1, false);
        if (facingLeft) {
            particles[spriteIds[5]].setFlipped(false);
        }
        if (enlarged) {
            particles[spriteIds[5]].setScale(1.34f, false);
        }
        // Without AOE, the last index is stored as -1 and no Target is created, so the particles
        // entry that spriteIDs[6] held is left as it was.
        if (dual) {
            particles[spriteIds[6]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[6]].setCount(spriteIds[6]);
            particles[spriteIds[6]].setActive(false);
        } else {
            spriteIds[6] = -1;
        }

        // Start the animation
        fireTrigger("_ANIMATION_PROJECTILE");

        // Set after the trigger fires, with the same value every builder here uses.
        timer = 700;
        return true;
    }

    /**
     * Resets the animation's flags. Example: with active {false, true} and finished2 true,
     * StartScreen.stepDone[1] becomes false, active becomes {false, false} and done becomes true.
     * StartScreen.stepDone must be long enough to cover the highest index that is true in active.
     */
    public void finishAll2() {
        // Logs at verbose level through DebugLog before any state changes.
        DebugLog.logVerbose("FINISH TEXTS", "DONE");
        for (int i = 0; i < animFlags.length; i++) {
            // Only column 1 is cleared; other columns of each row keep their values.
            animFlags[i][1] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        allFinished = true;
        subPhaseDone[1] = true;
        // done is raised here only when finished2 is set and is never lowered.
        if (finished2) completed = true;
        for (int i = 0; i < slotFlags.length; i++) {
            if (slotFlags[i]) {
                // stepDone is cleared only for indices that were active, so entries for inactive
                // slots are not touched.
                StartScreen.stepDone[i] = false;

                slotFlags[i] = false;
            }
        }
    }

    /**
     * Builds two particles at one waypoint. Unlike the other builders, it runs only
     * collectActiveTargets before writing particles. It then returns true without setting animator
     * speed, firing a trigger or setting timer.
     */
    public boolean buildDualBlasts(ParticleEmitter[] particles, Sprite[] emitterImages) {
        spriteIds = new int[2];
        // Pick the recipient slot
        if (dual) {
            activeCount = 7;
        } else {
            activeCount = 0;
        }
        if (!collectActiveTargets(
                particles)) {
            return false;
        }
        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.frozen, 1);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        // Both particles are positioned at the same chosen waypoint with flags (true, false).
        particles[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }

        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.smokeDimRising, 30);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        particles[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }

        return true;
    }



    /**
     * Builds a cast particle and two orbs. The cast and first orb sit at waypoints[currentSlot],
     * and the second orb sits at waypoints[otherSlot], so the two orbs always take opposite ends
     * of the 0/7 pair. No spread shift is applied, so origin is left untouched.
     */
    public boolean buildTripleSpell(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.spellEffect, 0.7f);

        spriteIds = new int[3];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        // Pick the source and the opposite slot
        otherSlot = 0;
        // Example: AOE gives currentSlot 7 and otherSlot 0; otherwise the branch swaps them to 0
        // and 7.
        activeCount = 7;
        if (!dual) {
            activeCount = 0;
            otherSlot = 7;
        }
        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.debuffSlow, 20);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        particles[spriteIds[0]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) particles[spriteIds[0]].setFlipped(false);

        // Both orbs use the same preset and count and differ only in position.
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.pixelGlowSoft, 100);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        particles[spriteIds[1]].setPositionWithFlags(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
        if (facingLeft) particles[spriteIds[1]].setFlipped(false);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.pixelGlowSoft, 100);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        particles[spriteIds[2]].setPositionWithFlags(waypoints[otherSlot].x, waypoints[otherSlot].y, true, false);
        if (facingLeft) particles[spriteIds[2]].setFlipped(false);

        // Start the animation
        fireTrigger("_ANIMATION_SPELL");

        timer = 700;
        return true;
    }

    /**
     * Builds two orbs: the first at waypoints[anchorIndex2] and the second at the target point.
     * Both are positioned with flags (true, true), unlike the (true, false) used by the slot-based
     * builders. anchorIndex2 must be a valid waypoints index.
     */
    public boolean buildTwoSpellOrbs(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.spellEffect, 0.7f);

        spriteIds = new int[2];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.pixelGlowSticky, 150);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setPositionWithFlags(waypoints[anchorIndex2].x, waypoints[anchorIndex2].y, true, true);
        particles[spriteIds[0]].setActive(false);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.pixelGlowSoft, 150);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setPositionWithFlags(target.x, target.y, true, true);
        particles[spriteIds[1]].setActive(false);

        // Start the animation
        fireTrigger("_ANIMATION_SPELL");

        timer = 700;
        return true;

    }

    /**
     * Builds ten particles. Slots 0 to 4 share the dart preset, and slots 5 to 9 use the dart
     * impact preset with a burst started at setup. Every slot, dart or impact, is scaled when
     * enlargeOnOpponentCell is set. There is no spread shift, no collision slot and no setFlipped
     * call, so facingLeft does not touch these particles.
     */
    public boolean buildTenDarts(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.spellEffect, 0.7f);

        spriteIds = new int[10];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        // The dart slots differ only in their particles index.
        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireMedium, 50);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (enlarged) {
            particles[spriteIds[0]].setScale(1.34f, false);
        }
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.fireMedium, 50);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (enlarged) {
            particles[spriteIds[1]].setScale(1.34f, false);
        }
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.fireMedium, 50);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        if (enlarged) {
            particles[spriteIds[2]].setScale(1.34f, false);
        }
        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.fireMedium, 50);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        if (enlarged) {
            particles[spriteIds[3]].setScale(1.34f, false);
        }
        particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.fireMedium, 50);
        particles[spriteIds[4]].setCount(spriteIds[4]);
        particles[spriteIds[4]].setActive(false);
        if (enlarged) {
            particles[spriteIds[4]].setScale(1.34f, false);
        }
        // Impact slots start with startBurst(1, false) before any scaling is applied.
        particles[spriteIds[5]] = new ParticleEmitter(ParticlePreset.fireBurst, 40);
        particles[spriteIds[5]].setCount(spriteIds[5]);
        particles[spriteIds[5]].setActive(false);
        particles[spriteIds[5]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[5]].setScale(1.34f, false);
        }
        particles[spriteIds[6]] = new ParticleEmitter(ParticlePreset.fireBurst, 40);
        particles[spriteIds[6]].setCount(spriteIds[6]);
        particles[spriteIds[6]].setActive(false);
        particles[spriteIds[6]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[6]].setScale(1.34f, false);
        }
        particles[spriteIds[7]] = new ParticleEmitter(ParticlePreset.fireBurst, 40);
        particles[spriteIds[7]].setCount(spriteIds[7]);
        particles[spriteIds[7]].setActive(false);
        particles[spriteIds[7]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[7]].setScale(1.34f, false);
        }
        particles[spriteIds[8]] = new ParticleEmitter(ParticlePreset.fireBurst, 40);
        particles[spriteIds[8]].setCount(spriteIds[8]);
        particles[spriteIds[8]].setActive(false);
        particles[spriteIds[8]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[8]].setScale(1.34f, false);
        }
        particles[spriteIds[9]] = new ParticleEmitter(ParticlePreset.fireBurst, 40);
        particles[spriteIds[9]].setCount(spriteIds[9]);
        particles[spriteIds[9]].setActive(false);
        particles[spriteIds[9]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[9]].setScale(1.34f, false);
        }

        // Start the animation
        fireTrigger("_ANIMATION_SPELL");

        timer = 700;
        return true;
    }

    /**
     * Builds a seven-slot ice effect following the same sequence as buildFireWave, ending with the
     * "_ANIMATION_PROJECTILE" trigger and timer. It does not read damageWave, so killOnComplete is
     * untouched. As there, origin.x is shifted before the collection steps and stays shifted if
     * they fail.
     */
    public boolean buildIceStorm(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.iceEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[7];
        // A fresh zero-filled array is set before initTimers, as in every builder that runs timer
        // setup.
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.frozenOrb, 10);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }
        // Only the cast and trail slots get setMoveFlags(true, true).
        particles[spriteIds[0]].setMoveFlags(true, true);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.snowflakeSmall, 60);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }

        particles[spriteIds[1]].setMoveFlags(true, true);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.lightGroundDim, 50);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);

        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }
        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.lightGroundDimSmall, 45);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[3]].setFlipped(false);
        }
        // The impact and shards slots get bursts and the optional scale; the floor outline slots
        // get neither.
        particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.iceshardLong, 60);
        particles[spriteIds[4]].setCount(spriteIds[4]);
        particles[spriteIds[4]].setActive(false);
        particles[spriteIds[4]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[4]].setScale(1.34f, false);
        }
        particles[spriteIds[5]] = new ParticleEmitter(ParticlePreset.iceshard, 30);
        particles[spriteIds[5]].setCount(spriteIds[5]);
        particles[spriteIds[5]].setActive(false);
        particles[spriteIds[5]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[5]].setScale(1.34f, false);
        }
        if (dual) {
            particles[spriteIds[6]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[6]].setCount(spriteIds[6]);
            particles[spriteIds[6]].setActive(false);
        } else {
            // -1 marks the skipped collision slot for any code reading spriteIDs.
            spriteIds[6] = -1;
        }

        // Start the animation
        fireTrigger("_ANIMATION_PROJECTILE");

        timer = 700;
        return true;
    }

    /**
     * Builds a four-slot arrow effect: cast, trail, impact and an optional collision burst in slot
     * 3. It sets speed on animator.arrowEffect and shifts origin by spread before the collection
     * steps.
     */
    public boolean buildArrowVolley(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.arrowEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[4];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.astral, 40);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.lightCollisionSmall, 40);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.astralElemental, 60);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        // This impact is the one slot in this effect that calls startBurst with true as its second
        // argument.
        particles[spriteIds[2]].startBurst(1, true);
        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }
        if (enlarged) {
            particles[spriteIds[2]].setScale(1.34f, false);
        }
        // With AOE off, the -1 lands at the last index, which differs by builder: 3 here, 6 for
        // fire, ice and boulder, 4 for poison and 5 for lightning.
        if (dual) {
            particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[3]].setCount(spriteIds[3]);
            particles[spriteIds[3]].setActive(false);
        } else {
            spriteIds[3] = -1;
        }

        // Start the animation
        fireTrigger("_ANIMATION_PROJECTILE");

        timer = 700;
        return true;
    }

    /**
     * Builds a seven-slot boulder effect, with speed set on animator.iceEffect. Before the spread
     * shift, it sets currentSlot to 7 or 0 from constructAOEAnimation.
     */
    public boolean buildBoulderBarrage(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.iceEffect, 0.7f);

        // Pick the recipient slot
        if (dual) {
            activeCount = 7;
        } else {
            activeCount = 0;
        }
        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[7];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.smokeBlueDim, 1);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }
        // The cast slot uses setMoveFlags(true, false), while the trail below uses (true, true).
        particles[spriteIds[0]].setMoveFlags(true, false);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.smokeBlueSmall, 80);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }
        particles[spriteIds[1]].setMoveFlags(true, true);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.lightGroundDim, 50);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }

        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.lightGroundDimSmall, 45);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[3]].setFlipped(false);
        }
        // Impact and debris both start a burst during setup and take the optional scale.
        particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.smokeBlueLarge, 60);
        particles[spriteIds[4]].setCount(spriteIds[4]);
        particles[spriteIds[4]].setActive(false);
        particles[spriteIds[4]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[4]].setScale(1.34f, false);
        }
        particles[spriteIds[5]] = new ParticleEmitter(ParticlePreset.iceshardWide, 60);
        particles[spriteIds[5]].setCount(spriteIds[5]);
        particles[spriteIds[5]].setActive(false);
        particles[spriteIds[5]].startBurst(1, false);
        if (enlarged) {
            particles[spriteIds[5]].setScale(1.34f, false);
        }
        if (dual) {
            particles[spriteIds[6]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[6]].setCount(spriteIds[6]);
            particles[spriteIds[6]].setActive(false);
        } else {
            spriteIds[6] = -1;
        }

        // Start the animation
        fireTrigger("_ANIMATION_PROJECTILE");

        timer = 700;
        return true;
    }

    /**
     * Builds a five-slot poison effect with speed set on animator.arrowEffect. The slots are cast,
     * poison trail, arrow trail, arrow impact and an optional collision burst in slot 4. Origin is
     * shifted by spread before the collection steps.
     */
    public boolean buildPoisonCloud(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.arrowEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[5];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fireDarkredSmall, 45);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }
        particles[spriteIds[0]].setMoveFlags(true, true);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.smokeGreenDim, 40);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }

        particles[spriteIds[1]].setMoveFlags(true, true);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.lightCollisionSmall, 40);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }
        // The impact starts with startBurst(1, true) and takes both the left-facing setFlipped
        // call and the optional scale.
        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.astralElemental, 60);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        particles[spriteIds[3]].startBurst(1, true);
        if (facingLeft) {
            particles[spriteIds[3]].setFlipped(false);
        }
        if (enlarged) {
            particles[spriteIds[3]].setScale(1.34f, false);
        }

        if (dual) {
            particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[4]].setCount(spriteIds[4]);
            particles[spriteIds[4]].setActive(false);
        } else {
            spriteIds[4] = -1;
        }

        // Start the animation
        fireTrigger("_ANIMATION_PROJECTILE");

        timer = 700;
        return true;
    }

    /**
     * Builds a six-slot lightning effect: cast, bolt, two floor slots, an impact and an optional
     * collision burst in slot 5. Unlike the impact slots of the other projectile builders, this
     * impact starts no burst during setup.
     */
    public boolean buildLightningBurst(ParticleEmitter[] particles, Sprite[] emitterImages) {
        animator.play(animator.lightningEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtils.dpToPx(spread);
        else origin.x += DensityUtils.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIds = new int[6];
        animationTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIds[0]] = new ParticleEmitter(ParticlePreset.parasite, 30);
        particles[spriteIds[0]].setCount(spriteIds[0]);
        particles[spriteIds[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[0]].setFlipped(false);
        }
        particles[spriteIds[0]].setMoveFlags(true, true);
        particles[spriteIds[1]] = new ParticleEmitter(ParticlePreset.parasiteArea, 130);
        particles[spriteIds[1]].setCount(spriteIds[1]);
        particles[spriteIds[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[1]].setFlipped(false);
        }

        particles[spriteIds[1]].setMoveFlags(true, true);
        particles[spriteIds[2]] = new ParticleEmitter(ParticlePreset.lightGroundDim, 50);
        particles[spriteIds[2]].setCount(spriteIds[2]);
        particles[spriteIds[2]].setActive(false);

        if (facingLeft) {
            particles[spriteIds[2]].setFlipped(false);
        }
        particles[spriteIds[3]] = new ParticleEmitter(ParticlePreset.lightGroundDimSmall, 40);
        particles[spriteIds[3]].setCount(spriteIds[3]);
        particles[spriteIds[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIds[3]].setFlipped(false);
        }
        // The impact gets setFlipped(false) for left-facing builds and the optional scale, but no
        // startBurst call.
        particles[spriteIds[4]] = new ParticleEmitter(ParticlePreset.debuffSlow, 150);
        particles[spriteIds[4]].setCount(spriteIds[4]);
        particles[spriteIds[4]].setActive(false);

        if (facingLeft) {
            particles[spriteIds[4]].setFlipped(false);
        }
        if (enlarged) {
            particles[spriteIds[4]].setScale(1.34f, false);
        }
        if (dual) {
            particles[spriteIds[5]] = new ParticleEmitter(ParticlePreset.collisionBurst, 15);
            particles[spriteIds[5]].setCount(spriteIds[5]);
            particles[spriteIds[5]].setActive(false);
        } else {
            spriteIds[5] = -1;
        }

        // Fires the same projectile trigger as the fire, ice, arrow, boulder and poison builders;
        // the spell builders fire "_ANIMATION_SPELL" instead.
        fireTrigger("_ANIMATION_PROJECTILE");

        // Set only on the success path; each early return of false leaves timer unchanged.
        timer = 700;
        return true;
    }
}
