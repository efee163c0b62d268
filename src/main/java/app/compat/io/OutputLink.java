/*
 * A Link that can be written, as a raw stream or a DataOutputStream.
 */
package app.compat.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface OutputLink extends Link {

	OutputStream openOutputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;
}
