/*
 * Holds a named, versioned byte payload in public fields and has no behaviour.
 */
package game.sync;

public final class SaveSlot
{
    public String name;
    public int version;
    public byte[] data;
}
