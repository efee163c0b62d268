/*
 * Represents a character on the map and the shared sprite tables it is drawn from. Each instance
 * holds stats, screen and grid position, facing, an animation code and route data. update() moves
 * it one step per tick, either along a path-point list, toward a target cell, or along a route
 * from TileMap.findPath, then marks its cell occupied and advances the animation frame. draw() and
 * drawPortrait() render the body, markers, name and floating numbers. There are two sprite
 * formats: composite look arrays drawn by drawSpriteSet through egData and equipData, and group
 * frames drawn by drawFrameParts, where groups 94 to 999 use the B lists and an image from
 * spriteCache. loadTables, loadLists and loadSprites must fill the static tables before any draw
 * or measure call.
 */
package app.world;

import app.ui.Graphics;
import app.ui.Image;
import app.download.Cache;
import app.download.CacheEntry;
import app.download.ChatOptions;
import app.download.GameResources;
import app.download.MainCanvas;
import game.AnimatedEffect;
import game.EffectPool;
import game.sync.PathNode;
import game.sync.ZoneWindow;
import game.sync.TileMap;
import ui.Config;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fields such as pixelX/pixelY, tileX/tileY, cellX/cellY, targetX/targetY, prevRow/prevCol, state,
 * status, spriteId, hostile, name, effect and active are not declared here, so they come from
 * GameObject; this class reads and writes them directly.
 */
public class Actor extends GameObject {
    /**
     * Rows from /npcData.dat, filled by loadLists; drawIcon picks a row with npcDataRow(id) and
     * uses it as the look array for ids of 1000 and above.
     */
    public static short[][] npcData;
    /**
     * From /sort.dat; sortTable[action][column] names the motionData row for a composite actor,
     * where the column is clampDirection(facing), so only columns 0 to 2 are read.
     */
    public static short[][] sortTable;
    /**
     * One short array per group; entry action * 3 + column picks an element of
     * motionListFor(group), and drawIcon uses entry 1.
     */
    public static Vector sortLists;
    /**
     * Four shorts per part frame: sheet x, sheet y, size (width in the high byte, height in the
     * low byte) and anchor offset (x in the high byte, y in the low byte); a part's frame f starts
     * at index f * 4.
     */
    public static short[][] tileData;
    /**
     * Per part id, the index into spriteSheets; drawSpriteSet rewrites a -1 entry to 0 in place
     * before using it.
     */
    public static byte[] spellData;
    /**
     * Each frame row is a run of triples: a packed short (part id in the bits above 6, mirror bit
     * 0x10, rotation in the low 4 bits), then x, then y.
     */
    public static short[][] frameData;
    /**
     * Each row is a sequence of frame indices into frameData that makes one motion; frameIndex
     * steps through a row.
     */
    public static short[][] motionData;
    /**
     * equipData[column][look value][row] gives the frame number inside the part's tileData row, or
     * -1 when the part has no frame for that look value.
     */
    public static byte[][][] equipData;
    /**
     * Per part id: [0] is the look-array column whose value selects the equipment, [1] is the row
     * used in equipData.
     */
    public static byte[][] egData;
    /**
     * Built-in group tables from /tile1.dat, /frame1.dat and /motion1.dat; tileListFor,
     * frameListFor and motionListFor return these for groups outside 94 to 999 and the B lists
     * inside that range.
     */
    public static Vector tileLists;
    public static Vector frameLists;
    public static Vector motionLists;
    public static Vector tileListsB;
    public static Vector frameListsB;
    public static Vector motionListsB;
    /**
     * Loaded by loadSprites; their number depends on MainCanvas.jadVersion, and spellData decides
     * which sheet each part is cut from.
     */
    public static Image[] spriteSheets;
    /**
     * The m.png sheet, used by spriteFor for every group outside 94 to 999.
     */
    public static Image defaultSprite;
    /**
     * Maps a group number, as a decimal string, to that group's sheet for groups 94 to 999.
     */
    public static Hashtable spriteCache;
    /**
     * When false, draw() and drawPortrait() skip the body of a state-0 actor unless it is
     * TargetManager.selected; its name and marker are still drawn.
     */
    public static boolean drawOthers = true;
    public static byte staticMode;
    /**
     * Indexed by levelIndex to colour the small bar over state-0 and state-5 actors when
     * jadVersion is 0, so levelIndex must stay in 0 to 5.
     */
    public static int[] levelColors = {16737792, 16776960, 13209, 10079743, 104756, 10898373};

