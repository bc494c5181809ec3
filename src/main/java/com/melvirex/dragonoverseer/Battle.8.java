/*
 * Applies the updates that worker code posts to the battle screen's main thread, through four
 * handlers that read and change the activity's shared fields. BattleHandler handles named triggers
 * carrying a float modifier: it changes health and mana, adds log entries, sets animation layers
 * on the two combatants, redraws the turn timer, sends the current skill when time runs out, and
 * shows the result screens in two stages. ActionHandler maps integer codes to small UI changes.
 * PollHandler handles status-poll and concede responses, with retry delays and an app restart
 * after repeated authentication failures. PointsHandler positions two scrolling views from
 * fixed-point coordinates. The flags turnSubmitted, attackPending and canSelect decide which path
 * may send a turn, so it is not sent twice.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds the state shared by the nested handlers; each handler keeps only a weak reference to this
 * activity and reads these fields directly.
 */
public class Battle extends GameBaseActivity {

	int actionCount;
	Context context;
	boolean inputLocked;
	ItemStore skill;
	boolean awaitingResult;
	boolean animating;
	int selectedIndex;
	BonusSystem bonusSystem;
	int attackerSlot;
	int defenderSlot;
	ColorMatrixColorFilter colorFilter;
	/**
	 * When set, the next status-poll response sends a concede request instead of being processed,
	 * and the flag is cleared.
	 */
	volatile boolean running2 = false;
	volatile boolean battleOver = false;
	volatile boolean animationsPending = false;
	volatile boolean conceded = false;
	/**
	 * Stops automatic turn submission on every timeout path. With battleView.battleFinished it
	 * enables the result screens, and it can cancel positive health updates.
	 */
	volatile boolean attackPending = false;
	boolean paused = false;
	boolean reconnecting = false;
	boolean canSelect = true;
	/**
	 * Set after each turn request is sent and checked before every automatic submission, so one
	 * path cannot resend a turn that another path already sent.
	 */
	boolean turnSubmitted = false;
	boolean finished2 = false;
	volatile boolean active = true;
	boolean effectSelecting = false;
	/**
	 * Used here as the result-screen stage: 1 shows the outcome banner and then moves to 2, and 2
	 * shows the detail screen once finished2 is set.
	 */
	int turnNumber = 1;
	boolean dragging = false;
	/**
	 * winner is matched with contains against "player", "opponent" and "draw"; endReason is
	 * matched against "levelup", "expgained" and "skilllearned".
	 */
	String winner = "", endReason = "", battleId2 = "", battleMode = "DEFAULT", lastLog = "";
	/**
	 * The skill sent by automatic submission; its cost is parsed with Float.valueOf, so it must be
	 * a numeric string. On a concede it is replaced by skillSlots[0].
	 */
	ItemStore currentSkill = new ItemStore(Battle.this, "1101");

	String[] chosenTargets = new String[8], chosenEffects = new String[8];
	String battleLog = "";

	int barMaxWidth = 180;
	float healthBarTarget = 0.0f, lastProgress = 0.0f;

	ItemStore[] skillSlots = new ItemStore[22];
	int lastSkill = 0;

	/**
	 * Sprite slots used here: 4 is the turn timer, 5 the outcome banner, and 6 and 7 the result
	 * detail screen.
	 */
	int[] buttonViewIndices = new int[20];
	int[][] frameIds = new int[5][8];
	/**
	 * Sprite indices of the two combatants; animation triggers choose entry 0 or 1 from the
	 * message modifier.
	 */
	int[] damageIndices = new int[2];
	int[] controlOffsets = new int[2];
	int[] barrierIndices = new int[2];
	int[] spriteIndices = new int[70];
	int[] barIds = new int[20];
	/**
	 * When a side's entry is above 0, the odd layers (1, 3, 5, 7, 9) are set alongside the even
	 * ones for that side's sprite.
	 */
	int[] labelIndices = new int[2];
	View[] unitViews = new View[20];

