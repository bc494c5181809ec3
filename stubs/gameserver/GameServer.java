// Stand-in for the game's server: speaks ServerThread's protocol on loopback and keeps its state in memory.
package gameserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One TCP connection per request: request String, authentication String, the client's payloads, the
 * replies in ServerThread's fixed order, then "EoT" (PINGs skipped). Commands are matched with
 * contains(), as the client does. Start with main (optional port, default 60172) or start(port)/stop().
 */
public class GameServer implements Runnable {
    static final String SALT = "SALT_PLACEHOLDER", VALIDATION_SALT = "VALIDATION_SALT", OK = "AUTHENTICATION_SUCCESS",
            FAILED = "AUTHENTICATION_FAILED";
    // Replies in the order ServerThread reads them.
    static final String[] ORDER = {"_worldmap", "_position", "_movement", "_foodmap", "_npcmap", "_dragonid", "_name",
            "_maturity", "_battleid", "_level", "_exp", "_inventoryslots", "_items", "_resources", "_dragondata", "_points",
            "_stats", "_mood", "_scores", "_pagenames", "_itemnotes", "_feed", "_activeeffects", "_gamemanual", "_race",
            "_payables", "_appearance", "_train", "_passcode", "_register", "_halloffame", "_servervalidation",
            "_challengeable", "_pvpmonitor", "_pvpresponse", "_arena", "_downloadbattle", "_statusmonitor", "_battleturn",
            "_purchase", "_create", "_login", "_update"};
    static final String[] UPDATES = {"", "_updatename", "_updaterace", "_updatestats", "_updateappearance",
            "_updateitems", "_updatereplaceeffects", "_updateitemnotes", "_updatepagenames", "_updatespendap",
            "_updatechallengeable", "_updateconcede"};
    private static final Pattern SIGNED = Pattern.compile("^(\\d+):([0-9a-f]{32})_defaultrequest");
    private static final Pattern LOGIN = Pattern.compile("^(.*?):([0-9a-f]{32})_login");
    private static final Pattern DAYKEY = Pattern.compile("^[0-9a-f]{32}(_|$)");

