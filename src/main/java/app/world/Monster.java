/*
 * Reads server-described creatures, works out which sprite definition draws each one, and draws
 * name markers and speech boxes. Static loadDefinition appends downloaded sprite definitions to
 * the shared tile, frame, motion and sort lists, and stores each sprite id's sort-list index in
 * registry. load maps ids 94..999 through registry; an unregistered id falls back to 74 and is
 * kept in pendingId. Ids from 1000 take their look from a code string or from built-in npcData
 * rows. releaseRuntimeSprites reports the registry ids to the server and drops everything loaded
 * past the built-in lists.
 */
package app.world;

import app.download.GameResources;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;
import game.sync.TileMap;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import ui.Config;
import ui.XmlWidget;

public class Monster extends Actor {
	public String[] speechLines;
	public byte kind;
	int frameCount;
	int frameDelay;
	/**
	 * Set by measureSpeech from speechLines, so measureSpeech must run after speechLines changes.
	 */
	int speechHeight;
	public boolean speaking;
	/**
	 * Stays -1 until load meets a sprite id that registry does not hold.
	 */
	public long pendingId;
	public int speechTimer;
	public byte tier;
	public byte actionType;
	/**
	 * Maps a sprite id string to the string of its sort-list index.
	 */
	public static Hashtable registry;
	public static byte speechWidth = 80;

	public Monster() {
		this.frameCount = 0;
		this.frameDelay = 0;
		this.speechHeight = 0;
		this.pendingId = -1L;
		this.state = 2;
	}

	public static void loadDefinition(DataInputStream is, short sprite) {
		try {
			if (registry == null) {
				registry = new Hashtable();
			}

			// A sprite id already in registry reads nothing from the stream.
			if (registry.get("" + sprite) == null) {
				// The new index is the sort-list count before this definition is appended, so it
				// points at the first sort list it adds; with 94 lists, the first downloaded
				// sprite gets "94".
				registry.put("" + sprite, "" + sortLists.size());
				// Its tile, frame and motion numbers count from those of the definitions before it.
				int tileBase = tileListsB == null ? 0 : tileListsB.size();
				int frameBase = frameListsB == null ? 0 : frameListsB.size();
				int motionBase = motionListsB == null ? 0 : motionListsB.size();
				tileListsB = GameResources.readTriples(is, tileListsB);
				frameListsB = GameResources.readShortArrays(is, frameListsB, tileBase);
				motionListsB = GameResources.readOffsetShortArrays(is, motionListsB, frameBase);
				sortLists = GameResources.readOffsetShortArrays(is, sortLists, motionBase);
				String key = (String) registry.get("" + sprite);
				if (spriteCache == null) {
					spriteCache = new Hashtable();
				}

				// The image is cached under the same index string that registry stores.
				if (spriteCache.get(key) == null) {
					spriteCache.put(key, Image.decode(is));
				}
			}
		} catch (Exception e) {
			// On failure the registry entry and any lists already appended stay in place.
			e.printStackTrace();
		}

	}

	/**
	 * On jadVersion 0, ids up to 73 become the index of the range that holds them; for example, 30
	 * lies in 25..36 and gives 3. Ids above 73 give 8, and negative ids match no range and come
	 * back unchanged. Other versions return idx unchanged.
	 */
	public static short remapSpriteId(short idx) {
		short result = idx;
		if (MainCanvas.jadVersion == 0) {
			if (idx <= 73) {
				byte[][] ranges = new byte[][]{new byte[]{0, 9}, new byte[]{10, 16}, new byte[]{17, 24},
						new byte[]{25, 36}, new byte[]{37, 44}, new byte[]{45, 59}, new byte[]{60, 68},
						new byte[]{69, 72}, new byte[]{73, 73}};

				for (short i = 0; i < ranges.length; ++i) {
					if (idx >= ranges[i][0] && idx <= ranges[i][1]) {
						result = i;
						break;
					}
				}
			} else {
				result = 8;
			}
		}

		return result;
	}

	public static void releaseRuntimeSprites() {
		String ids = "";
		Enumeration en;
		if (registry != null && registry.size() > 0) {
			// Joins every key with a trailing colon in Hashtable enumeration order; keys 95 and
			// 120 give "95:120:" before the last colon is cut.
			for (en = registry.keys(); en.hasMoreElements(); ids = new StringBuilder(String.valueOf(ids)).append(en.nextElement())
					.append(":").toString()) {
				;
			}

			ids = ids.substring(0, ids.length() - 1);
			MainCanvas.socket.sendAction(201326597, ids);
		}

		// With these null, the next loadDefinition counts tile, frame and motion bases from 0
		// again.
		tileListsB = null;
		frameListsB = null;
		motionListsB = null;
		// drop every list loaded past the 94 built-in ones
		for (int idx = sortLists.size() - 1; idx >= 94; --idx) {
			sortLists.removeElementAt(idx);
		}

		spriteCache = null;
		registry = null;
	}