	private final BattleHandler resultHandler = new BattleHandler(this);

	private static class HandlerBase extends Handler {

	    private final WeakReference<Battle> battleRef;

	    public HandlerBase(Battle mContext) {
	        battleRef = new WeakReference<>(mContext);
	    }
	}

	/**
	 * Reads "trigger", "modifier" and "logEntryNr" from each message. Triggers are tested with
	 * contains, in order, so the first matching branch wins. The timer redraw and the
	 * result-screen check run on every message, whatever the trigger.
	 */
	private static class BattleHandler extends Handler {
		private final WeakReference<Battle> battleRef;

		public BattleHandler(Battle mContext) {
			battleRef = new WeakReference<>(mContext);
		}

		@Override
		public void handleMessage(Message msg) {

			Battle battle = battleRef.get();
			Bundle bundle = msg.getData();
			String serverResponse = bundle.getString("trigger");
			float progressValue = bundle.getFloat("modifier");
			String resultId = bundle.getString("logEntryNr");

			// Integer division truncates, e.g. 4999 ms gives 4 seconds, so the last partial second
			// already counts as 0.
			int secondsLeft = battle.battleView.remainingTimeMs / 1000;

			if (serverResponse != null) {
				if (serverResponse.contains("_UPDATEHEALTH")) {
					// A positive health change is dropped while attackPending is set, the opponent
					// still has health and winner is exactly "opponent"; negative changes always
					// apply.
					if (progressValue > 0) {
						if (battle.attackPending && battle.battleView.opponentHealth > 0 && String.valueOf(battle.winner).equals("opponent")) {
							progressValue = 0;
						}
					}
					battle.battleView.health += progressValue;
					battle.updateHealthBar();
				} else if (serverResponse.contains("_UPDATEMANA")) {
					battle.battleView.mana += progressValue;
					battle.updateManaBar();
				} else if (serverResponse.contains("_FINALIZETURN")) {
					// logEntryNr is kept as a decimal string that is parsed, incremented and
					// stored back, e.g. "7" becomes "8". A non-numeric value throws
					// NumberFormatException.
					battle.battleView.logEntryNr = String.valueOf(Integer.valueOf(battle.battleView.logEntryNr) + 1);
					battle.battleView.logEntries.put(String.valueOf(battle.battleView.logEntryNr), "Turn " + battle.battleView.turn + ":");
					battle.battleView.showLogEntry(battle.battleView.logEntryNr);
					// commitStats runs only when battleLog has no "_TURN:" marker; with the
					// marker, applyTurnLog runs instead and no submission happens.
					if (!battle.battleLog.contains("_TURN:")) {battle.commitStats();}
					if (battle.battleLog.contains("_TURN:")) {
						battle.applyTurnLog();
					} else if (secondsLeft <= 0 && !battle.turnSubmitted && !battle.attackPending) {
						battle.battleView.sprites[battle.attackerSlot].setVisible(false);
						battle.battleView.sprites[battle.defenderSlot].setVisible(false);
						// The cost comes off both the current and target mana, e.g. a cost of "15"
						// takes mana 50 down to 35.
						battle.battleView.mana -= Float.valueOf(battle.currentSkill.cost);
						battle.battleView.manaTarget -= Float.valueOf(battle.currentSkill.cost);
						battle.updateManaBar();
						battle.hideBars();
						battle.battleView.submittedTurn = battle.battleView.turn;
						battle.battleView.submittedSkillId = String.valueOf(battle.currentSkill.skillId);
						battle.creatureA.setAction("Request");
						// The request carries the turn, skill id, serialized state, whole seconds
						// left and battleId2.
						battle.creatureA.prepareTurn(battle.battleView.turn, battle.currentSkill.skillId,
									battle.serialize(),
									(battle.battleView.remainingTimeMs / 1000),
									battle.battleId2);
						battle.creatureA.sendRequest();
						battle.background.schedule(2, StartScreen.uiScale);
						battle.turnSubmitted = true;
					}
				} else if (serverResponse.contains("_FINALIZECHOOSESKILL")) {
					battle.battleView.logEntryNr = String.valueOf(Integer.valueOf(battle.battleView.logEntryNr) + 1);
					battle.battleView.logEntries.put(String.valueOf(battle.battleView.logEntryNr), "Turn " + battle.battleView.turn + ":");
					battle.battleView.showLogEntry(battle.battleView.logEntryNr);
					if (!battle.battleLog.contains("_TURN:")) {battle.commitStats();}
					if (battle.battleLog.contains("_TURN:")) {
						battle.applyTurnLog();
					} else if (!battle.turnSubmitted && !battle.attackPending) {
						battle.battleOver = true;
						battle.setGrayscale(false);
						battle.battleView.sprites[battle.attackerSlot].setVisible(false);
						battle.battleView.sprites[battle.defenderSlot].setVisible(false);
						battle.battleView.mana -= Float.valueOf(battle.currentSkill.cost);
						battle.battleView.manaTarget -= Float.valueOf(battle.currentSkill.cost);
						battle.updateManaBar();
						battle.hideBars();
						battle.battleView.submittedTurn = battle.battleView.turn;
						battle.battleView.submittedSkillId = String.valueOf(battle.currentSkill.skillId);
						battle.creatureA.setAction("Request");
						battle.creatureA.prepareTurn(battle.battleView.turn, battle.currentSkill.skillId,
									battle.serialize(),
									(battle.battleView.remainingTimeMs / 1000),
									battle.battleId2);
						battle.creatureA.sendRequest();
						battle.background.schedule(2, StartScreen.uiScale);
						battle.turnSubmitted = true;
					}
				} else if (serverResponse.contains("_DURATIONVISUALS")) {
					battle.battleView.updateDurationVisuals();
				} else if (serverResponse.contains("_UPDATELOG")) {
					battle.battleView.showLogEntry(resultId);
				} else if (serverResponse.contains("_ANIMATION_HURT")) {
					// Hurt and death use the truncated modifier as the side directly, so 0 and 1
					// pick damageIndices[0] and [1]. Hurt sets layers 2 and 3.
					int frameIndex = battle.battleView.sprites[battle.damageIndices[(int)progressValue]].getFrameIndex();
					// Layers are changed only when the sprite reports a frame index that is not
					// negative.
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(2,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(3,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_PROJECTILE")) {
					// Projectile, freeze and spell target the other side: |m - 1| maps modifier 0
					// to side 1 and 1 to side 0.
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].getFrameIndex();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(4,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(5,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_FREEZE_PROJECTILE")) {
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].getFrameIndex();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(4,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(5,-1,frameIndex,true);}
						// After setting the projectile layers, freeze also starts animation 17 on
						// the target.
						battle.battleView.sprites[battle.damageIndices[animType]].setAnimation(17);
					}
				} else if (serverResponse.contains("_ANIMATION_UNFREEZE")) {
					// Modifier 0 gives side 1 and modifier 1 gives side 0. Modifier 2 gives side 1
					// and then flips to side 0.
					int animType = Math.abs((int)progressValue - 1);
					// A modifier above 1 unfreezes both sides
					boolean animType1 = (int)progressValue > 1;
					// A side still marked in frozen[] keeps its animation; only unfrozen sides are
					// reset.
					if (!battle.battleView.frozen[animType]) {battle.battleView.sprites[battle.damageIndices[animType]].resetAnimation();}
					if (animType1) {
						animType = Math.abs(animType - 1);
						if (!battle.battleView.frozen[animType]) {battle.battleView.sprites[battle.damageIndices[animType]].resetAnimation();}
					}
				} else if (serverResponse.contains("_ANIMATION_SPELL")) {
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].getFrameIndex();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(6,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setLayerFrame(7,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_DEATH")) {
					int frameIndex = battle.battleView.sprites[battle.damageIndices[(int)progressValue]].getFrameIndex();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(8,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setLayerFrame(9,-1,frameIndex,true);}
						// Side 1 starts animation 1 on death, and the other side starts animation
						// 21.
						if ((int)progressValue == 1) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setAnimation(1);}
						else {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setAnimation(21);}
					}
				} else if (serverResponse.contains("_FROZEN")) {
					battle.battleView.updateFrozenState();
				}
			}

			// Turn timer display
			Sprite uiElement;
			String str_1;
			int textColor;
			Typeface textFont;
			float textOffset;
			// Above 1000 seconds the timer shows an infinity sign; from 11 to 1000, 6 to 10 and 1
			// to 5 it shows the number in different colours. At 0 or less it shows "0".
			if (secondsLeft > 1000) {
				uiElement = battle.battleView.sprites[battle.buttonViewIndices[4]];
				str_1 = String.valueOf('\u221e');
				textColor = -1;
				textFont = StartScreen.semiboldFont;
				textOffset = 0.07f;
			} else if (secondsLeft > 10) {
				uiElement = battle.battleView.sprites[battle.buttonViewIndices[4]];
				str_1 = String.valueOf(secondsLeft);
				textColor = -1;
				textFont = StartScreen.semiboldFont;
				textOffset = 0.0f;
			} else if (secondsLeft > 5) {
				uiElement = battle.battleView.sprites[battle.buttonViewIndices[4]];
				str_1 = String.valueOf(secondsLeft);
				textColor = -1989857;
				textFont = StartScreen.semiboldFont;
				textOffset = 0.0f;
			} else if (secondsLeft > 0) {
				uiElement = battle.battleView.sprites[battle.buttonViewIndices[4]];
				str_1 = String.valueOf(secondsLeft);
				textColor = -2023649;
				textFont = StartScreen.semiboldFont;
				textOffset = 0.0f;
			} else {
				// At zero, the turn is sent only if the timer sprite's first attribute parses to a
				// positive number, attackPending is clear and selection is still allowed.
				if (Integer.valueOf(battle.battleView.sprites[battle.buttonViewIndices[4]].attributes[0][0]) > 0) {
					if (!battle.attackPending) {
						battle.battleOver = true;
						battle.setGrayscale(false);
						battle.battleView.sprites[battle.attackerSlot].setVisible(false);
						battle.battleView.sprites[battle.defenderSlot].setVisible(false);
						if (battle.canSelect) {
							if (!battle.turnSubmitted) {
								battle.battleView.mana -= Float.valueOf(battle.currentSkill.cost);
								battle.battleView.manaTarget -= Float.valueOf(battle.currentSkill.cost);
								battle.updateManaBar();
								battle.hideBars();
								battle.battleView.submittedTurn = battle.battleView.turn;
								battle.battleView.submittedSkillId = String.valueOf(battle.currentSkill.skillId);
								battle.creatureA.setAction("Request");
								battle.creatureA.prepareTurn(battle.battleView.turn, battle.currentSkill.skillId,
											battle.serialize(),
											(battle.battleView.remainingTimeMs / 1000),
											battle.battleId2);
								battle.creatureA.sendRequest();
								battle.background.schedule(2, StartScreen.uiScale);
								battle.turnSubmitted = true;
							}
						}
					}
                }
				uiElement = battle.battleView.sprites[battle.buttonViewIndices[4]];
				textColor = -2023649;
				textFont = StartScreen.semiboldFont;
				textOffset = 0.4f;
				str_1 = "0";
			}
			uiElement.setText(0,str_1,textColor,48,textFont,textOffset,1.4f,0.035f);
			// Battle result screens
			if (battle.attackPending && battle.battleView.battleFinished) {
				if (battle.battleView.animationsFinished) {
					// Stage 1 plays a sound only for a win or a loss, cancels background tasks 3
					// and 4, and plays the outcome animation unless the result is a draw.
					if (Integer.valueOf(battle.turnNumber).equals(1)) {
						if (battle.winner.contains("player")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].showVariant(0);
							battle.releasable.play(battle.releasable.victorySound, 0.7f);
						} else if (battle.winner.contains("opponent")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].showVariant(1);
							battle.releasable.play(battle.releasable.defeatSound, 0.7f);
						} else if (battle.winner.contains("draw")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].showVariant(2);
						}
						battle.battleView.sprites[battle.buttonViewIndices[5]].setVisible(true);
						battle.background.cancel(3);
						battle.background.cancel(4);
						battle.setGrayscale(false);
						if (!battle.winner.contains("draw")) {battle.battleView.showOutcomeAnimation();}
						battle.turnNumber++;

					} else if (Integer.valueOf(battle.turnNumber).equals(2)) {
						if (battle.finished2) {
							if (battle.winner.contains("player")) {
								if (battle.endReason.contains("levelup")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].showVariant(0);
								} else if (battle.endReason.contains("expgained")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].showVariant(2);
								} else if (battle.endReason.contains("skilllearned")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].showVariant(3);
								}
							} else if (battle.winner.contains("opponent")) {
								battle.battleView.sprites[battle.buttonViewIndices[7]].showVariant(1);
							} else if (battle.winner.contains("draw")) {
								battle.battleView.sprites[battle.buttonViewIndices[5]].showVariant(2);
							}
							battle.battleView.sprites[battle.buttonViewIndices[6]].setVisible(true);
							if (!battle.winner.contains("draw")) {battle.battleView.sprites[battle.buttonViewIndices[7]].setVisible(true);}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps the integer "trigger" to an action: 0 refreshes, 1 hides the popup, 2 shows the loader,
	 * 3 clears battleOver and grays the screen, 4 only grays it, and 5 sets active. Other codes do
	 * nothing.
	 */
	private static class ActionHandler extends Handler {

