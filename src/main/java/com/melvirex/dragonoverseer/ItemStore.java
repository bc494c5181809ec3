/*
 * Holds a set of item attributes and a 10 by 10 grid of strings for one item code. The constructor
 * sets starting values and fills the grid, and the getters and setters then read and write the
 * fields directly.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;

public class ItemStore {

    String code;
    String url;
    String name;
    String label;
    String description;
    String version;
    String author;
    String rarity;
    String owner;
    String notes;
    String tooltip;
    String hint;
    String cost;
    String icon;
    String imageKey;
    String title;
    String subtitle;
    String colour;
    String category;
    String prefix;
    String suffix;
    String sound;
    String effect;
    int index;
    int level;
    boolean enabled;
    boolean visible;
    boolean locked;

    /**
     * The grid has 10 rows of 10 columns, and the constructor sets every cell to "" rather than
     * leaving it null.
     */
    String[][] grid;

    public ItemStore(Context context, String code)
    {
        // Starting values: the constructor argument replaces code below, and index stays -1 until
        // setIndex is called.
        this.code = "0000";
        this.index = -1;
        this.level = 0;
        this.enabled = true;
        this.visible = true;
        this.locked = true;

        //Grid
        grid = new String[10][10];

        this.code=code;

        //Initialize Grid
        for(int i = 0; i< grid.length;i++)
            for(int a = 0; a< grid[i].length;a++)
                grid[i][a] = "";
    }

    public void setLevel(int level)
    {

    }

    public String getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setIndex(int i)
    {
        index=i;
    }

    public void setEnabled(boolean on)
    {
        enabled = on;
    }
}
