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
        heights = new short[SlidingPuzzle.cellWidth][SlidingPuzzle.cellHeight];
        kinds = new byte[SlidingPuzzle.cellWidth][SlidingPuzzle.cellHeight];
        extra = null;
    }
}
