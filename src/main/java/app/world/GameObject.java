/*
 * Base for world entities. It holds the shared position, grid cell, target cell and bounds, and
 * gives subclasses empty update and draw hooks. x() and y() turn the stored pixel position into
 * view coordinates by subtracting TileMap's view origin, and y() also raises the object by its
 * tile's height. screenX and screenY shift a server coordinate by the local hero's tile and pixel
 * position.
 */
package app.world;

import app.ui.Graphics;
import game.sync.TileMap;

/**
 * Base for entities placed on the world grid, with helpers that turn a server
 * position into a screen position relative to the local player.
 */
public class GameObject {
	public static byte viewMode = 1;
	public static byte stateIdle = 0;
	public long objectId;
	public byte state;
	public int pixelX;
	public int pixelY;
	public int tileX;
	public int tileY;
	/**
	 * cellY holds the column and cellX the row, the way setCell and TileMap.screenToTileRow/Col
	 * fill them.
	 */
	public short cellY;
	public short cellX;
	public short targetY;
	public short targetX;
	public short prevCol;
	public short prevRow;
	public short boundWidth;
	public short boundHeight;
	public byte status;
	public TimedEffect effect;
	public String name;
	public boolean active;
	public boolean hostile;
	public short order;
	public short spriteId;

	public GameObject() {
		this.active = true;
	}

	public void update() {
	}

	public void draw(Graphics gc) {
	}

	public final void setCell(short col, short row) {
		this.cellY = col;
		this.cellX = row;
	}

	public final void setBounds(short width, short height) {
		this.boundWidth = width;
		this.boundHeight = height;
	}

	/**
	 * Arguments are row then column, the reverse of setCell.
	 */
	public final void setTarget(short row, short col) {
		this.targetY = col;
		this.targetX = row;
	}

	public final int x() {
		return this.pixelX - TileMap.viewX;
	}

	public int y() {
		// For example, a tile height of 2 with heightStep 8 draws the object 16 pixels higher.
		return this.pixelY - TileMap.viewY - TileMap.getTileHeight(this.cellX, this.cellY) * TileMap.heightStep;
	}

	public final int screenX(int serverX) {
		// Objects in state 5 keep their current pixels. For example, with the hero at tile 100 and
		// pixel 120, serverX 110 gives 130.
		return this.state == 5 ? this.pixelX
				: serverX - HeroPlayer.getInstance().tileX + HeroPlayer.getInstance().pixelX;
	}

	public final int screenY(int serverY) {
		return this.state == 5 ? this.pixelY
				: serverY - HeroPlayer.getInstance().tileY + HeroPlayer.getInstance().pixelY;
	}

	public final boolean isActive() {
		return this.active;
	}
}
