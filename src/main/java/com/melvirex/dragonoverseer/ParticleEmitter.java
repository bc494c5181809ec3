/*
 * Runs a pooled particle effect on an Android Canvas. A fixed array of Particle objects is built
 * once; update drives three countdowns (a pause between rounds, a delay phase and the per-emission
 * interval) that call emit, which claims idle slots and hands each to initParticle to roll its
 * position, direction, speed, size and spin from the ParticleConfig. Position setters move origin,
 * pre-roll spawnPosition and can drag live particles or their targets along. draw renders each
 * active particle with one shared bitmap and Paint, fading it on a parabola over its life.
 * loadImage must have run before update or draw, as the constructor and setConfig ensure, since it
 * sets scale, center and paint.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.Random;

public class ParticleEmitter {
  private Bitmap image;
  private ParticleConfig config;
  /**
   * Fixed-size pool; slots are reused and never grown, so once every slot is active, further
   * spawns in an emission are dropped.
   */
  private Particle[] particles;

  private BitmapTransformer bitmapUtil;
  private boolean active = false;
  /**
   * Seconds until the next emission; refilled from intervalMin..intervalMax each time it runs out.
   */
  private float timer = 0;
  /**
   * Half the bitmap's width and height, used as the pivot in draw and passed to every particle.
   */
  private Vector2 center;
  private Vector2 origin = new Vector2();
  /**
   * Origin at the previous emission; Continuous mode spreads a round's spawns along the line from
   * here to origin.
   */
  private Vector2 lastOrigin = new Vector2();
  /**
   * Point pre-rolled inside the width-by-height box around origin; burst and interval emit types
   * place a whole round of particles here.
   */
  private Vector2 spawnPosition = new Vector2();
  private Paint paint;
  private float userScale = 1f;
  private float baseScale;
  /**
   * -1 mirrors new particles: direction x, spin and rotation are negated or turned.
   */
  private float flipSign = 1f;
  /**
   * baseScale times userScale; multiplies spread, speed, alignment and length for newly spawned
   * particles only.
   */
  float scale = 1f;
  private String pendingSpec = "";
  private int count = 0;
  private boolean stopping = false;
  private boolean hidden = false;
  public boolean repeating = false;
  private boolean burstPending = false;
  private boolean burstLoop = false;
  private boolean randomizeDirection = false;
  private boolean moveX = false;
  private boolean moveY = false;
  float baseX = 0f;
  float baseY = 0f;
  float jitter = 0.1f;
  /**
   * Emissions left in a burst from startBurst; decremented on every emission, burst or not.
   */
  private int remaining = 0;
  /**
   * Delay phase length; once it falls to -0.1 or below, update starts a new pause and redraws it.
   */
  private float delayTimer = 0f;
  private float nextEmitTimer = 0f;
  /**
   * Emitter-wide opacity multiplier read in every draw; volatile so a write from another thread is
   * seen by the next draw.
   */
  public volatile float alpha = 1f;
  /**
   * Scratch vectors reused for every particle; a branch that does not set one leaves the previous
   * particle's value in it.
   */
  private Vector2 spawnBase = new Vector2();
  private Vector2 spawnOffset = new Vector2();
  private Vector2 spawnStep = new Vector2();
  private Vector2 directionVec = new Vector2();
  private Vector2 velocity = new Vector2();
  private Vector2 alignedVelocity = new Vector2();
  private Vector2 accelVec = new Vector2();
  private Vector2 destinationVec = new Vector2();
  /**
   * Shared by all emitters.
   */
  private static Random random = new Random();
  /**
   * Keeps its previous value when positionSpec matches none of the keywords in initParticle.
   */
  private Vector2 anchor = new Vector2(0f, 0f);
  private Matrix transform = new Matrix();

  /**
   * Builds maxParticles idle particles, then loads the image at scale 1, which also sets scale,
   * center, paint and the first delay.
   */
  public ParticleEmitter(ParticlePreset preset, int maxParticles) {
    active = false;
    timer = 0f;
    origin = new Vector2();
    lastOrigin = new Vector2();
    userScale = 1f;
    flipSign = 1f;
    pendingSpec = "";
    count = 0;
    stopping = false;
    hidden = false;
    repeating = false;
    burstPending = false;
    burstLoop = false;
    remaining = 0;
    this.config = new ParticleConfig(preset);
    this.bitmapUtil = new BitmapTransformer();
    this.particles = new Particle[maxParticles];
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Particle();
    }
    loadImage(1f);
  }
  /**
   * Rolls every per-particle value from config, scale, userScale and flipSign, then passes them
   * all to particle.reset in one call; spawnAt is copied and never modified.
   */
  private void initParticle(Particle particle, Vector2 spawnAt) {
    float rotationDegrees;
    spawnOffset.copyFrom(spawnAt);
// check if particle type gives random spread
    if(String.valueOf(this.config.emitType).equals("particle")) {
      // Example: width 40 at scale 1.5 puts x uniformly within spawnAt.x ± 30.
      if (this.config.width > 0) {
        spawnOffset.x = randomRange(spawnOffset.x - (this.config.width / 2) * this.scale, spawnOffset.x + (this.config.width / 2) * this.scale);
      }
      if (this.config.height > 0) {
        spawnOffset.y = randomRange(spawnOffset.y - (this.config.height / 2) * this.scale, spawnOffset.y + (this.config.height / 2) * this.scale);
      }
    } else {
      // Burst and interval types share the pre-rolled spawnPosition, so one round starts at one
      // point; any other type keeps spawnAt as is.
      if(String.valueOf(this.config.emitType).equals("burst") || String.valueOf(this.config.emitType).equals("interval")) {
        spawnOffset.x = spawnPosition.x;
        spawnOffset.y = spawnPosition.y;
      }
    }
// determine position anchor
    if (this.config.positionSpec.contains("center")) {
      // The first matching keyword wins, in this order; left, right, top and bottom shift spawnAt
      // by half the scaled box size.
      anchor.x = spawnAt.x;
      anchor.y = spawnAt.y;
    }
    else if (this.config.positionSpec.contains("left")) {
      anchor.x = spawnAt.x - (this.config.width / 2) * this.scale;
      anchor.y = spawnAt.y;
    }
    else if (this.config.positionSpec.contains("right")) {
      anchor.x = spawnAt.x + (this.config.width / 2) * this.scale;
      anchor.y = spawnAt.y;
    }
    else if (this.config.positionSpec.contains("top")) {
      anchor.x = spawnAt.x;
      anchor.y = spawnAt.y - (this.config.height / 2) * this.scale;
    }
    else if (this.config.positionSpec.contains("bottom")) {
      anchor.x = spawnAt.x;
      anchor.y = spawnAt.y + (this.config.height / 2) * this.scale;
    }

    else if (this.config.positionSpec.contains("_X:")) {
      anchor.x = Float.valueOf(MessageParser.getField(this.config.positionSpec, "_X", 0));
      anchor.y = spawnAt.y;
    }
    else if (this.config.positionSpec.contains("_Y:")) {
      anchor.x = spawnAt.x;
      anchor.y = Float.valueOf(MessageParser.getField(this.config.positionSpec, "_Y", 0));
    }
    else if (this.config.positionSpec.contains("_XY:")) {
// parse x and y from the "_XY:x:y:" spec
      pendingSpec = this.config.positionSpec;
      // Example: "_XY:120:45:" gives xIndex at "120", yIndex at the next colon, so anchor is (120,
      // 45); the trailing colon is needed, since endIndex would otherwise be -1 and substring
      // would throw.
      int xIndex = pendingSpec.indexOf(":", pendingSpec.indexOf("_XY")) + 1;
      int yIndex = pendingSpec.indexOf(":", xIndex);
      anchor.x = Float.valueOf(pendingSpec.substring(xIndex, yIndex));
      int endIndex = pendingSpec.indexOf(":", yIndex + 1);
      anchor.y = Float.valueOf(pendingSpec.substring(yIndex + 1, endIndex));
    }
    Vector2 destinationArea = new Vector2(0, 0);
    if (this.config.positionSpec.contains("_DESTINATIONAREAX")) destinationArea.x = Float.valueOf(MessageParser.getField(this.config.positionSpec, "_DESTINATIONAREAX", 0));
    if (this.config.positionSpec.contains("_DESTINATIONAREAY")) destinationArea.y = Float.valueOf(MessageParser.getField(this.config.positionSpec, "_DESTINATIONAREAY", 0));
    // Destination area sizes and the sticky flag are read from the same spec and handed to
    // setTarget.
    boolean useStickyArea = this.config.positionSpec.contains("_STICKYAREA");
    boolean followX;
    boolean followY;
    // DestinationX makes the particle follow the target on x only, DestinationY on y only; any
    // other mode follows both.
    if (this.config.alignMode.contains("DestinationX")) {
      followX = true;
      followY = false;
    } else if (this.config.alignMode.contains("DestinationY")) {
      followX = false;
      followY = true;
    } else {
      followX = true;
      followY = true;
    }
    // The spec "none" gives the particle no target, and Destination modes below fall back to a
    // random direction.
    if (!this.config.positionSpec.equals("none")) {
      particle.setTarget(anchor.x, anchor.y, destinationArea, followX, followY, this.config.wrapX, this.config.wrapY, this.config.alignMode, useStickyArea);
    }

    // Direction and Orientation draw a random angle in degrees from their range; any other
    // angleMode leaves directionVec from the previous particle.
    if (String.valueOf(this.config.angleMode).equals("Direction")) setRandomDirection(this.config.dirMin, this.config.dirMax, directionVec);
    else if (String.valueOf(this.config.angleMode).equals("Orientation")) setRandomDirection(this.config.orientMin, this.config.orientMax, directionVec);
    else if (String.valueOf(this.config.angleMode).equals("Destination")) {
      if (!this.config.positionSpec.equals("none")) {
        destinationVec.set(anchor.x - spawnOffset.x, anchor.y - spawnOffset.y);
        // The angle toward the anchor is treated as radians, hence the degree offset is converted
        // before adding.
        setVectorFromAngle(destinationVec.angle() + Math.toRadians(this.config.angleOffset), directionVec);
      } else {
        setRandomDirection(this.config.dirMin, this.config.dirMax, directionVec);
      }
    }
    // Only x is mirrored, so a flipped emitter sends particles the other way horizontally.
    directionVec.x *= flipSign;
    float rawSpeed = randomRange(this.config.speedMin, this.config.speedMax);
    float speedValue = rawSpeed * this.scale;
    velocity.x = directionVec.x * speedValue;
    velocity.y = directionVec.y * speedValue;
    float alphaValue = randomRange(this.config.spreadMin, this.config.spreadMax);
    rotationDegrees = randomRange(this.config.orientMin, this.config.orientMax);
    if (flipSign < 0f) rotationDegrees -= 180f;
    float spinSpeed = randomRange(this.config.spinMin, this.config.spinMax) * flipSign;
    // The five step weights pick one of five equal size bands; r is uniform over their sum.
    float totalProb = this.config.stepA + this.config.stepB + this.config.stepC + this.config.stepD + this.config.stepE;
    float r = randomRange(0f, totalProb);
    int bucket;
    // Example: weights 1,1,2,0,0 give total 4; r = 2.5 exceeds 2 but not 4, so bucket 2.
    if (r <= this.config.stepA) bucket = 0;
    else if (r <= this.config.stepB + this.config.stepA) bucket = 1;
    else if (r <= this.config.stepC + this.config.stepB + this.config.stepA) bucket = 2;
    else if (r <= this.config.stepD + this.config.stepC + this.config.stepB + this.config.stepA) bucket = 3;
    else if (r <= this.config.stepE + this.config.stepD + this.config.stepC + this.config.stepB + this.config.stepA) bucket = 4;
    else bucket = 0;
    // Bucket k covers sizeMin + k·b to sizeMin + (k+1)·b; e.g. sizes 0.5..1.5 give b = 0.2, and
    // bucket 2 spans 0.9..1.1.
    float bucketSize = (this.config.sizeMax - this.config.sizeMin) / 5f;
    float minVal = this.config.sizeMin + bucket * bucketSize;
    float maxVal = this.config.sizeMax - bucketSize * (4 - bucket);
    float baseSize = randomRange(minVal, maxVal);
    float startOpacity = randomRange(this.config.opacityMin, this.config.opacityMax);
    // Larger particles move slower when fadeAmount is positive: size 1.5 with fadeAmount 0.4
    // multiplies speed by 0.8.
    velocity.x = velocity.x * (1f + ((baseSize - 1f) * -1f * this.config.fadeAmount));
    velocity.y = velocity.y * (1f + ((baseSize - 1f) * -1f * this.config.fadeAmount));
    float finalScale = baseSize * this.userScale;
    // Opacity is scaled by userScale as well as size.
    float finalOpacity = startOpacity * this.userScale;
    float appliedSpinRate = this.config.spinFactor * this.scale;
    float alignRate = 0f;
    // Aligned follows the travel direction; NonAligned draws its own angle; any mode containing
    // Destination points at the anchor; other modes keep the previous alignedVelocity.
    if (String.valueOf(this.config.alignMode).equals("Aligned")) {
      alignRate = randomRange(this.config.alignScaleMin, this.config.alignScaleMax) * this.scale;
      alignedVelocity.x = directionVec.x * alignRate;
      alignedVelocity.y = directionVec.y * alignRate;
    } else if (String.valueOf(this.config.alignMode).equals("NonAligned")) {
      setRandomDirection(this.config.alignAngleMin, this.config.alignAngleMax, alignedVelocity);
      alignRate = randomRange(this.config.alignScaleMin, this.config.alignScaleMax) * this.scale;
      alignedVelocity.x = alignedVelocity.x * alignRate;
      alignedVelocity.y = alignedVelocity.y * alignRate;
    } else if (String.valueOf(this.config.alignMode).contains("Destination")) {
      // Overwrites directionVec with the bare direction to the anchor, without angleOffset, and
      // re-applies the flip.
      destinationVec.set(anchor.x - spawnOffset.x, anchor.y - spawnOffset.y);
      setVectorFromAngle(destinationVec.angle(), directionVec);
      directionVec.x *= flipSign;
      alignRate = randomRange(this.config.alignScaleMin, this.config.alignScaleMax) * this.scale;
      alignedVelocity.x = directionVec.x * alignRate;
      alignedVelocity.y = directionVec.y * alignRate;
    }
    // accelVec has length lengthFactor·scale, split across axes in the proportions of
    // alignedVelocity, each sign taken from velocity; NonAligned keeps the previous accelVec.
    if (!String.valueOf(this.config.alignMode).equals("NonAligned")) {
      if (velocity.x > 0f) accelVec.x = Math.abs(alignedVelocity.x) * ((this.config.lengthFactor * this.scale) / alignedVelocity.length());
      else accelVec.x = Math.abs(alignedVelocity.x) * ((this.config.lengthFactor * this.scale * -1f) / alignedVelocity.length());
      if (velocity.y > 0f) accelVec.y = Math.abs(alignedVelocity.y) * ((this.config.lengthFactor * this.scale) / alignedVelocity.length());
      else accelVec.y = Math.abs(alignedVelocity.y) * ((this.config.lengthFactor * this.scale * -1f) / alignedVelocity.length());
    }
    particle.reset(spawnOffset, velocity, alignedVelocity, rotationDegrees, this.config.alignToVelocity, spinSpeed, finalScale, finalOpacity, this.config.opacityFade, alphaValue, accelVec, this.config.rotationRange, appliedSpinRate, this.config.spinRate, alignRate, this.config.bounce, this.config.jitter, center);
  }
  /**
   * Unit vector for an angle in radians.
   */
  private static void setVectorFromAngle(double angle, Vector2 outVec) {
    outVec.set((float) Math.cos(angle), (float) Math.sin(angle));
  }
  /**
   * Unit vector for a random angle drawn in degrees from minAngle..maxAngle.
   */
  private static void setRandomDirection(float minAngle, float maxAngle, Vector2 outVec) {
    double angleDegrees = randomRange(minAngle, maxAngle);
    double radians = (float) Math.toRadians(angleDegrees);
    outVec.set((float) Math.cos(radians), (float) Math.sin(radians));
  }
  /**
   * Uniform in [min, max); if min exceeds max the range simply runs the other way.
   */
  private static float randomRange(float min, float max) {
    return min + random.nextFloat() * (max - min);
  }
  /**
   * Example: countMin 3 with multiplier 1.5 becomes Math.round(4.5) = 5; the change persists in
   * config.
   */
  public void scaleSpread(float multiplier) {
    this.config.countMin = Math.round(this.config.countMin * multiplier);
    this.config.countMax = Math.round(this.config.countMax * multiplier);
  }
  /**
   * Replaces the config and the whole pool, so live particles vanish; userScale is kept and
   * reapplied by loadImage.
   */
  public void setConfig(ParticlePreset source) {
    this.config = new ParticleConfig(source);
    for (int i = 0; i < particles.length; i++) {
      particles[i] = new Particle();
    }
    loadImage(1f);
  }
  /**
   * The offsets use the old origin, so they must come before origin is overwritten; moveX shifts
   * both coordinates of positions and moveY both of targets.
   */
  public void setPosition(float newX, float newY) {
    if (moveX || moveY) {
      for (int i = 0; i < particles.length; i++) {
        if (moveX) {
          particles[i].position.x += (newX - origin.x);
          particles[i].position.y += (newY - origin.y);
        }
        if (moveY) {
          particles[i].target.x += (newX - origin.x);
          particles[i].target.y += (newY - origin.y);
        }
      }
    }
    origin.x = newX;
    origin.y = newY;
    spawnPosition.x = newX;
    spawnPosition.y = newY;
    // A fresh spawn point is rolled on every move; a zero width or height pins that axis to
    // origin.
    if (this.config.width > 0) spawnPosition.x = randomRange(origin.x - (this.config.width / 2) * scale, origin.x + (this.config.width / 2) * scale);
    else spawnPosition.x = origin.x;
    if (this.config.height > 0) spawnPosition.y = randomRange(origin.y - (this.config.height / 2) * scale, origin.y + (this.config.height / 2) * scale);
    else spawnPosition.y = origin.y;
  }

  /**
   * Same as setPosition but with flags given per call instead of the stored moveX and moveY.
   */
  public void setPositionWithFlags(float newX, float newY, boolean affectPosition, boolean affectTarget) {
    if (affectPosition || affectTarget) {
      for (int i = 0; i < particles.length; i++) {
        if (affectPosition) {
          particles[i].position.x += (newX - origin.x);
          particles[i].position.y += (newY - origin.y);
        }
        if (affectTarget) {
          particles[i].target.x += (newX - origin.x);
          particles[i].target.y += (newY - origin.y);
        }
      }
    }
    origin.x = newX;
    origin.y = newY;
    spawnPosition.x = newX;
    spawnPosition.y = newY;
    if (this.config.width > 0) spawnPosition.x = randomRange(origin.x - (this.config.width / 2) * scale, origin.x + (this.config.width / 2) * scale);
    else spawnPosition.x = origin.x;
    if (this.config.height > 0) spawnPosition.y = randomRange(origin.y - (this.config.height / 2) * scale, origin.y + (this.config.height / 2) * scale);
    else spawnPosition.y = origin.y;
  }

  public void setMoveFlags(boolean affectPos, boolean affectTarget) {
    this.moveX = affectPos;
    this.moveY = affectTarget;
  }
  public void setAlpha(float newAlpha) {
    this.alpha = newAlpha;
  }
  /**
   * Halts new emissions only; particles keep updating, and update clears active once all are dead.
   */
  public void stopEmitting() {
    this.stopping = true;
  }
  /**
   * Runs the emission state machine, then advances every particle; delta is in the same unit as
   * the interval, delay and pause ranges.
   */
  public void update(float delta) {
    if(remaining == 1) DebugLog.logVerbose("FIRST BURST", "TRUE");
    if (!stopping) {
      // While a pause runs, nothing is emitted and no other timer moves.
      if (nextEmitTimer > 0) {
        nextEmitTimer -= delta;
      } else {
        if (delayTimer > -0.1f) {
          if (timer > 0) timer -= delta;
          else {
            // Emits unless a burst was started and its count is used up.
            if (!burstPending || !Boolean.valueOf(remaining <= 0).equals(Boolean.TRUE)) {
              timer = randomRange(this.config.intervalMin, this.config.intervalMax);
              if (randomizeDirection) {
                // Example: baseX 100 with jitter 0.1 sets speedMin within 90..110; the values
                // persist in config.
                this.config.speedMin = randomRange(baseX - baseX * jitter, baseX + baseX * jitter);
                this.config.speedMax = randomRange(baseY - baseY * jitter, baseY + baseY * jitter);
              }
              Vector2 from = origin;
              Vector2 to = lastOrigin;
              // origin is the destination and lastOrigin the source, so Continuous mode fills the
              // path moved since the last emission.
              emit(from, to);
              lastOrigin.copyFrom(origin);
              remaining--;
              // After emit, spawnBase sits at origin in both modes, so the next burst point is
              // rolled around the current position.
              if(String.valueOf(this.config.emitType).equals("burst")) {
                if (this.config.width > 0) {
                  spawnPosition.x = randomRange(spawnBase.x - (this.config.width / 2) * scale, spawnBase.x + (this.config.width / 2) * scale);
                } else {
                  spawnPosition.x = spawnBase.x;
                }
                if (this.config.height > 0) {
                  spawnPosition.y = randomRange(spawnBase.y - (this.config.height / 2) * scale, spawnBase.y + (this.config.height / 2) * scale);
                } else {
                  spawnPosition.y = spawnBase.y;
                }
              }
            }
            // With loop set, the emitter stops once the burst count is spent.
            if(remaining <= 0 && burstLoop) {
              this.stopEmitting();
            }
          }
          // With delayMax at 0 or below, delayTimer never falls, so the emitter stays in this
          // phase and emits on every interval.
          if (this.config.delayMax > 0f) delayTimer -= delta;
        } else {
          // Starts the next round: a new delay plus a pause before it.
          delayTimer = randomRange(this.config.delayMin, this.config.delayMax);
          nextEmitTimer = randomRange(this.config.nextMin, this.config.nextMax);
          if(String.valueOf(this.config.emitType).equals("interval")) {
          if (this.config.width > 0) {
            spawnPosition.x = randomRange(spawnBase.x - (this.config.width / 2) * scale, spawnBase.x + (this.config.width / 2) * scale);
          } else {
            spawnPosition.x = spawnBase.x;
          }
          if (this.config.height > 0) {
            spawnPosition.y = randomRange(spawnBase.y - (this.config.height / 2) * scale, spawnBase.y + (this.config.height / 2) * scale);
          } else {
            spawnPosition.y = spawnBase.y;
          }
        }
        }
      }
    }
    // Checked before deactivation, so a particle that dies this frame still counts as alive once.
    boolean allDead = true;
    for (int j = 0; j < particles.length; j++) {
      if (particles[j].active) {
        // Added once per call, not scaled by delta, so the effect depends on frame rate.
        particles[j].velocity.translate(this.config.initVelX, this.config.initVelY);
        particles[j].update(delta);
        allDead = false;
      }
      if (!particles[j].isAlive()) particles[j].active = false;
    }
    if (allDead && stopping) this.active = false;
  }
  public void setActive(boolean value) {
    this.active = value;
  }
  public void emit(Vector2 dest, Vector2 src) {
    // The cast truncates: counts 2..5 yield 2, 3 or 4, and 5 only when both limits are 5.
    int amount = (int) randomRange(this.config.countMin, this.config.countMax);
    // Burst places every spawn at dest; other modes keep spawnBase and spawnStep from before.
    if (String.valueOf(this.config.burstMode).equals("Burst")) {
      spawnBase.copyFrom(dest);
      spawnStep.copyFrom(Vector2.ZERO);
    } else if (String.valueOf(this.config.burstMode).equals("Continuous")) {
      spawnBase.copyFrom(src);
      float dx = dest.x - src.x;
      float dy = dest.y - src.y;
      // Example: src (0,0), dest (30,0) and amount 3 give step (10,0), spawning at x 0, 10 and 20.
      spawnStep.set(dx / amount, dy / amount);
    }
    for (int i = 0; i < amount; i++) {
      int index = -1;
      // Linear scan for the first slot whose active flag is false.
      for (int j = 0; j < particles.length; j++) {
        if (!particles[j].active) {
          index = j;
          break;
        }
      }
      // Pool exhausted: the rest of this emission is skipped.
      if (index < 0) return;
      initParticle(particles[index], spawnBase);
      spawnBase.x = spawnBase.x + spawnStep.x;
      spawnBase.y = spawnBase.y + spawnStep.y;
    }
  }
  /**
   * Limits emission to count rounds; update emits nothing more once remaining reaches zero.
   */
  public void startBurst(int count, boolean loop) {
    this.burstPending = true;
    this.remaining = count;
    this.burstLoop = loop;
  }
  /**
   * Hides every particle at once; the emitter's own active flag is untouched.
   */
  public void clearParticles() {
    for (int i = 0; i < particles.length; i++) particles[i].active = false;
  }
  /**
   * Bakes scale into the bitmap size and baseScale, recomputes scale from userScale, rebuilds the
   * paint and rolls a new delay.
   */
  protected void loadImage(float scale) {
    BitmapLoader loader = new BitmapLoader();
    DebugLog.logVerbose("IMG: ?", this.config.imageName);
    this.image = loader.loadScaledDrawable(this.config.imageName, false, false, this.config.imageScale * scale, this.config.imageScale * scale, "PC", true);
    // Example: screenHeight 1536, imageScale 0.5 and scale 1 give baseScale 1.0 against the
    // 768-pixel reference height.
    this.baseScale = (StartScreen.screenHeight / 768f) * this.config.imageScale * scale;
    this.scale = this.baseScale * this.userScale;
    this.center = new Vector2(image.getWidth() / 2.0f, image.getHeight() / 2.0f);
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
    // ADD blending brightens overlapping particles instead of covering them.
    if (this.config.additive) {
      this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }
    if (this.config.delayMax > -0.1f) delayTimer = randomRange(this.config.delayMin, this.config.delayMax);
  }
  /**
   * Draws nothing while hidden; particles still update.
   */
  public void draw(Canvas canvas) {
    if(!hidden) {
      for (int i = 0; i < particles.length; i++) {
        if (particles[i].active) {
          float lifeRatio = particles[i].elapsed / particles[i].lifespan;
          // Opacity follows 4·t·(1−t), peaking at half life: fadeStrength 1 gives 0.75 at t = 0.25
          // and 1 at t = 0.5; values above 1 are clamped.
          float customAlpha = Math.min(this.config.fadeStrength * 4 * lifeRatio * (1 - lifeRatio), 1f);
          int alphaValue = (int) (customAlpha * this.alpha * 255);
          paint.setAlpha(alphaValue);
          transform.reset();
          // Apply scaling
          transform.setScale(particles[i].scale, particles[i].scale);
          // Rotating about the scaled center and then subtracting it puts the bitmap's middle on
          // the particle position.
          float angle = particles[i].rotationAngle;
          // Apply rotation around center
          transform.postRotate(angle,               center.x * particles[i].scale, center.y * particles[i].scale);
          // Apply translation to position
          transform.postTranslate( particles[i].position.x - center.x * particles[i].scale, particles[i].position.y - center.y * particles[i].scale);
          // Draw bitmap with matrix and paint alpha
          canvas.drawBitmap(image, transform, paint);
        }
      }
    }
  }
  /**
   * flipSign becomes -1 on every call; only a true argument mirrors the bitmap, and mirroring
   * twice restores it.
   */
  public void setFlipped(boolean isFlipped) {
    if (isFlipped)  image = bitmapUtil.flipHorizontal(image, true);
    flipSign = -1f;
  }
  public int getCount() {
    return count;
  }
  public float getX() {
    return origin.x;
  }
  public float getY() {
    return origin.y;
  }
  public void setHidden(boolean value) {
    this.hidden = value;
  }
  public boolean isActive() {
    return this.active;
  }
  public void resetTimer() {
    this.timer = 0;
  }
  /**
   * reload rebuilds the bitmap at newScale and keeps userScale; otherwise only userScale and scale
   * change, affecting particles spawned afterward.
   */
  public void setScale(float newScale, boolean reload) {
    if(reload) loadImage(newScale);
    else {
      userScale = newScale;
      scale = baseScale * newScale;
    }
  }
  /**
   * Multiplies the emission interval bounds, so values above 1 lengthen the gaps between
   * emissions.
   */
  public void scaleSpeed(float scaleX, float scaleY) {
    this.config.intervalMin *= scaleX;
    this.config.intervalMax *= scaleY;
  }
  /**
   * Replaces the whole spec, dropping any destination area or sticky tokens; the trailing colon is
   * what initParticle's parse needs.
   */
  public void setFixedPosition(int posX, int posY) {
    this.config.positionSpec = "_XY:" + posX + ":" + posY + ":";
  }
  /**
   * With updateTargets, live particles also retarget to (x, y) immediately.
   */
  public void setFixedPositionAndParticles(int x, int y, boolean updateTargets) {
    this.config.positionSpec = "_XY:" + x + ":" + y + ":";
    if (updateTargets) {
      for (int i = 0; i < particles.length; i++) {
        particles[i].target.x = x;
        particles[i].target.y = y;
      }
    }
  }
  /**
   * Appends rather than replaces, so it must follow a call that sets the base spec.
   */
  public void setDestinationAreaY(int y) {
    this.config.positionSpec = this.config.positionSpec + "_DESTINATIONAREAY:" + y + ":";
  }
  /**
   * Like setFixedPositionAndParticles but fixes x only, leaving y to follow spawn points.
   */
  public void setFixedX(int x, boolean updateTargets) {
    // replace the position spec with a fixed X
    this.config.positionSpec = "_X:" + x + ":";
    if(updateTargets) {
      // set fixed X pos
      for (int i = 0; i < particles.length; i++) {
        particles[i].target.x = x;
      }
    }
  }
  public void setWidth(int value) {
    this.config.width = value;
  }
  public void setCount(int value) {
    count = value;
  }
  /**
   * Sets the spawn box used by spread and spawn-point rolls; zero on an axis pins spawns to the
   * origin on it.
   */
  public void setSize(int width, int height) {
    this.config.width = width;
    this.config.height = height;
  }
}
