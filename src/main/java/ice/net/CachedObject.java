package ice.net;

import ice.util.ParseDate;

import java.util.Date;

/**
 * A kept response: its header fields, its body and when it was received. It is fresh for the
 * Cache-Control max-age, else until Expires, else for a tenth of the time since Last-Modified;
 * "no-cache" and a response with none of these are stale at once.
 */
public class CachedObject {

	final String[] headerKeys;
	final String[] headers;
	final byte[] data;
	private long received;
	private long lastModified;

	CachedObject(String[] headerKeys, String[] headers, byte[] data, long received) {
		this.headerKeys = headerKeys;
		this.headers = headers;
		this.data = data;
		this.received = received;
		Date date = ParseDate.parseDate(findHeader("Last-Modified"));
		lastModified = date == null ? 0 : date.getTime();
	}

	/** The first value of the field, or null. */
	public String findHeader(String name) {
		for (int i = 0; i < headerKeys.length; i++) {
			if (headerKeys[i].equalsIgnoreCase(name))
				return headers[i];
		}
		return null;
	}

	public boolean isFresh() {
		return System.currentTimeMillis() - received < lifetime();
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setRecieved(long received) {
		this.received = received;
	}

	private long lifetime() {
		String control = findHeader("Cache-Control");
		if (control != null) {
			control = control.toLowerCase();
			if (control.indexOf("no-cache") >= 0)
				return 0;
			int i = control.indexOf("max-age=");
			if (i >= 0) {
				int end = i += 8;
				while (end < control.length() && Character.isDigit(control.charAt(end)))
					end++;
				try {
					return Long.parseLong(control.substring(i, end)) * 1000;
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		if (findHeader("Expires") != null) {
			// an Expires that is no date has passed
			Date expires = ParseDate.parseDate(findHeader("Expires"));
			Date date = ParseDate.parseDate(findHeader("Date"));
			return expires == null ? 0 : expires.getTime()
					- (date == null ? received : date.getTime());
		}
		return lastModified > 0 ? (received - lastModified) / 10 : 0;
	}
}
