// Stand-in for the game's server: world map, game manual and the small codecs the protocol uses.
package gameserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.Deflater;

/** Generated 600x600 world (two byte layers + walkability), manual text, md5, zlib and JSON helpers. */
final class World {
    static final int SIZE = 600;
    static final String[] ELEMENTS = {"", "Fire", "Frost", "Shadow", "Light"};
    static final String[] STATS = {"physique", "vitality", "agility", "endurance", "strength", "speed",
            "muscularity", "mind", "wisdom", "discipline", "knowledge", "intelligence", "logic", "insight",
            "spirit", "will", "inspiration", "imagination", "perception", "empathy", "mindfullness"};
    static final String MANUAL_VERSION = "standin1";
    private static byte[][] map;
    private static boolean[] walkable;
    private static Object[] packed;

    private World() {
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static byte[] zip(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    static byte[] zip(String s) {
        return zip(s.getBytes(StandardCharsets.UTF_8));
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String json(String[] a) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < a.length; i++) b.append(i > 0 ? "," : "").append(q(a[i]));
        return b.append(']').toString();
    }

    static String json(Map<String, String[]> m) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String[]> e : m.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(json(e.getValue()));
        }
        return b.append('}').toString();
    }

    static String json(String[][] rows) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < rows.length; i++) b.append(i > 0 ? "," : "").append(json(rows[i]));
        return b.append(']').toString();
    }

    static String json(int[][] a) {
        return java.util.Arrays.deepToString(a).replace(" ", "");
    }

    // Value noise that repeats every `period` cells, so the map wraps at its edges like the client's.
    private static double noise(double x, double y, int period) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        double fx = x - xi, fy = y - yi;
        double a = hash(xi, yi, period), b = hash(xi + 1, yi, period);
        double c = hash(xi, yi + 1, period), d = hash(xi + 1, yi + 1, period);
        return (a + (b - a) * fx) * (1 - fy) + (c + (d - c) * fx) * fy;
    }

    private static double hash(int x, int y, int period) {
        long h = Math.floorMod(x, period) * 374761393L + Math.floorMod(y, period) * 668265263L + period;
        h = (h ^ (h >>> 13)) * 1274126177L;
        return ((h ^ (h >>> 16)) & 0xffff) / 65535.0;
    }

    /** Layer 0: terrain row (1 dirt, 2 plains, 3 mountains, 4 snow, 5 water) as tens digit, variant digit 1-3. */
    static synchronized byte[][] map() {
        if (map == null) {
            map = new byte[2][SIZE * SIZE];
            walkable = new boolean[SIZE * SIZE];
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    double h = 0.65 * noise(x / 25.0, y / 25.0, 24) + 0.35 * noise(x / 10.0, y / 10.0, 60);
                    int t = h < 0.3 ? 5 : h < 0.45 ? 1 : h < 0.65 ? 2 : h < 0.8 ? 3 : 4;
                    map[0][x * SIZE + y] = (byte) (t * 10 + 1 + (x * 7 + y * 3) % 3);
                    walkable[x * SIZE + y] = t != 5;
                }
            }
        }
        return map;
    }

    static boolean walkable(int x, int y) {
        map();
        return walkable[Math.floorMod(x, SIZE) * SIZE + Math.floorMod(y, SIZE)];
    }

    /** The three _worldmap replies: compressed layer 0, compressed layer 1, compressed walkability RLE. */
    static synchronized Object[] packed() {
        if (packed == null) {
            byte[][] m = map();
            StringBuilder rle = new StringBuilder();
            for (int i = 0; i < walkable.length; ) {
                int j = i;
                while (j < walkable.length && walkable[j] == walkable[i]) j++;
                rle.append(':').append(j - i).append(':').append(walkable[i] ? '1' : '0');
                i = j;
            }
            packed = new Object[]{zip(m[0]), zip(m[1]), zip(rle.toString())};
        }
        return packed;
    }

    // Explore's cells around a dragon's position: dx, dy, then the client's data. Food: item id (StoredInfoInitializer),
    // quality. NPC: code (0 = take the element from the cell), encounters (0 = new), power at the first battle (0 = none).
    static final int[][] FOOD = {{0, 2, 102001, 1}, {2, 1, 103001, 2}, {-2, 3, 102002, 1}};
    static final int[][] NPCS = {{0, -3, 0, 0, 0}, {3, -2, 0, 0, 0}};

    /** The cells of table that fall on walkable ground near (x, y), keyed "x:y" as the client keys its maps. */
    static Map<String, int[]> near(int x, int y, int[][] table) {
        Map<String, int[]> m = new java.util.LinkedHashMap<>();
        for (int[] t : table) {
            int cx = Math.floorMod(x + t[0], SIZE), cy = Math.floorMod(y + t[1], SIZE);
            int[] data = java.util.Arrays.copyOfRange(t, 2, t.length);
            if (data.length == 3 && data[0] == 0) data[0] = 1 + map()[0][cx * SIZE + cy] / 10 % 4; // NPC kind by terrain
            if (walkable(cx, cy)) m.put(cx + ":" + cy, data);
        }
        return m;
    }

    static String cells(Map<String, int[]> m) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, int[]> e : m.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(q(e.getKey())).append(':')
                    .append(java.util.Arrays.toString(e.getValue()).replace(" ", ""));
        }
        return b.append('}').toString();
    }

    static String manual() {
        Map<String, String[]> m = new java.util.LinkedHashMap<>();
        m.put("version", lines(MANUAL_VERSION));
        for (String s : STATS) m.put(s + "info", lines("Raises the dragon's " + s + "."));
        m.put("dragon powersinfo", lines("The sum of physique, mind and spirit."));
        String[][] help = {{"homedefault_help", "Tap a mode to get a short overview."},
                {"introduction", "Raise your dragon: train it, explore the world and battle other dragons."},
                {"settings_info", "Register an e-mail address to log in from another device."},
                {"halloffame_info", "The strongest dragons of the world."},
                {"feed_info", "Feed food from your inventory to lower hunger."},
                {"dragon_info", "Look at your dragon, change its look and spend stat points."},
                {"pvp_info", "Battle other dragons in the arena or challenge one by name."},
                {"explore_info", "Move on the map to find food and encounters."},
                {"train_info", "Spend action points on training to gain experience."},
                {"discord", "https://discord.example/invite"}};
        for (String[] h : help) m.put(h[0], lines(h[1]));
        for (int e = 1; e < ELEMENTS.length; e++) {
            m.put("skill1" + e + "01", new String[]{ELEMENTS[e] + " Claw", "skill_marker"});
            m.put("skill1" + e + "02", new String[]{ELEMENTS[e] + " Burst", "skill_marker"});
            m.put("npc" + e, new String[]{"1" + e + "02"});
        }
        return json(m);
    }

    private static String[] lines(String first) {
        String[] a = new String[10];
        java.util.Arrays.fill(a, "");
        a[0] = first;
        return a;
    }
}
