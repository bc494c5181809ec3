/*
 * A battle screen that shows a skill's detail popup and plays back the server's battle log one
 * turn at a time. showSkillDetails fills numbered text slots of the sprite at
 * actionViewIndices[0], sizes the text from the title length and line count, and places the popup
 * just above the skill's own sprite. applyTurnLog takes the log text for the new turn from
 * battleLog and gives one section to the player and one to the opponent by dragonId. It then
 * updates mana, regen and the end-of-battle result, and finally asks battleView for effects.
 * updateSkillAvailability uses the same turnNumber and mana to enable skill slots.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import java.util.HashMap;

public class Battle extends GameBaseActivity {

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

        int cLvl = Integer.valueOf(skill.duration);
        int eLvl = Integer.valueOf(enemyDragon.duration);

        // The ratio picks one of five colors: above 1.3, greater, below 0.7, smaller, or equal
        // (white). For example, 100 against 70 gives 1.43 and takes the first branch.
        float exp = cExp / eExp;
        float lvl = Float.valueOf(skill.duration) / Float.valueOf(enemyDragon.duration);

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
        if (Integer.valueOf(skill.duration) > 1) textLength++;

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
            battleView.sprites[actionViewIndices[0]].setTextAt(15, "Required turn: " + skill.author, (Integer.valueOf(skill.author) <= battleView.turnNumber) ? 0xFFFFFFFF : 0xFFBB3030, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
        }
        if (Integer.valueOf(skill.duration) > 1) {
            // Durations above 100 are shown as "Forever" rather than as a number.
            if (Integer.valueOf(skill.duration) > 100) {
                battleView.sprites[actionViewIndices[0]].setTextAt(16, "Duration: Forever", 0xFFFFFFFF, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
            } else {
                battleView.sprites[actionViewIndices[0]].setTextAt(16, "Duration: " + skill.duration, l, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);
            }
        }
        // The manacost is checked against baseMana, not against mana.
        battleView.sprites[actionViewIndices[0]].setTextAt(17, "Manacost: " + Math.round(Float.valueOf(skill.version)), (Float.valueOf(skill.version) <= battleView.baseMana) ? 0xFFFFFFFF : 0xFFBB3030, dAttack, StartScreen.semiboldFont, 1, 1.4f, 0.035f);

        battleView.sprites[actionViewIndices[0]].updateHeight();
        battleView.sprites[actionViewIndices[0]].setDrawEnabled(true);
        // Places the popup's bottom 10dp above the skill sprite's Y, at the x position given by
        // combo.
        battleView.moveSprite(actionViewIndices[0], combo, battleView.sprites[skill.index].getY() - Math.round(battleView.sprites[actionViewIndices[0]].getHeight2() + DensityUtil.dpToPx(10)));
        layoutBorder(actionViewIndices[0], 0);
    }

    @Override
    void setupViews() {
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
        battleView.turnNumber += 1;
        canSelect = false;

        // Consumes the log up to the marker for the new turn and leaves the rest in battleLog for
        // later calls. If there is no marker, the whole log is consumed.
        int turn = battleLog.length();
        if (battleLog.contains("_TURN:" + battleView.turnNumber)) turn = battleLog.indexOf("_TURN:" + battleView.turnNumber);
        String currentLog = String.valueOf(battleLog.substring(0, turn));
        battleLog = String.valueOf(battleLog.substring(turn));
        // currentLog must contain "_CONTINUOUSSKILLS:", otherwise indexOf returns -1 and substring
        // throws.
        String continuousSkillsString = currentLog.substring(currentLog.indexOf("_CONTINUOUSSKILLS:"));
        currentLog = currentLog.substring(0, currentLog.indexOf("_CONTINUOUSSKILLS:"));

        if (!currentLog.contains("_END")) {
            PollHandler.setActive(false);
            updateSkillAvailability();
            // If no later turn is queued, the battle is marked as not over and the screen is
            // greyed out.
            if (!battleLog.contains("_TURN:")) {
                battleOver = false;
                setGrayscale(true);
            }
        } else {
            battleOver = true;
            PollHandler.setActive(false);
        }

        //get main logs
        int frst = currentLog.indexOf("_", currentLog.indexOf("_DRAGONID:")) + 1;
        int last = currentLog.indexOf("_DRAGONID:", frst);
        String firstLog = String.valueOf(currentLog.substring(frst, last));
        String secondLog = String.valueOf(currentLog.substring(last));

        // The section that holds this player's dragonId becomes playerLog.
        if (firstLog.contains("DRAGONID:" + dragonId)) {
            battleView.playerLog = String.valueOf(firstLog);
            battleView.opponentLog = String.valueOf(secondLog);
        } else {
            battleView.playerLog = String.valueOf(secondLog);
            battleView.opponentLog = String.valueOf(firstLog);
        }

        //get mana changes
        if (battleView.lastSkillTurn != battleView.turnNumber - 1) {
            String lastPlayerSkill = TextParser.getFieldExcluding(battleView.playerLog, "_SKILL", 0, "_");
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
            battleView.playerContinuous = String.valueOf(firstLog);
            battleView.opponentContinuous = String.valueOf(secondLog);
        } else {
            battleView.playerContinuous = String.valueOf(secondLog);
            battleView.opponentContinuous = String.valueOf(firstLog);
        }

        //amount to regen
        battleView.playerManaRegen = TextParser.getField(battleView.playerLog, "_MANAREG", 0);
        battleView.opponentManaRegen = TextParser.getField(battleView.opponentLog, "_MANAREG", 0);

        // Empty regen fields become "0" so that Float.valueOf below does not throw.
        if (battleView.playerManaRegen.equals("")) battleView.playerManaRegen = "0";
        if (battleView.opponentManaRegen.equals("")) battleView.opponentManaRegen = "0";

        //amount to change, then regen
        battleView.mana = battleView.baseMana + Float.valueOf(battleView.playerManaRegen);

        if (currentLog.contains("_END")) {
            attackPending = true;
            if (battleView.playerLog.contains("_VICTORY")) winner = "player"; else if (battleView.playerLog.contains("_DEFEAT")) winner = "opponent"; else winner = "draw";
            // If none of the three markers is present, endReason keeps its previous value.
            if (battleView.playerLog.contains("_LEVELUP")) endReason = "levelup"; else if (battleView.playerLog.contains("_VICTORY")) endReason = "expgained"; else if (battleView.playerLog.contains("_DEFEAT")) endReason = "explost";

            if (currentLog.contains("_REWARD")) {
                // The player fields are read from opponentLog and the opponent fields from
                // playerLog.
                battleView.playerReward = TextParser.getField(battleView.opponentLog, "_REWARD", 0);
                if (battleView.opponentLog.contains("_LEVELUP")) battleView.playerLevelUp = TextParser.getField(battleView.opponentLog, "_LEVELUP", 0);
                battleView.opponentReward = TextParser.getField(battleView.playerLog, "_REWARD", 0);
                if (battleView.playerLog.contains("_LEVELUP")) battleView.opponentLevelUp = TextParser.getField(battleView.playerLog, "_LEVELUP", 0);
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
            if (Integer.valueOf(skillSlots[skillsLoop].author) <= battleView.turnNumber && Float.valueOf(skillSlots[skillsLoop].version) <= battleView.mana) {
                skillSlots[skillsLoop].setEnabled(true);
            } else {
                skillSlots[skillsLoop].setEnabled(false);
            }
            skillsLoop++;
        }
    }

    Context context;
    ItemStore skill;
    ItemStore enemyDragon;
    boolean animating;

    /**
     * volatile keeps these flags visible across threads without locking.
     */
    volatile Boolean finished = false;
    volatile boolean battleOver = false;
    volatile boolean paused = false;
    volatile boolean attackPending = false;
    boolean canSelect = true;
    String winner = "";
    String endReason = "";

    String battleId2 = "";

    String[] chosenTargets = new String[8];

    String pendingSkill = "";
    String battleLog = "";
    int combo = 0;

    int dragonId = 0;
    int selectedIndex = 0;
    HashMap<String, String[]> playerDragonData = new HashMap<String, String[]>();
    /**
     * Holds 22 entries. updateSkillAvailability walks all of them, so each must be filled first.
     */
    ItemStore[] skillSlots = new ItemStore[22];
    /**
     * Entry 0 is the sprite index used for the skill popup.
     */
    int[] actionViewIndices = new int[10];
    int[] damageIndices = new int[2];

    /**
     * Each handler is built with this activity, and setupViews clears their pending messages.
     */
    private final HandlerBase serverResponseHandler = new HandlerBase(this);
    private final PollHandler animHandler = new PollHandler(this);
    private final PointsHandler skillHandler = new PointsHandler(this);
    private final ActionHandler endHandler = new ActionHandler(this);
    private final BattleHandler resultHandler = new BattleHandler(this);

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
}
