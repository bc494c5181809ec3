package com.melvirex.dragonoverseer;

/**
 * Turn timing of the battle screen. DEFAULT_INTERVAL is the turn time in milliseconds that
 * Battle.setupBattle puts into battleView.lockTimer before the server's first "TIMER" value
 * arrives; the turn timer sprite starts with the text "15" to match it.
 */
public class TurnHandler {
    static final int DEFAULT_INTERVAL = 15000;
}
