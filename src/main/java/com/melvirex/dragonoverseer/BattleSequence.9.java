/*
 * Builds the particle effects for one battle move. Each public move method sizes spriteIds to the
 * number of effects it needs and calls collectActiveTargets on the shared effect pool. Animated
 * moves also call collectVisibleViews, initFrames and initTimers on the sprite pool. The method
 * then writes new ParticleEmitter objects into effectPool at the slots held in spriteIds. The
 * methods read state set on the instance beforehand (target, origin, waypoints, facingLeft,
 * enlarged, dual, spread), and some change target or origin in place. Each returns false as soon
 * as a collection step fails and true once every emitter is placed.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;

/**
 * A BattleSequence sets up the particle effects for the current battle move.
 */
public class BattleSequence {

    boolean[] enabledFlags;
    boolean active;
    boolean active2;

    /**
     * Pool slots of the emitters the current move builds, in the order the move fills them. Its
     * length is chosen by each move before collectActiveTargets runs. A dual-capable move may
     * overwrite its last entry with -1, so readers must check for -1 before indexing effectPool.
     */
    int[] spriteIds;
    int stepIndex;
    /**
     * Replaced by a new 17-entry array in every animated move before initTimers runs, so counts
     * never carry over from the previous move. The non-animated moves leave whatever array was
     * there.
     */
    int[] animationTimers;

    String moveName;
    String moveDescription;
    String animationName;

    /**
     * Mutated in place by triplePattern, sprayVolley, quadVolley and waveVolley, which move x by
     * spread; each call of one of those moves shifts it again.
     */
    PointF origin;
    /**
     * Read for placement by most moves. dropFromAbove and lightningStrike overwrite its x and y
     * with a waypoint, so later readers of target see that waypoint rather than the earlier value.
     */
    PointF target;

    /**
     * Set after startAnimation to 700, or 400 for quickSpell; moves that start no animation leave
     * it unchanged.
     */
    float timer;
    float resetTimer;
    float elapsed;

    boolean allFinished;
    boolean finished;
    boolean paused;

    /**
     * A distance in dp; it is converted with DensityUtils.dpToPx each time it is applied to
     * origin.x.
     */
    int spread;
    int moveIndex;
    int targetIndex;

    int[] slotIndices;

    /**
     * Supplies the cue objects (spellCue, tripleCue, sprayCue, volleyCue) and plays them at 0.7f
     * at the start of the moves that have a sound or animation cue.
     */
    Mover animator;

