/*
 * Passes a java.net.Socket's streams and close straight through as a SimpleSocket; useIp returning
 * true makes ConnectionManager.getByName resolve the host to an address.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A SimpleSocket over a java.net.Socket.
 */
public class ClientSocket implements SimpleSocket {

	/**
	 * ConnectionManager reads this field to set its read timeout and to wrap it in TLS.
	 */
	final Socket socket;

	public ClientSocket(Socket socket) {
		this.socket = socket;
	}

	public boolean useIp() {
		return true;
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}
}