	@Override
	public void draw(Graphics gc) {
		super.draw(gc);
		// Kinds 0 and 5 draw no marker.
		if (this.kind != 0 && this.kind != 5) {
			int nameX;
			// The full name is measured only when viewMode is 0 or this is the selected target.
			// Otherwise half of one character width is used.
			if (viewMode == 0 || this == TargetManager.selected) {
				int w = 0;
				int len = this.name.length();

				for (int index = 0; index < len; ++index) {
					w += Config.font.charWidth(this.name.charAt(index));
				}

				// Centres on x() and then shifts 10 left, so a name 40 pixels wide starts at x() -
				// 30.
				nameX = this.x() - (w >> 1) - 10;
			} else {
				nameX = this.x() - (Config.charWidth >> 1) - 10;
			}

			// The marker frame is the kind plus 893, so kind 2 draws frame 895.
			MainCanvas.sprites.drawFrame(gc, this.kind + 840 + 53, nameX, this.y() - this.nameY, 0);
		}
	}

	public final void measureSpeech() {
		this.speechHeight = this.speechLines.length * Config.lineHeight;
	}

	public final void drawSpeech(Graphics gc) {
		if (this.speaking) {
			// speechTimer is not reset here; counting from 0, the box is drawn 37 times, including
			// the call that clears speaking.
			if (this.speechTimer++ > 35) {
				this.speaking = false;
			}

			byte boxWidth = speechWidth;
			int boxHeight = this.speechHeight;
			// The box sits left of the monster, its right edge 18 pixels left of x().
			int boxX = this.x() - 18 - speechWidth;
			int boxY = this.y() - this.nameY - 5;
			XmlWidget.drawTextBox(gc, this.speechLines, boxWidth, boxHeight, boxX, boxY);
		}

	}