    // Cell offsets (x, y) for the eight movement directions
    private static final byte[][] directionOffsets = {
        {-1, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    /**
     * Chooses the marker frames over state-0 and state-5 actors: 0 uses frames 856 to 858, any
     * other value uses 859 to 861.
     */
    public byte side;
    public byte levelIndex;
    public byte mode;
    public short typeId;
    /**
     * Each current value pairs with its maximum; clampStats resets a pair to 1 and 1 when it is
     * inconsistent, and setAnimation sets hp to 0 whenever the action becomes 3.
     */
    public int maxHp;
    public int hp;
    public int maxMp;
    public int mp;
    public int maxSp;
    public int sp;
    /**
     * A value of 1 draws the name in another colour, unless hostile or state 2 picks a later
     * colour.
     */
    public byte colorMode;
    public int attack;
    public int defense;
    /**
     * Counts moveForward calls made by route mode 0; when it reaches 60 without arriving, the
     * actor is placed on the target cell. setRouteTarget and the snap reset it.
     */
    private byte stepCounter;
    public int spawnTimer;
    /**
     * At most one status effect per actor; startDialog removes the previous one before adding a
     * new one, and clearDialog takes it out of EffectPool.
     */
    public AnimatedEffect dialog;
    public Pet pet;
    /**
     * Alternate animation sets: setAnimation checks these flags in a fixed order and the first one
     * set replaces the attack, idle (0), walk (1) and code 4 actions with that set's codes.
     */
    public boolean animSet22;
    public boolean animSet26;
    public boolean animSet34;
    public boolean animSet30;
    public boolean animSet38;
    public boolean animSet42;
    public boolean animSet46;
    public boolean animSet54;
    public boolean animSet50;
    /**
     * Switches movement to pathPoints for states 4 and 5, or to stepToward for other states; it
     * also draws a filled ellipse under the actor, lifts the body while drawing, and forces action
     * 23 for idle, walk and code 4.
     */
    public boolean pathMode;
    /**
     * Entries are int arrays {x, y, lift}; update() steers to the head entry and removes it on
     * arrival, and draw() raises the body by the head's lift.
     */
    public Vector pathPoints;
    /**
     * When set, setAnimation turns idle (0) into 8 and walk (1) into 9, unless a later set flag
     * overrides them.
     */
    public boolean animSet8;
    /**
     * The look array passed as state to drawSpriteSet; egData columns index into it, and a
     * negative value hides the parts in that column.
     */
    public short[] lookCodes;
    /**
     * 0 to 7, as kept by setFacing; each code means a step by directionOffsets of the same index,
     * facings 3, 5 and 7 are drawn mirrored, and clampDirection maps a facing to a table column.
     */
    public byte facing;
    /**
     * The animation code: a row of sortTable for composite actors, or action * 3 + column into
     * sortLists for group sprites.
     */
    public byte action;
    /**
     * While it is 1 in state 2, setAnimation refuses to change an action of 4 or more; it is reset
     * to 0 whenever that guard is passed.
     */
    public byte comboStep;
    /**
     * Position within the current motion row; advanceFrame increments it and both it and the draw
     * methods wrap it to 0 at the row's length.
     */
    public byte frameIndex;
    /**
     * Set by tryMove from its second argument; route mode 0 reads 1 to try an x-axis step and 0 to
     * try a y-axis step when neither axis lines up with the target.
     */
    public byte lastDirection;
    /**
     * Set by setRouteTarget when the target cell changes; route mode 1 then replaces routeSteps
     * with a new TileMap.findPath result and clears it.
     */
    boolean routeDirty;
    public boolean flagD;
    /**
     * Drawn to the left of the name for states 0 and 5; their widths push the name to the right by
     * half of each width.
     */
    public String titleText;
    public String subtitleText;
    /**
     * Marks the party member that is currently active; buildFollowerForm gives it $pid 70.
     */
    public boolean isActiveFlag;
    /**
     * Party member state, as the server sends it for a follower (0x0A001005).
     */
    public int partyState;
    /**
     * Values the server sends for the actor (0x03001006/7, 0x04001006/7 and the partner record)
     * and its grid destination (0x04001011); they are stored as sent.
     */
    public int offsetX;
    public int offsetY;
    public int destX;
    public int destY;
    /**
     * Control effects on the actor; any of them shows the portrait in the still pose.
     */
    public boolean frozen;
    public boolean stunned;
    public boolean sleeping;
    public boolean rooted;
    public boolean petrified;
    public boolean feared;
    public boolean charmed;
    public boolean bound;
    public boolean dazed;
    public boolean transformed;
    /**
     * Counts ticks spent on a deferred reversal; on the fifth tick the final direction is applied
     * and the counter goes back to 0.
     */
    int turnCounter;
    /**
     * When not 9, setAnimation uses this code in place of a requested attack action, before any
     * set flag overrides it.
     */
    public byte idleAnim = 9;
    /**
     * Pixels per step: [0] horizontally and [1] vertically; diagonal facings apply both, so a
     * diagonal step with {4, 2} moves 4 across and 2 down or up.
     */
    public byte[] moveSteps = {4, 2};
    /**
     * Ten effect ids with 0 meaning a free slot; addEffect fills the first free slot, removeEffect
     * clears the first match, and effectLevel reads the highest used index.
     */
    public short[] effectSlots = new short[10];
    /**
     * Pixels above the feet at which the name and the head marker are drawn.
     */
    public short nameY = 40;
    /**
     * Added to HeroPlayer.baseRange and to the target's own interactRange to decide when walking
     * toward a selected target can stop.
     */
    public byte interactRange = 5;
    /**
     * The height level used by y(); update() raises it at once and draw() lowers it by 2 per frame
     * toward the tile height.
     */
    public byte drawnHeight = 0;
    /**
     * The cell on TileMap.mapData, computed from tileX/tileY in map modes other than 0.
     */
    public short worldX;
    public short worldY;
    /**
     * PathNode list from TileMap.findPath; route mode 1 consumes it from the end, so the last
     * element is always the next cell.
     */
    public Vector routeSteps = new Vector();
    /**
     * Pending short[] {x, y} waypoints; each becomes the route target when the current target is
     * reached or the route runs out.
     */
    public Vector queuedRoute = new Vector();
    /**
     * Five floating-damage slots: a value of 0 marks a free slot, the kind picks the glyph set,
     * and the offset is how far the number has risen.
     */
    byte[] hitKinds = new byte[5];
    int[] hitValues = new int[5];
    byte[] hitOffsets = new byte[5];
    /**
     * The heal arrays mirror the hit arrays. healValues holds negated values.
     */
    byte[] healKinds = new byte[5];
    int[] healValues = new int[5];
    byte[] healOffsets = new byte[5];
    /**
     * Transforms for drawSpriteSet, with the row chosen by mirror and the column by rotation 0 to
     * 3; the local table in drawFrameParts swaps the two 90-degree entries of each row.
     */
    static int[][] frameTable = {
        {
        GameResources.TRANS_NONE, GameResources.TRANS_ROT270, GameResources.TRANS_MIRROR_XY, GameResources.TRANS_ROT90}, {
        GameResources.TRANS_MIRROR_X, GameResources.TRANS_MIRROR_ROT90, GameResources.TRANS_MIRROR_Y, GameResources.TRANS_MIRROR_ROT270}};
    /**
     * Reversal easing state used by stepToward and by path following in update(): prevDir is the
     * last facing set, pendingDir the side direction shown meanwhile, pendingDir2 the final
     * direction, and -1 means none.
     */
    byte prevDir = -1;
    byte pendingDir = -1;
    byte pendingDir2 = -1;

    /**
     * Returns the vertical extent of a group frame: for each part with an id other than -1, it
     * spans from its y (third short) to y plus the tile height (low byte). Example: parts at y -40
     * height 20 and y -25 height 30 give min -40, max 5, so 45; a frame with no parts gives -2000.
     */
    public static int frameWidth(int frame, short group) {
        short minY = 1000;
        int maxY = -1000;
        int count = ((short[]) frameListFor(group).elementAt(frame)).length / 3;
        for (int k = 0; k < count; k++) {
            short id = (short) (((short[]) frameListFor(group).elementAt(frame))[k * 3] >> 6);
            if (id != -1) {
                byte height = (byte) (((short[]) tileListFor(group).elementAt(id))[2] & 0xff);
                short y = ((short[]) frameListFor(group).elementAt(frame))[k * 3 + 2];
                if (minY > y) {
                    minY = y;
                }
                if (maxY < y + height) {
                    maxY = y + height;
                }
            }
        }
        return maxY - minY;
    }

    /**
     * Returns the horizontal extent of a composite frame with look array state; a part counts only
     * if its look value is 0 or more and equipData gives a frame other than -1. Its left edge is x
     * minus the high byte of the offset word, and its right edge adds the width byte; both are
     * read as signed bytes. Example: x 10, offset 6, width 12 gives a span from 4 to 16.
     */
    public static int spriteWidth(int frame, short[] state) {
        int minX = 1000;
        int maxX = -1000;
        int count = frameData[frame].length / 3;
        for (int k = 0; k < count; k++) {
            byte partId = (byte) (frameData[frame][k * 3] >> 6);
            if (partId >= 0 && state[egData[partId][0]] >= 0) {
                byte partFrame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
                if (partId != -1 && partFrame != -1) {
                    byte partWidth = (byte) (tileData[partId][partFrame * 4 + 2] >> 8);
                    byte partOffsetY = (byte) (tileData[partId][partFrame * 4 + 3] >> 8);
                    int left = frameData[frame][k * 3 + 1] - partOffsetY;
                    if (minX > left) {
                        minX = left;
                    }
                    if (maxX < left + partWidth) {
                        maxX = left + partWidth;
                    }
                }
            }
        }
        return maxX - minX;
    }

    /**
     * Picks the current motion frame from the two entries before the last one in state, in the
     * same way as motionHeight and drawMotionAt. A counter of 10000 or more indexes row
     * state[last-1] modulo 10000 and wraps to 10000; a smaller counter indexes row state[last-2]
     * and wraps to 0. The wrap is written back into state. Example: length 20, state[18] 10003 and
     * a 3-frame row reset the counter to 10000, which is frame 0. A null state gives 0.
     */
    public static int motionWidth(short[] state) {
        int width = 0;
        if (state != null) {
            int last = state.length - 2;
            short motion;
            if (state[last] >= 10000) {
                if (state[last] % 10000 >= motionData[state[last - 1]].length) {
                    state[last] = 10000;
                }
                motion = motionData[state[last - 1]][state[last] % 10000];
            } else {
                if (state[last] >= motionData[state[last - 2]].length) {
                    state[last] = 0;
                }
                motion = motionData[state[last - 2]][state[last]];
            }
            width = spriteWidth(motion, state);
        }
        return width;
    }

    /**
     * Groups 94 to 999 read the B frame lists and all other groups read the built-in ones;
     * tileListFor, motionListFor and spriteFor use the same split.
     */
    private static Vector frameListFor(short group) {
        return group >= 94 && group < 1000 ?
                frameListsB : frameLists;
    }

    // Steps toward the given cell; a sudden reversal is eased over five ticks
    private void stepToward(int x, int y, byte mapMode) {
        // Nothing happens unless the target differs from the current cell and lies inside the map,
        // with both upper bounds inclusive. Mode 0 uses the main map with cellX/cellY. Any other
        // mode uses mapData with worldX/worldY.
        if (mapMode == 0 ?
                (y != cellY || x != cellX) && y >= 0 && y <= TileMap.tilesHigh && x >= 0 && x <= TileMap.tilesWide : (y != worldY || x != worldX) && y >= 0 && y <= TileMap.mapData.columns && x >= 0 && x <= TileMap.mapData.rows) {
            // dx and dy are screen-space distances from the actor to the target cell: against
            // pixelX/pixelY in map mode 0, and against tileX/tileY on mapData otherwise.
            int dx;
            int dy;
            if (mapMode == 0) {
                int screenX = TileMap.tileToScreenX(x, y);
                int screenY = TileMap.tileToScreenY(x, y);
                dx = screenX - pixelX;
                dy = screenY - pixelY;
            } else {
                int tileScreenX = TileMap.mapData.tileToScreenX(x, y);
                int tileScreenY = TileMap.mapData.tileToScreenY(x, y);
                dx = tileScreenX - tileX;
                dy = tileScreenY - tileY;
            }
            // The starting value keeps the current facing folded to 0 to 3; the branches below
            // replace it, and equal |dx| and |dy| leave it unchanged with no side step.
            byte newDir = (byte) (facing % 4);
            int altDir;
            // The dominant axis sets the main direction (3 right, 2 left, 1 down, 0 up). A side
            // direction on the other axis is added only when the lead is less than two tiles.
            // Example with tileWidth 16: dx 40, dy -5 leads by 35, which is 32 or more, so only 3
            // is used; dx 20, dy -10 leads by 10, so 3 plus 0 moves right and up in one tick.
            if (absValue(dx) - absValue(dy) >= TileMap.tileWidth * 2) {
                if (dx > 0) {
                    altDir = -1;
                    newDir = 3;
                } else if (dx < 0) {
                    altDir = -1;
                    newDir = 2;
                } else {
                    altDir = -1;
                }
            } else if (absValue(dx) - absValue(dy) > 0 && absValue(dx) - absValue(dy) < TileMap.tileWidth * 2) {
                if (absValue(dx) >= absValue(dy)) {
                    if (dx >= 0) {
                        newDir = 3;
                    } else if (dx < 0) {
                        newDir = 2;
                    } else {
                        newDir = -1;
                    }
                    if (dy > 0) {
                        altDir = 1;
                    } else if (dy < 0) {
                        altDir = 0;
                    } else {
                        altDir = -1;
                    }
                } else if (absValue(dx) < absValue(dy)) {
                    if (dy > 0) {
                        newDir = 1;
                    } else if (dy < 0) {
                        newDir = 0;
                    }
                    if (dx > 0) {
                        altDir = 3;
                    } else if (dx < 0) {
                        altDir = 2;
                    } else {
                        altDir = -1;
                    }
                } else {
                    altDir = -1;
                }
            } else if (absValue(dy) - absValue(dx) >= TileMap.tileHeight * 2) {
                if (dy > 0) {
                    altDir = -1;
                    newDir = 1;
                } else if (dy < 0) {
                    altDir = -1;
                    newDir = 0;
                } else {
                    altDir = -1;
                }
            } else if (absValue(dy) - absValue(dx) > 0 && absValue(dy) - absValue(dx) < TileMap.tileHeight * 2) {
                if (absValue(dy) >= absValue(dx)) {
                    int alt2;
                    if (dy >= 0) {
                        alt2 = 1;
                    } else if (dy < 0) {
                        alt2 = 0;
                    } else {
                        alt2 = -1;
                    }
                    if (dx > 0) {
                        newDir = (byte) alt2;
                        altDir = 3;
                    } else if (dx < 0) {
                        newDir = (byte) alt2;
                        altDir = 2;
                    } else {
                        newDir = (byte) alt2;
                        altDir = -1;
                    }
                } else if (absValue(dy) < absValue(dx)) {
                    if (dx > 0) {
                        newDir = 3;
                    } else if (dx < 0) {
                        newDir = 2;
                    }
                    if (dy > 0) {
                        altDir = 1;
                    } else if (dy < 0) {
                        altDir = 0;
                    } else {
                        altDir = -1;
                    }
                } else {
                    altDir = -1;
                }
            } else {
                altDir = -1;
            }
            if (newDir < 0) {
                if (altDir >= 0) {
                    newDir = (byte) altDir;
                    altDir = -1;
                } else {
                    newDir = 1;
                }
            }
            // A direct flip between 0 and 1 or between 2 and 3 is not applied at once: pendingDir2
            // keeps the reversed direction and pendingDir a perpendicular one, which is the side
            // direction if there is one, otherwise a fixed direction for each case.
            if (newDir != prevDir) {
                if (prevDir == 0 && newDir == 1) {
                    pendingDir2 = newDir;
                    if (altDir != -1) {
                        pendingDir = (byte) altDir;
                    } else {
                        pendingDir = 3;
                    }
                } else if (prevDir == 1 && newDir == 0) {
                    pendingDir2 = newDir;
                    if (altDir != -1) {
                        pendingDir = (byte) altDir;
                    } else {
                        pendingDir = 2;
                    }
                } else if (prevDir == 2 && newDir == 3) {
                    pendingDir2 = newDir;
                    if (altDir != -1) {
                        pendingDir = (byte) altDir;
                    } else {
                        pendingDir = 1;
                    }
                } else if (prevDir == 3 && newDir == 2) {
                    pendingDir2 = newDir;
                    if (altDir != -1) {
                        pendingDir = (byte) altDir;
                    } else {
                        pendingDir = 0;
                    }
                }
            }
            // While a reversal is pending, each tick faces pendingDir. Example: prevDir 0, target
            // below with no side step: pendingDir 3 and pendingDir2 1, so ticks one to four face
            // and step 3, and the fifth tick faces and steps 1.
            if (pendingDir2 != -1) {
                turnCounter++;
                newDir = pendingDir;
                if (turnCounter >= 5) {
                    turnCounter = 0;
                    newDir = pendingDir2;
                    pendingDir2 = -1;
                    pendingDir = -1;
                }
            }
            // prevDir records the eased direction, so during the pending ticks the comparison is
            // with the side direction and no new reversal is started.
            setFacing(newDir);
            prevDir = newDir;
            // A move is made of two axis steps, main then side; stepDirection with -1 only sets
            // the walk animation. The cell is then recomputed from the pixel position, and in
            // other map modes the world cell from tileX/tileY.
            if (mapMode == 0) {
                if (y >= 0 && y <= TileMap.tilesHigh && x >= 0 && x <= TileMap.tilesWide) {
                    stepDirection(newDir);
                    stepDirection(altDir);
                }
                setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
            } else {
                if (y >= 0 && y <= TileMap.mapData.columns && x >= 0 && x <= TileMap.mapData.rows) {
                    stepDirection(newDir);
                    stepDirection(altDir);
                }
                setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
                setWorldCell(TileMap.mapData.screenToTileCol(tileX, tileY), TileMap.mapData.screenToTileRow(tileX, tileY));
            }
        }
    }

    /**
     * Draws a small figure for an id. Below 1000 the id is remapped to a group, and the first
     * frame of the motion that sortLists[group][1] names is drawn, anchored at x plus half its
     * horizontal extent and y plus its vertical extent plus 2. From 1000 up it draws a composite
     * figure with npcData's row for the id, using frame 0 of motionData[sortTable[0][1]].
     */
    public static void drawIcon(Graphics graphics, int id, int x, int y) {
        if (id < 1000) {
            short group = Monster.remapSpriteId((short) id);
            int[] offsets = frameOffsets(((short[]) motionListFor((short) group).elementAt(((short[]) sortLists.elementAt(group))[1]))[0], (short) group);
            int[] bounds = frameBounds((int) ((short[]) motionListFor((short) group).elementAt(((short[]) sortLists.elementAt(group))[1]))[0], (short) group);
            drawFrameParts(graphics, spriteFor((short) group), frameListFor((short) group), ((short[]) motionListFor((short) group).elementAt(((short[]) sortLists.elementAt(group))[1]))[0], tileListFor((short) group), x + (offsets[0] >> 1), bounds[0] + y + 2, offsets, bounds, false);
        } else {
            int width = spriteWidth(motionData[sortTable[0][1]][0], npcData[npcDataRow(id)]);
            int height = spriteHeight(motionData[sortTable[0][1]][0], npcData[npcDataRow(id)]);
            drawSpriteSet(graphics, spriteSheets, motionData[sortTable[0][1]][0], tileData, npcData[npcDataRow(id)], x + (width >> 1), y + height, false);
        }
    }

    /**
     * Heal values arrive negated and are turned positive here. digits[0] is unused: slot 0 draws
     * the glyph at base + 850, and slots 1 onward draw decimal digits at base + 840 + digit, 10
     * pixels apart. Example: 57 with base 2 draws frames 852, 847 and 849 at x, x+10 and x+20.
     */
    private static void drawNumber(Graphics graphics, int x, int y, int value, byte kind, boolean highlight, boolean negative) {
        if (negative) {
            value = 0 - value;
        }
        // For 345 the count is 4: digits[1] = 345 / 100 = 3, digits[2] = (345 - 300) / 10 = 4, and
        // the last digit is (345 - 40) % 10 = 5. A value of 100000000 or more gives a count of 1,
        // so only the leading glyph is drawn.
        byte digitCount = digitCount(value);
        byte[] digits = new byte[digitCount];
        for (int i = 1; i < digitCount; i++) {
            if (i == 1) {
                digits[i] = (byte) (value / powerOfTen(digitCount - 2));
            } else {
                if (i != digitCount - 1) {
                    int sum = 0;
                    for (int j = 2; j <= i; j++) {
                        sum += digits[j - 1] * powerOfTen(digitCount - j);
                    }
                    digits[i] = (byte) ((value - sum) / powerOfTen(digitCount - i - 1));
                    continue;
                }
                digits[i] = (byte) ((value - digits[i - 1] * powerOfTen(digitCount - i)) % 10);
            }
        }
        // The glyph base is chosen in priority order: heal, then kind 3, then highlight (the
        // actor's hostile flag), then the default.
        int frame;
        if (negative) {
            frame = 61;
        } else if (kind == 3) {
            frame = 22;
        } else if (highlight) {
            frame = 33;
        } else {
            frame = 2;
        }
        for (int i = 0; i < digitCount; i++) {
            if (i == 0) {
                MainCanvas.sprites.drawFrame(graphics, frame + 840 + 10, x + i * 10, y, 0);
            } else {
                MainCanvas.sprites.drawFrame(graphics, digits[i] + (frame + 840), x + i * 10, y, 0);
            }
        }
    }

    /**
     * Alternates between two frames with the parity of MainCanvas.frameCounter; the flip argument,
     * the hostile flag at the call sites, picks frames 886/887 instead of 888/889. The marker is
     * drawn 20 pixels left of and 13 above the point.
     */
    private static void drawMarker(Graphics graphics, int x, int y, boolean flip) {
        if (flip) {
            MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 2 + 886, x - 20, y - 13, 0);
        } else {
            MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 2 + 888, x - 20, y - 13, 0);
        }
    }

