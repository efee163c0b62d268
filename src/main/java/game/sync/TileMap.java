/*
 * Holds a tile map in static arrays, projects it to the screen as diamonds, and draws, picks and
 * finds paths over it. The constructor reads a table of tile definitions into tileData. loadMap
 * then unpacks a gzip map into tileIds, tileFlags and tileLayers, checks every tile id against
 * that table, loads each page image the map refers to through loadPages, and keeps the compressed
 * bytes in a most-recently-used history. On each frame, render scrolls the view through
 * scrollView, which keeps a wrapping back buffer filled by drawBackground, and then draws extra
 * records, effects, path markers, drawTiles and labels on top. drawTileStack follows animated
 * tiles to their current frame and draws a tile's page images with mirroring, while findPath and
 * pickTile map between cells, routes and screen points. loadTileData must run before loadMap,
 * because loadMap sizes pageImages from the table that loadTileData reads.
 */
package game.sync;

import app.download.Cache;
import app.download.CacheEntry;
import app.download.ChatOptions;
import app.download.GameResources;
import app.download.GzipDecoder;
import app.download.MainCanvas;
import app.ui.Graphics;
import app.ui.Image;
import app.world.GameObject;
import app.world.HeroPlayer;
import app.world.TargetManager;
import app.world.TimedEffect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * All map state is static and indexed [x][y]. A cell projects to the screen as a diamond: raising
 * x moves it right and down, raising y moves it left and down. In tileIds, bits 0-9 are the tile
 * id, bits 10-11 are read as rotation, bits 12-13 hold the animation frame, bit 14 marks a cell
 * that can be entered, and bit 15 marks a tile drawn by drawBackground instead of drawTiles. In
 * tileFlags, the low nibble is the height and bit 4 makes drawTiles draw the cell's objects right
 * after it.
 */
public final class TileMap
{

    /**
     * One [cellX, cellY] pair per label, parallel to labelNames by index; render draws a label
     * only when its pair falls inside the visible cell range.
     */
    public static int labelPositions[][];
    public static String labelNames[];
    public static byte doorIndex;
    /**
     * Wrapping off-screen buffer for the background layer; it is null unless scrollEnabled was set
     * when the constructor ran, and render then draws the background straight to the screen.
     */
    public static ViewPort backBuffer;
    public static ZoneWindow zoneWindow;
    public static MapLevel mapData;
    public static boolean legacyFormat;
    public static short savedX;
    public static short savedY;
    /**
     * Tile definition table: headerWords big-endian 4-byte offsets, followed by records. Each
     * record starts at headerBytes + offset and holds a kind byte at +0, two span bytes at +2 and
     * +3, a count at +4, and its entries from +5.
     */
    public static byte tileData[];
    public static boolean needsRedraw;
    public static boolean scrollEnabled;
    public static short tileIds[][];
    public static byte tileFlags[][];
    public static byte tileLayers[][];
    /**
     * Page images indexed by page id, loaded on demand by loadPages; loadMap replaces the array
     * with an empty one of the same length.
     */
    public static Image pageImages[];
    /**
     * Width and height of each page as byte pairs at pageId*2 and pageId*2+1. They are stored with
     * a byte cast and read back with & 0xff, so sizes from 0 to 255 round-trip.
     */
    public static byte pageSizes[];
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int drawColor;
    /**
     * Byte length of one image entry in a kind-0 tile record: a 2-byte page id, a signed 1-byte x
     * offset, a 2-byte y offset, and a final byte of mirror flags.
     */
    public static byte recordSize = 6;
    /**
     * Extra overlay tiles from non-legacy maps, in 6-byte records: x at byte 0, y at byte 1,
     * rotation at byte 3, and a big-endian tile id at bytes 4-5.
     */
    public static byte extraRecords[] = null;
    public static int tilesWide = 0;
    public static int tilesHigh = 0;
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    public static int heightStep = 0;
    static Random random = new Random();
    /**
     * In mode 1, loadPages sets entry pageId to pageId wherever it still holds -1, so it records
     * which pages the current map uses.
     */
    public static short pageSlots[] = null;
    /**
     * Screen x shift that loadMap sets to tileWidth*tilesHigh/2. With it, cell (0, tilesHigh)
     * projects to x 0 and no cell's x is negative.
     */
    public static int originX = 0;
    public static String saveKey = "1";
    public static String mapName = "";
    public static int bgIndex = -1;
    public static String description = "description";
    public static int heroNode = 10;
    public static int heroWorld = 10;
    public static boolean showGrid = false;
    public static byte mode = 0;
    public static int loadCount = 0;
    public static boolean firstLayout = true;
    /**
     * SaveSlot entries holding compressed map bytes, oldest first and most recently used last;
     * loadMap appends or reorders entries and takeHistory reorders them.
     */
    public static Vector history = new Vector();
    static Image bgImage = null;
    /**
     * Number of entries in the offset table, and therefore one past the highest valid tile id;
     * headerBytes is that count times 4.
     */
    private static short headerWords = 0;
    private static int headerBytes = 0;
    /**
     * Scratch space for pickTile: one packed cell per probe (16 probes) and one triangle error per
     * triangle (2 per probe). Every call overwrites it.
     */
    private static int resultCache[] = new int[16];
    private static int costCache[] = new int[32];
    String title;
    int cursorPos[][];
    /**
     * Maps a 2-bit mirror value (0-3) to a drawing transform; drawTileStack indexes it with the
     * tile rotation XORed with each image entry's flags.
     */
    public final int rotationOffsets[];
    int nextState;

    /**
     * The tile table has to be loaded before a map, since loadMap and loadPages read pageImages
     * and tileData. The ViewPort is given this instance so that scrollView can call drawBackground
     * through it.
     */
    public TileMap()
    {
        title = null;
        cursorPos = new int[4][2];
        rotationOffsets = (new int[] {
            GameResources.TRANS_NONE, GameResources.TRANS_MIRROR_X, GameResources.TRANS_MIRROR_Y, GameResources.TRANS_MIRROR_XY
        });
        nextState = 0;
        loadTileData("/localrefe.refx");
        MainCanvas.freeMemory();
        if(scrollEnabled)
            backBuffer = new ViewPort(this);
        zoneWindow = new ZoneWindow();
        mapData = new MapLevel();
    }

