/*
 * Runs the sprite-based battle screen. initIndices gives each group of on-screen elements a fixed
 * range of indexes in battleView.sprites and passes those tables to battleView; every other method
 * uses that layout. buildDragons and buildSkills turn the string arrays in playerDragonData and
 * effectStats into ItemStore objects, give each one a sprite slot and load its image. A panel is
 * a content sprite framed by an eight-piece border group that layoutBorder places around it, and
 * the hide methods switch those pairs off again. initIndices must run before anything reads the
 * index arrays, because until then they are all zero.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.melvirex.dragonoverseer.free.R;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class Battle extends GameBaseActivity {

    static boolean enabled = true;
    int playerTurnCount;
    int currentPlayerTurns;
    Date now;
    Context context;
    boolean dragonsShown;
    ItemStore skill;
    ItemStore targetSkill;
    boolean inputLocked;
    boolean skillPanelShown;
    boolean dragonPanelShown;
    boolean infoShown;
    boolean popupShown;
    int selectedSkillIndex;
    int selectedTargetIndex;
    int activeCount;
    int[][] valueTable;
    BitmapTransformer bitmapScaler2;
    int closeButtonId;
    int spriteLimit;
    RotateAnimation loadingRotation;
    int activeUnitIndex;
    int attackerSlot;
    int breathOfFireId;
    int defenderSlot;
    ColorMatrixColorFilter colorFilter;
    /**
     * A volatile Boolean object, not a primitive, so it can be read across threads as a boxed
     * value.
     */
    volatile Boolean busy = Boolean.FALSE;
    volatile boolean paused = false;
    volatile boolean conceded = false;
    volatile boolean waiting = false;
    volatile boolean refreshing = false;
    boolean autoPlay = false;
    boolean cardSelected2 = false;
    boolean reconnecting = false;
    boolean skillUsed = false;
    boolean inputEnabled = true;
    boolean animationsPending = false;
    boolean gameFinished = false;
    volatile boolean gameActive = true;
    boolean dragging = false;
    int turnNumber = 1;
    boolean scrolling = false;
    String battleResult = "";
    String battleStatus = "";
    int selectionIndex = 0;
    int pendingAction = 1;
    String selectedActionRaw = "";
    String battleMode = "DEFAULT";
    String lastActionRaw = "";
    /**
     * Created with key "1101", which buildDragons also treats as one of the base-dragon keys.
     */
    ItemStore currentSkill = new ItemStore(this, "1101");
    ItemStore activeTurn = new ItemStore(this, "1101");
    /**
     * chosenTargets and chosenEffects hold 8 entries and enemySkillNames holds 10; clearSkillSlots
     * resets all three to empty strings.
     */
    String[] chosenTargets = new String[8];
    String[] chosenEffects = new String[8];
    String[] enemySkillNames = new String[10];
    String pendingSkill = "";
    String pendingTarget = "";
    int arenaRank = 1;
    int arenaTier = 1;
    int battlePoints = 1;
    int skillMaxCards = 0;
    int remainingTurns = 0;
    int dragonId = 0;
    /**
     * Used by updateBar as the bar length for a full amount, in the same units as the dp-converted
     * sprite sizes.
     */
    int barMaxWidth = 180;
    int tempAttack = 0;
    int tempDefense = 0;
    float skillBarPercent = 0.0F;
    float skillBarMax = 0.0F;
    float skillBarTarget = 0.0F;
    float skillBarCurrent = 0.0F;
    SimpleDateFormat sdfRead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Each value array must hold at least 22 strings: indexes 0–20 fill ItemStore fields and index
     * 21 carries the "_VALn" grid fields.
     */
    HashMap<String, String[]> playerDragonData = new HashMap<String, String[]>();
    /**
     * These 22-slot arrays are replaced in buildDragons and buildSkills by arrays sized to the
     * matching map.
     */
    ItemStore[] skillSlots = new ItemStore[22];
    HashMap<String, String[]> effectStats = new HashMap<String, String[]>();
    ItemStore[] opponentTurns = new ItemStore[22];
    int numberOfActions = 0;
    String oppName = "";
    /**
     * These index arrays stay zero until initIndices fills them with sprite indexes in
     * battleView.sprites.
     */
    int[] buttonViewIndices = new int[20];
    int[] dragonIndices = new int[50];
    int[] skillRowIds = new int[30];
    int[] actionViewIndices = new int[10];
    /**
     * Five border groups of eight sprites each; every group follows its panel sprite in the index
     * range that initIndices assigns.
     */
    int[][] panelSpriteGroups = new int[5][8];
    int[] damageIndices = new int[2];
    int[] healIndices = new int[2];
    int[] controlOffsets = new int[2];
    int[] barrierIndices = new int[2];
    int[] spriteIndices = new int[70];
    int[] barIds = new int[20];
    int[] touchPoint = new int[2];
    View[] unitViews = new View[20];

    private final HandlerBase serverResponseHandler = new HandlerBase(this);
    private final PollHandler animHandler = new PollHandler(this);
    private final PointsHandler skillHandler = new PointsHandler(this);
    private final ActionHandler endHandler = new ActionHandler(this);
    private final BattleHandler resultHandler = new BattleHandler(this);

    /**
     * The window sprite's X/Y is the reference point for the frame. Corner 0's size sets every
     * offset and stretch, so all four corners are expected to share that size. Example: a window
     * at (100,50), 200×100, with 20×20 corners gives finalX 90 and finalY 40. The top-right corner
     * goes to (290,40), and the top edge starts at x 110, stretched to 180 wide, so it ends where
     * the top-right corner begins.
     */
    private void layoutBorder(int windowElementIndex, int drawer) {
        int baseX = battleView.sprites[windowElementIndex].getX();
        int baseY = battleView.sprites[windowElementIndex].getY();

        // Moves back by half a corner so each corner sits across the window's edge instead of
        // fully outside it.
        int finalX = baseX - battleView.sprites[panelSpriteGroups[drawer][0]].getWidth2() / 2;
        int finalY = baseY - battleView.sprites[panelSpriteGroups[drawer][0]].getHeight2() / 2;
        // Length the edge pieces are stretched to: the window size minus one corner, covering the
        // gap between two half-overhanging corners.
        int sizeX = battleView.sprites[windowElementIndex].getWidth2() - battleView.sprites[panelSpriteGroups[drawer][0]].getWidth2();
        int sizeY = battleView.sprites[windowElementIndex].getHeight2() - battleView.sprites[panelSpriteGroups[drawer][0]].getHeight2();

        // Top-left
        battleView.sprites[panelSpriteGroups[drawer][0]].setPosition(finalX, finalY);
        battleView.sprites[panelSpriteGroups[drawer][0]].setDrawEnabled(true);

        // Top-right
        battleView.sprites[panelSpriteGroups[drawer][2]].setPosition(battleView.sprites[windowElementIndex].getWidth2() + finalX, finalY);
        battleView.sprites[panelSpriteGroups[drawer][2]].setDrawEnabled(true);

        // Bottom-right
        battleView.sprites[panelSpriteGroups[drawer][4]].setPosition(battleView.sprites[windowElementIndex].getWidth2() + finalX, battleView.sprites[windowElementIndex].getHeight2() + finalY);
        battleView.sprites[panelSpriteGroups[drawer][4]].setDrawEnabled(true);

        // Bottom-left
        battleView.sprites[panelSpriteGroups[drawer][6]].setPosition(finalX, battleView.sprites[windowElementIndex].getHeight2() + finalY);
        battleView.sprites[panelSpriteGroups[drawer][6]].setDrawEnabled(true);

        // Top-middle
        battleView.sprites[panelSpriteGroups[drawer][1]].setPosition(
                battleView.sprites[panelSpriteGroups[drawer][0]].getWidth2() + finalX,
                finalY);
        battleView.sprites[panelSpriteGroups[drawer][1]].setSizeAll(sizeX, battleView.sprites[panelSpriteGroups[drawer][1]].getHeight2());
        battleView.sprites[panelSpriteGroups[drawer][1]].setDrawEnabled(true);

        // Right-middle
        battleView.sprites[panelSpriteGroups[drawer][3]].setPosition(
                battleView.sprites[windowElementIndex].getWidth2() + finalX + battleView.sprites[panelSpriteGroups[drawer][2]].getWidth2() - battleView.sprites[panelSpriteGroups[drawer][3]].getWidth2(),
                battleView.sprites[panelSpriteGroups[drawer][0]].getHeight2() + finalY);
        battleView.sprites[panelSpriteGroups[drawer][3]].setSizeAll(battleView.sprites[panelSpriteGroups[drawer][3]].getWidth2(), sizeY);
        battleView.sprites[panelSpriteGroups[drawer][3]].setDrawEnabled(true);

        // Bottom-middle
        battleView.sprites[panelSpriteGroups[drawer][5]].setPosition(
                battleView.sprites[panelSpriteGroups[drawer][0]].getWidth2() + finalX,
                battleView.sprites[windowElementIndex].getHeight2() + finalY + battleView.sprites[panelSpriteGroups[drawer][4]].getHeight2() - battleView.sprites[panelSpriteGroups[drawer][5]].getHeight2());
        battleView.sprites[panelSpriteGroups[drawer][5]].setSizeAll(sizeX, battleView.sprites[panelSpriteGroups[drawer][5]].getHeight2());
        battleView.sprites[panelSpriteGroups[drawer][5]].setDrawEnabled(true);

        // Left-middle
        battleView.sprites[panelSpriteGroups[drawer][7]].setPosition(
                finalX,
                finalY + battleView.sprites[panelSpriteGroups[drawer][0]].getHeight2());
        battleView.sprites[panelSpriteGroups[drawer][7]].setSizeAll(battleView.sprites[panelSpriteGroups[drawer][7]].getWidth2(), sizeY);
        battleView.sprites[panelSpriteGroups[drawer][7]].setDrawEnabled(true);
    }

    /**
     * Hides all eight border pieces of one group, the pieces layoutBorder draws for that group.
     */
    private void hideGroup(int group) {
        for (int i = 0; i < 8; i++) {
            battleView.sprites[panelSpriteGroups[group][i]].setDrawEnabled(false);
        }
    }

    /**
     * Builds a label, an optional "- ", a single value or a "base-value" range, and an optional
     * "%". Substring checks run in order, so more specific keys must come first. "health_max" is
     * tested before "health" and "mana_max" before "mana", and "manadrain" is caught before
     * "mana". Example: base 5, value 8, effect "weaken_damage_percent" gives "Damage: - 5-8%".
     */
    private String describeEffect(int base, int value, String effect) {
        String result = "";

        // "damage" is tested first, so any effect string containing it gets the Damage label even
        // if it also names another stat.
        if (effect.contains("damage")) {
            result = "" + "Damage: ";
        } else if (effect.contains("healing")) {
            result = "" + "Healing: ";
        } else if (effect.contains("lifedrain")) {
            result = "" + "Lifedrain: ";
        } else if (effect.contains("manadrain")) {
            result = "" + "Manadrain: ";
        } else if (effect.contains("dragonscale")) {
            result = "" + "Dragonscale: ";
        } else if (effect.contains("dodge")) {
            result = "" + "Dodge: ";
        } else if (effect.contains("dragonforce")) {
            result = "" + "Dragonforce: ";
        } else if (effect.contains("opportunism")) {
            result = "" + "opportunism: ";
        } else if (effect.contains("mentalendurance")) {
            result = "" + "mentalendurance: ";
        } else if (effect.contains("willpower")) {
            result = "" + "willpower: ";
        } else if (effect.contains("magicpersistence")) {
            result = "" + "magicpersistence: ";
        } else if (effect.contains("health_max")) {
            result = "" + "Max Health: ";
        } else if (effect.contains("health")) {
            result = "" + "Health: ";
        } else if (effect.contains("mana_max")) {
            result = "" + "Max Mana: ";
        } else if (effect.contains("mana")) {
            result = "" + "Mana: ";
        } else if (effect.contains("freeze")) {
            // The label already ends in "+", and the percent sign is added below, so "freeze" with
            // 10/10 gives "Opponent's Dragonscale: +10%".
            result = "" + "Opponent's Dragonscale: +";
        } else if (effect.contains("drawskill")) {
            result = "" + "Skills unlocked: ";
        } else if (effect.contains("discardskill")) {
            result = "" + "Skills discarded: ";
        } else if (effect.contains("topstat")) {
            result = "" + "Top stat: +/-";
        } else if (effect.contains("counter")) {
            result = "" + "Chance to counter: ";
        } else {
            result = "" + "Value: ";
        }

        if (effect.contains("weaken") || effect.contains("decrease")) {
            result += "- ";
        }

        if (base != value) {
            result += String.valueOf(base) + "-" + String.valueOf(value);
        } else {
            result += String.valueOf(base);
        }

        if (effect.contains("percent") || effect.contains("counter") || effect.contains("freeze")) {
            result += "%";
        }

        return result;
    }

    /**
     * Same value formatting as describeEffect, without the label, and only "percent" adds the "%"
     * suffix. Example: 3, 3, "decrease" gives "- 3".
     */
    private String describeChange(int a, int b, String effect) {
        String result = "";

        if (effect.contains("weaken") || effect.contains("decrease")) {
            result += "- ";
        }

        if (a != b) {
            result += String.valueOf(a) + "-" + String.valueOf(b);
        } else {
            result += String.valueOf(a);
        }

        if (effect.contains("percent")) {
            result += "%";
        }

        return result;
    }

    /**
     * Maps the codes "0"–"7" to board positions, ordered from the own dragon to the enemy dragon.
     * These names and their order match the targetIndex chain in buildSkills. Any other code,
     * including null-free unknown strings, falls back to "dragon_enemy".
     */
    private String codeToTarget(String code) {
        if (code.equals("0")) return "dragon_self";
        if (code.equals("1")) return "barrier_self";
        if (code.equals("2")) return "summon1_self";
        if (code.equals("3")) return "summon2_self";
        if (code.equals("4")) return "summon2_enemy";
        if (code.equals("5")) return "summon1_enemy";
        if (code.equals("6")) return "barrier_enemy";
        if (code.equals("7")) return "dragon_enemy";
        return "dragon_enemy";
    }

    /**
     * Creates one ItemStore per effectStats entry and ties entry n to action sprite
     * skillRowIds[n], which has 30 slots. HashMap iteration order is unspecified, so
     * which skill lands in which sprite can change as the map changes.
     */
    private void buildSkills() {
        opponentTurns = new ItemStore[effectStats.size()];

        BitmapLoader loader = new BitmapLoader();

        int index1 = 0;

        for (Map.Entry<String, String[]> entry : effectStats.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();

            opponentTurns[index1] = new ItemStore(this, key);
            opponentTurns[index1].setIndex(skillRowIds[index1]);
            opponentTurns[index1].setLevel(index1);
            opponentTurns[index1].setEnabled(true);

            opponentTurns[index1].label = values[0];
            opponentTurns[index1].imageKey = values[1];
            opponentTurns[index1].title = values[2];
            opponentTurns[index1].subtitle = values[3];
            opponentTurns[index1].colour = values[4];
            opponentTurns[index1].icon = values[5];
            opponentTurns[index1].tooltip = values[6];
            opponentTurns[index1].cost = values[7];
            opponentTurns[index1].owner = values[8];
            opponentTurns[index1].rarity = values[9];
            opponentTurns[index1].category = values[10];
            opponentTurns[index1].sound = values[11];
            opponentTurns[index1].effect = values[12];
            opponentTurns[index1].notes = values[13];
            opponentTurns[index1].url = values[14];
            opponentTurns[index1].version = values[15];
            opponentTurns[index1].author = values[16];
            opponentTurns[index1].hint = values[17];
            opponentTurns[index1].description = values[18];
            opponentTurns[index1].suffix = values[19];
            opponentTurns[index1].name = values[20];

            // Fills the grid row by row from values[21]: row r reads field "_VAL(r+1)", and column
            // a picks the a-th value within that field.
            for (int row = 0; row < opponentTurns[index1].grid.length; row++) {
                for (int a = 0; a < opponentTurns[index1].grid[row].length; a++) {
                    opponentTurns[index1].grid[row][a] =
                            MessageParser.getField(values[21], "_VAL" + (row + 1), a);
                }
            }

            String targetCategory = String.valueOf(opponentTurns[index1].category);
            DebugLog.logVerbose("Skillpos: ", targetCategory);

            // A category of "target" means the real target name is taken from the name field
            // (values[20]) instead.
            if (targetCategory.equals("target")) {
                targetCategory = String.valueOf(opponentTurns[index1].name);
            }

            // Distance from the skill owner's side: 0 for own dragon, 7 for the opponent's
            int offset = 7;
            // description (values[18]) must parse as an integer, or Integer.valueOf throws. When
            // it equals dragonId the skill belongs to the player, and the own-side offset 0 is
            // used.
            if (Integer.valueOf(opponentTurns[index1].description).equals(dragonId)) {
                offset = 0;
            }

            int targetIndex;
            // The slot is |offset − position|, with positions 0–7 as in codeToTarget. This mirrors
            // an opponent's skill into the player's frame. Own skill, barrier_enemy: |0−6| = 6.
            // Opponent's skill, barrier_enemy: |7−6| = 1, which is the player's own barrier. An
            // unknown category gives 0.
            if (targetCategory.equals("dragon_self")) {
                targetIndex = Math.abs(offset);
            } else if (targetCategory.equals("barrier_self")) {
                targetIndex = Math.abs(offset - 1);
            } else if (targetCategory.equals("summon1_self")) {
                targetIndex = Math.abs(offset - 2);
            } else if (targetCategory.equals("summon2_self")) {
                targetIndex = Math.abs(offset - 3);
            } else if (targetCategory.equals("summon2_enemy")) {
                targetIndex = Math.abs(offset - 4);
            } else if (targetCategory.equals("summon1_enemy")) {
                targetIndex = Math.abs(offset - 5);
            } else if (targetCategory.equals("barrier_enemy")) {
                targetIndex = Math.abs(offset - 6);
            } else if (targetCategory.equals("dragon_enemy")) {
                targetIndex = Math.abs(offset - 7);
            } else {
                targetIndex = 0;
            }

            // Whatever setLevel(index1) did above, the level field ends up holding this board slot
            // from 0 to 7.
            opponentTurns[index1].level = targetIndex;

            // Looks up the drawable by the name in imageKey. The bitmap is loaded and scaled to
            // the size of the first dragon sprite, so every skill icon shares that size.
            int iconRes = getResources().getIdentifier(
                    opponentTurns[index1].imageKey,
                    "drawable",
                    StartScreen.packageName
            );
            Bitmap icon = loader.loadBitmap(
                    iconRes,
                    battleView.sprites[dragonIndices[0]].getWidth2(),
                    battleView.sprites[dragonIndices[0]].getHeight2()
            );
            icon = bitmapScaler2.scaleToPx(
                    icon,
                    battleView.sprites[dragonIndices[0]].getWidth2(),
                    battleView.sprites[dragonIndices[0]].getHeight2(),
                    true
            );

            battleView.sprites[skillRowIds[index1]].bitmaps[1] = icon;

            // Effects whose sound field contains "weaken" or "damage" get the negative indicator
            // and locked false. Every other effect gets the positive indicator and locked true.
            if (opponentTurns[index1].sound.contains("weaken") || opponentTurns[index1].sound.contains("damage")) {
                battleView.sprites[skillRowIds[index1]].setSpriteImage(2, "popup_background_grey");
                battleView.sprites[skillRowIds[index1]].setSpriteImage(3, "skill_indicator_negative");
                opponentTurns[index1].locked = false;
            } else {
                battleView.sprites[skillRowIds[index1]].setSpriteImage(2, "popup_background_grey");
                battleView.sprites[skillRowIds[index1]].setSpriteImage(3, "skill_indicator_positive");
                opponentTurns[index1].locked = true;
            }

            index1++;
        }
    }

    private void initSounds() {
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
    }

    /**
     * Creates one ItemStore per playerDragonData entry and counts them in activeCount. Any base
     * key ("1101", "1201", "1301", "1401") goes to slot 0 and the rest fill slots 1 upward in map
     * order. For n entries to fill slots 0 to n−1, the map needs one base-key entry.
     */
    private void buildDragons() {
        skillSlots = new ItemStore[playerDragonData.size()];
        activeCount = 0;

        int stateIndex = 1;

        for (Map.Entry<String, String[]> entry : playerDragonData.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();

            // The base dragon always takes slot 0; the others fill the slots from 1 on
            int loopIndex;
            // Example, order A, 1101, B. A goes to slot 1 and stateIndex becomes 2. 1101 sets
            // loopIndex 1 and stateIndex 0, writes slot 0, and restores stateIndex to 2. B goes to
            // slot 2. A second base key takes the ordinary path because slot 0 is already filled.
            if ((!key.equals("1101") && !key.equals("1201") && !key.equals("1301") && !key.equals("1401"))
                    || skillSlots[0] != null) {
                loopIndex = stateIndex;
            } else {
                stateIndex--;
                loopIndex = stateIndex;
                stateIndex = 0;
            }

            skillSlots[stateIndex] = new ItemStore(this, key);
            skillSlots[stateIndex].setIndex(dragonIndices[stateIndex]);
            skillSlots[stateIndex].setLevel(stateIndex);
            skillSlots[stateIndex].setEnabled(true);

            skillSlots[stateIndex].label = values[0];
            skillSlots[stateIndex].imageKey = values[1];
            skillSlots[stateIndex].title = values[2];
            skillSlots[stateIndex].subtitle = values[3];
            skillSlots[stateIndex].colour = values[4];
            skillSlots[stateIndex].icon = values[5];
            skillSlots[stateIndex].tooltip = values[6];
            skillSlots[stateIndex].cost = values[7];
            skillSlots[stateIndex].owner = values[8];
            skillSlots[stateIndex].rarity = values[9];
            skillSlots[stateIndex].category = values[10];
            skillSlots[stateIndex].sound = values[11];
            skillSlots[stateIndex].effect = values[12];
            skillSlots[stateIndex].notes = values[13];
            skillSlots[stateIndex].url = values[14];
            skillSlots[stateIndex].version = values[15];
            skillSlots[stateIndex].author = values[16];
            skillSlots[stateIndex].hint = values[17];
            skillSlots[stateIndex].prefix = values[18];
            skillSlots[stateIndex].suffix = values[19];
            skillSlots[stateIndex].name = values[20];

            for (int row = 0; row < skillSlots[stateIndex].grid.length; row++) {
                for (int a = 0; a < skillSlots[stateIndex].grid[row].length; a++) {
                    skillSlots[stateIndex].grid[row][a] =
                            MessageParser.getField(values[21], "_VAL" + (row + 1), a);
                }
            }

            battleView.sprites[dragonIndices[stateIndex]].setFirstImage(skillSlots[stateIndex].imageKey);

            // For dragons, values[18] is stored as prefix and must be numeric. A value of zero or
            // less marks the dragon invisible and stops its sprite from drawing.
            if (Integer.valueOf(values[18]) <= 0) {
                skillSlots[stateIndex].visible = false;
                battleView.sprites[dragonIndices[stateIndex]].setDrawEnabled(false);
            }

            stateIndex = loopIndex + 1;
            activeCount++;
        }
    }

    /**
     * Hides all 30 skill action sprites, along with panel sprite 3 and its border group 3.
     */
    private void hideDragonViews() {
        for (int i = 0; i < skillRowIds.length; i++) {
            battleView.sprites[skillRowIds[i]].setDrawEnabled(false);
        }
        battleView.sprites[actionViewIndices[3]].setDrawEnabled(false);
        hideGroup(3);
    }

    /**
     * Undoes the sprite path of showMessage: it hides popup sprite actionViewIndices[8]
     * and its border group 4.
     */
    private void hidePopup() {
        battleView.sprites[actionViewIndices[8]].setDrawEnabled(false);
        hideGroup(4);
    }

    private void hideBars() {
        battleView.sprites[barIds[14]].setDrawEnabled(false);
        battleView.sprites[barIds[15]].setDrawEnabled(false);
    }

    /**
     * Clears the pending skill as well as hiding selection panel 0 and its border.
     */
    private void hideSelectionPanel() {
        pendingSkill = "";
        battleView.sprites[actionViewIndices[0]].setDrawEnabled(false);
        hideGroup(0);
    }

    /**
     * Draws a two-sprite bar: cap sprite 15 goes to anchor sprite 11, and body sprite 14 is
     * stretched and placed to the cap's left. Amounts of 0.1 or less hide both sprites.
     */
    private void updateBar(float amount) {
        if (amount > 0.1f) {
            if (battleView.turnPhase > 1) {
                resetTempStats();
            }

            // Scales the amount against battleView.maxMana. Example: amount 50 with maxMana
            // 100 gives round(180 × 0.5) = 90.
            int newWidth = Math.round(barMaxWidth * (amount / battleView.maxMana));

            battleView.moveSprite(
                    barIds[15],
                    battleView.sprites[barIds[11]].getX(),
                    battleView.sprites[barIds[11]].getY()
            );

            // Takes the cap's width out of the total so body plus cap spans newWidth. Sprite sizes
            // are converted with pxToDp first, and the result is clamped at 0 for very small
            // amounts.
            int targetWidth = newWidth - DensityUtils.pxToDp(battleView.sprites[barIds[15]].getWidth2());
            targetWidth = Math.max(targetWidth, 0);

            battleView.sprites[barIds[14]].setSize(
                    targetWidth,
                    DensityUtils.pxToDp(battleView.sprites[barIds[14]].getHeight2())
            );

            // The body's X is the cap's X minus the body's new width, so the body ends exactly
            // where the cap begins. This needs the setSize above to have run first.
            battleView.moveSprite(
                    barIds[14],
                    battleView.sprites[barIds[15]].getX() - battleView.sprites[barIds[14]].getWidth2(),
                    battleView.sprites[barIds[15]].getY()
            );

            battleView.sprites[barIds[14]].setDrawEnabled(true);
            battleView.sprites[barIds[15]].setDrawEnabled(true);
        } else {
            battleView.sprites[barIds[14]].setDrawEnabled(false);
            battleView.sprites[barIds[15]].setDrawEnabled(false);
        }
    }

    private void clearSkillSlots() {
        for (int i = 0; i < enemySkillNames.length; i++) {
            enemySkillNames[i] = "";
        }

        for (int i = 0; i < chosenTargets.length; i++) {
            chosenTargets[i] = "";
        }

        // This loop is bounded by chosenTargets.length while it clears chosenEffects, so both
        // arrays must stay the same length.
        for (int i = 0; i < chosenTargets.length; i++) {
            chosenEffects[i] = "";
        }

        selectionIndex = 0;
    }

    /**
     * Lays out battleView.sprites as fixed index ranges and passes each table to battleView. The
     * ranges are: effects 10–17, specials 60–129, active unit 130, dragons 131–180, attacker 182,
     * buttons 183–202, breath 205, defender 206, bars 207–226 and close 227. Next come panels 0–3
     * at 228, 237, 246 and 255, each followed by its eight border sprites, then skills 264–293,
     * actions 4–8 at 294–298 and border group 4 at 299–306.
     */
    private void initIndices() {
        battleView.turnOwner = 1;

        damageIndices[0] = 10;
        damageIndices[1] = 11;
        battleView.creatureSprites = damageIndices;

        healIndices[0] = 12;
        healIndices[1] = 13;
        battleView.slotOrder = healIndices;

        controlOffsets[0] = 14;
        controlOffsets[1] = 15;
        battleView.slotOwners = controlOffsets;

        barrierIndices[0] = 16;
        barrierIndices[1] = 17;
        battleView.slotLayers = barrierIndices;

        // 60 to 129 gives exactly 70 entries, the full length of spriteIndices.
        for (int i = 60; i < 130; i++) {
            spriteIndices[i - 60] = i;
        }

        battleView.spriteSlots = spriteIndices;

        activeUnitIndex = 130;
        battleView.animStep = 130;

        for (int i = 131; i < 181; i++) {
            dragonIndices[i - 131] = i;
        }

        battleView.spareIds = dragonIndices;

        attackerSlot = 182;
        battleView.replayCount = 182;

        for (int i = 183; i < 203; i++) {
            buttonViewIndices[i - 183] = i;
        }

        battleView.guiElementZ = buttonViewIndices;

        breathOfFireId = 205;
        battleView.effectCount = 205;
        // Points dragon slot 0, the base dragon in buildDragons, at the breath sprite 205, so
        // index 131 is no longer used by the dragon table.
        dragonIndices[0] = 205;
        battleView.spareIds[0] = 205;

        defenderSlot = 206;
        battleView.stepCount = 206;

        for (int i = 207; i < 227; i++) {
            barIds[i - 207] = i;
        }

        battleView.slotFlags = barIds;

        closeButtonId = 227;
        battleView.roundNumber = 227;

        actionViewIndices[0] = 228;

        for (int i = 229; i < 237; i++) {
            panelSpriteGroups[0][i - 229] = i;
        }

        actionViewIndices[1] = 237;

        for (int i = 238; i < 246; i++) {
            panelSpriteGroups[1][i - 238] = i;
        }

        actionViewIndices[2] = 246;

        for (int i = 247; i < 255; i++) {
            panelSpriteGroups[2][i - 247] = i;
        }

        actionViewIndices[3] = 255;

        for (int i = 256; i < 264; i++) {
            panelSpriteGroups[3][i - 256] = i;
        }

        for (int i = 264; i < 294; i++) {
            skillRowIds[i - 264] = i;
        }

        // Offset by 290 so that sprites 294–298 land in actions 4–8, after the four panels stored
        // at 0–3.
        for (int i = 294; i < 299; i++) {
            actionViewIndices[i - 290] = i;
        }

        for (int i = 299; i < 307; i++) {
            panelSpriteGroups[4][i - 299] = i;
        }

        // One past the last assigned index (306); it is also passed to battleView as lastIndex.
        spriteLimit = 307;

        battleView.slotTargets = panelSpriteGroups;
        battleView.slotIndices = actionViewIndices;
        battleView.queuedStep = spriteLimit;

        battleView.setStartOfGuiZpos(49);
    }

    /**
     * With useSprite, the text goes into popup sprite actionViewIndices[8], which is then
     * framed by border group 4; lineSpacing is used only on this path. Otherwise the errorMessage
     * TextView is moved, filled and shown, with textSize in TextView's default scaled-pixel unit.
     * Both paths send request code 1 with the given duration.
     */
    private void showMessage(String text, int x, int y, int textSize, int duration, boolean useSprite, float lineSpacing, int color) {
        if (useSprite) {
            battleView.sprites[actionViewIndices[8]].setPosition(x, y);
            battleView.sprites[actionViewIndices[8]]
                    .setTextAt(0, text, color, textSize, StartScreen.semiboldFont, lineSpacing, 1.4f, 0.035f);
            // The height is recomputed from the new text before layoutBorder runs, so the frame
            // fits the text's actual size.
            battleView.sprites[actionViewIndices[8]].updateHeight();
            battleView.sprites[actionViewIndices[8]].setCenterAligned(0, true);
            battleView.sprites[actionViewIndices[8]].setDrawEnabled(true);
            background.scheduleTrigger(1, duration);
            layoutBorder(actionViewIndices[8], 4);
        } else {
            findViewById(R.id.errorMessage).setX(x);
            findViewById(R.id.errorMessage).setY(y);
            ((TextView) findViewById(R.id.errorMessage)).setText(text);
            ((TextView) findViewById(R.id.errorMessage)).setTextSize(textSize);
            ((TextView) findViewById(R.id.errorMessage)).setTextColor(color);
            findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            background.scheduleTrigger(1, duration);
        }
    }


