/*
 * Holds a map's grid geometry and converts between tile, zone and isometric screen coordinates.
 * load reads the header ints, derives the zone counts and screen origin, fills each label's zone,
 * then either resets the shared zone window or places labels, depending on TileMap.mode.
 * applyUpdate takes a gzip-compressed zone and parses it with decodeTiles. It copies the zone's
 * ids and flag bytes into the shared TileMap arrays at the window slot for zoneId, then loads
 * missing tile pages and advances the window's pending-move and awaited-zone counters. Most state
 * lives in static fields of TileMap and ZoneWindow, so these calls all share it.
 */
package game.sync;

import app.download.GzipDecoder;
import app.download.GameResources;
import ui.UiPainter;
import app.world.HeroPlayer;
import app.world.TargetManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class MapLevel
{
    public static String currentMessage = "";

    public int rows;
    public int columns;
    public int tileWidth;
    public int tileHeight;
    public int heightStep;
    public int cellW;
    public int cellH;
    int startX;
    int startY;
    byte flags;
    /**
     * Cell coordinates of each label as [col, row]; load needs at least as many entries as
     * labelZones has.
     */
    int labelCells[][];
    String title;
    String subtitle;
    String names[];
    boolean labelShown[];
    /**
     * Zone index of each label, refilled by load.
     */
    byte labelZones[];
    short zoneId;
    /**
     * Screen x of tile (0, 0), set by load to half the map's pixel width.
     */
    int originX;
    /**
     * Zone counts along rows and columns, truncated to a byte.
     */
    byte zoneX;
    byte zoneY;

    public MapLevel()
    {
        title = "";
        subtitle = "";
        originX = 0;
    }

    /**
     * Stores each label's offset inside its zone, e.g. cell (35, 20) with 16x16 zones becomes (3,
     * 4); the names come from TileMap.mapData, not from this instance.
     */
    private void placeLabels()
    {
        TileMap.labelPositions = new int[labelCells.length][2];
        TileMap.labelNames = TileMap.mapData.names;
        for(int i = 0; i < labelCells.length; i++)
        {
            TileMap.labelPositions[i][0] = (short) (labelCells[i][0] % cellW);
            TileMap.labelPositions[i][1] = (short) (labelCells[i][1] % cellH);
        }
    }

    /**
     * Returns [cells, records]: three bytes per cell for a w x h grid, then, in the non-legacy
     * format, a signed short count of six-byte records. Any failure is printed and the partly
     * filled pair is returned. A header whose w*h*3 exceeds the remaining bytes leaves the cells
     * null, which applyUpdate checks. The long product keeps a huge w*h from wrapping.
     */
    private static byte[][] decodeTiles(byte data[])
    {
        byte layers[][] = new byte[2][];
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dais = new DataInputStream(bais);
            TileMap.setLegacyFormat(dais.readUTF());
            if(!TileMap.legacyFormat)
            {
                // The non-legacy format has one extra byte after the tag.
                dais.readByte();
            }
            int w = dais.readInt();
            int h = dais.readInt();
            // Three header ints not used here.
            dais.readInt();
            dais.readInt();
            dais.readInt();
            if(w < 0 || h < 0 || (long) w * h * 3 > dais.available())
            {
                throw new EOFException();
            }
            layers[0] = new byte[w * h * 3];
            for(int i = 0, l = layers[0].length; i < l; i++)
            {
                layers[0][i] = dais.readByte();
            }

            if(!TileMap.legacyFormat)
            {
                layers[1] = null;
                // A negative count throws before the assignment, so the records stay null.
                layers[1] = new byte[dais.readShort() * 6];
                dais.readFully(layers[1]);
            } else
            {
                layers[1] = null;
            }
        } catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return layers;
    }

    /**
     * Inverse of the tileToScreen pair: with tileWidth 64, tileHeight 32 and originX 320, screen
     * (384, 80) gives row (32 + 80) / 32 = 3 and column (80 - 32) / 32 = 1, i.e. tile (3, 1).
     * Division truncates toward zero.
     */
    public final short screenToTileRow(int i, int j)
    {
        return (short) (((i - originX) * tileHeight / tileWidth + j) / tileHeight);
    }

    /**
     * Row-major zone index with zoneY zones per band: col 35, row 20 with 16x16 cells and zoneY 4
     * gives 2 * 4 + 1 = 9.
     */
    public final short zoneAt(short col, short row)
    {
        return (short) (col / cellW * zoneY + row / cellH);
    }

    /**
     * The data must hold seven big-endian ints, and labelCells and labelZones must already be set.
     * Any exception is printed and the remaining steps are skipped, but fields read before it keep
     * their new values.
     */
    public final void load(byte data[])
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dais = new DataInputStream(bais);
            rows = dais.readInt();
            columns = dais.readInt();
            tileWidth = dais.readInt();
            tileHeight = dais.readInt();
            heightStep = dais.readInt();
            cellW = dais.readInt();
            cellH = dais.readInt();
            zoneX = (byte) (rows / cellW);
            zoneY = (byte) (columns / cellH);
            originX = tileWidth * columns >> 1;
            dais.close();
            bais.close();
            for(int i = 0, len = labelZones.length; i < len; i++)
            {
                labelZones[i] = (byte) zoneAt((short) labelCells[i][0], (short) labelCells[i][1]);
            }
            // Mode 2 only positions labels; every other mode resets the zone window.
            if(TileMap.mode != 2)
            {
                TileMap.zoneWindow.reset();
            } else
            {
                placeLabels();
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final short screenToTileCol(int i, int j)
    {
        return (short) ((j - (i - originX) * tileHeight / tileWidth) / tileHeight);
    }

    /**
     * A zone whose id has no slot in the window is dropped, and IOExceptions are printed. Tiles
     * are copied before markers, page loading and hero placement, so those steps see the new data.
     */
    public final void applyUpdate(byte updateData[])
    {
        try
        {
            updateData = (new GzipDecoder()).decompress(updateData);
            byte layers[][] = decodeTiles(updateData);
            // decodeTiles has printed why the cells could not be read; the zone is dropped.
            if(layers[0] == null)
            {
                throw new EOFException();
            }
            // A ready window is being refilled: every cell's flag is set to 32 and the hero is
            // queued for placement once this zone lands.
            if(TileMap.zoneWindow.ready)
            {
                for(int x = 0; x < TileMap.zoneWindow.gridWidth; x++)
                {
                    for(int y = 0; y < TileMap.zoneWindow.gridHeight; y++)
                    {
                        TileMap.tileFlags[x][y] = 32;
                    }
                }
                TileMap.zoneWindow.heroToPlace = true;
                TileMap.zoneWindow.ready = false;
            }
            ZoneWindow window = TileMap.zoneWindow;
            byte slot = window.indexOf(zoneId);
            if(slot >= 0)
            {
                // each tile is stored as three bytes: a 16-bit id followed by a flag byte
                byte tileData[] = layers[0];
                int width = ZoneWindow.cellWidth;
                int height = ZoneWindow.cellHeight;
                short ids[][] = new short[width][height];
                for(int k = 0, x = 0; x < width; x++)
                {
                    for(int y = 0; y < height; y++)
                    {
                        ids[x][y] = (short) (((tileData[k] & 0xff) << 8) | (tileData[k + 1] & 0xff));
                        k += 3;
                    }
                }

                byte tileKinds[][] = new byte[ZoneWindow.cellWidth][ZoneWindow.cellHeight];
                // Kinds start at offset 2, the third byte of each tile.
                for(int k = 2, x = 0; x < ZoneWindow.cellWidth; x++)
                {
                    for(int y = 0; y < ZoneWindow.cellHeight; y++)
                    {
                        tileKinds[x][y] = tileData[k];
                        k += 3;
                    }
                }

                // Slots form a 3x3 grid: slot / 3 picks the block of rows and slot % 3 the block
                // of columns, so slot 5 lands at rows from cellWidth and columns from 2 *
                // cellHeight.
                for(int row = 0; row < ZoneWindow.cellWidth; row++)
                {
                    System.arraycopy(ids[row], 0, TileMap.tileIds[(slot / 3 * ZoneWindow.cellWidth) + row],
                            (slot % 3 * ZoneWindow.cellHeight), ZoneWindow.cellHeight);
                    System.arraycopy(tileKinds[row], 0, TileMap.tileFlags[(slot / 3 * ZoneWindow.cellWidth) + row],
                            (slot % 3 * ZoneWindow.cellHeight), ZoneWindow.cellHeight);
                }

                ZoneWindow.addMarkers(slot, layers[1]);
                if(UiPainter.imageData == null)
                {
                    GameResources.loadPak("png");
                }
                // Tile pages missing from presentTiles are loaded while a move is pending or when
                // zonesAwaited is not 1; each record's id is the big-endian value in its bytes 4
                // and 5.
                if(window.pendingMoves.size() > 0)
                {
                    for(int x = 0; x < TileMap.mapData.cellW; x++)
                    {
                        for(int y = 0; y < TileMap.mapData.cellH; y++)
                        {
                            short tile = (short) TileMap.packedTile(x, y, ids);
                            if(ZoneWindow.notContains(tile, window.presentTiles))
                            {
                                TileMap.loadPages(tile);
                            }
                        }
                    }

                    if(layers[1] != null)
                    {
                        for(int i = 0, length = layers[1].length; i < length; i += 6)
                        {
                            TileMap.loadPages((short) (((layers[1][i + 4] & 0xff) << 8) | (layers[1][i + 5] & 0xff)));
                        }
                    }
                } else if(window.zonesAwaited - 1 != 0)
                {
                    for(int x = 0; x < TileMap.mapData.cellW; x++)
                    {
                        for(int y = 0; y < TileMap.mapData.cellH; y++)
                        {
                            short tile = (short) TileMap.packedTile(x, y, ids);
                            if(ZoneWindow.notContains(tile, window.presentTiles))
                            {
                                TileMap.loadPages(tile);
                            }
                        }
                    }

                    if(layers[1] != null)
                    {
                        for(int i = 0, length = layers[1].length; i < length; i += 6)
                        {
                            TileMap.loadPages((short) (((layers[1][i + 4] & 0xff) << 8) | (layers[1][i + 5] & 0xff)));
                        }
                    }
                } else
                {
                    // With no pending move and exactly one zone awaited, the window's tiles and
                    // the resource cache are cleared instead.
                    window.clearTiles();
                    GameResources.clearCache();
                }
                if(window.heroToPlace)
                {
                    TargetManager.clear();
                    TargetManager.add(HeroPlayer.getInstance());
                    HeroPlayer.getInstance().snapToTile();
                    window.heroToPlace = false;
                }
                // zonesAwaited counts down only while countingZones is set; counting stops at zero
                // or below.
                if(window.countingZones)
                {
                    window.zonesAwaited--;
                    if(window.zonesAwaited <= 0)
                    {
                        window.countingZones = false;
                    }
                }
                // Byte 1 of the head move counts the zones still due; when it falls to zero the
                // move is removed and zonesArrived is set.
                if(window.pendingMoves.size() > 0)
                {
                    byte move[] = (byte[]) window.pendingMoves.elementAt(0);
                    move[1]--;
                    if(move[1] <= 0)
                    {
                        window.pendingMoves.removeElementAt(0);
                        window.zonesArrived = true;
                        return;
                    }
                }
                return;
            }
        } catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Isometric projection: tile (3, 1) with tileWidth 64 and originX 320 lands at x 64 * 2 / 2 +
     * 320 = 384.
     */
    public final int tileToScreenX(int i, int j)
    {
        return (tileWidth * (i - j) >> 1) + originX;
    }

    /**
     * The same tile with tileHeight 32 gives y 32 * 4 / 2 + 16 = 80, the tile's vertical centre.
     */
    public final int tileToScreenY(int i, int j)
    {
        return (tileHeight * (i + j) >> 1) + (tileHeight >> 1);
    }

    /**
     * Codes cells like a 3x3 keypad: 0, 2, 6 and 8 for corners, 1 and 7 for top and bottom edges,
     * 3 and 5 for left and right edges, 4 for the interior. Corners are tested first because a
     * corner also passes an edge test; index columns - 1, for instance, meets the right-edge test.
     * With 4 rows and 5 columns, cell (2, 4) is index 14 and gives 5.
     */
    public final byte edgeKind(int i, int j)
    {
        i = (columns * i) + j;
        return i == 0
                ? (byte) 0
                : i == TileMap.mapData.columns - 1 ? (byte) 2
                : i == (TileMap.mapData.rows - 1) * TileMap.mapData.columns ? (byte) 6
                : i == (TileMap.mapData.rows * TileMap.mapData.columns) - 1 ? (byte) 8
                : (i > 0) && (i < TileMap.mapData.columns - 1) ? (byte) 1
                : ((i + 1) % TileMap.mapData.columns == 0) ? (byte) 5
                : (i < (TileMap.mapData.rows * TileMap.mapData.columns) - 1)
                        && (i > (TileMap.mapData.rows - 1) * TileMap.mapData.columns) ? (byte) 7
                : (i % TileMap.mapData.columns == 0) ? (byte) 3 : (byte) 4;
    }

    /**
     * Gives the same zone as zoneAt(i, j), using a flat index: with columns 64, 16x16 cells and
     * zoneY 4, cell (35, 20) is index 2260, giving 2260 / 64 / 16 * 4 + (2260 % 64) / 16 = 8 + 1 =
     * 9.
     */
    public final byte zoneOfCell(int i, int j)
    {
        i = (columns * i) + j;
        int k = (i / columns / cellW) * zoneY;
        return (byte) (k + (i % columns) / cellH);
    }
}
