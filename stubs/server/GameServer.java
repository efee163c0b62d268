/*
 * A stand-in for the game's server, which cannot be had here (DESIGN D5). It is not part of the
 * game: tests and the play harness start it in-process on a loopback port, and
 * `java server.GameServer <port>` runs it on its own (README). Area.java, Thing.java and Msg.java hold
 * its world's types and its messages; each Part in a file of its own serves an area of the game.
 *
 * It speaks the client's framing (gaps/net.md §4.1) and the message bodies of §4.2-4.3, and keeps a
 * small world of its own: a village, a forest, a world streamed in zones (Zones.java) and a wide
 * plain (Travel.java), joined by doors and portals, the heroes of the connected players, monsters,
 * an NPC and a resident player who walks about. Every answer comes from that world and from what
 * the client sent.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

public class GameServer {

    /** Frames whose message is longer than this go out gzipped, with the flag byte set. */
    static final int GZIP_OVER = 128;

    // What the shipped data holds (/tmp/team/data-notes.md): tile size and the tile ids of /localrefe.refx
    // (the cell short adds 0x4000 walkable, 0x8000 static), appearance codes and sprite ids.
    static final int TILE_W = 64, TILE_H = 32, HEIGHT_STEP = 8;
    static final int GRASS = 1 | 0xC000, ROAD = 2 | 0xC000, WALL = 3, DOOR = 4 | 0x4000, WATER = 5 | 0x8000;
    static final String HERO_CODES = "000000000000", PLAYER_CODES = "001000000000";
    static final short MONSTER_LOOK = 0, NPC_LOOK = 1001, PORTAL_LOOK = 5002;

    /**
     * The hero's reach in pixels, to which the client adds both actors' interact ranges: under its
     * selection range (80), so that a target two tiles off is selected first and walked to.
     */
    static final int BASE_RANGE = 50;

    /**
     * Player requests this world has no part for: the commands after which the client waits
     * (setRunning(false)). Each gets a system line, which also unlocks the client.
     */
    static final int[] UNSERVED = {0x08000001, 0x0300000A};

    private final int wantedPort;
    private ServerSocket listener;
    private Thread acceptor;
    private Thread ticker;
    private volatile boolean running;
    final List<Client> clients = new ArrayList<>();
    final List<Thing> things = new ArrayList<>();
    final Area[] areas;
    final Random random = new Random();
    /** The areas of the world with files of their own; they see each request before the switch below. */
    final List<Part> parts = new ArrayList<>();
    /** The battlefield part, also told of each blow that lands. */
    final Battle battle;
    final Travel travel = new Travel(this);
    final Zones zones = new Zones(this);
    private long nextHeroId = 1000001;
    /** Each player name keeps its hero's id from one enter to the next, as a server keeps a character. */
    private final java.util.Map<String, Long> heroIds = new java.util.HashMap<>();
    final Fight fight;
    final Pets pets;

    public GameServer(int port) {
        this.wantedPort = port;
        this.areas = buildWorld();
        parts.add(new Items(this));
        parts.add(new Chat(this));
        parts.add(battle = new Battle(this));
        parts.add(travel);
        parts.add(zones);
        parts.add(pets = new Pets(this));
        parts.add(fight = new Fight(this));
    }

    public void start() throws IOException {
        listener = new ServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        acceptor = new Thread(this::acceptLoop, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
        ticker = new Thread(this::tickLoop, "stand-in world");
        ticker.setDaemon(true);
        ticker.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
        }
        ticker.interrupt();
        synchronized (this) {
            for (Client c : new ArrayList<>(clients)) {
                c.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("stand-in game server on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Client c = new Client(listener.accept());
                synchronized (this) {
                    clients.add(c);
                }
                Thread t = new Thread(c, "stand-in client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- the world

    private Area[] buildWorld() {
        Area village = new Area("m1", "Làng Đá", "Làng nhỏ bên bìa rừng.", 12, 12,
                new int[][] {{10, 10, 1, 4, 4}, {10, 5, Travel.PLAIN, 23, 10}}, new String[] {"Rừng Sâu", "Thảo Nguyên"});
        Area forest = new Area("m2", "Rừng Sâu", "Rừng rậm, nhiều thú dữ.", 10, 10,
                new int[][] {{0, 0, 0, 8, 8}}, new String[] {"Làng Đá"});
        Area[] world = {village, forest, Zones.world(), Travel.plain()};
        for (Area a : new Area[] {village, forest}) {
            for (int x = 0; x < a.cells.length; x++) {
                for (int y = 0; y < a.cells[0].length; y++) {
                    int tile = GRASS;
                    if (a.doorAt(x, y) >= 0) {
                        tile = DOOR;
                    } else if (x == 0 || y == 0 || x == a.cells.length - 1 || y == a.cells[0].length - 1) {
                        tile = WALL;
                    } else if (a == village && x == y) {
                        tile = ROAD;
                    } else if (a == forest && x >= 7 && y >= 7) {
                        tile = WATER;
                    }
                    a.cells[x][y] = (short) tile;
                }
            }
            a.blob = mapBlob(a);
        }
        long id = 1;
        // The village's wanderers keep off the road (x == y) that leads to the door.
        things.add(new Thing(id++, 2, "Sói Xám", true, MONSTER_LOOK, "").at(world, 0, 9, 3).stats(60, 6, 2));
        things.add(new Thing(id++, 2, "Sói Xám", true, MONSTER_LOOK, "").at(world, 0, 3, 9).stats(60, 6, 2));
        things.add(new Thing(id++, 2, "Gấu Nâu", true, MONSTER_LOOK, "").at(world, 1, 6, 3).stats(80, 7, 3));
        things.add(new Thing(id++, 2, "Gấu Nâu", true, MONSTER_LOOK, "").at(world, 1, 3, 6).stats(80, 7, 3));
        things.add(new Thing(id++, 2, "Trưởng Làng", false, NPC_LOOK, "").at(world, 0, 6, 2).stats(100, 0, 0));
        things.add(new Thing(id++, 0, "Lữ Khách", false, (short) 0, PLAYER_CODES).at(world, 0, 8, 2).stats(80, 8, 3));
        Thing portal = new Thing(id++, 1, "Cổng Rừng", false, PORTAL_LOOK, "").at(world, 0, 2, 9);
        portal.toArea = 1;
        portal.toX = 6;
        portal.toY = 6;
        things.add(portal);
        Thing gate = new Thing(id++, 1, "Cổng Đồng Hoang", false, PORTAL_LOOK, "").at(world, 0, 2, 2);
        gate.toArea = Zones.AREA;
        gate.toX = 46;
        gate.toY = 46;
        things.add(gate);
        return world;
    }

    /** The map blob of gaps/map.md §4, legacy "MAP2" format, gzipped. */
    static byte[] mapBlob(Area a) {
        Msg m = new Msg().putUTF("MAP2").putInt(a.cells.length).putInt(a.cells[0].length);
        m.putInt(TILE_W).putInt(TILE_H).putInt(HEIGHT_STEP);
        for (short[] column : a.cells) {
            for (short cell : column) {
                m.putShort(cell).put(0); // tile, flags (height 0)
            }
        }
        return gzip(m.toByteArray());
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    Thing find(long id) {
        for (Thing t : things) {
            if (t.id == id) {
                return t;
            }
        }
        for (Client c : clients) {
            if (c.hero != null && c.hero.id == id) {
                return c.hero;
            }
        }
        return null;
    }

    /** Monsters step about their home tile; the dead ones leave the map. */
    private void tickLoop() {
        while (running) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                long now = System.currentTimeMillis();
                for (Thing t : new ArrayList<>(things)) {
                    if (t.diedAt > 0 && now - t.diedAt > 2000) {
                        things.remove(t);
                        toArea(t.area, null, new Msg(0x04001001).putLong(t.id));
                    } else if (t.hp > 0 && (t.hostile || t.sub == 0) && random.nextInt(3) == 0) {
                        wander(t);
                    }
                }
                for (Part p : parts) {
                    p.tick(now);
                }
            }
        }
    }

    private void wander(Thing t) {
        Area a = areas[t.area];
        int x = a.tileX(t.x, t.y) + random.nextInt(3) - 1;
        int y = a.tileY(t.x, t.y) + random.nextInt(3) - 1;
        if (x == a.tileX(t.x, t.y) && y == a.tileY(t.x, t.y) || Math.abs(x - t.homeX) > 2 || Math.abs(y - t.homeY) > 2 || !a.walkable(x, y) || a.doorAt(x, y) >= 0) {
            return;
        }
        for (Thing o : things) {
            if (o != t && o.area == t.area && a.tileX(o.x, o.y) == x && a.tileY(o.x, o.y) == y) {
                return;
            }
        }
        t.x = a.pixelX(x, y);
        t.y = a.pixelY(x, y);
        toArea(t.area, null, new Msg(0x04001002).putLong(t.id).putInt(t.x).putInt(t.y));
    }

    void toArea(int area, Client except, Msg m) {
        for (Client c : clients) {
            if (c != except && c.hero != null && c.hero.area == area) {
                c.send(m);
            }
        }
    }

    // ---------------------------------------------------------------- requests

    private synchronized void handle(Client c, byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        int id = in.readInt();
        Thing h = c.hero;
        if (h == null && id != 0x01000000) {
            return;
        }
        for (Part p : parts) {
            if (p.handle(c, id, in)) {
                return;
            }
        }
        switch (id) {
            case 0x01000000: // enter: UTF player name
                enter(c, in.readUTF());
                return;
            case 0x01000021: { // an id the client does not know: send it again
                Thing t = find(Long.parseLong(in.readUTF()));
                if (t != null && t != h && t.area == h.area) {
                    c.send(spawn(t));
                }
                return;
            }
            case 0x03000000: { // the hero moved: int x, int y
                int x = in.readInt();
                int y = in.readInt();
                Area a = areas[h.area];
                if (a.walkable(a.tileX(x, y), a.tileY(x, y))) {
                    h.x = x;
                    h.y = y;
                    log(h);
                    toArea(h.area, c, new Msg(0x04001002).putLong(h.id).putInt(x).putInt(y));
                } else {
                    c.send(new Msg(0x03001001).putInt(h.x).putInt(h.y).put(1));
                }
                return;
            }
            case 0x02000001: { // the hero stands on a door: byte door index
                int door = in.readByte();
                Area a = areas[h.area];
                if (door >= 0 && door < a.doors.length && a.doorAt(a.tileX(h.x, h.y), a.tileY(h.x, h.y)) == door) {
                    int[] d = a.doors[door];
                    moveHero(c, d[2], d[3], d[4]);
                } else {
                    c.send(new Msg(0x02001002));
                }
                return;
            }
            case 0x02000008: { // open the world map (the client waits for it): each map a node, each door a link
                Msg m = new Msg(0x02001004).putInt(0).put(Battle.FIELD + 2).putShort(areas.length);
                List<int[]> links = new ArrayList<>();
                for (int i = 0; i < areas.length; i++) {
                    m.putUTF(areas[i].name).put(0).putShort(60 + 100 * i).putShort(80 + 40 * i).put(1);
                    for (int[] d : areas[i].doors) {
                        if (d[2] > i) {
                            links.add(new int[] {60 + 100 * i, 80 + 40 * i, 60 + 100 * d[2], 80 + 40 * d[2]});
                        }
                    }
                }
                m.putShort(links.size());
                for (int[] l : links) {
                    m.putShort(l[0]).putShort(l[1]).putShort(l[2]).putShort(l[3]);
                }
                battle.worlds(m);
                say(h.name + " opens the world map: " + areas.length + " maps, " + links.size() + " links");
                c.send(m);
                return;
            }
            case 0x06000018: { // use a portal: long id
                Thing p = find(in.readLong());
                if (p != null && p.sub == 1 && p.area == h.area) {
                    moveHero(c, p.toArea, p.toX, p.toY);
                }
                return;
            }
            case 0x05000000: { // attack the selection: long id, empty when nothing is selected
                if (in.available() < 8) {
                    return;
                }
                Thing t = find(in.readLong());
                if (h.hp <= 0 || t == null || t.area != h.area || !t.hostile && !fight.attackable(c, t) || t.hp <= 0) {
                    return;
                }
                int damage = Math.max(1, h.attack - t.defense);
                t.hp = Math.max(0, t.hp - damage);
                say(h.name + " hits " + t.name + " for " + damage + ", hp " + t.hp);
                toArea(h.area, null, new Msg(0x05001002).putLong(h.id).putLong(t.id));
                toArea(h.area, null, new Msg(0x05001000).putLong(t.id).put(0).putInt(damage)); // the hit number
                toArea(h.area, null, new Msg(0x04001003).putLong(t.id).putShort(t.hp));
                if (t.hp == 0) {
                    toArea(h.area, null, new Msg(0x04001005).putLong(t.id).put(2));
                    t.diedAt = System.currentTimeMillis();
                }
                battle.hit(h, t);
                return;
            }
            case 0x06000019: { // attack mode: byte mode
                int mode = in.readByte();
                c.send(new Msg(0x06001006).put(mode).put(1));
                fight.setMode(c, mode);
                return;
            }
            case 0x0C000001: { // talk to an NPC: long id; the client waits for the answer
                Thing npc = in.available() < 8 ? null : find(in.readLong());
                if (npc != null && npc.sub == 2 && !npc.hostile && npc.area == h.area) {
                    String bubble = h.hp < h.maxHp ? "Ngươi bị thương, nghỉ đã!" : "Chào " + h.name + "!";
                    say(npc.name + " talks to " + h.name + ", bubble: " + bubble);
                    c.send(new Msg(0x01001000).putUTF(npcForm(npc, h)));
                    toArea(h.area, null, new Msg(0x0400100A).putLong(npc.id).put(0).putUTF(bubble));
                } else {
                    c.send(line("Không có ai để nói chuyện."));
                }
                return;
            }
            default:
                for (int unserved : UNSERVED) {
                    if (unserved == id) {
                        c.send(line(String.format("Máy chủ này không có chức năng %08X.", id)));
                    }
                }
        }
    }

    private void enter(Client c, String name) {
        if (c.hero != null) {
            leave(c);
        }
        Thing h = new Thing(heroIds.computeIfAbsent(name, n -> nextHeroId++), 0, name, false, (short) 0, HERO_CODES).at(areas, 0, 4, 4).stats(100, 12, 5);
        h.mp = Items.MAX_MP;
        c.hero = h;
        Msg hero = new Msg(0x03001000).putInt(0).putInt(100).putLong(h.id);
        hero.put(0).put(0).put(0).putShort(0).putUTF(h.name); // faction, gender, job, hitRate
        hero.putInt(h.hp).putInt(h.mp).putInt(0).putInt(h.maxHp).putInt(h.attack).putInt(h.defense);
        hero.put(1).put(0).put(8).put(9).put(BASE_RANGE).putUTF(h.codes); // level, mode, steps, idle, range
        c.send(hero);
        Items.skills(c);
        sendArea(c, true, false);
    }

    void moveHero(Client c, int area, int tx, int ty) {
        moveHero(c, area, tx, ty, true);
    }

    /** A map change; after a door or portal (door) the client steps the hero off its tile. */
    void moveHero(Client c, int area, int tx, int ty, boolean door) {
        leave(c);
        c.hero.at(areas, area, tx, ty);
        sendArea(c, false, door);
    }

    /** Where a hero stands: {map index, x, y} in pixels, or null if no hero has that name. */
    public synchronized int[] positionOf(String name) {
        for (Client c : clients) {
            if (c.hero != null && c.hero.name.equals(name)) {
                return new int[] {c.hero.area, c.hero.x, c.hero.y};
            }
        }
        return null;
    }

    /** Prints one line of the conversation (DESIGN D8). */
    static void say(String text) {
        System.out.println("stand-in server: " + text);
    }

    /** A system line (0x01001001) on the system channel, 5. */
    static Msg line(String text) {
        return new Msg(0x01001001).putUTF(text).put(5);
    }

    void log(Thing h) {
        say(h.name + " at " + h.x + "," + h.y + " on " + areas[h.area].name);
    }

    private void leave(Client c) {
        toArea(c.hero.area, c, new Msg(0x04001001).putLong(c.hero.id));
    }

    /** The map change of gaps/net.md §5.2 / §5.4: header, map, unfreeze, then what stands there. */
    void sendArea(Client c, boolean entering, boolean door) {
        Thing h = c.hero;
        Area a = areas[h.area];
        log(h);
        if (h.area == Zones.AREA) {
            zones.enter(c);
            return;
        }
        c.send(new Msg(0x02001001).putUTF(a.key).putUTF(a.name).putInt(0).putUTF(a.description)
                .putInt(h.x).putInt(h.y).putInt(Battle.node(h.area)).putInt(Battle.world(h.area))); // world-map node, world
        boolean held = travel.holds(c, a.key); // in the client's map history: 0x02001014 leaves the map out
        Msg map = new Msg(held ? 0x02001014 : 0x02001000).putUTF(a.name).put(0).put(0).put(a.doors.length); // no background
        for (int i = 0; i < a.doors.length; i++) {
            map.putInt(a.doors[i][0]).putInt(a.doors[i][1]).putUTF(a.doorNames[i]);
        }
        if (!held) {
            map.putInt(a.blob.length).put(a.blob);
        }
        c.send(map);
        if (door) { // after a door or portal: the client steps the hero off it
            c.send(new Msg(0x02001002));
        }
        for (Thing t : things) {
            if (t.area == h.area && t.diedAt == 0) {
                c.send(spawn(t));
            }
        }
        for (Client o : clients) {
            if (o != c && o.hero != null && o.hero.area == h.area) {
                c.send(spawn(o.hero));
            }
        }
        toArea(h.area, c, spawn(h));
        for (Part p : parts) {
            p.arrived(c, entering);
        }
    }

    /** 0x04001000: one record in the layout of its kind (Building, Actor2, Monster). */
    Msg spawn(Thing t) {
        Msg m = new Msg(0x04001000).put(t.sub).putLong(t.id).putInt(t.x).putInt(t.y).put(t.hostile ? 1 : 0);
        if (t.sub == 0) {
            m.put(0).put(0).put(0).putShort(0).putUTF(t.name); // faction, gender, job, type
            m.putInt(t.maxHp).putInt(t.hp).putInt(0).putInt(t.mp).putInt(t.mp).putInt(0); // hp, sp, mp
            m.put(0).put(t.hp > 0 ? 0 : 2).put(8).put(9).putUTF(t.codes); // colour, state, steps, idle
        } else if (t.sub == 1) {
            m.putUTF(t.name).putShort(t.look).putUTF("FFFF00");
        } else {
            m.putShort(0).putUTF(t.name).putShort(t.look);
            m.putInt(t.maxHp).putInt(t.hp).putInt(t.mp).putInt(t.mp);
            m.put(t.hp > 0 ? 0 : 2).put(4).put(t.hostile ? 0 : 2); // state, steps, badge ("!" on the NPC)
            if (t.look >= 1000) {
                m.putUTF("");
            }
        }
        return m;
    }

    private String npcForm(Thing npc, Thing h) {
        int monsters = 0;
        for (Thing t : things) {
            if (t.hostile && t.hp > 0 && t.area == h.area) {
                monsters++;
            }
        }
        Area a = areas[h.area];
        String text = "Chào " + h.name + "! Đây là " + a.name + ". Cửa bên kia dẫn tới " + a.doorNames[0]
                + ". Quanh đây còn " + monsters + " con thú dữ, ngươi còn " + h.hp + "/" + h.maxHp + " máu.";
        return "<form nm='npc' tl='" + xml(npc.name) + "' w='80%' h='124'>" + xml(text) + "<a cmd='s'>Tạm biệt</a></form>";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    // ---------------------------------------------------------------- the wire

    /** One connection: reads the client's frames and writes the server's (gaps/net.md §4.1). */
    final class Client implements Runnable {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private int sendSequence = 16364413;
        private int receiveSequence = 16364413;
        Thing hero;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int length = in.readUnsignedShort();
                    if (length == 0) {
                        continue;
                    }
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    receiveSequence = next(receiveSequence);
                    int key = ~(receiveSequence % 256) & 0xFF;
                    int sum = 0;
                    for (int i = 0; i < length; i++) {
                        frame[i] = (byte) ((~((key << 1) ^ frame[i]) - key) & 0xFF);
                    }
                    for (int i = 1; i < length; i++) {
                        sum += frame[i];
                    }
                    if (frame[0] != (byte) sum) {
                        break;
                    }
                    byte[] message = new byte[length - 1];
                    System.arraycopy(frame, 1, message, 0, message.length);
                    handle(this, message);
                }
            } catch (IOException e) {
            } finally {
                synchronized (GameServer.this) {
                    clients.remove(this);
                    if (hero != null) {
                        say(hero.name + "'s connection has closed");
                        leave(this);
                    }
                }
                close();
            }
        }

        /** Frame: length, checksum, flag byte (1 = gzip), message; all but the length encrypted. */
        synchronized void send(Msg m) {
            try {
                byte[] message = m.toByteArray();
                boolean packed = message.length > GZIP_OVER;
                if (packed) {
                    message = gzip(message);
                }
                byte[] plain = new byte[message.length + 1];
                plain[0] = (byte) (packed ? 1 : 0);
                System.arraycopy(message, 0, plain, 1, message.length);
                sendSequence = next(sendSequence);
                int key = ~(sendSequence % 256) & 0xFF;
                int sum = 0;
                byte[] frame = new byte[plain.length + 1];
                for (int i = 0; i < plain.length; i++) {
                    sum += plain[i];
                    frame[i + 1] = encrypt(plain[i], key);
                }
                frame[0] = encrypt((byte) sum, key);
                out.writeShort(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static int next(int sequence) {
        return sequence + 1 == Integer.MAX_VALUE ? 16364413 : sequence + 1;
    }

    private static byte encrypt(byte value, int key) {
        return (byte) ((key << 1) ^ (0xFF - ((value + key) & 0xFF)));
    }
}
