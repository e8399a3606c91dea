package ice.net;

import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The state a group of HttpURLConnections share, set through its fields: HTTP version (10 for
 * HTTP/1.0, else HTTP/1.1), default request properties, accept languages (Locales), whether
 * redirects are followed and broken connections retried, and the managers, each new session
 * with managers of its own.
 */
public class HttpSession {

	public int HTTPVersion = 11;
	public DateFormat RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
			Locale.US);
	public HashArray defaultRequestProperties = new HashArray();
	public Vector acceptLanguageList = new Vector();
	public boolean followRedirects = true;
	public boolean retryBrokenConnections = false;
	public AuthenticationManager authManager = new AuthenticationManager();
	public CacheManager cacheMgr = new CacheManager();
	public ConnectionManager connectionMgr = new ConnectionManager();
	public CookieManager cookieMgr = new CookieManager();
	public MemoryManager memoryManager = MemoryManager.getInstance();
	public ProxyResolver proxyResolver = new ProxyManager();

	public HttpSession() {
		RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));
		acceptLanguageList.addElement(Locale.getDefault());
	}
}