    // Zero when the point lies inside the triangle, otherwise how far the sub-areas overshoot its area.
    private static int triangleError(int x, int y, int triangle[][])
    {
        // Each term is twice a triangle area, taken from a cross product. Example: for triangle
        // (0,0),(4,0),(0,4) and point (1,1), the terms are 16, 8, 4 and 4, so the result is
        // 8+4+4−16 = 0 and the point is inside.
        int area = Math.abs((triangle[0][0] - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
        int areaA = Math.abs((x - triangle[2][0]) * (triangle[1][1] - triangle[2][1]) - (y - triangle[2][1]) * (triangle[1][0] - triangle[2][0]));
        int areaB = Math.abs((triangle[0][0] - triangle[2][0]) * (y - triangle[2][1]) - (triangle[0][1] - triangle[2][1]) * (x - triangle[2][0]));
        int areaC = Math.abs((triangle[0][0] - x) * (triangle[1][1] - y) - (triangle[0][1] - y) * (triangle[1][0] - x));
        return (areaA + areaB + areaC) - area;
    }

    /**
     * Same packing as getTile, but the bounds come from mapData.cellW/cellH and the ids from the
     * given array. Out of range it returns 0; tileLayers is still indexed with i and j.
     */
    public static final int packedTile(int i, int j, short cells[][])
    {
        if(i < 0 || i >= mapData.cellW || j < 0 || j >= mapData.cellH)
            return 0;
        else
            return (cells[i][j] & 0x3ff) | tileLayers[i][j] << 10;
    }

    /**
     * A linear search by name; a hit moves that slot to the end of history, marking it as most
     * recently used. s must not be null, since s.equals is called on it.
     */
    public static SaveSlot takeHistory(String s)
    {
        int size = history.size();
        SaveSlot saveslot = null;
        for(int j = 0; j < size; j++)
        {
            saveslot = (SaveSlot)history.elementAt(j);
            if(s.equals(saveslot.name))
            {
                history = moveHistoryToEnd(j);
                return saveslot;
            }
        }

        // The key is not in history: message 0x2000007 asks for the map and null is returned.
        MainCanvas.socket.sendAction(0x2000007, null);
        return null;
    }

    /**
     * Returns the lowest total, keeping the earliest on a tie because the comparison is strict.
     * The vector must not be empty, since elementAt(0) is read first.
     */
    private static PathNode minNode(Vector vector)
    {
        PathNode best = (PathNode)vector.elementAt(0);
        for(int i = 0; i < vector.size(); i++)
        {
            PathNode candidate = (PathNode)vector.elementAt(i);
            if(candidate.total < best.total)
                best = candidate;
        }

        return best;
    }

    /**
     * Linear scan of the open list for a node whose cell matches; null if there is none.
     */
    private static PathNode findOpenNode(Vector vector, int node)
    {
        for(int j = 0; j < vector.size(); j++)
        {
            PathNode pathNode = (PathNode)vector.elementAt(j);
            if(pathNode.cell == node)
                return pathNode;
        }

        return null;
    }

    /**
     * Inverse of the projection for the x index. Example: with tileWidth 64, tileHeight 32 and
     * originX 320, point (384, 64) gives ((64*32/64)+64)/32 = 3. Integer division rounds toward
     * zero, so points past the map's upper edges do not round down.
     */
    public static final short screenToTileRow(int i, int j)
    {
        return (short)((((i - originX) * tileHeight) / tileWidth + j) / tileHeight);
    }

    /**
     * Does nothing outside scene mode 2. The group whose list holds drawColor picks the background
     * image; if no list holds it, group stays 0.
     */
    public static void loadBackground()
    {
        if(MainCanvas.sceneMode != 2)
            return;
        int palettes[][] = {
            {
                1328900, 5069337, 8166457
            }, {
                668773
            }, {
                6570774, 8811622, 4140313, 4923407, 6047039, 7425047
            }, {
                75321, 47086, 410959, 5752535, 12839665
            }
        };
        int found = 0;
        int group = 0;
        for(int j = 0; j < palettes.length; j++)
        {
            for(int l = 0; l < palettes[j].length; l++)
            {
                if(palettes[j][l] != drawColor)
                    continue;
                found = 1;
                group = j;
                break;
            }

            if(found != 0)
                break;
        }

        // Reloads only when the group changes; if the chosen image cannot be loaded, bg0 is used
        // instead.
        if(bgIndex != group)
        {
            bgIndex = group;
            bgImage = null;
            bgImage = GameResources.loadImage("/bg" + bgIndex + ".png");
        }
        if(bgImage == null)
            bgImage = GameResources.loadImage("/bg0.png");
    }

    /**
     * Makes sure every page image that the given tile needs is loaded, with images reached through
     * animation frames loaded recursively.
     */
    public static void loadPages(int tile)
    {
        int offset = readTileOffset(tile);
        byte kind = tileData[headerBytes + offset];
        byte count = tileData[headerBytes + offset + 4];
        // Entries start just past the count byte, at record offset +5.
        int records = (headerBytes + offset + 4) + 1;
        for(int n = 0; n < count; n++)
            if(kind == 1)
            {
                // For a non-zero kind, each entry is a 2-byte frame tile id, so every frame's
                // pages are loaded as well.
                loadPages((short)((tileData[(n * 2 + records) + 0] & 0xff) << 8 | tileData[(n * 2 + records) + 1] & 0xff));
            } else
            {
                try
                {
                    // A failure while loading one image entry is caught and printed, and the loop
                    // goes on with the next entry.
                    short pageId = (short)((tileData[(recordSize * n + records) + 0] & 0xff) << 8 | tileData[(recordSize * n + records) + 1] & 0xff);
                    if(pageImages[pageId] == null)
                    {
                        CacheEntry cacheentry = Cache.get("MAPIMG", "p" + pageId);
                        if(cacheentry != null)
                        {
                            pageImages[pageId] = (Image)cacheentry.value;
                        } else
                        {
                            pageImages[pageId] = GameResources.loadSpriteImage("p" + pageId + ".png");
                            if(ChatOptions.developerMode && (mapName.equals(GameResources.chineseText[0x133]) || mapName.equals(GameResources.chineseText[0x134])))
                            {
                                Cache.put("MAPIMG", "p" + pageId, new CacheEntry(pageImages[pageId]));
                            }
                        }
                        // Sizes are cached here so that drawTileStack can mirror an image by its
                        // width without asking the Image for it.
                        pageSizes[pageId * 2 + 0] = (byte)pageImages[pageId].getWidth();
                        pageSizes[pageId * 2 + 1] = (byte)pageImages[pageId].getHeight();
                    }
                    // Only the first use of a page in mode 1 sets its slot; later tiles with the
                    // same page leave it unchanged.
                    if(mode == 1 && pageSlots[pageId] == -1)
                        pageSlots[pageId] = pageId;
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }

    }

    /**
     * Writes k into bits 12-13, the animation frame bits, not bits 10-11 that getTileRotation
     * reads. Off-map cells are ignored, 4 or more wraps to 0 and negative values wrap to 3.
     */
    private static void setTileRotation(int i, int j, int k)
    {
        if(i < 0 || i >= tilesWide || j < 0 || j >= tilesHigh)
            return;
        if(k > 3)
            k = 0;
        if(k < 0)
            k = 3;
        tileIds[i][j] = (short)(k << 12 | tileIds[i][j] & 0xffffcfff);
    }

    /**
     * Sets the low nibble (height) of every flag byte in the width×height rectangle starting at
     * (i, j). There is no bounds check, and value is ORed in unmasked, so it should be 0-15 or it
     * also sets bit 4 and above.
     */
    public static final void setTileLayer(int i, int j, int width, int height, byte value)
    {
        for(int x = i; x < i + width; x++)
        {
            for(int y = j; y < j + height; y++)
                tileFlags[x][y] = (byte)(tileFlags[x][y] & 0xfffffff0 | value);

        }

    }

    /**
     * Sets or clears bit 4, which makes drawTiles draw the objects standing on that cell right
     * after its tile.
     */
    public static final void setTileOccupied(int i, int j, boolean flag)
    {
        if(i < 0 || i >= tilesWide || j < 0 || j >= tilesHigh)
            return;
        int bit = (flag ? 1 : 0) << 4;
        tileFlags[i][j] = (byte)(tileFlags[i][j] & 0xffffffef | bit);
    }

    /**
     * Draws columns x to endX-1 and rows startY to endY-1 in that order, so later cells paint over
     * earlier ones. For each cell it draws the tile, then the objects standing on it, then the
     * overlap pass.
     */
    private final void drawTiles(Graphics canvas, int x, int startY, int endX, int endY)
    {
        if(mode == 1)
        {
            boolean allMissing = true;
            for(int i = 0; i < zoneWindow.adjacency[3].length; i++)
            {
                if(zoneWindow.zoneIds[zoneWindow.adjacency[3][i]] < 0)
                    continue;
                allMissing = false;
                break;
            }

            // In mode 1, when every zone listed in adjacency[3] has a negative id, rows below
            // mapData.cellH are skipped.
            if(allMissing && startY <= mapData.cellH)
                startY = mapData.cellH;
        }
        for(; x < endX; x++)
        {
            for(int y = startY; y < endY; y++)
            {
                int pagesOffset;
                int pageCountLow;
                int pageCountHigh;
                int rotation;
                int height;
                int renderY;
                int renderX;
                // getTile returns 0 both for an empty cell and for a cell off the map.
                int tile = getTile(x, y);
                if(tile == 0)
                {
                    // break leaves this column's row loop entirely, not only the current cell.
                    if(y + 1 >= endY)
                        break;
                    int belowTile = getTile(x, y + 1);
                    if(belowTile == 0)
                        continue;
                    // An empty cell is still processed when the tile below it spans at least 2
                    // cells (byte +3 at rotation 0 or 2, otherwise byte +2), so that its objects
                    // and overlap pass are handled.
                    int belowOffset = readTileOffset(belowTile);
                    pageCountLow = tileData[(headerBytes + belowOffset) + 2];
                    pageCountHigh = tileData[(belowOffset + headerBytes) + 3];
                    rotation = getTileRotation(x, y + 1);
                    if(rotation == 0 || rotation == 2)
                        pageCountLow = pageCountHigh;
                    if(pageCountLow < 2)
                    {
                        nextState = 0;
                        continue;
                    }
                }
                // Tiles with bit 15 set are drawn by drawBackground into the back buffer, so they
                // are not drawn again here.
                boolean visible = false;
                if(!isBackgroundTile(x, y))
                    visible = true;
                if(visible)
                {
                    pagesOffset = readTileOffset(tile);
                    pageCountLow = tileData[headerBytes + pagesOffset + 0];
                    pageCountHigh = tileData[pagesOffset + headerBytes + 4];
                    rotation = getTileRotation(x, y);
                    // Same projection as tileToScreenX/Y in view coordinates, but anchored a full
                    // tileHeight down, at the diamond's bottom corner rather than its centre.
                    renderX = ((tileWidth * (x - y)) >> 1) + originX - viewX;
                    renderY = ((tileHeight * (x + y)) >> 1) + tileHeight - viewY;
                    height = getTileHeight(x, y);
                    int frame = 0;
                    if(pageCountLow == 1)
                    {
                        // animated tile: advance its frame counter
                        if(x < 0 || x >= tilesWide || y < 0 || y >= tilesHigh)
                            frame = 0;
                        else
                            frame = (tileIds[x][y] & 0x3000) >> 12;
                        // The frame moves forward once per pass over the cell and returns to 0 at
                        // the record's count. Bits 12-13 hold 0-3 and setTileRotation turns 4 into
                        // 0, so at most four frames cycle.
                        frame++;
                        if(frame >= pageCountHigh)
                            frame = 0;
                        setTileRotation(x, y, frame);
                    }
                    // The draw position is lifted by heightStep for each level of the cell's
                    // height nibble.
                    drawTileStack(canvas, tile, renderX, renderY - heightStep * height, frame, rotation);
                }
                // This scans every object in TargetManager for each flagged cell, so its cost
                // grows with the object count times the number of flagged cells.
                boolean occupied = false;
                if(x >= 0 && x < tilesWide && y >= 0 && y < tilesHigh)
                    if(((tileFlags[x][y] & 0x10) >> 4) != 0)
                        occupied = true;
                if(occupied)
                {
                    int count = TargetManager.objectCount();
                    for(int i = 0; i < count; i++)
                    {
                        GameObject gameobject = TargetManager.getObjectAt(i);
                        if(gameobject.isActive() && x == gameobject.cellX && y == gameobject.cellY)
                        {
                            gameobject.draw(canvas);
                        }
                    }

                }
                if(visible)
                {
                    int neighbourOffset = readTileOffset(tile);
                    rotation = getTileRotation(x, y);
                    pageCountLow = tileData[neighbourOffset + headerBytes + 2];
                    pageCountHigh = tileData[neighbourOffset + headerBytes + 3];
                    // Here rotation 0 or 2 selects byte +2 and other rotations select byte +3, the
                    // opposite of the choice made for the cell below.
                    if(rotation == 0 || rotation == 2)
                        pageCountHigh = pageCountLow;
                    // For a span n above 1, columns x-n+1 to x-1 are drawn again from row y+1
                    // down. Example: n 3 at x 10 redraws columns 8 and 9 below this row, on top of
                    // this tile.
                    if(pageCountHigh > 1)
                        drawTiles(canvas, x - pageCountHigh + 1, y + 1, x, endY);
                }
            }

        }

    }

    /**
     * Draws one tile at an anchor point. A non-zero kind is an animation, so the loop replaces the
     * tile with the frame entry it selects; a kind-0 record draws each of its image entries.
     */
    private void drawTileStack(Graphics canvas, int tile, int x, int y, int frame, int rot)
    {
        do
        {
            int offset = readTileOffset(tile);
            byte kind = tileData[headerBytes + offset + 0];
            byte count = tileData[headerBytes + offset + 4];
            int records = (headerBytes + offset + 4) + 1;
            if(kind == 0)
            {
                for(int n = 0; n < count; n++)
                {
                    // The tile's rotation is XORed with the entry's flag byte; the result must be
                    // 0-3 to index rotationOffsets.
                    int mirror = rot ^ tileData[recordSize * n + records + (recordSize - 1)];
                    int offsetX = tileData[recordSize * n + records + 2];
                    short offsetY = (short)((tileData[recordSize * n + records + 3] & 0xff) << 8 | tileData[recordSize * n + records + 4] & 0xff);
                    short pageId = (short)((tileData[recordSize * n + records + 0] & 0xff) << 8 | tileData[recordSize * n + records + 1] & 0xff);
                    Image img = pageImages[pageId];
                    int pageWidth = pageSizes[pageId * 2 + 0] & 0xff;
                    // Bit 0 mirrors horizontally, so the offset is flipped around the anchor.
                    // Example: offset 5 with a page 20 wide becomes -25.
                    if((mirror & 1) != 0)
                        offsetX = -offsetX - pageWidth;
                    if(mirror == 0)
                        canvas.drawImage(img, x + offsetX, y + offsetY, 0);
                    else
                        GameResources.drawTransformed(canvas, img, rotationOffsets[mirror], x + offsetX, y + offsetY);
                }

                break;
            }
            // animated tile: follow the entry for the requested frame
            if(frame >= count)
                break;
            // The same frame index is reused if the selected frame is itself animated.
            tile = (short)((tileData[records + frame * 2 + 0] & 0xff) << 8 | tileData[records + frame * 2 + 1] & 0xff);
        } while(true);
    }

    /**
     * Converts screen point (i, j) to a cell with the same formulas as screenToTileRow/Col, then
     * asks whether that cell can be entered from cell (k, l).
     */
    public static final boolean canMoveTo(int i, int j, int k, int l)
    {
        int row = (((i - originX) * tileHeight) / tileWidth + j) / tileHeight;
        int col = (j - ((i - originX) * tileHeight) / tileWidth) / tileHeight;
        return isPassableLine(row, col, k, l);
    }

    /**
     * Returns false on any parse or validation failure, skipping the hero, history and redraw
     * steps. The zone window queues and the old map arrays are dropped before parsing starts.
     */
    public static final boolean loadMap(byte data[])
    {
        zoneWindow.pendingMoves.removeAllElements();
        zoneWindow.cachedTiles.removeAllElements();
        tileFlags = null;
        tileIds = null;
        extraRecords = null;
        try
        {
            GzipDecoder gzipdecoder = new GzipDecoder();
            byte unpacked[] = gzipdecoder.decompress(data);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(unpacked);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            MainCanvas.freeMemory();
            // The new image array keeps the table's page count; pages are filled in again below
            // through loadPages.
            int pageCount = pageImages.length;
            pageImages = null;
            pageImages = new Image[pageCount];
            System.gc();
            String s = datainputstream.readUTF();
            // Non-legacy maps have one extra byte after the tag, which is read and discarded.
            if(!setLegacyFormat(s))
            {
                datainputstream.readByte();
            }
            int wide = datainputstream.readInt();
            int high = datainputstream.readInt();
            // Each cell needs 3 bytes (a short and a byte), and the product is computed in long so
            // it cannot overflow. Example: 100×80 needs 24000 bytes still in the stream.
            if(wide < 0 || high < 0 || (long)wide * (long)high * 3L > (long)datainputstream.available())
                throw new IOException("map size");
            tilesWide = wide;
            tilesHigh = high;
            tileWidth = datainputstream.readInt();
            tileHeight = datainputstream.readInt();
            heightStep = datainputstream.readInt();
            // Example: tileWidth 64 with 20 rows gives originX 640.
            originX = (tileWidth * tilesHigh) >> 1;
            tileIds = new short[tilesWide][tilesHigh];
            tileLayers = new byte[tilesWide][tilesHigh];
            tileFlags = new byte[tilesWide][tilesHigh];
            for(int x = 0; x < tilesWide; x++)
            {
                for(int y = 0; y < tilesHigh; y++)
                {
                    short cell = datainputstream.readShort();
                    byte flags = datainputstream.readByte();
                    tileIds[x][y] = cell;
                    tileFlags[x][y] = flags;
                    tileLayers[x][y] = 0;
                    // Gives every cell a random starting frame in bits 12-13: the remainder lies
                    // in -3..3 and its absolute value in 0..3, so animated tiles start on
                    // different frames.
                    setTileRotation(x, y, Math.abs(random.nextInt() % 4));
                }

            }

            if(!legacyFormat)
            {
                extraRecords = null;
                // The record count is a short and each record is 6 bytes.
                extraRecords = new byte[datainputstream.readShort() * 6];
                datainputstream.read(extraRecords);
                // Layer bytes are read only when exactly one byte per cell is left; otherwise
                // every layer stays 0.
                if(datainputstream.available() > 0 && datainputstream.available() == tilesWide * tilesHigh)
                {
                    for(int x = 0; x < tilesWide; x++)
                    {
                        for(int y = 0; y < tilesHigh; y++)
                        {
                            byte layer = datainputstream.readByte();
                            tileLayers[x][y] = layer;
                        }

                    }

                }
            }
            // A tile id must be below headerWords, or readTileOffset would read past the offset
            // table; the first bad id ends the load.
            for(int x = 0; x < tilesWide; x++)
            {
                for(int y = 0; y < tilesHigh; y++)
                    if(!isKnownTile(getTile(x, y)))
                        throw new IOException("tile id");

            }

            // Extra records are checked the same way, using their id at bytes 4-5.
            for(int n = 0; extraRecords != null && n + 5 < extraRecords.length; n += 6)
                if(!isKnownTile((extraRecords[n + 4] & 0xff) << 8 | extraRecords[n + 5] & 0xff))
                    throw new IOException("tile id");

            MainCanvas.freeMemory();
            // The image pack is opened before the page loads and the resource cache is cleared
            // after them.
            GameResources.loadPak("png");
            for(int x = 0; x < tilesWide; x++)
            {
                for(int y = 0; y < tilesHigh; y++)
                    loadPages(getTile(x, y));

            }

            for(int n = 0; extraRecords != null && n < extraRecords.length && n + 5 < extraRecords.length; n += 6)
                loadPages((short)((extraRecords[n + 4] & 0xff) << 8 | extraRecords[n + 5] & 0xff));

            // The streams are closed only on success; on an exception they are left to the garbage
            // collector.
            GameResources.clearCache();
            datainputstream.close();
            bytearrayinputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        // In mode 2 the hero's position is set again for the new map before it snaps to a tile.
        if(mode == 2)
            updateSavedPosition();
        needsRedraw = true;
        // The hero is added to TargetManager each time a map loads successfully.
        TargetManager.add(HeroPlayer.getInstance());
        HeroPlayer.getInstance().snapToTile();
        if(MainCanvas.historyEnabled)
        {
            int size = history.size();
            // An existing key is only moved to the end, and its stored bytes are not replaced.
            // Example: [A,B,C] loading B becomes [A,C,B].
            if(hasHistory(saveKey))
            {
                int index = indexOfHistory(saveKey);
                history = moveHistoryToEnd(index);
            } else
            if(MainCanvas.history > 0)
                if(size < MainCanvas.history)
                {
                    // When history is below capacity, the new map is appended together with its
                    // compressed bytes and the current drawColor.
                    SaveSlot saveslot = new SaveSlot();
                    saveslot.name = saveKey;
                    saveslot.version = drawColor;
                    saveslot.data = data;
                    history.addElement(saveslot);
                } else
                {
                    // When history is full, the oldest slot is dropped first. Example with
                    // capacity 3: [A,B,C] loading D becomes [B,C,D].
                    history.removeElementAt(0);
                    SaveSlot saveslot = new SaveSlot();
                    saveslot.name = saveKey;
                    saveslot.version = drawColor;
                    saveslot.data = data;
                    history.addElement(saveslot);
                }
        }
        // Loading either of these two named maps sets ChatOptions.ready.
        if(mapName.equals(GameResources.chineseText[0x131]) || mapName.equals(GameResources.chineseText[0x132]))
            ChatOptions.ready = true;
        return true;
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    public static boolean containsValue(short values[], int i)
    {
        boolean flag = false;
        for(int j = 0; j < values.length; j++)
        {
            if(values[j] != i)
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    /**
     * Keeps the entries that are not -1, in their original order; the first pass counts them so
     * the result has exactly that size. Example: {3,-1,5} gives {3,5}.
     */
    public static short[] removeEmpty(short values[])
    {
        int count = 0;
        for(int j = 0; j < values.length; j++)
            if(values[j] != -1)
                count++;

        short result[] = new short[count];
        int k = 0;
        for(int l = 0; l < values.length; l++)
            if(values[l] != -1)
            {
                result[k] = values[l];
                k++;
            }

        return result;
    }

    /**
     * Same scan as findOpenNode, run on the closed list.
     */
    private static PathNode findClosedNode(Vector vector, int node)
    {
        for(int j = 0; j < vector.size(); j++)
        {
            PathNode pathNode = (PathNode)vector.elementAt(j);
            if(pathNode.cell == node)
                return pathNode;
        }

        return null;
    }

    /**
     * Returns history unchanged when i is already last; otherwise it builds a new vector without i
     * and appends it at the end. i must be a valid index.
     */
    private static Vector moveHistoryToEnd(int i)
    {
        int size = history.size();
        if(i == size - 1)
        {
            return history;
        } else
        {
            Vector vector = new Vector();
            SaveSlot saveslot = null;
            for(int k = 0; k < size; k++)
                if(k == i)
                    saveslot = (SaveSlot)history.elementAt(k);
                else
                    vector.addElement(history.elementAt(k));

            vector.addElement(saveslot);
            return vector;
        }
    }

    // A* search over the tile grid, giving up after 500 expanded nodes.
    public static final Vector findPath(int i, int j, int k, int l)
    {
        // Cells are numbered x*tilesHigh + y. Example: with tilesHigh 20, cell (3,5) is 65.
        int start = tilesHigh * i + j;
        int goal = tilesHigh * k + l;
        boolean found = false;
        Vector open = new Vector();
        Vector closed = new Vector();
        Vector path = new Vector();
        int iterations = 0;
        open.addElement(new PathNode(start, 0, 0));
        do
        {
            if(open.size() == 0 || iterations++ > 500)
                break;
            PathNode current = minNode(open);
            open.removeElement(current);
            closed.addElement(current);
            if(current.cell == goal)
            {
                found = true;
                break;
            }
            // Directions 1-9 give dx and dy in -1..1. dy moves along x and dx along y; direction 5
            // is the current cell itself, already closed, so it is skipped.
            for(int dir = 1; dir <= 9; dir++)
            {
                int dx = (dir - 1) % 3 - 1;
                int dy = (dir - 1) / 3 - 1;
                int neighbour = current.cell + tilesHigh * dy + dx;
                int currentX = current.cell / tilesHigh;
                int currentY = current.cell % tilesHigh;
                int neighbourX = neighbour / tilesHigh;
                int neighbourY = neighbour % tilesHigh;
                // The currentY+dx check stops a y step from wrapping into the next x column.
                // isPassableLine also rejects climbs of more than 2 height levels.
                if(neighbour < 0 || neighbour >= tilesHigh * tilesWide || currentY + dx < 0 || currentY + dx >= tilesHigh || !isPassableLine(neighbourX, neighbourY, currentX, currentY))
                    continue;
                PathNode closedNode = findClosedNode(closed, neighbour);
                if(closedNode != null)
                    continue;
                PathNode openNode = findOpenNode(open, neighbour);
                if(openNode == null)
                {
                    int nodeCol = neighbour % tilesHigh;
                    int nodeRow = neighbour / tilesHigh;
                    int goalCol = goal % tilesHigh;
                    int goalRow = goal / tilesHigh;
                    PathNode created = null;
                    // The estimate is the Manhattan distance times 10. A straight step costs 10
                    // and a diagonal 14, close to 10√2.
                    int heuristic = 10 * (Math.abs(goalCol - nodeCol) + Math.abs(goalRow - nodeRow));
                    if(Math.abs(dx) == Math.abs(dy))
                        created = new PathNode(neighbour, current.cost + 14, heuristic);
                    else
                        created = new PathNode(neighbour, current.cost + 10, heuristic);
                    created.parent = current;
                    open.addElement(created);
                    continue;
                }
                // A diagonal step is recognised by a cell difference of ±tilesHigh±1; a node
                // already open only takes the new parent when the route through current is
                // strictly cheaper.
                int delta = openNode.cell - current.cell;
                int cost = 10 + current.cost;
                if(delta == -tilesHigh - 1 || delta == -tilesHigh + 1 || delta == tilesHigh - 1 || delta == tilesHigh + 1)
                    cost += 4;
                if(openNode.cost <= cost)
                    continue;
                openNode.parent = current;
                openNode.cost = cost;
                openNode.total = openNode.cost + openNode.estimate;
            }

        } while(true);
        if(found)
        {
            // The start node has no link: a goal on the start cell gives that cell alone.
            PathNode step = (PathNode)closed.elementAt(closed.size() - 1);
            do
            {
                path.addElement(step);
                step = step.parent;
            } while(step != null && step.cell != start);
        } else
        if(!HeroPlayer.getInstance().walkingToTarget)
            MainCanvas.socket.sendAction(0x3000009, null);
        // The path runs from the goal back toward the start and leaves out the start cell. When no
        // path is found, or the node limit runs out, the vector is empty.
        return path;
    }

    /**
     * Inverse of the projection for the y index. Example: with tileWidth 64, tileHeight 32 and
     * originX 320, point (384, 64) gives (64−32)/32 = 1.
     */
    public static final short screenToTileCol(int i, int j)
    {
        return (short)((j - ((i - originX) * tileHeight) / tileWidth) / tileHeight);
    }

    public static boolean hasHistory(String s)
    {
        int size = history.size();
        for(int j = 0; j < size; j++)
            if(s.equals(((SaveSlot)history.elementAt(j)).name))
                return true;

        return false;
    }

    public static String[] historyNames()
    {
        int size = history.size();
        String names[] = new String[size];
        for(int j = 0; j < size; j++)
            names[j] = ((SaveSlot)history.elementAt(j)).name;

        return names;
    }

    /**
     * Valid ids are 0 to headerWords−1, the entries of the offset table.
     */
    private static boolean isKnownTile(int tile)
    {
        return tile >= 0 && tile < headerWords;
    }

    /**
     * Reads entry i of the offset table as a big-endian int; the offset counts from headerBytes,
     * where the records begin.
     */
    private static final int readTileOffset(int i)
    {
        return (tileData[i * 4 + 0] & 0xff) << 24 | (tileData[i * 4 + 1] & 0xff) << 16 | (tileData[i * 4 + 2] & 0xff) << 8 | tileData[i * 4 + 3] & 0xff;
    }

    /**
     * The first layout takes the world position from mapData, and later ones from savedX/savedY.
     * Only labels whose zone equals zoneId are marked shown.
     */
    private static void updateSavedPosition()
    {
        if(firstLayout)
        {
            HeroPlayer.getInstance().worldY = mapData.screenToTileCol(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
            HeroPlayer.getInstance().worldX = mapData.screenToTileRow(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
            firstLayout = false;
        } else
        {
            HeroPlayer.getInstance().worldX = savedX;
            HeroPlayer.getInstance().worldY = savedY;
        }
        int count = mapData.labelZones.length;
        for(int j = 0; j < count; j++)
            if(mapData.zoneId == mapData.labelZones[j])
                mapData.labelShown[j] = true;
            else
                mapData.labelShown[j] = false;

        // World coordinates repeat over map cells of cellW×cellH. Example: worldX 23 with cellW 10
        // gives cellX 3.
        HeroPlayer.getInstance().cellX = (short)(HeroPlayer.getInstance().worldX % mapData.cellW);
        HeroPlayer.getInstance().cellY = (short)(HeroPlayer.getInstance().worldY % mapData.cellH);
        HeroPlayer.getInstance().pixelX = tileToScreenX(HeroPlayer.getInstance().cellX, HeroPlayer.getInstance().cellY);
        HeroPlayer.getInstance().pixelY = tileToScreenY(HeroPlayer.getInstance().cellX, HeroPlayer.getInstance().cellY);
        // The world position (tileX/tileY, from which Actor.update takes worldX/worldY) moves with him.
        HeroPlayer.getInstance().tileX = mapData.tileToScreenX(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY);
        HeroPlayer.getInstance().tileY = mapData.tileToScreenY(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY);
    }

    /**
     * This has side effects. Out of range in mode 2 on an edge of kind 4, it changes savedX/savedY
     * and zoneWindow.requestedZone and may move the hero or switch screen mode. It is also reached
     * through isPassableLine, so findPath and canMoveTo can trigger it. Example: worldX 20,
     * cellW 10, cellX 0 and x -1 give savedX 19 and a new cellX of 9.
     */
    public static final boolean tryMoveTo(int x, int y)
    {
        if (x < 0 || x >= tilesWide
                || y < 0 || y >= tilesHigh)
        {
            // leaving the map in mode 2 moves on to the neighbouring map cell; while that change
            // is under way (screenMode 1), later probes of the step or of held keys ask for no other
            if (mode == 2 && MainCanvas.screenMode == 0
                    && mapData.edgeKind(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY) == 4)
            {
                savedX = HeroPlayer.getInstance().worldX;
                savedY = HeroPlayer.getInstance().worldY;
                // The target is the hero's world position moved by the same offset as the probed
                // cell is from his current cell.
                savedX = (short) (savedX + (x - HeroPlayer.getInstance().cellX));
                savedY = (short) (savedY + (y - HeroPlayer.getInstance().cellY));
                zoneWindow.requestedZone = mapData.zoneOfCell(savedX, savedY);
                if (HeroPlayer.getInstance().pathMode)
                {
                    // In path mode the hero is placed in the new cell at once and the move counts
                    // as passable.
                    HeroPlayer.getInstance().cellX = (short) (savedX % mapData.cellW);
                    HeroPlayer.getInstance().cellY = (short) (savedY % mapData.cellH);
                    HeroPlayer.getInstance().pixelX = tileToScreenX(HeroPlayer.getInstance().cellX, HeroPlayer.getInstance().cellY);
                    HeroPlayer.getInstance().pixelY = tileToScreenY(HeroPlayer.getInstance().cellX, HeroPlayer.getInstance().cellY);
                    return true;
                }
                else if (!HeroPlayer
                        .getInstance().pathMode)
                {
                    MainCanvas.socket.sendAction(0x2000010, null);
                    MainCanvas.setScreenMode((byte) 1);
                }
            }
            // Off the map in any other case the result is false and no state changes. On the map,
            // bit 14 alone decides.
            return false;
        } else if (((tileIds[x][y] & 0x4000) >> 14) == 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * True for a cell inside the map whose walk bit is set. Unlike tryMoveTo it never starts a
     * zone change.
     */
    public static boolean isOpenTile(short x, short y)
    {
        return x >= 0 && x < tilesWide && y >= 0 && y < tilesHigh && (tileIds[x][y] & 0x4000) != 0;
    }

    private static boolean isPassableLine(int i, int j, int k, int l)
    {
        if(i == k && j == l)
            return true;
        // Only climbing is limited: moving onto a cell more than 2 levels higher fails, and any
        // drop is allowed. Example: from height 2 to 5 is blocked, from 9 to 0 is not.
        int rise = getTileHeight(i, j) - getTileHeight(k, l);
        if(rise > 2)
            return false;
        return tryMoveTo(i, j);
    }

    /**
     * A null tag or "MAP2" marks a legacy map, which has no extra byte, extra records or layer
     * bytes.
     */
    public static boolean setLegacyFormat(String s)
    {
        if(s == null)
            legacyFormat = true;
        else
        if(s.equals("MAP2"))
            legacyFormat = true;
        else
            legacyFormat = false;
        return legacyFormat;
    }

    /**
     * Off the map the height is 0, so the edge is treated as flat.
     */
    public static final byte getTileHeight(int i, int j)
    {
        if(i < 0 || i >= tilesWide || j < 0 || j >= tilesHigh)
            return 0;
        else
            return (byte)(tileFlags[i][j] & 0xf);
    }

    /**
     * Meant to be called after hasHistory has found s; when s is missing it returns the last
     * index, or -1 when history is empty.
     */
    private static int indexOfHistory(String s)
    {
        int i = 0;
        String names[] = historyNames();
        for(i = 0; i < names.length; i++)
            if(names[i].equals(s))
                return i;

        return names.length - 1;
    }

    // The tile id is the low 10 bits of the cell plus the layer byte above them.
    public static final int getTile(int x, int y)
    {
        if (x < 0 || x >= tilesWide || y < 0 || y >= tilesHigh)
        {
            return 0;
        } else
        {
            return (tileIds[x][y] & 0x3ff) | tileLayers[x][y] << 10;
        }
    }

    /**
     * Resource layout: a short for headerWords, a short for the page count, and then the table
     * that fills tileData. Errors are printed and leave the previous fields in place.
     */
    private static void loadTileData(String s)
    {
        try
        {
            InputStream inputstream = GameResources.openResource(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            headerBytes = (headerWords = datainputstream.readShort()) * 4;
            int pageCount = datainputstream.readShort();
            pageImages = new Image[pageCount];
            pageSizes = new byte[pageCount * 2];
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte buffer[] = new byte[2048];
            int read;
            // DataInputStream does not buffer, so reading the underlying stream continues right
            // after the two shorts.
            do
            {
                read = inputstream.read(buffer);
                if(read > 0)
                    bytearrayoutputstream.write(buffer, 0, read);
            } while(read > 0);
            tileData = bytearrayoutputstream.toByteArray();
            datainputstream.close();
            inputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The back buffer wraps in both axes. lastViewX/lastViewY hold the previous view position,
     * bufferX/bufferY where that position falls inside the buffer, and originX/originY the view
     * position at which the wrap offset was last zero. Only the strips newly exposed by the move
     * are handed to vp.paintStrip.
     */
    public static void scrollView(int newX, int newY)
    {
        viewX = newX;
        viewY = newY;
        if (backBuffer != null)
        {
            ViewPort vp = backBuffer;
            int x = viewX;
            int y = viewY;
            // the back buffer is redrawn whole when it is dirty or the view jumped too far
            if (vp.dirty || Math.abs(x - vp.lastViewX) > vp.viewWidth || Math.abs(y - vp.lastViewY) > vp.viewHeight)
            {
                // A full redraw resets the wrap offset to 0 and makes this view position the
                // buffer's origin.
                vp.bufferX = 0;
                vp.bufferY = 0;
                vp.originX = x;
                vp.originY = y;
                vp.tileMap.drawBackground(vp.surface, 0, 0, x, y, vp.viewWidth, vp.viewHeight);
                vp.dirty = false;
            } else
            {
                int right = x + vp.viewWidth;
                // These bound the rows newly exposed by a vertical move. Example: viewHeight 320,
                // from 100 down to 110 gives rows 420 to 430; moving up from 110 to 100 gives 100
                // to 110.
                int top = y > vp.lastViewY ? vp.lastViewY + vp.viewHeight : y;
                int bottom = y > vp.lastViewY ? vp.viewHeight + y : vp.lastViewY;
                // splitX is where the buffer's horizontal seam falls on screen, so each strip goes
                // to vp.paintStrip in two pieces. Example: viewWidth 240, vp.originX 0 and x 100 give
                // 100 + 140 % 240 = 240.
                int splitX = x + (vp.viewWidth - (x - vp.originX)) % vp.viewWidth;
                int wrapY = vp.lastViewY;
                int newOriginY = vp.lastViewY;
                boolean wrappedY = false;
                // The new strip spans the whole new width, split at splitX. If it crosses originY
                // or originY±viewHeight, it is painted in two bands around wrapY, with bufferY
                // moved to the crossing between them.
                if (top != bottom)
                {
                    if (y > vp.lastViewY)
                    {
                        if (y - (vp.originY + vp.viewHeight) > 0 && vp.lastViewY - (vp.originY + vp.viewHeight) < 0)
                        {
                            wrapY = vp.originY + vp.viewHeight * 2;
                            newOriginY = vp.originY + vp.viewHeight;
                            wrappedY = true;
                        } else if (y - vp.originY > 0 && vp.lastViewY - vp.originY < 0)
                        {
                            wrapY = vp.originY + vp.viewHeight;
                            newOriginY = vp.originY;
                            wrappedY = true;
                        }
                        if (wrappedY)
                        {
                            vp.paintStrip(x, top, splitX, wrapY);
                            vp.paintStrip(splitX, top, right, wrapY);
                            vp.bufferY = (vp.bufferY + (newOriginY - vp.lastViewY) + vp.viewHeight) % vp.viewHeight;
                            if (vp.bufferY == 0)
                                vp.originY = newOriginY;
                            vp.paintStrip(x, wrapY, splitX, bottom);
                            vp.paintStrip(splitX, wrapY, right, bottom);
                        }
                    } else
                    if (y < vp.lastViewY)
                    {
                        if (vp.originY - y > 0 && vp.lastViewY - vp.originY > 0)
                        {
                            newOriginY = wrapY = vp.originY;
                            wrappedY = true;
                        } else
                        if (vp.originY - vp.viewHeight - y > 0 && vp.lastViewY - (vp.originY - vp.viewHeight) > 0)
                        {
                            newOriginY = wrapY = vp.originY - vp.viewHeight;
                            wrappedY = true;
                        }
                        if (wrappedY)
                        {
                            vp.paintStrip(x, wrapY, splitX, bottom);
                            vp.paintStrip(splitX, wrapY, right, bottom);
                            vp.bufferY = (vp.bufferY + (newOriginY - vp.lastViewY) + vp.viewHeight) % vp.viewHeight;
                            if (vp.bufferY == 0)
                                vp.originY = newOriginY;
                            vp.paintStrip(x, top, splitX, wrapY);
                            vp.paintStrip(splitX, top, right, wrapY);
                        }
                    }
                    if (!wrappedY)
                    {
                        vp.paintStrip(x, top, splitX, bottom);
                        vp.paintStrip(splitX, top, right, bottom);
                    }
                }
                // The horizontal strip uses the new y, covers the full new height, and is split at
                // splitY in the same way.
                int lowerEdge = y + vp.viewHeight;
                int left = x > vp.lastViewX ? vp.lastViewX + vp.viewWidth : x;
                int rightEdge = x > vp.lastViewX ? vp.viewWidth + x : vp.lastViewX;
                int splitY = y + (vp.viewHeight - (y - vp.originY)) % vp.viewHeight;
                int wrapX = vp.lastViewX;
                int newOriginX = vp.lastViewX;
                boolean wrappedX = false;
                if (left != rightEdge)
                {
                    if (x > vp.lastViewX)
                    {
                        if (x - (vp.originX + vp.viewWidth) > 0 && vp.lastViewX - (vp.originX + vp.viewWidth) < 0)
                        {
                            wrapX = vp.originX + vp.viewWidth * 2;
                            newOriginX = vp.originX + vp.viewWidth;
                            wrappedX = true;
                        } else if (x - vp.originX > 0 && vp.lastViewX - vp.originX < 0)
                        {
                            wrapX = vp.originX + vp.viewWidth;
                            newOriginX = vp.originX;
                            wrappedX = true;
                        }
                        if (wrappedX)
                        {
                            vp.paintStrip(left, y, wrapX, splitY);
                            vp.paintStrip(left, splitY, wrapX, lowerEdge);
                            // This partial shift plus the final update below always adds up to a
                            // shift of x − lastViewX.
                            vp.bufferX = (vp.bufferX + (newOriginX - vp.lastViewX) + vp.viewWidth) % vp.viewWidth;
                            if (vp.bufferX == 0)
                                vp.originX = newOriginX;
                            vp.paintStrip(wrapX, y, rightEdge, splitY);
                            vp.paintStrip(wrapX, splitY, rightEdge, lowerEdge);
                        }
                    } else
                    if (x < vp.lastViewX)
                    {
                        if (vp.originX - x > 0 && vp.lastViewX - vp.originX > 0)
                        {
                            newOriginX = vp.originX;
                            wrappedX = true;
                            wrapX = newOriginX;
                        } else
                        if (vp.originX - vp.viewWidth - x > 0 && vp.lastViewX - (vp.originX - vp.viewWidth) > 0)
                        {
                            newOriginX = vp.originX - vp.viewWidth;
                            wrappedX = true;
                            wrapX = newOriginX;
                        }
                        if (wrappedX)
                        {
                            vp.paintStrip(wrapX, y, rightEdge, splitY);
                            vp.paintStrip(wrapX, splitY, rightEdge, lowerEdge);
                            vp.bufferX = (vp.bufferX + (newOriginX - vp.lastViewX) + vp.viewWidth) % vp.viewWidth;
                            if (vp.bufferX == 0)
                                vp.originX = newOriginX;
                            vp.paintStrip(left, y, wrapX, splitY);
                            vp.paintStrip(left, splitY, wrapX, lowerEdge);
                        }
                    }
                    if (!wrappedX)
                    {
                        vp.paintStrip(left, y, rightEdge, splitY);
                        vp.paintStrip(left, splitY, rightEdge, lowerEdge);
                    }
                }
                // Adding the buffer size keeps the modulus non-negative. Example with width 240
                // and bufferX 0: a move of 10 right gives 10, and a move of 10 left gives 230.
                vp.bufferX = (x - newOriginX + vp.bufferX + vp.viewWidth) % vp.viewWidth;
                vp.bufferY = (y - newOriginY + vp.bufferY + vp.viewHeight) % vp.viewHeight;
                // Whenever an offset comes back to zero, the current view position becomes that
                // axis's origin for later wrap tests.
                if (vp.bufferX == 0)
                    vp.originX = x;
                if (vp.bufferY == 0)
                    vp.originY = y;
            }
            // The stored position is what the next call measures its move from.
            vp.lastViewX = x;
            vp.lastViewY = y;
        }
    }

    /**
     * Scrolls the view so the cell, lifted by its height, sits at the centre. With redraw set the
     * whole back buffer is repainted on the next render.
     */
    public static void centerOn(short x, short y, boolean redraw)
    {
        scrollView(tileToScreenX(x, y) - (viewWidth >> 1), tileToScreenY(x, y) - (viewHeight >> 1) - heightStep * getTileHeight(x, y));
        if(redraw)
            needsRedraw = true;
    }

    /**
     * Example: tileWidth 64 and originX 640 put cell (3,1) at x 64+640 = 704.
     */
    public static int tileToScreenX(int cellX, int cellY)
    {
        return ((tileWidth * (cellX - cellY)) >> 1) + originX;
    }

    /**
     * This is the diamond's centre: cell (3,1) with tileHeight 32 gives 64+16 = 80.
     */
    public static int tileToScreenY(int cellX, int cellY)
    {
        int tileY = cellX + cellY;
        return ((tileHeight * tileY) >> 1) + (tileHeight >> 1);
    }

    // Finds the tile under a screen point, also trying raised tiles further down the screen.
    public static int pickTile(int x, int y)
    {
        // A raised tile is drawn higher on screen than its grid position, so the point is also
        // tested against cells up to 15 tiles further down, each with its own lift.
        for (int i = 0; i < 16; i++)
        {
            int probeY = tileHeight * i + y;
            short tileX = screenToTileRow(x, probeY);
            short tileY = screenToTileCol(x, probeY);
            int lift = heightStep * getTileHeight(tileX, tileY);
            int halfWidth = tileWidth >> 1;
            int halfHeight = tileHeight >> 1;
            // The first triangle is the diamond's upper half (top, left and right corners) and the
            // second its lower half (left, right and bottom corners), both lifted by the cell's
            // height.
            int vertices1[][] = new int[3][2];
            int vertices2[][] = new int[3][2];
            vertices1[0][0] = (tileX - tileY) * halfWidth + originX;
            vertices1[0][1] = (tileX + tileY) * halfHeight - lift - halfHeight;
            vertices2[0][0] = vertices1[1][0] = vertices1[0][0] - halfWidth;
            vertices2[0][1] = vertices1[1][1] = vertices1[0][1] + halfHeight;
            vertices2[1][0] = vertices1[2][0] = halfWidth + vertices1[0][0];
            vertices2[1][1] = vertices1[2][1] = halfHeight + vertices1[0][1];
            vertices2[2][0] = vertices1[0][0];
            vertices2[2][1] = vertices1[0][1] + tileHeight;
            costCache[i * 2] = triangleError(x, y, vertices1);
            costCache[i * 2 + 1] = triangleError(x, y, vertices2);
            // The result packs x in the high 16 bits and y in the low 16. Example: cell (3,5)
            // gives 0x30005.
            resultCache[i] = (tileX << 16) | tileY;
            if (costCache[i * 2] == 0 || costCache[i * 2 + 1] == 0)
                return resultCache[i];
        }

        // If no triangle contains the point, the smallest overshoot among all 32 wins, with the
        // earliest kept on a tie.
        int bestIndex = 0;
        int bestValue = 1000000;
        for (int i = 0; i < 32; i++)
            if (costCache[i] < bestValue)
            {
                bestValue = costCache[i];
                bestIndex = i;
            }

        return resultCache[bestIndex / 2];
    }

    /**
     * Reads bits 10-11; off the map it returns 0.
     */
    private static int getTileRotation(int i, int j)
    {
        if(i < 0 || i >= tilesWide || j < 0 || j >= tilesHigh)
            return 0;
        else
            return (tileIds[i][j] & 0xc00) >> 10;
    }

    /**
     * Bit 15 set means drawBackground draws the tile into the back buffer and drawTiles skips it.
     */
    private static boolean isBackgroundTile(int i, int j)
    {
        if(i < 0 || i >= tilesWide || j < 0 || j >= tilesHigh)
            return false;
        int bit = (tileIds[i][j] & 0x8000) >> 15;
        return bit != 0;
    }

    /**
     * Draws one frame: the background layer, extra records, effects, the route, then tiles and
     * objects, then labels on top. Without path mode or scene mode 0 it draws only the hero and a
     * centred text.
     */
    public final void render(Graphics canvas)
    {
        if (needsRedraw)
        {
            if (backBuffer != null)
            {
                backBuffer.dirty = true;
            }
            needsRedraw = false;
        }
        // The camera follows the current player lifted by his cell's height, except in path mode.
        int lift = heightStep * getTileHeight(MainCanvas.self.currentPlayer.cellX, MainCanvas.self.currentPlayer.cellY);
        if (HeroPlayer.getInstance().pathMode)
        {
            lift = 0;
        }
        if (MainCanvas.gameState == 4)
        {
            scrollView(MainCanvas.self.currentPlayer.pixelX - (viewWidth >> 1), MainCanvas.self.currentPlayer.pixelY - (viewHeight >> 1) - lift);
        }
        if (MainCanvas.sceneMode != 0 || !HeroPlayer.getInstance().pathMode)
        {
            int top = viewY;
            // The bottom bound reaches 15 height steps past the view, so tiles raised by up to the
            // maximum nibble value from below the view are still drawn.
            int bottom = viewY + heightStep * 15;
            int firstX = ((top + ((viewX - originX) * tileHeight) / tileWidth) / tileHeight);
            int lastX = ((viewHeight + bottom + ((viewX + viewWidth - originX) * tileHeight) / tileWidth) / tileHeight);
            int firstY = ((top - ((viewX + viewWidth - originX) * tileHeight) / tileWidth) / tileHeight);
            int lastY = ((bottom + viewHeight - ((viewX - originX) * tileHeight) / tileWidth) / tileHeight);
            // Both lower bounds are clamped to 0 and both upper bounds to the map size. drawTiles
            // treats the upper bounds as exclusive, but the record, effect and label tests use <=.
            if (firstX < 0)
            {
                firstX = 0;
            }
            if (firstY < 0)
            {
                firstY = 0;
            }
            if (lastX > tilesWide)
            {
                lastX = tilesWide;
            }
            if (lastY > tilesHigh)
            {
                lastY = tilesHigh;
            }
            ViewPort vp = backBuffer;
            if (vp == null)
            {
                // Without scrolling there is no back buffer: the view is drawn straight to the screen.
                drawBackground(canvas, 0, 0, viewX, viewY, viewWidth, viewHeight);
            } else
            {
                // The wrapped buffer is copied in four pieces around the seam at (bufferX,
                // bufferY), so its rows and columns appear on screen in the right order.
                int offsetX = vp.bufferX;
                int seamX = vp.viewWidth - offsetX;
                int offsetY = vp.bufferY;
                int seamY = vp.viewHeight - offsetY;
                vp.renderTo(canvas, vp.image, seamX, seamY, seamX, seamY, offsetX, offsetY);
                vp.renderTo(canvas, vp.image, 0, seamY, -offsetX, seamY, seamX, offsetY);
                vp.renderTo(canvas, vp.image, seamX, 0, seamX, -offsetY, offsetX, seamY);
                vp.renderTo(canvas, vp.image, 0, 0, -offsetX, -offsetY, seamX, seamY);
            }
            if (!legacyFormat)
            {
                // Extra records are drawn with frame 0 and their stored rotation, anchored like
                // drawTiles at the diamond's bottom corner and lifted by the cell's height.
                for (int pageIndex = 0; extraRecords != null && pageIndex < extraRecords.length && pageIndex + 5 < extraRecords.length; pageIndex += 6)
                {
                    int recordX = extraRecords[pageIndex + 0] & 0xff;
                    int recordY = extraRecords[pageIndex + 1] & 0xff;
                    if (recordX >= firstX && recordX <= lastX && recordY >= firstY && recordY <= lastY)
                    {
                        int tile = (extraRecords[pageIndex + 4] & 0xff) << 8 | extraRecords[pageIndex + 5] & 0xff;
                        byte rotation = extraRecords[pageIndex + 3];
                        int cellX = ((tileWidth * (recordX - recordY)) >> 1) + originX - viewX;
                        int cellY = ((tileHeight * (recordX + recordY)) >> 1) + tileHeight - viewY;
                        int recordHeight = getTileHeight(recordX, recordY);
                        cellY += -recordHeight * heightStep;
                        drawTileStack(canvas, tile, cellX, cellY, 0, rotation);
                    }
                }

            }
            // Only effects of kind 0 inside the visible range are drawn here, underneath the
            // tiles.
            int count = TargetManager.pendingObjects.size();
            for (int pageIndex = 0; pageIndex < count; pageIndex++)
            {
                TimedEffect timedeffect = (TimedEffect) TargetManager.pendingObjects.elementAt(pageIndex);
                if (timedeffect.kind == 0 && timedeffect.cellX >= firstX && timedeffect.cellX <= lastX && timedeffect.cellY >= firstY && timedeffect.cellY <= lastY)
                {
                    timedeffect.draw(canvas);
                }
            }

            Vector vector = MainCanvas.self.currentPlayer.routeSteps;
            if (MainCanvas.showPath)
            {
                int size = vector.size();
                if (size > 0)
                {
                    for (int segIndex = 0; segIndex < size; segIndex++)
                    {
                        PathNode pathNode = (PathNode) vector.elementAt(segIndex);
                        // Route cells are decoded back from x*tilesHigh + y; each is marked with a
                        // 3×3 red square at its lifted centre.
                        int cellA = pathNode.cell % tilesHigh;
                        int cellB = pathNode.cell / tilesHigh;
                        canvas.setColor(0xff0000);
                        canvas.fillRect(tileToScreenX(cellB, cellA) - viewX - 2,
                                 (tileToScreenY(cellB, cellA) - viewY
                                  - getTileHeight(cellB, cellA) * heightStep) - 1, 3, 3);
                    }
                }
            }
            // Tiles and objects are drawn after the background layer and route markers, so they
            // cover them.
            drawTiles(canvas, firstX, firstY, lastX, lastY);
            canvas.setColor(0xffffff);
            // Labels sit 50 pixels above their cell's lifted centre. Mode 0 draws every visible
            // label, and mode 1 only those that updateSavedPosition marked for the current zone.
            if (mode == 0)
            {
                int count2 = labelPositions.length;
                for (int labelIndex = 0; labelIndex < count2; labelIndex++)
                {
                    if (labelPositions[labelIndex][0] >= firstX && labelPositions[labelIndex][0] <= lastX && labelPositions[labelIndex][1] >= firstY && labelPositions[labelIndex][1] <= lastY)
                    {
                        GameResources.drawText(canvas, labelNames[labelIndex], tileToScreenX(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) - viewX, (tileToScreenY(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) - viewY - 50) - getTileHeight(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) * heightStep, 0, 0xffffff, 17);
                    }
                }

            } else
            if (mode == 1)
            {
                int count2 = labelPositions.length;
                for (int labelIndex = 0; labelIndex < count2; labelIndex++)
                {
                    // mapData.labelShown must have an entry for every label.
                    if (mapData.labelShown[labelIndex] && labelPositions[labelIndex][0] >= firstX && labelPositions[labelIndex][0] <= lastX && labelPositions[labelIndex][1] >= firstY && labelPositions[labelIndex][1] <= lastY)
                    {
                        GameResources.drawText(canvas, labelNames[labelIndex], tileToScreenX(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) - viewX, (tileToScreenY(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) - viewY - 50) - getTileHeight(labelPositions[labelIndex][0], labelPositions[labelIndex][1]) * heightStep, 0, 0xffffff, 17);
                    }
                }

            }
        } else
        {
            // This branch draws no map at all.
            HeroPlayer.getInstance().draw(canvas);
            canvas.setColor(65535);
            canvas.drawString(GameResources.chineseText[0x130], MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 17);
        }
    }

    /**
     * Paints only tiles with bit 15 set, over a fill of drawColor, into the given rectangle of
     * canvas. The originX parameter hides the static field, so TileMap.originX is written out in
     * full.
     */
    public final void drawBackground(Graphics canvas, int canvasX, int canvasY, int originX, int originY, int width, int height)
    {
        // The start row is the cell under the area's top-left corner, moved two rows back so that
        // tiles just above it are included.
        int baseCellX = (((originX - TileMap.originX) * tileHeight) / tileWidth + originY) / tileHeight - 2;
        int baseCellY = (originY - ((originX - TileMap.originX) * tileHeight) / tileWidth) / tileHeight;

        canvas.setColor(0);
        canvas.setColor(drawColor);
        canvas.setClip(canvasX, canvasY, width, height);
        canvas.fillRect(canvasX, canvasY, width, height);
        // In scene mode 2 the background image is tiled every 100 pixels over the whole screen;
        // the clip limits it to the rectangle.
        if (MainCanvas.sceneMode == 2 && bgImage != null)
        {
            for (int bgX = 0; bgX < MainCanvas.screenWidth; bgX += 100)
            {
                for (int bgY = 0; bgY < MainCanvas.screenHeight; bgY += 100)
                {
                    canvas.drawImage(bgImage, bgX, bgY, 0);
                }
            }
        }

        // The screen position of the starting cell's left corner; the two lines after it turn that
        // into canvas coordinates for the first column.
        int startCellX = (((tileWidth * (baseCellX - baseCellY)) >> 1) + TileMap.originX) - (tileWidth >> 1);
        int startCellY = (tileHeight * (baseCellX + baseCellY)) >> 1;
        int cellOriginX = (tileWidth >> 1) + (canvasX - (originX - startCellX));
        int cellOriginY = (canvasY - (originY - startCellY)) + tileHeight;

        // each column walks down the screen until it leaves the map or the drawn area
        for (int column = 0; column < width / tileWidth + 3; column++)
        {
            boolean more = true;
            int step = 0;
            while (more)
            {
                for (int half = 0; half < 2; half++)
                {
                    // Half 0 is the cell on the column's diagonal and half 1 the next cell in x,
                    // half a tile lower and half a tile to the right.
                    int cellX = baseCellX + step + half;
                    int cellY = baseCellY + step;
                    if (cellX >= 0 && cellY >= 0)
                    {
                        if (cellX < tilesWide && cellY < tilesHigh)
                        {
                            int tile = getTile(cellX, cellY);
                            if (tile == 0)
                            {
                                continue;
                            }
                            int iy = tileHeight * step + cellOriginY + (tileHeight >> 1) * half - getTileHeight(cellX, cellY) * heightStep;
                            // Other tiles are left for drawTiles, which draws them over this layer
                            // together with the objects.
                            if (isBackgroundTile(cellX, cellY))
                            {
                                drawTileStack(canvas, tile, (tileWidth >> 1) * half + cellOriginX, iy, 0, getTileRotation(cellX, cellY));
                            }
                            // A column ends once a cell lies past the map's far edges, or once a
                            // half-1 cell is more than tileHeight+4 pixels below the area. Cells
                            // with a negative index and empty cells do not end it.
                            if (half <= 0 || iy - canvasY - tileHeight - 4 <= height)
                            {
                                continue;
                            }
                        }
                        more = false;
                    }
                }
                step++;
            }
            // The next column starts one tile to the right, which is one cell further in x and one
            // cell back in y.
            cellOriginX += tileWidth;
            baseCellY--;
            baseCellX++;
        }
        // The clip goes back to the full view for whatever is drawn next.
        canvas.setClip(0, 0, viewWidth, viewHeight);
    }


}
