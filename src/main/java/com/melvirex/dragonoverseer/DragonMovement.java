/*
 * Turns the hex tile under the screen centre into a grid scroll and, in navigation mode, into
 * absolute map moves queued for the server. The constructor builds a GridCursor for the dragon and
 * a HexMap whose cursor centres the grid on the dragon's cell. Each computeMovement call finds the
 * tile under the screen centre and shifts the dragon's target or visible cell by that tile's
 * offset from the grid centre. It then scrolls and redraws the grid, and stores the wrapped target
 * in pendingMoves. sendMovement passes that queue to the ServerThread when neither mood nor
 * movement is pending, then frees every slot. Asset, food and NPC events go to the shared Handler
 * as Bundles carrying a "trigger" string.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Movement controller: handles cell centering, pending move queue, and threshold detection.
 */
public class DragonMovement {
    /**
     * Sprite table indexed by the ids in gridManager.cells, by dragonState.type and by
     * loadingIconZ.
     */
    Sprite[] species;
    /**
     * Index into species of the sprite that is made visible once the move queue is nearly full.
     */
    Integer loadingIconZ;

    /**
     * Receives the queued moves in sendMovement; its moodPending and movementPending flags decide
     * whether a send may happen.
     */
    ServerThread game;

    //groundmovement
    public GridCursor dragonState;
    /**
     * The first two dimensions give the world width and height that wrapPosition wraps the target
     * into.
     */
    public byte[][][] mapData;
    public HexMap gridManager;

    /**
     * Per-path screen offsets, indexed by speciesIndex and added to sprite positions when locating
     * the tile under the screen centre.
     */
    float[] speciesOffsetX;
    float[] speciesOffsetY;
    /**
     * Once true, every return from computeMovement reports "LOCKED MOVEMENT"; nothing in this
     * class sets it back to false.
     */
    boolean lockedMovement = false;
    /**
     * Set when a navigation step changes the target and consumed by the first free queue slot, so
     * each step is queued at most once.
     */
    boolean navPending = false;
    /**
     * Set when queue slot 30 is filled; computeMovement then calls sendMovement, which clears it
     * only when the send goes through.
     */
    boolean demandFlag = false;
    volatile boolean demandPending = false;
    /**
     * When true, the next successful sendMovement sends type 1 instead of 2 and clears it.
     */
    boolean firstMove = false;
    /**
     * 1 when the column to the right of cellX sits higher on screen than cellX, judged from row-0
     * Y values; it decides which row a click on the slanted edge lands in.
     */
    int flipDirection = 0;
    Handler handler;
    int speciesIndex;
    float moveScale;
    float offsetX, offsetY;
    float stepX, stepY;
    int cellX, cellY, deltaX, deltaY;

    /**
     * Slope of the slanted hex edge: borderPx divided by half a row height.
     */
    float cellRatio;
    String statusMessage = "";
    /**
     * Scratch point: first the screen centre, then the centre relative to the chosen tile's
     * corner.
     */
    PointF screenOrigin = new PointF(0.0f, 0.0f);

    // Movement queue size
    int[][] pendingMoves = new int[50][2];

    /**
     * Pre-incremented before each Handler message, so every message obtains a new number.
     */
    int triggerCounter = 23;

    /**
     * Constructor initializes all manager and state fields.
     */
    public DragonMovement(Sprite[] sp, Integer loadingIconZ, float[] offsetX, float[] offsetY,
                          Point gridSize, int[][] startMap, int dragonZ, float tileScale,
                          Context ctx, byte[][][] mapData,Bitmap[][] bilogy, Bitmap[][] locksSet,Bitmap[] mapSet, Bitmap[] blank, Bitmap[] shadow,Bitmap[] worldImages, Point dragonCell,Handler handler,ServerThread game,boolean[][] viewFlags ) {
        // Arrays are stored as given rather than copied, so later changes by the caller are seen
        // here.
        species = sp;
        this.loadingIconZ = loadingIconZ;
        speciesOffsetX = offsetX;
        speciesOffsetY = offsetY;
        this.handler = handler;
        this.game = game;

        this.mapData = mapData;
        // Initialize dragon state
        dragonState = new GridCursor(dragonZ);
        dragonState.setTarget(dragonCell.x, dragonCell.y);
        gridManager = new HexMap(sp,gridSize,tileScale,startMap, ctx,mapData,bilogy,locksSet,mapSet,blank, shadow,worldImages,handler,viewFlags);


        // The cursor is set so the dragon's cell lands on the centre tile: with a 9x7 grid and the
        // dragon at (20,10), the cursor becomes (16,7). Values near the world edge can be negative
        // until wrapCursor is called.
        gridManager.cursor.x = dragonCell.x - ((gridSize.x - 1) / 2); // center the grid on the dragon
        gridManager.cursor.y = dragonCell.y - ((gridSize.y - 1) / 2);
        gridManager.wrapCursor();

        // Clear pending move slots
        for (int i = 0; i < pendingMoves.length; i++) {
            // Every slot starts free (-1 in both fields), so computeMovement's scan first fills
            // slot 0.
            pendingMoves[i][0] = -1;
            pendingMoves[i][1] = -1;
        }
    }


