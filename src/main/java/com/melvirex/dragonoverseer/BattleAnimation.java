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
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

public class BattleAnimation {
    /**
     * Slot indices into the particles array, one per effect; each builder reallocates it and reads
     * its entries only after collectActiveTargets has run. A final entry of -1 marks an optional
     * collision burst that was not built, so readers must check for -1 before indexing with it.
     */
    int[] spriteIDs;
    int counter;
    /**
     * Rows are read at index 1 by buildFireWave, so every row needs at least two entries and a
     * non-null second entry, or the loop throws.
     */
    String[][] damageWave;
    /**
     * Replaced by a new 17-entry array in every builder except buildDualBlasts.
     */
    int[] hitTimers;
    String name;
    String subName;
    String description;
    /**
     * Mutated in place by the builders that apply spread, so repeated builds on the same instance
     * keep shifting it further.
     */
    PointF origin;
    PointF target;
    /**
     * Indexed by currentSlot and otherSlot, which take the values 0 and 7, and by anchorIndex2;
     * the slot-based builders need at least eight points here.
     */
    PointF[] waypoints;
    /**
     * Chooses the sign of the spread shift and whether setFlipped(false) is called on the
     * directional particles.
     */
    boolean facingLeft;
    /**
     * The volatile modifier covers only the array reference; reads and writes of single elements
     * in resetState2 get no volatile ordering from it.
     */
    private volatile boolean[] active;
    String animationName;
    /**
     * Each row needs at least two entries, because resetState2 zeroes index 1 of every row.
     */
    int[][] animFlags;
    boolean[] flags;
    /**
     * When true, impact particles get setScale(1.34f, false) in the builders that check it.
     */
    boolean enlargeOnOpponentCell;
    float elapsed;
    /**
     * Set to 700 as the last step of every successful build except buildDualBlasts.
     */
    float timer;
    float duration;
    String parameter;
    /**
     * Converted with DensityUtil.dpToPx before being added to or subtracted from origin.x.
     */
    int spread;
    /**
     * Needs at least two entries, because resetState2 sets index 1.
     */
    boolean[] frag;
    /**
     * Raised only by resetState2 and only when finished2 is true; nothing shown lowers it.
     */
    boolean done;
    boolean finished2;
    boolean fragments;
    /**
     * Set by buildFireWave when any damageWave row has a non-empty second entry; nothing shown
     * resets it to false.
     */
    boolean killOnComplete;
    int anchorIndex2;
    /**
     * Decides whether the last spriteIDs slot gets a collision burst or -1. In the slot-based
     * builders it also decides whether currentSlot is 7 or 0.
     */
    boolean constructAOEAnimation;
    boolean finished;
    int[] actorSlots;
    int[] targetSlots;
    int[] frameCounts;
    int[] frameDelays;
    int[] frameOffsets;
    /**
     * 7 when constructAOEAnimation is set, otherwise 0; buildTripleSpell also sets otherSlot to
     * the opposite value.
     */
    int currentSlot;
    int otherSlot;
    /**
     * Its setSpeed is called with one of its effect fields and 0.7f at the start of each builder
     * except buildDualBlasts.
     */
    Mover animator;

