/*
 * A Link that can be read, as a raw stream or a DataInputStream.
 */
package app.compat.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface InputLink extends Link {

	InputStream openInputStream() throws IOException;

	DataInputStream openDataInputStream() throws IOException;
}
