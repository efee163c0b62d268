/*
 * Part of the game server stand-in (see GameServer.java): skills, items, the bag and the shop, and
 * the pages the shortcut commands ask for (character, friends, quests, guild, a look at the
 * target, a player's details, network speed). Every page is built from the stand-in's own world.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The heroes' skills, bags and gold, the shop's stock, and what the shortcut commands show. */
final class Items implements Part {

    static final int MAX_MP = 60;
    static final int START_GOLD = 30, GOLD_PER_KILL = 10, WOLVES_TO_KILL = 2;
    static final String WOLF = "Sói Xám";

    /** A skill or an item, written as the ItemDef record the client reads (ItemDef.read). */
    static final class Def {
        final String id, name;
        final int icon, target, slot, castSeconds, cooldown, mp, power, effect, price;

        /** target: 0 the user, 2 the selected monster; slot 0 keeps an item off the bar. */
        Def(String id, String name, int icon, int target, int slot, int castSeconds, int cooldown, int mp, int power,
                int effect, int price) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.target = target;
            this.slot = slot;
            this.castSeconds = castSeconds;
            this.cooldown = cooldown;
            this.mp = mp;
            this.power = power;
            this.effect = effect;
            this.price = price;
        }

        /** Skills carry their icon in the texture string, items their name (the client's chat lines show it). */
        Msg write(Msg m, boolean skill) {
            m.put(target).putUTF(id).putUTF(skill ? String.valueOf(icon) : name).putUTF(name);
            m.put(0).put(slot).put(0).putUTF("").put(0).put(1); // category, slot, rarity, tag, weight, level
            m.put(cooldown).putShort(castSeconds).putShort(effect);
            m.put(target == 0 ? 0 : 1).put(-1); // target rules: a hostile one; any idle animation
            m.putShort(0).putShort(mp).putShort(icon).put(0); // gridX, mp cost, icon (> 0: usable), solid
            return m.putShort(-1).putInt(0).put(target == 0 ? 0 : 2); // no hp ceiling, no energy, monsters only
        }
    }

    static final Def[] SKILLS = {
        new Def("s1", "Hỏa Cầu", 210, 2, 0, 0, 5, 8, 25, 75, 0),
        new Def("s2", "Băng Tiễn", 211, 2, 0, 2, 8, 12, 45, 22, 0)};
    static final Def HP_POTION = new Def("hp", "Bình Máu", 205, 0, 1, 0, 3, 0, 40, 99, 20);
    static final Def MP_POTION = new Def("mp", "Bình Mana", 206, 0, 1, 0, 3, 0, 30, 98, 25);
    static final Def FANG = new Def("fang", "Nanh Sói", 214, 0, 0, 0, 0, 0, 0, 0, 0);
    static final Def HIDE = new Def("hide", "Da Gấu", 202, 0, 0, 0, 0, 0, 0, 0, 0);
    static final Def[] STOCK = {HP_POTION, MP_POTION};

    /** What the stand-in holds of a hero beyond his Thing: kept by name, so it outlives a connection. */
    static final class Pack {
        final Map<Def, Integer> bag = new LinkedHashMap<>();
        int gold = START_GOLD, wolves;
        Def using; // the skill or item of the last 0x07000004
    }

    private final GameServer server;
    private final Map<String, Pack> packs = new HashMap<>();
    /** The death time of each monster whose drop has been given. */
    private final Map<Thing, Long> dropped = new HashMap<>();

    Items(GameServer server) {
        this.server = server;
    }

    private Pack pack(Thing h) {
        return packs.computeIfAbsent(h.name, n -> new Pack());
    }

    static void page(GameServer.Client c, String name, String title, String body) {
        c.send(new Msg(0x01001000).putUTF("<form nm='" + name + "' tl='" + GameServer.xml(title) + "' w='90%' h='"
                + (name.equals("sk") ? "95%" : "150") + "'>" + body
                + "<a cmd='s'>Đóng</a></form>"));
        GameServer.say("page '" + name + "' to " + c.hero.name);
    }

    /** At entry, before the map: the skill table (0x07001004) and the levels with the hero's MP (0x07001000). */
    static void skills(GameServer.Client c) {
        Msg table = new Msg().put(SKILLS.length);
        for (Def d : SKILLS) {
            d.write(table, true);
        }
        byte[] packed = GameServer.gzip(table.toByteArray());
        c.send(new Msg(0x07001004).putShort(packed.length).put(packed));
        c.send(levels(c.hero));
    }

    /** 0x07001000: skill points, MP, a byte, one level per skill. */
    static Msg levels(Thing h) {
        Msg m = new Msg(0x07001000).put(0).put(h.mp).put(0);
        for (Def d : SKILLS) {
            m.put(1);
        }
        return m;
    }

    static Def find(Def[] defs, String id) {
        for (Def d : defs) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    /** One of the hero's skills, or an item in his bag. */
    static Def owned(Pack p, String id) {
        Def d = find(SKILLS, id);
        return d != null ? d : find(p.bag.keySet().toArray(new Def[0]), id);
    }

    /** 0x07001006: an item for the client's inventory (the record, a grade byte, a flag). */
    static Msg item(Def d) {
        return d.write(new Msg(0x07001006), false).put(0).put(1);
    }

    /** The hero's bag reaches the client at entry (the skill table came before the map). */
    @Override
    public void arrived(GameServer.Client c, boolean entering) {
        if (entering) {
            for (Def d : pack(c.hero).bag.keySet()) {
                c.send(item(d));
            }
        }
    }

    private void give(GameServer.Client c, Def d) {
        Pack p = pack(c.hero);
        p.bag.merge(d, 1, Integer::sum);
        c.send(item(d));
        GameServer.say(c.hero.name + " gets " + d.name + " (" + p.bag.get(d) + " in the bag, " + p.gold + " gold)");
    }

    /** A monster that died gives its drop and gold to the nearest hero on its map. */
    @Override
    public void tick(long now) {
        for (Thing t : server.things) {
            if (!t.hostile || t.diedAt == 0 || Long.valueOf(t.diedAt).equals(dropped.get(t))) {
                continue;
            }
            dropped.put(t, t.diedAt);
            GameServer.Client killer = null;
            long best = Long.MAX_VALUE;
            for (GameServer.Client c : server.clients) {
                Thing h = c.hero;
                long d = h == null || h.area != t.area ? Long.MAX_VALUE
                        : (long) (h.x - t.x) * (h.x - t.x) + (long) (h.y - t.y) * (h.y - t.y);
                if (d < best) {
                    best = d;
                    killer = c;
                }
            }
            if (killer != null) {
                Pack p = pack(killer.hero);
                p.gold += GOLD_PER_KILL;
                p.wolves += t.name.equals(WOLF) ? 1 : 0;
                give(killer, t.name.equals(WOLF) ? FANG : HIDE);
                killer.send(GameServer.line(t.name + " rơi " + (t.name.equals(WOLF) ? FANG : HIDE).name + " và " + GOLD_PER_KILL + " vàng."));
            }
        }
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        Thing h = c.hero;
        if (h == null) {
            return false;
        }
        Pack p = pack(h);
        switch (id) {
            case 0x07000004: { // a skill or item begins: byte kind, UTF id
                in.readByte();
                String what = in.readUTF();
                p.using = owned(p, what);
                GameServer.say(h.name + " begins " + (p.using == null ? what + " (not his)" : p.using.name));
                return true;
            }
            case 0x07000001: // it takes effect: byte kind, UTF id, long target; empty when nothing is selected
                if (in.available() > 0) {
                    in.readByte();
                    p.using = owned(p, in.readUTF());
                }
                use(c, p, p.using, in.available() >= 8 ? server.find(in.readLong()) : null);
                return true;
            case 0x07000007: { // the skills button
                StringBuilder b = new StringBuilder("MP " + h.mp + "/" + MAX_MP + ". Chọn chiêu để đặt vào ô 5 (phím 5):`");
                for (int i = 0; i < SKILLS.length; i++) {
                    Def d = SKILLS[i];
                    b.append("<a nm='").append(i).append("' val='1' pic='").append(d.icon).append("' cmd='bar:0:").append(d.id)
                            .append(':').append(d.icon).append(':').append(d.icon).append("'>").append(d.name).append(": ")
                            .append(d.mp).append(" MP, ").append(d.castSeconds > 0 ? "niệm " + d.castSeconds + " giây, " : "")
                            .append("hồi ").append(d.cooldown).append(" giây</a>`");
                }
                page(c, "sk", "Kỹ năng", b.toString());
                return true;
            }
            case 0x06000000: { // the bag
                StringBuilder b = new StringBuilder("Vàng: " + p.gold + "`");
                for (Map.Entry<Def, Integer> e : p.bag.entrySet()) {
                    b.append("<a pic='").append(e.getKey().icon).append("'>").append(e.getKey().name).append(" x")
                            .append(e.getValue()).append("</a>`");
                }
                page(c, "bag", "Túi đồ", p.bag.isEmpty() ? b + "Túi trống.`" : b.toString());
                return true;
            }
            case 0x0E000000: { // the shop's "Mua bán": UTF "root"
                StringBuilder b = new StringBuilder("Vàng: " + p.gold + "`");
                for (Def d : STOCK) {
                    b.append("<a pic='").append(d.icon).append("' cmd='r:0E000001:").append(d.id).append("'>Mua ").append(d.name)
                            .append(": ").append(d.price).append(" vàng</a>`");
                }
                page(c, "shop", "Mua bán", b.toString());
                return true;
            }
            case 0x0E000001: { // a buy link of the shop page: UTF item id
                Def d = find(STOCK, in.readUTF());
                if (d == null) {
                    return true;
                }
                if (p.gold < d.price) {
                    GameServer.say(h.name + " cannot pay " + d.price + " gold for " + d.name + " (has " + p.gold + ")");
                    c.send(GameServer.line("Không đủ vàng: " + d.name + " giá " + d.price + ", bạn có " + p.gold + "."));
                    return true;
                }
                p.gold -= d.price;
                give(c, d);
                c.send(GameServer.line("Đã mua " + d.name + ", còn " + p.gold + " vàng."));
                return true;
            }
            case 0x03000002: // character
                page(c, "char", h.name, "Cấp 1 - " + server.areas[h.area].name + "`Máu: " + h.hp + "/" + h.maxHp + "`MP: " + h.mp
                        + "/" + MAX_MP + "`Tấn công: " + h.attack + "`Phòng thủ: " + h.defense + "`Vàng: " + p.gold + "`");
                return true;
            case 0x11000009: { // friends: the players the stand-in holds
                StringBuilder b = new StringBuilder();
                for (Thing t : players()) {
                    if (t != h) {
                        b.append("<a cmd='r:0400000B:").append(t.id).append("'>").append(GameServer.xml(t.name)).append(" - ")
                                .append(server.areas[t.area].name).append("</a>`");
                    }
                }
                page(c, "friends", "Bạn bè", b.length() == 0 ? "Chưa có ai.`" : b.toString());
                return true;
            }
            case 0x0400000B: { // a player's details: UTF id
                Thing t = in.available() > 2 ? server.find(Long.parseLong(in.readUTF().trim())) : null;
                if (t == null || t.sub != 0) {
                    c.send(GameServer.line("Không tìm thấy người chơi này."));
                } else {
                    page(c, "player", t.name, details(t));
                }
                return true;
            }
            case 0x09000004: { // quests
                int n = Math.min(p.wolves, WOLVES_TO_KILL);
                page(c, "quest", "Nhiệm vụ", "Trưởng Làng: diệt " + WOLVES_TO_KILL + " " + WOLF + " quanh làng.`Đã diệt: " + n + "/"
                        + WOLVES_TO_KILL + (n == WOLVES_TO_KILL ? " - hoàn thành!" : "") + "`");
                return true;
            }
            case 0x0B000005: // guild
                page(c, "guild", "Bang hội", GameServer.xml(h.name) + " chưa gia nhập bang hội nào.`");
                return true;
            case 0x0C000003: { // look at the target: long id, empty when nothing is selected
                Thing t = in.available() >= 8 ? server.find(in.readLong()) : null;
                if (t == null || t.area != h.area) {
                    c.send(GameServer.line("Chưa chọn mục tiêu."));
                } else {
                    page(c, "look", t.name, details(t) + "Tấn công: " + t.attack + "`Phòng thủ: " + t.defense + "`");
                }
                return true;
            }
            case 0x0D000000: { // network speed: answered at once with the ms the answer took to go out
                long start = System.nanoTime();
                c.send(GameServer.line("Đo tốc độ mạng..."));
                int ms = (int) Math.min(127, (System.nanoTime() - start) / 1000000);
                c.send(new Msg(0x0D001000).put(ms));
                c.send(GameServer.line("Tốc độ mạng: " + ms + " ms."));
                GameServer.say("network speed to " + h.name + ": " + ms + " ms");
                return true;
            }
            default:
                return false;
        }
    }

    private List<Thing> players() {
        List<Thing> list = new ArrayList<>();
        for (GameServer.Client o : server.clients) {
            if (o.hero != null) {
                list.add(o.hero);
            }
        }
        for (Thing t : server.things) {
            if (t.sub == 0) {
                list.add(t);
            }
        }
        return list;
    }

    private String details(Thing t) {
        return (t.sub == 0 ? "Người chơi" : t.hostile ? "Quái vật" : t.sub == 1 ? "Cổng" : "NPC") + " - "
                + server.areas[t.area].name + "`Máu: " + t.hp + "/" + t.maxHp + "`";
    }

    /** A skill on a monster, or an item on the hero: checked against MP, the target and the bag. */
    private void use(GameServer.Client c, Pack p, Def d, Thing t) {
        Thing h = c.hero;
        if (d == null) {
            return;
        }
        boolean skill = find(SKILLS, d.id) == d;
        if (skill && h.mp < d.mp) {
            GameServer.say(h.name + " lacks MP for " + d.name + " (" + h.mp + "/" + d.mp + ")");
            c.send(GameServer.line("Không đủ MP."));
            c.send(levels(h));
            return;
        }
        if (skill && (t == null || !t.hostile || t.hp <= 0 || t.area != h.area)) {
            GameServer.say(h.name + " has no target for " + d.name);
            c.send(GameServer.line("Chưa chọn mục tiêu."));
            return;
        }
        if (!skill && p.bag.getOrDefault(d, 0) == 0) {
            return;
        }
        int mp = h.mp;
        if (skill) {
            h.mp -= d.mp;
            int hp = t.hp;
            t.hp = Math.max(0, t.hp - d.power);
            server.toArea(h.area, null, new Msg(0x07001001).putLong(h.id).putLong(t.id).put(d.effect));
            server.toArea(h.area, null, new Msg(0x04001003).putLong(t.id).putShort(t.hp));
            GameServer.say(h.name + " casts " + d.name + " on " + t.name + ": hp " + hp + " -> " + t.hp + ", mp " + mp + " -> " + h.mp);
            if (t.hp == 0) {
                server.toArea(h.area, null, new Msg(0x04001005).putLong(t.id).put(2));
                t.diedAt = System.currentTimeMillis();
            }
            server.battle.hit(h, t);
        } else {
            int hp = h.hp;
            if (d == HP_POTION) {
                h.hp = Math.min(h.maxHp, h.hp + d.power);
            } else {
                h.mp = Math.min(MAX_MP, h.mp + d.power);
            }
            server.toArea(h.area, null, new Msg(0x07001001).putLong(h.id).putLong(h.id).put(d.effect));
            server.toArea(h.area, null, new Msg(0x04001003).putLong(h.id).putShort(h.hp));
            int left = p.bag.merge(d, -1, Integer::sum);
            GameServer.say(h.name + " uses " + d.name + ": hp " + hp + " -> " + h.hp + ", mp " + mp + " -> " + h.mp + ", " + left + " left");
            if (left == 0) {
                p.bag.remove(d);
                c.send(new Msg(0x07001007).put(0).putUTF(d.id));
            }
        }
        c.send(levels(h));
    }
}