    /**
     * Handle map wrapping for an off-grid position.
     */
    private void wrapPosition(){
        //fit to world

        if (dragonState.target.x > mapData.length -1){
            // A target past the last column is folded back by modulo: with width 100, x 103
            // becomes 3.
            dragonState.target.x = dragonState.target.x  % mapData.length ;
        }
        else if (dragonState.target.x < 0){
            // A negative x is added to the width: with width 100, x -2 becomes 98.
            dragonState.target.x = mapData.length  + dragonState.target.x;
        }
        // Rows are wrapped the same way, using mapData[0].length as the height.
        if (dragonState.target.y > mapData[0].length -1){
            dragonState.target.y = dragonState.target.y % mapData[0].length ;
        }
        else if (dragonState.target.y < 0){
            dragonState.target.y = mapData[0].length  + dragonState.target.y ;
        }

    }

    /**
     * Instantly move dragon to a new map cell.
     */
    public void moveDragonTo(Point cell, float[] offsetX, float[] offsetY) {

        // The grid is laid out, positioned from the dragon's target and refreshed before the
        // dragon is placed. The cell argument only feeds placeCentered; the touched cell is found
        // from the offsets at gridManager.focusIndex.
        gridManager.layoutCells(species);

        gridManager.computeScreenPosition(offsetX, offsetY, dragonState.target);

        gridManager.refreshTiles(species,mapData);

        dragonState.placeCentered(species[dragonState.type], cell.x, cell.y);
        // set anchor to center cell
        dragonState.setAnchor((gridManager.gridSize.x - 1) / 2, (gridManager.gridSize.y - 1) / 2);
        // detect the touched cell
        dragonState.findTouchedCell(species, gridManager.gridSize, gridManager.getCellIds(),  offsetX[gridManager.focusIndex], offsetY[gridManager.focusIndex]);
    }

    /**
     * Flushes pending movement queue if server is idle.
     *
     * @return true if queue was sent
     */
    public boolean sendMovement() {
        //check lockstate
        if (game.moodPending || game.movementPending) return false;

        // send first-click flag once
        int type = 2;
        // Only the first send after firstMove is set uses type 1; later sends use 2.
        if (firstMove) {
            type = 1;
            firstMove = false;
        }
        game.setRequestType("Request");
        game.appendRaw("UPDATEMOVEMENT");
        // The clone goes to the request, and pendingMoves is then replaced with a new array, so
        // the rows handed over are not written again here.
        game.appendMovement(pendingMoves.clone(), 4, type);
        pendingMoves =new int[pendingMoves.length][2];
        for (int i = 0; i < pendingMoves.length; i++) {
            pendingMoves[i][0] = -1;
            pendingMoves[i][1] = -1;
        }
        // The request is triggered only after the movement data has been appended.
        game.requestUpdate();


        // If the server was busy, the early return leaves demandFlag set, so the next
        // computeMovement call tries again.
        demandFlag=false;
        return true;
    }

    /**
     * Food entries are keyed "x:y" in map coordinates, matching the lookup computeMovement does
     * with the dragon's target.
     */
    public void setFoodMap(HashMap<String,int[]> tmpmap){
        if(gridManager != null) {
            gridManager.setWorldImageKeys(tmpmap);
        }
        else {
            DebugLog.logVerbose("Adding Foodmap to early!", "GridManager hasnt been created yet");

        }
    }