		private final WeakReference<Battle> battleRef;

		public ActionHandler(Battle mContext) {
			battleRef = new WeakReference<>(mContext);
		}

		@Override
		public void handleMessage(Message msg) {

			Battle battle = battleRef.get();
			Bundle bundle = msg.getData();
			int serverResponse = bundle.getInt("trigger");

			if (Integer.valueOf(serverResponse) == 0) {
				battle.refreshBattle();
			} else if (Integer.valueOf(serverResponse) == 1) {
				battle.hidePopup();
			} else if (Integer.valueOf(serverResponse) == 2) {
				if (battle.battleView != null) {
					// The loader sprite is shown only when the view and its slot exist, because
					// this message can arrive before the view is built.
					if (battle.battleView.sprites[battle.loaderIndex.intValue()] != null) {battle.battleView.sprites[battle.loaderIndex.intValue()].setVisible(true);}
				}
			} else if (Integer.valueOf(serverResponse) == 3) {
				battle.battleOver = false;
				battle.setGrayscale(true);
			} else if (Integer.valueOf(serverResponse) == 4) {
				battle.setGrayscale(true);
			} else if (Integer.valueOf(serverResponse) == 5) {
				battle.active = true;
			}
		}
	}

	/**
	 * Every response first clears all flags, cancels background task 2, hides the loader and logs
	 * the trigger. Only "_statusmonitor" and "_updateconcede" responses are then handled.
	 */
	private static class PollHandler extends Handler {

