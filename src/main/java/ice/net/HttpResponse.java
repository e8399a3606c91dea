package ice.net;

import java.io.IOException;

/**
 * A response: its status line, header fields and body.
 */
public class HttpResponse extends HttpMessage {

	private final String version;
	private final int statusCode;
	private final String reasonPhrase;

	public HttpResponse(String version, int statusCode, String reasonPhrase) {
		this.version = version;
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	String getStartLine() {
		return getStatusLine();
	}

	public String getStatusLine() {
		return version + " " + statusCode + " " + reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/** Closes the body, which releases the connection it is read from. */
	public void dispose() {
		EntityBody body = getEntityBody();
		if (body != null) {
			try {
				body.getInputStream().close();
			} catch (IOException e) {
			}
		}
	}
}
