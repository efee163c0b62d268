/*
 * Part of the game server stand-in (see GameServer.java): the forest as a battlefield (a timed round
 * with its counters, goal marker, world-map markers, countdown and status strip), the guide points
 * of every map, and what a hit shows: timed effects, effects on actors and buffs.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The battlefield round, guide points and hit effects. */
final class Battle implements Part {

    /** The battlefield: the forest, in the world map's sub-world of its own world-0 node. */
    static final int FIELD = 1;
    /** Kills that win the round. */
    static final int GOAL = 1;
    /** Buffs, each the id of its icon's UI sprite: the hero's fury after a hit, poison from a beast's. */
    static final short FURY = 301, POISON = 302;
    /** The streamed skill effect (0x07001008), built from the shipped effect motion SKILL_SOURCE. */
    static final int SKILL_EFFECT = 201, SKILL_SOURCE = 98;
    /** Effects of a hit: a spark on the ground, a flash on the target, the attacker's blow. */
    static final int SPARK = 0, FLASH = 3, BLOW = 100;

    private final GameServer server;
    /** The round's length in seconds (the system property battle.seconds makes it shorter for a trial or test). */
    private final int round = Integer.getInteger("battle.seconds", 90);
    private final Msg skillEffect;
    /** The beasts' lairs on the battlefield: tile x, y; each a node of its sub-world. */
    private final List<int[]> lairs = new ArrayList<>();
    private final Map<GameServer.Client, Round> rounds = new HashMap<>();
    private final List<Later> later = new ArrayList<>();
    private long nextEffect = 1;

    private static final class Round {
        final long end;
        int kills, deaths;

        Round(long end) {
            this.end = end;
        }
    }

    /** A message due later (a buff worn off, an effect taken away) to the map of `on`, or to the clients `to`. */
    private static final class Later {
        long due;
        final String key;
        final Thing on;
        final List<GameServer.Client> to;
        final Msg msg;

        Later(long due, String key, Thing on, List<GameServer.Client> to, Msg msg) {
            this.due = due;
            this.key = key;
            this.on = on;
            this.to = to;
            this.msg = msg;
        }
    }

    Battle(GameServer server) {
        this.server = server;
        this.skillEffect = skillEffect(Paths.get("src", "main", "assets", "res"));
        for (Thing t : server.things) {
            if (t.hostile && t.area == FIELD) {
                lairs.add(new int[] {t.homeX, t.homeY});
            }
        }
    }

    /** The world-map node of a map in its world (0x02001001): the battlefield is node 0 of its sub-world. */
    static int node(int area) {
        return area == FIELD ? 0 : area;
    }

    /** The world int of 0x02001001: -1 for world 0; the battlefield's sub-world is that of world-0 node FIELD. */
    static int world(int area) {
        return area == FIELD ? FIELD : -1;
    }

    /** Appends the sub-worlds of 0x02001004 after world 0: empty ones up to the battlefield's, then its own. */
    void worlds(Msg m) {
        for (int i = 0; i < FIELD; i++) {
            m.putShort(0);
        }
        m.putShort(1 + lairs.size()).putUTF(server.areas[FIELD].name).put(0).putShort(120).putShort(60).put(1);
        for (int i = 0; i < lairs.size(); i++) {
            m.putUTF("Hang thú " + (i + 1)).put(1).putShort(60 + 120 * i).putShort(150).put(0);
        }
        m.putShort(lairs.size());
        for (int i = 0; i < lairs.size(); i++) {
            m.putShort(120).putShort(60).putShort(60 + 120 * i).putShort(150);
        }
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) {
        if (id != 0x01000030) {
            return false;
        }
        // A countdown ran out: it ends the round; the client repeats it each frame until its timers clear.
        Round r = rounds.remove(c);
        c.send(new Msg(0x01001003));
        if (r != null) {
            String result = "Hết giờ! Hạ " + r.kills + ", ngã " + r.deaths + ": " + (r.kills >= GOAL ? "thắng" : "thua") + ".";
            c.send(GameServer.line(result));
            c.send(new Msg(0x26010002));
            GameServer.say("timer expired, battle over for " + c.hero.name + ": " + result);
        }
        return true;
    }

