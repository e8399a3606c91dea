package ice.net;

import ice.debug.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the sockets and connections of HttpURLConnections, one connection a request.
 */
public class ConnectionManager {

	/** Each connection carries one request and is closed after its response. */
	public boolean arePersistentConnectionsEnabled() {
		return false;
	}

	/** The address of host; null when the socket does not use one (useIp false). */
	public InetAddress getByName(String host, boolean useIp) throws UnknownHostException {
		return useIp ? InetAddress.getByName(host) : null;
	}

	public Socket createSocket(InetAddress address, int port) throws IOException {
		return new Socket(address, port);
	}

	/**
	 * A connection to address and port over the socket the HttpURLConnection makes; an https
	 * URL reached directly gets TLS, checked against the URL's host name.
	 */
	public Connection getConnection(HttpURLConnection conn, URL url, InetAddress address,
			int port) throws IOException {
		SimpleSocket socket = conn.createSimpleSocket(address, port);
		if (socket instanceof ClientSocket) {
			Socket plain = ((ClientSocket) socket).socket;
			plain.setSoTimeout(conn.getReadTimeout());
			if ("https".equals(url.getProtocol()) && !conn.usingProxy()) {
				SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket(plain, url.getHost(), port, true);
				SSLParameters parameters = tls.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				tls.setSSLParameters(parameters);
				tls.startHandshake();
				socket = new ClientSocket(tls);
			}
		}
		return new Connection(socket);
	}

	/** Traces the steps of an exchange: 1 request created, 2 request sent. */
	public void fireHttpURLConnectionEvent(HttpURLConnection conn, int id, HttpRequest request) {
		fireHttpURLConnectionEvent(conn, id, request, null);
	}

	/** Traces the steps of an exchange: 3 response received. */
	public void fireHttpURLConnectionEvent(HttpURLConnection conn, int id, HttpRequest request,
			HttpResponse response) {
		if (Debug.trace)
			Debug.trace("HTTP event " + id + " for " + conn.getURL()
					+ (response == null ? "" : ": " + response.getStatusLine()));
	}
}
