package game.sync;

final class TileBuffer
{
    public int index;
    public short heights[][];
    public byte kinds[][];
    public byte extra[];

    final ZoneWindow owner;

    TileBuffer(ZoneWindow window)
    {
        owner = window;
        heights = new short[ZoneWindow.cellWidth][ZoneWindow.cellHeight];
        kinds = new byte[ZoneWindow.cellWidth][ZoneWindow.cellHeight];
        extra = null;
    }
}