    /**
     * Builds a seven-slot effect. First, any damageWave row with a non-empty second entry sets
     * killOnComplete. Then origin.x shifts by dpToPx(spread): left when facingLeft, right
     * otherwise. The shift happens before the collection steps, so origin stays moved even when
     * the method returns false. Slots 0 to 5 get fixed presets, and slot 6 gets a collision burst
     * only for AOE builds. Returns true after firing "_ANIMATION_PROJECTILE" and setting timer.
     */
    public boolean buildFireWave(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.fireEffect, 0.7f);
        for (int i = 0; i < damageWave.length; i++) {
            // Example: rows {"a", ""} and {"b", "x"} set killOnComplete on the second row. A table
            // whose second entries are all empty leaves it at its earlier value rather than
            // setting it false.
            if (!damageWave[i][1].equals("")) {
                killOnComplete = true;
            }

        }

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[7];
        // A zero-filled 17-entry array replaces any array left by an earlier build before
        // initTimers runs.
        hitTimers = new int[17];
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
        particles[spriteIDs[0]] = new Target(ParticlePreset.fireBlueBurst, 45);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        // Only slots 0 and 1 get setMoveFlags(true, true) in this effect.
        particles[spriteIDs[0]].setMoveFlags(true, true);
        particles[spriteIDs[1]] = new Target(ParticlePreset.vortexBurst, 45);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        particles[spriteIDs[1]].setMoveFlags(true, true);
        particles[spriteIDs[2]] = new Target(ParticlePreset.astralBurst, 40);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        // Only left-facing builds call setFlipped(false); right-facing ones keep the Target's
        // initial state.
        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }
        particles[spriteIDs[3]] = new Target(ParticlePreset.astralSmall, 40);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[3]].setFlipped(false);
        }
        particles[spriteIDs[4]] = new Target(ParticlePreset.astralSparkle, 90);
        particles[spriteIDs[4]].setCount(spriteIDs[4]);
        particles[spriteIDs[4]].setActive(false);
        // Slots 4 and 5 start a burst with startBurst(1, false) during setup, unlike slots 0 to 3.
        particles[spriteIDs[4]].startBurst(1, false);
        if (facingLeft) {
            particles[spriteIDs[4]].setFlipped(false);
        }
        // The scale applies only to slots 4 and 5, not to the cast and trail slots.
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[4]].setScale(1.34f, false);
        }
        particles[spriteIDs[5]] = new Target(ParticlePreset.twirlTeal, 15);
        particles[spriteIDs[5]].setCount(spriteIDs[5]);
        particles[spriteIDs[5]].setActive(false);
        particles[spriteIDs[5]].startBurst(1, false);
        if (facingLeft) {
            particles[spriteIDs[5]].setFlipped(false);
        }
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[5]].setScale(1.34f, false);
        }
        // Without AOE, the last index is stored as -1 and no Target is created, so the particles
        // entry that spriteIDs[6] held is left as it was.
        if (constructAOEAnimation) {
            particles[spriteIDs[6]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[6]].setCount(spriteIDs[6]);
            particles[spriteIDs[6]].setActive(false);
        } else {
            spriteIDs[6] = -1;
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
    public void resetState2() {
        // Logs at verbose level through DebugLog before any state changes.
        DebugLog.logVerbose("FINISH TEXTS", "DONE");
        for (int i = 0; i < animFlags.length; i++) {
            // Only column 1 is cleared; other columns of each row keep their values.
            animFlags[i][1] = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
        fragments = true;
        frag[1] = true;
        // done is raised here only when finished2 is set and is never lowered.
        if (finished2) done = true;
        for (int i = 0; i < active.length; i++) {
            if (active[i]) {
                // stepDone is cleared only for indices that were active, so entries for inactive
                // slots are not touched.
                StartScreen.stepDone[i] = false;

                active[i] = false;
            }
        }
    }

    /**
     * Builds two particles at one waypoint. Unlike the other builders, it runs only
     * collectActiveTargets before writing particles. It then returns true without setting animator
     * speed, firing a trigger or setting timer.
     */
    public boolean buildDualBlasts(Target[] particles, Sprite[] emitterImages) {
        spriteIDs = new int[2];
        // Pick the recipient slot
        if (constructAOEAnimation) {
            currentSlot = 7;
        } else {
            currentSlot = 0;
        }
        if (!collectActiveTargets(
                particles)) {
            return false;
        }
        particles[spriteIDs[0]] = new Target(ParticlePreset.frozen, 1);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        // Both particles are positioned at the same chosen waypoint with flags (true, false).
        particles[spriteIDs[0]].setPositionWithFlags(waypoints[currentSlot].x, waypoints[currentSlot].y, true, false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }

        particles[spriteIDs[1]] = new Target(ParticlePreset.smokeDimRising, 30);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        particles[spriteIDs[1]].setPositionWithFlags(waypoints[currentSlot].x, waypoints[currentSlot].y, true, false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }

        return true;
    }



    /**
     * Builds a cast particle and two orbs. The cast and first orb sit at waypoints[currentSlot],
     * and the second orb sits at waypoints[otherSlot], so the two orbs always take opposite ends
     * of the 0/7 pair. No spread shift is applied, so origin is left untouched.
     */
    public boolean buildTripleSpell(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.spellEffect, 0.7f);

        spriteIDs = new int[3];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        // Pick the source and the opposite slot
        otherSlot = 0;
        // Example: AOE gives currentSlot 7 and otherSlot 0; otherwise the branch swaps them to 0
        // and 7.
        currentSlot = 7;
        if (!constructAOEAnimation) {
            currentSlot = 0;
            otherSlot = 7;
        }
        particles[spriteIDs[0]] = new Target(ParticlePreset.tripleSpellCast, 20);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        particles[spriteIDs[0]].setPositionWithFlags(waypoints[currentSlot].x, waypoints[currentSlot].y, true, false);
        if (facingLeft) particles[spriteIDs[0]].setFlipped(false);

        // Both orbs use the same preset and count and differ only in position.
        particles[spriteIDs[1]] = new Target(ParticlePreset.tripleSpellOrb, 100);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        particles[spriteIDs[1]].setPositionWithFlags(waypoints[currentSlot].x, waypoints[currentSlot].y, true, false);
        if (facingLeft) particles[spriteIDs[1]].setFlipped(false);
        particles[spriteIDs[2]] = new Target(ParticlePreset.tripleSpellOrb, 100);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        particles[spriteIDs[2]].setPositionWithFlags(waypoints[otherSlot].x, waypoints[otherSlot].y, true, false);
        if (facingLeft) particles[spriteIDs[2]].setFlipped(false);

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
    public boolean buildTwoSpellOrbs(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.spellEffect, 0.7f);

        spriteIDs = new int[2];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.orbSource, 150);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setPositionWithFlags(waypoints[anchorIndex2].x, waypoints[anchorIndex2].y, true, true);
        particles[spriteIDs[0]].setActive(false);
        particles[spriteIDs[1]] = new Target(ParticlePreset.orbTarget, 150);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setPositionWithFlags(target.x, target.y, true, true);
        particles[spriteIDs[1]].setActive(false);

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
    public boolean buildTenDarts(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.spellEffect, 0.7f);

        spriteIDs = new int[10];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        // The dart slots differ only in their particles index.
        particles[spriteIDs[0]] = new Target(ParticlePreset.dart, 50);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[0]].setScale(1.34f, false);
        }
        particles[spriteIDs[1]] = new Target(ParticlePreset.dart, 50);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[1]].setScale(1.34f, false);
        }
        particles[spriteIDs[2]] = new Target(ParticlePreset.dart, 50);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[2]].setScale(1.34f, false);
        }
        particles[spriteIDs[3]] = new Target(ParticlePreset.dart, 50);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[3]].setScale(1.34f, false);
        }
        particles[spriteIDs[4]] = new Target(ParticlePreset.dart, 50);
        particles[spriteIDs[4]].setCount(spriteIDs[4]);
        particles[spriteIDs[4]].setActive(false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[4]].setScale(1.34f, false);
        }
        // Impact slots start with startBurst(1, false) before any scaling is applied.
        particles[spriteIDs[5]] = new Target(ParticlePreset.dartImpact, 40);
        particles[spriteIDs[5]].setCount(spriteIDs[5]);
        particles[spriteIDs[5]].setActive(false);
        particles[spriteIDs[5]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[5]].setScale(1.34f, false);
        }
        particles[spriteIDs[6]] = new Target(ParticlePreset.dartImpact, 40);
        particles[spriteIDs[6]].setCount(spriteIDs[6]);
        particles[spriteIDs[6]].setActive(false);
        particles[spriteIDs[6]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[6]].setScale(1.34f, false);
        }
        particles[spriteIDs[7]] = new Target(ParticlePreset.dartImpact, 40);
        particles[spriteIDs[7]].setCount(spriteIDs[7]);
        particles[spriteIDs[7]].setActive(false);
        particles[spriteIDs[7]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[7]].setScale(1.34f, false);
        }
        particles[spriteIDs[8]] = new Target(ParticlePreset.dartImpact, 40);
        particles[spriteIDs[8]].setCount(spriteIDs[8]);
        particles[spriteIDs[8]].setActive(false);
        particles[spriteIDs[8]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[8]].setScale(1.34f, false);
        }
        particles[spriteIDs[9]] = new Target(ParticlePreset.dartImpact, 40);
        particles[spriteIDs[9]].setCount(spriteIDs[9]);
        particles[spriteIDs[9]].setActive(false);
        particles[spriteIDs[9]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[9]].setScale(1.34f, false);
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
    public boolean buildIceStorm(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.iceEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[7];
        // A fresh zero-filled array is set before initTimers, as in every builder that runs timer
        // setup.
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.iceStormCast, 10);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }
        // Only the cast and trail slots get setMoveFlags(true, true).
        particles[spriteIDs[0]].setMoveFlags(true, true);
        particles[spriteIDs[1]] = new Target(ParticlePreset.iceStormTrail, 60);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }

        particles[spriteIDs[1]].setMoveFlags(true, true);
        particles[spriteIDs[2]] = new Target(ParticlePreset.floorOutline, 50);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);

        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }
        particles[spriteIDs[3]] = new Target(ParticlePreset.floorOutlineSmall, 45);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[3]].setFlipped(false);
        }
        // The impact and shards slots get bursts and the optional scale; the floor outline slots
        // get neither.
        particles[spriteIDs[4]] = new Target(ParticlePreset.iceStormImpact, 60);
        particles[spriteIDs[4]].setCount(spriteIDs[4]);
        particles[spriteIDs[4]].setActive(false);
        particles[spriteIDs[4]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[4]].setScale(1.34f, false);
        }
        particles[spriteIDs[5]] = new Target(ParticlePreset.iceStormShards, 30);
        particles[spriteIDs[5]].setCount(spriteIDs[5]);
        particles[spriteIDs[5]].setActive(false);
        particles[spriteIDs[5]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[5]].setScale(1.34f, false);
        }
        if (constructAOEAnimation) {
            particles[spriteIDs[6]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[6]].setCount(spriteIDs[6]);
            particles[spriteIDs[6]].setActive(false);
        } else {
            // -1 marks the skipped collision slot for any code reading spriteIDs.
            spriteIDs[6] = -1;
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
    public boolean buildArrowVolley(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.arrowEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[4];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.arrowVolleyCast, 40);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }
        particles[spriteIDs[1]] = new Target(ParticlePreset.arrowTrail, 40);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }
        particles[spriteIDs[2]] = new Target(ParticlePreset.arrowImpact, 60);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        // This impact is the one slot in this effect that calls startBurst with true as its second
        // argument.
        particles[spriteIDs[2]].startBurst(1, true);
        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[2]].setScale(1.34f, false);
        }
        // With AOE off, the -1 lands at the last index, which differs by builder: 3 here, 6 for
        // fire, ice and boulder, 4 for poison and 5 for lightning.
        if (constructAOEAnimation) {
            particles[spriteIDs[3]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[3]].setCount(spriteIDs[3]);
            particles[spriteIDs[3]].setActive(false);
        } else {
            spriteIDs[3] = -1;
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
    public boolean buildBoulderBarrage(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.iceEffect, 0.7f);

        // Pick the recipient slot
        if (constructAOEAnimation) {
            currentSlot = 7;
        } else {
            currentSlot = 0;
        }
        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[7];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.boulderCast, 1);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }
        // The cast slot uses setMoveFlags(true, false), while the trail below uses (true, true).
        particles[spriteIDs[0]].setMoveFlags(true, false);
        particles[spriteIDs[1]] = new Target(ParticlePreset.boulderTrail, 80);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }
        particles[spriteIDs[1]].setMoveFlags(true, true);
        particles[spriteIDs[2]] = new Target(ParticlePreset.floorOutline, 50);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }

        particles[spriteIDs[3]] = new Target(ParticlePreset.floorOutlineSmall, 45);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[3]].setFlipped(false);
        }
        // Impact and debris both start a burst during setup and take the optional scale.
        particles[spriteIDs[4]] = new Target(ParticlePreset.boulderImpact, 60);
        particles[spriteIDs[4]].setCount(spriteIDs[4]);
        particles[spriteIDs[4]].setActive(false);
        particles[spriteIDs[4]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[4]].setScale(1.34f, false);
        }
        particles[spriteIDs[5]] = new Target(ParticlePreset.boulderDebris, 60);
        particles[spriteIDs[5]].setCount(spriteIDs[5]);
        particles[spriteIDs[5]].setActive(false);
        particles[spriteIDs[5]].startBurst(1, false);
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[5]].setScale(1.34f, false);
        }
        if (constructAOEAnimation) {
            particles[spriteIDs[6]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[6]].setCount(spriteIDs[6]);
            particles[spriteIDs[6]].setActive(false);
        } else {
            spriteIDs[6] = -1;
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
    public boolean buildPoisonCloud(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.arrowEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[5];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.poisonCast, 45);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }
        particles[spriteIDs[0]].setMoveFlags(true, true);
        particles[spriteIDs[1]] = new Target(ParticlePreset.poisonTrail, 40);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }

        particles[spriteIDs[0]].setMoveFlags(true, true);
        particles[spriteIDs[2]] = new Target(ParticlePreset.arrowTrail, 40);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }
        // The impact starts with startBurst(1, true) and takes both the left-facing setFlipped
        // call and the optional scale.
        particles[spriteIDs[3]] = new Target(ParticlePreset.arrowImpact, 60);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        particles[spriteIDs[3]].startBurst(1, true);
        if (facingLeft) {
            particles[spriteIDs[3]].setFlipped(false);
        }
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[3]].setScale(1.34f, false);
        }

        if (constructAOEAnimation) {
            particles[spriteIDs[4]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[4]].setCount(spriteIDs[4]);
            particles[spriteIDs[4]].setActive(false);
        } else {
            spriteIDs[4] = -1;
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
    public boolean buildLightningBurst(Target[] particles, Sprite[] emitterImages) {
        animator.setSpeed(animator.lightningEffect, 0.7f);

        // Shift the origin by the spread, converted to pixels
        if (facingLeft) origin.x -= DensityUtil.dpToPx(spread);
        else origin.x += DensityUtil.dpToPx(spread);

        // Create this battle turn's sprite container arrays
        spriteIDs = new int[6];
        hitTimers = new int[17];
        if (!collectActiveTargets(particles)) return false;
        if (!collectVisibleViews(emitterImages)) return false;
        initFrames(emitterImages);
        initTimers();

        particles[spriteIDs[0]] = new Target(ParticlePreset.lightningCast, 30);
        particles[spriteIDs[0]].setCount(spriteIDs[0]);
        particles[spriteIDs[0]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[0]].setFlipped(false);
        }
        particles[spriteIDs[0]].setMoveFlags(true, true);
        particles[spriteIDs[1]] = new Target(ParticlePreset.lightningBolt, 130);
        particles[spriteIDs[1]].setCount(spriteIDs[1]);
        particles[spriteIDs[1]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[1]].setFlipped(false);
        }

        particles[spriteIDs[1]].setMoveFlags(true, true);
        particles[spriteIDs[2]] = new Target(ParticlePreset.lightningFloor, 50);
        particles[spriteIDs[2]].setCount(spriteIDs[2]);
        particles[spriteIDs[2]].setActive(false);

        if (facingLeft) {
            particles[spriteIDs[2]].setFlipped(false);
        }
        particles[spriteIDs[3]] = new Target(ParticlePreset.lightningFloorSmall, 40);
        particles[spriteIDs[3]].setCount(spriteIDs[3]);
        particles[spriteIDs[3]].setActive(false);
        if (facingLeft) {
            particles[spriteIDs[3]].setFlipped(false);
        }
        // The impact gets setFlipped(false) for left-facing builds and the optional scale, but no
        // startBurst call.
        particles[spriteIDs[4]] = new Target(ParticlePreset.lightningImpact, 150);
        particles[spriteIDs[4]].setCount(spriteIDs[4]);
        particles[spriteIDs[4]].setActive(false);

        if (facingLeft) {
            particles[spriteIDs[4]].setFlipped(false);
        }
        if (enlargeOnOpponentCell) {
            particles[spriteIDs[4]].setScale(1.34f, false);
        }
        if (constructAOEAnimation) {
            particles[spriteIDs[5]] = new Target(ParticlePreset.collisionBurst, 15);
            particles[spriteIDs[5]].setCount(spriteIDs[5]);
            particles[spriteIDs[5]].setActive(false);
        } else {
            spriteIDs[5] = -1;
        }

        // Fires the same projectile trigger as the fire, ice, arrow, boulder and poison builders;
        // the spell builders fire "_ANIMATION_SPELL" instead.
        fireTrigger("_ANIMATION_PROJECTILE");

        // Set only on the success path; each early return of false leaves timer unchanged.
        timer = 700;
        return true;
    }
}
