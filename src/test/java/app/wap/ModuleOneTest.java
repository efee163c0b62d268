/*
 * Checks the message channel's framing both ways. Requests sent while connecting are only queued,
 * and their byte layout is read back. A gzip-flagged form packet is framed by one channel and read
 * and dispatched by another, which opens the form on the canvas and resumes paused input.
 */
package app.wap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.core.App;
import app.download.MainCanvas;

import com.main.JZlaucher.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.BaseGameCanvas;

@RunWith(RobolectricTestRunner.class)
public class ModuleOneTest {

	@Before
	public void setUp() {
		Robolectric.buildActivity(MainActivity.class).create();
		// The canvas is built for `MainCanvas.self`, which the dispatched form opens on.
		new MainCanvas(App.instance);
	}

	@Test
	public void theEnterRequestCarriesThePlayerNameAndBuildAndTheTimerRequestNothing() throws Exception {
		MessageChannel channel = new MessageChannel(null);
		channel.state = 1; // connecting: requests are only queued
		channel.sendAction(0x01000000, null);
		channel.sendAction(0x01000030, null);
		// The enter request is an int action, the user property as UTF, the jadVersion byte, and
		// nothing after.
		DataInputStream enter = new DataInputStream(new ByteArrayInputStream((byte[]) channel.outQueue.elementAt(0)));
		assertEquals(0x01000000, enter.readInt());
		assertEquals(App.instance.getProperty("user"), enter.readUTF());
		assertEquals(MainCanvas.jadVersion, enter.readByte());
		assertEquals(0, enter.available());
		// The timer request carries only its 4-byte action.
		assertEquals(4, ((byte[]) channel.outQueue.elementAt(1)).length);
	}

	@Test
	public void aCompressedFormFrameOpensOnTheCanvasAndUnlocksInput() throws Exception {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(1); // the gzip flag
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(packet))) {
			out.writeInt(0x01001000);
			out.writeUTF("<form nm='npc'><a cmd='r:0A000001'>Hi</a></form>");
		}
		// Both directions frame alike (length, checksum, sequence key), so a channel frames the server's packet.
		MessageChannel server = new MessageChannel(null), client = new MessageChannel(null);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Frames the server channel writes land in this buffer.
		server.output = new DataOutputStream(wire);
		// Both channels are set to state 2 so that `sendPending` writes and `receivePacket` reads.
		server.state = client.state = 2;
		server.outQueue.addElement(packet.toByteArray());
		server.sendPending();
		client.input = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		// Input is paused before the packet arrives, so the final assert shows that dispatching
		// the form resumed it.
		BaseGameCanvas.setPaused(true);
		client.receivePacket();
		// Receiving reads one frame, and dispatching opens its form, named `npc`, on top of the
		// canvas.
		client.dispatchReceived();
		assertEquals("npc", MainCanvas.self.getTopMenu().getName());
		assertFalse(BaseGameCanvas.isPaused());
	}
}
