/*
 * Loads the dragon's inventory, mood and hunger on first focus, lists each occupied cell as a
 * tappable row, and sends a feed request that carries the inventory with the chosen cell zeroed
 * plus that cell's code. Two ServerThread clients run side by side: feedClient, answered by
 * FeedHandler, and pvpClient, answered by PvpMonitorHandler, which keeps a challenge poll going
 * and raises a popup that TimerHandler counts down. The resumed, loaded and inputLocked flags gate
 * touches and requests, and inputLocked stays set while a feed or challenge answer is outstanding.
 * onPause and exitScreen stop the clients, wait briefly for them, and drop queued handler
 * messages.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;

/**
 * Shows the dragon's inventory and feeds it the chosen food. Started from HomeDefault with no
 * extras. Inventory cells hold the quality digit followed by the item id, as the hunt results do in
 * Explore; 0 is an empty cell. Like the other home screens it polls the PvP monitor for challenges.
 */
public class HomeFeed extends Activity {
    /**
     * Each client has its own handler: feedClient replies go to FeedHandler and pvpClient replies
     * to PvpMonitorHandler; both stay null until the first window focus after a resume.
     */
    ServerThread feedClient, pvpClient;
    /**
     * Pages of cells, taken from feedClient.inventory on each successful reply; a cell of 3105 is
     * quality 3 of item "105", and zero or negative cells are skipped when listing.
     */
    int[][] inventory = new int[0][0];
    /**
     * Page and slot of the tapped row, or -1 for none; showInventory resets both, so every reload
     * clears the selection.
     */
    int selectedPage = -1, selectedSlot = -1;
    /**
     * resumed is set at the end of onResume and cleared on pause or exit, loaded marks that the
     * clients were started, and inputLocked blocks feed and challenge buttons while a request
     * waits for its reply.
     */
    volatile boolean resumed = false, loaded = false, inputLocked = false;
    BitmapLoader bitmapLoader = new BitmapLoader();
    private final FeedHandler feedHandler = new FeedHandler(this);
    private final PvpMonitorHandler pvpHandler = new PvpMonitorHandler(this);
    private final TimerHandler timerHandler = new TimerHandler(this);
    /**
     * Time left on the challenge popup in milliseconds; TimerHandler takes 1000 off per tick, and
     * onResume restarts the ticks only while it is above zero.
     */
    int countdownMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated from saved state, GameInitializer runs again before the
        // layout and the StartScreen fonts are used.
        if (savedInstanceState != null) {
            GameInitializer.initialize(this, true);
        }
        setContentView(R.layout.activity_home_feed);

