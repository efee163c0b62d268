/*
 * A socket connection; it declares nothing beyond StreamLink's two streams.
 */
package app.compat.io;

public interface SocketLink extends StreamLink {
}
