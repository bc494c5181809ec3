/*
 * Builds and drives the particle effects for one battle action. Each build method may shift origin
 * for the caster's facing and sizes spriteIds and animationTimers. It claims slots through
 * collectActiveTargets and collectVisibleViews, creates ParticleEmitter presets in the claimed
 * emitter slots, and sets a start timer. updateAnimation is then called every frame: it is gated
 * by attacking and active, and runs the update routine chosen by chained, fromSelf, effectName,
 * currentAnimation and the autoAim/hasSource flags. releaseEffects hands back every claimed slot,
 * and finish marks flags and phases done and posts a one-time log update.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;

/**
 * Holds the state for one action, shared by the builders, the per-frame routines and the release
 * and finish steps. Every builder replaces spriteIds and animationTimers, so one instance drives
 * one sequence at a time.
 */
public class BattleSequence
{
	int stage;
	/**
	 * Indices into the caller's ParticleEmitter array claimed by the current build. An entry of -1
	 * marks an empty slot that releaseEffects skips. In most builders the last entry is kept for
	 * the dual collision burst.
	 */
	int[] spriteIds;
	int step;
	Bundle savedState;
	Message pendingMessage;
	/**
	 * Despite the name, holds indices into the caller's TextSprite array. releaseEffects treats
	 * every entry above -1 as a claimed view.
	 */
	int[] animationTimers;
	String[][] textTable;
	String currentAnimation;
	String animationName;
	String targetName;
	/**
	 * Changed in place by the projectile, bolt and freeze builders, so each call shifts it again
	 * from wherever the last call left it.
	 */
	PointF origin;
	PointF target;
	/**
	 * The freeze builder reads entries 0 and 7, and the double spell builder may read entry 7, so
	 * this needs at least eight points for them.
	 */
	PointF[] waypoints;
	boolean facingLeft;
	boolean centered;
	String sourceName;
	/**
	 * Parallel to flags: finish walks flags by index and writes animFlags[i][1], so this needs at
	 * least as many rows as flags has entries, each with at least two columns.
	 */
	int[][] animFlags;
	boolean[] flags;
	boolean largeTarget;
	float elapsed;
	float progress;
	float timer;
	float duration;
	/**
	 * Counted down by deltaTime in updateAnimation. While it is above zero no routine runs and
	 * elapsed does not advance.
	 */
	float cooldown;
	String effectName;
	String extraData;
	/**
	 * An offset in dp added to the caster's x before spawning. The freeze builder adds 50 dp on
	 * top of it.
	 */
	int spread;
	int groupId;
	int idleTimer;
	int offsetX;
	float[] phaseTimes;
	boolean[] phaseDone;
	/**
	 * Set to all true by releaseEffects. It must be non-null there, since that loop has no null
	 * check.
	 */
	boolean[] cleared;
	boolean completed;
	boolean finished2;
	/**
	 * finish sets completed only when this is already true.
	 */
	boolean allFinished;
	/**
	 * Together with active, this gates updateAnimation. markTriggered sets it and releaseEffects
	 * clears it.
	 */
	boolean attacking;
	boolean active;
	boolean flinching;
	/**
	 * Guards finish so that the log update is posted only once per sequence.
	 */
	boolean isInvincible;
	boolean started;
	boolean chained;
	boolean finished;
	boolean fromSelf;
	int[][] sequenceFlags;
	int phase;
	/**
	 * When true, the builders put a collisionBurst emitter in the last spriteIds slot. When false,
	 * most builders set that slot to -1.
	 */
	boolean dual;
	/**
	 * For animation codes that have three routes, this selects between the two routes left when
	 * autoAim is false.
	 */
	boolean hasSource;
	boolean autoAim;
	int[] primaryIds;
	int[] secondaryIds;
	int[] tertiaryIds;
	int[] quaternaryIds;
	/**
	 * Used as a waypoint index by the double spell builder: 0 when dual, 7 otherwise.
	 */
	int activeCount;
	EffectPlayer animator;
	EffectPlayer loopAnimator;
	int[] reservedIds;

	/**
	 * Builds the blessing beam: a caster emitter, a center collision, a hidden beam, two drain
	 * emitters toward the target, and an optional dual burst. It starts a looping sound and a 4500
	 * timer. It returns false without spawning anything if either slot collection fails.
	 */
	public boolean buildBlessingAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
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
		loopAnimator.playLoop(loopAnimator.blessing, 0.4f);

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
	public boolean buildProjectileAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
	{
	    animator.play(animator.projectile, 0.7f);
	    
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
		if (largeTarget)
		{
			activityDisplays[spriteIds[4]].setScale(1.34f, false);
		}
		
		//spawn small darkness collision particles
		activityDisplays[spriteIds[5]] = new ParticleEmitter(ParticlePreset.darkCollisionSmall, 15);
		//initialize variables
		activityDisplays[spriteIds[5]].setCount(spriteIds[5]);
		activityDisplays[spriteIds[5]].setActive(false);
		activityDisplays[spriteIds[5]].startBurst(1, false);
		if (largeTarget)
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
	public boolean buildSpellAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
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
	public boolean buildBoltAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
	{
		animator.play(animator.bolt, 0.7f);
	    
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
		if (largeTarget)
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
	public boolean prepareIdleAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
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
	public void releaseEffects(ParticleEmitter[] emitters, TextSprite[] texts, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim)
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
					emitters[spriteIds[i]].released = true;
					emitters[spriteIds[i]].setActive(false);
					emitters[spriteIds[i]].fade = 1.0f;
					emitterAnim.release(spriteIds[i]);
					emitterAnim.running[spriteIds[i]] = false;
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
					texts[animationTimers[i]].released = true;
					texts[animationTimers[i]].setActive(false);
					spriteAnim.release(animationTimers[i]);
				}
			}
			for (int i = 0; i < animationTimers.length; i++)
			{
				animationTimers[i] = -1;
			}
		}

		for (int i = 0; i < cleared.length; i++)
		{
			cleared[i] = true;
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
	public boolean buildFreezeAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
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
	public void updateAnimation(ParticleEmitter[] emitters, TextSprite[] texts, SpriteAnimator2 spriteAnim, EmitterAnimator emitterAnim, float deltaTime)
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
			showInitialSprites(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1101") && autoAim)
			updateSimple(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1104") && autoAim)
			runGroupAttackSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1201") && autoAim)
			updateAttackAnimation(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1203") && autoAim)
			updateSpecialStrikeB(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1301") && autoAim)
			updateAttackAnimationB(emitters, texts, spriteAnim, emitterAnim, deltaTime);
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
			updateSpriteEntrance(emitters, texts, spriteAnim, emitterAnim, deltaTime);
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
			runIdleSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && autoAim)
			runRetreatSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && hasSource)
			moveIntoPlace(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1103") && !hasSource)
			runEntranceSequence(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1202") && autoAim)
			updateSpecialStrike(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("1202") && hasSource)
			startIdleStance(emitters, texts, spriteAnim, emitterAnim, deltaTime);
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
			startIdleStanceAlt(emitters, texts, spriteAnim, emitterAnim, deltaTime);
		else if(String.valueOf(currentAnimation).equals("3102") && !hasSource)
			updateHitReactionB(emitters, texts, spriteAnim, emitterAnim, deltaTime);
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
	public boolean buildDoubleSpellAnimation(ParticleEmitter[] activityDisplays, TextSprite[] spriteViews)
	{
	    animator.play(animator.spell, 0.7f);
	    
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
	public void finishAll()
	{
		finish();
		resetState2();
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
}
