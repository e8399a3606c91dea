/*
 * Holds the values that new connections read, and most of them can be replaced through setters.
 * The header map and the language list are final and are handed out as the live objects, so
 * callers change them in place. The HTTP version and the retry answer are constants and have no
 * setter.
 */
package ice.net;

import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.memory.MemoryManager;

import java.util.Locale;
import java.util.Vector;

/**
 * What new HttpURLConnections start with: HTTP/1.1, the request headers every request sends
 * (Accept-Language for the default locale), whether redirects are followed, and the managers.
 * Each settings object has managers of its own.
 */
public class HttpURLConnectionSettings {

	/**
	 * Final, so it is only ever filled in place; the constructor writes Accept-Language into it.
	 */
	private final HeaderMap requestHeaders = new HeaderMap();
	private final Vector acceptLanguageList = new Vector();
	private boolean redirectsEnabled = true;
	private AuthenticationManager authenticationManager = new AuthenticationManager();
	private CacheManager cacheManager = new CacheManager();
	private ConnectionManager connectionManager = new ConnectionManager();
	private CookieManager cookieManager = new CookieManager();
	/**
	 * Taken from MemoryManager.getInstance() instead of being constructed here like the other
	 * managers.
	 */
	private MemoryManager memoryManager = MemoryManager.getInstance();
	private ProxyResolver proxyResolver = new ProxyManager();

	public HttpURLConnectionSettings() {
		acceptLanguageList.addElement(Locale.getDefault());
		// The default locale must be in the list before updateAcceptLanguage builds the header
		// from it.
		HttpURLConnection.updateAcceptLanguage(requestHeaders, acceptLanguageList);
	}

	public String getHttpVersion() {
		return "HTTP/1.1";
	}

	public HeaderMap getRequestHeaders() {
		return requestHeaders;
	}

	/**
	 * Nothing in this class rebuilds the Accept-Language header after this list changes.
	 */
	public Vector getAcceptLanguageList() {
		return acceptLanguageList;
	}

	public boolean areRedirectsEnabled() {
		return redirectsEnabled;
	}

	public void setRedirectsEnabled(boolean redirectsEnabled) {
		this.redirectsEnabled = redirectsEnabled;
	}

	/** A request that gets 400 is not sent again. */
	public boolean shouldRetryBrokenConnections() {
		// A constant; unlike redirects, it cannot be switched through this object.
		return false;
	}

	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public void setCookieManager(CookieManager cookieManager) {
		this.cookieManager = cookieManager;
	}

	public MemoryManager getMemoryManager() {
		return memoryManager;
	}

	public void setMemoryManager(MemoryManager memoryManager) {
		this.memoryManager = memoryManager;
	}

	public ProxyResolver getProxyResolver() {
		return proxyResolver;
	}

	public void setProxyResolver(ProxyResolver proxyResolver) {
		this.proxyResolver = proxyResolver;
	}
}
