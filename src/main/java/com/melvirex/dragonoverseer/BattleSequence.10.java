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
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import java.util.Random;

/**
 * Builds the particle emitters and text labels that make up the animation
 * of one battle action, chosen by the spell code it is started with.
 */
public class BattleSequence {
    int actorIndex;
    int stepIndex;
    /**
     * Indexes into the caller's ParticleEmitter array that belong to the current action. Each
     * builder allocates a fresh array of its own length before reserving, and -1 marks an entry
     * that is unused or released.
     */
    int[] emitterSlots;
    int frameCounter;
    Bundle savedState;
    String[][] casterTable;
    /**
     * Indexes into the caller's TextSprite array; every builder here that shows labels sizes it to
     * 17 entries.
     */
    int[] labelSlots;
    String[][] targetTable;
    String spellId;
    String effectName;
    String effectGroup;
    PointF origin;
    PointF target;
    /**
     * Copy of the positions array given to start. Only the array is copied: the PointF objects
     * inside are shared with the caller. Caster, target and anchor indexes all point into it.
     */
    PointF[] waypoints;
    boolean facingLeft;
    boolean hasResult;
    String resultText;
    int[][] slotStates;
    boolean[] slotEnabled;
    boolean enlarged;
    float elapsedTime;
    /**
     * Delay chosen by start from the combo count, from 2500 at zero down to 900 at five or more.
     */
    float stepDelay;
    /**
     * Set by each builder that starts an animation: 200 for spell 3202, 400 for critical 1302, 700
     * for 3302 and 3502.
     */
    float animationDuration;
    float progress;
    /**
     * endSeconds from start multiplied by 1000, so 1.5 seconds becomes 1500.
     */
    float endDelay;
    String status;
    String extraData;
    Random random;
    /**
     * Unscaled distance that Dimensions.scale converts before it moves a projectile's origin in
     * front of the caster.
     */
    int projectileOffset;
    int phase;
    int phaseTimer;
    int holdTimer;
    float scaleFactor;
    boolean won;
    boolean[] stepDone;
    boolean started;
    boolean spellActive;
    boolean running;
    boolean showMiss;
    boolean fromPlayerSide;
    boolean finished;
    boolean aoeActive;
    boolean customEffect;
    boolean lastAction;
    /**
     * Declared volatile so a write from another thread is seen by the thread reading it; start
     * clears it for every new action.
     */
    volatile boolean cancelRequested;
    boolean effectsMoved;
    /**
     * Copied from start; here only targetSlots[0][0] is read, to choose the target point.
     */
    int[][] targetSlots;
    int casterSlot;
    int movedEffectCount;
    boolean playerCast;
    boolean hit;
    boolean critical;
    int[] flashSlots;
    int[] burstSlots;
    int[] trailSlots;
    int[] glowSlots;
    int[] sparkSlots;
    /**
     * Waypoint index where spell 3202 is drawn: 0 for a player cast, 7 otherwise.
     */
    int anchorSlot;
    int labelCount;
    SoundPlayer animator;
    int[] textureIds;

