/*
 * Runs an animated, turn-based battle on a transparent SurfaceView. A background loop thread
 * advances frames, updates skill effect sequences and particle emitters, and draws sprites in
 * layers. Several public methods only raise request flags, which run() consumes on the loop thread
 * once per advanced frame. Skill strings in playerSkills, opponentSkills and the two chains are
 * parsed by parseSkillData into the shared values, valueTypes, targets and flag fields;
 * buildLogEntry turns those fields into log text and applySpell turns them into BattleSequence
 * animations. turnPhase and turnStep track the turn, and handler messages are posted when a
 * phase's sequences have all completed.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.HashMap;

/**
 * run() calls onDraw directly with a canvas taken from the SurfaceHolder, which this suppression
 * allows lint to accept.
 */
@SuppressLint("WrongCall")
public class BattleCustomView extends SpriteView implements Runnable, SurfaceHolder.Callback {

    /**
     * Set true when run() starts and false when its loop exits; volatile so other threads read the
     * current value.
     */
    volatile Boolean running = false;

    /**
     * Replaced as a whole by setEnemyCount; onDraw draws the active ones between the lower and
     * upper sprite ranges, and run() updates each one every frame.
     */
    ParticleEmitter[] emitters;

    /**
     * Sequences of the main exchange: index 0 is built from the "0" spell slot and index 1 from
     * "1" in startSkillExchange, and run() clears their started flags against each other.
     */
    private BattleSequence[] primaryEffects = new BattleSequence[2];
    /**
     * Replayed one at a time for chained skills in phase 3; each starts marked completed so the
     * completion scan in run() treats it as free.
     */
    private BattleSequence[] secondaryEffects = new BattleSequence[2];
    /**
     * Long-lived effects such as "frozen" and duration effects; a new one takes the first
     * completed slot, so all 20 start completed.
     */
    private BattleSequence[] effectPool = new BattleSequence[20];
    /**
     * Only index 0 is rebuilt, by applyBattleResult; input is re-enabled in run() once every entry
     * reports completed.
     */
    private BattleSequence[] attackEffects = new BattleSequence[2];
    Context context;

    int animStep;
    int[] slotIndices;

    int[][] slotTargets;
    Bundle triggerBundle;
    Message msg;

    SoundPlayer hitSounds;
    SoundPlayer sfxPlayer;
    SoundPlayer uiPlayer;

    EmitterAnimator emitterAnimator;
    /**
     * Request flags set by public methods and cleared by run() in the frame that handles them.
     */
    boolean effectsRequested = false;
    boolean moveEffectsRequested = false;
    boolean freezeRequested = false;
    /**
     * firstEffectsDone and secondEffectsDone are set true by run()'s completion scans and false by
     * requestEffects, requestMoveEffects, startSkillExchange and processMovedEffects.
     */
    boolean firstEffectsDone = true;
    boolean secondEffectsDone = true;
    boolean inputReady = true;
    boolean deathRequested = false;

    /**
     * Sprite indices of GUI elements supplied by setGuiElementsZpos: entry 10 is passed to every
     * applySpell call, 12 is the scrolling log text sprite and 13 marks the lower edge of visible
     * text, so the array needs at least 14 entries.
     */
    int[] guiElementZ = new int[20];
    /**
     * Sprites with an index below this are drawn under the particle emitters, and the rest above
     * them.
     */
    int guiStartIndex = 0;
    String lastSkillKey = "";
    int[] spareIds = new int[50];
    int replayCount;
    int effectCount;
    int stepCount;

    int[] slotOrder;
    int[] slotOwners;
    int[] slotLayers;
    int[] slotFlags;

    /**
     * Handed to each BattleSequence built with the five-argument constructor.
     */
    int [] spriteSlots = new int[70];
    /**
     * Sprite indices of the player's creature (0) and the opponent's (1); applyBattleResult and
     * the exchange code index sprites with them, so both must refer to existing sprites.
     */
    int[] creatureSprites = new int[2];
    /**
     * Target rows filled by parseSkillData from _TARGETSVAL fields; -1 marks an empty entry and
     * each row holds at most 8 targets.
     */
    int[][] targets = new int[10][8];
    String opponentLabel = "Opponent";

    /**
     * Set by the death handling in run(): entry 1 when rewardValue is positive, otherwise entry 0.
     */
    boolean[] deathFlags = new boolean[2];

    /**
     * Passed to every applySpell call.
     */
    PointF[] anchorPoints = new PointF[8];
    boolean[] targetFlags = new boolean[8];
    /**
     * Queue of logEntries keys waiting to be printed; "" marks a free entry, and updateDamageText
     * frees an entry after printing it.
     */
    String[] pendingLogKeys = new String[20];

    /**
     * Remaining chained skill text for each side; the phase-3 loop in run() removes one "_SKILL:"
     * piece at a time until nothing is left.
     */
    String playerChain = "";
    String opponentChain = "";
    int movedFromGroup = 0;

    /**
     * Set by parseSkillData to the _COLLISION field or "NONE"; buildLogEntry looks for "WON" or
     * "LOST" in it.
     */
    String collisionResult = "";
    String hitResult = "";
    boolean critical = false;
    int duration = 0;
    int sourceSide = 0;

    /**
     * Field 0 of the _SKILL entry of the last parsed skill string; also matched by getSkillName
     * and by the special cases for 1502, 1504 and 3502.
     */
    String currentSkillId = "";

    String currentEffectId = "";
    String[] effectNames = new String[5];
    boolean countered = false;
    boolean frozen = false;
    boolean reflected = false;
    /**
     * Eight rows, one per battle slot (row 0 is written as "you" and row 7 as "opponent" in the
     * log), of up to ten values each; empty strings mark unused columns.
     */
    String[][] values = new String[8][10], valueTypes = new String[8][10], triggerSkills = new String[8][10];
    /**
     * Skill strings of the current turn; the exchange and moved-effect steps read them, and the
     * frozen handling looks for "FROZEN" in them.
     */
    String playerSkills = "", opponentSkills = "";
    /**
     * Numeric text parsed with Integer.valueOf by applyBattleResult and the death handling, so
     * each must hold an integer.
     */
    String rewardValue = "0", levelUps = "0";
    /**
     * Incremented before each log entry is stored, and its text is the key in logEntries, so
     * starting at "0" makes the first key "1".
     */
    String  logCounter = "0";
    String statusText = "";
    String expGain = "0", levelGain = "0", rewardText = "";

    /**
     * Changed only by the stat pass at the end of parseSkillData, which reads skill values as flat
     * or percentage amounts.
     */
    float baseHealth = 100, health = 100;
    float baseMana = 20, mana = 20;
    /**
     * Base for percentage changes: a value of 10 with a _percent type changes health by 1000 * 10
     * / 100 = 100.
     */
    float healthScale = 1000, maxHealth = 1000;
    float manaScale = 200, maxMana = 200;
    float pendingHealth = 0, pendingMana = 0;
    float pendingMaxHealth = 0, pendingMaxMana = 0;
    /**
     * Set false when a turn's effects start and true again when phase 3 finalizes, so the
     * finalizing block runs once per turn.
     */
    boolean awaitingTurn = true;
    int roundNumber;
    int turnCounter;
    /**
     * 2 after startSkillExchange, 3 after processMovedEffects, and back to 1 when run() finalizes
     * the turn.
     */
    int turnPhase = 1;
    /**
     * Set to 2 by startSkillExchange and to 3 once run() has handled the end of the exchange, so
     * that handling fires only once per exchange.
     */
    int turnStep = 1;
    int queuedStep;
    boolean firstStepRequested = false;
    boolean secondStepRequested = false;
    boolean unlockRequested = false;
    /**
     * While set, handleQueuedAction runs every frame and the turn finalizes with
     * _FINALIZECHOOSESKILL; the flag is cleared only at that finalization.
     */
    boolean chooseSkillPending = false;

    int lockTimer = 0;   // counted down by the elapsed time on every timer update
    int turnOwner = 1;
    int lastSkillIndex = -1;

    int heldCount = 0;
    int summonCount = 0;
    /**
     * pendingDamage and tempDamage are both reduced by each upward scroll of the log text in
     * updateDamageText.
     */
    int pendingDamage = 0;
    int tempDamage = 0;

    /**
     * The log text scrolls whenever its height exceeds this; at 0 every added line that gives the
     * text any height scrolls it.
     */
    int displayThreshold = 0;
    /**
     * Passed unchanged to every applySpell call.
     */
    int[] hitSlots = new int[]{0};

    /**
     * Log text keyed by logCounter; entries are removed once updateDamageText prints them.
     */
    HashMap<String, String>  logEntries = new HashMap<String, String>();

    /**
     * Builds all state in initView; the loop thread is created there but not started.
     */
    public BattleCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Sets up sounds, sprite storage, effect pools, empty string matrices, the surface and the
     * loop thread, in an order that matters: initSprites runs first so the BattleSequence
     * constructors below receive the created sound players instead of null fields.
     */
    private void initView(Context context) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.context = context;
        initSprites();

