/*
 * Runs a server-backed dragon battle screen: a handler receives request results tagged by a
 * "trigger" string and routes them into four flows, which are downloading an existing battle,
 * arena matchmaking or direct challenges, per-turn results, and the final points request. Each
 * flow reads values that creatureA has filled, copies them into the activity and its battleView,
 * then either updates the lobby text and buttons or sets up and advances the battle. A failed
 * request is queued again on creatureA with a delay, and background task 2 is rescheduled; after
 * five authentication failures the app is restarted instead. The activity's flags are shared
 * between this handler and the rest of the activity, and several are volatile so writes are
 * visible across threads.
 */
package com.melvirex.dragonoverseer;

import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class Battle extends GameBaseActivity {

	static boolean enabled5 = true;
	
    Date battleDate;
    boolean reconnecting;
    ItemStore selectedItem;
    boolean animating;
    boolean attackPending2;
    boolean dragonsShown;
    boolean animationsPending2;
    int activeCount;
    /**
     * Copied from creatureA.boardData when a battle loads, from either a downloaded battle or an
     * accepted arena match.
     */
    int[][] battleBoard;
    BattleData battleData;
    int effectIndex;
	/**
	 * Index into battleView.sprites; after each turn result this sprite is hidden.
	 */
	int attackerSlot;
	/**
	 * Index into battleView.sprites; after each turn result this sprite is placed over the current
	 * skill's sprite and shown.
	 */
	int defenderSlot;
	ColorMatrixColorFilter colorFilter;

    volatile boolean running2 = false;
    volatile boolean battleOver = false;
    volatile boolean paused = false;
    volatile boolean conceded = false;
    volatile boolean battleEnded = false;
    
    boolean canSelect = false;
    boolean effectSelecting = false;
    boolean pendingFlag = true;
    boolean turnStarted = false;
    boolean finished2 = false;
    volatile boolean inputLocked = true;
    boolean animationsPending = false;
    int turnNumber = 1;
    boolean leveledUp = false;
	String winner = "";
	String endReason = "";
	int dragonIndex = 1;
	/**
	 * Suffix sent with every appendBattleTurn call; it becomes "_decidedFirst", optionally
	 * followed by "_waitedForExecution", while the server answers "requestlater", and it is reset
	 * to "" once a real turn result arrives.
	 */
	String battleId2 = "";
	/**
	 * Passed to setRequestType2 on every arena request and shown as the dragon name in
	 * direct-challenge messages.
	 */
	String lastLog = "";
	/**
	 * Starts as an ItemStore built with "1101"; each turn result replaces it, and activeTurn, with
	 * skillSlots[0].
	 */
	ItemStore currentSkill = new ItemStore(this, "1101");
	ItemStore activeTurn = new ItemStore(this,"1101");
	/**
	 * After a turn result, holds the downloaded turn log from the next turn's "_TURN:" marker
	 * onward; if it still contains "_TURN:", more turns are queued behind the one just executed.
	 */
	String battleLog = "";
	/**
	 * Sent with arena requests and incremented each time the server reports "opponentchallenged".
	 */
	int arenaRank = 1;
	/**
	 * Search range 0 to 9 used for the widen-search message; the widen button is offered only
	 * while it is 9 or below.
	 */
	int arenaTier = 1;
	int pointsCost = 1;
	/**
	 * Compared against the "DRAGONID:" segments of a turn log to decide which half belongs to the
	 * player.
	 */
	int dragonId = 0;
	
	int barMaxWidth = 180;
	float lastProgress = 0;
	
	float enemyLerp = 0;
	
	/**
	 * Keyed by skill id; element 15 of each array is read as that skill's mana cost.
	 */
	HashMap<String,String[]> playerDragonData = new HashMap<>();

	ItemStore[] skillSlots = new ItemStore[22];

	HashMap<String,String[]> effectStats = new HashMap<>();
        
	ItemStore[] opponentTurns = new ItemStore[22];
	String battleId = "";

    /**
     * Holds indices into battleView.sprites; entries 15 and 16 are hidden whenever a turn result
     * arrives.
     */
    int[] buttonViewIndices = new int[20];
    int[] dragonIndices = new int[50];
    int[][] frameIds = new int[5][8];
    int[] damageIndices = new int[2];
    int[] healIndices = new int[2];
    int[] controlOffsets = new int[2];
    int[] barrierIndices = new int[2];
    int[] spriteIndices = new int[70];
    int[] barIds = new int[20];
    int[] labelIndices = new int[2];
    View[] unitViews = new View[20];

	/**
	 * Each handler keeps only a weak reference to this activity, so queued messages do not keep a
	 * finished activity in memory.
	 */
	private final HandlerBase serverResponseHandler = new HandlerBase(this);
	private final PollHandler animHandler = new PollHandler(this);
	private final PointsHandler skillHandler = new PointsHandler(this);
	private final ActionHandler endHandler = new ActionHandler(this);
	private final BattleHandler resultHandler = new BattleHandler(this);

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
				battle.setAllFlags(false);
			
				// Cancels pending background task 2 so it cannot fire while this result is
				// handled; the retry branches schedule it again with no delay.
				if (battle.background != null)
				battle.background.cancel(2);
				
				if (battle.battleView != null && battle.battleView.sprites[battle.loadingSpriteIndex.intValue()] != null)
					battle.battleView.sprites[battle.loadingSpriteIndex.intValue()].setVisible(false);
				
				// Result of loading an already existing battle: failures are retried, while
				// success either reports that the battle is gone or builds the battle screen.
				if(reason.contains("_downloadbattle"))
				{
					boolean conn = reason.contains("FAIL");
					battle.setAllFlags(false);
					
					if (conn)
					{
						// Authentication failures are retried with a delay that grows with
						// retryCount: 0 gives 0.2 s, 2 gives 1.1 s, 4 gives 2.0 s; from the fifth
						// retry on, the app is restarted instead.
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount < 5)
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.downloadBattle();
							battle.creatureA.setUpdateWithDelay(0.2f+battle.creatureA.retryCount*0.45f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.setAllFlags(true);
						}
						else
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount >= 5)
						{
							// Stops creatureA from continuing, then pauses this activity before
							// the restart so its own pause handling runs first.
							battle.creatureA.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.downloadBattle();
							if(!reason.contains("FAIL_client_broken"))
								battle.creatureA.setUpdateWithDelay(1.5f,true);
							else
								battle.creatureA.setUpdateWithDelay(0.5f,true);
							battle.background.schedule(2, (0.0f));
							
							battle.setAllFlags(true);
						}
						else
						if(reason.contains("FAIL_server"))
						{
							battle.creatureA.setResumed(false);
						}
					}
					else

					{
						// Only "nobattle" and "ok" change the screen; any other state leaves the
						// lobby as it is, but creatureA is still stopped below.
						statestring = battle.creatureA.battleState;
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
							battle.battleBoard = battle.creatureA.boardData;
							battle.battleId = battle.creatureA.battleId;

							battle.playerDragonData = battle.creatureA.playerDragonData;
							battle.effectStats = battle.creatureA.effectStats;
							
							// Null maps are replaced with empty ones, so later lookups such as
							// get(usedSkill) return null instead of throwing.
							if(battle.playerDragonData == null)
								battle.playerDragonData = new HashMap<String, String[]>();
							if(battle.effectStats == null)
								battle.effectStats = new HashMap<String, String[]>();
						
							// dragonStats is read as health, mana, max health, max mana at indices
							// 0 to 3; the displayed values start equal to the real ones.
							battle.battleView.displayHealth = battle.battleView.health = battle.creatureA.dragonStats[0];
							battle.battleView.displayMana = battle.battleView.mana = battle.creatureA.dragonStats[1];
							battle.battleView.maxHealth = battle.creatureA.dragonStats[2];
							battle.battleView.displayMaxHealth = battle.creatureA.dragonStats[2];
							battle.battleView.maxMana = battle.creatureA.dragonStats[3];
							battle.battleView.displayMaxMana = battle.creatureA.dragonStats[3];
							battle.battleDate = battle.creatureA.battleDate;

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
						
						battle.creatureA.setResumed(false);
					}
				}
				// Arena and direct-challenge results; every path through this branch returns, so
				// the turn and points branches below never see an arena trigger.
				if(reason.contains("_arena"))
				{
					// Progress updates only change the status text and return early, leaving
					// creatureA running so it keeps polling; states other than the two listed are
					// ignored.
					if(reason.contains("_ONGOING"))
					{
						if(reason.contains("_response"))
						{
							statestring = battle.creatureA.arenaState;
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
					battle.setAllFlags(false);
					
					if (conn)
					{
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount < 5)
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.setRequestType2(battle.arenaTier,battle.pointsCost,battle.arenaRank,battle.lastLog);
							battle.creatureA.setUpdateWithDelay(0.2f+battle.creatureA.retryCount*0.45f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.setAllFlags(true);
							return;
						}
						else
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount >= 5)
						{
							battle.creatureA.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.setRequestType2(battle.arenaTier,battle.pointsCost,battle.arenaRank,battle.lastLog);
							if(!reason.contains("FAIL_client_broken"))
								battle.creatureA.setUpdateWithDelay(1.5f,true);
							else
								battle.creatureA.setUpdateWithDelay(0.5f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.setAllFlags(true);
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
							statestring = battle.creatureA.arenaState;
							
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
													
													((TextView) battle.findViewById(R.id.battle_tips)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.dpToPx(16));
													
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
								battle.creatureA.setRequestType("Request");
								battle.creatureA.setRequestType2(battle.arenaTier,battle.pointsCost,battle.arenaRank,battle.lastLog);
								battle.creatureA.setUpdateWithDelay(2.5f,true);
							}
							else
							if (String.valueOf(statestring).equals("waitforresponse"))
							{
								// Still waiting for the opponent, so the request is polled again
								// after 1 s without changing the rank.
								battle.creatureA.setRequestType("Request");
								battle.creatureA.setRequestType2(battle.arenaTier,battle.pointsCost,battle.arenaRank,battle.lastLog);
								battle.creatureA.setUpdateWithDelay(1f,true);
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
								battle.battleBoard = battle.creatureA.boardData;
								
								battle.battleId = battle.creatureA.battleId;

								battle.playerDragonData = battle.creatureA.playerDragonData;
								battle.effectStats = battle.creatureA.effectStats;
								
								if(battle.playerDragonData == null)
									battle.playerDragonData = new HashMap<String, String[]>();
								if(battle.effectStats == null)
									battle.effectStats = new HashMap<String, String[]>();
								
								battle.battleView.displayHealth = battle.battleView.health = battle.creatureA.dragonStats[0];
								battle.battleView.displayMana = battle.battleView.mana = battle.creatureA.dragonStats[1];
								battle.battleView.maxHealth = battle.creatureA.dragonStats[2];
								battle.battleView.displayMaxHealth = battle.creatureA.dragonStats[2];
								battle.battleView.maxMana = battle.creatureA.dragonStats[3];
								battle.battleView.displayMaxMana = battle.creatureA.dragonStats[3];
								battle.battleDate = battle.creatureA.battleDate;
								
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
						
					// Reached by every non-progress arena result, so creatureA is stopped even
					// after the polling branches above have queued a new request.
					battle.creatureA.setResumed(false);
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
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount < 5)
						{
							battle.creatureA.setRequestType("Request");
							// Resends the turn number, the chosen skill id, the serialized state,
							// the timer divided by 1000 and the battleId2 suffix.
							battle.creatureA.appendBattleTurn(battle.battleView.turnNumber,battle.currentSkill.skillId,battle.serialize(),battle.battleView.timer/1000,battle.battleId2);
							battle.creatureA.setUpdateWithDelay(0.2f+battle.creatureA.retryCount*0.45f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.battleOver = true;
						}
						else
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount >= 5)
						{
							battle.creatureA.setResumed(false);
							
							battle.onPause();
							AppRestarter.restartApp(battle);
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.appendBattleTurn(battle.battleView.turnNumber,battle.currentSkill.skillId,battle.serialize(),battle.battleView.timer/1000,battle.battleId2);
							if(!reason.contains("FAIL_client_broken"))
								battle.creatureA.setUpdateWithDelay(1.5f,true);
							else
								battle.creatureA.setUpdateWithDelay(0.5f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.battleOver = true;
						}
						else
						if(reason.contains("FAIL_server"))
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.appendBattleTurn(battle.battleView.turnNumber,battle.currentSkill.skillId,battle.serialize(),battle.battleView.timer/1000,battle.battleId2);
							
							battle.creatureA.setUpdateWithDelay(1.5f,true);
							
							battle.background.schedule(2, (0.0f));
							
							battle.battleOver = true;
						}
						return;
					}
					// The server has no result yet; the turn is resent with the "_decidedFirst"
					// suffix after 0.3 s, and task 2 is scheduled 2 s out instead of immediately.
					if(String.valueOf(battle.creatureA.turnLog).contains("requestlater"))
					{
							battle.battleId2 = "_decidedFirst";
							
							if(String.valueOf(battle.creatureA.turnLog).equals("requestlaterwaitforexecution"))
								battle.battleId2+="_waitedForExecution";

							battle.creatureA.setRequestType("Request");
							battle.creatureA.appendBattleTurn(battle.battleView.turnNumber,battle.currentSkill.skillId,battle.serialize(),battle.battleView.timer/1000,battle.battleId2);
							battle.creatureA.setUpdateWithDelay(0.3f,true);
							
							battle.background.schedule(2, (2.0f));
							
							battle.battleOver = true;
							return;
					}
					
					// A real result arrived, so the request-later suffix must not be sent with the
					// next turn.
					battle.battleId2 = "";
					
					battle.inputLocked = false;
					// playback delay shrinks as the battle goes on
					float delay = 2.5f;
					int currentTurn = battle.battleView.turnNumber;
					if(currentTurn >= 4)
						delay-=0.5f;
					if(currentTurn >= 7)
						delay-=0.5f;
					if(battle.dragonIndex > 5)
						delay-=0.5f;
					if(battle.dragonIndex > 15)
						delay-=0.5f;
					
					battle.background.schedule(5,(delay));
					
					// applyStats runs before turnNumber is incremented, so it still sees the
					// number of the turn just played.
					battle.applyStats();

					// Incremented before the log is split, so the search below looks for the
					// marker of the following turn.
					battle.battleView.turnNumber++;
					battle.turnStarted = false;
					battle.pendingFlag = false;
					
					battle.currentSkill = battle.activeTurn = battle.skillSlots[0];
					
					battle.battleView.sprites[battle.buttonViewIndices[15]].setVisible(false);
					battle.battleView.sprites[battle.buttonViewIndices[16]].setVisible(false);
					
					battle.effectSelecting = false;

					battle.canSelect = false;
					
					// Places defenderSlot up and to the left of the current skill sprite by 18% of
					// its size: a 100-wide sprite at x 200 puts it at x 182.
					battle.battleView.sprites[battle.defenderSlot].setPosition(battle.battleView.sprites[battle.currentSkill.spriteIndex].getPosX()-(Math.round(battle.battleView.sprites[battle.currentSkill.spriteIndex].getSpriteWidth()*0.18f)),battle.battleView.sprites[battle.currentSkill.spriteIndex].getPosY()-(Math.round(battle.battleView.sprites[battle.currentSkill.spriteIndex].getSpriteHeight()*0.18f)));
					battle.battleView.sprites[battle.defenderSlot].setVisible(true);
					
					battle.battleView.sprites[battle.attackerSlot].setVisible(false);
					
					battle.playerDragonData = battle.creatureA.playerDragonData;
					battle.effectStats = battle.creatureA.effectStats;
					
					// The new stats go into the turn* fields, leaving health and mana to the
					// playback that follows.
					battle.battleView.turnHealth = battle.creatureA.dragonStats[0];
					battle.battleView.turnMana = battle.creatureA.dragonStats[1];
					battle.battleView.turnMaxHealth = battle.creatureA.dragonStats[2];
					battle.battleView.turnMaxMana = battle.creatureA.dragonStats[3];
					
					if(battle.playerDragonData == null)
						battle.playerDragonData = new HashMap<String, String[]>();
					if(battle.effectStats == null)
						battle.effectStats = new HashMap<String, String[]>();
					
					Log2.logVerbose("DOWNLOADED TURNS: ",battle.creatureA.turnLog);
					
					String turnsToExecute;
					int nextTurnIndex;
					
					// Splits the log at the next turn's marker: with turnNumber now 3, everything
					// before "_TURN:3" is played now and battleLog keeps "_TURN:3" onward; without
					// that marker the whole log is played and battleLog becomes empty.
					if(!(battle.battleLog = String.valueOf(battle.creatureA.turnLog)).contains("_TURN:"+(battle.battleView.turnNumber)))
					{
						nextTurnIndex = battle.battleLog.length();
					}
					else
					{
						nextTurnIndex = battle.battleLog.indexOf("_TURN:"+(battle.battleView.turnNumber));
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
					if(!battle.creatureA.turnLog.contains("_END") && battle.conceded)
					{
						battle.creatureA.setRequestType("Request");
						battle.creatureA.appendBattleTurn(battle.battleView.turnNumber,battle.currentSkill.skillId,battle.serialize(),battle.battleView.timer/1000,battle.battleId2);
						battle.creatureA.setUpdateWithDelay(1.5f,true);
						
						battle.background.schedule(2, (StartScreen.uiScale+1.5f));
						
						battle.turnStarted = true;
						battle.battleOver = true;
					}
					else
					if(!playerTurn.contains("_END"))
					{
						battle.creatureA.setResumed(false);
						
						if(!battle.battleLog.contains("_TURN:"))
						{
							battle.background.schedule(3,(2.5f));
						}
					}
					else
					{
						// Battle has ended: task 4 is scheduled 2.5 s out to handle the end.
						battle.battleOver = true;
						
						battle.background.schedule(4,(2.5f));
						
						battle.creatureA.setResumed(false);
					}
					
					// The remaining turn time comes from the TIMER field and stays 0 when the log
					// has none.
					int timerValue = 0;
					if(battle.creatureA.turnLog.contains("TIMER"))
					{
						timerValue = Integer.valueOf(TextParser.getField(battle.creatureA.turnLog,"TIMER",0)).intValue();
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
						battle.battleView.playerSkill = String.valueOf(slot1);
						battle.battleView.opponentSkill = String.valueOf(slot2);
					}
					else
					{
						battle.battleView.playerSkill = String.valueOf(slot2);
						battle.battleView.opponentSkill = String.valueOf(slot1);
					}

					// mana cost of the skill the player used this turn
					String usedSkill = TextParser.getFieldExcluding(battle.battleView.playerSkill, "_SKILL", 0, "_");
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
					if(battle.battleView.lastTurn != battle.battleView.turnNumber-1)
					{
						battle.battleView.mana-= manaCost;
						battle.battleView.displayMana-= manaCost;
						battle.updateManaBar();
					}
					else
					if(!String.valueOf(battle.battleView.lastSkill).equals(String.valueOf(usedSkill)))
					{
						battle.battleView.mana-= manaCost;
						battle.battleView.displayMana-= manaCost;
						// lastSkill must be present in playerDragonData here, or the index lookup
						// fails.
						String lastskilldata = battle.playerDragonData.get(battle.battleView.lastSkill)[15];
						
						battle.battleView.mana+= Float.valueOf(lastskilldata);
						battle.battleView.displayMana+= Float.valueOf(lastskilldata);
						battle.updateManaBar();
					}
					
					// Only when this is the last queued turn and the player is frozen is grayscale
					// switched off.
					if(!battle.battleLog.contains("_TURN:") && battle.battleView.playerSkill.contains("_FROZEN"))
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
						battle.battleView.playerContinuous = String.valueOf(slot1);
						battle.battleView.opponentContinuous = String.valueOf(slot2);
					}
					else
					{
						battle.battleView.playerContinuous = String.valueOf(slot2);
						battle.battleView.opponentContinuous = String.valueOf(slot1);
					}

					// A missing _MANAREG field becomes "0", so the Float.valueOf call below always
					// gets a number.
					battle.battleView.playerMana = TextParser.getField(battle.battleView.playerSkill, "_MANAREG", 0);
					battle.battleView.opponentMana = TextParser.getField(battle.battleView.opponentSkill, "_MANAREG", 0);
					if(battle.battleView.playerMana.equals(""))
						battle.battleView.playerMana = "0";
					if(battle.battleView.opponentMana.equals(""))
						battle.battleView.opponentMana = "0";
					
					// The displayed mana is the real mana plus this turn's regeneration.
					battle.battleView.displayMana = battle.battleView.mana + Float.valueOf(battle.battleView.playerMana);
						
					// Skill availability is not refreshed while a concession is still awaiting the
					// server's "_END".
					if(battle.creatureA.turnLog.contains("_END") || !battle.conceded)
					{
						battle.updateSkillAvailability();
					}

					// Battle end: points are requested after 1.5 s and task 2 is scheduled at
					// uiScale + 1.5 s to pick up that result.
					if(playerTurn.contains("_END"))
					{
						battle.battleEnded = true;
						battle.creatureA.setRequestType("Request");
						battle.creatureA.requestPoints();
						battle.creatureA.setUpdateWithDelay(1.5f,true);
						
						battle.background.schedule(2, (StartScreen.uiScale+1.5f));
						
						// The winner comes from the player's segment: "_VICTORY" means the player
						// won, "_DEFEAT" means the opponent won, and neither means a draw.
						battle.winner = battle.battleView.playerSkill.contains("_VICTORY") ? "player":battle.battleView.playerSkill.contains("_DEFEAT") ? "opponent":"draw"; 
						
						// The end reason is checked in priority order, so a learned skill outranks
						// a level-up, which outranks plain experience gained or lost.
						if(battle.battleView.playerSkill.contains("_REWARD_SKILL"))
						{
							battle.endReason = "skilllearned";
							battle.leveledUp = true;
						}
						else
						if(battle.battleView.playerSkill.contains("_LEVELUP"))
							battle.endReason = "levelup";
						else
						if(battle.battleView.playerSkill.contains("_VICTORY"))
							battle.endReason = "expgained";
						else
						if(battle.battleView.playerSkill.contains("_DEFEAT"))
							battle.endReason = "explost";

						// Rewards and level-ups for both sides are read only when the player's
						// turn text carries a reward.
						if(playerTurn.contains("_REWARD"))
						{
							battle.battleView.opponentReward = TextParser.getField(battle.battleView.opponentSkill, "_REWARD", 0);
							if(battle.battleView.opponentSkill.contains("_LEVELUP"))
								battle.battleView.opponentLevelUp = TextParser.getField(battle.battleView.opponentSkill, "_LEVELUP", 0);
							
							battle.battleView.playerReward = TextParser.getField(battle.battleView.playerSkill, "_REWARD", 0);
							if(battle.battleView.playerSkill.contains("_LEVELUP"))
								battle.battleView.playerLevelUp = TextParser.getField(battle.battleView.playerSkill, "_LEVELUP", 0);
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

							 res.putInt("reward", Integer.valueOf(battle.battleView.playerReward));

							 // timetorate is true only when activeCount is exactly 5 and a skill
							 // was learned in this battle.
							 res.putBoolean("timetorate", (battle.activeCount==5 && battle.leveledUp));

							data.putExtras(res);
							battle.setResult(RESULT_OK,data);
					}
					else
					{
						// The turn timer is reset only while the battle continues.
						battle.battleView.timer = timerValue;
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
					battle.setAllFlags(false);
					
					if (conn)
					{
						
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount < 5)
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.requestPoints();
							battle.creatureA.setUpdateWithDelay(0.2f+battle.creatureA.retryCount*0.45f,true);
						}
						else
						if(String.valueOf(battle.creatureA.errorCode).equals("AUTHENTICATION_FAILED") && battle.creatureA.retryCount >= 5)
						{
							battle.creatureA.setResumed(false);
							
							battle.finished2 = true;
							
							battle.onPause();
							AppRestarter.restartApp(battle);
							return;
						}
						else
						if(reason.contains("FAIL_client"))
						{
							battle.creatureA.setRequestType("Request");
							battle.creatureA.requestPoints();
							if(!reason.contains("FAIL_client_broken"))
								battle.creatureA.setUpdateWithDelay(1.5f,true);
							else
								battle.creatureA.setUpdateWithDelay(0.5f,true);
						}
						else
						{
							battle.creatureA.setResumed(false);
							
							battle.finished2 = true;
							return;
						}

						// Shared by both retry branches above: task 2 runs at once and the flags
						// are set again.
						battle.background.schedule(2, (0.0f));
						
						battle.setAllFlags(true);
						return;
					}
					else
					{
						// Points arrived, so the battle counts as finished.
						battle.finished2 = true;
					}
					
					// Reached only on success; every failure path has already returned.
					battle.creatureA.setResumed(false);
				}
		}
	}
}
