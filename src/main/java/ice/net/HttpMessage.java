package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * What requests and responses share: a start line, header fields and a body.
 */
public abstract class HttpMessage {

	/**
	 * The body of a message: a stream, or bytes given whole.
	 */
	public static class EntityBody {

		private final InputStream in;
		/** The bytes of a body given whole, else null. */
		final byte[] data;

		public EntityBody(InputStream in) {
			this.in = in;
			this.data = null;
		}

		public EntityBody(byte[] data) {
			this.in = new ByteArrayInputStream(data);
			this.data = data;
		}

		public InputStream getInputStream() {
			return in;
		}
	}

	HeaderMap headers = new HeaderMap();
	private EntityBody entityBody;

	abstract String getStartLine();

	/** Adds a header field; a field may come several times (Set-Cookie). */
	public void putHeader(String name, String value) {
		headers.putHeader(name, value, false);
	}

	public boolean containsHeader(String name) {
		return headers.containsFieldName(name);
	}

	public String[] getFieldValues(String name) {
		return headers.getFieldValues(name);
	}

	public String getFieldName(int i) {
		return headers.getFieldName(i);
	}

	public String getFieldValue(int i) {
		return headers.getFieldValue(i);
	}

	public int getHeaderCount() {
		return headers.getSize();
	}

	public void clearHeaders() {
		headers = new HeaderMap();
	}

	public EntityBody getEntityBody() {
		return entityBody;
	}

	public void setEntityBody(EntityBody entityBody) {
		this.entityBody = entityBody;
	}

	/** The start line and the header fields, each line ended by CRLF. */
	public String getMessage() {
		StringBuffer buf = new StringBuffer(getStartLine()).append("\r\n");
		for (int i = 0; i < headers.getSize(); i++)
			buf.append(headers.getFieldName(i)).append(": ").append(headers.getFieldValue(i))
					.append("\r\n");
		return buf.toString();
	}
}
