package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The byte streams a connection talks over. A caller may hand in its own; by default a
 * {@link ClientSocket} over a TCP socket is used.
 */
public interface SimpleSocket {

	/** Whether the host name is looked up before the socket is opened. */
	boolean useIp();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
