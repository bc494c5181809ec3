/*
 * Builds the "Active:" list for one column of a battle screen. layoutUnits counts the
 * opponentTurns entries whose level equals the column number, splits them into locked and unlocked
 * groups, and positions one Scene.targetBottom element per entry under a header element at
 * actionViewIndices[3]. Each mode first measures the list height, anchors the list above the
 * element at damageIndices[0], then walks the entries again to place rows, locked group first,
 * each group opened by a separator line. The measuring pass and the placing pass must add the same
 * amounts, because the measured height sizes the header's backdrop before layoutBorder runs. Full
 * mode also records the first and last row indices and hides rows outside a capped window.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Point;
import android.view.animation.RotateAnimation;

/**
 * Activity holding the battle's layout state; the int arrays map screen roles to indices into
 * Scene.targetBottom, and layoutUnits reads several of them and writes actionCount, lastTargetId,
 * listTop and selectedIndex.
 */
public class Battle extends GameBaseActivity {

    /**
     * In full mode layoutUnits stores here the targetBottom index of the column's first row: the
     * first locked entry, or the first unlocked one when no entry is locked.
     */
    int actionCount;
    /**
     * In full mode holds the targetBottom index of the column's last row: the last unlocked entry,
     * or the last locked one when the column has no unlocked entries.
     */
    int lastTargetId;
    RotateAnimation loadingAnimation;
    int state;
    String[] chosenTargets = new String[8];
    /**
     * Top edge of the visible list in full mode, taken from the reported Y of the first row's
     * element.
     */
    int listTop = 0;
    /**
     * Bottom bound of the visible list in full mode; a row is drawn only if its whole height ends
     * at or above this value.
     */
    int selectedIndex = 0;
    float healthBarTarget = 0.0f;
    /**
     * layoutUnits reads level, locked, icon and index from every one of these 22 entries, so all
     * of them must be non-null before it runs.
     */
    ItemStore[] opponentTurns = new ItemStore[22];
    int[] buttonViewIndices = new int[20];
    /**
     * Slot 3 holds the index of the "Active:" header element that every mode positions and sizes.
     */
    int[] actionViewIndices = new int[10];
    /**
     * Slot 0 is the element the list is stacked above; its Y sets the list's bottom.
     */
    int[] damageIndices = new int[2];
    int[] actionBoxIndices = new int[2];

    /**
     * Created once with this activity as its constructor argument.
     */
    private final BattleHandler resultHandler = new BattleHandler(this);


