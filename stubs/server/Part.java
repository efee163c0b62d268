/*
 * Part of the game server stand-in (see GameServer.java): an area of its world with a file of its
 * own (fighting, items, travel, ...).
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

/** An area of the world: takes the requests it serves and has its say on the tick and at each map entry. */
interface Part {

    /** Takes request id if this part serves it (reading its body from in); false leaves it to the others. */
    boolean handle(GameServer.Client c, int id, DataInputStream in) throws IOException;

    /** The world's tick, under the server's lock. */
    default void tick(long now) {
    }

    /** After c's hero has arrived on a map; entering is his first arrival after the enter request. */
    default void arrived(GameServer.Client c, boolean entering) {
    }
}
