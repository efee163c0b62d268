/*
 * Part of the game server stand-in (see GameServer.java): travel. The world map's search flies the
 * hero to a place (path mode), a far tap gets the server's route, and a map the client keeps in its
 * map history is not sent again. It also holds the wide plain whose fence is too long for the
 * client's own path search.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Search and flight, server routes and the map history of each client. */
final class Travel implements Part {

    /** The plain's index among the areas. */
    static final int PLAIN = 3;

    private final GameServer server;
    /** Per client, the keys of the maps its map history holds. */
    private final Map<GameServer.Client, Set<String>> held = new WeakHashMap<>();
    /** Per flying client, where he lands: {map, x, y, how near the way ends to the place}. */
    private final Map<GameServer.Client, int[]> flights = new WeakHashMap<>();

    Travel(GameServer server) {
        this.server = server;
    }

    /**
     * The plain: 40 x 40 cells split by a fence that leaves only a gap at its far end, so a cell
     * just over the fence is more than the client's 500 search steps away.
     */
    static Area plain() {
        Area a = new Area("m4", "Thảo Nguyên", "Thảo nguyên rộng, một hàng rào dài chia đôi.", 40, 40,
                new int[][] {{36, 2, 0, 8, 6}}, new String[] {"Làng Đá"});
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                int tile = GameServer.GRASS;
                if (a.doorAt(x, y) >= 0) {
                    tile = GameServer.DOOR;
                } else if (x == 0 || y == 0 || x == 39 || y == 39 || x == 20 && y < 36) {
                    tile = GameServer.WALL;
                }
                a.cells[x][y] = (short) tile;
            }
        }
        a.blob = GameServer.mapBlob(a);
        return a;
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        Thing h = c.hero;
        switch (id) {
            case 0x0200000B: { // the world map's search form: UTF "k=<place>"
                String text = in.readUTF();
                search(c, text.substring(text.indexOf('=') + 1).trim());
                return true;
            }
            case 0x28000000: { // the flight has ended
                int[] to = flights.remove(c);
                if (to == null) {
                    return true;
                }
                GameServer.say(h.name + " lands on " + server.areas[to[0]].name + " at cell " + to[1] + "," + to[2]);
                if (to[0] != h.area) {
                    server.moveHero(c, to[0], to[1], to[2]);
                    return true;
                }
                Area a = server.areas[h.area];
                h.x = a.pixelX(to[1], to[2]);
                h.y = a.pixelY(to[1], to[2]);
                server.toArea(h.area, c, new Msg(0x04001002).putLong(h.id).putInt(h.x).putInt(h.y));
                if (h.area == Zones.AREA && server.zones.zoneByZone(c)) {
                    // In mode 2 the client waits for the zone it landed in.
                    server.zones.sendZone(c, to[1] / Zones.ZONE * (a.cells.length / Zones.ZONE) + to[2] / Zones.ZONE);
                    c.send(new Msg(0x02001002));
                }
                return true;
            }
            case 0x03000000: { // in flight the hero passes over anything: the position is taken as it is
                if (!flights.containsKey(c)) {
                    return false;
                }
                h.x = in.readInt();
                h.y = in.readInt();
                server.log(h);
                return true;
            }
            case 0x03000009: { // the client's own path search failed: short hp, maxHp, mp, maxMp, short x, short y
                in.skipBytes(8);
                Area a = server.areas[h.area];
                int x = in.available() < 4 ? -1 : in.readShort(), y = x < 0 ? -1 : in.readShort();
                // Zone worlds are left out: there the client's cells are those of its window.
                List<int[]> way = h.area == Zones.AREA ? null : route(a, a.tileX(h.x, h.y), a.tileY(h.x, h.y), x, y, 0);
                GameServer.say(h.name + " asks the way to cell " + x + "," + y + " of " + a.name
                        + (way == null ? ": none" : ": " + way.size() + " steps"));
                if (way == null) {
                    c.send(GameServer.line("Không có đường tới đó."));
                    return true;
                }
                Msg m = new Msg(0x0300100A).putInt(way.size());
                for (int[] step : way) {
                    m.putShort(step[0]).putShort(step[1]);
                }
                c.send(m);
                return true;
            }
            case 0x02000006: { // the map history after a map header: byte n, n x UTF key
                Set<String> keys = new HashSet<>();
                for (int n = in.readByte(); n > 0; n--) {
                    keys.add(in.readUTF());
                }
                held.put(c, keys);
                GameServer.say(h.name + "'s map history holds " + keys);
                return true;
            }
            case 0x02000007: { // a map the history had lost: UTF key
                String key = in.readUTF();
                for (Area a : server.areas) {
                    if (a.key.equals(key) && a.blob != null) {
                        GameServer.say("sent 0x02001013, map " + key + " again, not in the history");
                        c.send(new Msg(0x02001013).putInt(a.blob.length).put(a.blob));
                        c.send(new Msg(0x02001002));
                        held(c).add(key);
                        for (Thing t : server.things) {
                            if (t.area == h.area && t.diedAt == 0) {
                                c.send(server.spawn(t));
                            }
                        }
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Whether c's hero is in flight: above the ground, out of the monsters' reach. */
    boolean flying(GameServer.Client c) {
        return flights.containsKey(c);
    }

    private Set<String> held(GameServer.Client c) {
        return held.computeIfAbsent(c, k -> new HashSet<>());
    }

    /**
     * Whether the client's map history holds the map, so that its header (0x02001014) goes without
     * it; from now on the client holds it.
     */
    boolean holds(GameServer.Client c, String key) {
        boolean has = !held(c).add(key);
        GameServer.say("sent " + (has ? "0x02001014, map " + key + " from the client's history" : "0x02001000, map " + key));
        return has;
    }

    /**
     * Finds a map or a thing by name and flies the hero there: 0x28001000 (path mode on), then
     * 0x28001001 with the way on his map. A place on another map is reached by the door that leads
     * there; landing (0x28000000) takes him over.
     */
    private void search(GameServer.Client c, String place) {
        Thing h = c.hero;
        int[] to = null;
        for (int i = 0; i < server.areas.length && to == null; i++) {
            if (server.areas[i].name.equalsIgnoreCase(place)) {
                to = new int[] {i, server.areas[i].cells.length >> 1, server.areas[i].cells[0].length >> 1, 0};
                for (Area a : server.areas) {
                    for (int[] d : a.doors) {
                        if (d[2] == i) {
                            to = new int[] {i, d[3], d[4], 0};
                        }
                    }
                }
            }
        }
        for (Thing t : server.things) {
            if (to == null && t.name.equalsIgnoreCase(place) && t.diedAt == 0) {
                Area a = server.areas[t.area];
                to = new int[] {t.area, a.tileX(t.x, t.y), a.tileY(t.x, t.y), 1};
                List<int[]> beside = route(a, to[1], to[2], to[1], to[2], 1);
                if (t.area != h.area && beside != null && !beside.isEmpty()) {
                    to[1] = beside.get(0)[0];
                    to[2] = beside.get(0)[1];
                }
            }
        }
        Area a = server.areas[h.area];
        int x = a.tileX(h.x, h.y), y = a.tileY(h.x, h.y);
        List<int[]> way = null;
        if (to != null && to[0] == h.area) {
            way = route(a, x, y, to[1], to[2], to[3]);
        } else if (to != null) {
            // Another map: to the door or the portal that leads there, or where he stands.
            int[] exit = {x, y, 0};
            for (int[] d : a.doors) {
                exit = d[2] == to[0] ? new int[] {d[0], d[1], 2} : exit; // beside its 2 x 2 cells
            }
            for (Thing t : server.things) {
                exit = t.area == h.area && t.sub == 1 && t.toArea == to[0] ? new int[] {a.tileX(t.x, t.y), a.tileY(t.x, t.y), 1} : exit;
            }
            way = route(a, x, y, exit[0], exit[1], exit[2]);
        }
        GameServer.say(h.name + " searches \"" + place + "\": "
                + (way == null ? "not found" : "flies " + way.size() + " cells to " + server.areas[to[0]].name));
        if (way == null) {
            c.send(GameServer.line("Không tìm thấy nơi \"" + place + "\"."));
            return;
        }
        if (to[0] == h.area) {
            int[] last = way.isEmpty() ? new int[] {x, y} : way.get(way.size() - 1);
            to[1] = last[0];
            to[2] = last[1];
        }
        flights.put(c, to);
        c.send(new Msg(0x28001000).putLong(h.id).put(1));
        Msg m = new Msg(0x28001001).putInt(way.size());
        for (int i = 0; i < way.size(); i++) {
            // Up to 50 px over the ground, rising after the start and sinking before the end.
            m.putInt(way.get(i)[0]).putInt(way.get(i)[1]).put(Math.min(50, 12 * Math.min(i + 1, way.size() - i)));
        }
        c.send(m);
    }

    /**
     * The cells from (x, y) to the goal, the start left out, stepping to the four cells that share
     * an edge over open ground that is no door: the shortest way (breadth first). With near above 0
     * the way ends that near the goal, not on it. Null when there is none.
     */
    private static List<int[]> route(Area a, int x, int y, int goalX, int goalY, int near) {
        int w = a.cells.length, hi = a.cells[0].length;
        if (x < 0 || y < 0 || x >= w || y >= hi) {
            return null;
        }
        int[] from = new int[w * hi];
        Arrays.fill(from, -1);
        ArrayDeque<Integer> open = new ArrayDeque<>();
        open.add(x * hi + y);
        from[x * hi + y] = x * hi + y;
        while (!open.isEmpty()) {
            int cell = open.poll();
            int cx = cell / hi, cy = cell % hi;
            if (Math.abs(cx - goalX) <= near && Math.abs(cy - goalY) <= near && (cx != goalX || cy != goalY || near == 0)) {
                List<int[]> way = new ArrayList<>();
                for (; cell != x * hi + y; cell = from[cell]) {
                    way.add(0, new int[] {cell / hi, cell % hi});
                }
                return way;
            }
            int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] s : steps) {
                int nx = cx + s[0], ny = cy + s[1];
                boolean end = near == 0 && nx == goalX && ny == goalY; // a door only as the end of a walk
                if (a.walkable(nx, ny) && (a.doorAt(nx, ny) < 0 || end) && from[nx * hi + ny] < 0) {
                    from[nx * hi + ny] = cell;
                    open.add(nx * hi + ny);
                }
            }
        }
        return null;
    }
}
