package ice.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request and its response over a socket.
 */
public class Connection {

	private final SimpleSocket socket;
	private final InputStream in;
	private final OutputStream out;

	Connection(SimpleSocket socket) throws IOException {
		this.socket = socket;
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Has the connection build and send its request, reads the status line and header fields
	 * into its response and returns the body: Content-Length bytes, the chunks of a chunked
	 * body, or all until the server closes. Null when the server sent nothing.
	 */
	public InputStream getInputStream(HttpURLConnection conn) throws IOException {
		conn.prepareRequest();
		conn.sendRequest();
		out.flush();
		String line = readLine(in);
		if (line == null)
			return null;
		conn.parseStatusLine(line);
		while ((line = readLine(in)) != null && line.length() > 0)
			conn.parseHeaderLine(line);
		HttpResponse response = conn.getResponse();
		conn.setResponse(response);

		int code = response.getStatusCode();
		String[] encoding = response.getFieldValues("Transfer-Encoding");
		String[] length = response.getFieldValues("Content-Length");
		InputStream body = in;
		if ("HEAD".equals(conn.getRequestMethod()) || code / 100 == 1
				|| code == HttpURLConnection.HTTP_NO_CONTENT
				|| code == HttpURLConnection.HTTP_NOT_MODIFIED) {
			disconnect();
			body = new ByteArrayInputStream(new byte[0]);
		} else if (encoding.length > 0 && encoding[0].toLowerCase().indexOf("chunked") >= 0) {
			body = new Chunked(in);
		} else if (length.length > 0) {
			try {
				body = new Limited(in, Long.parseLong(length[0].trim()));
			} catch (NumberFormatException e) {
			}
		}
		CacheManager cache = conn.getInstanceCacheManager();
		return cache == null ? body : cache.keep(conn, body);
	}

	public void disconnect() throws IOException {
		socket.close();
	}

	/** A line ended by LF (a CR before it is dropped); null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				if (line.size() == 0)
					return null;
				break;
			}
			line.write(c);
		}
		byte[] bytes = line.toByteArray();
		int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1
				: bytes.length;
		return new String(bytes, 0, n, "ISO-8859-1");
	}

	/** A body read from the socket's stream; closing it closes the socket. */
	abstract static class Body extends InputStream {

		final InputStream in;

		Body(InputStream in) {
			this.in = in;
		}

		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		public void close() throws IOException {
			in.close();
		}
	}

	/** The body of a response with a Content-Length. */
	static class Limited extends Body {

		private long left;

		Limited(InputStream in, long length) {
			super(in);
			left = length;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0)
				return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0)
				throw new EOFException("Body shorter than its Content-Length");
			left -= n;
			return n;
		}
	}

	/** The body of a response sent with Transfer-Encoding: chunked. */
	static class Chunked extends Body {

		private int left; // bytes left in the current chunk
		private boolean started;
		private boolean done;

		Chunked(InputStream in) {
			super(in);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (done)
				return -1;
			if (left == 0) {
				if (started)
					readLine(in); // the CRLF that ends a chunk
				started = true;
				String line = readLine(in);
				if (line == null)
					throw new EOFException("Chunked body cut short");
				int semicolon = line.indexOf(';');
				try {
					left = Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon))
							.trim(), 16);
				} catch (NumberFormatException e) {
					throw new IOException("Bad chunk size: " + line);
				}
				if (left == 0) {
					// skip the trailer fields up to the empty line
					while ((line = readLine(in)) != null && line.length() > 0)
						;
					done = true;
					return -1;
				}
			}
			int n = in.read(b, off, Math.min(len, left));
			if (n < 0)
				throw new EOFException("Chunked body cut short");
			left -= n;
			return n;
		}
	}
}
