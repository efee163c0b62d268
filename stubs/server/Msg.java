/*
 * Part of the game server stand-in (see GameServer.java): a message it writes.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A message being written: int id, then the body, big-endian as DataOutputStream writes it. */
final class Msg extends ByteArrayOutputStream {
    Msg() {
    }

    Msg(int id) {
        putInt(id);
    }

    Msg put(int b) {
        write(b);
        return this;
    }

    Msg put(byte[] b) {
        write(b, 0, b.length);
        return this;
    }

    Msg putShort(int v) {
        return put(v >> 8).put(v);
    }

    Msg putInt(int v) {
        return putShort(v >> 16).putShort(v);
    }

    Msg putLong(long v) {
        return putInt((int) (v >> 32)).putInt((int) v);
    }

    Msg putUTF(String s) {
        try {
            new DataOutputStream(this).writeUTF(s);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
