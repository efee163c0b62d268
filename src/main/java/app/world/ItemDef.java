/*
 * Holds one item definition record as public fields and fills it from a DataInputStream in one
 * fixed field order. That order is not the declaration order, so read alone defines the stream
 * layout. Two accessors turn the grid shorts into a flat index and a mana cost.
 */
package app.world;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemDef {

    public byte kind;
    public String name;
    public String texture;
    public String model;
    public byte rarity;
    public String tag;
    public byte weight;
    public byte level;
    public byte cooldownSeconds;
    public short castSeconds;
    public short effectId;
    public byte targetHostility;
    public byte slot;
    public boolean levelSynced;
    public short gridX;
    public short gridWidth;
    public byte gridRow;
    public byte category;
    public int spCost;
    public byte enemyType;
    public byte requiredIdleAnim;
    /**
     * The defaults -1 and 9 hold only until read, which overwrites both.
     */
    public short maxHpPercent = -1;
    public short frameCount = 9;
    public boolean solid;
    /**
     * Four bytes, each 255. The read method does not touch them.
     */
    public byte[] palette = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    public final int gridIndex() {
        // Row-major index with a 1-based row. Width 8, row 3 and x 2 give 8 * 2 + 2 = 18.
        return this.gridWidth * (this.gridRow - 1) + this.gridX;
    }

    /**
     * Mana one use costs, carried in the gridWidth short of the record.
     */
    public final int mpCost() {
        return this.gridWidth;
    }

    /**
     * Moving any line shifts every later field. An IOException, such as end of stream, leaves the
     * earlier fields set and the later ones unchanged.
     */
    public final void read(DataInputStream dataInputStream) throws IOException {
        this.kind = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.texture = dataInputStream.readUTF();
        this.model = dataInputStream.readUTF();
        this.category = dataInputStream.readByte();
        this.slot = dataInputStream.readByte();
        this.rarity = dataInputStream.readByte();
        this.tag = dataInputStream.readUTF();
        this.weight = dataInputStream.readByte();
        this.level = dataInputStream.readByte();
        this.cooldownSeconds = dataInputStream.readByte();
        this.castSeconds = dataInputStream.readShort();
        // For slot 2, the short is still consumed to keep the stream aligned, then replaced by the
        // hero's attack delay in whole seconds: 2500 ms gives 2.
        if (this.slot == 2) {
            this.castSeconds = (short) (HeroPlayer.getInstance().attackDelayMs / 1000);
        }
        this.effectId = dataInputStream.readShort();
        this.targetHostility = dataInputStream.readByte();
        this.requiredIdleAnim = dataInputStream.readByte();
        this.gridX = dataInputStream.readShort();
        this.gridWidth = dataInputStream.readShort();
        this.frameCount = dataInputStream.readShort();
        this.solid = dataInputStream.readBoolean();
        this.maxHpPercent = dataInputStream.readShort();
        // This is the only four-byte int in the record. readBoolean above consumes a single byte.
        this.spCost = dataInputStream.readInt();
        this.enemyType = dataInputStream.readByte();
    }
}