    // When frame caching is on, the composed frame is kept as an image in the "FRAME" region
    private static void drawFrameParts(Graphics graphics, Image sheet, Vector frames, short frameGroup, Vector tiles, int x, int y, int[] offsets, int[] bounds, boolean flip) {
        // Row 0 is used for unmirrored parts and row 1 for mirrored ones; the column is the
        // rotation 0 to 3.
        int[][] transforms = {
            {
            GameResources.TRANS_NONE, GameResources.TRANS_ROT90, GameResources.TRANS_MIRROR_XY, GameResources.TRANS_ROT270}, {
            GameResources.TRANS_MIRROR_X, GameResources.TRANS_MIRROR_ROT90, GameResources.TRANS_MIRROR_Y, GameResources.TRANS_MIRROR_ROT270}};
        Hashtable hashtable = (Hashtable) Cache.getRegion("FRAME");
        // The key holds the frame index and the sheet, as a runtime group's frames are numbered
        // apart from the built-in ones and drawn from its own sheet. Flip is applied when the
        // image is drawn, so one cached image serves both facings.
        StringBuffer buffer = new StringBuffer("m" + frameGroup + "@" + System.identityHashCode(sheet));
        CacheEntry entry;
        // The cache is read and written only while ChatOptions.hideChat is set; otherwise every
        // call draws the parts one by one.
        if (ChatOptions.hideChat) {
            entry = (CacheEntry) hashtable.get(buffer.toString());
        } else {
            entry = null;
        }
        if (entry == null) {
            Graphics layer;
            Image image;
            // The layer image is as wide as the horizontal extent and as tall as the vertical
            // extent; a zero or negative size means direct drawing even while caching.
            if (ChatOptions.hideChat && offsets[0] > 0 && bounds[0] > 0) {
                image = Image.createBlank(offsets[0], bounds[0]);
                layer = image.toCanvas();
            } else {
                layer = null;
                image = null;
            }
            // A part id of -1 returns from the method at once, so parts after it are skipped and a
            // layer image started for this call is neither drawn nor cached.
            int count = ((short[]) frames.elementAt(frameGroup)).length / 3;
            boolean flipAll = flip;
            for (int k = 0; k < count; k++) {
                short tileIdx = (short) (((short[]) frames.elementAt(frameGroup))[k * 3] >> 6);
                if (tileIdx == -1) {
                    return;
                }
                boolean mirror;
                // The mirror flag is set only when bits 3 to 5 of the packed short equal exactly
                // 1; the rotation is its low 3 bits.
                if ((((short[]) frames.elementAt(frameGroup))[k * 3] & 0x3f) >> 3 == 1) {
                    mirror = true;
                } else {
                    mirror = false;
                }
                byte rot = (byte) (((short[]) frames.elementAt(frameGroup))[k * 3] & 7);
                byte tileW = (byte) (((short[]) tiles.elementAt(tileIdx))[2] >> 8);
                byte tileH = (byte) (((short[]) tiles.elementAt(tileIdx))[2] & 0xff);
                short px = ((short[]) frames.elementAt(frameGroup))[k * 3 + 1];
                short py = ((short[]) frames.elementAt(frameGroup))[k * 3 + 2];
                byte shiftX = 0;
                byte sideA;
                byte sideB;
                // Rotations 1 and 3 turn the tile a quarter, so the width and height used to
                // anchor it swap.
                if (rot != 1 && rot != 3) {
                    sideB = tileH;
                    sideA = tileW;
                } else {
                    sideB = tileW;
                    sideA = tileH;
                }
                // While caching, per-part flipping is turned off because the whole cached image is
                // flipped when it is blitted, so one image serves both facings.
                if (ChatOptions.hideChat) {
                    flipAll = false;
                }
                boolean mirrorFinal;
                // Flipping mirrors the rotation as (4 - rot) % 4, so 1 and 3 swap while 0 and 2
                // stay, toggles the mirror bit and negates the part's x.
                if (flipAll) {
                    rot = (byte) ((4 - rot) % 4);
                    mirrorFinal = flipAll ^ mirror;
                    px = (short) -px;
                } else {
                    mirrorFinal = mirror;
                }
                // shiftX and sideB pull the transformed tile left and up so its corner stays at
                // the part's anchor; for example, an unrotated mirrored tile 12 wide is pulled 12
                // left.
                if (mirrorFinal) {
                    shiftX = sideA;
                }
                switch (rot) {
                    case 1:
                        if (flipAll) {
                            shiftX = sideA;
                            break;
                        } else {
                            sideB = 0;
                            shiftX = sideA;
                            break;
                        }
                    case 2:
                        if (flipAll) {
                            shiftX = 0;
                            break;
                        } else {
                            shiftX = sideA;
                            break;
                        }
                    case 3:
                        if (flipAll) {
                            sideB = 0;
                            shiftX = 0;
                            break;
                        } else {
                            shiftX = 0;
                            break;
                        }
                    default:
                        sideB = 0;
                        break;
                }
                // Direct drawing places the part relative to (x, y). Layer drawing uses the part's
                // own mirror bit and subtracts the extents' minimum x and y, so the leftmost and
                // topmost part edges land at 0 in the image.
                if (layer == null) {
                    GameResources.drawSpriteFrame(graphics, sheet, ((short[]) tiles.elementAt(tileIdx))[0], ((short[]) tiles.elementAt(tileIdx))[1], tileW, tileH, transforms[mirrorFinal ? 1 : 0][rot], x + (px - shiftX), y + (py - sideB));
                } else {
                    GameResources.drawSpriteFrame(layer, sheet, ((short[]) tiles.elementAt(tileIdx))[0], ((short[]) tiles.elementAt(tileIdx))[1], tileW, tileH, transforms[mirror ? 1 : 0][rot], -offsets[1] + (px - shiftX), -bounds[1] + (py - sideB));
                }
            }
            // A flipped blit places the image at x - (minX + width), the mirror of its unflipped
            // span about x, and an unflipped blit at x + minX; the image is then stored under the
            // key.
            if (image != null) {
                graphics.drawImage(image, image.getWidth(), image.getHeight(), flip ? 2 : 0, flip ? x - (offsets[1] + offsets[0]) : x + offsets[1], y + bounds[1], 20);
                Cache.put("FRAME", buffer.toString(), new CacheEntry(image));
            }
            return;
        }
        // On a cache hit the stored image is blitted with the same placement as a fresh one.
        Image image = (Image) entry.getValue();
        graphics.drawImage(image, image.getWidth(), image.getHeight(), flip ? 2 : 0, flip ? x - (offsets[1] + offsets[0]) : x + offsets[1], y + bounds[1], 20);
    }

    /**
     * The cache key is "r", the frame index, and up to 17 state values, each after a comma so
     * that codes 1, 12 and 11, 2 make two keys.
     */
    public static void drawSpriteSet(Graphics graphics, Image[] sheets, int frameGroup, short[][] tiles, short[] state, int x, int y, boolean flip) {
        short[] parts = frameData[frameGroup];
        Hashtable hashtable = (Hashtable) Cache.getRegion("FRAME");
        StringBuffer buffer = new StringBuffer("r" + frameGroup);
        for (int k = 0; k < state.length && k < 17; k++) {
            buffer.append(',').append(state[k]);
        }
        CacheEntry entry;
        if (ChatOptions.hideChat) {
            entry = (CacheEntry) hashtable.get(buffer.toString());
        } else {
            entry = null;
        }
        if (entry == null) {
            Image image;
            Graphics layer;
            // offsets comes from spriteBounds (horizontal: span plus 20, left minus 10) and bounds
            // from spriteOffsets (vertical: span, top); together they size the layer and place the
            // blit.
            int[] offsets = spriteBounds(frameGroup, state);
            int[] bounds = spriteOffsets(frameGroup, state);
            if (ChatOptions.hideChat && offsets[0] > 0 && bounds[0] > 0) {
                image = Image.createBlank(offsets[0], bounds[0]);
                layer = image.toCanvas();
            } else {
                image = null;
                layer = null;
            }
            int count = parts.length / 3;
            boolean flipAll = flip;
            for (int k = 0; k < count; k++) {
                // Each part resolves through egData to a look column and an equipData row; a
                // negative look value hides the part.
                short partId = (short) (parts[k * 3] >> 6);
                if (partId != -1) {
                    byte rowIdx = egData[partId][1];
                    byte colIdx = egData[partId][0];
                    short stateVal = state[colIdx];
                    if (stateVal >= 0) {
                        byte frameIdx;
                        // An out-of-range look value or row throws, and the exception is caught,
                        // so the part is treated as having no frame and is skipped.
                        try {
                            frameIdx = equipData[colIdx][stateVal][rowIdx];
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            frameIdx = -1;
                        }
                        if (frameIdx != -1) {
                            boolean mirror;
                            // Here the mirror flag is bit 0x10 and the rotation the low 4 bits,
                            // unlike the group format in drawFrameParts.
                            if ((parts[k * 3] & 0xff & 0x10) == 16) {
                                mirror = true;
                            } else {
                                mirror = false;
                            }
                            byte rot = (byte) (parts[k * 3] & 0xf);
                            // The frame's four shorts give the sheet position, the size bytes
                            // (width high, height low) and the anchor bytes (x high, y low), all
                            // read as signed bytes.
                            byte tileW = (byte) (tiles[partId][frameIdx * 4 + 2] >> 8);
                            byte tileH = (byte) (tiles[partId][frameIdx * 4 + 2] & 0xff);
                            byte offX = (byte) (tiles[partId][frameIdx * 4 + 3] >> 8);
                            byte offY = (byte) (tiles[partId][frameIdx * 4 + 3] & 0xff);
                            short px = parts[k * 3 + 1];
                            short py = parts[k * 3 + 2];
                            byte sideA;
                            byte sideB;
                            if (rot != 1 && rot != 3) {
                                sideA = tileH;
                                sideB = tileW;
                            } else {
                                sideA = tileW;
                                sideB = tileH;
                            }
                            if (ChatOptions.hideChat) {
                                flipAll = false;
                            }
                            boolean mirrorFinal;
                            if (flipAll) {
                                rot = (byte) ((4 - rot) % 4);
                                px = (short) -px;
                                mirrorFinal = flipAll ^ mirror;
                            } else {
                                mirrorFinal = mirror;
                            }
                            // dy is the horizontal pull and dx the vertical pull subtracted from
                            // the part position. Unrotated and unmirrored, it is (offX, offY);
                            // mirroring uses width minus offX, and rotations swap and reflect the
                            // pair. Example: offX 5, offY 10, part at (0, 0) is drawn at (x - 5, y
                            // - 10), or at (x - 7, y - 10) when mirrored with width 12.
                            byte dy;
                            if (mirrorFinal) {
                                dy = (byte) (sideB - offX);
                            } else {
                                dy = offX;
                            }
                            byte dx;
                            switch (rot) {
                                case 1:
                                    dy = (byte) (sideB - offY);
                                    if (flipAll) {
                                        dx = (byte) (sideA - offX);
                                        break;
                                    } else {
                                        dx = offY;
                                        break;
                                    }
                                case 2:
                                    dx = (byte) (sideA - offY);
                                    if (flipAll) {
                                        dy = offX;
                                        break;
                                    } else {
                                        dy = (byte) (sideB - offX);
                                        break;
                                    }
                                case 3:
                                    if (flipAll) {
                                        dx = offY;
                                        dy = offX;
                                        break;
                                    } else {
                                        dx = (byte) (sideA - offX);
                                        dy = offY;
                                        break;
                                    }
                                default:
                                    dx = offY;
                                    break;
                            }
                            // The -1 sheet index is replaced in the shared spellData table, so
                            // every later draw of this part also uses sheet 0.
                            if (spellData[partId] == -1) {
                                spellData[partId] = 0;
                            }
                            if (layer == null) {
                                GameResources.drawSpriteFrame(graphics, sheets[spellData[partId]], tiles[partId][frameIdx * 4], tiles[partId][frameIdx * 4 + 1], tileW, tileH, frameTable[mirrorFinal ? 1 : 0][rot], x + (px - dy), y + (py - dx));
                            } else {
                                GameResources.drawSpriteFrame(layer, sheets[spellData[partId]], tiles[partId][frameIdx * 4], tiles[partId][frameIdx * 4 + 1], tileW, tileH, frameTable[mirror ? 1 : 0][rot], px - dy + -offsets[1], py - dx + -bounds[1]);
                            }
                        }
                    }
                }
            }
            // As in drawFrameParts, a flipped blit is placed at x - (minX + width) so the mirrored
            // image keeps its position about x.
            if (image != null) {
                graphics.drawImage(image, image.getWidth(), image.getHeight(), flip ? 2 : 0, flip ? x - (offsets[1] + offsets[0]) : x + offsets[1], y + bounds[1], 20);
                Cache.put("FRAME", buffer.toString(), new CacheEntry(image));
            }
            return;
        }
        // The extents are not stored with the cached image, so they are computed again for every
        // cache hit.
        int[] offsets = spriteBounds(frameGroup, state);
        int[] bounds = spriteOffsets(frameGroup, state);
        Image image = (Image) entry.getValue();
        graphics.drawImage(image, image.getWidth(), image.getHeight(), flip ? 2 : 0, flip ? x - (offsets[1] + offsets[0]) : x + offsets[1], y + bounds[1], 20);
    }

    /**
     * Reads the packed short at index 27, 30 or 33 of frame 0 by jadVersion; each index is a
     * multiple of 3, so it is the tenth, eleventh or twelfth part. A hidden look column draws
     * frame 840 centred near (x, y); otherwise the part's tile is drawn centred on (x, y), with a
     * -1 frame replaced by 0.
     */
    public static void drawEquipment(Graphics graphics, short[] state, int x, int y) {
        int slot = MainCanvas.jadVersion == 2 ? 30 : MainCanvas.jadVersion == 1 ? 27 : 33;
        byte partId = (byte) (frameData[0][slot] >> 6);
        if (state[egData[partId][0]] < 0) {
            MainCanvas.sprites.drawFrame(graphics, 840, x - 8, y - 7, 0);
        } else {
            byte frame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
            if (frame < 0) {
                frame = 0;
            }
            if (frame >= 0) {
                byte tileW = (byte) (tileData[partId][frame * 4 + 2] >> 8);
                byte tileH = (byte) (tileData[partId][frame * 4 + 2] & 0xff);
                GameResources.drawSpriteFrame(graphics, spriteSheets[spellData[partId]], tileData[partId][frame * 4], tileData[partId][frame * 4 + 1], tileW, tileH, 0, x - (tileW >> 1), y - (tileH >> 1));
            }
        }
    }

    /**
     * Advances the animation counter in state by one before choosing the frame, so each call plays
     * the next frame. The figure is centred in a dx by dy box: x + dx/2, and y + dy - (dy - h) /
     * 2, where h is motionHeight. Example: dy 40 and h 30 put the feet at y + 35.
     */
    public static void drawMotionAt(Graphics graphics, short[] state, int x, int y, int dx, int dy) {
        if (state != null) {
            int last = state.length - 2;
            state[last]++;
            short motion;
            if (state[last] >= 10000) {
                if (state[last] % 10000 >= motionData[state[last - 1]].length) {
                    state[last] = 10000;
                }
                motion = motionData[state[last - 1]][state[last] % 10000];
            } else {
                if (state[last] >= motionData[state[last - 2]].length) {
                    state[last] = 0;
                }
                motion = motionData[state[last - 2]][state[last]];
            }
            int width = motionHeight(state);
            drawSpriteSet(graphics, spriteSheets, motion, tileData, state, x + (dx >> 1), y + (dy - (dy - width >> 1)), false);
        }
    }

    public static void faceTarget(Actor self, Actor other) {
        if (self.cellX != other.cellX && self.cellY != other.cellY) {
            if (self.cellX > other.cellX && self.cellY > other.cellY) {
                self.setFacing((byte) 0);
            } else if (self.cellX < other.cellX && self.cellY < other.cellY) {
                self.setFacing((byte) 1);
            } else if (self.cellX > other.cellX && self.cellY < other.cellY) {
                self.setFacing((byte) 2);
            } else if (self.cellX < other.cellX && self.cellY > other.cellY) {
                self.setFacing((byte) 3);
            }
        } else if (self.cellX != other.cellX && self.cellY == other.cellY) {
            if (self.cellX > other.cellX) {
                self.setFacing((byte) 4);
            } else {
                self.setFacing((byte) 7);
            }
        } else if (self.cellX == other.cellX && self.cellY != other.cellY) {
            if (self.cellY > other.cellY) {
                self.setFacing((byte) 5);
            } else {
                self.setFacing((byte) 6);
            }
        }
    }

