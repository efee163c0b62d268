package game.sync;

public final class Segment
{
    public Segment next;
    public int row;
    public int column;
    int width;
    int end;

    public Segment(int row, int column, int width)
    {
        this.row = row;
        this.column = column;
        this.width = width;
        end = column + width;
    }
}