    @Override
    public void arrived(GameServer.Client c, boolean entering) {
        Thing h = c.hero;
        Area a = server.areas[h.area];
        if (entering) {
            c.send(skillEffect);
            GameServer.say("effect data " + SKILL_EFFECT + " sent");
        }
        // Guide points: kind 0 a door, 1 the NPC, 2 a portal.
        List<int[]> points = new ArrayList<>();
        for (int[] d : a.doors) {
            points.add(new int[] {d[0], d[1], 0});
        }
        for (Thing t : server.things) {
            if (t.area == h.area && (t.sub == 1 || t.sub == 2 && !t.hostile)) {
                points.add(new int[] {a.tileX(t.x, t.y), a.tileY(t.x, t.y), t.sub == 1 ? 2 : 1});
            }
        }
        Msg m = new Msg(0x0C001001).putShort(points.size());
        for (int[] p : points) {
            m.put(p[0]).put(p[1]).put(p[2]);
        }
        c.send(m);
        GameServer.say(points.size() + " guide points on " + a.name);
        Round r = rounds.get(c);
        if (h.area == FIELD && r == null) {
            r = new Round(System.currentTimeMillis() + round * 1000L);
            rounds.put(c, r);
            counters(c, r);
            goal(c);
            // The strip (type sm) holds input back until the next module-1 message: the countdown.
            c.send(new Msg(0x01001000).putUTF("<form type='sm' nm='bf' lc='" + round + "'>Chiến trường: hạ " + GOAL
                    + " thú dữ trước khi hết giờ!</form>"));
            c.send(new Msg(0x01001002).put(1).putUTF(a.name).putInt(round));
            GameServer.say("battle starts for " + h.name + ", " + round + " s, goal " + GOAL + " kill(s)");
        } else if (h.area != FIELD && r != null) {
            rounds.remove(c);
            c.send(new Msg(0x01001003));
            c.send(new Msg(0x26010001));
            GameServer.say(h.name + " left the battlefield, round dropped");
        }
    }

    @Override
    public void tick(long now) {
        for (GameServer.Client c : new ArrayList<>(rounds.keySet())) {
            if (server.clients.contains(c)) {
                counters(c, rounds.get(c));
            } else {
                rounds.remove(c);
            }
        }
        for (Later l : new ArrayList<>(later)) {
            if (l.due <= now) {
                later.remove(l);
                if (l.on != null) {
                    server.toArea(l.on.area, null, l.msg);
                } else {
                    for (GameServer.Client c : l.to) {
                        if (server.clients.contains(c)) {
                            c.send(l.msg);
                        }
                    }
                }
                if (l.key != null) {
                    GameServer.say("buff " + l.key + " wore off");
                }
            }
        }
    }

