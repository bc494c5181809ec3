/*
 * Plays scripted battle animations as small per-tick state machines. Each update method is called
 * once per tick with the battler targets, sprites, sprite group, effect player and elapsed time.
 * It first advances frames, then runs only the first stage whose phaseDone flag is still false.
 * Timed stages count timer or idleTimer down by deltaTime and act once the value goes negative.
 * Movement stages instead wait until effectPlayer.moving reports the actor's slot idle. Every
 * stage sets its own flag, so the next tick moves on. Most sequences end by fading the sprites
 * listed in spriteIds, sometimes hiding them, and calling finish().
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.os.Handler;

public class BattleSequence{
	/**
	 * Indexes into the battlers array and, for the actor in slot 0, into effectPlayer.moving;
	 * entries of -1 are skipped by the fade and hide loops.
	 */
	int[] spriteIds;
	int actionType;
	String[][] damageTable;
	String actionName;
	PointF origin;
	PointF target;
	/**
	 * Positions for the multi-target strike, read at index activeCount.
	 */
	PointF[] waypoints;
	boolean facingLeft;
	boolean centered;
	String animationName;
	/**
	 * Only column 1 of each row is written here, always set to 1. The attack variants touch rows 0
	 * and 7, so they need at least eight rows.
	 */
	int[][] animFlags;
	/**
	 * Countdown for how long the centered cast effects stay up before the actor moves on or the
	 * sequence ends.
	 */
	float idleTimer;
	/**
	 * Main countdown in deltaTime units; its start value comes from outside the update methods,
	 * and later stages reload it with fixed durations.
	 */
	float timer;
	int laneOffset;
	/**
	 * The one-time fade starts once timer drops below this; a threshold above the reloaded timer
	 * makes the fade start on the next tick.
	 */
	int threshold;
	boolean finished;
	/**
	 * Stage completion flags consumed in order; attack variants read indexes 0 to 4.
	 */
	boolean[] phaseDone;
	boolean holding;
	boolean looping;
	boolean reversed;
	boolean muted;
	boolean hidden;
	boolean started;
	/**
	 * Marks that the closing fade has been started, so the fade loop runs only once per sequence.
	 */
	volatile boolean triggered;
	int[][] counters;
	int stage;
	boolean dual;
	int[] layerIds;
	/**
	 * Selects the waypoint used by the multi-target strike; it is only read here.
	 */
	int activeCount;
	Handler handler;
	Mover animator;
	Mover castEffect;

	/**
	 * Five stages: after the delay, place the actor at origin and send it toward the target or the
	 * screen centre. When it stops, either show the cast effects at the centre or skip straight
	 * ahead. After idleTimer, either move on to the target or stop. On arrival, resolve by
	 * animationName, then fade and hide everything.
	 */
	private void updateAttackAnimation(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getSide());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(true);
				battlers[spriteIds[0]].setPosition(origin.x, origin.y, true, false);

				// With canvasWidth 800, the centred approach ends at 360, or at 440 when
				// facingLeft is set.
				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.setAnimation(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.moveTo(battlers[spriteIds[0]], StartScreen.canvasWidth / 2 + direction);
				else effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			// The actor's moving slot is keyed by the same id as its battler entry, so this waits
			// for the moveTo issued in stage 0.
			if(effectPlayer.moving[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					// In dual mode the cast sound plays and a third effect sprite, id 5, joins ids
					// 1 and 2 at the centre, level with the actor.
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setVisible(true);
					battlers[spriteIds[2]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setVisible(true);
					if(dual == true){
						battlers[spriteIds[5]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[5]].setVisible(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stop();
				battlers[spriteIds[2]].stop();
				if(dual == true) battlers[spriteIds[5]].stop();

				// When finished is false the sequence ends here, before the strike stage, so no
				// damage or hurt trigger happens.
				if(finished == true){
					effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stop();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.moving[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				// Checked in order: a name containing "hit" wins over "dodged" and "miss". The
				// other two both travel past the target; with origin.x 100 and target.x 300,
				// moveTo gets 400.
				if(animationName.contains("hit")){
					animator.play(animator.strikeSound, 0.7f);
					battlers[spriteIds[0]].stop();
					battlers[spriteIds[3]].setPosition(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[3]].setVisible(true);
					battlers[spriteIds[4]].setPosition(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[4]].setVisible(true);
					// The first damageTable cell is parsed as a float and passed negated. Dual
					// mode skips the damage call but still fires the hurt trigger.
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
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
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
				}
			}
			// Both the fade loop and this hide loop skip -1 ids, so spriteIds may hold unused
			// slots.
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setVisible(false);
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
	private void updateHitReaction(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setVisible(true);
			// Damage applies only for a "hit" name while counters[0][0] is 0 and the damage cell
			// is not empty; here the parsed value is passed without negation.
			if(animationName.contains("hit") && counters[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(false);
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
	private void updateSpecialStrike(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				animator.play(animator.strikeSound, 0.7f);
				battlers[spriteIds[0]].setVisible(true);
				battlers[spriteIds[1]].setVisible(true);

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
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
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
	private void updateSpecialStrikeAlt(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				animator.play(animator.altSpecialSound, 0.7f);
				battlers[spriteIds[0]].setVisible(true);
				battlers[spriteIds[7]].setVisible(true);

				timer = 3000;// Effect duration
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				triggered = true;

				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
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
	private void updateIdleDisplay(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		if(phaseDone[0] == false){
			battlers[spriteIds[0]].setVisible(true);
			phaseDone[0] = true;
		}
	}

	/**
	 * Same stages as updateAttackAnimation with fewer effect sprites. The centre cast uses id 1,
	 * plus id 3 in dual mode, and the impact uses id 2 with the alternate strike sound.
	 */
	private void updateAttackAnimationAlt(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getSide());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(true);
				battlers[spriteIds[0]].setPosition(origin.x, origin.y, true, false);

				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.setAnimation(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.moveTo(battlers[spriteIds[0]], StartScreen.canvasWidth / 2 + direction);
				else effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(effectPlayer.moving[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setVisible(true);
					if(dual == true){
						battlers[spriteIds[3]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[3]].setVisible(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stop();
				if(dual == true) battlers[spriteIds[3]].stop();

				if(finished == true){
					effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stop();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.moving[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				if(animationName.contains("hit")){
					animator.play(animator.altStrikeSound, 0.7f);
					battlers[spriteIds[0]].stop();
					battlers[spriteIds[2]].setPosition(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setVisible(true);
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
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
						effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
					}
				}
			}
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setVisible(false);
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
	private void updateHitReactionAlt(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setVisible(true);
			battlers[spriteIds[1]].setVisible(true);
			if(animationName.contains("hit") && counters[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(-Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(false);
				battlers[spriteIds[1]].setVisible(false);
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Same one-shot reveal as updateIdleDisplay; it never finishes on its own.
	 */
	private void updateIdleDisplayAlt(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		if(phaseDone[0] == false){
			battlers[spriteIds[0]].setVisible(true);
			phaseDone[0] = true;
		}
	}

	/**
	 * Single-sprite strike held for 3400 after the delay. It then fades with 20 instead of the 34
	 * used elsewhere, sets all flags and finishes.
	 */
	private void updateLongStrike(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				animator.play(animator.longStrikeSound, 0.7f);
				battlers[spriteIds[0]].setVisible(true);

				timer = 3400;// Effect duration
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				triggered = true;

				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 20);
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
	private void updateDamageReaction(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			for(int i = 0; i < animFlags.length; i++){
				animFlags[i][1] = 1;
			}
			battlers[spriteIds[0]].setVisible(true);
			if(animationName.contains("hit") && counters[0][0] == 0 && !String.valueOf(damageTable[0][0]).equals("")) applyDamage(-Float.valueOf(damageTable[0][0]));
			phaseDone[0] = true;
			timer = 1500;
		}
		if(phaseDone[1] == false){
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(false);
				finish();
			}else{
				timer -= deltaTime;
			}
		}
	}

	/**
	 * Identical to updateAttackAnimation apart from using heavyStrikeSound on a hit.
	 */
	private void updateHeavyAttackAnimation(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		processSprite(effectPlayer, battlers[spriteIds[0]].getSide());
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setVisible(true);
				battlers[spriteIds[0]].setPosition(origin.x, origin.y, true, false);

				float direction = -40;
				if(facingLeft) direction = 40;

				effectPlayer.setAnimation(battlers[spriteIds[0]], 1, 0, laneOffset);
				if(centered) effectPlayer.moveTo(battlers[spriteIds[0]], StartScreen.canvasWidth / 2 + direction);
				else effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(effectPlayer.moving[spriteIds[0]] == false){// Attack animation stopped
				if(centered){
					if(dual == true) castEffect.play(castEffect.castSound, 0.7f);
					battlers[spriteIds[1]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[1]].setVisible(true);
					battlers[spriteIds[2]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[2]].setVisible(true);
					if(dual == true){
						battlers[spriteIds[5]].setPosition(StartScreen.canvasWidth / 2, battlers[spriteIds[0]].getY(), true, false);
						battlers[spriteIds[5]].setVisible(true);
					}
				}else phaseDone[2] = true;
				phaseDone[1] = true;
			}
		}else if(phaseDone[2] == false){
			if(idleTimer < 0){
				castEffect.play(castEffect.castSound, 0f);
				battlers[spriteIds[1]].stop();
				battlers[spriteIds[2]].stop();
				if(dual == true) battlers[spriteIds[5]].stop();

				if(finished == true){
					effectPlayer.moveTo(battlers[spriteIds[0]], target.x);
					phaseDone[2] = true;
				}else{
					battlers[spriteIds[0]].stop();
					finish();
				}
			}else{
				idleTimer -= deltaTime;
			}
		}else if(phaseDone[3] == false){// Attacking
			if(effectPlayer.moving[spriteIds[0]] == false){
				animFlags[0][1] = 1;
				animFlags[7][1] = 1;
				if(animationName.contains("hit")){
					animator.play(animator.heavyStrikeSound, 0.7f);
					battlers[spriteIds[0]].stop();
					battlers[spriteIds[3]].setPosition(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[3]].setVisible(true);
					battlers[spriteIds[4]].setPosition(battlers[spriteIds[0]].getX(), battlers[spriteIds[0]].getY(), true, false);
					battlers[spriteIds[4]].setVisible(true);
					if(dual == false) applyDamage(-Float.valueOf(damageTable[0][0]));
					fireTrigger("_ANIMATION_HURT");
				}else if(animationName.contains("dodged")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}else if(animationName.contains("miss")){
					effectPlayer.moveTo(battlers[spriteIds[0]], (target.x - origin.x) * 2);
				}
				timer = 1500;
				if(!animationName.contains("hit")) timer = 3200;
				phaseDone[3] = true;
			}
		}else if(phaseDone[4] == false){// Finished
			if(timer < threshold && triggered == false){
				triggered = true;
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
				}
			}
			if(timer < 0){
				for(int i = 0; i < spriteIds.length; i++){
					if(spriteIds[i] > -1) battlers[spriteIds[i]].setVisible(false);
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
	private void updateMultiTargetStrike(Target[] battlers, Sprite[] sprites, SpriteGroup group, EffectPlayer effectPlayer, float deltaTime){
		advanceFrame(sprites, group, deltaTime);
		if(phaseDone[0] == false){
			if(timer < 0){
				battlers[spriteIds[1]].setPosition(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[2]].setPosition(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[1]].setVisible(true);
				battlers[spriteIds[2]].setVisible(true);
				timer = 2000;
				phaseDone[0] = true;
			}else{
				timer -= deltaTime;
			}
		}else if(phaseDone[1] == false){
			if(timer < 0){
				battlers[spriteIds[0]].setPosition(waypoints[activeCount].x, waypoints[activeCount].y, true, false);
				battlers[spriteIds[0]].setVisible(true);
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
					if(spriteIds[i] > -1) effectPlayer.fadeOut(battlers[spriteIds[i]], 0, 34);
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
}
