/*
 * A Monster that trails its owner. The constructor reads the owner id and look from the stream,
 * links itself to the owner found in TargetManager, and seeds a ten-entry trail of positions
 * behind the owner along its facing. Each following update moves the pet to the oldest trail entry
 * and pushes the target's current position. headFor switches to path movement toward another
 * actor. While actionType is 0 and the target is the owner, every update refills the trail at the
 * owner's position.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import game.sync.TileMap;
import java.io.DataInputStream;
import java.io.IOException;
import ui.Config;
import ui.XmlWidget;

public final class Pet extends Monster {
	public long ownerId;
	/**
	 * Rows hold x, y and facing; index 0 is the oldest entry and 9 the newest.
	 */
	short[][] trail;
	Actor owner;
	Actor target;
	public int nameColor;
	boolean following;
	public boolean showBubble;
	/**
	 * Shared by all pets; every constructor writes the same text into it.
	 */
	public static String[] bubbleLines = new String[1];

	public Pet(DataInputStream is) {
		this.trail = new short[10][3];
		this.nameColor = 22014;
		this.following = true;
		bubbleLines[0] = GameResources.chineseText[330];

		try {
			this.ownerId = is.readLong();
			this.typeId = is.readShort();
			this.name = is.readUTF();
			this.spriteId = is.readShort();
			if ((MainCanvas.jadVersion == 1 || MainCanvas.jadVersion == 0) && this.spriteId >= 79
					&& this.spriteId < 94) {
				this.spriteId = 74;
			}

			this.nameColor = is.readInt();
			this.state = 9;
			// If no owner is found, nothing more is read: spriteId stays unremapped and the look
			// string stays in the stream.
			this.target = this.owner = (Actor) TargetManager.findById(this.ownerId);
			if (this.owner != null) {
				this.owner.pet = this;
				int i;
				if (this.owner.facing == 0) {
					// Entries are pushed farthest first, so with moveSteps[1] of s, trail[0] sits
					// 9s below the owner and trail[9] is on it.
					for (i = 9; i >= 0; --i) {
						this.pushTrail(this.owner.pixelX, this.owner.pixelY + this.moveSteps[1] * i, 0);
					}
				}

				if (this.owner.facing == 1) {
					for (i = 9; i >= 0; --i) {
						this.pushTrail(this.owner.pixelX, this.owner.pixelY - this.moveSteps[1] * i, 1);
					}
				}

				if (this.owner.facing == 2) {
					for (i = 9; i >= 0; --i) {
						this.pushTrail(this.owner.pixelX + this.moveSteps[0] * i, this.owner.pixelY, 2);
					}
				}

				if (this.owner.facing == 3) {
					for (i = 9; i >= 0; --i) {
						this.pushTrail(this.owner.pixelX - this.moveSteps[0] * i, this.owner.pixelY, 3);
					}
				}

				// snapToTrailStart is used in game state 4, or when the owner is not the local player.
				if (MainCanvas.gameState == 4) {
					this.snapToTrailStart();
				} else if (this.owner.objectId != HeroPlayer.getInstance().objectId) {
					this.snapToTrailStart();
				}

				// Here remapSpriteId runs before the registry lookup, which is the reverse of
				// Monster.load.
				this.spriteId = remapSpriteId(this.spriteId);
				// Ids from 1000 read a look string; lower ids read nothing further.
				if (this.spriteId >= 1000) {
					String ent = is.readUTF();
					if (ent != null && !ent.equals("")) {
						this.setLookFromCodes(this.spriteId, ent);
						this.nameY = 65;
					} else {
						this.useBuiltInLook(this.spriteId);
						this.nameY = (short) (this.spriteHeight(0, this.lookCodes) + Config.lineHeight);
					}
				} else {
					if (this.spriteId < 1000 && this.spriteId >= 94) {
						if (registry != null && registry.get("" + this.spriteId) != null) {
							this.spriteId = Short.parseShort((String) registry.get("" + this.spriteId));
						} else {
							this.pendingId = this.spriteId;
							this.spriteId = 74;
						}
					}

					// nameY comes from the frame named at index 0 of the sprite's first listed
					// motion, plus one text line.
					this.nameY = (short) (this.frameWidth(
							(int) ((short[]) this.motionListFor(this.spriteId)
									.elementAt(((short[]) sortLists.elementAt(this.spriteId))[0]))[0],
							this.spriteId) + Config.lineHeight);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void pushTrail(int x, int y, int dir) {
		// Drops entry 0, shifts the rest down, and writes the new point, cast to short, at index
		// 9.
		for (int i = 0; i < 10 - 1; ++i) {
			this.trail[i][0] = this.trail[i + 1][0];
			this.trail[i][1] = this.trail[i + 1][1];
			this.trail[i][2] = this.trail[i + 1][2];
		}

		this.trail[10 - 1][0] = (short) x;
		this.trail[10 - 1][1] = (short) y;
		this.trail[10 - 1][2] = (short) dir;
	}

	public final void headFor(Actor ent) {
		this.target = ent;
		// The target cell has the target's column and a row two less than the target's.
		this.setTargetCell(this.target.cellY, (short) (this.target.cellX - 2), true);
		this.setAnimation((byte) 1);
		this.following = false;
	}

	/**
	 * Reads the same five leading fields as the constructor but does not relink the owner, the
	 * trail or the look.
	 */
	public final void loadState(DataInputStream is) {
		try {
			this.ownerId = is.readLong();
			this.typeId = is.readShort();
			this.name = is.readUTF();
			this.spriteId = is.readShort();
			this.nameColor = is.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public final void update() {
		if (this.following) {
			this.moveTo(this.trail[0][0], this.trail[0][1]);
			this.setFacing((byte) this.trail[0][2]);
			// The new point is 10 pixels up and left of the target.
			this.pushTrail(this.target.pixelX - 10, this.target.pixelY - 10, this.target.facing);
		} else {
			this.moveAlongPath((byte) 0);
		}

		if (this.actionType == 0) {
			if (this.target == this.owner) {
				this.following = true;

				// All ten entries become the owner's current spot, so the next update moves the
				// pet straight there.
				for (int i = 10 - 1; i >= 0; --i) {
					this.pushTrail(this.owner.pixelX - 10, this.owner.pixelY - 10, this.target.facing);
				}

				this.setAnimation((byte) 1);
			} else {
				this.setAnimation((byte) 2);
			}
		} else if (this.actionType == 2) {
			this.faceTarget(this, this.target);
		}

		this.setCell(TileMap.screenToTileCol(this.pixelX, this.pixelY), TileMap.screenToTileRow(this.pixelX, this.pixelY));
		// The old cell is freed only when the cell changes. The current cell is re-marked on every
		// update.
		if (this.cellX != this.prevRow || this.cellY != this.prevCol) {
			TileMap.setTileOccupied(this.prevRow, this.prevCol, false);
			this.prevRow = this.cellX;
			this.prevCol = this.cellY;
			byte height = TileMap.getTileHeight(this.cellX, this.cellY);
			// drawnHeight only rises: it takes the new tile's height when that is at least the
			// current value.
			if (this.drawnHeight <= height) {
				this.drawnHeight = TileMap.getTileHeight(this.prevRow, this.prevCol);
			}
		}

		this.advanceFrame();
		TileMap.setTileOccupied(this.cellX, this.cellY, true);
	}

	@Override
	public final void draw(Graphics gc) {
		super.draw(gc);
		// Every pet's name shows when viewMode is 0. Otherwise only the local player's
		// pet shows its name.
		if (HeroPlayer.viewMode == 0) {
			GameResources.drawText(gc, this.name, this.x(), this.y() - this.nameY, 0, this.nameColor, 17);
		} else if (this.ownerId == HeroPlayer.getInstance().objectId) {
			GameResources.drawText(gc, this.name, this.x(), this.y() - this.nameY, 0, this.nameColor, 17);
		}

		if (this.showBubble) {
			XmlWidget.drawTextBox(gc, bubbleLines, bubbleLines[0].length() * Config.charWidth, Config.lineHeight + 1,
					this.x() - (bubbleLines[0].length() * Config.charWidth >> 1),
					this.y() - this.nameY - Config.lineHeight - 1);
			// The bubble clears on a frame whose counter mod 10 is 9, so it shows for at most ten
			// frames.
			if (MainCanvas.frameCounter % 10 > 8) {
				this.showBubble = false;
			}
		}

	}

	/**
	 * Puts the pet on the oldest trail point, makes cell, target and previous cell match it, and
	 * fixes both steps at 4.
	 */
	public final void snapToTrailStart() {
		this.moveTo(this.trail[0][0], this.trail[0][1]);
		short row = TileMap.screenToTileRow(this.trail[0][0], this.trail[0][1]);
		this.targetX = row;
		this.cellX = row;
		this.prevRow = row;
		short col = TileMap.screenToTileCol(this.trail[0][0], this.trail[0][1]);
		this.targetY = col;
		this.cellY = col;
		this.prevCol = col;
		this.screenX(this.owner.facing);
		this.moveSteps[0] = 4;
		this.moveSteps[1] = 4;
		TargetManager.add(this);
		TileMap.setTileOccupied(this.cellX, this.cellY, true);
	}
}
