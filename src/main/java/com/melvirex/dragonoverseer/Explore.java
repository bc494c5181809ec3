/*
 * Runs the hex-map exploration screen. setupScene builds the hexagon grid, the dragon, the HUD
 * buttons, a 20-slot result list and the popups as one array of sprites, using the integer ids
 * that initLayout assigns, and fills them in later from server replies. On the first window focus,
 * onWindowFocusChanged starts a scheduler and two server threads and queues a combined MAPDATA
 * request. ServerHandler then chains the map, the food map, the npc map and the pvp monitor, while
 * PvpHandler polls for challenges and slides the challenge popup in and out. The touch listener
 * sorts each gesture into a mode kept in touchMode, and HuntHandler writes hunt and battle results
 * into the rotating slot list and updates the challenge countdown. Zooming rebuilds the scene at a
 * new scale: restartWithScale snapshots the state into savedState, and restoreState applies it
 * again.
 */
package com.melvirex.dragonoverseer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Every sprite here is addressed by an integer id into exploreView.sprites, and the ids are
 * assigned in contiguous blocks by initLayout. The four handlers below reach back into this
 * activity only through weak references, so each of their callbacks first checks that the activity
 * still exists.
 */
public class Explore extends GameBaseActivity {

    /**
     * Popup for npc encounters with the leave and attack options. It is built on popupIds[2] and
     * optionIds[2], filled by showEncounterInfo and read by the touch listener through touchAt and
     * touchItem.
     */
    PopupFrame encounterPopup;
    /**
     * Popup that describes a tapped result slot. It is built on popupIds[0] and optionIds[0],
     * filled by showItemInfo, and hidden again by closeFirstPopup on every finger lift.
     */
    PopupFrame itemPopup;
    /**
     * Shared slot for two filters: setupScene stores the dragon skin filter here, and exitWhenIdle
     * and the _UPDATEANDQUIT reply later replace it with the saturation filters used on the close
     * and info buttons.
     */
    ColorMatrixColorFilter colorFilter;
    /**
     * Player created with one stream, kept apart from soundPlayer and used for the looping
     * movement sound of navigation drags. initSounds releases the previous one before replacing
     * it.
     */
    SoundPlayer sounds;
    /**
     * Becomes true once terrain has been loaded, either by restoreState or by a _MAPDATA reply.
     * Until then the touch listener ignores map drags and slot taps, and exitWhenIdle exits at
     * once instead of sending UPDATEANDQUIT.
     */
    volatile boolean mapLoaded = false;
    /**
     * Set while the result list is being dragged in item mode. The next touch-down that misses
     * every slot calls resetItemSlots to snap the list back, and HUNT results and reload replies
     * clear the flag.
     */
    boolean itemsScrolling = false;
    /**
     * Gate for a single gesture. It is set to true on touch-down and on lift, and cleared as soon
     * as an overlay (the rate prompt, the challenge popup or the encounter popup) takes the touch,
     * so the later checks in the same event are skipped.
     */
    boolean canTouch = true;
    /**
     * Lets the looped movement sound start only once per navigation drag. It is cleared on every
     * finger lift.
     */
    boolean isPanning = false;
    /**
     * Set from the battle activity's "timetorate" extra. While it is true the rate prompt
     * (buttonIds[8]) is drawn and takes every touch-down, move and lift until one of its zones
     * dismisses it.
     */
    boolean timeToRate = false;
    /**
     * Chooses the zoom-out cap: while true, zooming out is allowed below 1200 hexagons, otherwise
     * below 350.
     */
    boolean isLargeGrid = true;
    /**
     * Static, so it outlives recreated activities. onConfigurationChanged updates it, and onCreate
     * reads it to decide whether a recreated activity must initialise again.
     */
    static boolean isLandscape = true;
    /**
     * Counts taps on the rate prompt's "later" zone. The value goes 0, 1, 2, 3, and the tap that
     * finds it at 3 dismisses the prompt and resets it to 0, so the fourth such tap closes the
     * prompt.
     */
    int rateCounter = 0;
    /**
     * Nine sprite ids that follow the dragon: 0 the navigation pad, 1 close, 2 retry, 3 back, 4
     * the HUD asset strip, 5 zoom in, 6 zoom out, 7 info and 8 the rate prompt.
     */
    int[] buttonIds = new int[9];
    /**
     * Centre of the navigation pad in screen pixels, computed in setupScene. The direction and
     * speed of a navigation drag are measured from this point.
     */
    int navCenterX;
    int navCenterY;
    /**
     * Twenty sprite ids for the result list, starting right after buttonIds[8]. They run parallel
     * to slotItems.
     */
    int[] slotIds = new int[20];
    /**
     * Per-hex result codes from the server's last movement or quit reply. ServerHandler handles 0,
     * -2, -3 and -4 in the movement loop, and checks only index 0 for the quit reply.
     */
    int[] movementResults;

    /**
     * The item of the slot under the last touch-down, shown by showItemInfo.
     */
    StoredItem selectedItem;
    /**
     * Ring buffer parallel to slotIds, indexed by lastSlot. An entry stays null until HuntHandler
     * fills it, and setupScene(true) uses the non-null entries to rebuild the slots after a zoom.
     */
    StoredItem[] slotItems = new StoredItem[20];
    /**
     * Index of the newest filled slot. It starts at 19, so the first HUNT result advances it to
     * (19 + 1) % 20 = 0 and lands in slot 0.
     */
    int lastSlot = 19;
    /**
     * Slot backgrounds that are reused through replaceBitmap: success for items and victories,
     * fail for losses, full bags and escapes.
     */
    Bitmap successBackground;
    Bitmap failBackground;

    /**
     * The activity itself, used to read the package name and to build intents from inside the
     * touch listener.
     */
    Context appContext;

    /**
     * Scale applied to map graphics. On first focus it is 0.25, 0.5 or 1 depending on screen
     * density; after that the zoom buttons double or halve it, rounded to two decimals.
     */
    float mapScale;
    /**
     * Snapshot written by restartWithScale and read by restoreState. It carries the dragon's
     * target cell and its stats across the scene rebuild.
     */
    Bundle savedState;
    /**
     * Set from System.currentTimeMillis() cast to int. Only the difference between the up time and
     * the down time is used, to tell short taps from presses.
     */
    int touchDownTime;
    int touchUpTime;

    public static boolean initialized;
    /**
     * Slot sprite positions saved by restartWithScale so that setupScene(true) can put the filled
     * slots back where they were.
     */
    Point[] savedSlotPositions;

    /**
     * Cap on the summed per-axis drag speed in dp, set to 200 × scale × 2; for example 200 at
     * scale 0.5 and 400 at scale 1.
     */
    int maxMove = 0;
    /**
     * Multiplier from finger offset to speed, set to scale × 2 × 3; for example 3 at scale 0.5.
     */
    float moveSpeed = 0f;
    /**
     * Raw position at touch-down. Item-list drags move it to the latest position, so each move
     * applies only the new delta. Challenge-popup taps and look-around drags measure from it.
     */
    PointF touchStart = new PointF(0, 0);
    /**
     * Raw position at touch-down that is never moved during the gesture. The tap checks for the
     * info and zoom buttons compare the lift position against it.
     */
    PointF touchPos = new PointF(0, 0);

    /**
     * Ten points that onCreate and restartWithScale reset to zero.
     */
    PointF[] dragPoints = new PointF[10];
    /**
     * Screen position that centres the dragon sprite, set at the end of setupScene and passed to
     * loadTerrain.
     */
    Point mapOrigin = new Point(0, 0);
    /**
     * The dragon's engine origin at touch-down. Look-around drags add the clamped finger offset to
     * it.
     */
    Point dragStartPlayerPos = new Point(0, 0);
    /**
     * View offset slot 0 at touch-down. Look-around passes it, plus the same offset, to setLimit.
     */
    Point dragStartView = new Point(0, 0);

    /**
     * Pending moves carried across a rescale: restartWithScale copies the engine's array reference
     * here, and restoreState hands it back.
     */
    int[][] cellMap = new int[50][2];
    /**
     * Where loadMapData reads the map: 0 from the local file "data.txt" under "map", 1 from
     * serverClient. It is set to 0 when the stored entry "mapdownloaded" equals "true".
     */
    int mapSource = 1;
    /**
     * Hexagon columns (x) and rows (y). setupScene recomputes both from the screen size and the
     * terrain chip size, and makes each of them odd.
     */
    Point gridSize = new Point(25, 15);
    /**
     * Cell the dragon starts on: the saved target in restoreState, or the server position in the
     * _MAPDATA reply.
     */
    Point playerStartPos = new Point(0, 0);
    /**
     * Sprite id of the dragon, equal to columns × rows + 1, which leaves the id columns × rows
     * unassigned.
     */
    int dragonIndex;

    /**
     * Hexagon sprite ids with hexIds[col][row] = col × rows + row. This first array, sized from
     * the default 25 × 15, is replaced in initLayout once setupScene knows the real grid.
     */
    int[][] hexIds = new int[gridSize.x][gridSize.y];
    /**
     * Only three entries are assigned: [0] the item popup, [1] the "Dragon Exhausted" notice and
     * [2] the encounter popup.
     */
    int[] popupIds = new int[10];
    /**
     * Option sprite ids per popup. Row 0 belongs to the item popup and row 2 to the encounter
     * popup, and each row holds eight ids.
     */
    int[][] optionIds = new int[5][8];

    /**
     * Set when a touch-down lands on a visible slot. It enables item-mode scrolling and is cleared
     * at the end of every lift that no overlay took.
     */
    boolean itemSelected = false;
    /**
     * Current gesture mode: "", "navigation", "lookaround", "item", "close" or "retry". Touch-down
     * sets it; move and lift branch on it.
     */
    String touchMode = "";
    /**
     * Both this field and drainedExp are read from the same "reward" extra. HuntHandler uses
     * rewardValue as a skill code for battleResult 2 and as experience for battleResult 4.
     */
    int rewardValue = 0;
    /**
     * Shown in the defeat note for battleResult 3.
     */
    int drainedExp = 0;
    /**
     * Code returned by the battle activity, 1 when the extra is missing. 2 and 4 count as
     * victories and remove the fought npc's tint entry, 3 adds a defeat slot, and any value other
     * than 1 posts a HUNT message with catch 0.
     */
    int battleResult = 0;

    /**
     * Four handlers, each holding only a weak reference to this activity. clearHandlerMessages
     * removes their what-1 messages.
     */
    private final HuntHandler huntHandler = new HuntHandler(this);
    private final BusyHandler busyHandler = new BusyHandler(this);
    private final ServerHandler serverHandler = new ServerHandler(this);
    private final PvpHandler pvpHandler = new PvpHandler(this);

    /**
     * Returns the map as a byte[][][]. With mapSource 0 it parses the locally stored JSON with
     * Gson; otherwise it takes serverClient's map data. Both loadTerrain callers pass the result
     * straight on.
     */
    private byte[][][] loadMapData() {
        if (mapSource == 0) {
            UserDataStore userStore = new UserDataStore();
            return new Gson().fromJson(
                    userStore.loadEntryFromFile(this, "map", "data.txt"),
                    byte[][][].class);
        }
        return serverClient.getMapData();
    }

    /**
     * Applies the snapshot from restartWithScale again after the scene has been rebuilt. It
     * follows the same steps as the _MAPDATA branch of ServerHandler, but takes the stats from
     * savedState instead of the server reply and sends no requests, reusing the food and npc maps
     * that serverClient already holds. It must run after setupScene(true), because it writes into
     * sprites that setupScene creates.
     */
    private void restoreState() {
        playerStartPos.x = savedState.getInt("x");
        playerStartPos.y = savedState.getInt("y");

        // Terrain is loaded first, at the new mapScale, with the saved target cell as the start
        // position; the saved stats are written into dragonState after this call.
        exploreView.loadTerrain(gridSize, mapScale, mapOrigin, loadMapData(), playerStartPos, serverClient,
                serverClient.mapWalkable);
        exploreView.engine.dragonState.bonus = savedState.getFloat("mp");
        exploreView.engine.dragonState.hits = savedState.getInt("slots_free");
        exploreView.engine.dragonState.combo = savedState.getInt("slots_total");
        exploreView.engine.dragonState.count = savedState.getInt("gold");
        exploreView.engine.dragonState.speed = savedState.getFloat("lightRadius");
        exploreView.engine.dragonState.baseSpeed = savedState.getFloat("baseLightRadius");
        exploreView.engine.dragonState.multiplier = savedState.getFloat("mpCostFactor");
        exploreView.engine.dragonState.hits = savedState.getInt("slots_free");

        // Gives back the pending-move array taken before the rebuild, so moves queued before the
        // zoom are still sent later.
        exploreView.engine.pendingMoves = cellMap;

        // Active effects from serverClient are applied again here, as in the _MAPDATA reply. Each
        // effect array is read at indices 2 and 1, and effect "104" resets dragonState before
        // starting.
        if (serverClient.effects.containsKey("303")) {
            float[] e = serverClient.effects.get("303");
            exploreView.engine.dragonState.applyMultiplier(e[2], e[1]);
        }

        if (serverClient.effects.containsKey("104")) {
            float[] e = serverClient.effects.get("104");
            exploreView.engine.dragonState.reset();
            exploreView.engine.dragonState.startEffect(e[2], e[1]);
        }

        // Three HUD lines on the asset strip: the MP pool truncated to int, then hits/combo, then
        // count. With bonus 12.7, hits 3 and combo 10, the strip shows "12", "3/10" and the count.
        exploreView.sprites[buttonIds[4]].setTextAt(0, String.valueOf(
                        (int) exploreView.engine.dragonState.bonus), -3607818, 30,
                StartScreen.semiboldFont, 2.0F, 0.0F, 0.16F);
        exploreView.sprites[buttonIds[4]].setTextAt(1, String.valueOf(
                        exploreView.engine.dragonState.hits) + "/" +
                        String.valueOf(exploreView.engine.dragonState.combo),
                -1973791, 30,
                StartScreen.semiboldFont, 0.0F, 0.0F, 0.46F);
        exploreView.sprites[buttonIds[4]].setTextAt(2,
                String.valueOf(exploreView.engine.dragonState.count),
                -532339, 30,
                StartScreen.semiboldFont, 0.0F, 0.0F, 0.8F);

        // Draws the rings around the dragon's cell, with the float speed cast down to a ring
        // count; 2.9 becomes 2.
        exploreView.engine.gridManager.drawRings(exploreView.sprites, 0, 0,
                exploreView.engine.dragonState.cell,
                (int) exploreView.engine.dragonState.speed);
        // Turning mapLoaded on here lets the touch listener accept map drags and slot taps again.
        mapLoaded = true;
        exploreView.sprites[dragonIndex].setDrawEnabled(true);
        exploreView.sprites[buttonIds[4]].setDrawEnabled(true);
        exploreView.sprites[buttonIds[0]].setDrawEnabled(true);

        // Each map is followed by the flag that the matching ServerHandler branch sets:
        // worldImageFlag after the food map, tintFlag after the npc map.
        exploreView.engine.setFoodMap(serverClient.getUserMap());
        exploreView.worldImageFlag = true;
        exploreView.engine.setNpcMap(serverClient.getNpcMap());
        exploreView.tintFlag = true;
    }