    /**
     * Builds the three-emitter area spell 3202 at a fixed anchor waypoint rather than at the
     * caster or target, and switches the area-effect flags on.
     */
    public boolean buildSpell3202(ParticleEmitter[] emitters, TextSprite[] labels) {
        animator.play(animator.spellSound, 0.7F);
        emitterSlots = new int[3];
        labelSlots = new int[17];
        // Reservation must come before any write through emitterSlots, because a new int array
        // holds zeros and every write would otherwise land in slot 0.
        if (!reserveEmitters(emitters)) {
            return false;
        }
        if (!reserveLabels(labels)) {
            return false;
        }
        // setupLabels and prepareSequence run only after both reservations succeed.
        setupLabels(labels);
        prepareSequence();
        anchorSlot = 0;
        if (!playerCast) {
            anchorSlot = 7;
        }

        // Core, sparks and aura all start inactive at the anchor waypoint; only core and aura
        // follow a left-facing caster.
        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_3202_CORE, 1);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        emitters[emitterSlots[0]].setPosition(waypoints[anchorSlot].x, waypoints[anchorSlot].y, true, false);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }

        emitters[emitterSlots[1]] = new ParticleEmitter(EffectType.SPELL_3202_SPARKS, 30);
        emitters[emitterSlots[1]].setSlot(emitterSlots[1]);
        emitters[emitterSlots[1]].setActive(false);
        emitters[emitterSlots[1]].setPosition(waypoints[anchorSlot].x, waypoints[anchorSlot].y, true, false);
        // The spark emitter alone gets setFrame(1, true).
        emitters[emitterSlots[1]].setFrame(1, true);

        emitters[emitterSlots[2]] = new ParticleEmitter(EffectType.SPELL_3202_AURA, 30);
        emitters[emitterSlots[2]].setSlot(emitterSlots[2]);
        emitters[emitterSlots[2]].setActive(false);
        emitters[emitterSlots[2]].setPosition(waypoints[anchorSlot].x, waypoints[anchorSlot].y, true, false);
        if (facingLeft) {
            emitters[emitterSlots[2]].setFacingRight(false);
        }

        startAnimation("_ANIMATION_SPELL");
        animationDuration = 200.0F;
        // Resets the second entry of every slotStates row to 0 and re-enables every slot before
        // the area effect begins, so each row needs at least two entries.
        for (int i = 0; i < slotStates.length; i++) {
            slotStates[i][1] = 0;
        }
        for (int i = 0; i < slotEnabled.length; i++) {
            slotEnabled[i] = true;
        }
        spellActive = true;
        aoeActive = true;
        return true;
    }

    /**
     * Critical 1302 is one blast at the target with 120 as its second constructor argument,
     * against 30 in the miss variant, and runs the spell animation for 400.
     */
    public boolean buildSpell1302Critical(ParticleEmitter[] emitters, TextSprite[] labels) {
        animator.play(animator.spellSound, 0.7F);
        emitterSlots = new int[1];
        labelSlots = new int[17];
        if (!reserveEmitters(emitters)) {
            return false;
        }
        if (!reserveLabels(labels)) {
            return false;
        }
        setupLabels(labels);
        prepareSequence();

        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_1302_BLAST, 120);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        emitters[emitterSlots[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }

        startAnimation("_ANIMATION_SPELL");
        animationDuration = 400.0F;
        return true;
    }

    public boolean buildSpell3302(ParticleEmitter[] emitters, TextSprite[] labels) {
        animator.play(animator.projectileSound, 0.7F);
        // The projectile starts a little in front of the caster.
        if (facingLeft) {
            origin.x = origin.x - Dimensions.scale(projectileOffset);
        } else {
            origin.x = origin.x + Dimensions.scale(projectileOffset);
        }
        // Eleven slots: body, trail, two flash and spark pairs, launch, smoke, two hit emitters
        // and an optional player glow.
        emitterSlots = new int[11];
        labelSlots = new int[17];
        if (!reserveEmitters(emitters)) {
            return false;
        }
        if (!reserveLabels(labels)) {
            return false;
        }
        setupLabels(labels);
        prepareSequence();

        // None of the projectile emitters is given a position here, unlike the 1302 and 3202
        // builders that call setPosition.
        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_3302_BODY, 80);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }

        emitters[emitterSlots[1]] = new ParticleEmitter(EffectType.SPELL_3302_TRAIL, 45);
        emitters[emitterSlots[1]].setSlot(emitterSlots[1]);
        emitters[emitterSlots[1]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[1]].setFacingRight(false);
        }

        emitters[emitterSlots[2]] = new ParticleEmitter(EffectType.SPELL_3302_FLASH, 6);
        emitters[emitterSlots[2]].setSlot(emitterSlots[2]);
        emitters[emitterSlots[2]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[2]].setFacingRight(false);
        }
        // Both flash emitters and both spark emitters loop through setLooping(true, true).
        emitters[emitterSlots[2]].setLooping(true, true);

        emitters[emitterSlots[3]] = new ParticleEmitter(EffectType.SPELL_3302_SPARK, 1);
        emitters[emitterSlots[3]].setSlot(emitterSlots[3]);
        emitters[emitterSlots[3]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[3]].setFacingRight(false);
        }
        emitters[emitterSlots[3]].setLooping(true, true);

        emitters[emitterSlots[4]] = new ParticleEmitter(EffectType.PROJECTILE_LAUNCH, 50);
        emitters[emitterSlots[4]].setSlot(emitterSlots[4]);
        emitters[emitterSlots[4]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[4]].setFacingRight(false);
        }

        emitters[emitterSlots[5]] = new ParticleEmitter(EffectType.PROJECTILE_SMOKE, 40);
        emitters[emitterSlots[5]].setSlot(emitterSlots[5]);
        emitters[emitterSlots[5]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[5]].setFacingRight(false);
        }

        emitters[emitterSlots[6]] = new ParticleEmitter(EffectType.SPELL_3302_HIT, 100);
        emitters[emitterSlots[6]].setSlot(emitterSlots[6]);
        emitters[emitterSlots[6]].setActive(false);
        // The two hit emitters ignore facing and are scaled by 1.34 only when the action is
        // flagged enlarged.
        if (enlarged) {
            emitters[emitterSlots[6]].setScale(1.34F, false);
        }

        emitters[emitterSlots[7]] = new ParticleEmitter(EffectType.SPELL_3302_HIT_SPARKS, 45);
        emitters[emitterSlots[7]].setSlot(emitterSlots[7]);
        emitters[emitterSlots[7]].setActive(false);
        if (enlarged) {
            emitters[emitterSlots[7]].setScale(1.34F, false);
        }

        emitters[emitterSlots[8]] = new ParticleEmitter(EffectType.SPELL_3302_FLASH, 3);
        emitters[emitterSlots[8]].setSlot(emitterSlots[8]);
        emitters[emitterSlots[8]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[8]].setFacingRight(false);
        }
        emitters[emitterSlots[8]].setLooping(true, true);

        emitters[emitterSlots[9]] = new ParticleEmitter(EffectType.SPELL_3302_SPARK, 1);
        emitters[emitterSlots[9]].setSlot(emitterSlots[9]);
        emitters[emitterSlots[9]].setActive(false);
        if (facingLeft) {
            emitters[emitterSlots[9]].setFacingRight(false);
        }
        emitters[emitterSlots[9]].setLooping(true, true);

        // Slot 10 exists only for player casts; otherwise its entry is -1, the same marker start
        // uses for released slots, so anything indexing emitters through emitterSlots has to skip
        // -1.
        if (playerCast) {
            emitters[emitterSlots[10]] = new ParticleEmitter(EffectType.PLAYER_CAST_GLOW, 15);
            emitters[emitterSlots[10]].setSlot(emitterSlots[10]);
            emitters[emitterSlots[10]].setActive(false);
        } else {
            emitterSlots[10] = -1;
        }

        startAnimation("_ANIMATION_PROJECTILE");
        animationDuration = 700.0F;
        return true;
    }

    /**
     * Stores the action's parameters into the fields, dispatches to one builder and returns
     * whether it built. combo is read and may be incremented in place, so the caller sees the new
     * count.
     */
    public boolean start(String status, int actor, boolean hit, boolean critical, ParticleEmitter[] emitters,
            TextSprite[] labels, PointF[] positions, String spellCode, String[][] casters, String[][] targets,
            boolean isFacingLeft, boolean isPlayerCast, String result, String resultLabel, boolean isEnlarged,
            int caster, int[][] targetIndices, String extra, String[] names, String[][] details,
            boolean customEffect, boolean effectsMoved, boolean swapSides, float endSeconds, int movedCount,
            int[] combo, boolean lastAction) {
        // Longer combos play faster.
        if (combo[0] >= 5) {
            // Example: combo[0] of 4 fails the first test and gets 1300. A negative count matches
            // no branch and leaves stepDelay at its previous value.
            stepDelay = 900.0F;
        } else if (combo[0] >= 3) {
            stepDelay = 1300.0F;
        } else if (combo[0] >= 1) {
            stepDelay = 1800.0F;
        } else if (combo[0] == 0) {
            stepDelay = 2500.0F;
        }
        actorIndex = actor;
        waypoints = positions.clone();
        spellId = String.valueOf(spellCode);
        facingLeft = isFacingLeft;
        playerCast = isPlayerCast;
        // fromPlayerSide follows isPlayerCast unless swapSides inverts it; playerCast itself is
        // never inverted.
        fromPlayerSide = isPlayerCast;
        if (swapSides) {
            fromPlayerSide = !isPlayerCast;
        }
        casterSlot = caster;
        // origin and target are overwritten field by field, so both PointF objects must already
        // exist, and caster and targetSlots[0][0] must be valid indexes into positions.
        origin.x = waypoints[caster].x;
        origin.y = waypoints[casterSlot].y;
        targetSlots = targetIndices.clone();
        target.x = waypoints[targetSlots[0][0]].x;
        target.y = waypoints[targetSlots[0][0]].y;
        // String.valueOf turns a null label into the text "null" instead of throwing.
        resultText = String.valueOf(resultLabel);
        enlarged = isEnlarged;
        casterTable = casters.clone();
        targetTable = targets.clone();
        this.status = String.valueOf(status);
        this.hit = hit;
        this.critical = critical;
        // A miss sets showMiss, but the effectsMoved check further down forces it back to false.
        if (!this.hit) {
            showMiss = true;
        }
        extraData = extra;
        effectGroup = groupFor(spellId);
        effectName = effectFor(spellId);
        String[] nameCopy = names.clone();
        String[][] detailCopy = details.clone();
        this.customEffect = customEffect;
        this.effectsMoved = effectsMoved;
        movedEffectCount = movedCount;
        DebugLog.log("effectsMovedFromTarget", String.valueOf(movedCount));
        this.lastAction = lastAction;
        if (effectsMoved) {
            showMiss = false;
        }
        // Example: endSeconds of 1.5 gives an endDelay of 1500.
        endDelay = 1000.0F * endSeconds;
        // Any result text containing NONE means there is no outcome, and won then keeps its
        // earlier value. Otherwise a player cast adds one to combo[0], and won is true when the
        // text contains WON.
        if (result.contains("NONE")) {
            hasResult = false;
        } else {
            hasResult = true;
            if (isPlayerCast) {
                combo[0]++;
            }
            won = result.contains("WON");
        }
        cancelRequested = false;

        String code = String.valueOf(spellCode);
        boolean built;
        // Order matters: missing textures fail first, then customEffect wins over effectsMoved,
        // which wins over a frozen status, and only then is the spell code compared. For split
        // codes such as 1102, critical is tested before hit, so a critical flag picks the critical
        // builder even when hit is false.
        if (textureIds == null) {
            built = false;
        } else if (customEffect) {
            built = buildCustomEffect(emitters, labels);
        } else if (effectsMoved) {
            built = buildMovedEffects(emitters, labels);
        } else if (String.valueOf(status).equals("frozen")) {
            built = buildFrozen(emitters, labels);
        } else if (code.equals("1101")) {
            built = buildSpell1101(emitters, labels);
        } else if (code.equals("1104")) {
            built = buildSpell1104(emitters, labels);
        } else if (code.equals("1201")) {
            built = buildSpell1201(emitters, labels);
        } else if (code.equals("1203")) {
            built = buildSpell1203(emitters, labels);
        } else if (code.equals("1301")) {
            built = buildSpell1301(emitters, labels);
        } else if (code.equals("1401")) {
            built = buildSpell1401(emitters, labels);
        } else if (code.equals("1303")) {
            built = buildSpell1303(emitters, labels);
        } else if (code.equals("1402")) {
            built = buildSpell1402(emitters, labels);
        } else if (code.equals("1403")) {
            built = buildSpell1403(emitters, labels);
        } else if (code.equals("1502")) {
            built = buildSpell1502(emitters, labels);
        } else if (code.equals("1503")) {
            built = buildSpell1503(emitters, labels);
        } else if (code.equals("1504")) {
            built = buildSpell1504(emitters, labels);
        } else if (code.equals("2102")) {
            built = buildSpell2102(emitters, labels);
        } else if (code.equals("2202")) {
            built = buildSpell2202(emitters, labels);
        } else if (code.equals("2203")) {
            built = buildSpell2203(emitters, labels);
        } else if (code.equals("2302")) {
            built = buildSpell2302(emitters, labels);
        } else if (code.equals("2303")) {
            built = buildSpell2303(emitters, labels);
        } else if (code.equals("2502")) {
            built = buildSpell2502(emitters, labels);
        } else if (code.equals("3202")) {
            built = buildSpell3202(emitters, labels);
        } else if (code.equals("3302")) {
            built = buildSpell3302(emitters, labels);
        } else if (code.equals("3502")) {
            built = buildSpell3502(emitters, labels);
        } else if (code.equals("1102") && critical) {
            built = buildSpell1102Critical(emitters, labels);
        } else if (code.equals("1102") && hit) {
            built = buildSpell1102Hit(emitters, labels);
        } else if (code.equals("1102") && !hit) {
            built = buildSpell1102Miss(emitters, labels);
        } else if (code.equals("1103") && critical) {
            built = buildSpell1103Critical(emitters, labels);
        } else if (code.equals("1103") && hit) {
            built = buildSpell1103Hit(emitters, labels);
        } else if (code.equals("1103") && !hit) {
            built = buildSpell1103Miss(emitters, labels);
        } else if (code.equals("1202") && critical) {
            built = buildSpell1202Critical(emitters, labels);
        } else if (code.equals("1202") && hit) {
            built = buildSpell1202Hit(emitters, labels);
        } else if (code.equals("1202") && !hit) {
            built = buildSpell1202Miss(emitters, labels);
        } else if (code.equals("1302") && critical) {
            built = buildSpell1302Critical(emitters, labels);
        } else if (code.equals("1302") && hit) {
            built = buildSpell1302Hit(emitters, labels);
        } else if (code.equals("1302") && !hit) {
            built = buildSpell1302Miss(emitters, labels);
        } else if (code.equals("2402") && critical) {
            built = buildSpell2402Critical(emitters, labels);
        } else if (code.equals("2402") && hit) {
            built = buildSpell2402Hit(emitters, labels);
        } else if (code.equals("2402") && !hit) {
            built = buildSpell2402Miss(emitters, labels);
        } else if (code.equals("2403") && critical) {
            built = buildSpell2403Critical(emitters, labels);
        } else if (code.equals("2403") && hit) {
            built = buildSpell2403Hit(emitters, labels);
        } else if (code.equals("2403") && !hit) {
            built = buildSpell2403Miss(emitters, labels);
        } else if (code.equals("3102") && critical) {
            built = buildSpell3102Critical(emitters, labels);
        } else if (code.equals("3102") && hit) {
            built = buildSpell3102Hit(emitters, labels);
        } else if (code.equals("3102") && !hit) {
            built = buildSpell3102Miss(emitters, labels);
        } else if (code.equals("ExpDrain")) {
            built = buildExpDrain(emitters, labels);
        } else {
            // Unknown codes, including the text "null" produced from a null spellCode, end up here
            // as a failed build.
            built = false;
        }

        if (built) {
            running = true;
        } else {
            // Release every reserved slot.
            if (emitterSlots != null) {
                // Marks each index -1, the same marker used for an absent optional emitter. If
                // textures were missing no builder ran, and these arrays are whatever an earlier
                // action left.
                for (int i = 0; i < emitterSlots.length; i++) {
                    emitterSlots[i] = -1;
                }
            }
            if (labelSlots != null) {
                for (int i = 0; i < labelSlots.length; i++) {
                    labelSlots[i] = -1;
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
    public boolean buildSpell1302Hit(ParticleEmitter[] emitters, TextSprite[] labels) {
        emitterSlots = new int[1];
        if (!reserveEmitters(emitters)) {
            return false;
        }

        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_1302_IMPACT, 30);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        emitters[emitterSlots[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }
        return true;
    }

    /**
     * Builds spell 3502 as five looping or aimed emitters gathered on the last occupied caster
     * position, running the spell animation for 700.
     */
    public boolean buildSpell3502(ParticleEmitter[] emitters, TextSprite[] labels) {
        animator.play(animator.spellSound, 0.7F);
        emitterSlots = new int[5];
        labelSlots = new int[17];
        if (!reserveEmitters(emitters)) {
            return false;
        }
        if (!reserveLabels(labels)) {
            return false;
        }
        setupLabels(labels);
        prepareSequence();

        // The effect is centred on the last occupied caster position.
        int lastCaster = 0;
        // Example: first cells "A", "B" and "" leave lastCaster at 1; with no occupied row it
        // stays 0. A null first cell becomes "null" through String.valueOf and so counts as
        // occupied.
        for (int i = 0; i < casterTable.length; i++) {
            if (!String.valueOf(casterTable[i][0]).equals("")) {
                lastCaster = i;
            }
        }

        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_3502_CORE, 25);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        // These emitters are placed with moveTo rather than setPosition.
        emitters[emitterSlots[0]].moveTo(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }
        emitters[emitterSlots[0]].setLooping(true, true);

        emitters[emitterSlots[1]] = new ParticleEmitter(EffectType.SPELL_3502_RING, 30);
        emitters[emitterSlots[1]].setSlot(emitterSlots[1]);
        emitters[emitterSlots[1]].setActive(false);
        emitters[emitterSlots[1]].moveTo(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[emitterSlots[1]].setFacingRight(false);
        }
        emitters[emitterSlots[1]].setLooping(true, true);

        // The two rings are identical in type, count, position and facing, as are the two beams
        // further down.
        emitters[emitterSlots[2]] = new ParticleEmitter(EffectType.SPELL_3502_RING, 30);
        emitters[emitterSlots[2]].setSlot(emitterSlots[2]);
        emitters[emitterSlots[2]].setActive(false);
        emitters[emitterSlots[2]].moveTo(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[emitterSlots[2]].setFacingRight(false);
        }
        emitters[emitterSlots[2]].setLooping(true, true);

        emitters[emitterSlots[3]] = new ParticleEmitter(EffectType.SPELL_3502_BEAM, 65);
        emitters[emitterSlots[3]].setSlot(emitterSlots[3]);
        emitters[emitterSlots[3]].setActive(false);
        emitters[emitterSlots[3]].moveTo(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[emitterSlots[3]].setFacingRight(false);
        }
        // Each beam is moved to and aimed at the same waypoint, so its start and aim point
        // coincide.
        emitters[emitterSlots[3]].aimAt((int) waypoints[lastCaster].x, (int) waypoints[lastCaster].y);

        emitters[emitterSlots[4]] = new ParticleEmitter(EffectType.SPELL_3502_BEAM, 65);
        emitters[emitterSlots[4]].setSlot(emitterSlots[4]);
        emitters[emitterSlots[4]].setActive(false);
        emitters[emitterSlots[4]].moveTo(waypoints[lastCaster].x, waypoints[lastCaster].y);
        if (facingLeft) {
            emitters[emitterSlots[4]].setFacingRight(false);
        }
        emitters[emitterSlots[4]].aimAt((int) waypoints[lastCaster].x, (int) waypoints[lastCaster].y);

        startAnimation("_ANIMATION_SPELL");
        animationDuration = 700.0F;
        return true;
    }

    /**
     * Miss 1302 reserves labels and prepares the sequence like the critical variant but names no
     * animation and sets no duration.
     */
    public boolean buildSpell1302Miss(ParticleEmitter[] emitters, TextSprite[] labels) {
        emitterSlots = new int[1];
        labelSlots = new int[17];
        if (!reserveEmitters(emitters)) {
            return false;
        }
        if (!reserveLabels(labels)) {
            return false;
        }
        setupLabels(labels);
        prepareSequence();

        emitters[emitterSlots[0]] = new ParticleEmitter(EffectType.SPELL_1302_BLAST, 30);
        emitters[emitterSlots[0]].setSlot(emitterSlots[0]);
        emitters[emitterSlots[0]].setActive(false);
        emitters[emitterSlots[0]].setPosition(target.x, target.y, true, false);
        // setSize(0.34F, 0.34F) shrinks the 30-count blast for the miss, while the critical blast
        // keeps its default size.
        emitters[emitterSlots[0]].setSize(0.34F, 0.34F);
        if (facingLeft) {
            emitters[emitterSlots[0]].setFacingRight(false);
        }
        return true;
    }
}
