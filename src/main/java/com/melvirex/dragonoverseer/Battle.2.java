/*
 * Drives the battle screen's HUD: it turns the health and mana values held on battleView into bar
 * widths and numbers, tints and lines up unit sprites, and fills the skill info panel. Stats move
 * in three stages: pending newX values are copied to X by commitStats, X is copied to displayX by
 * applyStats, and the bars are drawn from displayX. resetTempStats and resetDisplayStats roll back
 * only mana. serialize turns the chosen targets and effects into one colon-separated string.
 */
package com.melvirex.dragonoverseer;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;

public class Battle extends GameBaseActivity {

    // Combat state flags
    volatile Boolean   finished      = Boolean.FALSE;
    volatile boolean   running2      = false;
    volatile boolean   attackPending = false;

    boolean            locked;
    boolean            autoPlay      = false;
    boolean            cardSelected  = false;
    boolean            canSelect     = true;
    volatile boolean   active        = true;
    String             winner        = "";
    ItemStore          activeTurn    = new ItemStore(this, "1101");
    /**
     * serialize reads these up to the first empty-string entry, so callers should end a shorter
     * list with "".
     */
    String[]           chosenTargets = new String[8];
    String[]           chosenEffects = new String[8];

    // Selected skill shown in the info panel
    ItemStore          skill;

    // Layout values
    int      combo           = 0;
    int      rightBound      = 0;
    int      barMaxWidth     = 180;

    // Turn / selection tracking
    int      selectedIndex   = 0;

    // Skill and unit slot arrays
    ItemStore[]        skillSlots  = new ItemStore[22];
    /**
     * Each array maps a logical slot to a position in battleView.sprites; barIds uses 3 to 5 for
     * the health bar, 9 to 11 for the mana bar, and 16 and 17 for their number labels.
     */
    int[]    buttonViewIndices   = new int[20];
    int[]    dragonIndices       = new int[50];

    int[]    actionViewIndices   = new int[10];
    int[]    barIds              = new int[20];

    // Saturation filter applied to unit sprites
    ColorMatrixColorFilter colorFilter;

    BitmapTransformer bitmapScaler2;

    // Slot counts and attacker slot index
    int      activeCount;
    int      attackerSlot;

    //region Health/Mana Bars
    private void updateHealthBar() {
        // Example: with displayHealth 45, displayMaxHealth 100 and barMaxWidth 180, the ratio is
        // 0.45 and totalWidth is 81. A negative health value counts as 0.
        float healthRatio = Math.max(battleView.displayHealth, 0) / battleView.displayMaxHealth;
        int totalWidth    = Math.round((float) barMaxWidth * healthRatio);

        // At zero health both end caps are hidden; below 5% only the right cap is hidden, so the
        // bar does not show two caps with nothing between them.
        if (battleView.displayHealth <= 0) {
            battleView.sprites[barIds[3]].setDrawEnabled(false);
            battleView.sprites[barIds[5]].setDrawEnabled(false);
        } else if (healthRatio < 0.05f) {
            battleView.sprites[barIds[3]].setDrawEnabled(true);
            battleView.sprites[barIds[5]].setDrawEnabled(false);
        } else {
            battleView.sprites[barIds[3]].setDrawEnabled(true);
            battleView.sprites[barIds[5]].setDrawEnabled(true);
        }
        // The middle piece gets the full width minus two cap widths, clamped at 0, and the right
        // cap is then moved to its right edge.
        battleView.sprites[barIds[4]].setSize(Math.max(totalWidth - DensityUtil.pxToDp(battleView.sprites[barIds[3]].getWidth2() * 2), 0), DensityUtil.pxToDp(battleView.sprites[barIds[4]].getHeight2()));
        battleView.moveSprite(barIds[5], (battleView.sprites[barIds[4]].getX() + battleView.sprites[barIds[4]].getWidth2()), battleView.sprites[barIds[4]].getY());
        battleView.sprites[barIds[16]].setTextAt(0, String.valueOf(Math.max(Math.round(battleView.displayHealth), 0)), 0xffffffff, 24, StartScreen.semiboldFont, 0.5f, 0f, 0f);
    }