/*
 * Drives the battle screen's HUD: it turns the health and mana values held on battleView into bar
 * widths and numbers, tints and lines up unit sprites, and fills the skill info panel. Stats move
 * in three stages: pending pendingX values are copied to baseX by commitStats, baseX is copied to the
 * displayed X by applyStats, and the bars are drawn from X. resetTempStats and resetDisplayStats roll back
 * only mana. serialize turns the chosen targets and effects into one colon-separated string.
 */
    // Combat state flags
    volatile Boolean   finished      = Boolean.FALSE;
    volatile boolean   running2      = false;
    volatile boolean   attackPending = false;

    boolean            locked;
    boolean            cardSelected  = false;
    boolean            canSelect     = true;
    volatile boolean   active        = true;
    String             winner        = "";

    // Layout values
    int      combo           = 0;
    int      rightBound      = 0;

    // Turn / selection tracking
    int      selectedIndex   = 0;

    //region Health/Mana Bars
    private void updateHealthBar() {
        // Example: with health 45, maxHealth 100 and barMaxWidth 180, the ratio is
        // 0.45 and totalWidth is 81. A negative health value counts as 0.
        float healthRatio = Math.max(battleView.health, 0) / battleView.maxHealth;
        int totalWidth    = Math.round((float) barMaxWidth * healthRatio);

        // At zero health both end caps are hidden; below 5% only the right cap is hidden, so the
        // bar does not show two caps with nothing between them.
        if (battleView.health <= 0) {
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
        battleView.sprites[barIds[4]].setSize(Math.max(totalWidth - DensityUtils.pxToDp(battleView.sprites[barIds[3]].getWidth2() * 2), 0), DensityUtils.pxToDp(battleView.sprites[barIds[4]].getHeight2()));
        battleView.moveSprite(barIds[5], (battleView.sprites[barIds[4]].getX() + battleView.sprites[barIds[4]].getWidth2()), battleView.sprites[barIds[4]].getY());
        battleView.sprites[barIds[16]].setTextAt(0, String.valueOf(Math.max(Math.round(battleView.health), 0)), 0xffffffff, 24, StartScreen.semiboldFont, 0.5f, 0f, 0f);
    }

    private void updateManaBar() {
        float manaRatio   = Math.max(battleView.mana, 0) / battleView.maxMana;
        int   totalWidth  = Math.round((float) barMaxWidth * manaRatio);

        battleView.sprites[barIds[10]].setSize(Math.max(totalWidth - DensityUtils.pxToDp(battleView.sprites[barIds[9]].getWidth2() * 2), 0), DensityUtils.pxToDp(battleView.sprites[barIds[10]].getHeight2()));
        battleView.moveSprite(barIds[11], (battleView.sprites[barIds[10]].getX() + battleView.sprites[barIds[10]].getWidth2()), battleView.sprites[barIds[10]].getY());
        // Unlike the health text, this label is cut down with an int cast instead of rounded, and
        // it is not clamped at 0.
        battleView.sprites[barIds[17]].setTextAt(0, String.valueOf((int) battleView.mana), 0xffffffff, 24, StartScreen.semiboldFont, 0.5f, 0f, 0f);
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
        battleView.baseHealth    = battleView.pendingHealth;
        battleView.baseMana      = battleView.pendingMana;
        battleView.healthScale = battleView.pendingMaxHealth;
        battleView.manaScale   = battleView.pendingMaxMana;
        // The pending values have already been copied. If an attack is pending and the winner text
        // names the opponent, health is forced to 0 even though newHealth is still positive, so
        // the bar shows defeat. String.valueOf keeps a null winner from throwing.
        if (attackPending && battleView.pendingHealth > 0 && String.valueOf(winner).contains("opponent")) {
            battleView.baseHealth = 0;
        }
        applyStats();
    }

    public void applyStats() {
        battleView.health    = battleView.baseHealth;
        battleView.mana      = battleView.baseMana;
        battleView.maxHealth = battleView.healthScale;
        battleView.maxMana   = battleView.manaScale;
        updateHealthBar();
        updateManaBar();
        // Selection is turned back on only after the displayed values and both bars are refreshed.
        canSelect = true;
    }

    public void resetTempStats() {
        // Only mana is reloaded from the pending values; health and the health bar are left as
        // they are.
        battleView.baseMana      = battleView.pendingMana;
        battleView.manaScale   = battleView.pendingMaxMana;
        resetDisplayStats();
    }

    public void resetDisplayStats() {
        battleView.mana      = battleView.baseMana;
        battleView.maxMana   = battleView.manaScale;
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
                battleView.spriteIndex.setPositionAt(dragonIndices[i], x, battleView.sprites[dragonIndices[i]].getY());
                // Example: with combo 0, two visible units 100 px wide and an 8 dp gap of g px,
                // they land at x 0 and 100 + g.
                x += battleView.sprites[dragonIndices[i]].getWidth2() + DensityUtils.dpToPx(8);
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
        battleView.spriteIndex.setPositionAt(attackerSlot, battleView.sprites[activeTurn.index].getX() - Math.round(battleView.sprites[activeTurn.index].getWidth2() * 0.18f), battleView.sprites[attackerSlot].getY());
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
            if (Integer.valueOf(skill.author) <= battleView.turnCounter) {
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
            battleView.moveSprite(actionViewIndices[0], battleView.sprites[actionViewIndices[3]].getX() + battleView.sprites[actionViewIndices[3]].getWidth2() + DensityUtils.dpToPx(20), battleView.sprites[buttonViewIndices[9]].getY());
        } else {
            battleView.moveSprite(actionViewIndices[0], battleView.sprites[actionViewIndices[3]].getX() - battleView.sprites[actionViewIndices[0]].getWidth2() - DensityUtils.dpToPx(20), battleView.sprites[buttonViewIndices[9]].getY());
        }
        layoutBorder(actionViewIndices[0],0);
    }
    //endregion

/*
 * Builds the "Active:" list for one column of a battle screen. layoutUnits counts the
 * opponentTurns entries whose level equals the column number, splits them into locked and unlocked
 * groups, and positions one battleView.sprites element per entry under a header element at
 * actionViewIndices[3]. Each mode first measures the list height, anchors the list above the
 * element at damageIndices[0], then walks the entries again to place rows, locked group first,
 * each group opened by a separator line. The measuring pass and the placing pass must add the same
 * amounts, because the measured height sizes the header's backdrop before layoutBorder runs. Full
 * mode also records the first and last row indices and hides rows outside a capped window.
 */
/**
 * Activity holding the battle's layout state; the int arrays map screen roles to indices into
 * battleView.sprites, and layoutUnits reads several of them and writes firstEffectSprite, lastEffectSprite,
 * listTop and listBottom.
 */
    /**
     * In full mode layoutUnits stores here the battleView.sprites index of the column's first row: the
     * first locked entry, or the first unlocked one when no entry is locked.
     */
    int firstEffectSprite;
    /**
     * In full mode holds the battleView.sprites index of the column's last row: the last unlocked entry,
     * or the last locked one when the column has no unlocked entries.
     */
    int lastEffectSprite;
    RotateAnimation loadingAnimation;
    int state;
    /**
     * Top edge of the visible list in full mode, taken from the reported Y of the first row's
     * element.
     */
    int listTop = 0;
    /**
     * Bottom bound of the visible list in full mode; a row is drawn only if its whole height ends
     * at or above this value.
     */
    int listBottom = 0;
    float healthBarTarget = 0.0f;
    int[] actionBoxIndices = new int[2];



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
                iconHeight += battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) / 2;
                iconHeight += DensityUtils.dpToPx(5);
                iconHeight += 0;
                // critPos is the cell size: 30% of entry 0's element size, whichever column entry
                // 0 is in. Its x is the cell width and its y the row height, so an element of
                // 100x80 gives cells of 30x24.
                Point critPos = new Point((int)Math.round(battleView.sprites[opponentTurns[0].index].getScaledWidth(1, 1) * 0.3f),
                (int)Math.round(battleView.sprites[opponentTurns[0].index].getScaledHeight(1, 1) * 0.3f));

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
                                iconHeight += DensityUtils.dpToPx(3); // linespace = y
                                break;
                            }
                            iconHeight += critPos.y;
                            iconHeight += DensityUtils.dpToPx(3); // linespace = y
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
                                iconHeight += DensityUtils.dpToPx(3); // linespace = y
                                break;
                            }
                            iconHeight += critPos.y;
                            iconHeight += DensityUtils.dpToPx(3); // linespace = y
                        }
                    }
                }

                // Each group that has entries adds 5dp, matching the gap the placing loops insert
                // before their first row.
                if (lockCount > 0) {
                    iconHeight += DensityUtils.dpToPx(5);
                }
                if (notLockCount > 0) {
                    iconHeight += DensityUtils.dpToPx(5);
                }

                // The list's bottom sits 10dp above the damageIndices[0] element, so a taller list
                // starts higher. With that element at y=900, iconHeight 200 and 1dp=1px, iconY is
                // 690.
                int iconY = (int)(battleView.sprites[damageIndices[0]].getY() - iconHeight) - DensityUtils.dpToPx(10);

                // iconX2 is the x where rows are anchored: the column's anchor point plus 10dp.
                // Row sprites sit up to two cells to its left.
                int iconX2 = ((int)battleView.anchorPoints[iconX].x + DensityUtils.dpToPx(10));

                battleView.sprites[actionViewIndices[3]].setTextAt(0, "Active:", -1, 18, StartScreen.semiboldFont, 0.5f, 1.5f, 0.035f);
                battleView.sprites[actionViewIndices[3]].setPosition(iconX2 - critPos.x * 2 - DensityUtils.dpToPx(5), iconY);
                battleView.sprites[actionViewIndices[3]].setDrawEnabled(true);

                // Rows begin 0.6 of the header element's height plus 2dp below the header's
                // position.
                iconY += (int)(battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) * 0.6);
                iconY += DensityUtils.dpToPx(2); // clearance = y

                int lockCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && opponentTurns[i].locked) {
                        lockCounter += 1;
                        if (lockCounter == 1) {
                            iconY += DensityUtils.dpToPx(5);
                        }
                        // Cut point: this entry becomes a ".." marker half a cell left of the row
                        // column, with slots 1 and 3 hidden. The loop then stops, so later locked
                        // entries of this column keep whatever draw state they already had.
                        if (lockCounter >= lockCrit && lockCrit != lockCount) {

                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "..", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);

                            battleView.sprites[opponentTurns[i].index].setPosition(iconX2 - critPos.x, iconY);
                            battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                            battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);

                            battleView.sprites[opponentTurns[i].index].setActive(1, false);
                            battleView.sprites[opponentTurns[i].index].setActive(3, false);

                            iconY += critPos.y / 2;
                            iconY += DensityUtils.dpToPx(3);
                            break;
                        }

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        // icon must parse as an integer or Integer.valueOf throws
                        // NumberFormatException. "42" is shown as 42, while "150" exceeds 100 and
                        // is shown as "~".
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        // Each row is positioned at its vertical centre (iconY plus half a row),
                        // and the slot offsets below are measured from that point.
                        battleView.sprites[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);
                        
                        // Slot 1 sits two cells left with its top at the row's top. Slot 3 is a
                        // half-size cell 1.5 cells left, starting at the row's vertical centre.
                        battleView.sprites[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                        battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);

                        battleView.sprites[opponentTurns[i].index].setActive(1, true);
                        battleView.sprites[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += DensityUtils.dpToPx(3);
                        // separator line above the first row of the group
                        if (lockCounter == 1) {
                            // The separator is as wide as the text's first glyph width plus two
                            // cells and 1dp high. It sits 5dp above the row's top, inside the gap
                            // added when the counter reached 1.
                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(2, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, DensityUtils.dpToPx(1));
                            battleView.sprites[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - DensityUtils.dpToPx(5));
                            battleView.sprites[opponentTurns[i].index].setActive(2, true);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setActive(2, false);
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
                            iconY += DensityUtils.dpToPx(5);
                        }
                        if (actionCounter >= notLockCrit && notLockCrit != notLockCount) {

                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "..", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);

                            battleView.sprites[opponentTurns[i].index].setPosition(iconX2 - critPos.x, iconY);
                            battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                            battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);

                            battleView.sprites[opponentTurns[i].index].setActive(1, false);
                            battleView.sprites[opponentTurns[i].index].setActive(3, false);

                            iconY += critPos.y / 2;
                            iconY += DensityUtils.dpToPx(3);
                            break;
                        }

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        battleView.sprites[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);
                        
                        battleView.sprites[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                        battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);

                        battleView.sprites[opponentTurns[i].index].setActive(1, true);
                        battleView.sprites[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += DensityUtils.dpToPx(3);
                        // separator line above the first row of the group
                        if (actionCounter == 1) {
                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(2, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, DensityUtils.dpToPx(1));
                            battleView.sprites[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - DensityUtils.dpToPx(5));
                            battleView.sprites[opponentTurns[i].index].setActive(2, true);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }
                // Header slot 1 is sized to 60% of the header element and offset to end 5dp left
                // of iconX2. Slot 0 then spans up to slot 1's right edge plus 5dp, with the
                // measured height. It must come after setOffset because it reads offsetX[1] and
                // widths[1].
                battleView.sprites[actionViewIndices[3]].setSpriteSizeAt(1, (int)(battleView.sprites[actionViewIndices[3]].getScaledWidth(1, 1) * 0.6),
                                                                      (int)(battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) * 0.6));
                battleView.sprites[actionViewIndices[3]].setOffset(1, iconX2 - battleView.sprites[actionViewIndices[3]].getX() - DensityUtils.dpToPx(5), 0);

                battleView.sprites[actionViewIndices[3]].setSpriteSizeAt(0, battleView.sprites[actionViewIndices[3]].offsetX[1]
                                                                    + battleView.sprites[actionViewIndices[3]].widths[1] + DensityUtils.dpToPx(5),
                                                                     iconHeight);

                layoutBorder(actionViewIndices[3], 3);
            }
        } else if (boardLevel.equals("full")) {
            if (lockCount + notLockCount > 0) {
                // Full mode shows every row with larger cells and hides rows that fall outside a
                // height cap.
                soundPlayer.play(soundPlayer.soundDetails, 0.7f);

                int iconHeight = 0;
                // Full-mode header takes 0.8 of the header element's height plus 2dp, instead of
                // half plus 5dp as in simple mode.
                iconHeight += (int)(battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) * 0.8f);
                iconHeight += DensityUtils.dpToPx(2); // clearance = y
                iconHeight += 0;

                // Cells are 60% of entry 0's element size, twice the simple-mode scale.
                Point critPos = new Point((int)Math.round(battleView.sprites[opponentTurns[0].index].getScaledWidth(1, 1) * 0.6f),
                                          (int)Math.round(battleView.sprites[opponentTurns[0].index].getScaledHeight(1, 1) * 0.6f));

                // No cut here: every entry of the column adds a full row plus 3dp.
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX) {
                        iconHeight += critPos.y;
                        iconHeight += DensityUtils.dpToPx(3);
                    }
                }

                if (lockCount > 0) {
                    iconHeight += DensityUtils.dpToPx(5);
                }
                if (notLockCount > 0) {
                    iconHeight += DensityUtils.dpToPx(5);
                }

                // The window is capped at 200dp. With 1dp=1px, a 34px header, ten 33px rows and
                // two 5px group gaps total 374, so the window is 200 and the lower rows fall
                // outside it.
                int iconHeight2 = Math.min(iconHeight, DensityUtils.dpToPx(200));
                int iconY = (int)(battleView.sprites[damageIndices[0]].getY() - iconHeight2) - DensityUtils.dpToPx(10);

                // The top is clamped so the list never starts above the buttonViewIndices[9]
                // element's Y.
                iconY = Math.max(iconY, battleView.sprites[buttonViewIndices[9]].getY());

                int iconX2 = 0;
                // Columns 0 to 3 are shifted one more cell width to the right; higher columns use
                // the plain anchor offset.
                if (iconX > 3) {
                    iconX2 = ((int)battleView.anchorPoints[iconX].x + DensityUtils.dpToPx(10));
                } else {
                    iconX2 = ((int)battleView.anchorPoints[iconX].x + DensityUtils.dpToPx(10));
                    iconX2 += critPos.x;
                }

                // Same header text as simple mode, at size 24 instead of 18.
                battleView.sprites[actionViewIndices[3]].setTextAt(0, "Active:", -1, 24, StartScreen.semiboldFont, 0.5f, 1.5f, 0.035f);
                battleView.sprites[actionViewIndices[3]].setPosition(iconX2 - critPos.x * 2 - DensityUtils.dpToPx(5), iconY);

                battleView.sprites[actionViewIndices[3]].setDrawEnabled(true);

                iconY += (int)(battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) * 0.8f);
                iconY += DensityUtils.dpToPx(2); // clearance = y

                int lockCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && opponentTurns[i].locked) {
                        lockCounter += 1;
                        if (lockCounter == 1) {
                            iconY += DensityUtils.dpToPx(5);
                            // The first locked row's index is recorded for the visible-range check
                            // below.
                            firstEffectSprite = opponentTurns[i].index;
                        }
                        // The last locked row counts as the list's last row only when there are no
                        // unlocked rows after it.
                        if (lockCounter == lockCount && notLockCount == 0) {
                            lastEffectSprite = opponentTurns[i].index;
                        }

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }
                        
                        battleView.sprites[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        // In full mode slot 0 also gets a size and offset. It covers the row from
                        // two cells left, one row high, and spans the text's first glyph width
                        // plus two cells plus 5dp.
                        battleView.sprites[opponentTurns[i].index].setOffset(0, -2 * critPos.x, -critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(0, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + critPos.x * 2 + DensityUtils.dpToPx(5), critPos.y);

                        battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                        battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);

                        battleView.sprites[opponentTurns[i].index].setActive(1, true);
                        battleView.sprites[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += DensityUtils.dpToPx(3);
                        // separator line above the first row of the group
                        if (lockCounter == 1) {
                            // Full-mode separators are 2dp high instead of 1dp.
                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(2, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, DensityUtils.dpToPx(2));
                            battleView.sprites[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - DensityUtils.dpToPx(5));
                            battleView.sprites[opponentTurns[i].index].setActive(2, true);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }

                int actionCounter = 0;
                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX && !opponentTurns[i].locked) {
                        actionCounter += 1;
                        if (actionCounter == 1) {
                            iconY += DensityUtils.dpToPx(5);
                            // Unlocked rows supply the first index only when the column has no
                            // locked rows.
                            if (lockCount == 0) { 
                            firstEffectSprite = opponentTurns[i].index;
                            }
                        }

                        // The last unlocked row is always the list's last row, so it overwrites
                        // any value set in the locked loop.
                        if (actionCounter == notLockCount) { 
                            lastEffectSprite = opponentTurns[i].index;
                        }

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(1, critPos.x, critPos.y);
                        
                        if (Integer.valueOf(opponentTurns[i].icon).intValue() > 100) {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, "~", -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setTextAt(0, opponentTurns[i].icon, -1, 28, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                        }

                        battleView.sprites[opponentTurns[i].index].setPosition(iconX2, iconY + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setOffset(1, -2 * critPos.x, -critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setOffset(0, -2 * critPos.x, -critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(3, critPos.x / 2, critPos.y / 2);
                        battleView.sprites[opponentTurns[i].index].setOffset(3, -2 * critPos.x + critPos.x / 2, -critPos.y / 2 + critPos.y / 2);

                        battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(0, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + critPos.x * 2 + DensityUtils.dpToPx(5), critPos.y);
                        battleView.sprites[opponentTurns[i].index].setOffsetEnabled(true);
                        battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);
                        
                        battleView.sprites[opponentTurns[i].index].setActive(1, true);
                        battleView.sprites[opponentTurns[i].index].setActive(3, true);

                        iconY += critPos.y;
                        iconY += DensityUtils.dpToPx(3);
                        // separator line above the first row of the group
                        if (actionCounter == 1) {
                            battleView.sprites[opponentTurns[i].index].setSpriteSizeAt(2, battleView.sprites[opponentTurns[i].index].charWidths[0][0] + 2 * critPos.x, DensityUtils.dpToPx(2));
                            battleView.sprites[opponentTurns[i].index].setOffset(2, -2 * critPos.x, -critPos.y / 2 - DensityUtils.dpToPx(5));
                            battleView.sprites[opponentTurns[i].index].setActive(2, true);
                        } else {
                            battleView.sprites[opponentTurns[i].index].setActive(2, false);
                        }
                    }
                }

                // The extra 5dp applies both to the backdrop height and to the visible-range bound
                // computed from iconHeight2.
                iconHeight2 = iconHeight2 + DensityUtils.dpToPx(5);

                battleView.sprites[actionViewIndices[3]].setSpriteSizeAt(1, (int)(battleView.sprites[actionViewIndices[3]].getScaledWidth(1, 1) * 0.8f),
                                                                      (int)(battleView.sprites[actionViewIndices[3]].getScaledHeight(1, 1) * 0.8f));

                battleView.sprites[actionViewIndices[3]].setOffset(1, iconX2 - battleView.sprites[actionViewIndices[3]].getX() - DensityUtils.dpToPx(8), 0);

                // The backdrop uses the capped height, so it never grows past the visible window
                // even when rows overflow it.
                battleView.sprites[actionViewIndices[3]].setSpriteSizeAt(0, battleView.sprites[actionViewIndices[3]].offsetX[1]
                                                                    + battleView.sprites[actionViewIndices[3]].widths[1] + DensityUtils.dpToPx(5),
                                    iconHeight2);

                // visible range of the list
                listTop = battleView.sprites[firstEffectSprite].getY();
                // listTop cancels out, leaving the header's Y plus iconHeight2. A header at 500
                // with iconHeight2 of 205 gives 705.
                listBottom = (listTop + (iconHeight2 - (listTop - battleView.sprites[actionViewIndices[3]].getY())));

                // Adding half a row lets a row whose centred position reaches the edge still pass
                // the check. In the example the bound becomes 705 plus half a row.
                listBottom += critPos.y / 2;

                for (int i = 0; i < opponentTurns.length; i++) {
                    if (opponentTurns[i].level == iconX) {
                        // Only rows lying wholly between listTop and the bound are drawn. This
                        // pass runs after placement, so it can turn off rows that the loops above
                        // enabled.
                        if (battleView.sprites[opponentTurns[i].index].getY() >= listTop &&
                            (battleView.sprites[opponentTurns[i].index].getY() + battleView.sprites[opponentTurns[i].index].getHeight2()
                            <= listBottom)) {
                            battleView.sprites[opponentTurns[i].index].setDrawEnabled(true);
                        } else {
                            // outside the visible range
                            battleView.sprites[opponentTurns[i].index].setDrawEnabled(false);
                        }
                    }
                }
                layoutBorder(actionViewIndices[3], 3);
            }
        }
    }

