/*
 * Picks a Link implementation by the URL's scheme prefix and hands out the running App's platform
 * as the resource loader.
 */
package platform;

import app.compat.io.Link;
import app.core.App;

import connection.HttpConnection;
import connection.SocketConnection;
import connection.UrlConnection;

import fileconnection.FileConnection;

import java.io.IOException;

/**
 * Opens connections by URL scheme and hands out the platform's resource loader.
 */
public final class Connector {

	private Connector() {
	}

	public static PlatformContext getLoader() {
		return App.instance.getPlatform();
	}

	public static Link open(String url) throws IOException {
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return new HttpConnection(url);
		}
		if (url.startsWith("socket:")) {
			return new SocketConnection(url);
		}
		if (url.startsWith("file:")) {
			return new FileConnection(url);
		}
		// Prefix matching is case-sensitive, so "HTTP:x" or "ftp:x" ends up here rather than in
		// HttpConnection.
		return new UrlConnection(url);
	}
}
