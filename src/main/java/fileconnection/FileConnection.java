/*
 * Gives file access through FileLink from a "file:" URI string. Each open call creates a fresh
 * FileInputStream or FileOutputStream on the same File, and the caller owns that stream and must
 * close it.
 */
package fileconnection;

import app.compat.io.file.FileLink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public final class FileConnection implements FileLink {

    private File file;
    private boolean open;

    private FileConnection(File file) {
        this.file = file;
        this.open = true;
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed string, and File(URI) requires an
     * absolute "file" URI without authority, query or fragment.
     */
    public FileConnection(String path) {
        this(new File(URI.create(path)));
    }

    @Override
    public final DataInputStream openDataInputStream() throws FileNotFoundException {
        return new DataInputStream(this.openInputStream());
    }

    @Override
    public final InputStream openInputStream() throws FileNotFoundException {
        // FileNotFoundException is thrown when the file is missing, is a directory or cannot be
        // read.
        return new FileInputStream(this.file);
    }

    @Override
    public final void close() {
        // Only the flag changes; streams handed out earlier remain open.
        this.open = false;
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        // the offset is always zero, so the file is always overwritten
        long offset = 0L;

        boolean append;
        if (offset == 0L) {
            append = false;
        } else {
            if (offset >= this.file.length()) {
                throw new IOException("offsets not supported");
            }

            append = true;
        }

        // FileOutputStream creates the file when it does not exist.
        return new FileOutputStream(this.file, append);
    }
}
