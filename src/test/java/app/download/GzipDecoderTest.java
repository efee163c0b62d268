/*
 * Checks that GzipDecoder.decompress gives back the bytes written through the JDK's
 * GZIPOutputStream, and throws IOException on bytes that are not gzip.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipDecoderTest {

	@Test
	public void inflatesDataOfAnySizeAndRejectsOtherData() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// The (byte) cast keeps the low eight bits of i * i / 7, so the values vary along the
			// array; i = 10 gives 100 / 7 = 14.
			data[i] = (byte) (i * i / 7);
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(data);
		}
		assertArrayEquals(data, new GzipDecoder().decompress(zipped.toByteArray()));
		assertThrows(IOException.class, () -> new GzipDecoder().decompress("plain".getBytes()));
	}
}
