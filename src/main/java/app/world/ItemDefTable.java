/*
 * Holds a fixed number of ItemDef records, all created in the constructor, and fills them in order
 * from one DataInputStream. Each record is parsed inline in the same field order as ItemDef.read,
 * with the same slot-2 override of castSeconds, so the two parsers must change together. The
 * record count comes from the constructor; read takes none from the stream.
 */
package app.world;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemDefTable {

    byte cursor;
    public ItemDef[] items;

    /**
     * A count of 0 gives an empty table, so read consumes nothing. A negative count throws
     * NegativeArraySizeException.
     */
    public ItemDefTable(int count) {
        this.items = new ItemDef[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new ItemDef();
        }
        this.cursor = 0;
    }

    /**
     * Records follow each other with no separator or length prefix. An IOException partway through
     * leaves earlier records filled and the current one partly updated.
     */
    public final void read(DataInputStream dataInputStream) throws IOException {
        int length = this.items.length;
        for (int i = 0; i < length; i++) {
            this.items[i].kind = dataInputStream.readByte();
            this.items[i].name = dataInputStream.readUTF();
            this.items[i].texture = dataInputStream.readUTF();
            this.items[i].model = dataInputStream.readUTF();
            this.items[i].category = dataInputStream.readByte();
            this.items[i].slot = dataInputStream.readByte();
            this.items[i].rarity = dataInputStream.readByte();
            this.items[i].tag = dataInputStream.readUTF();
            this.items[i].weight = dataInputStream.readByte();
            this.items[i].level = dataInputStream.readByte();
            this.items[i].cooldownSeconds = dataInputStream.readByte();
            this.items[i].castSeconds = dataInputStream.readShort();
            // The castSeconds short is read first to stay aligned, then overwritten from the hero's
            // cooldown.
            if (this.items[i].slot == 2) {
                // Integer division truncates, so 1999 ms gives 1 and 999 ms gives 0.
                this.items[i].castSeconds = (short) (HeroPlayer.getInstance().attackDelayMs / 1000);
            }
            this.items[i].effectId = dataInputStream.readShort();
            this.items[i].targetHostility = dataInputStream.readByte();
            this.items[i].requiredIdleAnim = dataInputStream.readByte();
            this.items[i].gridX = dataInputStream.readShort();
            this.items[i].gridWidth = dataInputStream.readShort();
            this.items[i].frameCount = dataInputStream.readShort();
            this.items[i].solid = dataInputStream.readBoolean();
            this.items[i].maxHpPercent = dataInputStream.readShort();
            this.items[i].spCost = dataInputStream.readInt();
            this.items[i].enemyType = dataInputStream.readByte();
        }
    }
}
