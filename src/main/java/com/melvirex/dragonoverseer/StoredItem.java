/*
 * Represents one stored item whose name, description, category, image, rarity and notes come from
 * the "StoredInfo" SharedPreferences, looked up by the item's id. The constructor reads every
 * field except location, quantity and quality, and then parses the notes. Location, selection and
 * quantity exist only in memory, and setQuality fills the quality name from the same preferences.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;

public class StoredItem {

    String
            name = "",
            info = "",
            rarity = "",
            category = "",
            id = "000000",
            location = "inventory",
            imageName = "items_food_berries_cloudberries",
            tag = "",
            qualityName = "";

    int
            quality = 0,
            quantity = -1;

    /**
     * Always four entries, initialised to "" in the constructor; getNote throws for an index
     * outside 0 to 3.
     */
    String[] notes = new String[4];
    boolean hidden = false, selected = false;

    Context context;

    /**
     * Most keys are the id plus a suffix, but rarity is shared by all ids with the same first
     * character under "raritylist" plus that character; an empty id makes substring(0,1) throw.
     */
    public StoredItem(Context ctx, String id) {

        this.context = ctx;
        this.id = id;

        for (int i = 0; i < notes.length; i++){
            notes[i] = "";
        }

        SharedPreferences sharedPrefStored = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        this.name = sharedPrefStored.getString(this.id+"name", "");
        this.info = sharedPrefStored.getString(this.id+"info", "");
        this.category = sharedPrefStored.getString(this.id+"category", "");
        this.rarity = sharedPrefStored.getString(
                "raritylist"+this.id.substring(0,1), "");

        this.imageName = sharedPrefStored.getString(
                this.id+"image", "items_food_berries_cloudberries");
        loadNotes();
    }

    public String getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public String getInfo() {
        return info;
    }

    public String getLocation() {
        return location;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getName() {
        return name;
    }

    public String getNote(int num) {
        return notes[num];
    }

    public int getQuality() {
        return quality;
    }

    public String getRarity() {
        return rarity;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getQualityName() {

        return qualityName;
    }

    // Notes are kept in one string as '#'-prefixed entries whose fields are separated by ':'
    public void loadNotes() {

        SharedPreferences sharedPrefStored = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        String str = sharedPrefStored.getString("itemnotes1", "NONE");
        Integer nextIdNum = Integer.valueOf(id) + 1;
        String nextId =  String.valueOf(nextIdNum);

        if (str.contains("#"+id)){
            int startCut = (str.indexOf("#"+id));
            int endCut = (str.indexOf("#", startCut+1));
            if (endCut == -1){ endCut = str.length(); }

            DebugLog.logVerbose("Next Item ID", String.valueOf(nextId));
            DebugLog.logVerbose("Start Pos of Note", String.valueOf(startCut));
            DebugLog.logVerbose("End Pos of Note", String.valueOf(endCut));

            str = str.substring(startCut + 7, endCut);

            if (str.indexOf(":") != -1){
                str = str.substring(1);
            }

            for (int i = 0; i < 4; i++){
                if (str.indexOf(":") != -1){
                    notes[i] = str.substring(0, str.indexOf(":"));
                    str = str.substring(str.indexOf(":") + 1);
                } else {
                    if (i == 3){
                        notes[i] = str;
                    }
                }
            }
        }
    }

    public void setLocation(String s) {
        this.location = s;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Codes outside 0 to 9 are only logged and leave quality and qualityName unchanged; a valid
     * code with no stored name gives "None".
     */
    public void setQuality(int qualityCode) {
        if (qualityCode > 9 || qualityCode < 0) {

            DebugLog.logVerbose("Quality does not exist", "Enter from 1-6");

        } else {
            SharedPreferences sharedPrefStored = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
            this.quality = qualityCode;
            this.qualityName = sharedPrefStored.getString("foodquality"+this.quality, "None");
        }
    }

    public void setQuantity(int newQuantity) {
        quantity = newQuantity;
    }

}
