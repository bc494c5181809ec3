/*
 * Keeps a fixed-size window of hex cells over a larger, wrapping terrain array and rebuilds each
 * cell's sprite layers as the window scrolls or areas are revealed. The constructor binds every
 * grid position to a sprite through three parallel TouchTarget grids: cells is live, previousCells
 * is the per-step snapshot that scrollGrid shifts from, and savedCells backs saveCells and
 * restoreCells. cursor holds the terrain coordinate shown at cells[0][0]; each lookup adds the
 * grid position and wraps it before reading terrain, revealed, worldImageKeys or tintData. Edge
 * and fog borders are built as a suffix of neighbour directions that edgeKeyIndex turns into a
 * blankTiles index. Until setWorldImageKeys and setTintData supply maps, the empty defaults hide
 * layer 2 on every rebuilt cell.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Handler;

import java.util.HashMap;

/**
 * Owns the visible hex grid: each cell is a TouchTarget bound to one Sprite, drawn from the
 * wrapped terrain array starting at cursor. Sprite layers are 0 base terrain, 1 feature or
 * overlay, 2 world image or tint shadow, 3 edge tile, 4 fog.
 */
public class HexMap {

    /**
     * Replaced by the constructor's baseImages, so the sizes here never bound indexing; indexed
     * [t][ti], where t is the first decimal digit of a cell's terrain[..][0] and ti is its
     * variant.
     */
    Bitmap[][] baseTiles = new Bitmap [10][10];
    /**
     * Replaced by featureImages; indexed [opt][v], with opt built from the two leading digits of
     * terrain[..][0] and v the feature byte in 2..50.
     */
    Bitmap[][] overlayTiles = new Bitmap [8][50];
    /**
     * Replaced by iconImages; holds the unshifted layer-1 images for feature bytes above 50 (index
     * v-51) and below -20 (index |v|+41).
     */
    Bitmap[] featureTiles = new Bitmap [100];
    /**
     * Replaced by portraits; index 0 is the blank written to layers 3 and 4 on reset, and other
     * indices are reached through edgeKeyIndex.
     */
    Bitmap[] blankTiles = new Bitmap [64];
    /**
     * Replaced by the constructor's array; indexed by an int read from prefs.
     */
    Bitmap[] worldImages = new Bitmap [100];
    /**
     * Two shadow images for layer 2, chosen by tintIndexOf.
     */
    Bitmap[] shadowTiles = new Bitmap [2];
    /**
     * Live mapping from grid position to sprite; after a scroll a position may hold any sprite, so
     * sprites are reached through cells[x][y].id.
     */
    TouchTarget[][] cells;
    /**
     * Snapshot taken at the start of each scroll step so shifting can read the old bindings while
     * cells is overwritten.
     */
    TouchTarget[][] previousCells;
    /**
     * Filled by saveCells and copied back by restoreCells.
     */
    TouchTarget[][] savedCells;
    /**
     * Indexed [x][y][k]; k 0 holds the base tile digits and k 1 the feature value, and both first
     * dimensions wrap.
     */
    byte[][][] terrain;
    /**
     * Static, so shared by all instances; each constructor refills it with the same 64 entries.
     */
    static HashMap<String,Integer> edgeKeyIndex = new HashMap<String,Integer>();
    /**
     * Terrain coordinate shown at cells[0][0]; kept within terrain bounds by wrapCursor.
     */
    Point cursor = new Point (0, 0);
    public Point center = new Point(0, 0);
    /**
     * Screen origin used by layoutCells; saveCells sets it to the position of the sprite at
     * cells[0][0].
     */
    public Point offset = new Point (0, 0);
    /**
     * Set to the constructor's Point object itself, so later changes the caller makes to that
     * Point are seen here.
     */
    public Point gridSize = new Point(0, 0);
    /**
     * Slot in the scroll-target arrays written by computeScreenPosition, taken from the pathIndex
     * of the sprite at index[0][0].
     */
    public int focusIndex;
    /**
     * Indexed by terrain coordinates, not grid positions; updateRing sets entries to true.
     */
    boolean[][] revealed;
    Context context;
    /**
     * Keyed "x:y" in terrain coordinates; element 0 of each entry prefixes the prefs key ending in
     * "worldimagenumber".
     */
    HashMap<String,int[]> worldImageKeys = new HashMap<String,int[]> ();
    /**
     * Keyed "x:y" in terrain coordinates; element 0 selects a colour through Elements when above
     * 1, element 2 picks the shadow tile.
     */
    HashMap<String,int[]> tintData = new HashMap<String,int[]> ();
    int width;
    int height;
    /**
     * Rounded pixel size of the first sprite's hex; the column overlap tileWidth*10/44 used
     * throughout comes from it, e.g. 44 px gives 10.
     */
    int tileWidth;
    int tileHeight;
    /**
     * Read for the world image number of each world-image cell.
     */
    SharedPreferences prefs;

