/*
 * Holds a cell with its cost and estimate. total is their sum, computed once in the constructor
 * and not updated when cost changes.
 */
package game.sync;

public final class PathNode
{
    public PathNode parent;
    public int cell;
    public int cost;
    int estimate;
    int total;

    public PathNode(int cell, int cost, int estimate)
    {
        this.cell = cell;
        this.cost = cost;
        this.estimate = estimate;
        total = cost + estimate;
    }
}
