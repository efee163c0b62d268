/*
 * Part of the game server stand-in (see GameServer.java): chat. It is not the game's server. It
 * carries the heroes' lines and whispers (0x12000000, 0x12000001 in, 0x12001000 out), and the
 * resident player speaks from what he sees of the world: now and then a line on a public channel
 * other than the one the hero last used, and now and then a whisper to the hero, which answers the
 * hero's last whisper to him if there was one.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

final class Chat implements Part {

    /** The public channels: team, world, guild, faction, area (7, the horn, and 5, the system, are left out). */
    private static final int[] PUBLIC = {1, 2, 3, 4, 6};

    private final GameServer server;
    /** Per hero: the channel he last spoke on (6, the chat's first tab, until he speaks). */
    private final Map<GameServer.Client, Integer> lastChannel = new WeakHashMap<>();
    /** Per hero: when the resident next says a line, and when he next whispers him. */
    private final Map<GameServer.Client, Long> nextLine = new WeakHashMap<>();
    private final Map<GameServer.Client, Long> nextWhisper = new WeakHashMap<>();
    /** Per hero: his last whisper to the resident, not yet answered. */
    private final Map<GameServer.Client, String> heard = new WeakHashMap<>();

    Chat(GameServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException {
        Thing h = c.hero;
        if (id == 0x12000000) { // chat: byte channel, UTF text
            int channel = in.readByte();
            String text = in.readUTF();
            GameServer.say(h.name + " on channel " + channel + ": " + text);
            if (!text.isEmpty()) {
                lastChannel.put(c, channel);
                for (GameServer.Client o : server.clients) {
                    if (o.hero != null) {
                        o.send(line(channel, h, text));
                    }
                }
            }
            return true;
        }
        if (id == 0x12000001) { // whisper: long target, UTF text; goes out on the private channel 0
            long to = in.readLong();
            String text = in.readUTF();
            Thing t = server.find(to);
            if (t == null || t.sub != 0) {
                GameServer.say(h.name + " whispers " + to + ", who is not here");
                c.send(GameServer.line("Không tìm thấy người nhận: lời nhắn không tới."));
                return true;
            }
            GameServer.say(h.name + " whispers " + t.name + ": " + text);
            if (!text.isEmpty()) {
                c.send(line(0, h, text));
                for (GameServer.Client o : server.clients) {
                    if (o != c && o.hero == t) {
                        o.send(line(0, h, text));
                    }
                }
                if (server.things.contains(t)) {
                    // The resident answers at his next turn.
                    heard.put(c, text);
                    nextWhisper.put(c, System.currentTimeMillis() + 2000);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void arrived(GameServer.Client c, boolean entering) {
        if (entering) {
            long now = System.currentTimeMillis();
            lastChannel.put(c, 6);
            heard.remove(c);
            nextLine.put(c, now + 4000);
            nextWhisper.put(c, now + 12000);
        }
    }

    @Override
    public void tick(long now) {
        Thing resident = resident();
        for (GameServer.Client c : server.clients) {
            Thing h = c.hero;
            if (h == null || resident == null || !nextLine.containsKey(c)) {
                continue;
            }
            if (now >= nextLine.get(c)) {
                int channel;
                do {
                    channel = PUBLIC[server.random.nextInt(PUBLIC.length)];
                } while (channel == lastChannel.get(c));
                String text = monsters(resident.area) + " con thú dữ còn ở " + server.areas[resident.area].name
                        + ", ta đứng ở ô " + server.areas[resident.area].tileX(resident.x, resident.y) + ","
                        + server.areas[resident.area].tileY(resident.x, resident.y) + ".";
                GameServer.say(resident.name + " on channel " + channel + " to " + h.name + ": " + text);
                c.send(line(channel, resident, text));
                nextLine.put(c, now + 15000 + server.random.nextInt(10000));
            }
            if (now >= nextWhisper.get(c)) {
                String text = heard.containsKey(c) ? "Ta đã nhận lời ngươi: \"" + heard.remove(c) + "\""
                        : "Chào " + h.name + ", ngươi còn " + h.hp + "/" + h.maxHp + " máu ở " + server.areas[h.area].name + ".";
                GameServer.say(resident.name + " whispers " + h.name + ": " + text);
                c.send(line(0, resident, text));
                nextWhisper.put(c, now + 30000 + server.random.nextInt(15000));
            }
        }
    }

    /** The resident player: the one player on the maps that no client plays. */
    private Thing resident() {
        for (Thing t : server.things) {
            if (t.sub == 0) {
                return t;
            }
        }
        return null;
    }

    private int monsters(int area) {
        int n = 0;
        for (Thing t : server.things) {
            if (t.hostile && t.hp > 0 && t.area == area) {
                n++;
            }
        }
        return n;
    }

    /** 0x12001000: byte channel, long sender id, UTF sender name, UTF text. */
    private static Msg line(int channel, Thing from, String text) {
        return new Msg(0x12001000).put(channel).putLong(from.id).putUTF(from.name).putUTF(text);
    }
}
