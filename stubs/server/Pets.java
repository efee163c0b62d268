/*
 * Part of the game server stand-in (see GameServer.java): pets, the party, the ridden unit and
 * transformation, each kept per connected player and answered from that state.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The hero's pet, his party, the unit he rides and his form. */
final class Pets implements Part {

    /** The pet's look: monster group 1, the small beast of the shipped data. */
    static final short PET_LOOK = 1;
    /** How long a party member stays at least before he may leave on his own. */
    static final long MEMBER_STAYS = 60000;

    /** What the stand-in holds for one player. */
    static final class Own {
        Thing pet;
        Thing petTarget;
        boolean petStays, petPending;
        int petKills;
        Thing unit;
        boolean transformed;
        final List<Thing> party = new ArrayList<>();
        final Map<Thing, Long> joined = new HashMap<>();
    }

    private final GameServer server;
    private final Map<GameServer.Client, Own> owns = new HashMap<>();
    private long nextId = 2000001;

    Pets(GameServer server) {
        this.server = server;
    }

    private Own own(GameServer.Client c) {
        return owns.computeIfAbsent(c, k -> new Own());
    }

    /** Whether c's hero rides his unit. */
    boolean rides(GameServer.Client c) {
        Own o = owns.get(c);
        return o != null && o.unit != null;
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        Thing h = c.hero;
        Own o = own(c);
        switch (id) {
            case 0x03000000: // the hero's first report after a map change: he stands in the world again
                if (o.petPending && o.pet != null) {
                    o.petPending = false;
                    server.toArea(h.area, null, petRecord(o.pet, h));
                }
                return false;
            case 0x20000000: { // summon the pet
                if (o.pet == null) {
                    o.pet = new Thing(nextId++, 2, "Cún Con", false, PET_LOOK, "").stats(50, 8, 2);
                    o.petKills = 0;
                }
                o.pet.area = h.area;
                o.petTarget = null;
                o.petStays = false;
                GameServer.say(h.name + " summons his pet " + o.pet.name + " (" + o.pet.id + ")");
                server.toArea(h.area, null, petRecord(o.pet, h));
                return true;
            }
            case 0x20000001: // dismiss the pet
                if (o.pet != null) {
                    GameServer.say(h.name + " dismisses his pet " + o.pet.name);
                    server.toArea(h.area, null, new Msg(0x20001002).putLong(o.pet.id));
                    o.pet = null;
                    o.petTarget = null;
                }
                return true;
            case 0x2000000E: { // the pet attacks: long target, empty when nothing is selected
                Thing t = in.available() < 8 ? null : server.find(in.readLong());
                if (o.pet == null || t == null || t.area != h.area || !t.hostile || t.hp <= 0) {
                    GameServer.say(h.name + "'s pet has nothing to attack");
                    c.send(GameServer.line("Thú nuôi không có mục tiêu để đánh."));
                    return true;
                }
                GameServer.say(h.name + "'s pet attacks " + t.name + " (" + t.id + ")");
                o.petTarget = t;
                o.petStays = false;
                server.toArea(h.area, null, new Msg(0x0C001000).putLong(o.pet.id).put(2));
                petHit(c, o);
                return true;
            }
            case 0x20000010: // the pet follows its owner again
                if (o.pet != null) {
                    GameServer.say(h.name + "'s pet follows him");
                    o.petTarget = null;
                    o.petStays = false;
                    server.toArea(h.area, null, new Msg(0x20001003).putLong(o.pet.id));
                    server.toArea(h.area, null, new Msg(0x0C001000).putLong(o.pet.id).put(0));
                }
                return true;
            case 0x20000011: // the pet comes to its owner's side and stays there
                if (o.pet != null) {
                    GameServer.say(h.name + "'s pet stays");
                    o.petTarget = null;
                    o.petStays = true;
                    server.toArea(h.area, null, new Msg(0x20001003).putLong(o.pet.id));
                    server.toArea(h.area, null, new Msg(0x0C001000).putLong(o.pet.id).put(1));
                }
                return true;
            case 0x23000001: // party: UTF "<action>:<player id>", 1 invites him, 2 sends him away
                party(c, o, in.readUTF());
                return true;
            case 0x15000008: // ride
                if (o.unit != null) {
                    c.send(GameServer.line("Ngươi đang cưỡi rồi."));
                    return true;
                }
                o.unit = new Thing(nextId++, 3, "Ngựa của " + h.name, false, (short) 0, "002000000000").stats(150, 14, 6);
                o.unit.area = h.area;
                o.unit.x = h.x;
                o.unit.y = h.y;
                GameServer.say(h.name + " mounts " + o.unit.name + " (" + o.unit.id + ")");
                sendUnit(c, o.unit);
                return true;
            case 0x15000001: { // the ridden unit moved: int x, int y
                int x = in.readInt();
                int y = in.readInt();
                Area a = server.areas[h.area];
                if (o.unit != null && a.walkable(a.tileX(x, y), a.tileY(x, y))) {
                    o.unit.x = x;
                    o.unit.y = y;
                    GameServer.say(o.unit.name + " at " + x + "," + y + " on " + a.name);
                    server.toArea(h.area, c, new Msg(0x04001002).putLong(o.unit.id).putInt(x).putInt(y));
                }
                return true;
            }
            case 0x15000002: { // the ridden unit attacks: long target, empty when nothing is selected
                Thing t = in.available() < 8 ? null : server.find(in.readLong());
                if (o.unit != null && t != null && t.area == h.area && t.hostile && t.hp > 0) {
                    hit(h.area, o.unit, t);
                    GameServer.say(o.unit.name + " attacks " + t.name + ", " + t.hp + " HP left");
                }
                return true;
            }
            case 0x1500000E: { // the ridden unit stands on a door: byte door index
                int door = in.readByte();
                Area a = server.areas[h.area];
                // The unit reports where it stands at most once a second: its last place lies near the door.
                if (o.unit != null && door >= 0 && door < a.doors.length
                        && Math.abs(a.tileX(o.unit.x, o.unit.y) - a.doors[door][0]) <= 2 && Math.abs(a.tileY(o.unit.x, o.unit.y) - a.doors[door][1]) <= 2) {
                    GameServer.say(o.unit.name + " takes the door to " + a.doorNames[door]);
                    server.toArea(h.area, c, new Msg(0x04001001).putLong(o.unit.id));
                    int[] d = a.doors[door];
                    server.moveHero(c, d[2], d[3], d[4]);
                } else {
                    c.send(new Msg(0x02001002));
                }
                return true;
            }
            case 0x15000000: // get down from the unit
                if (o.unit != null) {
                    GameServer.say(h.name + " gets down from " + o.unit.name);
                    h.x = o.unit.x;
                    h.y = o.unit.y;
                    server.toArea(h.area, null, new Msg(0x04001001).putLong(o.unit.id));
                    server.toArea(h.area, null, new Msg(0x04001005).putLong(h.id).put(0));
                    c.send(new Msg(0x03001001).putInt(h.x).putInt(h.y).put(1));
                    server.toArea(h.area, c, new Msg(0x04001002).putLong(h.id).putInt(h.x).putInt(h.y));
                    o.unit = null;
                    o.petPending = true;
                    server.log(h);
                }
                c.send(GameServer.line("Ngươi đã xuống."));
                return true;
            case 0x17000000: // transform, or take the own form back
                o.transformed = !o.transformed;
                GameServer.say(h.name + (o.transformed ? " transforms" : " takes his own form back"));
                server.toArea(h.area, null, new Msg(0x17001000).putLong(h.id).put(o.transformed ? 1 : 0).put(1));
                return true;
            default:
                return false;
        }
    }

