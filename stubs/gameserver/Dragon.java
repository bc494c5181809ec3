// Stand-in for the game's server: one account/dragon, a PvP challenge and a battle, all in memory.
package gameserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** An account with its dragon. AI opponents are Dragons that belong to no account (uid 0). */
final class Dragon {
    int uid, did, race = 1, element = 1, level = 1, exp, maturity = 1, gold = 100, wins, losses, trainBest;
    int lastN = -1;
    final List<Integer> recentN = new ArrayList<>();
    String key, name, nation = "", username = "", email = "", pwHash, validation = "";
    String pageNames = "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33"
            + "#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66"
            + "#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99";
    String itemNotes = "#100000#199999", effects = "{}";
    String[] passcode; // username, email, code of the last passcode issued
    int[][] look = {{1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    float[] stats = new float[21], mood = {50, 100, 0, 100, 0}, points = {50, 10, 5, 5}; // AP, MP, BP, stat points
    int[][] inventory = new int[9][12];
    int[] challengeable = {1, 0};
    int x = 300, y = 300;
    Map<String, int[]> food, npcs; // Explore's cells ("x:y" -> the client's data), placed around the dragon when first asked
    long seen; // last PvP monitor poll
    int replenished; // point refills not yet reported by the PvP monitor
    long cooldown; // until then the public challengeable flag stays as it is
    Challenge incoming, outgoing;
    Fight fight;

    Dragon(int uid, int did) {
        this.uid = uid;
        this.did = did;
        name = "Dragon" + did;
        java.util.Arrays.fill(stats, 1);
        inventory[0][0] = 1102001;
        inventory[0][1] = 1102002;
        inventory[0][2] = 1103001;
    }

    static int needed(int level) {
        return 100 * level;
    }

    float power() {
        return stats[0] + stats[7] + stats[14];
    }

    /** Adds experience and returns the number of levels gained (3 stat points per level). */
    int gain(int g) {
        int up = 0;
        exp += Math.max(0, g);
        while (exp >= needed(level)) {
            exp -= needed(level);
            level++;
            up++;
            points[3] += 3;
        }
        return up;
    }

    String[] skill(String code) {
        boolean base = code.endsWith("01");
        int dmg = Math.round((6 + 1.5f * stats[4] + 0.5f * stats[0]) * (base ? 1f : 1.6f));
        String label = World.ELEMENTS[element] + (base ? " Claw" : " Burst");
        return new String[]{label, "skill_marker", label, World.ELEMENTS[element], "", "1", String.valueOf(dmg), "0.15",
                "", "common", base ? "dragon_enemy" : "_choose:1:hostile:", "damage", "", "", "", base ? "0" : "10", "0", "", "1", "",
                "dragon_enemy",
                "_VAL1:Damage:" + dmg + ":0:damage:0.15:"};
    }

    Map<String, String[]> skills() {
        Map<String, String[]> m = new LinkedHashMap<>();
        m.put("1" + element + "01", skill("1" + element + "01"));
        m.put("1" + element + "02", skill("1" + element + "02"));
        return m;
    }

    /** A challenge shown by the PvP monitor; from == null when a test queued it (the opponent is then AI). */
    static final class Challenge {
        Dragon from, to;
        String fromName, difficulty, type;
        long expires;
        int state; // 0 pending, 1 accepted, 2 declined
        boolean notified;
        int bet = 1;

        boolean expired() {
            return state == 0 && System.currentTimeMillis() > expires;
        }
    }

    /** A two-sided battle; a side whose dragon has uid 0 is played by the server. */
    static final class Fight {
        final int id;
        final Dragon[] side;
        final float[] hp = new float[2], mana = new float[2], maxHp = new float[2], maxMana = new float[2];
        final Map<Integer, String[]> picks = new HashMap<>();
        final Map<Integer, String> logs = new HashMap<>();
        final Map<Integer, Long> since = new HashMap<>();
        final String date;
        final Random rnd = new Random();
        final int[] burn = new int[2]; // turns left of the burn a strong hit left on each side
        int conceded = -1;
        boolean over;
        String kind = ""; // written in the opening turn: "npc_common:", "npc_uncommon:" or "npc_rare:" for an encounter (Battle's music, size)

        Fight(int id, Dragon a, Dragon b, String date) {
            this.id = id;
            this.date = date;
            side = new Dragon[]{a, b};
            for (int i = 0; i < 2; i++) {
                hp[i] = maxHp[i] = 30 + 12 * side[i].stats[1] + 4 * side[i].level;
                mana[i] = maxMana[i] = 30 + 5 * side[i].stats[7];
            }
        }

        /** The log Battle replays on loading: an opening turn 0 (no skills), then every resolved turn. */
        String history() {
            String ids = "_DRAGONID:" + side[0].did + ":_DRAGONID:" + side[1].did + ":";
            StringBuilder h = new StringBuilder("_TURN:0:" + kind + ids + "_CONTINUOUSSKILLS:" + ids + "_TIMER:60000:");
            for (int t = 1; logs.containsKey(t); t++) h.append(logs.get(t));
            return h.toString();
        }

        /** The lasting effects on the board (Battle's effect list): each side's burn, keyed by the dragon that caused it. */
        String effects() {
            Map<String, String[]> m = new LinkedHashMap<>();
            for (int s = 0; s < 2; s++) {
                if (burn[1 - s] <= 0) continue;
                m.put("burn" + side[s].did, new String[]{"Burning", "skill_marker", "Burning", World.ELEMENTS[side[s].element], "",
                        String.valueOf(burn[1 - s]), "2", "0", "", "common", "dragon_enemy", "damage", "", "", "", "0", "0", "",
                        String.valueOf(side[s].did), "", "dragon_enemy", "_VAL1:Damage:2:0:damage:0:"});
            }
            return World.json(m);
        }

        int sideOf(Dragon d) {
            return side[0] == d ? 0 : 1;
        }

        float[] stats(int i) {
            return new float[]{hp[i], mana[i], maxHp[i], maxMana[i]};
        }

        /** Records side i's skill for turn t; resolves the turn when every player side has chosen. Null = not yet. */
        String turn(int i, int t, String skill, GameServer server) {
            if (logs.containsKey(t)) return logs.get(t);
            if (over) return logs.get(java.util.Collections.max(logs.keySet())); // the final turn again
            String[] p = picks.computeIfAbsent(t, k -> new String[2]);
            p[i] = skill;
            // the turn timer is 60 s: a side that has not chosen by then plays its base skill
            boolean late = System.currentTimeMillis() - since.computeIfAbsent(t, k -> System.currentTimeMillis()) > 65000;
            for (int s = 0; s < 2; s++) {
                if (p[s] == null && side[s].uid == 0) {
                    String strong = "1" + side[s].element + "02";
                    p[s] = mana[s] >= 10 && rnd.nextBoolean() ? strong : "1" + side[s].element + "01";
                }
                if (p[s] == null && conceded < 0 && !late) return null;
            }
            float[] dmg = new float[2];
            boolean[] hit = new boolean[2];
            String[] used = new String[2];
            for (int s = 0; s < 2; s++) {
                Map<String, String[]> own = side[s].skills();
                String[] data = own.get(p[s]);
                if (data == null || mana[s] < Float.parseFloat(data[15])) {
                    p[s] = "1" + side[s].element + "01";
                    data = own.get(p[s]);
                }
                used[s] = p[s];
                mana[s] = Math.min(maxMana[s], mana[s] - Float.parseFloat(data[15]) + 5);
                hit[s] = p[s].endsWith("01") || rnd.nextInt(100) < 75;
                dmg[s] = hit[s] ? Math.round(Float.parseFloat(data[6]) * (0.85f + 0.3f * rnd.nextFloat())) : 0;
            }
            for (int s = 0; s < 2; s++) hp[1 - s] = Math.max(0, hp[1 - s] - dmg[s]);
            // a strong hit burns the target for 2 damage this turn and the next (the caster's continuous skill);
            // the client plays 1102, 1202 and 1302 as lasting effects, but has none for 1402 (a freeze), so it leaves no burn
            StringBuilder[] chain = {new StringBuilder(), new StringBuilder()};
            for (int s = 0; s < 2; s++) if (hit[s] && used[s].endsWith("02") && !used[s].equals("1402")) burn[1 - s] = 2;
            for (int s = 0; s < 2; s++) {
                if (burn[1 - s] <= 0) continue;
                hp[1 - s] = Math.max(0, hp[1 - s] - 2);
                burn[1 - s]--;
                chain[s].append("_SKILL:1").append(side[s].element).append("02:_ID:burn").append(side[s].did).append(":_DUR:")
                        .append(burn[1 - s]).append(":_HIT:hit:_SOURCE:0:_TARGETSVAL0:7:_VALUE7:2:damage:");
            }
            if (conceded >= 0) hp[conceded] = 0;
            over = hp[0] <= 0 || hp[1] <= 0;
            int winner = !over || hp[0] == hp[1] ? -1 : hp[0] > hp[1] ? 0 : 1;
            StringBuilder log = new StringBuilder("_TURN:" + t + ":");
            for (int s = 0; s < 2; s++) {
                log.append("_DRAGONID:").append(side[s].did).append(":_SKILL:").append(used[s]).append(":_ID:")
                        .append(used[s]).append(":_HIT:").append(hit[s] ? "hit" : "miss")
                        .append(":_SOURCE:0:_TARGETSVAL0:7:_VALUE7:").append((int) dmg[s]).append(":damage:_MANAREG:5:");
                if (conceded == s) log.append("_CONCEDE:");
                if (over) {
                    // the winner gains exp, the loser loses some (Battle reads a reward above 0 as a win)
                    int reward = winner == s ? 20 + 5 * side[1 - s].level : winner < 0 ? 0 : -Math.min(5, side[s].exp);
                    int oldLevel = side[s].level;
                    if (side[s].uid != 0) {
                        side[s].gain(reward);
                        side[s].exp += Math.min(0, reward);
                        if (winner == s) side[s].wins++;
                        else if (winner >= 0) side[s].losses++;
                    }
                    log.append("_END:").append(winner == s ? "_VICTORY:" : winner >= 0 ? "_DEFEAT:" : "")
                            .append("_REWARD:").append(reward).append(':');
                    if (side[s].level > oldLevel) log.append("_LEVELUP:").append(side[s].level).append(':');
                }
            }
            log.append("_CONTINUOUSSKILLS:_DRAGONID:").append(side[0].did).append(':').append(chain[0]).append("_DRAGONID:")
                    .append(side[1].did).append(':').append(chain[1]);
            if (!over) log.append("_TIMER:60000:");
            else server.event(winner < 0 ? side[0].name + " and " + side[1].name + " ended their battle in a draw."
                    : side[winner].name + " defeated " + side[1 - winner].name + " in battle.");
            logs.put(t, log.toString());
            return log.toString();
        }
    }
}
