/*
 * A file connection, offering just StreamLink's input and output streams.
 */
package app.compat.io.file;

import app.compat.io.StreamLink;

public interface FileLink extends StreamLink {
}