    private final List<Dragon> dragons = new ArrayList<>();
    private final List<String[]> gameLog = new ArrayList<>();
    private final Random rnd = new Random();
    private ServerSocket server;
    private Thread acceptor;
    private volatile String lastPasscode = "";
    /** Test setting: a client that sends a lower _clientversion is answered OLDCLIENT. */
    public volatile int minClientVersion = 43;
    /** Test hook: the text of every request received, oldest first. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private int nextUid = 1, nextDid = 1001, nextAi = 9001, nextFight = 1;
    /** The highest request number accepted from any dragon: a client signs a retry above the newest number it has seen. */
    private int highestN = -1;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 60172).acceptor.join();
    }

    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer();
        s.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.acceptor = new Thread(s, "gameserver");
        s.acceptor.setDaemon(true);
        s.acceptor.start();
        System.out.println("[gameserver] listening on port " + s.server.getLocalPort());
        return s;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The passcode last issued by _passcode (there is no mail; it is printed too). */
    public String getLastPasscode() {
        return lastPasscode;
    }

    /** Test hook: a registered account (username, e-mail, password) with a new dragon, as made on another device. */
    public synchronized void addAccount(String username, String email, String password) {
        Dragon d = new Dragon(nextUid++, nextDid++);
        d.key = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
        d.username = username;
        d.email = email;
        d.pwHash = World.md5(password);
        dragons.add(d);
    }

    /** Test hook: the race, look (int[3][5]) and stats (float[21]) held for a dragon id, or null. */
    public synchronized Object[] dragon(int did) {
        for (Dragon d : dragons) if (d.did == did) return new Object[]{d.race, d.look, d.stats.clone()};
        return null;
    }

    /** Queues a challenge for the dragon named target (dragon name or username); an accepted one is fought by the server. */
    public synchronized boolean queueChallenge(String target, String challenger, String difficulty, String type, int timerMs) {
        Dragon d = byName(target);
        if (d == null) return false;
        Dragon.Challenge c = new Dragon.Challenge();
        c.to = d;
        c.fromName = challenger;
        c.difficulty = difficulty;
        c.type = type;
        c.expires = System.currentTimeMillis() + timerMs;
        d.incoming = c;
        return true;
    }

    /** Gives the dragon with this id an active effect (key: rarity digit + number; quality, duration, value), as a trait unlocked in play. */
    public synchronized boolean grantEffect(int dragonId, String key, float quality, float duration, float value) {
        for (Dragon d : dragons) {
            if (d.did != dragonId) continue;
            String e = World.q(key) + ":[" + quality + "," + duration + "," + value + ",0.0]";
            d.effects = d.effects.equals("{}") ? "{" + e + "}" : "{" + e + "," + d.effects.substring(1);
            return true;
        }
        return false;
    }

    /** Test hook: the dragon named target answers its pending challenge as its own client would; it then plays no turn. */
    public synchronized boolean answerChallenge(String target, boolean accept) {
        Dragon d = byName(target);
        Dragon.Challenge c = d == null ? null : d.incoming;
        if (c == null || c.expired() || c.from == null) return false;
        d.incoming = null;
        c.state = accept ? 1 : 2;
        if (accept) d.fight = c.from.fight = new Dragon.Fight(nextFight++, c.from, d, date());
        return true;
    }

    /** Another player's chat line in the game log (what their client's _newchatmessage does). */
    public synchronized void say(String author, String text) {
        chat("chat", author, text);
    }

    /** Refills the AP/MP/BP of the dragon named target, as the server's refill timer does; its next PvP monitor reply says _REPLENISHED. */
    public synchronized boolean replenish(String target) {
        Dragon d = byName(target);
        if (d == null) return false;
        float[] full = new Dragon(0, 0).points;
        for (int i = 0; i < 3; i++) d.points[i] = Math.max(d.points[i], full[i]);
        d.replenished++;
        return true;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                new Thread(() -> serve(c), "gameserver-conn").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            in.setObjectInputFilter(i -> i.serialClass() == null || i.serialClass().isArray()
                    || i.serialClass() == String.class || Number.class.isAssignableFrom(i.serialClass())
                    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
            Req r = new Req((String) in.readObject());
            requests.add(r.text);
            String auth;
            synchronized (this) {
                auth = authenticate(r);
            }
            System.out.println("[gameserver] " + auth + " " + r.text);
            send(out, auth);
            if (auth.equals(OK)) {
                if (r.has("_updatestats")) r.stats = (float[]) next(in);
                if (r.has("_updateitems")) r.items = (int[][]) next(in);
                if (r.has("_updateappearance")) r.look = (int[][]) next(in);
                if (r.has("_train")) r.train = (String) next(in);
                if (r.has("_movement")) r.moves = (int[]) next(in);
                if (r.has("_feed")) {
                    next(in); // the client's inventory without the food; the server's own copy is used
                    r.food = (String[]) next(in);
                }
                if (r.has("_updateitemnotes")) r.notes = (String) next(in);
                if (r.has("_updatepagenames")) r.pages = (String) next(in);
                if (r.has("_purchase")) r.purchases = (String[]) next(in);
                List<Object> replies;
                synchronized (this) {
                    replies = answer(r);
                }
                for (Object o : replies) send(out, o);
            }
            while (!"EoT".equals(in.readObject())) {
                // PINGs until the end of the exchange
            }
        } catch (Exception e) {
            // the client closed early or sent something else: the exchange ends here
        }
    }

    private static Object next(ObjectInputStream in) throws Exception {
        Object o;
        while ("PING".equals(o = in.readObject())) {
            // keep-alive
        }
        if ("EoT".equals(o)) throw new EOFException("EoT before payload");
        return o;
    }

    private static void send(ObjectOutputStream out, Object o) throws IOException {
        out.writeObject(o);
        out.flush();
        out.reset();
    }

    /** The parsed request: text plus the payloads that followed it. */
    static final class Req {
        final String text;
        char kind = 'R'; // R signed request, L login, D new dragon
        Dragon d;
        float[] stats;
        int[][] items, look;
        int[] moves;
        String train, notes, pages;
        String[] food, purchases;

        Req(String text) {
            this.text = text;
        }

        boolean has(String tag) {
            return text.contains(tag);
        }

        /** MessageParser.getField: the offset-th ':'-closed field after the first ':' following tag. */
        String f(String tag, int offset) {
            int i = text.indexOf(tag);
            if (i < 0) return "";
            int p1 = text.indexOf(':', i) + 1, p2 = p1 == 0 ? -1 : text.indexOf(':', p1);
            for (int k = 0; k < offset && p2 >= 0; k++) {
                p1 = p2 + 1;
                p2 = text.indexOf(':', p1);
            }
            return p2 < 0 ? "" : text.substring(p1, p2);
        }

        int i(String tag, int offset) {
            try {
                return Integer.parseInt(f(tag, offset).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static String[] days() {
        SimpleDateFormat f = new SimpleDateFormat("MMyyyydd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        return new String[]{f.format(new Date(now)), f.format(new Date(now - 600000))};
    }

    private String authenticate(Req r) {
        String t = r.text;
        if (DAYKEY.matcher(t).find()) {
            if (t.startsWith("_alphaaccess", 32)) return FAILED; // the stand-in accepts no alpha code
            for (String ts : days()) {
                if (t.startsWith(World.md5(ts + SALT))) {
                    r.kind = 'D';
                    return OK;
                }
            }
            return FAILED;
        }
        Matcher m = LOGIN.matcher(t);
        if (m.find()) {
            Dragon d = byLogin(m.group(1));
            for (String ts : days()) {
                if (d != null && d.pwHash != null && World.md5(d.pwHash + ts + SALT).equals(m.group(2))) {
                    r.kind = 'L';
                    r.d = d;
                    d.lastN = -1; // the client restarts its request numbers at 0 with new credentials
                    return OK;
                }
            }
            return FAILED;
        }
        m = SIGNED.matcher(t);
        if (!m.find()) return FAILED;
        if (m.group(1).equals("0")) { // no account yet: only "which dragon is mine?" is answered
            for (String tag : ORDER) if (!tag.equals("_dragonid") && r.has(tag)) return FAILED;
            return OK;
        }
        for (Dragon d : dragons) {
            if (!String.valueOf(d.uid).equals(m.group(1))) continue;
            String userKey = World.md5(d.key + SALT);
            for (int n = d.lastN + 1; n <= Math.max(d.lastN, highestN) + 64; n++) {
                for (String ts : days()) {
                    if (World.md5(userKey + n + ts).equals(m.group(2))) {
                        d.lastN = n;
                        highestN = Math.max(highestN, n);
                        d.recentN.add(0, n);
                        if (d.recentN.size() > 8) d.recentN.remove(8);
                        r.d = d;
                        return OK;
                    }
                }
            }
        }
        return FAILED;
    }

    private Dragon byLogin(String user) {
        for (Dragon d : dragons) {
            if (user.equalsIgnoreCase(d.username) || user.equalsIgnoreCase(d.email)) return d;
        }
        return null;
    }

    private Dragon byName(String name) {
        for (Dragon d : dragons) {
            if (name.equalsIgnoreCase(d.name) || name.equalsIgnoreCase(d.username)) return d;
        }
        return null;
    }

    synchronized void event(String text) {
        chat("event", "Game Event", text);
    }

    private void chat(String type, String author, String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        gameLog.add(0, new String[]{String.valueOf(gameLog.size() + 1), type, f.format(new Date()), author,
                Arrays.toString(World.zip(text)).replace(" ", ""), "ffffffff"});
    }

    private String date() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private List<Object> answer(Req r) {
        Dragon d = r.d;
        if (r.kind == 'D') {
            d = r.d = new Dragon(nextUid++, nextDid++);
            d.key = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
            d.nation = r.f("_nationality", 0);
            dragons.add(d);
        }
        if (d != null && r.has("_nationality")) d.nation = r.f("_nationality", 0);
        String[] upd = d != null && r.has("_update") ? update(r, d) : null;
        String train = r.has("_train") ? train(r, d) : null;
        String[] fed = d != null && r.has("_feed") ? feed(r, d) : null;
        List<Object> o = new ArrayList<>();
        for (String tag : ORDER) {
            if (!r.has(tag)) continue;
            if (d == null) { // anonymous: only _dragonid passed authentication
                o.add(r.i("_clientversion", 0) < minClientVersion ? "OLDCLIENT" : "0");
                continue;
            }
            switch (tag) {
                case "_worldmap":
                    Object[] p = World.packed();
                    if (r.f("_worldmap", 1).equals("1")) o.addAll(Arrays.asList(p));
                    else o.add(p[2]);
                    break;
                case "_position":
                    if (!World.walkable(d.x, d.y)) start(d);
                    o.add(d.x + ":" + d.y);
                    break;
                case "_movement":
                    int[] met = new int[3]; // an NPC the moves ended on and fought: its data as the client keeps it
                    o.add(move(r, d, met));
                    o.add(met);
                    o.add("ok");
                    break;
                case "_foodmap":
                    if (d.food == null) d.food = World.near(d.x, d.y, World.FOOD);
                    o.add(World.zip(World.cells(d.food)));
                    o.add("ok");
                    break;
                case "_npcmap":
                    if (d.npcs == null) d.npcs = World.near(d.x, d.y, World.NPCS);
                    o.add(World.zip(World.cells(d.npcs)));
                    break;
                case "_dragonid":
                    o.add(r.i("_clientversion", 0) < minClientVersion ? "OLDCLIENT" : String.valueOf(d.did));
                    break;
                case "_name":
                    o.add(d.name);
                    break;
                case "_maturity":
                    o.add(d.maturity);
                    break;
                case "_battleid":
                    o.add(d.fight != null && !d.fight.over ? d.fight.id : 0);
                    break;
                case "_level":
                    o.add(d.level);
                    break;
                case "_exp":
                    o.add(new int[]{d.exp, Dragon.needed(d.level)});
                    break;
                case "_inventoryslots":
                    int free = 0;
                    for (int[] page : d.inventory) for (int c : page) if (c <= 0) free++;
                    o.add(new int[]{free, d.inventory.length * d.inventory[0].length});
                    break;
                case "_items":
                    o.add(d.inventory);
                    break;
                case "_resources":
                    o.add(new int[]{d.gold, 0, 0});
                    break;
                case "_dragondata": // light radius, move multiplier, element, then HomeDragon's details (87 read; unknown ones 0)
                    float[] data = new float[87];
                    data[0] = 3;
                    data[1] = 1; // MP a hex costs (Explore's move multiplier)
                    data[2] = d.element;
                    data[42] = d.wins;
                    data[43] = d.losses;
                    data[46] = d.trainBest;
                    for (int m : new int[]{25, 28, 29, 66, 67, 68}) data[m] = 1; // multipliers, shown as +0%
                    o.add(data);
                    break;
                case "_points":
                    o.add(d.points.clone());
                    break;
                case "_stats":
                    o.add(d.stats.clone());
                    break;
                case "_mood":
                    o.add(d.mood.clone());
                    break;
                case "_scores":
                    o.add("scores:" + best(d, null) + best(d, d.nation) + best(null, null));
                    break;
                case "_pagenames":
                    o.add(World.zip(d.pageNames));
                    break;
                case "_itemnotes":
                    o.add(World.zip(d.itemNotes));
                    break;
                case "_feed":
                    o.add(fed);
                    break;
                case "_activeeffects":
                    o.add(d.effects);
                    break;
                case "_gamemanual":
                    o.add(World.zip(r.f("_gamemanual", 0).equals(World.MANUAL_VERSION) ? "0" : World.manual()));
                    break;
                case "_race":
                    o.add(d.race);
                    break;
                case "_payables":
                    o.add(new int[5]); // nothing is ever bought
                    break;
                case "_appearance":
                    o.add(d.look);
                    break;
                case "_train":
                    o.add(train);
                    break;
                case "_passcode":
                    o.add(passcode(r, d));
                    break;
                case "_register":
                    o.add(register(r, d));
                    break;
                case "_halloffame":
                    hallOfFame(r, o);
                    break;
                case "_servervalidation":
                    d.validation = r.f("_servervalidation", 0);
                    String s = d.validation;
                    o.add(s.length() < 3 ? "ERROR" : World.md5(s.substring(0, 3) + VALIDATION_SALT + s.substring(3)));
                    break;
                case "_challengeable":
                    o.add(new int[]{d.challengeable[0], d.challengeable[1], (int) Math.max(0, d.cooldown - System.currentTimeMillis())});
                    break;
                case "_pvpmonitor":
                    monitor(r, d, o);
                    break;
                case "_pvpresponse":
                    o.add(respond(r, d));
                    break;
                case "_arena":
                    arena(r, d, o);
                    break;
                case "_downloadbattle":
                    if (d.fight == null || d.fight.over) o.add("nobattle");
                    else {
                        o.add("ok");
                        battleData(d, o);
                    }
                    break;
                case "_statusmonitor":
                    Dragon.Fight f = d.fight;
                    o.add(f != null && !f.over && f.conceded == 1 - f.sideOf(d) ? "concede" : "timeout");
                    break;
                case "_battleturn":
                    battleTurn(r, d, o);
                    break;
                case "_purchase":
                    String[][] rows = new String[r.purchases.length][];
                    for (int i = 0; i < rows.length; i++) {
                        String sku = r.purchases[i] == null ? "" : r.purchases[i].replaceAll("^\\[\"([^\"]*)\".*$", "$1");
                        rows[i] = new String[]{sku, sku.isEmpty() ? "none" : "rejected"}; // no store to verify with
                    }
                    o.add(rows);
                    o.add(new int[5]);
                    break;
                case "_update":
                    o.add(upd);
                    break;
                default: // _create, _login
                    o.add(d.uid + ":" + d.did + ":" + d.key);
            }
        }
        return o;
    }

    private String best(Dragon own, String nation) {
        Dragon b = nation == null ? own : null;
        for (Dragon x : dragons) {
            if (own == null || nation != null && nation.equals(x.nation)) b = b == null || x.trainBest > b.trainBest ? x : b;
        }
        return b == null ? "0:-:-:" : b.trainBest + ":" + b.name + ":" + (b.nation.isEmpty() ? "-" : b.nation) + ":";
    }

    private void start(Dragon d) {
        for (int r = 0; r < World.SIZE; r++) {
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    if (World.walkable(300 + i, 300 + j)) {
                        d.x = 300 + i;
                        d.y = 300 + j;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Visited cells (x,y pairs, -1 = unused) must be walkable steps of at most one cell each; a step costs 1 MP.
     * Food on a visited cell goes into the inventory. A move list that ends on an NPC with _exploreaction 1 (the
     * encounter popup's Attack) starts a battle with it (-3, its cell data in met), or -4 without battle points.
     * Answer: 1 per accepted step, a refusal (-2 off the walkable ground) or -3/-4 put first, where UPDATEANDQUIT looks.
     */
    private int[] move(Req r, Dragon d, int[] met) {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; r.moves != null && i + 1 < r.moves.length; i += 2) {
            int x = r.moves[i], y = r.moves[i + 1];
            if (x < 0 || y < 0) continue;
            int dx = Math.abs(x - d.x) % World.SIZE, dy = Math.abs(y - d.y) % World.SIZE;
            if (Math.min(dx, World.SIZE - dx) > 1 || Math.min(dy, World.SIZE - dy) > 1 || !World.walkable(x, y)) {
                res.add(0, -2);
                break;
            }
            d.x = Math.floorMod(x, World.SIZE);
            d.y = Math.floorMod(y, World.SIZE);
            d.points[1] = Math.max(0, d.points[1] - 1);
            String cell = d.x + ":" + d.y;
            int[] food = d.food == null ? null : d.food.remove(cell);
            if (food != null) store(d, food[1] * 1000000 + food[0]);
            int[] npc = d.npcs == null ? null : d.npcs.get(cell);
            boolean last = i + 3 >= r.moves.length || r.moves[i + 2] < 0;
            if (npc != null && last && r.i("_exploreaction", 0) == 1) {
                if (d.points[2] < 1) {
                    res.add(0, -4);
                    break;
                }
                Dragon foe = ai(d, "Wild " + World.ELEMENTS[npc[0]] + " Dragon");
                foe.element = foe.race = npc[0];
                d.fight = foe.fight = new Dragon.Fight(nextFight++, foe, d, date());
                d.points[2] -= 1;
                d.npcs.remove(cell);
                System.arraycopy(new int[]{npc[0], 1, Math.round(d.power())}, 0, met, 0, 3);
                res.add(0, -3);
                break;
            }
            res.add(1);
        }
        if (res.isEmpty()) res.add(1);
        return res.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Puts an item code (quality digit + item id) into the first free inventory cell; a full bag drops it. */
    private static void store(Dragon d, int code) {
        for (int[] page : d.inventory) {
            for (int s = 0; s < page.length; s++) {
                if (page[s] <= 0) {
                    page[s] = code;
                    return;
                }
            }
        }
    }

    private String[] feed(Req r, Dragon d) {
        String[] out = {"", "", ""};
        for (String code : r.food == null ? new String[0] : r.food) {
            boolean found = false;
            for (int[] page : d.inventory) {
                for (int s = 0; s < page.length && !found; s++) {
                    if (String.valueOf(page[s]).equals(code)) {
                        page[s] = 0;
                        found = true;
                    }
                }
            }
            if (found) {
                d.mood[0] = Math.max(0, d.mood[0] - 15);
                d.gain(5);
                out = new String[]{"Your dragon ate it.", "Hunger -15", "+5 exp"};
            } else out[0] = "That food is not in your inventory.";
        }
        return out;
    }

    private String train(Req r, Dragon d) {
        String[] f = String.valueOf(r.train).split(":");
        int score = 0;
        try {
            score = Math.max(0, Integer.parseInt(f[1]));
        } catch (RuntimeException e) {
            // no score
        }
        if (f.length > 2) { // TrainPhysique signs the score with a request number it used before
            boolean valid = World.md5(d.lastN + 1 + VALIDATION_SALT + d.validation + f[1]).equals(f[2]);
            for (int n : d.recentN) valid |= World.md5(n + VALIDATION_SALT + d.validation + f[1]).equals(f[2]);
            if (!valid) {
                System.out.println("[gameserver] training score of " + d.name + " failed its check; no exp given");
                score = 0;
            }
        }
        d.trainBest = Math.max(d.trainBest, score);
        int oldLevel = d.level, oldExp = d.exp, gained = Math.min(score, 300);
        d.gain(gained);
        StringBuilder needed = new StringBuilder();
        for (int l = oldLevel; l <= d.level; l++) needed.append(l > oldLevel ? "," : "").append(Dragon.needed(l));
        return "{\"level\":[" + oldLevel + "," + d.level + "],\"gained\":[" + gained + "],\"current\":[" + oldExp + ","
                + d.exp + "],\"needed\":[" + needed + "]}";
    }

    private String[] update(Req r, Dragon d) {
        String[] e = new String[UPDATES.length];
        Arrays.fill(e, "");
        for (int i = 1; i < UPDATES.length; i++) {
            if (!r.has(UPDATES[i])) continue;
            boolean ok = true;
            switch (i) {
                case 1:
                    String n = r.f("_updatename", 0).trim();
                    ok = !n.isEmpty() && n.length() <= 20;
                    if (ok) d.name = n;
                    break;
                case 2:
                    int race = r.i("_updaterace", 0);
                    ok = race >= 1 && race <= 5;
                    if (ok) {
                        d.race = race;
                        d.element = race <= 4 ? race : 1 + rnd.nextInt(4);
                    }
                    break;
                case 3:
                    ok = r.stats != null && r.stats.length == 21;
                    float spent = 0;
                    for (int s = 0; ok && s < 21; s++) {
                        ok = r.stats[s] >= d.stats[s] || r.kind == 'D';
                        // CreateStats charges the pool a quarter point per step of a leaf stat (the 4 per physique/mind/spirit block)
                        if (s % 7 == 2 || s % 7 == 3 || s % 7 > 4) spent += (r.stats[s] - d.stats[s]) / 4;
                    }
                    ok &= r.kind == 'D' || spent <= d.points[3] + 0.001f;
                    if (ok) {
                        if (r.kind != 'D') d.points[3] -= spent;
                        d.stats = r.stats.clone();
                    }
                    break;
                case 4:
                    ok = r.look != null && r.look.length >= 2 && r.look[0].length >= 5 && r.look[1].length >= 5;
                    if (ok) d.look = r.look;
                    break;
                case 5:
                    ok = r.items != null && sorted(r.items).equals(sorted(d.inventory));
                    if (ok) d.inventory = r.items;
                    break;
                case 7:
                    d.itemNotes = String.valueOf(r.notes);
                    break;
                case 8:
                    d.pageNames = String.valueOf(r.pages);
                    break;
                case 9:
                    int ap = r.i("_updatespendap", 0);
                    ok = ap >= 0 && ap <= d.points[0];
                    if (ok) d.points[0] -= ap;
                    break;
                case 10: // the public flag may change once per 10 minutes
                    int pub = r.i("_updatechallengeable", 0);
                    ok = pub == d.challengeable[0] || System.currentTimeMillis() >= d.cooldown;
                    if (ok && pub != d.challengeable[0]) d.cooldown = System.currentTimeMillis() + 600000;
                    d.challengeable = new int[]{ok ? pub : d.challengeable[0], r.i("_updatechallengeable", 1)};
                    break;
                case 11:
                    if (d.fight != null && !d.fight.over) d.fight.conceded = d.fight.sideOf(d);
                    break;
                default: // 6: replace effects (no lasting effects are kept)
            }
            e[i] = ok ? "OK" : "NOTALLOWED";
        }
        return e;
    }

    private static String sorted(int[][] inv) {
        int[] all = Arrays.stream(inv).flatMapToInt(Arrays::stream).filter(c -> c > 0).sorted().toArray();
        return Arrays.toString(all);
    }

    private String passcode(Req r, Dragon d) {
        String user = r.f("_passcode", 0), mail = r.f("_passcode", 1), err = check(user, mail, d);
        if (err != null) return err;
        lastPasscode = String.valueOf(100000 + rnd.nextInt(900000));
        d.passcode = new String[]{user, mail, lastPasscode};
        System.out.println("[gameserver] passcode for " + user + " <" + mail + ">: " + lastPasscode);
        return "SUCCESS";
    }

    private String register(Req r, Dragon d) {
        String user = r.f("_register", 0), hash = r.f("_register", 1), mail = r.f("_register", 2);
        String err = check(user, mail, d);
        if (err != null) return err;
        if (d.passcode == null || !d.passcode[0].equals(user) || !d.passcode[1].equalsIgnoreCase(mail)
                || !d.passcode[2].equals(r.f("_register", 3))) return "ERRORPASSCODE";
        d.username = user;
        d.email = mail;
        d.pwHash = hash;
        d.passcode = null;
        return "SUCCESS";
    }

    private String check(String user, String mail, Dragon d) {
        if (!d.username.isEmpty()) return "ERROREALREADYREGISTERED";
        if (!user.matches("[a-z0-9]+")) return "ERRORCHARACTER";
        for (Dragon x : dragons) {
            if (x != d && user.equalsIgnoreCase(x.username)) return "ERRORUSERNAME";
            if (x != d && mail.equalsIgnoreCase(x.email)) return "ERROREMAIL";
        }
        return mail.contains("@") ? null : "ERROREMAIL";
    }

    /** Total power, then 9 tables (wins, power, training score; each for the nation, the world, the world) of k rows. */
    private void hallOfFame(Req r, List<Object> o) {
        int k = Math.max(1, r.i("_halloffame", 0)), total = 0;
        for (Dragon x : dragons) total += Math.round(x.power());
        String[][] t = new String[9][k];
        for (int table = 0; table < 9; table++) {
            int kind = table / 3;
            List<Dragon> list = new ArrayList<>();
            for (Dragon x : dragons) if (table % 3 != 0 || x.nation.equals(r.d.nation)) list.add(x);
            list.sort((a, b) -> Float.compare(value(b, kind, true), value(a, kind, true)));
            for (int i = 0; i < k; i++) {
                Dragon x = i < list.size() ? list.get(i) : null;
                t[table][i] = x == null ? "" : World.json(x.look) + ":" + x.race + ":" + x.name + ":"
                        + (kind == 0 ? value(x, 0, false) : Math.round(value(x, kind, true))) + ":"
                        + Math.round(value(x, kind, true)) + ":";
            }
        }
        o.add(String.valueOf(Math.max(1, total)));
        o.add(t);
    }

    private static float value(Dragon x, int kind, boolean score) {
        if (kind == 1) return x.power();
        if (kind == 2) return x.trainBest;
        return score ? x.wins : x.wins + x.losses == 0 ? 0 : x.wins / (float) (x.wins + x.losses);
    }

    private void monitor(Req r, Dragon d, List<Object> o) {
        Dragon.Challenge c = d.incoming;
        d.seen = System.currentTimeMillis();
        if (r.has("_newchatmessage")) chat("chat", d.name, r.f("_newchatmessage", 0));
        if (c != null && !c.notified && !c.expired()) {
            c.notified = true;
            o.add("_CHALLENGED:_USERNAME:" + c.fromName + ":_DIFFICULTY:" + c.difficulty + ":_TYPE:" + c.type
                    + ":_TIMER:" + Math.max(0, c.expires - System.currentTimeMillis()) + ":");
            return;
        }
        int open = 0;
        for (Dragon x : dragons) if (x != d && online(x)) open++;
        String log = "timeout_PVPARENASTATUS:" + open + ":" + (d.replenished > 0 ? "_REPLENISHED:" + d.replenished + ":" : "");
        d.replenished = 0;
        List<String[]> rows = new ArrayList<>();
        if (r.has("_gamelog")) {
            for (String[] row : gameLog) if (Integer.parseInt(row[0]) > r.i("_gamelog", 0) && rows.size() < 30) rows.add(row);
        }
        o.add(rows.isEmpty() ? log : log + "_NEWLOGS");
        if (!rows.isEmpty()) o.add(World.zip(World.json(rows.toArray(new String[0][]))));
    }

    private String respond(Req r, Dragon d) {
        Dragon.Challenge c = d.incoming;
        String answer = r.f("_pvpresponse", 0);
        if (answer.equals("waitingforbattle")) {
            if (d.fight == null || d.fight.over) return "timeout";
            d.incoming = null;
            return "created";
        }
        if (c == null || c.expired()) {
            d.incoming = null;
            return "timeout";
        }
        if (!answer.equals("accept")) {
            c.state = 2;
            d.incoming = null;
            return "declined";
        }
        if (c.state == 0) {
            Dragon from = c.from != null ? c.from : ai(d, c.fromName);
            c.state = 1;
            d.fight = new Dragon.Fight(nextFight++, from, d, date());
            from.fight = d.fight;
            d.points[2] = Math.max(0, d.points[2] - Math.max(0, r.i("_pvpresponse", 1)));
        }
        return "creatingbattle";
    }

    /** Challengeable, free, and polled its PvP monitor in the last 30 s. */
    private static boolean online(Dragon x) {
        return x.challengeable[0] != 0 && (x.fight == null || x.fight.over) && System.currentTimeMillis() - x.seen < 30000;
    }

    private Dragon ai(Dragon like, String name) {
        Dragon a = new Dragon(0, nextAi++);
        a.name = name;
        a.element = a.race = 1 + rnd.nextInt(4);
        a.level = like.level;
        a.stats = like.stats.clone();
        return a;
    }

    /** _arena:&lt;tier&gt;:&lt;bp&gt;:&lt;rank&gt;:&lt;target&gt;: rank 1 searches and challenges, rank 2 polls; the client reads nothing else. */
    private void arena(Req r, Dragon d, List<Object> o) {
        int rank = r.i("_arena", 2), bet = Math.max(1, r.i("_arena", 1));
        String target = r.f("_arena", 3);
        if (rank == 1) {
            Dragon t = null;
            if (d.points[2] < bet) {
                o.add("notenoughpoints");
                return;
            }
            if (!target.isEmpty()) {
                t = byName(target);
                if (t == null || t == d) {
                    o.add("nonefoundwrongname");
                    return;
                }
                if (t.incoming != null && !t.incoming.expired() || t.fight != null && !t.fight.over) {
                    o.add("nonefound");
                    return;
                }
            } else {
                for (Dragon x : dragons) if (x != d && online(x) && x.incoming == null) t = x;
            }
            Dragon.Challenge c = new Dragon.Challenge();
            c.from = d;
            c.fromName = d.name;
            c.difficulty = "Level " + d.level;
            c.type = target.isEmpty() ? "arena" : "friendly";
            c.expires = System.currentTimeMillis() + 30000;
            c.bet = bet;
            d.outgoing = c;
            if (t == null) { // nobody to ask: a server-played sparring dragon accepts at once
                c.to = ai(d, "Sparring " + World.ELEMENTS[1 + rnd.nextInt(4)]);
                c.state = 1;
                d.fight = c.to.fight = new Dragon.Fight(nextFight++, d, c.to, date());
            } else {
                c.to = t;
                t.incoming = c;
            }
            o.add("opponentchallenged");
        } else if (rank == 2) {
            Dragon.Challenge c = d.outgoing;
            if (c == null) o.add("ERROR");
            else if (c.state == 1) {
                d.outgoing = null;
                d.points[2] = Math.max(0, d.points[2] - c.bet);
                o.add("accept");
                battleData(d, o);
            } else if (c.state == 2 || c.expired()) {
                d.outgoing = null;
                o.add(c.state == 2 ? "decline" : "timeout");
            } else o.add("waitforresponse");
        }
    }

    /** The six battle objects: opponent look, own skills, effects on the board, the log so far, opponent race, own health/mana. */
    private void battleData(Dragon d, List<Object> o) {
        Dragon.Fight f = d.fight;
        int me = f.sideOf(d);
        Dragon opp = f.side[1 - me];
        o.add(opp.look);
        o.add(World.json(d.skills()));
        o.add(f.effects());
        o.add(f.history());
        o.add(opp.race);
        o.add(f.stats(me));
    }

    private void battleTurn(Req r, Dragon d, List<Object> o) {
        Dragon.Fight f = d.fight;
        if (f == null) {
            o.add("requestlater");
            return;
        }
        int me = f.sideOf(d);
        String log = f.turn(me, r.i("_TURN", 0), r.f("_SKILL", 0), this);
        if (log == null) {
            o.add("requestlater");
            return;
        }
        o.add(log);
        o.add(World.json(d.skills()));
        o.add(f.effects());
        o.add(f.stats(me));
    }
}
