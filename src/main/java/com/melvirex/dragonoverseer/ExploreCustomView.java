/*
 * Draws and animates the hex-grid explore map on a surface whose frames come from a dedicated
 * render thread. loadTerrain loads every tile, sub-terrain, food, NPC and fog bitmap at the given
 * scale, builds the DragonMovement engine around them and only then sets gameReady, which gates
 * all engine use in run(). run() paces frames, advances the sprite group, asks the engine for
 * movement, draws through onDraw and then applies the requests that other methods leave as flags,
 * so grid rebuilds, target changes and mode switches happen on the render thread between frames.
 * The sprites array, the offsetX/offsetY arrays and the z-slot indices from the setters are shared
 * by the view, the sprite group and the engine, and loadTerrain reads those indices, so they are
 * set first. destroyLoop clears this state and recycles the bitmaps, after which loadTerrain has
 * to run again.
 */
package com.melvirex.dragonoverseer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;


/**
 * Suppresses the lint check on direct onDraw calls, since run() draws each frame by calling onDraw
 * on the canvas locked from the surface holder.
 */
@SuppressLint("WrongCall")
public class ExploreCustomView extends SpriteView implements Runnable, SurfaceHolder.Callback {
    ///// Z-position part /////

    int dragonZ, loadingIconZ;

    /**
     * Slot in sprites that holds the dragon; onDraw also uses it as the split between the layered
     * sprites drawn below it and the sprites drawn on top.
     */
    public void setDragonZpos(int dragonZ){
        this.dragonZ = dragonZ;
    }

    /**
     * Slot of the loading icon sprite; the view only hands it to the engine in loadTerrain.
     */
    public void setLoadingIconZpos(int loadingIconZ){
        this.loadingIconZ = loadingIconZ;
    }

    public void setBackgroundZpos(int backgroundZ){
    }

    public void setFoodsZpos(int[] foodsZ){
    }

    public void setEffectsZpos(int[] effectZ){
    }

    public void setGuiElementsZpos(int[] guiZ){
    }

    ///// Sprite images part /////

    public void setHexagonsZpos(int[][] hexagonZ){
        this.hexagonZ = hexagonZ;
    }

    ///// Class instances //////

    public DragonMovement engine;

    ///// Flags && context /////

    Context context;
    /**
     * Set true when run() starts and false once its loop exits, so other threads can tell whether
     * the render thread is still inside it.
     */
    volatile Boolean running = false;
    /**
     * drawing gates onDraw; targetLocked makes the next recentre clear the engine's queued moves;
     * gameReady stays false until loadTerrain has built the engine and keeps run() from touching
     * the engine before that.
     */
    boolean drawing = true, targetLocked = false, gameReady = false;
    /**
     * Requests consumed by run() on the render thread after its frame step; each handler clears
     * its own flag once it has acted.
     */
    private boolean restoreFlag = false, saveFlag = false, selectFlag = false, frameFlag = false,
                    recenterFlag = false;
    /**
     * Cleared by requestRedraw and set again by run() once the requested number of frames has been
     * drawn.
     */
    public volatile boolean canRedraw = true;
    private boolean    restoreLayoutFlag = false, saveCellsFlag = false;
    boolean            worldImageFlag = false, tintFlag = false, loadFlag = false;

    ///// Variables /////

