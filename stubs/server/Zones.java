/*
 * Part of the game server stand-in (see GameServer.java): the world streamed in zones, a wide plain
 * that the client never holds whole (gaps/map.md §1 jobs 11-12). A client built with jadVersion 0
 * shows it zone by zone (map mode 2), any other build as a sliding window of 3x3 zones (mode 1).
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/** The zone world: its map, its entry and the zones each client asks for as its hero walks on. */
final class Zones implements Part {

    /**
     * The world's index among the areas, and the size of a zone in cells: big enough that the zones
     * the window asks for lie off the screen until they have come.
     */
    static final int AREA = 2, ZONE = 24;

    private final GameServer server;
    /** The clients built with jadVersion 0, which show one zone at a time (the enter request says). */
    private final Map<GameServer.Client, Boolean> zoneByZone = new WeakHashMap<>();

    Zones(GameServer server) {
        this.server = server;
    }

    /**
     * The world: 4 x 4 zones with roads along their borders and a pond in each, save the one whose
     * door leads back to the village. Every zone has its pond at the same zone cells as that door,
     * so a door label laid out in every zone (map mode 2) never stands on open ground elsewhere.
     */
    static Area world() {
        Area a = new Area("m3", "Đồng Hoang", "Đồng cỏ mênh mông, đi mãi không hết.", 4 * ZONE, 4 * ZONE,
                new int[][] {{27, 27, 0, 3, 3}}, new String[] {"Làng Đá"});
        int last = 4 * ZONE - 1;
        for (int x = 0; x <= last; x++) {
            for (int y = 0; y <= last; y++) {
                int tile = GameServer.GRASS;
                if (a.doorAt(x, y) >= 0) {
                    tile = GameServer.DOOR;
                } else if (x == 0 || y == 0 || x == last || y == last) {
                    tile = GameServer.WALL;
                } else if (x % ZONE >= 3 && x % ZONE <= 4 && y % ZONE >= 3 && y % ZONE <= 4) {
                    tile = GameServer.WATER;
                } else if (x % ZONE == 0 || y % ZONE == 0) {
                    tile = GameServer.ROAD;
                }
                a.cells[x][y] = (short) tile;
            }
        }
        return a;
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        if (id == 0x01000000) {
            // The enter request (UTF name, byte jadVersion) stays the core's: only its build is read here.
            in.mark(0);
            in.readUTF();
            zoneByZone.put(c, in.available() > 0 && in.readByte() == 0);
            in.reset();
            return false;
        }
        if (id != 0x02000010) {
            return false;
        }
        // A zone the hero nears (mode 1) or steps into (mode 2): UTF world title, short zone id.
        String title = in.readUTF();
        int zone = in.readShort();
        int zones = server.areas[AREA].cells.length / ZONE;
        if (c.hero.area == AREA && title.equals(server.areas[AREA].key) && zone >= 0 && zone < zones * zones) {
            GameServer.say(c.hero.name + " asks for zone " + zone + " of " + server.areas[AREA].name);
            sendZone(c, zone);
            if (zoneByZone(c)) {
                c.send(new Msg(0x02001002)); // the zone change has ended
            }
        }
        return true;
    }

    boolean zoneByZone(GameServer.Client c) {
        return Boolean.TRUE.equals(zoneByZone.get(c));
    }

    /**
     * The entry (gaps/net.md 0x02001010): the map header, the world's geometry and door labels, then
     * the zone the hero stands in and, in mode 1, the other zones of the window around it.
     */
    void enter(GameServer.Client c) {
        Thing h = c.hero;
        Area a = server.areas[AREA];
        c.send(new Msg(0x02001001).putUTF(a.key).putUTF(a.name).putInt(0).putUTF(a.description)
                .putInt(h.x).putInt(h.y).putInt(AREA).putInt(-1));
        int size = a.cells.length;
        Msg geometry = new Msg().putInt(size).putInt(size).putInt(GameServer.TILE_W).putInt(GameServer.TILE_H)
                .putInt(GameServer.HEIGHT_STEP).putInt(ZONE).putInt(ZONE);
        int x = a.tileX(h.x, h.y), y = a.tileY(h.x, h.y);
        Msg m = new Msg(0x02001010).putUTF(a.key).putUTF(a.description).putUTF(a.name).putInt(h.x).putInt(h.y)
                .putInt(x).putInt(y).put(0).putInt(geometry.size()).put(geometry.toByteArray()).put(a.doors.length);
        for (int i = 0; i < a.doors.length; i++) {
            m.putInt(a.doors[i][0]).putInt(a.doors[i][1]).putUTF(a.doorNames[i]);
        }
        c.send(m);
        int zones = size / ZONE;
        boolean one = zoneByZone(c);
        GameServer.say(h.name + " enters " + a.name + " at cell " + x + "," + y
                + (one ? ", zone by zone (mode 2)" : ", a window of zones (mode 1)"));
        sendZone(c, x / ZONE * zones + y / ZONE);
        for (int zx = x / ZONE - 1; !one && zx <= x / ZONE + 1; zx++) {
            for (int zy = y / ZONE - 1; zy <= y / ZONE + 1; zy++) {
                if (zx >= 0 && zy >= 0 && zx < zones && zy < zones && (zx != x / ZONE || zy != y / ZONE)) {
                    sendZone(c, zx * zones + zy);
                }
            }
        }
    }

    /** 0x02001011: UTF title, short zone id, int length, the zone's cells as a gzipped map blob. */
    void sendZone(GameServer.Client c, int zone) {
        Area a = server.areas[AREA];
        int zones = a.cells.length / ZONE;
        Msg blob = new Msg().putUTF("MAP2").putInt(ZONE).putInt(ZONE);
        blob.putInt(GameServer.TILE_W).putInt(GameServer.TILE_H).putInt(GameServer.HEIGHT_STEP);
        for (int x = zone / zones * ZONE; x < zone / zones * ZONE + ZONE; x++) {
            for (int y = zone % zones * ZONE; y < zone % zones * ZONE + ZONE; y++) {
                blob.putShort(a.cells[x][y]).put(0);
            }
        }
        byte[] packed = GameServer.gzip(blob.toByteArray());
        c.send(new Msg(0x02001011).putUTF(a.key).putShort(zone).putInt(packed.length).put(packed));
        GameServer.say("sent zone " + zone + " of " + a.name);
    }
}