    /**
     * Assigns the sprite ids in contiguous blocks. With a 19 × 29 grid, the hexagons take ids
     * 0–550 and the dragon 552; buttons 553–561 follow, then slots 562–581, then the spriteIds
     * block, the loading icon, popupIds[1], popupIds[0], eight item options, popupIds[2] and eight
     * encounter options. setupScene's setMaxSprites(cells + 140) must cover this whole chain,
     * which adds 51 ids plus spriteIds.length.
     */
    private void initLayout() {
        hexIds = new int[gridSize.x][gridSize.y];
        for (int row = 0; row < gridSize.x; row++) {
            for (int cell = 0; cell < gridSize.y; cell++) {
                hexIds[row][cell] = row * gridSize.y + 0 + cell;
            }
        }

        // Sprite ids are laid out one after another: hexagons, dragon, buttons, slots, popups.
        dragonIndex = gridSize.x * gridSize.y + 1;
        // Fills buttonIds[0..8] with the nine ids after the dragon.
        for (int r = dragonIndex + 1; r < dragonIndex + 10; r++) {
            buttonIds[r - (dragonIndex + 1)] = r;
        }

        // Slot ids continue from the last button id.
        for (int si = 0; si < slotIds.length; si++) {
            slotIds[si] = buttonIds[8] + 1 + si;
        }

        // The spriteIds block follows the last slot id, and loadingIconZ (the loading icon) follows
        // the last spriteId.
        for (int sp = 0; sp < spriteIds.length; sp++) {
            spriteIds[sp] = slotIds[slotIds.length - 1] + 1 + sp;
        }

        // popupIds[1] is assigned before popupIds[0], so the notice sits below the item popup in
        // the id order.
        loadingIconZ = spriteIds[spriteIds.length - 1] + 1;
        popupIds[1] = loadingIconZ + 1;
        popupIds[0] = popupIds[1] + 1;

        // Eight item-popup option ids follow popupIds[0]. Row 1 of optionIds is never assigned.
        for (int opt = popupIds[0] + 1; opt < popupIds[0] + 1 + optionIds[0].length; opt++) {
            optionIds[0][opt - (popupIds[0] + 1)] = opt;
        }

        // The encounter popup and its eight options continue right after the last item option.
        popupIds[2] = optionIds[0][7] + 1;
        for (int opt = popupIds[2] + 1; opt < popupIds[2] + 1 + optionIds[2].length; opt++) {
            optionIds[2][opt - (popupIds[2] + 1)] = opt;
        }
        // Hands the dragon, hexagon and loading-icon ids to the view.
        exploreView.setDragonZpos(dragonIndex);
        exploreView.setHexagonsZpos(hexIds);
        exploreView.setLoadingIconZpos(loadingIconZ);
    }