    /**
     * Only checks and turns: when TileMap.tryMoveTo accepts the neighbour in direction dir, facing
     * becomes dir and lastDirection takes the facing argument. Movement happens later in
     * moveForward.
     */
    private boolean tryMove(byte dir, byte facing) {
        boolean ok = true;
        if (TileMap.tryMoveTo(cellX + directionOffsets[dir][0], cellY + directionOffsets[dir][1])) {
            setFacing(dir);
            lastDirection = facing;
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Half of the time dir1 is tried first; otherwise dir2 is tried, then dir1. When the coin
     * picks dir1 and it fails, dir2 is tried, and dir1 may be asked a second time.
     */
    private boolean tryMoveAny(byte dir1, byte facing1, byte dir2, byte facing2) {
        return GameResources.randomInt(2) == 0 && tryMove(dir1, facing1) || tryMove(dir2, facing2) || tryMove(dir1, facing1);
    }

    /**
     * Takes y before x. Returns true only when both axis-aligned neighbours around the diagonal
     * dir, for example (x-1, y) and (x, y-1) for dir 0, are rejected by TileMap.tryMoveTo; it
     * returns false otherwise and for any dir outside 0 to 3.
     */
    private static boolean canStepDir(int y, int x, int dir) {
        boolean ok = true;
        switch (dir) {
            case 0:
                if (!TileMap.tryMoveTo(x - 1, y) && !TileMap.tryMoveTo(x, y - 1)) {
                    return ok;
                }
                break;
            case 1:
                if (!TileMap.tryMoveTo(x + 1, y) && !TileMap.tryMoveTo(x, y + 1)) {
                    return ok;
                }
                break;
            case 2:
                if (!TileMap.tryMoveTo(x - 1, y) && !TileMap.tryMoveTo(x, y + 1)) {
                    return ok;
                }
                break;
            case 3:
                if (!TileMap.tryMoveTo(x + 1, y) && !TileMap.tryMoveTo(x, y - 1)) {
                    return ok;
                }
                break;
        }
        return false;
    }

    /**
     * Returns the horizontal extent of a group frame: each part with an id other than -1 spans
     * from its x (second short) to x plus the tile width (high byte). An empty frame gives -2000.
     */
    public static int frameHeight(int frame, short group) {
        short minY = 1000;
        int maxY = -1000;
        int count = ((short[]) frameListFor(group).elementAt(frame)).length / 3;
        for (int k = 0; k < count; k++) {
            short id = (short) (((short[]) frameListFor(group).elementAt(frame))[k * 3] >> 6);
            if (id != -1) {
                byte height = (byte) (((short[]) tileListFor(group).elementAt(id))[2] >> 8);
                short y = ((short[]) frameListFor(group).elementAt(frame))[k * 3 + 1];
                if (minY > y) {
                    minY = y;
                }
                if (maxY < y + height) {
                    maxY = y + height;
                }
            }
        }
        return maxY - minY;
    }

    /**
     * Returns the vertical extent of a composite frame. The values are negated, so bounds[0]
     * tracks the highest point above the origin and bounds[1] the lowest below it; both start at
     * 0, so the span always includes the anchor row. Example: a part at y -30 with height 20 and
     * low anchor byte 20, unrotated, gives 50 - 0 = 50.
     */
    public static int spriteHeight(int frame, short[] state) {
        int[] bounds = new int[2];
        int count = frameData[frame].length / 3;
        for (int k = 0; k < count; k++) {
            byte partId = (byte) (frameData[frame][k * 3] >> 6);
            if (partId >= 0 && state[egData[partId][0]] >= 0) {
                byte partFrame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
                if (partId != -1 && partFrame != -1) {
                    short[][] tilesA = frameData;
                    byte mode = (byte) (frameData[frame][k * 3] & 0xf);
                    short[][] tilesB = tileData;
                    byte tileH = (byte) (tileData[partId][partFrame * 4 + 2] & 0xff);
                    byte tileOffY = (byte) (tileData[partId][partFrame * 4 + 3] >> 8);
                    byte tileOffX = (byte) (tileData[partId][partFrame * 4 + 3] & 0xff);
                    int baseY = -frameData[frame][k * 3 + 2];
                    switch (mode) {
                        case 2:
                            tileOffX = (byte) (tileH - tileOffX);
                            break;
                        case 3:
                            tileOffX = (byte) (tileH - tileOffY);
                            break;
                    }
                    // The pull is the low anchor byte; rotation 2 uses height minus that byte and
                    // rotation 3 uses height minus the high byte, and the part spans from pull
                    // down to pull minus height around -y.
                    if (bounds[0] < baseY + tileOffX) {
                        bounds[0] = baseY + tileOffX;
                    }
                    if (bounds[1] > baseY - (tileH - tileOffX)) {
                        bounds[1] = baseY - (tileH - tileOffX);
                    }
                }
            }
        }
        return bounds[0] - bounds[1];
    }

    /**
     * Selects the current motion frame exactly as motionWidth does, including the wrap written
     * back into state, then measures it with spriteHeight; null gives 0.
     */
    public static int motionHeight(short[] state) {
        int height = 0;
        if (state != null) {
            int last = state.length - 2;
            short motion;
            if (state[last] >= 10000) {
                if (state[last] % 10000 >= motionData[state[last - 1]].length) {
                    state[last] = 10000;
                }
                motion = motionData[state[last - 1]][state[last] % 10000];
            } else {
                if (state[last] >= motionData[state[last - 2]].length) {
                    state[last] = 0;
                }
                motion = motionData[state[last - 2]][state[last]];
            }
            height = spriteHeight(motion, state);
        }
        return height;
    }

    private static Vector tileListFor(short group) {
        return group >= 94 && group < 1000 ?
                tileListsB : tileLists;
    }

    /**
     * Draws at most one number per call: slots are scanned from 0, the first live hit (value above
     * 0) is drawn, otherwise that slot's live heal (value below 0), and the scan stops after one
     * draw. Each draw raises the number by 7 while its offset is below 20 and by 4 after that, so
     * it shows at offsets 0, 7, 14, 21, 25 and 29 and is freed at 33.
     */
    private void drawHitNumbers(Graphics graphics) {
        byte slot = 0;
        while (slot < 5) {
            if (hitValues[slot] > 0) {
                // With simpleHitMarks, kinds 2 and 4, status values 3 to 8, and kind 1 each
                // show a fixed glyph instead of digits.
                if (MainCanvas.simpleHitMarks) {
                    if (hitKinds[slot] == 2) {
                        MainCanvas.sprites.drawFrame(graphics, 898, x() - 8, y() - 30 - hitOffsets[slot], 0);
                    } else if (hitKinds[slot] == 4) {
                        MainCanvas.sprites.drawFrame(graphics, 899, x() - 8, y() - 30 - hitOffsets[slot], 0);
                    } else if (status == 4 || status == 3 || status == 5 || status == 6 || status == 7 || status == 8) {
                        MainCanvas.sprites.drawFrame(graphics, 900, x() - 8, y() - 30 - hitOffsets[slot], 0);
                    } else if (hitKinds[slot] == 1) {
                        MainCanvas.sprites.drawFrame(graphics, 841, x() - 8, y() - 30 - hitOffsets[slot], 0);
                    } else {
                        drawNumber(graphics, x() - (digitCount(hitValues[slot]) * 10 >> 1), y() - 30 - hitOffsets[slot], hitValues[slot], hitKinds[slot], hostile, false);
                    }
                } else {
                    drawNumber(graphics, x() - (digitCount(hitValues[slot]) * 10 >> 1), y() - 30 - hitOffsets[slot], hitValues[slot], hitKinds[slot], hostile, false);
                }
                // hitOffsets holds bytes, and the slot is freed at 30 or more, so the value never
                // goes above 33.
                if (hitOffsets[slot] < 20) {
                    hitOffsets[slot] += 7;
                } else {
                    hitOffsets[slot] += 4;
                }
                if (hitOffsets[slot] >= 30) {
                    hitValues[slot] = 0;
                }
                break;
            }
            if (healValues[slot] >= 0) {
                slot = (byte) (slot + 1);
            } else {
                drawNumber(graphics, x() - (digitCount(-healValues[slot]) * 10 >> 1), y() - 30 - healOffsets[slot], healValues[slot], healKinds[slot], false, true);
                if (healOffsets[slot] < 20) {
                    healOffsets[slot] += 7;
                } else {
                    healOffsets[slot] += 4;
                }
                if (healOffsets[slot] >= 30) {
                    healValues[slot] = 0;
                }
                break;
            }
        }
    }

    public static void drawEquipmentAt(Graphics graphics, short[] state, int x, int y) {
        int slot = MainCanvas.jadVersion == 2 ? 30 : MainCanvas.jadVersion == 1 ? 27 : 33;
        byte partId = (byte) (frameData[0][slot] >> 6);
        if (state[egData[partId][0]] < 0) {
            MainCanvas.sprites.drawFrame(graphics, 840, x, y, 0);
        } else {
            byte frame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
            byte tileW = (byte) (tileData[partId][frame * 4 + 2] >> 8);
            byte tileH = (byte) (tileData[partId][frame * 4 + 2] & 0xff);
            GameResources.drawSpriteFrame(graphics, spriteSheets[spellData[partId]], tileData[partId][frame * 4], tileData[partId][frame * 4 + 1], tileW, tileH, 0, x, y);
        }
    }

    /**
     * In map mode 1, unless ignoreBlock is set, the cell is remapped through ZoneWindow first.
     * The target is taken only if TileMap.tryMoveTo accepts it.
     */
    private void setRouteTarget(short row, short col, boolean ignoreBlock) {
        // The zone at (col, row) on mapData is looked up in the zone window, and both coordinates
        // are converted to that window's grid before the move check.
        if (!ignoreBlock && TileMap.mode == 1) {
            short newRow = ZoneWindow.toGridColumn(row, TileMap.zoneWindow.indexOf(TileMap.mapData.zoneAt((short) col, (short) row)));
            col = ZoneWindow.toGridRow(col, TileMap.zoneWindow.indexOf(TileMap.mapData.zoneAt((short) col, (short) row)));
            row = newRow;
        }
        if (TileMap.tryMoveTo(col, row)) {
            targetY = row;
            targetX = col;
            stepCounter = 0;
            // Only a real change of target marks the route for recomputation; for the own player
            // it also clears the pending follow-up action (state 5) or the pending attack of
            // controlledUnit.
            if (targetY != cellY || targetX != cellX) {
                if (MainCanvas.self.currentPlayer.objectId == objectId) {
                    if (state == 5) {
                        HeroPlayer.getInstance().needFollowUpAction = false;
                    } else if (MainCanvas.self.controlledUnit != null) {
                        MainCanvas.self.controlledUnit.attackPending = false;
                    }
                }
                routeDirty = true;
            }
        }
    }

    /**
     * Returns the width byte of the part at index 27 of frame 0; that part's look value must be 0
     * or more, and equipData must give it a frame of 0 or more, or the array lookups throw.
     */
    public static int equipOffsetX(short[] state) {
        byte slot = (byte) (frameData[0][27] >> 6);
        byte frame = equipData[egData[slot][0]][state[egData[slot][0]]][egData[slot][1]];
        return tileData[slot][frame * 4 + 2] >> 8;
    }

    /**
     * Vertical extent of a group frame, like frameWidth, but returns {span, topmost y};
     * drawFrameParts uses the second value to place the layer and the blit.
     */
    private static int[] frameBounds(int frame, short group) {
        int[] bounds = new int[2];
        short minY = 1000;
        int maxY = -1000;
        int count = ((short[]) frameListFor(group).elementAt(frame)).length / 3;
        for (int k = 0; k < count; k++) {
            short id = (short) (((short[]) frameListFor(group).elementAt(frame))[k * 3] >> 6);
            if (id != -1) {
                byte height = (byte) (((short[]) tileListFor(group).elementAt(id))[2] & 0xff);
                short y = ((short[]) frameListFor(group).elementAt(frame))[k * 3 + 2];
                if (minY > y) {
                    minY = y;
                }
                if (maxY < y + height) {
                    maxY = y + height;
                }
            }
        }
        bounds[0] = maxY - minY;
        bounds[1] = minY;
        return bounds;
    }

    /**
     * Returns {horizontal span + 20, leftmost x - 10}, which gives a 10-pixel margin on each side
     * of the cached image. Each visible part's left edge is its x minus a pull chosen from its
     * anchor bytes by the mirror bit and rotation, and its right edge adds the width byte.
     * Example: one part at x 0 with pull 6 and width 12 spans -6 to 6, giving {32, -16}.
     */
    private static int[] spriteBounds(int frame, short[] state) {
        int[] bounds = new int[2];
        int minY = 1000;
        int maxY = -1000;
        int count = frameData[frame].length / 3;
        for (int k = 0; k < count; k++) {
            byte partId = (byte) (frameData[frame][k * 3] >> 6);
            if (partId >= 0 && state[egData[partId][0]] >= 0) {
                byte partFrame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
                if (partId != -1 && partFrame != -1) {
                    byte partWidth = (byte) (tileData[partId][partFrame * 4 + 2] >> 8);
                    byte partOffY = (byte) (tileData[partId][partFrame * 4 + 2] & 0xff);
                    byte partOffX = (byte) (tileData[partId][partFrame * 4 + 3] >> 8);
                    byte partH = (byte) (tileData[partId][partFrame * 4 + 3] & 0xff);
                    int flipY;
                    if ((frameData[frame][k * 3] & 0xff & 0x10) == 16) {
                        flipY = 1;
                    } else {
                        flipY = 0;
                    }
                    byte rot = (byte) (frameData[frame][k * 3] & 0xf);
                    if (rot != 1 && rot != 3) {
                        partOffY = partWidth;
                    }
                    byte drawY = flipY != 0 ? (byte) (partOffY - partOffX) : partOffX;
                    switch (rot) {
                        case 1:
                            byte tmp = (byte) (partOffY - partH);
                            drawY = flipY == 0 ? tmp : tmp;
                            break;
                        case 2:
                            drawY = flipY != 0 ? partOffX : (byte) (partOffY - partOffX);
                            break;
                        case 3:
                            drawY = flipY != 0 ? partOffX : partH;
                            break;
                    }
                    int drawTop = frameData[frame][k * 3 + 1] - drawY;
                    minY = minY > drawTop ? drawTop : minY;
                    maxY = maxY < drawTop + partWidth ? drawTop + partWidth : maxY;
                }
            }
        }
        bounds[0] = maxY - minY + 20;
        bounds[1] = minY - 10;
        return bounds;
    }

    /**
     * Returns the height byte of the same part equipOffsetX reads, under the same preconditions.
     */
    public static int equipOffsetY(short[] state) {
        byte slot = (byte) (frameData[0][27] >> 6);
        byte frame = equipData[egData[slot][0]][state[egData[slot][0]]][egData[slot][1]];
        return tileData[slot][frame * 4 + 2] & 0xff;
    }

    /**
     * Replaces any current status effect with a new one for id, and registers it with EffectPool
     * so the pool updates and draws it.
     */
    private void startDialog(int id) {
        if (dialog != null) {
            clearDialog();
        }
        dialog = new AnimatedEffect(this, id, false);
        EffectPool.addEffectInstance(dialog);
    }

    /**
     * Horizontal extent of a group frame as {span, leftmost x}; a mirrored part is shifted left by
     * its width before it is measured, matching the shift drawFrameParts applies.
     */
    private static int[] frameOffsets(int frame, short group) {
        int[] offsets = new int[2];
        int minY = 1000;
        int maxY = -1000;
        int count = ((short[]) frameListFor(group).elementAt(frame)).length / 3;
        for (int k = 0; k < count; k++) {
            short id = (short) (((short[]) frameListFor(group).elementAt(frame))[k * 3] >> 6);
            if (id != -1) {
                byte height = (byte) (((short[]) tileListFor(group).elementAt(id))[2] >> 8);
                byte shift = ((((short[]) frameListFor(group).elementAt(frame))[k * 3] & 0x3f) >> 3 == 1 ? 1 : 0) != 0 ? height : (byte) 0;
                int y = ((short[]) frameListFor(group).elementAt(frame))[k * 3 + 1] - shift;
                minY = minY > y ? y : minY;
                maxY = maxY < y + height ? y + height : maxY;
            }
        }
        offsets[0] = maxY - minY;
        offsets[1] = minY;
        return offsets;
    }

    /**
     * Vertical extent of a composite frame as {span, topmost y}, with no margin. Each part's top
     * is y minus a pull that depends on rotation and mirror, and its bottom adds the height byte.
     */
    private static int[] spriteOffsets(int frame, short[] state) {
        int[] offsets = new int[2];
        int minY = 1000;
        int maxY = -1000;
        int count = frameData[frame].length / 3;
        for (int k = 0; k < count; k++) {
            byte partId = (byte) (frameData[frame][k * 3] >> 6);
            if (partId >= 0 && state[egData[partId][0]] >= 0) {
                byte partFrame = equipData[egData[partId][0]][state[egData[partId][0]]][egData[partId][1]];
                if (partId != -1 && partFrame != -1) {
                    byte partWidth = (byte) (tileData[partId][partFrame * 4 + 2] >> 8);
                    byte partOffY = (byte) (tileData[partId][partFrame * 4 + 2] & 0xff);
                    byte partOffX = (byte) (tileData[partId][partFrame * 4 + 3] >> 8);
                    byte partH = (byte) (tileData[partId][partFrame * 4 + 3] & 0xff);
                    int flipY;
                    if ((frameData[frame][k * 3] & 0xff & 0x10) == 16) {
                        flipY = 1;
                    } else {
                        flipY = 0;
                    }
                    byte rot = (byte) (frameData[frame][k * 3] & 0xf);
                    if (rot != 1 && rot != 3) {
                        partWidth = partOffY;
                    }
                    switch (rot) {
                        case 1:
                            if (flipY == 0) {
                                break;
                            }
                            partH = (byte) (partWidth - partOffX);
                            break;
                        case 2:
                            partH = (byte) (partWidth - partH);
                            break;
                        case 3:
                            if (flipY == 0) {
                                partH = (byte) (partWidth - partOffX);
                            }
                            break;
                        default:
                            break;
                    }
                    int drawTop = frameData[frame][k * 3 + 2] - partH;
                    minY = minY > drawTop ? drawTop : minY;
                    maxY = maxY < drawTop + partOffY ? drawTop + partOffY : maxY;
                }
            }
        }
        offsets[0] = maxY - minY;
        offsets[1] = minY;
        return offsets;
    }

    /**
     * Integer.MIN_VALUE negates to itself, so for that single input the result stays negative.
     */
    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Public because other code picks motions by group; groups 94 to 999 get the B list.
     */
    public static Vector motionListFor(short group) {
        return group >= 94 && group < 1000 ?
                motionListsB : motionLists;
    }

    /**
     * Moves one step along facing: 0 to 3 on one axis, 4 to 7 on both. Pixel and tile positions
     * move together so the main map and mapData stay in step. The cell is not updated here;
     * update() recomputes it from pixelX and pixelY.
     */
    private void moveForward() {
        setAnimation((byte) 1);
        switch (facing) {
            case 0:
                pixelY -= moveSteps[1];
                tileY -= moveSteps[1];
                break;
            case 1:
                pixelY += moveSteps[1];
                tileY += moveSteps[1];
                break;
            case 2:
                pixelX -= moveSteps[0];
                tileX -= moveSteps[0];
                break;
            case 3:
                pixelX += moveSteps[0];
                tileX += moveSteps[0];
                break;
            case 4:
                pixelX -= moveSteps[0];
                pixelY -= moveSteps[1];
                tileX -= moveSteps[0];
                tileY -= moveSteps[1];
                break;
            case 5:
                pixelX += moveSteps[0];
                pixelY -= moveSteps[1];
                tileX += moveSteps[0];
                tileY -= moveSteps[1];
                break;
            case 6:
                pixelX -= moveSteps[0];
                pixelY += moveSteps[1];
                tileX -= moveSteps[0];
                tileY += moveSteps[1];
                break;
            case 7:
                pixelX += moveSteps[0];
                pixelY += moveSteps[1];
                tileX += moveSteps[0];
                tileY += moveSteps[1];
                break;
        }
    }

    /**
     * True for 2, for 10 to 20, and for the set codes 22 to 54 in steps of 4. setAnimation uses it
     * so one attack cannot replace another, and advanceFrame uses it to return to idle when an
     * attack motion ends.
     */
    public static boolean isAttackState(byte state) {
        return state == 2 || state >= 10 && state <= 20 || state == 22 || state == 26 || state == 30 || state == 26 || state == 34 || state == 38 || state == 42 || state == 46 || state == 50 || state == 54;
    }

    /**
     * Tries directions 1 to 7 in order and returns the first accepted one; index 0 is never tried.
     * When none is accepted it returns -1, which setFacing turns into 1.
     */
    private byte findOpenDirection() {
        int length = directionOffsets.length;
        for (int i = 1; i < length; i++) {
            if (TileMap.tryMoveTo(cellX + directionOffsets[i][0], cellY + directionOffsets[i][1])) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The cache lookup key is the group in decimal, for example "120"; a group missing from
     * spriteCache yields null.
     */
    private static Image spriteFor(short group) {
        return group >= 94 && group < 1000 ?
                (Image) spriteCache.get("" + group) : defaultSprite;
    }

    /**
     * Only 0 to 3 move the actor; any other value, including the -1 used for "no side step", only
     * sets the walk animation.
     */
    private void stepDirection(int dir) {
        setAnimation((byte) 1);
        switch (dir) {
            case 0:
                pixelY -= moveSteps[1];
                tileY -= moveSteps[1];
                break;
            case 1:
                pixelY += moveSteps[1];
                tileY += moveSteps[1];
                break;
            case 2:
                pixelX -= moveSteps[0];
                tileX -= moveSteps[0];
                break;
            case 3:
                pixelX += moveSteps[0];
                tileX += moveSteps[0];
                break;
        }
    }

    /**
     * The same check and turn as tryMove, but lastDirection is left as it is.
     */
    private boolean tryDirection(byte dir) {
        boolean ok = true;
        if (TileMap.tryMoveTo(cellX + directionOffsets[dir][0], cellY + directionOffsets[dir][1])) {
            setFacing(dir);
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Facings 0 and 1 keep their column and 2 to 7 share column 2, so tables only need three
     * direction columns; isMirrored supplies the flip for 3, 5 and 7.
     */
    private static byte clampDirection(byte dir) {
        return dir >= 2 ? (byte) 2 : dir;
    }

    /**
     * Returns the number of decimal digits plus one for the leading glyph: 57 gives 3 and 0 gives
     * 2. Values below 1 give 2, and values of 100000000 or more give 1.
     */
    private static byte digitCount(int value) {
        byte count = 1;
        for (int i = 1; i <= 8; i++) {
            if (value < powerOfTen(i)) {
                count = (byte) (i + 1);
                break;
            }
        }
        return count;
    }

    /**
     * Returns 10 to the power exp for exp from 0 to 9; 0 gives 1, a negative exp gives 10, and
     * values above 9 overflow int.
     */
    private static int powerOfTen(int exp) {
        int result = 1;
        if (exp != 0) {
            result = 10;
            int i = 1;
            while (i < exp) {
                i++;
                result *= 10;
            }
        }
        return result;
    }

    // Maps an NPC id to its row in npcData
    private static int npcDataRow(int id) {
        // Ids 1000 to 1049 give row 0 and 1050 to 1099 give row 19; 1100 to 1499 give (id - 1100)
        // % 19, so 1125 gives 6; 1500 and above give (id - 1481) % 23, so 1500 gives 19 and 1504
        // gives 0. Any other id gives 0.
        int index = 0;
        if (id >= 1000 && id < 1100) {
            if (id > 1049) {
                index = 19;
            }
        } else if (id >= 1100 && id < 1500) {
            index = id % 1100 % 19;
        } else if (id >= 1500) {
            index = (id + 19 - 1500) % 23;
        }
        return index;
    }

    /**
     * Loads once: a non-null tileData means all seven tables are already set, so later calls do
     * nothing.
     */
    public static void loadTables() {
        if (tileData == null) {
            tileData = GameResources.loadQuadShorts("/tile.dat");
            spellData = GameResources.loadBytes("/spell.dat");
            frameData = GameResources.loadTripleShorts("/frame.dat");
            motionData = GameResources.loadShortRows("/motion.dat");
            equipData = GameResources.loadByteCube("/equip.dat");
            egData = GameResources.loadByteMatrix("/eg.dat");
            sortTable = GameResources.loadUnsignedByteRows("/sort.dat");
        }
    }

    /**
     * Loads once, guarded by tileLists; npcData is filled in the same call.
     */
    public static void loadLists() {
        if (tileLists == null) {
            tileLists = GameResources.loadTriples("/tile1.dat", (Vector) null);
            frameLists = GameResources.loadShortArrays("/frame1.dat", (Vector) null);
            motionLists = GameResources.loadOffsetShortArrays("/motion1.dat", null);
            sortLists = GameResources.loadShortArrayList("/sort1.dat", null);
            npcData = GameResources.loadByteRows("/npcData.dat");
        }
    }

    /**
     * Opens the "role" pack before loading from it, then loads s0.png up to one less than the
     * count: 15 sheets for jadVersion 2, 7 for 1, otherwise 1. There is no load-once guard, so
     * every call replaces the sheets.
     */
    public static void loadSprites() {
        int count = 1;
        GameResources.loadPak("role");
        if (MainCanvas.jadVersion == 2) {
            count = 15;
        } else if (MainCanvas.jadVersion == 1) {
            count = 7;
        }
        spriteSheets = new Image[count];
        for (int i = 0; i < spriteSheets.length; i++) {
            spriteSheets[i] = GameResources.loadSpriteImage("s" + i + ".png");
        }
        defaultSprite = GameResources.loadSpriteImage("m.png");
    }

    /**
     * With clampDirection, the mirrored facings reuse column 1 or 2 drawn flipped: for example,
     * facing 3 uses column 2 mirrored.
     */
    private boolean isMirrored() {
        return facing == 3 || facing == 5 || facing == 7;
    }

    /**
     * Movement depends on state: 4 and 5 follow pathPoints in pathMode and otherwise route mode 1;
     * 3 uses route mode 0 unless the PlayerUnit is in autoMode or selected; any other state uses
     * stepToward in pathMode and otherwise route mode 0. Status 2 skips movement and clears
     * pathMode. After that the cell, occupancy, animation frame and status animation are refreshed
     * every tick.
     */
    @Override
    public void update() {
        routeBlock:
        {
            if (status != 2) {
                if (state == 5 || state == 4) {
                    if (pathMode) {
                        // Each tick steers toward the head path point; when it is already reached
                        // it is removed and the rest of the movement is skipped for this tick.
                        if (pathPoints != null && pathPoints.size() > 0) {
                            byte mapMode = TileMap.mode;
                            if (pathPoints != null && pathPoints.size() > 0) {
                                int[] node = (int[]) pathPoints.elementAt(0);
                                int targetX = node[0];
                                int targetY = node[1];
                                int dx;
                                int dy;
                                if (mapMode == 0) {
                                    if (targetY == cellY && targetX == cellX) {
                                        pathPoints.removeElementAt(0);
                                        break routeBlock;
                                    }
                                    if (targetY < 0 || targetY > TileMap.tilesHigh || targetX < 0 || targetX > TileMap.tilesWide) {
                                        pathPoints.removeAllElements();
                                    }
                                    int tileScreenX = TileMap.tileToScreenX(targetX, targetY);
                                    int tileScreenY = TileMap.tileToScreenY(targetX, targetY);
                                    dx = tileScreenX - pixelX;
                                    dy = tileScreenY - pixelY;
                                } else {
                                    if (targetY == worldY && targetX == worldX) {
                                        pathPoints.removeElementAt(0);
                                        break routeBlock;
                                    }
                                    if (targetY < 0 || targetY > TileMap.mapData.columns || targetX < 0 || targetX > TileMap.mapData.rows) {
                                        pathPoints.removeAllElements();
                                    }
                                    int lx = TileMap.mapData.tileToScreenX(targetX, targetY);
                                    int ly = TileMap.mapData.tileToScreenY(targetX, targetY);
                                    dx = lx - tileX;
                                    dy = ly - tileY;
                                }
                                // The direction choice and the reversal easing are the same as in
                                // stepToward, sharing prevDir, pendingDir, pendingDir2 and
                                // turnCounter.
                                byte newDir = (byte) (facing % 4);
                                int altDir;
                                if (absValue(dx) - absValue(dy) >= TileMap.tileWidth * 2) {
                                    if (dx > 0) {
                                        altDir = -1;
                                        newDir = 3;
                                    } else if (dx < 0) {
                                        altDir = -1;
                                        newDir = 2;
                                    } else {
                                        altDir = -1;
                                    }
                                } else if (absValue(dx) - absValue(dy) > 0 && absValue(dx) - absValue(dy) < TileMap.tileWidth * 2) {
                                    if (absValue(dx) >= absValue(dy)) {
                                        if (dx >= 0) {
                                            newDir = 3;
                                        } else if (dx < 0) {
                                            newDir = 2;
                                        } else {
                                            newDir = -1;
                                        }
                                        if (dy > 0) {
                                            altDir = 1;
                                        } else if (dy < 0) {
                                            altDir = 0;
                                        } else {
                                            altDir = -1;
                                        }
                                    } else if (absValue(dx) < absValue(dy)) {
                                        if (dy > 0) {
                                            newDir = 1;
                                        } else if (dy < 0) {
                                            newDir = 0;
                                        }
                                        if (dx > 0) {
                                            altDir = 3;
                                        } else if (dx < 0) {
                                            altDir = 2;
                                        } else {
                                            altDir = -1;
                                        }
                                    } else {
                                        altDir = -1;
                                    }
                                } else if (absValue(dy) - absValue(dx) >= TileMap.tileHeight * 2) {
                                    if (dy > 0) {
                                        altDir = -1;
                                        newDir = 1;
                                    } else if (dy < 0) {
                                        altDir = -1;
                                        newDir = 0;
                                    } else {
                                        altDir = -1;
                                    }
                                } else if (absValue(dy) - absValue(dx) > 0 && absValue(dy) - absValue(dx) < TileMap.tileHeight * 2) {
                                    if (absValue(dy) >= absValue(dx)) {
                                        int alt2;
                                        if (dy >= 0) {
                                            alt2 = 1;
                                        } else if (dy < 0) {
                                            alt2 = 0;
                                        } else {
                                            alt2 = -1;
                                        }
                                        if (dx > 0) {
                                            newDir = (byte) alt2;
                                            altDir = 3;
                                        } else if (dx < 0) {
                                            newDir = (byte) alt2;
                                            altDir = 2;
                                        } else {
                                            newDir = (byte) alt2;
                                            altDir = -1;
                                        }
                                    } else if (absValue(dy) < absValue(dx)) {
                                        if (dx > 0) {
                                            newDir = 3;
                                        } else if (dx < 0) {
                                            newDir = 2;
                                        }
                                        if (dy > 0) {
                                            altDir = 1;
                                        } else if (dy < 0) {
                                            altDir = 0;
                                        } else {
                                            altDir = -1;
                                        }
                                    } else {
                                        altDir = -1;
                                    }
                                } else {
                                    altDir = -1;
                                }
                                if (newDir < 0) {
                                    if (altDir >= 0) {
                                        newDir = (byte) altDir;
                                        altDir = -1;
                                    } else {
                                        newDir = 1;
                                    }
                                }
                                if (newDir != prevDir) {
                                    if (prevDir == 0 && newDir == 1) {
                                        pendingDir2 = newDir;
                                        if (altDir != -1) {
                                            pendingDir = (byte) altDir;
                                        } else {
                                            pendingDir = 3;
                                        }
                                    } else if (prevDir == 1 && newDir == 0) {
                                        pendingDir2 = newDir;
                                        if (altDir != -1) {
                                            pendingDir = (byte) altDir;
                                        } else {
                                            pendingDir = 2;
                                        }
                                    } else if (prevDir == 2 && newDir == 3) {
                                        pendingDir2 = newDir;
                                        if (altDir != -1) {
                                            pendingDir = (byte) altDir;
                                        } else {
                                            pendingDir = 1;
                                        }
                                    } else if (prevDir == 3 && newDir == 2) {
                                        pendingDir2 = newDir;
                                        if (altDir != -1) {
                                            pendingDir = (byte) altDir;
                                        } else {
                                            pendingDir = 0;
                                        }
                                    }
                                }
                                if (pendingDir2 != -1) {
                                    turnCounter++;
                                    newDir = pendingDir;
                                    if (turnCounter >= 5) {
                                        turnCounter = 0;
                                        newDir = pendingDir2;
                                        pendingDir2 = -1;
                                        pendingDir = -1;
                                    }
                                }
                                setFacing(newDir);
                                prevDir = newDir;
                                // The actor turns every tick but moves only in map mode 2, when
                                // its cell is outside the map, or when the tile flags at its cell
                                // are not 32.
                                if (TileMap.mode == 2 || cellX < 0 || cellX >= TileMap.tilesWide || cellY < 0 || cellY >= TileMap.tilesHigh || TileMap.tileFlags[cellX][cellY] != 32) {
                                    // After stepping, the head point is removed as soon as the
                                    // recomputed cell (mode 0) or world cell (other modes) equals
                                    // it.
                                    if (mapMode == 0) {
                                        if (targetY >= 0 && targetY <= TileMap.tilesHigh && targetX >= 0 && targetX <= TileMap.tilesWide) {
                                            stepDirection(newDir);
                                            stepDirection(altDir);
                                        }
                                        setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
                                        if (targetY == cellY && targetX == cellX) {
                                            pathPoints.removeElementAt(0);
                                        }
                                    } else {
                                        if (targetY >= 0 && targetY <= TileMap.mapData.columns && targetX >= 0 && targetX <= TileMap.mapData.rows) {
                                            stepDirection(newDir);
                                            stepDirection(altDir);
                                        }
                                        setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
                                        setWorldCell(TileMap.mapData.screenToTileCol(tileX, tileY), TileMap.mapData.screenToTileRow(tileX, tileY));
                                        if (targetY == worldY && targetX == worldX) {
                                            pathPoints.removeElementAt(0);
                                        }
                                    }
                                }
                            }
                        } else {
                            // An empty or missing path list ends pathMode and sends one action to
                            // the server; in map mode 2 the hero's world cell, taken from its tile
                            // position, is also stored in TileMap.savedX/savedY and screen mode 1
                            // is set.
                            pathMode = false;
                            MainCanvas.socket.sendAction(671088640, null);
                            if (TileMap.mode == 2) {
                                TileMap.savedY = HeroPlayer.getInstance().worldY = TileMap.mapData.screenToTileCol(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
                                TileMap.savedX = HeroPlayer.getInstance().worldX = TileMap.mapData.screenToTileRow(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
                                MainCanvas.setScreenMode((byte) 1);
                            }
                        }
                    } else {
                        moveAlongPath((byte) 1);
                    }
                } else if (state == 3) {
                    // State 3 is cast to PlayerUnit, so only PlayerUnit instances may have state
                    // 3.
                    if (!((PlayerUnit) this).autoMode && !((PlayerUnit) this).selected) {
                        moveAlongPath((byte) 0);
                    } else {
                        moveAlongPath((byte) 1);
                    }
                } else if (!pathMode) {
                    moveAlongPath((byte) 0);
                } else if (TileMap.mode == 0) {
                    if (cellX != targetX || cellY != targetY) {
                        stepToward(targetX, targetY, TileMap.mode);
                    } else {
                        pathMode = false;
                    }
                } else if (worldX != targetX || worldY != targetY) {
                    stepToward(targetX, targetY, TileMap.mode);
                } else {
                    pathMode = false;
                }
            } else {
                pathMode = false;
            }
        }
        // The cell is always derived from the pixel position, so movement code only needs to
        // change pixels and tiles.
        setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
        if (TileMap.mode != 0) {
            setWorldCell(TileMap.mapData.screenToTileCol(tileX, tileY), TileMap.mapData.screenToTileRow(tileX, tileY));
        }
        // On a cell change the old cell's occupied flag is released before the new one is set
        // below.
        if (cellX != prevRow || cellY != prevCol) {
            TileMap.setTileOccupied(prevRow, prevCol, false);
            // In map mode 1, a cell change by an actor whose state equals the own player's state
            // also advances the zone window.
            if (state == MainCanvas.self.currentPlayer.state && TileMap.mode == 1) {
                TileMap.zoneWindow.advance();
            }
            prevRow = cellX;
            prevCol = cellY;
            byte cost = TileMap.getTileHeight(cellX, cellY);
            // Rising ground is taken at once, because drawnHeight jumps to the new cell's height.
            // Falling ground is eased in draw() by 2 per frame. Example: drawnHeight 10 on a height-4
            // cell is left alone here, then drawn as 8, 6 and 4.
            if (drawnHeight <= cost) {
                drawnHeight = TileMap.getTileHeight(prevRow, prevCol);
            }
        }
        // The new cell is marked occupied every tick, not only on a change, after the old cell was
        // released above.
        advanceFrame();
        TileMap.setTileOccupied(cellX, cellY, true);
        // Dead (status 2) and status 9 actors are pushed to action 3 and action 7 every tick;
        // setAnimation may still refuse, for example while pathMode holds action 23.
        switch (status) {
            case 2:
                if (action != 3) {
                    setAnimation((byte) 3);
                }
                break;
            case 9:
                if (action != 7) {
                    setAnimation((byte) 7);
                }
                break;
        }
    }

    /**
     * Takes the absolute value before modulo 8, so -1 gives 1, 9 gives 1 and -9 gives 1.
     */
    public final void setFacing(byte dir) {
        facing = (byte) (Math.abs(dir) % 8);
    }

    // Queues a floating number; slot 0 is overwritten when all slots are busy
    public final void addHitNumber(byte kind, int value, boolean heal) {
        int[] values = hitValues;
        byte[] kinds = hitKinds;
        byte[] offsets = hitOffsets;
        // A heal of 0, or a hit of 0 with a kind other than 1, writes 0, and that slot stays free.
        if (heal) {
            values = healValues;
            kinds = healKinds;
            offsets = healOffsets;
            value = -value;
        }
        int slot = 0;
        int found;
        while (true) {
            if (slot >= 5) {
                found = 1;
                break;
            }
            if (values[slot] != 0) {
                slot++;
            } else {
                kinds[slot] = kind;
                values[slot] = value;
                offsets[slot] = 0;
                // Kind 1 always stores 1, so the slot is live whatever value was passed.
                if (kind == 1) {
                    values[slot] = 1;
                    found = 0;
                } else {
                    found = 0;
                }
                break;
            }
        }
        // With all five slots live, slot 0 is overwritten; for example, a sixth hit within the
        // display time replaces the first.
        if (found != 0) {
            kinds[0] = kind;
            values[0] = value;
            offsets[0] = 0;
            if (kind == 1) {
                values[0] = 1;
            }
        }
    }

    /**
     * In map mode 1, x and y are the new tile position, and pixels move by the opposite amount:
     * moving tileX from 100 to 110 changes pixelX by -10. Both cells are then refreshed. In mode
     * 0, x and y are the pixel position. Other modes do nothing, and the short casts truncate
     * large values.
     */
    public final void moveTo(int x, int y) {
        if (TileMap.mode == 1) {
            pixelX = (short) (pixelX + (tileX - x));
            pixelY = (short) (pixelY + (tileY - y));
            tileX = x;
            tileY = y;
            setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
            setWorldCell(TileMap.mapData.screenToTileCol(tileX, tileY), TileMap.mapData.screenToTileRow(tileX, tileY));
        } else if (TileMap.mode == 0) {
            pixelX = (short) x;
            pixelY = (short) y;
            setCell(TileMap.screenToTileCol(pixelX, pixelY), TileMap.screenToTileRow(pixelX, pixelY));
        }
    }

    @Override
    public void draw(Graphics graphics) {
        // The selection marker is skipped in pathMode, where the ellipse below marks the actor
        // instead.
        if (this == TargetManager.selected && !pathMode) {
            drawMarker(graphics, x(), y(), hostile);
        }
        if (pathMode) {
            graphics.setColor(3224372);
            graphics.fillArc(x(), y(), 20, 15, 0, 360);
        }
        // Easing down by 2 per call happens in draw(), so falling speed depends on how often the
        // actor is drawn; drawPortrait eases too.
        byte cost = TileMap.getTileHeight(cellX, cellY);
        if (drawnHeight > cost) {
            drawnHeight -= 2;
        } else {
            drawnHeight = cost;
        }
        // A dead actor drops its effect's pending entry in TargetManager on every draw while the
        // effect is still set.
        if (this.status == 2 && effect != null) {
            TargetManager.removePendingEffect(effect.objectId);
        }
        // Effects with layer 0 are drawn under the body and those with layer 1 over it.
        if (effect != null && effect.layer == 0) {
            effect.draw(graphics);
        }
        // State 0 draws a composite figure from lookCodes; in pathMode it is raised 50 pixels
        // above the unlifted feet, without drawnHeight.
        switch (state) {
            case 0: {
                if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                    frameIndex = 0;
                }
                if (!drawOthers && this != TargetManager.selected) {
                    break;
                }
                int drawY = pathMode ? pixelY - TileMap.viewY - 50 : y();
                drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x(), drawY, isMirrored());
                break;
            }
            case 2:
            case 3:
            case 9:
            case 10: {
                // For states 2, 3, 9 and 10, a spriteId of 1000 or more uses the composite format
                // and a smaller one uses the group format; frameIndex is wrapped before each
                // lookup because the action may have changed to a shorter motion.
                if (spriteId >= 1000) {
                    if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                        frameIndex = 0;
                    }
                    drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x(), y(), isMirrored());
                    break;
                }
                if (frameIndex >= ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)])).length) {
                    frameIndex = 0;
                }
                int[] offsets = frameOffsets(((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], spriteId);
                int[] bounds = frameBounds((int) ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], spriteId);
                drawFrameParts(graphics, spriteFor(spriteId), frameListFor(spriteId), ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], tileListFor(spriteId), x(), y(), offsets, bounds, isMirrored());
                break;
            }
            // State 5 in pathMode is raised by the head path point's lift instead of drawnHeight.
            case 5: {
                if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                    frameIndex = 0;
                }
                int drawY;
                if (pathMode && pathPoints != null && pathPoints.size() > 0) {
                    int lift = ((int[]) pathPoints.elementAt(0))[2];
                    drawY = pixelY - TileMap.viewY - lift;
                } else {
                    drawY = y();
                }
                drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x(), drawY, isMirrored());
                break;
            }
            default:
                break;
        }
        if (effect != null && effect.layer == 1) {
            effect.draw(graphics);
        }
        x();
        y();
        byte status = this.status;
        // States 0 and 5 get a head marker: the actor whose id is HeroPlayer.markedActorId cycles
        // frames 853 to 855, and others get the level bar when jadVersion is 0 plus the side
        // frames, cycling every three frames.
        if (state == 5 || state == 0) {
            int drawRelY;
            if (pathMode && pathPoints != null && pathPoints.size() > 0) {
                int lift = ((int[]) pathPoints.elementAt(0))[2];
                drawRelY = pixelY - TileMap.viewY - lift;
            } else if (pathMode && pathPoints == null) {
                drawRelY = pixelY - TileMap.viewY - 50;
            } else {
                drawRelY = y();
            }
            if (objectId == HeroPlayer.getInstance().markedActorId) {
                MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 853, x() - 5, drawRelY - nameY + Config.lineHeight - 1, 0);
            } else {
                if (MainCanvas.jadVersion == 0) {
                    graphics.setColor(levelColors[levelIndex]);
                    graphics.fillRect(x() - 6, drawRelY - nameY + Config.lineHeight + 0, 10, 5);
                }
                if (side == 0) {
                    MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 856, x() - 3, drawRelY - nameY + Config.lineHeight - 1 + 0, 0);
                } else {
                    MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 859, x() - 3, drawRelY - nameY + Config.lineHeight - 1 + 0, 0);
                }
            }
        }
        // A non-hostile state-2 actor always has its name drawn in the fixed colour.
        if (state == 2 && !hostile) {
            // A non-zero viewMode shows only the first character unless the actor is selected, so
            // name must not be empty.
            if (viewMode != 0 && this != TargetManager.selected) {
                GameResources.drawText(graphics, name.substring(0, 1), x(), y() - nameY, 0, 22781, 17);
            } else {
                GameResources.drawText(graphics, name, x(), y() - nameY, 0, 22781, 17);
            }
        } else if (state != 9 && (viewMode == 0 || this == TargetManager.selected)) {
            // Later rules override earlier ones: colorMode 1, then hostile, then state 2 with
            // status 14.
            int color = 16776960;
            if (colorMode == 1) {
                color = 16711935;
            }
            if (hostile) {
                color = 16711680;
                if (state == 2 && this.status == 14) {
                    color = 16758456;
                }
            } else if (state == 2) {
                color = 22781;
            }
            int drawY;
            if (pathMode && pathPoints != null && pathPoints.size() > 0) {
                int lift = ((int[]) pathPoints.elementAt(0))[2];
                drawY = pixelY - TileMap.viewY - lift;
            } else if (pathMode && pathPoints == null) {
                drawY = pixelY - TileMap.viewY - 50;
            } else {
                drawY = y();
            }
            int titleWidth = 0;
            if (titleText != null) {
                titleWidth = Config.font.stringWidth(titleText);
            }
            int subtitleWidth;
            if (subtitleText != null) {
                subtitleWidth = Config.font.stringWidth(subtitleText);
            } else {
                subtitleWidth = 0;
            }
            int nameWidth;
            // A name with ':' after its first character is split; the first piece goes on the name
            // line, and the second piece loses its first character and is drawn 14 pixels higher,
            // centred on x().
            if (name.indexOf(":") > 0) {
                String[] parts = GameResources.splitString(name, ":");
                nameWidth = Config.font.stringWidth(parts[0]);
                parts[1] = parts[1].substring(1);
                int lineShift = parts[1] != null ? 1 : 0;
                // The name is moved right by half of the title width and half of the subtitle
                // width, and the title and subtitle are drawn at positions left of the name's
                // start.
                GameResources.drawText(graphics, parts[0], (subtitleWidth >> 1) + ((titleWidth >> 1) + x()), drawY - nameY + 0, 0, color, 17);
                GameResources.drawText(graphics, parts[1], x(), drawY - nameY + 0 - (lineShift != 0 ? 14 : 0), 0, color, 17);
            } else {
                nameWidth = Config.font.stringWidth(name);
                GameResources.drawText(graphics, name, (subtitleWidth >> 1) + ((titleWidth >> 1) + x()), drawY - nameY + 0, 0, color, 17);
            }
            if (state == 5 || state == 0) {
                if (titleText != null) {
                    GameResources.drawText(graphics, titleText, x() - (nameWidth >> 1) - (Config.lineHeight >> 1) + 4, drawY - nameY + 0, 0, 65297, 17);
                }
                if (subtitleText != null) {
                    int nextX;
                    if (titleText == null) {
                        nextX = x() - (nameWidth >> 1) - (Config.lineHeight >> 1);
                    } else {
                        nextX = x() - (nameWidth >> 1) - (Config.lineHeight >> 1) - Config.lineHeight;
                    }
                    GameResources.drawText(graphics, subtitleText, nextX, drawY - nameY + 0, 0, 16711934, 17);
                }
            }
        }
        // Floating numbers are drawn last so they appear over the body and the name.
        drawHitNumbers(graphics);
    }

    /**
     * Draws like draw() but at the given (x, y) instead of x()/y(); state 4 is drawn like state 5,
     * and no name text is drawn.
     */
    public final void drawPortrait(Graphics graphics, int x, int y) {
        if (this == TargetManager.selected && !pathMode) {
            drawMarker(graphics, x, y, hostile);
        }
        if (pathMode) {
            graphics.setColor(3224372);
            graphics.fillArc(x, y, 20, 15, 0, 360);
        }
        // This also eases drawnHeight, so drawing an actor with both draw() and drawPortrait() in
        // one frame lowers it twice as fast.
        byte cost = TileMap.getTileHeight(cellX, cellY);
        if (drawnHeight > cost) {
            drawnHeight -= 2;
        } else {
            drawnHeight = cost;
        }
        if (this.status == 2 && effect != null) {
            TargetManager.removePendingEffect(effect.objectId);
        }
        if (effect != null && effect.layer == 0) {
            effect.draw(graphics);
        }
        // The switch mirrors draw(), with the caller's coordinates replacing x() and y().
        switch (state) {
            case 0: {
                if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                    frameIndex = 0;
                }
                if (!drawOthers && this != TargetManager.selected) {
                    break;
                }
                int y1 = pathMode ? pixelY - TileMap.viewY - 50 : y;
                drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x, y1, isMirrored());
                break;
            }
            case 2:
            case 3:
            case 9:
            case 10: {
                if (spriteId >= 1000) {
                    if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                        frameIndex = 0;
                    }
                    drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x, y, isMirrored());
                    break;
                }
                if (frameIndex >= ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)])).length) {
                    frameIndex = 0;
                }
                int[] offsets = frameOffsets(((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], spriteId);
                int[] bounds = frameBounds((int) ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], spriteId);
                drawFrameParts(graphics, spriteFor(spriteId), frameListFor(spriteId), ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)]))[frameIndex], tileListFor(spriteId), x, y, offsets, bounds, isMirrored());
                break;
            }
            case 4:
            case 5: {
                if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                    frameIndex = 0;
                }
                int drawY;
                if (pathMode && pathPoints != null && pathPoints.size() > 0) {
                    int lift = ((int[]) pathPoints.elementAt(0))[2];
                    drawY = pixelY - TileMap.viewY - lift;
                } else {
                    drawY = y;
                }
                drawSpriteSet(graphics, spriteSheets, motionData[sortTable[action][clampDirection(facing)]][frameIndex], tileData, lookCodes, x, drawY, isMirrored());
                break;
            }
            default:
                break;
        }
        if (effect != null && effect.layer == 1) {
            effect.draw(graphics);
        }
        byte status = this.status;
        if (state == 5 || state == 0) {
            if (pathMode && pathPoints != null && pathPoints.size() > 0) {
                int lift = ((int[]) pathPoints.elementAt(0))[2];
                y = pixelY - TileMap.viewY - lift;
            } else if (pathMode && pathPoints == null) {
                y = pixelY - TileMap.viewY - 50;
            }
            if (objectId == HeroPlayer.getInstance().markedActorId) {
                MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 853, x - 5, y - nameY + Config.lineHeight - 1, 0);
            } else {
                if (MainCanvas.jadVersion == 0) {
                    graphics.setColor(levelColors[levelIndex]);
                    graphics.fillRect(x - 6, y - nameY + Config.lineHeight + 0, 10, 5);
                }
                if (side == 0) {
                    MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 856, x - 3, y - nameY + Config.lineHeight - 1 + 0, 0);
                } else {
                    MainCanvas.sprites.drawFrame(graphics, MainCanvas.frameCounter % 3 + 859, x - 3, y - nameY + Config.lineHeight - 1 + 0, 0);
                }
            }
        }
        drawHitNumbers(graphics);
    }

    public void load(DataInputStream stream) {
    }

    /**
     * Keeps queuedRoute but drops the computed route; the routeDirty flag set by setRouteTarget
     * makes route mode 1 rebuild it.
     */
    public final void setTargetCell(short row, short col, boolean ignoreBlock) {
        setRouteTarget(row, col, ignoreBlock);
        routeSteps.removeAllElements();
    }

    /**
     * The status field holds the code set here. For the own player, some transitions reset the
     * view or set the busy flag. Leaving status 2 adds effect 98 for every actor.
     */
    public final void setStatus(byte newStatus) {
        if (objectId == MainCanvas.self.currentPlayer.objectId) {
            if (status == 2 && newStatus != 2) {
                EffectPool.addEffect(this, 98);
                MainCanvas.self.resetView();
                HeroPlayer.getInstance().snapToTile();
                MainCanvas.self.setBusy(true);
                MainCanvas.setScreenMode((byte) 0);
                TileMap.needsRedraw = true;
            } else if (status == 9 && newStatus != 9) {
                MainCanvas.self.resetView();
                MainCanvas.self.setBusy(true);
            } else if (status != 9 && newStatus == 9) {
                MainCanvas.self.setBusy(true);
            } else if (newStatus == 12) {
                MainCanvas.self.setBusy(true);
            } else if (status == 11 && newStatus != 11) {
                MainCanvas.self.setBusy(true);
            }
        } else if (status == 2 && newStatus != 2) {
            EffectPool.addEffect(this, 98);
        }
        status = newStatus;
        // Statuses 1 and 3 to 8 start their status effect and return, so the effect stays; every
        // other code falls through to clearDialog.
        switch (newStatus) {
            case 0:
                setAnimation((byte) 0);
                break;
            case 1:
                startDialog(95);
                return;
            case 2:
                // A dying selected target passes the selection back to the own player; the action
                // is set to 3 and frameIndex reset so the death motion starts at its first frame.
                if (this == TargetManager.selected) {
                    TargetManager.setTarget(MainCanvas.self.currentPlayer, false);
                }
                setAnimation((byte) 3);
                if (objectId == MainCanvas.self.currentPlayer.objectId) {
                    MainCanvas.self.showPage("/xml/deathatn.xml");
                }
                clearDialog();
                setAnimation((byte) 3);
                frameIndex = 0;
                break;
            case 3:
                startDialog(93);
                return;
            case 4:
                startDialog(92);
                return;
            case 5:
                startDialog(97);
                return;
            case 6:
                startDialog(22);
                return;
            case 7:
                startDialog(96);
                return;
            case 8:
                startDialog(94);
                return;
            case 9:
                setAnimation((byte) 7);
                break;
        }
        clearDialog();
    }

    /**
     * Arguments are column then row, as in setCell.
     */
    public final void setWorldCell(short col, short row) {
        worldY = col;
        worldX = row;
    }

    /**
     * Screen y of the feet, lifted by drawnHeight, the height level that draw() eases toward the
     * current cell's height.
     */
    @Override
    public int y() {
        return pixelY - TileMap.viewY - drawnHeight * TileMap.heightStep;
    }

    /**
     * Map mode 1 resolves the cell on mapData with the window remap. Map mode 0 uses the main map
     * with no remap. Other modes do nothing.
     */
    public final void moveToTile(int x, int y) {
        if (TileMap.mode == 1) {
            setTargetCell(TileMap.mapData.screenToTileCol(x, y), TileMap.mapData.screenToTileRow(x, y), false);
        } else if (TileMap.mode == 0) {
            setTargetCell(TileMap.screenToTileCol(x, y), TileMap.screenToTileRow(x, y), true);
        }
    }

    /**
     * Mode 0 heads for the target one cell at a time using only move checks; mode 1 follows
     * routeSteps from TileMap.findPath and then the queued waypoints. Any other mode does nothing.
     */
    public final void moveAlongPath(byte routeMode) {
        switch (routeMode) {
            case 0: {
                // Arriving switches to idle unless an attack animation is playing, so attacks
                // finish first.
                if (targetX == cellX && targetY == cellY) {
                    if (!isAttackState(this.action)) {
                        setAnimation((byte) 0);
                    }
                    break;
                }
                // After 60 steps without arriving, the actor is placed on the target cell's screen
                // position; the cell follows in update().
                if (stepCounter >= 60) {
                    pixelX = (short) TileMap.tileToScreenX(targetX, targetY);
                    pixelY = (short) TileMap.tileToScreenY(targetX, targetY);
                    setAnimation((byte) 0);
                    stepCounter = 0;
                    break;
                }
                // Searches probe 0 to 19 for the actor lying exactly on a diagonal from the
                // target. Up-left of it uses direction 1; down-right, up-right and down-left use
                // 0, 2 and 3. A blocked diagonal falls back to two axis moves through tryMoveAny.
                // For directions 0, 2 and 3, an accepted diagonal whose two side cells are both
                // blocked is not taken and the search continues.
                int probe = 0;
                int moved;
                while (true) {
                    if (probe >= 20) {
                        moved = 0;
                        break;
                    }
                    if (targetY - probe != cellY || targetX - probe != cellX) {
                        if (targetY + probe == cellY && targetX + probe == cellX) {
                            if (tryDirection((byte) 0)) {
                                if (!canStepDir(cellY, cellX, 0)) {
                                    moved = 1;
                                    break;
                                }
                            } else if (tryMoveAny((byte) 4, (byte) 1, (byte) 5, (byte) 0)) {
                                moved = 1;
                                break;
                            }
                        } else if (targetY - probe == cellY && targetX + probe == cellX) {
                            if (tryDirection((byte) 2)) {
                                if (!canStepDir(cellY, cellX, 2)) {
                                    moved = 1;
                                    break;
                                }
                            } else if (tryMoveAny((byte) 4, (byte) 1, (byte) 6, (byte) 0)) {
                                moved = 1;
                                break;
                            }
                        } else if (targetY + probe == cellY && targetX - probe == cellX) {
                            if (tryDirection((byte) 3)) {
                                if (!canStepDir(cellY, cellX, 3)) {
                                    moved = 1;
                                    break;
                                }
                            } else if (tryMoveAny((byte) 7, (byte) 1, (byte) 5, (byte) 0)) {
                                moved = 1;
                                break;
                            }
                        }
                        probe++;
                        continue;
                    }
                    if (tryDirection((byte) 1)) {
                        if (!canStepDir(cellY, cellX, 1)) {
                            moved = 1;
                            break;
                        }
                    } else if (tryMoveAny((byte) 6, (byte) 0, (byte) 7, (byte) 1)) {
                        moved = 1;
                        break;
                    }
                    moved = 1;
                    break;
                }
                // Off every diagonal, a shared row or column tries the straight step and then a
                // pair of sidesteps; if that fails, lastDirection decides whether an x or a y step
                // is tried, then a detour, and finally the first open direction.
                if (moved == 0) {
                    int side;
                    if (targetY == cellY) {
                        if (targetX > cellX) {
                            if (TileMap.tryMoveTo(cellX + 1, cellY)) {
                                setFacing((byte) 7);
                                side = 1;
                            } else if (tryMoveAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        } else if (targetX < cellX) {
                            if (TileMap.tryMoveTo(cellX - 1, cellY)) {
                                setFacing((byte) 4);
                                side = 1;
                            } else if (tryMoveAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        } else {
                            side = 0;
                        }
                    } else if (targetX == cellX) {
                        if (targetY > cellY) {
                            if (TileMap.tryMoveTo(cellX, cellY + 1)) {
                                setFacing((byte) 6);
                                side = 1;
                            } else if (tryMoveAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        } else if (targetY < cellY) {
                            if (TileMap.tryMoveTo(cellX, cellY - 1)) {
                                setFacing((byte) 5);
                                side = 1;
                            } else if (tryMoveAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                        } else {
                            side = 0;
                        }
                    } else {
                        side = 0;
                    }
                    if (side == 0) {
                        if (lastDirection == 1) {
                            if (targetX > cellX) {
                                if (!tryDirection((byte) 7) && !tryMoveAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                    setFacing(findOpenDirection());
                                }
                            } else if (targetX < cellX && !tryDirection((byte) 4) && !tryMoveAny((byte) 6, (byte) 1, (byte) 5, (byte) 1)) {
                                setFacing(findOpenDirection());
                            }
                        } else if (lastDirection == 0) {
                            if (targetY > cellY) {
                                if (!tryDirection((byte) 6) && !tryMoveAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                    setFacing(findOpenDirection());
                                }
                            } else if (targetY < cellY && !tryDirection((byte) 5) && !tryMoveAny((byte) 4, (byte) 0, (byte) 7, (byte) 0)) {
                                setFacing(findOpenDirection());
                            }
                        }
                    }
                }
                // A step is always taken along the current facing, whatever the checks above
                // decided, and the step counter grows.
                moveForward();
                stepCounter = (byte) (stepCounter + 1);
                break;
            }
            case 1: {
                // At the target the route and autoWalking are cleared; a queued waypoint {x, y}
                // becomes the next target, with the zone remap only in map mode 1.
                if (targetX == cellX && targetY == cellY) {
                    MainCanvas.autoWalking = false;
                    routeSteps.removeAllElements();
                    if (queuedRoute.size() == 0) {
                        break;
                    }
                    short[] step = (short[]) queuedRoute.elementAt(0);
                    targetX = step[0];
                    targetY = step[1];
                    queuedRoute.removeElementAt(0);
                    if (TileMap.mode == 1) {
                        setRouteTarget(step[1], step[0], false);
                    } else if (TileMap.mode == 0) {
                        setRouteTarget(step[1], step[0], true);
                    }
                }
                // The route is rebuilt only when the target changed, and is consumed from its end.
                if (routeDirty) {
                    routeSteps = TileMap.findPath(cellX, cellY, targetX, targetY);
                    routeDirty = false;
                }
                // For the own player outside states 4 and 5, walking stops once the selected
                // target is within baseRange plus both interact ranges. TargetManager.selected
                // must be non-null when walkingToTarget is set.
                if (MainCanvas.self.currentPlayer.objectId == objectId) {
                    if (state != 5 && state != 4) {
                        if (MainCanvas.self.controlledUnit.walkingToTarget) {
                            Actor target = TargetManager.selected;
                            HeroPlayer.getInstance();
                            if (TargetManager.isWithinRange(target, HeroPlayer.baseRange + interactRange + TargetManager.selected.interactRange)) {
                                MainCanvas.self.controlledUnit.attackPending = true;
                                routeSteps.removeAllElements();
                                break;
                            }
                        }
                    } else if (HeroPlayer.getInstance().walkingToTarget && HeroPlayer.getInstance().meetsRequirements((byte) 2)) {
                        HeroPlayer.getInstance().needFollowUpAction = true;
                        routeSteps.removeAllElements();
                        break;
                    }
                }
                int moveStep;
                if (routeSteps.size() > 0) {
                    MainCanvas.autoWalking = true;
                    int last = routeSteps.size() - 1;
                    PathNode segment = (PathNode) routeSteps.elementAt(last);
                    // The node's cell number holds column times tilesHigh plus row: with tilesHigh
                    // 50, cell 1234 is row 34, column 24.
                    int row = segment.cell % TileMap.tilesHigh;
                    int col = segment.cell / TileMap.tilesHigh;
                    if (cellY == row && cellX == col) {
                        routeSteps.removeElementAt(last);
                        moveStep = 1;
                    } else if (cellY == row - 1 && cellX == col - 1) {
                        setFacing((byte) 1);
                        moveStep = 1;
                    } else if (cellY == row + 1 && cellX == col + 1) {
                        setFacing((byte) 0);
                        moveStep = 1;
                    } else if (cellY == row + 1 && cellX == col - 1) {
                        setFacing((byte) 3);
                        moveStep = 1;
                    } else if (cellY == row - 1 && cellX == col + 1) {
                        setFacing((byte) 2);
                        moveStep = 1;
                    } else if (cellY == row && cellX == col - 1) {
                        setFacing((byte) 7);
                        moveStep = 1;
                    } else if (cellY == row && cellX == col + 1) {
                        setFacing((byte) 4);
                        moveStep = 1;
                    } else if (cellY == row - 1 && cellX == col) {
                        setFacing((byte) 6);
                        moveStep = 1;
                    } else if (cellY == ++row && cellX == col) {
                        setFacing((byte) 5);
                        moveStep = 1;
                    } else {
                        moveStep = 0;
                    }
                    // Taking the final route cell with no waypoints left asks HeroPlayer to
                    // refocus.
                    if (last == 0 && queuedRoute.size() == 0) {
                        HeroPlayer.getInstance().needRefocus = true;
                    }
                } else {
                    // An empty route takes the next waypoint and returns; with none left,
                    // auto-walking ends and a pending notice adds one fixed chat message.
                    if (queuedRoute.size() > 0) {
                        short[] step = (short[]) queuedRoute.elementAt(0);
                        targetX = step[0];
                        targetY = step[1];
                        queuedRoute.removeElementAt(0);
                        if (TileMap.mode == 1) {
                            setRouteTarget(step[1], step[0], false);
                            break;
                        }
                        if (TileMap.mode == 0) {
                            setRouteTarget(step[1], step[0], true);
                        }
                        break;
                    }
                    MainCanvas.autoWalking = false;
                    if (MainCanvas.pendingNotice) {
                        MainCanvas self = MainCanvas.self;
                        MainCanvas.addChatMessage(GameResources.chineseText[318], 4);
                        MainCanvas.pendingNotice = false;
                    }
                    moveStep = 0;
                }
                if (moveStep != 0) {
                    moveForward();
                }
                break;
            }
            default:
                break;
        }
    }

    public void onIdle(int i) {
    }

    public void onTouch(int x, int y) {
    }

    /**
     * A full table drops the id. Since 0 marks a free slot, an id of 0 cannot be stored.
     */
    public final void addEffect(short id) {
        int length = effectSlots.length;
        for (int i = 0; i < length; i++) {
            if (effectSlots[i] == 0) {
                effectSlots[i] = id;
                break;
            }
        }
    }

    /**
     * Requests are ignored while pathMode holds action 23. After the guards, an attack request
     * becomes idleAnim when that is not 9, except for group sprites in state 2, and then the first
     * set flag's attack code. Idle, walk and code 4 are remapped by animSet8 and then by the set
     * flags. Example: animSet34 with walk gives 33, and animSet30 with idle under jadVersion 1
     * gives 24.
     */
    public final void setAnimation(byte anim) {
        if (!pathMode || action != 23) {
            // A running attack cannot be replaced by another attack; advanceFrame ends it by
            // requesting idle.
            if (isAttackState(action) && isAttackState(anim)) {
                return;
            }
            // In state 2 the combo guard keeps an action of 4 or more while comboStep is 1, and
            // comboStep is cleared when the guard is passed.
            if (state == 2) {
                if (action >= 4 && comboStep == 1) {
                    return;
                }
                comboStep = 0;
            }
            action = anim;
            if (isAttackState(action)) {
                if (idleAnim != 9) {
                    action = idleAnim;
                }
                if (state == 2 && spriteId < 1000) {
                    action = anim;
                }
                // For attacks, 54 is checked before 50, while the idle and walk remap below checks
                // 50 before 54.
                if (animSet22) {
                    action = 22;
                } else if (animSet26) {
                    action = 26;
                } else if (animSet30) {
                    if (MainCanvas.jadVersion == 1) {
                        action = 26;
                    } else {
                        action = 30;
                    }
                } else if (animSet34) {
                    action = 34;
                } else if (animSet38) {
                    action = 38;
                } else if (animSet42) {
                    action = 42;
                } else if (animSet46) {
                    action = 46;
                } else if (animSet54) {
                    action = 54;
                } else if (animSet50) {
                    action = 50;
                }
            }
            if (animSet8) {
                if (anim == 0) {
                    action = 8;
                } else if (anim == 1) {
                    action = 9;
                }
            }
            // Action 3 zeroes hp at once, including when setStatus(2) or update() sets it.
            if (action == 3) {
                hp = 0;
            }
            if (animSet22) {
                if (anim == 0) {
                    action = 5;
                } else if (anim == 1) {
                    action = 6;
                } else if (anim == 4) {
                    action = 21;
                }
            } else if (animSet26) {
                if (anim == 0) {
                    action = 24;
                } else if (anim == 1) {
                    action = 25;
                } else if (anim == 4) {
                    action = 27;
                }
            } else if (animSet30) {
                if (anim == 0) {
                    if (MainCanvas.jadVersion == 1) {
                        action = 24;
                    } else {
                        action = 28;
                    }
                } else if (anim == 1) {
                    if (MainCanvas.jadVersion == 1) {
                        action = 25;
                    } else {
                        action = 29;
                    }
                } else if (anim == 4) {
                    if (MainCanvas.jadVersion == 1) {
                        action = 27;
                    } else {
                        action = 31;
                    }
                }
            } else if (animSet34) {
                if (anim == 0) {
                    action = 32;
                } else if (anim == 1) {
                    action = 33;
                } else if (anim == 4) {
                    action = 35;
                }
            } else if (animSet38) {
                if (anim == 0) {
                    action = 36;
                } else if (anim == 1) {
                    action = 37;
                } else if (anim == 4) {
                    action = 39;
                }
            } else if (animSet42) {
                if (anim == 0) {
                    action = 40;
                } else if (anim == 1) {
                    action = 41;
                } else if (anim == 4) {
                    action = 43;
                }
            } else if (animSet46) {
                if (anim == 0) {
                    action = 44;
                } else if (anim == 1) {
                    action = 45;
                } else if (anim == 4) {
                    action = 47;
                }
            } else if (animSet50) {
                if (anim == 0) {
                    action = 48;
                } else if (anim == 1) {
                    action = 49;
                } else if (anim == 4) {
                    action = 51;
                }
            } else if (animSet54) {
                if (anim == 0) {
                    action = 52;
                } else if (anim == 1) {
                    action = 53;
                } else if (anim == 4) {
                    action = 55;
                }
            }
            // pathMode replaces idle, walk and code 4 with 23, the action the first guard then
            // keeps in place.
            if (pathMode && (anim == 0 || anim == 1 || anim == 4)) {
                action = 23;
            }
        }
    }

    /**
     * Clears only the first slot holding id, so an id added twice needs two calls.
     */
    public final void removeEffect(short id) {
        int length = effectSlots.length;
        for (int i = 0; i < length; i++) {
            if (effectSlots[i] == id) {
                effectSlots[i] = 0;
                break;
            }
        }
    }

    /**
     * Safe to call with no current effect only if EffectPool.removeEffect accepts null; it always
     * leaves dialog null.
     */
    public final void clearDialog() {
        EffectPool.removeEffect(dialog);
        dialog = null;
    }

    /**
     * States 0, 4 and 5 step the composite motion; states 2, 3, 9 and 10 step the composite or
     * group motion by spriteId. Other states do not animate.
     */
    public final void advanceFrame() {
        switch (state) {
            case 0:
            case 4:
            case 5:
                // At the end of a motion the index wraps to 0, and an attack motion switches back
                // to idle.
                frameIndex = (byte) (frameIndex + 1);
                if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                    frameIndex = 0;
                    if (isAttackState(action)) {
                        setAnimation((byte) 0);
                    }
                }
                break;
            case 2:
            case 3:
            case 9:
            case 10:
                // For composite figures in these states, the death action 3 keeps looping from
                // frame 0.
                if (spriteId >= 1000) {
                    frameIndex = (byte) (frameIndex + 1);
                    if (frameIndex >= motionData[sortTable[action][clampDirection(facing)]].length) {
                        frameIndex = 0;
                        if (isAttackState(action)) {
                            setAnimation((byte) 0);
                        } else if (action == 3) {
                            frameIndex = 0;
                        }
                    }
                } else {
                    // The index is wrapped before incrementing because the action may have changed
                    // to a shorter motion since the last tick.
                    if (frameIndex >= ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)])).length) {
                        frameIndex = 0;
                    }
                    frameIndex = (byte) (frameIndex + 1);
                    if (frameIndex >= ((short[]) motionListFor(spriteId).elementAt(((short[]) sortLists.elementAt(spriteId))[action * 3 + clampDirection(facing)])).length) {
                        frameIndex = 0;
                        // At a group motion's end: an attack returns to idle; death in state 2
                        // with a group of 94 or more sets active to false; another action of 4 or
                        // more in state 2 clears comboStep and returns to idle.
                        if (isAttackState(action)) {
                            setAnimation((byte) 0);
                        } else if (action == 3) {
                            if (state == 2 && spriteId >= 94) {
                                active = false;
                            }
                        } else if (state == 2 && action >= 4) {
                            comboStep = 0;
                            setAnimation((byte) 0);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Sets the target to the current cell, so both route modes treat the actor as arrived; a
     * diagonal facing is replaced by a random facing 0 to 3.
     */
    public final void resetPath() {
        routeSteps.removeAllElements();
        queuedRoute.removeAllElements();
        targetX = cellX;
        targetY = cellY;
        if (facing >= 4) {
            facing = (byte) GameResources.randomInt(4);
        }
        routeDirty = false;
    }

    public void reset() {
    }

    /**
     * Finds the highest slot index holding an id above 0: none or only index 0 gives 0, 1 to 4
     * gives 1, and 5 to 9 gives 2. Example: ids in slots 0 and 3 give 1.
     */
    public final byte effectLevel() {
        int level = 0;
        int i = effectSlots.length - 1;
        while (true) {
            byte slot;
            if (i < 0) {
                slot = 0;
            } else {
                if (effectSlots[i] <= 0) {
                    i--;
                    continue;
                }
                slot = (byte) i;
            }
            return slot != 0 ? slot < 5 ? (byte) 1 : (byte) 2 : (byte) level;
        }
    }

    /**
     * Each pair is reset to 1 and 1 when the current value is negative, the maximum is 0 or less,
     * or the current value exceeds the maximum; for example, hp 120 with maxHp 100 becomes 1 and
     * 1.
     */
    public final void clampStats() {
        if (hp < 0 || maxHp <= 0 || maxHp < hp) {
            maxHp = 1;
            hp = 1;
        }
        if (mp < 0 || maxMp <= 0 || maxMp < mp) {
            maxMp = 1;
            mp = 1;
        }
        if (sp < 0 || maxSp <= 0 || maxSp < sp) {
            maxSp = 1;
            sp = 1;
        }
    }
}
