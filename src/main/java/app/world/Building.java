/*
 * Reads one Building's state from a network stream and places it on the tile map. load reads the
 * id and position first. In TileMap.mode 0 the position is in pixels; in mode 1 it is tiles,
 * turned into pixels by screenX and screenY. Stats, status, step sizes and a look-code string
 * follow, and large idle codes are remapped. load then builds tables, registers the object with
 * TargetManager and marks its cell occupied. Every field is read in order, so the read order must
 * match the stream exactly.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import game.sync.TileMap;
import java.io.DataInputStream;
import java.io.IOException;
import ui.Config;

/**
 * Another player's actor (state 0). Its look comes from a code string in the stream.
 */
public final class Building extends Actor {

	/**
	 * Each Actor kind sets its own state: Monster uses 2, Pet 9 and TimedEffect 11.
	 */
	public Building() {
		this.state = 0;
	}

	@Override
	public final void load(DataInputStream is) {
		// A short or broken stream ends loading silently and keeps the fields already read.
		try {
			this.objectId = is.readLong();
			// Modes other than 0 and 1 read no position and keep the current pixel position.
			if (TileMap.mode == 0) {
				this.pixelX = is.readInt();
				this.pixelY = is.readInt();
			} else if (TileMap.mode == 1) {
				this.tileX = is.readInt();
				this.tileY = is.readInt();
				this.pixelX = this.screenX(this.tileX);
				this.pixelY = this.screenY(this.tileY);
			}

			this.hostile = is.readByte() == 1;
			this.side = is.readByte();
			this.levelIndex = is.readByte();
			this.mode = is.readByte();
			this.typeId = is.readShort();
			this.name = is.readUTF();
			this.maxHp = is.readInt();
			this.hp = is.readInt();
			this.maxSp = is.readInt();
			this.maxMp = is.readInt();
			this.mp = is.readInt();
			this.sp = is.readInt();
			this.colorMode = is.readByte();
			this.setStatus(is.readByte());
			this.moveSteps[0] = is.readByte();
			// The second step is half the first by a right shift, so a step of 7 gives 3.
			this.moveSteps[1] = (byte) (this.moveSteps[0] >> 1);
			this.idleAnim = is.readByte();
			this.lookCodes = GameResources.parseCodes(is.readUTF());
			// Same remap as Monster.useBuiltInLook. For example, 52 gives index 1, which is
			// animation 13, and tile 6 on jadVersion 1.
			if (this.lookCodes[3] > 48) {
				byte[] newAnims = new byte[]{14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20};
				byte[] newTiles = new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
				int animIdx = (this.lookCodes[3] - 49) / 3;
				if (animIdx >= 0 && animIdx < newAnims.length) {
					this.idleAnim = newAnims[animIdx];
					if (MainCanvas.jadVersion == 1) {
						this.lookCodes[3] = newTiles[animIdx];
					} else if (MainCanvas.jadVersion == 0) {
						this.lookCodes[3] = 0;
					}
				}
			}

			this.loadTables();
			// nameY lifts the name label above the sprite by the sprite's height plus one text
			// line.
			this.nameY = (byte) (this.spriteHeight(0, this.lookCodes) + Config.lineHeight);
			// Cell and target start equal, both taken from the tile under the pixel position.
			this.cellX = this.targetX = TileMap.screenToTileRow(this.pixelX, this.pixelY);
			this.cellY = this.targetY = TileMap.screenToTileCol(this.pixelX, this.pixelY);
			TargetManager.add(this);
			TileMap.setTileOccupied(this.cellX, this.cellY, true);
			this.setAnimation((byte) 0);
			this.setFacing((byte) 1);
		} catch (IOException e) {
		}

	}
}
