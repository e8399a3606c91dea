package ice.net;

import java.net.ProtocolException;

/**
 * Reads the status line and header lines of a response.
 */
public class HttpParser {

	/** "HTTP/1.1 404 Not Found"; the reason phrase may be missing. */
	public static HttpResponse parseStatusLine(String line) throws ProtocolException {
		int first = line.indexOf(' ');
		if (!line.startsWith("HTTP/") || first < 0)
			throw new ProtocolException("Bad status line: " + line);
		int second = line.indexOf(' ', first + 1);
		String code = second < 0 ? line.substring(first + 1) : line.substring(first + 1, second);
		try {
			return new HttpResponse(line.substring(0, first), Integer.parseInt(code.trim()),
					second < 0 ? "" : line.substring(second + 1).trim());
		} catch (NumberFormatException e) {
			throw new ProtocolException("Bad status line: " + line);
		}
	}

	/** Adds the field of a "Name: value" line to the response. */
	public static void parseHeader(String line, HttpResponse response) throws ProtocolException {
		int colon = line.indexOf(':');
		if (colon <= 0)
			throw new ProtocolException("Bad header line: " + line);
		response.putHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}
}
