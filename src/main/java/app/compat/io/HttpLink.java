/*
 * An HTTP connection that adds request method, request headers and response code to both streams.
 */
package app.compat.io;

import java.io.IOException;

public interface HttpLink extends StreamLink {

	int getResponseCode() throws IOException;

	void setRequestMethod(String method) throws IOException;

	void setRequestProperty(String key, String value) throws IOException;
}