    /**
     * When true, every emitter a move creates is switched with setFacingRight(false), and the
     * spread shift on origin.x is subtracted instead of added.
     */
    boolean facingLeft;
    /**
     * Enlarges projectile emitters through setSizeFactor. Triple, spray and wave moves go from
     * default to 1.34f; quadVolley uses 1.6f instead of its usual 1.4f.
     */
    boolean enlarged;
    /**
     * Chooses waypoints[0] over waypoints[7] in the falling-strike moves. In projectile moves it
     * adds a dualMarker emitter in the last spriteIds slot; otherwise that slot is set to -1.
     */
    boolean dual;
    /**
     * Must hold at least eight points: ringBarrage reads indices 0 through 7, and the falling
     * strikes read index 0 or 7.
     */
    PointF[] waypoints;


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
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        // Emitters are built facing right, so only the left-facing case needs a call.
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fallingStrike, 20);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        // The start point is offset from the target: 50 dp less in x and 40 dp more in y. If
        // dpToPx returned 100 and 80 for those, a target of (400, 300) would start the emitter at
        // (300, 380).
        effectPool[spriteIds[0]].setPosition(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
        // The destination keeps the target's x, truncated to int, and uses 0 for y. With target.x
        // 400.7 the destination is (400, 0).
        effectPool[spriteIds[0]].setDestination((int)target.x, 0);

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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.chargedBlast, 35);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.fallingStrike, 20);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x - DensityUtils.dpToPx(50), target.y + DensityUtils.dpToPx(40), true, false);
        effectPool[spriteIds[0]].setDestination((int)target.x, 0);

        return true;
    }

    /**
     * Spell move with one spellBurst emitter lifted 40 dp in y from the target, followed by the
     * spell animation.
     */
    public boolean castSpellBurst(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        // Played before any check, so the cue runs even when the method later returns false.
        animator.play(animator.spellCue, 0.7f);

        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.spellBurst, 45);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        // timer is written after this call, so any value startAnimation leaves in timer is
        // overwritten with 700.
        startAnimation("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * Projectile move built from five emitters plus an optional dual marker. The slots in order
     * are launch, trail, glow, projectile and outer projectile, then the marker. It shifts origin
     * by spread, plays tripleCue and starts the projectile animation.
     */
    public boolean triplePattern(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        animator.play(animator.tripleCue, 0.7f);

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
        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.tripleLaunch, 1);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }
        effectPool[spriteIds[0]].setCentered(true, true);

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.tripleTrail, 110);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }
        effectPool[spriteIds[0]].setCentered(true, true);

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.tripleGlow, 40);
        effectPool[spriteIds[2]].setIndex(spriteIds[2]);
        effectPool[spriteIds[2]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFacingRight(false);
        }

        // setMode(1, true) is applied only to the two projectile emitters of each projectile move.
        // The launch, trail and glow emitters keep their default mode.
        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.tripleProjectile, 60);
        effectPool[spriteIds[3]].setIndex(spriteIds[3]);
        effectPool[spriteIds[3]].setLooping(false);
        effectPool[spriteIds[3]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFacingRight(false);
        }
        // The outer projectile below repeats this check, so both projectile layers scale together.
        if (enlarged){
            effectPool[spriteIds[3]].setSizeFactor(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.tripleProjectileOuter, 60);
        effectPool[spriteIds[4]].setIndex(spriteIds[4]);
        effectPool[spriteIds[4]].setLooping(false);
        effectPool[spriteIds[4]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFacingRight(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setSizeFactor(1.34f, false);
        }

        // The marker is created without setFacingRight, so it keeps its default facing whatever
        // facingLeft holds.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.dualMarker, 15);
            effectPool[spriteIds[5]].setIndex(spriteIds[5]);
            effectPool[spriteIds[5]].setLooping(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        // The projectile animation gets the same 700 timer as the spell animation.
        startAnimation("_ANIMATION_PROJECTILE");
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.lineShotHit, 30);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        // The same 40 dp y offset is used by castSpellBurst, smallBurst and heavyBlow.
        effectPool[spriteIds[0]].setPosition(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        return true;
    }

    /**
     * Projectile move with the same structure as triplePattern, using the spray presets and
     * sprayCue. Slots 0 to 4 hold launch, trail, glow, projectile and outer projectile; slot 5
     * holds the optional dual marker.
     */
    public boolean sprayVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.sprayCue, 0.7f);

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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.sprayLaunch, 50);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.sprayTrail, 45);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.sprayGlow, 40);
        effectPool[spriteIds[2]].setIndex(spriteIds[2]);
        effectPool[spriteIds[2]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFacingRight(false);
        }

        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.sprayProjectile, 60);
        effectPool[spriteIds[3]].setIndex(spriteIds[3]);
        effectPool[spriteIds[3]].setLooping(false);
        effectPool[spriteIds[3]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFacingRight(false);
        }
        if (enlarged){
            effectPool[spriteIds[3]].setSizeFactor(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.sprayProjectileOuter, 60);
        effectPool[spriteIds[4]].setIndex(spriteIds[4]);
        effectPool[spriteIds[4]].setLooping(false);
        effectPool[spriteIds[4]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFacingRight(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setSizeFactor(1.34f, false);
        }

        // Chosen after collection, so in the non-dual case the slot collectActiveTargets put at
        // index 5 is discarded and replaced by -1.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.dualMarker, 15);
            effectPool[spriteIds[5]].setIndex(spriteIds[5]);
            effectPool[spriteIds[5]].setLooping(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        startAnimation("_ANIMATION_PROJECTILE");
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


        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.spellBurst, 45);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        // Both axes are scaled to 0.34f. This setScale call is separate from the setSizeFactor
        // used on projectile emitters.
        effectPool[spriteIds[0]].setScale(0.34f, 0.34f);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        return true;
    }

    /**
     * Spell move that stacks twinInner and twinOuter emitters on the same target point, then
     * starts the spell animation.
     */
    public boolean doubleSpell(ParticleEmitter[] effectPool, Sprite[] spritePool) {


        animator.play(animator.spellCue, 0.7f);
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
        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.twinInner, 35);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.twinOuter, 50);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        effectPool[spriteIds[1]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }

        startAnimation("_ANIMATION_SPELL");
        timer = 700;

        return true;
    }

    /**
     * Spell move that places eight identical ringBurst emitters, one on each of waypoints 0 to 7,
     * instead of on target.
     */
    public boolean ringBarrage(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.spellCue, 0.7f);
        // Eight slots; slot i is paired with waypoints[i] below.
        spriteIds = new int[8];

        animationTimers = new int[17];


        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        // The point is read from waypoints rather than target, so target has no effect on this
        // move's placement.
        effectPool[spriteIds[0]].setPosition(waypoints[0].x, waypoints[0].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        effectPool[spriteIds[1]].setPosition(waypoints[1].x, waypoints[1].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[2]].setIndex(spriteIds[2]);
        effectPool[spriteIds[2]].setLooping(false);
        effectPool[spriteIds[2]].setPosition(waypoints[2].x, waypoints[2].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFacingRight(false);
        }

        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[3]].setIndex(spriteIds[3]);
        effectPool[spriteIds[3]].setLooping(false);
        effectPool[spriteIds[3]].setPosition(waypoints[3].x, waypoints[3].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFacingRight(false);
        }

        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[4]].setIndex(spriteIds[4]);
        effectPool[spriteIds[4]].setLooping(false);
        effectPool[spriteIds[4]].setPosition(waypoints[4].x, waypoints[4].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFacingRight(false);
        }

        effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[5]].setIndex(spriteIds[5]);
        effectPool[spriteIds[5]].setLooping(false);
        effectPool[spriteIds[5]].setPosition(waypoints[5].x, waypoints[5].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[5]].setFacingRight(false);
        }

        effectPool[spriteIds[6]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[6]].setIndex(spriteIds[6]);
        effectPool[spriteIds[6]].setLooping(false);
        effectPool[spriteIds[6]].setPosition(waypoints[6].x, waypoints[6].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[6]].setFacingRight(false);
        }

        effectPool[spriteIds[7]] = new ParticleEmitter(ParticlePreset.ringBurst, 40);
        effectPool[spriteIds[7]].setIndex(spriteIds[7]);
        effectPool[spriteIds[7]].setLooping(false);
        effectPool[spriteIds[7]].setPosition(waypoints[7].x, waypoints[7].y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[7]].setFacingRight(false);
        }

        startAnimation("_ANIMATION_SPELL");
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.burstStrike, 35);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        return true;
    }

    /**
     * Projectile move with four slots: quadLaunch, quadTrail and a bigProjectile emitter, plus the
     * optional dual marker at index 3. Unlike the five-emitter volleys, it always scales its
     * projectile.
     */
    public boolean quadVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.volleyCue, 0.7f);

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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.quadLaunch, 65);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.quadTrail, 60);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.bigProjectile, 100);
        effectPool[spriteIds[2]].setIndex(spriteIds[2]);
        effectPool[spriteIds[2]].setLooping(false);
        effectPool[spriteIds[2]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFacingRight(false);
        }
        // The projectile is scaled in both cases: 1.6f when enlarged, 1.4f otherwise.
        if (enlarged){
            effectPool[spriteIds[2]].setSizeFactor(1.6f, false);
        } else {
            effectPool[spriteIds[2]].setSizeFactor(1.4f, false);
        }

        // Same dual handling as the six-slot moves, applied to the last index of this smaller
        // array.
        if (dual){
            effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.dualMarker, 15);
            effectPool[spriteIds[3]].setIndex(spriteIds[3]);
            effectPool[spriteIds[3]].setLooping(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[3] = -1;
        }

        startAnimation("_ANIMATION_PROJECTILE");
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


        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.twinInner, 25);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.twinOuter, 35);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        effectPool[spriteIds[1]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.heavyImpact, 100);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y + DensityUtils.dpToPx(40), true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        return true;
    }

    /**
     * Spell move with one quickSpell emitter on the target and a shorter timer than the other
     * animated moves.
     */
    public boolean quickSpell(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.spellCue, 0.7f);
        spriteIds = new int[1];

        animationTimers = new int[17];

        if (!collectActiveTargets(effectPool))
            return false;

        if (!collectVisibleViews(spritePool))
            return false;

        initFrames(spritePool);
        initTimers();

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.quickSpell, 40);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        startAnimation("_ANIMATION_SPELL");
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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.bigProjectile, 100);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        effectPool[spriteIds[0]].setPosition(target.x, target.y, true, false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        return true;
    }

    /**
     * Projectile move with the same six-slot layout as triplePattern and sprayVolley, using the
     * wave presets and volleyCue, the same cue quadVolley plays.
     */
    public boolean waveVolley(ParticleEmitter[] effectPool, Sprite[] spritePool) {

        animator.play(animator.volleyCue, 0.7f);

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

        effectPool[spriteIds[0]] = new ParticleEmitter(ParticlePreset.waveLaunch, 50);
        effectPool[spriteIds[0]].setIndex(spriteIds[0]);
        effectPool[spriteIds[0]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[0]].setFacingRight(false);
        }

        effectPool[spriteIds[1]] = new ParticleEmitter(ParticlePreset.waveTrail, 40);
        effectPool[spriteIds[1]].setIndex(spriteIds[1]);
        effectPool[spriteIds[1]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[1]].setFacingRight(false);
        }

        effectPool[spriteIds[2]] = new ParticleEmitter(ParticlePreset.waveGlow, 40);
        effectPool[spriteIds[2]].setIndex(spriteIds[2]);
        effectPool[spriteIds[2]].setLooping(false);
        if (facingLeft) {
            effectPool[spriteIds[2]].setFacingRight(false);
        }

        // The projectile layers here are created with 30 as their second argument, half the 60
        // used by the triple and spray projectiles.
        effectPool[spriteIds[3]] = new ParticleEmitter(ParticlePreset.waveProjectile, 30);
        effectPool[spriteIds[3]].setIndex(spriteIds[3]);
        effectPool[spriteIds[3]].setLooping(false);
        effectPool[spriteIds[3]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[3]].setFacingRight(false);
        }
        if (enlarged){
            effectPool[spriteIds[3]].setSizeFactor(1.34f, false);
        }


        effectPool[spriteIds[4]] = new ParticleEmitter(ParticlePreset.waveProjectileOuter, 30);
        effectPool[spriteIds[4]].setIndex(spriteIds[4]);
        effectPool[spriteIds[4]].setLooping(false);
        effectPool[spriteIds[4]].setMode(1, true);
        if (facingLeft) {
            effectPool[spriteIds[4]].setFacingRight(false);
        }
        if (enlarged){
            effectPool[spriteIds[4]].setSizeFactor(1.34f, false);
        }

        // When dual is false, slot 5 is set to -1 and no marker emitter is written for it.
        if (dual){
            effectPool[spriteIds[5]] = new ParticleEmitter(ParticlePreset.dualMarker, 15);
            effectPool[spriteIds[5]].setIndex(spriteIds[5]);
            effectPool[spriteIds[5]].setLooping(false);
        } else {
            // -1 marks the slot as unused
            spriteIds[5] = -1;
        }

        // Starts the shared projectile animation. timer is loaded with 700 afterwards, replacing
        // any value set by this call.
        startAnimation("_ANIMATION_PROJECTILE");
        timer = 700;

        return true;
    }
}