    /** 0x20001000: the pet's record; spriteIds below 1000 carry no params. */
    private static Msg petRecord(Thing pet, Thing owner) {
        return new Msg(0x20001000).putLong(pet.id).putLong(owner.id).putShort(1).putUTF(pet.name).putShort(pet.look).putInt(0x55FF55);
    }

    /** The unit record of PlayerUnit.load after its id and position. */
    private static Msg unitRecord(Msg m, Thing u) {
        m.putLong(u.id).putInt(u.x).putInt(u.y).put(0).put(0).putShort(0).putUTF(u.name).putShort(0);
        return m.putInt(u.maxHp).putInt(u.hp).putInt(u.attack).putInt(u.defense).put(8).putUTF(u.codes);
    }

    /** Puts the hero on his unit: his riding state, the unit he controls, its trail. */
    private void sendUnit(GameServer.Client c, Thing u) {
        Thing h = c.hero;
        c.send(new Msg(0x03001005).put(12));
        c.send(unitRecord(new Msg(0x15001000), u));
        c.send(new Msg(0x15001001).putLong(u.id).put(3));
        server.toArea(h.area, c, new Msg(0x04001005).putLong(h.id).put(12));
        server.toArea(h.area, c, unitRecord(new Msg(0x04001000).put(3), u));
    }