    // Lays out the "Active:" list of units for the given column, either compact ("simple") or scrollable ("full").
    public void layoutUnits (String boardLevel, int iconX) {

        // First pass: count the column's entries by lock state. Both modes use these totals to
        // decide whether to show anything, how many rows each group gets and which row comes last.
        int lockCount = 0;
        int notLockCount = 0;
        for (int i = 0; i < opponentTurns.length; i++) {
            if (opponentTurns[i].level == iconX) {
                if (opponentTurns[i].locked) {
                    lockCount+= 1; 
                } else {
                    notLockCount+= 1; 
                }
            }
        }
        // Any boardLevel other than "simple" or "full", or a column with no entries, leaves every
        // element as it was.
        if (boardLevel.equals("simple")) {
            int iconHeight = 0;
            if (lockCount + notLockCount > 0) {    
                // Simple-mode height starts with half the header element's height plus 5dp of
                // padding.
                iconHeight += Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) / 2;
                iconHeight += ScreenUtil.dpToPx(5);
                iconHeight += 0;
                // critPos is the cell size: 30% of entry 0's element size, whichever column entry
                // 0 is in. Its x is the cell width and its y the row height, so an element of
                // 100x80 gives cells of 30x24.
                Point critPos = new Point((int)Math.round(Scene.targetBottom[opponentTurns[0].index].getElementWidth(1, 1) * 0.3f),
                (int)Math.round(Scene.targetBottom[opponentTurns[0].index].getElementHeight(1, 1) * 0.3f));

                // at most six rows are shown; the rest is cut off with ".."
                int lockCrit = Math.min(lockCount, Math.max(6 - notLockCount, 3));
                // Unlocked rows get whatever is left of the six; with no locked entries lockCrit
                // is 0 and unlocked rows get all six.
                int notLockCrit = 6 - lockCrit;

                if (lockCount > 0) {

                    // Measuring loop that mirrors the placing loop for locked rows. A cut group
                    // adds only half a row for its ".." entry and stops there, so any change to
                    // row spacing below must be made here as well.
                    int lockCounter = 0;
                    for (int i = 0; i < opponentTurns.length; i++) {
                        if (opponentTurns[i].level == iconX && opponentTurns[i].locked) {
                            lockCounter += 1;
                            if (lockCounter >= lockCrit && lockCrit != lockCount) {
                                iconHeight += critPos.y / 2; 
                                iconHeight += ScreenUtil.dpToPx(3); // linespace = y
                                break;
                            }
                            iconHeight += critPos.y;
                            iconHeight += ScreenUtil.dpToPx(3); // linespace = y
                        }
                    }
                }

                if (notLockCount > 0) {
                    int notLockCounter = 0;
                    for (int i = 0; i < opponentTurns.length; i++) {
                        if (opponentTurns[i].level == iconX && !opponentTurns[i].locked) {
                            notLockCounter += 1;
                            if (notLockCounter >= notLockCrit && notLockCrit != notLockCount) {
                                iconHeight += critPos.y / 2; 
                                iconHeight += ScreenUtil.dpToPx(3); // linespace = y
                                break;
                            }
                            iconHeight += critPos.y;
                            iconHeight += ScreenUtil.dpToPx(3); // linespace = y
                        }
                    }
                }

                // Each group that has entries adds 5dp, matching the gap the placing loops insert
                // before their first row.
                if (lockCount > 0) {
                    iconHeight += ScreenUtil.dpToPx(5);
                }
                if (notLockCount > 0) {
                    iconHeight += ScreenUtil.dpToPx(5);
                }

                // The list's bottom sits 10dp above the damageIndices[0] element, so a taller list
                // starts higher. With that element at y=900, iconHeight 200 and 1dp=1px, iconY is
                // 690.
                int iconY = (int)(Scene.targetBottom[damageIndices[0]].getY() - iconHeight) - ScreenUtil.dpToPx(10);

                // iconX2 is the x where rows are anchored: the column's anchor point plus 10dp.
                // Row sprites sit up to two cells to its left.
                int iconX2 = ((int)Scene.anchorPoints[iconX].x + ScreenUtil.dpToPx(10));

                Scene.targetBottom[actionViewIndices[3]].setTextAt(0, "Active:", -1, 18, StartScreen.semiboldFont, 0.5f, 1.5f, 0.035f);
                Scene.targetBottom[actionViewIndices[3]].setPosition(iconX2 - critPos.x * 2 - ScreenUtil.dpToPx(5), iconY);
                Scene.targetBottom[actionViewIndices[3]].setDrawEnabled(true);

                // Rows begin 0.6 of the header element's height plus 2dp below the header's
                // position.
                iconY += (int)(Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) * 0.6);
                iconY += ScreenUtil.dpToPx(2); // clearance = y

                int lockCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && opponentTurns[i].locked) {
                        lockCounter += 1;
                        if (lockCounter == 1) {
                            iconY += ScreenUtil.dpToPx(5);
                        }
                        // Cut point: this entry becomes a ".." marker half a cell left of the row
                        // column, with slots 1 and 3 hidden. The loop then stops, so later locked
                        // entries of this column keep whatever draw state they already had.
                        if (lockCounter >= lockCrit && lockCrit != lockCount) {

                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "..", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);

                            Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2 - critPos.x, iconY);
                            Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                            Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);

                            Scene.targetBottom[opponentTurns[i].index].setActive(1, false);
                            Scene.targetBottom[opponentTurns[i].index].setActive(3, false);

                            iconY += critPos.y / 2;
                            iconY += ScreenUtil.dpToPx(3);
                            break;
                        }

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        // icon must parse as an integer or Integer.valueOf throws
                        // NumberFormatException. "42" is shown as 42, while "150" exceeds 100 and
                        // is shown as "~".
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        // Each row is positioned at its vertical centre (iconY plus half a row),
                        // and the slot offsets below are measured from that point.
                        Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);
                        
                        // Slot 1 sits two cells left with its top at the row's top. Slot 3 is a
                        // half-size cell 1.5 cells left, starting at the row's vertical centre.
                        Scene.targetBottom[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                        Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);

                        Scene.targetBottom[opponentTurns[i].index].setActive(1, true);
                        Scene.targetBottom[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += ScreenUtil.dpToPx(3);
                        // separator line above the first row of the group
                        if (lockCounter == 1) {
                            // The separator is as wide as the text's first glyph width plus two
                            // cells and 1dp high. It sits 5dp above the row's top, inside the gap
                            // added when the counter reached 1.
                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(2, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, ScreenUtil.dpToPx(1));
                            Scene.targetBottom[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - ScreenUtil.dpToPx(5));
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, true);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }

                // Unlocked group, placed under the locked group by the same rules, with
                // notLockCrit as the cut point.
                int actionCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && !opponentTurns[i].locked) {
                        actionCounter += 1;
                        if (actionCounter == 1) {
                            iconY += ScreenUtil.dpToPx(5);
                        }
                        if (actionCounter >= notLockCrit && notLockCrit != notLockCount) {

                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "..", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);

                            Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2 - critPos.x, iconY);
                            Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                            Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);

                            Scene.targetBottom[opponentTurns[i].index].setActive(1, false);
                            Scene.targetBottom[opponentTurns[i].index].setActive(3, false);

                            iconY += critPos.y / 2;
                            iconY += ScreenUtil.dpToPx(3);
                            break;
                        }

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);
                        
                        Scene.targetBottom[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                        Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);

                        Scene.targetBottom[opponentTurns[i].index].setActive(1, true);
                        Scene.targetBottom[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += ScreenUtil.dpToPx(3);
                        // separator line above the first row of the group
                        if (actionCounter == 1) {
                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(2, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, ScreenUtil.dpToPx(1));
                            Scene.targetBottom[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - ScreenUtil.dpToPx(5));
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, true);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }
                // Header slot 1 is sized to 60% of the header element and offset to end 5dp left
                // of iconX2. Slot 0 then spans up to slot 1's right edge plus 5dp, with the
                // measured height. It must come after setOffset because it reads offsetX[1] and
                // widths[1].
                Scene.targetBottom[actionViewIndices[3]].setSpriteSizeAt(1, (int)(Scene.targetBottom[actionViewIndices[3]].getElementWidth(1, 1) * 0.6),
                                                                      (int)(Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) * 0.6));
                Scene.targetBottom[actionViewIndices[3]].setOffset(1, iconX2 - Scene.targetBottom[actionViewIndices[3]].getX() - ScreenUtil.dpToPx(5), 0);

                Scene.targetBottom[actionViewIndices[3]].setSpriteSizeAt(0, Scene.targetBottom[actionViewIndices[3]].offsetX[1]
                                                                    + Scene.targetBottom[actionViewIndices[3]].widths[1] + ScreenUtil.dpToPx(5),
                                                                     iconHeight);

                layoutBorder(actionViewIndices[3], 3);
            }
        } else if (boardLevel.equals("full")) {
            if (lockCount + notLockCount > 0) {
                // Full mode shows every row with larger cells and hides rows that fall outside a
                // height cap.
                releasable.fadeTo(releasable.fadeTarget, 0.7f);

                int iconHeight = 0;
                // Full-mode header takes 0.8 of the header element's height plus 2dp, instead of
                // half plus 5dp as in simple mode.
                iconHeight += (int)(Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) * 0.8f);
                iconHeight += ScreenUtil.dpToPx(2); // clearance = y
                iconHeight += 0;

                // Cells are 60% of entry 0's element size, twice the simple-mode scale.
                Point critPos = new Point((int)Math.round(Scene.targetBottom[opponentTurns[0].index].getElementWidth(1, 1) * 0.6f),
                                          (int)Math.round(Scene.targetBottom[opponentTurns[0].index].getElementHeight(1, 1) * 0.6f));

                // No cut here: every entry of the column adds a full row plus 3dp.
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX) {
                        iconHeight += critPos.y;
                        iconHeight += ScreenUtil.dpToPx(3);
                    }
                }

                if (lockCount > 0) {
                    iconHeight += ScreenUtil.dpToPx(5);
                }
                if (notLockCount > 0) {
                    iconHeight += ScreenUtil.dpToPx(5);
                }

                // The window is capped at 200dp. With 1dp=1px, a 34px header, ten 33px rows and
                // two 5px group gaps total 374, so the window is 200 and the lower rows fall
                // outside it.
                int iconHeight2 = Math.min(iconHeight, ScreenUtil.dpToPx(200));
                int iconY = (int)(Scene.targetBottom[damageIndices[0]].getY() - iconHeight2) - ScreenUtil.dpToPx(10);

                // The top is clamped so the list never starts above the buttonViewIndices[9]
                // element's Y.
                iconY = Math.max(iconY, Scene.targetBottom[buttonViewIndices[9]].getY());

                int iconX2 = 0;
                // Columns 0 to 3 are shifted one more cell width to the right; higher columns use
                // the plain anchor offset.
                if (iconX > 3) {
                    iconX2 = ((int)Scene.anchorPoints[iconX].x + ScreenUtil.dpToPx(10));
                } else {
                    iconX2 = ((int)Scene.anchorPoints[iconX].x + ScreenUtil.dpToPx(10));
                    iconX2 += critPos.x;
                }

                // Same header text as simple mode, at size 24 instead of 18.
                Scene.targetBottom[actionViewIndices[3]].setTextAt(0, "Active:", -1, 24, StartScreen.semiboldFont, 0.5f, 1.5f, 0.035f);
                Scene.targetBottom[actionViewIndices[3]].setPosition(iconX2 - critPos.x * 2 - ScreenUtil.dpToPx(5), iconY);

                Scene.targetBottom[actionViewIndices[3]].setDrawEnabled(true);

                iconY += (int)(Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) * 0.8f);
                iconY += ScreenUtil.dpToPx(2); // clearance = y

                int lockCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && opponentTurns[i].locked) {
                        lockCounter += 1;
                        if (lockCounter == 1) {
                            iconY += ScreenUtil.dpToPx(5);
                            // The first locked row's index is recorded for the visible-range check
                            // below.
                            actionCount = opponentTurns[i].index;
                        }
                        // The last locked row counts as the list's last row only when there are no
                        // unlocked rows after it.
                        if (lockCounter == lockCount && notLockCount == 0) {
                            lastTargetId = opponentTurns[i].index;
                        }

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }
                        
                        Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        // In full mode slot 0 also gets a size and offset. It covers the row from
                        // two cells left, one row high, and spans the text's first glyph width
                        // plus two cells plus 5dp.
                        Scene.targetBottom[opponentTurns[i].index].setOffset(0, -2 * critPos.x, -critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(0, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + critPos.x * 2 + ScreenUtil.dpToPx(5), critPos.y);

                        Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                        Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);

                        Scene.targetBottom[opponentTurns[i].index].setActive(1, true);
                        Scene.targetBottom[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += ScreenUtil.dpToPx(3);
                        // separator line above the first row of the group
                        if (lockCounter == 1) {
                            // Full-mode separators are 2dp high instead of 1dp.
                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(2, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, ScreenUtil.dpToPx(2));
                            Scene.targetBottom[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - ScreenUtil.dpToPx(5));
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, true);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }

                int actionCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && !opponentTurns[i].locked) {
                        actionCounter += 1;
                        if (actionCounter == 1) {
                            iconY += ScreenUtil.dpToPx(5);
                            // Unlocked rows supply the first index only when the column has no
                            // locked rows.
                            if (lockCount == 0) { 
                            actionCount = opponentTurns[i].index;
                            }
                        }

                        // The last unlocked row is always the list's last row, so it overwrites
                        // any value set in the locked loop.
                        if (actionCounter == notLockCount) { 
                            lastTargetId = opponentTurns[i].index;
                        }

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        Scene.targetBottom[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setOffset(0, -2 * critPos.x, -critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        Scene.targetBottom[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(0, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + critPos.x * 2 + ScreenUtil.dpToPx(5), critPos.y);
                        Scene.targetBottom[opponentTurns[i].index].setOffsetEnabled(true);
                        Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);
                        
                        Scene.targetBottom[opponentTurns[i].index].setActive(1, true);
                        Scene.targetBottom[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += ScreenUtil.dpToPx(3);
                        // separator line above the first row of the group
                        if (actionCounter == 1) {
                            Scene.targetBottom[opponentTurns[i].index].setSpriteSizeAt(2, Scene.targetBottom[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, ScreenUtil.dpToPx(2));
                            Scene.targetBottom[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - ScreenUtil.dpToPx(5));
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, true);
                        } else {
                            Scene.targetBottom[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }

                // The extra 5dp applies both to the backdrop height and to the visible-range bound
                // computed from iconHeight2.
                iconHeight2 = iconHeight2 + ScreenUtil.dpToPx(5);

                Scene.targetBottom[actionViewIndices[3]].setSpriteSizeAt(1, (int)(Scene.targetBottom[actionViewIndices[3]].getElementWidth(1, 1) * 0.8f),
                                                                      (int)(Scene.targetBottom[actionViewIndices[3]].getElementHeight(1, 1) * 0.8f));

                Scene.targetBottom[actionViewIndices[3]].setOffset(1, iconX2 - Scene.targetBottom[actionViewIndices[3]].getX() - ScreenUtil.dpToPx(8), 0);

                // The backdrop uses the capped height, so it never grows past the visible window
                // even when rows overflow it.
                Scene.targetBottom[actionViewIndices[3]].setSpriteSizeAt(0, Scene.targetBottom[actionViewIndices[3]].offsetX[1]
                                                                    + Scene.targetBottom[actionViewIndices[3]].widths[1] + ScreenUtil.dpToPx(5),
                                    iconHeight2);

                // visible range of the list
                listTop = Scene.targetBottom[actionCount].getY();
                // listTop cancels out, leaving the header's Y plus iconHeight2. A header at 500
                // with iconHeight2 of 205 gives 705.
                selectedIndex = (listTop + (iconHeight2 - (listTop - Scene.targetBottom[actionViewIndices[3]].getY())));

                // Adding half a row lets a row whose centred position reaches the edge still pass
                // the check. In the example the bound becomes 705 plus half a row.
                selectedIndex += critPos.y / 2;

                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX) {
                        // Only rows lying wholly between listTop and the bound are drawn. This
                        // pass runs after placement, so it can turn off rows that the loops above
                        // enabled.
                        if (Scene.targetBottom[opponentTurns[i].index].getY() >= listTop &&
                            (Scene.targetBottom[opponentTurns[i].index].getY() + Scene.targetBottom[opponentTurns[i].index].getHeight()
                            <= selectedIndex)) {
                            Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(true);
                        } else {
                            // outside the visible range
                            Scene.targetBottom[opponentTurns[i].index].setDrawEnabled(false);
                        }
                    }
                }
                layoutBorder(actionViewIndices[3], 3);
            }
        }
    }

}