	@Override
	public final void load(DataInputStream is) {
		try {
			this.objectId = is.readLong();
			if (TileMap.mode == 0) {
				this.pixelX = is.readInt();
				this.pixelY = is.readInt();
			} else {
				this.tileX = is.readInt();
				this.tileY = is.readInt();
				this.pixelX = this.screenX(this.tileX);
				this.pixelY = this.screenY(this.tileY);
			}

			this.hostile = is.readByte() == 1;
			this.typeId = is.readShort();
			this.name = is.readUTF();
			this.spriteId = is.readShort();
			// On jadVersion 0 and 1, ids 79..93 fall back to sprite 74.
			if ((MainCanvas.jadVersion == 1 || MainCanvas.jadVersion == 0) && this.spriteId >= 79
					&& this.spriteId < 94) {
				this.spriteId = 74;
			}

			// Ids 94..999 are downloaded definitions. A registered id becomes its sort-list index;
			// any other draws as 74 while pendingId keeps the requested id.
			if (this.spriteId < 1000 && this.spriteId >= 94) {
				if (registry != null && registry.get("" + this.spriteId) != null) {
					this.spriteId = Short.parseShort((String) registry.get("" + this.spriteId));
				} else {
					this.pendingId = this.spriteId;
					this.spriteId = 74;
				}
			}

			this.maxHp = is.readInt();
			this.hp = is.readInt();
			this.maxMp = is.readInt();
			this.mp = is.readInt();
			this.setStatus(is.readByte());
			this.moveSteps[0] = is.readByte();
			// Step sizes of 10 or more are capped at 8.
			if (this.moveSteps[0] >= 10) {
				this.moveSteps[0] = 8;
			}

			this.moveSteps[1] = (byte) (this.moveSteps[0] >> 1);
			this.kind = is.readByte();
			this.loadTables();
			// Cell, target and previous cell all start at the tile under the pixel position.
			short row = TileMap.screenToTileRow(this.pixelX, this.pixelY);
			this.targetX = row;
			this.cellX = row;
			this.prevRow = row;
			short col = TileMap.screenToTileCol(this.pixelX, this.pixelY);
			this.targetY = col;
			this.cellY = col;
			this.prevCol = col;
			TileMap.setTileOccupied(this.cellX, this.cellY, true);
			TargetManager.add(this);
			this.setFacing((byte) 1);
			this.setAnimation((byte) 0);
			// For list sprites, nameY is the width of the frame named at index 1 of the sprite's
			// first listed motion, plus one text line.
			if (this.spriteId < 1000) {
				this.spriteId = remapSpriteId(this.spriteId);
				this.nameY = (short) (this.frameWidth(
						(int) ((short[]) this.motionListFor(this.spriteId)
								.elementAt(((short[]) sortLists.elementAt(this.spriteId))[0]))[1],
						this.spriteId) + Config.lineHeight);
			} else {
				// Only ids from 1000 read a trailing look string; lower ids read nothing more.
				String params = is.readUTF();
				if (params != null && !params.equals("")) {
					this.setLookFromCodes(this.spriteId, params);
					// Looks built from a code string use a fixed label height of 65.
					this.nameY = 65;
				} else {
					this.useBuiltInLook(this.spriteId);
					this.nameY = (short) (this.spriteHeight(0, this.lookCodes) + Config.lineHeight);
					// The interaction range is half the look's motion width.
					this.interactRange = (byte) (this.motionWidth(this.lookCodes) >> 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void setLookFromCodes(short sprite, String params) {
		// Ids 1000..1099 set flagD. A parse failure is printed and leaves lookCodes unchanged.
		if (sprite >= 1000 && sprite < 1100) {
			this.flagD = true;
		}

		try {
			this.lookCodes = GameResources.parseCodes(params);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks built-in lookCodes by id range. On jadVersion 0, ids 1000..1049 use entry 0, 1050..1099
	 * use entry 1, and every id from 1100 uses entry 0. Ids below 1000 leave lookCodes unchanged.
	 */
	public final void useBuiltInLook(short sprite) {
		// On jadVersion 0 only lookCodes and flagD change; no idle animation is chosen.
		if (MainCanvas.jadVersion == 0) {
			if (sprite >= 1000 && sprite < 1100) {
				if (sprite <= 1049) {
					this.lookCodes = npcData[0];
				} else {
					this.lookCodes = npcData[1];
				}

				this.flagD = true;
			} else if (sprite >= 1100 && sprite < 1500) {
				this.lookCodes = npcData[0];
			} else if (sprite >= 1500) {
				this.lookCodes = npcData[0];
			}
		} else {
			if (sprite >= 1000 && sprite < 1100) {
				if (sprite <= 1049) {
					if (sprite == 1001) {
						this.lookCodes = npcData[0];
					} else if (sprite == 1002) {
						this.lookCodes = npcData[1];
					} else {
						this.lookCodes = npcData[2];
					}
				} else {
					// Every id from 1050 to 1099 uses row 19.
					this.lookCodes = npcData[19];
				}

				this.flagD = true;
			} else if (sprite >= 1100 && sprite < 1500) {
				// For example, 1125 gives 25 % 19, which is row 6.
				this.lookCodes = npcData[(sprite % 1100) % 19];
			} else if (sprite >= 1500) {
				// For example, 1500 gives row 19 and 1504 gives row 0, because 23 % 23 is 0.
				this.lookCodes = npcData[(sprite + 19 - 1500) % 23];
			}

			// lookCodes[3] values outside 0..95 match no block and keep the previous idleAnim.
			byte[] animArray = new byte[]{14, 13, 2, 10, 11, 12, 16, 15, 17, 18, 19, 20};
			int count = animArray.length;

			for (int i = 0; i < count; ++i) {
				// A lookCodes[3] value from 0 to 95 picks the idle animation in blocks of 8. For
				// example, 20 falls in block 2, which is animation 2.
				if (this.lookCodes[3] >= i << 3 && this.lookCodes[3] <= (i << 3) + 7) {
					this.idleAnim = animArray[i];
					break;
				}
			}

			byte[] newAnims = new byte[]{14, 13, 10, 2, 11, 12, 16, 15, 18, 17, 19, 20};
			byte[] newTiles = new byte[]{2, 6, 17, 13, 19, 24, 28, 31, 39, 34, 44, 48};
			// Values from 49 up are then re-read in blocks of 3. For example, 55 gives index 2,
			// which is animation 10, and on jadVersion 1 lookCodes[3] becomes 17.
			if (this.lookCodes[3] > 48) {
				int animIdx = (this.lookCodes[3] - 49) / 3;
				if (animIdx >= 0 && animIdx < newAnims.length) {
					this.idleAnim = newAnims[animIdx];
					// The row is shared in npcData, so the remap goes to a copy.
					this.lookCodes = this.lookCodes.clone();
					// Any version other than 1 keeps the copied value.
					if (MainCanvas.jadVersion == 1) {
						this.lookCodes[3] = newTiles[animIdx];
					} else if (MainCanvas.jadVersion == 0) {
						this.lookCodes[3] = 0;
					}
				}
			}
		}

	}
}
