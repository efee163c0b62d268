/*
 * Holds one zone's tile ids, flag bytes and optional records, with grids sized by ZoneWindow's
 * cell dimensions.
 */
package game.sync;

final class TileBuffer
{
    public int zoneId;
    public short tileIds[][];
    public byte tileFlags[][];
    public byte records[];

    final ZoneWindow owner;

    TileBuffer(ZoneWindow window)
    {
        owner = window;
        tileIds = new short[ZoneWindow.cellWidth][ZoneWindow.cellHeight];
        tileFlags = new byte[ZoneWindow.cellWidth][ZoneWindow.cellHeight];
        records = null;
    }
}
