/*
 * Turns raw touches on the battle screen into game actions through one listener that reads and
 * writes the activity's fields. Touch-down records where and when the finger went down and decides
 * which element claims the gesture, setting one of several flags. Touch-move reads those flags to
 * scroll the skill bar, the log panel or the effect list. Touch-up treats a release as a tap only
 * when it is quick and close to the start point; it then picks skills, targets and effects, sends
 * the turn, or runs the result-screen buttons, and finally clears the per-touch flags. Skills that
 * need choices walk enemySkillNames in order and store each pick in chosenTargets or
 * chosenEffects.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.melvirex.dragonoverseer.free.R;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;

/**
 * The battle activity. Its fields carry the state of the current gesture and of the turn being
 * built, and BattleTouchListener reads and changes that state.
 */
public class Battle extends GameBaseActivity {
	/**
	 * Sprite indices of the first and last entries of the effect list. Vertical scrolling is
	 * clamped so that the first stays at or below listTop and the last ends at or above
	 * listBottom.
	 */
	int firstEffectSprite;
	int lastEffectSprite;
	/**
	 * Used as the Intent context when the manual is opened.
	 */
	Context context;
	boolean inputLocked; // true while the current touch has not been claimed yet
	/**
	 * Skill or effect entry picked on the current touch-down. A quick release turns it into
	 * activeTurn, or stores its id as a chosen effect.
	 */
	ItemStore skill;
	/**
	 * Set from enemyDragons at the same index as the skill that was picked.
	 */
	ItemStore enemyDragon;
	/**
	 * Set on release when a slot tap opens the "full" unit layout.
	 */
	boolean animating;
	boolean leveledUp; // a skill was picked on touch-down
	boolean attackPending2; // an effect was picked on touch-down
	boolean awaitingResult; // the skill bar is being dragged
	boolean dragonsShown; // the effect list is being dragged
	int playerScore; // time of the last touch-down
	int enemyScore; // time of the last touch-up
	/**
	 * Number of entries on the skill bar. Entry 0 is never moved by dragging; every drag loop
	 * starts at 1.
	 */
	int activeCount;
	BitmapTransformer bitmapScaler2;
	int playerDragonSprite;
	RotateAnimation loadingAnimation;
	/**
	 * The touch grabs the skill bar only when it lands inside this sprite and strictly between
	 * combo and rightBound.
	 */
	int activeUnitIndex;
	/**
	 * attackerSlot and defenderSlot are the two highlight sprites. defenderSlot marks the chosen
	 * skill when that skill's sprite is altHighlightSprite, and attackerSlot marks it otherwise.
	 */
	int attackerSlot;
	int altHighlightSprite;
	int defenderSlot;
	ColorMatrixColorFilter colorFilter;
	/**
	 * Unboxed in the listener's guard; touches are consumed but ignored unless this is TRUE.
	 */
	volatile Boolean finished = Boolean.FALSE;
	/**
	 * Set to true when a skip is confirmed.
	 */
	volatile boolean running2 = false;
	/**
	 * Set when the turn is sent. The send button is then ignored.
	 */
	volatile boolean battleOver = false;
	volatile boolean conceded = false;
	/**
	 * Gates all in-battle touch handling. When false, only the Android button views react.
	 */
	volatile boolean paused = false;
	/**
	 * While true, taps on the player dragon, the manual button and the skip confirm are ignored.
	 */
	volatile boolean attackPending = false;
	/**
	 * Whether the log panel sits at its open position. Release toggles it, and log scrolling needs
	 * it to be true.
	 */
	boolean panelOpen = false;
	/**
	 * The touch-down hit the panel handle (buttonViewIndices[11]). This enables log scrolling on
	 * move, but it does not claim the touch.
	 */
	boolean cardSelected = false;
	/**
	 * targetSelecting means the next quick slot tap completes a pick. effectSelecting means the
	 * next quick effect tap completes one.
	 */
	boolean targetSelecting = false;
	boolean effectSelecting = false;
	/**
	 * When false, the send tap calls showSelectionBlocked instead of sending.
	 */
	boolean canSelect = true;
	/**
	 * Once true, further send taps end the release without sending again.
	 */
	boolean requestSent = false;
	boolean finished2 = false;
	/**
	 * Enables the step button (buttonViewIndices[8]).
	 */
	volatile boolean active = true;
	/**
	 * The touch-down landed on the visible action view 0. A release inside it then does not
	 * trigger the step button.
	 */
	boolean animationsPending = false;
	int turnNumber = 1;
	boolean dragging = false;
	String tempMessage = "";
	String winner = "";
	/**
	 * Position in enemySkillNames of the pick that is needed next.
	 */
	int selectionIndex = 0;
	String battleId2 = "";
	/**
	 * Compared against "ARENA" and "CHALLENGE" to decide which result-screen buttons react.
	 */
	String battleMode = "DEFAULT";
	String lastLog = ""; // opponent name typed for a challenge
	/**
	 * activeTurn is the highlighted skill. currentSkill is what the send button submits; it only
	 * takes activeTurn once no choices are needed or all of them are made.
	 */
	ItemStore currentSkill = new ItemStore(this, "1101");
	ItemStore activeTurn = new ItemStore(this, "1101");
	/**
	 * A slot counts as free only when it holds exactly the empty string. A null entry turns into
	 * "null" through String.valueOf and is skipped.
	 */
	String[] chosenTargets = new String[8];
	String[] chosenEffects = new String[8];
	/**
	 * Pick types parsed from the active skill's targetSpec, one entry per pick. An entry equal to
	 * "" marks the end.
	 */
	String[] enemySkillNames = new String[10];
	String pendingSkill = "";
	/**
	 * Passed to findOpponent. Every new search resets arenaRank to 1, and widening the search
	 * raises arenaTier by one.
	 */
	int arenaRank = 1;
	int arenaTier = 1;
	int battlePoints = 1;
	int combo = 0; // left edge of the skill bar
	int rightBound = 0; // right edge of the skill bar
	int barMaxWidth = 180;
	/**
	 * Vertical window of the effect list. An entry is shown only when it lies entirely inside it.
	 */
	int listTop = 0;
	int listBottom = 0;
	float healthBarTarget = 0.0F; // raw x where the touch started
	float enemyBarFraction = 0.0F; // raw y where the touch started
	float lastProgress = 0.0F; // raw x of the last drag step
	float enemyLerp = 0.0F; // raw y of the last drag step
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Parallel to dragonIndices by index. isShown decides whether an entry takes room on the bar.
	 */
	ItemStore[] skillSlots = new ItemStore[22];
	ItemStore[] enemyDragons = new ItemStore[22];
	/**
	 * Effect entries, each with a spriteIndex and a group. Every element must be non-null, since
	 * touch-down tests all of them.
	 */
	ItemStore[] opponentTurns = new ItemStore[22];
	/**
	 * Slot last opened with the "simple" layout. Only effects whose group equals it scroll.
	 */
	int lastSkill = 0;
	/**
	 * Sprite indices used by role: 1/2 skip confirm and cancel, 3 send, 6 exit, 7 message height
	 * anchor, 8 step, 11–14 panel handle, text list, frame and arrows, 15/16 target prompts, 17
	 * manual.
	 */
	int[] buttonViewIndices = new int[20];
	/**
	 * Sprite indices of the skill bar entries, parallel to skillSlots.
	 */
	int[] dragonIndices = new int[50];
	int[] actionViewIndices = new int[10];
	int[][] frameIds = (int[][]) Array.newInstance(int.class, 5, 8);
	int[] damageIndices = new int[2];
	int[] controlOffsets = new int[2];
	int[] barrierIndices = new int[2];
	int[] labelIndices = new int[70];
	/**
	 * A tap on sprite 1 or 7 toggles sprites 16 and 17 together.
	 */
	int[] barIds = new int[20];
	int[] spriteIndices = new int[2];
	View[] unitViews = new View[20];
	private final BattleHandler resultHandler = new BattleHandler(this);

