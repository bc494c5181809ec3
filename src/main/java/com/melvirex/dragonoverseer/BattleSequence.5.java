/*
 * Runs a timed battle animation. Per-frame phase methods count a shared timer down by the frame
 * delta, switch particle emitters on and off through the indices collected into spriteIds, and
 * call finish once their last step ends. Each phase first calls frameRun, which advances a small
 * per-target state machine: it formats the next value from damageTable according to its keyword
 * label, picks an icon, floats the text sprite up at the target's position, then fades it out. The
 * two collect methods fill the emitter and sprite index arrays that the phases and frameRun read,
 * so they must run first. A static per-target flag in StartScreen stops two sequences from showing
 * text on the same target at once.
 */
package com.melvirex.dragonoverseer;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;

public class BattleSequence {

    /**
     * Emitter indices filled by collectActiveTargets; the fade loop in runFirstPhase skips any
     * entry below zero.
     */
    int[] spriteIds;
    int level;
    Bundle savedState;
    /**
     * Display values indexed [target][entry], parallel to labels; frameRun rewrites each entry in
     * place into its shown text, so an entry holds its raw value only until it is first shown.
     */
    String[][] damageTable;
    /**
     * Sprite indices filled by collectVisibleViews; frameRun reads two per target, at i*2 and
     * i*2+1.
     */
    int[] animationTimers;
    /**
     * Keyword labels per [target][entry]; their substrings decide the icon and wording of the
     * matching damageTable entry.
     */
    String[][] labels;
    String skillId;
    String skillName;
    PointF origin;
    PointF[] targetPositions;
    /**
     * Per target, true while this instance owns the text on that target; paired with the shared
     * StartScreen.textShown flag.
     */
    private volatile boolean[] textShowing;
    /**
     * Its substrings "hit", "dodged" and "miss" decide how frameRun presents every target's value.
     */
    String outcome;
    // Per target: [0] = index of the shown entry, [1] = text stage
    int[][] animFlags;
    /**
     * Set once a target's last text has faded out.
     */
    boolean[] textDone;
    float speed;
    /**
     * Countdown shared by the phase methods and lowered by dt each frame; it is compared with
     * 1500, 1000, 2000 and 4300, so dt must use the same unit.
     */
    float timer;
    /**
     * Timer value below which runFirstPhase starts fading out the emitters.
     */
    int threshold;
    /**
     * Hold time that a target's textTimers slot is reset to when its next entry starts.
     */
    float textHoldTime;
    float[] textTimers;
    /**
     * Progress flags; each phase method reads them as the steps of its own sequence.
     */
    boolean[] phases;
    boolean[] completed;
    boolean textsQueued;
    boolean textsFinished;
    boolean countered;
    /**
     * Makes the emitter fade in runFirstPhase start only once.
     */
    volatile boolean triggered;
    int round;
    /**
     * Chooses text placement in frameRun and the modifier stored by resetState.
     */
    boolean dual;
    int[] slots;
    int targetIndex;
    Handler handler;
    Actors actors;
    /**
     * Inclusive index range, first and last element, of the sprites scanned by
     * collectVisibleViews.
     */
    int[] cursorIds;

