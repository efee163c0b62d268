package app.download;

import app.core.App;
import app.world.CountdownTimer;
import ui.UiPainter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Module 1 (id >> 24 == 1): system messages. MessageChannel unlocks input before it hands a
 * module-1 message here.
 */
public final class PacketCodec {

    // Body of a module-1 request sent without text: the enter request carries the player name
    // (property "user") and the build (jadVersion, which picks how zone worlds are shown); the
    // others (0x01000030 timer expired) are empty.
    public static byte[] buildMessage(int id) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        switch (id) {
            case 0x01000000:
                out.writeUTF(App.instance.getProperty("user"));
                out.writeByte(MainCanvas.jadVersion);
                break;
            default:
                break;
        }
        byte[] bytes = byteStream.toByteArray();
        out.close();
        byteStream.close();
        return bytes;
    }

    public static void handleMessage(int id, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        switch (id) {
            case 0x01001000:
                // a form sent by the server: NPC dialogs, shop pages
                MainCanvas.self.loadStreamForm(UiPainter.toUtf8Stream(in.readUTF()));
                break;
            case 0x01001001: {
                String text = in.readUTF();
                MainCanvas.addChatMessage(text, in.readByte());
                break;
            }
            case 0x01001002: {
                byte type = in.readByte();
                String text = in.readUTF();
                int seconds = in.readInt();
                CountdownTimer.timers.addElement(new CountdownTimer(type, text, GameResources.now(), seconds));
                break;
            }
            case 0x01001003:
                CountdownTimer.clearTimers();
                break;
            default:
                break;
        }
        in.close();
    }
}
