package app.compat.io;

/**
 * A connection with both an input and an output stream.
 */
public interface StreamLink extends InputLink, OutputLink {
}