    /**
     * Leaves the screen once no server request is in flight. While serverClient is busy or has
     * moodPending set, it shows the loading icon and calls itself again after 100 ms through a
     * Handler created on the UI thread. Once idle, with a map loaded, it clears running, greys the
     * close and info buttons and sends UPDATEANDQUIT with the pending moves; ServerHandler's
     * _UPDATEANDQUIT reply then exits or reloads the position. Without a map it exits at once.
     */
    private void exitWhenIdle() {
        // Once running is cleared (by this method, a -2 result or onDestroyGame), further calls
        // return here, so repeated close taps cannot queue a second quit request.
        if (!running) return;
        if (serverClient.busy || serverClient.moodPending) {
            exploreView.sprites[loadingIconZ].setDrawEnabled(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Try again until the server is idle.
                            exitWhenIdle();
                        }
                    }, 100L);
                }
            });
        }
        else {
            exploreView.sprites[loadingIconZ].setDrawEnabled(false);
            if (mapLoaded) {
                running = false;
                // The close and info buttons get saturationFilter(-255) while the quit request is
                // pending. A -2 reply replaces it with saturationFilter(0).
                colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255.0F);
                exploreView.sprites[buttonIds[1]].setFilter(0, colorFilter);
                exploreView.sprites[buttonIds[7]].setFilter(0, colorFilter);
                // The loading icon stays visible until a ServerHandler success reply hides it.
                exploreView.sprites[loadingIconZ].setDrawEnabled(true);
                serverClient.setRequestType("Request");
                serverClient.appendRaw("UPDATEANDQUIT");
                // clone copies only the outer array; the inner move rows are still shared with the
                // engine.
                serverClient.appendMovement(
                        (int[][]) exploreView.engine.pendingMoves.clone(), 4, 2);
                serverClient.requestUpdate();
            } else {
                exitGame();
            }
        }
    }

    /**
     * Puts the list back in its rest layout. The newest slot (lastSlot) sits at y = 5 dp, and each
     * older one sits one slot height higher, wrapping from 0 to 19. With a 144 px slot, 5 dp = 10
     * px and lastSlot 3, slot 3 lands at 10, slot 2 at -134 and slot 1 at -278, off the top of the
     * screen. Target Y is set along with the position so that the sprite index does not animate
     * the slots away again.
     */
    private void resetItemSlots() {
        int current = DensityUtils.dpToPx(5);
        int slot = lastSlot;
        for (int n = 0; n < 20; n++) {
            exploreView.sprites[slotIds[slot]].setPosition(
                    exploreView.sprites[slotIds[0]].getX(), current);
            exploreView.spriteIndex.setTargetY(slotIds[slot], current);
            slot -= 1;
            if (slot < 0) {
                slot = 19;
            }
            current -= exploreView.sprites[slotIds[0]].getHeight2();
        }
        itemsScrolling = false;
    }

    /**
     * Hides the item popup and its eight options. Every finger lift calls it, as does the
     * _RELOADPOS reply.
     */
    private void closeFirstPopup() {
        exploreView.sprites[popupIds[0]].setDrawEnabled(false);
        hideOptions(0);
    }

    /**
     * Hides popup popupIds[which] together with option row optionSet; the encounter popup uses (2,
     * 2).
     */
    private void closePopup(int which, int optionSet) {
        exploreView.sprites[popupIds[which]].setDrawEnabled(false);
        hideOptions(optionSet);
    }

    /**
     * Builds every sprite of the scene. The hexagon grid comes first, because its size fixes all
     * the later ids through initLayout; then come the dragon, the challenge popup, the result
     * slots, the two popups, the buttons, the HUD and the rate prompt. forReset is true only when
     * restartWithScale calls it, and then the filled slots are rebuilt from slotItems and
     * savedSlotPositions, so the first call must pass false. It finishes by resetting and
     * restarting the view's loop and ending with requestStop.
     */
    private void setupScene(boolean forReset) {
        String un;
        un = String.valueOf(storedPrefs.getString("name", "Dragon123"));
        // The stored name "OfflineTester" switches StartScreen into offline mode before anything
        // else loads.
        if (un.equals("OfflineTester")) {
            StartScreen.isOffline = true;
        }
        BitmapLoader bmpLoader = new BitmapLoader();
        BitmapTransformer transformer = new BitmapTransformer();

        // Drawables are looked up by name with getIdentifier in StartScreen.packageName and loaded
        // at mapScale.
        int chipId = getResources().getIdentifier("explore_terrain_plains_1",
                "drawable", StartScreen.packageName);
        Bitmap mountainchip = bmpLoader.loadResourceWithUnits(chipId,
                decodeOptions.inDither, decodeOptions.inScaled, mapScale, mapScale,
                "PC", false);
        chipId = getResources().getIdentifier("explore_terrain_fog_1",
                "drawable", StartScreen.packageName);
        Bitmap fogchip = bmpLoader.loadResourceWithUnits(chipId,
                decodeOptions.inDither, decodeOptions.inScaled, mapScale, mapScale,
                "PC", false);

        // Hexagons overlap horizontally, so only part of the chip width counts per column.
        int reducedX = (int) ((mountainchip.getWidth() / 44f) * 10);
        gridSize.x = ((StartScreen.screenWidth / (mountainchip.getWidth() - reducedX))) + 4;
        if (gridSize.x % 2 == 0) {
            gridSize.x += 1;
        }
        // Rows use the full chip height: with a 76 px chip on a 1920 px screen, 1920 / 76 = 25 + 4
        // = 29, which is odd; an even count is bumped by one.
        gridSize.y = ((StartScreen.screenHeight / mountainchip.getHeight())) + 4;

        if (gridSize.y % 2 == 0) {
            gridSize.y += 1;
        }

        DebugLog.logVerbose("Hexagons:", String.valueOf(gridSize.x * gridSize.y));

        // The sprite capacity has to be set before initLayout hands out ids and before any
        // addSprite call. The 140 extra ids must cover every non-hexagon id.
        exploreView.setMaxSprites((gridSize.x * gridSize.y) + 140);

        // Ties the sprite index to the view's offset arrays; look-around later moves offset slot 0
        // through setLimit.
        exploreView.spriteIndex.setPositionArrays(exploreView.offsetX, exploreView.offsetY);
        initLayout();

        // Messages from the view's loop go to huntHandler, which handles the HUNT, NPC and ASSETS
        // triggers and the countdown.
        exploreView.setBaseFPS(40);
        exploreView.setHandler(huntHandler);

        // Frame 0 of each hexagon comes from addBitmapSprite. Frames 1 and 2 repeat the terrain
        // chip and start inactive; frames 3 and 4 are the fog chip and start active, with frame 3
        // at tint alpha 50.
        for (int row = 0; row < gridSize.x; row++) {
            for (int cell = 0; cell < gridSize.y; cell++) {
                exploreView.addBitmapSprite(hexIds[row][cell], mountainchip, 5, 0);
                exploreView.sprites[hexIds[row][cell]].addFrame(1, mountainchip);
                exploreView.sprites[hexIds[row][cell]].addFrame(2, mountainchip);
                exploreView.sprites[hexIds[row][cell]].addFrame(3, fogchip);
                exploreView.sprites[hexIds[row][cell]].addFrame(4, fogchip);
                int opacity = 50;
                exploreView.sprites[hexIds[row][cell]].setTintAlphaAt(3, opacity);
                exploreView.sprites[hexIds[row][cell]].setActive(1, false);
                exploreView.sprites[hexIds[row][cell]].setActive(2, false);
                exploreView.sprites[hexIds[row][cell]].setActive(3, true);
                exploreView.sprites[hexIds[row][cell]].setActive(4, true);
                exploreView.setSpriteFrame(1, hexIds[row][cell]);
                exploreView.sprites[hexIds[row][cell]].setPathIndex(0, true);
                exploreView.sprites[hexIds[row][cell]].setDrawEnabled(true);
                exploreView.sprites[hexIds[row][cell]].label = "hex";
                exploreView.sprites[hexIds[row][cell]].setDrawAllFrames(true);
            }
        }
        exploreView.spriteIndex.setHalfSpeed(0, false);
        // These two values are passed where the other addAnimatedSprite calls pass a width and a
        // height, and 22 frames are selected right after. They therefore size a strip of 22 cells
        // of 320 × 160 at mapScale; at scale 0.25 that is 80 × 22 = 1760 by 40 px.
        int sizeX = Math.round(320 * this.mapScale);
        int speed = sizeX * 22;
        float speedY = 160 * this.mapScale;
        exploreView.addAnimatedSprite(dragonIndex, "dragonrace1_explore", false, false,
                1, 0, speed, speedY, "PX", true);
        exploreView.setSpriteFrame(22, dragonIndex);
        exploreView.sprites[dragonIndex].setPathIndex(1, false);
        exploreView.setSpriteSize(dragonIndex, 30);
        // The dragon is offset by one full 320 × 160 cell at mapScale.
        exploreView.setSpriteOffset(dragonIndex, Math.round(this.mapScale * (320)),
                Math.round(this.mapScale * (160)));
        exploreView.spriteIndex.setState(dragonIndex, 1);
        exploreView.spriteIndex.setScaled(dragonIndex, false);

        // Challenge popup, spriteIds[0]. Frame 1 is the 230 × 130 dp image; frame 0 is the text
        // background, as wide as frame 1 and 78 % as tall. With a 260 px image, frame 0 is 260 -
        // 57 = 203 px tall and is pushed down by 57 px.
        Bitmap popupChip = null;
        chipId = getResources().getIdentifier("gui_challenged",
                "drawable", StartScreen.packageName);
        popupChip = bmpLoader.decodeSized(
                chipId, DensityUtils.dpToPx(230), DensityUtils.dpToPx(130),
                decodeOptions);
        popupChip = transformer.scaleToDp(popupChip, 230, 130, true);
        exploreView.addTextSprite(spriteIds[0],
                "popup_background_black", 2, 20);
        exploreView.sprites[spriteIds[0]].addFrame(1, popupChip);
        exploreView.sprites[spriteIds[0]].setSpriteSizeAt(0,
                Math.round(exploreView.sprites[spriteIds[0]].getScaledWidth(1, 1)),
                exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1) -
                        Math.round(exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1) * 0.22f)
        );
        // The challenge popup starts hidden above the top edge.
        exploreView.moveSprite(spriteIds[0],
                (StartScreen.screenWidth / 2) -
                        (exploreView.sprites[spriteIds[0]].getScaledWidth(1, 1) / 2),
                -DensityUtils.dpToPx(10) - exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1)
        );
        exploreView.sprites[spriteIds[0]].setOffset(0, 0, Math.round(
                exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1) * 0.22f));
        // The popup starts fully transparent in frame 0 and hidden above the screen; PvpHandler
        // slides it down to y 0 when a challenge arrives.
        exploreView.sprites[spriteIds[0]].setDrawAllFrames(true);
        exploreView.sprites[spriteIds[0]].setTintAlphaAt(0, 0);
        exploreView.sprites[spriteIds[0]].setCenterAlignedAll(true);
        exploreView.sprites[spriteIds[0]].setDrawEnabled(true);

        //CREDIT
        exploreView.addTextSprite(spriteIds[1], "popup_background_black", 1, 1);
        // The credit sprite is centred at 17.16 % of the popup's width and shares the popup's y,
        // so it moves with the popup. Its text shows pvpClient.pvpResponse, and a tap on its right
        // or left half raises or lowers it.
        exploreView.setSpriteOffset(spriteIds[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
        exploreView.moveSprite(spriteIds[1],
                exploreView.sprites[spriteIds[0]].getX() +
                        Math.round(exploreView.sprites[spriteIds[0]].getScaledWidth(1, 1) * 0.1716f) -
                        exploreView.sprites[spriteIds[1]].getWidth2() / 2,
                exploreView.sprites[spriteIds[0]].getY());
        exploreView.sprites[spriteIds[1]].setOffsetY(0,
                Math.round(
                        exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1) * 0.1292f
                ));
        exploreView.sprites[spriteIds[1]].addText("1", -1, 26,
                StartScreen.semiboldFont, 0.5f, 0, 0);
        exploreView.sprites[spriteIds[1]].setCenterAligned(0, true);
        exploreView.sprites[spriteIds[1]].setDrawAllFrames(true);
        exploreView.sprites[spriteIds[1]].setTintAlphaAt(0, 0);
        exploreView.sprites[spriteIds[1]].setDrawEnabled(true);

        //DIFFICULTY
        exploreView.addTextSprite(spriteIds[2], "popup_background_black", 1, 1);
        exploreView.setSpriteOffset(spriteIds[2],
                DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
        // This sprite sits at 80.94 % of the popup's width. PvpHandler writes the challenge timer
        // into its text, and HuntHandler overwrites that with the remaining seconds on each
        // message.
        exploreView.moveSprite(spriteIds[2],
                exploreView.sprites[spriteIds[0]].getX() +
                        Math.round(exploreView.sprites[spriteIds[0]].getScaledWidth(1, 1) * 0.8094f),
                exploreView.sprites[spriteIds[0]].getY());
        exploreView.sprites[spriteIds[2]].setOffsetY(0,
                Math.round(
                        exploreView.sprites[spriteIds[0]].getScaledHeight(1, 1) * 0.1292f
                ));
        exploreView.sprites[spriteIds[2]].addText("10", -1, 28,
                StartScreen.semiboldFont, 0.5f, 0, 0);
        exploreView.sprites[spriteIds[2]].setDrawAllFrames(true);
        exploreView.sprites[spriteIds[2]].setTintAlphaAt(0, 0);
        exploreView.sprites[spriteIds[2]].setDrawEnabled(true);

        // Both slot backgrounds are decoded once at 180 × 72 dp and shared by all twenty slots.
        chipId = getResources().getIdentifier("item_background_success",
                "drawable", StartScreen.packageName);
        successBackground = bmpLoader.decodeSized(
                chipId, DensityUtils.dpToPx(180), DensityUtils.dpToPx(72),
                decodeOptions);
        successBackground = transformer.scaleToDp(successBackground, 180, 72, true);
        chipId = getResources().getIdentifier("item_background_fail",
                "drawable", StartScreen.packageName);
        failBackground = bmpLoader.decodeSized(
                chipId, DensityUtils.dpToPx(180), DensityUtils.dpToPx(72),
                decodeOptions);
        failBackground = transformer.scaleToDp(failBackground, 180, 72, true);
        // All twenty slots are created up front with the success background at scaled (5, 5) and a
        // placeholder item image. None is enabled for drawing here; HuntHandler enables a slot
        // when it fills it.
        for (int e = 0; e < slotIds.length; e++) {
            exploreView.addBitmapSprite(slotIds[e], successBackground, 5, 15);
            exploreView.sprites[slotIds[e]].setScaledPosition(5, 5);
        }
        Bitmap placeholder = null;
        chipId = getResources().getIdentifier("items_food_berries_cloudberries", "drawable",
                StartScreen.packageName);
        placeholder = bmpLoader.decodeSized(chipId,
                DensityUtils.dpToPx(50), DensityUtils.dpToPx(50), decodeOptions);
        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

        for (int r = 0; r < slotIds.length; r++) {
            exploreView.sprites[slotIds[r]].addFrame(1, placeholder);
            exploreView.sprites[slotIds[r]].setActive(1, true);
            // This default text is replaced with setTextAt(0, …) whenever a slot is filled.
            exploreView.sprites[slotIds[r]].addText("Food Retrieved!", -1, 26,
                    StartScreen.semiboldFont, 0.6f, 1.4f, 0.35f);
            exploreView.setSpriteFrame(1, slotIds[r]);
            exploreView.sprites[slotIds[r]].setScaledOffset(1, 8, 8);
            exploreView.sprites[slotIds[r]].setDrawAllFrames(true);
        }

        // The item popup gets a 150 × 150 frame on the view's selfRef; the encounter popup gets
        // 264 × 150 and the two option images named in its constructor.
        itemPopup = new PopupFrame(this, popupIds[0], optionIds[0],
                decodeOptions, false);
        itemPopup.build(exploreView.selfRef, 150, 150);

        encounterPopup = new PopupFrame(this, popupIds[2], optionIds[2],
                decodeOptions, false,
                new String[] { "explore_leave", "explore_attack"});
        encounterPopup.build(exploreView, 264, 150);

        //Exit button.
        exploreView.addTextSprite(buttonIds[1], "button_close", 1, 0);
        exploreView.setSpriteAlpha(buttonIds[1], 60, 54);
        // This switches the dragon's path index from the 1 set earlier to 2.
        exploreView.sprites[dragonIndex].setPathIndex(2, false);

        // Top-right corner with a 5 dp margin, computed from densityDpi / 160 × 5; at 480 dpi that
        // is 15 px.
        exploreView.sprites[buttonIds[1]].setPosition(
                StartScreen.screenWidth
                        - exploreView.sprites[buttonIds[1]].getWidth2()
                        - Math.round(StartScreen.densityDpi / 160f * 5),
                Math.round(StartScreen.densityDpi / 160f * 5));
        exploreView.sprites[buttonIds[1]]
                .setDrawEnabled(true);

        //Retry button.
        exploreView.addTextSprite(buttonIds[2], "button_retry", 1, 0);
        exploreView.setSpriteAlpha(buttonIds[2], 128, 74);
        exploreView.sprites[buttonIds[2]].setPosition(
                StartScreen.screenWidth / 2 -
                        exploreView.sprites[buttonIds[2]].getWidth2(),
                StartScreen.screenHeight / 2 -
                        exploreView.sprites[buttonIds[2]].getHeight2() / 2);
        exploreView.sprites[buttonIds[2]]
                .setDrawEnabled(false);

        //Back button.
        exploreView.addTextSprite(buttonIds[3], "back_default", 1, 0);
        exploreView.setSpriteAlpha(buttonIds[3], 150, 74);
        exploreView.sprites[buttonIds[3]].setPosition(
                StartScreen.screenWidth / 2 +
                        Math.round(StartScreen.densityDpi / 160f * 7),
                StartScreen.screenHeight / 2 -
                        exploreView.sprites[buttonIds[3]].getHeight2() / 2);
        exploreView.sprites[buttonIds[3]]
                .setDrawEnabled(false);

        /*Assets*/
        transformer
                .scaleToDp(
                        bmpLoader.decodeSized(
                                getResources().getIdentifier("explore_dragonassets", "drawable",
                                        StartScreen.packageName), DensityUtils.dpToPx(298),
                                DensityUtils.dpToPx(39), decodeOptions),
                        298, 39, true);

        // HUD strip with three empty text lines at vertical fractions 0.16, 0.46 and 0.8.
        // restoreState, the _MAPDATA reply and the ASSETS message fill them.
        exploreView.addAnimatedSprite(buttonIds[4], "explore_dragonassets", false,
                false, 5, 15, 298, 39, "DP", true);
        exploreView.sprites[buttonIds[4]].setScaledPosition(200, 5);
        exploreView.sprites[buttonIds[4]].setActive(1, true);
        exploreView.sprites[buttonIds[4]
                ].addText("", -1, 30,
                StartScreen.semiboldFont, 2, 0, 0.16f);
        exploreView.sprites[buttonIds[4]
                ].addText("", -1, 30,
                StartScreen.semiboldFont, 0, 0, 0.46f);
        exploreView.sprites[buttonIds[4]
                ].addText("", -1, 30,
                StartScreen.semiboldFont, 0, 0, 0.8f);

        exploreView.setSpriteFrame(1, buttonIds[4]);
        exploreView.sprites[buttonIds[4]
                ].setDrawAllFrames(true);

        /*Navigation*/
        exploreView.addTextSprite(buttonIds[0], "explore_navigation", 1,
                0);
        exploreView.setSpriteFrame(1, buttonIds[0]);
        exploreView.setSpriteAlpha(buttonIds[0], 150, 150);
        exploreView.sprites[buttonIds[0]].setTintAlpha(120);
        exploreView.moveSprite(
                buttonIds[0], 0, StartScreen.screenHeight -
                        exploreView.sprites[buttonIds[0]].getHeight2()
        );

        navCenterX = exploreView.sprites[buttonIds[0]].getX() +
                exploreView.sprites[buttonIds[0]].getWidth2() / 2;
        navCenterY = exploreView.sprites[buttonIds[0]].getY() +
                exploreView.sprites[buttonIds[0]].getHeight2() / 2;

        /*Zoom in*/
        exploreView.addAnimatedSprite(buttonIds[5], "explore_zoom_in", false,
                false, 1, 0, 55, 55, "DP", true);
        exploreView.setSpriteFrame(1, buttonIds[5]);
        exploreView.moveSprite(buttonIds[5],
                StartScreen.screenWidth -
                        (int) (exploreView.sprites[buttonIds[5]].getWidth2() * 1.3f),
                StartScreen.screenHeight -
                        (int) (exploreView.sprites[buttonIds[5]].getHeight2() * 1.3f) * 2);
        exploreView.sprites[buttonIds[5]]
                .setDrawEnabled(true);
        exploreView.sprites[buttonIds[5]]
                .setTintAlpha(220);
        /*Zoom out*/
        exploreView.addAnimatedSprite(buttonIds[6], "explore_zoom_out", false,
                false, 1, 0, 55, 55, "DP", true);
        exploreView.setSpriteFrame(1, buttonIds[6]);
        exploreView.sprites[buttonIds[6]]
                .setDrawEnabled(true);
        exploreView.sprites[buttonIds[6]]
                .setTintAlpha(220);
        exploreView.moveSprite(buttonIds[6],
                StartScreen.screenWidth -
                        (int) (exploreView.sprites[buttonIds[6]].getWidth2() * 1.3f),
                StartScreen.screenHeight -
                        (int) (exploreView.sprites[buttonIds[6]].getHeight2() * 1.3f));

        /*Info*/
        Bitmap infoDefault = transformer.scaleToDp(
                bmpLoader.decodeSized(
                        getResources().getIdentifier("button_info_default",
                                "drawable", StartScreen.packageName), DensityUtils.dpToPx(54),
                        DensityUtils.dpToPx(54), decodeOptions),
                54, 54, true);
        exploreView.addBitmapSprite(buttonIds[7], infoDefault, 2, 0);
        exploreView.sprites[buttonIds[7]].resetSize(0);

        Bitmap infoPressed = transformer.scaleToDp(
                bmpLoader.decodeSized(
                        getResources().getIdentifier("button_info_pressed",
                                "drawable", StartScreen.packageName), DensityUtils.dpToPx(54),
                        DensityUtils.dpToPx(54), decodeOptions),
                54, 54, true);
        exploreView.sprites[buttonIds[7]].addFrame(1, infoPressed);

        exploreView.sprites[buttonIds[7]].resetSize(1);
        exploreView.sprites[buttonIds[7]].setActive(1, false);
        exploreView.sprites[buttonIds[7]].setPosition(
                StartScreen.screenWidth -
                        exploreView.sprites[buttonIds[1]].getWidth2() -
                        exploreView.sprites[buttonIds[7]].getWidth2() -
                        DensityUtils.dpToPx(3),
                DensityUtils.dpToPx(5)
        );
        exploreView.sprites[buttonIds[7]].setDrawEnabled(true);
        exploreView.sprites[buttonIds[7]].setDrawAllFrames(true);
        /*Rate the game*/
        chipId = getResources().getIdentifier("ratethegame", "drawable",
                StartScreen.packageName);
        // The rate prompt is sized from the screen width alone, at 64 % × 32 % (for example 691 ×
        // 346 px on a 1080 px wide screen), and is centred. It is drawn only while timeToRate is
        // set.
        placeholder = bmpLoader.decodeSized(chipId,
                Math.round(StartScreen.screenWidth * 0.64f), Math.round(StartScreen.screenWidth * 0.32f),
                decodeOptions);
        placeholder = transformer.scaleToPx(placeholder, Math.round(StartScreen.screenWidth * 0.64f),
                Math.round(StartScreen.screenWidth * 0.32f), true);

        exploreView.addBitmapSprite(buttonIds[8], placeholder, 1, 0);

        exploreView.sprites[buttonIds[8]].resetSize(0);
        exploreView.sprites[buttonIds[8]].setPosition(StartScreen.screenWidth / 2 -
                exploreView.sprites[buttonIds[8]].getWidth2() / 2, StartScreen.screenHeight / 2 -
                exploreView.sprites[buttonIds[8]].getHeight2() / 2);

        exploreView.sprites[buttonIds[8]].setActive(0, true);
        exploreView.sprites[buttonIds[8]].setDrawAllFrames(true);
        exploreView.sprites[buttonIds[8]].setDrawEnabled(timeToRate);

        // On a reset, rebuild the item slots that were shown before.
        if (forReset) {
            // Only slots with an item are rebuilt. Their text size (24 for "Creature Escaped", 26
            // otherwise) and colours match what HuntHandler used when the slot was first filled.
            for (int frame = 0; frame < slotIds.length; frame++) {
                if (slotItems[frame] != null) {
                    chipId = getResources().getIdentifier(slotItems[frame].imageName, "drawable",
                            StartScreen.packageName);
                    int size = 26;
                    if (slotItems[frame].tag.contains("Creature Escaped")) {
                        size = 24;
                    }
                    Bitmap label = bmpLoader.loadBitmap(chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                    label = transformer.scaleToDp(label, 50, 50, true);
                    if (!slotItems[frame].hidden) {
                        exploreView.sprites[slotIds[frame]].replaceBitmap(0, successBackground);
                    }
                    else {
                        exploreView.sprites[slotIds[frame]].replaceBitmap(0, failBackground);
                    }
                    exploreView.sprites[slotIds[frame]].setScaledPosition(5, 5);
                    exploreView.sprites[slotIds[frame]].replaceBitmap(1, label);
                    if (!slotItems[frame].hidden) {
                        exploreView.sprites[slotIds[frame]].setTextAt(0, slotItems[frame].tag, -5473, size,
                                StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                    }
                    else {
                        exploreView.sprites[slotIds[frame]].setTextAt(0, slotItems[frame].tag, -3092272, size,
                                StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                    }
                    exploreView.sprites[slotIds[frame]].setDrawEnabled(true);
                    // Positions come from the snapshot in restartWithScale; this is the only
                    // caller that passes true, so savedSlotPositions is filled at this point.
                    exploreView.sprites[slotIds[frame]].posX = savedSlotPositions[frame].x;
                    exploreView.sprites[slotIds[frame]].posY = savedSlotPositions[frame].y;
                }
            }
        }
        // "Dragon Exhausted!" notice with two centred lines, created hidden. A navigation touch
        // with less than one MP shows it, floats it up 45 dp and fades it out.
        exploreView.addTextSprite(popupIds[1], "popup_background_black",
                1, 2);
        exploreView.moveSprite(popupIds[1],
                StartScreen.screenWidth / 2 -
                        exploreView.sprites[popupIds[1]].getWidth2() / 2,
                StartScreen.screenHeight / 2 -
                        exploreView.sprites[popupIds[1]]
                                .getHeight2() / 2);
        exploreView.setSpriteAlpha(popupIds[1], 300, 40);
        exploreView.setSpriteFrameIndex(popupIds[1], 255);
        exploreView.sprites[popupIds[1]].addText("Dragon Exhausted!",
                -1, 26, StartScreen.semiboldFont,
                1, 1, 0f);
        exploreView.sprites[popupIds[1]].addText("(Need more MP)",
                -1, 26, StartScreen.semiboldFont,
                1, 1, 0f);
        exploreView.sprites[popupIds[1]].setActive(0, false);
        exploreView.sprites[popupIds[1]].setCenterAligned(0, true);
        exploreView.sprites[popupIds[1]].setCenterAligned(1, true);
        exploreView.sprites[popupIds[1]].setDrawAllFrames(true);
        exploreView.sprites[popupIds[1]].setDrawEnabled(false);

        LoadingIconHelper.showLoadingIconExplore(exploreView, loadingIconZ);

        // Centres the dragon on screen. loadTerrain uses this point as the map origin.
        mapOrigin.x = StartScreen.screenWidth / 2 -
                exploreView.sprites[dragonIndex].getWidth2() / 2;
        mapOrigin.y = StartScreen.screenHeight / 2 -
                exploreView.sprites[dragonIndex].getHeight2() / 2;

        // The dragon skin filter comes from four stored colour settings, each defaulting to 1.
        colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                storedPrefs.getInt("skincolorbri", 1),
                storedPrefs.getInt("skincolorcon", 1),
                storedPrefs.getInt("skincolorsat", 1),
                storedPrefs.getInt("skincolorhue", 1));
        exploreView.setSpriteFilter(colorFilter, dragonIndex);
        // The loop is reset, stopped and resumed, and then asked to stop.
        exploreView.resetSprites();
        exploreView.stopLoop();
        exploreView.resumeLoop();
        exploreView.requestStop();
    }

    /**
     * Hides all eight options of one row of optionIds.
     */
    private void hideOptions(int optionSet) {
        for (int opt = 0; opt < 8; opt++) {
            exploreView.sprites[optionIds[optionSet][opt]].setDrawEnabled(false);
        }
    }

    /**
     * soundPlayer gets ten streams for effects; sounds gets a single stream for the looped
     * movement sound. Any earlier single-stream player is released before it is replaced.
     */
    private void initSounds() {
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
        if (sounds != null) {
            sounds.release();
        }
        sounds = new SoundPlayer(this, 1);
        sounds.loadSounds();
    }

    /**
     * Chooses the hint line of the encounter popup. For a dragon already fought: any rarity other
     * than "Common" or "Unknown" (a null rarity reads as "null" and counts as non-common) gets the
     * strong warning when power < 20 and growth < 20, and the non-common note otherwise. A common
     * one gets the grow-stronger warning when growth < 15 with power < 20, or when growth < 8. An
     * unfought dragon gets the skill hint when power < 10 and the scaling note when power < 30.
     * Every other case gets the kill-streak tip.
     */
    private String getWarningText(float power, int growth, String rarity, boolean battled) {
        String warning = "Warning: it might be wise to grow stronger before challenging this dragon again.";
        if (battled) {
            if (!String.valueOf(rarity).equals("Common") && !String.valueOf(rarity).equals("Unknown")) {
                return power < 20.0F && growth < 20
                        ? "Warning: Powerful dragon! The battle will be very difficult and might even be impossible, its recommended that you grow stronger before engaging."
                        : "Be aware that non-common dragons can spawn very powerful and it might be wise to grow alot before engaging them again.";
            }
            if (growth < 15 && power < 20.0F || growth < 8) {
                return warning;
            }
        } else {
            if (power < 10.0F) {
                return "If you defeat this dragon, you have a chance to learn its primary skill";
            }
            if (power < 30.0F) {
                return "Enemies are scaled to your dragons power and then randomized within an interval, a bonus is also applied for non-common dragons , but once battled their power remains the same";
            }
        }
        return "Tip: an npc kill-streak gives you increased chance of learning skills.";
    }

    public void showItemInfo() {
        int rarityColor = String.valueOf(selectedItem.getRarity()).equals("Uncommon") ? -4331522
                : String.valueOf(selectedItem.getRarity()).equals("Rare") ? -7296
                : String.valueOf(selectedItem.getRarity()).equals("Rare") ? -1459465
                : String.valueOf(selectedItem.getRarity()).equals("Rare") ? -17518 : -2640002;
        itemPopup.background.clearText();
        itemPopup.background.setTextAt(0, selectedItem.getQualityName() + " " + selectedItem.getName(), -531034, 30,
                StartScreen.semiboldFont, 0.4F, 1.4F, 0.035F);
        itemPopup.background.setTextAt(1, selectedItem.getRarity(), rarityColor, 24,
                StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
        itemPopup.background.setTextAt(2, selectedItem.getInfo(), -1, 24,
                StartScreen.semiboldFont, 0.5F, 1.4F, 0.035F);
        itemPopup.background.setTextAt(3, selectedItem.getCategory(), -1, 24,
                StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
        for (int effect = 0; effect < 4; effect++) {
            if (selectedItem.getNote(effect).length() > 0) {
                itemPopup.background.setTextAt(effect + 4, selectedItem.getNote(effect), -10027111, 24,
                        StartScreen.semiboldFont, 1.0F, 1.4F, 0.035F);
            }
        }
        itemPopup.layoutFrame(true, true);
    }

    /**
     * Fills and shows the encounter popup. Growth is measured against encounter.tier, and a tier
     * of 0 marks a dragon that was never fought. The stored dragon power defaults to -1, and
     * growth = round(power / tier × 100 − 100); for example, power 150 against tier 120 gives +25
     * %. When power ≤ 0 or tier is 1, the growth text is replaced and growth is fixed at 10 for
     * the warning choice.
     */
    public void showEncounterInfo(EncounterRarity encounter) {
        exploreView.sprites[buttonIds[0]].setDrawEnabled(true);
        storedPrefs.edit();
        float power = storedPrefs.getFloat("dragonpower", -1.0F);
        int rarityColor;
        if (String.valueOf(encounter.rarity).equals("Uncommon")) {
            rarityColor = -4331522;
        } else if (String.valueOf(encounter.rarity).equals("Rare")) {
            rarityColor = -7296;
        } else if (String.valueOf(encounter.rarity).equals("Rare")) {
            rarityColor = -1459465;
        } else if (String.valueOf(encounter.rarity).equals("Rare")) {
            rarityColor = -17518;
        } else {
            rarityColor = -2640002;
        }
        String title = String.valueOf(encounter.category).equals("enemy") ? "Hostile Dragon"
                : String.valueOf(encounter.category).equals("merchant") ? "Traveling merchant" : "Unknown encounter..";
        int firstPower = encounter.tier;
        // A first-battle power of 0 means this dragon was never fought.
        boolean battled = firstPower != 0;
        int growth;
        String growthText;
        if (battled) {
            if (power > 0.0 && firstPower > 1) {
                growth = Math.round(power / firstPower * 100.0F - 100.0F);
                growthText = "Since first battle with this dragon, your power has grown by: +"
                        + String.valueOf(growth) + "%";
            } else {
                growthText = "Growth progress not available ( first battle occured before server update ) ";
                growth = 10;
            }
        } else if (!battled) {
            growthText = "You have not yet battled this dragon.";
            growth = 0;
            rarityColor = -3092272;
        } else {
            growthText = "";
            growth = 0;
        }
        String skillText;
        int skillColor;
        if (battled) {
            // The learnable skill is shown only after a battle; it is derived from encounter.power
            // through the Elements skill lookup.
            skillText = Elements.skillName(Elements.skillCode(encounter.power));
            skillColor = -531034;
        } else {
            skillText = "Not yet known";
            skillColor = -3092272;
        }
        String warning = getWarningText(power, growth, encounter.rarity, battled);
        encounterPopup.background.clearText();
        encounterPopup.background.setTextAt(0, title, -531034, 34, StartScreen.semiboldFont, 0.2F, 2.0F, 0.0F);
        encounterPopup.background.setCenterAligned(0, true);
        encounterPopup.background.setTextAt(1, "Rarity: " + encounter.rarity, rarityColor, 24,
                StartScreen.semiboldFont, 1.7F, 1.4F, 0.045F);
        encounterPopup.background.setTextAt(2, "Learnable Skill: " + skillText, skillColor, 24,
                StartScreen.semiboldFont, 0.5F, 1.4F, 0.045F);
        encounterPopup.background.setTextAt(3, growthText, -1, 24, StartScreen.semiboldFont, 0.5F, 1.4F, 0.045F);
        encounterPopup.background.setTextAt(4, warning, -1, 24, StartScreen.semiboldFont, 1.0F, 1.4F, 0.045F);
        encounterPopup.background.updateHeight();
        // bounds is the popup's own heights array, not a copy, so this adds the second height and
        // 12 dp to the first height entry.
        int[] bounds = encounterPopup.background.heights;
        bounds[0] += bounds[1] + DensityUtils.dpToPx(12);
        // Leave goes 10 dp from the left, and attack ends 10 dp from the right (frame width minus
        // option width minus 10 dp). Both sit 4 dp below lineStarts[5], under the five text lines.
        encounterPopup.background.setOffset(1, DensityUtils.dpToPx(10),
                encounterPopup.background.lineStarts[5] + DensityUtils.dpToPx(4));
        int[] frameBounds = encounterPopup.background.widths;
        encounterPopup.background.setOffset(2, frameBounds[0] - frameBounds[2] - DensityUtils.dpToPx(10),
                encounterPopup.background.lineStarts[5] + DensityUtils.dpToPx(4));
        encounterPopup.background.setActive(1, true);
        encounterPopup.background.setActive(2, true);
        encounterPopup.background.resume();
        encounterPopup.background.setDrawEnabled(true);
        encounterPopup.layoutFrame(false, false);
    }

    /**
     * Rebuilds the whole scene at a new map scale. It snapshots the dragon state, the pending
     * moves and the slot positions; stops and tears down the view loop; sets mapScale, maxMove and
     * moveSpeed; then runs setupScene(true) and restoreState. At scale 1 this gives maxMove 400
     * and moveSpeed 6. The zoom buttons and the return from battle call it on the thread that
     * delivers touch and focus events.
     */
    public void restartWithScale(float scale) {
        mapLoaded = false;
        itemsScrolling = false;
        this.dragPoints = new PointF[10];
        mapOrigin = new Point(0, 0);
        dragStartPlayerPos = new Point(0, 0);
        dragStartView = new Point(0, 0);
        itemSelected = false;
        touchMode = "";
        for (int d = 0; d < dragPoints.length; d++) {
            dragPoints[d] = new PointF(0, 0);
        }
        // The dragon's target cell, not its current one, is saved as the start position.
        savedState = new Bundle();
        savedState.putInt("x", exploreView.engine.dragonState.target.x);
        savedState.putInt("y", exploreView.engine.dragonState.target.y);
        savedState.putFloat("mp", exploreView.engine.dragonState.bonus);
        savedState.putInt("slots_free", exploreView.engine.dragonState.hits);
        savedState.putInt("slots_total", exploreView.engine.dragonState.combo);
        savedState.putInt("gold", exploreView.engine.dragonState.count);
        savedState.putFloat("lightRadius", exploreView.engine.dragonState.speed);
        savedState.putFloat("baseLightRadius", exploreView.engine.dragonState.baseSpeed);
        savedState.putFloat("mpCostFactor", exploreView.engine.dragonState.multiplier);
        savedState.putInt("slots_free", exploreView.engine.dragonState.hits);
        savedSlotPositions = new Point[slotIds.length];
        for (int slot = 0; slot < slotIds.length; slot++) {
            savedSlotPositions[slot] = new Point(0, 0);
            savedSlotPositions[slot].x = exploreView.sprites[slotIds[slot]].posX;
            savedSlotPositions[slot].y = exploreView.sprites[slotIds[slot]].posY;
        }
        cellMap = exploreView.engine.pendingMoves;
        exploreView.pauseLoop();
        // Wait up to a second for the current frame to finish.
        for (int wait = 1000; exploreView.running && wait > 0; wait -= 10) {
            SystemClock.sleep(10L);
        }
        // Pending hunt messages are dropped so that none of them reaches sprites that are about to
        // be rebuilt.
        huntHandler.removeMessages(1);
        exploreView.stopLoop();
        // The loop's timing fields are zeroed before destroyLoop, so the rebuilt loop starts from
        // a clean clock.
        exploreView.messagesEnabled = false;
        exploreView.pausedFlag = false;
        exploreView.finishFlag = false;
        exploreView.pendingMs = 0;
        exploreView.lastTimeMs = 0;
        exploreView.frameAccumulator = 0;
        exploreView.elapsedMs = 0;
        exploreView.destroyLoop();
        this.mapScale = scale;
        // The move limits depend on the scale and are recomputed with the same formulas used on
        // first focus.
        maxMove = (int) (200.0F * scale * 2.0F);
        moveSpeed = scale * 2.0F * 3.0F;
        setupScene(true);
        restoreState();
        // restoreState leaves the loading icon as setupScene drew it, so it is hidden here once
        // the rebuild is done.
        exploreView.sprites[loadingIconZ].setDrawEnabled(false);
    }

    @Override
    void clearHandlerMessages() {
        serverHandler.removeMessages(1);
        pvpHandler.removeMessages(1);
        busyHandler.removeMessages(1);
        huntHandler.removeMessages(1);
    }

    //Change screens.
    @Override
    public void switchScreen(final Class<?> pClass, int optionField, String deliverString) {
        super.switchScreen(pClass, optionField, deliverString);
        super.onPause();
        StartScreen.soundManager.fadeSound("music", 1.5f, 0f, false);
    }

    @Override
    void bindViews() {
    }

    @Override
    void onDestroyGame() {
        initialized = false;
        exploreView = null;
        running = false;
        mapLoaded = false;
        dragonIndex = 0;
        colorFilter = null;
        exploreView = null;
    }

    @Override
    void loadResources() {
        musicName = "dragonexplore";
        musicVolume = 0.6f;
        musicFadeInSeconds = 8f;
        musicStartMs = 2000;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (exploreView != null) {
            exploreView.engine.lockedMovement = false;
        }
        if ((data != null) && (resultCode == RESULT_OK)) {
            Bundle res = data.getExtras();
            if (res != null) {
                this.battleResult = res.getInt("result", 1);
                this.drainedExp = res.getInt("reward", 0);
                this.rewardValue = res.getInt("reward", 0);
                this.timeToRate = res.getBoolean("timetorate", false);
                if (battleResult == 2 || battleResult == 4) {
                    exploreView.engine.gridManager.tintData.remove(
                            String.valueOf(exploreView.engine.dragonState.pivot.x) + ":" +
                                    String.valueOf(exploreView.engine.dragonState.pivot.y));
                }

                exploreView.tintFlag = true;
                if (battleResult != 1) {
                    // The counter is increased before obtainMessage, so each posted HUNT message
                    // carries a new value.
                    exploreView.engine.triggerCounter += 1;
                    Message mtarget = huntHandler.obtainMessage(exploreView.engine.triggerCounter);
                    Bundle b = new Bundle();
                    b.putString("trigger", "HUNT");
                    b.putInt("catch", 0);
                    mtarget.setData(b);
                    mtarget.what = 1;
                    huntHandler.sendMessage(mtarget);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    //OnConfigurationChanged, orientations etc.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && isLandscape) {
            GameInitializer.initialize(this,
                    true);
        }
        appContext = this;
        setContentView(R.layout.activity_explore);
        exploreView = (ExploreCustomView) findViewById(R.id.ExploreCustomView);
        exploreView.setHandler(this.huntHandler);
        this.mainView = exploreView.selfRef;
        findViewById(R.id.ExploreCustomView).setOnTouchListener(new ExploreTouchListener());

        for (int d = 0; d < dragPoints.length; d++) {
            this.dragPoints[d] = new PointF(0, 0);
        }
        if (savedInstanceState == null) {
            return;
        }
        if (isLandscape) {
            initialized = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        if (this.soundPlayer == null) {
            initSounds();
        }
        if (this.pvpClient != null) {
            pvpClient.restart();
            pvpClient.setRequestType("Request");
            pvpClient.appendPvpMonitor();
            pvpClient.markReady();
        }
        super.onResume();
        if (exploreView.sprites[loadingIconZ] != null) {
            if (exploreView.engine.lockedMovement) {
                exploreView.sprites[loadingIconZ].setDrawEnabled(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (running) {

            if (returnedFromBattle) {
                restartWithScale(mapScale);
                returnedFromBattle = false;
            }
            if (!Boolean.valueOf(initialized)) {
                background = new ActivityScheduler(this, busyHandler);
                background.enable();
                if (this.soundPlayer == null) {
                    initSounds();
                }
                serverClient = new ServerThread(this, serverHandler);
                serverClient.start3();
                pvpClient = new ServerThread(this, pvpHandler);
                pvpClient.start3();

                mapScale = 0.25f;

                // Scale by density: below 240 dpi 0.25, from 240 to 479 dpi 0.5, from 480 dpi 1.
                // At 320 dpi this gives 0.5, so maxMove is 200 and moveSpeed 3.
                if (StartScreen.densityDpi >= 240) {
                    if (StartScreen.densityDpi < 480) {
                        mapScale = 0.5f;
                    }
                    else {
                        mapScale = 1f;
                    }
                }

                maxMove = (int) (200 * mapScale * 2);
                moveSpeed = mapScale * 2f * 3f;
                setupScene(false);
                exploreView.sprites[loadingIconZ].setDrawEnabled(true);

                mapSource = 1;
                UserDataStore userStore = new UserDataStore();
                // A map downloaded earlier is read from the local file instead of the server, and
                // the MAPDATA request carries this source.
                String mapDownloaded = userStore.loadEntry(this, "mapdownloaded");
                if (mapDownloaded.equals("true")) {
                    mapSource = 0;
                }

                // One combined request: raw MAPDATA plus the world map, position, status, points,
                // resources, dragon data and active effects. The retry tap and ServerHandler's
                // failure path rebuild the same set.
                serverClient.setRequestType("Request");
                serverClient.appendRaw("MAPDATA");
                serverClient.appendWorldMap(1, mapSource);
                serverClient.appendPosition();
                serverClient.appendStatusMonitor();
                serverClient.appendPoints();
                serverClient.appendResources();
                serverClient.appendDragonData();
                serverClient.appendActiveEffects();
                serverClient.requestUpdate();

                if (background != null) {
                    background.start();
                }
                if (serverClient != null) {
                    serverClient.restart();
                }
                if (pvpClient != null) {
                    pvpClient.restart();
                }
                background.resume();
                serverClient.markReady();
                pvpClient.markReady();
                // Set last, so the touch listener accepts input only after the scene and the
                // threads exist.
                initialized = true;
            }
        }
        DebugLog.logVerbose("On window Focus", "true");
    }

    /**
     * Turns raw touches into game actions, keeping per-gesture state in the activity's fields.
     * Touch-down chooses a mode; move applies it; lift finishes it. Overlays are checked in a
     * fixed order (rate prompt, challenge popup, encounter popup) and clear canTouch so the rest
     * of the event is skipped. onTouch returns true in every case, so the view never handles
     * touches itself.
     */
    public class ExploreTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(final View v, final MotionEvent arg1) {
            // Touches are ignored until the first-focus setup has finished and while running is
            // false, that is, during a quit or a position reload.
            if (initialized && running) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN
                        && exploreView.canRedraw && !touchDownLock) {
                    float rawX = arg1.getRawX();
                    float rawY = arg1.getRawY();
                    touchStart.x = rawX;
                    touchStart.y = rawY;

                    touchPos.x = rawX;
                    touchPos.y = rawY;
                    // Both touchStart and touchPos are set to the same point; only touchStart
                    // moves later in the gesture.
                    touchDownTime = (int) System.currentTimeMillis();
                    canTouch = true;

                    if (timeToRate) {
                        canTouch = false;
                    }
                    if (canTouch) {
                        // Frame 1 of the challenge popup is the hit area; a press on it blocks map
                        // and button handling for this touch-down.
                        if (exploreView.sprites[spriteIds[0]]
                                .containsPointAt(1, (int) rawX, (int) rawY, false)) {
                            canTouch = false;
                        }
                    }
                    if (canTouch) {
                        if (encounterPopup.touchAt((int) rawX, (int) rawY, false)) {
                            canTouch = false;
                        }
                    }
                    if (canTouch) {
                        if (mapLoaded) {
                            // Look-around offsets are applied to these bases, so the dragon and
                            // the view move relative to where they were at touch-down.
                            dragStartPlayerPos.x = exploreView.engine.dragonState.origin.x;
                            dragStartPlayerPos.y = exploreView.engine.dragonState.origin.y;
                            dragStartView.x = Math.round(exploreView.offsetX[0]);
                            dragStartView.y = Math.round(exploreView.offsetY[0]);
                        }
                        v.getTag();

                        if (mapLoaded) {
                            // Slots are hit-tested only when drawn. A hit selects that slot's item
                            // and starts item mode without checking any buttons.
                            for (int slot = 0; slot < slotIds.length; slot += 1) {
                                if (exploreView.sprites[slotIds[slot]].isDrawEnabled()) {
                                    if (exploreView.sprites[slotIds[slot]]
                                            .containsPoint(Math.round(rawX), Math.round(rawY))) {
                                        selectedItem = slotItems[slot];

                                        exploreView.moveSprite(popupIds[0],
                                                DensityUtils.dpToPx(15) + exploreView.sprites[slotIds[0]].getWidth2(),
                                                DensityUtils.dpToPx(10));
                                        // Placeholders for losses carry id "000000" and open no
                                        // info popup; battle results use "000001" and do.
                                        if (!selectedItem.getId().contains("000000")) {
                                            showItemInfo();
                                        }
                                        itemSelected = true;

                                        touchMode = "item";
                                        return true;
                                    }
                                }
                            }
                            // A touch-down that misses every slot after a scroll snaps the list
                            // back to its rest layout.
                            if (itemsScrolling) {
                                touchMode = "";
                                resetItemSlots();
                            }
                        }
                        if ((exploreView.sprites[buttonIds[0]]
                                .containsPoint(Math.round(rawX), Math.round(rawY))) && (mapLoaded)) {

                            // Pressing the pad while looking around drops the look-around target,
                            // unless movement is locked.
                            if (String.valueOf(touchMode).equals("lookaround")) {
                                if (!exploreView.engine.lockedMovement) {
                                    exploreView.clearTarget();
                                    exploreView.requestRedraw(1);
                                }
                            }

                            // Navigation needs at least one MP and unlocked movement. With less
                            // than one MP, the exhausted sound plays and the notice is placed at
                            // the centre, moved up 45 dp and faded. touchMode still becomes
                            // "navigation", so the lift runs stopMoving.
                            float mpPool = exploreView.engine.dragonState.bonus;
                            if (mpPool >= 1.0 && !exploreView.engine.lockedMovement) {
                                exploreView.setMode("navigation");
                                touchMode = "navigation";
                                int xDir = (int) (rawX - navCenterX);
                                int yDir = (int) (rawY - navCenterY);
                            }
                            else if (mpPool < 1.0) {
                                float baseVolume = 0.7f;
                                soundPlayer.play(soundPlayer.exhaustedSound, baseVolume);
                                touchMode = "navigation";
                                exploreView.sprites[popupIds[1]].alphaValue = 255;
                                exploreView.sprites[popupIds[1]].setAlphaAll(255);
                                exploreView.sprites[popupIds[1]].setDrawEnabled(true);
                                exploreView.sprites[popupIds[1]].setPosition(
                                        (StartScreen.screenWidth / 2) -
                                                exploreView.sprites[popupIds[1]].getWidth2() / 2,
                                        (StartScreen.screenHeight / 2) - exploreView.sprites[popupIds[1]].getHeight2());
                                exploreView.spriteIndex.startMoveTo(exploreView.sprites[popupIds[1]], 0, 2, 6);
                                exploreView.spriteIndex.moveToY(exploreView.sprites[popupIds[1]],
                                        (float) exploreView.sprites[popupIds[1]].getY() - DensityUtils.dpToPx(45));
                                exploreView.spriteIndex.startFade(exploreView.sprites[popupIds[1]], 0, 17);
                            }

                        }
                        else {
                            // The close and back buttons both set "close"; the lift acts only if
                            // it is also on one of them while that mode is set.
                            if ((exploreView.sprites[buttonIds[1]]
                                    .isDrawEnabled()) && (exploreView.sprites[buttonIds[1]]
                                    .containsPoint(Math.round(rawX), Math.round(rawY)))) {
                                touchMode = "close";
                            }
                            else if ((exploreView.sprites[buttonIds[2]]
                                    .isDrawEnabled()) && (exploreView.sprites[buttonIds[2]]
                                    .containsPoint(Math.round(rawX), Math.round(rawY)))) {
                                touchMode = "retry";
                            }
                            else if ((exploreView.sprites[buttonIds[3]]
                                    .isDrawEnabled()) && (exploreView.sprites[buttonIds[3]]
                                    .containsPoint(Math.round(rawX), Math.round(rawY)))) {
                                touchMode = "close";
                            }
                            else {
                                // Any other touch-down on a loaded map starts look-around. setMode
                                // is called only when coming from navigation or no mode.
                                if (mapLoaded) {
                                    if (String.valueOf(touchMode).equals("navigation")
                                            || String.valueOf(touchMode).equals("")) {
                                        exploreView.setMode("lookaround");
                                    }
                                    touchMode = "lookaround";
                                }
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // Moves are handled only while the view can redraw, a map is loaded and the move
                // lock from the base class is off.
                if (arg1.getAction() == MotionEvent.ACTION_MOVE
                        && exploreView.canRedraw && mapLoaded && !touchMoveLock) {
                    float rawX = arg1.getRawX();
                    float rawY = arg1.getRawY();

                    if (timeToRate) {
                        return true;
                    }

                    // Moves of a gesture that started on the challenge popup or the encounter
                    // popup are swallowed, so dragging over them neither pans nor steers.
                    if ((exploreView.sprites[spriteIds[0]]
                            .isDrawEnabled())
                            && (exploreView.sprites[spriteIds[0]]
                            .containsPointAt(1,
                                    (int) touchStart.x, (int) touchStart.y, false))) {
                        return true;
                    }
                    if (canTouch) {
                        if (encounterPopup.touchAt((int) touchStart.x,
                                (int) touchStart.y, false)) {
                            return true;
                        }
                    }

                    if (String.valueOf(touchMode).equals("navigation")) {

                        float mpPool = exploreView.engine.dragonState.bonus;
                        if (mpPool >= 1.0 && !exploreView.engine.lockedMovement) {

                            int xDir = (int) (rawX - navCenterX);
                            int yDir = (int) (rawY - navCenterY);
                            // atan2 of the offset from the pad centre gives the heading; the
                            // sprite is rotated by angle − 90, so a drag straight up (angle −90)
                            // gives rotation −180.
                            int angle = (int) Math.toDegrees(Math.atan2((float) yDir, (float) xDir));
                            exploreView.sprites[dragonIndex].setRotation(angle - 90);

                            // Small offsets around the pad center stop the dragon.
                            if (Math.abs(xDir) <= 20 && Math.abs(yDir) <= 20) {
                                exploreView.spriteIndex.stopMoving(0);
                            } else {

                                // Direction codes for setRebound: 1 for a negative or zero offset,
                                // 2 for a positive one.
                                int xDirOut = 1;
                                if (xDir > 0) {
                                    xDirOut = 2;
                                }
                                int yDirOut = 1;
                                if (yDir > 0) {
                                    yDirOut = 2;
                                }
                                // xDir / 2 is integer division before the speed factor is applied.
                                int xSpeed = (int) ((Math.abs(xDir / 2)) * moveSpeed);
                                int ySpeed = (int) ((Math.abs(yDir / 2)) * moveSpeed);

                                int xDirDp = DensityUtils.pxToDp(xSpeed * 2);
                                int yDirDp = DensityUtils.pxToDp(ySpeed * 2);

                                int moveSum = xDirDp + yDirDp;
                                float xDirPercent = xDirDp / (float) moveSum;

                                // Keep the direction but cap the total speed.
                                if (moveSum > maxMove) {
                                    xDirDp = Math.round(xDirPercent * maxMove);
                                    yDirDp = maxMove - xDirDp;
                                }

                                exploreView.spriteIndex.setRebound(0, xDirOut, yDirOut, xDirDp, yDirDp);
                                // The looped movement sound starts once per drag; the lift clears
                                // isPanning.
                                if (!isPanning) {
                                    sounds.playLooped(sounds.moveSound, 0.7f);
                                }
                                isPanning = true;
                            }
                        }
                    }

                    else if (String.valueOf(touchMode).equals("item")) {
                        itemsScrolling = true;

                        if (Boolean.valueOf(itemSelected)) {
                            int delta = Math.round(arg1.getRawY() - touchStart.y);

                            // Counts the slots currently drawn. When all twenty are drawn, the
                            // oldest (lastSlot + 1, wrapping to 0) becomes the first in order;
                            // otherwise slot 0 is first.
                            int sizeInventory = 0;
                            for (int s = 0; s < slotIds.length; s += 1) {
                                if (exploreView.sprites[slotIds[s]].isDrawEnabled()) {
                                    sizeInventory += 1;
                                }
                            }

                            int initForItems = 0;
                            if (sizeInventory == 20) {
                                initForItems = lastSlot + 1;
                                if (initForItems > 19) {
                                    initForItems = 0;
                                }
                            }

                            int a = lastSlot;
                            int posy = DensityUtils.dpToPx(5);
                            // Dragging down when the first slot would pass 5 dp pins the list:
                            // from the first slot onward, each slot goes one height lower,
                            // starting at 5 dp.
                            if ((exploreView.sprites[slotIds[initForItems]]
                                    .getY() + delta) > DensityUtils.dpToPx(5) && delta >= 0) {
                                for (int item = 0; item < 20; item++) {
                                    exploreView.sprites[slotIds[initForItems]].setPosition(
                                            exploreView.sprites[slotIds[0]].getX(), posy);
                                    exploreView.spriteIndex.setTargetY(slotIds[initForItems], posy);
                                    initForItems += 1;
                                    if (initForItems > 19) {
                                        initForItems = 0;
                                    }
                                    posy += exploreView.sprites[slotIds[0]].getHeight2();
                                }
                                return true;
                            }
                            // Dragging up when the newest slot would go above 5 dp puts the list
                            // back in its rest layout.
                            if ((exploreView.sprites[slotIds[a]]
                                    .getY() + delta) < DensityUtils.dpToPx(5) && delta < 0) {
                                resetItemSlots();
                                return true;
                            }

                            // Otherwise the first sizeInventory slot ids move by delta, both in
                            // position and in target Y.
                            for (int i = 0; i < sizeInventory; i += 1) {
                                exploreView.sprites[slotIds[i]].setPosition(
                                        exploreView.sprites[slotIds[i]].getX(),
                                        exploreView.sprites[slotIds[i]].getY() + delta
                                );
                                exploreView.spriteIndex.setTargetY(slotIds[i],
                                        exploreView.spriteIndex.getTargetY(
                                                slotIds[i]) + delta);
                            }
                            // Moving touchStart to the current position makes the next move event
                            // apply only the new delta.
                            touchStart.y = arg1.getRawY();
                            touchStart.x = arg1.getRawX();
                            return true;
                        }
                    }

                    else if (String.valueOf(touchMode).equals("lookaround")) {
                        // The offset from the down point is clamped to ±screen size / 2.5 on each
                        // axis; on a 1080 px wide screen, x stays within ±432 px.
                        if (!exploreView.engine.lockedMovement) {
                            float lookX = rawX - touchStart.x;
                            float lookY = rawY - touchStart.y;

                            if (lookX < 0) {
                                lookX = Math.max(StartScreen.screenWidth * -1.0f / 2.5f, lookX);
                            }
                            else {
                                lookX = Math.min(StartScreen.screenWidth / 2.5f, lookX);
                            }

                            if (lookY < 0) {
                                lookY = Math.max(StartScreen.screenHeight * -1.0f / 2.5f, lookY);
                            }
                            else {
                                lookY = Math.min(StartScreen.screenHeight / 2.5f, lookY);
                            }
                            // The view offset, the dragon sprite and the engine's dragon state all
                            // get the same clamped offset, so the map and the dragon move
                            // together.
                            if (exploreView.canRedraw) {
                                exploreView.spriteIndex.setLimit(0,
                                        dragStartView.x + lookX,
                                        dragStartView.y + lookY);
                                exploreView.spriteIndex.setPosition(
                                        exploreView.sprites[dragonIndex],
                                        dragStartPlayerPos.x + lookX,
                                        dragStartPlayerPos.y + lookY
                                );

                                exploreView.engine.dragonState.snapTo(
                                        exploreView.sprites[dragonIndex],
                                        Math.round(dragStartPlayerPos.x + lookX),
                                        Math.round(dragStartPlayerPos.y + lookY)
                                );
                                exploreView.requestRedraw(2);
                            }
                        }
                    }
                    return true;
                }

                // If finger lifts up
                if (arg1.getAction() == MotionEvent.ACTION_UP && !touchUpLock) {
                    touchUpTime = (int) System.currentTimeMillis();
                    canTouch = true;
                    float rawX = arg1.getRawX();
                    float rawY = arg1.getRawY();
                    int X = (int) rawX;
                    int Y = (int) rawY;
                    isPanning = false;
                    // After a drag, the movement sound is played again at volume 0.
                    sounds.play(sounds.moveSound, 0f);

                    // Any lift closes the item popup, so it is visible only while the finger is
                    // down on a slot.
                    closeFirstPopup();
                    if (timeToRate) {
                        // Rate prompt zones, as fractions of its size: rows from 52 % to 87.5 % of
                        // the height, columns from 10 % to 94 % of the width. From right to left
                        // the zones are rate (above 73 %), later (56–73 %), never (40–56 %) and
                        // close (24–40 %); the rest of the row also dismisses. On a 500 px wide
                        // prompt, rate starts at x + 365 and later at x + 280.
                        if (exploreView.sprites[buttonIds[8]].containsPointAt(0, X, Y, false)) {
                            int headerY = Math.round(
                                    exploreView.sprites[buttonIds[8]].getHeight2() * 0.52f);
                            int footerY = Math.round(
                                    exploreView.sprites[buttonIds[8]].getHeight2() * 0.875f);
                            int leftX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.1f);
                            int rightX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.94f);
                            int rateX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.73f);
                            int laterX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.56f);
                            int neverX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.4f);
                            int closeX = Math.round(
                                    exploreView.sprites[buttonIds[8]].getWidth2() * 0.24f);
                            if (rawY > exploreView.sprites[buttonIds[8]].getY() + headerY
                                    && rawY < exploreView.sprites[buttonIds[8]].getY() + footerY
                                    && rawX > exploreView.sprites[buttonIds[8]].getX() + leftX
                                    && rawX < exploreView.sprites[buttonIds[8]].getX() + rightX) {
                                if (rawX > exploreView.sprites[buttonIds[8]].getX() + rateX) {
                                    Uri uri = Uri.parse("market://details?id=" +
                                            appContext.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                    // Opens the app's store page through the market scheme; when
                                    // no app handles it, the web page is opened instead.
                                    try {
                                        startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://play.google.com/store/apps/details?id="
                                                        + appContext.getPackageName())));
                                    }
                                    timeToRate = false;
                                    exploreView.sprites[buttonIds[8]].setDrawEnabled(false);
                                }
                                else if (rawX > exploreView.sprites[buttonIds[8]].getX() + laterX) {
                                    // "Later" dismisses only on the fourth tap, through
                                    // rateCounter.
                                    if (rateCounter >= 3) {
                                        timeToRate = false;
                                        exploreView.sprites[buttonIds[8]].setDrawEnabled(false);
                                        rateCounter = 0;
                                    }
                                    else {
                                        rateCounter += 1;
                                    }
                                }
                                else if (rawX > exploreView.sprites[buttonIds[8]].getX() + neverX) {
                                    timeToRate = false;
                                    exploreView.sprites[buttonIds[8]].setDrawEnabled(false);
                                }
                                else if (rawX > exploreView.sprites[buttonIds[8]].getX() + closeX) {
                                    timeToRate = false;
                                    exploreView.sprites[buttonIds[8]].setDrawEnabled(false);
                                }
                                else {
                                    timeToRate = false;
                                    exploreView.sprites[buttonIds[8]].setDrawEnabled(false);
                                }
                            }
                        }
                        // While the prompt is up, nothing else on this lift runs, even when the
                        // tap missed the prompt.
                        canTouch = false;
                    }

                    if (canTouch && String.valueOf(touchMode).equals("navigation")) {
                        exploreView.spriteIndex.stopMoving(0);
                    }

                    // Challenge popup: credit selector, accept and decline.
                    if (canTouch && exploreView.sprites[spriteIds[0]]
                            .containsPointAt(1, X, Y, false)) {
                        // A tap on the challenge popup must last under 150 ms and move under 25
                        // px. The horizontal tests below use the down position and the vertical
                        // tests the lift position.
                        if ((touchUpTime - touchDownTime < 150) &&
                                (Math.abs(rawX - touchStart.x) < 25.0f) &&
                                (Math.abs(rawY - touchStart.y) < 25.0f)) {
                            // Credit selector: the left 40 % of the popup and its top 26 %. The
                            // right half of the credit sprite increases the value and the left
                            // half decreases it, within 0 to readInt(1) + 3. With readInt(1) = 2
                            // the maximum is 5, and at 5 a right tap plays the limit sound and
                            // shows the limit text.
                            if (touchStart.x < exploreView.sprites[spriteIds[0]].getX() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledWidth(1, 1) * 0.4f)
                                    && rawY < exploreView.sprites[spriteIds[0]].getY() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledHeight(1, 1) * 0.26f)) {
                                int pvpSelection = pvpClient.pvpResponse;
                                int maxPvpFundedDifficulty = StartScreen.alphaTracker.readInt(1) + 3;
                                if (touchStart.x > exploreView.sprites[spriteIds[1]]
                                        .getX() +
                                        exploreView.sprites[spriteIds[1]].getWidth2() / 2) {
                                    int next = pvpSelection + 1;
                                    if (next > maxPvpFundedDifficulty) {
                                        soundPlayer.play(soundPlayer.limitSound, 0.9f);
                                        exploreView.sprites[spriteIds[0]].setTextAt(2,
                                                "This is your dragons current limit.",
                                                -1, 22,
                                                StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                    }
                                    if ((next <= maxPvpFundedDifficulty) && (next >= 0)) {
                                        soundPlayer.play(soundPlayer.increaseSound, 0.4f);
                                        pvpSelection = next;
                                    }
                                }
                                else {
                                    int next = pvpSelection - 1;
                                    if ((next <= maxPvpFundedDifficulty) && (next >= 0)) {
                                        soundPlayer.play(soundPlayer.decreaseSound, 0.6f);
                                        pvpSelection = next;
                                    }
                                }
                                pvpClient.pvpResponse = pvpSelection;
                                exploreView.sprites[spriteIds[1]].setTextAt(0,
                                        String.valueOf(pvpClient.pvpResponse),
                                        -1, 26, StartScreen.semiboldFont, 0.5f, 0, 0);
                            }

                            // Accept zone: the left 40 % of the popup, below 70 % of its height.
                            // The stored battle points must cover the chosen credit.
                            if (touchStart.x < exploreView.sprites[spriteIds[0]].getX() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledWidth(1, 1) * 0.4f)
                                    && rawY > exploreView.sprites[spriteIds[0]].getY() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledHeight(1, 1) * 0.7f)) {
                                DebugLog.logVerbose("Pressed:", "accept");

                                int battlePoints = storedPrefs.getInt("battlepoints", 0);
                                int credit = pvpClient.pvpResponse;

                                if (battlePoints >= credit) {
                                    boolean hasAccepted = true;
                                    // A 0 BP challenge consumes one "fighting spirit" effect instead.
                                    if (credit == 0) {
                                        hasAccepted = false;
                                        HashMap<String, float[]> localEffects = new HashMap<String, float[]>();
                                        Gson deserializer = new Gson();
                                        Type t = new TypeToken<HashMap<String, float[]>>() {
                                        }.getType();
                                        localEffects = deserializer.fromJson(
                                                storedPrefs.getString("activeeffects", "{}"), t);
                                        if (localEffects.containsKey("XXX")) {
                                            float[] effectValues = localEffects.get("XXX");
                                            if (effectValues[1] >= 1.0f) {
                                                effectValues[1] -= 1.0f;
                                                localEffects.remove("XXX");
                                                localEffects.put("XXX", effectValues);
                                                SharedPreferences.Editor settings = storedPrefs.edit();
                                                settings.putString("activeeffects",
                                                        deserializer.toJson(localEffects));
                                                settings.commit();
                                                hasAccepted = true;
                                            }
                                        }
                                        if (!hasAccepted) {
                                            exploreView.sprites[spriteIds[0]].setTextAt(2,
                                                    "0 BP requires fighting spirit.",
                                                    -2023649, 22,
                                                    StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                        }
                                    }
                                    // Accepting locks touches until PvpHandler gets the
                                    // _pvpresponse reply or gives up after authentication
                                    // failures.
                                    if (hasAccepted) {
                                        soundPlayer.play(soundPlayer.soundAccept, 0.9f);
                                        pvpClient.setRequestType("Request");
                                        pvpClient.appendPvpResponse("accept");
                                        pvpClient.requestUpdate();
                                        setTouchLocks(true);
                                    }
                                }
                                else {
                                    exploreView.sprites[spriteIds[0]].setTextAt(2,
                                            "Not enough Battle Points.",
                                            -2023649, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                }
                            }

                            // Decline zone: the right 40 % of the popup, below 70 % of its height.
                            // Declining sends a response without locking touches.
                            if (touchStart.x > exploreView.sprites[spriteIds[0]].getX() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledWidth(1, 1) * 0.6f)
                                    && rawY > exploreView.sprites[spriteIds[0]].getY() +
                                    Math.round(exploreView.sprites[spriteIds[0]]
                                            .getScaledHeight(1, 1) * 0.7f)) {
                                soundPlayer.play(soundPlayer.clickSound, 0.7f);
                                DebugLog.logVerbose("Pressed:", "decline");
                                pvpClient.setRequestType("Request");
                                pvpClient.appendPvpResponse("decline");
                                pvpClient.requestUpdate();
                            }
                            canTouch = false;
                        }
                    }

                    if (canTouch) {
                        if (encounterPopup.touchAt(X, Y, false)) {
                            boolean fired = false;
                            // Encounter options need a tap of under 250ms and less than 25dp of
                            // movement. Option 1 unlocks movement; option 2 sets firstMove and
                            // shows the loading icon.
                            if (encounterPopup.touchItem(1, X, Y, true) &&
                                    (touchUpTime - touchDownTime < 250) &&
                                    (Math.abs(rawX - touchStart.x) < DensityUtils.dpToPx(25)) &&
                                    (Math.abs(rawY - touchStart.y) < DensityUtils.dpToPx(25))) {
                                exploreView.engine.lockedMovement = false;
                                fired = true;
                            }
                            else if (encounterPopup.touchItem(2, X, Y, true) &&
                                    (touchUpTime - touchDownTime < 250) &&
                                    (Math.abs(rawX - touchStart.x) < DensityUtils.dpToPx(25)) &&
                                    (Math.abs(rawY - touchStart.y) < DensityUtils.dpToPx(25))) {
                                exploreView.engine.firstMove = true;
                                exploreView.sprites[loadingIconZ].setDrawEnabled(true);
                                fired = true;
                            }
                            // Both options send the pending movement; when sendMovement returns
                            // false, movement is unlocked and demandFlag is set. The popup closes
                            // either way.
                            if (fired) {
                                if (!exploreView.engine.sendMovement()) {
                                    exploreView.engine.lockedMovement = false;
                                    exploreView.engine.demandFlag = true;
                                }
                                closePopup(2, 2);
                            }
                            canTouch = false;
                        }
                    }

                    if (canTouch) {
                        v.getTag();

                        // Close or back act only when the touch-down also set "close";
                        // exitWhenIdle then waits for the server before quitting.
                        if (((exploreView.sprites[buttonIds[1]]
                                .containsPoint(Math.round(rawX), Math.round(rawY))) ||
                                (exploreView.sprites[buttonIds[3]]
                                        .containsPoint(Math.round(rawX), Math.round(rawY))))
                                && String.valueOf(touchMode).equals("close")) {
                            StartScreen.screenAnimator.play(StartScreen.screenAnimator.clickSound, 0.8f);
                            exitWhenIdle();
                        }
                        else if ((exploreView.sprites[buttonIds[7]]
                                .containsPoint(Math.round(rawX), Math.round(rawY)))
                                && (touchUpTime - touchDownTime < 140)
                                && (Math.abs(rawX - touchPos.x) < DensityUtils.dpToPx(7))
                                && (Math.abs(rawY - touchPos.y) < DensityUtils.dpToPx(7))) {
                            float baseVolume = 0.7f;
                            soundPlayer.play(soundPlayer.soundInfo, baseVolume);

                            Intent newIntent = new Intent(appContext,
                                    OnlineManualActivity.class);
                            newIntent.putExtra("mode", "https://game-manual.example/modes/#explore");
                            startActivity(newIntent);
                        }
                        else if (!exploreView.engine.lockedMovement
                                && (exploreView.sprites[buttonIds[5]]
                                .containsPoint(Math.round(rawX), Math.round(rawY)))
                                && (touchUpTime - touchDownTime < 180)
                                && (Math.abs(rawX - touchPos.x) < DensityUtils.dpToPx(7))
                                && (Math.abs(rawY - touchPos.y) < DensityUtils.dpToPx(7))) {
                            float baseVolume = 0.7f;
                            soundPlayer.play(soundPlayer.clickSound, baseVolume);

                            // Zooming in is allowed only above 100 hexagons, since a larger scale
                            // means fewer cells. The scale is doubled and rounded to two decimals:
                            // 0.25 becomes 0.5.
                            if ((gridSize.x * gridSize.y) > 100) {
                                float nextZoom = mapScale * 2;
                                restartWithScale(Math.round(nextZoom * 100f) / 100f);
                            }
                        }
                        else if (!exploreView.engine.lockedMovement
                                && (exploreView.sprites[buttonIds[6]]
                                .containsPoint(Math.round(rawX), Math.round(rawY)))
                                && (touchUpTime - touchDownTime < 180)
                                && (Math.abs(rawX - touchPos.x) < DensityUtils.dpToPx(7))
                                && (Math.abs(rawY - touchPos.y) < DensityUtils.dpToPx(7))) {
                            float baseVolume = 0.7f;
                            soundPlayer.play(soundPlayer.clickSound, baseVolume);

                            // Zooming out is capped by the number of hexagons on screen.
                            if (isLargeGrid) {
                                if ((gridSize.x * gridSize.y) < 1200) {
                                    exploreView.sprites[loadingIconZ].setDrawEnabled(true);
                                    float nextZoom = mapScale / 2;
                                    restartWithScale(Math.round(nextZoom * 100f) / 100f);
                                }
                            }
                            else {
                                if ((gridSize.x * gridSize.y) < 350) {
                                    exploreView.sprites[loadingIconZ].setDrawEnabled(true);
                                    float nextZoom = mapScale / 2;
                                    restartWithScale(Math.round(nextZoom * 100f) / 100f);
                                }
                            }
                        }
                        else if (itemSelected
                                && (touchUpTime - touchDownTime < 70)
                                && (Math.abs(rawX - touchPos.x) < 5)
                                && (Math.abs(rawY - touchPos.y) < 5)) {
                            resetItemSlots();
                        }
                        else if ((exploreView.sprites[buttonIds[2]]
                                .containsPoint(Math.round(rawX), Math.round(rawY)))
                                && String.valueOf(touchMode).equals("retry")) {
                            // Retry sends the same combined MAPDATA request as the first focus and
                            // hides the retry and back buttons.
                            serverClient.setRequestType("Request");
                            serverClient.appendRaw("MAPDATA");
                            serverClient.appendWorldMap(1, mapSource);
                            serverClient.appendPosition();
                            serverClient.appendStatusMonitor();
                            serverClient.appendPoints();
                            serverClient.appendResources();
                            serverClient.appendDragonData();
                            serverClient.appendActiveEffects();
                            serverClient.requestUpdate();

                            exploreView.sprites[buttonIds[2]].setDrawEnabled(false);
                            exploreView.sprites[buttonIds[3]].setDrawEnabled(false);
                        }
                        // itemSelected is cleared on every lift that no overlay took, so item
                        // scrolling needs a fresh press on a slot.
                        itemSelected = false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Handles replies from the pvp thread. Monitor replies either report a challenge, which slides
     * the popup in, or a timeout or ERROR, which polls again. Response replies slide the popup out
     * and either wait for the battle, switch to it, or go back to monitoring. Retries wait 2 s
     * while running and 5 s otherwise, from 2 + (0 or 1) × 3.
     */
    private static class PvpHandler extends Handler {
        private final WeakReference<Explore> mActivity;
        public PvpHandler(Explore host) {
            this.mActivity = new WeakReference<Explore>(host);
        }
        @Override
        public void handleMessage(final Message msg) {
            final Explore base = mActivity.get();
            if (base == null) {
                return;
            }
            String command = msg.getData().getString("trigger");
            String message = "";
            DebugLog.logVerbose("Trigger:", command);
            // Only the timeout and ERROR cases queue the next monitor poll here. After a challenge
            // is shown, the next poll comes from the countdown ending in HuntHandler or from a
            // later response reply.
            if (command.contains("_pvpmonitor")) {
                if (!command.contains("FAIL")) {
                    String log = base.pvpClient.pvpLog;
                    if ((String.valueOf(log).contains("timeout")) ||
                            (String.valueOf(log).equals("ERROR"))) {
                        base.pvpClient.setRequestType("Request");
                        base.pvpClient.appendPvpMonitor();
                        base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                0f : 1f) * 3f, true);
                    }
                    else if (String.valueOf(log).contains("_CHALLENGED")) {
                        DebugLog.logVerbose("someone challenged you!", "true");
                        float baseVolume = 0.7f;
                        if (base.soundPlayer != null) {
                            base.soundPlayer.play(base.soundPlayer.soundChallenge, baseVolume);
                        }

                        message = String.valueOf(base.pvpClient.pvpLog);
                        // Fields are read by name from the log text. Integer.valueOf throws
                        // NumberFormatException when the timer field is not a number.
                        String username = MessageParser.getField(message, "_USERNAME", 0);
                        String difficulty = MessageParser.getField(message, "_DIFFICULTY", 0);
                        String type = MessageParser.getField(message, "_TYPE", 0);
                        String timer = MessageParser.getField(message, "_TIMER", 0);
                        base.exploreView.countdownMs = Integer.valueOf(timer);

                        base.exploreView.sprites[base.spriteIds[0]].setTextAt(2, "",
                                -2023649, 26,
                                StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        if (String.valueOf(type).equals("arena")) {
                            base.exploreView.sprites[base.spriteIds[0]].setTextAt(0, "Challenger from the Arena!",
                                    -1, 26,
                                    StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            base.exploreView.sprites[base.spriteIds[0]].setTextAt(1, "Difficulty: " + difficulty,
                                    -1, 26,
                                    StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }
                        else if (String.valueOf(type).equals("friendly")) {
                            base.exploreView.sprites[base.spriteIds[0]].setTextAt(0, username + " challenges you to a duel!",
                                    -1, 26,
                                    StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }

                        base.exploreView.sprites[base.spriteIds[2]].setTextAt(0, timer,
                                -1, 28,
                                StartScreen.semiboldFont, 0.5f, 0, 0);

                        // Slide the challenge popup into view.
                        base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[0]], 0, 1, 40);
                        base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[0]], 0, 40);

                        base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[1]], 0, 1, 40);
                        base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[1]], 0, 40);

                        base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[2]], 0, 1, 40);
                        base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[2]], 0, 40);
                    }
                    // setResumed(false) is the same call that BusyHandler makes when the scheduler
                    // reports trigger 1.
                    base.pvpClient.setResumed(false);
                }
                else {
                    // Authentication failures are retried while defaultRetries is below 5. After
                    // that, polling stops, with no new request queued.
                    if ((String.valueOf(base.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) &&
                            (base.pvpClient.defaultRetries < 5)) {
                        base.pvpClient.setRequestType("Request");
                        base.pvpClient.appendPvpMonitor();
                        base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                0f : 1f) * 3f, true);
                    } else if ((String.valueOf(base.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) &&
                            ((base.pvpClient.defaultRetries >= 5))) {
                        base.pvpClient.setResumed(false);
                    } else {
                        if (command.contains("FAIL_client")) {
                            base.pvpClient.setRequestType("Request");
                            base.pvpClient.appendPvpMonitor();
                            base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                    0f : 1f) * 3f, true);
                        } else if (command.contains("FAIL_server")) {
                            base.pvpClient.setRequestType("Request");
                            base.pvpClient.appendPvpMonitor();
                            base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                    0f : 1f) * 3f, true);
                        }
                    }
                }
            }
            else if (command.contains("_pvpresponse")) {
                if (!command.contains("FAIL")) {
                    // concedeResult decides what happens next. "creatingbattle" polls
                    // "waitingforbattle" every 1.5 s and returns with touches still locked.
                    // "created" switches to the battle screen. Every other value, including
                    // "declined" and "timeout", falls through to monitoring every 3 s and unlocks
                    // touches.
                    message = String.valueOf(base.pvpClient.concedeResult);
                    DebugLog.logVerbose("server got response", "true");
                    DebugLog.logVerbose("server got response", message);
                    // Slide the challenge popup back out of view.
                    base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[0]], 0, 2, 40);
                    base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[0]],
                            -DensityUtils.dpToPx(10) -
                                    base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);
                    base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[1]], 0, 2, 40);
                    base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[1]],
                            -DensityUtils.dpToPx(10) -
                                    base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);
                    base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[2]], 0, 2, 40);
                    base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[2]],
                            -DensityUtils.dpToPx(10) -
                                    base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);
                    if (String.valueOf(message).equals("creatingbattle")) {
                        base.pvpClient.setRequestType("Request");
                        base.pvpClient.appendPvpResponse("waitingforbattle");
                        base.pvpClient.setUpdateWithDelay(1.5f, true);
                        return;
                    }
                    if (String.valueOf(message).equals("created")) {
                        message = "battle created";
                        DebugLog.logVerbose("server got response", message);
                        base.pvpClient.setUpdateWithDelay(3f, true);
                        base.switchScreen(Battle.class, 1, "LOADBATTLE");
                    }
                    else if (String.valueOf(message).equals("declined")) {
                        message = "decline";
                        DebugLog.logVerbose("server got response", message);
                    }
                    else if (String.valueOf(message).equals("timeout")) {
                        message = "timeout!";
                        DebugLog.logVerbose("server got response", message);
                    }
                    base.pvpClient.setRequestType("Request");
                    base.pvpClient.appendPvpMonitor();
                    base.pvpClient.setUpdateWithDelay(3f, true);
                    base.setTouchLocks(false);
                }
                else {
                    // Failed responses are resent with declineText on the same retry schedule.
                    // After five authentication failures, touches are unlocked and the thread is
                    // left idle.
                    if ((String.valueOf(base.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) &&
                            (base.pvpClient.defaultRetries < 5)) {
                        base.pvpClient.setRequestType("Request");
                        base.pvpClient.appendPvpResponse(base.pvpClient.declineText);
                        base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                0f : 1f) * 3f, true);
                    }
                    else if ((String.valueOf(base.pvpClient.authResult).equals("AUTHENTICATION_FAILED")) &&
                            ((base.pvpClient.defaultRetries >= 5))) {
                        base.setTouchLocks(false);
                        base.pvpClient.setResumed(false);
                    }
                    else {
                        if (command.contains("FAIL_client")) {
                            base.pvpClient.setRequestType("Request");
                            base.pvpClient.appendPvpResponse(base.pvpClient.declineText);
                            base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                    0f : 1f) * 3f, true);
                        }
                        else if (command.contains("FAIL_server")) {
                            base.pvpClient.setRequestType("Request");
                            base.pvpClient.appendPvpResponse(base.pvpClient.declineText);
                            base.pvpClient.setUpdateWithDelay(2f + (base.running ?
                                    0f : 1f) * 3f, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the map and status server thread. A failure rebuilds the failed request
     * from requestBuffer (or from the trigger for quit and movement) and retries. A success runs
     * each matching branch, and a branch that queues its own follow-up clears scheduleNext;
     * otherwise a routine update follows after 1 s. After the first load the chain runs MAPDATA,
     * then the food map, then the npc map, then the pvp monitor.
     */
    private static class ServerHandler extends Handler {
        private final WeakReference<Explore> mActivity;
        public ServerHandler(Explore host) {
            this.mActivity = new WeakReference<Explore>(host);
        }
        @Override
        public void handleMessage(final Message msg) {
            final Explore base = mActivity.get();
            if (base == null) {
                return;
            }
            String command = msg.getData().getString("trigger");
            // Ordinary failures retry after 2 s (1 s for movement, 3 s for unknown requests) and
            // return. A trigger containing "FAIL_client_broken" skips those returns and falls
            // through to a 0.5 s retry.
            if (command.contains("FAIL")) {
                // Rebuild the failed request; broken client requests are retried sooner.
                if (base.serverClient.requestBuffer.contains("_MAPDATA")) {
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendRaw("MAPDATA");
                    base.serverClient.appendWorldMap(1, base.mapSource);
                    base.serverClient.appendPosition();
                    base.serverClient.appendStatusMonitor();
                    base.serverClient.appendPoints();
                    base.serverClient.appendResources();
                    base.serverClient.appendDragonData();
                    base.serverClient.appendActiveEffects();
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(2f, true);
                        return;
                    }
                } else if (base.serverClient.requestBuffer.contains("_foodmap")) {
                    DebugLog.logVerbose("Unable to update food", "will try again shortly...");
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendFoodMap(1,
                            base.exploreView.engine.gridManager.cursor.x,
                            base.exploreView.engine.gridManager.cursor.y);
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(2f, true);
                        return;
                    }
                } else if (base.serverClient.requestBuffer.contains("_npcmap")) {
                    DebugLog.logVerbose("Unable to update npcs", "will try again shortly...");
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendNpcMap(1);
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(2f, true);
                        return;
                    }
                }
                else if (base.serverClient.requestBuffer.contains("_RELOADPOS")) {
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendRaw("RELOADPOS");
                    base.serverClient.appendPosition();
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(2f, true);
                        return;
                    }
                }
                else if (command.contains("_UPDATEANDQUIT")) {
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendRaw("UPDATEANDQUIT");
                    // "_retry" is added to the rebuilt buffer when the failed trigger already
                    // carried it or the client reported itself broken.
                    if ((command.contains("_retry")) || (command.contains("FAIL_client_broken"))) {
                        base.serverClient.requestBuffer = base.serverClient.requestBuffer + "_retry";
                    }
                    base.serverClient.appendMovement((int[][]) base.exploreView.engine.pendingMoves.clone(), 4, 2);
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(2f, true);
                        return;
                    }
                }
                else if (command.contains("_UPDATEMOVEMENT")) {
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendRaw("UPDATEMOVEMENT");
                    if ((command.contains("_retry")) || (command.contains("FAIL_client_broken"))) {
                        base.serverClient.requestBuffer = base.serverClient.requestBuffer + "_retry";
                    }
                    // The movement mode is read from the "_exploreaction" field and defaults to 2
                    // when that field is empty; the visited hexes are resent.
                    String parsed = MessageParser.getField(command, "_exploreaction", 0);
                    int mode = 2;
                    if (!(String.valueOf(parsed).equals(""))) {
                        mode = Integer.valueOf(parsed);
                    }

                    base.serverClient.appendMovement(base.serverClient.hexesVisited, 4, mode);
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(1f, true);
                        return;
                    }
                }
                else {
                    if (!command.contains("FAIL_client_broken")) {
                        base.serverClient.setUpdateWithDelay(3f, true);
                        return;
                    }
                }
                base.serverClient.setUpdateWithDelay(0.5f, true);
            }
            else {
                if (base.exploreView.sprites[base.loadingIconZ] != null) {
                    base.exploreView.sprites[base.loadingIconZ].setDrawEnabled(false);
                }
                boolean scheduleNext = true;
                if (command.contains("_MAPDATA")) {
                    // playerStartPos now refers to the same Point object as serverClient.position,
                    // not a copy.
                    base.playerStartPos = base.serverClient.position;

                    base.exploreView.loadTerrain(base.gridSize, base.mapScale, base.mapOrigin,
                            base.loadMapData(), base.playerStartPos, base.serverClient, base.serverClient.mapWalkable);
                    // The MP pool is truncated to a whole number before it is stored, so 37.8
                    // becomes 37.
                    base.exploreView.engine.dragonState.bonus = (int) base.serverClient.pointValues[1];
                    int[] inventory = base.serverClient.inventorySlots;
                    // hits and combo come from the two inventory slot counts; restoreState saves
                    // and reads them as "slots_free" and "slots_total".
                    base.exploreView.engine.dragonState.hits = inventory[0];
                    base.exploreView.engine.dragonState.combo = inventory[1];
                    base.exploreView.engine.dragonState.count = base.serverClient.resources[0];
                    base.exploreView.engine.dragonState.speed = base.serverClient.lightRadius;
                    base.exploreView.engine.dragonState.baseSpeed = base.serverClient.lightRadius;
                    base.exploreView.engine.dragonState.multiplier = base.serverClient.dragonValues[1];
                    if (base.serverClient.effects.containsKey("303")) {
                        float[] e = base.serverClient.effects.get("303");
                        base.exploreView.engine.dragonState.applyMultiplier(e[2], e[1]);
                    }

                    if (base.serverClient.effects.containsKey("104")) {
                        float[] e = base.serverClient.effects.get("104");
                        base.exploreView.engine.dragonState.reset();
                        base.exploreView.engine.dragonState.startEffect(e[2], e[1]);
                    }

                    base.exploreView.sprites[base.buttonIds[4]].setTextAt(0, String.valueOf(
                                    (int) base.exploreView.engine.dragonState.bonus), -3607818, 30,
                            StartScreen.semiboldFont, 2, 0, 0.16f);
                    base.exploreView.sprites[base.buttonIds[4]].setTextAt(1, String.valueOf(
                                    base.exploreView.engine.dragonState.hits) + "/" +
                                    String.valueOf(base.exploreView.engine.dragonState.combo),
                            -1973791, 30,
                            StartScreen.semiboldFont, 0, 0, 0.46f);
                    base.exploreView.sprites[base.buttonIds[4]].setTextAt(2,
                            String.valueOf(base.exploreView.engine.dragonState.count),
                            -532339, 30,
                            StartScreen.semiboldFont, 0, 0, 0.8f);

                    base.exploreView.engine.gridManager.drawRings(base.exploreView.sprites, 0, 0,
                            base.exploreView.engine.dragonState.cell,
                            (int) base.exploreView.engine.dragonState.speed);
                    base.mapLoaded = true;
                    base.exploreView.sprites[base.dragonIndex].setDrawEnabled(true);
                    base.exploreView.sprites[base.buttonIds[4]].setDrawEnabled(true);
                    base.exploreView.sprites[base.buttonIds[0]].setDrawEnabled(true);

                    // The food map for the current cursor is requested right away, which is why no
                    // routine update is scheduled after this branch.
                    base.serverClient.setResumed(false);
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendFoodMap(1,
                            base.exploreView.engine.gridManager.cursor.x,
                            base.exploreView.engine.gridManager.cursor.y);
                    base.serverClient.requestUpdate();

                    base.exploreView.sprites[base.loadingIconZ].setDrawEnabled(false);
                    scheduleNext = false;
                }
                if (command.contains("_UPDATEMOVEMENT")) {
                    if (base.exploreView.engine.demandPending) {
                        base.exploreView.engine.demandPending = false;
                        base.exploreView.engine.lockedMovement = false;
                    }
                    base.exploreView.sprites[base.loadingIconZ].setDrawEnabled(false);

                    base.movementResults = base.serverClient.movementData;
                    // The loop stops at the first -2, -3 or -4; zeros are skipped.
                    for (int moveResult = 0; moveResult < base.movementResults.length; moveResult++) {
                        if ((base.movementResults[moveResult] == 0) || (base.movementResults[moveResult] == -2) ||
                                (base.movementResults[moveResult] == -3) || (base.movementResults[moveResult] == -4)) {
                            // -2: position rejected, reload it from the server.
                            if (base.movementResults[moveResult] == -2) {
                                base.running = false;
                                base.serverClient.setResumed(false);
                                base.serverClient.setRequestType("Request");
                                base.serverClient.appendRaw("RELOADPOS");
                                base.serverClient.appendPosition();
                                base.serverClient.requestUpdate();
                                base.itemsScrolling = false;
                                scheduleNext = false;
                                break;
                            }
                            // -3: npc encounter, start the battle.
                            if (base.movementResults[moveResult] == -3) {
                                // The npc's tint entry at the pivot is replaced with exploreData
                                // only when its value at index 1 is below 1, and then the npc
                                // battle screen is opened.
                                if (base.exploreView.engine.gridManager.tintData.get(
                                        String.valueOf(base.exploreView.engine.dragonState.pivot.x) + ":" +
                                                String.valueOf(base.exploreView.engine.dragonState.pivot.y)
                                )[1] < 1) {

                                    base.exploreView.engine.gridManager.tintData.remove(
                                            String.valueOf(base.exploreView.engine.dragonState.pivot.x) + ":" +
                                                    String.valueOf(base.exploreView.engine.dragonState.pivot.y));
                                    base.exploreView.engine.gridManager.tintData.put(
                                            String.valueOf(base.exploreView.engine.dragonState.pivot.x) + ":" +
                                                    String.valueOf(base.exploreView.engine.dragonState.pivot.y),
                                            base.serverClient.exploreData);
                                    base.exploreView.tintFlag = true;
                                }
                                base.switchScreen(Battle.class, 1, "LOADNPCBATTLE");

                                break;
                            }

                            // -4: not enough battle points.
                            if (base.movementResults[moveResult] == -4) {
                                DebugLog.logVerbose("Not Enough battlepoints:", "<1 BP");
                                base.exploreView.sprites[base.loadingIconZ].setDrawEnabled(false);

                                // -4 posts HUNT with catch -1, which adds a "No battle points"
                                // slot, and unlocks movement.
                                base.exploreView.engine.triggerCounter += 1;
                                Message mtarget = base.huntHandler.obtainMessage(base.exploreView.engine.triggerCounter);
                                Bundle b = new Bundle();
                                b.putString("trigger", "HUNT");
                                b.putInt("catch", -1);
                                mtarget.setData(b);
                                mtarget.what = 1;
                                base.huntHandler.sendMessage(mtarget);
                                base.exploreView.engine.lockedMovement = false;
                                break;
                            }
                        }
                    }
                    DebugLog.logVerbose("Updating movement results", "true");
                }
                // After the food map comes the npc map request, so again no routine update is
                // scheduled.
                if (command.contains("_foodmap")) {
                    DebugLog.logVerbose("Updating food map in gridmanager", "true");
                    base.exploreView.engine.setFoodMap(base.serverClient.getUserMap());
                    base.exploreView.worldImageFlag = true;
                    base.serverClient.setResumed(false);
                    base.serverClient.setRequestType("Request");
                    base.serverClient.appendNpcMap(1);
                    base.serverClient.requestUpdate();
                    scheduleNext = false;
                }
                // The npc map ends the chain by starting the pvp monitor. scheduleNext stays true
                // here.
                if (command.contains("_npcmap")) {
                    DebugLog.logVerbose("Updating npc map in gridmanager", "true");
                    base.exploreView.engine.setNpcMap(base.serverClient.getNpcMap());
                    base.exploreView.tintFlag = true;

                    base.pvpClient.setRequestType("Request");
                    base.pvpClient.appendPvpMonitor();
                    base.pvpClient.requestUpdate();
                }

                // Resets the gesture state and moves the view to the server position, then sets
                // running back to true so touches work again.
                if (command.contains("_RELOADPOS")) {
                    base.closeFirstPopup();

                    if (String.valueOf(base.touchMode).equals("navigation")) {
                        base.exploreView.spriteIndex.stopMoving(0);
                    }
                    base.itemSelected = false;

                    base.exploreView.setTarget(base.serverClient.position.x,
                            base.serverClient.position.y, true);
                    base.running = true;
                }
                if (command.contains("_UPDATEANDQUIT")) {
                    base.movementResults = base.serverClient.movementData;
                    // A -2 answer to the quit request cancels the exit: the buttons get
                    // saturationFilter(0), and the position is reloaded instead. Any other first
                    // result exits.
                    if (base.movementResults[0] == -2) {
                        base.colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(0.0F);
                        base.exploreView.sprites[base.buttonIds[1]].setFilter(0, base.colorFilter);
                        base.exploreView.sprites[base.buttonIds[7]].setFilter(0, base.colorFilter);
                        base.running = false;
                        base.serverClient.setResumed(false);
                        base.serverClient.setRequestType("Request");
                        base.serverClient.appendRaw("RELOADPOS");
                        base.serverClient.appendPosition();
                        base.serverClient.requestUpdate();
                        base.itemsScrolling = false;
                        scheduleNext = false;
                    }
                    else {
                        base.exitGame();
                    }
                }

                if (scheduleNext) {
                    base.serverClient.setUpdateWithDelay(1f, false);
                }
            }
        }
    }

    /**
     * Receives scheduler notices. Trigger 1 calls setResumed(false) on the server thread, as its
     * log text describes; other values are ignored.
     */
    private static class BusyHandler extends Handler {
        private final WeakReference<Explore> mActivity;
        public BusyHandler(Explore host) {
            this.mActivity = new WeakReference<Explore>(host);
        }
        @Override
        public void handleMessage(final Message msg) {
            final Explore base = mActivity.get();
            if (base == null) {
                return;
            }
            int command = msg.getData().getInt("trigger");

            if (command != 0) {
                if (command == 1) {
                    DebugLog.logVerbose("Setting Server to not busy",
                            "making it ready for another request");
                    base.serverClient.setResumed(false);
                }
            }
        }
    }

    /**
     * Handles messages from the view loop and from this activity. Every message first refreshes
     * the challenge countdown from exploreView.countdownMs; a negative value also slides the popup
     * out and polls the pvp thread if it is idle. HUNT adds a result slot according to "catch".
     * NPC shows the encounter popup, and ASSETS refreshes the HUD text.
     */
    private static class HuntHandler extends Handler {
        private final WeakReference<Explore> mActivity;
        public HuntHandler(Explore host) {
            this.mActivity = new WeakReference<Explore>(host);
        }
        @Override
        public void handleMessage(final Message msg) {
            final Explore base = mActivity.get();
            if (base == null) {
                return;
            }
            final Bundle bd = msg.getData();
            final String command = bd.getString("trigger");
            int timer = base.exploreView.countdownMs;
            // Whole seconds left; 7450 ms gives 7.
            int time = timer / 1000;

            // The countdown is clamped to 0 here, but timer keeps the negative value, so the
            // popup-out block at the end of this method still runs for this message.
            if (timer < 0) {
                base.exploreView.countdownMs = 0;
            }
            if (command.contains("HUNT")) {
                final int tracks = bd.getInt("catch");

                // The slot pointer advances before the result type is checked, so the next slot in
                // the ring is the one filled, overwriting its previous content.
                base.lastSlot = (base.lastSlot + 1) % 20;

                DebugLog.logVerbose("HuntResult:", String.valueOf(tracks));
                SharedPreferences storedPrefs = base.getSharedPreferences(
                        "StoredInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor save = storedPrefs.edit();
                BitmapLoader bmpLoader = new BitmapLoader();
                BitmapTransformer transformer = new BitmapTransformer();
                // Stack the slots upwards from the newest one.
                int currentHeight = DensityUtils.dpToPx(5);
                int s = base.lastSlot;
                for (int item = 0; item < 20; item++) {
                    s -= 1;
                    if (s < 0) {
                        s = 19;
                    }
                    currentHeight -= base.exploreView.sprites[base.slotIds[0]].getHeight2();
                    base.exploreView.sprites[base.slotIds[s]].setPosition(
                            base.exploreView.sprites[base.slotIds[0]].getX(), currentHeight);
                    base.exploreView.spriteIndex.setTargetY(base.slotIds[s], currentHeight);
                }
                if (tracks > 0) {
                    // A positive catch is stored only while the stored free-slot count is above
                    // zero; otherwise a locked "No space in bag!" slot is shown.
                    if (storedPrefs.getInt("inventoryslotsfree", 0) > 0) {

                        float baseVolume = 0.7f;
                        base.soundPlayer.play(base.soundPlayer.successSound, baseVolume);

                        // The first digit is the quality, the rest the item code.
                        String code = String.valueOf(tracks).substring(1);
                        int level = Integer.valueOf(
                                String.valueOf(tracks).substring(0, 1));

                        String type = storedPrefs.getString(
                                code + "category", "");
                        base.slotItems[base.lastSlot]
                                = new StoredItem(base, code);
                        base.slotItems[base.lastSlot].setQuality(level);
                        base.slotItems[base.lastSlot].hidden = false;
                        base.slotItems[base.lastSlot].tag = "Food Retrieved!";

                        Bitmap placeholder;
                        int chipId;

                        String image = storedPrefs.getString(
                                code + "image", "items_food_berries_cloudberries");

                        chipId = base.getResources().getIdentifier(image,
                                "drawable", StartScreen.packageName);
                        placeholder = bmpLoader.loadBitmap(
                                chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                                base.successBackground);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(
                                5
                                , 5);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0,
                                base.slotItems[base.lastSlot].tag,
                                -5473, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setDrawEnabled(true);
                        // A stored item takes one free slot: hits (the free-slot count) goes down
                        // by one, and the stored count is reduced and committed.
                        base.exploreView.engine.dragonState.hits--;

                        save.putInt("inventoryslotsfree",
                                storedPrefs.getInt("inventoryslotsfree", 0) - 1);
                        save.commit();
                    }
                    else {
                        DebugLog.logVerbose("HuntResultFail:", String.valueOf(tracks));
                        float baseVolume = 0.7f;
                        base.soundPlayer.play(base.soundPlayer.failSound, baseVolume);

                        base.slotItems[base.lastSlot] = new StoredItem(base, "000000");
                        base.slotItems[base.lastSlot].hidden = true;
                        base.slotItems[base.lastSlot].tag = "No space in bag!";
                        base.slotItems[base.lastSlot].imageName = "slotlock";

                        Bitmap placeholder;
                        int chipId;

                        chipId = base.getResources().getIdentifier("slotlock",
                                "drawable", StartScreen.packageName);
                        placeholder = bmpLoader.loadBitmap(
                                chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                                base.failBackground);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                                , 5);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "No space in bag!",
                                -3092272, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]
                                ].setDrawEnabled(true);
                    }
                }
                else if (tracks == 0) {
                    // A catch of 0 reports the last battle. 2 adds a skill-learned slot with
                    // rewardValue as the skill code, 4 an experience slot, and 3 a defeat slot
                    // with the drained amount. Any other battleResult leaves the advanced slot
                    // unfilled.
                    if (base.battleResult == 2) {
                        float baseVolume = 0.7f;
                        base.soundPlayer.play(base.soundPlayer.successSound, baseVolume);

                        base.slotItems[base.lastSlot] = new StoredItem(base, "000001");
                        base.slotItems[base.lastSlot].hidden = false;
                        base.slotItems[base.lastSlot].tag = "Victory!";
                        base.slotItems[base.lastSlot].name = "Battle Result";
                        base.slotItems[base.lastSlot].category = "Victory";
                        base.slotItems[base.lastSlot].notes[0] = "Skill: "
                                + Elements.skillName(String.valueOf(base.rewardValue)) + " learned!";
                        base.slotItems[base.lastSlot].imageName = Elements.skillImage(String.valueOf(base.rewardValue));

                        Bitmap placeholder;
                        int chipId;

                        chipId = base.getResources().getIdentifier(Elements.skillImage(String.valueOf(base.rewardValue)),
                                "drawable", StartScreen.packageName);
                        placeholder = bmpLoader.loadBitmap(
                                chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                                base.successBackground);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                                , 5);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "Victory!",
                                -5473, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]
                                ].setDrawEnabled(true);
                    }
                    if (base.battleResult == 4) {
                        float baseVolume = 0.7f;
                        base.soundPlayer.play(base.soundPlayer.successSound, baseVolume);

                        base.slotItems[base.lastSlot] = new StoredItem(base, "000001");
                        base.slotItems[base.lastSlot].hidden = false;
                        base.slotItems[base.lastSlot].tag = "Victory!";
                        base.slotItems[base.lastSlot].name = "Battle Result";
                        base.slotItems[base.lastSlot].category = "Victory";
                        base.slotItems[base.lastSlot].notes[0] = "Experience gained: " +
                                String.valueOf(base.rewardValue);
                        base.slotItems[base.lastSlot].imageName = "victory";

                        Bitmap placeholder;
                        int chipId;

                        chipId = base.getResources().getIdentifier("victory",
                                "drawable", StartScreen.packageName);
                        placeholder = bmpLoader.loadBitmap(
                                chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                                base.successBackground);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                                , 5);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "Victory!",
                                -5473, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]
                                ].setDrawEnabled(true);
                    }
                    if (base.battleResult == 3) {
                        base.slotItems[base.lastSlot] = new StoredItem(base, "000001");
                        base.slotItems[base.lastSlot].hidden = true;
                        base.slotItems[base.lastSlot].tag = "Defeat";
                        base.slotItems[base.lastSlot].name = "Battle Result";
                        base.slotItems[base.lastSlot].category = "Defeat";
                        base.slotItems[base.lastSlot].notes[0] = "Boss drained " + base.drainedExp +
                                " experince";
                        base.slotItems[base.lastSlot].imageName = "defeat";

                        Bitmap placeholder;
                        int chipId;

                        chipId = base.getResources().getIdentifier("defeat",
                                "drawable", StartScreen.packageName);
                        placeholder = bmpLoader.loadBitmap(
                                chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                        placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                                base.failBackground);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                                , 5);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);

                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "Defeat",
                                -3092272, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.exploreView.sprites[base.slotIds[base.lastSlot]
                                ].setDrawEnabled(true);
                    }
                } else if (tracks == -1) {
                    float baseVolume = 0.7f;
                    base.soundPlayer.play(base.soundPlayer.failSound, baseVolume);

                    base.slotItems[base.lastSlot] = new StoredItem(base, "000000");
                    base.slotItems[base.lastSlot].hidden = true;
                    base.slotItems[base.lastSlot].tag = "No more battle points!";
                    base.slotItems[base.lastSlot].imageName = "nobattlepoints";

                    Bitmap placeholder;
                    int chipId;

                    chipId = base.getResources().getIdentifier("nobattlepoints",
                            "drawable", StartScreen.packageName);
                    placeholder = bmpLoader.loadBitmap(
                            chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                    placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                    base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                            base.failBackground);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                            , 5);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "No battle points!",
                            -3092272, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]
                            ].setDrawEnabled(true);
                }
                else if (tracks < -2) {
                    float baseVolume = 0.85f;
                    base.soundPlayer.play(base.soundPlayer.escapeSound, baseVolume);

                    DebugLog.logVerbose("HuntResultFail:", String.valueOf(tracks));
                    String type = storedPrefs.getString(
                            String.valueOf(Math.abs(tracks)) + "category", "");

                    base.slotItems[base.lastSlot] = new StoredItem(base, "000000");
                    base.slotItems[base.lastSlot].hidden = true;
                    base.slotItems[base.lastSlot].imageName = "failedcatch";

                    Bitmap placeholder;
                    int chipId;

                    chipId = base.getResources().getIdentifier("failedcatch",
                            "drawable", StartScreen.packageName);
                    placeholder = bmpLoader.loadBitmap(
                            chipId, DensityUtils.dpToPx(50), DensityUtils.dpToPx(50));
                    placeholder = transformer.scaleToDp(placeholder, 50, 50, true);

                    base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(0,
                            base.failBackground);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]].setScaledPosition(5
                            , 5);
                    base.exploreView.sprites[base.slotIds[base.lastSlot]].replaceBitmap(1, placeholder);
                    if ((type.contains("Berries")) || (type.contains("Greens")) ||
                            (type.contains("Mushroom"))) {
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "Plant Ruined",
                                -3092272, 26, StartScreen.semiboldFont, 0.75f, 1.4f, 0.36f);
                        base.slotItems[base.lastSlot].tag = "Plant Ruined";
                    }
                    else {
                        base.exploreView.sprites[base.slotIds[base.lastSlot]].setTextAt(0, "Creature Escaped",
                                -3092272, 24, StartScreen.semiboldFont, 0.85f, 1.4f, 0.36f);
                        base.slotItems[base.lastSlot].tag = "Creature Escaped";
                    }
                    base.exploreView.sprites[base.slotIds[base.lastSlot]
                            ].setDrawEnabled(true);
                }
                // Any HUNT result clears the scroll state, since the list has just been laid out
                // again.
                base.itemsScrolling = false;
            }

            if (command.contains("NPC")) {
                // The encounter is built from the message's npcData0 and npcData2 values.
                final EncounterRarity npcRarity = new EncounterRarity(bd.getInt("npcData0"), bd.getInt("npcData2"));
                base.showEncounterInfo(npcRarity);
            }

            else if (command.contains("ASSETS")) {
                // Refreshes the three HUD lines in the same format as restoreState and the
                // _MAPDATA reply.
                base.exploreView.sprites[base.buttonIds[4]].setTextAt(0, String.valueOf(
                                (int) base.exploreView.engine.dragonState.bonus), -3607818, 30,
                        StartScreen.semiboldFont, 2, 0, 0.16f);
                base.exploreView.sprites[base.buttonIds[4]].setTextAt(1, String.valueOf(
                                base.exploreView.engine.dragonState.hits) + "/" +
                                String.valueOf(base.exploreView.engine.dragonState.combo),
                        -1973791, 30,
                        StartScreen.semiboldFont, 0, 0, 0.46f);
                base.exploreView.sprites[base.buttonIds[4]].setTextAt(2,
                        String.valueOf(base.exploreView.engine.dragonState.count),
                        -532339, 30,
                        StartScreen.semiboldFont, 0, 0, 0.8f);
            }

            // Challenge countdown, coloured by the seconds left.
            if (time > 10) {
                base.exploreView.sprites[base.spriteIds[2]].setTextAt(0, String.valueOf(time), -1, 28,
                        StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            else if (time > 5) {
                base.exploreView.sprites[base.spriteIds[2]].setTextAt(0, String.valueOf(time), -1989857, 28,
                        StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            else {
                base.exploreView.sprites[base.spriteIds[2]].setTextAt(0, String.valueOf(time), -2023649, 28,
                        StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            // When the countdown runs out, all three challenge sprites slide above the top edge. A
            // new monitor poll is queued after 2 s only when the pvp thread is not busy.
            if (timer < 0) {
                base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[0]], 0, 2, 40);
                base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[0]],
                        -DensityUtils.dpToPx(10) -
                                base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);

                base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[1]], 0, 2, 40);
                base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[1]],
                        -DensityUtils.dpToPx(10) -
                                base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);

                base.exploreView.spriteIndex.startMoveTo(base.exploreView.sprites[base.spriteIds[2]], 0, 2, 40);
                base.exploreView.spriteIndex.moveToYSpeed(base.exploreView.sprites[base.spriteIds[2]],
                        -DensityUtils.dpToPx(10) -
                                base.exploreView.sprites[base.spriteIds[0]].getScaledHeight(1, 1), 40);

                if (!base.pvpClient.busy) {
                    base.pvpClient.setRequestType("Request");
                    base.pvpClient.appendPvpMonitor();
                    base.pvpClient.setUpdateWithDelay(2f, true);
                }
            }
        }
    }

}
