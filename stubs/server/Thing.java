/*
 * Part of the game server stand-in (see GameServer.java): what stands on its maps.
 */
package server;

/** Anything standing on a map: a hero, the resident player, a monster, the NPC or the portal. */
final class Thing {
    final long id;
    final int sub; // the 0x04001000 record kind: 0 player, 1 portal, 2 monster or NPC
    final String name;
    final boolean hostile;
    final short look;
    final String codes;
    int area, x, y, homeX, homeY;
    int hp, maxHp, mp, attack, defense;
    int toArea, toX, toY; // where a portal leads
    long diedAt;

    Thing(long id, int sub, String name, boolean hostile, short look, String codes) {
        this.id = id;
        this.sub = sub;
        this.name = name;
        this.hostile = hostile;
        this.look = look;
        this.codes = codes;
    }

    Thing at(Area[] areas, int area, int tx, int ty) {
        this.area = area;
        this.homeX = tx;
        this.homeY = ty;
        this.x = areas[area].pixelX(tx, ty);
        this.y = areas[area].pixelY(tx, ty);
        return this;
    }

    Thing stats(int hp, int attack, int defense) {
        this.hp = this.maxHp = hp;
        this.attack = attack;
        this.defense = defense;
        return this;
    }
}