    /**
     * Wires the pre-loaded bitmaps and the shared terrain, revealed and sprite arrays into the
     * map, then builds the three grids; index[x][y] names the sprite for each grid position, and
     * all three grids start on the same sprite ids.
     */
    public HexMap (Sprite[] sprites, Point pt, float density,
                   int [][] index, Context ctx, byte[][][] sources,
                   Bitmap[][] baseImages, Bitmap[][] featureImages,
                   Bitmap[] iconImages, Bitmap[] portraits,
                   Bitmap[] worldImages, Bitmap[] shadows, Handler h,
                   boolean[][] revealedCells) {
        // The key table must be filled before any applyEdgeTiles or applyFogEdge lookup.
        initEdgeKeys();
        this.context = ctx;
        this.terrain = sources;
        gridSize = pt;
        width = pt.x;
        height = pt.y;
        // Rounds up: width 11 gives 6, width 10 gives 5.
        center.x = (width + 1) / 2;
        center.y = (height + 1) / 2;
        this.baseTiles = baseImages;
        this.overlayTiles = featureImages;
        revealed = revealedCells;
        // Reads baseTiles[1..5][1], so those entries must be non-null here or getWidth throws.
        for (int i = 1; i < 6; i++) {
            DebugLog.logVerbose ("Checking Width of Bmp", String.valueOf(this.baseTiles[i][1].getWidth()));
        }
        this.blankTiles = portraits;
        this.featureTiles = iconImages;
        this.worldImages = worldImages;
        this.shadowTiles = shadows;
        cells = new TouchTarget [width][height];
        previousCells = new TouchTarget [width][height];
        savedCells = new TouchTarget [width][height];
        // Every hex is taken to be the same size as the sprite at index[0][0].
        focusIndex = sprites[index[0][0]].pathIndex;
        tileWidth = Math.round(sprites[index[0][0]].getWidth2());
        tileHeight = Math.round(sprites[index[0][0]].getHeight2());
        DebugLog.logVerbose ("HexWidth:", String.valueOf(tileWidth));
        DebugLog.logVerbose ("HexHeight:", String.valueOf(tileHeight));
        // Each grid holds its own TouchTarget per position, so copyFrom between grids works on
        // distinct instances.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                cells[x][y] = new TouchTarget(sprites[index[x][y]],
                        index [x][y], DensityUtils.pxToDp(tileWidth),
                        DensityUtils.pxToDp(tileHeight));
                previousCells[x][y] = new TouchTarget(sprites[index[x][y]],
                        index [x][y], DensityUtils.pxToDp(tileWidth),
                        DensityUtils.pxToDp(tileHeight));
                savedCells[x][y] = new TouchTarget(sprites[index[x][y]],
                        index [x][y], DensityUtils.pxToDp(tileWidth),
                        DensityUtils.pxToDp(tileHeight));
            }
        }
        // Opened once here; scrollGrid and refreshWorldImages read world image numbers from it.
        prefs = context.getSharedPreferences ("StoredInfo", Context.MODE_PRIVATE);
    }

    /**
     * Returns 1 when entry[2] exceeds 1 and 0 otherwise, e.g. {5, 0, 3} gives 1 and {5, 0, 1}
     * gives 0; the entry needs at least three elements.
     */
    private int tintIndexOf(int[] entry) {
        if (entry[2] > 1f) return 1;
        return 0;
    }

    /**
     * Returns cursor plus (dx, dy) wrapped once into terrain bounds: with 50 columns, cursor.x 48
     * and dx 5 give 3, cursor.x 0 and dx -2 give 48. The negative branch adds one length only, so
     * the sum must not fall below -terrain.length.
     */
    private Point wrapPoint(int dx, int dy) {
        Point result = new Point (0, 0);
        result.x = cursor.x + dx;
        result.y = cursor.y + dy;

        if ( result.x > (terrain.length - 1)) {
            result.x = result.x % terrain.length;
        }
        else if (result.x < 0) {
            result.x = terrain.length + result.x;
        }
        if ( result.y > (terrain[0].length - 1)) {
            result.y = result.y % terrain[0].length;
        }
        else if (result.y < 0) {
            result.y = terrain[0].length + result.y;
        }
        return result;
    }

    /**
     * Suffixes are always built in the order n, ne, se, s, sw, nw, so a key matches only when its
     * parts appear in that order; a suffix absent from the map makes get return null and the
     * unboxing throw.
     */
    private void initEdgeKeys () {
        HexMap.edgeKeyIndex.put("_1", 0);
        HexMap.edgeKeyIndex.put("_n_ne_nw", 1);
        HexMap.edgeKeyIndex.put("_n_ne_s_nw", 2);
        HexMap.edgeKeyIndex.put("_n_ne_s_sw_nw", 3);
        HexMap.edgeKeyIndex.put("_n_ne_s_sw", 4);
        HexMap.edgeKeyIndex.put("_n_ne_s", 5);
        HexMap.edgeKeyIndex.put("_n_ne_se_nw", 6);
        HexMap.edgeKeyIndex.put("_n_ne_se_s_nw", 7);
        HexMap.edgeKeyIndex.put("_n_ne_se_s_sw", 8);
        HexMap.edgeKeyIndex.put("_n_ne_se_s", 9);
        HexMap.edgeKeyIndex.put("_n_ne_se_sw_nw", 10);
        HexMap.edgeKeyIndex.put("_n_ne_se_sw", 11);
        HexMap.edgeKeyIndex.put("_n_ne_se", 12);
        HexMap.edgeKeyIndex.put("_n_ne_sw_nw", 13);
        HexMap.edgeKeyIndex.put("_n_ne_sw", 14);
        HexMap.edgeKeyIndex.put("_n_ne", 15);
        HexMap.edgeKeyIndex.put("_n_nw", 16);
        HexMap.edgeKeyIndex.put("_n_s_nw", 17);
        HexMap.edgeKeyIndex.put("_n_s_sw", 18);
        HexMap.edgeKeyIndex.put("_n_s", 19);
        HexMap.edgeKeyIndex.put("_n_se_nw", 20);
        HexMap.edgeKeyIndex.put("_n_se_s_sw_nw", 21);
        HexMap.edgeKeyIndex.put("_n_se_s", 22);
        HexMap.edgeKeyIndex.put("_n_se_sw", 23);
        HexMap.edgeKeyIndex.put("_n_se", 24);
        HexMap.edgeKeyIndex.put("_n_sw_nw", 25);
        HexMap.edgeKeyIndex.put("_n_sw", 26);
        HexMap.edgeKeyIndex.put("_n", 27);
        HexMap.edgeKeyIndex.put("_ne_nw", 28);
        HexMap.edgeKeyIndex.put("_ne_s_nw", 29);
        HexMap.edgeKeyIndex.put("_ne_s_sw", 30);
        HexMap.edgeKeyIndex.put("_ne_s", 31);
        HexMap.edgeKeyIndex.put("_ne_se_nw", 32);
        HexMap.edgeKeyIndex.put("_ne_se_s_sw_nw", 33);
        HexMap.edgeKeyIndex.put("_ne_se_s", 34);
        HexMap.edgeKeyIndex.put("_ne_se_sw", 35);
        HexMap.edgeKeyIndex.put("_ne_se", 36);
        HexMap.edgeKeyIndex.put("_ne_sw_nw", 37);
        HexMap.edgeKeyIndex.put("_ne_sw", 38);
        HexMap.edgeKeyIndex.put("_ne", 39);
        HexMap.edgeKeyIndex.put("_nw", 40);
        HexMap.edgeKeyIndex.put("_s_nw", 41);
        HexMap.edgeKeyIndex.put("_s_sw_nw", 42);
        HexMap.edgeKeyIndex.put("_s_sw", 43);
        HexMap.edgeKeyIndex.put("_s", 44);
        HexMap.edgeKeyIndex.put("_se_nw", 45);
        HexMap.edgeKeyIndex.put("_se_s_nw", 46);
        HexMap.edgeKeyIndex.put("_se_s_sw", 47);
        HexMap.edgeKeyIndex.put("_se_s", 48);
        HexMap.edgeKeyIndex.put("_se_sw_nw", 49);
        HexMap.edgeKeyIndex.put("_se_sw", 50);
        HexMap.edgeKeyIndex.put("_se", 51);
        HexMap.edgeKeyIndex.put("_sw_nw", 52);
        HexMap.edgeKeyIndex.put("_sw", 53);
        HexMap.edgeKeyIndex.put("_n_ne_se_s_sw_nw", 54);
        HexMap.edgeKeyIndex.put("_ne_s_sw_nw", 55);
        HexMap.edgeKeyIndex.put("_ne_se_sw_nw", 56);
        HexMap.edgeKeyIndex.put("_ne_se_s_nw", 57);
        HexMap.edgeKeyIndex.put("_ne_se_s_sw", 58);
        HexMap.edgeKeyIndex.put("_n_s_sw_nw", 59);
        HexMap.edgeKeyIndex.put("_se_s_sw_nw", 60);
        HexMap.edgeKeyIndex.put("_n_se_sw_nw", 61);
        HexMap.edgeKeyIndex.put("_n_se_s_sw", 62);
        HexMap.edgeKeyIndex.put("_n_se_s_nw", 63);
    }

    /**
     * Builds border suffixes for grid cell (x, y) from its six neighbours inside the visible grid,
     * wrapping at grid edges rather than terrain edges. A neighbour counts when its layer at the
     * current depth is active and its flags[depth-3] is false, so cells already carrying a border
     * do not add borders to their neighbours. With icons false, depths 3 and 4 are checked; with
     * icons true only depth 4.
     */
    private void applyEdgeTiles (Sprite[] sprites, int x, int y, boolean icons) {
        // The flag value a neighbour must have to count.
        Boolean val = false;
        String temp = "";
        // refs[0] collects the depth-3 suffix, refs[1] the depth-4 suffix.
        String[] refs = { temp, temp };
        // Column parity in terrain terms: cursor.x 3 gives 1 for x 0 and 0 for x 1. With off 1 the
        // east and west neighbours sit at rows y-1 and y; with off 0 at rows y and y+1.
        int off = (x % 2 + cursor.x) % 2;
        int start = (icons == true) ? 4 : 3;
        for (int depth = start; depth <= 4; depth++) {
            // North neighbour; row -1 wraps to the last row.
            int ltry = y-1;
            if (ltry < 0) {
                ltry += gridSize.y;
            }
            if (sprites[cells[x][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[x][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_n";
                }
            }
            // Northeast: column x+1 and row y-off, each wrapped into the grid.
            ltry = y-off;
            int ltrx = x+1;
            if (ltrx >= gridSize.x) {
                ltrx = ltrx - gridSize.x;
            }
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            } 
            if (sprites[cells[ltrx][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[ltrx][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_ne";
                }
            }
            // Southeast shares column x+1, one row below northeast.
            ltry++;
            if (ltry >= gridSize.y ) {
                ltry = ltry - gridSize.y;
            }
            if (sprites[cells[ltrx][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[ltrx][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_se";
                }
            }
            // South neighbour; the last row wraps to row 0.
            ltry = y+1;
            if (ltry >= gridSize.y ) {
                ltry = ltry - gridSize.y;
            }
            if (sprites[cells[x][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[x][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_s";
                }
            }
            // Southwest: column x-1 and row y-off+1, which can wrap either way.
            ltry = y-off+1;
            ltrx = x-1;
            if (ltrx < 0) {
                ltrx = ltrx + gridSize.x;
            }
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            } 
            else if (ltry >= gridSize.y) {
                ltry = ltry - gridSize.y;
            }
            if (sprites[cells[ltrx][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[ltrx][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_sw";
                }
            }
            // Northwest reuses the western column found for southwest.
            ltry = y-off;
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            } 
            if (sprites[cells[ltrx][ltry].id].isActive (depth)) {
                if (Boolean.valueOf(cells[ltrx][ltry].flags[depth-3]).equals(val)) {
                    refs [depth-3] = refs[depth-3] + "_nw";
                }
            }
        }
        // Layer 3 is written only when icons is false and left as it was when no neighbour
        // matched; e.g. matching north and south neighbours give "_n_s", blankTiles[19].
        if (icons == false && !String.valueOf(refs[0]).equals("")) {
            sprites[cells[x][y].id].replaceBitmap (3, blankTiles[edgeKeyIndex.get(refs[0])]);
            cells[x][y].flags[0] = true;
        }
        // Layer 4 takes the refs[1] border, or with no match is hidden and its flag cleared.
        if (!String.valueOf(refs[1]).equals("")) {
            sprites[cells[x][y].id].replaceBitmap (4, blankTiles[edgeKeyIndex.get(refs[1])]);
            cells[x][y].flags[1] = true;
        } else {
            sprites[cells[x][y].id].setActive(4, false);
            cells[x][y].flags[1] = false;
        }
    }

    /**
     * Redraws the fog border on layer 4 of a revealed cell: each of the six neighbours, wrapped
     * inside the grid and then mapped to terrain, adds its direction when unrevealed. Unrevealed
     * cells are left untouched. E.g. a revealed cell whose only hidden neighbours are north and
     * northeast gets "_n_ne", blankTiles[15].
     */
    private void applyFogEdge (Sprite[] sprites, int x, int y) {
        Point ruik = wrapPoint (x, y);
        if (revealed[ruik.x][ruik.y] == true) {
            // Same terrain-based column parity as applyEdgeTiles, deciding which rows the east and
            // west neighbours occupy.
            int off = (x % 2 + cursor.x) % 2;
            String temp = "";
            String[] refs = { temp, temp };

            Point verk = null;
            int ltry = y-1;
            if (ltry < 0) {
                ltry += gridSize.y;
            }
            // Grid coordinates go to wrapPoint, which adds the cursor, so revealed is read in
            // terrain coordinates.
            verk = wrapPoint (x, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_n";
            }
            ltry = y-off;
            int ltrx = x+1;
            if (ltrx >= gridSize.x) {
                ltrx = ltrx - gridSize.x;
            }
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            }  
            verk = wrapPoint (ltrx, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_ne";
            }
            ltry++;
            if (ltry >= gridSize.y) {
                ltry = ltry - gridSize.y;
            }
            verk = wrapPoint (ltrx, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_se";
            }
            ltry = y+1;
            if (ltry >= gridSize.y) {
                ltry = ltry - gridSize.y;
            }
            verk = wrapPoint (x, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_s";
            }
            ltry = y-off+1;
            ltrx = x-1;
            if (ltrx < 0) {
                ltrx = ltrx + gridSize.x;
            }
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            } 
            else if (ltry >= gridSize.y ) {
                ltry = ltry - gridSize.y;
            }
            verk = wrapPoint (ltrx, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_sw";
            }
            ltry = y-off;
            if (ltry < 0) {
                ltry = gridSize.y + ltry;
            }
            verk = wrapPoint (ltrx, ltry);
            if (!revealed[verk.x][verk.y]) {
                refs [1] = refs[1] + "_nw";
            }
            // With no hidden neighbour the fog layer is hidden and flags[1] cleared;
            // applyEdgeTiles and updateRing read that flag.
            if (!String.valueOf(refs[1]).equals("")) {
                sprites[cells[x][y].id].replaceBitmap (4, blankTiles[edgeKeyIndex.get(refs[1])]);
                sprites[cells[x][y].id].setActive(4, true);
                cells[x][y].flags[1] = true;
            } else {
                sprites[cells[x][y].id].setActive(4, false);
                cells[x][y].flags[1] = false;
            }
        }
    }

    /**
     * Must run before the shift in each scroll step, since cells is overwritten in place.
     */
    private void copyCellsToPrevious () {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                previousCells[x][y].copyFrom(cells[x][y]);
            }
        }
    }

    /**
     * Scrolls the window |movement| cells along axis 'X' or 'Y', one cell per step. Each step
     * moves the cursor, snapshots the bindings, then gives each cell the binding of its neighbour
     * factor steps away, while the target line takes the sprite that left at base, rebuilds it
     * from terrain and moves it one tile past the old edge. target must be the edge factor points
     * toward, or previousCells[x+factor] runs out of range; scrollBy passes matching values.
     */
    public void scrollGrid(Sprite[] sprites, int movement, char axis, int target, int base, int factor, ServerThread myServer) {
        int xWrap;
        int yWrap;
        DebugLog.logVerbose ("GridSteps!", String.valueOf(movement));

        for (int i = 0; i < Math.abs(movement); i++) {

            if (Character.valueOf(axis).equals('X')) {
                // Adds the sign of movement, so -3 moves the cursor by -1 on each of three steps.
                this.cursor.x += movement/Math.abs(movement);
                this.wrapCursor();
            } else if (Character.valueOf(axis).equals('Y')) {
                this.cursor.y += movement/Math.abs(movement);
                this.wrapCursor();
            }
            int centerX = this.cursor.x + ((gridSize.x-1)/2);
            int centerY = this.cursor.y + ((gridSize.y-1)/2);
            this.copyCellsToPrevious();
            for (int x = 0; x < gridSize.x; x++) {
                for (int y = 0; y < gridSize.y; y++) {
                    // Terrain coordinate for this grid position after the cursor move; one wrap is
                    // enough because the cursor stays in range.
                    xWrap = cursor.x + x;
                    yWrap = cursor.y + y;
                    if (xWrap > (terrain.length - 1)) {
                        xWrap = xWrap % terrain.length;
                    } else if (xWrap < 0) {
                        xWrap = terrain.length + xWrap;
                    }
                    if (yWrap > (terrain[0].length - 1)) {
                        yWrap = yWrap % terrain[0].length;
                    } else if (yWrap < 0) {
                        yWrap = terrain[0].length + yWrap;
                    }

                    if (Character.valueOf(axis).equals('X')) {
                        // The recycled line: its sprite came from the opposite edge, so every
                        // layer is reset and rebuilt.
                        if (Integer.valueOf(x).equals(target)) {
                            cells[x][y].copyFrom(previousCells[base][y]);
                            cells [x][y].reset();
                            // Edge and fog layers get the blank image; the fog layer is then shown
                            // only for unrevealed terrain.
                            sprites[cells[x][y].id].replaceBitmap (4, blankTiles[0]);
                            sprites[cells[x][y].id].replaceBitmap (3, blankTiles [0]);
                            sprites[cells[x][y].id].setActive(3, true);
                            cells[x][y].hint = false;
                            if (revealed[xWrap][yWrap] != true) {
                                sprites[cells[x][y].id].setActive(4, true);
                            } else {
                                sprites[cells[x][y].id].setActive(4, false);
                            }
                            // Base tile type is the first decimal digit of |terrain[..][0]|, e.g.
                            // 34 or -34 gives 3.
                            int rawT = terrain[xWrap][yWrap][0];
                            rawT = Math.abs(rawT);
                            String tString = String.valueOf(rawT);
                            int t = Integer.valueOf(tString.substring(0, 1));
                            // Variant defaults to 1; feature values -19..-1 pick variant |v|
                            // instead, e.g. -4 gives baseTiles[t][4].
                            int ti = 1;
                            if (terrain[xWrap][yWrap][1] > -20 && terrain[xWrap][yWrap][1] < 0) {
                                ti = Math.abs(terrain[xWrap][yWrap][1]);
                            }

                            cells[x][y].setImage(0, sprites[cells[x][y].id], baseTiles[t][ti]);

                            // Feature values above 50 index featureTiles directly, drawn without
                            // offset, e.g. 60 gives featureTiles[9].
                            if (terrain[xWrap][yWrap][1] > 50) {
                                sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                                sprites[cells[x][y].id].setActive(1, true);
                                cells[x][y].setImage(1, sprites[cells[x][y].id],
                                        featureTiles[terrain[xWrap][yWrap][1]-51]);
                            } else if (terrain[xWrap][yWrap][1] < -20) {
                                int opt = 0;
                                opt = Math.abs(terrain[xWrap][yWrap][1]) - 21 + 113 - 51;

                                sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                                sprites[cells[x][y].id].setActive(1, true);
                                cells[x][y].setImage(1, sprites[cells[x][y].id], featureTiles[opt]);
                            } else if (terrain[xWrap][yWrap][1] <= 1) {
                                sprites[cells[x][y].id].setActive(1, false);
                            } else {
                                // Values 2..50 use an overlay row from the two leading digits of
                                // terrain[..][0], e.g. 34 gives (3-2)*3+(4-1) = 6; that value
                                // needs at least two digits or substring(1, 2) throws.
                                String one = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                                String two = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                                one = one.substring(0, 1);
                                two = two.substring(1, 2);
                                int opt = (Integer.valueOf(one)-2)*3+(Integer.valueOf(two)-1);
                                // Values 18..50 shift up and left by one base tile less the
                                // overlap, 2..17 by twice that: with baseTiles[1][1] at 44x40 and
                                // tileWidth 44 that is (-34, -40) and (-68, -80).
                                if (terrain[xWrap][yWrap][1] > 17) {
                                    int xoff = (int) ((tileWidth)/44f*10f);
                                    sprites[cells[x][y].id].setActive(1, true);
                                    sprites[cells[x][y].id].setOffsetRaw(1,
                                            -(baseTiles[1][1].getWidth() - xoff),
                                            -baseTiles[1][1].getHeight());
                                    cells[x][y].setImage(1, sprites[cells[x][y].id],
                                            overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                                } else if (terrain[xWrap][yWrap][1] > 1) {
                                    int xoff = (int) ((tileWidth)/44f*10f);
                                    sprites[cells[x][y].id].setActive(1, true);
                                    sprites[cells[x][y].id].setOffsetRaw(1,
                                            -((baseTiles[1][1].getWidth()*2) - (xoff*2)), -baseTiles[1][1].getHeight()*2);
                                    cells[x][y].setImage(1, sprites[cells[x][y].id],
                                            overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                                }
                            }

                            // A world image takes layer 2 ahead of any tint, with its filter
                            // cleared; its index is read from prefs under entry[0] +
                            // "worldimagenumber", defaulting to 0.
                            if (worldImageKeys.containsKey(String.valueOf(xWrap) + ":" +String.valueOf(yWrap))) {
                                sprites[cells[x][y].id].clearFilter(2);
                                cells[x][y].setImage(2, sprites[cells[x][y].id], worldImages[prefs.getInt
                                        (worldImageKeys.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))[0] + "worldimagenumber", 0)]);
                            } else {
                                // Tinted cells get a shadow tile, coloured from Elements row 1
                                // when tint[0] exceeds 1; the layer is switched on only for
                                // revealed terrain and otherwise keeps its earlier active state.
                                if (tintData.containsKey(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))){
                                    int tintIndex = tintIndexOf (tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap)));
                                    cells[x][y].setImage(2, sprites[cells[x][y].id], shadowTiles[tintIndex]);
                                    int[] tintModifiers = tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap));
                                    if (tintModifiers[0] > 1) {
                                        int[][] sattValArray = Elements.getColorValues (tintModifiers[0]);
                                        ColorMatrixColorFilter hueFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(sattValArray [1][1],
                                                sattValArray [1][2], sattValArray [1][3], sattValArray [1][4]);
                                        sprites[cells[x][y].id].applyFilter(2, hueFilter);
                                    } else {
                                        sprites[cells[x][y].id].clearFilter (2);
                                    }
                                    if (revealed[xWrap][yWrap] == true) {
                                        sprites[cells[x][y].id].setActive(2, true);
                                    }
                                }
                                else {
                                    // Neither map lists this coordinate, so layer 2 is hidden.
                                    sprites[cells[x][y].id].setActive(2, false);
                                }
                            }
                            myServer.moodPending.booleanValue();
                            // Places the recycled sprite one column step (tileWidth less the
                            // overlap) beyond the old edge sprite in the scroll direction, at the
                            // height of the sprite that sat in column 1 of this row.
                            cells[x][y].moveView(sprites[cells[x][y].id], sprites[previousCells[x][y].id].getX()+(int)(tileWidth - ((tileWidth/44f)*10f))*factor, sprites[previousCells[1][y].id].getY());
                        } else {
                            // Other columns take the binding factor columns away, e.g. with factor
                            // 1 column 3 shows what column 4 showed.
                            cells[x][y].copyFrom(previousCells[x+factor][y]);
                        }
                    } else if (Character.valueOf(axis).equals('Y')) {
                        // Same rebuild as the X branch, applied to the recycled row.
                        if (Integer.valueOf(y).equals(target)) {
                            cells[x][y].copyFrom(previousCells[x][base]);
                            cells [x][y].reset();
                            sprites[cells[x][y].id].replaceBitmap (4, blankTiles [0]);
                            sprites[cells[x][y].id].replaceBitmap (3, blankTiles [0]);
                            sprites[cells[x][y].id].setActive(3, true);
                            cells[x][y].hint = false;
                            if (revealed[xWrap][yWrap] != true) {
                                sprites[cells[x][y].id].setActive(4, true);
                            } else {
                                sprites[cells[x][y].id].setActive(4, false);
                            }
                            int rawT = terrain[xWrap][yWrap][0];
                            rawT = Math.abs(rawT);
                            String tString = String.valueOf(rawT);
                            int t = Integer.valueOf(tString.substring(0, 1));
                            int ti = 1;
                            if (terrain[xWrap][yWrap][1] > -20 && terrain[xWrap][yWrap][1] < 0) {
                                ti = Math.abs(terrain[xWrap][yWrap][1]);
                            }

                            cells[x][y].setImage(0, sprites[cells[x][y].id], baseTiles[t][ti]);

                            if (terrain[xWrap][yWrap][1] > 50) {
                                sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                                sprites[cells[x][y].id].setActive(1, true);
                                cells[x][y].setImage(1, sprites[cells[x][y].id],
                                        featureTiles[terrain[xWrap][yWrap][1]-51]);
                            } else if (terrain[xWrap][yWrap][1] < -20) {
                                int opt = 0;
                                opt = Math.abs(terrain[xWrap][yWrap][1]) - 21 + 113 - 51;

                                sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                                sprites[cells[x][y].id].setActive(1, true);
                                cells[x][y].setImage(1, sprites[cells[x][y].id], featureTiles[opt]);
                            } else if (terrain[xWrap][yWrap][1] <= 1) {
                                sprites[cells[x][y].id].setActive(1, false);
                            } else {
                                String one = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                                String two = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                                one = one.substring(0, 1);
                                two = two.substring(1, 2);
                                int opt = (Integer.valueOf(one)-2)*3+(Integer.valueOf(two)-1);
                                if (terrain[xWrap][yWrap][1] > 17) {
                                    int xoff = (int) ((tileWidth)/44f*10f);
                                    sprites[cells[x][y].id].setActive(1, true);
                                    sprites[cells[x][y].id].setOffsetRaw(1, -(baseTiles[1][1].getWidth() - xoff),
                                            -baseTiles[1][1].getHeight());
                                    cells[x][y].setImage(1, sprites[cells[x][y].id],
                                            overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                                } else if (terrain[xWrap][yWrap][1] > 1) {
                                    int xoff = (int) ((tileWidth)/44f*10f);
                                    sprites[cells[x][y].id].setActive(1, true);
                                    sprites[cells[x][y].id].setOffsetRaw(1, -((baseTiles[1][1].getWidth()*2) - (xoff*2)),
                                            -baseTiles[1][1].getHeight()*2);
                                    cells[x][y].setImage(1, sprites[cells[x][y].id],
                                            overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                                }
                            }
                            if (worldImageKeys.containsKey(String.valueOf(xWrap) + ":" +String.valueOf(yWrap))) {
                                sprites[cells[x][y].id].clearFilter(2);
                                cells[x][y].setImage(2, sprites[cells[x][y].id], worldImages[prefs.getInt
                                        (worldImageKeys.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))[0] + "worldimagenumber", 0)]);
                            } else {
                                if (tintData.containsKey(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))){
                                    int tintIndex = tintIndexOf (tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap)));
                                    cells[x][y].setImage(2, sprites [cells[x][y].id], shadowTiles[tintIndex]);
                                    int[] tintModifiers = tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap));
                                    if (tintModifiers[0] > 1) {
                                        int[][] sattValArray = Elements.getColorValues(tintModifiers[0]);
                                        ColorMatrixColorFilter hueFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(sattValArray[1][1], sattValArray[1][2], sattValArray [1][3], sattValArray [1][4]);
                                        sprites[cells[x][y].id].applyFilter(2, hueFilter);
                                    } else {
                                        sprites[cells[x][y].id].clearFilter (2);
                                    }
                                    if (revealed[xWrap][yWrap] == true) {
                                        sprites[cells[x][y].id].setActive(2, true);
                                    }
                                }
                                else {
                                    sprites[cells[x][y].id].setActive(2, false);
                                }
                            }
                            myServer.moodPending.booleanValue();
                            // Keeps the sprite's x and places it one tile height beyond the old
                            // edge row in the scroll direction.
                            cells[x][y].moveView(sprites[cells[x][y].id], sprites[cells[x][y].id].getX(), sprites[previousCells[x][y].id].getY()+(tileHeight*factor));
                        } else {
                            // Rows shift the same way, row y taking row y+factor.
                            cells[x][y].copyFrom(previousCells[x][y+factor]);
                        }
                    }
                }   
            }
            // After each step the fog border is redrawn on the line next to the new edge, whose
            // outer neighbours changed; the first and last cell of that line are skipped.
            if (Character.valueOf(axis).equals('X')) {
                if (movement > 0) {
                    for (int j = 1; j < gridSize.y-1; j++) {
                        applyFogEdge (sprites, gridSize.x-2, j);
                    }
                }
                else {
                    for (int j = 1; j < gridSize.y-1; j++) {
                        applyFogEdge (sprites, 1, j);
                    }
                }
            }
            else if (Character.valueOf(axis).equals('Y')) {
                if (movement > 0) {
                    for (int j = 1; j < gridSize.x-1; j++) {
                        applyFogEdge (sprites, j, gridSize.y-2);
                    }
                }
                else {
                    for (int j = 1; j < gridSize.x-1; j++) {
                        applyFogEdge (sprites, j, 1);
                    }
                }
            }
        }
    }

    /**
     * Updates a hex-shaped area of radius size around grid cell (x, y), clipped to the grid, and
     * returns false without changes when x is negative, when x+1 is outside the grid (column x+1
     * is read for the stagger) or when y is outside. Columns run from x-(size-1) to x+(size-1),
     * their heights growing from size to 2*size-1 at the centre and back; size 2 gives 2, 3, 2,
     * seven cells. Boundary cells are the first and last columns plus each column's first and last
     * row.
     */
    public boolean updateRing (Sprite[] sprites, int x, int y, int size, int opacity, boolean fog,
                               boolean edges) {
        int initX = x-(size-1);
        int initY = y-(size-1);

        if (x < 0 || (x+1) >= gridSize.x) {
            return false;
        }
        if (y < 0 || y >= gridSize.y) {
            return false;
        }
        int offset = 0;
        int ltrx;
        int ltry;

        int drift = 1;
        int offity = -1;
        // When column x sits lower on screen than column x+1, the starting row shift changes by
        // one.
        if (sprites[cells[x][0].id].getY() > sprites[cells[x+1][0].id].getY() ) {
            offset = 1;
        }
        // Alternates the shift over size-1 steps so initY lands on the top row of the first
        // column.
        for (int i = 1; i < size; i++) {
            initY = initY + offset;
            offset = (offset+1)%2;
        }

        int qtty = size;

        // index of the last column of the ring
        int upperLimit = (2*size)-2;

        // With edges true only boundary cells are touched; with edges false every cell in the area
        // is.
        for (int i = 0; i < (2*size)-1; i++) {
            for (int j = 0; j < qtty; j++) {
                if (i+initX >= 0 && (i+initX) < gridSize.x) {
                    if (j+initY >= 0 && (j+initY) < gridSize.y) {
                        // Terrain coordinates for revealed, worldImageKeys and tintData.
                        ltrx = cursor.x + initX + i;
                        ltry = cursor.y + initY + j;
                        if (ltrx > (terrain.length - 1)) {
                            ltrx = ltrx % terrain.length;
                        } else if (ltrx < 0) {
                            ltrx = terrain.length + ltrx;
                        }
                        if (ltry > (terrain[0].length - 1)) {
                            ltry = ltry % terrain[0].length;
                        } else if (ltry < 0) {
                            ltry = terrain[0].length + ltry;
                        }
                        if (edges == true) {
                            if (i == 0 || i == upperLimit || j == 0 || j == (qtty-1)) {
                                // Revealing pass: boundary terrain is marked revealed and its fog
                                // layer shown so applyEdgeTiles can give it a border, then layer 3
                                // is shown.
                                if (fog == true) {
                                    if (revealed[ltrx][ltry] == false || cells[i+initX][j+initY].flags[1] == true) {
                                        revealed[ltrx][ltry] = true;
                                        sprites[cells[i+initX][j+initY].id].setActive(4, true);
                                    }
                                    applyEdgeTiles (sprites, i+initX, j+initY, false);
                                    sprites[cells[i+initX][j+initY].id].setActive(3, true);
                                } else if (cells[i+initX][j+initY].flags[1] == true) {
                                    applyEdgeTiles (sprites, i+initX, j+initY, true);
                                }
                            }
                        } else {
                            // Clearing pass: layer 3 becomes blank and flags[0] is cleared.
                            if (fog == false) {
                                sprites[cells[i+initX][j+initY].id].replaceBitmap (3, blankTiles [0]);
                                cells[i+initX][j+initY].flags[0] = false;
                            }
                            // The fog pass hides the fog layer on every cell but keeps flags[1] on
                            // boundary cells, so the edge pass that follows still sees them.
                            if (fog == true && (i == 0 || i == upperLimit || j == 0 || j == (qtty-1))) {
                                sprites[cells[i+initX][j+initY].id].setActive(4, false);
                            } else if (fog == true) {
                                cells[i+initX][j+initY].flags[1] = false;
                                sprites[cells[i+initX][j+initY].id].setActive(4, false);
                            }
                            // Layer 3 is shown when clearing and hidden when revealing; world
                            // images follow fog, while tinted cells are only ever switched on
                            // here.
                            sprites[cells[i+initX][j+initY].id].setActive(3, !fog);
                            if (worldImageKeys.containsKey(String.valueOf(ltrx) + ":" + String.valueOf(ltry))) {
                                sprites[cells[i+initX][j+initY].id].setActive(2, fog);
                            } else if (tintData.containsKey(String.valueOf(ltrx) + ":" + String.valueOf(ltry)) && fog) {
                                sprites[cells[i+initX][j+initY].id].setActive(2, fog);
                            }
                            cells[i+initX][j+initY].hint = fog;
                        }
                    }

                }
            }
            // After the centre column the area narrows: drift turns to -1 and offity to 1, so the
            // top row steps down every other column instead of up.
            if (initX+i == x) {
                if (offset != 0) {
                    offset = 1;
                }
                offity = 1;
                drift = -1;
            } else if (offset != 0) {
                offset = 0;
            } else {
                offset = offity;
                offity = offset;
            }
            initY = initY+offset;
            // Column height grows by one up to the centre and shrinks by one after it.
            qtty = qtty+drift;
        }  
        return true;
    }

    /**
     * Places every sprite from offset: column i sits i tiles right, pulled back by i overlaps, and
     * every other column drops half a tile, with parity from cursor.x so the stagger follows
     * terrain columns. E.g. tileWidth 44, tileHeight 40 and an even cursor.x put column 0 at (0,
     * 20), column 1 at (34, 0) and column 2 at (68, 20) relative to offset.
     */
    public void layoutCells(Sprite[] sprites) {
        int initialHexOffset = (cursor.x + 1)%2;
        int wrappedHexOffset = 0;
        for (int i = 0; i < width; i++) {
            int hexOffset = (i + initialHexOffset)%2*(tileHeight/2);
            for (int j = 0; j < height; j++) {
                cells[i][j].moveView(sprites[cells[i][j].id], offset.x+(i*tileWidth)-wrappedHexOffset, offset.y+(j*tileHeight)+hexOffset);
            }
            wrappedHexOffset += (int)((tileWidth)/44f*10f);
        }
    }

    /**
     * Writes the screen position that centres the grid into scrollTargetsX and scrollTargetsY at
     * focusIndex; half sizes come from the field gridSize, the half-tile shift from the
     * parameter's x parity. E.g. an 11x9 grid, tileWidth 44, tileHeight 40 and a 1080x1920 screen
     * give x = 540 - (5*34 + 22) = 348 and y = 960 - 180 = 780.
     */
    public void computeScreenPosition(float[] scrollTargetsX, float[] scrollTargetsY, Point gridSize) {
        float px = this.gridSize.x/2f;
        float py = this.gridSize.y/2f;
        int initialHexOffset = (gridSize.x + 1) % 2;
        initialHexOffset *= tileHeight/2;
        scrollTargetsX [focusIndex] = ((StartScreen.screenWidth/2f)-((px-0.5f)*(tileWidth-(int)((tileWidth)/44f*10f))+(0.5f*tileWidth)));
        scrollTargetsY [focusIndex] = ((StartScreen.screenHeight/2f)-(py*tileHeight)-initialHexOffset);
    }

    /**
     * Returns a new array of the sprite id held at each grid position.
     */
    public int[] [] getCellIds () {
        int[] [] result = new int [gridSize.x] [gridSize.y];
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                result [x] [y] = cells[x][y].id;
            }
        } 
        return result;
    }

    /**
     * Wraps by at most one length per axis, which covers the single-cell steps scrollGrid makes.
     */
    public void wrapCursor () {
        if (cursor.x > (terrain.length - 1)) {
            cursor.x = cursor.x % terrain.length;
        } else if (cursor.x < 0) {
            cursor.x = terrain.length + cursor.x;
        }
        if (cursor.y > (terrain[0].length - 1)) {
            cursor.y = cursor.y % terrain[0].length;
        } else if (cursor.y < 0) {
            cursor.y = terrain[0].length + cursor.y;
        }
    }

    /**
     * Re-reads world image numbers from prefs for visible cells; cells without a world image have
     * layer 2 hidden, tinted ones included, so tints reappear only after refreshTints.
     */
    public void refreshWorldImages (Sprite[] sprites) {
        int xWrap;
        int yWrap;

        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                xWrap = cursor.x + x;
                yWrap = cursor.y + y;         
                if (xWrap > (terrain.length - 1)) {
                    xWrap = xWrap % terrain.length;
                } else if (xWrap < 0) {
                    xWrap = terrain.length + xWrap;
                }
                if (yWrap > (terrain[0].length - 1)) {
                    yWrap = yWrap % terrain[0].length;
                } else if (yWrap < 0) {
                    yWrap = terrain[0].length + yWrap;
                }
                if (worldImageKeys.containsKey(String.valueOf(xWrap) + ":" +String.valueOf(yWrap))) {
                    sprites[cells[x][y].id].clearFilter(2);
                    cells[x][y].setImage(2, sprites[cells[x][y].id], worldImages[prefs.getInt
                            (worldImageKeys.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))[0] + "worldimagenumber", 0)]);
                } else {
                    sprites[cells[x][y].id].setActive(2, false);
                }
            }
        }
    }

    /**
     * Puts the bindings saved by saveCells back into cells; sprite positions and offset are not
     * touched.
     */
    public void restoreCells () {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                cells[x][y].copyFrom(savedCells[x][y]);
            }
        }
    }

    /**
     * Rebuilds layers 0, 1 and 4 of every visible cell from the given terrain array, while fog
     * still reads the field revealed; layers 2 and 3 keep their state. The fog border pass then
     * runs on interior cells only, as the outer cells' wrapped grid neighbours would come from the
     * opposite side of the grid.
     */
    public void refreshTiles (Sprite[] sprites, byte[][][] terrain) {
        int xWrap = 0;
        int yWrap = 0;
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                xWrap = cursor.x + x;
                yWrap = cursor.y + y;         
                if (xWrap > (terrain.length - 1)) {
                    xWrap = xWrap % terrain.length;
                } else if (xWrap < 0) {
                    xWrap = terrain.length + xWrap;
                }
                if (yWrap > (terrain[0].length - 1)) {
                    yWrap = yWrap % terrain[0].length;
                } else if (yWrap < 0) {
                    yWrap = terrain[0].length + yWrap;
                }
                // Reset before rebuilding so no earlier state of this recycled sprite carries
                // over.
                cells [x][y].reset();
                int rawT = terrain[xWrap][yWrap][0];
                rawT = Math.abs(rawT);
                String tString = String.valueOf(rawT);
                int t = Integer.valueOf(tString.substring(0, 1));
                int ti = 1;
                if (terrain[xWrap][yWrap][1] > -20 && terrain[xWrap][yWrap][1] < 0) {
                    ti = Math.abs(terrain[xWrap][yWrap][1]);
                }
                cells[x][y].setImage(0, sprites[cells[x][y].id], baseTiles[t][ti]);
                if (terrain[xWrap][yWrap][1] > 50) {
                    sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                    sprites[cells[x][y].id].setActive(1, true);
                    cells[x][y].setImage(1, sprites[cells[x][y].id],
                            featureTiles[terrain[xWrap][yWrap][1]-51]);
                } else if (terrain[xWrap][yWrap][1] < -20) {
                    int opt = 0;
                    opt = Math.abs(terrain[xWrap][yWrap][1])-21+113-51;
                    sprites[cells[x][y].id].setOffsetRaw(1, 0, 0);
                    sprites[cells[x][y].id].setActive(1, true);
                    cells[x][y].setImage(1, sprites[cells[x][y].id], featureTiles[opt]);
                } else if (terrain[xWrap][yWrap][1] <= 1) {
                    sprites[cells[x][y].id].setActive(1, false);
                } else {
                    String one = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                    String two = String.valueOf(Math.abs(terrain[xWrap][yWrap][0]));
                    one = one.substring(0, 1);
                    two = two.substring(1, 2);
                    int opt = (Integer.valueOf(one)-2)*3+(Integer.valueOf(two)-1);
                    if (terrain[xWrap][yWrap][1] > 17) {
                        int xoff = (int) ((tileWidth)/44f*10f);
                        sprites[cells[x][y].id].setActive(1, true);
                        sprites[cells[x][y].id].setOffsetRaw(1, -(baseTiles[1][1].getWidth() - xoff), -baseTiles[1][1].getHeight());
                        cells[x][y].setImage(1, sprites[cells[x][y].id], overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                    } else if (terrain[xWrap][yWrap][1] > 1) {
                        int xoff = (int) ((tileWidth)/44f*10f);
                        sprites[cells[x][y].id].setActive(1, true);
                        sprites[cells[x][y].id].setOffsetRaw(1, -((baseTiles[1][1].getWidth()*2) - (xoff*2)), -baseTiles[1][1].getHeight()*2);
                        cells[x][y].setImage(1, sprites[cells[x][y].id], overlayTiles[opt][terrain[xWrap][yWrap][1]]);
                    }
                }

                // The fog layer follows revealed here; borders are added by the pass below.
                if (revealed[xWrap][yWrap] != true) {
                    sprites[cells[x][y].id].setActive(4, true);
                } else {
                    sprites[cells[x][y].id].setActive(4, false);
                }
            }
        }
        for (int i = 1; i < gridSize.x-1; i++) {
            for (int j = 1; j < gridSize.y-1; j++) {
                applyFogEdge (sprites, i, j);
            }
        }
    }

    /**
     * Reapplies tint shadows and colour filters on layer 2 for visible cells without consulting
     * worldImageKeys, so a cell in both maps ends with the shadow tile. Cells with no tint have
     * layer 2 hidden, world images included, so whichever of this and refreshWorldImages runs last
     * decides layer 2 for cells listed in only the other map.
     */
    public void refreshTints (Sprite[] sprites) {
        int xWrap;
        int yWrap;
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                xWrap = cursor.x + x;
                yWrap = cursor.y + y;         
                if (xWrap > (terrain.length - 1)) {
                    xWrap = xWrap % terrain.length;
                } else if (xWrap < 0) {
                    xWrap = terrain.length + xWrap;
                }
                if (yWrap > (terrain[0].length - 1)) {
                    yWrap = yWrap % terrain[0].length;
                } else if (yWrap < 0) {
                    yWrap = terrain[0].length + yWrap;
                }          
                if (tintData.containsKey(String.valueOf(xWrap) + ":" + String.valueOf(yWrap))){
                    int tintIndex = tintIndexOf (tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap)));
                    cells[x][y].setImage(2, sprites[cells[x][y].id], shadowTiles[tintIndex]);
                    int[] tintModifiers = tintData.get(String.valueOf(xWrap) + ":" + String.valueOf(yWrap));
                    if (tintModifiers[0] > 1) {
                        int[][] sattValArray = Elements.getColorValues(tintModifiers[0]);
                        ColorMatrixColorFilter hueFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(sattValArray [1][1], sattValArray [1][2], sattValArray [1][3], sattValArray [1][4]);
                        sprites[cells[x][y].id].applyFilter(2, hueFilter);
                    } else {
                        sprites[cells[x][y].id].clearFilter (2);
                    }
                    if (revealed[xWrap][yWrap] == true) {
                        sprites[cells[x][y].id].setActive(2, true);
                    }
                }
                else {
                    sprites[cells[x][y].id].setActive(2, false);
                }
            }
        }
    }

    /**
     * Blanks the edge and fog images of every visible cell and shows layer 3; flags and the fog
     * layer's active state are left unchanged.
     */
    public void resetCells (Sprite[] sprites) {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                sprites[cells[x][y].id].setActive(3, true);
                sprites[cells[x][y].id].replaceBitmap (3, blankTiles [0]);
                sprites[cells[x][y].id].replaceBitmap (4, blankTiles [0]);
            }
        }
    }

    /**
     * Records the screen position of the sprite at cells[0][0] as offset, which layoutCells uses,
     * and snapshots the bindings for restoreCells.
     */
    public void saveCells (Sprite[] sprites) {
        this.offset.x = sprites[cells[0][0].getId()].getX();
        this.offset.y = sprites[cells[0][0].getId()].getY();
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                savedCells[x][y].copyFrom (cells[x][y]);
            }
        }
    }

    /**
     * Runs the clearing pass of updateRing over radius: layer 3 is shown blank, flags[0] and hint
     * are cleared and world images hidden, while tints and fog are left as they are.
     */
    public void updateAround (Sprite[] sprites, Point pt, int radius) {
        updateRing (sprites, pt.x, pt.y, radius, 170, false, false);
    }

    /**
     * Stores the map reference; keys must be "x:y" in terrain coordinates.
     */
    public void setWorldImageKeys (HashMap<String,int[]> input) {
        worldImageKeys = input;
    }

    public void scrollBy (Sprite[] sprites, int dx, int dy, ServerThread myServer) {
        if (dy < 0 ) {
            scrollGrid (sprites, dy, 'Y', 0, gridSize.y-1, -1, myServer);
        }  else if (dy > 0) {
            scrollGrid (sprites, dy, 'Y', gridSize.y-1, 0, 1, myServer);
        }
        if (dx < 0 ) {
            scrollGrid (sprites, dx, 'X', 0, gridSize.x-1, -1, myServer);
        } else if (dx > 0 ) {
            scrollGrid (sprites, dx, 'X', gridSize.x-1, 0, 1, myServer);
        }
    }

    /**
     * Reveals a hex of radius around pt in three passes: the clearing pass with fog set shows
     * terrain and hides fog, the edge pass marks the boundary revealed and draws borders, and a
     * pass one ring wider redraws the fog borders of cells whose flags[1] is set. The order
     * matters, since the first pass keeps the boundary flags the later passes read.
     */
    public void drawRings (Sprite[] sprites, int x, int y, Point pt, int radius) {
        updateRing (sprites, pt.x, pt.y, radius, 255, true, false);
        updateRing (sprites, pt.x, pt.y, radius, 255, true, true);
        updateRing (sprites, pt.x, pt.y, radius+1, 255, false, true);
    }

    /**
     * Stores the map reference; each entry needs at least three elements for tintIndexOf.
     */
    public void setTintData (HashMap<String,int[]> input) {
        tintData = input;
    }
}
