/*
 * Part of the game server stand-in (see GameServer.java): one map of its world.
 */
package server;

/** One map: tiles, doors (x, y, target map, arrival tile x, y) and door labels. */
final class Area {
    final String key, name, description;
    final short[][] cells;
    final int[][] doors;
    final String[] doorNames;
    byte[] blob;

    Area(String key, String name, String description, int w, int h, int[][] doors, String[] doorNames) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.cells = new short[w][h];
        this.doors = doors;
        this.doorNames = doorNames;
    }

    int originX() {
        return (GameServer.TILE_W * cells[0].length) >> 1;
    }

    // TileMap.tileToScreenX/Y: the centre of tile (x, y).
    int pixelX(int x, int y) {
        return ((GameServer.TILE_W * (x - y)) >> 1) + originX();
    }

    int pixelY(int x, int y) {
        return ((GameServer.TILE_H * (x + y)) >> 1) + (GameServer.TILE_H >> 1);
    }

    // TileMap.screenToTileRow/Col: the tile under a pixel.
    int tileX(int px, int py) {
        return (((px - originX()) * GameServer.TILE_H) / GameServer.TILE_W + py) / GameServer.TILE_H;
    }

    int tileY(int px, int py) {
        return (py - ((px - originX()) * GameServer.TILE_H) / GameServer.TILE_W) / GameServer.TILE_H;
    }

    boolean walkable(int x, int y) {
        return x >= 0 && y >= 0 && x < cells.length && y < cells[0].length && (cells[x][y] & 0x4000) != 0;
    }

    int doorAt(int x, int y) {
        for (int i = 0; i < doors.length; i++) {
            if ((x == doors[i][0] || x == doors[i][0] + 1) && (y == doors[i][1] || y == doors[i][1] + 1)) {
                return i;
            }
        }
        return -1;
    }
}
