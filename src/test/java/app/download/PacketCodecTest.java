/*
 * Feeds PacketCodec.handleMessage bodies built by body and checks what each leaves in the game's
 * statics: a system line in the chat queue with its channel marked unread, a countdown timer
 * added, then the timer list emptied.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.App;
import app.world.CountdownTimer;

import com.main.JZlaucher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

	/**
	 * Encodes the fields as DataOutputStream does: a String as a two-byte length then modified
	 * UTF-8, a Byte as one byte, and anything else cast to Integer as four big-endian bytes.
	 */
	private static byte[] body(Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object field : fields) {
			if (field instanceof String) {
				out.writeUTF((String) field);
			} else if (field instanceof Byte) {
				out.writeByte((Byte) field);
			} else {
				out.writeInt((Integer) field);
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void systemLinesAndTimersReachTheGame() throws Exception {
		Robolectric.buildActivity(MainActivity.class).create();
		MainCanvas canvas = new MainCanvas(App.instance);
		// the start-up order of MainCanvas.run, as far as the chat needs it
		MainCanvas.screenWidth = canvas.getWidth();
		MainCanvas.screenHeight = canvas.getHeight();
		GameResources.loadTexts();
		GameResources.initTextTables();
		ChatManager.initChat();
		// The text, then channel 5: eight text bytes behind their two-byte length, then one byte,
		// eleven bytes in all.
		PacketCodec.handleMessage(0x01001001, body("Xin chao", (byte) 5));
		assertEquals("Xin chao", MainCanvas.chatQueue.lastElement());
		assertTrue(ChatManager.channelUnread[5]);
		PacketCodec.handleMessage(0x01001002, body((byte) 3, "Boss", 60));
		assertEquals(3, ((CountdownTimer) CountdownTimer.timers.lastElement()).type);
		PacketCodec.handleMessage(0x01001003, new byte[0]);
		assertEquals(0, CountdownTimer.timers.size());
	}
}
