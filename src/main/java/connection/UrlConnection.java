/*
 * Adapts a generic java.net URLConnection, for whatever scheme the URL handlers support, to the
 * link interfaces. The public constructor chains through the private ones, parsing the string and
 * then creating the connection object; each open call asks that object for its stream.
 */
package connection;

import app.compat.io.InputLink;
import app.compat.io.Link;
import app.compat.io.OutputLink;
import app.compat.io.StreamLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class UrlConnection implements Link, InputLink, OutputLink, StreamLink {

    protected URLConnection connection;

    public UrlConnection(String url) throws IOException {
        this(new URL(url));
    }

    /**
     * openConnection only builds the object; the first getInputStream or getOutputStream connects.
     */
    private UrlConnection(URL url) throws IOException {
        this(url.openConnection());
    }

    private UrlConnection(URLConnection connection) {
        this.connection = connection;
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.connection.getInputStream());
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    @Override
    public final void close() {
        // Only the reference is dropped. Streams already returned stay open for the caller to
        // close, and later open calls throw NullPointerException.
        this.connection = null;
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.connection.getOutputStream());
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }
}
