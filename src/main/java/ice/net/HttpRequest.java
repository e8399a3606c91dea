package ice.net;

import java.nio.charset.StandardCharsets;

/**
 * A request as it goes on the wire.
 */
public class HttpRequest extends HttpMessage implements Cloneable {

	private final String requestLine;

	public HttpRequest(String method, String resource, String version) {
		requestLine = method + " " + resource + " " + version;
	}

	String getStartLine() {
		return requestLine;
	}

	/** Sets the body and its Content-Length. */
	public void setEntityBody(EntityBody entityBody) {
		super.setEntityBody(entityBody);
		headers.putHeader("Content-Length", String.valueOf(entityBody.data.length), true);
	}

	/** The request line, the header fields, the empty line and the body. */
	public byte[] getBytes() {
		byte[] head = (getMessage() + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		EntityBody body = getEntityBody();
		if (body == null)
			return head;
		byte[] all = new byte[head.length + body.data.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body.data, 0, all, head.length, body.data.length);
		return all;
	}

	public int getLength() {
		return getBytes().length;
	}

	public Object clone() {
		try {
			HttpRequest copy = (HttpRequest) super.clone();
			copy.headers = (HeaderMap) headers.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
