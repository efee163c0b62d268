/*
 * A world object in state 1 that reads its position, hostility, name, sprite and hex name color
 * from the stream. It then marks its tile occupied and registers itself with TargetManager. Each
 * update steps a byte frame counter that wraps back to -108 and re-marks the tile. Drawing layers
 * the sprite with two randomly jittered overlay frames. The name is shown when forced, when the
 * current player shares the cell, or early in each frame cycle.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import game.sync.TileMap;
import java.io.DataInputStream;

public final class Npc extends GameObject {

    public static boolean alwaysShowName;
    /**
     * White, 0xFFFFFF, until read parses the hex color.
     */
    int color = 16777215;
    private byte frame = -108;

    public Npc() {
        this.state = 1;
    }

    @Override
    public final void update() {
        // The counter runs from -108 up to 127, then resets, so one cycle is 235 updates.
        this.frame = (byte) (this.frame + 1);
        if (this.frame == Byte.MAX_VALUE) {
            this.frame = -108;
        }
        // Re-marks its tile as occupied on every tick.
        TileMap.setTileOccupied(this.cellX, this.cellY, true);
    }

    @Override
    public final void draw(Graphics graphics) {
        MainCanvas.sprites.drawFrame(graphics, this.spriteId, (x() - 8), (y() - 8), 0);
        MainCanvas.sprites.drawFrame(graphics, 884, (x() - 8) + GameResources.randomInt(10), (y() - 10) + GameResources.randomInt(5), 0);
        MainCanvas.sprites.drawFrame(graphics, 885, (x() - 8) + GameResources.randomInt(10), (y() - 12) + GameResources.randomInt(5), 0);
        // frame + 128 <= 30 means frame <= -98. That covers the first 11 ticks of a normal cycle,
        // or 31 ticks after resetFrame sets -128.
        if (alwaysShowName || ((this.cellX == MainCanvas.self.currentPlayer.cellX && this.cellY == MainCanvas.self.currentPlayer.cellY) || ((this.frame + 128) <= 30))) {
            GameResources.drawText(graphics, this.name, 8 + x(), y() - 40, 0, this.color, 17);
        }
    }

    public final void read(DataInputStream dataInputStream) {
        try {
            this.objectId = dataInputStream.readLong();
            // Mode 0 sends pixels directly, and mode 1 sends tiles that are converted to pixels.
            // Any other mode leaves the pixel position unchanged.
            if (TileMap.mode == 0) {
                this.pixelX = dataInputStream.readInt();
                this.pixelY = dataInputStream.readInt();
            } else if (TileMap.mode == 1) {
                this.tileX = dataInputStream.readInt();
                this.tileY = dataInputStream.readInt();
                this.pixelX = screenX(this.tileX);
                this.pixelY = screenY(this.tileY);
            }
            this.hostile = dataInputStream.readByte() == 1;
            this.name = dataInputStream.readUTF();
            this.spriteId = dataInputStream.readShort();
            // "FF0000" parses to 16711680. A malformed string throws and skips the tile marking
            // and registration below.
            this.color = Integer.parseInt(dataInputStream.readUTF(), 16);
            this.cellX = TileMap.screenToTileRow(this.pixelX, this.pixelY);
            this.cellY = TileMap.screenToTileCol(this.pixelX, this.pixelY);
            TileMap.setTileOccupied(this.cellX, this.cellY, true);
            TargetManager.add(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetFrame() {
        this.frame = Byte.MIN_VALUE;
    }

    public final boolean isFrameReady() {
        // After resetFrame it takes 21 updates, from -128 to -107, before this returns true.
        return this.frame > -108;
    }
}
