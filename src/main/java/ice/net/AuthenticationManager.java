package ice.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * Answers Basic challenges (401 from a server, 407 from a proxy) with credentials from
 * java.net.Authenticator, keeps those a server accepted for later requests under the same
 * directory, and gives up when there are none or the server refused the ones it would send.
 */
public class AuthenticationManager {

	private final Vector kept = new Vector();
	/** space() and header value of credentials that were refused. */
	private final Vector refused = new Vector();

	/** Kept credentials for url, or null. */
	public synchronized Authentication applyAuthentication(URL url, HttpURLConnection conn) {
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		for (int i = 0; i < kept.size(); i++) {
			Authentication a = (Authentication) kept.elementAt(i);
			if (a.host.equalsIgnoreCase(url.getHost()) && a.port == port
					&& url.getPath().startsWith(a.path))
				return a;
		}
		return null;
	}

	/**
	 * Credentials that answer the Basic challenge of the connection's 401 or 407 response, or
	 * an Authentication that gives up.
	 */
	public synchronized Authentication extractAuthentication(URL url, HttpURLConnection conn) {
		HttpResponse response = conn.getResponse();
		boolean proxy = response.getStatusCode() == HttpURLConnection.HTTP_PROXY_AUTH;
		String[] challenges = response.getFieldValues(proxy ? "Proxy-Authenticate"
				: "WWW-Authenticate");
		String realm = null;
		for (int i = 0; i < challenges.length && realm == null; i++) {
			if (challenges[i].regionMatches(true, 0, "Basic", 0, 5))
				realm = realmOf(challenges[i]);
		}
		String host = proxy ? conn.getProxy().getHost() : url.getHost();
		int port = proxy ? conn.getProxy().getPort() : url.getPort() < 0 ? url.getDefaultPort()
				: url.getPort();
		String path = url.getPath().substring(0, url.getPath().lastIndexOf('/') + 1);
		Authentication none = new Authentication(host, port, realm, path, null);
		if (realm == null)
			return none;
		PasswordAuthentication password = Authenticator.requestPasswordAuthentication(host,
				null, port, url.getProtocol(), realm, "Basic", url,
				proxy ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
		if (password == null)
			return none;
		String credentials = password.getUserName() + ":" + new String(password.getPassword());
		Authentication answer = new Authentication(host, port, realm, path, "Basic "
				+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		return refused.contains(answer.space() + " " + answer.getAuthString()) ? none : answer;
	}

	/** Keeps credentials that a server accepted, and offers them again if they were refused. */
	public synchronized void acknowledgeAuthentication(Authentication authentication) {
		authentication.setConfirmed(true);
		refused.removeElement(authentication.space() + " " + authentication.getAuthString());
		if (!kept.contains(authentication))
			kept.addElement(authentication);
	}

	/** Drops credentials that a server refused and does not offer them again. */
	public synchronized void removeBadAuthentication(Authentication authentication) {
		if (authentication == null)
			return;
		kept.removeElement(authentication);
		String key = authentication.space() + " " + authentication.getAuthString();
		if (!refused.contains(key))
			refused.addElement(key);
	}

	/** Forgets the authentication and the refusals in its space, so a later request asks again. */
	public synchronized void removeAuthentication(Authentication authentication) {
		kept.removeElement(authentication);
		String space = authentication.space() + " ";
		for (int i = refused.size(); i-- > 0;) {
			if (((String) refused.elementAt(i)).startsWith(space))
				refused.removeElementAt(i);
		}
	}

	private static String realmOf(String challenge) {
		int at = challenge.toLowerCase().indexOf("realm=");
		if (at < 0)
			return "";
		String rest = challenge.substring(at + 6).trim();
		if (rest.startsWith("\"")) {
			int end = rest.indexOf('"', 1);
			return end < 0 ? rest.substring(1) : rest.substring(1, end);
		}
		int end = rest.indexOf(',');
		return end < 0 ? rest : rest.substring(0, end).trim();
	}
}
