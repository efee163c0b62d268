package game.sync;

final class TileBuffer
{
    public int index;
    public short heights[][];
    public byte kinds[][];
    public byte extra[];

    final SlidingPuzzle owner;

    TileBuffer(SlidingPuzzle puzzle)
    {
        owner = puzzle;
        heights = new short[60][60];
        kinds = new byte[60][60];
        extra = null;
    }
}
