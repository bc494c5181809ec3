/*
 * Simulates one reusable particle: reset loads start values and marks it active, setTarget
 * optionally attaches a target, and update advances it by one time step. Each update aims toward
 * the target, turns force toward it when orbiting, limits velocity to a cone around the target
 * direction, integrates force and velocity, tests the swept path against a padded target box, then
 * advances rotation, scale and age. previousPosition and previousScale carry state from one update
 * to the next. Jitter is applied after previousScale is saved, so it never accumulates. isAlive
 * compares age with lifespan and is separate from active, which a bounce-on-hit clears.
 */
package com.melvirex.dragonoverseer;

import java.util.Random;

public class Particle {
    public Vector2 position;
    /**
     * Position at start of frame
     */
    public Vector2 previousPosition;
    public Vector2 velocity;
    /**
     * Constant velocity
     */
    public Vector2 initialVelocity;
    public Vector2 force;
    /**
     * Vector from position to target, recomputed each update while hasTarget; it keeps its last
     * value, initially zero, when there is no target.
     */
    public Vector2 toTarget;
    /**
     * Scratch vector that setVectorFromAngle fills, reused instead of allocating each update.
     */
    public Vector2 direction;
    /**
     * Per-axis velocity caps, used only when hasLimits, applied in the direction the force pushes
     * on that axis.
     */
    public Vector2 limits;
    public Vector2 targetPadding;
    public Vector2 target;
    public Vector2 targetSize;
    /**
     * Age in the units of delta; isAlive turns false once it reaches lifespan.
     */
    public float elapsed;
    public float lifespan;
    public float rotationAngle;
    public float rotationRate;
    public boolean alignToVelocity;
    /**
     * Degrees per second
     */
    public float spinSpeed;
    /**
     * Together with wobbleScale, sets the orbiting force magnitude; at distance 100 from the
     * target this term has no effect.
     */
    public float wobbleDecay;
    public float wobbleScale;
    public float growthRate;
    /**
     * Force multiplier is speedFactor * (speed / speedRef - 1) + 1, floored at 0.05, so it equals
     * 1 at speed speedRef.
     */
    public float speedFactor;
    /**
     * Force multiplier is 1 - (scale - 1) * dampingFactor, so with a positive value larger
     * particles accelerate less.
     */
    public float dampingFactor;
    public float speedRef;
    public float scale;
    /**
     * Scale at start of frame
     */
    public float previousScale;
    /**
     * Half-width in degrees of the allowed cone around toTarget; its sign is ignored, and 360 or
     * more disables the clamp.
     */
    public float spreadAngle;
    /**
     * Fraction of current scale
     */
    public float jitter;
    public boolean hasLimits;
    public boolean active;
    public boolean hasTarget;
    public boolean snapToTarget;
    public boolean bounceOnHit;
    /**
     * Switched on only by setTarget; neither reset nor setTarget clears it, and hasTarget behaves
     * the same way.
     */
    public boolean orbiting;
    /**
     * Axes on which toTarget tracks the target and force is added to velocity.
     */
    public boolean followX;
    public boolean followY;
    /**
     * On a snapped hit, true puts the particle back at its start-of-frame position instead of the
     * target centre.
     */
    public boolean useCenter;
    private Random random;

    {
        // The vectors are allocated once, so reset, setTarget and update write their components
        // instead of allocating; only targetPadding is later replaced, by reset.
        random = new Random();
        position = new Vector2();
        previousPosition = new Vector2();

        hasTarget = false;
        target = new Vector2();
        targetSize = new Vector2();
        snapToTarget = false;
        bounceOnHit = false;

        velocity = new Vector2();
        initialVelocity = new Vector2();
        toTarget = new Vector2();
        force = new Vector2();
        targetPadding = new Vector2();

        direction = new Vector2();

        hasLimits = false;
        limits = new Vector2();

        active = false;
        orbiting = false;

        followX = true;
        followY = true;

        useCenter = false;
    }