/*
 * A battle screen that shows a skill's detail popup and plays back the server's battle log one
 * turn at a time. showSkillDetails fills numbered text slots of the sprite at
 * actionViewIndices[0], sizes the text from the title length and line count, and places the popup
 * just above the skill's own sprite. applyTurnLog takes the log text for the new turn from
 * battleLog and gives one section to the player and one to the opponent by dragonId. It then
 * updates mana, regen and the end-of-battle result, and finally asks battleView for effects.
 * updateSkillAvailability uses the same turnNumber and mana to enable skill slots.
 */
    public void showSkillDetails() {
        pendingSkill = skill.getLabel();
        // Float.valueOf throws NumberFormatException if a tooltip is not numeric, so both fields
        // must hold numbers.
        float cExp = Float.valueOf(skill.tooltip);
        float eExp = Float.valueOf(enemyDragon.tooltip);

        // The range is the value plus or minus the cost fraction: cExp 100 with cost "0.2" gives
        // mExp 80 and MExp 120.
        int mExp = Math.round(cExp - Float.valueOf(skill.cost) * cExp);
        int MExp = Math.round(Float.valueOf(skill.cost) * cExp + cExp);

        int cLvl = Integer.valueOf(skill.icon);
        int eLvl = Integer.valueOf(enemyDragon.icon);

        // The ratio picks one of five colors: above 1.3, greater, below 0.7, smaller, or equal
        // (white). For example, 100 against 70 gives 1.43 and takes the first branch.
        float exp = cExp / eExp;
        float lvl = Float.valueOf(skill.icon) / Float.valueOf(enemyDragon.icon);

        int c;
        if (exp > 1.3f) {
            c = 0xFFE5CA36;
        } else if (cExp > eExp) {
            c = 0xFF76E973;
        } else if (exp < 0.7f) {
            c = 0xFFDD1919;
        } else if (cExp < eExp) {
            c = 0xFFC254FB;
        } else c = 0xFFFFFFFF;

        int l;
        // The same thresholds are applied to the duration ratio, and l colors the Duration line.
        if (lvl > 1.3f) {
            l = 0xFFE5CA36;
        } else if (cLvl > eLvl) {
            l = 0xFF76E973;
        } else if (lvl < 0.7f) {
            l = 0xFFDD1919;
        } else if (cLvl < eLvl) {
            l = 0xFFC254FB;
        } else l = 0xFFFFFFFF;

        // The title length is mapped to a range of 1 to 2. A 70-character title gives 1.0, 205
        // characters give 1.5, and 340 or more give 2.0.
        float s = Math.min(Math.max((skill.title.length() + 200.0f) / 270.0f, 1.0f), 2.0f);

        // min is the title font size: s above 1.5 gives 20, above 1.2 gives 22, and anything else
        // gives 24.
        int min;
        if (s > 1.8 || s > 1.5) {
            min = 20;
        } else if (s > 1.2) {
            min = 22;
        } else {
            min = 24;
        }

        // number of text lines below the title, used to shrink the popup for short texts
        int textLength = 1;
        // Counts the lines that follow: the effect line if cExp is nonzero, one per grid row, the
        // required-turn line and the duration line.
        if (cExp > 0 || cExp < 0) textLength = 2;
        int state = 0;
        // Stops at the end of grid or at the first row whose column 0 is empty, the same stop rule
        // as the writing loop below.
        while (state < skill.grid.length && !String.valueOf(skill.grid[state][0]).equals("")) {
            textLength++;
            state++;
        }
        if (Integer.valueOf(skill.author) > 0) textLength++;
        if (Integer.valueOf(skill.icon) > 1) textLength++;

        float scale = s;
        // Fewer lines damp the stretch. With s 1.5, three lines give 1.3, two give 1.25 and one
        // gives 1.2. Four or more lines keep s.
        if (textLength == 3) scale = Math.max((s - 1) * 0.6f + 1, 1);
        else if (textLength == 2) scale = Math.max((s - 1) * 0.5f + 1, 1);
        else if (textLength < 2) scale = Math.max((s - 1) * 0.4f + 1, 1);

        // With a scale of 1.2, the second argument is 198.
        battleView.setSpriteAlpha(actionViewIndices[0], Math.round(scale * 165.0f), 200);

        int dAttack;
        // dAttack is the body font size: 4 lines give 22, 5 or more give 20, and anything else
        // gives 24.
        if (textLength == 4) dAttack = 22;
        else if (textLength >= 5) dAttack = 20;
        else dAttack = 24;

        // Keeps the body at least 2 larger than the title. With min 22 and dAttack 20, dAttack
        // becomes 24. With min 24 and dAttack 24, min drops to 22.
        if (min + 2 > dAttack) {
            if (dAttack + 2 <= 24) dAttack = min + 2;
            else min = dAttack - 2;
        }

        battleView.sprites[actionViewIndices[0]].clearText();
        // Slot layout: 0 is the label, 1 the element, 2 the title, 3 the effect, 4 onward the grid
        // rows, 15 the required turn, 16 the duration and 17 the manacost.
        battleView.sprites[actionViewIndices[0]].setTextAt(0, skill.getLabel(), 0xFFF7E5A6, 30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
        battleView.sprites[actionViewIndices[0]].setTextAt(1, "Element: " + skill.subtitle, 0xFFFFFFFF, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
        battleView.sprites[actionViewIndices[0]].setTextAt(2, skill.title, 0xFFFFFFFF, min, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
        if (cExp > 0 || cExp < 0) {
            battleView.sprites[actionViewIndices[0]].setTextAt(3, describeEffect(mExp, MExp, skill.sound), c, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
        }

        int g = 0;
        // Column 1 holds a base value, column 4 a spread fraction and column 3 is passed to
        // describeChange. If column 1 is empty, the row reuses the previous mExp and MExp.
        while (g < skill.grid.length && !String.valueOf(skill.grid[g][0]).equals("")) {
            if (!String.valueOf(skill.grid[g][1]).equals("")) {
                float A = Float.valueOf(skill.grid[g][1]);
                // For skill code 1502, the base value is multiplied by 100 before the spread is
                // applied.
                if (String.valueOf(skill.getCode()).equals("1502")) {
                    A *= 100;
                }
                mExp = Math.round(A - Float.valueOf(skill.grid[g][4]) * A);
                MExp = Math.round(A + Float.valueOf(skill.grid[g][4]) * A);
            }
            battleView.sprites[actionViewIndices[0]].setTextAt(g + 4, skill.grid[g][0] + ": " + describeChange(mExp, MExp, skill.grid[g][3]), 0xFFFFFFFF, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
            g++;
        }

        if (Integer.valueOf(skill.author) > 0) {
            // The line is white once the required turn has been reached and uses the alternate
            // color before that.
            battleView.sprites[actionViewIndices[0]].setTextAt(15, "Required turn: " + skill.author, (Integer.valueOf(skill.author) <= battleView.turnCounter) ? 0xFFFFFFFF : 0xFFBB3030, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
        }
        if (Integer.valueOf(skill.icon) > 1) {
            // Durations above 100 are shown as "Forever" rather than as a number.
            if (Integer.valueOf(skill.icon) > 100) {
                battleView.sprites[actionViewIndices[0]].setTextAt(16, "Duration: Forever", 0xFFFFFFFF, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
            } else {
                battleView.sprites[actionViewIndices[0]].setTextAt(16, "Duration: " + skill.icon, l, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
            }
        }
        // The manacost is checked against baseMana, not against mana.
        battleView.sprites[actionViewIndices[0]].setTextAt(17, "Manacost: " + Math.round(Float.valueOf(skill.version)), (Float.valueOf(skill.version) <= battleView.baseMana) ? 0xFFFFFFFF : 0xFFBB3030, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);

        battleView.sprites[actionViewIndices[0]].updateHeight();
        battleView.sprites[actionViewIndices[0]].setDrawEnabled(true);
        // Places the popup's bottom 10dp above the skill sprite's Y, at the x position given by
        // combo.
        battleView.moveSprite(actionViewIndices[0], combo, battleView.sprites[skill.index].getY() - Math.round(battleView.sprites[actionViewIndices[0]].getHeight2() + DensityUtils.dpToPx(10)));
        layoutBorder(actionViewIndices[0], 0);
    }

    @Override
    void clearHandlerMessages() {
        // Drops any pending message with what = 1 from each of the five handlers.
        serverResponseHandler.removeMessages(1);
        animHandler.removeMessages(1);
        endHandler.removeMessages(1);
        skillHandler.removeMessages(1);
        resultHandler.removeMessages(1);
    }

    public void applyTurnLog() {
        applyStats();
        // applyStats runs before the turn counter moves forward.
        battleView.turnCounter += 1;
        canSelect = false;

        // Consumes the log up to the marker for the new turn and leaves the rest in battleLog for
        // later calls. If there is no marker, the whole log is consumed.
        int turn = battleLog.length();
        if (battleLog.contains("_TURN:" + battleView.turnCounter)) turn = battleLog.indexOf("_TURN:" + battleView.turnCounter);
        String currentLog = String.valueOf(battleLog.substring(0, turn));
        battleLog = String.valueOf(battleLog.substring(turn));
        // currentLog must contain "_CONTINUOUSSKILLS:", otherwise indexOf returns -1 and substring
        // throws.
        String continuousSkillsString = currentLog.substring(currentLog.indexOf("_CONTINUOUSSKILLS:"));
        currentLog = currentLog.substring(0, currentLog.indexOf("_CONTINUOUSSKILLS:"));

        if (!currentLog.contains("_END")) {
            pvpClient.setResumed(false);
            updateSkillAvailability();
            // If no later turn is queued, the battle is marked as not over and the screen is
            // greyed out.
            if (!battleLog.contains("_TURN:")) {
                battleOver = false;
                setGrayscale(true);
            }
        } else {
            battleOver = true;
            pvpClient.setResumed(false);
        }

        //get main logs
        int frst = currentLog.indexOf("_", currentLog.indexOf("_DRAGONID:")) + 1;
        int last = currentLog.indexOf("_DRAGONID:", frst);
        String firstLog = String.valueOf(currentLog.substring(frst, last));
        String secondLog = String.valueOf(currentLog.substring(last));

        // The section that holds this player's dragonId becomes playerLog.
        if (firstLog.contains("DRAGONID:" + dragonId)) {
            battleView.playerSkills = String.valueOf(firstLog);
            battleView.opponentSkills = String.valueOf(secondLog);
        } else {
            battleView.playerSkills = String.valueOf(secondLog);
            battleView.opponentSkills = String.valueOf(firstLog);
        }

        //get mana changes
        if (battleView.lastSkillIndex != battleView.turnCounter - 1) {
            String lastPlayerSkill = MessageParser.getFieldExcluding(battleView.playerSkills, "_SKILL", 0, "_");
            float skillCost = 0f;
            if (!String.valueOf(lastPlayerSkill).equals("") && !String.valueOf(lastPlayerSkill).equals("frozen")) skillCost = Float.valueOf(playerDragonData.get(lastPlayerSkill)[15]);
            battleView.baseMana = battleView.baseMana - Float.valueOf(skillCost);
            battleView.mana = battleView.mana - Float.valueOf(skillCost);
            updateManaBar();
            hideBars();
        }

        //get additional logs
        frst = continuousSkillsString.indexOf("_", continuousSkillsString.indexOf("_DRAGONID:")) + 1;
        last = continuousSkillsString.indexOf("_DRAGONID:", frst);
        firstLog = String.valueOf(continuousSkillsString.substring(frst, last));
        secondLog = String.valueOf(continuousSkillsString.substring(last));

        if (firstLog.contains("DRAGONID:" + dragonId)) {
            battleView.playerChain = String.valueOf(firstLog);
            battleView.opponentChain = String.valueOf(secondLog);
        } else {
            battleView.playerChain = String.valueOf(secondLog);
            battleView.opponentChain = String.valueOf(firstLog);
        }

        //amount to regen
        battleView.statusText = MessageParser.getField(battleView.playerSkills, "_MANAREG", 0);
        battleView.rewardText = MessageParser.getField(battleView.opponentSkills, "_MANAREG", 0);

        // Empty regen fields become "0" so that Float.valueOf below does not throw.
        if (battleView.statusText.equals("")) battleView.statusText = "0";
        if (battleView.rewardText.equals("")) battleView.rewardText = "0";

        //amount to change, then regen
        battleView.mana = battleView.baseMana + Float.valueOf(battleView.statusText);

        if (currentLog.contains("_END")) {
            attackPending = true;
            if (battleView.playerSkills.contains("_VICTORY")) winner = "player"; else if (battleView.playerSkills.contains("_DEFEAT")) winner = "opponent"; else winner = "draw";
            // If none of the three markers is present, endReason keeps its previous value.
            if (battleView.playerSkills.contains("_LEVELUP")) endReason = "levelup"; else if (battleView.playerSkills.contains("_VICTORY")) endReason = "expgained"; else if (battleView.playerSkills.contains("_DEFEAT")) endReason = "explost";

            if (currentLog.contains("_REWARD")) {
                // The player fields are read from opponentLog and the opponent fields from
                // playerLog.
                battleView.rewardValue = MessageParser.getField(battleView.opponentSkills, "_REWARD", 0);
                if (battleView.opponentSkills.contains("_LEVELUP")) battleView.levelUps = MessageParser.getField(battleView.opponentSkills, "_LEVELUP", 0);
                battleView.expGain = MessageParser.getField(battleView.playerSkills, "_REWARD", 0);
                if (battleView.playerSkills.contains("_LEVELUP")) battleView.levelGain = MessageParser.getField(battleView.playerSkills, "_LEVELUP", 0);
            }
        }

        // Effects are skipped when the log contains "_CONCEDE".
        if (!currentLog.contains("_CONCEDE")) battleView.requestEffects();
    }

    @Override
    void bindViews() {
    }

    public void updateSkillAvailability() {
        int skillsLoop = 0;
        while (skillsLoop < skillSlots.length) {
            // A slot is enabled only when its required turn (author) is at most turnNumber and its
            // cost (version) is at most mana. Every entry must be non-null.
            if (Integer.valueOf(skillSlots[skillsLoop].author) <= battleView.turnCounter && Float.valueOf(skillSlots[skillsLoop].version) <= battleView.mana) {
                skillSlots[skillsLoop].setEnabled(true);
            } else {
                skillSlots[skillsLoop].setEnabled(false);
            }
            skillsLoop++;
        }
    }

    ItemStore enemyDragon;
    boolean animating;

    volatile boolean battleOver = false;
    String endReason = "";

    String battleId2 = "";


    String battleLog = "";



    @Override
    void onDestroyGame() {
        // After this, hud and battleView are null, so any method here that uses battleView would
        // throw.
        finished = false;
        paused = false;
        hud = null;
        battleView = null;
    }

    @Override
    void loadResources() {
        musicName = "cave";
        musicVolume = 0.3f;
    }

/*
 * Builds the whole battle screen in one pass, and only while paused is false; its last statement
 * sets paused, so any later call does nothing. setupBattle first fills the sprite-slot tables
 * through initIndices and opens the connection object with the poll handler. It then loads both
 * dragons as ten-frame sprites, with even frames holding the body and odd frames an optional
 * pattern overlay. Next it lays out the HUD, placing each widget relative to sprites added before
 * it, such as the skill bar and the health bar. It ends by computing the projectile path, starting
 * timers and polling, and logging the first turn.
 */
/**
 * Everything here hangs off one method. The int fields and arrays below are slot tables into
 * battleView.sprites. battleView, storedPrefs, hud, background, decodeOptions, musicName, musicVolume and
 * loadingIconZ are not declared in this class, so they come from GameBaseActivity.
 */
    /**
     * Opponent appearance data. Row 0 holds the pattern number in column 0 and the pattern's four
     * colour values in columns 1 to 4. Row 1, columns 1 to 4, holds the skin's four values. The
     * four values are in the same order that combinedFilter receives the player's bri, con, sat
     * and hue preferences. setupBattle reads it without a null check, so it must be assigned
     * before setup runs.
     */
    int[][] battleBoard;
    ItemStore[] enemyDragons = new ItemStore[22];
    String battleId = "";
    int[] sideTotals = new int[2];
    int[] sideCounters = new int[2];
    /**
     * Entry 0 receives the player's clamped pattern number and entry 1 the opponent's unclamped
     * battleBoard[0][0].
     */
    int[] labelIndices = new int[2];



    /**
     * Order matters throughout: most positions are read back from sprites added earlier. For
     * example, the log frame sits 10 dp right of the health bar's right cap, and the skill icons
     * are sized from the skill bar's height. Moving a block above the sprites it measures would
     * read sizes and positions from sprites that have not been created yet.
     */
    public void setupBattle() {
        if (!paused) {
        	// Must stay first. Every sprite slot used below is taken from the index fields and
        	// arrays, which all hold 0 until assigned; with no assignment every widget would land
        	// in slot 0.
        	initIndices();
			battleView.setBaseFPS(40);
            battleView.setHandler(resultHandler);
            
            // The connection is created with skillHandler and driven through open, attach, start
            // and begin in that order, before any bitmap loads. It is stored in hud, which the
            // final block of setupBattle uses again.
            hud = new ViewAnimator(this, skillHandler);            
        	
			hud.start();
			hud.initialize();
			hud.start();
			hud.resume();
        	
			// The turn delay is set from TurnHandler's default and logged, so the value the view
			// runs with can be checked at run time.
			battleView.lockTimer = TurnHandler.DEFAULT_INTERVAL;
			DebugLog.logVerbose("TurnTumer=", String.valueOf(battleView.lockTimer));
            
			// Nearly every image below goes through this pair. The decoder decodes a resource at
			// about its target pixel size, and bitmapScaler2 then brings it to the exact dp or
			// pixel size.
			BitmapLoader decoder = new BitmapLoader();
            bitmapScaler2 = new BitmapTransformer();
        	
			// Drawables are looked up by name against StartScreen.packageName. getIdentifier
			// returns 0 when no resource with that name and type exists, so a misspelt name fails
			// only when the id is used.
			findViewById(com.melvirex.dragonoverseer.free.R.id.mainframe).setBackgroundResource(getResources().getIdentifier("battle_background", "drawable", StartScreen.packageName));
			
            // The close button sits in the top right corner with a margin of 5 dp, converted by
            // hand as densityDpi / 160 * 5, rounded. At 320 dpi that is round(2.0 * 5) = 10 px, so
            // x = screenWidth - buttonWidth - 10 and y = 10.
            battleView.addTextSprite(closeButtonId,"button_close", 1, 0);
                battleView.setSpriteAlpha(closeButtonId,60,54);
                battleView.sprites[closeButtonId].setPosition(StartScreen.screenWidth- battleView.sprites[closeButtonId].getWidth2()-(Math.round(((float) StartScreen.densityDpi/160)*5)), Math.round(((float) StartScreen.densityDpi/160)*5));
                battleView.sprites[closeButtonId].setDrawEnabled(true);
        	
				// The info button has two 54 dp frames: default in frame 0 and pressed in frame 1,
				// with frame 1 set inactive. Its x subtracts both button widths and a 3 dp margin
				// from screenWidth, so the close button has to be added first for its width to be
				// read.
				Bitmap bm = decoder.decodeSized(getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName),DensityUtils.dpToPx(54),DensityUtils.dpToPx(54),decodeOptions);
				Bitmap bm2 = bitmapScaler2.scaleToDp(bm, 54, 54, true);
				battleView.addBitmapSprite(buttonViewIndices[17], bm2, 2, 0);
				battleView.sprites[buttonViewIndices[17]].resetSize(0);
				bm = decoder.decodeSized(getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName),DensityUtils.dpToPx(54),DensityUtils.dpToPx(54),decodeOptions);
				bm2 = bitmapScaler2.scaleToDp(bm, 54, 54, true);
				battleView.sprites[buttonViewIndices[17]].addFrame(1, bm2);            
				battleView.sprites[buttonViewIndices[17]].resetSize(1);
				battleView.sprites[buttonViewIndices[17]].setActive(1, false);
				battleView.sprites[buttonViewIndices[17]].setPosition(StartScreen.screenWidth- battleView.sprites[closeButtonId].getWidth2()- battleView.sprites[buttonViewIndices[17]].getWidth2()-(Math.round(((float) StartScreen.densityDpi/160)*3)), Math.round(((float) StartScreen.densityDpi/160)*5));
				battleView.sprites[buttonViewIndices[17]].setDrawEnabled(true);
				battleView.sprites[buttonViewIndices[17]].setDrawAllFrames(true);  
        	
            // Math.min caps the stored pattern at 4 but sets no lower bound. A stored 7 becomes 4,
            // and a missing key gives the default 1. A stored 0 or negative value fails the > 0
            // tests below and takes the black-image branches.
            labelIndices[0]=Math.min(storedPrefs.getInt("patterntype", 1), 4);
            int patternType = labelIndices[0];

                
                // When memory is low, the scaler's factor is set to 0.5 before the large dragon
                // strips are scaled. The setScale(false, 1f) after the opponent sprite undoes this
                // for all later images.
                if (MemoryUtils.isMemoryLow()) {
                    bitmapScaler2.setScale(true, 0.5f);
                }

        		// Idle body strip: 2880 by 86 dp, cut into 24 tiles, so each tile is 2880 / 24 =
        		// 120 dp wide, the figure in the debug label. The race number is written as a
        		// fixed 1, so both dragons load the same race art.
        		Bitmap bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
				Bitmap bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 2880, 86, true, 24);
				DebugLog.logVerbose("ScreenDPI", String.valueOf(StartScreen.densityDpi));
				DebugLog.logVerbose("120x24 dp is pixels:", String.valueOf(DensityUtils.dpToPx(2880)));
				DebugLog.logVerbose("PostSCale Width:", String.valueOf(bitmap1u.getWidth()));
				DebugLog.logVerbose("PostSCale Height:", String.valueOf(bitmap1u.getHeight()));
        		// Frame 0 of the player's sprite. Ten frames are reserved so each of the five
        		// animations (idle, hurt, projectile, spell, death) gets one body frame and one
        		// overlay frame.
        		battleView.addBitmapSprite(damageIndices[0], bitmap1u, 10, 0);
            	battleView.sprites[damageIndices[0]].setFrameDelay(battleView.baseFps, 20);
                battleView.sprites[damageIndices[0]].setActive(0, true);
            	battleView.sprites[damageIndices[0]].setSpriteFrameCount(0,24);
            		battleView.sprites[damageIndices[0]].resetSize(0);
            		Resources res1 = getResources();
            		// With a pattern, the overlay strip uses the same size and tile count as the
            		// body so the two stay aligned. Frame 1 is then active together with frame 0.
            		// Without a pattern, frame 1 still gets a bitmap, sized 0 by 0 and inactive,
            		// so that frames 2 to 9 keep their numbers.
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 2880, 86, true, 24);
            			battleView.sprites[damageIndices[0]].addFrame(1, bitmap1pt); 
            			battleView.sprites[damageIndices[0]].setActive(1, true);
            			battleView.sprites[damageIndices[0]].setSpriteFrameCount(1,24);
            			battleView.sprites[damageIndices[0]].resetSize(1);
            		} else {
            			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
            			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
            			battleView.sprites[damageIndices[0]].addFrame(1, bitmap1p);
            			battleView.sprites[damageIndices[0]].setSpriteSize(1, 0, 0);
            			battleView.sprites[damageIndices[0]].setActive(1, false);
            		} 
                    
        		// Hurt strip: 1800 by 93 dp in 12 tiles of 150 dp each. It gets an offset of -15,
        		// -4 passed together with the scaler's factor, and the overlay in frame 3 receives
        		// the identical offset so body and pattern line up.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 1800, 93, true, 12);
        		battleView.sprites[damageIndices[0]].addFrame(2, bitmap1u);
    			battleView.sprites[damageIndices[0]].setActive(2, false);
            	battleView.sprites[damageIndices[0]].setSpriteFrameCount(2,12);
            		battleView.sprites[damageIndices[0]].resetSize(2);
            		battleView.sprites[damageIndices[0]].setScaledOffsetBy(2,-15,-4,bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 1800, 93, true, 12);
            			battleView.sprites[damageIndices[0]].addFrame(3, bitmap1pt); 
            			battleView.sprites[damageIndices[0]].setActive(3, false);
            			battleView.sprites[damageIndices[0]].setSpriteFrameCount(3,12);
            				battleView.sprites[damageIndices[0]].resetSize(3);
            				battleView.sprites[damageIndices[0]].setScaledOffsetBy(3,-15,-4,bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			battleView.sprites[damageIndices[0]].addFrame(3, bitmap1p);
                			battleView.sprites[damageIndices[0]].setSpriteSize(3, 0, 0);
                			battleView.sprites[damageIndices[0]].setActive(3, false);
            			} 
            		
        		// Projectile strip: 6188 by 124 dp in 34 tiles of 182 dp each, offset -31, -19.
        		// Frames 4 and 5 both start inactive.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6188, 124, true, 34);
        		battleView.sprites[damageIndices[0]].addFrame(4, bitmap1u);
    		    battleView.sprites[damageIndices[0]].setActive(4, false);
            	battleView.sprites[damageIndices[0]].setSpriteFrameCount(4,34);
            		battleView.sprites[damageIndices[0]].resetSize(4);
            		battleView.sprites[damageIndices[0]].setScaledOffsetBy(4,-31,-19, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6188, 124, true, 34);
            			battleView.sprites[damageIndices[0]].addFrame(5, bitmap1pt); 
            			battleView.sprites[damageIndices[0]].setActive(5, false);
            			battleView.sprites[damageIndices[0]].setSpriteFrameCount(5,34);
            				battleView.sprites[damageIndices[0]].resetSize(5);
            				battleView.sprites[damageIndices[0]].setScaledOffsetBy(5,-31,-19, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			battleView.sprites[damageIndices[0]].addFrame(5, bitmap1p);
                			battleView.sprites[damageIndices[0]].setSpriteSize(5, 0, 0);
                			battleView.sprites[damageIndices[0]].setActive(5, false);
            			} 
        		
        		// Spell strip: 6264 by 139 dp in 36 tiles of 174 dp each, offset -27, -27 for both
        		// frames 6 and 7.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6264, 139, true, 36);
        		battleView.sprites[damageIndices[0]].addFrame(6, bitmap1u);
    			battleView.sprites[damageIndices[0]].setActive(6, false);
            	battleView.sprites[damageIndices[0]].setSpriteFrameCount(6,36);
            		battleView.sprites[damageIndices[0]].resetSize(6);
            		battleView.sprites[damageIndices[0]].setScaledOffsetBy(6,-27,-27, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6264, 139, true, 36);
            			battleView.sprites[damageIndices[0]].addFrame(7, bitmap1pt); 
            			battleView.sprites[damageIndices[0]].setActive(7, false);
            			battleView.sprites[damageIndices[0]].setSpriteFrameCount(7,36);
            				battleView.sprites[damageIndices[0]].resetSize(7);
            				battleView.sprites[damageIndices[0]].setScaledOffsetBy(7,-27,-27, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			battleView.sprites[damageIndices[0]].addFrame(7, bitmap1p);
                			battleView.sprites[damageIndices[0]].setSpriteSize(7, 0, 0);
                			battleView.sprites[damageIndices[0]].setActive(7, false);
            			} 
            		
            		
        		// Death strip: 4664 by 119 dp in 22 tiles of 212 dp each, offset -46, -17. It has
        		// the largest offset of the five animations.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 4664, 119, true, 22);
        		battleView.sprites[damageIndices[0]].addFrame(8, bitmap1u);
    			battleView.sprites[damageIndices[0]].setActive(8, false);
            	battleView.sprites[damageIndices[0]].setSpriteFrameCount(8,22);
            		battleView.sprites[damageIndices[0]].resetSize(8);
                	battleView.sprites[damageIndices[0]].setScaledOffsetBy(8,-46,-17, bitmapScaler2.getScale());
            		res1 = getResources();
            		if (patternType > 0) {
            			Bitmap bitmap1p = decoder.decodeSized(res1.getIdentifier("skinpattern" + String.valueOf(patternType) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 4664, 119, true, 22);
            			battleView.sprites[damageIndices[0]].addFrame(9, bitmap1pt); 
            			battleView.sprites[damageIndices[0]].setActive(9, false);
            			battleView.sprites[damageIndices[0]].setSpriteFrameCount(9,22);
            				battleView.sprites[damageIndices[0]].resetSize(9);
            				battleView.sprites[damageIndices[0]].setScaledOffsetBy(9,-46,-17, bitmapScaler2.getScale());
            			} else {
                			int resId = res1.getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			battleView.sprites[damageIndices[0]].addFrame(9, bitmap1p);
                			battleView.sprites[damageIndices[0]].setSpriteSize(9, 0, 0);
                			battleView.sprites[damageIndices[0]].setActive(9, false);
            			}
        		
            		
        		// Only the idle pair, frames 0 and 1, ends up active. Frames 2 to 9 were all set
        		// inactive above, so the sprite shows the idle animation until other code
        		// activates another pair.
        		battleView.sprites[damageIndices[0]].setDrawAllFrames(true);              		
        		battleView.setSpriteSize(damageIndices[0], 20);
                battleView.spriteIndex.setState(damageIndices[0],1);
        		battleView.sprites[damageIndices[0]].setDrawEnabled(true);
        		
        		// Pairs each body frame with its overlay, 0 with 1 through 8 with 9. This relies
        		// on the even/odd layout kept by the branches above.
        		battleView.sprites[damageIndices[0]].resetFrameIndices(0,1);
            	battleView.sprites[damageIndices[0]].resetFrameIndices(2,3);
            	battleView.sprites[damageIndices[0]].resetFrameIndices(4,5);
            	battleView.sprites[damageIndices[0]].resetFrameIndices(6,7);
            	battleView.sprites[damageIndices[0]].resetFrameIndices(8,9);
            		// Left edge at x 0. The top sits one sixth of the sprite's height above the
            		// screen's vertical centre, using integer division. At screenHeight 720 and
            		// sprite height 172 that gives 360 - 28 = 332.
            		battleView.sprites[damageIndices[0]].setPosition(0, (StartScreen.screenHeight/2)- (battleView.sprites[damageIndices[0]].getHeight2()/6));
        		// Each of the four skin preferences defaults to 1. The skin filter goes on the
        		// even body frames only. The pattern filter goes on the odd frames only when a
        		// pattern exists, so the zero-size black frames get no filter.
        		ColorMatrixColorFilter cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(storedPrefs.getInt("skincolorbri", 1), storedPrefs.getInt("skincolorcon", 1), storedPrefs.getInt("skincolorsat", 1), storedPrefs.getInt("skincolorhue", 1));
            		colorFilter = cFilter;
            		battleView.sprites[damageIndices[0]].setFilter(0,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(2,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(4,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(6,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(8,cFilter);            		
        		
        		if (patternType > 0) {
        			cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(storedPrefs.getInt("patterncolorbri", 1), storedPrefs.getInt("patterncolorcon", 1), storedPrefs.getInt("patterncolorsat", 1), storedPrefs.getInt("patterncolorhue", 1));
            		colorFilter = cFilter;
            		battleView.sprites[damageIndices[0]].setFilter(1,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(3,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(5,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(7,cFilter);
            		battleView.sprites[damageIndices[0]].setFilter(9,cFilter);  
        		} 
        		
    				// Applies the scaler's inverse to the whole sprite. This uses the factor set
    				// before the strips were scaled, which may be the low-memory 0.5.
    				battleView.sprites[damageIndices[0]].setScale(bitmapScaler2.getInverseScale());
        		
        		// Opponent size factor chosen from battleId: 1 for npc_common, 1.2 for
        		// npc_uncommon and 1.3 for npc_rare. None of these strings contains another, so
        		// the order of the tests does not matter. With no match the factor stays 1, and
        		// musicName and musicVolume keep whatever values they already held.
        		float sKillMod = 1f;
       			if (battleId.contains("npc_common")) { 
       				sKillMod = 1f;            				
       				musicName = "battle_normal";
       				musicVolume = 0.7f;
           			}else if (battleId.contains("npc_uncommon")) { 
           				sKillMod = 1.2f;
           				musicName = "battle_normal";
           				musicVolume = 0.7f;
           				}else if (battleId.contains("npc_rare")) { 
           					sKillMod = 1.3f;
           					musicName = "battle_rare";
           					musicVolume = 0.7f;

        		}

    			// Music is skipped entirely when StartScreen.soundManager is null; the rest of
    			// setup goes on without it.
    			if (StartScreen.soundManager != null) {
    				StartScreen.soundManager.playSound("music", String.valueOf(musicName), 4f, musicVolume, false, 0);
    			}
    			
                		
        		// Opponent sprite. The same five strips are loaded, but each one, body or overlay,
        		// is passed through flipHorizontal before scaleToDpTiles, so the opponent is built
        		// from mirrored strips.
        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
        		bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);               		
				bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 2880, 86, true, 24);

        		battleView.addBitmapSprite(damageIndices[1], bitmap1u, 10, 0);                   		
        		battleView.sprites[damageIndices[1]].setFrameDelay(battleView.baseFps, 20);
                battleView.sprites[damageIndices[1]].setActive(0, true);
            	battleView.sprites[damageIndices[1]].setSpriteFrameCount(0,24);
            		battleView.sprites[damageIndices[1]].resetSize(0);
            		// Unlike the player's sprite, the opponent's sprite is paused as soon as its
            		// idle frame is set up.
            		battleView.sprites[damageIndices[1]].setReverseMode();
                		// The opponent's pattern comes from battleBoard[0][0] without the cap of 4
                		// used for the player, and the branch tests != 0 rather than > 0. Any
                		// non-zero value, including a negative one, builds the resource name from
                		// that number.
                		labelIndices[1]=battleBoard[0][0];
                		if (battleBoard[0][0] != 0) {
                			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_battle", "drawable", StartScreen.packageName),DensityUtils.dpToPx(2880),DensityUtils.dpToPx(86),decodeOptions);
                			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
							Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 2880, 86, true, 24);
                			battleView.sprites[damageIndices[1]].addFrame(1, bitmap1pt);
                			battleView.sprites[damageIndices[1]].setActive(1, true);
                			battleView.sprites[damageIndices[1]].setSpriteFrameCount(1,24);
                			battleView.sprites[damageIndices[1]].resetSize(1);
                			battleView.sprites[damageIndices[1]].setDrawAllFrames(true);
                		} else {
                			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                			battleView.sprites[damageIndices[1]].addFrame(1, bitmap1p);
                			battleView.sprites[damageIndices[1]].setSpriteSize(1, 0, 0);
                			battleView.sprites[damageIndices[1]].setActive(1, false);
                		} 
                		
                		
                		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
        				bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 1800, 93, true, 12);
                		battleView.sprites[damageIndices[1]].addFrame(2, bitmap1u);
            			battleView.sprites[damageIndices[1]].setActive(2, false);
                    	battleView.sprites[damageIndices[1]].setSpriteFrameCount(2,12);
                    		battleView.sprites[damageIndices[1]].resetSize(2);
                    		battleView.sprites[damageIndices[1]].setScaledOffsetBy(2,-15,-4,bitmapScaler2.getScale());
                    		if (battleBoard[0][0] != 0) {
                    			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_hurt", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1800),DensityUtils.dpToPx(93),decodeOptions);
                    			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                    			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 1800, 93, true, 12);
                    			battleView.sprites[damageIndices[1]].addFrame(3, bitmap1pt); 
                    			battleView.sprites[damageIndices[1]].setActive(3, false);
                    			battleView.sprites[damageIndices[1]].setSpriteFrameCount(3,12);
                    				battleView.sprites[damageIndices[1]].resetSize(3);
                    				battleView.sprites[damageIndices[1]].setScaledOffsetBy(3,-15,-4,bitmapScaler2.getScale());
                    			} else {
                        			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                        			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                        			battleView.sprites[damageIndices[1]].addFrame(3, bitmap1p);
                        			battleView.sprites[damageIndices[1]].setSpriteSize(3, 0, 0);
                        			battleView.sprites[damageIndices[1]].setActive(3, false);
                    			} 
                    		
                    		
                    		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
            				bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
    						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6188, 124, true, 34);
                    		battleView.sprites[damageIndices[1]].addFrame(4, bitmap1u);
                			battleView.sprites[damageIndices[1]].setActive(4, false);
                        	battleView.sprites[damageIndices[1]].setSpriteFrameCount(4,34);
                        		battleView.sprites[damageIndices[1]].resetSize(4);
                        		battleView.sprites[damageIndices[1]].setScaledOffsetBy(4,-31,-19, bitmapScaler2.getScale());
                        		if (battleBoard[0][0] != 0) {
                        			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_projectile", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6188),DensityUtils.dpToPx(124),decodeOptions);
                        			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                        			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6188, 124, true, 34);
                        			battleView.sprites[damageIndices[1]].addFrame(5, bitmap1pt); 
                        			battleView.sprites[damageIndices[1]].setActive(5, false);
                        			battleView.sprites[damageIndices[1]].setSpriteFrameCount(5,34);
                        				battleView.sprites[damageIndices[1]].resetSize(5);
                        				battleView.sprites[damageIndices[1]].setScaledOffsetBy(5,-31,-19, bitmapScaler2.getScale());
                        			} else {
                            			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                            			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                            			battleView.sprites[damageIndices[1]].addFrame(5, bitmap1p);
                            			battleView.sprites[damageIndices[1]].setSpriteSize(5, 0, 0);
                            			battleView.sprites[damageIndices[1]].setActive(5, false);
                        			} 
                        		
                        		
                        		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
            					bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
    							bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 6264, 139, true, 36);
                        		battleView.sprites[damageIndices[1]].addFrame(6, bitmap1u);
                    			battleView.sprites[damageIndices[1]].setActive(6, false);
                            	battleView.sprites[damageIndices[1]].setSpriteFrameCount(6,36);
                            		battleView.sprites[damageIndices[1]].resetSize(6);
                            		battleView.sprites[damageIndices[1]].setScaledOffsetBy(6,-27,-27, bitmapScaler2.getScale());
                            		if (battleBoard[0][0] != 0) {
                            			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_spell", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6264),DensityUtils.dpToPx(139),decodeOptions);
                            			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                            			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 6264, 139, true, 36);
                            			battleView.sprites[damageIndices[1]].addFrame(7, bitmap1pt); 
                            			battleView.sprites[damageIndices[1]].setActive(7, false);
                            			battleView.sprites[damageIndices[1]].setSpriteFrameCount(7,36);
                            				battleView.sprites[damageIndices[1]].resetSize(7);
                            				battleView.sprites[damageIndices[1]].setScaledOffsetBy(7,-27,-27, bitmapScaler2.getScale());
                            			} else {
                                			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                                			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                			battleView.sprites[damageIndices[1]].addFrame(7, bitmap1p);
                                			battleView.sprites[damageIndices[1]].setSpriteSize(7, 0, 0);
                                			battleView.sprites[damageIndices[1]].setActive(7, false);
                            			} 
                            		
                            		
                            		bitmap1 = decoder.decodeSized(getResources().getIdentifier("dragonrace" + String.valueOf(1) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
            						bitmap1 = bitmapScaler2.flipHorizontal(bitmap1,true);
            						bitmap1u = bitmapScaler2.scaleToDpTiles(bitmap1, 4664, 119, true, 22);
                            		battleView.sprites[damageIndices[1]].addFrame(8, bitmap1u);
                        			battleView.sprites[damageIndices[1]].setActive(8, false);
                                	battleView.sprites[damageIndices[1]].setSpriteFrameCount(8,22);
                                		battleView.sprites[damageIndices[1]].resetSize(8);
                                    	battleView.sprites[damageIndices[1]].setScaledOffsetBy(8,-46,-17, bitmapScaler2.getScale());
                                		if (battleBoard[0][0] != 0) {
                                			Bitmap bitmap1p = decoder.decodeSized(getResources().getIdentifier("skinpattern" + String.valueOf(battleBoard[0][0]) + "_death", "drawable", StartScreen.packageName),DensityUtils.dpToPx(4664),DensityUtils.dpToPx(119),decodeOptions);
                                			bitmap1p = bitmapScaler2.flipHorizontal(bitmap1p,true);
                                			Bitmap bitmap1pt = bitmapScaler2.scaleToDpTiles(bitmap1p, 4664, 119, true, 22);
                                			battleView.sprites[damageIndices[1]].addFrame(9, bitmap1pt); 
                                			battleView.sprites[damageIndices[1]].setActive(9, false);
                                			battleView.sprites[damageIndices[1]].setSpriteFrameCount(9,22);
                                				battleView.sprites[damageIndices[1]].resetSize(9);
                                				battleView.sprites[damageIndices[1]].setScaledOffsetBy(9,-46,-17, bitmapScaler2.getScale());
                                			} else {
                                    			int resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                                    			Bitmap bitmap1p = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                    			battleView.sprites[damageIndices[1]].addFrame(9, bitmap1p);
                                    			battleView.sprites[damageIndices[1]].setSpriteSize(9, 0, 0);
                                    			battleView.sprites[damageIndices[1]].setActive(9, false);
                                			}
                                		
                                		// Opponent scale is the inverse scale multiplied by the
                                		// battle's size factor; for a rare battle at inverse scale
                                		// 1 that is 1.3. The scaler is reset to 1 right after, so
                                		// every HUD image below is scaled without the low-memory
                                		// factor.
                                		battleView.sprites[damageIndices[1]].setScale(bitmapScaler2.getInverseScale()*sKillMod);
                                		bitmapScaler2.setScale(false, 1f);
                                		battleView.sprites[damageIndices[1]].setDrawAllFrames(true);              		
                                		battleView.setSpriteSize(damageIndices[1], 20);
                                        battleView.spriteIndex.setState(damageIndices[1],1);
                                		battleView.sprites[damageIndices[1]].setDrawEnabled(true);
                                		
                                		battleView.sprites[damageIndices[1]].resetFrameIndices(0,1);
                                    	battleView.sprites[damageIndices[1]].resetFrameIndices(2,3);
                                    	battleView.sprites[damageIndices[1]].resetFrameIndices(4,5);
                                    	battleView.sprites[damageIndices[1]].resetFrameIndices(6,7);
                                    	battleView.sprites[damageIndices[1]].resetFrameIndices(8,9);
                                    	battleView.sprites[damageIndices[1]].resetLastFrames();
                                    		// Right-aligned at screenWidth minus the sprite width.
                                    		// The top is raised by round((factor / inverse - 1) *
                                    		// playerHeight / 2), using the inverse scale read
                                    		// after the reset. At screenHeight 720, player height
                                    		// 172, factor 1.3 and inverse 1, y = 332 - round(25.8)
                                    		// = 306.
                                    		battleView.sprites[damageIndices[1]].setPosition((StartScreen.screenWidth-battleView.sprites[damageIndices[1]].getWidth2()), (StartScreen.screenHeight/2)- (battleView.sprites[damageIndices[0]].getHeight2()/6)-(Math.round(((sKillMod/bitmapScaler2.getInverseScale())-1)*battleView.sprites[damageIndices[0]].getHeight2()/2f)));
                                		// The opponent's skin filter uses battleBoard row 1 and
                                		// the pattern filter row 0, each with columns 1 to 4. They
                                		// go on the even and odd frames in the same way as the
                                		// player's filters.
                                		cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(battleBoard[1][1], battleBoard[1][2], battleBoard[1][3], battleBoard[1][4]);
                                		colorFilter = cFilter;
                                		battleView.sprites[damageIndices[1]].setFilter(0,cFilter);
                                		battleView.sprites[damageIndices[1]].setFilter(2,cFilter);
                                		battleView.sprites[damageIndices[1]].setFilter(4,cFilter);
                                		battleView.sprites[damageIndices[1]].setFilter(6,cFilter);
                                		battleView.sprites[damageIndices[1]].setFilter(8,cFilter);
                                		if (battleBoard[0][0] != 0) {
                                			cFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(battleBoard[0][1], battleBoard[0][2], battleBoard[0][3], battleBoard[0][4]);
                                			colorFilter = cFilter;
                                			battleView.sprites[damageIndices[1]].setFilter(1,cFilter);
                                    		battleView.sprites[damageIndices[1]].setFilter(3,cFilter);
                                    		battleView.sprites[damageIndices[1]].setFilter(5,cFilter);
                                    		battleView.sprites[damageIndices[1]].setFilter(7,cFilter);
                                    		battleView.sprites[damageIndices[1]].setFilter(9,cFilter);  
                                		} 
                                		
                                		// Concede and cancel are 169 by 56 dp and both start
                                		// hidden. Concede ends at the horizontal centre and cancel
                                		// starts 5 dp right of it. Both tops are screenHeight / 2
                                		// minus the button height, so their bottoms meet the
                                		// centre line.
                                		bm = decoder.decodeSized(getResources().getIdentifier("pvp_button_concede", "drawable", StartScreen.packageName),DensityUtils.dpToPx(169),DensityUtils.dpToPx(56),decodeOptions);
										bm2 = bitmapScaler2.scaleToDp(bm, 169, 56, true);
										battleView.addBitmapSprite(buttonViewIndices[1], bm2, 1, 1);
                                		battleView.moveSprite(buttonViewIndices[1], StartScreen.screenWidth/2-battleView.sprites[buttonViewIndices[1]].getWidth2(), (StartScreen.screenHeight/2)-battleView.sprites[buttonViewIndices[1]].getHeight2());
                                		battleView.sprites[buttonViewIndices[1]].setDrawEnabled(false);
                                		
                                		bm = decoder.decodeSized(getResources().getIdentifier("pvp_button_cancel", "drawable", StartScreen.packageName),DensityUtils.dpToPx(169),DensityUtils.dpToPx(56),decodeOptions);
										bm2 = bitmapScaler2.scaleToDp(bm, 169, 56, true);
										battleView.addBitmapSprite(buttonViewIndices[2], bm2, 1, 1);
                                		battleView.moveSprite(buttonViewIndices[2], StartScreen.screenWidth/2+DensityUtils.dpToPx(5), (StartScreen.screenHeight/2)-battleView.sprites[buttonViewIndices[2]].getHeight2());
                                		battleView.sprites[buttonViewIndices[2]].setDrawEnabled(false);
                                		
                                		// The skill bar is sized in pixels from the screen, 94% of
                                		// the width with height at 0.1447 of that width. At
                                		// screenWidth 1280 this is 1203 by 174 px. It is centred
                                		// horizontally with its bottom 10 dp above the screen
                                		// bottom, giving y = 720 - 174 - 20 = 526 at 2x density.
                                		bm = decoder.decodeSized(getResources().getIdentifier("battle_skillbar", "drawable", StartScreen.packageName),Math.round(StartScreen.screenWidth*0.94f),Math.round((StartScreen.screenWidth*0.94f)*0.1447f),decodeOptions);
                                		bm2 = bitmapScaler2.scaleToPx(bm, Math.round(StartScreen.screenWidth*0.94f), Math.round((StartScreen.screenWidth*0.94f)*0.1447f), true);
                                		battleView.addBitmapSprite(buttonViewIndices[3], bm2, 1, 1);
                                		battleView.moveSprite(buttonViewIndices[3], StartScreen.screenWidth/2-battleView.sprites[buttonViewIndices[3]].getWidth2()/2, (StartScreen.screenHeight)-battleView.sprites[buttonViewIndices[3]].getHeight2()-DensityUtils.dpToPx(10));
                                		battleView.sprites[buttonViewIndices[3]].setDrawEnabled(true);
                                		
                                		// A black box 80% of the skill bar's width and height,
                                		// centred on the bar by subtracting half of each size from
                                		// the bar's centre.
                                		battleView.addTextSprite(activeUnitIndex,"popup_background_black", 1, 0);
                                			battleView.sprites[activeUnitIndex].setSizeAll(Math.round(battleView.sprites[buttonViewIndices[3]].getWidth2()*0.8f), Math.round(battleView.sprites[buttonViewIndices[3]].getHeight2()*0.8f));
                                			battleView.moveSprite(activeUnitIndex, battleView.sprites[buttonViewIndices[3]].getX()+ battleView.sprites[buttonViewIndices[3]].getWidth2()/2- battleView.sprites[activeUnitIndex].getWidth2()/2, battleView.sprites[buttonViewIndices[3]].getY()+ battleView.sprites[buttonViewIndices[3]].getHeight2()/2- battleView.sprites[activeUnitIndex].getHeight2()/2);
                                			battleView.setSpriteFrameIndex(activeUnitIndex,0xa5);
                                			battleView.sprites[activeUnitIndex].setDrawEnabled(true);
                                		
                                        // The target button images are scaled by a factor of bar
                                        // height / bitmap height, so they match the bar's height
                                        // whatever the source size; a 174 px bar and a 120 px
                                        // image give 1.45. Both are right-aligned to the bar's
                                        // right edge, hidden, and drawn at the same spot.
                                        int resId = getResources().getIdentifier("battle_skillbar_targetbutton", "drawable", StartScreen.packageName);
                                        bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                        float temp = (float) battleView.sprites[buttonViewIndices[3]].getHeight2()/bm.getHeight();
                                        bm2 = bitmapScaler2.scaleByFactor(bm,temp,temp, true);
    									battleView.addBitmapSprite(buttonViewIndices[15], bm2, 1, 1);
                                		battleView.moveSprite(buttonViewIndices[15], battleView.sprites[buttonViewIndices[3]].getX()+battleView.sprites[buttonViewIndices[3]].getWidth2()-battleView.sprites[buttonViewIndices[15]].getWidth2(), battleView.sprites[buttonViewIndices[3]].getY());
                                		battleView.sprites[buttonViewIndices[15]].setDrawEnabled(false);
                                		
                                        resId = getResources().getIdentifier("battle_skillbar_targetbutton_highlight", "drawable", StartScreen.packageName);
                                        bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                                        temp = (float) battleView.sprites[buttonViewIndices[3]].getHeight2()/bm.getHeight();
                                        bm2 = bitmapScaler2.scaleByFactor(bm,temp,temp, true);
    									battleView.addBitmapSprite(buttonViewIndices[16], bm2, 1, 1);
                                		battleView.moveSprite(buttonViewIndices[16], battleView.sprites[buttonViewIndices[3]].getX()+battleView.sprites[buttonViewIndices[3]].getWidth2()-battleView.sprites[buttonViewIndices[16]].getWidth2(), battleView.sprites[buttonViewIndices[3]].getY());
                                		battleView.sprites[buttonViewIndices[16]].setDrawEnabled(false);
                                		
                                		// A value label placed 6.8% across and 25% down the skill
                                		// bar. Its offsets are 0.4886 of the bar's scaled height,
                                		// the same ratio used for the skill icon size. It starts
                                		// with the text 15.
                                		battleView.addTextSprite(buttonViewIndices[4],"popup_background_black", 1, 5);
                                		battleView.moveSprite(buttonViewIndices[4], battleView.sprites[buttonViewIndices[3]].getX()+Math.round(battleView.sprites[buttonViewIndices[3]].getWidth2()*0.068f), battleView.sprites[buttonViewIndices[3]].getY()+Math.round(battleView.sprites[buttonViewIndices[3]].getHeight2()*0.25f));
                                		battleView.setSpriteOffset(buttonViewIndices[4], Math.round(battleView.sprites[buttonViewIndices[3]].getScaledHeight(0,1)*0.4886f), Math.round(battleView.sprites[buttonViewIndices[3]].getScaledHeight(0,1)*0.4886f));
                                		battleView.setSpriteFrameIndex(buttonViewIndices[4],0x0);
                                		battleView.sprites[buttonViewIndices[4]].setDrawEnabled(true);
                                		battleView.setSpriteText(buttonViewIndices[4], "15", Color.WHITE, 0x30, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                                		battleView.sprites[buttonViewIndices[4]].setCenterAligned(0, true);

                    				// One sprite holds the result banners in frame order victory
                    				// 0, defeat 1 and draw 2. It is centred horizontally one sixth
                    				// down the screen and starts hidden.
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_victory", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
    			                    battleView.addBitmapSprite(buttonViewIndices[5], bm2, 3,1);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_defeat", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				battleView.sprites[buttonViewIndices[5]].addFrame(1,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_draw", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				battleView.sprites[buttonViewIndices[5]].addFrame(2,bm2);
                    				battleView.moveSprite(buttonViewIndices[5], StartScreen.screenWidth/2-battleView.sprites[buttonViewIndices[5]].getWidth2()/2, StartScreen.screenHeight/6);
                    				battleView.sprites[buttonViewIndices[5]].setDrawEnabled(false);
                    				
                    				// Centred horizontally with its centre 5 dp below the vertical
                    				// middle of the screen, and hidden at start.
                    				bm = decoder.decodeSized(getResources().getIdentifier("done_special", "drawable", StartScreen.packageName),DensityUtils.dpToPx(120),DensityUtils.dpToPx(54),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 120, 54, true);
    			                    battleView.addBitmapSprite(buttonViewIndices[6], bm2, 1, 1);
                    				battleView.moveSprite(buttonViewIndices[6], StartScreen.screenWidth/2-battleView.sprites[buttonViewIndices[6]].getWidth2()/2, (StartScreen.screenHeight/2)-battleView.sprites[buttonViewIndices[6]].getHeight2()/2+DensityUtils.dpToPx(5));
                    				battleView.sprites[buttonViewIndices[6]].setDrawEnabled(false);
                    				
                    				// Result messages in frame order exp gained 0, exp lost 1,
                    				// level up 2 and skill learned 3; frame 3 is 200 dp wide, the
                    				// others 180. The sprite sits below the banner at 70% of the
                    				// banner's height, so the banner must be placed first.
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_expgained", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
    			                    battleView.addBitmapSprite(buttonViewIndices[7], bm2, 4,1);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_explost", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
                    				battleView.sprites[buttonViewIndices[7]].addFrame(1,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_levelup", "drawable", StartScreen.packageName),DensityUtils.dpToPx(180),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 180, 63, true);
                    				battleView.sprites[buttonViewIndices[7]].addFrame(2,bm2);
                    				bm = decoder.decodeSized(getResources().getIdentifier("battle_skilllearned", "drawable", StartScreen.packageName),DensityUtils.dpToPx(200),DensityUtils.dpToPx(63),decodeOptions);
                    				bm2 = bitmapScaler2.scaleToDp(bm, 200, 63, true);
                    				battleView.sprites[buttonViewIndices[7]].addFrame(3,bm2);
                    				battleView.moveSprite(buttonViewIndices[7], StartScreen.screenWidth/2-battleView.sprites[buttonViewIndices[7]].getWidth2()/2, battleView.sprites[buttonViewIndices[5]].getY()+Math.round(battleView.sprites[buttonViewIndices[5]].getHeight2()*0.7f) );
                    				battleView.sprites[buttonViewIndices[7]].setDrawEnabled(false);
                    				
                    				// A full-width black panel half the screen tall, starting a
                    				// quarter of the way down, which covers the middle half of the
                    				// screen. It starts hidden.
                    				resId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
                       	        	bm = BitmapFactory.decodeResource(getResources(), resId, decodeOptions);
                       	        	battleView.addBitmapSprite(buttonViewIndices[8], bm, 1, 0);
                      	        		battleView.sprites[buttonViewIndices[8]].setSizeAll(StartScreen.screenWidth, (int)(StartScreen.screenHeight*0.5f));
                      	        		battleView.sprites[buttonViewIndices[8]].setPosition(0, (int)(StartScreen.screenHeight*0.25f));
                      	        		battleView.sprites[buttonViewIndices[8]].setDrawEnabled(false);
                              	        
                      	        	// Each of the 70 slots gets a text sprite at 300, 300, an icon
                      	        	// in frame 1, frame 0 set inactive, empty text and a tint
                      	        	// alpha of 0. dirty is set true on each, and all start hidden.
                      	        	for (int h = 0; h<spriteIndices.length; h++) {
                  	        			battleView.addTextSprite(spriteIndices[h], "popup_background_black", 2, 5);
                  	        			battleView.moveSprite(spriteIndices[h], 300, 300);
                  	        			battleView.setSpriteAlpha(spriteIndices[h], 150, 200);
                  	        			battleView.sprites[spriteIndices[h]].loadSprite(1, "valueicon_dodge_increase", false, false,32.0f,32.0f,"DP", true);
                  	        			battleView.sprites[spriteIndices[h]].setDrawAllFrames(true);
                  	        			battleView.sprites[spriteIndices[h]].setActive(0, false);
                  	        			battleView.sprites[spriteIndices[h]].addText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			battleView.sprites[spriteIndices[h]].addText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			battleView.sprites[spriteIndices[h]].addText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			battleView.sprites[spriteIndices[h]].addText("", Color.WHITE, 32, StartScreen.semiboldFont, 0.5f, 1.3f, 0.0f);
                  	        			battleView.sprites[spriteIndices[h]].updateHeight();
                  	        			battleView.sprites[spriteIndices[h]].setTintAlpha(0x0);
                  	        			battleView.sprites[spriteIndices[h]].setDrawEnabled(false);
                  	        			battleView.sprites[spriteIndices[h]].dirty = true;
                      	        	} 
                      	        	
                      	        	// Both bars use barMaxWidth as their total dp width, and temp1
                      	        	// is reset to it before the mana bar.
                      	        	int temp1 = barMaxWidth;
                      	        	
                      	        	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 25, true);
    								battleView.addBitmapSprite(barIds[0], bm2, 1, 0);
                                	battleView.moveSprite(barIds[0], DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
                                	battleView.sprites[barIds[0]].setDrawEnabled(true);
                                	
                                	// The middle piece's width is barMaxWidth minus twice the left
                                	// cap width converted back to dp, so the caps and the middle
                                	// add up to 180 dp. At 2x density a 12 px cap gives 180 - 12 =
                                	// 168 dp. The right cap is placed at the end of the middle
                                	// piece.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar", "drawable", StartScreen.packageName),DensityUtils.dpToPx(temp1-DensityUtils.pxToDp(battleView.sprites[barIds[0]].getWidth2()*2)),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, temp1-DensityUtils.pxToDp(battleView.sprites[barIds[0]].getWidth2()*2), 25, true);
    								battleView.addBitmapSprite(barIds[1], bm2, 1, 0);
                                	battleView.moveSprite(barIds[1], battleView.sprites[barIds[0]].getX()+battleView.sprites[barIds[0]].getWidth2(), battleView.sprites[barIds[0]].getY());
                                	battleView.sprites[barIds[1]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 25, true);
    								battleView.addBitmapSprite(barIds[2], bm2, 1, 0);
                                	battleView.moveSprite(barIds[2], battleView.sprites[barIds[1]].getX()+battleView.sprites[barIds[1]].getWidth2(), battleView.sprites[barIds[1]].getY());
                                	battleView.sprites[barIds[2]].setDrawEnabled(true);
                                	
                                	Math.round(temp1 * (battleView.health / battleView.maxHealth));

                                	// The filler starts at the frame's left x. It consists of an 8
                                	// dp left end, a 1 dp middle and an 8 dp right end, each
                                	// placed at the right edge of the piece before it.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	battleView.addBitmapSprite(barIds[3], bm2, 1, 0);
                                	battleView.moveSprite(barIds[3], battleView.sprites[barIds[0]].getX(), battleView.sprites[barIds[0]].getY());
                                	battleView.sprites[barIds[3]].setDrawEnabled(true);

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 25, true);
                                	battleView.addBitmapSprite(barIds[4], bm2, 1, 0);
                                	battleView.moveSprite(barIds[4], battleView.sprites[barIds[3]].getX()+battleView.sprites[barIds[3]].getWidth2(), battleView.sprites[barIds[3]].getY());
                                	battleView.sprites[barIds[4]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	battleView.addBitmapSprite(barIds[5], bm2, 1, 0);
                                	battleView.moveSprite(barIds[5], battleView.sprites[barIds[4]].getX()+battleView.sprites[barIds[4]].getWidth2(), battleView.sprites[barIds[4]].getY());
                                	battleView.sprites[barIds[5]].setDrawEnabled(true);
                                	
                                	temp1 = barMaxWidth;
                                	
                                	// The mana bar mirrors the health bar at 19 dp tall. Its top
                                	// is 2 dp below the health frame, so the health frame must be
                                	// placed first.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 19, true);
    								battleView.addBitmapSprite(barIds[6], bm2, 1, 0);
                                	battleView.moveSprite(barIds[6], DensityUtils.dpToPx(10), battleView.sprites[barIds[0]].getY()+battleView.sprites[barIds[0]].getHeight2()+DensityUtils.dpToPx(2));
                                	battleView.sprites[barIds[6]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar", "drawable", StartScreen.packageName),DensityUtils.dpToPx(temp1-DensityUtils.pxToDp(battleView.sprites[barIds[6]].getWidth2()*2)),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, temp1-DensityUtils.pxToDp(battleView.sprites[barIds[6]].getWidth2()*2), 19, true);
    								battleView.addBitmapSprite(barIds[7], bm2, 1, 0);
                                	battleView.moveSprite(barIds[7], battleView.sprites[barIds[6]].getX()+battleView.sprites[barIds[6]].getWidth2(), battleView.sprites[barIds[6]].getY());
                                	battleView.sprites[barIds[7]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(6),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 6, 19, true);
    								battleView.addBitmapSprite(barIds[8], bm2, 1, 0);
                                	battleView.moveSprite(barIds[8], battleView.sprites[barIds[7]].getX()+battleView.sprites[barIds[7]].getWidth2(), battleView.sprites[barIds[7]].getY());
                                	battleView.sprites[barIds[8]].setDrawEnabled(true);
                                	
                                	Math.round(temp1 * (battleView.mana / battleView.maxMana));

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	battleView.addBitmapSprite(barIds[9], bm2, 1, 0);
                                	battleView.moveSprite(barIds[9], battleView.sprites[barIds[6]].getX(), battleView.sprites[barIds[6]].getY());
                                	battleView.sprites[barIds[9]].setDrawEnabled(true);

                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 19, true);
                                	battleView.addBitmapSprite(barIds[10], bm2, 1, 0);
                                	battleView.moveSprite(barIds[10], battleView.sprites[barIds[9]].getX()+battleView.sprites[barIds[9]].getWidth2(), battleView.sprites[barIds[9]].getY());
                                	battleView.sprites[barIds[10]].setDrawEnabled(true);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	battleView.addBitmapSprite(barIds[11], bm2, 1, 0);
                                	battleView.moveSprite(barIds[11], battleView.sprites[barIds[10]].getX()+battleView.sprites[barIds[10]].getWidth2(), battleView.sprites[barIds[10]].getY());
                                	battleView.sprites[barIds[11]].setDrawEnabled(true);
                                	
                                	// Copies of the middle and right filler pieces for both bars,
                                	// each carrying a brightness filter of 100, placed where the
                                	// originals start and hidden at start.
                                	cFilter = (ColorMatrixColorFilter) ColorFilters.brightnessFilter(100f);
                                	colorFilter = cFilter;
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 25, true);
                                	battleView.addBitmapSprite(barIds[12], bm2, 1, 0);
                                	battleView.moveSprite(barIds[12], battleView.sprites[barIds[3]].getX()+battleView.sprites[barIds[3]].getWidth2(), battleView.sprites[barIds[3]].getY());
                                	battleView.sprites[barIds[12]].setFilterAll(cFilter);
                                	battleView.sprites[barIds[12]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_healthbar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(25),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 25, true);
                                	battleView.addBitmapSprite(barIds[13], bm2, 1, 0);
                                	battleView.moveSprite(barIds[13], battleView.sprites[barIds[12]].getX()+battleView.sprites[barIds[12]].getWidth2(), battleView.sprites[barIds[12]].getY());
                                	battleView.sprites[barIds[13]].setFilterAll(cFilter);
                                	battleView.sprites[barIds[13]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler", "drawable", StartScreen.packageName),DensityUtils.dpToPx(1),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 1, 19, true);
                                	battleView.addBitmapSprite(barIds[14], bm2, 1, 0);
                                	battleView.moveSprite(barIds[14], battleView.sprites[barIds[9]].getX()+battleView.sprites[barIds[9]].getWidth2(), battleView.sprites[barIds[9]].getY());
                                	battleView.sprites[barIds[14]].setFilterAll(cFilter);
                                	battleView.sprites[barIds[14]].setDrawEnabled(false);
                                	
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_manabar_filler_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(8),DensityUtils.dpToPx(19),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 8, 19, true);
                                	battleView.addBitmapSprite(barIds[15], bm2, 1, 0);
                                	battleView.moveSprite(barIds[15], battleView.sprites[barIds[14]].getX()+battleView.sprites[barIds[14]].getWidth2(), battleView.sprites[barIds[14]].getY());
                                	battleView.sprites[barIds[15]].setFilterAll(cFilter);
                                	battleView.sprites[barIds[15]].setDrawEnabled(false);
                                	
                                	// The health and mana value labels are anchored at each bar's
                                	// left edge and vertical centre. Their offset width is
                                	// barMaxWidth in pixels, and the text is the current value
                                	// cast to int. Both start hidden.
                                	battleView.addTextSprite(barIds[16],"popup_background_black", 1, 2);
                                		battleView.moveSprite(barIds[16], battleView.sprites[barIds[0]].getX(), battleView.sprites[barIds[0]].getY()+battleView.sprites[barIds[0]].getHeight2()/2);
                                		battleView.setSpriteOffset(barIds[16], DensityUtils.dpToPx(barMaxWidth), 0);
                                		battleView.setSpriteFrameIndex(barIds[16],0x0);
                                		battleView.sprites[barIds[16]].addText(String.valueOf((int)battleView.health), Color.WHITE, 0x18, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                                		battleView.sprites[barIds[16]].setCenterAligned(0, true);
                                		battleView.sprites[barIds[16]].setDrawEnabled(false);
                                	
                                	battleView.addTextSprite(barIds[17],"popup_background_black", 1, 2);
                                    	battleView.moveSprite(barIds[17], battleView.sprites[barIds[6]].getX(), battleView.sprites[barIds[6]].getY()+battleView.sprites[barIds[6]].getHeight2()/2);
                                    	battleView.setSpriteOffset(barIds[17], DensityUtils.dpToPx(barMaxWidth), 0);
                                   		battleView.setSpriteFrameIndex(barIds[17],0x0);
                                    	battleView.sprites[barIds[17]].addText(String.valueOf((int)battleView.mana), Color.WHITE, 0x18, StartScreen.semiboldFont, 0.5f, 0f, 0f);
                                    	battleView.sprites[barIds[17]].setCenterAligned(0, true);
                                   		battleView.sprites[barIds[17]].setDrawEnabled(false);
                                
                                   		// Both updates run only after every bar piece and both
                                   		// label sprites exist.
                                   		updateHealthBar();
                                    	updateManaBar();
                                    	
                                	// The head is decoded at 50 by 50 dp and scaled to 20 by 50
                                	// dp. It sits at the left edge 10 dp below the mana bar. The
                                	// second copy is flipped and placed at screenWidth minus its
                                	// own width, so its right edge meets the screen edge.
                                	bm = decoder.decodeSized(getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName),DensityUtils.dpToPx(50),DensityUtils.dpToPx(50),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 50, true);
                                	battleView.addBitmapSprite(buttonViewIndices[9], bm2, 1, 1);
                                	battleView.sprites[buttonViewIndices[9]].setPosition(0, battleView.sprites[barIds[6]].getY()+battleView.sprites[barIds[6]].getHeight2()+DensityUtils.dpToPx(10));
                               		battleView.sprites[buttonViewIndices[9]].setDrawEnabled(true);
                               		
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_gui_dragonhead", "drawable", StartScreen.packageName),DensityUtils.dpToPx(50),DensityUtils.dpToPx(50),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 50, true);
    								bm = bitmapScaler2.flipHorizontal(bm2,true);
    								battleView.addBitmapSprite(buttonViewIndices[10], bm, 1, 1);
                                	battleView.sprites[buttonViewIndices[10]].setPosition(StartScreen.screenWidth-bm.getWidth(), battleView.sprites[barIds[6]].getY()+battleView.sprites[barIds[6]].getHeight2()+DensityUtils.dpToPx(10));
                               		battleView.sprites[buttonViewIndices[10]].setDrawEnabled(true);
                               		
                               		// The log's expanded offset is half the screen height. logSpan
                               		// and logScrollY below are derived from it.
                               		battleView.displayThreshold = StartScreen.screenHeight/2;
                               		
                               		// Log frame: frame 0 holds the left side, 1 the right side, 2
                               		// the bottom and 3 the more-text marker. The frame sprite has
                               		// 4 frames and its offsets are set from each other's scaled
                               		// sizes.
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_left", "drawable", StartScreen.packageName),DensityUtils.dpToPx(20),DensityUtils.dpToPx(377),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 377, true);
    								battleView.addBitmapSprite(buttonViewIndices[13], bm2, 4, 0);

                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_right", "drawable", StartScreen.packageName),DensityUtils.dpToPx(20),DensityUtils.dpToPx(377),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 20, 377, true);
                                	battleView.sprites[buttonViewIndices[13]].addFrame(1,bm2);
                                	
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_bottom", "drawable", StartScreen.packageName),DensityUtils.dpToPx(230),DensityUtils.dpToPx(31),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 230, 31, true);
                                	battleView.sprites[buttonViewIndices[13]].addFrame(2,bm2);    
                                	
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName),DensityUtils.dpToPx(13),DensityUtils.dpToPx(3),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 13, 3, true);
                                	battleView.sprites[buttonViewIndices[13]].addFrame(3,bm2);                          	
                                    
                                	// The bottom sits 10 dp above the end of the left side. The
                                	// marker is centred on the bottom piece, 1 dp below the left
                                	// side's height. The right side is moved to the bottom's width
                                	// minus its own width.
                                	battleView.sprites[buttonViewIndices[13]].setOffsetRaw(2, 0, battleView.sprites[buttonViewIndices[13]].getScaledHeight(0, 1)-DensityUtils.dpToPx(10));
                                	battleView.sprites[buttonViewIndices[13]].setOffsetRaw(3, (battleView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)/2)-(battleView.sprites[buttonViewIndices[13]].getScaledWidth(3, 1)/2), battleView.sprites[buttonViewIndices[13]].getScaledHeight(0, 1)+DensityUtils.dpToPx(1));
                                	battleView.sprites[buttonViewIndices[13]].setOffsetRaw(1, battleView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)-battleView.sprites[buttonViewIndices[13]].getScaledWidth(1,1), 0);
                                	// x is 10 dp right of the health bar's right cap. y is
                                	// -(offsetY[2] - 0.6 * bottomHeight), so most of the frame
                                	// lies above the screen top. With offsetY[2] 367 and a bottom
                                	// 31 px tall, y = -(367 - 18) = -349 and the bottom piece
                                	// starts at 18.
                                	battleView.sprites[buttonViewIndices[13]].setPosition(battleView.sprites[barIds[2]].getX()+battleView.sprites[barIds[2]].getWidth2()+DensityUtils.dpToPx(10), ((-1)*((battleView.sprites[buttonViewIndices[13]].offsetY[2]-(int)(battleView.sprites[buttonViewIndices[13]].getScaledHeight(2, 1)*0.6f)))));
                              	    battleView.sprites[buttonViewIndices[13]].setDrawAllFrames(true);
                              	    battleView.sprites[buttonViewIndices[13]].setDrawEnabled(true);
                              	    
                              	    // The text area's width is the bottom width minus the right
                              	    // side width. Its height is the right side height plus half
                              	    // the bottom height. It is anchored half a side-width in from
                              	    // the frame's left.
                              	    battleView.addTextSprite(buttonViewIndices[11],"popup_background_black", 2, 0);
                                    battleView.setSpriteOffset(buttonViewIndices[11], battleView.sprites[buttonViewIndices[13]].getScaledWidth(2,1)-battleView.sprites[buttonViewIndices[13]].getScaledWidth(1,1), battleView.sprites[buttonViewIndices[13]].getScaledHeight(1, 1)+(battleView.sprites[buttonViewIndices[13]].getScaledHeight(2, 1)/2));
                                    battleView.moveSprite(buttonViewIndices[11], battleView.sprites[buttonViewIndices[13]].getX()+(battleView.sprites[buttonViewIndices[13]].getScaledWidth(1,1)/2), battleView.sprites[buttonViewIndices[13]].getY());
                              	    battleView.sprites[buttonViewIndices[11]].setDrawAllFrames(true);
                              	    battleView.sprites[buttonViewIndices[11]].setTintAlphaAt(0, 0xB9);
                              	    battleView.sprites[buttonViewIndices[11]].setDrawEnabled(true);
                              	    
                              	    // A second text sprite placed at the bottom piece's offset. It
                              	    // is pinned in visibilityTimer, and every entry of its
                              	    // charVisible grid is set false.
                              	    battleView.addTextSprite(buttonViewIndices[12],"popup_background_black", 2, 0xc8);
                                    battleView.setSpriteOffset(buttonViewIndices[12], battleView.sprites[buttonViewIndices[11]].getWidth2(), 0);
                                    battleView.moveSprite(buttonViewIndices[12], battleView.sprites[buttonViewIndices[13]].getX()+(battleView.sprites[buttonViewIndices[13]].getScaledWidth(1, 1)/2), battleView.sprites[buttonViewIndices[13]].getY()+battleView.sprites[buttonViewIndices[13]].offsetY[2]);
                              	    battleView.sprites[buttonViewIndices[12]].setDrawAllFrames(true);
                              	    battleView.sprites[buttonViewIndices[12]].setTintAlphaAt(0, 0x00);
                              	    battleView.sprites[buttonViewIndices[12]].setDrawEnabled(true);      
                              	    battleView.spriteIndex.setForceVisible(buttonViewIndices[12], true);
                              	    
                              	  // The inner bound comes from row 0, so each row of charVisible
                              	  // is assumed to be as long as row 0.
                              	  for (int ai = 0; ai < battleView.sprites[buttonViewIndices[12]].charVisible.length; ai++) for (int ad = 0; ad < battleView.sprites[buttonViewIndices[12]].charVisible[0].length; ad++) battleView.sprites[buttonViewIndices[12]].charVisible[ai][ad] = false;  	
                              	    
                               		// Top piece with four frames: the bar 0, the more-text marker
                               		// 1, expand 2 and contract 3. Expand and contract share one
                               		// spot at 83% across and 45% down, and contract starts
                               		// inactive.
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_frame_top", "drawable", StartScreen.packageName),DensityUtils.dpToPx(230),DensityUtils.dpToPx(33),decodeOptions);
        								bm2 = bitmapScaler2.scaleToDp(bm, 230, 33, true);
        								battleView.addBitmapSprite(buttonViewIndices[14], bm2, 4, 0);
        								
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_moretext", "drawable", StartScreen.packageName),DensityUtils.dpToPx(13),DensityUtils.dpToPx(3),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 13, 3, true);
                                	battleView.sprites[buttonViewIndices[14]].addFrame(1,bm2);  
        								
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_expand", "drawable", StartScreen.packageName),DensityUtils.dpToPx(10),DensityUtils.dpToPx(10),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 10, 10, true);
                            		battleView.sprites[buttonViewIndices[14]].addFrame(2,bm2);                          	
                                    
                               		bm = decoder.decodeSized(getResources().getIdentifier("battle_log_contract", "drawable", StartScreen.packageName),DensityUtils.dpToPx(10),DensityUtils.dpToPx(10),decodeOptions);
    								bm2 = bitmapScaler2.scaleToDp(bm, 10, 10, true);
                                	battleView.sprites[buttonViewIndices[14]].addFrame(3,bm2);                                   	
                               		battleView.sprites[buttonViewIndices[14]].setActive(3, false);
                               		battleView.sprites[buttonViewIndices[14]].setPosition(battleView.sprites[buttonViewIndices[13]].getX(), 0);
                               		battleView.sprites[buttonViewIndices[14]].setOffsetRaw(1, (battleView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)/2)-(battleView.sprites[buttonViewIndices[14]].getScaledWidth(1, 1)/2), Math.round((battleView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.75f)));
                               		battleView.sprites[buttonViewIndices[14]].setOffsetRaw(2, Math.round((battleView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)*0.83f)), Math.round((battleView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.45f)));
                               		battleView.sprites[buttonViewIndices[14]].setOffsetRaw(3, Math.round((battleView.sprites[buttonViewIndices[14]].getScaledWidth(0,1)*0.83f)), Math.round((battleView.sprites[buttonViewIndices[14]].getScaledHeight(0, 1)*0.45f)));
                              	    battleView.sprites[buttonViewIndices[14]].setDrawAllFrames(true);
                              	    battleView.sprites[buttonViewIndices[14]].setDrawEnabled(true);  
                              	    
                              	    // Log bounds are taken from the frame: logBottom is the bottom
                              	    // piece's screen y and logTop the frame's y. With y -349,
                              	    // offsetY[2] 367 and logOffset 360, logBottom = 18, logSpan =
                              	    // 18 - 360 = -342 and logScrollY = 11.
                              	    battleView.tempDamage = battleView.sprites[buttonViewIndices[13]].getY()+battleView.sprites[buttonViewIndices[13]].offsetY[2];
                              	    battleView.pendingDamage = battleView.tempDamage-battleView.displayThreshold;
                              		battleView.heldCount = battleView.sprites[buttonViewIndices[13]].getY();
                              		battleView.summonCount = battleView.sprites[buttonViewIndices[13]].getY()+battleView.displayThreshold;
                               		
                               		
                             // The marker size is 0.664496 of the skill bar's height, 116 px for a
                             // 174 px bar. One bitmap is added to two slots, both parked hidden at
                             // 250, 250 with a single frame.
                             bm = decoder.decodeSized(getResources().getIdentifier("skill_marker", "drawable", StartScreen.packageName),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),decodeOptions);
                             bm2 = bitmapScaler2.scaleToPx(bm, Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.664496f)), true);
                             battleView.addBitmapSprite(attackerSlot, bm2, 1, 1);
                         	battleView.sprites[attackerSlot].setScaledPosition(250, 250);
                         	battleView.setSpriteFrame(1,attackerSlot);     
                         	battleView.setSpriteSize(attackerSlot, 1);
                         	battleView.sprites[attackerSlot].setDrawEnabled(false);
                               		
                         	battleView.addBitmapSprite(defenderSlot, bm2, 1, 1);
                        	battleView.sprites[defenderSlot].setScaledPosition(250, 250);
                        	battleView.setSpriteFrame(1,defenderSlot);     
                        	battleView.setSpriteSize(defenderSlot, 1);
                        	battleView.sprites[defenderSlot].setDrawEnabled(false);
           						
                        	// The skill icon is 0.4886 of the bar's height, 85 px for a 174 px
                        	// bar. The same bitmap object is shared by all 50 icon sprites, the
                        	// breath-of-fire slot and frame 1 of every skill row.
                        	bm = decoder.decodeSized(getResources().getIdentifier("skill_breathoffire", "drawable", StartScreen.packageName),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),decodeOptions);
                        	bm2 = bitmapScaler2.scaleToPx(bm, Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)),Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()*0.4886f)), true);
                        	
                        	for (int am=0; am<dragonIndices.length; am++) {
                        		battleView.addBitmapSprite(dragonIndices[am], bm2, 1, 1);
                            	battleView.sprites[dragonIndices[am]].setScaledPosition(250, 250);
                            	battleView.setSpriteFrame(1,dragonIndices[am]);  
                           	  	battleView.setSpriteSize(dragonIndices[am], 1);
                           	  	battleView.sprites[dragonIndices[am]].setDrawEnabled(false);
                        	}
                        	
                        	battleView.addBitmapSprite(breathOfFireId, bm2, 1, 1);
                        	battleView.sprites[breathOfFireId].setScaledPosition(250, 250);
                        	battleView.setSpriteFrame(1,breathOfFireId);
                        	battleView.setSpriteSize(breathOfFireId, 1);
                        	battleView.sprites[breathOfFireId].setDrawEnabled(false);
                    				
                        	// Thirty four-frame rows are each sized 200 by 100, with the icon in
                        	// frame 1, a green separator in 2 and an indicator in 3. Frame 0's
                        	// tint alpha is 0, and the rows start hidden.
                        	for (int am=0; am<skillRowIds.length; am++) {
                        		battleView.addTextSprite(skillRowIds[am],"popup_background_black", 4, 1);
                        		battleView.sprites[skillRowIds[am]].setScaledPosition(250, 250);
                        		battleView.sprites[skillRowIds[am]].setSize(200, 100);
                        		battleView.sprites[skillRowIds[am]].addFrame(1,bm2);
                           	  	battleView.sprites[skillRowIds[am]].setTintAlphaAt(0,0);
                           	  	battleView.sprites[skillRowIds[am]].setImage(2, "battle_skilllist_separator_green");
                           	  	battleView.sprites[skillRowIds[am]].setImage(3, "skill_indicator_positive");
                          	  	battleView.sprites[skillRowIds[am]].setDrawAllFrames(true);
                         		battleView.sprites[skillRowIds[am]].setDrawEnabled(false);
                        	}   
                        	
                        	// buildDragons runs before buildSkills, and enemyDragons is cloned
                        	// only after both. Any change made to skillSlots before the clone is
                        	// copied into it.
                        	this.buildDragons();
                    		this.buildSkills();  
                    		enemyDragons = skillSlots.clone();

                    		
                    		// The turn log is applied before the skill entries are read.
                    		// setGrayscale runs with false and then with true, so true is the last
                    		// state set.
                    		battleLog = battleId;
                    		battleView.pendingHealth = battleView.baseHealth; battleView.pendingMana = battleView.baseMana;
                    		battleView.pendingMaxHealth = battleView.healthScale; battleView.pendingMaxMana = battleView.manaScale;
                    		applyTurnLog();
                    		setGrayscale(false);
                    		setGrayscale(true);
                    		// Both fields end up referring to whatever sits in skillSlots[0]. If
                    		// that entry was never filled, the array default null replaces the
                    		// ItemStore objects built at construction.
                    		currentSkill = skillSlots[0];
                    		activeTurn = skillSlots[0];
                    		
                         	// A full-screen black popup at 0, 0 with alpha 0xa5, hidden at start.
                         	battleView.addTextSprite(actionViewIndices[0],"popup_background_black", 1, 20);
                         	battleView.moveSprite(actionViewIndices[0], 0, 0);
                         	battleView.setSpriteAlpha(actionViewIndices[0], 0xa5, 200);
                         	battleView.setSpriteFrameIndex(actionViewIndices[0],0xa5);
                         	battleView.sprites[actionViewIndices[0]].setDrawEnabled(false);
                         	
                		bm = decoder.decodeSized(getResources().getIdentifier("valueicon_duration", "drawable", StartScreen.packageName),DensityUtils.dpToPx(32),DensityUtils.dpToPx(32),decodeOptions);
						bm2 = bitmapScaler2.scaleToPx(bm, DensityUtils.dpToPx(32),DensityUtils.dpToPx(32), true);
                        
                         	// The duration popup uses frame 1 for a 32 dp icon and draws all
                         	// frames. Frame 0 has tint alpha 0xa5.
                         	battleView.addTextSprite(actionViewIndices[3],"popup_background_black", 2, 10);
                         	battleView.moveSprite(actionViewIndices[3], 0, 0);
                         	battleView.setSpriteAlpha(actionViewIndices[3], 0xa5, 200);
                         	battleView.sprites[actionViewIndices[3]].addFrame(1,bm2);
                         	battleView.sprites[actionViewIndices[3]].setDrawAllFrames(true);
                         	battleView.sprites[actionViewIndices[3]].setTintAlphaAt(0, 0xa5);
                         	battleView.sprites[actionViewIndices[3]].setDrawEnabled(false);
                         	
                         	// For each of the five frames, the eight border pieces are added in
                         	// clockwise order, each sized 20 by 20 and hidden. Their real sizes
                         	// and positions must be set elsewhere before they are shown.
                         	for (int a=0; a<5; a++) {
                             	battleView.addTextSprite(panelSpriteGroups[a][0],"silverframe_corner_left_upper", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][0]].setSize(20,20);
                         		battleView.sprites[panelSpriteGroups[a][0]].setDrawEnabled(false);
                         		battleView.addTextSprite(panelSpriteGroups[a][1],"silverframe_horizontal", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][1]].setSize(20,20);
                         		battleView.sprites[panelSpriteGroups[a][1]].setDrawEnabled(false);
                         		battleView.addTextSprite(panelSpriteGroups[a][2],"silverframe_corner_right_upper", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][2]].setSize(20,20);
                         		battleView.sprites[panelSpriteGroups[a][2]].setDrawEnabled(false);
                         		battleView.addTextSprite(panelSpriteGroups[a][3],"silverframe_vertical_right", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][3]].setSize(20,20);
                        		battleView.sprites[panelSpriteGroups[a][3]].setDrawEnabled(false);
                        		battleView.addTextSprite(panelSpriteGroups[a][4],"silverframe_corner_right_lower", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][4]].setSize(20,20);
                         		battleView.sprites[panelSpriteGroups[a][4]].setDrawEnabled(false);
                         		battleView.addTextSprite(panelSpriteGroups[a][5],"silverframe_horizontal_lower", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][5]].setSize(20,20);
                         		battleView.sprites[panelSpriteGroups[a][5]].setDrawEnabled(false);
                         		battleView.addTextSprite(panelSpriteGroups[a][6],"silverframe_corner_left_lower", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][6]].setSize(20,20);
                        		battleView.sprites[panelSpriteGroups[a][6]].setDrawEnabled(false);
                        		battleView.addTextSprite(panelSpriteGroups[a][7],"silverframe_vertical", 1, 1);
                             	battleView.sprites[panelSpriteGroups[a][7]].setSize(20,20);
                        		battleView.sprites[panelSpriteGroups[a][7]].setDrawEnabled(false);
                        		
                         	}
                         	// The saturation filter of -200 is only stored in colorFilter; none of
                         	// the sprites added after it receives it.
                         	cFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-200f);
                         		colorFilter = cFilter;
                         	battleView.addTextSprite(actionViewIndices[8],"popup_background_black", 1, 5);
                         	battleView.moveSprite(actionViewIndices[8], 0, 0);
                         	battleView.setSpriteAlpha(actionViewIndices[8], 0x78, 80);
                         	battleView.setSpriteFrameIndex(actionViewIndices[8],0xd2);
                         	battleView.sprites[actionViewIndices[8]].setDrawEnabled(false);
                         	
                         	// The error popup's text is set here with a fixed colour and a size of
                         	// 30. The sprite starts hidden.
                         	battleView.setSpriteText(actionViewIndices[8], "Error!", 0xffb43004, 30, StartScreen.semiboldFont, 0f, 1.4f, 0f);
                               		
                            // The loading icon is shown in loadingIconZ while polling and the first
                            // turn have not yet started.
                            LoadingIconHelper.showLoadingIcon(battleView,loadingIconZ);
                            
                            DebugLog.logVerbose("Number of Skills:", String.valueOf(activeCount));
                                		
                         	// Each of the first activeCount icons is placed 15% across the screen
                         	// and vertically centred on the skill bar. At 1280 by 720 that is x
                         	// 192, with y = 526 + 87 - 42 = 571 if the heights are ints.
                         	for (int b=0; b<activeCount; b++) {
                         		battleView.sprites[dragonIndices[b]].setPosition(Math.round((StartScreen.screenWidth*0.15f)),  battleView.sprites[buttonViewIndices[3]].getY()+Math.round((battleView.sprites[buttonViewIndices[3]].getHeight2()/2)-battleView.sprites[dragonIndices[b]].getHeight2()/2));
                         	}
                         	
                         	// All flags are cleared before combo and rightBound are computed.
                         	setTouchLocks(false);
                         	// combo is 28.62% across the bar and rightBound is 77% across minus 5
                         	// dp. With bar x 39 and width 1203 at 2x density, combo = round(383.3)
                         	// = 383 and rightBound = 39 + 926 - 10 = 955.
                         	combo = Math.round(battleView.sprites[buttonViewIndices[3]].getX()+(battleView.sprites[buttonViewIndices[3]].getWidth2()*0.2862f));
                         	rightBound = battleView.sprites[buttonViewIndices[3]].getX()+Math.round((battleView.sprites[buttonViewIndices[3]].getWidth2()*0.77f))-DensityUtils.dpToPx(5);
                            
                            // Only the first icon is moved to 16.3% across the bar, 39 + 196 = 235
                            // in the example, and made visible. The others stay hidden at the x
                            // set just above.
                            battleView.sprites[dragonIndices[0]].setPosition(battleView.sprites[buttonViewIndices[3]].getX()+Math.round((battleView.sprites[buttonViewIndices[3]].getWidth2()*0.163f)),battleView.sprites[dragonIndices[0]].getY());
                            battleView.sprites[dragonIndices[0]].setDrawEnabled(true);
                            
                            // layoutUnits runs after the first icon and the bar bounds are fixed,
                            // so it can read them.
                            layoutUnits();
                            
                            // The enemy count is set to 40, 20 and the tick timer is scheduled at
                            // 40, matching the base FPS of 40 set at the start.
                            battleView.setEnemyCount(40,20);
							battleView.emitterAnimator.setActiveCount(40);
                    		
							// Every target entry is marked active. The loop walks the whole
							// targetList, so every entry must be non-null.
							for (int r=0; r<battleView.emitters.length; r++) 	battleView.emitters[r].repeating=true;
							
                			// Polling starts only after the handlers are attached and the sprites
                			// exist, with the timers reset first.
                			pvpClient.setRequestType("Request");
                            pvpClient.appendStatusMonitor();
                            pvpClient.requestUpdate(); 
                    		
                        		// Point 0 is the player's horizontal centre at 60% of its height.
                        		// Point 7 is the opponent's x plus half the player's width, at the
                        		// same y. Both points are computed from the sprites' current x and
                        		// y, so both dragons must be positioned first.
                        		battleView.anchorPoints[0] = new PointF((battleView.sprites[damageIndices[0]].posX+(battleView.sprites[damageIndices[0]].getWidth2()/2f)),battleView.sprites[damageIndices[0]].posY+Math.round((battleView.sprites[damageIndices[0]].getHeight2()*0.6f)));
                        		battleView.anchorPoints[7] = new PointF((battleView.sprites[damageIndices[1]].posX+(battleView.sprites[damageIndices[0]].getWidth2()/2f)),battleView.sprites[damageIndices[0]].posY+Math.round((battleView.sprites[damageIndices[0]].getHeight2()*0.6f)));
                            	// step is the span divided by 7 and rounded, and points 1 to 6 are
                            	// spaced by it. Point 7 is not recomputed, so the rounding error
                            	// falls on the last gap. With x0 200 and x7 1000, step is 114,
                            	// giving 314, 428, 542, 656, 770, 884, and a last gap of 116.
                            	float step = Math.round((battleView.anchorPoints[7].x-battleView.anchorPoints[0].x)/7f);
                              	battleView.anchorPoints[1] = new PointF(battleView.anchorPoints[0].x+(1f*step),battleView.anchorPoints[0].y);
                              	battleView.anchorPoints[2] = new PointF(battleView.anchorPoints[0].x+(2f*step),battleView.anchorPoints[0].y);
                              	battleView.anchorPoints[3] = new PointF(battleView.anchorPoints[0].x+(3f*step),battleView.anchorPoints[0].y);
                             	battleView.anchorPoints[4] = new PointF(battleView.anchorPoints[0].x+(4f*step),battleView.anchorPoints[0].y);
                             	battleView.anchorPoints[5] = new PointF(battleView.anchorPoints[0].x+(5f*step),battleView.anchorPoints[0].y);
                             	battleView.anchorPoints[6] = new PointF(battleView.anchorPoints[0].x+(step*6f),battleView.anchorPoints[0].y);
                        	// Every flag is cleared and then only the two endpoints, 0 and 7, are
                        	// set. activeFlags must have at least 8 entries.
                        	for (int t = 0; t<battleView.targetFlags.length; t++) {
                        		battleView.targetFlags[t] = false;
                        	}
                    		battleView.targetFlags[0]=true;
                    		battleView.targetFlags[7]=true;
                    		
                             // The visibility timer gets a 300 interval and starts before the base
                             // FPS switch.
                             battleView.spriteIndex.setCount(300);
                             battleView.spriteIndex.deactivateAll();
                        	battleView.resetSprites();

                    	  	// currentTurn is kept as a string of digits and incremented through
                    	  	// Integer.valueOf, which throws NumberFormatException if it is not a
                    	  	// valid integer. The log entry is keyed by this new value, but its
                    	  	// text uses turnCounter, so the two counters may show different
                    	  	// numbers.
                    	  	battleView.logCounter = String.valueOf(Integer.valueOf(battleView.logCounter)+1);
                    	  	battleView.logEntries.put(String.valueOf(battleView.logCounter), "Turn "+ battleView.turnCounter+":");
                    	  	battleView.addSummonLog(battleView.logCounter);

                            // background is started only when it is set, but the resume call
                            // further down has no null check, so background must be set before
                            // setup runs.
                            if (background != null) {
                            	background.start();
                            }
                            if (hud != null)hud.resume();

                            // bind and refresh follow hud.update. hud is always set at this point,
                            // because it was assigned at the start of setupBattle.
                            hud.resume();
                            hud.start();		
                            
                            background.resume();
                            // The view is asked to stop after everything is started. paused is
                            // then set, which makes any later setupBattle call skip the whole
                            // body.
                            battleView.requestStop();
            				this.paused = true;
        }
    }