        ((TextView) findViewById(R.id.feed_iteminfo)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.feed_hunger)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.feed_challengetext)).setTypeface(StartScreen.semiboldFont);
        ((TextView) findViewById(R.id.feed_challengetimer)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.buttonaccept)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.buttondecline)).setTypeface(StartScreen.primitiveFont);

        // One listener serves all five buttons and tells them apart by view id.
        ButtonTouchListener listener = new ButtonTouchListener();
        findViewById(R.id.buttonclose).setOnTouchListener(listener);
        findViewById(R.id.buttoninfo).setOnTouchListener(listener);
        findViewById(R.id.buttonfeed).setOnTouchListener(listener);
        findViewById(R.id.buttonaccept).setOnTouchListener(listener);
        findViewById(R.id.buttondecline).setOnTouchListener(listener);
        // Hunger is shown from stored preferences right away, before any server reply arrives.
        showHunger();
    }

    /**
     * The back key is ignored, so the close button is the only way out, and it goes through
     * exitScreen to stop both clients.
     */
    @Override
    public void onBackPressed() {
        //Do nothing.
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per load: resumed must already be set by onResume, and loaded keeps later
        // focus changes from starting more clients until exitScreen clears it.
        if (resumed && !loaded) {
            feedClient = new ServerThread(this, feedHandler);
            feedClient.start3();
            pvpClient = new ServerThread(this, pvpHandler);
            pvpClient.start3();

            // The first feedClient request asks for items, inventory slots and mood together; its
            // reply fills inventory through FeedHandler.
            feedClient.setRequestType("Request");
            feedClient.appendItems();
            feedClient.appendInventorySlots();
            feedClient.appendMood();
            feedClient.requestUpdate();

            pvpClient.setRequestType("Request");
            pvpClient.appendPvpMonitor();
            pvpClient.requestUpdate();

            // restart and markReady come only after both requests are queued, in the same order
            // onResume uses.
            feedClient.restart();
            pvpClient.restart();
            feedClient.markReady();
            pvpClient.markReady();
            loaded = true;
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so touches are ignored and PvP retries use the longer paused delay while
        // the clients wind down.
        resumed = false;
        if (feedClient != null) feedClient.stopTimer();
        if (pvpClient != null) pvpClient.stopTimer();
        // Gives the clients up to 500 ms, shared between both, to finish before they are paused.
        waitForClients(500);
        if (feedClient != null) feedClient.pause();
        if (pvpClient != null) pvpClient.pause();
        // Stops the countdown ticks; countdownMs keeps its value so onResume can carry on from it.
        timerHandler.removeMessages(1);
        if (StartScreen.soundManager != null) StartScreen.soundManager.fadeSound("music", 3.0f, 0.0f, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume only the PvP poll is queued again; feedClient is restarted without a new
        // request.
        if (feedClient != null) {
            feedClient.restart();
            feedClient.markReady();
        }
        if (pvpClient != null) {
            pvpClient.restart();
            pvpClient.setRequestType("Request");
            pvpClient.appendPvpMonitor();
            pvpClient.markReady();
        }
        // Picks the countdown up again one second later if a challenge was still showing when the
        // screen paused.
        if (countdownMs > 0) timerHandler.sendEmptyMessageDelayed(1, 1000);
        if (StartScreen.soundManager != null) {
            if (!StartScreen.soundManager.isPlayingResource("music", "cave")) {
                StartScreen.soundManager.playSound("music", "cave", 3.0f, 0.35f, false, 0);
            } else {
                StartScreen.soundManager.fadeSound("music", 3.0f, 0.35f, false);
            }
        }
        // A lock left from before the pause is released, and resumed is set last so
        // onWindowFocusChanged can then load the clients.
        inputLocked = false;
        resumed = true;
    }

    /**
     * Checks every 10 ms while a client or its connection reports running, taking from one shared
     * budget, so with 500 the two clients together wait at most about 500 ms.
     */
    private void waitForClients(int timeout) {
        if (feedClient != null) while ((feedClient.running || feedClient.connection.running) && timeout > 0) {
            SystemClock.sleep(10);
            timeout -= 10;
        }
        if (pvpClient != null) while ((pvpClient.running || pvpClient.connection.running) && timeout > 0) {
            SystemClock.sleep(10);
            timeout -= 10;
        }
    }

    /** Stops both clients and closes the screen. */
    protected void exitScreen() {
        resumed = false;
        if (feedClient != null) feedClient.pause();
        if (pvpClient != null) pvpClient.pause();
        waitForClients(1000);
        // Removing message 1 from every handler keeps a queued reply or tick from running against
        // the finished activity.
        feedHandler.removeMessages(1);
        pvpHandler.removeMessages(1);
        timerHandler.removeMessages(1);
        if (feedClient != null) feedClient.shutdown();
        if (pvpClient != null) pvpClient.shutdown();
        loaded = false;
        finish();
    }

    private void showHunger() {
        SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
        ((TextView) findViewById(R.id.feed_hunger)).setText(String.valueOf(MathUtil.roundTo(prefs.getFloat("hunger", 0), 2)) + "%");
    }

    /** Fills the inventory list with one row per occupied cell. */
    private void showInventory() {
        LinearLayout list = (LinearLayout) findViewById(R.id.feed_inventory);
        list.removeAllViews();
        // Any earlier selection is dropped because the rows it pointed at are rebuilt.
        selectedPage = selectedSlot = -1;
        // Icons are 50 dp square, e.g. 150 px at 480 dpi.
        int size = DensityUtils.dpToPx(50);
        for (int page = 0; page < inventory.length; page++) {
            for (int slot = 0; slot < inventory[page].length; slot++) {
                if (inventory[page][slot] <= 0) continue;
                String code = String.valueOf(inventory[page][slot]);
                // The first digit is the quality and the rest is the item id, so a cell must have
                // at least two digits to name an item.
                StoredItem item = new StoredItem(this, code.substring(1));
                item.setQuality(Integer.valueOf(code.substring(0, 1)));

                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                ImageView image = new ImageView(this);
                // The drawable is looked up at run time by the item's image name.
                int resId = getResources().getIdentifier(item.getImageName(), "drawable", StartScreen.packageName);
                Bitmap bitmap = bitmapLoader.loadBitmap(resId, size, size);
                image.setImageBitmap(bitmap);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
                TextView label = new TextView(this);
                label.setTypeface(StartScreen.semiboldFont);
                label.setText(item.getName() + " (" + item.getQualityName() + ")");
                row.addView(label);

                // Final copies for the click listener, which cannot read the loop variables.
                final int p = page, s = slot;
                final StoredItem shown = item;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a request is outstanding.
                        if (inputLocked) return;
                        StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundSelect, 0.7f);
                        LinearLayout parent = (LinearLayout) findViewById(R.id.feed_inventory);
                        // Clears the highlight on every row before marking the tapped one with
                        // translucent white.
                        for (int i = 0; i < parent.getChildCount(); i++) parent.getChildAt(i).setBackgroundColor(0);
                        v.setBackgroundColor(0x40FFFFFF);
                        selectedPage = p;
                        selectedSlot = s;
                        ((TextView) findViewById(R.id.feed_iteminfo)).setText(shown.getName() + "\n" + shown.getRarity() + " " + shown.getCategory() + "\n" + shown.getInfo());
                    }
                });
                list.addView(row);
            }
        }
    }

    /** Sends the selected food: the inventory without it, the food itself, then reloads items. */
    private void feedSelected() {
        // Without a tapped row nothing is sent.
        if (selectedPage < 0) {
            StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundError, 0.7f);
            ((TextView) findViewById(R.id.feed_iteminfo)).setText("Choose a food first.");
            return;
        }
        // Each page is cloned so inventory stays as the server last reported it until a reply
        // replaces it; a failed feed therefore leaves the shown list unchanged.
        int[][] update = new int[inventory.length][];
        for (int i = 0; i < inventory.length; i++) update[i] = inventory[i].clone();
        // The food is sent as the full cell code, quality digit included.
        String[] foodFed = {String.valueOf(inventory[selectedPage][selectedSlot])};
        update[selectedPage][selectedSlot] = 0;

        // Stays locked until FeedHandler handles the reply.
        inputLocked = true;
        // The same request reloads items, slots and mood, so the reply that confirms feeding also
        // redraws the list.
        feedClient.setRequestType("Request");
        feedClient.appendFeed(update, foodFed, 1);
        feedClient.appendItems();
        feedClient.appendInventorySlots();
        feedClient.appendMood();
        feedClient.requestUpdate();
    }

    private void hideChallenge() {
        // Zeroing countdownMs keeps onResume from restarting the ticks after the popup is gone.
        countdownMs = 0;
        timerHandler.removeMessages(1);
        findViewById(R.id.feed_challenge).setVisibility(View.GONE);
    }

    public class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only when the finger lifts and consumes every event, so no button works until
            // the clients are loaded and the screen is resumed.
            if (event.getAction() != MotionEvent.ACTION_UP || !resumed || !loaded) return true;
            int id = v.getId();
            if (id == R.id.buttonclose) {
                StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundBack, 0.7f);
                exitScreen();
            } else if (id == R.id.buttoninfo) {
                StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundInfo, 0.7f);
                String text = "";
                // Builds the help text from the manual's "feed_info" lines, skipping empty ones.
                for (String line : StartScreen.stringArrayCache.get("feed_info")) {
                    if (!String.valueOf(line).equals("")) text += line + "\n";
                }
                ((TextView) findViewById(R.id.feed_iteminfo)).setText(text);
            } else if (inputLocked) {
                return true;
            } else if (id == R.id.buttonfeed) {
                feedSelected();
            } else if (id == R.id.buttonaccept) {
                // The bet is the client's default; a challenge needs at least that many battle points.
                if (getSharedPreferences("StoredInfo", MODE_PRIVATE).getInt("battlepoints", 0) >= pvpClient.pvpResponse) {
                    StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundAccept, 0.7f);
                    inputLocked = true;
                    // Accepting hides the popup and sends "accept"; PvpMonitorHandler then follows
                    // the battle setup.
                    hideChallenge();
                    pvpClient.setRequestType("Request");
                    pvpClient.appendPvpResponse("accept");
                    pvpClient.requestUpdate();
                } else {
                    StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundError, 0.7f);
                    ((TextView) findViewById(R.id.feed_challengetext)).setText("Not enough battle points.");
                }
            } else if (id == R.id.buttondecline) {
                StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundDecline, 0.7f);
                // Declining hides the popup and sends "decline"; the reply returns the client to
                // polling.
                inputLocked = true;
                hideChallenge();
                pvpClient.setRequestType("Request");
                pvpClient.appendPvpResponse("decline");
                pvpClient.requestUpdate();
            }
            return true;
        }
    }

    /** Replies to the inventory load and to feeding. */
    private static class FeedHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public FeedHandler(HomeFeed f) { feedRef = new WeakReference<HomeFeed>(f); }

        @Override
        public void handleMessage(Message message) {
            // The activity may be gone when a reply arrives; the weak reference then yields null
            // and the reply is dropped.
            HomeFeed feed = feedRef.get();
            if (feed == null) {
                return;
            }
            String trigger = message.getData().getString("trigger");
            DebugLog.logVerbose("Trigger:", trigger);
            if (!trigger.contains("FAIL")) {
                // The client's inventory is taken over as is; showInventory then rebuilds the rows
                // and clears the selection.
                feed.inventory = feed.feedClient.inventory;
                feed.showInventory();
                feed.showHunger();
                // Only feed replies carry results, shown as their non-empty lines.
                if (trigger.contains("_feed")) {
                    String text = "";
                    for (String line : feed.feedClient.feedResults) {
                        if (line != null && !line.equals("")) text += line + "\n";
                    }
                    ((TextView) feed.findViewById(R.id.feed_iteminfo)).setText(text);
                }
                feed.inputLocked = false;
                feed.feedClient.setResumed(false);
            } else if (!String.valueOf(feed.feedClient.authResult).equals("AUTHENTICATION_FAILED") || feed.feedClient.defaultRetries < 5) {
                // A failed feed is not sent again, so no food is eaten twice; the inventory is
                // loaded again instead.
                if (trigger.contains("_feed")) {
                    ((TextView) feed.findViewById(R.id.feed_iteminfo)).setText("Could not reach the server, please try again.");
                }
                feed.feedClient.setRequestType("Request");
                feed.feedClient.appendItems();
                feed.feedClient.appendInventorySlots();
                feed.feedClient.appendMood();
                // Queues the reload after a 1.5 delay instead of sending at once.
                feed.feedClient.setUpdateWithDelay(1.5f, true);
            } else {
                // Giving up unlocks input so the player can try again.
                feed.inputLocked = false;
                feed.feedClient.setResumed(false);
            }
        }
    }

    /** Polls for challenges and answers them, as the other home screens do. */
    private static class PvpMonitorHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public PvpMonitorHandler(HomeFeed f) { feedRef = new WeakReference<HomeFeed>(f); }

        @Override
        public void handleMessage(Message message) {
            HomeFeed feed = feedRef.get();
            if (feed == null) {
                return;
            }
            String trigger = message.getData().getString("trigger");
            DebugLog.logVerbose("Trigger:", trigger);
            if (trigger.contains("FAIL")) {
                // Same stop rule as FeedHandler: a failed authentication after 5 or more retries
                // ends polling.
                if (String.valueOf(feed.pvpClient.authResult).equals("AUTHENTICATION_FAILED") && feed.pvpClient.defaultRetries >= 5) {
                    feed.inputLocked = false;
                    feed.pvpClient.setResumed(false);
                    return;
                }
                feed.pvpClient.setRequestType("Request");
                // A failed challenge answer is resent with the client's declineText; a failed poll
                // is simply polled again.
                if (trigger.contains("_pvpresponse")) {
                    feed.pvpClient.appendPvpResponse(feed.pvpClient.declineText);
                } else {
                    feed.pvpClient.appendPvpMonitor();
                }
                // The delay is 2.0 while resumed and 2.0 + 3.0 = 5.0 while paused.
                feed.pvpClient.setUpdateWithDelay(2.0f + ((feed.resumed ? 0.0f : 1.0f) * 3.0f), true);
            } else if (trigger.contains("_pvpresponse")) {
                String result = String.valueOf(feed.pvpClient.concedeResult);
                // While the server reports "creatingbattle", the client keeps asking with
                // "waitingforbattle" every 1.5.
                if (result.equals("creatingbattle")) {
                    feed.pvpClient.setRequestType("Request");
                    feed.pvpClient.appendPvpResponse("waitingforbattle");
                    feed.pvpClient.setUpdateWithDelay(1.5f, true);
                    return;
                } else if (result.equals("created")) {
                    Intent battle = new Intent(feed, Battle.class);
                    battle.putExtra("mode", "LOADBATTLE");
                    feed.startActivity(battle);
                    feed.exitScreen();
                    return;
                }
                // Any other answer returns to polling after 3.0 and unlocks input.
                feed.pvpClient.setRequestType("Request");
                feed.pvpClient.appendPvpMonitor();
                feed.pvpClient.setUpdateWithDelay(3.0f, true);
                feed.inputLocked = false;
            } else {
                String pvpLog = String.valueOf(feed.pvpClient.pvpLog);
                // A poll that timed out or reported ERROR is simply sent again.
                if (pvpLog.contains("timeout") || pvpLog.equals("ERROR")) {
                    feed.pvpClient.setRequestType("Request");
                    feed.pvpClient.appendPvpMonitor();
                    feed.pvpClient.setUpdateWithDelay(2.0f + ((feed.resumed ? 0.0f : 1.0f) * 3.0f), true);
                } else if (pvpLog.contains("_CHALLENGED")) {
                    StartScreen.screenAnimator.play(StartScreen.screenAnimator.soundChallenge, 0.7f);
                    // Fields are read from the log by name; only "arena" and "friendly" fill the
                    // text, and any other type leaves it empty.
                    String type = MessageParser.getField(pvpLog, "_TYPE", 0);
                    String text = "";
                    if (String.valueOf(type).equals("arena")) {
                        text = "Challenger from the Arena!\nDifficulty: " + MessageParser.getField(pvpLog, "_DIFFICULTY", 0);
                    } else if (String.valueOf(type).equals("friendly")) {
                        text = MessageParser.getField(pvpLog, "_USERNAME", 0) + " challenges you to a duel!";
                    }
                    ((TextView) feed.findViewById(R.id.feed_challengetext)).setText(text);
                    // _TIMER must parse as an int, or Integer.valueOf throws here; TimerHandler
                    // treats it as milliseconds.
                    feed.countdownMs = Integer.valueOf(MessageParser.getField(pvpLog, "_TIMER", 0));
                    feed.findViewById(R.id.feed_challenge).setVisibility(View.VISIBLE);
                    // Removing a pending tick first keeps a second challenge from running two
                    // countdowns at once.
                    feed.timerHandler.removeMessages(1);
                    feed.timerHandler.sendEmptyMessage(1);
                }
                feed.pvpClient.setResumed(false);
            }
        }
    }

    /** Counts the challenge down once a second; at the end the popup closes and polling resumes. */
    private static class TimerHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public TimerHandler(HomeFeed f) { feedRef = new WeakReference<HomeFeed>(f); }

        @Override
        public void handleMessage(Message message) {
            HomeFeed feed = feedRef.get();
            if (feed == null) {
                return;
            }
            // Integer division truncates toward zero, so 3000 shows 3, 2, 1, 0 on four ticks and
            // the fifth, at -1000, gives -1 and closes the popup; 2500 shows 2, 1, 0, 0 before
            // closing.
            int seconds = feed.countdownMs / 1000;
            ((TextView) feed.findViewById(R.id.feed_challengetimer)).setText(String.valueOf(Math.max(seconds, 0)));
            if (seconds < 0) {
                feed.hideChallenge();
                // Polling restarts after the countdown unless pvpClient.moodPending is set.
                if (!feed.pvpClient.moodPending) {
                    feed.pvpClient.setRequestType("Request");
                    feed.pvpClient.appendPvpMonitor();
                    feed.pvpClient.setUpdateWithDelay(2.0f, true);
                }
                return;
            }
            feed.countdownMs -= 1000;
            // The next tick comes one second later, through this same handler.
            sendEmptyMessageDelayed(1, 1000);
        }
    }
}
