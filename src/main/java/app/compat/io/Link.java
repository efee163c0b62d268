package app.compat.io;

import java.io.IOException;

/**
 * A connection opened by platform.Connector.open.
 */
public interface Link {

	void close() throws IOException;
}
