/*
 * Keeps a 3x3 window of map cells loaded around the hero and scrolls it one cell at a time as the
 * hero nears its border. Cells are numbered 0 to 8 row by row, with 4 at the center. zoneIds holds
 * the map zone each cell shows, and the static TileMap arrays hold the window's tiles and its
 * 6-byte marker records in grid coordinates. reset must run first: it sizes the grid from
 * TileMap.mapData, places the hero in the center cell and computes the nine zones. Each advance
 * call then ends any finished refill. When the hero is within margin tiles of an edge, it shifts
 * tiles, markers, objects and effects by one cell, refills exposed cells from a small cache of
 * TileBuffer copies, and sends a socket action for each zone the cache lacks.
 */
package game.sync;

import app.download.GameResources;
import app.download.MainCanvas;
import app.world.GameObject;
import app.world.HeroPlayer;
import app.world.TargetManager;
import app.world.TimedEffect;
import ui.UiPainter;

import java.util.Vector;

public final class ZoneWindow {
    /**
     * Tile rows per cell, the first index of the TileMap arrays; static so the static marker
     * helpers can map a grid position to its cell.
     */
    public static int cellWidth;
    /**
     * Tile columns per cell, the second index. A grid position (row, col) lies in cell row /
     * cellWidth * 3 + col / cellHeight; with sizes 10 and 8, position (15, 20) is in cell 1 * 3 +
     * 2 = 5.
     */
    public static int cellHeight;
    /**
     * Grows by the number of on-map cells each time updateNeighbors runs with countingZones set.
     */
    public int zonesAwaited;
    /**
     * Cache restores still owed; raised by the counting loop in advance, lowered once per restore,
     * and zeroed by the cleanup at the top of advance.
     */
    public int pendingRestores;
    /**
     * Screen shift for each move direction, indexed like the cells; built in reset from the cell
     * size in pixels and added to object and effect positions when the window scrolls.
     */
    public short[][] offsets;
    /**
     * Grid size in tile rows and columns, three cells each way; set by reset.
     */
    public short gridWidth;
    public short gridHeight;
    /**
     * Scratch field in advance: the zone id of the exposed cell being examined.
     */
    public short requestedZone;
    public boolean heroToPlace;
    /**
     * Set when an exposed cell had to be requested over the socket; cleared by the cleanup once
     * zonesArrived is also set.
     */
    public boolean zonesRequested;
    /**
     * Set when a cell was refilled from cachedTiles; cleared by the cleanup once restoresDone is
     * set.
     */
    public boolean restoredFromCache;
    /**
     * Read by the cleanup in advance alongside zonesRequested; this class only clears it.
     */
    public boolean zonesArrived;
    public boolean restoresDone;
    public short[] slots = new short[9];
    /**
     * Groups of three cells: entries 0 to 2 are the window's columns (cells 0, 3, 6 and so on) and
     * entries 3 to 5 its rows (cells 0, 1, 2 and so on).
     */
    public byte[][] rowGroups;
    /**
     * Four-cell blocks for diagonal scrolls; blocks 0 and 1, and blocks 2 and 3, map onto each
     * other cell by cell, e.g. {0,3,4,1} onto {4,7,8,5}, one cell down and right.
     */
    public byte[][] quadGroups;
    /**
     * The five cells blanked by a diagonal scroll, indexed by directions[move][0]: the exposed row
     * and column, e.g. {2,1,0,3,6} for a move to cell 0.
     */
    public byte[][] clearedCells;
    public byte[][] directions;
    /**
     * Row and column step from the center to each cell. A zone id is its row times zoneY plus its
     * column, so cell 1 of center 45 with zoneY 20 is zone 25.
     */
    public byte[][] neighborOffsets;
    public byte[][] adjacency;
    /**
     * Distance in tiles from a grid edge that triggers a scroll.
     */
    public short margin;
    public boolean ready;
    /**
     * Tile ids present in the grid after the latest shift, or null; see advance.
     */
    public short[] presentTiles;
    public boolean countingZones;
    /**
     * Zone shown in each cell, -1 where the cell lies off the map.
     */
    public short[] zoneIds;
    /**
     * Snapshot of zoneIds taken just before a scroll. It says which zones the shifted or
     * discarded cells held.
     */
    public short[] prevZoneIds;
    /**
     * Scrolls whose zones were requested, queued as {direction, missing count}; while it is
     * non-empty, advance starts no new scroll. This class only empties it in reset.
     */
    Vector pendingMoves;
    /**
     * TileBuffer copies of cells about to be overwritten by a scroll, at most nine, oldest first.
     * A restore moves the tile it reuses to the end, so index 0 is the next to be evicted.
     */
    public Vector cachedTiles;

