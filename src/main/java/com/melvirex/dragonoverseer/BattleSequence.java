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
    String[][] textTable;
    String statusText = "";
    String skillName = "Fireball";
    String skillKey = "skill_breathoffire";
    /**
     * Both projectiles are placed at origin when they appear; target.x is where they travel when
     * centered is false, and where they continue after a charge.
     */
    PointF origin = new PointF(0f, 0f);
    PointF target = new PointF(0f, 0f);
    PointF[] positions = new PointF[8];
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
    String currentAnimation = "hit";
    int[][] animFlags = new int[8][2];
    boolean[] slotActive = new boolean[8];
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
    int fadeSlow = 70;
    /**
     * Math.round(32.4f) gives 32, which is passed as the last argument of startMotion; the sibling
     * fields round to 41, 24 and 46.
     */
    int laneOffset = Math.round(32.4f);
    int laneOffsetWide = Math.round(40.800003f);
    int laneOffsetNarrow = Math.round(24.0f);
    int laneOffsetFar = Math.round(45.600002f);
    int fadeFast = 35;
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
    int[] healthRange = new int[2];
    int[] manaRange = new int[2];
    int[] attackRange = new int[2];
    int[] defenseRange = new int[2];
    int[] speedRange = new int[2];
    int[] damageRange = new int[2];
    int[] rewardRange = new int[2];
    int[] levelRange = new int[2];
    int defaultSequence = 7;
    int sequenceCursor = 0;
    Handler handler;
    SoundPlayer hitSounds;
    SoundPlayer ambientSounds;
    SoundPlayer castEffect;
    int[] unitIds;

    /**
     * Builds a sequence in its starting state with no unitIds; the other constructor performs the
     * same resets and also keeps unitIds.
     */
    public BattleSequence(Handler handler, SoundPlayer hitSounds, SoundPlayer ambientSounds, SoundPlayer castEffect)
    {
        this.handler = handler;
        this.hitSounds = hitSounds;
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
        positions = new PointF[8];
        facingLeft = false;
        centered = false;
        currentAnimation = "hit";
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
            slotActive[i] = false;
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
        this.hitSounds = hitSounds;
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
        positions = new PointF[8];
        facingLeft = false;
        centered = false;
        currentAnimation = "hit";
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
            slotActive[i] = false;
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
    private void updateFireballPhase(Target[] targets, Sprite[] textures, SpriteGroup animations, EffectPlayer animator, float deltaTime)
    {
        // Runs on every call, including calls spent waiting out the start delay.
        advanceFrame(textures, animations, deltaTime);
        processSprite(animator, targets[spriteIds[0]].getId());
        processSprite(animator, targets[spriteIds[1]].getId());

        // wait for the start delay
        if (!phaseDone[0])
        {
            if (timer < 0)
            {
                targets[spriteIds[0]].setVisible(true);
                targets[spriteIds[0]].setPosition(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setVisible(true);
                targets[spriteIds[1]].setPosition(origin.x, origin.y, true, false);

                // With a screen width of 1080, centered projectiles stop at 540 - 40 = 500, or at
                // 580 when facingLeft is true.
                float offset = -40f;
                if ( facingLeft )
                    offset = 40f;
                animator.startMotion(targets[spriteIds[0]], 1, 0, laneOffset);
                animator.startMotion(targets[spriteIds[1]], 1, 0, laneOffset);

                if (centered)
                {
                    animator.moveTo(targets[spriteIds[0]], StartScreen.screenWidth/2 + offset);
                    animator.moveTo(targets[spriteIds[1]], StartScreen.screenWidth / 2 + offset);
                }
                else
                {
                    animator.moveTo(targets[spriteIds[0]], target.x);
                    animator.moveTo(targets[spriteIds[1]], target.x);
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
                    targets[spriteIds[2]].setPosition(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setVisible(true);

                    if (dual)
                    {
                        targets[spriteIds[4]].setPosition(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[4]].setVisible(true);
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
                targets[spriteIds[2]].stopAnimation();
                if (dual)
                    targets[spriteIds[4]].stopAnimation();

                // If finished is still false, the sequence fades over 70 and ends here. Only when
                // finished is already true do the projectiles continue to target.x.
                if (!finished)
                {
                    targets[spriteIds[0]].stopAnimation();
                    targets[spriteIds[1]].stopAnimation();

                    triggered = true;

                    for (int i = 0; i < spriteIds.length; i++)
                    {
                        if (spriteIds[i] > -1)
                            animator.fadeTo(targets[spriteIds[i]], 0, 70);
                    }

                    finish();
                }
                else
                {
                    animator.moveTo(targets[spriteIds[0]], target.x);
                    animator.moveTo(targets[spriteIds[1]], target.x);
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

                if (currentAnimation.contains("hit"))
                {
                    // show hurt animation
                    hitSounds.play(hitSounds.impactSound, 0.7f);
                    targets[spriteIds[0]].stopAnimation();
                    targets[spriteIds[1]].stopAnimation();
                    targets[spriteIds[0]].setVisible(false);
                    targets[spriteIds[1]].setVisible(false);

                    // The impact sprite takes the position where projectile 0 stopped.
                    targets[spriteIds[3]].setPosition(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[3]].setVisible(true);

                    // damageTable[0][0] is parsed as a float and negated, so "25" becomes -25.0. A
                    // non-numeric string throws NumberFormatException.
                    if ( !dual )
                        applyDamage(Float.valueOf(damageTable[0][0]) * -1);

                    fireTrigger("_ANIMATION_HURT");
                }
                else if ( currentAnimation.contains("dodged") )
                {
                    // The argument is twice the travel distance: with origin.x 100 and target.x
                    // 400, the projectiles are sent to 600.
                    animator.moveTo(targets[spriteIds[0]], (target.x - origin.x)*2);
                    animator.moveTo(targets[spriteIds[1]], (target.x - origin.x)*2);
                }
                else if (currentAnimation.contains("miss"))
                {
                    animator.moveTo(targets[spriteIds[0]], (target.x - origin.x)*2);
                    animator.moveTo(targets[spriteIds[1]], (target.x - origin.x)*2);
                }

                // A hit waits 1500 and other outcomes wait 3200; with threshold 400, the fade
                // starts after 1100 or 2800 of that time.
                timer = 1500f;
                if (!currentAnimation.contains("hit"))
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
                    animator.fadeTo(targets[spriteIds[i]], 0, 34);
            }
        }

        // Hides every used sprite before finish(), so none stays visible even if its fade has not
        // completed.
        if ( timer < 0 )
        {
            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    targets[spriteIds[i]].setVisible(false);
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
    private void updateFireballMultiPhase (Target[] targets, Sprite[] textures, SpriteGroup animations, EffectPlayer animator, float deltaTime)
    {
        advanceFrame(textures, animations, deltaTime);
        processSprite(animator, targets[spriteIds[0]].getId());
        processSprite(animator, targets[spriteIds[1]].getId());

        // wait for the start delay
        if ( !phaseDone[0] )
        {
            if (timer < 0)
            {
                targets[spriteIds[0]].setVisible(true);
                targets[spriteIds[0]].setPosition(origin.x, origin.y, true, false);
                targets[spriteIds[1]].setVisible(true);
                targets[spriteIds[1]].setPosition(origin.x, origin.y, true, false);

                float offset = -40f;
                if ( facingLeft )
                    offset = 40f;
                animator.startMotion(targets[spriteIds[0]], 1, 0, laneOffset);
                animator.startMotion(targets[spriteIds[1]], 1, 0, laneOffset);

                if (centered)
                {
                    animator.moveTo(targets[spriteIds[0]], StartScreen.screenWidth/2 + offset);
                    animator.moveTo(targets[spriteIds[1]], StartScreen.screenWidth / 2 + offset);
                }
                else
                {
                    animator.moveTo(targets[spriteIds[0]], target.x);
                    animator.moveTo(targets[spriteIds[1]], target.x);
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
                    targets[spriteIds[2]].setPosition(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[2]].setVisible(true);

                    // Shown even when dual is false, unlike the sprite at index 5.
                    targets[spriteIds[3]].setPosition(StartScreen.screenWidth/2, targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[3]].setVisible(true);

                    if (dual)
                    {
                        targets[spriteIds[5]].setPosition(StartScreen.screenWidth / 2, targets[spriteIds[0]].getY(), true, false);
                        targets[spriteIds[5]].setVisible(true);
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
                targets[spriteIds[2]].stopAnimation();
                targets[spriteIds[3]].stopAnimation();
                if (dual)
                    targets[spriteIds[5]].stopAnimation();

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
                            animator.fadeTo(targets[spriteIds[i]], 0, 70);
                    }
                }
                else
                {
                    animator.moveTo(targets[spriteIds[0]], target.x);
                    animator.moveTo(targets[spriteIds[1]], target.x);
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

                if ( currentAnimation.contains("hit") )
                {
                    // show hurt animation
                    hitSounds.play(hitSounds.burstSound, 0.7f);
                    targets[spriteIds[0]].stopAnimation();
                    targets[spriteIds[1]].stopAnimation();
                    // The impact sprite takes the position where projectile 0 stopped.
                    targets[spriteIds[4]].setPosition(targets[spriteIds[0]].getX(), targets[spriteIds[0]].getY(), true, false);
                    targets[spriteIds[4]].setVisible(true);

                    // The same parse and negation as in the single version, so "25" sends -25.0;
                    // only non-dual sequences send it.
                    if ( !dual )
                        sendManaUpdate(Float.valueOf(damageTable[0][0]) * -1);

                    fireTrigger("_ANIMATION_HURT");
                }
                else if ( currentAnimation.contains("dodged") )
                {
                    animator.moveTo(targets[spriteIds[0]], (target.x - origin.x) * 2);
                    animator.moveTo(targets[spriteIds[1]], (target.x - origin.x) * 2);
                }
                else if ( currentAnimation.contains("miss") )
                {
                    animator.moveTo(targets[spriteIds[0]], (target.x - origin.x) * 2);
                    animator.moveTo(targets[spriteIds[1]], (target.x - origin.x) * 2);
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
                    animator.fadeTo(targets[spriteIds[i]], 0, 34);
            }
        }

        // Hides every used sprite before finish(), so none stays visible even if its fade has not
        // completed.
        if ( timer < 0 )
        {
            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] > -1)
                    targets[spriteIds[i]].setVisible(false);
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
    private void startIntro(Target[] targets, Sprite[] textures, SpriteGroup animations, EffectPlayer animator, float deltaTime)
    {
        if (!phaseDone[0])
        {
            targets[spriteIds[0]].setVisible(true);
            phaseDone[0] = true;
        }
    }

}
