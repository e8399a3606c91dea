package ice.net;

/**
 * A route through another host, which the connection opens instead of the URL's server.
 */
public abstract class Indirect extends ConnectionRoute {

	private final String host;
	private final int port;

	protected Indirect(String host, int port) {
		super(null);
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