    /** A blow that landed (t.hp already lowered): its effects and buffs, and the round's counters. */
    void hit(Thing by, Thing t) {
        long now = System.currentTimeMillis();
        long spark = nextEffect++, flash = nextEffect++;
        server.toArea(t.area, null, new Msg(0x25010000).put(0).putLong(spark).putInt(SPARK).putInt(t.x).putInt(t.y));
        server.toArea(t.area, null, new Msg(0x25010000).put(1).putLong(t.id).putLong(flash).put(0).putInt(SKILL_EFFECT));
        // The effects are taken away where they were shown, also from a hero who has left the map since.
        List<GameServer.Client> shown = new ArrayList<>();
        for (GameServer.Client c : server.clients) {
            if (c.hero != null && c.hero.area == t.area) {
                shown.add(c);
            }
        }
        later.add(new Later(now + 3000, null, null, shown, new Msg(0x25010001).putLong(spark)));
        later.add(new Later(now + 3000, null, null, shown, new Msg(0x25010001).putLong(flash)));
        server.toArea(t.area, null, new Msg(0x0400100F).putLong(t.id).putShort(FLASH));
        server.toArea(t.area, null, new Msg(0x07001001).putLong(by.id).putLong(t.id).put(BLOW));
        GameServer.say("effects of " + by.name + "'s hit on " + t.name + " (" + t.hp + " hp left)");
        if (by.sub == 0) {
            buff(by, FURY, now);
        } else if (by.hostile && t.sub == 0) {
            buff(t, POISON, now);
        }
        for (GameServer.Client c : server.clients) {
            Round r = rounds.get(c);
            if (r == null || t.hp > 0) {
                continue;
            }
            if (c.hero == by && t.hostile) {
                r.kills++;
                goal(c);
            } else if (c.hero == t) {
                r.deaths++;
            } else {
                continue;
            }
            counters(c, r);
            GameServer.say(c.hero.name + " has " + r.kills + " kill(s), " + r.deaths + " death(s)");
        }
    }

    /** Puts a buff on t for six seconds, or lengthens the one it has. */
    private void buff(Thing t, short buff, long now) {
        String key = t.id + "/" + buff;
        for (Later l : later) {
            if (key.equals(l.key)) {
                l.due = now + 6000;
                return;
            }
        }
        server.toArea(t.area, null, new Msg(0x07001002).putLong(t.id).putShort(buff));
        later.add(new Later(now + 6000, key, t, null, new Msg(0x07001003).putLong(t.id).putShort(buff)));
        GameServer.say("buff " + buff + " on " + t.name + " for 6 s");
    }

    /** 0x26010000: seconds left, the round's length, kills, deaths. */
    private void counters(GameServer.Client c, Round r) {
        int left = (int) Math.max(0, (r.end - System.currentTimeMillis()) / 1000);
        c.send(new Msg(0x26010000).putInt(left).putInt(round).putInt(r.kills).putInt(r.deaths));
    }

    /** The goal marker at the first lair whose beast lives, and the lairs' markers on the world map. */
    private void goal(GameServer.Client c) {
        int goal = -1;
        Msg markers = new Msg(0x26010004).putShort(lairs.size());
        for (int i = 0; i < lairs.size(); i++) {
            int[] lair = lairs.get(i);
            boolean held = false;
            for (Thing t : server.things) {
                held |= t.hostile && t.area == FIELD && t.hp > 0 && t.homeX == lair[0] && t.homeY == lair[1];
            }
            if (held && goal < 0) {
                goal = i;
            }
            // -1 held by its beast, 0 the goal, 1 cleared.
            markers.putUTF(FIELD + "-" + (i + 1)).put(!held ? 1 : goal == i ? 0 : -1);
        }
        int[] at = lairs.get(Math.max(0, goal));
        c.send(new Msg(0x26010003).put(1).putInt(at[0]).putInt(at[1]));
        c.send(markers);
        GameServer.say("goal at tile " + at[0] + "," + at[1]);
    }

    /** 0x07001008 for SKILL_EFFECT: the shipped effect tiles and frames, motion SKILL_SOURCE, the effect sheet. */
    private static Msg skillEffect(Path res) {
        try {
            DataInputStream motions = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(res.resolve("motion2.dat"))));
            motions.readInt();
            short[] motion = null;
            for (int i = 0; i <= SKILL_SOURCE; i++) {
                motion = new short[motions.readInt()];
                for (int j = 0; j < motion.length; j++) {
                    motion[j] = motions.readShort();
                }
            }
            Msg m = new Msg(0x07001008).putShort(SKILL_EFFECT).put(Files.readAllBytes(res.resolve("tile2.dat")))
                    .put(Files.readAllBytes(res.resolve("frame2.dat"))).putInt(1).putInt(motion.length);
            for (short frame : motion) {
                m.putShort(frame);
            }
            return m.put(Files.readAllBytes(res.resolve("p.png")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