    /**
     * Copies components so the caller's vectors can be reused. Velocity also becomes
     * initialVelocity, and position becomes previousPosition so the first swept hit test starts at
     * the spawn point. Target state is left untouched, so a reused particle keeps its old target
     * unless setTarget runs again.
     */
    public void reset(Vector2 position, Vector2 velocity, Vector2 force, float rotationRate, boolean alignToVelocity,
                      float spinSpeed, float scale, float growthRate, float jitter, float lifespan, Vector2 limits, float speedFactor, float speedRef, float dampingFactor, float wobbleScale, float wobbleDecay, float spreadAngle, Vector2 targetPadding) {
        this.position.x = position.x;
        this.position.y = position.y;

        this.previousPosition.x = position.x;
        this.previousPosition.y = position.y;

        this.velocity.x = velocity.x;
        this.velocity.y = velocity.y;

        this.initialVelocity.x = velocity.x;
        this.initialVelocity.y = velocity.y;

        this.force.x = force.x;
        this.force.y = force.y;

        this.rotationRate = rotationRate;
        this.rotationAngle = rotationRate;
        this.alignToVelocity = alignToVelocity;
        this.spinSpeed = spinSpeed;
        this.scale = scale;
        this.previousScale = scale;
        this.growthRate = growthRate;
        this.jitter = jitter;
        this.lifespan = lifespan;
        this.elapsed = 0;

        // A zero-length limits vector clears hasLimits, so limits set by an earlier
        // reset do not carry over to this reused particle.
        if (Float.valueOf(limits.length()) > 0) {
            this.limits.x = limits.x;
            this.limits.y = limits.y;
            this.hasLimits = true;
        } else {
            this.hasLimits = false;
        }

        this.speedFactor = speedFactor;
        this.speedRef = speedRef;
        this.dampingFactor = dampingFactor;

        this.wobbleScale = wobbleScale;
        this.wobbleDecay = wobbleDecay;

        this.spreadAngle = spreadAngle;

        // Stores the caller's vector itself rather than its components, so later changes to that
        // vector change this particle's hit padding.
        this.targetPadding = targetPadding;

        this.active = true;

    }

    /**
     * Example: lifespan 2 with delta 0.5 allows four updates before this returns false.
     */
    public boolean isAlive() {
        return elapsed < lifespan;
    }

    public void setTarget(float x, float y, Vector2 size, boolean followX, boolean followY,
                          boolean snapToTarget, boolean bounceOnHit, String trigger, boolean useCenter) {
        this.hasTarget = true;
        this.target.x = x;
        this.target.y = y;
        this.snapToTarget = snapToTarget;
        this.bounceOnHit = bounceOnHit;
        if (trigger.contains("Destination")) {
            this.orbiting = true;
        }
        this.targetSize.x = size.x;
        this.targetSize.y = size.y;
        this.useCenter = useCenter;
        this.followX = followX;
        this.followY = followY;
    }

