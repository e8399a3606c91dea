package ice.net;

import ice.util.ParseDate;

import java.net.URL;
import java.util.Date;

/**
 * A cookie from a Set-Cookie header: name and value, the hosts and paths it is sent to, when
 * it expires and whether it goes over https only.
 */
public class Cookie {

	final String name;
	final String value;
	final String domain;
	/** Sent to the host of domain alone, not to its subdomains (no Domain attribute). */
	final boolean hostOnly;
	final String path;
	/** Milliseconds; Long.MAX_VALUE for a cookie that lasts the session. */
	final long expires;
	final boolean secure;

	private Cookie(String name, String value, String domain, boolean hostOnly, String path,
			long expires, boolean secure) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.hostOnly = hostOnly;
		this.path = path;
		this.expires = expires;
		this.secure = secure;
	}

	/**
	 * The cookie of a Set-Cookie value received from url, or null when it has no name or
	 * names a domain that url's host is not in. Max-Age wins over Expires; a missing Path is
	 * the directory of url's path.
	 */
	public static Cookie parseFromString(URL url, String text) {
		String[] parts = text.split(";");
		int eq = parts[0].indexOf('=');
		String name = eq < 0 ? "" : parts[0].substring(0, eq).trim();
		if (name.length() == 0)
			return null;
		String host = url.getHost().toLowerCase();
		String domain = host;
		boolean hostOnly = true;
		String path = null;
		long expires = Long.MAX_VALUE;
		boolean maxAge = false;
		boolean secure = false;
		for (int i = 1; i < parts.length; i++) {
			int at = parts[i].indexOf('=');
			String attribute = (at < 0 ? parts[i] : parts[i].substring(0, at)).trim().toLowerCase();
			String value = at < 0 ? "" : parts[i].substring(at + 1).trim();
			if (attribute.equals("domain") && value.length() > 0) {
				domain = (value.startsWith(".") ? value.substring(1) : value).toLowerCase();
				if (!domainMatches(host, domain))
					return null;
				hostOnly = false;
			} else if (attribute.equals("path") && value.startsWith("/")) {
				path = value;
			} else if (attribute.equals("max-age")) {
				try {
					expires = System.currentTimeMillis() + Long.parseLong(value) * 1000;
					maxAge = true;
				} catch (NumberFormatException e) {
				}
			} else if (attribute.equals("expires") && !maxAge) {
				Date date = ParseDate.parseDate(value);
				if (date != null)
					expires = date.getTime();
			} else if (attribute.equals("secure")) {
				secure = true;
			}
		}
		if (path == null) {
			String file = url.getPath();
			int slash = file.lastIndexOf('/');
			path = slash <= 0 ? "/" : file.substring(0, slash);
		}
		return new Cookie(name, parts[0].substring(eq + 1).trim(), domain, hostOnly, path,
				expires, secure);
	}

	/** Whether the cookie is sent with a request for url at the time now. */
	boolean matches(URL url, long now) {
		String host = url.getHost().toLowerCase();
		if (hostOnly ? !host.equals(domain) : !domainMatches(host, domain))
			return false;
		if (secure && !"https".equals(url.getProtocol()) || expires <= now)
			return false;
		String file = url.getPath().length() == 0 ? "/" : url.getPath();
		return file.startsWith(path)
				&& (file.length() == path.length() || path.endsWith("/") || file.charAt(path
						.length()) == '/');
	}

	/** Whether a later cookie with these name, domain and path replaces this one. */
	boolean sameAs(Cookie other) {
		return name.equals(other.name) && domain.equals(other.domain) && path.equals(other.path);
	}

	private static boolean domainMatches(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}
}