    /**
     * Moves each target's text through stages 0 idle, 1 start, 2 hold and 3 fade-out, at most one
     * stage per call, so a full text takes several frames. A target whose current entry is empty
     * drops back to stage 0.
     */
    private void frameRun(Sprite[] spritecls, SpriteGroup group, float dt) {
        for (int i = 0; i < this.animFlags.length; i++) {
            String value = String.valueOf(this.damageTable[i][this.animFlags[i][0]]);
            String text = "";
            if (value.equals("")) {
                this.animFlags[i][1] = 0;
                continue;
            }
            // Consecutive entries alternate between the target's two sprites, so entry 1 of target
            // 2 uses slot 5 while slot 4 may still be fading out entry 0.
            int slot = i * 2 + this.animFlags[i][0] % 2;
            Sprite sprite = spritecls[this.animationTimers[slot]];
            // Stage 1 starts only if no sequence holds the shared flag for this target, or this
            // instance already holds it; otherwise it waits and retries next frame.
            if (this.animFlags[i][1] == 1 && (!StartScreen.textShown[i] || textShowing[i])) {
                int entry = this.animFlags[i][0];
                textShowing[i] = true;
                StartScreen.textShown[i] = true;
                iconSet:
                {
                    // Example: a "damage" entry of "25" becomes "-", a U+2006 space and "25",
                    // shown with the health-reduce icon.
                    if (labels[i][entry].contains("damage")) {
                        sprite.setIcon(1, "valueicon_health_reduce", false, false, 32.0F, 32.0F, "DP", true);
                        this.damageTable[i][entry] = "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                    } else if (labels[i][entry].contains("healing")) {
                        sprite.setIcon(1, "valueicon_health_increase", false, false, 32.0F, 32.0F, "DP", true);
                    } else if (labels[i][entry].contains("effects")) {
                        // Example: the label "opponents_remove_effects_fire" builds "opponents
                        // fire effects removed ", which is then capitalised to "Opponents fire
                        // effects removed ".
                        if (labels[i][entry].contains("effects_")) {
                            if (labels[i][entry].contains("yours")) {
                                text = "your ";
                            } else if (labels[i][entry].contains("opponents")) {
                                text = "opponents ";
                            }
                        }
                        if (labels[i][entry].contains("effects_all")) {
                            text = text + "effects ";
                        } else if (labels[i][entry].contains("effects_fire")) {
                            text = text + "fire effects ";
                        } else if (labels[i][entry].contains("effects_frost")) {
                            text = text + "frost effects ";
                        } else if (labels[i][entry].contains("effects_light")) {
                            text = text + "light effects ";
                        } else if (labels[i][entry].contains("effects_dark")) {
                            text = text + "dark effects ";
                        } else if (labels[i][entry].contains("effects_targeteffect")) {
                            text = text + "effect ";
                        }
                        // "remove_effects" also contains "move_effects", so it is checked first
                        if (labels[i][entry].contains("remove_effects")) {
                            text = text + "removed ";
                        } else if (labels[i][entry].contains("move_effects")) {
                            text = text + "moved here ";
                        } else if (labels[i][entry].contains("enhance_effects")) {
                            text = text + "+" + String.valueOf('\u2006') + this.damageTable[i][entry];
                        } else if (labels[i][entry].contains("weaken_effects")) {
                            text = text + "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                        }
                        if (labels[i][entry].contains("percent")) {
                            text = text + "% ";
                        }
                        // The label must match at least one keyword above, because capitalising
                        // reads a first character that an empty text lacks.
                        String caption = text.substring(0, 1).toUpperCase() + text.substring(1);
                        sprite.setIcon(1, "valueicon_other", false, false, 32.0F, 32.0F, "DP", true);
                        this.damageTable[i][entry] = caption;
                    } else {
                        String direction = "reduce";
                        String icon;
                        // Stat changes (enhance, weaken, increase, decrease) go to the else branch
                        // below; every other label is handled by keyword here.
                        if (!labels[i][entry].contains("enhance") && !labels[i][entry].contains("weaken")
                                && !labels[i][entry].contains("increase")
                                && !labels[i][entry].contains("decrease")) {
                            if (labels[i][entry].contains("duration")) {
                                // Duration values must parse as integers; anything over 100, such
                                // as 150, is shown as "Forever ".
                                if (Integer.parseInt(this.damageTable[i][entry]) > 100) {
                                    this.damageTable[i][entry] = "Forever ";
                                }
                                icon = "valueicon_duration";
                            } else if (!labels[i][entry].contains("exp")) {
                                if (labels[i][entry].contains("counter")) {
                                    // The countered flag, not the table value, decides this
                                    // entry's text.
                                    if (countered) {
                                        this.damageTable[i][entry] = "Countered!";
                                    } else {
                                        this.damageTable[i][entry] = "Counter failed";
                                    }
                                    icon = "valueicon_other";
                                } else if (labels[i][entry].contains("drawskill")) {
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + " skills";
                                    icon = "valueicon_skill_increase";
                                } else if (labels[i][entry].contains("discardskill")) {
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + " skills lost";
                                    icon = "valueicon_skill_reduce";
                                } else {
                                    if (!labels[i][entry].contains("freeze")) {
                                        if (labels[i][entry].contains("weaken")
                                                || labels[i][entry].contains("decrease")) {
                                            this.damageTable[i][entry] = "-" + String.valueOf('\u2006')
                                                    + this.damageTable[i][entry].substring(1);
                                        }
                                        sprite.setIcon(1, "valueicon_other", false, false, 32.0F, 32.0F, "DP", true);
                                        if (labels[i][entry].contains("unique")) {
                                            if (String.valueOf(this.skillId).equals("3502")) {
                                                this.damageTable[i][entry] = this.damageTable[i][entry] + " cloned effects.";
                                            } else {
                                                String.valueOf(this.skillId).equals("XXX");
                                            }
                                        }
                                        // Entries that reach here keep the generic icon set above
                                        // and skip the final setIcon.
                                        break iconSet;
                                    }
                                    // Freeze entries append a percent sign and the frozen note, so
                                    // "30" becomes "30% & Frozen", with the dragonscale-increase
                                    // icon.
                                    this.damageTable[i][entry] = this.damageTable[i][entry] + "% & Frozen";
                                    icon = "valueicon_dragonscale_increase";
                                }
                            } else {
                                // A negative exp value such as "-5" has its sign replaced by "-"
                                // plus the U+2006 space and gets valueicon_exp_reduce; any other
                                // value gets valueicon_exp_increase.
                                if (this.damageTable[i][entry].contains("-")) {
                                    this.damageTable[i][entry] = "-" + String.valueOf('\u2006')
                                            + this.damageTable[i][entry].substring(1);
                                } else {
                                    direction = "increase";
                                }
                                icon = "valueicon_exp_" + direction;
                            }
                        } else {
                            if (!labels[i][entry].contains("weaken") && !labels[i][entry].contains("decrease")) {
                                direction = "increase";
                            } else {
                                this.damageTable[i][entry] = "-" + String.valueOf('\u2006') + this.damageTable[i][entry];
                            }
                            String prefix;
                            // The first matching stat wins, so a label naming two stats uses the
                            // earlier one in this chain. Example: "weaken_health_max" with "20"
                            // becomes "-", the space and "20", with icon
                            // valueicon_health_max_reduce.
                            if (labels[i][entry].contains("dragonscale")) {
                                prefix = "valueicon_dragonscale_";
                            } else if (labels[i][entry].contains("dodge")) {
                                prefix = "valueicon_dodge_";
                            } else if (labels[i][entry].contains("dragonforce")) {
                                prefix = "valueicon_dragonforce_";
                            } else if (labels[i][entry].contains("magicpersistence")) {
                                prefix = "valueicon_magicpersistence_";
                            } else if (labels[i][entry].contains("mentalendurance")) {
                                prefix = "valueicon_mentalendurance_";
                            } else if (labels[i][entry].contains("opportunism")) {
                                prefix = "valueicon_opportunism_";
                            } else if (labels[i][entry].contains("willpower")) {
                                prefix = "valueicon_willpower_";
                            } else if (labels[i][entry].contains("mana")) {
                                if (labels[i][entry].contains("_max")) {
                                    prefix = "valueicon_mana_max_";
                                } else {
                                    prefix = "valueicon_mana_";
                                }
                            } else if (labels[i][entry].contains("health")) {
                                if (labels[i][entry].contains("_max")) {
                                    prefix = "valueicon_health_max_";
                                } else {
                                    prefix = "valueicon_health_";
                                }
                            } else {
                                // A stat change that matches no known stat and no duration gets no
                                // icon.
                                if (!labels[i][entry].contains("duration")) {
                                    break iconSet;
                                }
                                prefix = "valueicon_duration_";
                            }
                            icon = prefix + direction;
                        }
                        sprite.setIcon(1, icon, false, false, 32.0F, 32.0F, "DP", true);
                    }
                }
                // Triggered entries get the suffix and always use the plain value layout below,
                // whatever the outcome.
                boolean byTrigger = labels[i][entry].contains("triggeredby");
                if (byTrigger) {
                    this.damageTable[i][entry] = this.damageTable[i][entry] + "(triggered)";
                }
                textSet:
                {
                    if (!outcome.contains("hit") && !byTrigger) {
                        if (outcome.contains("dodged")) {
                            sprite.setText(0, "Dodged!", -4648687, textSizeFor("Dodged!", byTrigger),
                                    StartScreen.gameFont, 0.5F, 0.0F, 0.0F);
                        } else {
                            if (!outcome.contains("miss")) {
                                break textSet;
                            }
                            sprite.setText(0, "Missed", -1, textSizeFor("Missed", byTrigger),
                                    StartScreen.gameFont, 0.5F, 0.0F, 0.0F);
                        }
                        // The entry value is shown in brackets below the outcome
                        String caption = "(" + this.damageTable[i][entry] + ")";
                        int color = colorForText(this.damageTable[i][entry], byTrigger);
                        int size = textSizeFor(this.damageTable[i][entry], byTrigger);
                        Typeface font = StartScreen.gameFont;
                        sprite.setText(1, caption, color, size, font, 1.0F, 0.8F, 0.0F);
                    } else {
                        String caption = String.valueOf(this.damageTable[i][entry]);
                        int color = colorForText(this.damageTable[i][entry], byTrigger);
                        int size = textSizeFor(this.damageTable[i][entry], byTrigger);
                        Typeface font = StartScreen.gameFont;
                        sprite.setText(0, caption, color, size, font, 0.5F, 0.0F, 0.0F);
                    }
                }
                // In dual mode the sprite's left edge sits 10 dp left of the target; otherwise its
                // right edge sits 10 dp right of it.
                if (dual) {
                    sprite.setPosition((int) targetPositions[i].x - DensityUtil.dpToPx(10), (int) targetPositions[i].y);
                } else {
                    sprite.setPosition((int) targetPositions[i].x - sprite.getWidth() + DensityUtil.dpToPx(10),
                            (int) targetPositions[i].y);
                }
                sprite.setVisible(true);
                // The sprite then rises 45 dp above the target and fades in to full alpha; stage 2
                // takes over on the next frame.
                group.startMoveTo(sprite, 0, 2, 8);
                group.moveToY(sprite, targetPositions[i].y - DensityUtil.dpToPx(45));
                group.startFade(sprite, 255, 30);
                this.animFlags[i][1]++;
            } else if (this.animFlags[i][1] == 2) {
                // When the hold time runs out, the sprite slides 150 dp above the target and fades
                // to 0 while the next entry, if any, begins on the other sprite.
                if (textTimers[i] < 0.0F) {
                    group.slideToY(sprite, targetPositions[i].y - DensityUtil.dpToPx(150), 4);
                    group.startFade(sprite, 0, 25);
                    int next = this.animFlags[i][0] + 1;
                    if (next <= this.damageTable[i].length - 1) {
                        // Show the next entry only on a hit
                        if (!String.valueOf(this.damageTable[i][this.animFlags[i][0] + 1]).equals("")
                                && outcome.contains("hit")) {
                            this.animFlags[i][0]++;
                            this.animFlags[i][1] = 1;
                            textTimers[i] = textHoldTime;
                        } else {
                            // Otherwise the target moves to stage 3, and completed[1] records that
                            // its entries stopped early; reaching the last entry does not set it.
                            this.animFlags[i][1]++;
                            completed[1] = true;
                        }
                    } else {
                        this.animFlags[i][1]++;
                    }
                } else {
                    textTimers[i] -= dt;
                }
            } else if (this.animFlags[i][1] == 3 && sprite.alpha[0] == 0) {
                DebugLog.log("text for target " + i + ":", "DONE");
                sprite.setVisible(false);
                this.animFlags[i][1] = 0;
                this.textDone[i] = true;
                StartScreen.textShown[i] = false;
                textShowing[i] = false;
            }
        }
        // Once texts are queued, onTextsFinished is reached only on a frame where every target is
        // back at stage 0; any active target makes the method return.
        if (textsQueued && !textsFinished) {
            for (int j = 0; j < this.animFlags.length; j++) {
                if (this.animFlags[j][1] > 0) {
                    textsFinished = false;
                    return;
                }
                if (j >= this.animFlags.length - 1) {
                    onTextsFinished();
                }
            }
        }
    }

    /**
     * Stores the "_FROZEN" trigger and a modifier, 1 in dual mode and 0 otherwise, in a new Bundle
     * that replaces any earlier saved state, then calls notifyHandler.
     */
    private void resetState() {
        savedState = new Bundle();
        savedState.putString("trigger", "_FROZEN");
        float modifier = dual ? 1.0F : 0.0F;
        savedState.putFloat("modifier", modifier);
        notifyHandler();
    }

    /**
     * The first call starts text for every target, switches on emitter spriteIds[0] and sets the
     * timer to 1500; later calls count down. Example: with threshold 500 and dt 16, the fade
     * begins on the first frame the timer is below 500, about 63 frames in, and finish runs once
     * the timer is below 0.
     */
    private void runFirstPhase(ParticleEmitter[] emitters, Sprite[] spritecls, SpriteGroup group, EmitterAnimator animator, float dt) {
        // Texts advance every frame, whichever phase step is active.
        frameRun(spritecls, group, dt);

        if (!this.phases[0]) {
            for (int i = 0; i < this.animFlags.length; i++) {
                this.animFlags[i][1] = 1;
            }
            emitters[this.spriteIds[0]].setActive(true);
            this.phases[0] = true;
            this.timer = 1500.0F;
        }

        if (!this.phases[1]) {
            if (this.timer < this.threshold && !this.triggered) {
                this.triggered = true;
                for (int i = 0; i < this.spriteIds.length; i++) {
                    if (this.spriteIds[i] > -1) {
                        animator.startFade(emitters[this.spriteIds[i]], 0, 34);
                    }
                }
            }
            if (this.timer < 0.0F) {
                emitters[this.spriteIds[0]].setActive(false);
                finish();
            } else {
                this.timer -= dt;
            }
        }
    }

    /**
     * Plays a three-step script on fixed targets and emitters, so animFlags needs at least 8
     * targets and spriteIds at least 6 entries. Step one counts down from whatever value the timer
     * holds on entry, turns on the emitters in spriteIds slots 4 and 3 once it drops below 4300,
     * then shows texts for targets 1 and 6. Step two waits 1000 and then for those texts to end
     * before showing targets 0 and 7. Step three waits 2000 and shuts everything down.
     */
    private void runSecondPhase(ParticleEmitter[] emitters, Sprite[] spritecls, SpriteGroup group, EmitterAnimator animator, float dt) {
        frameRun(spritecls, group, dt);

        if (!this.phases[0]) {
            if (this.timer < 4300.0F) {
                emitters[this.spriteIds[4]].setActive(true);
                emitters[this.spriteIds[3]].setActive(true);
            }
            if (this.timer < 0.0F) {
                this.animFlags[1][1] = 1;
                this.animFlags[6][1] = 1;
                this.timer = 1000.0F;
                this.phases[0] = true;
                // Returning here skips the decrement, so the new 1000 starts counting on the next
                // frame.
                return;
            }
        } else if (this.phases[1]) {
            if (!this.phases[2]) {
                if (this.timer < 0.0F) {
                    this.actors.apply(this.actors.current, 0.0F);
                    emitters[this.spriteIds[5]].setActive(false);
                    emitters[this.spriteIds[4]].stopEmitting();
                    emitters[this.spriteIds[3]].stopEmitting();
                    emitters[this.spriteIds[2]].setActive(false);
                    emitters[this.spriteIds[1]].setActive(false);
                    emitters[this.spriteIds[0]].setActive(false);
                    this.phases[2] = true;
                    finish();
                    return;
                }
                this.timer -= dt;
            }
            // After step three ends, phases[2] stops later calls from calling finish again; they
            // only run frameRun.
            return;
        } else if (this.timer < 0.0F) {
            // Waits until the first texts have finished
            if (this.animFlags[1][1] == 0 && this.animFlags[6][1] == 0) {
                this.animFlags[0][1] = 1;
                this.animFlags[7][1] = 1;
                this.timer = 2000.0F;
                this.phases[1] = true;
            }
            return;
        }
        this.timer -= dt;
    }

    /**
     * Copies, in order, the indices of emitters whose repeating flag is set into spriteIds and
     * returns true as soon as it is full. Example: a spriteIds of length 2 with repeating emitters
     * at 1, 4 and 5 yields {1, 4} and returns true at index 4; with fewer matches it returns false
     * and the remaining slots keep their old values.
     */
    private boolean collectActiveTargets(ParticleEmitter[] emitters) {
        int count = 0;
        for (int i = 0; i < emitters.length; i++) {
            if (emitters[i].repeating) {
                this.spriteIds[count] = i;
                count++;
            }
            if (count > this.spriteIds.length - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans sprites from cursorIds' first to last value inclusive and records the dirty ones into
     * animationTimers, returning true once it is full. If the range ends first it returns false,
     * and the unfilled slots that frameRun reads keep earlier values.
     */
    private boolean collectVisibleViews(Sprite[] spritecls) {
        int count = 0;
        int start = this.cursorIds[0];
        while (start <= this.cursorIds[this.cursorIds.length - 1]) {
            if (spritecls[start].dirty) {
                this.animationTimers[count] = start;
                count++;
            }
            if (count > this.animationTimers.length - 1) {
                return true;
            }
            start++;
        }
        return false;
    }

}
