/*
 * Runs three round trips through the platform's links against local endpoints. A socket link talks
 * to a one-shot echo server on a free port, which appends "!". HttpFetchThread fetches from a JDK
 * HttpServer that answers with the method and body, and with 404 for /missing. A file link writes
 * an int and reads it back.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.compat.io.StreamLink;
import app.wap.HttpFetchThread;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	@Test
	public void socketLinkTalksToALoopbackServer() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort then gives to the link's
		// address.
		try (ServerSocket server = new ServerSocket(0)) {
			// The echo thread serves one connection: accept blocks until the link connects, then
			// it reads one UTF string and writes it back with "!" appended.
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					new DataOutputStream(s.getOutputStream()).writeUTF(in.readUTF() + "!");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			echo.start();
			StreamLink link = (StreamLink) Connector.open("socket://127.0.0.1:" + server.getLocalPort());
			// writeUTF sends a length prefix, which the server's readUTF needs in order to know
			// where "hi" ends.
			link.openDataOutputStream().writeUTF("hi");
			assertEquals("hi!", link.openDataInputStream().readUTF());
			link.close();
		}
	}

	@Test
	public void httpFetchGetsPostsAndGivesUpOnAFailingStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The reply echoes the request method and body, so a fetch with no body reads "GET:"
			// and posting "abc" reads "POST:abc".
			byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("GET:", new String(fetch(base + "/page", null, 1)));
			assertEquals("POST:abc", new String(fetch(base + "/page", "abc".getBytes(), 1)));
			// The 404 fetch must end with status 2 and no data, while the two 200 fetches above
			// end with status 1.
			assertEquals(null, fetch(base + "/missing", null, 2));
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * Starts the fetch and waits at most 20 seconds for its thread. It checks the status it ended
	 * with and returns its data; a null post gives a GET, as the test above shows.
	 */
	private static byte[] fetch(String url, byte[] post, int status) throws Exception {
		HttpFetchThread fetch = new HttpFetchThread(url, post, (byte) 0);
		fetch.startFetch();
		fetch.join(20000);
		assertEquals(status, fetch.getStatus());
		return fetch.getData();
	}

	@Test
	public void fileLinkWritesThenReads() throws Exception {
		File file = File.createTempFile("link", ".bin");
		StreamLink link = (StreamLink) Connector.open(file.toURI().toString());
		DataOutputStream out = link.openDataOutputStream();
		out.writeInt(42);
		// The output is closed before reading, so the four bytes are written to the file first.
		out.close();
		try (InputStream in = link.openInputStream()) {
			// writeInt is big-endian, so 42 is stored as 0, 0, 0, 42.
			assertArrayEquals(new byte[] { 0, 0, 0, 42 }, in.readAllBytes());
		}
		link.close();
	}
}
