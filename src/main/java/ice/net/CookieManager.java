package ice.net;

import java.net.URL;
import java.util.Vector;

/**
 * Keeps cookies in memory and gives each request the ones that match it, longest path first.
 */
public class CookieManager {

	private final Vector cookies = new Vector();

	/** Keeps the cookie in place of one with its name, domain and path; an expired one only removes. */
	public synchronized void addCookie(Cookie cookie) {
		for (int i = cookies.size(); i-- > 0;) {
			if (((Cookie) cookies.elementAt(i)).sameAs(cookie))
				cookies.removeElementAt(i);
		}
		if (cookie.expires > System.currentTimeMillis())
			cookies.addElement(cookie);
	}

	/** The Cookie header value for url, or null when no cookie matches. */
	public synchronized String getCookieStr(URL url) {
		long now = System.currentTimeMillis();
		Vector found = new Vector();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = (Cookie) cookies.elementAt(i);
			if (cookie.matches(url, now)) {
				int at = found.size();
				while (at > 0 && ((Cookie) found.elementAt(at - 1)).path.length() < cookie.path.length())
					at--;
				found.insertElementAt(cookie, at);
			}
		}
		if (found.isEmpty())
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < found.size(); i++) {
			Cookie cookie = (Cookie) found.elementAt(i);
			if (i > 0)
				buf.append("; ");
			buf.append(cookie.name).append('=').append(cookie.value);
		}
		return buf.toString();
	}

	/** Puts the cookies for url into the connection's Cookie header. */
	public void applyAllCookies(URL url, HttpURLConnection conn) {
		String cookies = getCookieStr(url);
		if (cookies != null)
			conn.setRequestProperty("Cookie", cookies);
	}

	/** Keeps the cookies of the Set-Cookie fields of the connection's response from url. */
	public void extractAllCookies(URL url, HttpURLConnection conn) {
		String[] values = conn.getResponse().getFieldValues("Set-Cookie");
		for (int i = 0; i < values.length; i++) {
			Cookie cookie = Cookie.parseFromString(url, values[i]);
			if (cookie != null)
				addCookie(cookie);
		}
	}
}