    public ZoneWindow() {
        rowGroups = new byte[][]{{0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 1, 2}, {3, 4, 5}, {6, 7, 8}};
        quadGroups = new byte[][]{{0, 3, 4, 1}, {4, 7, 8, 5}, {2, 1, 4, 5}, {4, 3, 6, 7}};
        clearedCells = new byte[][]{{2, 1, 0, 3, 6}, {6, 7, 8, 5, 2}, {8, 5, 2, 1, 0}, {0, 3, 6, 7, 8}};
        // per border cell: {first group, step towards the far side}
        directions = new byte[][]{{0, 1}, {3, 1}, {2, 1}, {0, 1}, {0, 0}, {2, -1}, {3, -1}, {5, -1}, {1, -1}};
        neighborOffsets = new byte[][]{{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        // cells lying outside the map when the center is on the given border
        adjacency = new byte[][]{{0, 1, 3, 2, 6}, {1, 0, 2}, {2, 1, 5, 0, 8}, {3, 0, 6}, {}, {5, 2, 8}, {6, 3, 7, 0, 8}, {7, 6, 8}, {8, 5, 7, 2, 6}};
        // reset later replaces this with half of cellWidth.
        margin = 30;
        ready = true;
        presentTiles = null;
        countingZones = true;
        zoneIds = new short[9];
        prevZoneIds = new short[9];
        pendingMoves = new Vector();
        cachedTiles = new Vector();
    }

    /**
     * Copies the cell's tile ids and flags out of the grid into a new TileBuffer, with the cell's
     * marker records converted to positions relative to the cell, so it must run before the cell
     * is overwritten. Only the first run of consecutive records lying in the cell is taken. With
     * cellWidth 10, cell 5 starts at grid row 10 and column 2 * cellHeight.
     */
    private TileBuffer createTile(int zoneId, int cell) {
        int pos = 0;
        TileBuffer tile = new TileBuffer(this);
        int row = cell / 3 * cellWidth;
        int rowEnd = row + cellWidth;
        int col = cell % 3 * cellHeight;
        int tileRow = 0;

        while(row < rowEnd) {
            // Each pass copies one grid row of the cell, cellHeight entries long.
            System.arraycopy(TileMap.tileIds[row], col, tile.tileIds[tileRow], 0, cellHeight);
            System.arraycopy(TileMap.tileFlags[row], col, tile.tileFlags[tileRow], 0, cellHeight);
            ++row;
            ++tileRow;
        }

        if (TileMap.extraRecords != null) {
            int count = 0;
            int start = 0;

            for(int i = 0; i < TileMap.extraRecords.length; i += 6) {
                int recordCell = (TileMap.extraRecords[i] & 255) / cellWidth * 3 + (TileMap.extraRecords[i + 1] & 255) / cellHeight;
                if (recordCell == cell) {
                    if (count == 0) {
                        start = i;
                    }

                    ++count;
                } else if (count > 0) {
                    break;
                }
            }

            // With no match, count is 0 and records becomes an empty array.
            tile.records = new byte[count * 6];
            System.arraycopy(TileMap.extraRecords, start, tile.records, 0, count * 6);

            // store the positions relative to the cell
            for(; pos < tile.records.length; pos += 6) {
                // For example, grid row 23 with cellWidth 10 is stored as 3; addMarkers adds the
                // cell's offset back when the tile is restored.
                tile.records[pos] = (byte)((tile.records[pos] & 255) % cellWidth);
                tile.records[pos + 1] = (byte)((tile.records[pos + 1] & 255) % cellHeight);
            }
        }

        tile.zoneId = zoneId;
        return tile;
    }

    /**
     * Converts a row given within a cell into a grid row of that cell: with cellWidth 10, value 23
     * in cell 5 gives 1 * 10 + 3 = 13. Values of a cell's size or more wrap through the modulo.
     */
    public static short toGridRow(int value, byte cell) {
        return (short)(cell / 3 * cellWidth + value % cellWidth);
    }

    /**
     * Deletes the cell's marker records from TileMap.extraRecords. The copies treat the matches as
     * one contiguous run that begins at the first match and is count records long. A run at the
     * tail is cut off, and the list becomes null when that run started at 0. A run in the middle
     * is spliced out. With no match nothing changes, except that an empty array becomes null.
     */
    private static void removeMarkers(byte cell) {
        if (TileMap.extraRecords != null) {
            int start = 0;
            int count = 0;

            for(int i = 0; i < TileMap.extraRecords.length; i += 6) {
                int recordCell = (TileMap.extraRecords[i] & 255) / cellWidth * 3 + (TileMap.extraRecords[i + 1] & 255) / cellHeight;
                if (recordCell == cell) {
                    if (count == 0) {
                        start = i;
                    }

                    ++count;
                }
            }

            if (count * 6 + start == TileMap.extraRecords.length) {
                if (start == 0) {
                    TileMap.extraRecords = null;
                    return;
                }

                byte[] trimmed = new byte[TileMap.extraRecords.length - count * 6];
                System.arraycopy(TileMap.extraRecords, 0, trimmed, 0, start);
                TileMap.extraRecords = trimmed;
            } else if (count * 6 + start < TileMap.extraRecords.length && count > 0) {
                byte[] remaining = new byte[TileMap.extraRecords.length - count * 6];
                System.arraycopy(TileMap.extraRecords, 0, remaining, 0, start);
                System.arraycopy(TileMap.extraRecords, count * 6 + start, remaining, start, TileMap.extraRecords.length - (count * 6 + start));
                TileMap.extraRecords = remaining;
            }
        }
    }

    /**
     * Appends cell-relative records, in the form createTile stores them, to TileMap.extraRecords.
     * Bytes 0 and 1 get the cell's first grid row and column added, and the other four bytes are
     * copied as they are. Null records change nothing, and each record is taken as six bytes.
     */
    public static void addMarkers(byte cell, byte[] records) {
        int i = 0;
        if (records != null) {
            if (TileMap.extraRecords == null) {
                TileMap.extraRecords = new byte[records.length];
                int length = records.length;

                for(; i < length; i += 6) {
                    TileMap.extraRecords[i] = (byte)(records[i] + cell / 3 * cellWidth);
                    TileMap.extraRecords[i + 1] = (byte)(records[i + 1] + cell % 3 * cellHeight);
                    TileMap.extraRecords[i + 2] = records[i + 2];
                    TileMap.extraRecords[i + 3] = records[i + 3];
                    TileMap.extraRecords[i + 4] = records[i + 4];
                    TileMap.extraRecords[i + 5] = records[i + 5];
                }
            } else {
                int oldLength = TileMap.extraRecords.length;
                int addLength = records.length;
                byte[] merged = new byte[oldLength + addLength];
                System.arraycopy(TileMap.extraRecords, 0, merged, 0, oldLength);

                for(; i < addLength; i += 6) {
                    merged[oldLength + i] = (byte)(records[i] + cell / 3 * cellWidth);
                    merged[oldLength + i + 1] = (byte)(records[i + 1] + cell % 3 * cellHeight);
                    merged[oldLength + i + 2] = records[i + 2];
                    merged[oldLength + i + 3] = records[i + 3];
                    merged[oldLength + i + 4] = records[i + 4];
                    merged[oldLength + i + 5] = records[i + 5];
                }

                TileMap.extraRecords = merged;
            }
        }
    }

    /**
     * Returns true when the value is absent, including when values is null, so advance can treat a
     * null presentTiles as an empty set.
     */
    public static boolean notContains(short value, short[] values) {
        boolean absent = true;
        if (values != null) {
            for(int i = 0; i < values.length; ++i) {
                if (values[i] == value) {
                    absent = false;
                    break;
                }
            }
        }

        return absent;
    }

    /**
     * Linear search of cachedTiles by zoneId; returns null when the zone is not cached.
     */
    private TileBuffer findTile(short zoneId) {
        TileBuffer tile = null;

        for(int i = 0; i < this.cachedTiles.size(); ++i) {
            tile = (TileBuffer)this.cachedTiles.elementAt(i);
            if (tile.zoneId == zoneId) {
                break;
            }

            tile = null;
        }

        return tile;
    }

    /**
     * Column counterpart of toGridRow: with cellHeight 8, value 5 in cell 5 gives 2 * 8 + 5 = 21.
     */
    public static short toGridColumn(int value, byte cell) {
        return (short)(cell % 3 * cellHeight + value % cellHeight);
    }

    /**
     * Moves every marker record of fromCell into toCell, keeping its place within the cell. For
     * cells next to each other in a row (difference 1), the column changes by cellHeight. For
     * cells next to each other in a column (difference 3), the row changes by cellWidth, so 4 to 7
     * with cellWidth 10 adds 10 to each row. Other differences leave the records as they are.
     * Moved records no longer match fromCell, so none moves twice.
     */
    private static void shiftMarkers(int fromCell, int toCell) {
        for(int i = 0; TileMap.extraRecords != null && i < TileMap.extraRecords.length; i += 6) {
            int recordCell = (TileMap.extraRecords[i] & 255) / cellWidth * 3 + (TileMap.extraRecords[i + 1] & 255) / cellHeight;
            if (recordCell == fromCell) {
                if (Math.abs(toCell - fromCell) == 1) {
                    TileMap.extraRecords[i + 1] = (byte)((TileMap.extraRecords[i + 1] & 255) + cellHeight * (toCell - fromCell));
                } else if (Math.abs(toCell - fromCell) == 3) {
                    TileMap.extraRecords[i] = (byte)((TileMap.extraRecords[i] & 255) + cellWidth * ((toCell - fromCell) / 3));
                }
            }
        }

    }

    /**
     * Recomputes all nine zone ids from the center and marks off-map cells as -1. It also
     * refreshes labelShown and labelPositions.
     */
    private void updateNeighbors() {
        int edge = 4;

        for(int i = 0; i < 9; ++i) {
            if (i != 4) {
                // On a map border these sums wrap into a neighbouring row of zones: with zoneY 5,
                // the left neighbour of center 10 comes out as 9, the previous row's last zone.
                // The edge marking below turns such cells into -1.
                this.zoneIds[i] = (short)(this.zoneIds[4] + this.neighborOffsets[i][0] * TileMap.mapData.zoneY + this.neighborOffsets[i][1]);
            }
        }

        // Corners are tested before edges. With zoneX 4 and zoneY 5, center 4 gives edge 2, 19
        // gives 8, 2 gives 1 (top), 9 gives 5 (right), 17 gives 7 (bottom) and 10 gives 3 (left).
        // An inner center such as 6 keeps 4, whose list marks nothing.
        short center = this.zoneIds[4];
        if (center == 0) {
            edge = 0;
        } else if (center == TileMap.mapData.zoneY - 1) {
            edge = 2;
        } else if (center == (TileMap.mapData.zoneX - 1) * TileMap.mapData.zoneY) {
            edge = 6;
        } else if (center == TileMap.mapData.zoneX * TileMap.mapData.zoneY - 1) {
            edge = 8;
        } else if (center > 0 && center < TileMap.mapData.zoneY - 1) {
            edge = 1;
        } else if ((center + 1) % TileMap.mapData.zoneY == 0) {
            edge = 5;
        } else if (center < TileMap.mapData.zoneX * TileMap.mapData.zoneY - 1 && center > (TileMap.mapData.zoneX - 1) * TileMap.mapData.zoneY) {
            edge = 7;
        } else if (center % TileMap.mapData.zoneY == 0) {
            edge = 3;
        }

        int length = this.adjacency[edge].length;

        // neighbors outside the map are marked as missing
        for(int i = 0; i < length; ++i) {
            this.zoneIds[this.adjacency[edge][i]] = -1;
        }

        // zonesAwaited is only ever increased here and is not reset by this class.
        if (this.countingZones) {
            for(int i = 0; i < 9; ++i) {
                if (this.zoneIds[i] != -1) {
                    ++this.zonesAwaited;
                }
            }
        }

        int labelCount = TileMap.mapData.labelZones.length;

        // Each label gets the grid position of the first cell that shows its zone, or -1,-1 when
        // it is not in the window.
        for(int i = 0; i < labelCount; ++i) {
            TileMap.mapData.labelShown[i] = false;
            TileMap.labelPositions[i][0] = -1;
            TileMap.labelPositions[i][1] = -1;

            for(byte cell = 0; cell < 9; ++cell) {
                if (this.zoneIds[cell] == TileMap.mapData.labelZones[i]) {
                    TileMap.mapData.labelShown[i] = true;
                    TileMap.labelPositions[i][0] = toGridRow(TileMap.mapData.labelCells[i][0], cell);
                    TileMap.labelPositions[i][1] = toGridColumn(TileMap.mapData.labelCells[i][1], cell);
                    break;
                }
            }
        }

    }

    /**
     * Returns the first cell showing the zone, or -1 when none does; passing -1 finds the first
     * off-map cell instead.
     */
    public final byte indexOf(short value) {
        byte found = -1;

        for(int i = 0; i < 9; ++i) {
            if (this.zoneIds[i] == value) {
                found = (byte)i;
                break;
            }
        }

        return found;
    }

    /**
     * Rebuilds the window around the hero's current position. It drops queued scrolls and cached
     * tiles, but leaves pendingRestores and the state flags as they are.
     */
    public final void reset() {
        cellWidth = TileMap.mapData.cellW;
        cellHeight = TileMap.mapData.cellH;
        this.pendingMoves.removeAllElements();
        this.cachedTiles.removeAllElements();
        this.margin = (short)(cellWidth >> 1);
        this.gridWidth = (short)(cellWidth * 3);
        this.gridHeight = (short)(cellHeight * 3);
        TileMap.tilesWide = this.gridWidth;
        TileMap.tilesHigh = this.gridHeight;
        TileMap.tileWidth = TileMap.mapData.tileWidth;
        TileMap.tileHeight = TileMap.mapData.tileHeight;
        TileMap.heightStep = TileMap.mapData.heightStep;
        TileMap.originX = TileMap.tileWidth * this.gridHeight >> 1;
        // Allocating fresh arrays empties the window's tiles, and the marker list is dropped with
        // them.
        TileMap.tileIds = new short[this.gridWidth][this.gridHeight];
        TileMap.tileLayers = new byte[this.gridWidth][this.gridHeight];
        TileMap.tileFlags = new byte[this.gridWidth][this.gridHeight];
        TileMap.extraRecords = null;
        TileMap.labelPositions = new int[TileMap.mapData.labelCells.length][2];
        TileMap.labelNames = TileMap.mapData.names;
        // worldX and worldY are the hero's map tile row and column, derived from the map screen
        // position held in tileX and tileY.
        HeroPlayer.getInstance().worldY = TileMap.mapData.screenToTileCol(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
        HeroPlayer.getInstance().worldX = TileMap.mapData.screenToTileRow(HeroPlayer.getInstance().tileX, HeroPlayer.getInstance().tileY);
        int mapScreenX = TileMap.mapData.tileToScreenX(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY);
        int mapScreenY = TileMap.mapData.tileToScreenY(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY);
        // Places the hero's tile in the center cell: row worldX % cellWidth + cellWidth falls in
        // rows cellWidth to 2 * cellWidth - 1, e.g. worldX 23 with cellWidth 10 gives 13. Adding
        // the hero's offset from its tile's map screen position keeps its position within the
        // tile.
        int localScreenY = TileMap.tileToScreenY(HeroPlayer.getInstance().worldX % cellWidth + cellWidth, HeroPlayer.getInstance().worldY % cellHeight + cellHeight);
        int localScreenX = TileMap.tileToScreenX(HeroPlayer.getInstance().worldX % cellWidth + cellWidth, HeroPlayer.getInstance().worldY % cellHeight + cellHeight);
        HeroPlayer.getInstance().pixelX = localScreenX + HeroPlayer.getInstance().tileX - mapScreenX;
        HeroPlayer.getInstance().pixelY = localScreenY + HeroPlayer.getInstance().tileY - mapScreenY;
        // The center zone is set before updateNeighbors, which derives the other eight from it.
        this.zoneIds[4] = TileMap.mapData.zoneAt(HeroPlayer.getInstance().worldX, HeroPlayer.getInstance().worldY);
        this.updateNeighbors();
        int width = cellWidth * TileMap.mapData.tileWidth;
        int height = cellHeight * TileMap.mapData.tileHeight;
        // Each entry is the screen shift added to positions when the window moves toward that
        // cell. A move to cell 1 shifts by half a cell's pixel width and height, and entry 4 is no
        // shift.
        this.offsets = new short[][]{{0, (short)height}, {(short)(width >> 1), (short)(height >> 1)}, {(short)width, 0}, {(short)(-(width >> 1)), (short)(height >> 1)}, {0, 0}, {(short)(width >> 1), (short)(-(height >> 1))}, {(short)(-width), 0}, {(short)(-(width >> 1)), (short)(-(height >> 1))}, {0, (short)(-height)}};
    }

    /**
     * Meant to be called repeatedly. Each call first ends any finished refill, then, unless a
     * scroll still waits for zones, checks the hero's grid cell against margin and scrolls at most
     * one cell.
     */
    public final void advance() {
        short endX = HeroPlayer.getInstance().cellX;
        short endY = HeroPlayer.getInstance().cellY;
        boolean lowX = false;
        boolean highX = false;
        boolean highY = false;
        boolean lowY = false;
        // restoresDone means every counted restore from the cache is done, and zonesArrived that
        // every requested zone has arrived. Cleanup waits until each active kind of refill has
        // completed.
        if (this.restoredFromCache && this.zonesRequested) {
            if (this.restoresDone && this.zonesArrived) {
                this.clearTiles();
                // Runs after clearTiles has reset pageSlots and passed every current tile and
                // marker id to loadPages; page images whose index is not in the result are set to
                // null.
                short[] usedPages = TileMap.removeEmpty(TileMap.pageSlots);

                for(int page = 0; page < TileMap.pageImages.length; ++page) {
                    if (TileMap.pageImages[page] != null && !TileMap.containsValue(usedPages, page)) {
                        TileMap.pageImages[page] = null;
                    }
                }

                GameResources.clearCache();
                this.pendingRestores = 0;
                this.restoresDone = false;
                this.zonesArrived = false;
                this.restoredFromCache = false;
                this.zonesRequested = false;
                this.presentTiles = null;
            }
        } else if (this.restoredFromCache) {
            if (this.restoresDone) {
                this.clearTiles();
                short[] usedPages = TileMap.removeEmpty(TileMap.pageSlots);

                for(int page = 0; page < TileMap.pageImages.length; ++page) {
                    if (TileMap.pageImages[page] != null && !TileMap.containsValue(usedPages, page)) {
                        TileMap.pageImages[page] = null;
                    }
                }

                GameResources.clearCache();
                this.pendingRestores = 0;
                this.restoresDone = false;
                this.restoredFromCache = false;
                this.presentTiles = null;
            }
        } else if (this.zonesRequested && this.zonesArrived) {
            this.clearTiles();
            short[] usedPages = TileMap.removeEmpty(TileMap.pageSlots);

            for(int page = 0; page < TileMap.pageImages.length; ++page) {
                if (TileMap.pageImages[page] != null && !TileMap.containsValue(usedPages, page)) {
                    TileMap.pageImages[page] = null;
                }
            }

            GameResources.clearCache();
            this.zonesArrived = false;
            this.zonesRequested = false;
            this.presentTiles = null;
        }

        byte edgeCount = 0;
        // No new scroll while an earlier one still has zones queued.
        if (this.pendingMoves.size() > 0) {
            return;
        }

        // X is the row index and Y the column. With cellWidth 10 the grid has 30 rows and margin
        // 5, so cellX 4 sets lowX and cellX 26 sets highX.
        if (endX < this.margin) {
            lowX = true;
            ++edgeCount;
        }

        if (endY < this.margin) {
            lowY = true;
            ++edgeCount;
        }

        if (endX > this.gridWidth - this.margin) {
            highX = true;
            ++edgeCount;
        }

        if (endY > this.gridHeight - this.margin) {
            highY = true;
            ++edgeCount;
        }

        if (edgeCount > 0) {
            byte[] move = new byte[2];
            // One edge scrolls along one axis: low row moves to cell 1, high row to 7, high column
            // to 5 and low column to 3. move[1] first holds the number of exposed cells, 3 or 5,
            // and is overwritten below with the count of zones requested.
            if (edgeCount == 1) {
                if (lowX) {
                    move[0] = 1;
                } else if (highX) {
                    move[0] = 7;
                } else if (highY) {
                    move[0] = 5;
                } else if (lowY) {
                    move[0] = 3;
                }

                move[1] = 3;
            } else if (edgeCount == 2) {
                if (highY && lowX) {
                    move[0] = 2;
                } else if (highY && highX) {
                    move[0] = 8;
                } else if (lowY && lowX) {
                    move[0] = 0;
                } else if (lowY && highX) {
                    move[0] = 6;
                }

                move[1] = 5;
            }

            // The snapshot must be taken before the center moves, since the caching and marker
            // removal below ask which zones the old cells held.
            System.arraycopy(this.zoneIds, 0, this.prevZoneIds, 0, this.prevZoneIds.length);
            // For example, zoneY 20, center 45 and move 1 (offset -1, 0) give the new center 25.
            this.zoneIds[4] = (short)(this.zoneIds[4] + this.neighborOffsets[move[0]][0] * TileMap.mapData.zoneY + this.neighborOffsets[move[0]][1]);
            this.updateNeighbors();
            // Odd indices are the four sides and even ones the corners; 4 is never chosen.
            if (move[0] % 2 != 0) {
                // scroll along one axis: three rows or columns shift by one
                byte near = this.directions[move[0]][0];
                byte step = this.directions[move[0]][1];
                // near, mid and far index rowGroups: for move 1 they are rows 0, 1 and 2, for move
                // 3 columns 0, 1 and 2, and for moves 7 and 5 the same rows or columns in reverse
                // order.
                int mid = near + step;
                int far = near + step + step;

                // keep the cells that are pushed out in the cache
                for(int i = 0; i < 3; ++i) {
                    // Only cells that held a zone are cached, before the copy below overwrites
                    // them. A full cache of nine evicts its oldest entry first.
                    if (this.prevZoneIds[this.rowGroups[far][i]] >= 0) {
                        boolean cached = false;

                        for(int k = 0; k < this.cachedTiles.size(); ++k) {
                            if (((TileBuffer)this.cachedTiles.elementAt(k)).zoneId == this.prevZoneIds[this.rowGroups[far][i]]) {
                                cached = true;
                                break;
                            }
                        }

                        if (!cached) {
                            if (this.cachedTiles.size() >= 9) {
                                this.cachedTiles.removeElementAt(0);
                            }

                            TileBuffer tile = this.createTile(this.prevZoneIds[this.rowGroups[far][i]], this.rowGroups[far][i]);
                            this.cachedTiles.addElement(tile);
                        }
                    }
                }

                // The far group is filled from mid before mid is filled from near, so each cell is
                // read before it is overwritten. The far cell's old markers are removed first, so
                // the ones shifted in are kept.
                for(int i = 0; i < 3; ++i) {
                    int dstRow = cellWidth * (this.rowGroups[far][i] / 3);
                    int dstCol = cellHeight * (this.rowGroups[far][i] % 3);
                    int srcRow = this.rowGroups[mid][i] / 3 * cellWidth;
                    int srcCol = this.rowGroups[mid][i] % 3 * cellHeight;
                    int srcEnd = cellWidth + srcRow;

                    while(srcRow < srcEnd) {
                        System.arraycopy(TileMap.tileIds[srcRow], srcCol, TileMap.tileIds[dstRow], dstCol, cellHeight);
                        System.arraycopy(TileMap.tileFlags[srcRow], srcCol, TileMap.tileFlags[dstRow], dstCol, cellHeight);
                        ++srcRow;
                        ++dstRow;
                    }

                    if (this.prevZoneIds[this.rowGroups[far][i]] >= 0) {
                        removeMarkers(this.rowGroups[far][i]);
                    }

                    shiftMarkers(this.rowGroups[mid][i], this.rowGroups[far][i]);
                }

                for(int i = 0; i < 3; ++i) {
                    int dstRow = cellWidth * (this.rowGroups[mid][i] / 3);
                    int dstCol = cellHeight * (this.rowGroups[mid][i] % 3);
                    int srcRow = this.rowGroups[near][i] / 3 * cellWidth;
                    int srcEnd = cellWidth + srcRow;
                    int srcCol = this.rowGroups[near][i] % 3 * cellHeight;

                    while(srcRow < srcEnd) {
                        System.arraycopy(TileMap.tileIds[srcRow], srcCol, TileMap.tileIds[dstRow], dstCol, cellHeight);
                        System.arraycopy(TileMap.tileFlags[srcRow], srcCol, TileMap.tileFlags[dstRow], dstCol, cellHeight);
                        ++srcRow;
                        ++dstRow;
                    }

                    shiftMarkers(this.rowGroups[near][i], this.rowGroups[mid][i]);
                }

                // The near group is now exposed and is blanked to tile id 0, layer 0 and flags 32
                // until it is refilled below.
                for(int i = 0; i < 3; ++i) {
                    int row = this.rowGroups[near][i] / 3 * cellWidth;
                    int rowEnd = row + cellWidth;
                    int colStart = this.rowGroups[near][i] % 3 * cellHeight;
                    int colEnd = colStart + cellHeight;

                    for(; row < rowEnd; ++row) {
                        for(int col = colStart; col < colEnd; ++col) {
                            TileMap.tileIds[row][col] = 0;
                            TileMap.tileLayers[row][col] = 0;
                            TileMap.tileFlags[row][col] = 32;
                        }
                    }
                }
            } else {
                // diagonal scroll: four cells shift, five are cleared
                byte near = this.directions[move[0]][0];
                byte step = this.directions[move[0]][1];
                // For move 0, near is 0 and mid is 1: cells 0, 3, 4 and 1 are copied onto 4, 7, 8
                // and 5, and clearedCells[0] then blanks 2, 1, 0, 3 and 6.
                int mid = near + step;

                // Caches the zones of the four destination cells before they are overwritten, with
                // the same limit of nine.
                for(int i = 0; i < 4; ++i) {
                    if (this.prevZoneIds[this.quadGroups[mid][i]] >= 0) {
                        boolean cached = false;

                        for(int k = 0; k < this.cachedTiles.size(); ++k) {
                            if (((TileBuffer)this.cachedTiles.elementAt(k)).zoneId == this.prevZoneIds[this.quadGroups[mid][i]]) {
                                cached = true;
                                break;
                            }
                        }

                        if (!cached) {
                            if (this.cachedTiles.size() >= 9) {
                                this.cachedTiles.removeElementAt(0);
                            }

                            TileBuffer tile = this.createTile(this.prevZoneIds[this.quadGroups[mid][i]], this.quadGroups[mid][i]);
                            this.cachedTiles.addElement(tile);
                        }
                    }
                }

                // Cell 4 is both a source and a target: with step 1 it is copied onward (entry 2)
                // before it is overwritten (entry 0), so the entries run from the last.
                for(int i = step > 0 ? 3 : 0; i >= 0 && i < 4; i -= step) {
                    int dstRow = cellWidth * (this.quadGroups[mid][i] / 3);
                    int dstCol = cellHeight * (this.quadGroups[mid][i] % 3);
                    int srcRow = this.quadGroups[near][i] / 3 * cellWidth;
                    int srcEnd = cellWidth + srcRow;
                    int srcCol = this.quadGroups[near][i] % 3 * cellHeight;

                    while(srcRow < srcEnd) {
                        System.arraycopy(TileMap.tileIds[srcRow], srcCol, TileMap.tileIds[dstRow], dstCol, cellHeight);
                        System.arraycopy(TileMap.tileFlags[srcRow], srcCol, TileMap.tileFlags[dstRow], dstCol, cellHeight);
                        ++srcRow;
                        ++dstRow;
                    }

                    // As in the axis case, markers already in the destination are dropped before
                    // the source's markers are moved in.
                    if (this.prevZoneIds[this.quadGroups[mid][i]] >= 0) {
                        removeMarkers(this.quadGroups[mid][i]);
                    }

                    for(int k = 0; TileMap.extraRecords != null && k < TileMap.extraRecords.length; k += 6) {
                        int recordCell = (TileMap.extraRecords[k] & 255) / cellWidth * 3 + (TileMap.extraRecords[k + 1] & 255) / cellHeight;
                        if (recordCell == this.quadGroups[near][i]) {
                            // Difference 4 moves one row and one column the same way. Difference 2
                            // moves one row down and one column left, or the reverse: with
                            // cellWidth 10 and cellHeight 8, cell 1 to cell 3 adds 10 to the row
                            // and subtracts 8 from the column.
                            if (Math.abs(this.quadGroups[mid][i] - this.quadGroups[near][i]) == 4) {
                                TileMap.extraRecords[k] += cellWidth * ((this.quadGroups[mid][i] - this.quadGroups[near][i]) / 4);
                                TileMap.extraRecords[k + 1] += cellHeight * ((this.quadGroups[mid][i] - this.quadGroups[near][i]) / 4);
                            } else if (Math.abs(this.quadGroups[mid][i] - this.quadGroups[near][i]) == 2) {
                                TileMap.extraRecords[k] += cellWidth * ((this.quadGroups[mid][i] - this.quadGroups[near][i]) / 2);
                                TileMap.extraRecords[k + 1] -= cellHeight * ((this.quadGroups[mid][i] - this.quadGroups[near][i]) / 2);
                            }
                        }
                    }
                }

                // The exposed row and column, five cells, are blanked as in the axis case.
                for(int i = 0; i < 5; ++i) {
                    int row = this.clearedCells[near][i] / 3 * cellWidth;
                    int rowEnd = row + cellWidth;
                    int colStart = this.clearedCells[near][i] % 3 * cellHeight;
                    int colEnd = colStart + cellHeight;

                    for(; row < rowEnd; ++row) {
                        for(int col = colStart; col < colEnd; ++col) {
                            TileMap.tileIds[row][col] = 0;
                            TileMap.tileLayers[row][col] = 0;
                            TileMap.tileFlags[row][col] = 32;
                        }
                    }
                }
            }

            // Distinct non-zero tile ids present after the shift, before the refill. Restored
            // values that are not in this set are passed to loadPages below.
            for(int row = 0; row < this.gridWidth; ++row) {
                for(int col = 0; col < this.gridHeight; ++col) {
                    short tileId = (short)TileMap.getTile(row, col);
                    if (tileId > 0) {
                        // Ids are appended one at a time. The set is only set back to null by the
                        // cleanup at the top, so it keeps ids from earlier scrolls until then.
                        if (this.presentTiles == null) {
                            this.presentTiles = new short[1];
                            this.presentTiles[0] = tileId;
                        } else if (notContains(tileId, this.presentTiles)) {
                            short[] grown = new short[this.presentTiles.length + 1];
                            System.arraycopy(this.presentTiles, 0, grown, 0, this.presentTiles.length);
                            grown[this.presentTiles.length] = tileId;
                            this.presentTiles = grown;
                        }
                    }
                }
            }

            byte shift = move[0];
            int objectCount = TargetManager.objects.size();

            // Every object moves on screen with the content by offsets[shift], and its cell is
            // then recomputed from the new pixel position.
            for(int i = 0; i < objectCount; ++i) {
                boolean moving = true;
                GameObject object = (GameObject)TargetManager.objects.elementAt(i);
                short centerX = object.cellX;
                short centerY = object.cellY;
                // A stationary object keeps its target equal to its cell. A moving one keeps the
                // same offset from cell to target, so a target two rows ahead stays two rows
                // ahead.
                if (object.targetX == object.cellX && object.targetY == object.cellY) {
                    moving = false;
                }

                object.pixelX += this.offsets[shift][0];
                object.pixelY += this.offsets[shift][1];
                object.setCell(TileMap.screenToTileCol(object.pixelX, object.pixelY), TileMap.screenToTileRow(object.pixelX, object.pixelY));
                if (!moving) {
                    object.setTarget(object.cellX, object.cellY);
                } else {
                    object.setTarget((short)(object.targetX + object.cellX - centerX), (short)(object.targetY + object.cellY - centerY));
                }
            }

            // Marks the current player's cell occupied in the shifted grid, after every object has
            // its new cell.
            TileMap.setTileOccupied(MainCanvas.self.currentPlayer.cellX, MainCanvas.self.currentPlayer.cellY, true);
            int effectCount = TargetManager.pendingObjects.size();

            for(int i = 0; i < effectCount; ++i) {
                TimedEffect effect = (TimedEffect)TargetManager.pendingObjects.elementAt(i);
                // Pending effects shift by the same offset, so they stay over the same spot of the
                // map.
                effect.display.posX += this.offsets[shift][0];
                effect.display.posY += this.offsets[shift][1];
            }

            TileMap.needsRedraw = true;
            byte missing = 0;
            // Counts the cells that can be restored from the cache. restoresDone is set once each
            // counted cell has been restored.
            int neighborCount = this.adjacency[move[0]].length;

            // adjacency[move] also lists the cells a scroll in that direction exposes: the three
            // on that side, or five for a corner. Counting every hit first keeps pendingRestores
            // above zero until the last counted restore is done.
            for(int i = 0; i < neighborCount; ++i) {
                this.requestedZone = this.zoneIds[this.adjacency[move[0]][i]];
                if (this.requestedZone >= 0 && this.findTile(this.requestedZone) != null) {
                    ++this.pendingRestores;
                }
            }

            int newCount = this.adjacency[move[0]].length;

            // Each exposed on-map cell is either restored from the cache or requested; off-map
            // cells stay blank.
            for(int i = 0; i < newCount; ++i) {
                this.requestedZone = this.zoneIds[this.adjacency[move[0]][i]];
                if (this.requestedZone >= 0) {
                    TileBuffer tile = this.findTile(this.requestedZone);
                    if (tile != null) {
                        this.restoredFromCache = true;
                        // The png pak is loaded only while UiPainter.imageData is null.
                        if (UiPainter.imageData == null) {
                            GameResources.loadPak("png");
                        }

                        byte cell = this.adjacency[move[0]][i];

                        // The cached rows go into the exposed cell's place in the grid, and
                        // addMarkers shifts the tile's markers into that cell's grid coordinates.
                        for(int row = 0; row < cellWidth; ++row) {
                            System.arraycopy(tile.tileIds[row], 0, TileMap.tileIds[cell / 3 * cellWidth + row], cell % 3 * cellHeight, cellHeight);
                            System.arraycopy(tile.tileFlags[row], 0, TileMap.tileFlags[cell / 3 * cellWidth + row], cell % 3 * cellHeight, cellHeight);
                        }

                        addMarkers(cell, tile.records);
                        short wanted = this.requestedZone;
                        int pos = 0;
                        int cachedCount = this.cachedTiles.size();

                        // Finds the reused tile's index. It is present because findTile just
                        // returned it; the fallback is the last index.
                        while(true) {
                            if (pos >= cachedCount) {
                                pos = this.cachedTiles.size() - 1;
                                break;
                            }

                            if (((TileBuffer)this.cachedTiles.elementAt(pos)).zoneId == wanted) {
                                break;
                            }

                            ++pos;
                        }

                        // move the reused tile to the end of the cache
                        int total = this.cachedTiles.size();
                        Vector reordered;
                        // Rebuilding the Vector without the tile and then appending it keeps the
                        // others in order, so the least recently used tile stays at index 0.
                        if (pos != total - 1) {
                            reordered = new Vector();
                            TileBuffer found = null;

                            for(int k = 0; k < total; ++k) {
                                if (k == pos) {
                                    found = (TileBuffer)this.cachedTiles.elementAt(k);
                                } else {
                                    reordered.addElement(this.cachedTiles.elementAt(k));
                                }
                            }

                            reordered.addElement(found);
                        } else {
                            reordered = this.cachedTiles;
                        }

                        this.cachedTiles = reordered;

                        // Page loading is asked only for values that were not in presentTiles.
                        // Marker ids below are always passed.
                        for(int row = 0; row < TileMap.mapData.cellW; ++row) {
                            for(int col = 0; col < TileMap.mapData.cellH; ++col) {
                                short value = (short)TileMap.packedTile(row, col, tile.tileIds);
                                if (notContains(value, this.presentTiles)) {
                                    TileMap.loadPages(value);
                                }
                            }
                        }

                        if (tile.records != null) {
                            int extraLength = tile.records.length;

                            for(int k = 0; k < extraLength; k += 6) {
                                // A marker's id is bytes 4 and 5, high byte first: 0x01 and 0x2C
                                // give 300.
                                TileMap.loadPages((short)((tile.records[k + 4] & 255) << 8 | tile.records[k + 5] & 255));
                            }
                        }

                        // restoresDone turns on once the counted restores reach zero, and the
                        // cleanup at the top of a later call then runs.
                        --this.pendingRestores;
                        if (this.pendingRestores <= 0) {
                            this.restoresDone = true;
                        }

                        continue;
                    }

                    // A cache miss: the zone is requested through the socket and counted in
                    // missing.
                    this.zonesRequested = true;
                    MainCanvas.socket.sendAction(33554448, null);
                    ++missing;
                }
            }

            // A scroll with requested zones stays queued, which blocks further scrolls at the
            // check above.
            move[1] = missing;
            if (move[1] > 0) {
                this.pendingMoves.addElement(move);
            }

        }
    }

    /**
     * Resets every page slot to -1 and passes each tile id in the grid, and each marker id, to
     * TileMap.loadPages.
     */
    public final void clearTiles() {
        int pos = 0;

        for(int i = 0; i < TileMap.pageSlots.length; ++i) {
            TileMap.pageSlots[i] = -1;
        }

        // Every grid position is passed, blank ones included.
        for(int row = 0; row < this.gridWidth; ++row) {
            for(int col = 0; col < this.gridHeight; ++col) {
                TileMap.loadPages(TileMap.getTile(row, col));
            }
        }

        // Marker ids are read from bytes 4 and 5, high byte first, as in advance.
        for(; TileMap.extraRecords != null && pos < TileMap.extraRecords.length; pos += 6) {
            short id = (short)((TileMap.extraRecords[pos + 4] & 255) << 8 | TileMap.extraRecords[pos + 5] & 255);
            TileMap.loadPages(id);
        }

    }
}