	/**
	 * Routes every touch on the views it is attached to. Per-gesture state lives in the outer
	 * activity's fields, so one gesture must finish (touch-up) before the next down is handled.
	 */
	public class BattleTouchListener implements View.OnTouchListener {

		/**
		 * Returns true for every event, so the view keeps getting the whole gesture even when
		 * nothing reacts. Down returns early, move returns early, and up falls through to the
		 * final return.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// The event is still consumed when this guard fails.
			if (finished && running) {

				// pauseFlag blocks a second down until the matching up clears it at its end.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !pauseFlag) {
					pauseFlag = true;
					// While inputLocked stays true the touch is unclaimed. Each hit test below
					// runs only while it is still true, so the first match wins in this order: bar
					// grab, skill entry, panel handle, effect list, slot.
					inputLocked = true;
					animationsPending = false;

					float rawX = event.getRawX();
					float rawY = event.getRawY();
					healthBarTarget = rawX;
					enemyBarFraction = rawY;
					lastProgress = rawX;
					enemyLerp = rawY;
					// Both timestamps are truncated to int the same way. Their int difference is
					// still the true gap for short taps, even when the truncated values wrap.
					playerScore = (int) System.currentTimeMillis();

					if (paused) {
						if (inputLocked) {
							// Grabbing the bar does not claim the touch. It only allows entries
							// beyond index 0 to be picked and dragged.
							if (battleView.sprites[activeUnitIndex].contains(Math.round(rawX), Math.round(rawY))
									&& rawX > combo && rawX < rightBound) {
								awaitingResult = true;
							} else if (battleView.sprites[actionViewIndices[0]].contains(Math.round(rawX), Math.round(rawY))) {
								if (battleView.sprites[actionViewIndices[0]].isVisible()) {
									animationsPending = true;
								}
							}
						}

						// Stays true unless a new skill or effect detail view opens, so any other
						// touch hides the details.
						boolean hideDetails = true;
						if (inputLocked) {
							for (int index = 0; index < activeCount; index++) {
								if (battleView.sprites[dragonIndices[index]].isVisible()
										&& battleView.sprites[dragonIndices[index]].contains(Math.round(rawX), Math.round(rawY))) {
									// only the first skill can be picked unless the skill bar was grabbed
									if (index == 0 || awaitingResult) {
										inputLocked = false;
										skill = skillSlots[index];
										enemyDragon = enemyDragons[index];
										// Touching the entry whose code equals pendingSkill hides
										// the details instead of reopening them.
										if (pendingSkill.equals(skill.getCode())) {
											hideSkillDetails();
										} else {
											// The layer is paused while details are shown. Release
											// resumes it with playLayer(0, 5.0F).
											background.pauseLayer(0);
											showSkillDetails();
											leveledUp = true;
											hideDetails = false;
										}
									}
									// The first visible entry under the finger ends the search
									// even when it cannot be picked (index above 0 without a bar
									// grab). In that case the touch stays unclaimed.
									break;
								}
							}
						}

						// Uses truncation rather than rounding for this hit test.
						if (inputLocked && battleView.sprites[buttonViewIndices[11]].contains((int) rawX, (int) rawY)) {
							cardSelected = true;
						}

						if (inputLocked) {
							if (battleView.sprites[actionViewIndices[3]].isVisible()
									&& battleView.sprites[actionViewIndices[3]].contains(Math.round(rawX), Math.round(rawY))) {
								dragonsShown = true;
							}

							boolean effectPicked = false;
							// An effect is picked only when action view 3 was also hit. Otherwise
							// the first matching entry just ends the search.
							for (int index = 0; index < opponentTurns.length; index++) {
								if (battleView.sprites[opponentTurns[index].spriteIndex].isVisible()
										&& battleView.sprites[opponentTurns[index].spriteIndex].containsInFrame(0, Math.round(rawX), Math.round(rawY), true)) {
									if (dragonsShown) {
										inputLocked = false;
										skill = opponentTurns[index];
										effectPicked = true;
									}
									break;
								}
							}
							if (effectPicked) {
								background.pauseLayer(0);
								showEffectDetails();
								attackPending2 = true;
								hideDetails = false;
							}

							// A slot is hit when the touch is within 50 dp of its centre on both
							// axes and the slot is occupied. Only the first such slot counts.
							if (!dragonsShown) {
								for (int slot = 0; slot < battleView.slotPositions.length; slot++) {
									if (Math.abs(rawX - battleView.slotPositions[slot].x) < DensityUtil.dpToPx(50)
											&& Math.abs(rawY - battleView.slotPositions[slot].y) < DensityUtil.dpToPx(50)
											&& battleView.slotOccupied[slot]) {
										hideDragonViews();
										layoutUnits("simple", slot);
										lastSkill = slot;
										inputLocked = false;
										break;
									}
								}
							}
						}

						if (hideDetails) {
							hideSkillDetails();
						}
					}

					// finger pressed within the bounds of a button
					if (event.getX() >= 0.0F && event.getX() <= view.getWidth() && event.getY() >= 0.0F
							&& event.getY() <= view.getHeight()) {
						// These coordinates are relative to the touched view, so this switch only
						// matters when the listener is attached to one of these buttons.
						switch (view.getId()) {
							case R.id.battle_button_back:
								// String.valueOf turns a null mode into "null", so these
								// comparisons never throw.
								if (String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")) {
									((ImageView) findViewById(R.id.battle_button_back)).setImageResource(R.drawable.back_pressed);
								}
								break;
							case R.id.battle_button_challenge:
								if (String.valueOf(battleMode).equals("CHALLENGE")) {
									((ImageView) findViewById(R.id.battle_button_challenge)).setImageResource(R.drawable.button_challenge_pressed);
								}
								break;
							case R.id.battle_button_tryagain:
								if (String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")) {
									((ImageView) findViewById(R.id.battle_button_tryagain)).setImageResource(R.drawable.button_retry_pressed);
								}
								break;
							case R.id.battle_button_widensearch:
								if (String.valueOf(battleMode).equals("ARENA")) {
									((ImageView) findViewById(R.id.battle_button_widensearch)).setImageResource(R.drawable.button_expand_pressed);
								}
								break;
							default:
								break;
						}
					}
					return true;
				}

				// Moves act only while paused. The flags set on touch-down choose which scroll
				// runs.
				if (event.getAction() == MotionEvent.ACTION_MOVE && !resumeFlag) {
					if (paused) {

						if (awaitingResult) {
							// Horizontal change since the last recorded step, rounded to whole
							// pixels.
							int drag = Math.round(event.getRawX() - lastProgress);

							// first and last are the outermost shown entries from index 1 upward.
							// Each falls back to 1 when no entry is shown.
							int first = 1;
							while (first < activeCount && !skillSlots[first].isShown()) {
								first++;
							}
							if (first >= activeCount) {
								first = 1;
							}

							int nextX = combo;

							int last = activeCount - 1;
							while (last >= 1 && !skillSlots[last].isShown()) {
								last--;
							}
							if (last < 1) {
								last = 1;
							}

							// Dragging right would push the first entry past combo. The shown
							// entries are instead packed from combo with 8 dp gaps; for example
							// combo 40, width 100 and a 16 px gap give x = 40, 156, 272.
							// lastProgress is not updated in this case.
							if (battleView.sprites[dragonIndices[first]].getX() + drag > combo && drag >= 0) {
								// the bar is pinned to its left edge
								for (int index = 1; index < activeCount; index++) {
									if (skillSlots[index].isShown()) {
										battleView.sprites[dragonIndices[index]].moveTo(nextX, battleView.sprites[dragonIndices[index]].getY());
										battleView.animator.setX(dragonIndices[index], nextX);
										nextX += battleView.sprites[dragonIndices[index]].getWidth() + DensityUtil.dpToPx(8);
									}
								}
							} else if (battleView.sprites[dragonIndices[last]].getX() + battleView.sprites[dragonIndices[last]].getWidth() + drag >= rightBound
									|| drag >= 0) {
								for (int index = 1; index < activeCount; index++) {
									if (skillSlots[index].isShown()) {
										battleView.sprites[dragonIndices[index]].moveTo(battleView.sprites[dragonIndices[index]].getX() + drag,
												battleView.sprites[dragonIndices[index]].getY());
										battleView.animator.setX(dragonIndices[index], battleView.animator.getX(dragonIndices[index]) + drag);
									}
								}
								enemyLerp = event.getRawY();
								lastProgress = event.getRawX();
							} else {
								// the bar is pinned to its right edge
								int right;
								// Pinned to the right. Placement starts just past the last entry's
								// right edge plus a gap, capped at screenWidth − 100, and entries
								// are laid out right to left. For example, with width 1080 and the
								// last edge at 1100, right becomes 980, and a 100 px entry with a
								// 16 px gap lands at 864.
								if (battleView.sprites[dragonIndices[last]].getX() + battleView.sprites[dragonIndices[last]].getWidth() < StartScreen.screenWidth - 100) {
									right = battleView.sprites[dragonIndices[last]].getX()
											+ (battleView.sprites[dragonIndices[last]].getWidth() + DensityUtil.dpToPx(8));
								} else {
									right = StartScreen.screenWidth - 100;
								}
								for (int index = activeCount - 1; index >= 1; index--) {
									if (skillSlots[index].isShown()) {
										right -= battleView.sprites[dragonIndices[index]].getWidth() + DensityUtil.dpToPx(8);
										battleView.sprites[dragonIndices[index]].moveTo(right, battleView.sprites[dragonIndices[index]].getY());
										battleView.animator.setX(dragonIndices[index], right);
									}
								}
							}

							// the highlight follows the active skill
							battleView.sprites[attackerSlot].moveTo(
									battleView.sprites[activeTurn.spriteIndex].getX() - Math.round(battleView.sprites[activeTurn.spriteIndex].getWidth() * 0.18F),
									battleView.sprites[activeTurn.spriteIndex].getY() - Math.round(battleView.sprites[activeTurn.spriteIndex].getHeight() * 0.18F));
							// The highlight sits 18% of the skill's size up and to the left of it;
							// a 100 px wide skill puts it 18 px to the left. The animator gets the
							// same x so both copies stay in step.
							battleView.animator.setX(attackerSlot,
									battleView.sprites[activeTurn.spriteIndex].getX() - Math.round(battleView.sprites[activeTurn.spriteIndex].getWidth() * 0.18F));

							// An entry stays visible while its x is greater than combo minus twice
							// its width and less than rightBound plus its width. For example, with
							// combo 40 and width 100, that means x > −160.
							for (int index = 0; index < activeCount; index++) {
								if (skillSlots[index].isShown()
										&& battleView.sprites[dragonIndices[index]].getX() > combo - battleView.sprites[dragonIndices[index]].getWidth() * 2
										&& battleView.sprites[dragonIndices[index]].getX() < rightBound + battleView.sprites[dragonIndices[index]].getWidth()) {
									battleView.sprites[dragonIndices[index]].setVisible(true);
								} else {
									battleView.sprites[dragonIndices[index]].setVisible(false);
								}
							}

							// The highlight follows the same visibility window as the entries.
							if (battleView.sprites[attackerSlot].getX() > combo - battleView.sprites[attackerSlot].getWidth() * 2
									&& battleView.sprites[attackerSlot].getX() < rightBound + battleView.sprites[attackerSlot].getWidth()) {
								battleView.sprites[attackerSlot].setVisible(true);
							} else {
								battleView.sprites[attackerSlot].setVisible(false);
							}
						}

						// The log scrolls only when the touch started on the handle, the panel is
						// open, and the frame's animation has finished.
						if (cardSelected && battleView.animator.isFinished(buttonViewIndices[13]) && panelOpen) {
							int drag = Math.round(event.getRawY() - enemyLerp);
							// maxTop is the lowest the list top may go when dragging down.
							// minBottom is the highest its bottom may rise when dragging up. For
							// example, top 200, maxTop 220 and drag 30 give a drag of 20.
							int maxTop = battleView.sprites[buttonViewIndices[14]].getY() + battleView.sprites[buttonViewIndices[14]].getHeight();
							int minBottom = battleView.sprites[buttonViewIndices[13]].getY()
									+ battleView.sprites[buttonViewIndices[13]].partHeights[2] - DensityUtil.dpToPx(10);
							int top = battleView.sprites[buttonViewIndices[12]].getY();
							int bottom = battleView.sprites[buttonViewIndices[12]].contentHeight + top;

							if (top + drag >= maxTop && drag > 0) {
								drag = maxTop - top;
								battleView.sprites[buttonViewIndices[14]].setPartVisible(1, false);
							} else if (bottom + drag <= minBottom && drag < 0) {
								drag = minBottom - bottom;
								// A list shorter than the window would be pushed below maxTop by
								// the clamp, so it does not move at all.
								if (top + drag > maxTop) {
									drag = 0;
								}
								battleView.sprites[buttonViewIndices[13]].setPartVisible(3, false);
							}

							battleView.sprites[buttonViewIndices[12]].moveTo(battleView.sprites[buttonViewIndices[12]].getX(),
									battleView.sprites[buttonViewIndices[12]].getY() + drag);

							// Each non-space character cell moves with the list. A cell is visible
							// only between 0 and the frame's window bottom plus half of part
							// (2,1).
							for (int row = 0; row < battleView.sprites[buttonViewIndices[12]].textGrid.length; row++) {
								for (int col = 0; col < battleView.sprites[buttonViewIndices[12]].textGrid[0].length; col++) {
									Sprite list = battleView.sprites[buttonViewIndices[12]];
									if (list.textGrid[row][col] != " ") {
										list.charPositions[row][col].y += drag;
										if (list.charPositions[row][col].y >= 0
												&& list.charPositions[row][col].y <= battleView.sprites[buttonViewIndices[13]].getY()
												+ battleView.sprites[buttonViewIndices[13]].partHeights[2]
												+ battleView.sprites[buttonViewIndices[13]].getPartSize(2, 1) / 2) {
											battleView.sprites[buttonViewIndices[12]].charVisible[row][col] = true;
										} else {
											// a line scrolled out: show the arrow on that side
											if (battleView.sprites[buttonViewIndices[12]].charVisible[row][col] && drag > 0) {
												battleView.sprites[buttonViewIndices[13]].setPartVisible(3, true);
											} else if (battleView.sprites[buttonViewIndices[12]].charVisible[row][col]) {
												battleView.sprites[buttonViewIndices[14]].setPartVisible(1, true);
											}
											battleView.sprites[buttonViewIndices[12]].charVisible[row][col] = false;
										}
									}
								}
							}
							// Shifting both stored positions keeps the scroll offset when the
							// panel later slides open or closed.
							battleView.listClosedY += drag;
							battleView.listOpenY += drag;
							enemyLerp = event.getRawY();
							lastProgress = event.getRawX();
						}

						if (dragonsShown) {
							int drag = Math.round(event.getRawY() - enemyLerp);
							// The same clamping as the log. The first effect may not drop below
							// listTop, and the last may not rise above listBottom; a short list
							// stays put.
							if (battleView.sprites[firstEffectSprite].getY() + drag > listTop && drag > 0) {
								drag = listTop - battleView.sprites[firstEffectSprite].getY();
							} else if (battleView.sprites[lastEffectSprite].getY() + battleView.sprites[lastEffectSprite].getHeight() + drag < listBottom
									&& drag < 0) {
								drag = listBottom - (battleView.sprites[lastEffectSprite].getY() + battleView.sprites[lastEffectSprite].getHeight());
								if (battleView.sprites[firstEffectSprite].getY() + drag > listTop) {
									drag = 0;
								}
							}

							for (int index = 0; index < opponentTurns.length; index++) {
								// Only the effects of the slot opened last (lastSkill) move.
								if (opponentTurns[index].group == lastSkill) {
									battleView.sprites[opponentTurns[index].spriteIndex].moveTo(battleView.sprites[opponentTurns[index].spriteIndex].getX(),
											battleView.sprites[opponentTurns[index].spriteIndex].getY() + drag);
									if (battleView.sprites[opponentTurns[index].spriteIndex].getY() >= listTop
											&& battleView.sprites[opponentTurns[index].spriteIndex].getY()
											+ battleView.sprites[opponentTurns[index].spriteIndex].getHeight() <= listBottom) {
										battleView.sprites[opponentTurns[index].spriteIndex].setVisible(true);
									} else {
										battleView.sprites[opponentTurns[index].spriteIndex].setVisible(false);
									}
								}
							}
							enemyLerp = event.getRawY();
							lastProgress = event.getRawX();
							return true;
						}
					}
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP && !stopFlag) {
					// On release, a tap means under 150 ms and close to the start point: 5 dp for
					// picks, 10–12 dp for buttons.
					enemyScore = (int) System.currentTimeMillis();
					float rawX = event.getRawX();
					float rawY = event.getRawY();

					// break release skips the rest of the in-battle handling. The button image
					// reset and the flag clearing below still run.
					release:
					{
						if (paused) {
							// Only a tap on the picked skill acts on it. A longer press or a drag
							// just resumes the background layer.
							if (leveledUp) {
								if (enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(5)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(5)) {
									// An unusable skill only closes its details.
									if (!skill.isUsable()) {
										hideSkillDetails();
									} else {
										// Choosing a new skill drops any selection in progress and
										// hides both target prompts.
										clearSkillSlots();
										targetSelecting = false;
										effectSelecting = false;
										battleView.sprites[buttonViewIndices[15]].setVisible(false);
										battleView.sprites[buttonViewIndices[16]].setVisible(false);

										activeTurn = skill;

										soundPlayer.play(soundPlayer.selectSound, 0.7F);

										// Exactly one highlight is shown, placed with the same 18%
										// offset used while dragging.
										if (skill.spriteIndex == altHighlightSprite) {
											battleView.sprites[defenderSlot].moveTo(
													battleView.sprites[skill.spriteIndex].getX() - Math.round(battleView.sprites[skill.spriteIndex].getWidth() * 0.18F),
													battleView.sprites[skill.spriteIndex].getY() - Math.round(battleView.sprites[skill.spriteIndex].getHeight() * 0.18F));
											battleView.sprites[defenderSlot].setVisible(true);
											battleView.sprites[attackerSlot].setVisible(false);
										} else {
											battleView.sprites[attackerSlot].moveTo(
													battleView.sprites[skill.spriteIndex].getX() - Math.round(battleView.sprites[skill.spriteIndex].getWidth() * 0.18F),
													battleView.sprites[skill.spriteIndex].getY() - Math.round(battleView.sprites[skill.spriteIndex].getHeight() * 0.18F));
											battleView.sprites[attackerSlot].setVisible(true);
											battleView.sprites[defenderSlot].setVisible(false);
										}

										updateBar(Float.valueOf(skill.cost));

										// A skill whose targetSpec contains "choose" shows prompt
										// 15 and leaves currentSkill unchanged until its picks are
										// made. Any other skill is ready to send at once.
										if (activeTurn.targetSpec.contains("choose")) {
											battleView.sprites[buttonViewIndices[15]].setVisible(true);
										} else {
											currentSkill = activeTurn;
										}
										background.playLayer(0, 5.0F);
									}
								} else {
									background.playLayer(0, 5.0F);
								}
							}

							// A slot tap either completes a target pick or opens the full unit
							// layout. Any other release hides the unit views.
							if (!dragonsShown) {
								boolean hideViews = true;
								if (enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(5)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(5)) {
									for (int slot = 0; slot < battleView.slotPositions.length; slot++) {
										if (Math.abs(rawX - battleView.slotPositions[slot].x) < DensityUtil.dpToPx(50)
												&& Math.abs(rawY - battleView.slotPositions[slot].y) < DensityUtil.dpToPx(50)
												&& battleView.slotOccupied[slot]) {

											// Validity by slot. "friendly" needs 0–3, "hostile"
											// needs 4–7, "dragon" needs 0 or 7, "barrier" needs 1
											// or 6, "summon" needs 2–5, and "any" accepts every
											// slot. For example, "hostile" on slot 5 is valid,
											// while on slot 2 it is not.
											if (targetSelecting) {
												boolean targetValid = false;

												if (String.valueOf(enemySkillNames[selectionIndex]).equals("dragon") && (slot == 0 || slot == 7)) {
													targetValid = true;
												} else if (String.valueOf(enemySkillNames[selectionIndex]).equals("hostile") && slot > 3) {
													targetValid = true;
												} else if (String.valueOf(enemySkillNames[selectionIndex]).equals("friendly") && slot < 4) {
													targetValid = true;
												} else if (String.valueOf(enemySkillNames[selectionIndex]).equals("barrier") && (slot == 1 || slot == 6)) {
													targetValid = true;
												} else if (String.valueOf(enemySkillNames[selectionIndex]).equals("summon") && slot > 1 && slot < 6) {
													targetValid = true;
												} else if (String.valueOf(enemySkillNames[selectionIndex]).equals("any")) {
													targetValid = true;
												}

												if (targetValid) {
													soundPlayer.play(soundPlayer.selectSound, 0.7F);
													targetSelecting = false;

													// The target goes into the first free slot, as
													// converted by codeToTarget.
													int free = 0;
													while (!String.valueOf(chosenTargets[free]).equals("")) {
														free++;
													}
													chosenTargets[free] = codeToTarget(String.valueOf(slot));
													battleView.sprites[buttonViewIndices[16]].setVisible(false);
													// After a pick, the next entry decides what happens.
													// "" completes the selection and makes activeTurn
													// sendable; otherwise the next mode follows that
													// entry's type.
													selectionIndex++;

													if (String.valueOf(enemySkillNames[selectionIndex]).equals("")) {
														showMessage("All targets selected!", StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
																battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
														battleView.sprites[buttonViewIndices[16]].setVisible(false);
														currentSkill = activeTurn;
													} else {
														if (String.valueOf(enemySkillNames[selectionIndex]).equals("effect")) {
															effectSelecting = true;
														} else {
															targetSelecting = true;
														}
														showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
																battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
													}
												} else {
													// An invalid slot leaves the selection state
													// unchanged and only shows the hint.
													showMessage("Select a " + enemySkillNames[selectionIndex] + " target",
															StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
															battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -4968444);
												}
											} else {
												// The full layout keeps the unit views open, so they
												// are not hidden below.
												layoutUnits("full", slot);
												animating = true;
												hideViews = false;
											}
											// The first slot in range ends the loop whether or not
											// the pick was valid.
											inputLocked = false;
											break;
										}
									}
								}
								if (hideViews) {
									hideDragonViews();
								}
							} else if (attackPending2) {
								background.playLayer(0, 5.0F);
								if (enemyScore - playerScore < 150 && effectSelecting) {
									soundPlayer.play(soundPlayer.selectSound, 0.7F);
									effectSelecting = false;

									int free = 0;
									while (!String.valueOf(chosenEffects[free]).equals("")) {
										free++;
									}
									chosenEffects[free] = skill.id;
									selectionIndex++;

									if (!String.valueOf(enemySkillNames[selectionIndex]).equals("")) {
										if (String.valueOf(enemySkillNames[selectionIndex]).equals("effect")) {
											effectSelecting = true;
										} else {
											targetSelecting = true;
										}
										showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
												battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
									} else {
										showMessage("All targets selected!", StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
												battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
										battleView.sprites[buttonViewIndices[16]].setVisible(false);
										currentSkill = activeTurn;
									}
								}
							}

							int touchX = (int) rawX;
							int touchY = (int) rawY;

							// panel toggle
							if (battleView.sprites[buttonViewIndices[11]].contains(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
								// Open and close move the handle, list and frame together over 100
								// ms. Closing makes parts 1 and 2 of sprite 14 visible and hides
								// part 3; opening hides part 2 and shows part 3.
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (panelOpen) {
									panelOpen = false;
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[11]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[11]], battleView.panelClosedY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[12]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[12]], battleView.listClosedY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[13]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[13]], battleView.panelClosedY, 100);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(2, true);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(3, false);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(1, true);
								} else {
									panelOpen = true;
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[11]], 0, 1, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[11]], battleView.panelOpenY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[12]], 0, 1, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[12]], battleView.listOpenY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[13]], 0, 1, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[13]], battleView.panelOpenY, 100);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(2, false);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(3, true);
								}
							}

							// Visibility of sprite 16 decides the toggle direction, and sprite 17
							// always follows it.
							if ((battleView.sprites[barIds[1]].contains(touchX, touchY) || battleView.sprites[barIds[7]].contains(touchX, touchY))
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
								if (battleView.sprites[barIds[16]].isVisible()) {
									battleView.sprites[barIds[16]].setVisible(false);
									battleView.sprites[barIds[17]].setVisible(false);
								} else {
									battleView.sprites[barIds[16]].setVisible(true);
									battleView.sprites[barIds[17]].setVisible(true);
								}
							} else if (!attackPending && battleView.sprites[playerDragonSprite].contains(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
								// A tap on the player dragon closes the panel if it is open, then
								// shows the skip confirm and cancel buttons.
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (panelOpen) {
									panelOpen = false;
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[11]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[11]], battleView.panelClosedY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[12]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[12]], battleView.listClosedY, 100);
									battleView.animator.animateFrames(battleView.sprites[buttonViewIndices[13]], 0, 2, 100);
									battleView.animator.slideToY(battleView.sprites[buttonViewIndices[13]], battleView.panelClosedY, 100);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(2, true);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(3, false);
									battleView.sprites[buttonViewIndices[14]].setPartVisible(1, true);
								}
								// ask whether to skip
								battleView.sprites[buttonViewIndices[1]].setVisible(true);
								battleView.sprites[buttonViewIndices[2]].setVisible(true);
							} else if (!attackPending && battleView.sprites[buttonViewIndices[17]].contains(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(10)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(10)) {
								// Opens OnlineManualActivity with a "mode" extra.
								soundPlayer.play(soundPlayer.manualSound, 0.7F);
								Intent intentManual = new Intent(context, OnlineManualActivity.class);
								intentManual.putExtra("mode", "https://manual.example/modes/#battle");
								startActivity(intentManual);
							} else if (battleView.sprites[buttonViewIndices[1]].isVisible()) {
								if (!attackPending && battleView.sprites[buttonViewIndices[1]].contains(touchX, touchY)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
									// skip confirmed
									setAllFlags(true);
									// Greys the player dragon with a saturation filter of −255,
									// hides both highlights and shows spriteSlot.
									setGrayscale(false);
									colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255.0F);
									battleView.sprites[playerDragonSprite].setColorFilter(0, colorFilter);
									battleView.sprites[attackerSlot].setVisible(false);
									battleView.sprites[defenderSlot].setVisible(false);
									battleView.sprites[spriteSlot].setVisible(true);
									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									running2 = true;
									battleView.sprites[buttonViewIndices[1]].setVisible(false);
									battleView.sprites[buttonViewIndices[2]].setVisible(false);
								} else if (battleView.sprites[buttonViewIndices[2]].contains(touchX, touchY)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
									// skip cancelled
									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									battleView.sprites[buttonViewIndices[1]].setVisible(false);
									battleView.sprites[buttonViewIndices[2]].setVisible(false);
								}
							} else {
								// right part of the skill panel: send the turn or start choosing targets
								if (!battleOver && battleView.sprites[buttonViewIndices[3]].contains(touchX, touchY)
										&& rawX >= Math.round(battleView.sprites[buttonViewIndices[3]].getX() + battleView.sprites[buttonViewIndices[3]].getWidth() * 0.8F)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {

									// Send taps count only on the right 20% of button 3; for
									// example, a button at x 800 with width 200 needs x ≥ 960.
									// With neither prompt shown the turn is sent; otherwise
									// selection starts.
									if (!battleView.sprites[buttonViewIndices[15]].isVisible() && !battleView.sprites[buttonViewIndices[16]].isVisible()) {
										// The release ends here both after a send and when a send
										// was already made.
										if (canSelect) {
											if (!requestSent) {
												soundPlayer.play(soundPlayer.sendSound, 0.7F);
												battleOver = true;
												targetSelecting = false;
												effectSelecting = false;
												setGrayscale(false);
												battleView.sprites[attackerSlot].setVisible(false);
												battleView.sprites[defenderSlot].setVisible(false);

												// The skill's cost is taken from both mana and
												// health before the bars are redrawn.
												battleView.mana -= Float.valueOf(currentSkill.cost);
												battleView.health -= Float.valueOf(currentSkill.cost);
												updateManaBar();
												hideBars();

												// Records which turn and skill were sent.
												battleView.sentTurnId = battleView.turnId;
												battleView.sentSkillId = String.valueOf(currentSkill.id);

												creatureA.setRequestType("Request");
												// The turn goes out with the turn id, the skill id,
												// the serialized state, the elapsed time divided by
												// 1000, and battleId2.
												creatureA.sendTurn(battleView.turnId, currentSkill.id, serialize(), battleView.elapsedMillis / 1000, battleId2);
												creatureA.execute();

												background.playLayer(2, StartScreen.uiScale);
												// Prevents a second send from this screen.
												requestSent = true;
											}
											break release;
										}
										battleView.showSelectionBlocked();
										break release;
									}

									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									battleView.sprites[buttonViewIndices[15]].setVisible(false);
									battleView.sprites[buttonViewIndices[16]].setVisible(true);
									clearSkillSlots();

									// spec is a chain of "<count>_choose<type>" parts
									String spec = String.valueOf(activeTurn.targetSpec);
									DebugLog.log("Target for skill:", activeTurn.targetSpec);
									// Each pass reads a count and a type and appends the type that
									// many times. It then continues from the next "_choose" found
									// after position 0, or stops when there is none.
									int count = 0;
									while (spec.contains("_choose")) {
										int amount = Integer.valueOf(StringUtil.part(spec, "_choose", 0));
										String type = String.valueOf(StringUtil.part(spec, "_choose", 1));
										for (int n = 0; n < amount; n++) {
											enemySkillNames[count] = type;
											count++;
										}
										if (spec.substring(1).contains("_choose")) {
											spec = spec.substring(spec.indexOf("_choose", 1));
										} else {
											spec = "";
										}
									}

									// The first pick's mode comes from the entry at the current
									// selectionIndex.
									if (String.valueOf(enemySkillNames[selectionIndex]).equals("effect")) {
										effectSelecting = true;
									} else {
										targetSelecting = true;
									}
									showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtil.dpToPx(40),
											battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
									break release;
								}

								// While the exit button is visible, the step button is not
								// checked.
								if (battleView.sprites[buttonViewIndices[6]].isVisible()) {
									if (battleView.sprites[buttonViewIndices[6]].contains(touchX, touchY)
											&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
											&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
										StartScreen.soundPlayer.play(StartScreen.soundPlayer.clickSound, 0.7F);
										setAllFlags(true);
										exitGame();
									}
								} else if (active) {
									// The step button runs the first unfinished of steps one, two
									// and three. Touches that also hit the panel handle are
									// ignored, as are touches inside action view 0 when it was
									// marked on touch-down.
									if (battleView.sprites[buttonViewIndices[8]].contains(touchX, touchY)
											&& (!battleView.stepOneDone || !battleView.stepThreeDone || !battleView.stepTwoDone)
											&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtil.dpToPx(12)
											&& Math.abs(rawY - enemyBarFraction) < DensityUtil.dpToPx(12)) {
										if (!battleView.sprites[buttonViewIndices[11]].contains(touchX, touchY)
												&& !(animationsPending && battleView.sprites[actionViewIndices[0]].contains(touchX, touchY))) {
											soundPlayer.play(soundPlayer.clickSound, 0.7F);
											// advance to the next unfinished step
											if (!battleView.stepOneDone) {
												battleView.runStepOne();
											} else if (!battleView.stepTwoDone) {
												battleView.runStepTwo();
											} else if (!battleView.stepThreeDone) {
												battleView.runStepThree();
											}
										}
									}
								}
							}
						}
					}

					// Every release in these modes resets all four pressed images, whichever one
					// was pressed.
					if (String.valueOf(battleMode).equals("ARENA") || String.valueOf(battleMode).equals("CHALLENGE")) {
						((ImageView) findViewById(R.id.battle_button_tryagain)).setImageResource(R.drawable.button_retry);
						((ImageView) findViewById(R.id.battle_button_challenge)).setImageResource(R.drawable.button_challenge);
						((ImageView) findViewById(R.id.battle_button_widensearch)).setImageResource(R.drawable.button_expand);
						((ImageView) findViewById(R.id.battle_button_back)).setImageResource(R.drawable.back_default);
					}

					// finger lifted within the bounds of a button
					if (event.getX() >= 0.0F && event.getX() <= view.getWidth() && event.getY() >= 0.0F
							&& event.getY() <= view.getHeight()) {
						switch (view.getId()) {
							case R.id.battle_button_back:
								StartScreen.soundPlayer.play(StartScreen.soundPlayer.clickSound, 0.7F);
								exitGame();
								break;

							// The opponent name must contain only ASCII letters and digits and be
							// 3–14 characters long. "a_b" fails the character check, "ab" fails
							// the length check, and an empty name fails on length. The search
							// starts only when creatureA is not busy.
							case R.id.battle_button_challenge:
								if (String.valueOf(battleMode).equals("CHALLENGE")) {
									findViewById(R.id.battle_error).setVisibility(View.GONE);
									lastLog = ((TextView) findViewById(R.id.battle_insertedopponent)).getText().toString();
									if (lastLog.matches(".*[^a-zA-Z0-9].*")) {
										findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.battle_error)).setText("Username must consist of only a-z and 0-9 characters");
									} else if (String.valueOf(lastLog).length() < 3 || String.valueOf(lastLog).length() > 14) {
										findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.battle_error)).setText("Username must be between 3-14 characters");
									} else if (!creatureA.busy) {
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
												.hideSoftInputFromWindow(findViewById(R.id.battle_insertedopponent).getWindowToken(), 0);
										arenaRank = 1;
										findViewById(R.id.battle_button_challenge).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
										findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
										findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
										findViewById(R.id.battle_error).setVisibility(View.GONE);
										((TextView) findViewById(R.id.battle_state)).setText("Checking if " + lastLog + " is online...");

										creatureA.setRequestType("Request");
										creatureA.findOpponent(arenaTier, battlePoints, arenaRank, lastLog);
										creatureA.execute();
										setAllFlags(true);
									}
								}
								break;

							// Try again in ARENA repeats the search at the same tier. In CHALLENGE
							// it rechecks the name stored in lastLog instead of reading the text
							// field again.
							case R.id.battle_button_tryagain:
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (String.valueOf(battleMode).equals("ARENA")) {
									arenaRank = 1;
									findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
									findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
									findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
									findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
									findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
									findViewById(R.id.battle_error).setVisibility(View.GONE);
									((TextView) findViewById(R.id.battle_state)).setText("Searching for worthy opponent...");

									creatureA.setRequestType("Request");
									creatureA.findOpponent(arenaTier, battlePoints, arenaRank, lastLog);
									creatureA.execute();
									setAllFlags(true);
								} else if (String.valueOf(battleMode).equals("CHALLENGE")) {
									if (lastLog.matches(".*[^a-zA-Z0-9].*")) {
										findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.battle_error)).setText("Username must consist of only a-z and 0-9 characters");
									} else if (String.valueOf(lastLog).length() >= 3 && String.valueOf(lastLog).length() <= 14) {
										arenaRank = 1;
										findViewById(R.id.battle_button_challenge).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
										findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
										findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
										findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
										findViewById(R.id.battle_error).setVisibility(View.GONE);
										((TextView) findViewById(R.id.battle_state)).setText("Checking if " + lastLog + " is online...");

										creatureA.setRequestType("Request");
										creatureA.findOpponent(arenaTier, battlePoints, arenaRank, lastLog);
										creatureA.execute();
										setAllFlags(true);
									} else {
										findViewById(R.id.battle_error).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.battle_error)).setText("Username must be between 3-14 characters");
									}
								}
								break;

							case R.id.battle_button_widensearch:
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (String.valueOf(battleMode).equals("ARENA")) {
									arenaRank = 1;
									findViewById(R.id.battle_button_widensearch).setVisibility(View.INVISIBLE);
									findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
									findViewById(R.id.battle_button_back).setVisibility(View.INVISIBLE);
									findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
									findViewById(R.id.loadingicon).setVisibility(View.VISIBLE);
									// The tier is raised before the request, so each press
									// searches one tier higher; tier 1 becomes 2.
									arenaTier++;
									((TextView) findViewById(R.id.battle_state)).setText("Searching for opponent...");

									creatureA.setRequestType("Request");
									creatureA.findOpponent(arenaTier, battlePoints, arenaRank, lastLog);
									creatureA.execute();
									setAllFlags(true);
								}
								break;

							default:
								break;
						}
					}

					// Clearing these flags makes the next gesture start unclaimed, and clearing
					// pauseFlag lets the next touch-down through.
					leveledUp = false;
					attackPending2 = false;
					awaitingResult = false;
					dragonsShown = false;
					cardSelected = false;
					pauseFlag = false;
				}
			}
			// Events that fail the guard or match no branch are still consumed.
			return true;
		}
	}
}