/*
 * Runs the battle screen. onCreate builds the layout, fonts, spinning loading icon, stored values
 * and touch listeners. onWindowFocusChanged then creates two NetworkClients, each with its own
 * handler, plus an ActivityScheduler, shows the views for the current battleMode and, except in
 * CHALLENGE mode, sends the first request through serverClient. The finished flag makes that setup
 * run once per instance. onPause stops and pauses pvpClient, waiting briefly each time, and
 * onResume restarts it. The static enabled flag, set by orientation changes, decides whether a
 * recreated activity reinitializes the game.
 */
// The battle screen: its fields and the lifecycle callbacks that build, pause, resume and start the battle.
    boolean ready = false;
	int dragonIndex = 1;
	String lastLog = "";
	/**
	 * onCreate sets this to UTC, so formatted times do not depend on the device time zone.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    
    @Override
    public void onBackPressed() {}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        // Orientations other than portrait and landscape leave enabled unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	enabled = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enabled = true;
        }
    }

    @Override protected void onCreate(Bundle state) {    	
    	super.onCreate(state);
    	context = this;
    	// A non-null state means the activity is being recreated; a fresh launch skips
    	// GameInitializer.
    	if(state != null) {
    		if(enabled) {
    			GameInitializer.initialize(this, true);
    		}
    	}
		AudioPlayer sm = StartScreen.soundManager;
		if(sm != null) {
			// Starts the music only if that resource is not already playing; otherwise calls
			// fadeSound with the same rate and volume, so a running track continues rather than
			// restarting.
			if(!sm.isPlayingResource("music", String.valueOf(musicName))) {
				StartScreen.soundManager.playSound("music", String.valueOf(musicName), musicFadeInSeconds, 
					musicVolume, musicLoop, musicStartMs);
			} else {
				StartScreen.soundManager.fadeSound("music", musicFadeInSeconds, musicVolume, false);
			}
		}

    	setContentView(R.layout.activity_battle);
	
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		battleView = (BattleCustomView) findViewById(R.id.BattleCustomView);
		// Sets the battle view's sprite limit to 310 before mainView is taken from its surface.
		battleView.setMaxSprites(310);
		mainView = battleView.selfRef;
		
		//set typefaces
		((TextView) findViewById(R.id.battle_title)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.battle_state)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_opponent)).setTypeface(StartScreen.primitiveFont);
		((TextView) findViewById(R.id.battle_tips)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_error)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_insertedopponent)).setTypeface(StartScreen.semiboldFont);
		((TextView) findViewById(R.id.battle_insertedopponent)).setTextColor(getResources().getColor(R.color.green));
	
		//rotate the loading icon
		loadingAnimation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn per second, repeating until clearAnimation is called, which only the
		// CHALLENGE branch does.
		loadingAnimation.setDuration(1000);
		loadingAnimation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.loadingicon).startAnimation(loadingAnimation);
		
		//get previous variables
		dragonId = storedPrefs.getInt("dragonid", 0);
		// The stored "level" value, defaulting to 1, goes into dragonIndex.
		dragonIndex = storedPrefs.getInt("level", 1);
		clearSkillSlots();
		// getExtras() must be non-null, so the activity needs launch extras. A missing "mode"
		// becomes the string "null", which matches no branch in onWindowFocusChanged.
		battleMode = String.valueOf(getIntent().getExtras().getString("mode"));
		// Bundle.getInt gives 0 when "BattlePoints" is absent.
		battlePoints = getIntent().getExtras().getInt("BattlePoints");
		
		//enable buttons
		findViewById(R.id.battle_layout).setOnTouchListener(new BattleTouchListener());
		// Each view gets its own BattleTouchListener instance.
		findViewById(R.id.battle_button_back).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_challenge).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_tryagain).setOnTouchListener(new BattleTouchListener());
		findViewById(R.id.battle_button_widensearch).setOnTouchListener(new BattleTouchListener());
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override protected void onPause() {
    	//give the second client up to 100 ms to finish its current work after each step
    	int remaining = 100;
    	super.onPause();
    	
    	// Stops pvpClient's timer, then polls every 10 ms until both running and connection.running
    	// are false or the 100 ms budget is spent. If busy stays true, the loop runs ten times
    	// (100 down to 0) and moves on anyway. serverClient is not touched here.
    	if(pvpClient != null) {
    		pvpClient.stopTimer();
    	}
    	if(pvpClient != null) {
    		while((pvpClient.running || pvpClient.connection.running) && remaining > 0) {
    			SystemClock.sleep(10);
    			remaining -= 10;
    		}
    	}
    	// Resets the budget so the wait after pause() also gets up to 100 ms, about 200 ms in the
    	// worst case on the UI thread.
    	remaining = 100;
    	if(pvpClient != null) {
            pvpClient.pause();
    	}
    	if(pvpClient != null) {
    		while((pvpClient.running || pvpClient.connection.running) && remaining > 0) {
    			SystemClock.sleep(10);
    			remaining -= 10;
    		}
    	}
    }
    
    @Override protected void onResume() {
    	// initSounds runs only while soundPlayer is null.
    	if(soundPlayer == null) {
    		initSounds();
    	}
    	
    	if(pvpClient != null) {
        	// Only pvpClient is restarted here.
        	pvpClient.restart();
    	}
    	
    	super.onResume();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override 
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Runs only while the inherited running flag is true and setup has not yet completed. For
    	// example, on the first focus gain the clients are built, but after losing and regaining
    	// focus finished is true and the block is skipped.
    	if(running && !finished) {
    		if(soundPlayer == null) {
    			initSounds();
    		}
    		//network
    		serverClient = new ServerThread(this, serverResponseHandler);
    		serverClient.start3();
			pvpClient = new ServerThread(this, animHandler);
			pvpClient.start3();
	
			background = new ActivityScheduler(this, endHandler);
			background.enable();
		
			// Shows the tip only when stored statpoints exceed 1; a value of exactly 1 shows
			// nothing.
			if(storedPrefs.getFloat("statpoints", 0) > 1) {
				findViewById(R.id.battle_tips).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_tips)).setText("Make sure to spend your statpoints before battles!");
			}
		
			// Hides the battle view and removes the try-again button while the mode-specific
			// screen is set up.
			findViewById(R.id.BattleCustomView).setVisibility(View.INVISIBLE);
			findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
			
			//set up the screen for the chosen mode
			if(String.valueOf(battleMode).equals("CHALLENGE")) {
				findViewById(R.id.loadingicon).clearAnimation();
				findViewById(R.id.loadingicon).setVisibility(View.GONE);
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_title)).setText("Challenge");
				((TextView) findViewById(R.id.battle_state)).setText("");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_opponent).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_insertedopponent).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_button_challenge).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_button_tryagain).setVisibility(View.INVISIBLE);
                findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
			} else if(String.valueOf(battleMode).equals("ARENA")){
				findViewById(R.id.loadingicon).setVisibility(View.GONE);
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				serverClient.setRequestType("Request");
				serverClient.appendMaturity();
				// ARENA sends arenaTier, battlePoints, arenaRank and lastLog with the request.
				serverClient.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
				serverClient.requestUpdate();
			} else if(String.valueOf(battleMode).equals("LOADBATTLE")){
				((TextView) findViewById(R.id.battle_title)).setText("Battle");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_state)).setText("Loading...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				serverClient.setRequestType("Request");
				serverClient.appendMaturity();
				serverClient.appendDownloadBattle();
				serverClient.requestUpdate();
			}  else if(String.valueOf(battleMode).equals("LOADBATTLECHALLENGE")){
				((TextView) findViewById(R.id.battle_title)).setText("Friendly Challenge");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.battle_state)).setText("Loading Battle...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				serverClient.setRequestType("Request");
				serverClient.appendMaturity();
				serverClient.appendDownloadBattle();
				serverClient.requestUpdate();
			} else if(String.valueOf(battleMode).equals("LOADNPCBATTLE")){
				((TextView) findViewById(R.id.battle_title)).setText("World boss encounter");
				((TextView) findViewById(R.id.battle_title)).setTextColor(getResources().getColor(R.color.lightgold));
				((TextView) findViewById(R.id.battle_state)).setText("Loading Battle...");
				findViewById(R.id.battle_state).setVisibility(View.VISIBLE);
				findViewById(R.id.battle_title).setVisibility(View.VISIBLE);
				serverClient.setRequestType("Request");
				serverClient.appendMaturity();
				serverClient.appendDownloadBattle();
				serverClient.requestUpdate();
			}
	
			// Both clients were assigned just above, so these checks always pass and both clients
			// are restarted after any request has been queued.
			if(serverClient != null) {
	    		serverClient.restart();
			}
			if(pvpClient != null) {
	    		pvpClient.restart();
			}
			
			// Both clients are marked ready after the restart; finished is then set so this setup
			// is never repeated.
			serverClient.markReady();
			pvpClient.markReady();
			finished = true;
		}
    }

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
/**
 * The battle activity. Its fields carry the state of the current gesture and of the turn being
 * built, and BattleTouchListener reads and changes that state.
 */
	boolean leveledUp; // a skill was picked on touch-down
	boolean attackPending2; // an effect was picked on touch-down
	boolean awaitingResult; // the skill bar is being dragged
	int playerScore; // time of the last touch-down
	int enemyScore; // time of the last touch-up
	int playerDragonSprite;
	/**
	 * Whether the log panel sits at its open position. Release toggles it, and log scrolling needs
	 * it to be true.
	 */
	boolean panelOpen = false;
	/**
	 * targetSelecting means the next quick slot tap completes a pick. effectSelecting means the
	 * next quick effect tap completes one.
	 */
	boolean targetSelecting = false;
	boolean effectSelecting = false;
	/**
	 * Once true, further send taps end the release without sending again.
	 */
	boolean turnSubmitted = false;
	boolean finished2 = false;
	String tempMessage = "";
	float enemyBarFraction = 0.0F; // raw y where the touch started
	float lastProgress = 0.0F; // raw x of the last drag step
	float enemyLerp = 0.0F; // raw y of the last drag step
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Slot last opened with the "simple" layout. Only effects whose group equals it scroll.
	 */
	int lastSkill = 0;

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

				// touchDownLock blocks a second down until the matching up clears it at its end.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !touchDownLock) {
					touchDownLock = true;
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
							if (battleView.sprites[activeUnitIndex].containsPoint(Math.round(rawX), Math.round(rawY))
									&& rawX > combo && rawX < rightBound) {
								awaitingResult = true;
							} else if (battleView.sprites[actionViewIndices[0]].containsPoint(Math.round(rawX), Math.round(rawY))) {
								if (battleView.sprites[actionViewIndices[0]].isDrawEnabled()) {
									animationsPending = true;
								}
							}
						}

						// Stays true unless a new skill or effect detail view opens, so any other
						// touch hides the details.
						boolean hideDetails = true;
						if (inputLocked) {
							for (int index = 0; index < activeCount; index++) {
								if (battleView.sprites[dragonIndices[index]].isDrawEnabled()
										&& battleView.sprites[dragonIndices[index]].containsPoint(Math.round(rawX), Math.round(rawY))) {
									// only the first skill can be picked unless the skill bar was grabbed
									if (index == 0 || awaitingResult) {
										inputLocked = false;
										skill = skillSlots[index];
										enemyDragon = enemyDragons[index];
										// Touching the entry whose code equals pendingSkill hides
										// the details instead of reopening them.
										if (pendingSkill.equals(skill.getCode())) {
											hideSelectionPanel();
										} else {
											// The layer is paused while details are shown. Release
											// resumes it with playLayer(0, 5.0F).
											background.cancelTrigger(0);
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
						if (inputLocked && battleView.sprites[buttonViewIndices[11]].containsPoint((int) rawX, (int) rawY)) {
							cardSelected = true;
						}

						if (inputLocked) {
							if (battleView.sprites[actionViewIndices[3]].isDrawEnabled()
									&& battleView.sprites[actionViewIndices[3]].containsPoint(Math.round(rawX), Math.round(rawY))) {
								dragonsShown = true;
							}

							boolean effectPicked = false;
							// An effect is picked only when action view 3 was also hit. Otherwise
							// the first matching entry just ends the search.
							for (int index = 0; index < opponentTurns.length; index++) {
								if (battleView.sprites[opponentTurns[index].index].isDrawEnabled()
										&& battleView.sprites[opponentTurns[index].index].containsPointAt(0, Math.round(rawX), Math.round(rawY), true)) {
									if (dragonsShown) {
										inputLocked = false;
										skill = opponentTurns[index];
										effectPicked = true;
									}
									break;
								}
							}
							if (effectPicked) {
								background.cancelTrigger(0);
								showSkillInfo();
								attackPending2 = true;
								hideDetails = false;
							}

							// A slot is hit when the touch is within 50 dp of its centre on both
							// axes and the slot is occupied. Only the first such slot counts.
							if (!dragonsShown) {
								for (int slot = 0; slot < battleView.anchorPoints.length; slot++) {
									if (Math.abs(rawX - battleView.anchorPoints[slot].x) < DensityUtils.dpToPx(50)
											&& Math.abs(rawY - battleView.anchorPoints[slot].y) < DensityUtils.dpToPx(50)
											&& battleView.targetFlags[slot]) {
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
							hideSelectionPanel();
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
				if (event.getAction() == MotionEvent.ACTION_MOVE && !touchMoveLock) {
					if (paused) {

						if (awaitingResult) {
							// Horizontal change since the last recorded step, rounded to whole
							// pixels.
							int drag = Math.round(event.getRawX() - lastProgress);

							// first and last are the outermost shown entries from index 1 upward.
							// Each falls back to 1 when no entry is shown.
							int first = 1;
							while (first < activeCount && !skillSlots[first].isVisible()) {
								first++;
							}
							if (first >= activeCount) {
								first = 1;
							}

							int nextX = combo;

							int last = activeCount - 1;
							while (last >= 1 && !skillSlots[last].isVisible()) {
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
									if (skillSlots[index].isVisible()) {
										battleView.sprites[dragonIndices[index]].setPosition(nextX, battleView.sprites[dragonIndices[index]].getY());
										battleView.spriteIndex.setPositionAt(dragonIndices[index], nextX, battleView.sprites[dragonIndices[index]].getY());
										nextX += battleView.sprites[dragonIndices[index]].getWidth2() + DensityUtils.dpToPx(8);
									}
								}
							} else if (battleView.sprites[dragonIndices[last]].getX() + battleView.sprites[dragonIndices[last]].getWidth2() + drag >= rightBound
									|| drag >= 0) {
								for (int index = 1; index < activeCount; index++) {
									if (skillSlots[index].isVisible()) {
										battleView.sprites[dragonIndices[index]].setPosition(battleView.sprites[dragonIndices[index]].getX() + drag,
												battleView.sprites[dragonIndices[index]].getY());
										battleView.spriteIndex.setPositionAt(dragonIndices[index], Math.round(battleView.spriteIndex.position[dragonIndices[index]].x) + drag, battleView.sprites[dragonIndices[index]].getY());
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
								if (battleView.sprites[dragonIndices[last]].getX() + battleView.sprites[dragonIndices[last]].getWidth2() < StartScreen.screenWidth - 100) {
									right = battleView.sprites[dragonIndices[last]].getX()
											+ (battleView.sprites[dragonIndices[last]].getWidth2() + DensityUtils.dpToPx(8));
								} else {
									right = StartScreen.screenWidth - 100;
								}
								for (int index = activeCount - 1; index >= 1; index--) {
									if (skillSlots[index].isVisible()) {
										right -= battleView.sprites[dragonIndices[index]].getWidth2() + DensityUtils.dpToPx(8);
										battleView.sprites[dragonIndices[index]].setPosition(right, battleView.sprites[dragonIndices[index]].getY());
										battleView.spriteIndex.setPositionAt(dragonIndices[index], right, battleView.sprites[dragonIndices[index]].getY());
									}
								}
							}

							// the highlight follows the active skill
							battleView.sprites[attackerSlot].setPosition(
									battleView.sprites[activeTurn.index].getX() - Math.round(battleView.sprites[activeTurn.index].getWidth2() * 0.18F),
									battleView.sprites[activeTurn.index].getY() - Math.round(battleView.sprites[activeTurn.index].getHeight2() * 0.18F));
							// The highlight sits 18% of the skill's size up and to the left of it;
							// a 100 px wide skill puts it 18 px to the left. The animator gets the
							// same x so both copies stay in step.
							battleView.spriteIndex.setPositionAt(attackerSlot,
									battleView.sprites[activeTurn.index].getX() - Math.round(battleView.sprites[activeTurn.index].getWidth2() * 0.18F), battleView.sprites[attackerSlot].getY());

							// An entry stays visible while its x is greater than combo minus twice
							// its width and less than rightBound plus its width. For example, with
							// combo 40 and width 100, that means x > −160.
							for (int index = 0; index < activeCount; index++) {
								if (skillSlots[index].isVisible()
										&& battleView.sprites[dragonIndices[index]].getX() > combo - battleView.sprites[dragonIndices[index]].getWidth2() * 2
										&& battleView.sprites[dragonIndices[index]].getX() < rightBound + battleView.sprites[dragonIndices[index]].getWidth2()) {
									battleView.sprites[dragonIndices[index]].setDrawEnabled(true);
								} else {
									battleView.sprites[dragonIndices[index]].setDrawEnabled(false);
								}
							}

							// The highlight follows the same visibility window as the entries.
							if (battleView.sprites[attackerSlot].getX() > combo - battleView.sprites[attackerSlot].getWidth2() * 2
									&& battleView.sprites[attackerSlot].getX() < rightBound + battleView.sprites[attackerSlot].getWidth2()) {
								battleView.sprites[attackerSlot].setDrawEnabled(true);
							} else {
								battleView.sprites[attackerSlot].setDrawEnabled(false);
							}
						}

						// The log scrolls only when the touch started on the handle, the panel is
						// open, and the frame's animation has finished.
						if (cardSelected && battleView.spriteIndex.isFinished(buttonViewIndices[13]) && panelOpen) {
							int drag = Math.round(event.getRawY() - enemyLerp);
							// maxTop is the lowest the list top may go when dragging down.
							// minBottom is the highest its bottom may rise when dragging up. For
							// example, top 200, maxTop 220 and drag 30 give a drag of 20.
							int maxTop = battleView.sprites[buttonViewIndices[14]].getY() + battleView.sprites[buttonViewIndices[14]].getHeight2();
							int minBottom = battleView.sprites[buttonViewIndices[13]].getY()
									+ battleView.sprites[buttonViewIndices[13]].offsetY[2] - DensityUtils.dpToPx(10);
							int top = battleView.sprites[buttonViewIndices[12]].getY();
							int bottom = battleView.sprites[buttonViewIndices[12]].textHeight + top;

							if (top + drag >= maxTop && drag > 0) {
								drag = maxTop - top;
								battleView.sprites[buttonViewIndices[14]].setActive(1, false);
							} else if (bottom + drag <= minBottom && drag < 0) {
								drag = minBottom - bottom;
								// A list shorter than the window would be pushed below maxTop by
								// the clamp, so it does not move at all.
								if (top + drag > maxTop) {
									drag = 0;
								}
								battleView.sprites[buttonViewIndices[13]].setActive(3, false);
							}

							battleView.sprites[buttonViewIndices[12]].setPosition(battleView.sprites[buttonViewIndices[12]].getX(),
									battleView.sprites[buttonViewIndices[12]].getY() + drag);

							// Each non-space character cell moves with the list. A cell is visible
							// only between 0 and the frame's window bottom plus half of part
							// (2,1).
							for (int row = 0; row < battleView.sprites[buttonViewIndices[12]].textLines.length; row++) {
								for (int col = 0; col < battleView.sprites[buttonViewIndices[12]].textLines[0].length; col++) {
									Sprite list = battleView.sprites[buttonViewIndices[12]];
									if (list.textLines[row][col] != " ") {
										list.charPoints[row][col].y += drag;
										if (list.charPoints[row][col].y >= 0
												&& list.charPoints[row][col].y <= battleView.sprites[buttonViewIndices[13]].getY()
												+ battleView.sprites[buttonViewIndices[13]].offsetY[2]
												+ battleView.sprites[buttonViewIndices[13]].getScaledHeight(2, 1) / 2) {
											battleView.sprites[buttonViewIndices[12]].charVisible[row][col] = true;
										} else {
											// a line scrolled out: show the arrow on that side
											if (battleView.sprites[buttonViewIndices[12]].charVisible[row][col] && drag > 0) {
												battleView.sprites[buttonViewIndices[13]].setActive(3, true);
											} else if (battleView.sprites[buttonViewIndices[12]].charVisible[row][col]) {
												battleView.sprites[buttonViewIndices[14]].setActive(1, true);
											}
											battleView.sprites[buttonViewIndices[12]].charVisible[row][col] = false;
										}
									}
								}
							}
							// Shifting both stored positions keeps the scroll offset when the
							// panel later slides open or closed.
							battleView.pendingDamage += drag;
							battleView.tempDamage += drag;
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
							} else if (battleView.sprites[lastEffectSprite].getY() + battleView.sprites[lastEffectSprite].getHeight2() + drag < listBottom
									&& drag < 0) {
								drag = listBottom - (battleView.sprites[lastEffectSprite].getY() + battleView.sprites[lastEffectSprite].getHeight2());
								if (battleView.sprites[firstEffectSprite].getY() + drag > listTop) {
									drag = 0;
								}
							}

							for (int index = 0; index < opponentTurns.length; index++) {
								// Only the effects of the slot opened last (lastSkill) move.
								if (opponentTurns[index].level == lastSkill) {
									battleView.sprites[opponentTurns[index].index].setPosition(battleView.sprites[opponentTurns[index].index].getX(),
											battleView.sprites[opponentTurns[index].index].getY() + drag);
									if (battleView.sprites[opponentTurns[index].index].getY() >= listTop
											&& battleView.sprites[opponentTurns[index].index].getY()
											+ battleView.sprites[opponentTurns[index].index].getHeight2() <= listBottom) {
										battleView.sprites[opponentTurns[index].index].setDrawEnabled(true);
									} else {
										battleView.sprites[opponentTurns[index].index].setDrawEnabled(false);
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

				if (event.getAction() == MotionEvent.ACTION_UP && !touchUpLock) {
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
								if (enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(5)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(5)) {
									// An unusable skill only closes its details.
									if (!skill.isEnabled()) {
										hideSelectionPanel();
									} else {
										// Choosing a new skill drops any selection in progress and
										// hides both target prompts.
										clearSkillSlots();
										targetSelecting = false;
										effectSelecting = false;
										battleView.sprites[buttonViewIndices[15]].setDrawEnabled(false);
										battleView.sprites[buttonViewIndices[16]].setDrawEnabled(false);

										activeTurn = skill;

										soundPlayer.play(soundPlayer.soundSelect, 0.7F);

										// Exactly one highlight is shown, placed with the same 18%
										// offset used while dragging.
										if (skill.index == breathOfFireId) {
											battleView.sprites[defenderSlot].setPosition(
													battleView.sprites[skill.index].getX() - Math.round(battleView.sprites[skill.index].getWidth2() * 0.18F),
													battleView.sprites[skill.index].getY() - Math.round(battleView.sprites[skill.index].getHeight2() * 0.18F));
											battleView.sprites[defenderSlot].setDrawEnabled(true);
											battleView.sprites[attackerSlot].setDrawEnabled(false);
										} else {
											battleView.sprites[attackerSlot].setPosition(
													battleView.sprites[skill.index].getX() - Math.round(battleView.sprites[skill.index].getWidth2() * 0.18F),
													battleView.sprites[skill.index].getY() - Math.round(battleView.sprites[skill.index].getHeight2() * 0.18F));
											battleView.sprites[attackerSlot].setDrawEnabled(true);
											battleView.sprites[defenderSlot].setDrawEnabled(false);
										}

										updateBar(Float.valueOf(skill.version));

										// A skill whose targetSpec contains "choose" shows prompt
										// 15 and leaves currentSkill unchanged until its picks are
										// made. Any other skill is ready to send at once.
										if (activeTurn.category.contains("choose")) {
											battleView.sprites[buttonViewIndices[15]].setDrawEnabled(true);
										} else {
											currentSkill = activeTurn;
										}
										background.scheduleTrigger(0, 5.0F);
									}
								} else {
									background.scheduleTrigger(0, 5.0F);
								}
							}

							// A slot tap either completes a target pick or opens the full unit
							// layout. Any other release hides the unit views.
							if (!dragonsShown) {
								boolean hideViews = true;
								if (enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(5)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(5)) {
									for (int slot = 0; slot < battleView.anchorPoints.length; slot++) {
										if (Math.abs(rawX - battleView.anchorPoints[slot].x) < DensityUtils.dpToPx(50)
												&& Math.abs(rawY - battleView.anchorPoints[slot].y) < DensityUtils.dpToPx(50)
												&& battleView.targetFlags[slot]) {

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
													soundPlayer.play(soundPlayer.soundSelect, 0.7F);
													targetSelecting = false;

													// The target goes into the first free slot, as
													// converted by codeToTarget.
													int free = 0;
													while (!String.valueOf(chosenTargets[free]).equals("")) {
														free++;
													}
													chosenTargets[free] = codeToTarget(String.valueOf(slot));
													battleView.sprites[buttonViewIndices[16]].setDrawEnabled(false);
													// After a pick, the next entry decides what happens.
													// "" completes the selection and makes activeTurn
													// sendable; otherwise the next mode follows that
													// entry's type.
													selectionIndex++;

													if (String.valueOf(enemySkillNames[selectionIndex]).equals("")) {
														showMessage("All targets selected!", StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
																battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
														battleView.sprites[buttonViewIndices[16]].setDrawEnabled(false);
														currentSkill = activeTurn;
													} else {
														if (String.valueOf(enemySkillNames[selectionIndex]).equals("effect")) {
															effectSelecting = true;
														} else {
															targetSelecting = true;
														}
														showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
																battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
													}
												} else {
													// An invalid slot leaves the selection state
													// unchanged and only shows the hint.
													showMessage("Select a " + enemySkillNames[selectionIndex] + " target",
															StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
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
								background.scheduleTrigger(0, 5.0F);
								if (enemyScore - playerScore < 150 && effectSelecting) {
									soundPlayer.play(soundPlayer.soundSelect, 0.7F);
									effectSelecting = false;

									int free = 0;
									while (!String.valueOf(chosenEffects[free]).equals("")) {
										free++;
									}
									chosenEffects[free] = skill.getCode();
									selectionIndex++;

									if (!String.valueOf(enemySkillNames[selectionIndex]).equals("")) {
										if (String.valueOf(enemySkillNames[selectionIndex]).equals("effect")) {
											effectSelecting = true;
										} else {
											targetSelecting = true;
										}
										showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
												battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
									} else {
										showMessage("All targets selected!", StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
												battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
										battleView.sprites[buttonViewIndices[16]].setDrawEnabled(false);
										currentSkill = activeTurn;
									}
								}
							}

							int touchX = (int) rawX;
							int touchY = (int) rawY;

							// panel toggle
							if (battleView.sprites[buttonViewIndices[11]].containsPoint(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
								// Open and close move the handle, list and frame together over 100
								// ms. Closing makes parts 1 and 2 of sprite 14 visible and hides
								// part 3; opening hides part 2 and shows part 3.
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (panelOpen) {
									panelOpen = false;
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[11]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[11]], battleView.heldCount, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[12]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[12]], battleView.pendingDamage, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[13]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[13]], battleView.heldCount, 100);
									battleView.sprites[buttonViewIndices[14]].setActive(2, true);
									battleView.sprites[buttonViewIndices[14]].setActive(3, false);
									battleView.sprites[buttonViewIndices[14]].setActive(1, true);
								} else {
									panelOpen = true;
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[11]], 0, 1, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[11]], battleView.summonCount, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[12]], 0, 1, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[12]], battleView.tempDamage, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[13]], 0, 1, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[13]], battleView.summonCount, 100);
									battleView.sprites[buttonViewIndices[14]].setActive(2, false);
									battleView.sprites[buttonViewIndices[14]].setActive(3, true);
								}
							}

							// Visibility of sprite 16 decides the toggle direction, and sprite 17
							// always follows it.
							if ((battleView.sprites[barIds[1]].containsPoint(touchX, touchY) || battleView.sprites[barIds[7]].containsPoint(touchX, touchY))
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
								if (battleView.sprites[barIds[16]].isDrawEnabled()) {
									battleView.sprites[barIds[16]].setDrawEnabled(false);
									battleView.sprites[barIds[17]].setDrawEnabled(false);
								} else {
									battleView.sprites[barIds[16]].setDrawEnabled(true);
									battleView.sprites[barIds[17]].setDrawEnabled(true);
								}
							} else if (!attackPending && battleView.sprites[damageIndices[0]].containsPoint(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
								// A tap on the player dragon closes the panel if it is open, then
								// shows the skip confirm and cancel buttons.
								soundPlayer.play(soundPlayer.clickSound, 0.7F);
								if (panelOpen) {
									panelOpen = false;
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[11]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[11]], battleView.heldCount, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[12]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[12]], battleView.pendingDamage, 100);
									battleView.spriteIndex.startMoveTo(battleView.sprites[buttonViewIndices[13]], 0, 2, 100);
									battleView.spriteIndex.moveToYSpeed(battleView.sprites[buttonViewIndices[13]], battleView.heldCount, 100);
									battleView.sprites[buttonViewIndices[14]].setActive(2, true);
									battleView.sprites[buttonViewIndices[14]].setActive(3, false);
									battleView.sprites[buttonViewIndices[14]].setActive(1, true);
								}
								// ask whether to skip
								battleView.sprites[buttonViewIndices[1]].setDrawEnabled(true);
								battleView.sprites[buttonViewIndices[2]].setDrawEnabled(true);
							} else if (!attackPending && battleView.sprites[buttonViewIndices[17]].containsPoint(touchX, touchY)
									&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(10)
									&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(10)) {
								// Opens OnlineManualActivity with a "mode" extra.
								soundPlayer.play(soundPlayer.manualSound, 0.7F);
								Intent intentManual = new Intent(context, OnlineManualActivity.class);
								intentManual.putExtra("mode", "https://manual.example/modes/#battle");
								startActivity(intentManual);
							} else if (battleView.sprites[buttonViewIndices[1]].isDrawEnabled()) {
								if (!attackPending && battleView.sprites[buttonViewIndices[1]].containsPoint(touchX, touchY)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
									// skip confirmed
									setTouchLocks(true);
									// Greys the player dragon with a saturation filter of −255,
									// hides both highlights and shows loadingIconZ.
									setGrayscale(false);
									colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255.0F);
									battleView.sprites[damageIndices[0]].setFilter(0, colorFilter);
									battleView.sprites[attackerSlot].setDrawEnabled(false);
									battleView.sprites[defenderSlot].setDrawEnabled(false);
									battleView.sprites[loadingIconZ].setDrawEnabled(true);
									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									running2 = true;
									battleView.sprites[buttonViewIndices[1]].setDrawEnabled(false);
									battleView.sprites[buttonViewIndices[2]].setDrawEnabled(false);
								} else if (battleView.sprites[buttonViewIndices[2]].containsPoint(touchX, touchY)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
									// skip cancelled
									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									battleView.sprites[buttonViewIndices[1]].setDrawEnabled(false);
									battleView.sprites[buttonViewIndices[2]].setDrawEnabled(false);
								}
							} else {
								// right part of the skill panel: send the turn or start choosing targets
								if (!battleOver && battleView.sprites[buttonViewIndices[3]].containsPoint(touchX, touchY)
										&& rawX >= Math.round(battleView.sprites[buttonViewIndices[3]].getX() + battleView.sprites[buttonViewIndices[3]].getWidth2() * 0.8F)
										&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
										&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {

									// Send taps count only on the right 20% of button 3; for
									// example, a button at x 800 with width 200 needs x ≥ 960.
									// With neither prompt shown the turn is sent; otherwise
									// selection starts.
									if (!battleView.sprites[buttonViewIndices[15]].isDrawEnabled() && !battleView.sprites[buttonViewIndices[16]].isDrawEnabled()) {
										// The release ends here both after a send and when a send
										// was already made.
										if (canSelect) {
											if (!turnSubmitted) {
												soundPlayer.play(soundPlayer.sendSound, 0.7F);
												battleOver = true;
												targetSelecting = false;
												effectSelecting = false;
												setGrayscale(false);
												battleView.sprites[attackerSlot].setDrawEnabled(false);
												battleView.sprites[defenderSlot].setDrawEnabled(false);

												// The skill's cost is taken from both mana and
												// baseMana before the bars are redrawn.
												battleView.mana -= Float.valueOf(currentSkill.version);
												battleView.baseMana -= Float.valueOf(currentSkill.version);
												updateManaBar();
												hideBars();

												// Records which turn and skill were sent.
												battleView.lastSkillIndex = battleView.turnCounter;
												battleView.lastSkillKey = String.valueOf(currentSkill.getCode());

												serverClient.setRequestType("Request");
												// The turn goes out with the turn id, the skill id,
												// the serialized state, the elapsed time divided by
												// 1000, and battleId2.
												serverClient.appendBattleTurn(battleView.turnCounter, currentSkill.getCode(), serialize(), battleView.lockTimer / 1000, battleId2);
												serverClient.requestUpdate();

												background.scheduleTrigger(2, StartScreen.uiScale);
												// Prevents a second send from this screen.
												turnSubmitted = true;
											}
											break release;
										}
										battleView.requestChooseSkill();
										break release;
									}

									soundPlayer.play(soundPlayer.clickSound, 0.7F);
									battleView.sprites[buttonViewIndices[15]].setDrawEnabled(false);
									battleView.sprites[buttonViewIndices[16]].setDrawEnabled(true);
									clearSkillSlots();

									// spec is a chain of "<count>_choose<type>" parts
									String spec = String.valueOf(activeTurn.category);
									DebugLog.logVerbose("Target for skill:", activeTurn.category);
									// Each pass reads a count and a type and appends the type that
									// many times. It then continues from the next "_choose" found
									// after position 0, or stops when there is none.
									int count = 0;
									while (spec.contains("_choose")) {
										int amount = Integer.valueOf(MessageParser.getField(spec, "_choose", 0));
										String type = String.valueOf(MessageParser.getField(spec, "_choose", 1));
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
									showMessage("Select a " + enemySkillNames[selectionIndex], StartScreen.screenWidth / 2 - DensityUtils.dpToPx(40),
											battleView.sprites[buttonViewIndices[7]].getY(), 30, 3, true, 1.0F, -1);
									break release;
								}

								// While the exit button is visible, the step button is not
								// checked.
								if (battleView.sprites[buttonViewIndices[6]].isDrawEnabled()) {
									if (battleView.sprites[buttonViewIndices[6]].containsPoint(touchX, touchY)
											&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
											&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
										StartScreen.screenAnimator.play(StartScreen.screenAnimator.clickSound, 0.7F);
										setTouchLocks(true);
										exitGame();
									}
								} else if (active) {
									// The step button runs the first unfinished of steps one, two
									// and three. Touches that also hit the panel handle are
									// ignored, as are touches inside action view 0 when it was
									// marked on touch-down.
									if (battleView.sprites[buttonViewIndices[8]].containsPoint(touchX, touchY)
											&& (!battleView.firstEffectsDone || !battleView.inputReady || !battleView.secondEffectsDone)
											&& enemyScore - playerScore < 150 && Math.abs(rawX - healthBarTarget) < DensityUtils.dpToPx(12)
											&& Math.abs(rawY - enemyBarFraction) < DensityUtils.dpToPx(12)) {
										if (!battleView.sprites[buttonViewIndices[11]].containsPoint(touchX, touchY)
												&& !(animationsPending && battleView.sprites[actionViewIndices[0]].containsPoint(touchX, touchY))) {
											soundPlayer.play(soundPlayer.clickSound, 0.7F);
											// advance to the next unfinished step
											if (!battleView.firstEffectsDone) {
												battleView.requestFirstStep();
											} else if (!battleView.secondEffectsDone) {
												battleView.requestSecondStep();
											} else if (!battleView.inputReady) {
												battleView.requestUnlock();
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
								StartScreen.screenAnimator.play(StartScreen.screenAnimator.clickSound, 0.7F);
								exitGame();
								break;

							// The opponent name must contain only ASCII letters and digits and be
							// 3–14 characters long. "a_b" fails the character check, "ab" fails
							// the length check, and an empty name fails on length. The search
							// starts only when serverClient is not busy.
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
									} else if (!serverClient.busy) {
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

										serverClient.setRequestType("Request");
										serverClient.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
										serverClient.requestUpdate();
										setTouchLocks(true);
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

									serverClient.setRequestType("Request");
									serverClient.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
									serverClient.requestUpdate();
									setTouchLocks(true);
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

										serverClient.setRequestType("Request");
										serverClient.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
										serverClient.requestUpdate();
										setTouchLocks(true);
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

									serverClient.setRequestType("Request");
									serverClient.appendArena(arenaTier, battlePoints, arenaRank, lastLog);
									serverClient.requestUpdate();
									setTouchLocks(true);
								}
								break;

							default:
								break;
						}
					}

					// Clearing these flags makes the next gesture start unclaimed, and clearing
					// touchDownLock lets the next touch-down through.
					leveledUp = false;
					attackPending2 = false;
					awaitingResult = false;
					dragonsShown = false;
					cardSelected = false;
					touchDownLock = false;
				}
			}
			// Events that fail the guard or match no branch are still consumed.
			return true;
		}
	}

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
/**
 * Holds the state shared by the nested handlers; each handler keeps only a weak reference to this
 * activity and reads these fields directly.
 */
	int actionCount;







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
			if (battle == null) {
				return;
			}
			Bundle bundle = msg.getData();
			String serverResponse = bundle.getString("trigger");
			float progressValue = bundle.getFloat("modifier");
			String resultId = bundle.getString("logEntryNr");

			// Integer division truncates, e.g. 4999 ms gives 4 seconds, so the last partial second
			// already counts as 0.
			int secondsLeft = battle.battleView.lockTimer / 1000;

			if (serverResponse != null) {
				if (serverResponse.contains("_UPDATEHEALTH")) {
					// A positive health change is dropped while attackPending is set, the opponent
					// still has health and winner is exactly "opponent"; negative changes always
					// apply.
					if (progressValue > 0) {
						if (battle.attackPending && battle.battleView.pendingHealth > 0 && String.valueOf(battle.winner).equals("opponent")) {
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
					battle.battleView.logCounter = String.valueOf(Integer.valueOf(battle.battleView.logCounter) + 1);
					battle.battleView.logEntries.put(String.valueOf(battle.battleView.logCounter), "Turn " + battle.battleView.turnCounter + ":");
					battle.battleView.addSummonLog(battle.battleView.logCounter);
					// commitStats runs only when battleLog has no "_TURN:" marker; with the
					// marker, applyTurnLog runs instead and no submission happens.
					if (!battle.battleLog.contains("_TURN:")) {battle.commitStats();}
					if (battle.battleLog.contains("_TURN:")) {
						battle.applyTurnLog();
					} else if (secondsLeft <= 0 && !battle.turnSubmitted && !battle.attackPending) {
						battle.battleView.sprites[battle.attackerSlot].setDrawEnabled(false);
						battle.battleView.sprites[battle.defenderSlot].setDrawEnabled(false);
						// The cost comes off both the current and target mana, e.g. a cost of "15"
						// takes mana 50 down to 35.
						battle.battleView.mana -= Float.valueOf(battle.currentSkill.version);
						battle.battleView.baseMana -= Float.valueOf(battle.currentSkill.version);
						battle.updateManaBar();
						battle.hideBars();
						battle.battleView.lastSkillIndex = battle.battleView.turnCounter;
						battle.battleView.lastSkillKey = String.valueOf(battle.currentSkill.getCode());
						battle.serverClient.setRequestType("Request");
						// The request carries the turn, skill id, serialized state, whole seconds
						// left and battleId2.
						battle.serverClient.appendBattleTurn(battle.battleView.turnCounter, battle.currentSkill.getCode(),
									battle.serialize(),
									(battle.battleView.lockTimer / 1000),
									battle.battleId2);
						battle.serverClient.requestUpdate();
						battle.background.scheduleTrigger(2, StartScreen.uiScale);
						battle.turnSubmitted = true;
					}
				} else if (serverResponse.contains("_FINALIZECHOOSESKILL")) {
					battle.battleView.logCounter = String.valueOf(Integer.valueOf(battle.battleView.logCounter) + 1);
					battle.battleView.logEntries.put(String.valueOf(battle.battleView.logCounter), "Turn " + battle.battleView.turnCounter + ":");
					battle.battleView.addSummonLog(battle.battleView.logCounter);
					if (!battle.battleLog.contains("_TURN:")) {battle.commitStats();}
					if (battle.battleLog.contains("_TURN:")) {
						battle.applyTurnLog();
					} else if (!battle.turnSubmitted && !battle.attackPending) {
						battle.battleOver = true;
						battle.setGrayscale(false);
						battle.battleView.sprites[battle.attackerSlot].setDrawEnabled(false);
						battle.battleView.sprites[battle.defenderSlot].setDrawEnabled(false);
						battle.battleView.mana -= Float.valueOf(battle.currentSkill.version);
						battle.battleView.baseMana -= Float.valueOf(battle.currentSkill.version);
						battle.updateManaBar();
						battle.hideBars();
						battle.battleView.lastSkillIndex = battle.battleView.turnCounter;
						battle.battleView.lastSkillKey = String.valueOf(battle.currentSkill.getCode());
						battle.serverClient.setRequestType("Request");
						battle.serverClient.appendBattleTurn(battle.battleView.turnCounter, battle.currentSkill.getCode(),
									battle.serialize(),
									(battle.battleView.lockTimer / 1000),
									battle.battleId2);
						battle.serverClient.requestUpdate();
						battle.background.scheduleTrigger(2, StartScreen.uiScale);
						battle.turnSubmitted = true;
					}
				} else if (serverResponse.contains("_DURATIONVISUALS")) {
					battle.battleView.requestMoveEffects();
				} else if (serverResponse.contains("_UPDATELOG")) {
					battle.battleView.addSummonLog(resultId);
				} else if (serverResponse.contains("_ANIMATION_HURT")) {
					// Hurt and death use the truncated modifier as the side directly, so 0 and 1
					// pick damageIndices[0] and [1]. Hurt sets layers 2 and 3.
					int frameIndex = battle.battleView.sprites[battle.damageIndices[(int)progressValue]].findFreeColumn();
					// Layers are changed only when the sprite reports a frame index that is not
					// negative.
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(2,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(3,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_PROJECTILE")) {
					// Projectile, freeze and spell target the other side: |m - 1| maps modifier 0
					// to side 1 and 1 to side 0.
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].findFreeColumn();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(4,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(5,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_FREEZE_PROJECTILE")) {
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].findFreeColumn();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(4,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(5,-1,frameIndex,true);}
						// After setting the projectile layers, freeze also starts animation 17 on
						// the target.
						battle.battleView.sprites[battle.damageIndices[animType]].setAllLastFrames(17);
					}
				} else if (serverResponse.contains("_ANIMATION_UNFREEZE")) {
					// Modifier 0 gives side 1 and modifier 1 gives side 0. Modifier 2 gives side 1
					// and then flips to side 0.
					int animType = Math.abs((int)progressValue - 1);
					// A modifier above 1 unfreezes both sides
					boolean animType1 = (int)progressValue > 1;
					// A side still marked in frozen[] keeps its animation; only unfrozen sides are
					// reset.
					if (!battle.battleView.deathFlags[animType]) {battle.battleView.sprites[battle.damageIndices[animType]].resetLastFrames();}
					if (animType1) {
						animType = Math.abs(animType - 1);
						if (!battle.battleView.deathFlags[animType]) {battle.battleView.sprites[battle.damageIndices[animType]].resetLastFrames();}
					}
				} else if (serverResponse.contains("_ANIMATION_SPELL")) {
					int animType = Math.abs((int)progressValue - 1);
					int frameIndex = battle.battleView.sprites[battle.damageIndices[animType]].findFreeColumn();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(6,-1,frameIndex,true);
						if (battle.labelIndices[animType] > 0) {battle.battleView.sprites[battle.damageIndices[animType]].setSequenceFrame(7,-1,frameIndex,true);}
					}
				} else if (serverResponse.contains("_ANIMATION_DEATH")) {
					int frameIndex = battle.battleView.sprites[battle.damageIndices[(int)progressValue]].findFreeColumn();
					if (frameIndex > -1) {
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(0,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(1,-1,frameIndex,true);}
						battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(8,-1,frameIndex,true);
						if (battle.labelIndices[(int)progressValue] > 0) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setSequenceFrame(9,-1,frameIndex,true);}
						// Side 1 starts animation 1 on death, and the other side starts animation
						// 21.
						if ((int)progressValue == 1) {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setAllLastFrames(1);}
						else {battle.battleView.sprites[battle.damageIndices[(int)progressValue]].setAllLastFrames(21);}
					}
				} else if (serverResponse.contains("_FROZEN")) {
					battle.battleView.requestFreeze();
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
				if (Integer.valueOf(battle.battleView.sprites[battle.buttonViewIndices[4]].textLines[0][0]) > 0) {
					if (!battle.attackPending) {
						battle.battleOver = true;
						battle.setGrayscale(false);
						battle.battleView.sprites[battle.attackerSlot].setDrawEnabled(false);
						battle.battleView.sprites[battle.defenderSlot].setDrawEnabled(false);
						if (battle.canSelect) {
							if (!battle.turnSubmitted) {
								battle.battleView.mana -= Float.valueOf(battle.currentSkill.version);
								battle.battleView.baseMana -= Float.valueOf(battle.currentSkill.version);
								battle.updateManaBar();
								battle.hideBars();
								battle.battleView.lastSkillIndex = battle.battleView.turnCounter;
								battle.battleView.lastSkillKey = String.valueOf(battle.currentSkill.getCode());
								battle.serverClient.setRequestType("Request");
								battle.serverClient.appendBattleTurn(battle.battleView.turnCounter, battle.currentSkill.getCode(),
											battle.serialize(),
											(battle.battleView.lockTimer / 1000),
											battle.battleId2);
								battle.serverClient.requestUpdate();
								battle.background.scheduleTrigger(2, StartScreen.uiScale);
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
			uiElement.setTextAt(0,str_1,textColor,48,textFont,textOffset,1.4f,0.035f);
			// Battle result screens
			if (battle.attackPending && battle.battleView.awaitingTurn) {
				if (battle.battleView.inputReady) {
					// Stage 1 plays a sound only for a win or a loss, cancels background tasks 3
					// and 4, and plays the outcome animation unless the result is a draw.
					if (Integer.valueOf(battle.turnNumber).equals(1)) {
						if (battle.winner.contains("player")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].setFirstIndex(0);
							battle.soundPlayer.play(battle.soundPlayer.victorySound, 0.7f);
						} else if (battle.winner.contains("opponent")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].setFirstIndex(1);
							battle.soundPlayer.play(battle.soundPlayer.defeatSound, 0.7f);
						} else if (battle.winner.contains("draw")) {
							battle.battleView.sprites[battle.buttonViewIndices[5]].setFirstIndex(2);
						}
						battle.battleView.sprites[battle.buttonViewIndices[5]].setDrawEnabled(true);
						battle.background.cancelTrigger(3);
						battle.background.cancelTrigger(4);
						battle.setGrayscale(false);
						if (!battle.winner.contains("draw")) {battle.battleView.lockInput();}
						battle.turnNumber++;

					} else if (Integer.valueOf(battle.turnNumber).equals(2)) {
						if (battle.finished2) {
							if (battle.winner.contains("player")) {
								if (battle.endReason.contains("levelup")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].setFirstIndex(2);
								} else if (battle.endReason.contains("expgained")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].setFirstIndex(0);
								} else if (battle.endReason.contains("skilllearned")) {
									battle.battleView.sprites[battle.buttonViewIndices[7]].setFirstIndex(3);
								}
							} else if (battle.winner.contains("opponent")) {
								battle.battleView.sprites[battle.buttonViewIndices[7]].setFirstIndex(1);
							} else if (battle.winner.contains("draw")) {
								battle.battleView.sprites[battle.buttonViewIndices[5]].setFirstIndex(2);
							}
							battle.battleView.sprites[battle.buttonViewIndices[6]].setDrawEnabled(true);
							if (!battle.winner.contains("draw")) {battle.battleView.sprites[battle.buttonViewIndices[7]].setDrawEnabled(true);}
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
			if (battle == null) {
				return;
			}
			Bundle bundle = msg.getData();
			int serverResponse = bundle.getInt("trigger");

			if (Integer.valueOf(serverResponse) == 0) {
				battle.hideSelectionPanel();
			} else if (Integer.valueOf(serverResponse) == 1) {
				battle.hidePopup();
			} else if (Integer.valueOf(serverResponse) == 2) {
				if (battle.battleView != null) {
					// The loader sprite is shown only when the view and its slot exist, because
					// this message can arrive before the view is built.
					if (battle.battleView.sprites[battle.loadingIconZ.intValue()] != null) {battle.battleView.sprites[battle.loadingIconZ.intValue()].setDrawEnabled(true);}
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
			if (battle == null) {
				return;
			}
			Bundle bundle = msg.getData();
			String serverResponse = bundle.getString("trigger");
			String capturedText;

			battle.setTouchLocks(false);

			if (battle.background != null) {
				battle.background.cancelTrigger(2);
			}

			if (battle.battleView != null) {
				if (battle.battleView.sprites[battle.loadingIconZ.intValue()] != null) {battle.battleView.sprites[battle.loadingIconZ.intValue()].setDrawEnabled(false);}
			}

			DebugLog.logVerbose("Trigger:",serverResponse);

			if (serverResponse.contains("_statusmonitor")) {
				// A pending concede takes priority, so the status result is ignored and a concede
				// request is sent.
				if (battle.running2) {
					battle.running2 = false;
					battle.pvpClient.setResumed(false);
					battle.pvpClient.setRequestType("Request");
					battle.pvpClient.prepareConcede();
					battle.pvpClient.requestUpdate();
					battle.background.scheduleTrigger(2, 0);
					return;
				} else {
					boolean fail = serverResponse.contains("FAIL");
					battle.setTouchLocks(false);
					if (fail) {
						// Authentication is retried up to five times before the app restarts
						if (String.valueOf(battle.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && battle.pvpClient.defaultRetries < 5) {
							battle.pvpClient.setRequestType("Request");
							battle.pvpClient.appendStatusMonitor();
							battle.pvpClient.setUpdateWithDelay((battle.pvpClient.defaultRetries * 0.45f + 0.2f), true);
							battle.background.scheduleTrigger(2, 0);
							return;
						} else if (String.valueOf(battle.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && battle.pvpClient.defaultRetries >= 5) {
							battle.pvpClient.setResumed(false);
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						} else if (serverResponse.contains("FAIL_client")) {
							battle.pvpClient.setRequestType("Request");
							battle.pvpClient.appendStatusMonitor();
							battle.pvpClient.setUpdateWithDelay(1.5f, true);
							battle.background.scheduleTrigger(2, 0);
							return;
						} else if (serverResponse.contains("FAIL_server")) {
							battle.pvpClient.setRequestType("Request");
							battle.pvpClient.appendStatusMonitor();
							battle.pvpClient.setUpdateWithDelay(1.5f, true);
							battle.background.scheduleTrigger(2, 0);
							return;
						}
					} else {
						capturedText = battle.pvpClient.statusResult;
						//If state is timeout or error...
						if (String.valueOf(capturedText).equals("timeout") || String.valueOf(capturedText).equals("ERROR")) {
							battle.pvpClient.setRequestType("Request");
							battle.pvpClient.appendStatusMonitor();
							battle.pvpClient.setUpdateWithDelay(1.5f, true);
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
									battle.serverClient.setRequestType("Request");
									battle.serverClient.appendBattleTurn(battle.battleView.turnCounter, battle.currentSkill.getCode(),
											battle.serialize(),	(battle.battleView.lockTimer / 1000),	battle.battleId2);
									battle.serverClient.requestUpdate();
									battle.background.scheduleTrigger(2, StartScreen.uiScale);
									battle.turnSubmitted = true;
								}
							} else {
								battle.battleView.requestChooseSkill();
							}
						}
					}
					// Reached by every status path that does not return early, including the
					// timeout retry.
					battle.pvpClient.setResumed(false);
				}
			} else if (serverResponse.contains("_updateconcede")) {
				// A confirmed concede sets conceded. If serverClient is still running, it sends slot
				// 0's skill the same way as an opponent concede and then sets battleOver.
				if (!serverResponse.contains("FAIL")) {
					battle.conceded = true;
					if (!battle.serverClient.stopping) {
						battle.currentSkill = battle.skillSlots[0];
						battle.clearSkillSlots();

						if (battle.canSelect) {
							if (!battle.turnSubmitted) {
								battle.serverClient.setRequestType("Request");
								battle.serverClient.appendBattleTurn(battle.battleView.turnCounter, battle.currentSkill.getCode(),
											battle.serialize(),
											(battle.battleView.lockTimer / 1000),
											battle.battleId2);
								battle.serverClient.requestUpdate();
								battle.background.scheduleTrigger(2, StartScreen.uiScale);
								battle.turnSubmitted = true;
							}
						} else {
							battle.battleView.requestChooseSkill();
						}
						battle.battleOver = true;
					}
					battle.pvpClient.setResumed(false);
					battle.setTouchLocks(false);
				} else if (serverResponse.contains("FAIL")) {
					// Uses the same retry scheme as the status poll but prepares the concede
					// request again, so a failed concede is retried rather than dropped.
					if (String.valueOf(battle.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && battle.pvpClient.defaultRetries < 5) {
						battle.pvpClient.setRequestType("Request");
						battle.pvpClient.prepareConcede();
						battle.pvpClient.setUpdateWithDelay((battle.pvpClient.defaultRetries * 0.45f + 0.2f), true);
						battle.background.scheduleTrigger(2, 0);
					} else if (String.valueOf(battle.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && battle.pvpClient.defaultRetries >= 5) {
						battle.setTouchLocks(false);
						battle.pvpClient.setResumed(false);
						battle.onPause();
						AppRestarter.restartApp(battle);
					} else if (serverResponse.contains("FAIL_client")) {
						battle.pvpClient.setRequestType("Request");
						battle.pvpClient.prepareConcede();
						battle.pvpClient.setUpdateWithDelay(1.5f, true);
						battle.background.scheduleTrigger(2, 0);
					} else if (serverResponse.contains("FAIL_server")) {
						battle.pvpClient.setRequestType("Request");
						battle.pvpClient.prepareConcede();
						battle.pvpClient.setUpdateWithDelay(1.5f, true);
						battle.background.scheduleTrigger(2, 0);
					} else {
						battle.setTouchLocks(false);
						battle.pvpClient.setResumed(false);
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
			if (battle == null) {
				return;
			}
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
							battle.hud.setScrollPosition(1, n2, 0);
						}
					} else if (index == 0) {
						if (serverResponse[index] / 10f < battle.unitViews[0].getWidth() * -1) {
							float n2 = ((serverResponse[index + 1]  / 10f) + battle.unitViews[index + 1].getWidth() - 5);
							battle.unitViews[0].setX(n2);
							battle.hud.setScrollPosition(0, n2, 0);
						}
					}
				}
			}
		}
	}

/*
 * Runs a server-backed dragon battle screen: a handler receives request results tagged by a
 * "trigger" string and routes them into four flows, which are downloading an existing battle,
 * arena matchmaking or direct challenges, per-turn results, and the final points request. Each
 * flow reads values that serverClient has filled, copies them into the activity and its battleView,
 * then either updates the lobby text and buttons or sets up and advances the battle. A failed
 * request is queued again on serverClient with a delay, and background task 2 is rescheduled; after
 * five authentication failures the app is restarted instead. The activity's flags are shared
 * between this handler and the rest of the activity, and several are volatile so writes are
 * visible across threads.
 */
	static boolean enabled5 = true;
	
    Date battleDate;
    ItemStore selectedItem;
    boolean animationsPending2;
    int effectIndex;

    
	
	
	


        



	/**
	 * Processes every network result for this activity on the thread of its looper, so all view
	 * changes made here stay on that thread.
	 */
	private static class HandlerBase extends Handler {
	    private final WeakReference<Battle> battleRef;

	    HandlerBase(Battle battle) { battleRef = new WeakReference<>(battle); }
		
		@Override
		public void handleMessage(Message resultMessage) {
			Battle battle = battleRef.get();
			if (battle == null) {
				return;
			}
				
				String statestring;
				int arenaCandidates;
				int arenaCurrentRange;
				String rangeName;
				// The trigger combines the request kind (_downloadbattle, _arena, _battleturn,
				// _points) with outcome markers such as FAIL, FAIL_client, FAIL_client_broken,
				// FAIL_server, _ONGOING, _response and _pvpchallenge; every branch below is chosen
				// by substring tests on it.
				String reason = resultMessage.getData().getString("trigger");
				// Flags are cleared before any branch runs; only the retry branches turn them back
				// on after queuing a new request.
				battle.setTouchLocks(false);
			
				// Cancels pending background task 2 so it cannot fire while this result is
				// handled; the retry branches schedule it again with no delay.
				if (battle.background != null)
				battle.background.cancelTrigger(2);
				
				if (battle.battleView != null && battle.battleView.sprites[battle.loadingIconZ.intValue()] != null)
					battle.battleView.sprites[battle.loadingIconZ.intValue()].setDrawEnabled(false);
				
				// Result of loading an already existing battle: failures are retried, while
				// success either reports that the battle is gone or builds the battle screen.
				if(reason.contains("_downloadbattle"))
				{
					boolean conn = reason.contains("FAIL");
					battle.setTouchLocks(false);
					
					if (conn)
					{
						// Authentication failures are retried with a delay that grows with
						// retryCount: 0 gives 0.2 s, 2 gives 1.1 s, 4 gives 2.0 s; from the fifth
						// retry on, the app is restarted instead.
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries < 5)
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendDownloadBattle();
							battle.serverClient.setUpdateWithDelay(0.2f+battle.serverClient.defaultRetries*0.45f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.setTouchLocks(true);
						}
						else
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries >= 5)
						{
							// Stops serverClient from continuing, then pauses this activity before
							// the restart so its own pause handling runs first.
							battle.serverClient.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendDownloadBattle();
							if(!reason.contains("FAIL_client_broken"))
								battle.serverClient.setUpdateWithDelay(1.5f,true);
							else
								battle.serverClient.setUpdateWithDelay(0.5f,true);
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.setTouchLocks(true);
						}
						else
						if(reason.contains("FAIL_server"))
						{
							battle.serverClient.setResumed(false);
						}
					}
					else

					{
						// Only "nobattle" and "ok" change the screen; any other state leaves the
						// lobby as it is, but serverClient is still stopped below.
						statestring = battle.serverClient.downloadBattleResult;
						if (String.valueOf(statestring).equals("nobattle"))
						{

							{
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								
								TextView state = (TextView)battle.findViewById(R.id.battle_state);
								state.setText("Battle no longer exists...");
								
								// Leaves only the back button, since retrying or widening a search
								// makes no sense for a vanished battle.
								battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_widensearch).setVisibility(View.GONE);
								
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
							}
						}
						else
						if (String.valueOf(statestring).equals("ok"))
						{
							
							// The same setup is repeated for an accepted arena match; both paths
							// must copy the same fields before setupBattle is called.
							battle.battleBoard = battle.serverClient.battleData;
							battle.battleId = battle.serverClient.battleDesc;

							battle.playerDragonData = battle.serverClient.playerDragonData;
							battle.effectStats = battle.serverClient.effectStats;
							
							// Null maps are replaced with empty ones, so later lookups such as
							// get(usedSkill) return null instead of throwing.
							if(battle.playerDragonData == null)
								battle.playerDragonData = new HashMap<String, String[]>();
							if(battle.effectStats == null)
								battle.effectStats = new HashMap<String, String[]>();
						
							// dragonStats is read as health, mana, max health, max mana at indices
							// 0 to 3; the displayed values start equal to the real ones.
							battle.battleView.health = battle.battleView.baseHealth = battle.serverClient.dragonStats[0];
							battle.battleView.mana = battle.battleView.baseMana = battle.serverClient.dragonStats[1];
							battle.battleView.healthScale = battle.serverClient.dragonStats[2];
							battle.battleView.maxHealth = battle.serverClient.dragonStats[2];
							battle.battleView.manaScale = battle.serverClient.dragonStats[3];
							battle.battleView.maxMana = battle.serverClient.dragonStats[3];
							battle.battleDate = battle.serverClient.lastUpdate;

							// Hides every lobby view and drops the touch listeners of the lobby
							// buttons, so they cannot start requests once the battle is showing.
							battle.findViewById(R.id.battle_opponent).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_insertedopponent).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_button_challenge).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_button_back).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_button_widensearch).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_title).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_state).setVisibility(View.GONE);
							battle.findViewById(R.id.battle_tips).setVisibility(View.GONE);
							
							battle.findViewById(R.id.loadingicon).clearAnimation();
							battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
							
							battle.findViewById(R.id.battle_button_back).setOnTouchListener(null);
							battle.findViewById(R.id.battle_button_challenge).setOnTouchListener(null);
							battle.findViewById(R.id.battle_button_tryagain).setOnTouchListener(null);
							battle.findViewById(R.id.battle_button_widensearch).setOnTouchListener(null);
							
							// The battle view is made visible before setupBattle runs.
							battle.findViewById(R.id.BattleCustomView).setVisibility(View.VISIBLE);
							battle.setupBattle();
						
						}
						
						battle.serverClient.setResumed(false);
					}
				}
				// Arena and direct-challenge results; every path through this branch returns, so
				// the turn and points branches below never see an arena trigger.
				if(reason.contains("_arena"))
				{
					// Progress updates only change the status text and return early, leaving
					// serverClient running so it keeps polling; states other than the two listed are
					// ignored.
					if(reason.contains("_ONGOING"))
					{
						if(reason.contains("_response"))
						{
							statestring = battle.serverClient.challengeResult;
							if (String.valueOf(statestring).equals("opponentchallenged"))
							{
							 TextView state = (TextView)battle.findViewById(R.id.battle_state);
							 state.setText("Opponent found and challenged, waiting for response...");
							}
							else
							if (String.valueOf(statestring).equals("accept"))
							{
							 TextView state = (TextView)battle.findViewById(R.id.battle_state);
							 state.setText("Opponent accepted! Loading battle...");
							}
							else
								return;
						}
						return;
					}
					// Retry handling follows the download flow, but the request is rebuilt with
					// setRequestType2 from the stored tier, cost, rank and lastLog.
					boolean conn = reason.contains("FAIL");
					battle.setTouchLocks(false);
					
					if (conn)
					{
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries < 5)
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendArena(battle.arenaTier,battle.battlePoints,battle.arenaRank,battle.lastLog);
							battle.serverClient.setUpdateWithDelay(0.2f+battle.serverClient.defaultRetries*0.45f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.setTouchLocks(true);
							return;
						}
						else
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries >= 5)
						{
							battle.serverClient.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendArena(battle.arenaTier,battle.battlePoints,battle.arenaRank,battle.lastLog);
							if(!reason.contains("FAIL_client_broken"))
								battle.serverClient.setUpdateWithDelay(1.5f,true);
							else
								battle.serverClient.setUpdateWithDelay(0.5f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.setTouchLocks(true);
							return;
						}
						else
						if(!reason.contains("FAIL_server"))
							return;
					}
					else
					{
							// arenaState decides the outcome; "opponentchallenged" and
							// "waitforresponse" keep polling, while the rest end the search with a
							// message.
							statestring = battle.serverClient.challengeResult;
							
							// The contains test also catches "nonefoundwrongname", which is told
							// apart below only for direct challenges.
							if (String.valueOf(statestring).contains("nonefound"))
							{
								{
									battle.findViewById(R.id.loadingicon).clearAnimation();
									battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
									
									if(reason.contains("_pvpchallenge"))
									{
									
											// For direct challenges, challenge and try-again
											// buttons are shown so the player can enter another
											// name or repeat the same one.
											if (String.valueOf(statestring).equals("nonefoundwrongname"))
											{
												TextView state = (TextView)battle.findViewById(R.id.battle_state);
												state.setText("There is no dragon named "+battle.lastLog+".");
											}
											else
											{
												TextView state = (TextView)battle.findViewById(R.id.battle_state);
												state.setText(""+battle.lastLog+" is not online and/or not allowing direct challenges right now.");
											}
											
											battle.findViewById(R.id.battle_button_challenge).setVisibility(View.VISIBLE);
											
											battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
									
									}
									else
									{
											// allowed played-turn difference in percent for the current search range
											arenaCandidates = 5;
											// Maps search range to the allowed played-turn
											// difference: 0 gives 5, 1 gives 10, 2 gives 20, 3
											// gives 40, 4 gives 60, 5 gives 80, 6 gives 100, 7
											// gives 150, 8 gives 200, 9 gives 300; any other value
											// keeps 5.
											arenaCurrentRange = battle.arenaTier;
											rangeName = "";
											if(arenaCurrentRange == 0)
												arenaCandidates = 5;
											else
											if(arenaCurrentRange == 1)
												arenaCandidates = 10;
											else
											if(arenaCurrentRange == 2)
												arenaCandidates = 20;
											else
											if(arenaCurrentRange == 3)
												arenaCandidates = 40;
											else
											if(arenaCurrentRange == 4)
												arenaCandidates = 60;
											else
											if(arenaCurrentRange == 5)
												arenaCandidates = 80;
											else
											if(arenaCurrentRange == 6)
												arenaCandidates = 100;
											else
											if(arenaCurrentRange == 7)
												arenaCandidates = 150;
											else
											if(arenaCurrentRange == 8)
												arenaCandidates = 200;
											else
											if(arenaCurrentRange == 9)
												arenaCandidates = 300;
											
											// Labels come in bands of two ranges: 0 to 1 Fair, 2
											// to 3 Unbalanced, 4 to 5 Unfair, 6 to 7 Very unfair,
											// 8 and up One-Sided; for example range 3 shows "40%
											// (Unbalanced)".
											if(arenaCurrentRange >= 8)
												rangeName = "One-Sided";
											else
											if(arenaCurrentRange >= 6)
												rangeName = "Very unfair";
											else
											if(arenaCurrentRange >= 4)
												rangeName = "Unfair";
											else
											if(arenaCurrentRange >= 2)
												rangeName = "Unbalanced";
											else
											if(arenaCurrentRange >= 0)
												rangeName = "Fair";
												
												// Ranges above 9 get only the try-later text, and
												// the widen button below is also withheld for them.
												if(arenaCurrentRange <= 9)
												{
													TextView state = (TextView)battle.findViewById(R.id.battle_state);
													state.setText("No appropriate opponents found, widen your search to allow a played-turn difference of "+arenaCandidates+"% ("+rangeName+")");
													
													battle.findViewById(R.id.battle_tips).setVisibility(View.VISIBLE);
													
													((TextView) battle.findViewById(R.id.battle_tips)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtils.dpToPx(16));
													
													TextView state2 = (TextView)battle.findViewById(R.id.battle_tips);
													state2.setText("Note: when expanding search, handicaps are applied for both dragons during battle, compensating for 2/3 of the difference.");
												}
												else
												{
													TextView state = (TextView)battle.findViewById(R.id.battle_state);
													state.setText("No appropriate opponents found, try again later.");
												}

											battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
											
											if(battle.arenaTier <= 9)							
											battle.findViewById(R.id.battle_button_widensearch).setVisibility(View.VISIBLE);
									}
								// The back button is shown for both kinds of "nonefound" result.
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
								
								}
							}
							else
							if (String.valueOf(statestring).equals("decline"))
							{
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								
								if(reason.contains("_pvpchallenge"))
								{
									TextView state = (TextView)battle.findViewById(R.id.battle_state);
									state.setText("Opponent declined challenge.");
								}
								else
								{
									TextView state = (TextView)battle.findViewById(R.id.battle_state);
									state.setText("Opponent declined challenge, search for new opponent?");
									battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
								}
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
							}
							else
							if (String.valueOf(statestring).equals("timeout"))
							{
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								
								if(reason.contains("_pvpchallenge"))
								{
									TextView state = (TextView)battle.findViewById(R.id.battle_state);
									state.setText("No response by opponent, try again?");
									battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
								}
								else
								{
									TextView state = (TextView)battle.findViewById(R.id.battle_state);
									state.setText("No response by opponent, search for new opponent?");
									battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.VISIBLE);
								}
								
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
							}
							else
							if (String.valueOf(statestring).equals("notenoughpoints"))
							{
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								
								TextView state = (TextView)battle.findViewById(R.id.battle_state);
								state.setText("You have not enough battle points.");
								
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
							}
							else
							if (String.valueOf(statestring).equals("opponentchallenged"))
							{
								// The server has picked and challenged an opponent; the rank is
								// raised and the same request is polled again after 2.5 s.
								battle.arenaRank++;
								battle.serverClient.setRequestType("Request");
								battle.serverClient.appendArena(battle.arenaTier,battle.battlePoints,battle.arenaRank,battle.lastLog);
								battle.serverClient.setUpdateWithDelay(2.5f,true);
							}
							else
							if (String.valueOf(statestring).equals("waitforresponse"))
							{
								// Still waiting for the opponent, so the request is polled again
								// after 1 s without changing the rank.
								battle.serverClient.setRequestType("Request");
								battle.serverClient.appendArena(battle.arenaTier,battle.battlePoints,battle.arenaRank,battle.lastLog);
								battle.serverClient.setUpdateWithDelay(1f,true);
							}
							else
							if (String.valueOf(statestring).equals("ERROR"))
							{
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								
								TextView state = (TextView)battle.findViewById(R.id.battle_state);
								state.setText("Some error occured, try again in a few minutes...");
								
								battle.findViewById(R.id.battle_button_back).setVisibility(View.VISIBLE);
							}
							else
							if (String.valueOf(statestring).equals("accept"))
							{
								// Accepted match: the battle is built exactly as a downloaded "ok"
								// battle is.
								battle.battleBoard = battle.serverClient.battleData;
								
								battle.battleId = battle.serverClient.battleDesc;

								battle.playerDragonData = battle.serverClient.playerDragonData;
								battle.effectStats = battle.serverClient.effectStats;
								
								if(battle.playerDragonData == null)
									battle.playerDragonData = new HashMap<String, String[]>();
								if(battle.effectStats == null)
									battle.effectStats = new HashMap<String, String[]>();
								
								battle.battleView.health = battle.battleView.baseHealth = battle.serverClient.dragonStats[0];
								battle.battleView.mana = battle.battleView.baseMana = battle.serverClient.dragonStats[1];
								battle.battleView.healthScale = battle.serverClient.dragonStats[2];
								battle.battleView.maxHealth = battle.serverClient.dragonStats[2];
								battle.battleView.manaScale = battle.serverClient.dragonStats[3];
								battle.battleView.maxMana = battle.serverClient.dragonStats[3];
								battle.battleDate = battle.serverClient.lastUpdate;
								
								battle.findViewById(R.id.battle_opponent).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_insertedopponent).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_challenge).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_back).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_tryagain).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_widensearch).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_title).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_state).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_tips).setVisibility(View.GONE);
								
								battle.findViewById(R.id.loadingicon).clearAnimation();
								battle.findViewById(R.id.loadingicon).setVisibility(View.GONE);
								battle.findViewById(R.id.battle_button_back).setOnTouchListener(null);
								battle.findViewById(R.id.battle_button_challenge).setOnTouchListener(null);
								battle.findViewById(R.id.battle_button_tryagain).setOnTouchListener(null);
								battle.findViewById(R.id.battle_button_widensearch).setOnTouchListener(null);
								
								battle.findViewById(R.id.BattleCustomView).setVisibility(View.VISIBLE);
								battle.setupBattle();
							}
						}
						
					// Reached by every non-progress arena result, so serverClient is stopped even
					// after the polling branches above have queued a new request.
					battle.serverClient.setResumed(false);
					return;
				}
				// Result of submitting a turn; checked with else-if so a points trigger is handled
				// only when this one does not match.
				if(reason.contains("_battleturn"))
				{
					if(reason.contains("FAIL"))
					{
						// battleOver is cleared while the failure is handled and set again once a
						// resend is queued; unlike the other flows, FAIL_server is also retried
						// here, after 1.5 s.
						battle.battleOver = false;
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries < 5)
						{
							battle.serverClient.setRequestType("Request");
							// Resends the turn number, the chosen skill id, the serialized state,
							// the timer divided by 1000 and the battleId2 suffix.
							battle.serverClient.appendBattleTurn(battle.battleView.turnCounter,battle.currentSkill.getCode(),battle.serialize(),battle.battleView.lockTimer/1000,battle.battleId2);
							battle.serverClient.setUpdateWithDelay(0.2f+battle.serverClient.defaultRetries*0.45f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.battleOver = true;
						}
						else
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries >= 5)
						{
							battle.serverClient.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendBattleTurn(battle.battleView.turnCounter,battle.currentSkill.getCode(),battle.serialize(),battle.battleView.lockTimer/1000,battle.battleId2);
							if(!reason.contains("FAIL_client_broken"))
								battle.serverClient.setUpdateWithDelay(1.5f,true);
							else
								battle.serverClient.setUpdateWithDelay(0.5f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.battleOver = true;
						}
						else
						if(reason.contains("FAIL_server"))
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendBattleTurn(battle.battleView.turnCounter,battle.currentSkill.getCode(),battle.serialize(),battle.battleView.lockTimer/1000,battle.battleId2);
							
							battle.serverClient.setUpdateWithDelay(1.5f,true);
							
							battle.background.scheduleTrigger(2, (0.0f));
							
							battle.battleOver = true;
						}
						return;
					}
					// The server has no result yet; the turn is resent with the "_decidedFirst"
					// suffix after 0.3 s, and task 2 is scheduled 2 s out instead of immediately.
					if(String.valueOf(battle.serverClient.turnLog).contains("requestlater"))
					{
							battle.battleId2 = "_decidedFirst";
							
							if(String.valueOf(battle.serverClient.turnLog).equals("requestlaterwaitforexecution"))
								battle.battleId2+="_waitedForExecution";

							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendBattleTurn(battle.battleView.turnCounter,battle.currentSkill.getCode(),battle.serialize(),battle.battleView.lockTimer/1000,battle.battleId2);
							battle.serverClient.setUpdateWithDelay(0.3f,true);
							
							battle.background.scheduleTrigger(2, (2.0f));
							
							battle.battleOver = true;
							return;
					}
					
					// A real result arrived, so the request-later suffix must not be sent with the
					// next turn.
					battle.battleId2 = "";
					
					battle.inputLocked = false;
					// playback delay shrinks as the battle goes on
					float delay = 2.5f;
					int currentTurn = battle.battleView.turnCounter;
					if(currentTurn >= 4)
						delay-=0.5f;
					if(currentTurn >= 7)
						delay-=0.5f;
					if(battle.dragonIndex > 5)
						delay-=0.5f;
					if(battle.dragonIndex > 15)
						delay-=0.5f;
					
					battle.background.scheduleTrigger(5,(delay));
					
					// applyStats runs before turnNumber is incremented, so it still sees the
					// number of the turn just played.
					battle.applyStats();

					// Incremented before the log is split, so the search below looks for the
					// marker of the following turn.
					battle.battleView.turnCounter++;
					battle.turnSubmitted = false;
					battle.active = false;
					
					battle.currentSkill = battle.activeTurn = battle.skillSlots[0];
					
					battle.battleView.sprites[battle.buttonViewIndices[15]].setDrawEnabled(false);
					battle.battleView.sprites[battle.buttonViewIndices[16]].setDrawEnabled(false);
					
					battle.effectSelecting = false;

					battle.canSelect = false;
					
					// Places defenderSlot up and to the left of the current skill sprite by 18% of
					// its size: a 100-wide sprite at x 200 puts it at x 182.
					battle.battleView.sprites[battle.defenderSlot].setPosition(battle.battleView.sprites[battle.currentSkill.index].getX()-(Math.round(battle.battleView.sprites[battle.currentSkill.index].getWidth2()*0.18f)),battle.battleView.sprites[battle.currentSkill.index].getY()-(Math.round(battle.battleView.sprites[battle.currentSkill.index].getHeight2()*0.18f)));
					battle.battleView.sprites[battle.defenderSlot].setDrawEnabled(true);
					
					battle.battleView.sprites[battle.attackerSlot].setDrawEnabled(false);
					
					battle.playerDragonData = battle.serverClient.playerDragonData;
					battle.effectStats = battle.serverClient.effectStats;
					
					// The new stats go into the turn* fields, leaving health and mana to the
					// playback that follows.
					battle.battleView.pendingHealth = battle.serverClient.dragonStats[0];
					battle.battleView.pendingMana = battle.serverClient.dragonStats[1];
					battle.battleView.pendingMaxHealth = battle.serverClient.dragonStats[2];
					battle.battleView.pendingMaxMana = battle.serverClient.dragonStats[3];
					
					if(battle.playerDragonData == null)
						battle.playerDragonData = new HashMap<String, String[]>();
					if(battle.effectStats == null)
						battle.effectStats = new HashMap<String, String[]>();
					
					DebugLog.logVerbose("DOWNLOADED TURNS: ",battle.serverClient.turnLog);
					
					String turnsToExecute;
					int nextTurnIndex;
					
					// Splits the log at the next turn's marker: with turnNumber now 3, everything
					// before "_TURN:3" is played now and battleLog keeps "_TURN:3" onward; without
					// that marker the whole log is played and battleLog becomes empty.
					if(!(battle.battleLog = String.valueOf(battle.serverClient.turnLog)).contains("_TURN:"+(battle.battleView.turnCounter)))
					{
						nextTurnIndex = battle.battleLog.length();
					}
					else
					{
						nextTurnIndex = battle.battleLog.indexOf("_TURN:"+(battle.battleView.turnCounter));
					}
					
					turnsToExecute = String.valueOf(battle.battleLog.substring(0,nextTurnIndex));
					battle.battleLog = String.valueOf(battle.battleLog.substring(nextTurnIndex));
					
					// The played text must contain "_CONTINUOUSSKILLS:"; playerTurn gets the text
					// before it and opponentTurn gets the marker and everything after.
					String playerTurn = turnsToExecute.substring(0,turnsToExecute.indexOf("_CONTINUOUSSKILLS:"));
					String opponentTurn = turnsToExecute.substring(turnsToExecute.indexOf("_CONTINUOUSSKILLS:"));
					
					// Dragons, skills and layout are rebuilt only after the new dragon and effect
					// data have been copied in.
					battle.buildDragons();
					battle.buildSkills();
					battle.layoutUnits();

					// If the player has conceded and the log has no "_END", the turn is sent again
					// and the battle is kept waiting for the server.
					if(!battle.serverClient.turnLog.contains("_END") && battle.conceded)
					{
						battle.serverClient.setRequestType("Request");
						battle.serverClient.appendBattleTurn(battle.battleView.turnCounter,battle.currentSkill.getCode(),battle.serialize(),battle.battleView.lockTimer/1000,battle.battleId2);
						battle.serverClient.setUpdateWithDelay(1.5f,true);
						
						battle.background.scheduleTrigger(2, (StartScreen.uiScale+1.5f));
						
						battle.turnSubmitted = true;
						battle.battleOver = true;
					}
					else
					if(!playerTurn.contains("_END"))
					{
						battle.serverClient.setResumed(false);
						
						if(!battle.battleLog.contains("_TURN:"))
						{
							battle.background.scheduleTrigger(3,(2.5f));
						}
					}
					else
					{
						// Battle has ended: task 4 is scheduled 2.5 s out to handle the end.
						battle.battleOver = true;
						
						battle.background.scheduleTrigger(4,(2.5f));
						
						battle.serverClient.setResumed(false);
					}
					
					// The remaining turn time comes from the TIMER field and stays 0 when the log
					// has none.
					int timerValue = 0;
					if(battle.serverClient.turnLog.contains("TIMER"))
					{
						timerValue = Integer.valueOf(MessageParser.getField(battle.serverClient.turnLog,"TIMER",0)).intValue();
					}
					
					String slot1;
					String slot2;
					int subStringStart;
					int subStringEnd;
					
					// indexOf("_") from a "_DRAGONID:" position finds that same underscore, so
					// slot1 starts at "DRAGONID:" and runs to the second "_DRAGONID:", and slot2
					// is the rest: "_DRAGONID:7_SKILL12_DRAGONID:9_SKILL4" gives
					// "DRAGONID:7_SKILL12" and "_DRAGONID:9_SKILL4"; two segments are required.
					subStringStart = playerTurn.indexOf("_",playerTurn.indexOf("_DRAGONID:"))+1;
					subStringEnd = playerTurn.indexOf("_DRAGONID:",subStringStart);
					slot1 = String.valueOf(playerTurn.substring(subStringStart,subStringEnd));
					slot2 = String.valueOf(playerTurn.substring(subStringEnd));
					
					// The segment naming the player's dragonId becomes playerSkill, and the other
					// one becomes opponentSkill.
					if(slot1.contains("DRAGONID:"+battle.dragonId))
					{
						battle.battleView.playerSkills = String.valueOf(slot1);
						battle.battleView.opponentSkills = String.valueOf(slot2);
					}
					else
					{
						battle.battleView.playerSkills = String.valueOf(slot2);
						battle.battleView.opponentSkills = String.valueOf(slot1);
					}

					// mana cost of the skill the player used this turn
					String usedSkill = MessageParser.getFieldExcluding(battle.battleView.playerSkills, "_SKILL", 0, "_");
					// The cost is element 15 of the used skill's data and stays 0 when no skill is
					// named or the skill is unknown.
					float manaCost = 0.0f;

					if(!String.valueOf(usedSkill).equals(""))
					{
						String[] skillData = battle.playerDragonData.get(usedSkill);
						if(skillData != null)
							manaCost = Float.valueOf(skillData[15]);
					}

					// When the last recorded turn is not the previous one, the cost is simply
					// charged; when it is and the skill changed, the new cost is charged and the
					// old one refunded (mana 100, new cost 25, old cost 10 gives 85); the same
					// skill again costs nothing.
					if(battle.battleView.lastSkillIndex != battle.battleView.turnCounter-1)
					{
						battle.battleView.baseMana-= manaCost;
						battle.battleView.mana-= manaCost;
						battle.updateManaBar();
					}
					else
					if(!String.valueOf(battle.battleView.lastSkillKey).equals(String.valueOf(usedSkill)))
					{
						battle.battleView.baseMana-= manaCost;
						battle.battleView.mana-= manaCost;
						// lastSkill must be present in playerDragonData here, or the index lookup
						// fails.
						String lastskilldata = battle.playerDragonData.get(battle.battleView.lastSkillKey)[15];
						
						battle.battleView.baseMana+= Float.valueOf(lastskilldata);
						battle.battleView.mana+= Float.valueOf(lastskilldata);
						battle.updateManaBar();
					}
					
					// Only when this is the last queued turn and the player is frozen is grayscale
					// switched off.
					if(!battle.battleLog.contains("_TURN:") && battle.battleView.playerSkills.contains("_FROZEN"))
					{
						battle.setGrayscale(false);
					}
					
					// The continuous-skill part is split into the player's and opponent's segments
					// the same way as the skill part above.
					subStringStart = opponentTurn.indexOf("_",opponentTurn.indexOf("_DRAGONID:"))+1;
					subStringEnd = opponentTurn.indexOf("_DRAGONID:",subStringStart);
					slot1 = String.valueOf(opponentTurn.substring(subStringStart,subStringEnd));
					slot2 = String.valueOf(opponentTurn.substring(subStringEnd));
					
					if(slot1.contains("DRAGONID:"+battle.dragonId))
					{
						battle.battleView.playerChain = String.valueOf(slot1);
						battle.battleView.opponentChain = String.valueOf(slot2);
					}
					else
					{
						battle.battleView.playerChain = String.valueOf(slot2);
						battle.battleView.opponentChain = String.valueOf(slot1);
					}

					// A missing _MANAREG field becomes "0", so the Float.valueOf call below always
					// gets a number.
					battle.battleView.statusText = MessageParser.getField(battle.battleView.playerSkills, "_MANAREG", 0);
					battle.battleView.rewardText = MessageParser.getField(battle.battleView.opponentSkills, "_MANAREG", 0);
					if(battle.battleView.statusText.equals(""))
						battle.battleView.statusText = "0";
					if(battle.battleView.rewardText.equals(""))
						battle.battleView.rewardText = "0";
					
					// The displayed mana is the real mana plus this turn's regeneration.
					battle.battleView.mana = battle.battleView.baseMana + Float.valueOf(battle.battleView.statusText);
						
					// Skill availability is not refreshed while a concession is still awaiting the
					// server's "_END".
					if(battle.serverClient.turnLog.contains("_END") || !battle.conceded)
					{
						battle.updateSkillAvailability();
					}

					// Battle end: points are requested after 1.5 s and task 2 is scheduled at
					// uiScale + 1.5 s to pick up that result.
					if(playerTurn.contains("_END"))
					{
						battle.attackPending = true;
						battle.serverClient.setRequestType("Request");
						battle.serverClient.appendPoints();
						battle.serverClient.setUpdateWithDelay(1.5f,true);
						
						battle.background.scheduleTrigger(2, (StartScreen.uiScale+1.5f));
						
						// The winner comes from the player's segment: "_VICTORY" means the player
						// won, "_DEFEAT" means the opponent won, and neither means a draw.
						battle.winner = battle.battleView.playerSkills.contains("_VICTORY") ? "player":battle.battleView.playerSkills.contains("_DEFEAT") ? "opponent":"draw"; 
						
						// The end reason is checked in priority order, so a learned skill outranks
						// a level-up, which outranks plain experience gained or lost.
						if(battle.battleView.playerSkills.contains("_REWARD_SKILL"))
						{
							battle.endReason = "skilllearned";
							battle.leveledUp = true;
						}
						else
						if(battle.battleView.playerSkills.contains("_LEVELUP"))
							battle.endReason = "levelup";
						else
						if(battle.battleView.playerSkills.contains("_VICTORY"))
							battle.endReason = "expgained";
						else
						if(battle.battleView.playerSkills.contains("_DEFEAT"))
							battle.endReason = "explost";

						// Rewards and level-ups for both sides are read only when the player's
						// turn text carries a reward.
						if(playerTurn.contains("_REWARD"))
						{
							battle.battleView.expGain = MessageParser.getField(battle.battleView.opponentSkills, "_REWARD", 0);
							if(battle.battleView.opponentSkills.contains("_LEVELUP"))
								battle.battleView.levelGain = MessageParser.getField(battle.battleView.opponentSkills, "_LEVELUP", 0);
							
							battle.battleView.rewardValue = MessageParser.getField(battle.battleView.playerSkills, "_REWARD", 0);
							if(battle.battleView.playerSkills.contains("_LEVELUP"))
								battle.battleView.levelUps = MessageParser.getField(battle.battleView.playerSkills, "_LEVELUP", 0);
						}
						// Result codes returned to the caller: 4 for a win, 2 for a win that
						// taught a skill, 3 for a defeat and 1 for a draw; playerReward must parse
						// as an integer.
						Intent data = new Intent();
						Bundle res = new Bundle();
						if(String.valueOf(battle.winner).equals("player"))
						{
							if(!playerTurn.contains("_REWARD_SKILL"))
							 res.putInt("result", 4);
							 else res.putInt("result", 2);
						}
							else
							if(String.valueOf(battle.winner).equals("opponent"))
							 res.putInt("result", 3);
							else
							 res.putInt("result", 1);

							 res.putInt("reward", Integer.valueOf(battle.battleView.rewardValue));

							 // timetorate is true only when activeCount is exactly 5 and a skill
							 // was learned in this battle.
							 res.putBoolean("timetorate", (battle.activeCount==5 && battle.leveledUp));

							data.putExtras(res);
							battle.setResult(RESULT_OK,data);
					}
					else
					{
						// The turn timer is reset only while the battle continues.
						battle.battleView.lockTimer = timerValue;
					}
					
					// Effect playback is skipped for concessions and server errors.
					if (!playerTurn.contains("_CONCEDE") && !playerTurn.contains("_SRVERROR"))
					{
						battle.battleView.requestEffects();
					}
				}
				else
				if(reason.contains("_points"))
				{
					boolean conn = reason.contains("FAIL");
					battle.setTouchLocks(false);
					
					if (conn)
					{
						
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries < 5)
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendPoints();
							battle.serverClient.setUpdateWithDelay(0.2f+battle.serverClient.defaultRetries*0.45f,true);
						}
						else
						if(String.valueOf(battle.serverClient.authResult).equals("AUTHENTICATION_FAILED") && battle.serverClient.defaultRetries >= 5)
						{
							battle.serverClient.setResumed(false);
							
							battle.finished2 = true;
							
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.serverClient.setRequestType("Request");
							battle.serverClient.appendPoints();
							if(!reason.contains("FAIL_client_broken"))
								battle.serverClient.setUpdateWithDelay(1.5f,true);
							else
								battle.serverClient.setUpdateWithDelay(0.5f,true);
						}
						else
						{
							battle.serverClient.setResumed(false);
							
							battle.finished2 = true;
							return;
						}

						// Shared by both retry branches above: task 2 runs at once and the flags
						// are set again.
						battle.background.scheduleTrigger(2, (0.0f));
						
						battle.setTouchLocks(true);
						return;
					}
					else
					{
						// Points arrived, so the battle counts as finished.
						battle.finished2 = true;
					}
					
					// Reached only on success; every failure path has already returned.
					battle.serverClient.setResumed(false);
				}
		}
	}

}