        // StartScreen.stepDone is shared with other screens; every step and advance method here
        // clears it too.
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }

        // Room for 150 sprites; onDraw walks indices up to maxSpriteIndex inside this array.
        spriteIndex = new SpriteGroup(150);
        sprites = new Sprite[150];
        // One emitter until setEnemyCount replaces the array and the animator together.
        emitters = new ParticleEmitter[1];
        emitterAnimator = new EmitterAnimator(emitters.length);

        // Unlike the other three groups, these are not marked completed here and keep the state
        // BattleSequence gives them by default.
        for (int i = 0; i < primaryEffects.length; i++) {
            primaryEffects[i] = new BattleSequence(handler, hitSounds, sfxPlayer, uiPlayer);
        }

        for (int i = 0; i < secondaryEffects.length; i++) {
            secondaryEffects[i] = new BattleSequence(handler, hitSounds, sfxPlayer, uiPlayer);
            secondaryEffects[i].completed = true;
        }

        for (int i = 0; i < effectPool.length; i++) {
            effectPool[i] = new BattleSequence(handler, hitSounds, sfxPlayer, uiPlayer);
            effectPool[i].completed = true;
        }

        for (int i = 0; i < attackEffects.length; i++) {
            attackEffects[i] = new BattleSequence(handler, hitSounds, sfxPlayer, uiPlayer);
            attackEffects[i].completed = true;
        }

        // Every cell starts as "" so the contains and equals calls in the parser and log builder
        // never meet null.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[0].length; j++) {
                values[i][j] = "";
                valueTypes[i][j] = "";
                triggerSkills[i][j]="";
            }
        }

        for (int i = 0; i < effectNames.length; i++) {
            effectNames[i] = "";
        }


        for (int i = 0; i < targets.length; i++) {
            for (int j = 0; j < targets[0].length; j++) {
                targets[i][j] = -1;
            }
        }

        // The default first target is slot 7, the slot the log calls "opponent"; parseSkillData
        // restores the same default.
        targets[0][0] = 7;

        for (int i = 0; i < pendingLogKeys.length; i++) {
            pendingLogKeys[i]="";
        }


        deathFlags[0] = false;
        deathFlags[1] = false;


        // Drawn above the window with a transparent pixel format so the battle overlays the views
        // behind it; onDraw clears to transparent while drawing is enabled.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // At 30 fps the frame interval rounds 1000 / 30 = 33.3 to 33 ms.
        baseFps = 30;
        frameIntervalMs = Math.round(1000f / baseFps);
        // run() only does frame work while finishFlag is set; otherwise it sleeps 50 ms per pass.
        loopThread = new Thread(this);
        loopRunning = true;

    }

    /**
     * Posts the current triggerBundle, so callers must assign a new bundle just before calling.
     * The shared StartScreen.pendingCount is incremented and used as the message's what, which is
     * then set to 1, so every trigger arrives with what 1. Nothing is sent while messagesEnabled
     * is false, but the counter still advances.
     */
    private void sendMessageToHandler() {
        int count = ++StartScreen.pendingCount;
        msg = handler.obtainMessage(count);
        msg.setData(triggerBundle);
        msg.what = 1;
        if (messagesEnabled) {
            handler.sendMessage(msg);
        }
    }

    /**
     * For each side whose skill string contains "FROZEN", makes sure a "frozen" sequence is
     * running for it. The side is identified by activeCount, 0 for the player and 7 for the
     * opponent, so an existing frozen effect is reused and a second one is not created.
     */
    private void applyFrozenEffects() {
        if (playerSkills.contains("FROZEN")) {

            boolean found = false;
            int freezeIndex = 0;

            for (int i = 0; i < effectPool.length; i++) {
                if (!effectPool[i].completed &&
                        String.valueOf(effectPool[i].effectName).equals("frozen") &&
                        effectPool[i].activeCount == 0) {

                    found = true;
                    freezeIndex = i;
                    break;
                }
            }

            // With no running frozen sequence for this side, the first completed pool slot is
            // replaced; if no slot is completed, freezeIndex stays 0 and slot 0 is replaced.
            if (!found) {

                for (int i = 0; i < effectPool.length; i++) {
                    if (effectPool[i].completed) {
                        freezeIndex = i;
                        break;
                    }
                }

                effectPool[freezeIndex] =
                        new BattleSequence(handler, spriteSlots,
                                hitSounds, sfxPlayer, uiPlayer);

                // Uses whatever the last parseSkillData call left in the shared fields, apart from
                // the fixed effect name. The player and opponent calls differ only in the twelfth
                // argument, false here and true for the opponent.
                boolean created =
                        effectPool[freezeIndex].applySpell(
                                "frozen",
                                guiElementZ[10],
                                true,
                                false,
                                emitters,
                                sprites,
                                anchorPoints,
                                currentSkillId,
                                values,
                                valueTypes,
                                false,
                                false,
                                collisionResult,
                                hitResult,
                                critical,
                                sourceSide,
                                targets,
                                String.valueOf(logCounter),
                                effectNames,
                                triggerSkills, countered,
                                frozen,
                                reflected,
                                0.0F,
                                movedFromGroup,
                                hitSlots,
                                false);

                // Each sequence built in this class is marked triggered after applySpell, here at
                // once.
                effectPool[freezeIndex].markTriggered();

                DebugLog.logVerbose("FrozenEffectCreatedResult:", String.valueOf(created));
            }
        }

        if (opponentSkills.contains("FROZEN")) {

            boolean found = false;
            int freezeIndex = 0;

            for (int i = 0; i < effectPool.length; i++) {
                if (!effectPool[i].completed &&
                        String.valueOf(effectPool[i].effectName).equals("frozen") &&
                        effectPool[i].activeCount == 7) {

                    found = true;
                    freezeIndex = i;
                    break;
                }
            }

            if (!found) {

                for (int i = 0; i < effectPool.length; i++) {
                    if (effectPool[i].completed) {
                        freezeIndex = i;
                        break;
                    }
                }

                effectPool[freezeIndex] =
                        new BattleSequence(handler, spriteSlots,
                                hitSounds, sfxPlayer, uiPlayer);

                boolean created =
                        effectPool[freezeIndex].applySpell(
                                "frozen",
                                guiElementZ[10],
                                true,
                                false,
                                emitters,
                                sprites,
                                anchorPoints,
                                currentSkillId,
                                values,
                                valueTypes,
                                false,
                                true,
                                collisionResult,
                                hitResult,
                                critical,
                                sourceSide,
                                targets,
                                String.valueOf(logCounter),
                                effectNames,
                                triggerSkills, countered, frozen, reflected,
                                0.0F,
                                movedFromGroup,
                                hitSlots,
                                false);

                effectPool[freezeIndex].markTriggered();

                DebugLog.logVerbose("FrozenEffectCreatedResult:", String.valueOf(created));
            }
        }
    }

    /**
     * Parses one skill string into the shared fields read by buildLogEntry and applySpell, so it
     * must run before either for that skill. With selfTarget false every slot number is mirrored
     * as 7 - n, turning the opponent's view into the player's: slot 1 becomes 6. With flag true
     * and the first parsed target being slot 0, the player's health and mana are also changed.
     */
    private void parseSkillData(boolean selfTarget, String skillString, int[][] targetMatrix, boolean flag) {

        currentSkillId = MessageParser.getFieldExcluding(skillString, "_SKILL", 0, "_");

        // currentEffectId keeps its previous value when the string has no _ID field.
        if (skillString.contains("_ID")) {
            currentEffectId = MessageParser.getFieldExcluding(skillString, "_ID", 0, "_");
        }

        if (skillString.contains("_CRIT")) {
            critical = true;
        } else {
            critical = false;
        }

        if (skillString.contains("_COLLISION")) {
            collisionResult = MessageParser.getFieldExcluding(skillString, "_COLLISION", 0, "_");
        } else {
            collisionResult = "NONE";
        }

        if (skillString.contains("_COUNTERED")) {
            countered = true;
        } else {
            countered = false;
        }

        // Frozen is decided by the skill id containing "frozen", not by a flag in the string.
        if (currentSkillId.contains("frozen")) {
            frozen = true;
        } else {
            frozen = false;
        }

        if (skillString.contains("_REFLECTED")) {
            reflected = true;
        } else {
            reflected = false;
        }

        // If several pool sequences carry this name, the last one wins because the loop does not
        // stop; with no match, movedFromGroup keeps the value from an earlier skill.
        String movedEffect = String.valueOf(MessageParser.getFieldExcluding(skillString, "_MOVEDEFFECTS", 0, "_"));

        if (!String.valueOf(movedEffect).equals("")) {
            for (int i = 0; i < effectPool.length; i++) {
                if (String.valueOf(effectPool[i].effectName).equals(movedEffect)) {
                    movedFromGroup = effectPool[i].groupId;
                    DebugLog.logVerbose("skill_effectsMovedFromTarget: ", String.valueOf(movedFromGroup));
                }
            }
        }

        // A working copy whose processed _VALUE markers are rewritten, so the original string
        // stays intact for the later field lookups.
        String remainingData = String.valueOf(skillString);

        // New arrays are allocated rather than cleared in place, so arrays handed to earlier
        // applySpell calls are not overwritten by this parse.
        values = new String[8][10];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[0].length; j++) {
                values[i][j] = "";
            }
        }

        valueTypes = new String[8][10];
        for (int i = 0; i < valueTypes.length; i++) {
            for (int j = 0; j < valueTypes[0].length; j++) {
                valueTypes[i][j] = "";
            }
        }

        triggerSkills = new String[8][10];
        for (int i = 0; i < triggerSkills.length; i++) {
            for (int j = 0; j < triggerSkills[0].length; j++) {
                // Each value defaults to being triggered by this skill; a "triggeredby" type
                // overwrites its own cell below.
                triggerSkills[i][j] = currentSkillId;
            }
        }

        for (int i = 0; i < targets.length; i++) {
            for (int j = 0; j < targets[0].length; j++) {
                targets[i][j] = -1;
            }
        }

        // Same default as in initView: only slot 7 as the first target until _TARGETSVAL0
        // overwrites it.
        targets[0][0] = 7;

        sourceSide = 0;

        // For slot k, each pass over l reads the first remaining "_VALUEk" field and then rewrites
        // that marker, so the next pass finds the next occurrence. Up to ten values per slot are
        // stored in the order they appear, and passes with nothing left do nothing.
        for (int k = 0; k < values.length; k++) {
            for (int l = 0; l < values[0].length; l++) {
                if (remainingData.contains("_VALUE" + (k))) {

                    // A whole number such as 12.0 becomes the text "12", while 2.5 keeps its
                    // decimal point.
                    float number = Float.valueOf(MessageParser.getField(remainingData, "_VALUE" + (k), 0));

                    String numberValue = String.valueOf(number);

                    int intpart = (int) number;

                    // whole numbers are shown without a fractional part
                    if (Float.valueOf(number - intpart).equals(0f)) {
                        numberValue = String.valueOf(intpart);
                    }

                    if (selfTarget) {
                        values[k][l] = numberValue;
                        valueTypes[k][l] = MessageParser.getField(remainingData, "_VALUE" + (k), 1);

                        if (valueTypes[k][l].contains("triggeredby")) {
                            triggerSkills[k][l] = MessageParser.getField(remainingData, "_VALUE" + (k), 2);
                        }
                    } else {
                        // Mirrored slot: value k of the opponent's string lands in row 7 - k, so
                        // its k = 0 is written to row 7.
                        values[7 - k][l] = numberValue;
                        valueTypes[7 - k][l] = MessageParser.getField(remainingData, "_VALUE" + (k), 1);

                        if (valueTypes[7 - k][l].contains("triggeredby")) {
                            triggerSkills[7 - k][l] = MessageParser.getField(remainingData, "_VALUE" + (k), 2);
                        }
                    }

                    // "_VALUE" plus a single digit is 7 characters, so exactly this marker is
                    // replaced by "_CHECKED" and later lookups skip it.
                    remainingData =
                            remainingData.substring(0, remainingData.indexOf("_VALUE" + (k))) +
                                    "_CHECKED" +
                                    remainingData.substring(remainingData.indexOf("_VALUE" + (k)) + 7);
                }
            }
        }

        // The source slot is mirrored the same way for the opponent: 0 becomes 7, 7 becomes 0 and
        // 2 becomes 5.
        if (skillString.contains("_SOURCE")) {
            int sourceInt = Integer.valueOf(MessageParser.getFieldExcluding(skillString, "_SOURCE", 0, "_"));
            if (selfTarget == true) {
                sourceSide = sourceInt;
            } else {
                sourceSide = Math.abs(sourceInt - 7);
            }
        }

        // Each target row k reads successive _TARGETSVALk fields until one is empty; because each
        // row has 8 entries, a row with more than 8 targets would index past the end.
        for (int k = 0; k < targets.length; k++) {
            String targetFlag = String.valueOf(MessageParser.getFieldExcluding(skillString, "_TARGETSVAL" + k, 0, "_"));
            int tindex = 0;

            while (!String.valueOf(targetFlag).equals("")) {

                if (selfTarget) {
                    targets[k][tindex] = Integer.valueOf(targetFlag);
                } else {
                    targets[k][tindex] = Math.abs(Integer.valueOf(targetFlag) - 7);
                }

                tindex = tindex + 1;
                targetFlag = String.valueOf(MessageParser.getFieldExcluding(skillString, "_TARGETSVAL" + k, tindex, "_"));
            }
        }

        // No default is applied, so hitResult is whatever the parser returns when the string has
        // no _HIT field.
        hitResult = MessageParser.getField(skillString, "_HIT", 0);

        // Stored on persistent pool sequences by processMovedEffects and printed as "turns left"
        // by buildLogEntry.
        if (skillString.contains("_DUR")) {
            duration = Integer.valueOf(MessageParser.getField(skillString, "_DUR", 0));
        } else {
            duration = 0;
        }

        // In every shown call targetMatrix is the same targets array refilled above, so this
        // checks whether the skill's first parsed target is slot 0. Only row 0 is applied, and
        // only when the skill hit or the value type contains "always"; columns with an empty type
        // match no branch, so their empty values are never parsed.
        if ((flag == true) && (targetMatrix[0][0] == 0)) {
            for (int k = 0; k < valueTypes[0].length; k++) {

                if ((hitResult.contains("hit")) || (valueTypes[0][k].contains("always"))) {

                    // The sign flip is used only by the _mana, _health and _max branches; damage,
                    // healing and the two drains always subtract or add the raw value.
                    float modifier = 1;

                    if ((valueTypes[0][k].contains("weaken_")) || (valueTypes[0][k].contains("decrease_"))) {
                        modifier = -1;
                    }

                    // The first matching branch wins, so a type containing both "damage" and
                    // "_health" is treated as damage.
                    if ((valueTypes[0][k].contains("damage"))) {
                        health = health - Float.valueOf(values[0][k]);

                    } else if ((valueTypes[0][k].contains("healing"))) {
                        health = health + Float.valueOf(values[0][k]);

                    } else if ((valueTypes[0][k].contains("lifedrain"))) {
                        health = health - Float.valueOf(values[0][k]);

                    } else if ((valueTypes[0][k].contains("manadrain"))) {
                        mana = mana - Float.valueOf(values[0][k]);
                    } else if ((valueTypes[0][k].contains("_mana")) && (!valueTypes[0][k].contains("_max"))) {
                        if (valueTypes[0][k].contains("_percent")) {
                            mana = mana + (modifier * (manaScale * (Float.valueOf(values[0][k]) / 100)));
                        } else {
                            mana = mana + (modifier * Float.valueOf(values[0][k]));
                        }


                    } else if ((valueTypes[0][k].contains("_health")) && (!valueTypes[0][k].contains("_max"))) {
                        if (valueTypes[0][k].contains("_percent")) {
                            health = health + (modifier * (healthScale * (Float.valueOf(values[0][k]) / 100)));
                        } else {
                            health = health + (modifier * Float.valueOf(values[0][k]));
                        }


                    } else if ((valueTypes[0][k].contains("_health_max"))) {
                        if (valueTypes[0][k].contains("_percent")) {
                            maxHealth = maxHealth + (modifier * (healthScale * (Float.valueOf(values[0][k]) / 100)));
                        } else {
                            maxHealth = maxHealth + (modifier * Float.valueOf(values[0][k]));
                        }

                    } else if ((valueTypes[0][k].contains("_mana_max"))) {
                        if (valueTypes[0][k].contains("_percent")) {
                            maxMana = maxMana + (modifier * (manaScale * (Float.valueOf(values[0][k]) / 100)));
                        } else {
                            maxMana = maxMana + (modifier * Float.valueOf(values[0][k]));
                        }

                    }
                }
            }
        }
    }

    /**
     * Used when an exchange has finished: each primary sequence is stopped and then reset against
     * the current emitters and sprites, and the shared step flags are cleared.
     */
    private void advanceFirstEffects() {
        for (int i = 0; i < primaryEffects.length; i++) {
            primaryEffects[i].stopAll();
            primaryEffects[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
        }
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }
    }

    /**
     * Same as advanceFirstEffects for the chained sequences, run at the end of phase 3.
     */
    private void advanceSecondEffects() {
        for (int i = 0; i < secondaryEffects.length; i++) {
            secondaryEffects[i].stopAll();
            secondaryEffects[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
        }
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }
    }

    /**
     * Creates the three sound players and loads their sounds; it must run before any
     * BattleSequence is built, because those constructors receive these fields.
     */
    private void initSprites() {
        hitSounds = new SoundPlayer(context, 10);
        hitSounds.loadSounds();
        hitSounds.loadSounds();

        sfxPlayer = new SoundPlayer(context, 1);
        sfxPlayer.loadSounds();

        uiPlayer = new SoundPlayer(context, 1);
        uiPlayer.loadSounds();
    }

    /**
     * Builds one log sentence from the fields of the last parseSkillData call and stores it under
     * the next logCounter key. sourceDominant picks the player's wording ("You"/"Your") or
     * opponentLabel; selfSource picks "cast" over "active" and, when false, adds the turns left.
     * Example: the player casting 1101 with "30" damage in row 7 on a hit gives "You cast Breath
     * of Fire affecting opponent 30 damage ".
     */
    private void buildLogEntry(boolean selfSource, boolean sourceDominant) {
        String entry = "";

        if (sourceDominant) {
            entry += selfSource ? "You " : "Your ";
        } else {
            entry += selfSource ? opponentLabel + " " : opponentLabel + "'s ";
        }

        // A frozen skill replaces the skill name, counter, reflection and collision text with a
        // single phrase.
        if(currentSkillId.contains("frozen")) {
            if (sourceDominant) {
                entry += "were frozen this turn. ";
            } else {
                entry += "was frozen this turn. ";
            }
        } else {
            entry += selfSource ? "cast " : "active ";

            String skillName = getSkillName(currentSkillId);

            entry += skillName + " ";


            if (countered) {
                entry += "but it was countered ";
            } else if (reflected) {
                entry += "but it was reflected towards caster";
            }

            if (collisionResult.contains("WON")) {
                entry += "winning collision ";
            } else if (collisionResult.contains("LOST")) {
                entry += "losing collision ";
            }
        }

        for (int i = 0; i < values.length; i++) {

            // A row is written only if its first column holds a value, since the parser fills
            // columns from 0 upward.
            if (values[i][0].equals("")) continue;

            // For 1504, which getSkillName names Rematerializate, each filled row adds only a
            // success or failure phrase and none of its values.
            if (currentSkillId.equals("1504") && hitResult.contains("hit")) {
                entry += "successfully moving active effect ";
                continue;
            } else if (currentSkillId.equals("1504") && !hitResult.contains("hit")) {
                entry += "but failed to move active effect ";
                continue;
            }

            if (hitResult.contains("hit")) {
                entry += "affecting ";
            } else if (hitResult.contains("miss")) {
                entry += "missed ";
            } else if (hitResult.contains("dodge") && selfSource) {
                entry += "but it was dodged ";
            } else if (hitResult.contains("dodge") && !selfSource) {
                entry += "was dodged ";
            }

            // On a dodge the slot name is left out.
            if (!hitResult.contains("dodge")) {
                if (i == 0) {
                    entry += "you ";
                } else if (i == 1) {
                    entry += "your barrier ";
                } else if (i == 2) {
                    entry += "your summon ";
                } else if (i == 3) {
                    entry += "you summon ";
                } else if (i == 4) {
                    entry += "enemy summon ";
                } else if (i == 5) {
                    entry += "enemy summon ";
                } else if (i == 6) {
                    entry += "enemy barrier ";
                } else if (i == 7) {
                    entry += "opponent ";
                }
            }

            // Dodged or missed values are listed inside parentheses.
            if (hitResult.contains("dodge") || hitResult.contains("miss")) {
                entry += "(";
            }

            for (int j = 0; j < values[0].length; j++) {

                if (values[i][j].equals("")) continue;

                // Columns fill from 0 upward, so every value after the first is joined with "and".
                if (j>0) {
                    entry += "and ";
                }

                // The triggering skill is named once per entry, because its name is checked
                // against the text already built.
                if (valueTypes[i][j].contains("triggeredby") && !entry.contains(getSkillName(triggerSkills[i][j]))) {
                    entry += "triggering " + getSkillName(triggerSkills[i][j]) + " ";
                }

                // A counter value of "0" reads as a failed counter, and any other value as a
                // success.
                if (valueTypes[i][j].contains("counter") && !values[i][j].equals("0")) {
                    entry += "by countering cast skill ";
                } else if (valueTypes[i][j].contains("counter") && values[i][j].equals("0")) {
                    entry += "but failed to counter ";
                } else if ((valueTypes[i][j].contains("remove_effects") || valueTypes[i][j].contains("enhance_effects") || valueTypes[i][j].contains("weaken_effects"))) {
                    DebugLog.logVerbose("valueType:", String.valueOf(valueTypes[i][j]));
                    if (valueTypes[i][j].contains("effects_")) {
                        if (valueTypes[i][j].contains("yours")) {
                            entry += "your ";
                        } else if (valueTypes[i][j].contains("opponents")) {
                            entry += "opponents ";
                        }
                    }

                    if (valueTypes[i][j].contains("effects_all")) {
                        entry += "effects ";
                    } else if (valueTypes[i][j].contains("effects_fire")) {
                        entry += "fire effects ";
                    } else if (valueTypes[i][j].contains("effects_frost")) {
                        entry += "frost effects ";
                    } else if (valueTypes[i][j].contains("effects_light")) {
                        entry += "light effects ";
                    } else if (valueTypes[i][j].contains("effects_dark")) {
                        entry += "dark effects ";
                    } else if (valueTypes[i][j].contains("effects_targeteffect")) {
                        entry += "effect ";
                    }

                    if ((valueTypes[i][j].contains("remove_effects")) && (valueTypes[i][j].contains("effects_"))) {
                        entry += "removed ";
                    } else if (valueTypes[i][j].contains("remove_effects")) {
                        entry += "no effects removed ";
                    } else if (valueTypes[i][j].contains("move_effects")) {
                        entry += "moved to target ";
                    } else if (valueTypes[i][j].contains("enhance_effects")) {
                        entry += "enhanced by: " + values[i][j];
                    } else if (valueTypes[i][j].contains("weaken_effects")) {
                        entry += "weakened by: " + "-" + values[i][j];
                    }
                    if (valueTypes[i][j].contains("percent")) {
                        entry += "% ";
                    }
                } else {

                    if (valueTypes[i][j].contains("weaken") || valueTypes[i][j].contains("decrease") ) {
                        entry += "-";
                    }

                    // Values are whole-number text for integral numbers, so a duration above 100
                    // reads as "infinite", as in the "turns left: forever" text below; a
                    // fractional duration would make Integer.valueOf throw.
                    if (valueTypes[i][j].contains("duration") && Integer.valueOf(values[i][j]) > 100) {
                        entry += "infinite";
                    } else {
                        entry += values[i][j];
                    }



                    if (valueTypes[i][j].contains("percent")) {
                        entry += "% ";
                    } else {
                        entry += " ";
                    }

                    // Keywords are tested in this order and only the first match is written, which
                    // is why "mana_max" and "health_max" come before "mana" and "health".
                    if (valueTypes[i][j].contains("damage")) {
                        entry += "damage ";
                    } else if (valueTypes[i][j].contains("healing")) {
                        entry += "healing ";
                    } else if (valueTypes[i][j].contains("dragonscale")) {
                        entry += "dragonscale ";
                    } else if (valueTypes[i][j].contains("dodge")) {
                        entry += "dodge ";

                    } else if (valueTypes[i][j].contains("dragonforce")) {
                        entry += "dragonforce ";

                    } else if (valueTypes[i][j].contains("magicpersistence")) {
                        entry += "magicpersistence ";

                    } else if (valueTypes[i][j].contains("mentalendurance")) {
                        entry += "mentalendurance ";

                    } else if (valueTypes[i][j].contains("opportunism")) {
                        entry += "opportunism ";

                    } else if (valueTypes[i][j].contains("willpower")) {
                        entry += "willpower ";

                    } else if (valueTypes[i][j].contains("duration")) {
                        entry += "turns ";

                    } else if (valueTypes[i][j].contains("exp")) {
                        entry += "experience points ";

                    } else if (valueTypes[i][j].contains("mana_max")) {
                        entry += "max mana ";

                    } else if (valueTypes[i][j].contains("mana")) {
                        entry += "mana ";

                    } else if (valueTypes[i][j].contains("health_max")) {
                        entry += "max health ";

                    } else if (valueTypes[i][j].contains("health")) {
                        entry += "health ";
                    } else if (valueTypes[i][j].contains("duration")) {
                        entry += "duration ";

                    } else if (valueTypes[i][j].contains("drawskill")) {
                        entry += " more skills available ";

                    } else if (valueTypes[i][j].contains("discardskill")) {
                        entry += " skills lost ";

                    } else if (valueTypes[i][j].contains("freeze")) {
                        entry += "% increased dragonscale but Frozen for 1 turn";

                    } else if (currentSkillId.equals("3502")) {
                        entry += " cloned effects ";
                    }
                }
            }

            if (hitResult.contains("dodge") || hitResult.contains("miss")) {
                entry += ") ";
            }

            // Only effects that are not freshly cast show their remaining duration.
            if (!selfSource) {
                if (duration > 100) {
                    entry += ", turns left: forever";
                } else {
                    entry += ", turns left: " + duration;
                }
            }

        }

        // Adds a closing sentence for 1502, Fusion Vortex in getSkillName, when the skill is
        // logged as cast.
        if (selfSource && currentSkillId.equals("1502") && !values[1].equals("")) {
            entry += ", the vortex returned for another blast.";
        }

        // logCounter must stay integer text because it is parsed here; the same key is then passed
        // to applySpell by the callers.
        logCounter = String.valueOf(Integer.valueOf(logCounter) + 1);
        logEntries.put(String.valueOf(logCounter), String.valueOf(entry));
    }

    /**
     * Stops the primary sequences without resetting them, unlike advanceFirstEffects, and clears
     * the shared step flags.
     */
    private void stepFirstEffects() {
        for (int i = 0; i < primaryEffects.length; i++) {
            primaryEffects[i].stopAll();
        }
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }
    }

    /**
     * Chained-sequence version of stepFirstEffects: stops without resetting.
     */
    private void stepSecondEffects() {
        for (int i = 0; i < secondaryEffects.length; i++) {
            secondaryEffects[i].stopAll();
        }
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }
    }

    /**
     * Run in the frame after requestUnlock; re-enables input and clears the shared step flags.
     */
    private void clearInputLocks() {
        for (int i = 0; i < StartScreen.stepDone.length; i++) {
            StartScreen.stepDone[i] = false;
        }
        inputReady = true;
    }

    /**
     * Called every frame while chooseSkillPending is set: it stops the primary sequences while
     * they are unfinished, then the chained ones, and does nothing once both are done.
     */
    private void handleQueuedAction() {
        if (!firstEffectsDone) {
            stepFirstEffects();
        } else if (!secondEffectsDone) {
            stepSecondEffects();
        }
    }

    /**
     * Maps a skill id to its display name, falling back to "Unknown Skill"; String.valueOf makes a
     * null id the text "null", which also falls back.
     */
    private String getSkillName(String skillId) {

        return String.valueOf(skillId).equals("1101") ? "Breath of Fire" :
                String.valueOf(skillId).equals("1201") ? "Breath of Frost" :
                        String.valueOf(skillId).equals("1301") ? "Breath of Darkness" :
                                String.valueOf(skillId).equals("1401") ? "Breath of Light" :
                                        String.valueOf(skillId).equals("1402") ? "Solar Beam" :
                                                String.valueOf(skillId).equals("1302") ? "Armor Corrosion" :
                                                        String.valueOf(skillId).equals("1502") ? "Fusion Vortex" :
                                                                String.valueOf(skillId).equals("1202") ? "Grimfrost" :
                                                                        String.valueOf(skillId).equals("1102") ? "Exhausting Flames" :
                                                                                String.valueOf(skillId).equals("1303") ? "Devastation of the living" :
                                                                                        String.valueOf(skillId).equals("1103") ? "Prophecy of the flames" :
                                                                                                String.valueOf(skillId).equals("1403") ? "Cellular Regrowth" :
                                                                                                        String.valueOf(skillId).equals("1503") ? "Absorb" :
                                                                                                                String.valueOf(skillId).equals("1104") ? "Turn to Ash" :
                                                                                                                        String.valueOf(skillId).equals("1504") ? "Rematerializate" :
                                                                                                                                String.valueOf(skillId).equals("1203") ? "Synaptic Crystals" :
                                                                                                                                        String.valueOf(skillId).equals("2202") ? "Internal Frostbite" :
                                                                                                                                                String.valueOf(skillId).equals("2102") ? "Rain of Fire" :
                                                                                                                                                        String.valueOf(skillId).equals("2502") ? "Elemental purification" :
                                                                                                                                                                String.valueOf(skillId).equals("2402") ? "Kaleidoscopic nucleus" :
                                                                                                                                                                        String.valueOf(skillId).equals("2203") ? "Frozen Orb" :
                                                                                                                                                                                String.valueOf(skillId).equals("2302") ? "Mind Parasites" :
                                                                                                                                                                                        String.valueOf(skillId).equals("2403") ? "Rejuvenating Light" :
                                                                                                                                                                                                String.valueOf(skillId).equals("2303") ? "Tendrils of Despair" :
                                                                                                                                                                                                        String.valueOf(skillId).equals("3302") ? "Wishmaster's Pact" :
                                                                                                                                                                                                                String.valueOf(skillId).equals("3502") ? "Parallel Displacement" :
                                                                                                                                                                                                                        String.valueOf(skillId).equals("3202") ? "Reflection Crystal" :
                                                                                                                                                                                                                                String.valueOf(skillId).equals("3102") ? "Amaterasu" :
                                                                                                                                                                                                                                        "Unknown Skill";
    }

    /**
     * Run after the loop thread has joined. It clears sprite entries and timing fields and sets
     * spriteIndex and guiElementZ to null, so no frame or effect code that uses them may run until
     * they are set again; setGuiElementsZpos restores guiElementZ.
     */
    private void resetState() {

        DebugLog.logVerbose("Resetting vAriables", "true");

        loopRunning = false;
        pausedFlag = false;
        finishFlag = false;

        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = null;
        }

        spriteIndex = null;
        pendingMs = 0;
        frameAccumulator = 0;
        lastTimeMs = 0;
        nowMs = 0;
        baseFps = 10;
        frameIntervalMs = 0;
        maxSpriteIndex = 0;
        counterMs = 0;
        guiElementZ = null;
        countdownMs = 0;
    }


    /**
     * Ends the battle: it builds a reward matrix, logs the outcome and plays an "ExpDrain"
     * sequence in attackEffects[0]. A positive rewardValue counts as a win, and the sequence then
     * targets slot 0 from source 7; otherwise it targets slot 7 from source 0. levelUps,
     * levelGain, expGain and rewardValue must be integer text.
     */
    private void applyBattleResult() {
        for (int i = 0; i < primaryEffects.length; i++) {
            primaryEffects[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
        }

        PointF sourcePos = new PointF(
                sprites[this.creatureSprites[0]].posX + sprites[this.creatureSprites[0]].getWidth2() / 2,
                sprites[this.creatureSprites[0]].posY + sprites[this.creatureSprites[0]].getHeight2() / 3
        );

        PointF targetPos = new PointF(
                sprites[this.creatureSprites[1]].posX + sprites[this.creatureSprites[1]].getWidth2() / 2,
                sprites[this.creatureSprites[1]].posY + sprites[this.creatureSprites[1]].getHeight2() / 3
        );

        attackEffects[0] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);


        // Columns for the level-up rows: levelUps "2" with levelGain "0" gives 2 columns, and row
        // 1 then holds "Level up!" twice.
        int count = Math.max(1, Math.max(Integer.valueOf(levelGain), Integer.valueOf(levelUps)));

        String[][] rewards = new String[8][count];

        for (int i = 0; i < rewards.length; i++) {
            for (int j = 0; j < rewards[0].length; j++) rewards[i][j] = "";
        }
        // valueTypes is cleared in place here, so the reward text below is typed only by what this
        // method writes.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[0].length; j++) valueTypes[i][j] = "";
        }

        // Level-ups go to row 1 when levelUps is positive, otherwise levelGain fills row 6; both
        // are skipped when a skill was the reward.
        if (!playerSkills.contains("_REWARD_SKILL")) {
            if (Integer.valueOf(levelUps) > 0) {
                for (int j = 0; j < Integer.valueOf(levelUps); j++) rewards[1][j] = "Level up!";
            } else if (Integer.valueOf(levelGain) > 0) {
                for (int j = 0; j < Integer.valueOf(levelGain); j++) rewards[6][j] = "Level up!";
            }
        }

        if (playerSkills.contains("_REWARD_SKILL")) {
            rewards[0][0] = Elements.getLearnedName(String.valueOf(rewardValue));
            valueTypes[0][0] = "skill";
            rewards[7][0] = "";
            valueTypes[7][0] = "";
        } else {
            rewards[0][0] = String.valueOf(rewardValue);
            valueTypes[0][0] = "exp";
            rewards[7][0] = String.valueOf(expGain);
            valueTypes[7][0] = "exp";
        }

        String entry = "";

        if (playerSkills.contains("_REWARD_SKILL")) {
            if (Integer.valueOf(rewardValue) > 0) {
                entry += "You won the battle learning ";
            }
            entry += Elements.getLearnedName(String.valueOf(rewardValue)) + ".";
        } else {
            // Example: rewardValue "50" without a reward skill logs "You won the battle consuming
            // 50 experience points."
            entry += Integer.valueOf(rewardValue) > 0 ?
                    "You won the battle consuming " :
                    "You lost the battle losing ";
            entry += rewards[0][0] + " experience points.";
        }

        logCounter = String.valueOf(Integer.valueOf(logCounter) + 1);
        logEntries.put(String.valueOf(logCounter), String.valueOf(entry));

        boolean created;
        if (Integer.valueOf(rewardValue) > 0) {

            // The "+" is added after the log entry is built, so it appears only in the drawn
            // values and not in the log text.
            if (!playerSkills.contains("_REWARD_SKILL")) rewards[0][0] = "+" + rewards[0][0];

            targets[0][0] = 0;
            sourceSide = 7;

            created = attackEffects[0].applySpell(
                    "0",
                    guiElementZ[10],
                    false, false,
                    emitters,
                    sprites,
                    anchorPoints,
                    "ExpDrain",
                    rewards,
                    valueTypes,
                    false,
                    true,
                    "NONE",
                    "hit",
                    false, 7,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered, frozen, reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, false);
        } else {

            if (!opponentSkills.contains("_REWARD_SKILL")) rewards[7][0] = "+" + rewards[7][0];

            targets[0][0] = 7;
            sourceSide = 0;

            created = attackEffects[0].applySpell(
                    "1",
                    guiElementZ[10],
                    false, false,
                    emitters,
                    sprites,
                    anchorPoints,
                    "ExpDrain",
                    rewards,
                    valueTypes,
                    true,
                    false,
                    "NONE",
                    "hit",
                    false, 0,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered, frozen, reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, false);
        }

        DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));
        attackEffects[0].markTriggered();
    }

    /**
     * Prints each queued log entry into the text sprite at guiElementZ[12]. Entries whose first
     * four characters contain "Turn" use a different colour, size 32 and centring, so every entry
     * must be at least four characters long. When the text grows past displayThreshold, the sprite
     * scrolls up by the added height, and characters are then shown or hidden by position.
     */
    private void updateDamageText() {
        int prevHeight = sprites[guiElementZ[12]].textHeight;
        for (int i = 0; i < pendingLogKeys.length; i++) {
            if(pendingLogKeys[i] != "") {
                String message = String.valueOf(logEntries.get(pendingLogKeys[i]));
                int textHeight = sprites[guiElementZ[12]].textHeight;
                if (message.substring(0, 4).contains("Turn")) {
                    int textSlot = sprites[guiElementZ[12]].addText(
                            message,
                            0xFFF7E5A6, 32,
                            StartScreen.semiboldFont,
                            1.0f, 1.4f, 0.1f);
                    sprites[guiElementZ[12]].setCenterAligned(textSlot, true);
                } else {
                    sprites[guiElementZ[12]].addText(
                            message,
                            0xFFFFFFFF, 26,
                            StartScreen.semiboldFont,
                            1.0f, 1.3f, 0.1f);
                }

                int currentTextHeight = sprites[guiElementZ[12]].textHeight;
                if (currentTextHeight > displayThreshold) {

                    // An idle sprite scrolls from its current Y; a moving one scrolls from its
                    // pending target so quick additions add up. Text growing from 400 to 440 moves
                    // the target up 40 at speed 30.
                    if (spriteIndex.isFinished(guiElementZ[12])) {
                        spriteIndex.moveToYSpeed(
                                sprites[guiElementZ[12]],
                                sprites[guiElementZ[12]].getY() - (currentTextHeight - textHeight),
                                30
                        );
                    } else {
                        spriteIndex.moveToYSpeed(
                                sprites[guiElementZ[12]],
                                spriteIndex.getTargetY(guiElementZ[12]) - (currentTextHeight - textHeight),
                                30
                        );
                    }

                    pendingDamage = pendingDamage - (currentTextHeight-textHeight);
                    tempDamage = tempDamage - (currentTextHeight-textHeight);
                }

                // The entry is removed once printed, so each log line is shown only once.
                logEntries.remove(String.valueOf(pendingLogKeys[i]));
                pendingLogKeys[i] = "";
            }
        }

        // A character is visible only when its y is not negative and lies at or above half the
        // scaled height below the top of the sprite at guiElementZ[13] (its Y plus offsetY[2]),
        // which hides lines scrolled off the top and those still below that edge.
        for(int i=0; i<sprites[guiElementZ[12]].textLines.length; i++) {
            for(int j=0; j<sprites[guiElementZ[12]].textLines[0].length; j++) {
                if (sprites[guiElementZ[12]].textLines[i][j] != " ") {
                    if(sprites[guiElementZ[12]].charPoints[i][j].y>=0) {
                        if ((sprites[guiElementZ[12]].charPoints[i][j].y) <= (sprites[guiElementZ[13]].getY() + sprites[guiElementZ[13]].offsetY[2] + sprites[guiElementZ[13]].getScaledHeight(2, 1) / 2)) {
                            sprites[guiElementZ[12]].charVisible[i][j] = true;
                        } else {
                            sprites[guiElementZ[12]].charVisible[i][j] = false;
                        }
                    } else {
                        sprites[guiElementZ[12]].charVisible[i][j] = false;
                    }
                }
            }
        }
    }

    /**
     * Starts the main exchange of a turn by building both primary sequences from playerSkills and
     * opponentSkills. Each applySpell reads the shared fields, so the parse that feeds a sequence
     * must come before it. If either side was reflected, the reflected skill's sequence is built
     * first and the other sequence is built from fields still holding the first parse; that side
     * is parsed and logged afterwards, and its log key goes to extraData. At the end the turn
     * moves to phase 2, step 2.
     */
    private void startSkillExchange() {
        firstEffectsDone = false;

        for (int i = 0; i < this.primaryEffects.length; i++) {
            this.primaryEffects[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
        }

        PointF player  = new PointF(
                sprites[this.creatureSprites[0]].posX + sprites[this.creatureSprites[0]].getWidth2() / 2,
                sprites[this.creatureSprites[0]].posY + sprites[this.creatureSprites[0]].getHeight2() / 3
        );

        PointF opponent  = new PointF(
                sprites[this.creatureSprites[1]].posX + sprites[this.creatureSprites[1]].getWidth2() / 2,
                sprites[this.creatureSprites[1]].posY + sprites[this.creatureSprites[1]].getHeight2() / 3
        );

        boolean created;
        BattleSequence lastSequence;

        // The player's reflection is tested first, so if both strings contain _REFLECTED this
        // branch is taken.
        if (playerSkills.contains("_REFLECTED")) {
            parseSkillData(false, opponentSkills, targets, true);
            buildLogEntry(true, false);

            primaryEffects[1] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            created = primaryEffects[1].applySpell(
                    "1",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    true,
                    false,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen, reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, false);

            primaryEffects[1].markTriggered();
            DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));

            currentSkillId = MessageParser.getField(playerSkills, "_SKILL", 0);

            // parseSkillData above set reflected from the opponent's string; it is forced on here
            // because this branch is entered only when the player's string is reflected.
            if (playerSkills.contains("_REFLECTED")) {
                reflected = true;
            }

            primaryEffects[0] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            // Built with currentSkillId from playerSkills but values, targets and hit results left
            // from the opponent's parse, and with 6.0F where the other sequences pass 0.0F.
            created = primaryEffects[0].applySpell(
                    "0",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    true,
                    false,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen, reflected,
                    6.0F,
                    movedFromGroup,
                    hitSlots, false);

            parseSkillData(true, playerSkills, targets, true);
            buildLogEntry(true, true);
            // The player's entry is logged only after the sequence exists, so the log key is
            // attached afterwards instead of through applySpell.
            primaryEffects[0].extraData = String.valueOf(logCounter);
            lastSequence = primaryEffects[0];

        } else if (opponentSkills.contains("_REFLECTED")) {
            parseSkillData(true, playerSkills, targets, true);
            buildLogEntry(true, true);
            primaryEffects[0] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            created = primaryEffects[0].applySpell(
                    "0",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    false,
                    true,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen, reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, false);

            primaryEffects[0].markTriggered();
            DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));

            currentSkillId = MessageParser.getField(opponentSkills, "_SKILL", 0);

            if (opponentSkills.contains("_REFLECTED")) {
                reflected = true;
            }

            primaryEffects[1] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            created = primaryEffects[1].applySpell(
                    "1",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    false,
                    true,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen, reflected,
                    6.0F,
                    movedFromGroup,
                    hitSlots, false);

            parseSkillData(false, opponentSkills, targets, true);
            buildLogEntry(true, false);

            primaryEffects[1].extraData = String.valueOf(logCounter);
            lastSequence = primaryEffects[1];

        } else {
            // Each sequence receives whether the other side's string reports a counter as its last
            // argument.
            boolean playerCounter = opponentSkills.contains("_COUNTERED");

            parseSkillData(true, playerSkills, targets, true);
            buildLogEntry(true, true);

            primaryEffects[0] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            created = primaryEffects[0].applySpell(
                    "0",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    false,
                    true,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen, reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, playerCounter);

            primaryEffects[0].markTriggered();

            DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));

            boolean opponentCounter = playerSkills.contains("_COUNTERED");

            parseSkillData(false, opponentSkills, targets, true);
            buildLogEntry(true, false);

            primaryEffects[1] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

            created = primaryEffects[1].applySpell(
                    "1",
                    guiElementZ[10],
                    false,
                    true,
                    emitters,
                    sprites,
                    anchorPoints,
                    currentSkillId,
                    values,
                    valueTypes,
                    true,
                    false,
                    collisionResult,
                    hitResult,
                    critical,
                    sourceSide,
                    targets,
                    String.valueOf(logCounter),
                    effectNames,
                    triggerSkills,
                    countered,
                    frozen,
                    reflected,
                    0.0F,
                    movedFromGroup,
                    hitSlots, opponentCounter);
            lastSequence = primaryEffects[1];
        }

        // Marks the sequence built last; in this branch the player's sequence was already marked
        // above, and in the reflected branches this is how the second sequence is marked.
        lastSequence.markTriggered();
        DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));

        // turnStep 2 with turnPhase 2 lets run() detect once both primary sequences have
        // completed.
        awaitingTurn = false;
        turnStep = 2;
        turnPhase = 2;

    }


    /**
     * Phase-3 step: it removes pool effects named in either _MOVEDEFFECTS list and keeps frozen
     * effects for frozen sides. It then creates or refreshes a persistent pool sequence for each
     * skill in the player's and opponent's chains, and finishes every pool sequence not marked
     * persistent. The chains are walked through local copies, so playerChain and opponentChain
     * stay intact for run() to replay piece by piece.
     */
    private void processMovedEffects() {
        secondEffectsDone = false;
        String effectGroup =  String.valueOf(MessageParser.getFieldExcluding(playerSkills, "_MOVEDEFFECTS", 0, "_"));
        int index = 0;

        // Walks every name in the list: field index 0, 1, 2 and so on until the parser returns an
        // empty string.
        while (!String.valueOf(effectGroup).equals("")) {
            for (int i = 0; i < effectPool.length; i++) {
                if (String.valueOf(effectPool[i].effectName).equals(effectGroup)) {
                    effectPool[i].finishAll2();
                    effectPool[i].finish();
                    effectPool[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
                    DebugLog.logVerbose("Effect removed", "removed visualeffect");
                }
            }

            index = index + 1;
            effectGroup =  String.valueOf(MessageParser.getFieldExcluding(playerSkills, "_MOVEDEFFECTS", index, "_"));
        }

        effectGroup =  String.valueOf(MessageParser.getFieldExcluding(opponentSkills, "_MOVEDEFFECTS", 0, "_"));
        index = 0;

        while (!String.valueOf(effectGroup).equals("")) {
            for (int i = 0; i < effectPool.length; i++) {
                if (String.valueOf(effectPool[i].effectName).equals(effectGroup)) {
                    effectPool[i].finishAll2();
                    effectPool[i].finish();
                    effectPool[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
                    DebugLog.logVerbose("Effect removed", "removed visualeffect");
                }
            }

            index = index + 1;
            effectGroup =  String.valueOf(MessageParser.getFieldExcluding(opponentSkills, "_MOVEDEFFECTS", index, "_"));
        }

        for (int u = 0; u < secondaryEffects.length; u++) {
            secondaryEffects[u].reset(emitters, sprites, spriteIndex, emitterAnimator);
        }

        // Persistence is recomputed from scratch each turn, and any sequence the chains below do
        // not mark is finished at the end.
        for (int i = 0; i < effectPool.length; i++) {
            if (effectPool[i].completed == false) {
                if ((effectPool[i].activeCount == 0) && (playerSkills.contains("_FROZEN"))) {
                    effectPool[i].persistent = true;
                } else if ((effectPool[i].activeCount == 7) && (opponentSkills.contains("_FROZEN"))) {
                    effectPool[i].persistent = true;
                } else {
                    effectPool[i].persistent = false;
                }
            }
        }

        PointF player  = new PointF(
                sprites[this.creatureSprites[0]].posX + sprites[this.creatureSprites[0]].getWidth2() / 2,
                sprites[this.creatureSprites[0]].posY + sprites[this.creatureSprites[0]].getHeight2() / 3
        );

        PointF opponent  = new PointF(
                sprites[this.creatureSprites[1]].posX + sprites[this.creatureSprites[1]].getWidth2() / 2,
                sprites[this.creatureSprites[1]].posY + sprites[this.creatureSprites[1]].getHeight2() / 3
        );

        boolean created;

        String extractedPlayerSkill;
        String extractedOpponentSkill;

        boolean found = false;
        int foundIndex = 0;

        // Text before the first "_SKILL:" is dropped, then the string is split at each later
        // "_SKILL:". For "_SKILL:a_SKILL:b" the pieces are "_SKILL:a" and "_SKILL:b"; searching
        // from index 1 keeps the leading marker from matching itself.
        extractedPlayerSkill = String.valueOf(playerChain);
        if (extractedPlayerSkill.contains("_SKILL:")) {
            extractedPlayerSkill = extractedPlayerSkill.substring(extractedPlayerSkill.indexOf("_SKILL:"));
        }

        while(extractedPlayerSkill.contains("_SKILL:")) {
            if (extractedPlayerSkill.substring(1).contains("_SKILL:")) {
                int cutSkill = extractedPlayerSkill.indexOf("_SKILL:", 1);
                String firstSkill = extractedPlayerSkill.substring(0, cutSkill );
                extractedPlayerSkill = extractedPlayerSkill.substring(cutSkill);
                // flag is false, so parsing chained skills never changes health or mana.
                parseSkillData(true, firstSkill, targets, false);
            } else {
                String firstSkill =  extractedPlayerSkill;
                extractedPlayerSkill = "";
                parseSkillData(true, firstSkill, targets, false);
            }

            found = false;
            foundIndex = 0;
            // A running pool sequence with the same effect id is reused, and only its duration and
            // persistence are refreshed.
            for (int i=0; i<effectPool.length; i++) {
                if (!effectPool[i].completed && (String.valueOf(effectPool[i].effectName).equals(String.valueOf(currentEffectId)))) {
                    found = true;
                    foundIndex = i;
                    break;
                }
            }

            if (!found) {
                for (int i=0; i<effectPool.length;i++) {
                    if (effectPool[i].completed)  {
                        foundIndex = i;
                        break;
                    }
                }

                effectPool[foundIndex] = new BattleSequence(
                        handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

                created = effectPool[foundIndex].applySpell(
                        currentEffectId,
                        guiElementZ[10],
                        true,
                        false,
                        emitters,
                        sprites,
                        anchorPoints,
                        currentSkillId,
                        values,
                        valueTypes,
                        false,
                        true,
                        collisionResult,
                        hitResult,
                        critical,
                        sourceSide,
                        targets,
                        String.valueOf(logCounter),
                        effectNames,
                        triggerSkills,
                        countered,
                        frozen,
                        reflected,
                        0.0F,
                        movedFromGroup,
                        hitSlots, false);

                effectPool[foundIndex].markTriggered();
                DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));
            }

            // duration and persistence are set whether the sequence was reused or just created, so
            // each listed effect survives the cleanup below.
            effectPool[foundIndex].duration = Integer.valueOf(duration);
            effectPool[foundIndex].persistent = true;
        }

        extractedOpponentSkill = String.valueOf(opponentChain);
        if (extractedOpponentSkill.contains("_SKILL:")) {
            extractedOpponentSkill = extractedOpponentSkill.substring(extractedOpponentSkill.indexOf("_SKILL:"));
        }

        while(extractedOpponentSkill.contains("_SKILL:")) {
            if (extractedOpponentSkill.substring(1).contains("_SKILL:")) {
                int cutSkill = extractedOpponentSkill.indexOf("_SKILL:", 1);
                String firstSkill = extractedOpponentSkill.substring(0, cutSkill );
                extractedOpponentSkill = extractedOpponentSkill.substring(cutSkill);
                parseSkillData(false, firstSkill, targets, false);
            } else {
                String firstSkill =  extractedOpponentSkill;
                extractedOpponentSkill = "";
                parseSkillData(false, firstSkill, targets, false);
            }

            found = false;
            foundIndex = 0;
            for (int i=0; i<effectPool.length; i++) {
                if (String.valueOf(effectPool[i].effectName).equals(String.valueOf(currentEffectId))) {
                    found = true;
                    foundIndex = i;
                    break;
                }
            }

            if (!found) {
                for (int i=0; i<effectPool.length;i++) {
                    if (effectPool[i].completed)  {
                        foundIndex = i;
                        break;
                    }
                }

                effectPool[foundIndex] = new BattleSequence(
                        handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

                created = effectPool[foundIndex].applySpell(
                        currentEffectId,
                        guiElementZ[10],
                        true,
                        false,
                        emitters,
                        sprites,
                        anchorPoints,
                        currentSkillId,
                        values,
                        valueTypes,
                        true,
                        false,
                        collisionResult,
                        hitResult,
                        critical,
                        sourceSide,
                        targets,
                        String.valueOf(logCounter),
                        effectNames,
                        triggerSkills,
                        countered,
                        frozen,
                        reflected,
                        0.0F,
                        movedFromGroup,
                        hitSlots, false);

                effectPool[foundIndex].markTriggered();
                DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));
            }

            effectPool[foundIndex].duration = Integer.valueOf(duration);
            effectPool[foundIndex].persistent = true;
        }

        // Every pool sequence left non-persistent after both chains, including already completed
        // ones, is finished and reset.
        for(int i=0; i<effectPool.length; i++) {
            if (effectPool[i].persistent == false) {
                effectPool[i].finishAll2();
                effectPool[i].finish();
                effectPool[i].reset(emitters, sprites, spriteIndex, emitterAnimator);
            }
        }

        awaitingTurn = false;
        turnPhase = 3;
    }


    /**
     * Handled by run() on the next advanced frame: the primary sequences are stopped.
     */
    public void requestFirstStep() {
        firstStepRequested = true;
    }

    /**
     * Handled by run() on the next advanced frame: the chained sequences are stopped.
     */
    public void requestSecondStep() {
        secondStepRequested = true;
    }

    /**
     * Handled by run() on the next advanced frame through clearInputLocks.
     */
    public void requestUnlock() {
        unlockRequested = true;
    }

    /**
     * Remains set until phase 3 finalizes, so handleQueuedAction runs on every frame until then.
     */
    public void requestChooseSkill() {
        chooseSkillPending = true;
    }


    /**
     * Replaces the emitter array and animator together so their sizes match; every emitter uses
     * the debuffBurst preset with the given target.
     */
    public void setEnemyCount(int count, int target) {
        emitters = new ParticleEmitter[count];
        emitterAnimator = new EmitterAnimator(count);
        for (int i = 0; i < emitters.length; i++) {
            emitters[i] = new ParticleEmitter(ParticlePreset.debuffBurst, target);
        }
    }

    /**
     * Disables input and asks run() to post the death trigger and play the battle result;
     * inputReady turns true again on a frame where every attack sequence reports completed.
     */
    public void lockInput() {
        inputReady = false;
        deathRequested = true;
    }

    /**
     * Queues a logEntries key in the first free slot; when all 20 are taken the key is dropped.
     */
    public void addSummonLog(String s) {
        for (int i = 0; i < pendingLogKeys.length; i++) {
            if (pendingLogKeys[i] == "") {
                pendingLogKeys[i] = String.valueOf(s);
                break;
            }
        }
    }

    public void requestFreeze() {
        freezeRequested = true;
    }

    /**
     * Marks the first sequences unfinished before run() builds them, so the phase-3 end-of-turn
     * check cannot pass in between.
     */
    public void requestEffects() {
        firstEffectsDone = false;
        awaitingTurn = false;
        effectsRequested = true;
    }

    /**
     * resetState runs only after the superclass has stopped the loop.
     */
    @Override
    public void stopAndJoin() {
        super.stopAndJoin();
        resetState();
    }

    /**
     * secondEffectsDone is cleared at once so the end-of-turn check waits for the chained
     * sequences.
     */
    public void requestMoveEffects() {
        secondEffectsDone = false;
        moveEffectsRequested = true;
    }

    @Override
    public void updateTimers() {
        // lockTimer is clamped at zero: 20 ms left minus a 33 ms frame gives -13, stored as 0.
        super.updateTimers();
        lockTimer -= elapsedMs;
        if (lockTimer < 0) {
            lockTimer = 0;
        }
    }


    /**
     * Draws in three layers: sprites below guiStartIndex, then active emitters, then sprites from
     * guiStartIndex to maxSpriteIndex. A sprite is drawn only if it exists, is draw-enabled and
     * reports done. The background is black while drawing is disabled and cleared to transparent
     * otherwise.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (sprites == null) return;

        if (!drawEnabled) {

            canvas.drawRGB(0, 0, 0);

        } else {

            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }

        for (int type = 0; type < guiStartIndex; type++) {
            if (sprites[type] != null && sprites[type].isDrawEnabled()&&Boolean.valueOf(sprites[type].isDone())) {
                sprites[type].draw(canvas);
            }
        }

        for (int e = 0; e < emitters.length; e++) {
            if ((emitters[e] != null) && (emitters[e].isActive()))  {
                emitters[e].draw(canvas);
            }
        }

        for (int type = guiStartIndex; type <= maxSpriteIndex; type++) {
            if (sprites[type] != null && sprites[type].isDrawEnabled()&&Boolean.valueOf(sprites[type].isDone())) {
                sprites[type].draw(canvas);
            }
        }
    }

    /**
     * Frame loop. It sleeps 50 ms while finishFlag is false; otherwise it paces to
     * frameIntervalMs, updates every sequence, emitter and sprite, handles requests in a fixed
     * order (freeze, exchange, moved effects, death, steps, unlock, skill choice), checks which
     * effect groups finished, moves the turn on, and draws.
     */
    @Override
    public void run() {
        running = true;
        while (loopRunning) {
            if (finishFlag) {
                updateTimers();
                // Sleeps to the next frame but at least 10 ms: with a 33 ms interval and 5 ms
                // pending it sleeps 29 ms, and with 30 ms pending max(4, 10) = 10 ms.
                if (pendingMs <= frameIntervalMs) {
                    SystemClock.sleep(Math.max(frameIntervalMs - pendingMs + 1, 10));
                    updateTimers();
                }
                if (!surfaceHolder.getSurface().isValid()) continue;

                // A pause draws one last frame and then stops the loop.
                if (pausedFlag) {
                    try {
                        canvas = surfaceHolder.lockCanvas();
                        if (canvas != null) onDraw(canvas);
                    } finally {
                        if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    pausedFlag = false;
                    stopLoop();
                } else {
                    // The elapsed time is read before advanceFrames, and that value drives every
                    // update in this frame.
                    int frameTime = pendingMs;
                    if (advanceFrames()) {
                        if (checkCounter()) {
                            handler.sendEmptyMessage(1);
                        }

                        for (int p = 0; p < primaryEffects.length; p++) {
                            primaryEffects[p].updateAnimation(emitters, sprites, spriteIndex, emitterAnimator, frameTime);
                        }

                        for (int p = 0; p < secondaryEffects.length; p++) {
                            secondaryEffects[p].updateAnimation(emitters, sprites, spriteIndex, emitterAnimator, frameTime);
                        }

                        for (int p = 0; p < effectPool.length; p++) {
                            effectPool[p].updateAnimation(emitters, sprites, spriteIndex, emitterAnimator, frameTime);
                        }

                        for (int p = 0; p < attackEffects.length; p++) {
                            attackEffects[p].updateAnimation(emitters, sprites, spriteIndex, emitterAnimator, frameTime);
                        }

                        // Update particle systems
                        for (ParticleEmitter emitter : emitters) {
                            if (emitter.isActive()) {
                                emitter.update(frameTime / 1000.0f);
                            }
                        }

                        emitterAnimator.update(emitters, (float) frameTime);

                        // Runs after the sequences update, so text logged by this frame's request
                        // handlers below is printed on the next frame.
                        updateDamageText();

                        spriteIndex.updateSprites(sprites, (float) frameTime);

                        if (freezeRequested) {
                            freezeRequested = false;
                            applyFrozenEffects();
                        }

                        if (effectsRequested) {
                            effectsRequested = false;
                            startSkillExchange();
                        }

                        if (moveEffectsRequested) {

                            moveEffectsRequested = false;

                            processMovedEffects();

                        }

                        if (deathRequested) {
                            deathRequested = false;
                            triggerBundle = new Bundle();
                            triggerBundle.putString("trigger", "_ANIMATION_DEATH");
                            // The same positive rewardValue test as in applyBattleResult decides
                            // which death flag and modifier are sent; the message goes out before
                            // the result sequence is built.
                            if (Integer.valueOf(rewardValue) > 0) {
                                deathFlags[1] = true;
                                triggerBundle.putFloat("modifier", 1);
                            } else {
                                deathFlags[0] = true;
                                triggerBundle.putFloat("modifier", 0);
                            }
                            sendMessageToHandler();
                            applyBattleResult();
                        }

                        if (firstStepRequested) {
                            firstStepRequested = false;
                            stepFirstEffects();
                        }

                        if (secondStepRequested) {
                            secondStepRequested = false;
                            stepSecondEffects();
                        }

                        if (unlockRequested) {
                            unlockRequested = false;
                            clearInputLocks();
                        }

                        // Handle skill request
                        if (chooseSkillPending) {
                            handleQueuedAction();
                        }

                        // A primary sequence's started flag is cleared when the other one has
                        // completed or when both are started.
                        if (primaryEffects[0].started && primaryEffects[1].completed) {
                            primaryEffects[0].started = false;
                        }

                        if (primaryEffects[1].started && primaryEffects[0].completed) {
                            primaryEffects[1].started = false;
                        }

                        if (primaryEffects[0].started && primaryEffects[1].started) {
                            primaryEffects[0].started = false;
                            primaryEffects[1].started = false;
                        }

                        // firstEffectsDone becomes true only when every primary sequence has
                        // completed; nothing here sets it back to false.
                        for (int inde = 0; inde < primaryEffects.length; inde++) {
                            if (!primaryEffects[inde].completed) {
                                break;
                            }
                            if (inde >= primaryEffects.length-1) {
                                firstEffectsDone = true;
                            }
                        }

                        // In phase 3 the first completed chained slot takes the next skill,
                        // draining opponentChain before playerChain, and the break starts at most
                        // one skill per frame. secondEffectsDone is set only when both slots are
                        // completed and both chains are empty, or when the phase is not 3.
                        for (int inde = 0; inde < secondaryEffects.length; inde++) {
                            if (!secondaryEffects[inde].completed) {
                                break;
                            }
                            if (Integer.valueOf(turnPhase).equals(3)) {
                                if (opponentChain.contains("_SKILL:")) {
                                    opponentChain = opponentChain.substring(opponentChain.indexOf("_SKILL:"));
                                    secondaryEffects[inde].reset(emitters, sprites, spriteIndex, emitterAnimator);
                                    String opponentSkillForProcessing = "";
                                    if (opponentChain.substring(1).contains("_SKILL:")) {
                                        int cutSkill = opponentChain.indexOf("_SKILL:",1);
                                        opponentSkillForProcessing = String.valueOf(opponentChain.substring(0,cutSkill));
                                        opponentChain = opponentChain.substring(cutSkill);
                                    } else {
                                        opponentSkillForProcessing = String.valueOf(opponentChain);
                                        opponentChain = "";
                                    }
                                    parseSkillData(false, opponentSkillForProcessing, targets, true);
                                    // Logged with selfSource false, so chained entries read
                                    // "active" and show the turns left.
                                    buildLogEntry(false, false);
                                    secondaryEffects[inde] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

                                    boolean created = secondaryEffects[inde].applySpell(
                                            currentEffectId,
                                            guiElementZ[10],
                                            false,
                                            false,
                                            emitters,
                                            sprites,
                                            anchorPoints,
                                            currentSkillId,
                                            values,
                                            valueTypes,
                                            true,
                                            false,
                                            collisionResult,
                                            hitResult,
                                            critical,
                                            sourceSide,
                                            targets,
                                            String.valueOf(logCounter),
                                            effectNames,
                                            triggerSkills,
                                            countered,
                                            frozen,
                                            reflected,
                                            0.0F,
                                            movedFromGroup,
                                            hitSlots, false);

                                    DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));
                                    secondaryEffects[inde].markTriggered();
                                    break;

                                } else if (playerChain.contains("_SKILL:")) {
                                    playerChain = playerChain.substring(playerChain.indexOf("_SKILL:"));
                                    secondaryEffects[inde].stopAll();
                                    secondaryEffects[inde].reset(emitters, sprites, spriteIndex, emitterAnimator);
                                    String playerSkillForProcessing = "";
                                    if (playerChain.substring(1).contains("_SKILL:")) {
                                        int cutSkill = playerChain.indexOf("_SKILL:",1);
                                        playerSkillForProcessing = String.valueOf(playerChain.substring(0,cutSkill));
                                        playerChain = playerChain.substring(cutSkill);
                                    } else {
                                        playerSkillForProcessing = String.valueOf(playerChain);
                                        playerChain = "";
                                    }
                                    parseSkillData(true, playerSkillForProcessing, targets, true);
                                    buildLogEntry(false, true);
                                    secondaryEffects[inde] = new BattleSequence(handler, spriteSlots, hitSounds, sfxPlayer, uiPlayer);

                                    boolean created = secondaryEffects[inde].applySpell(
                                            currentEffectId,
                                            guiElementZ[10],
                                            false,
                                            false,
                                            emitters,
                                            sprites,
                                            anchorPoints,
                                            currentSkillId,
                                            values,
                                            valueTypes,
                                            false,
                                            true,
                                            collisionResult,
                                            hitResult,
                                            critical,
                                            sourceSide,
                                            targets,
                                            String.valueOf(logCounter),
                                            effectNames,
                                            triggerSkills,
                                            countered,
                                            frozen,
                                            reflected,
                                            0.0F,
                                            movedFromGroup,
                                            hitSlots, false);

                                    DebugLog.logVerbose("EffectCreatedResult:", String.valueOf(created));
                                    secondaryEffects[inde].markTriggered();
                                    break;
                                } else {
                                    if (inde >= secondaryEffects.length - 1) {
                                        secondEffectsDone = true;
                                    }
                                }
                            } else {
                                if (inde >= secondaryEffects.length - 1) {
                                    secondEffectsDone = true;
                                }
                            }
                        }

                        // inputReady is set true on any frame where every attack sequence reports
                        // completed.
                        for (int inde = 0; inde < attackEffects.length; inde++) {
                            if (!attackEffects[inde].completed) {
                                break;
                            }
                            if (inde >= attackEffects.length-1) {
                                inputReady = true;
                            }
                        }

                        // End of the exchange, run once because turnStep moves from 2 to 3. Each
                        // trigger gets a new Bundle because a Message holds the Bundle it was
                        // given, so refilling one bundle would change a message already sent.
                        if (firstEffectsDone && Integer.valueOf(turnPhase).equals(2)&& turnStep == 2) {
                            turnStep = 3;
                            triggerBundle = new Bundle();
                            triggerBundle.putString("trigger", "_DURATIONVISUALS");
                            sendMessageToHandler();
                            triggerBundle = new Bundle();
                            triggerBundle.putString("trigger", "_ANIMATION_UNFREEZE");
                            triggerBundle.putFloat("modifier", 2f);
                            sendMessageToHandler();

                            advanceFirstEffects();
                        } else if (firstEffectsDone && secondEffectsDone && Integer.valueOf(turnPhase).equals(3) && !awaitingTurn) {
                            turnPhase = 1;
                            awaitingTurn = true;
                            triggerBundle = new Bundle();
                            triggerBundle.putString("trigger", chooseSkillPending?"_FINALIZECHOOSESKILL":"_FINALIZETURN");
                            sendMessageToHandler();
                            triggerBundle = new Bundle();
                            triggerBundle.putString("trigger", "_ANIMATION_UNFREEZE");
                            triggerBundle.putFloat("modifier", 2f);
                            sendMessageToHandler();

                            advanceSecondEffects();
                            chooseSkillPending = false;
                        }

                        // The canvas is posted in finally even if drawing throws; when lockCanvas
                        // returns null nothing is drawn.
                        try {
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) onDraw(canvas);
                        } finally {
                            if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            } else {
                SystemClock.sleep(50);
            }
        }
        running = false;
    }


    public void setFoodsZpos(int[] zpos) {
    }

    public void setBackgroundZpos(int i) {
    }

    /**
     * Keeps the caller's array itself, not a copy; indices 10, 12 and 13 are read from it.
     */
    public void setGuiElementsZpos(int[] i) {
        this.guiElementZ = i;
    }

    public void setEffectsZpos(int[] slots) {
    }

    /**
     * Sets the boundary between the sprite layers drawn under and over the emitters in onDraw.
     */
    public void setStartOfGuiZpos(int i) {
        this.guiStartIndex = i;
    }


}