    private void party(GameServer.Client c, Own o, String text) {
        Thing h = c.hero;
        int colon = text.indexOf(':');
        Thing p = colon < 0 ? null : server.find(Long.parseLong(text.substring(colon + 1)));
        String action = colon < 0 ? "" : text.substring(0, colon);
        if (action.equals("1")) {
            if (p == null || p == h || p.sub != 0 || p.area != h.area || o.party.contains(p)) {
                GameServer.say(h.name + " invites nobody into his party");
                c.send(GameServer.line("Không mời được người này."));
                return;
            }
            GameServer.say(h.name + " invites " + p.name + ", who joins his party");
            o.party.add(p);
            o.joined.put(p, System.currentTimeMillis());
            c.send(new Msg(0x0A001001).putLong(p.id).putUTF(p.name).putInt(p.area).putInt(0).putInt(p.x).putInt(p.y)
                    .putShort(p.hp).putUTF(p.codes));
            c.send(new Msg(0x0A001004).putLong(h.id)); // the one who invited leads
            c.send(new Msg(0x0A001005).putLong(p.id).putInt(1));
            c.send(GameServer.line(p.name + " đã vào đội."));
        } else if (action.equals("2") && p != null && o.party.contains(p)) {
            GameServer.say(h.name + " sends " + p.name + " out of his party");
            leave(c, o, p);
        } else {
            c.send(GameServer.line("Không có ai như vậy trong đội."));
        }
    }

    private void leave(GameServer.Client c, Own o, Thing p) {
        o.party.remove(p);
        o.joined.remove(p);
        c.send(new Msg(0x0A001002).putLong(p.id));
        c.send(GameServer.line(p.name + " đã rời đội."));
        if (o.party.isEmpty()) {
            GameServer.say(c.hero.name + "'s party ends");
            c.send(new Msg(0x0A001003));
        }
    }

    /** One blow of attacker on t, seen by everyone on the map; a kill takes t off it. */
    private void hit(int area, Thing attacker, Thing t) {
        t.hp = Math.max(0, t.hp - Math.max(1, attacker.attack - t.defense));
        server.toArea(area, null, new Msg(0x05001002).putLong(attacker.id).putLong(t.id));
        server.toArea(area, null, new Msg(0x04001003).putLong(t.id).putShort(t.hp));
        if (t.hp == 0) {
            server.toArea(area, null, new Msg(0x04001005).putLong(t.id).put(2));
            t.diedAt = System.currentTimeMillis();
        }
    }

    private void petHit(GameServer.Client c, Own o) {
        Thing t = o.petTarget;
        hit(c.hero.area, o.pet, t);
        GameServer.say(o.pet.name + " bites " + t.name + ", " + t.hp + " HP left");
        if (t.hp == 0) {
            // Each kill the pet makes earns it a rank in its name.
            o.petTarget = null;
            o.petKills++;
            o.pet = new Thing(o.pet.id, 2, "Cún Con ★" + o.petKills, false, PET_LOOK, "").stats(50, 8 + o.petKills, 2);
            o.pet.area = c.hero.area;
            GameServer.say("the pet is now called " + o.pet.name);
            server.toArea(c.hero.area, null, new Msg(0x20001004).putLong(o.pet.id).putUTF(o.pet.name));
        }
    }

    @Override
    public void tick(long now) {
        owns.keySet().retainAll(server.clients);
        for (Map.Entry<GameServer.Client, Own> e : owns.entrySet()) {
            GameServer.Client c = e.getKey();
            Own o = e.getValue();
            if (c.hero == null) {
                continue;
            }
            if (o.pet != null && o.petTarget != null) {
                if (o.petTarget.area == c.hero.area && o.petTarget.hp > 0) {
                    petHit(c, o);
                } else {
                    o.petTarget = null;
                }
            }
            if (o.pet != null && server.random.nextInt(8) == 0) {
                String text = o.petTarget != null ? "Gâu! Cắn nó!" : o.petStays ? "Em đợi ở đây." : "Gâu gâu!";
                server.toArea(c.hero.area, null, new Msg(0x20001005).putLong(o.pet.id).putUTF(text));
            }
            for (Thing p : new ArrayList<>(o.party)) {
                if (now - o.joined.get(p) > MEMBER_STAYS && server.random.nextInt(20) == 0) {
                    GameServer.say(p.name + " leaves " + c.hero.name + "'s party");
                    leave(c, o, p);
                }
            }
        }
    }

    @Override
    public void arrived(GameServer.Client c, boolean entering) {
        Thing h = c.hero;
        if (entering) {
            owns.put(c, new Own());
        }
        Own o = own(c);
        if (o.unit != null) {
            o.unit.area = h.area;
            o.unit.x = h.x;
            o.unit.y = h.y;
            sendUnit(c, o.unit);
        }
        if (o.pet != null) {
            // The client takes its own pet only once it stands in the world again.
            o.pet.area = h.area;
            o.petTarget = null;
            o.petPending = true;
        }
        if (o.transformed) {
            server.toArea(h.area, c, new Msg(0x17001000).putLong(h.id).put(1).put(1));
        }
        for (Map.Entry<GameServer.Client, Own> e : owns.entrySet()) {
            Thing other = e.getKey().hero;
            if (e.getKey() != c && other != null && other.area == h.area && e.getValue().pet != null) {
                c.send(petRecord(e.getValue().pet, other));
            }
        }
    }
}