    public void update(float delta) {
        // Drops the jitter applied at the end of the previous update, so force scaling and hit
        // padding use the unjittered scale.
        scale = previousScale;
        if (hasTarget) {
            if (followX && followY) {
                toTarget.set(target.x - position.x, target.y - position.y);
            } else if (!followX && !followY) {
                toTarget.set(0, 0);
            } else {
                // With one axis not followed, that component of toTarget is set to a fixed
                // constant while the other tracks the target.
                if (!followX) {
                    toTarget.set(5.000001f, target.y - position.y);
                } else if (!followY) {
                    toTarget.set(target.x - position.x, 5.000001f);
                }
            }
        }

        /*
         * Rotate force vector toward destination endlessly.
         */
        if (orbiting) {
            setVectorFromAngle(toTarget.angle(), direction);
            // Example: wobbleScale 50, wobbleDecay 0.5 and distance 50 give 50 * (1 + 0.5 * (2 -
            // 1)) = 75. The 1e-8 floor keeps a zero distance from dividing by zero.
            force.x = direction.x * wobbleScale * (1 + wobbleDecay * (100f / Math.max(1e-8f, toTarget.length()) - 1));
            force.y = direction.y * wobbleScale * (1 + wobbleDecay * (100f / Math.max(1e-8f, toTarget.length()) - 1));
        }

        /*
         * Clamp velocity vector to angle between velocity and toTarget.
         */
        if (spreadAngle < 360 && (velocity.angle() > toTarget.angle() + Math.toRadians(Math.abs(spreadAngle)) ||
                velocity.angle() < toTarget.angle() - Math.toRadians(Math.abs(spreadAngle)))) {
            // spreadAngle goes through toRadians, so angles are compared in radians. Velocity is
            // turned to the nearer cone edge and keeps its speed, because direction is a unit
            // vector. Example: cone 30 degrees, toTarget angle 0, velocity angle 1 gives a
            // velocity angle of about 0.524.
            setVectorFromAngle(toTarget.angle() + (velocity.angle() < toTarget.angle() ? -1 : 1) * Math.toRadians(Math.abs(spreadAngle)), direction);
            float ratio = velocity.length() / direction.length();
            velocity.x = direction.x * ratio;
            velocity.y = direction.y * ratio;
        }

        // Example: speedFactor 0.5, speedRef 100 and speed 200 give 1.5; scale 2 with
        // dampingFactor 0.3 multiplies that by 0.7.
        if (followX)
            velocity.x += force.x * delta *
                    Math.max(0.05f, speedFactor * (Math.abs(velocity.length()) / speedRef - 1) + 1) *
                    (1 + -1 * (scale - 1) * dampingFactor);
        if (followY)
            velocity.y += force.y * delta *
                    Math.max(0.05f, speedFactor * (Math.abs(velocity.length()) / speedRef - 1) + 1) *
                    (1 + -1 * (scale - 1) * dampingFactor);
        /*
         * Clamp magnitude of each velocity component to set limits relative to forcefield polarity.
         */
        if (hasLimits)
            if (force.x < 0 && velocity.x < limits.x)
                velocity.x = limits.x;
            else if (force.x > 0 && velocity.x > limits.x)
                velocity.x = limits.x;

        // As for x above: with negative force, velocity may not go below the limit; with positive
        // force, not above it; zero force leaves velocity unclamped.
        if (hasLimits)
            if (force.y < 0 && velocity.y < limits.y)
                velocity.y = limits.y;
            else if (force.y > 0 && velocity.y > limits.y)
                velocity.y = limits.y;

        // Explicit Euler step that uses the velocity just updated.
        position.x += velocity.x * delta;
        position.y += velocity.y * delta;

        /*
         * Test for target hit by swept collision.
         */
        if (hasTarget) {
            // The box spanning the segment from previousPosition to position is tested, so a
            // particle that passes through the target within one step still registers a hit.
            float posMinX = Math.min(previousPosition.x, position.x);
            float posMaxX = Math.max(previousPosition.x, position.x);
            float posMinY = Math.min(previousPosition.y, position.y);
            float posMaxY = Math.max(previousPosition.y, position.y);

            // Half-extent is the larger of padding times scale and half the target size; for
            // example, padding 10 at scale 3 against a 20-wide target gives plus or minus 30.
            float targetMinX = target.x - Math.max(targetPadding.x * scale, targetSize.x / 2);
            float targetMaxX = target.x + Math.max(targetPadding.x * scale, targetSize.x / 2);

            float targetMinY = target.y - Math.max(targetPadding.y * scale, targetSize.y / 2);
            float targetMaxY = target.y + Math.max(targetPadding.y * scale, targetSize.y / 2);

            // Strict comparisons mean boxes that only touch at an edge do not count as a hit.
            if (posMinX < targetMaxX &&
                    posMaxX > targetMinX &&
                    posMinY < targetMaxY &&
                    posMaxY > targetMinY) {

                if (snapToTarget) {
                    if (useCenter) {
                        position.x = previousPosition.x;
                        position.y = previousPosition.y;
                    } else {
                        position.x = target.x;
                        position.y = target.y;
                    }
                }
                // Deactivates the particle but leaves elapsed alone, so isAlive can stay true.
                if (bounceOnHit) {
                    active = false;
                }
            }
        }

        // Must come after the hit test, which needs the start-of-frame position.
        previousPosition.x = position.x;
        previousPosition.y = position.y;

        if (alignToVelocity) {
            // Facing follows the direction of motion in degrees, offset by rotationRate; otherwise
            // spinSpeed accumulates.
            rotationAngle = (float) Math.toDegrees(velocity.angle()) + rotationRate;
        } else {
            rotationAngle += spinSpeed * delta;
        }
        scale += growthRate * delta;
        // The floor stops a negative growthRate from giving a negative scale.
        if (scale < 0) {
            scale = 0;
        }
        previousScale = scale;
        // Multiplies by a uniform factor in [1 - jitter, 1 + jitter); values at or below 0.001
        // skip the random draw.
        if (jitter > 0.001f)
            scale *= randomBetween(1 - jitter, 1 + jitter);
        elapsed += delta;
    }

    private float randomBetween(float a, float b) {
        // nextFloat lies in [0, 1), so the result lies in [a, b).
        return a + random.nextFloat() * (b - a);
    }

    private static void setVectorFromAngle(double angle, Vector2 vector) {
        // Writes a unit vector for an angle in radians.
        vector.set((float) Math.cos(angle), (float) Math.sin(angle));
    }

}
