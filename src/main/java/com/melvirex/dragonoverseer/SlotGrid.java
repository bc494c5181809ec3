/*
 * Manages a paged grid of inventory slots. itemCodes holds up to 99 pages of 12 integer codes,
 * while only the current page exists as StoredItem objects in slots and as sprites in the shared
 * FullCustomView. Each code is a quality digit followed by the item id digits, with 0 meaning an
 * empty slot, and locked marks the slots on each page that cannot be filled. loadPage writes the
 * live page back to itemCodes before decoding the requested one, and placeItem and clearSlot
 * redraw only when they touch the current page. Page names and item notes are kept in the
 * "StoredInfo" SharedPreferences as "#"-delimited strings, and the stored slot total there drives
 * computePageCount and unlockSlots.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

public class SlotGrid {

    int columns;
    int rows;
    Point[][] positions;
    /**
     * Live StoredItem objects for the current page only; they are rebuilt every time the page
     * changes.
     */
    StoredItem[][] slots;
    Context context;
    int currentPage;
    int pageCount;
    int[][] slotIds; //IDs of the slot sprites, used for all storage pages
    String tag;
    FullCustomView view;
    /**
     * Indexed as locked[page][row][column]. The constructor fills it with false, and unlockSlots
     * only ever sets entries to true.
     */
    boolean[][][] locked;
    /**
     * Indexed as itemCodes[page][row * columns + column]. Each page has 12 entries, so rows *
     * columns must not exceed 12 for the flat index to fit.
     */
    int[][] itemCodes;
    /**
     * Pixel bounds of the grid area; cell positions and sprite sizes are derived from them by
     * integer division.
     */
    int originX = 0, originY = 0, width = 0, height = 0;

    /**
     * bmpIndex is the first sprite index, and the slots take consecutive indices row by row. For
     * example, bmpIndex 40 with 4 rows and 3 columns uses sprites 40 to 51.
     */
    public SlotGrid(Context context1, String name, FullCustomView view1, int rows1, int columns1, int bmpIndex, int textIndex) {

        itemCodes = new int[99][12];
        this.tag = name;
        this.rows = rows1;
        this.columns = columns1;
        // pageCount stays 3 until computePageCount reads the stored slot total.
        pageCount = 3;
        currentPage = 0;
        this.view = view1;
        this.context = context1;

        slots = new StoredItem[rows][columns];
        slotIds = new int[rows][columns];
        positions = new Point[rows][columns];
        locked = new boolean[99][rows][columns];

        for(int i = 0; i < rows;i++)
            for(int a = 0;a < columns;a++)
                positions[i][a] = new Point(0,0);

        for(int p = 0; p< locked.length;p++)
            for(int i = 0; i< locked[0].length;i++)
                for(int a = 0; a< locked[0][0].length;a++)
                    locked[p][i][a] = false;

        for(int i = 0; i < itemCodes.length;i++)
            for(int a = 0; a < itemCodes[0].length;a++)
                itemCodes[i][a] = 0;

        for(int i = 0; i < rows;i++)
            for(int a = 0;a < columns;a++) {
                slotIds[i][a] = bmpIndex;
                slots[i][a] = new StoredItem(context, "000000");
                // A slot's quantity carries its sprite index, which loadPage and refreshPositions
                // later pass to view.moveSprite. Every path that replaces a slot sets it again.
                slots[i][a].setQuantity(slotIds[i][a]);
                slots[i][a].setLocation(tag);
                bmpIndex++;
            }
    }

    /**
     * Returns the row of matchesFound with the largest positive total in column 0, taking the
     * first row on ties. Returns -1 when every total is zero or less, which sortItemsInternal
     * reads as "every tallied item was placed".
     */
    private int indexOfMaxCount(int [][] matchesFound)
    {
        int max = 0;
        int index = -1;
        for(int i = 0; i < matchesFound.length;i++)
        {
            if(matchesFound[i][0] > max)
            {
                index = i;
                max = matchesFound[i][0];
            }
        }
        return index;
    }

    /**
     * Same search as indexOfMaxCount, but only over names whose first character is the digit
     * qualityPref. The count test runs first and max starts at 0, so unfilled itemNames entries
     * (null, count 0) are never read.
     */
    private int indexOfBestMatch(int qualityPref, int [][] matchesFound, String[] itemNames)
    {
        int max = 0;
        int index = -1;

        for(int i = 0; i < matchesFound.length;i++)
        {
            if(matchesFound[i][0] > max && String.valueOf(itemNames[i].charAt(0)).equals(String.valueOf(qualityPref)))
            {
                index = i;
                max = matchesFound[i][0];
            }
        }
        return index;
    }

    /**
     * Stores the bounds and places each cell at the origin plus an even share of width and height.
     * For example, width 300 over 3 columns puts column 2 at originX + 200; pixels left over from
     * the division go unused.
     */
    public void setBounds(int originx, int originy, int width1, int height1)
    {
      originX = originx;
      originY = originy;
      width = width1;
      height = height1;

        for(int i = 0; i < rows;i++) {
            for (int a = 0; a < columns; a++)
            {
                positions[i][a].x = originX + ((width / columns) * a);
                positions[i][a].y = originY + ((height / rows) * i);
            }
        }
    }

    /**
     * Recomputes positions from the stored bounds; sprites move only when refreshPositions or
     * loadPage runs.
     */
    public void layoutSlots()
    {
        for(int i = 0; i < rows;i++) {
            for (int a = 0; a < columns; a++)
            {
                positions[i][a].x = originX + ((width / columns) * a);
                positions[i][a].y = originY + ((height / rows) * i);
            }
        }
    }

    /**
     * Writes a code only into an empty, unlocked slot and returns false otherwise. Quality 2 with
     * itemName "000123" stores 2000123. itemName must be digits short enough for the result to fit
     * an int, or Integer.valueOf throws NumberFormatException.
     */
    public boolean placeItem(int pageID, int row, int column, int quality, String itemName)
    {
        if(String.valueOf(itemCodes[pageID][(row * columns) + column]).equals("0") && !locked[pageID][row][column])
        {
        itemCodes[pageID][(row * columns) + column] = Integer.valueOf(String.valueOf(quality)+itemName);
            // On other pages only itemCodes changes; those slots are drawn when loadPage reaches
            // that page.
            if(pageID==currentPage)
                setSlot(row, column, quality, itemName);
            return true;
        }

        return false;
    }

    //Adds item to code array as well as current page
    public boolean addItem(int pageID, int quality, String itemName)
    {
        // Scans row by row and fills the first empty, unlocked slot on pageID; returns false when
        // the page has none.
        for (int i = 0; i < rows; i++) {
            for (int a = 0; a < columns; a++) {
                if (String.valueOf(itemCodes[pageID][(i * columns) + a]).equals("0")&& !locked[pageID][i][a])
                    return placeItem(pageID, i, a, quality, itemName);
            }
        }
        return false;
    }

    /**
     * Switches the visible page: saves the live slots of the old page, retitles, then rebuilds
     * every slot and sprite of pageIndex from itemCodes. currentPage is updated last, so the save
     * step still targets the page being left.
     */
    public void loadPage(int pageIndex, int titleSprite)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        //Store the current page item info before loading the new page

        if(currentPage >=1 && currentPage <=99) {
            // Only pages 1 and up are written back; the stored codes of page 0 are left as they
            // are.
            for (int i = 0; i < rows; i++) {
                for (int a = 0; a < columns; a++) {
                    // Encodes quality then id, so quality 3 with id "000045" becomes 3000045, the
                    // form the decoding loop reads back.
                    itemCodes[currentPage][(i * columns) + a] = Integer.valueOf(String.valueOf(slots[i][a].getQuality()) + String.valueOf(slots[i][a].getId()));
                }
            }
        }

        setPageTitle(pageIndex, titleSprite);

        for(int i = 0; i < rows;i++) {
            for (int a = 0; a < columns; a++)
            {
                String swap = String.valueOf(itemCodes[pageIndex][(i * columns) + a]);
                // An empty code becomes seven zeros, so the split below yields quality 0 and id
                // "000000".
                if(String.valueOf(swap).equals("0"))
                    swap="0000000";

                // The first digit is the quality and the rest is the item id: 2000123 gives
                // quality 2 and id "000123".
                int q = Integer.valueOf(swap.substring(0,1));
                String iname = swap.substring(1);

                slots[i][a] = new StoredItem(context, iname);
                slots[i][a].setQuality(q);
                slots[i][a].setQuantity(slotIds[i][a]);
                slots[i][a].setLocation(tag);

                // A locked slot shows the lock sprite and is marked selected, whatever code it
                // holds.
                if(locked[pageIndex][i][a]) {
                    slots[i][a].setSelected(true);
                    view.sprites[slotIds[i][a]].loadFirstSprite("slotlock",false,false,width/columns,height/rows,"PX",true);
                    view.sprites[slotIds[i][a]].setDrawEnabled(true);
                }
                else if(q == 0) //Blank space
                {
                    view.sprites[slotIds[i][a]].setDrawEnabled(false);
                }
                else {
                    DebugLog.logVerbose("Tryin to change bmp to: ", String.valueOf(iname+"image"));

                    // The bitmap name is looked up under the id plus "image" in StoredInfo; a
                    // missing key yields the literal "Non found".
                    view.sprites[slotIds[i][a]].loadFirstSprite(sharedPreferences.getString(iname+"image","Non found"), false,false,width/columns,height/rows,"PX",true);
                    view.sprites[slotIds[i][a]].setDrawEnabled(true);
                }
                // Offsets the sprite into its cell by 6% of its width and 3% of its height; the
                // sprite index comes from the slot's quantity.
                view.moveSprite(slots[i][a].getQuantity(), Math.round(positions[i][a].x + (view.sprites[slotIds[i][a]].getWidth2() * 0.06f)),
                        Math.round(positions[i][a].y + (view.sprites[slotIds[i][a]].getHeight2() * 0.03f)));
            }
        }

        currentPage = pageIndex;

    }

    public int getCurrentPage(){return currentPage;}

    /**
     * Reads the name between this page's "#NN" marker and the next page's. For example,
     * "#01Weapons#02" gives "Weapons" for page 1, and an empty entry falls back to "Page 1". Both
     * markers must be present for the substring to be valid.
     */
    public String getPageName(int pageID)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        //Names are stored as "#NN<name>" entries in one string (may not be set)

        String allPageNames = sharedPreferences.getString("pagenames","NONE");

        String pageIndex;
        String nextPageIndex;

        // Two-digit page numbers keep each marker three characters long, which the +3 offset
        // relies on.
        if((pageID) < 10)
            pageIndex = "0"+String.valueOf(pageID);
        else
            pageIndex = String.valueOf(pageID);

        if((pageID+1) < 10)
            nextPageIndex = "0"+String.valueOf(pageID+1);
        else
            nextPageIndex = String.valueOf(pageID+1);

        //Locate this page's entry and the next page's entry
        int firstPageIndex = allPageNames.indexOf("#"+pageIndex);
        int lastPageIndex = allPageNames.indexOf("#"+nextPageIndex);

        if(allPageNames.substring((firstPageIndex+3),lastPageIndex).length()>0)
            return allPageNames.substring((firstPageIndex + 3), lastPageIndex);
        else
            return "Page "+String.valueOf(pageID);

    }

    public int getPageCount(){return pageCount;}
    public int getRows(){return rows;}

    /**
     * Copies the live slots of currentPage into itemCodes in the same quality-then-id form
     * loadPage uses; as in loadPage, page 0 is not copied.
     */
    public void savePage(int pageIndex)
    {
        //Store the current page item info

        if(currentPage >=1 && currentPage <=99) {
            for (int i = 0; i < rows; i++) {
                for (int a = 0; a < columns; a++) {
                    itemCodes[currentPage][(i * columns) + a] = Integer.valueOf(String.valueOf(slots[i][a].getQuality()) + String.valueOf(slots[i][a].getId()));
                }
            }
        }
    }

    /**
     * Calls loadNotes on each slot whose id string equals matchingItemCode; slots and itemCodes
     * are otherwise left untouched.
     */
    public void clearMatching(String matchingItemCode)
    {
        for(int i = 0; i < rows;i++) {
            for (int a = 0; a < columns; a++)
                if(String.valueOf(slots[i][a].getId()).equals(String.valueOf(matchingItemCode))||matchingItemCode=="all")
                slots[i][a].loadNotes();
        }
    }

    /**
     * Same "#NN" lookup as getPageName, but clears the title sprite's old text and writes the
     * result as white size-32 text.
     */
    public void setPageTitle(int pageIndex, int titleSprite)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        String allPageNames = sharedPreferences.getString("pagenames","NONE");

        String pageID;
        String nextPageID;

        if((pageIndex) < 10)
            pageID = "0"+String.valueOf(pageIndex);
        else
            pageID = String.valueOf(pageIndex);

        if((pageIndex+1) < 10)
            nextPageID = "0"+String.valueOf(pageIndex+1);
        else
            nextPageID = String.valueOf(pageIndex+1);

        //Locate this page's entry and the next page's entry
        int firstPageID = allPageNames.indexOf("#"+pageID);
        int lastPageID = allPageNames.indexOf("#"+nextPageID);

        view.sprites[titleSprite].clearText();
        if(allPageNames.substring((firstPageID+3),lastPageID).length()>0)
            view.sprites[titleSprite].setTextAt(0, allPageNames.substring((firstPageID + 3), lastPageID), Color.WHITE, 32, StartScreen.semiboldFont, 0,1.4f, 0f);
        else
            view.sprites[titleSprite].setTextAt(0, "Page "+String.valueOf(pageIndex), Color.WHITE, 32, StartScreen.semiboldFont, 0,1.4f, 0f);
    }

    /**
     * Locks the trailing slots of the first page the stored slot total does not fill, counting
     * back from row 3 column 2, so pages are assumed to be 4 rows of 3. With 30 slots, two
     * subtractions of 12 leave 6, so page 3 gets 6 locks, (3,2) back to (2,0). Flags are only set
     * here, never cleared.
     */
    public void unlockSlots()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        int totalSlots = sharedPreferences.getInt("inventoryslotstotal", 6);

        int pageIndex = 0; int trackSlot = totalSlots;
        while(trackSlot >= 12) //30 slots fill 2 full pages and 1/2 of the 3rd page
        {
            trackSlot-=12;
            pageIndex++;
        }

        // Always between 1 and 12, since the loop leaves trackSlot below 12; a total that is a
        // multiple of 12 locks the whole following page.
        int slotsToLock = 12-trackSlot; //Slots to lock at the end of the last page
        // Pages are numbered from 1, so the partly filled page is the count of full pages plus
        // one.
        pageIndex++;
        int columnMarker = 2;
        int rowMarker = 3;
        boolean quit = false;

        if(slotsToLock > 0)
        {
            while(!quit && rowMarker >= 0)
            {
                while(columnMarker >= 0)
                {
                    locked[pageIndex][rowMarker][columnMarker] = true;
                    columnMarker--;
                    slotsToLock--;
                    // Stops as soon as the required number of slots is locked, which can happen
                    // mid-row.
                    if(slotsToLock == 0) {
                        quit = true;
                        break;
                    }
                }
                rowMarker--;
                columnMarker = 2;
            }
        }
    }

    /**
     * Rebuilds one visible slot and its sprite. It does not touch itemCodes, so callers keep the
     * code array in step themselves, as placeItem and clearSlot do.
     */
    public void setSlot(int row, int column, int quality, String itemName)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        slots[row][column] = new StoredItem(context, itemName);
        slots[row][column].setQuantity(slotIds[row][column]);
        slots[row][column].setQuality(quality);
        slots[row][column].setLocation(tag);

        // Quality 0 marks an empty slot, so its sprite is hidden instead of loaded.
        if (quality != 0) {
            view.sprites[slotIds[row][column]].loadFirstSprite(sharedPreferences.getString(itemName + "image", "Non found"), false, false, width / columns, height / rows, "PX", true);
            view.sprites[slotIds[row][column]].setDrawEnabled(true);
        } else {
            view.sprites[slotIds[row][column]].setDrawEnabled(false);
        }
    }

    /**
     * Moves every slot sprite to its cell with the same offsets loadPage uses; call it after
     * setBounds or layoutSlots so the sprites follow the new positions.
     */
    public void refreshPositions()
    {
            for (int a = 0; a < rows; a++)
                for (int b = 0; b < columns; b++) {
                    view.moveSprite(slots[a][b].getQuantity(), Math.round(positions[a][b].x + (view.sprites[slotIds[a][b]].getWidth2() * 0.06f)),
                            Math.round(positions[a][b].y + (view.sprites[slotIds[a][b]].getHeight2() * 0.03f)));
                }
    }

    /**
     * Zeroes the code on pageID.
     */
    public boolean clearSlot(int pageID, int row, int column)
    {
        // Ignores locks and always reports true; only a slot on the current page is redrawn, as
        // empty.
        itemCodes[pageID][(row * columns) + column] = 0;
        if(pageID==currentPage)
            setSlot(row, column, 0, "0");
        return true;
    }

   /**
    * Stores an enclosure string for itemCode inside one preference string of "#" + code +
    * enclosure entries, kept under the key "itemnotes1".
    */
   public void saveItemNote(String itemCode, String enclosureCode, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String allNotes = sharedPreferences.getString("itemnotes"+String.valueOf('1'),"NONE");
        int firstItemID, lastItemID;

        // A new code goes right after the entry of the nearest lower code that is present,
        // searching from itemCode-1 down to 1. With "#5a#9b", code "7" and enclosure "x", the
        // result is "#5a#7x#9b". With no lower code present, the string is saved unchanged.
        if(!allNotes.contains("#"+String.valueOf(itemCode))) {
            //Insert a new entry after the nearest lower item code
            for(int v = 1;v < Integer.valueOf(itemCode); v++) {
                if (allNotes.contains("#" + String.valueOf(Integer.valueOf(itemCode) - v))) {
                    firstItemID = allNotes.indexOf("#"+String.valueOf(Integer.valueOf(itemCode)-v));
                    // With no "#" after the lower entry, the new entry goes at the end.
                    int firstBreak = allNotes.indexOf("#",firstItemID+1); //First "#" divider to begin enclosure
                    if(firstBreak == -1) firstBreak = allNotes.length();

                    String firstHalf = allNotes.substring(0, (firstBreak));
                    String lastHalf = allNotes.substring((firstBreak));
                    allNotes = firstHalf +"#" + itemCode + enclosureCode + lastHalf;
                    break;
                }
            }
        }
        else {
            // An existing entry keeps "#" and the next six characters, and everything up to the
            // following "#" is replaced, so this branch assumes six-character codes. For example,
            // "#000123abc#000200x" with enclosure "def" becomes "#000123def#000200x". Enclosures
            // must not contain "#", since the next "#" ends an entry.
            firstItemID = allNotes.indexOf("#"+String.valueOf(itemCode));
            lastItemID = allNotes.indexOf("#",firstItemID+1);
            if(lastItemID == -1) lastItemID = allNotes.length();
            String firstHalf = allNotes.substring(0, firstItemID + 7);
            String lastHalf = allNotes.substring(lastItemID);
            allNotes = firstHalf+enclosureCode+lastHalf;

        }

        DebugLog.logVerbose("ItemNotes: ",allNotes);
        editor.putString("itemnotes"+String.valueOf('1'),allNotes);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    /**
     * Splices pageName between this page's "#NN" marker and the next one, replacing the old name:
     * "#01Old#02" with page 1 and "New" becomes "#01New#02". Both markers must already exist in
     * the stored string.
     */
    public void savePageName(int pageIndex, String pageName)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String pageID;
        String nextPageID;

        if((pageIndex) < 10)
            pageID = "0"+String.valueOf(pageIndex);
        else
            pageID = String.valueOf(pageIndex);

        if((pageIndex+1) < 10)
            nextPageID = "0"+String.valueOf(pageIndex+1);
        else
            nextPageID = String.valueOf(pageIndex+1);

        String allPageNames = sharedPreferences.getString("pagenames","NONE");
        int firstPageID = allPageNames.indexOf("#"+pageID);
        int lastPageID = allPageNames.indexOf("#"+nextPageID);

        //Insert the name at the location for this page

        String firstHalf = allPageNames.substring(0, firstPageID+3);
        String lastHalf = allPageNames.substring(lastPageID);
        allPageNames = firstHalf+pageName+lastHalf;

        editor.putString("pagenames",allPageNames);
        editor.commit();

    }

    /**
     * Replaces the array reference, so the caller's array is shared rather than copied; it is
     * expected to have the same [page][slot] shape.
     */
    public void setItemCodes(int[][] newItemCodes)
    {
        itemCodes = newItemCodes;
    }

    /**
     * pageCount is one plus the number of whole 12-slot pages: 6 slots give 1, while 24 and 30
     * both give 3.
     */
    public void computePageCount()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        int totalSlots = sharedPreferences.getInt("inventoryslotstotal", 6);
        pageCount=1;
        int trackSlot=totalSlots;
        while(trackSlot >=12)
        {
            trackSlot-=12;
            pageCount++;
        }
    }

    /**
     * Runs a strict pass first and, for the non-left-aligned layout only, retries with relaxed
     * placement when that pass fails. A failed pass leaves itemCodes as it was, so the retry
     * starts from the same codes.
     */
    public boolean sortItems(boolean fullPageSort, boolean leftAlign)
    {
        boolean completed;

        completed = sortItemsInternal(fullPageSort, leftAlign, false);
        if(!leftAlign && !completed)
            completed = sortItemsInternal(fullPageSort, leftAlign, true);

        return completed;
    }

    /**
     * Regroups every coded item across all pages into runs of the same id, writes them back to
     * itemCodes and redraws the current page. Returns false, changing nothing, when not every item
     * can be placed. With fullPageSort true it does nothing and returns true.
     */
    public boolean sortItemsInternal(boolean fullPageSort, boolean leftAlign, boolean relaxed)
    {
        // newArray collects the sorted layout before itemCodes is replaced, so a failed attempt
        // leaves the codes intact.
        int[][] newArray = new int[99][12];
        int x = 1, y = 0; //Page and slot of the last placed item
        String[] itemNames;
        int[][] matchesFound;
        boolean sortComplete = false;

            if(!fullPageSort) {
                itemNames = new String[100];
                matchesFound = new int[100][10];

                String searchedNames = "";
                int index = 0;

                // Builds the list of distinct ids with their counts: matchesFound[n][0] is the
                // total for itemNames[n], and matchesFound[n][q] is its count at quality q. Code 0
                // gives an empty id and is skipped.
                for (int a = 0; a < itemCodes.length; a++) {
                    for (int b = 0; b < itemCodes[0].length; b++) {
                        String iname = String.valueOf(itemCodes[a][b]).substring(1);

                        // searchedNames holds "_" + id for each id already tallied, so each id is
                        // counted once.
                        if (!searchedNames.contains("_" + iname) && iname.length() > 0) {
                            itemNames[index] = String.valueOf(iname);
                            searchedNames += "_" + iname;

                            //Search through all codes and tally names//

                            for (int c = 0; c < itemCodes.length; c++) {
                                for (int d = 0; d < itemCodes[0].length; d++) {
                                    // Quality is the first digit of the code, so a nonzero code
                                    // has quality 1 to 9, which fits the ten columns of
                                    // matchesFound.
                                    int quality = Integer.parseInt(String.valueOf(itemCodes[c][d]).substring(0, 1));
                                    String tmpName = String.valueOf(itemCodes[c][d]).substring(1);

                                    if (String.valueOf(iname).equals(String.valueOf(tmpName))) {
                                        matchesFound[index][0]++;     //Total
                                        matchesFound[index][quality]++; //Per quality
                                    }
                                }
                            }
                            DebugLog.logVerbose("Item:" + itemNames[index], "Amount: " + matchesFound[index][0]);
                            index++;
                        }
                    }
                }

                int maxIndex;

                // Starts with the most numerous id whose first character is '1'; p later walks
                // prefixes 2 to 9, so ids are placed grouped by leading digit, largest count
                // first. If no id starts with '1', nothing is placed and the pass fails unless
                // there were no items.
                maxIndex = indexOfBestMatch(1, matchesFound, itemNames);

                if (maxIndex >= 0) {

                    int bestQuality = 0;
                    int p = 1;
                    int fillGap = -1;

                    // Fills pages 1 to pageCount slot by slot. Slot a maps to row a/3 and column
                    // a%3, so each page is taken as 4 rows of 3.
                    pageLoop:
                    for (int i = 1; i <= pageCount; i++) {
                        slotLoop:
                        for (int a = 0; a < itemCodes[0].length; a++) {
                            // While fillGap is set, the slots before it are skipped and left
                            // empty; this is how gaps get inserted.
                            if (fillGap < 0 || fillGap == a) {
                                //Stop sorting at the first locked slot
                                if (locked[i][a / 3][a % 3])
                                    break pageLoop;

                                bestQuality = 0;
                                qualityLoop:
                                while (bestQuality == 0) {
                                    // Takes the lowest quality of the current id that still has
                                    // items, so each run goes from low to high quality.
                                    for (int b = 1; b < matchesFound[maxIndex].length; b++) {
                                        if (matchesFound[maxIndex][b] > 0) {
                                            bestQuality = b;
                                            break;
                                        }
                                    }

                                    if (bestQuality == 0) {
                                        //Current item is used up, find the next one
                                        do {
                                            // Looks for the next id with leading digit p. p rises
                                            // only when no id is left with that digit, and once it
                                            // reaches 10 the page loop ends.
                                            maxIndex = indexOfBestMatch(p, matchesFound, itemNames);
                                            if (maxIndex != -1) {
                                                if (leftAlign) {
                                                    // Left-aligned: a new id starts in place only at
                                                    // slot 0. Otherwise, if it fits in the slots left
                                                    // after a two-slot gap and a is below 7, placement
                                                    // resumes at the first row start after a+2, so a=4
                                                    // gives fillGap 9. Anything else moves to the next
                                                    // page.
                                                    if (a <= 0 || (matchesFound[maxIndex][0] <= (itemCodes[0].length - a - 2) && a < 7)) {
                                                        if (a > 0) {
                                                            fillGap = (a + 2) + (3 - (a + 2) % 3);
                                                            continue slotLoop;
                                                        }
                                                        continue qualityLoop;
                                                    }
                                                } else {
                                                    // Relaxed mode places the next id in the very next
                                                    // slot, with no gaps or page breaks.
                                                    if (relaxed)
                                                        continue qualityLoop;
                                                    if (a > 0 && a < 9) {
                                                        // Strict mode on slots 1 to 8: an id with more than
                                                        // one item that would start mid-row skips to the
                                                        // next row start, so a=4 gives fillGap 6. A single
                                                        // item, or a row start, is filled in place.
                                                        if ((a % 3) > 0 && matchesFound[maxIndex][0] > 1) {
                                                            fillGap = (3 - a % 3) + a;
                                                            continue slotLoop;
                                                        }
                                                        continue qualityLoop;
                                                    }
                                                    // At slots 0 and 9 to 11, an id is filled in place
                                                    // at a row start or when it is a single item; a
                                                    // multi-item id at slot 10 or 11 moves to the next
                                                    // page.
                                                    if (a <= 0 || (a % 3) <= 0 || matchesFound[maxIndex][0] <= 1)
                                                        continue qualityLoop;
                                                }
                                                //Continue on the next page
                                                fillGap = -1;
                                                // Leaves the rest of this page empty and resumes at
                                                // slot 0 of the next page; fillGap is cleared first
                                                // so that slot is not skipped.
                                                break slotLoop;
                                            }
                                        } while (++p != 10);
                                        break pageLoop;
                                    }
                                }

                                //Add to new array and subtract tallied amount
                                newArray[i][a] = Integer.parseInt(String.valueOf(bestQuality) + itemNames[maxIndex]);
                                // Decrements both the total and the per-quality tally. x and y
                                // record the page and slot of the last item placed, which the
                                // shift below uses.
                                matchesFound[maxIndex][0]--;
                                matchesFound[maxIndex][bestQuality]--;
                                x = i;
                                y = a;
                                fillGap = -1;
                            }
                        }
                    }
                }
                //If no more items unaccounted for
                if (indexOfMaxCount(matchesFound) == -1) {

                    sortComplete = true;
                    //Count the pages to shift the sorted items by before a locked slot is reached
                    int i = 0;
                    // i counts how many pages to shift the result. It grows while the slot at
                    // position y on page x+1+i and the last slot (row 3, column 2) of page x+i are
                    // both unlocked.
                    while(!locked[x+1+i][y/3][y%3] && !locked[x+i][3][2]) {
                        i++;
                    }

                    // itemCodes is replaced only now, once every item has a place.
                    itemCodes = new int[99][12];

                    // Copies sorted page a to page a+i; the last i pages of newArray are not
                    // copied.
                    for (int a = 0; a < itemCodes.length-i; a++)
                        for (int b = 0; b < itemCodes[0].length; b++)
                            itemCodes[a+i][b] = newArray[a][b];

                    //Show the sorted codes on the current page
                    for (int r = 0; r < rows; r++)
                        for (int col = 0; col < columns; col++) {
                            // Locked slots keep their lock sprite; every other slot of the current
                            // page is rebuilt from the new codes.
                            if (locked[currentPage][r][col])
                                continue;
                            String swap = String.valueOf(itemCodes[currentPage][(r * columns) + col]);
                            if (swap.equals("0"))
                                setSlot(r, col, 0, "0");
                            else
                                setSlot(r, col, Integer.valueOf(swap.substring(0, 1)), swap.substring(1));
                        }
                }
                else {
                    sortComplete=false;
                    DebugLog.logVerbose("FAILED to:", "SORT ITEMS");
                }
            }
            else
                sortComplete = true;

        return sortComplete;
    }
}
