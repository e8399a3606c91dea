package ice.net;

import java.net.URL;

/**
 * The way a request reaches its server: straight ({@link Direct}) or through another host
 * ({@link Indirect}). The status tells the resolver how the route fared: 2 it connected, 3 it
 * failed.
 */
public abstract class ConnectionRoute {

	private final URL requestedUrl;
	private int status;

	protected ConnectionRoute(URL requestedUrl) {
		this.requestedUrl = requestedUrl;
	}

	/** The URL a direct route connects to; null for an indirect route. */
	public URL getRequestedUrl() {
		return requestedUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