    Bitmap      backBitmap = null;
    /**
     * redrawFrames counts frames left from requestRedraw; gridX and gridY pick the offset entry
     * and snapshot slot for the save and restore requests; pendingIndex is the argument for the
     * select and frame requests.
     */
    int         redrawFrames = 0, gridX = 0, gridY = 0, pendingIndex = 0;
    /**
     * Target cell for the next recentre; an x of -1 means the engine's current target is kept.
     */
    Point       targetPoint = new Point(0, 0);
    /**
     * scale multiplies every bitmap load size; offsetX/offsetY hold ten shared scroll offsets, and
     * entry 0 of each is reset to zero on every recentre.
     */
    float       scale = 0.0f, offsetX[] = new float[10],
                offsetY[] = new float[10];
    /**
     * savedOffsetX/Y[i][k] hold snapshot k of offset entry i, so gridX must stay below 10 and
     * gridY below 15; zoomLevels is passed to the engine's movement step on every drawn frame.
     */
    public float savedOffsetX[][] = new float[10][15],
                savedOffsetY[][] = new float[10][15],
                zoomLevels[] = new float[10];
    /**
     * hexagonZ[x][y] is the sprites slot of the cell at grid column x, row y; loadBitmaps indexes
     * it over the whole engine grid size, so its dimensions must cover gridManager.gridSize.
     */
    int[][]     hexagonZ;
    /**
     * Points returned by the sprite group's advance each frame and passed on to computeMovement.
     */
    PointF[]    touchPoints;
    /**
     * currentMode is what the engine sees; requestedMode is written by setMode and copied into
     * currentMode at the end of a ready pass of run(); statusText keeps the engine's last movement
     * status.
     */
    String      currentMode = "navigate", requestedMode = "navigate", statusText = "";

    public ExploreCustomView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Allocates 1700 sprite slots and a sprite group of 1600, registers this view for surface
     * callbacks and sets 30 fps pacing, giving round(1000 / 30) = 33 ms per frame.
     */
    private void init(final Context context) {

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        sprites = new Sprite[1700];
        maxSpriteIndex = 0;
        spriteIndex = new SpriteGroup(1600);
        // The group is given the same offsetX and offsetY arrays that onDraw and the engine are
        // given, so all three work on one set of offsets.
        spriteIndex.setPositionArrays(offsetX, offsetY);

        this.context = context;
        // Places the surface above its window instead of behind it.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        baseFps = 30;
        frameIntervalMs = Math.round(1000.0f / (float)baseFps);
        // Only zoomLevels[0] gets a value here; the other nine entries start at 0.
        zoomLevels[0] = 1.0f;
    }

    /**
     * Returns the view to its pre-load state after the loop is destroyed: empties every sprite
     * slot, replaces the sprite group with a fresh one bound to the same offset arrays, zeroes the
     * timers and leaves baseFps at 10 with frameIntervalMs 0.
     */
    private void resetVariables(){
        DebugLog.logVerbose("Resetting variables", "true");
        loopRunning = false;
        drawing = true;
        pausedFlag = false; finishFlag = false; backBitmap = null;
        for (int i = 0; i < sprites.length; i++){
            sprites[i] = null;
        }
        spriteIndex = new SpriteGroup(1600);
        spriteIndex.setPositionArrays(offsetX, offsetY);
        pendingMs = 0;
        frameAccumulator = 0; lastTimeMs = 0; nowMs = 0; baseFps = 10; frameIntervalMs = 0; maxSpriteIndex = 0;
        counterMs = 0;
        dragonZ = 0;
        worldImageFlag = false; tintFlag = false;
        gameReady = false; // the loop waits for loadTerrain again, as at the first start
        countdownMs = 0;

        // Runs last, while engine is still set, so the grid manager's tile tables are recycled as
        // well; engine itself is not cleared here.
        recycleBitmaps();
    }

    /**
     * Runs on the render thread when loadFlag is set and reloads the grid bitmaps at the current
     * scale without building a new engine. Each hexagon sprite first gets a plains tile in slots 0
     * to 2 and a fog tile in slots 3 and 4, then the tile tables are rebuilt, handed to the grid
     * manager and the cells are laid out, positioned and refreshed.
     */
    private void loadBitmaps(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        options.inMutable = false;

        BitmapLoader tempBitmapLoader = new BitmapLoader();
        Bitmap      tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                getResources().getIdentifier("explore_terrain_plains_1", "drawable", StartScreen.packageName),
                options.inDither, options.inScaled, scale, scale, "PC", false);

        Bitmap      tmpFogBitmap = tempBitmapLoader.loadResourceWithUnits(
                getResources().getIdentifier("explore_terrain_fog_1", "drawable", StartScreen.packageName),
                options.inDither, options.inScaled, scale, scale, "PC", false);