		private final WeakReference<Battle> battleRef;

		public PollHandler(Battle mContext) {
			battleRef = new WeakReference<>(mContext);
		}

		@Override
		public void handleMessage(Message msg) {

			Battle battle = battleRef.get();
			Bundle bundle = msg.getData();
			String serverResponse = bundle.getString("trigger");
			String capturedText;

			battle.setAllFlags(false);

			if (battle.background != null) {
				battle.background.cancel(2);
			}

			if (battle.battleView != null) {
				if (battle.battleView.sprites[battle.loaderIndex.intValue()] != null) {battle.battleView.sprites[battle.loaderIndex.intValue()].setVisible(false);}
			}

			DebugLog.logVerbose("Trigger:",serverResponse);

			if (serverResponse.contains("_statusmonitor")) {
				// A pending concede takes priority, so the status result is ignored and a concede
				// request is sent.
				if (battle.running2) {
					battle.running2 = false;
					battle.creatureB.setRunning(false);
					battle.creatureB.setAction("Request");
					battle.creatureB.prepareConcede();
					battle.creatureB.sendRequest();
					battle.background.schedule(2, 0);
					return;
				} else {
					boolean fail = serverResponse.contains("FAIL");
					battle.setAllFlags(false);
					if (fail) {
						// Authentication is retried up to five times before the app restarts
						if (String.valueOf(battle.creatureB.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureB.retryCount < 5) {
							battle.creatureB.setAction("Request");
							battle.creatureB.prepareStatusPoll();
							battle.creatureB.retryAfter((battle.creatureA.retryCount * 0.45f + 0.2f), true);
							battle.background.schedule(2, 0);
							return;
						} else if (String.valueOf(battle.creatureB.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureB.retryCount >= 5) {
							battle.creatureB.setRunning(false);
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						} else if (serverResponse.contains("FAIL_client")) {
							battle.creatureB.setAction("Request");
							battle.creatureB.prepareStatusPoll();
							battle.creatureB.retryAfter(1.5f, true);
							battle.background.schedule(2, 0);
							return;
						} else if (serverResponse.contains("FAIL_server")) {
							battle.creatureB.setAction("Request");
							battle.creatureB.prepareStatusPoll();
							battle.creatureB.retryAfter(1.5f, true);
							battle.background.schedule(2, 0);
							return;
						}
					} else {
						capturedText = battle.creatureB.status;
						//If state is timeout or error...
						if (String.valueOf(capturedText).equals("timeout") || String.valueOf(capturedText).equals("ERROR")) {
							battle.creatureB.setAction("Request");
							battle.creatureB.prepareStatusPoll();
							battle.creatureB.retryAfter(1.5f, true);
						} else if (String.valueOf(capturedText).equals("concede")) {
							// Opponent has conceded
							DebugLog.logVerbose("opponent conceded:", String.valueOf(capturedText));
							battle.battleOver = true;
							// Slot 0 is read into currentSkill before clearSkillSlots runs, so the
							// forced turn still has a skill to send.
							battle.currentSkill = battle.skillSlots[0];
							battle.clearSkillSlots();

							// The forced turn is sent without deducting mana. If selection is no
							// longer allowed, the skill selection is closed instead.
							if (battle.canSelect) {
								if (!battle.turnSubmitted) {
									battle.creatureA.setAction("Request");
									battle.creatureA.prepareTurn(battle.battleView.turn, battle.currentSkill.skillId,
											battle.serialize(),	(battle.battleView.remainingTimeMs / 1000),	battle.battleId2);
									battle.creatureA.sendRequest();
									battle.background.schedule(2, StartScreen.uiScale);
									battle.turnSubmitted = true;
								}
							} else {
								battle.battleView.closeSkillSelection();
							}
						}
					}
					// Reached by every status path that does not return early, including the
					// timeout retry.
					battle.creatureB.setRunning(false);
				}
			} else if (serverResponse.contains("_updateconcede")) {
				// A confirmed concede sets conceded. If creatureA is still running, it sends slot
				// 0's skill the same way as an opponent concede and then sets battleOver.
				if (!serverResponse.contains("FAIL")) {
					battle.conceded = true;
					if (!battle.creatureA.stopped) {
						battle.currentSkill = battle.skillSlots[0];
						battle.clearSkillSlots();

						if (battle.canSelect) {
							if (!battle.turnSubmitted) {
								battle.creatureA.setAction("Request");
								battle.creatureA.prepareTurn(battle.battleView.turn, battle.currentSkill.skillId,
											battle.serialize(),
											(battle.battleView.remainingTimeMs / 1000),
											battle.battleId2);
								battle.creatureA.sendRequest();
								battle.background.schedule(2, StartScreen.uiScale);
								battle.turnSubmitted = true;
							}
						} else {
							battle.battleView.closeSkillSelection();
						}
						battle.battleOver = true;
					}
					battle.creatureB.setRunning(false);
					battle.setAllFlags(false);
				} else if (serverResponse.contains("FAIL")) {
					// Uses the same retry scheme as the status poll but prepares the concede
					// request again, so a failed concede is retried rather than dropped.
					if (String.valueOf(battle.creatureB.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureB.retryCount < 5) {
						battle.creatureB.setAction("Request");
						battle.creatureB.prepareConcede();
						battle.creatureB.retryAfter((battle.creatureA.retryCount * 0.45f + 0.2f), true);
						battle.background.schedule(2, 0);
					} else if (String.valueOf(battle.creatureB.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureB.retryCount >= 5) {
						battle.setAllFlags(false);
						battle.creatureB.setRunning(false);
						battle.onPause();
						AppRestarter.restartApp(battle);
					} else if (serverResponse.contains("FAIL_client")) {
						battle.creatureB.setAction("Request");
						battle.creatureB.prepareConcede();
						battle.creatureB.retryAfter(1.5f, true);
						battle.background.schedule(2, 0);
					} else if (serverResponse.contains("FAIL_server")) {
						battle.creatureB.setAction("Request");
						battle.creatureB.prepareConcede();
						battle.creatureB.retryAfter(1.5f, true);
						battle.background.schedule(2, 0);
					} else {
						battle.setAllFlags(false);
						battle.creatureB.setRunning(false);
					}
				}
			}
		}
	}

	/**
	 * Positions the first two unit views from "CurrentViewPosX" and "CurrentViewPosY", given in
	 * tenths of a pixel, e.g. 1234 becomes 123.4.
	 */
	private static class PointsHandler extends Handler {

		private final WeakReference<Battle> battleRef;

		public PointsHandler(Battle mContext) {
			battleRef = new WeakReference<>(mContext);
		}

		@Override
		public void handleMessage(Message msg) {

			Battle battle = battleRef.get();
			Bundle bundle = msg.getData();
			int[] serverResponse = bundle.getIntArray("CurrentViewPosX");
			int[] serverResponse1 = bundle.getIntArray("CurrentViewPosY");

			for (int index = 0; index < 2; index++) {
				if (battle.unitViews[index] != null) {
					battle.unitViews[index].setX(serverResponse[index] / 10f);
					battle.unitViews[index].setY(serverResponse1[index]  / 10f);
					// Once a view has scrolled fully past the left edge, place it behind the other one
					if (index == 1) {
						// When a view is wholly left of the edge, it moves to the other view's x
						// plus that view's width minus 5, e.g. 100 + 300 − 5 = 395, and the
						// matching hud layer moves with it.
						if (serverResponse[index] / 10f < battle.unitViews[1].getWidth() * -1) {
							float n2 = ((serverResponse[index - 1] / 10f) + battle.unitViews[index - 1].getWidth() - 5);
							battle.unitViews[1].setX(n2);
							battle.hud.setLayerPosition(1, n2, 0);
						}
					} else if (index == 0) {
						if (serverResponse[index] / 10f < battle.unitViews[0].getWidth() * -1) {
							float n2 = ((serverResponse[index + 1]  / 10f) + battle.unitViews[index + 1].getWidth() - 5);
							battle.unitViews[0].setX(n2);
							battle.hud.setLayerPosition(0, n2, 0);
						}
					}
				}
			}
		}
	}
}