    private void updateManaBar() {
        float manaRatio   = Math.max(battleView.displayMana, 0) / battleView.displayMaxMana;
        int   totalWidth  = Math.round((float) barMaxWidth * manaRatio);

        battleView.sprites[barIds[10]].setSize(Math.max(totalWidth - DensityUtil.pxToDp(battleView.sprites[barIds[9]].getWidth2() * 2), 0), DensityUtil.pxToDp(battleView.sprites[barIds[10]].getHeight2()));
        battleView.moveSprite(barIds[11], (battleView.sprites[barIds[10]].getX() + battleView.sprites[barIds[10]].getWidth2()), battleView.sprites[barIds[10]].getY());
        // Unlike the health text, this label is cut down with an int cast instead of rounded, and
        // it is not clamped at 0.
        battleView.sprites[barIds[17]].setTextAt(0, String.valueOf((int) battleView.displayMana), 0xffffffff, 24, StartScreen.semiboldFont, 0.5f, 0f, 0f);
    }
    //endregion

    public void setGrayscale(boolean enable) {
        if (enable) {
            colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(0f);
            // Every skillSlots entry must be non-null here, and dragonIndices must cover all 22
            // slots. Only enabled slots take the first filter, while the else branch applies its
            // filter to every slot.
            for (int i = 0; i < skillSlots.length; i++) {
                if (skillSlots[i].isEnabled()) {
                    battleView.sprites[dragonIndices[i]].setFilter(0,colorFilter);
                }
            }
        } else {
            colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255f);
            for (int i = 0; i < skillSlots.length; i++) {
                battleView.sprites[dragonIndices[i]].setFilter(0,colorFilter);
            }
        }
    }

    //region Turn State and Stat Commit
    public String serialize() {
        String outString = "";
        outString += "_TARGETS:";
        for (int i = 0; i < chosenTargets.length; i++) {
            // String.valueOf turns a null entry into the text "null", which does not stop the
            // loop. Example: targets a, b, "" give "_TARGETS:a:b:".
            if (String.valueOf(chosenTargets[i]).equals("")) {break;}
            outString += chosenTargets[i] + ":";
        }
        outString += "_EFFECTS:";
        for (int i = 0; i < chosenEffects.length; i++) {
            if (String.valueOf(chosenEffects[i]).equals("")) {break;}
            outString += chosenEffects[i] + ":";
        }

        return outString;
    }

    public void commitStats() {
        battleView.health    = battleView.newHealth;
        battleView.mana      = battleView.newMana;
        battleView.maxHealth = battleView.newMaxHealth;
        battleView.maxMana   = battleView.newMaxMana;
        // The pending values have already been copied. If an attack is pending and the winner text
        // names the opponent, health is forced to 0 even though newHealth is still positive, so
        // the bar shows defeat. String.valueOf keeps a null winner from throwing.
        if (attackPending && battleView.newHealth > 0 && String.valueOf(winner).contains("opponent")) {
            battleView.health = 0;
        }
        applyStats();
    }

    public void applyStats() {
        battleView.displayHealth    = battleView.health;
        battleView.displayMana      = battleView.mana;
        battleView.displayMaxHealth = battleView.maxHealth;
        battleView.displayMaxMana   = battleView.maxMana;
        updateHealthBar();
        updateManaBar();
        // Selection is turned back on only after the displayed values and both bars are refreshed.
        canSelect = true;
    }

    public void resetTempStats() {
        // Only mana is reloaded from the pending values; health and the health bar are left as
        // they are.
        battleView.mana      = battleView.newMana;
        battleView.maxMana   = battleView.newMaxMana;
        resetDisplayStats();
    }

    public void resetDisplayStats() {
        battleView.displayMana      = battleView.mana;
        battleView.displayMaxMana   = battleView.maxMana;
        updateManaBar();
    }
    //endregion

    //region Battlefield Layout and Skill Info
    public void layoutUnits() {
        // Units are placed left to right starting at combo. Slot 0 is skipped and the loop stops
        // before activeCount.
        int x = combo;
        for (int i = 1; i < activeCount; i++) {
            if (skillSlots[i].isVisible()) {
                battleView.sprites[dragonIndices[i]].setPosition(x, battleView.sprites[dragonIndices[i]].getY());
                battleView.spriteIndex.setIndexPosition(dragonIndices[i], x);
                // Example: with combo 0, two visible units 100 px wide and an 8 dp gap of g px,
                // they land at x 0 and 100 + g.
                x += battleView.sprites[dragonIndices[i]].getWidth2() + DensityUtil.dpToPx(8);
            }
            // This reads the position just set. A sprite is hidden if its slot is not visible, if
            // it is two widths or more left of combo, or if it is a width or more past rightBound.
            if (!skillSlots[i].isVisible() || battleView.sprites[dragonIndices[i]].getX() <= combo - battleView.sprites[dragonIndices[i]].getWidth2() * 2 || battleView.sprites[dragonIndices[i]].getX() >= rightBound + battleView.sprites[dragonIndices[i]].getWidth2()) {
                battleView.sprites[dragonIndices[i]].setDrawEnabled(false);
            } else {
                battleView.sprites[dragonIndices[i]].setDrawEnabled(true);
            }
        }
        // The marker at attackerSlot sits 18% of the active unit's width to its left and 18% of
        // its height above it, and the sprite index gets the same x.
        battleView.sprites[attackerSlot].setPosition(battleView.sprites[activeTurn.index].getX() - Math.round(battleView.sprites[activeTurn.index].getWidth2() * 0.18f), battleView.sprites[activeTurn.index].getY() - Math.round(battleView.sprites[activeTurn.index].getHeight2() * 0.18f));
        battleView.spriteIndex.setIndexPosition(attackerSlot, battleView.sprites[activeTurn.index].getX() - Math.round(battleView.sprites[activeTurn.index].getWidth2() * 0.18f));
    }

    public void showSkillInfo() {
        // Float.valueOf throws if tooltip or cost is not numeric. Example: tooltip 40 and cost
        // 0.25 give a range of 30 to 50.
        float skillDamage = Float.valueOf(skill.tooltip);
        int minDamage = Math.round(skillDamage - (Float.valueOf(skill.cost) * skillDamage));
        int maxDamage = Math.round(skillDamage + (Float.valueOf(skill.cost) * skillDamage));

        // Clearing first removes rows 4 and 5 left over from the previous skill when this one has
        // no required turn or duration.
        battleView.sprites[actionViewIndices[0]].clearText();
        battleView.sprites[actionViewIndices[0]].setTextAt(0, skill.getLabel(), 0xfff7e5a6, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
        battleView.sprites[actionViewIndices[0]].setTextAt(1, "Element: " + skill.subtitle, 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
        battleView.sprites[actionViewIndices[0]].setTextAt(2, skill.title, 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
        battleView.sprites[actionViewIndices[0]].setTextAt(3, describeEffect(minDamage, maxDamage, skill.sound), 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
        if (Integer.valueOf(skill.author) > 0) {
            // The required-turn row is white once turnNumber has reached it and red before that.
            if (Integer.valueOf(skill.author) <= battleView.turnNumber) {
                battleView.sprites[actionViewIndices[0]].setTextAt(4,"Required turn: " + skill.author, 0xffffffff, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
            } else {
                battleView.sprites[actionViewIndices[0]].setTextAt(4,"Required turn: " + skill.author, 0xffbb3030, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
            }
        }
        if (Integer.valueOf(skill.icon) > 1) {
            // Durations above 100 are shown as Forever; a value of 1 or less adds no row at all.
            if (Integer.valueOf(skill.icon) > 100) {
                battleView.sprites[actionViewIndices[0]].setTextAt(5,"Duration: Forever", 0xffffffff, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
            } else {
                battleView.sprites[actionViewIndices[0]].setTextAt(5,"Duration: " + skill.icon, 0xffffffff, 24, StartScreen.semiboldFont, 1f, 1.4f, 0.035f);
            }
        }
        // The height is recalculated from the rows just set, before the panel is shown and its
        // border is drawn.
        battleView.sprites[actionViewIndices[0]].updateHeight();
        battleView.sprites[actionViewIndices[0]].setDrawEnabled(true);
        // When level is below 4 the panel sits 20 dp to the right of actionViewIndices[3].
        // Otherwise it sits 20 dp to its left, using the panel's own width, and in both cases it
        // is aligned with the top of buttonViewIndices[9].
        if (skill.level < 4) {
            battleView.moveSprite(actionViewIndices[0], battleView.sprites[actionViewIndices[3]].getX() + battleView.sprites[actionViewIndices[3]].getWidth2() + DensityUtil.dpToPx(20), battleView.sprites[buttonViewIndices[9]].getY());
        } else {
            battleView.moveSprite(actionViewIndices[0], battleView.sprites[actionViewIndices[3]].getX() - battleView.sprites[actionViewIndices[0]].getWidth2() - DensityUtil.dpToPx(20), battleView.sprites[buttonViewIndices[9]].getY());
        }
        layoutBorder(actionViewIndices[0],0);
    }
    //endregion
 }