        // This uses engine.gridManager, so loadTerrain must have created the engine before the load flag
        // is handled.
        for (int x = 0; x < engine.gridManager.gridSize.x; x++) {
            for (int y = 0; y < engine.gridManager.gridSize.y; y++) {
                sprites[hexagonZ[x][y]].replaceBitmap(0, tmpBitmap);
                sprites[hexagonZ[x][y]].replaceBitmap(1, tmpBitmap);
                sprites[hexagonZ[x][y]].replaceBitmap(2, tmpBitmap);
                sprites[hexagonZ[x][y]].replaceBitmap(3, tmpFogBitmap);
                sprites[hexagonZ[x][y]].replaceBitmap(4, tmpFogBitmap);
            }
        }

        sprites[dragonZ].loadFirstSprite("explore_dragon", false, false,
                scale * 320.0f, scale * 80.0f, "DP", true);

        setSpriteFrame(4, dragonZ);
        setSpriteAlpha(dragonZ, (int)(80.0f * scale), (int)(80.0f * scale));

        SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        // Index 0 is an empty name, so the load loops start at 1 and only use dirt through water.
        String[] Terrain = new String[]{"", "dirt", "plains", "mountains", "snow", "water"};

        Bitmap      terrainBitmap[][] = new Bitmap[10][10];
        Bitmap      crossTerrainBitmap[] = new Bitmap[100];
        Bitmap      foodsBitmap[] = new Bitmap[100];
        Bitmap      fogBitmap[] = new Bitmap[64];
        DebugLog.logVerbose("BaseBitmapsCreated", "true");
        for (int i = 1; i < 6; i++){
            for (int j = 1; j < 6; j++) {
                tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                        getResources().getIdentifier("explore_terrain_" + Terrain[i] + "_" + j,
                                "drawable", StartScreen.packageName),
                        options.inDither, options.inScaled, scale, scale, "PC", false);
                terrainBitmap[i][j] = tmpBitmap;
                // Rows 1 to 5 get their own terrain, while rows 0 and 6 to 9 are overwritten on
                // every pass, so after the loop they share row 5's water bitmaps; column 0 of
                // every row stays null.
                terrainBitmap[0][j] = tmpBitmap;
                terrainBitmap[6][j] = tmpBitmap;
                terrainBitmap[7][j] = tmpBitmap;
                terrainBitmap[8][j] = tmpBitmap;
                terrainBitmap[9][j] = tmpBitmap;
            }
        }

        // Keys crossterrain51 to crossterrain126 give 76 entries, stored at indices 0 to 75; a
        // missing key falls back to the default resource name.
        for (int i = 51; i < 127; i++){
            tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("crossterrain" + String.valueOf(i),
                            "explore_terrain_dirt_n_ne_nw"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale, scale, "PC", false);

            crossTerrainBitmap[i - 51] = tmpBitmap;
        }
        // Food images load at two thirds of scale, for example 1.0 when scale is 1.5.
        for (int i = 0; i < 10; i++){
            tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("explore_object_food_image" + String.valueOf(i),
                            "worldfood_102001"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale / 1.5f, scale / 1.5f, "PC", false);

            foodsBitmap[i] = tmpBitmap;
        }
        for (int i = 0; i < 64; i++){
            tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("fog" + String.valueOf(i),
                            "explore_terrain_fog_n_ne_nw"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale, scale, "PC", false);

            fogBitmap[i] = tmpBitmap;
        }

        // The grid manager keeps these arrays, and recycleBitmaps later recycles and nulls their
        // entries through it.
        engine.gridManager.blankTiles = fogBitmap;
        engine.gridManager.baseTiles = terrainBitmap;
        engine.gridManager.featureTiles = crossTerrainBitmap;
        engine.gridManager.worldImages = foodsBitmap;
        // Tile size is read from the first hexagon sprite after its slots were replaced above, so
        // the layout follows the newly scaled bitmap.
        engine.gridManager.tileWidth = Math.round(sprites[hexagonZ[0][0]].getWidth2());
        engine.gridManager.tileHeight = Math.round(sprites[hexagonZ[0][0]].getHeight2());
        // Same layout, positioning and refresh sequence as the recentre in run(), without the
        // cursor reset.
        engine.gridManager.layoutCells(sprites);
        engine.gridManager.computeScreenPosition(offsetX, offsetY, engine.dragonState.target);
        engine.gridManager.refreshTiles(sprites, engine.mapData);
        engine.gridManager.refreshWorldImages(sprites);
        engine.gridManager.refreshTints(sprites);
    }

    /**
     * Clears canRedraw until run() has drawn the given number of frames: with times 3 the counter
     * goes 2, 1, 0 and canRedraw turns true on the third drawn frame, while with 0 or less it
     * turns true on the next one.
     */
    public void requestRedraw(int times) {
        canRedraw = false;
        redrawFrames = times;
    }

    public void addEntity(int zPos, String infoBlock, int x, int y) {
        addTextSprite(zPos, infoBlock, x, y);
    }

    /**
     * Setting both target coordinates to -1 tells the run loop to keep the current target. The
     * cursor cell reset and the recentre itself happen on the render thread.
     */
    public void clearTarget() {
        targetLocked = false;
        targetPoint.x = -1;
        targetPoint.y = -1;
        recenterFlag = true;
    }

    /**
     * Only records the request; run() applies it on its next ready pass by recentring the grid on
     * (x, y), and lockMovement true makes that pass clear the engine's first 20 queued moves.
     */
    public void setTarget(int x, int y, boolean lockMovement) {
        targetLocked = lockMovement;
        targetPoint.x = x;
        targetPoint.y = y;
        recenterFlag = true;
    }

    /**
     * The engine is built from dragonZ, loadingIconZ and hexagonZ, so the z-slot setters must run
     * before this. It stores scale for later reloads, loads every bitmap table, builds the engine
     * and places the dragon at mapOrigin, and sets gameReady only after all of that.
     */
    public void loadTerrain(Point gridSize, float scale, Point mapOrigin, byte[][][] mapData,
                            Point dragonCoordinates, ServerThread server, boolean[][] fog) {

        this.scale = scale;

        SharedPreferences prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        String[] Terrain = new String[]{"", "dirt", "plains", "mountains", "snow", "water"};

        Bitmap      terrainBitmap[][] = new Bitmap[10][10];
        Bitmap      subTerrainBitmap[][] = new Bitmap[12][50];
        Bitmap      crossTerrainBitmap[] = new Bitmap[100];
        Bitmap      foodsBitmap[] = new Bitmap[100];
        Bitmap      npcBitmap[] = new Bitmap[2];
        Bitmap      fogBitmap[] = new Bitmap[64];

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        options.inMutable = false;

        BitmapLoader tempBitmapLoader = new BitmapLoader();
        Bitmap tmpBitmap;


        DebugLog.logVerbose("BaseBitmapsCreated", "true");
        for (int i = 1; i < 6; i++){
            for (int j = 1; j < 6; j++) {
                tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                        getResources().getIdentifier("explore_terrain_" + Terrain[i] + "_" + j,
                                "drawable", StartScreen.packageName),
                        options.inDither, options.inScaled, scale, scale, "PC", false);

                terrainBitmap[i][j] = tmpBitmap;
                terrainBitmap[0][j] = tmpBitmap;
                terrainBitmap[6][j] = tmpBitmap;
                terrainBitmap[7][j] = tmpBitmap;
                terrainBitmap[8][j] = tmpBitmap;
                terrainBitmap[9][j] = tmpBitmap;
            }
        }
        // Rows 2, 5, 8 and 11 load four images, one each into columns 2 to 5. Every other row
        // loads eight images and spreads each over four columns: for i = 0 and j = 1 it loads
        // subterrain_0_6 into columns 6, 7, 8 and 9, so those rows fill columns 2 to 33. Columns 0
        // and 1 stay null in all rows.
        for (int i = 0; i < 12; i ++){
            for (int j = 0; j < 8; j++) {
                if ((i == 2) || (i == 5) || (i == 8) || (i == 11)) {
                    if (j < 4) {
                        tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                                getResources().getIdentifier("subterrain_" + i + "_" + (j+2),
                                        "drawable", StartScreen.packageName),
                                options.inDither, options.inScaled, scale, scale, "PC", false);
                        subTerrainBitmap[i][j+2] = tmpBitmap;
                    }
                }
                else {
                    String bmpID = "subterrain_" + i + "_" + (j * 4 + 2);
                    DebugLog.logVerbose("BMPname", String.valueOf(bmpID));
                    tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                            getResources().getIdentifier(bmpID,
                                    "drawable", StartScreen.packageName),
                            options.inDither, options.inScaled, scale, scale, "PC", false);
                    subTerrainBitmap[i][j*4+2] = tmpBitmap;
                    subTerrainBitmap[i][j*4+3] = tmpBitmap;
                    subTerrainBitmap[i][j*4+4] = tmpBitmap;
                    subTerrainBitmap[i][j*4+5] = tmpBitmap;
                }
            }
        }

        for (int i = 51; i < 127; i++){
            tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("crossterrain" + String.valueOf(i),
                            "explore_terrain_dirt_n_ne_nw"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale, scale, "PC", false);

            crossTerrainBitmap[i - 51] = tmpBitmap;
        }
        for (int i = 0; i < 10; i++){
            tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("explore_object_food_image" + String.valueOf(i),
                            "worldfood_102001"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale / 1.5f, scale / 1.5f, "PC", false);

            foodsBitmap[i] = tmpBitmap;
        }

        tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                getResources().getIdentifier("explore_object_food_unknown", "drawable", StartScreen.packageName),
                options.inDither, options.inScaled, scale / 1.25f, scale / 1.25f, "PC", false);

        // Slot 10, right after the ten stored food images, holds the unknown-food image at scale /
        // 1.25.
        foodsBitmap[10] = tmpBitmap;

        tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                getResources().getIdentifier("explore_object_npc_unknown", "drawable", StartScreen.packageName),
                options.inDither, options.inScaled, scale, scale, "PC", false);

        npcBitmap[0] = tmpBitmap;

        tmpBitmap = tempBitmapLoader.loadResourceWithUnits(
                getResources().getIdentifier("explore_object_npc_dragon", "drawable", StartScreen.packageName),
                options.inDither, options.inScaled, scale, scale, "PC", false);

        npcBitmap[1] = tmpBitmap;

        for (int i = 0; i < 64; i++){
            Bitmap tempFogBitmap = tempBitmapLoader.loadResourceWithUnits(
                    getResources().getIdentifier(prefs.getString("fog" + String.valueOf(i),
                            "explore_terrain_fog_n_ne_nw"), "drawable", StartScreen.packageName),
                    options.inDither, options.inScaled, scale, scale, "PC", false);

            fogBitmap[i] = tempFogBitmap;
        }

        // The engine receives the shared sprites and offset arrays together with the view's
        // handler and the server thread.
        engine = new DragonMovement(sprites, loadingIconZ, offsetX, offsetY, gridSize,
                hexagonZ, dragonZ, scale, context, mapData, terrainBitmap, subTerrainBitmap,
                crossTerrainBitmap, fogBitmap, foodsBitmap, npcBitmap, dragonCoordinates, handler,
                server, fog);

        // The dragon is placed before gameReady lets run() use the engine.
        engine.moveDragonTo(mapOrigin, offsetX, offsetY);
        gameReady = true;
    }

    /**
     * Accepts only "navigation" or "lookaround"; any other value, including null (which
     * String.valueOf turns into "null"), is logged, leaves requestedMode unchanged and returns
     * false. An accepted mode reaches currentMode only on run()'s next ready pass.
     */
    public boolean setMode(String mode){
        boolean success = true;
        String [] Modes = new String[] {"navigation", "lookaround"};
        if (String.valueOf(mode).equals(Modes[0]) || String.valueOf(mode).equals(Modes[1])){
            requestedMode = mode;
        }
        else{
            DebugLog.logVerbose("No such mode: ", String.valueOf(mode));
            success = false;
        }
        return(success);
    }

    @Override
    protected void onDraw(final Canvas canvas){

        // Needs sprites[0] to exist, because its activeCount sets how many layers are drawn; the
        // canvas is filled black while drawEnabled is false and cleared to transparent otherwise.
        if ((sprites != null)&&(drawing == true)) {

            if (drawEnabled == false) {
                canvas.drawRGB(0, 0, 0);
            } else {
                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            }

            // Layer-major order: layer j of every sprite below dragonZ is drawn before layer j + 1
            // of any of them, so all layer-0 images across the grid come before any layer-1 image.
            for (int j = 0; j < sprites[0].activeCount; j++) {
                for (int i = 0; i < dragonZ; i++) {
                    if ((sprites[i] != null) && (sprites[i].isDrawEnabled() == true) && (sprites[i].isDone() == true)) {
                        sprites[i].drawRange(canvas, offsetX, offsetY, j);
                    }
                }
            }

            // Slots from dragonZ up to maxSpriteIndex inclusive draw in index order above the
            // grid; sprites in deltaMode draw along their path using the shared offsets, the rest
            // draw without them.
            for (int i = dragonZ; i <= maxSpriteIndex; i++) {
                if ((sprites[i]!=null)&&(sprites[i].isDrawEnabled()==true)&&(sprites[i].isDone()==true)) {
                    if (sprites[i].deltaMode == true) sprites[i].drawWithPath(canvas, offsetX, offsetY);
                    else sprites[i].draw(canvas);
                }
            }
        }
    }

    @Override
    public void destroyLoop(){
        super.destroyLoop();
        // Reset follows the superclass teardown, so the sprite slots and bitmaps are released only
        // after the loop has been destroyed.
        resetVariables();
    }

    @Override
    public void recycleBitmaps(){

        super.recycleBitmaps();

        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }

        // Until loadTerrain has built an engine there are no grid tables to release.
        if (engine == null) {
            return;
        }
        // Every row is walked for the length of row 0, and each entry is nulled after recycling so
        // a later call skips it.
        for (int i = 0; i < engine.gridManager.baseTiles.length; i++){
            for (int j = 0; j < engine.gridManager.baseTiles[0].length; j++){
                if (engine.gridManager.baseTiles[i][j] != null){
                    engine.gridManager.baseTiles[i][j].recycle();
                    engine.gridManager.baseTiles[i][j] = null;
                }
            }
        }
        for (int i = 0; i < engine.gridManager.overlayTiles.length; i++){
            for (int j = 0; j < engine.gridManager.overlayTiles[0].length; j++){
                if (engine.gridManager.overlayTiles[i][j] != null){
                    engine.gridManager.overlayTiles[i][j].recycle();
                    engine.gridManager.overlayTiles[i][j] = null;
                }
            }
        }
        for (int i = 0; i < engine.gridManager.featureTiles.length; i++){
            if (engine.gridManager.featureTiles[i] != null){
                engine.gridManager.featureTiles[i].recycle();
                engine.gridManager.featureTiles[i] = null;
            }
        }
        for (int i = 0; i < engine.gridManager.worldImages.length; i++){
            if (engine.gridManager.worldImages[i] != null){
                engine.gridManager.worldImages[i].recycle();
                engine.gridManager.worldImages[i] = null;
            }
        }
        for (int i = 0; i < engine.gridManager.blankTiles.length; i++){
            if (engine.gridManager.blankTiles[i] != null){
                engine.gridManager.blankTiles[i].recycle();
                engine.gridManager.blankTiles[i] = null;
            }
        }
        for (int i = 0; i < engine.gridManager.shadowTiles.length; i++) {
            if (engine.gridManager.shadowTiles[i] != null) {
                engine.gridManager.shadowTiles[i].recycle();
                engine.gridManager.shadowTiles[i] = null;
            }
        }
        for (int i = 0; i < engine.gridManager.worldImages.length; i++){
            if (engine.gridManager.worldImages[i] != null){
                engine.gridManager.worldImages[i].recycle();
                engine.gridManager.worldImages[i] = null;
            }
        }
    }

    @Override
    public void run() {
        // Body of the render thread.
        running = true;
        while (loopRunning){
            // finishFlag gates all work; while it is false the thread only polls every 50 ms.
            if (Boolean.valueOf(finishFlag)){
                updateTimers();
                // With a 33 ms interval and 20 ms pending the thread sleeps 14 ms; with 30 ms
                // pending the result 4 is raised to the 10 ms floor.
                if (pendingMs <= frameIntervalMs){
                    SystemClock.sleep(Math.max(frameIntervalMs - pendingMs + 1,10));
                    updateTimers();
                }

                if (surfaceHolder.getSurface().isValid()){
                    if ((!Boolean.valueOf(pausedFlag))){
                        // Elapsed time is taken before advanceFrames so the sprite update and the
                        // group advance use the same value.
                        int delta = pendingMs;

                        if (advanceFrames()) {
                            spriteIndex.updateSprites(sprites, delta);
                            if (gameReady) {
                                // Needs base tile [1][1], loaded from dirt_1 by loadTerrain;
                                // touchPoints keep their last value while gameReady is false.
                                touchPoints = spriteIndex.advance(delta, engine.gridManager.baseTiles[1][1].getWidth());
                            }

                            // statusText receives computeMovement's result only when gameReady is
                            // true; a status of "OUT OF MP" or "LOCKED MOVEMENT" stops sprite
                            // group 0 and switches the engine's mode to lookaround.
                            if ((gameReady)&&((Boolean.valueOf((statusText = String.valueOf(
                                    engine.computeMovement(touchPoints, zoomLevels, currentMode))).equals("OUT OF MP"))) ||
                                    Boolean.valueOf(String.valueOf(statusText).equals("LOCKED MOVEMENT")))) {
                                spriteIndex.stopMoving(0);
                                // requestedMode is left as it is, so when this pass reaches the
                                // mode check at its end, currentMode is set back to requestedMode
                                // unless that is also lookaround.
                                currentMode = "lookaround";
                            }

                            // lockCanvas can return null when the surface is not available, so the
                            // canvas is drawn and posted only when it is non-null.
                            try {
                                canvas = surfaceHolder.lockCanvas();
                                if (canvas != null) {
                                    onDraw(canvas);
                                }
                            } finally {
                                if (canvas != null) {
                                    surfaceHolder.unlockCanvasAndPost(canvas);
                                }
                            }

                            // Counts down the frames asked for by requestRedraw.
                            redrawFrames--;
                            if (redrawFrames < 1) {
                                redrawFrames = 0;
                                canRedraw = true;
                            }
                        }
                    }
                    else if ((Boolean.valueOf(pausedFlag))) {
                        // While paused, one more frame is drawn, then the pause flag is cleared
                        // and stopLoop is called; the flag handlers below still run on this pass.
                        try {
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                onDraw(canvas);
                            }
                        } finally {
                            if (canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                        pausedFlag = false;
                        this.stopLoop();
                    }
                    // Flag handlers run on every pass with a valid surface, even when no frame was
                    // advanced, and only once the engine exists.
                    if (gameReady == true) {
                        if (Boolean.valueOf(recenterFlag) == true) {
                            recenterFlag = false;
                            GridCursor   cursor = engine.dragonState;
                            // The dragon's cell is reset from its offset before any new target is
                            // applied.
                            cursor.cell.x = cursor.offset.x;
                            cursor.cell.y = cursor.offset.y;
                            // Only x is tested for the -1 sentinel; clearTarget sets both
                            // coordinates.
                            if (targetPoint.x != -1) {
                                engine.dragonState.target.x = targetPoint.x;
                                engine.dragonState.target.y = targetPoint.y;
                            }
                            // A locked target discards the first 20 queued moves by marking both
                            // coordinates -1.
                            if (targetLocked == true) {
                                for (int iii = 0; iii < 20; iii++) {
                                    engine.pendingMoves[iii][0] = -1;
                                    engine.pendingMoves[iii][1] = -1;
                                }
                            }
                            offsetX[0] = 0.0f;
                            offsetY[0] = 0.0f;
                            engine.gridManager.resetCells(sprites);
                            // Puts the target at the grid centre: for a 7 × 5 grid and target (10,
                            // 4) the cursor becomes (10 − 3, 4 − 2) = (7, 2) before wrapCursor is
                            // applied.
                            engine.gridManager.cursor.x = engine.dragonState.target.x - (engine.gridManager.gridSize.x - 1) / 2;
                            engine.gridManager.cursor.y = engine.dragonState.target.y - (engine.gridManager.gridSize.y - 1) / 2;
                            engine.gridManager.wrapCursor();
                            engine.gridManager.layoutCells(sprites);
                            engine.gridManager.computeScreenPosition(offsetX, offsetY, engine.dragonState.target);
                            engine.gridManager.refreshTiles(sprites, engine.mapData);
                            engine.gridManager.refreshWorldImages(sprites);
                            engine.gridManager.refreshTints(sprites);
                            // After the grid is rebuilt, the dragon state centres on the sprite in
                            // its type slot and rings are drawn from the dragon's cell using its
                            // speed as an int.
                            engine.dragonState.centerOn(sprites[engine.dragonState.type]);
                            engine.gridManager.drawRings(sprites, 0, 0, engine.dragonState.cell, (int) engine.dragonState.speed);
                        }
                        // The select and frame requests both act on the dragon sprite with
                        // pendingIndex, so pendingIndex must be set before raising either flag.
                        if (Boolean.valueOf(selectFlag) == true) {
                            engine.dragonState.selectSprite(sprites[dragonZ], pendingIndex);
                            selectFlag = false;
                        }
                        if (Boolean.valueOf(frameFlag) == true) {
                            sprites[dragonZ].savePosition(pendingIndex);
                            frameFlag = false;
                        }
                        // A restore is followed by layoutCells so the sprites are laid out again
                        // from the restored cell state.
                        if (Boolean.valueOf(saveCellsFlag) == true) {
                            engine.gridManager.saveCells(sprites);
                            saveCellsFlag = false;
                        }
                        if (Boolean.valueOf(restoreLayoutFlag) == true) {
                            engine.gridManager.restoreCells();
                            engine.gridManager.layoutCells(sprites);
                            restoreLayoutFlag = false;
                        }
                        if (Boolean.valueOf(worldImageFlag) == true){
                            worldImageFlag = false;
                            engine.gridManager.refreshWorldImages(sprites);
                        }
                        if (Boolean.valueOf(tintFlag) == true){
                            tintFlag = false;
                            engine.gridManager.refreshTints(sprites);
                        }
                        // Stores offset entry gridX into snapshot gridY, and restore reads back
                        // the same pair, so gridX and gridY must stay the same between the two
                        // requests to get that snapshot back.
                        if (Boolean.valueOf(saveFlag) == true) {
                            savedOffsetX[gridX][gridY] = offsetX[gridX];
                            savedOffsetY[gridX][gridY] = offsetY[gridX];
                            saveFlag = false;
                        }
                        if (Boolean.valueOf(restoreFlag) == true) {
                            offsetX[gridX] = savedOffsetX[gridX][gridY];
                            offsetY[gridX] = savedOffsetY[gridX][gridY];
                            restoreFlag = false;
                        }
                        // Reloading here, on the render thread between frames, means no onDraw
                        // call runs while tiles are being replaced.
                        if (Boolean.valueOf(loadFlag) == true) {
                            loadBitmaps();
                            loadFlag = false;
                        }

                        // Mode changes from setMode take effect only at this point.
                        if (String.valueOf(requestedMode).equals(currentMode) == false){
                            currentMode = requestedMode;
                        }

                    }
                }
            }
            else{
                // Polling interval while finishFlag is false.
                SystemClock.sleep(50);
            }
        }
        // Reached once loopRunning is false.
        running = false;
    }
}
