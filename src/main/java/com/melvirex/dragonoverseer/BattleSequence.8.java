/*
 * Drives one battle attack animation. A spawn method fills free particle-emitter slots for a
 * volley, barrage, orb, spell or single burst, and stores their slot numbers in ids. It then arms
 * a countdown, and one of the update methods is called each frame with the elapsed time d. Each
 * update method is a staged state machine: the first false entry of animTrig picks the current
 * stage, and a stage sets its flag once its timer runs out or the effect player reports the lead
 * emitter's move is no longer active. Stages read shared fields (origin, tar, center, dual, fin,
 * ani, dmg, fadeStart), so these must be set before spawning.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Handler;
import java.util.Random;

public class BattleSequence {

	Handler handler;
	String[][] dmg;
	Mover sounds, loopSounds;
	String curAnim, group;
	Random random;

	int cd, sp, fadeStart, pid, at, idx, runs;
	String ani, txt;
	boolean fin, dual, center, enlarge, left;
	/**
	 * Marks that the fade-out has already been issued, so the fade loop runs only once per
	 * sequence; volatile makes writes visible to other threads that read it.
	 */
	volatile boolean tri;

	/**
	 * tar is the point projectiles travel to and origin the launch point; the spawn and cast
	 * methods change both in place.
	 */
	PointF tar, origin;
	PointF[] pt;
	int[][] af;

	/**
	 * time and idle are countdowns reduced by d on each update call; a stage acts on the first
	 * call after its countdown goes below zero.
	 */
	float time, idle, bcd;

	/**
	 * One flag per stage of the update methods; updatePhase and updateComplex index up to 5, so
	 * the array needs at least six entries.
	 */
	boolean[] animTrig;
	/**
	 * ids holds the emitter slot numbers the sequence owns, in the order each spawn method fills
	 * them; -1 marks an unused optional slot that the fade and deactivate loops skip.
	 */
	int[] ids, mtc, slots;

	/**
	 * Allocates one slot and places an inactive burst 40 dp off the target's y; returns false when
	 * allocateEmitters cannot supply the slot.
	 */
	public boolean spawnSingle(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		ids = new int[1];
		if (!allocateEmitters(particleEmitters)) return false;
		particleEmitters[ids[0]] = new ParticleEmitter(ParticlePreset.singleBurst, 35);
		// setCount stores the slot index in the emitter, so later getCount calls hand
		// processSprite this same slot number.
		particleEmitters[ids[0]].setCount(ids[0]);
		particleEmitters[ids[0]].setActive(false);
		particleEmitters[ids[0]].setPositionWithFlags(tar.x, tar.y + DensityUtil.dpToPx(40), true, false);
		// Flipping is cleared only for left-side attacks; other cases keep whatever the preset
		// sets.
		if (left) particleEmitters[ids[0]].setFlipped(false);
		return true;
	}

	public boolean spawnVolley(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		// The sound and the 50 dp origin shift happen before allocation, so they still take effect
		// when the method returns false.
		sounds.play(sounds.volleySound, 0.7f);
		if (left) origin.x -= DensityUtil.dpToPx(50);
		else origin.x += DensityUtil.dpToPx(50);
		// Slot order matters to updatePhase and updateComplex: 0 caster, 1 to 3 channel, 4 impact,
		// 5 spark, 6 flash, 7 glow, 8 optional dual aura.
		ids = new int[9];
		mtc = new int[17];

		if (!allocateEmitters(particleEmitters)) return false;
		if (!allocateSprites(sprites)) return false;

		initFrames(sprites);
		initTimers();

		// Only the caster starts active; the other emitters wait for the update stages to place
		// and activate them.
		particleEmitters[ids[0]] = new ParticleEmitter(ParticlePreset.volleyCaster, 0);
		particleEmitters[ids[0]].setCount(ids[0]);
		particleEmitters[ids[0]].setActive(true);
		if (left) particleEmitters[ids[0]].setFlipped(false);

		particleEmitters[ids[1]] = new ParticleEmitter(ParticlePreset.volleyChannel, 80);
		particleEmitters[ids[1]].setCount(ids[1]);
		particleEmitters[ids[1]].setActive(false);
		if (!left) particleEmitters[ids[1]].setFlipped(false);

		particleEmitters[ids[2]] = new ParticleEmitter(ParticlePreset.volleyChannel, 80);
		particleEmitters[ids[2]].setCount(ids[2]);
		particleEmitters[ids[2]].setActive(false);
		if (!left) particleEmitters[ids[2]].setFlipped(false);

		particleEmitters[ids[3]] = new ParticleEmitter(ParticlePreset.volleyChannel, 80);
		particleEmitters[ids[3]].setCount(ids[3]);
		particleEmitters[ids[3]].setActive(false);
		if (!left) particleEmitters[ids[3]].setFlipped(false);

		particleEmitters[ids[4]] = new ParticleEmitter(ParticlePreset.volleyImpact, 50);
		particleEmitters[ids[4]].setCount(ids[4]);
		particleEmitters[ids[4]].setActive(false);
		if (left) particleEmitters[ids[4]].setFlipped(false);

		particleEmitters[ids[5]] = new ParticleEmitter(ParticlePreset.volleySpark, 40);
		particleEmitters[ids[5]].setCount(ids[5]);
		particleEmitters[ids[5]].setActive(false);
		if (left) particleEmitters[ids[5]].setFlipped(false);

		particleEmitters[ids[6]] = new ParticleEmitter(ParticlePreset.volleyFlash, 40);
		particleEmitters[ids[6]].setCount(ids[6]);
		particleEmitters[ids[6]].setActive(false);
		// The flash and glow are armed with a single burst now, so they fire once when a stage
		// later activates them.
		particleEmitters[ids[6]].startBurst(1, true);
		if (left) particleEmitters[ids[6]].setFlipped(false);
		// enlarge scales the flash and glow by 1.34, for example a 100 px effect becomes 134 px.
		if (enlarge) particleEmitters[ids[6]].setScale(1.34f, false);

		particleEmitters[ids[7]] = new ParticleEmitter(ParticlePreset.volleyGlow, 15);
		particleEmitters[ids[7]].setCount(ids[7]);
		particleEmitters[ids[7]].setActive(false);
		particleEmitters[ids[7]].startBurst(1, true);
		if (left) particleEmitters[ids[7]].setFlipped(false);
		if (enlarge) particleEmitters[ids[7]].setScale(1.34f, false);

		if (dual) {
			particleEmitters[ids[8]] = new ParticleEmitter(ParticlePreset.dualAura, 15);
			particleEmitters[ids[8]].setCount(ids[8]);
			particleEmitters[ids[8]].setActive(false);
		} else ids[8] = -1;

		fireTrigger("_ANIMATION_PROJECTILE");
		// The launch stage waits until this 700 countdown drops below zero; with d of 16 per call,
		// it fires on the 45th call.
		time = 700;
		return true;
	}

	/**
	 * Sets up a single inactive orb emitter at the target and returns false if an emitter or
	 * sprite slot cannot be allocated.
	 */
	public boolean spawnOrb(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		ids = new int[1];
		mtc = new int[17];

		if (!allocateEmitters(particleEmitters)) return false;
		if (!allocateSprites(sprites)) return false;

		initFrames(sprites);
		initTimers();

		particleEmitters[ids[0]] = new ParticleEmitter(ParticlePreset.orb, 60);
		particleEmitters[ids[0]].setCount(ids[0]);
		particleEmitters[ids[0]].setActive(false);
		particleEmitters[ids[0]].setPositionWithFlags(tar.x, tar.y, true, false);
		if (left) particleEmitters[ids[0]].setFlipped(false);
		return true;
	}

	public boolean spawnBarrage(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		sounds.play(sounds.barrageSound, 0.7f);
		// The launch point moves sp dp away from the target side: left for left-side attacks,
		// right otherwise.
		if (left) origin.x -= DensityUtil.dpToPx(sp);
		else origin.x += DensityUtil.dpToPx(sp);
		// Slot order matches updateSimple: 0 projectile, 1 trail (used as the channel effect), 2
		// impact flash, 3 optional dual aura.
		ids = new int[4];
		mtc = new int[17];

		if (!allocateEmitters(particleEmitters)) return false;
		if (!allocateSprites(sprites)) return false;

		initFrames(sprites);
		initTimers();

		particleEmitters[ids[0]] = new ParticleEmitter(ParticlePreset.barrageProjectile, 30);
		particleEmitters[ids[0]].setCount(ids[0]);
		particleEmitters[ids[0]].setActive(false);
		if (left) particleEmitters[ids[0]].setFlipped(false);
		// Only the projectile gets setMoveFlags(true, true).
		particleEmitters[ids[0]].setMoveFlags(true, true);

		particleEmitters[ids[1]] = new ParticleEmitter(ParticlePreset.barrageTrail, 40);
		particleEmitters[ids[1]].setCount(ids[1]);
		particleEmitters[ids[1]].setActive(false);
		if (left) particleEmitters[ids[1]].setFlipped(false);

		particleEmitters[ids[2]] = new ParticleEmitter(ParticlePreset.barrageFlash, 45);
		particleEmitters[ids[2]].setCount(ids[2]);
		particleEmitters[ids[2]].setActive(false);
		particleEmitters[ids[2]].startBurst(1, true);
		if (left) particleEmitters[ids[2]].setFlipped(false);
		if (enlarge) particleEmitters[ids[2]].setScale(1.34f, false);

		if (dual) {
			particleEmitters[ids[3]] = new ParticleEmitter(ParticlePreset.dualAura, 15);
			particleEmitters[ids[3]].setCount(ids[3]);
			particleEmitters[ids[3]].setActive(false);
		} else ids[3] = -1;

		fireTrigger("_ANIMATION_PROJECTILE");
		time = 700;
		return true;
	}

	public boolean castSpell(ParticleEmitter[] particleEmitters, Sprite[] sprites) {
		sounds.play(sounds.spellSound, 0.7f);
		ids = new int[1];
		mtc = new int[17];

		if (!allocateEmitters(particleEmitters)) return false;
		if (!allocateSprites(sprites)) return false;

		initFrames(sprites);
		initTimers();

		// The spell target is copied from pt[0] in dual mode and from pt[7] otherwise, replacing
		// tar's coordinates in place.
		if (dual) {
			tar.x = pt[0].x;
			tar.y = pt[0].y;
		} else {
			tar.x = pt[7].x;
			tar.y = pt[7].y;
		}

		particleEmitters[ids[0]] = new ParticleEmitter(ParticlePreset.spellEffect, 60);
		particleEmitters[ids[0]].setCount(ids[0]);
		particleEmitters[ids[0]].setActive(false);
		// The effect is offset 50 dp left of the target x and 40 dp along y from the target y,
		// then fixed at x = tar.x truncated to int.
		particleEmitters[ids[0]].setPositionWithFlags(tar.x - DensityUtil.dpToPx(50), tar.y + DensityUtil.dpToPx(40), true, false);
		particleEmitters[ids[0]].setFixedPosition((int) tar.x, 0);

		fireTrigger("_ANIMATION_SPELL");
		time = 700;
		return true;
	}

	/**
	 * Stage machine for the volley layout; it is called once per frame with elapsed time d, and
	 * updates sprites and both lead emitters before checking stages.
	 */
	private void updatePhase(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EffectPlayer eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[ids[0]].getCount());
		processSprite(eff, particleEmitters[ids[1]].getCount());

		/*
		0 - launch (cast spell, volley, etc)
		1 - projectiles reached the target
		2 - casting effect done
		3 - impact (hit, dodge or miss)
		4 - hurt animation
		5 - fade out and finish
		*/

		if (!animTrig[0]) {
			if (time < 0) {
				particleEmitters[ids[0]].setActive(true);
				particleEmitters[ids[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				particleEmitters[ids[1]].setActive(true);
				particleEmitters[ids[1]].setPositionWithFlags(origin.x, origin.y, true, false);
				// The center meeting point sits 40 px from mid-screen toward the attacker's side;
				// on a 1080 px screen a left attack aims at 580 and a right attack at 500.
				float cx = -40f;
				if (left) cx = 40f;

				// Both lead emitters get the same point move with duration cd, so they travel
				// together.
				eff.startPointMove(particleEmitters[ids[0]], 1, 0, cd);
				eff.startPointMove(particleEmitters[ids[1]], 1, 0, cd);

				if (center) {
					eff.startMoveX(particleEmitters[ids[0]], (StartScreen.screenWidth / 2) + cx);
					eff.startMoveX(particleEmitters[ids[1]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
					eff.startMoveX(particleEmitters[ids[1]], tar.x);
				}

				animTrig[0] = true;
			} else time -= d;
		} else if (!animTrig[1]) {
			// eff.active for the lead slot turns false when its move ends, which is the signal
			// that the projectiles have arrived.
			if (!eff.active[ids[0]]) {
				if (center) {
					if (dual) loopSounds.play(loopSounds.channelSound, 0.7f);
					particleEmitters[ids[2]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[2]].setActive(true);
					particleEmitters[ids[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[3]].setActive(true);
					if (dual) {
						particleEmitters[ids[6]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
						particleEmitters[ids[6]].setActive(true);
					}
				} else animTrig[2] = true;

				animTrig[1] = true;
			}
		} else if (!animTrig[2]) {
			if (idle < 0) {
				// Playing the channel loop at volume 0 silences it when the channel ends.
				loopSounds.play(loopSounds.channelSound, 0f);
				particleEmitters[ids[2]].stopEmitting();
				particleEmitters[ids[3]].stopEmitting();
				if (dual) particleEmitters[ids[6]].stopEmitting();
				// fin decides whether the projectiles continue to the target; otherwise all
				// emitters fade over 70 and the sequence finishes here, skipping impact and hurt.
				if (fin) {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
					eff.startMoveX(particleEmitters[ids[1]], tar.x);
					animTrig[2] = true;
				} else {
					particleEmitters[ids[0]].stopEmitting();
					particleEmitters[ids[1]].stopEmitting();
					tri = true;
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] > -1) eff.startFade(particleEmitters[ids[i]], 0, 70);
					}
					finish();
				}
			} else idle -= d;
		} else if (!animTrig[3]) {
			if (!eff.active[ids[0]]) {
				// ani is matched by substring, so the first of hit, dodged or miss that it
				// contains wins; if none match, only the timer is reset.
				if (ani.contains("hit")) {
					sounds.play(sounds.volleyHitSound, 0.7f);
					if (!dual) {
						// Damage comes from dmg[0][0] parsed as a number and negated, for example
						// "25" becomes -25; a non-numeric string makes Float.valueOf throw
						// NumberFormatException. Dual attacks apply no damage here.
						Float dd = Float.valueOf(dmg[0][0]);
						applyDamage(dd * -1f);
					}
					particleEmitters[ids[4]].setPositionWithFlags(particleEmitters[ids[0]].getX(), particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[4]].setActive(true);
					particleEmitters[ids[5]].setPositionWithFlags(particleEmitters[ids[0]].getX(), particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[5]].setActive(true);
				} else if (ani.contains("dodged")) {
					// On a dodge or miss the projectiles keep moving to (tar.x - origin.x) * 2,
					// for example 1200 when origin.x is 200 and tar.x is 800.
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[ids[1]], (tar.x - origin.x) * 2);
				} else if (ani.contains("miss")) {
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[ids[1]], (tar.x - origin.x) * 2);
				}
				// Gives 1500 of elapsed time before the hurt stage runs.
				time = 1500;
				animTrig[3] = true;
			}
		} else if (!animTrig[4]) {
			if (time < 0) {
				if (ani.contains("hit")) {
					particleEmitters[ids[0]].stopEmitting();
					particleEmitters[ids[1]].stopEmitting();
				}
				af[0][1] = 1;
				af[7][1] = 1;
				fireTrigger("_ANIMATION_HURT");
				// Restarts the countdown for the final stage, whose fade starts once time drops
				// below fadeStart.
				time = 1500;
				animTrig[4] = true;
			} else time -= d;
		} else if (!animTrig[5]) {
			// The fade is issued once, when the remaining time crosses fadeStart; after that, tri
			// stops it from restarting each frame.
			if (time < fadeStart && !tri) {
				tri = true;
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) eff.startFade(particleEmitters[ids[i]], 0, 34);
				}
			}
			// After the countdown ends, every owned emitter is deactivated before finish, so none
			// keeps drawing.
			if (time < 0) {
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) particleEmitters[ids[i]].setActive(false);
				}
				finish();
			} else time -= d;
		}
	}

	/**
	 * Stage machine for the barrage layout with one lead emitter; the trail in slot 1 serves as
	 * the channel effect, slot 2 as the impact flash and slot 3 as the dual aura.
	 */
	private void updateSimple(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EffectPlayer eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[ids[0]].getCount());

		/*
		0 - launch (cast spell, volley, etc)
		1 - projectile reached the target
		2 - casting effect done
		3 - impact (hit, dodge or miss), hurt animation on a hit
		4 - fade out and finish
		*/

		if (!animTrig[0]) {
			if (time < 0) {
				particleEmitters[ids[0]].setActive(true);
				particleEmitters[ids[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				float cx = -40f;
				if (left) cx = 40f;

				eff.startPointMove(particleEmitters[ids[0]], 1, 0, cd);

				if (center) {
					eff.startMoveX(particleEmitters[ids[0]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
				}

				animTrig[0] = true;
			} else time -= d;
		} else if (!animTrig[1]) {
			if (!eff.active[ids[0]]) {
				if (center) {
					if (dual) loopSounds.play(loopSounds.channelSound, 0.7f);
					particleEmitters[ids[1]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[1]].setActive(true);
					if (dual) {
						// In dual mode the aura in slot 3 is shown with the channel; without dual,
						// slot 3 is -1 and is never touched here.
						particleEmitters[ids[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
						particleEmitters[ids[3]].setActive(true);
					}
				} else animTrig[2] = true;

				animTrig[1] = true;
			}
		} else if (!animTrig[2]) {
			if (idle < 0) {
				loopSounds.play(loopSounds.channelSound, 0f);
				particleEmitters[ids[1]].stopEmitting();
				if (dual) particleEmitters[ids[3]].stopEmitting();
				if (fin) {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
					animTrig[2] = true;
				} else {
					// Without fin the projectile stops emitting and the sequence finishes at once,
					// with no fade step.
					particleEmitters[ids[0]].stopEmitting();
					finish();
				}
			} else idle -= d;
		} else if (!animTrig[3]) {
			if (!eff.active[ids[0]]) {
				af[0][1] = 1;
				af[7][1] = 1;
				if (ani.contains("hit")) {
					sounds.play(sounds.impactSound, 0.7f);
					// On a hit, impact sound, flash, damage and hurt trigger all happen in this
					// one stage, unlike updatePhase, which delays the hurt.
					particleEmitters[ids[0]].stopEmitting();

					particleEmitters[ids[2]].setPositionWithFlags(particleEmitters[ids[0]].getX(), particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[2]].setActive(true);
					if (!dual) {
						Float dd = Float.valueOf(dmg[0][0]);
						applyDamage(dd * -1f);
					}
					fireTrigger("_ANIMATION_HURT");
				} else if (ani.contains("dodged")) {
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
				} else if (ani.contains("miss")) {
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
				}
				time = 1500;
				// Non-hits wait 3200 instead of 1500, so a dodged or missed projectile keeps
				// flying longer before the fade.
				if (!ani.contains("hit")) time = 3200;
				animTrig[3] = true;
			}
		} else if (!animTrig[4]) {
			if (time < fadeStart && !tri) {
				tri = true;
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) eff.startFade(particleEmitters[ids[i]], 0, 34);
				}
			}
			if (time < 0) {
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) particleEmitters[ids[i]].setActive(false);
				}
				finish();
			} else time -= d;
		}
	}

	/**
	 * Stage machine for the volley layout that, unlike updatePhase, applies no damage and calls
	 * resetState after the hurt trigger.
	 */
	private void updateComplex(ParticleEmitter[] particleEmitters, Sprite[] sprites, SpriteGroup view, EffectPlayer eff, float d) {
		advanceFrame(sprites, view, d);

		processSprite(eff, particleEmitters[ids[0]].getCount());
		processSprite(eff, particleEmitters[ids[1]].getCount());

		if (!animTrig[0]) {
			if (time < 0) {
				particleEmitters[ids[0]].setActive(true);
				particleEmitters[ids[0]].setPositionWithFlags(origin.x, origin.y, true, false);
				particleEmitters[ids[1]].setActive(true);
				particleEmitters[ids[1]].setPositionWithFlags(origin.x, origin.y, true, false);
				float cx = -40f;
				if (left) cx = 40f;

				eff.startPointMove(particleEmitters[ids[0]], 1, 0, cd);
				eff.startPointMove(particleEmitters[ids[1]], 1, 0, cd);

				if (center) {
					eff.startMoveX(particleEmitters[ids[0]], (StartScreen.screenWidth / 2) + cx);
					eff.startMoveX(particleEmitters[ids[1]], (StartScreen.screenWidth / 2) + cx);
				} else {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
					eff.startMoveX(particleEmitters[ids[1]], tar.x);
				}

				animTrig[0] = true;
			} else time -= d;
		} else if (!animTrig[1]) {
			if (!eff.active[ids[0]]) {
				if (center) {
					if (dual) loopSounds.play(loopSounds.channelSound, 0.7f);
					particleEmitters[ids[2]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[2]].setActive(true);
					particleEmitters[ids[3]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[3]].setActive(true);
					if (dual) {
						particleEmitters[ids[6]].setPositionWithFlags(StartScreen.screenWidth / 2, particleEmitters[ids[0]].getY(), true, false);
						particleEmitters[ids[6]].setActive(true);
					}
				} else animTrig[2] = true;

				animTrig[1] = true;
			}
		} else if (!animTrig[2]) {
			if (idle < 0) {
				loopSounds.play(loopSounds.channelSound, 0f);
				particleEmitters[ids[2]].stopEmitting();
				particleEmitters[ids[3]].stopEmitting();
				if (dual) particleEmitters[ids[6]].stopEmitting();
				if (fin) {
					eff.startMoveX(particleEmitters[ids[0]], tar.x);
					eff.startMoveX(particleEmitters[ids[1]], tar.x);
					animTrig[2] = true;
				} else {
					// skip the impact and hurt stages, go straight to fading out
					animTrig[2] = true;
					animTrig[3] = true;
					animTrig[4] = true;
					time = 700;
					tri = true;
					for (int i = 0; i < ids.length; i++) {
						if (ids[i] > -1) eff.startFade(particleEmitters[ids[i]], 0, 70);
					}
					particleEmitters[ids[0]].stopEmitting();
					particleEmitters[ids[1]].stopEmitting();
				}
			} else idle -= d;
		} else if (!animTrig[3]) {
			if (!eff.active[ids[0]]) {
				if (ani.contains("hit")) {
					sounds.play(sounds.volleyHitSound, 0.7f);
					particleEmitters[ids[4]].setPositionWithFlags(particleEmitters[ids[0]].getX(), particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[4]].setActive(true);
					particleEmitters[ids[5]].setPositionWithFlags(particleEmitters[ids[0]].getX(), particleEmitters[ids[0]].getY(), true, false);
					particleEmitters[ids[5]].setActive(true);
				} else if (ani.contains("dodged")) {
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[ids[1]], (tar.x - origin.x) * 2);
				} else if (ani.contains("miss")) {
					eff.startMoveX(particleEmitters[ids[0]], (tar.x - origin.x) * 2);
					eff.startMoveX(particleEmitters[ids[1]], (tar.x - origin.x) * 2);
				}
				time = 1500;
				animTrig[3] = true;
			}
		} else if (!animTrig[4]) {
			// The hurt trigger and resetState run only on a hit; dodges and misses still wait the
			// same 1500 before the final stage.
			if (time < 0) {
				if (ani.contains("hit")) {
					particleEmitters[ids[0]].stopEmitting();
					particleEmitters[ids[1]].stopEmitting();
					fireTrigger("_ANIMATION_HURT");
					resetState();
				}
				af[0][1] = 1;
				af[7][1] = 1;
				time = 1500;
				animTrig[4] = true;
			} else time -= d;
		} else if (!animTrig[5]) {
			if (time < fadeStart && !tri) {
				tri = true;
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) eff.startFade(particleEmitters[ids[i]], 0, 34);
				}
			}
			if (time < 0) {
				for (int i = 0; i < ids.length; i++) {
					if (ids[i] > -1) particleEmitters[ids[i]].setActive(false);
				}
				finish();
			} else time -= d;
		}
	}
}
