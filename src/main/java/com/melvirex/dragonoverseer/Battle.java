/*
 * Runs the sprite-based battle screen. initIndices gives each group of on-screen elements a fixed
 * range of indexes in battleView.sprites and passes those tables to battleView; every other method
 * uses that layout. buildDragons and buildSkills turn the string arrays in playerDragonData and
 * inventoryData into ItemStore objects, give each one a sprite slot and load its image. A panel is
 * a content sprite framed by an eight-piece border group that layoutBorder places around it, and
 * the hide methods switch those pairs off again. initIndices must run before anything reads the
 * index arrays, because until then they are all zero.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import com.melvirex.dragonoverseer.free.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
    volatile boolean running = false;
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
    int usedThisTurnCount = 0;
    int pendingAction = 1;
    String selectedActionRaw = "";
    String battleMode = "DEFAULT";
    String lastActionRaw = "";
    /**
     * Created with key "1101", which buildDragons also treats as one of the base-dragon keys.
     */
    ItemStore currentSkill = new ItemStore(this, "1101");
    ItemStore activeTurn2 = new ItemStore(this, "1101");
    /**
     * chosenTargets and chosenEffects hold 8 entries and usedThisTurn holds 10; clearSkillSlots
     * resets all three to empty strings.
     */
    String[] chosenTargets = new String[8];
    String[] chosenEffects = new String[8];
    String[] usedThisTurn = new String[10];
    String pendingSkill = "";
    String pendingTarget = "";
    int skillRank = 1;
    int skillLevel = 1;
    int skillXp = 1;
    int skillMaxCards = 0;
    int remainingTurns = 0;
    int dragonId = 0;
    /**
     * Used by updateBar as the bar length for a full amount, in the same units as the dp-converted
     * sprite sizes.
     */
    int skillIconHeight = 180;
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
    ItemStore[] allTurns = new ItemStore[22];
    ItemStore[] skillSlots = new ItemStore[22];
    HashMap<String, String[]> inventoryData = new HashMap<String, String[]>();
    ItemStore[] inventoryTurns = new ItemStore[22];
    int numberOfActions = 0;
    String oppName = "";
    /**
     * These index arrays stay zero until initIndices fills them with sprite indexes in
     * battleView.sprites.
     */
    int[] spellSlotIndexes = new int[20];
    int[] logSpriteSlotIndexes = new int[50];
    int[] logActionSpriteIndexes = new int[30];
    int[] battleActionSpriteIndexes = new int[10];
    /**
     * Five border groups of eight sprites each; every group follows its panel sprite in the index
     * range that initIndices assigns.
     */
    int[][] panelSpriteGroups = new int[5][8];
    int[] damageEffectSlotIndexes = new int[2];
    int[] healEffectSlotIndexes = new int[2];
    int[] controlEffectSlotIndexes = new int[2];
    int[] barrierSlotIndexes = new int[2];
    int[] specialEffectSlotIndexes = new int[70];
    int[] effectSlotRefs = new int[20];
    int[] touchPoint = new int[2];
    View[] baseViews = new View[20];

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
     * Creates one ItemStore per inventoryData entry and ties entry n to action sprite
     * logActionSpriteIndexes[n], which has 30 slots. HashMap iteration order is unspecified, so
     * which skill lands in which sprite can change as the map changes.
     */
    private void buildSkills() {
        inventoryTurns = new ItemStore[inventoryData.size()];

        BitmapLoader loader = new BitmapLoader();

        int index1 = 0;

        for (Map.Entry<String, String[]> entry : inventoryData.entrySet()) {
            String key = entry.getKey();
            String[] values = entry.getValue();

            inventoryTurns[index1] = new ItemStore(this, key);
            inventoryTurns[index1].setIndex(logActionSpriteIndexes[index1]);
            inventoryTurns[index1].setLevel(index1);
            inventoryTurns[index1].setEnabled(true);

            inventoryTurns[index1].label = values[0];
            inventoryTurns[index1].imageKey = values[1];
            inventoryTurns[index1].title = values[2];
            inventoryTurns[index1].subtitle = values[3];
            inventoryTurns[index1].colour = values[4];
            inventoryTurns[index1].icon = values[5];
            inventoryTurns[index1].tooltip = values[6];
            inventoryTurns[index1].cost = values[7];
            inventoryTurns[index1].owner = values[8];
            inventoryTurns[index1].rarity = values[9];
            inventoryTurns[index1].category = values[10];
            inventoryTurns[index1].sound = values[11];
            inventoryTurns[index1].effect = values[12];
            inventoryTurns[index1].notes = values[13];
            inventoryTurns[index1].url = values[14];
            inventoryTurns[index1].version = values[15];
            inventoryTurns[index1].author = values[16];
            inventoryTurns[index1].hint = values[17];
            inventoryTurns[index1].description = values[18];
            inventoryTurns[index1].suffix = values[19];
            inventoryTurns[index1].name = values[20];

            // Fills the grid row by row from values[21]: row r reads field "_VAL(r+1)", and column
            // a picks the a-th value within that field.
            for (int row = 0; row < inventoryTurns[index1].grid.length; row++) {
                for (int a = 0; a < inventoryTurns[index1].grid[row].length; a++) {
                    inventoryTurns[index1].grid[row][a] =
                            MessageParser.getField(values[21], "_VAL" + (row + 1), a);
                }
            }

            String targetCategory = String.valueOf(inventoryTurns[index1].category);
            DebugLog.logVerbose("Skillpos: ", targetCategory);

            // A category of "target" means the real target name is taken from the name field
            // (values[20]) instead.
            if (targetCategory.equals("target")) {
                targetCategory = String.valueOf(inventoryTurns[index1].name);
            }

            // Distance from the skill owner's side: 0 for own dragon, 7 for the opponent's
            int offset = 7;
            // description (values[18]) must parse as an integer, or Integer.valueOf throws. When
            // it equals dragonId the skill belongs to the player, and the own-side offset 0 is
            // used.
            if (Integer.valueOf(inventoryTurns[index1].description).equals(dragonId)) {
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
            inventoryTurns[index1].level = targetIndex;

            // Looks up the drawable by the name in imageKey. The bitmap is loaded and scaled to
            // the size of the first dragon sprite, so every skill icon shares that size.
            int iconRes = getResources().getIdentifier(
                    inventoryTurns[index1].imageKey,
                    "drawable",
                    StartScreen.packageName
            );
            Bitmap icon = loader.loadBitmap(
                    iconRes,
                    battleView.sprites[logSpriteSlotIndexes[0]].getWidth2(),
                    battleView.sprites[logSpriteSlotIndexes[0]].getHeight2()
            );
            icon = bitmapScaler2.scaleToPx(
                    icon,
                    battleView.sprites[logSpriteSlotIndexes[0]].getWidth2(),
                    battleView.sprites[logSpriteSlotIndexes[0]].getHeight2(),
                    true
            );

            battleView.sprites[logActionSpriteIndexes[index1]].bitmaps[1] = icon;

            // Effects whose sound field contains "weaken" or "damage" get the negative indicator
            // and locked false. Every other effect gets the positive indicator and locked true.
            if (inventoryTurns[index1].sound.contains("weaken") || inventoryTurns[index1].sound.contains("damage")) {
                battleView.sprites[logActionSpriteIndexes[index1]].setSpriteImage(2, "popup_background_grey");
                battleView.sprites[logActionSpriteIndexes[index1]].setSpriteImage(3, "skill_indicator_negative");
                inventoryTurns[index1].locked = false;
            } else {
                battleView.sprites[logActionSpriteIndexes[index1]].setSpriteImage(2, "popup_background_grey");
                battleView.sprites[logActionSpriteIndexes[index1]].setSpriteImage(3, "skill_indicator_positive");
                inventoryTurns[index1].locked = true;
            }

            index1++;
        }
    }

    private void startAnimation2() {
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.prepare();
        soundPlayer.start();
    }

    /**
     * Creates one ItemStore per playerDragonData entry and counts them in activeCount. Any base
     * key ("1101", "1201", "1301", "1401") goes to slot 0 and the rest fill slots 1 upward in map
     * order. For n entries to fill slots 0 to n−1, the map needs one base-key entry.
     */
    private void buildDragons() {
        allTurns = new ItemStore[playerDragonData.size()];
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
                    || allTurns[0] != null) {
                loopIndex = stateIndex;
            } else {
                stateIndex--;
                loopIndex = stateIndex;
                stateIndex = 0;
            }

            allTurns[stateIndex] = new ItemStore(this, key);
            allTurns[stateIndex].setIndex(logSpriteSlotIndexes[stateIndex]);
            allTurns[stateIndex].setLevel(stateIndex);
            allTurns[stateIndex].setEnabled(true);

            allTurns[stateIndex].label = values[0];
            allTurns[stateIndex].imageKey = values[1];
            allTurns[stateIndex].title = values[2];
            allTurns[stateIndex].subtitle = values[3];
            allTurns[stateIndex].colour = values[4];
            allTurns[stateIndex].icon = values[5];
            allTurns[stateIndex].tooltip = values[6];
            allTurns[stateIndex].cost = values[7];
            allTurns[stateIndex].owner = values[8];
            allTurns[stateIndex].rarity = values[9];
            allTurns[stateIndex].category = values[10];
            allTurns[stateIndex].sound = values[11];
            allTurns[stateIndex].effect = values[12];
            allTurns[stateIndex].notes = values[13];
            allTurns[stateIndex].url = values[14];
            allTurns[stateIndex].version = values[15];
            allTurns[stateIndex].author = values[16];
            allTurns[stateIndex].hint = values[17];
            allTurns[stateIndex].prefix = values[18];
            allTurns[stateIndex].suffix = values[19];
            allTurns[stateIndex].name = values[20];

            for (int row = 0; row < allTurns[stateIndex].grid.length; row++) {
                for (int a = 0; a < allTurns[stateIndex].grid[row].length; a++) {
                    allTurns[stateIndex].grid[row][a] =
                            MessageParser.getField(values[21], "_VAL" + (row + 1), a);
                }
            }

            battleView.sprites[logSpriteSlotIndexes[stateIndex]].setFirstImage(allTurns[stateIndex].imageKey);

            // For dragons, values[18] is stored as prefix and must be numeric. A value of zero or
            // less marks the dragon invisible and stops its sprite from drawing.
            if (Integer.valueOf(values[18]) <= 0) {
                allTurns[stateIndex].visible = false;
                battleView.sprites[logSpriteSlotIndexes[stateIndex]].setDrawEnabled(false);
            }

            stateIndex = loopIndex + 1;
            activeCount++;
        }
    }

    /**
     * Hides all 30 skill action sprites, along with panel sprite 3 and its border group 3.
     */
    private void hideDragonViews() {
        for (int i = 0; i < logActionSpriteIndexes.length; i++) {
            battleView.sprites[logActionSpriteIndexes[i]].setDrawEnabled(false);
        }
        battleView.sprites[battleActionSpriteIndexes[3]].setDrawEnabled(false);
        hideGroup(3);
    }

    /**
     * Undoes the sprite path of showMessage: it hides popup sprite battleActionSpriteIndexes[8]
     * and its border group 4.
     */
    private void hidePopup() {
        battleView.sprites[battleActionSpriteIndexes[8]].setDrawEnabled(false);
        hideGroup(4);
    }

    private void hideBars() {
        battleView.sprites[effectSlotRefs[14]].setDrawEnabled(false);
        battleView.sprites[effectSlotRefs[15]].setDrawEnabled(false);
    }

    /**
     * Clears the pending skill as well as hiding selection panel 0 and its border.
     */
    private void hideSelectionPanel() {
        pendingSkill = "";
        battleView.sprites[battleActionSpriteIndexes[0]].setDrawEnabled(false);
        hideGroup(0);
    }

    /**
     * Draws a two-sprite bar: cap sprite 15 goes to anchor sprite 11, and body sprite 14 is
     * stretched and placed to the cap's left. Amounts of 0.1 or less hide both sprites.
     */
    private void updateBar(float amount) {
        if (amount > 0.1f) {
            if (battleView.pendingTurns > 1) {
                resetTempStats();
            }

            // Scales the amount against battleView.maxAmount. Example: amount 50 with maxAmount
            // 100 gives round(180 × 0.5) = 90.
            int newWidth = Math.round(skillIconHeight * (amount / battleView.maxAmount));

            battleView.moveSprite(
                    effectSlotRefs[15],
                    battleView.sprites[effectSlotRefs[11]].getX(),
                    battleView.sprites[effectSlotRefs[11]].getY()
            );

            // Takes the cap's width out of the total so body plus cap spans newWidth. Sprite sizes
            // are converted with pxToDp first, and the result is clamped at 0 for very small
            // amounts.
            int targetWidth = newWidth - DensityUtil.pxToDp(battleView.sprites[effectSlotRefs[15]].getWidth2());
            targetWidth = Math.max(targetWidth, 0);

            battleView.sprites[effectSlotRefs[14]].setSize(
                    targetWidth,
                    DensityUtil.pxToDp(battleView.sprites[effectSlotRefs[14]].getHeight2())
            );

            // The body's X is the cap's X minus the body's new width, so the body ends exactly
            // where the cap begins. This needs the setSize above to have run first.
            battleView.moveSprite(
                    effectSlotRefs[14],
                    battleView.sprites[effectSlotRefs[15]].getX() - battleView.sprites[effectSlotRefs[14]].getWidth2(),
                    battleView.sprites[effectSlotRefs[15]].getY()
            );

            battleView.sprites[effectSlotRefs[14]].setDrawEnabled(true);
            battleView.sprites[effectSlotRefs[15]].setDrawEnabled(true);
        } else {
            battleView.sprites[effectSlotRefs[14]].setDrawEnabled(false);
            battleView.sprites[effectSlotRefs[15]].setDrawEnabled(false);
        }
    }

    private void clearSkillSlots() {
        for (int i = 0; i < usedThisTurn.length; i++) {
            usedThisTurn[i] = "";
        }

        for (int i = 0; i < chosenTargets.length; i++) {
            chosenTargets[i] = "";
        }

        // This loop is bounded by chosenTargets.length while it clears chosenEffects, so both
        // arrays must stay the same length.
        for (int i = 0; i < chosenTargets.length; i++) {
            chosenEffects[i] = "";
        }

        usedThisTurnCount = 0;
    }

    /**
     * Lays out battleView.sprites as fixed index ranges and passes each table to battleView. The
     * ranges are: effects 10–17, specials 60–129, active unit 130, dragons 131–180, attacker 182,
     * buttons 183–202, breath 205, defender 206, bars 207–226 and close 227. Next come panels 0–3
     * at 228, 237, 246 and 255, each followed by its eight border sprites, then skills 264–293,
     * actions 4–8 at 294–298 and border group 4 at 299–306.
     */
    private void initIndices() {
        battleView.optionBase = 1;

        damageEffectSlotIndexes[0] = 10;
        damageEffectSlotIndexes[1] = 11;
        battleView.damageIndexTable = damageEffectSlotIndexes;

        healEffectSlotIndexes[0] = 12;
        healEffectSlotIndexes[1] = 13;
        battleView.healIndexTable = healEffectSlotIndexes;

        controlEffectSlotIndexes[0] = 14;
        controlEffectSlotIndexes[1] = 15;
        battleView.controlOffsetTable = controlEffectSlotIndexes;

        barrierSlotIndexes[0] = 16;
        barrierSlotIndexes[1] = 17;
        battleView.barrierIndexTable = barrierSlotIndexes;

        // 60 to 129 gives exactly 70 entries, the full length of specialEffectSlotIndexes.
        for (int i = 60; i < 130; i++) {
            specialEffectSlotIndexes[i - 60] = i;
        }

        battleView.spriteIndexTable = specialEffectSlotIndexes;

        activeUnitIndex = 130;
        battleView.activeUnitBase = 130;

        for (int i = 131; i < 181; i++) {
            logSpriteSlotIndexes[i - 131] = i;
        }

        battleView.dragonIndexTable = logSpriteSlotIndexes;

        attackerSlot = 182;
        battleView.attackerBase = 182;

        for (int i = 183; i < 203; i++) {
            spellSlotIndexes[i - 183] = i;
        }

        battleView.buttonIndexTable = spellSlotIndexes;

        breathOfFireId = 205;
        battleView.breathBase = 205;
        // Points dragon slot 0, the base dragon in buildDragons, at the breath sprite 205, so
        // index 131 is no longer used by the dragon table.
        logSpriteSlotIndexes[0] = 205;
        battleView.dragonIndexTable[0] = 205;

        defenderSlot = 206;
        battleView.defenderBase = 206;

        for (int i = 207; i < 227; i++) {
            effectSlotRefs[i - 207] = i;
        }

        battleView.barIdTable = effectSlotRefs;

        closeButtonId = 227;
        battleView.closeBase = 227;

        battleActionSpriteIndexes[0] = 228;

        for (int i = 229; i < 237; i++) {
            panelSpriteGroups[0][i - 229] = i;
        }

        battleActionSpriteIndexes[1] = 237;

        for (int i = 238; i < 246; i++) {
            panelSpriteGroups[1][i - 238] = i;
        }

        battleActionSpriteIndexes[2] = 246;

        for (int i = 247; i < 255; i++) {
            panelSpriteGroups[2][i - 247] = i;
        }

        battleActionSpriteIndexes[3] = 255;

        for (int i = 256; i < 264; i++) {
            panelSpriteGroups[3][i - 256] = i;
        }

        for (int i = 264; i < 294; i++) {
            logActionSpriteIndexes[i - 264] = i;
        }

        // Offset by 290 so that sprites 294–298 land in actions 4–8, after the four panels stored
        // at 0–3.
        for (int i = 294; i < 299; i++) {
            battleActionSpriteIndexes[i - 290] = i;
        }

        for (int i = 299; i < 307; i++) {
            panelSpriteGroups[4][i - 299] = i;
        }

        // One past the last assigned index (306); it is also passed to battleView as lastIndex.
        spriteLimit = 307;

        battleView.frameIdTable = panelSpriteGroups;
        battleView.actionTable = battleActionSpriteIndexes;
        battleView.lastIndex = spriteLimit;

        battleView.setStartOfGuiZpos(49);
    }

    /**
     * With useSprite, the text goes into popup sprite battleActionSpriteIndexes[8], which is then
     * framed by border group 4; lineSpacing is used only on this path. Otherwise the errorMessage
     * TextView is moved, filled and shown, with textSize in TextView's default scaled-pixel unit.
     * Both paths send request code 1 with the given duration.
     */
    private void showMessage(String text, int x, int y, int textSize, int duration, boolean useSprite, float lineSpacing, int color) {
        if (useSprite) {
            battleView.sprites[battleActionSpriteIndexes[8]].setPosition(x, y);
            battleView.sprites[battleActionSpriteIndexes[8]]
                    .setTextAt(0, text, color, textSize, StartScreen.semiboldFont, lineSpacing, 1.4f, 0.035f);
            // The height is recomputed from the new text before layoutBorder runs, so the frame
            // fits the text's actual size.
            battleView.sprites[battleActionSpriteIndexes[8]].updateHeight();
            battleView.sprites[battleActionSpriteIndexes[8]].setCenterAligned(0, true);
            battleView.sprites[battleActionSpriteIndexes[8]].setDrawEnabled(true);
            RequestHandler.send(1, duration);
            layoutBorder(battleActionSpriteIndexes[8], 4);
        } else {
            findViewById(R.id.errorMessage).setX(x);
            findViewById(R.id.errorMessage).setY(y);
            ((TextView) findViewById(R.id.errorMessage)).setText(text);
            ((TextView) findViewById(R.id.errorMessage)).setTextSize(textSize);
            ((TextView) findViewById(R.id.errorMessage)).setTextColor(color);
            findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            RequestHandler.send(1, duration);
        }
    }

}
