/*
 * Part of the game server stand-in (see GameServer.java): fighting both ways. Hostile monsters near
 * a hero go for him and strike on the tick, the hero dies at 0 HP and revives in place or in the
 * village, the killed come back some seconds later, the attack mode lets the hero fight the
 * resident player, and the resident player now and then changes his look, titles and speed.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Fight implements Part {

    /** A hostile monster goes for a hero this many tiles away or nearer, within its home ground. */
    static final int NEAR = 3;
    /** Its home ground: as far from its home tile as it wanders. */
    static final int GROUND = 2;
    /** And strikes him from this many pixels, the hero's own reach (BASE_RANGE and two interact ranges). */
    static final int REACH = GameServer.BASE_RANGE + 10;
    /** How long the killed stay away, in milliseconds. */
    static final long COMEBACK = 8000;
    /** The resident player's looks, changed now and then (3-digit appearance codes). */
    static final String[] LOOKS = {GameServer.PLAYER_CODES, "002000000000", "003000000000"};

    private final GameServer s;
    /** What has stood on the maps (from the start, or seen on a tick): the killed among them come back. */
    private final List<Thing> all;
    /** Each client's attack mode (0x06000019): 0 peace, 1 other factions, 2 everyone. */
    private final Map<GameServer.Client, Integer> modes = new HashMap<>();
    private int look;
    private boolean hurried;
    private int shownHp;

    Fight(GameServer s) {
        this.s = s;
        this.all = new ArrayList<>(s.things);
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        switch (id) {
            case 0x03000005: // the death page: revive here
                if (c.hero.hp <= 0) {
                    revive(c);
                }
                return true;
            case 0x08000004: // revive in the village, or go back to it
                if (c.hero.hp <= 0) {
                    revive(c);
                }
                s.moveHero(c, 0, 4, 4, false);
                c.send(GameServer.line("Đã về " + s.areas[0].name + "."));
                return true;
            default:
                return false;
        }
    }

    /** Whether the hero of c may attack t beside the hostile: the resident player in mode 2. */
    boolean attackable(GameServer.Client c, Thing t) {
        // Every player here is of faction 0, so only mode 2 (everyone) lets the hero fight one.
        return t.sub == 0 && s.things.contains(t) && modes.getOrDefault(c, 0) == 2;
    }

    /** Keeps c's attack mode and marks the resident player attackable for it, or not. */
    void setMode(GameServer.Client c, int mode) {
        modes.put(c, mode);
        GameServer.say(c.hero.name + " takes attack mode " + mode);
        mark(c);
    }

    private void mark(GameServer.Client c) {
        for (Thing t : s.things) {
            if (t.sub == 0 && t.area == c.hero.area) {
                c.send(new Msg(0x04001008).putLong(t.id).put(attackable(c, t) ? 1 : 0));
            }
        }
    }

    @Override
    public void arrived(GameServer.Client c, boolean entering) {
        mark(c);
        Thing r = resident();
        if (r != null && r.area == c.hero.area) {
            for (Msg m : residentState(r)) {
                c.send(m);
            }
        }
    }

    @Override
    public void tick(long now) {
        for (Thing t : s.things) {
            if (!all.contains(t)) {
                all.add(t);
            }
        }
        for (Thing t : all) {
            if (t.diedAt > 0 && !s.things.contains(t) && now - t.diedAt > COMEBACK) {
                comeBack(t);
            }
        }
        for (GameServer.Client c : s.clients) {
            Thing h = c.hero;
            for (Thing t : s.things) {
                // A hero in flight (Travel) or on his ridden unit (Pets) is out of their reach.
                if (h != null && h.hp > 0 && !s.travel.flying(c) && !s.pets.rides(c) && t.sub == 2 && t.hostile && t.hp > 0 && t.area == h.area
                        && distance(t, h) <= NEAR && (chase(t, h) || pixels(t.x, t.y, h) <= REACH)) {
                    strike(c, t, h);
                }
            }
        }
        Thing r = resident();
        if (r != null && r.hp > 0 && (r.hp != shownHp || s.random.nextInt(6) == 0)) {
            if (r.hp == shownHp) {
                r.hp = Math.min(r.maxHp, r.hp + r.maxHp / 10); // he rests between fights
                if (s.random.nextBoolean()) {
                    look = (look + 1) % LOOKS.length;
                } else {
                    hurried = !hurried;
                }
            }
            shownHp = r.hp;
            GameServer.say(r.name + " looks " + LOOKS[look] + ", hp " + r.hp + (hurried ? ", hurries" : ""));
            for (Msg m : residentState(r)) {
                s.toArea(r.area, null, m);
            }
        }
    }

    private Thing resident() {
        for (Thing t : s.things) {
            if (t.sub == 0) {
                return t;
            }
        }
        return null;
    }

    /**
     * The resident player's look, titles and speed as they stand now: hurt, he shows his HP under
     * the subtitle and walks slowly; whole, he strolls or hurries (the title says so).
     */
    private Msg[] residentState(Thing r) {
        boolean hurt = r.hp < r.maxHp;
        return new Msg[] {new Msg(0x0400100B).putLong(r.id).putUTF(LOOKS[look]),
            new Msg(0x0400100D).putLong(r.id).putUTF(hurried && !hurt ? "Vội vã" : ""),
            new Msg(0x0400100C).putLong(r.id).putUTF(hurt ? "Máu " + r.hp + "/" + r.maxHp : ""),
            new Msg(0x0400100E).putLong(r.id).put(hurt ? 4 : hurried ? 12 : 8)};
    }

    /** Tiles between two things on one map (the larger of the two axes). */
    private int distance(Thing a, Thing b) {
        Area m = s.areas[a.area];
        return Math.max(Math.abs(m.tileX(a.x, a.y) - m.tileX(b.x, b.y)), Math.abs(m.tileY(a.x, a.y) - m.tileY(b.x, b.y)));
    }

    private static int pixels(int x, int y, Thing h) {
        return (int) Math.hypot(x - h.x, y - h.y);
    }

    /**
     * Steps t out of reach onto the free tile beside it nearest to h (not his own), within its home
     * ground; true if it now stands within reach.
     */
    private boolean chase(Thing t, Thing h) {
        Area a = s.areas[t.area];
        int bestX = -1, bestY = -1, best = pixels(t.x, t.y, h);
        for (int x = a.tileX(t.x, t.y) - 1; x <= a.tileX(t.x, t.y) + 1 && best > REACH; x++) {
            next:
            for (int y = a.tileY(t.x, t.y) - 1; y <= a.tileY(t.x, t.y) + 1; y++) {
                if (pixels(a.pixelX(x, y), a.pixelY(x, y), h) >= best || x == a.tileX(h.x, h.y) && y == a.tileY(h.x, h.y)
                        || Math.abs(x - t.homeX) > GROUND || Math.abs(y - t.homeY) > GROUND || !a.walkable(x, y) || a.doorAt(x, y) >= 0) {
                    continue;
                }
                for (Thing o : s.things) {
                    if (o != t && o.area == t.area && a.tileX(o.x, o.y) == x && a.tileY(o.x, o.y) == y) {
                        continue next;
                    }
                }
                bestX = x;
                bestY = y;
                best = pixels(a.pixelX(x, y), a.pixelY(x, y), h);
            }
        }
        if (bestX < 0) {
            return false;
        }
        t.x = a.pixelX(bestX, bestY);
        t.y = a.pixelY(bestX, bestY);
        s.toArea(t.area, null, new Msg(0x04001002).putLong(t.id).putInt(t.x).putInt(t.y));
        return best <= REACH;
    }

    /** Monster t hits hero h of client c: damage from its attack and his defence. */
    private void strike(GameServer.Client c, Thing t, Thing h) {
        int damage = Math.max(1, 2 * t.attack - h.defense + s.random.nextInt(t.attack / 2 + 1));
        h.hp = Math.max(0, h.hp - damage);
        GameServer.say(t.name + " hits " + h.name + " for " + damage + ", hp " + h.hp);
        s.toArea(h.area, null, new Msg(0x05001002).putLong(t.id).putLong(h.id));
        c.send(new Msg(0x05001001).putLong(t.id).put(0).putInt(damage));
        c.send(new Msg(0x03001002).putShort(h.hp).putInt(0).putInt(100)); // exp as at the enter
        s.toArea(h.area, c, new Msg(0x05001000).putLong(h.id).put(0).putInt(damage));
        s.toArea(h.area, c, new Msg(0x04001003).putLong(h.id).putShort(h.hp));
        s.battle.hit(t, h); // its effects, the poison, and on the battlefield the death counted
        if (h.hp == 0) {
            GameServer.say(h.name + " dies");
            c.send(new Msg(0x03001005).put(2));
            s.toArea(h.area, c, new Msg(0x04001005).putLong(h.id).put(2));
        }
    }

    private void revive(GameServer.Client c) {
        Thing h = c.hero;
        h.hp = h.maxHp;
        GameServer.say(h.name + " revives, hp " + h.hp);
        c.send(new Msg(0x03001002).putShort(h.hp).putInt(0).putInt(100));
        c.send(new Msg(0x03001005).put(0));
        s.toArea(h.area, c, new Msg(0x04001003).putLong(h.id).putShort(h.hp));
        s.toArea(h.area, c, new Msg(0x04001005).putLong(h.id).put(0));
    }

    /**
     * A killed thing stands again at home with full HP. The clients on its map get 0x04001010 for
     * their cache (zone 2 monsters, 0 players); one that no longer holds it asks with 0x01000021.
     */
    private void comeBack(Thing t) {
        t.hp = t.maxHp;
        t.diedAt = 0;
        t.at(s.areas, t.area, t.homeX, t.homeY);
        s.things.add(t);
        GameServer.say(t.name + " comes back");
        Msg m = new Msg(0x04001010).putLong(t.id).put(t.sub).putInt(t.x).putInt(t.y).put(0);
        if (t.sub == 2) {
            m.put(t.hostile ? 1 : 0).putInt(0).putInt(0); // no world position on these maps
        }
        s.toArea(t.area, null, m);
        s.toArea(t.area, null, new Msg(0x04001003).putLong(t.id).putShort(t.hp));
        for (GameServer.Client c : s.clients) {
            if (c.hero != null && c.hero.area == t.area && t.sub == 0) {
                mark(c);
            }
        }
    }
}
