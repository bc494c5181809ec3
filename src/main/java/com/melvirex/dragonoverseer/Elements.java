package com.melvirex.dragonoverseer;

/**
 * Game data looked up by code: element names, purchase ids, skills, NPC colours and road tile
 * variants. Skill names and images, and which skill an NPC teaches, are not in the client: they
 * come with the game manual the server sends (StartScreen.stringArrayCache), under the keys
 * "skill<code>" = {name, image} and "npc<npc code>" = {skill code}.
 */
public class Elements {

    // Same order and names as CreateRace's race carousel; the server sends the code (1-5).
    static String[] elementNames = {"", "Fire", "Frost", "Shadow", "Light", "Random"};

    // The six colour presets of the create screens (bri, con, sat, hue).
    static int[][] colorPresets = {{0, 0, 0, 0}, {-20, -10, -30, 35}, {0, 0, -60, 120},
            {-25, -20, -70, 158}, {-10, 0, -55, -120}, {-40, -60, 0, -55}};

    // Layer-1 tile code, then its variants 1-3 ("crossterrain<code>variance<n>" in StoredInfoInitializer).
    static int[][] tileVariants = {{77, 77, -22, -23}, {90, 90, -24, -25}, {94, 94, -26, -27},
            {101, 101, -28, -29}, {89, 89, -30, -31}, {103, 103, -32, -33}, {104, 104, -34, 104}};

    /**
     * The purchase product ids, in BillingActivity's order.
     */
    public static String[] getElements() {
        return BillingActivity.productIds.toArray(new String[0]);
    }

    public static String getElementName(String code) {
        int i = Integer.valueOf(code);
        return (i > 0 && i < elementNames.length) ? elementNames[i] : "";
    }

    /**
     * Row 1 holds the skin colour (type, bri, con, sat, hue) for an NPC code, as in _appearance.
     */
    public static int[][] getColorValues(int code) {
        int[] c = colorPresets[Math.abs(code) % colorPresets.length];
        return new int[][]{{0, 0, 0, 0, 0}, {0, c[0], c[1], c[2], c[3]}};
    }

    /**
     * Returns the tile code of the given variant, or the code itself when it has none.
     */
    public static int withOreVariant(byte code, int variant) {
        for (int[] row : tileVariants) {
            if (row[0] == code) return row[variant];
        }
        return code;
    }

    public static String skillCode(int npcCode) {
        String[] data = manualEntry("npc" + npcCode);
        return data != null ? data[0] : "";
    }

    public static String skillName(String code) {
        String[] data = manualEntry("skill" + code);
        return data != null ? data[0] : code;
    }

    public static String skillImage(String code) {
        String[] data = manualEntry("skill" + code);
        return (data != null && data.length > 1) ? data[1] : "skill_marker";
    }

    public static String getLearnedName(String code) {
        return skillName(code);
    }

    private static String[] manualEntry(String key) {
        return StartScreen.stringArrayCache != null ? StartScreen.stringArrayCache.get(key) : null;
    }
}
