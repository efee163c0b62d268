/*
 * Runs queued NetworkHandler objects one at a time, stepping only the head on each processQueue
 * call. When the head reaches state 4 it is removed; if it still has pending bytes, a new handler
 * for the first is put at the head and takes over the rest of the list, so that chain runs before
 * later queued handlers.
 */
package app.download;

import java.util.Vector;

public final class MessageQueue {
    private static Vector queue = new Vector();

    public static void processQueue() {
        if (queue.size() > 0) {
            NetworkHandler handler = (NetworkHandler)queue.elementAt(0);
            handler.step();
            if (handler.getState() == 4) {
                if (handler.pending.size() > 0) {
                    NetworkHandler next = new NetworkHandler(((Byte)handler.pending
                        .elementAt(0)).byteValue());
                    handler.pending.removeElementAt(0);
                    // The new handler takes the same Vector, now without its first entry.
                    next.pending = handler.pending;
                    queue.insertElementAt(next, 0);
                }

                queue.removeElement(handler);
            }
        }

    }

    public static void enqueue(NetworkHandler handler) {
        // A null handler is ignored.
        if (handler != null) {
            queue.addElement(handler);
        }

    }
}