    /**
     * NPC entries use the same "x:y" keys; computeMovement checks them only when no food entry
     * matches.
     */
    public void setNpcMap(HashMap<String,int[]> tmpmap){
        if(gridManager != null) {
            gridManager.setTintData(tmpmap);
        }
        else {
            DebugLog.logVerbose("Adding NPC map to early!", "GridManager hasnt been created yet");

        }
    }

    /**
     * Applies the movement lock to the status message.
     */
    private String lockedStatus() {
        // Used by computeMovement's early returns so a lock is still reported even when no
        // movement was computed.
        if(lockedMovement == true){
            statusMessage = "LOCKED MOVEMENT";
        }
        return statusMessage;
    }


    /**
     * Computes the cell under the screen center, slides the world grid
     * and enqueues pending moves.
     *
     * @param focusOffsetY scale per path index
     * @param modeIdentifier "navigation" moves the dragon, any other mode only the dragon's cell
     * @return status message (e.g., warnings or locked state)
     */
    public synchronized String computeMovement(PointF[] focusOffsetX, float[] focusOffsetY, String modeIdentifier) {
        // Cleared on each call so a warning from an earlier call is not reported again.
        statusMessage = "";

        // pick the sprite under the grid's top-left tile once
        Sprite baseSp = species[gridManager.cells[0][0].id];

        // cache scale, sizes, and origin
        moveScale = focusOffsetY[speciesIndex = species[gridManager.cells[0][0].id].pathIndex];
        // The border is 10/44 of the unscaled tile width (width 88 gives 20), and it is not
        // multiplied by moveScale, unlike stepX and stepY.
        final int borderPx = (int)(baseSp.getWidth2() / 44f * 10);
        // Columns overlap by the border, so the horizontal pitch is width minus border: width 88
        // at scale 1 gives 68 px.
        stepX = (species[gridManager.cells[0][0].id].getWidth2() -borderPx) * moveScale;

        stepY = species[gridManager.cells[0][0].id].getHeight2() * moveScale;

        offsetX = species[gridManager.cells[0][0].id].getX() + speciesOffsetX[speciesIndex] + borderPx;

        flipDirection = 0;
        screenOrigin.x = StartScreen.screenWidth / 2;
        screenOrigin.y = StartScreen.screenHeight / 2;

        // horizontal cell index
        if (offsetX <= 0) {
            // With the grid scrolled left, the centre lies abs(offsetX) plus half the screen into
            // it: offsetX -50, centre 540 and stepX 68 give 590/68, so column 8.
            cellX = (int)((Math.abs(offsetX) + screenOrigin.x) / stepX);
        } else {
            // With the grid starting right of the screen's left edge, the distance is the centre
            // minus offsetX: offsetX 20 gives 520/68, so column 7.
            cellX = (int)((screenOrigin.x - Math.abs(offsetX)) / stepX);
        }
        // A centre outside the grid returns early, so nothing is scrolled or queued.
        if (cellX >= gridManager.gridSize.x || cellX < 0) return lockedStatus();

        // The vertical origin comes from the chosen column's top tile, because neighbouring
        // columns can be staggered.
        offsetY = species[gridManager.cells[cellX][0].id].getY() + speciesOffsetY[speciesIndex];
        if (cellX + 1 < gridManager.gridSize.x
                && species[gridManager.cells[cellX][0].id].getY() > species[gridManager.cells[cellX + 1][0].id].getY()) {
            flipDirection = 1;
        }

        // vertical cell index
        if (offsetY <= 0) {
            cellY = (int)((Math.abs(offsetY) + screenOrigin.y ) / stepY);
        } else {
            cellY = (int)((screenOrigin.y - offsetY ) / stepY);
        }
        // Rows are bounded like columns; an out-of-range row also returns before any state
        // changes.
        if (cellY >= gridManager.gridSize.y || cellY < 0) return lockedStatus();

        // basic bounds check
        if (cellX >= gridManager.gridSize.x || cellX < 0) return lockedStatus();

        // **point to the neighbor tile underneath your click**
        screenOrigin.x -= species[gridManager.cells[cellX][cellY].id].getX()
                + speciesOffsetX[speciesIndex]
                + borderPx;

        // Together with the X adjustment above, screenOrigin now holds the centre relative to the
        // top-left of tile (cellX, cellY).
        screenOrigin.y -= species[gridManager.cells[cellX][cellY].id].getY()
                + speciesOffsetY[speciesIndex];

        // compute the inner-hex triangle ratio
        cellRatio = borderPx / (stepY * 0.5f);

        // wrap horizontally if we've clicked past the edge
        if (screenOrigin.x > stepX - borderPx) {
            // Points past the rectangular body fall in the slanted edge strip, and X is measured
            // from the start of that strip.
            screenOrigin.x -= (stepX - borderPx);
            // Upper half: a point right of the line x = cellRatio * y belongs to the next column.
            // For example, borderPx 20 and stepY 80 give ratio 0.5, so at y 10 the point crosses
            // when x >= 5. That column is one row up unless flipDirection is 1.
            if (screenOrigin.y <= stepY * 0.5f) {
                if (screenOrigin.x >= (cellRatio * screenOrigin.y)) {
                    if (flipDirection < 1) cellY--;
                    cellX++;
                }
            } else {
                // Lower half: Y is measured from the tile's middle, and the edge line runs x =
                // borderPx - cellRatio * y. Crossing it moves to the next column, one row down
                // when flipDirection is 1.
                screenOrigin.y -= stepY * 0.5f;
                if (screenOrigin.x > (-cellRatio * screenOrigin.y) + borderPx) {
                    cellX++;
                    if (flipDirection > 0) cellY++;
                }
            }
        }
        // Convert to scroll delta relative to the grid center
        deltaX = cellX - (gridManager.gridSize.x-1)/2;
        // Deltas are offsets from the centre tile: in a 9-column grid the centre is column 4, so
        // cellX 6 gives deltaX 2.
        deltaY = cellY - (gridManager.gridSize.y-1)/2;


        // remember the target before moving
        Point targetBefore = new Point(0,0);
        targetBefore.x = dragonState.target.x;
        targetBefore.y = dragonState.target.y;

        // String.valueOf turns a null mode into "null", so null takes the screen-mode branch
        // instead of throwing.
        if(String.valueOf(modeIdentifier).equals("navigation")) {
            if (deltaX != 0 || deltaY != 0) {
                // STEP 1: Move target to where it *should* be
                dragonState.target.x += deltaX;
                dragonState.target.y += deltaY;

                // STEP 2: Apply world wrap (if moved off the edge)
                wrapPosition();  // world wraps dragonState.target if needed

                // Marks the new target for the queue scan below.
                navPending = true;
                DebugLog.logVerbose("Dragon MAP POS:", (dragonState.target.x+":"+dragonState.target.y));
            }
        }
        else {
            // OR: screen mode only adjusts the dragon's cell
            dragonState.cell.x -= deltaX;
            // In screen mode the dragon's cell moves opposite to the grid scroll delta, and the
            // target is left unchanged.
            dragonState.cell.y -= deltaY;
        }

        if (deltaX != 0 || deltaY != 0){
           // Neighbouring tiles are updated only when the centre tile differs from the grid
           // centre, with the dragon's speed cut to an int.
           gridManager.updateAround( species , dragonState.cell, (int)dragonState.speed);
        }

        // move the tiles
        gridManager.scrollBy(species, deltaX, deltaY,game);


        // Rings are redrawn on navigation steps; otherwise they are drawn only if the dragon's
        // cell passes the bounds check below.
        if (String.valueOf(modeIdentifier).equals("navigation") && (deltaX != 0 || deltaY != 0)){
            // redraw the rings around the dragon's cell
            gridManager.drawRings(species, deltaX, deltaY, dragonState.cell,(int)dragonState.speed);
        }
        else {
            if(dragonState.cell.x >= 0 && dragonState.cell.x <= gridManager.gridSize.x ) {
                if(dragonState.cell.y >= 0 && dragonState.cell.y <= gridManager.gridSize.y) {
                    gridManager.drawRings(species, deltaX, deltaY, dragonState.cell, (int)dragonState.speed);
                }
            }
        }

        // if we actually scrolled, push a new (x,y) into the move queue
        if (String.valueOf(modeIdentifier).equals("navigation") && (deltaX != 0 || deltaY != 0)){
                // The scan stops at the first free slot. When all 50 are taken, or navPending is
                // false, nothing is queued, but the food and NPC checks still run.
                for (int i = 0; i < pendingMoves.length; i++) {
                    if (pendingMoves[i][0] == -1 && navPending) {
                        // assign absolute target coords
                        navPending = false;
                        pendingMoves[i][0] = dragonState.target.x;
                        pendingMoves[i][1] = dragonState.target.y;
                        // Each step takes multiplier from bonus and passes the same amount to
                        // tick: bonus 3 and multiplier 2 leave 1. A result below 1 sets "OUT OF
                        // MP", but the move is still queued.
                        dragonState.bonus -= 1*dragonState.multiplier;
                        dragonState.tick(1*dragonState.multiplier);
                        if (dragonState.bonus < 1){
                            statusMessage = "OUT OF MP";
                        }

                        // Filling slot 30, the 31st move, requests a send at the end of this call.
                        if(i == 30 ){
                          demandFlag = true;
                        }
                        else {
                            // Filling slot 46 of 50 locks movement and shows the loading icon;
                            // demandPending is only ever set here.
                            if (i == pendingMoves.length-4){
                                demandPending = true;
                                lockedMovement = true;
                                species[loadingIconZ].setDrawEnabled(true);
                                DebugLog.logVerbose("TOBIN","demandmovement");
                            }
                        }


                        // notify the handler to refresh assets
                        int threadNum = ++triggerCounter;  // increment IDs
                        Message message = handler.obtainMessage(threadNum);
                        Bundle bundle = new Bundle();
                        bundle.putString("trigger", "ASSETS");
                        message.setData(bundle);
                        // All three message kinds sent here share what 1, so receivers tell them
                        // apart by the "trigger" string.
                        message.what = 1;
                        handler.sendMessage(message);

                        // One slot per step; later free slots stay at -1.
                        break;
                    }
                }
            // food at the new position?
            if(gridManager.worldImageKeys.containsKey(
                    dragonState.target.x+":"+dragonState.target.y)) {
                // A positive second value is packed as second * 1000000 + first, so {5, 3} gives
                // 3000005. A negative one is sent as the product, so {5, -2} gives -10. Zero adds
                // no "catch" key.
                int[] tintingArray = gridManager.worldImageKeys.get(
                        String.valueOf(dragonState.target.x)+":"+String.valueOf(dragonState.target.y));

                int threadNum = ++triggerCounter;
                Message message = handler.obtainMessage(threadNum);
                Bundle bundle = new Bundle();
                bundle.putString("trigger", "HUNT");
                if(tintingArray[1] >  0)
                    bundle.putInt("catch", (tintingArray[1]*1000000)+tintingArray[0]);
                else
                if(tintingArray[1] < 0)
                    bundle.putInt("catch",tintingArray[1]*tintingArray[0]);
                message.setData(bundle);
                message.what = 1;
                handler.sendMessage(message);

                // The tile is disabled, its sprite deactivated and its key removed, so the same
                // food entry fires only once.
                gridManager.cells[dragonState.cell.x][dragonState.cell.y].enabled = false;
                species[gridManager.cells[dragonState.cell.x][dragonState.cell.y].id].setActive(2,false);
                gridManager.worldImageKeys.remove(
                        String.valueOf(dragonState.target.x)+":"+String.valueOf(dragonState.target.y));


            } else if (gridManager.tintData.containsKey(
                    dragonState.target.x + ":" + dragonState.target.y)) {
                // Only elements 0 and 2 of the NPC entry are sent.
                int[] tintingArray = gridManager.tintData.get(
                        String.valueOf(dragonState.target.x) + ":" + String.valueOf(dragonState.target.y));
                int threadNum = ++triggerCounter;
                Message message = handler.obtainMessage(threadNum);
                Bundle bundle = new Bundle();
                bundle.putString("trigger", "NPC");
                bundle.putInt("npcData0",tintingArray[0]);
                bundle.putInt("npcData2",tintingArray[2]);
                message.setData(bundle);
                message.what = 1;
                handler.sendMessage(message);
                //interactive lockdown
                lockedMovement = true;
                // The pivot records the map position where the NPC was met.
                dragonState.pivot.x = dragonState.target.x;
                dragonState.pivot.y = dragonState.target.y;
            }
        }



        // if we've queued 30 moves without an idle, force a sync
        if (demandFlag) {
            // sendMovement returns false while the server is busy, leaving demandFlag set for the
            // next call.
            sendMovement();
        }

        // The lock message replaces any "OUT OF MP" set during this call.
        if(lockedMovement == true){
            statusMessage = "LOCKED MOVEMENT";
        }
        return statusMessage;
    }



}
