/*
 * Wraps a java.net HttpURLConnection behind the HttpLink interface. The constructor parses the
 * URL, creates the connection object and sets its input, cache and timeout options, and every
 * other method forwards to that one connection. HttpURLConnection connects on first use, so the
 * request method and properties must be set before getResponseCode or any stream is opened.
 */
package connection;

import app.compat.io.HttpLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public final class HttpConnection implements HttpLink {

    private URL url;
    private HttpURLConnection connection;

    /**
     * Creating the connection object does not contact the server; the network connection is made
     * by the first call that needs it.
     */
    public HttpConnection(String url) throws IOException {
        try {
            // Both catch blocks print the trace and rethrow the same exception, so callers still
            // see MalformedURLException for an unparsable string.
            this.url = new URL(url);
            this.connection = (HttpURLConnection) this.url.openConnection();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // Output is enabled only when a body is sent (openOutputStream), since it turns a GET into a
        // POST. These settings take effect only before the connection is made.
        this.connection.setDoInput(true);
        this.connection.setUseCaches(false);
        // Both timeouts are in milliseconds; a stalled connect or read fails with
        // SocketTimeoutException after five seconds.
        this.connection.setConnectTimeout(5000);
        this.connection.setReadTimeout(5000);
    }

    @Override
    public final int getResponseCode() throws IOException {
        // The first call sends the request and blocks until the status line arrives.
        return this.connection.getResponseCode();
    }

    @Override
    public final void setRequestMethod(String method) throws ProtocolException {
        this.connection.setRequestMethod(method);
    }

    @Override
    public final void setRequestProperty(String key, String val) {
        this.connection.setRequestProperty(key, val);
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
        this.connection.disconnect();
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        // setDoOutput must run before getOutputStream; once connected, HttpURLConnection rejects
        // the change with IllegalStateException.
        this.connection.setDoOutput(true);
        return new DataOutputStream(this.connection.getOutputStream());
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        this.connection.setDoOutput(true);
        return this.connection.getOutputStream();
    }
}
