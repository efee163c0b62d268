package connection;

import android.util.Log;

import app.compat.io.SocketLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketConnection implements SocketLink {

    protected Socket socket;

    public SocketConnection(String url) throws IOException {
        // Character code 58 is ':'. The first colon ends the scheme, and a colon at index 0 counts
        // as missing.
        int portIndex = url.indexOf(58);
        if (portIndex <= 0) {
            throw new IllegalArgumentException("no ':' in URL");
        } else {
            String rest = url.substring(portIndex + 1);
            portIndex = rest.indexOf(58);
            int port;
            String host;
            if (portIndex <= 0) {
                Log.w("Connect", "No Port in URL.");
                port = 0;
                host = rest;
            } else {
                // A non-numeric port makes parseInt throw NumberFormatException.
                port = Integer.parseInt(rest.substring(portIndex + 1));
                // skips the leading "//" before the host
                host = rest.substring(2, portIndex);
            }

            this.socket = new Socket(host, port);
        }
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.socket.getInputStream());
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public final void close() throws IOException {
        // After close the instance cannot be reused, since every stream method dereferences the
        // nulled socket.
        this.socket.close();
        this.socket = null;
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.socket.getOutputStream());
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }
}
