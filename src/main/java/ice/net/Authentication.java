package ice.net;

/**
 * Credentials for a protection space (host, port and realm) and the paths under one
 * directory, as an Authorization header value. Without a header value it means that no
 * credentials are to be had, and the request gives up.
 */
public class Authentication {

	final String host;
	final int port;
	final String realm;
	final String path;
	private final String authString;
	private boolean confirmed;

	Authentication(String host, int port, String realm, String path, String authString) {
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.path = path;
		this.authString = authString;
	}

	public String getAuthString() {
		return authString;
	}

	public boolean giveUp() {
		return authString == null;
	}

	/** Whether a server has accepted the credentials. */
	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	String space() {
		return host + ":" + port + " " + realm;
	}
}
