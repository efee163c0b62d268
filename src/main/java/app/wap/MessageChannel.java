/*
 * Runs a framed, byte-scrambled binary message link over a stream connection. sendAction queues
 * messages and, on first use, starts run on a new thread, which opens the link and starts a reader
 * and a writer thread; the writer drains outQueue through sendPending and the reader fills inQueue
 * through receivePacket. Another thread must call dispatchReceived to route each queued message to
 * a handler chosen by the top byte of its id. Each direction derives a one-byte key from its own
 * per-packet sequence number, so both ends must count packets from the same start. state moves
 * from 0 (idle) to 1 (connecting), 2 (connected) and 3 (closed).
 */
package app.wap;

import app.download.ChatManager;
import app.download.GzipDecoder;
import app.download.MainCanvas;
import app.download.PacketCodec;
import app.world.Actor;
import app.world.HeroPlayer;
import app.world.PacketHandler;
import app.world.TargetManager;
import app.compat.io.StreamLink;
import platform.Connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MessageChannel
implements Runnable {
    private String url;
    private StreamLink connection;
    DataOutputStream output;
    DataInputStream input;
    ReaderThread reader;
    WriterThread writer;
    /**
     * sendCount grows once per packet sent and receiveCount once per receivePacket call in state
     * 2, across every channel; neither is reset here.
     */
    public static int sendCount = 0;
    public static int receiveCount = 0;
    /**
     * Decoded payloads waiting for dispatchReceived; each starts with a four-byte message id.
     */
    Vector inQueue = new Vector();
    /**
     * Plaintext messages (id then body) waiting for the writer thread; sendPending encrypts each
     * one in place before writing it.
     */
    Vector outQueue = new Vector();
    byte state = 0;
    String prefix = "";
    /**
     * Advanced before each packet, so the first packet after run resets the counter uses 16364414;
     * the receiving side keeps its own matching counter.
     */
    int sendSequence = 16364413;
    int receiveSequence = 16364413;
    /**
     * One decoder shared by every channel.
     */
    static GzipDecoder gzip = new GzipDecoder();

    public MessageChannel(String url) {
        this.state = 0;
        this.url = url;
    }

    /**
     * Adds the key to the byte modulo 256, inverts the low eight bits, then XORs with the key
     * shifted left by one, keeping the low eight bits.
     */
    private static byte encrypt(byte value, byte key) {
        return (byte)((key << 1 ^ (byte)((~((byte)((value & 255) + key % 256)) & 255) & 255)) & 255);
    }

    /**
     * Reverses encrypt step by step: XOR with key << 1, invert the low eight bits to get (value +
     * key) mod 256, then subtract key, adding 256 first so the remainder is not negative.
     */
    static byte decrypt(byte value, byte key) {
        int inverted = (byte)(~((byte)(((key << 1 ^ value) & 255))) & 255) & 255;
        return (byte)((inverted + 256 - key) % 256 & 255);
    }

    // Frames each queued packet as: length, encrypted checksum byte, encrypted payload.
    void sendPending() throws IOException {
        // Does nothing until run has reached state 2; queued messages wait for a later writer
        // pass.
        if (this.state == 2) {
            while (this.outQueue.size() > 0) {
                sendCount++;
                byte[] packet = (byte[])this.outQueue.elementAt(0);
                byte[] framed;
                if (packet != null) {
                    ++this.sendSequence;
                    if (this.sendSequence == Integer.MAX_VALUE) {
                        this.sendSequence = 16364413;
                    }
                    // The key is the inverted low byte of the sequence; for example, 16364414
                    // leaves 126 modulo 256, and ~126 & 255 is 129.
                    byte key = (byte)(~((byte)(this.sendSequence % 256)) & 255);
                    int length = packet.length;
                    int checksum = 0;
                    for (int i = 0; i < length; ++i) {
                        // The checksum sums the plaintext bytes as signed values, each one taken
                        // before it is replaced by its encrypted form.
                        checksum += packet[i];
                        packet[i] = encrypt(packet[i], key);
                    }
                    // Only the low eight bits of the sum are sent, and receivePacket reduces its
                    // own sum the same way.
                    byte checksumByte = (byte)(checksum % 256 & 255);
                    framed = new byte[packet.length + 1];
                    System.arraycopy(packet, 0, framed, 1, packet.length);
                    framed[0] = encrypt(checksumByte, key);
                } else {
                    framed = null;
                }
                MainCanvas.bytesTransferred += framed.length;
                // Each frame is a 16-bit length followed by the checksum byte and the payload, so
                // a framed packet must not exceed 65535 bytes.
                this.output.writeShort(framed.length);
                this.output.write(framed);
                // The packet leaves the queue only after its bytes have been written.
                this.outQueue.removeElementAt(0);
                this.output.flush();
            }
        }
    }

    // Reads one frame, decrypts and verifies it, and queues its (optionally compressed) payload.
    void receivePacket() throws IOException {
        if (this.state == 2) {
            receiveCount++;
            // A zero-length frame is read and ignored, and it leaves the sequence counter
            // unchanged.
            int frameLength = this.input.readUnsignedShort();
            if (frameLength > 0) {
                MainCanvas.bytesTransferred += frameLength;
                byte[] packet = new byte[frameLength];
                int offset = 0;
                // readFully blocks until all requested bytes arrive or throws EOFException, so one
                // pass fills the buffer.
                while (packet.length - offset != 0) {
                    this.input.readFully(packet, offset, packet.length - offset);
                    offset = packet.length;
                }
                // Advanced only for non-empty frames, in step with the sender, which advances once
                // per packet it writes.
                ++this.receiveSequence;
                if (this.receiveSequence == Integer.MAX_VALUE) {
                    this.receiveSequence = 16364413;
                }
                byte key = (byte)(~((byte)(this.receiveSequence % 256)) & 255);
                int length = packet.length;
                int checksum = 0;
                // Starts at 1 because byte 0 is the checksum; the sum covers decrypted bytes, so
                // it equals the sender's plaintext sum.
                for (int i = 1; i < length; ++i) {
                    packet[i] = decrypt(packet[i], key);
                    checksum += packet[i];
                }
                packet[0] = decrypt(packet[0], key);
                byte checksumByte = (byte)(checksum % 256 & 255);
                // On a mismatch the whole channel is closed; there is no resynchronization.
                if (packet[0] != checksumByte) {
                    System.out.println("\u89e3\u7801\u6570\u636e\u5305\u65f6\u9519\u8bef.");
                    this.close();
                    return;
                }
                byte[] body = new byte[packet.length - 1];
                System.arraycopy(packet, 1, body, 0, packet.length - 1);
                // The first body byte is a flag: 1 means the rest is compressed and goes through
                // the shared decoder, any other value means it is stored as is.
                boolean compressed = body[0] == 1;
                byte[] payload = new byte[body.length - 1];
                System.arraycopy(body, 1, payload, 0, payload.length);
                if (compressed) {
                    payload = gzip.decompress(payload);
                }
                this.inQueue.addElement(payload);
            }
        }
    }

    public final synchronized void sendAction(int id, String text) {
        // Only a channel in state 0 starts a connection thread; after close sets state 3, later
        // calls still queue messages but open no new connection.
        if (this.state == 0) {
            this.state = 1;
            // Both queues are cleared before the new connection thread starts.
            this.outQueue.removeAllElements();
            this.inQueue.removeAllElements();
            new Thread(this).start();
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(id);
            // With no text, PacketEncoder builds the body from current client state for this id;
            // with text, the body is the string in modified UTF-8 after a two-byte length.
            if (text == null) {
                dataOutputStream.write(PacketEncoder.buildPayload(id));
            } else {
                dataOutputStream.writeUTF(text);
            }
            this.outQueue.addElement(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Writes raw bytes in the platform default charset straight to the stream, outside the framing
     * and encryption; it needs run to have opened output first.
     */
    public final void sendText(String text) throws IOException {
        this.output.write(text.getBytes());
        this.output.flush();
    }

    public final boolean isReady() {
        // True only after close has run, whether on request or after an error.
        return this.state == 3;
    }

    public final synchronized void close() {
        // stop only clears each helper thread's loop handle, so each one exits after its current
        // pass returns.
        if (this.writer != null) {
            this.writer.stop();
            this.writer = null;
        }
        if (this.reader != null) {
            this.reader.stop();
            this.reader = null;
        }
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (IOException e) {
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (IOException e) {
            }
            this.output = null;
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (IOException e) {
            }
            this.connection = null;
        }
        this.state = 3;
    }

    /**
     * Processes every message queued so far, oldest first; it runs on the caller's thread, not on
     * the network threads.
     */
    public final void dispatchReceived() throws IOException {
        while (this.inQueue.size() > 0) {
            byte[] message = (byte[])this.inQueue.elementAt(0);
            this.inQueue.removeElementAt(0);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(message);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Each message is a four-byte big-endian id followed by the body; a message shorter
            // than four bytes makes readInt throw EOFException.
            int id = dataInputStream.readInt();
            byte[] body = new byte[message.length - 4];
            int index = 0;
            int length = body.length;
            while (index < length) {
                body[index] = dataInputStream.readByte();
                ++index;
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            // The top byte of the id picks the handler; for example, 100667401 >> 24 is 6, because
            // 6 × 16777216 = 100663296 ≤ 100667401 < 7 × 16777216. Groups not listed are dropped
            // without notice.
            switch (id >> 24) {
                case 2: {
                    game.sync.MapPacketCodec.applyPacket(id, body);
                    break;
                }
                case 1: {
                    MainCanvas.self.setBusy(true);
                    PacketCodec.handleMessage(id, body);
                    break;
                }
                case 40: 
                case 49: {
                    PacketHandler.handlePacket(id, body);
                    break;
                }
                case 37: 
                case 38: {
                    PacketHandler.handlePacket(id, body);
                    break;
                }
                case 18: {
                    ChatManager.handlePacket(id, body);
                    break;
                }
                case 3: 
                case 4: 
                case 5: 
                case 7: 
                case 10: 
                case 12: 
                case 15: 
                case 21: 
                case 23: 
                case 32: {
                    PacketHandler.handlePacket(id, body);
                    break;
                }
                // These groups are handled here by exact id, reading the body as needed; any other
                // id in these groups is ignored.
                case 6: 
                case 9: 
                case 11: 
                case 13: 
                case 17: {
                    MainCanvas.self.setBusy(true);
                    ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(body);
                    DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
                    switch (id) {
                        case 100667401: {
                            HeroPlayer.getInstance().stallTaskPending = true;
                            break;
                        }
                        case 100667398: {
                            HeroPlayer.getInstance().setCooldownForType(dataInputStream2.readByte(), dataInputStream2.readBoolean());
                            break;
                        }
                        case 218107904: {
                            MainCanvas.self.speed = dataInputStream2.readByte();
                            break;
                        }
                        case 100667397: {
                            // The body starts with a long object id; when the lookup finds
                            // nothing, the following byte is not read.
                            Actor act = (Actor)TargetManager.findById(dataInputStream2.readLong());
                            if (act != null) {
                                act.idleAnim = dataInputStream2.readByte();
                                if (act.state == 5) {
                                    HeroPlayer.getInstance().endCastState();
                                }
                            }
                            break;
                        }
                    }
                    dataInputStream2.close();
                    byteArrayInputStream2.close();
                    break;
                }
            }
        }
    }

    /**
     * Resets both sequence counters before connecting, so every new connection restarts the key
     * sequence on both sides. The reader and writer start before state becomes 2, and their passes
     * do nothing until then. If opening fails, close sets state 3.
     */
    @Override
    public final void run() {
        try {
            this.state = 1;
            this.sendSequence = 16364413;
            this.receiveSequence = 16364413;
            this.connection = (StreamLink)Connector.open(this.url);
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.reader = new ReaderThread(this);
            this.writer = new WriterThread(this);
            this.state = 2;
        }
        catch (IOException e) {
            System.out.println("connection failed");
            this.close();
            e.printStackTrace();
        }
    }
}
