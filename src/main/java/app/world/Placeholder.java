/*
 * Adds nothing to ItemDef; it only gives that base a separate final type.
 */
package app.world;

public final class Placeholder extends ItemDef {
}
