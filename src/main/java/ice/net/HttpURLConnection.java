package ice.net;

import ice.debug.Debug;
import ice.net.pac.ConnectionRouteNotFoundException;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyManager;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.ParseDate;
import ice.util.alg.HashArray;
import ice.util.memory.MemoryManager;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class HttpURLConnection
		extends java.net.HttpURLConnection
		implements CacheCallback, CookieSet {

	public final static String VERSION = "v1_5_2";
	public final static String PRODUCT_NAME = new StringBuffer().append(
			"ICEhttp/").append(VERSION).toString();

	private final static DateFormat httpDateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));

	static {
		if (Debug.trace)
			Debug.traceAsIs(new StringBuffer().append("ICEhttp ").append(VERSION).toString());
		else {
			// The banner prints by default unless ice.browser.verbose is false.
			if (Defs.sysPropertyBoolean("ice.browser.verbose", true))
				System.out.println(new StringBuffer().append("ICEhttp ").append(VERSION)
						.append("\r\n(c) Example Vendor Ltd.").toString());
		}
		// HTTP dates must be in GMT. This must run before the formatter is first used.
		httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	protected String host; // target host for HTTP request
	protected int port;
	protected boolean wasPosted = false;
	private ByteArrayOutputStream requestBody;
	private boolean errorResponse;
	private Connection connection;
	private Vector redirectUrls = null;
	// set when the URL contains further embedded http:// URLs
	private boolean hasEmbeddedUrls = false;
	private boolean proxyAuthPending = false;
	CachedObject theCachedObject = null;
	private IOException pendingException = null;

	private int retryMode = 0; // 0 = default mode, 1 = always, 2 = never
	private SimpleSocket socket;

	private final static HttpURLConnectionSettings defaultSettings = new HttpURLConnectionSettings();

	public HttpURLConnection(URL u) {
		this(u, defaultSettings, null);
	}

	public HttpURLConnection(URL u, HttpURLConnectionSettings settings) {
		this(u, settings, null);
	}

	public HttpURLConnection(URL u, HttpURLConnectionSettings settings,
			SimpleSocket socket) {
		super(u);

		this.httpVersion = settings.getHttpVersion();
		// Headers start as a clone of the settings' map rather than the shared map itself.
		this.requestHeaders = (HeaderMap) settings.getRequestHeaders().clone();

		String agent = Emulation.getEmulatedUserAgent();
		requestHeaders.putHeader("User-Agent", agent);

		this.acceptLanguageList = settings.getAcceptLanguageList();

		// Manager references are read once at construction. Later changes to the global settings
		// do not reach this instance.
		setInstanceAuthenticationManager(settings.getAuthenticationManager());
		setInstanceCacheManager(settings.getCacheManager());
		setInstanceConnectionManager(settings.getConnectionManager());
		setInstanceCookieManager(settings.getCookieManager());
		setInstanceMemoryManager(settings.getMemoryManager());
		setInstanceProxyResolver(settings.getProxyResolver());

		if (proxyResolver != null) {
			try {
				route = proxyResolver.findProxyForUrl(url);
			} catch (Exception pnfe) {
				Debug.ex(pnfe);
			}
		}

		// Direct routes target the route's requested URL. Indirect routes target the proxy host
		// and port. A null route, from a missing or failing resolver, falls back to the URL's own
		// host.
		if (route instanceof Direct) {
			host = route.getRequestedUrl().getHost();
			port = route.getRequestedUrl().getPort() < 0 ? getDefaultPort()
					: route.getRequestedUrl().getPort();
		} else if (route instanceof Indirect) {
			host = ((Indirect) route).getHost();
			port = ((Indirect) route).getPort();
		} else {
			host = url.getHost();
			port = url.getPort() >= 0 ? url.getPort() : getDefaultPort();
		}

		this.followRedirects = settings.areRedirectsEnabled();
		this.retryBrokenConnections = settings.shouldRetryBrokenConnections();

		if ((Defs.sysPropertyBoolean("ice.net.debug.request", false))
				|| (Defs.sysPropertyBoolean("ice.net.debug.all", false)))
			Debug.trace(new StringBuffer().append("Request for URL ").append(url)
					.toString());

		// check for URLs with .. or other weird stuff and clean up.
		normalizeUrl(url);

		this.socket = socket;
	}

	public HttpURLConnection(URL u, SimpleSocket socket) {
		this(u, defaultSettings, socket);
	}

	public HttpURLConnection(URL url, HttpSession session) {
		super(url);
		// A session HTTPVersion of 10 selects HTTP/1.0; any other value selects HTTP/1.1.
		this.httpVersion = session.HTTPVersion == 10 ? "HTTP/1.0"
				: "HTTP/1.1";
		this.requestHeaders = new HeaderMap();

		String agent = Emulation.getEmulatedUserAgent();
		requestHeaders.putHeader("User-Agent", agent);

		HashArray.Entry[] elements = session.defaultRequestProperties.getEntries();
		for (int i = 0; i < elements.length; i++) {
			requestHeaders.putHeader((String) elements[i].key(),
					(String) elements[i].value);
		}

		updateAcceptLanguage(requestHeaders, session.acceptLanguageList);
		this.acceptLanguageList = session.acceptLanguageList;
		this.session = session;

		setInstanceAuthenticationManager(this.session.authManager);
		setInstanceCacheManager(this.session.cacheMgr);
		setInstanceConnectionManager(this.session.connectionMgr);
		setInstanceCookieManager(this.session.cookieMgr);
		setInstanceMemoryManager(this.session.memoryManager);
		setInstanceProxyResolver(this.session.proxyResolver);

		if (proxyResolver != null) {
			try {
				route = proxyResolver.findProxyForUrl(url);
			} catch (Exception pnfe) {
				Debug.trace(pnfe.toString());
				Debug.ex(pnfe);
			}
		}

		if (route instanceof Direct) {
			host = route.getRequestedUrl().getHost();
			port = route.getRequestedUrl().getPort() < 0 ? getDefaultPort()
					: route.getRequestedUrl().getPort();
		} else if (route instanceof Indirect) {
			host = ((Indirect) route).getHost();
			port = ((Indirect) route).getPort();
		} else {
			host = url.getHost();
			port = url.getPort() >= 0 ? url.getPort() : getDefaultPort();
		}

		this.retryMode = 0;
		if ((Defs.sysPropertyBoolean("ice.net.debug.request", false))
				|| (Defs.sysPropertyBoolean("ice.net.debug.all", false)))
			Debug.trace(new StringBuffer().append("Request for URL ").append(url)
					.toString());
		normalizeUrl(url);
	}

	public boolean areRedirectsEnabled() {
		return followRedirects;
	}

	/**
	 * Returns the url accept languages list
	 *
	 * @return Vector of Locale
	 */
	public Vector getAcceptLanguageList() {
		return acceptLanguageList;
	}

	/**
	 * Gets a possibly shared AuthenticationManager
	 *
	 * @return AuthenticationManager
	 */
	public static AuthenticationManager getAuthenticationManager() {
		return getGlobalAuthenticationManager();
	}

	/**
	 * Gets a possibly shared CacheManager
	 *
	 * @return CacheManager
	 */
	public static CacheManager getCacheManager() {
		return getGlobalCacheManager();
	}

	/**
	 * Gets a possibly shared ConnectionManager
	 *
	 * @return ConnectionManager
	 */
	public static ConnectionManager getConnectionManager() {
		return getGlobalConnectionManager();
	}

	/**
	 * Gets the content type header from the HTTP response stream.
	 *
	 * @return the Content-Type value, or null
	 */
	public String getContentType() {
		if (response == null) {
			try {
				getInputStream();
			} catch (IOException io) {
				// The failure is kept, and every later getInputStream() call rethrows it.
				pendingException = io;
				return null;
			}
		}

		String[] values = response.getFieldValues("Content-Type");
		return values.length > 0 ? values[0] : null;
	}

	/**
	 * Gets a possibly shared CookieManager
	 *
	 * @return CookieManager
	 */
	public static CookieManager getCookieManager() {
		return getGlobalCookieManager();
	}

	/**
	 * Get the value of the default request header
	 *
	 * @param key
	 *            header name
	 * @return header value, null if none
	 */
	public static String getDefaultRequestProperty(String key) {
		String[] values = defaultSettings.getRequestHeaders().getFieldValues(
				key);
		return values.length > 0 ? values[0] : null;
	}

	/**
	 * Returns the value of a global flag which governs the automatic following
	 * of HTTP redirect responses.
	 *
	 * @return Value of global field followRedirects.
	 */
	public static boolean getFollowRedirects() {
		return defaultSettings.areRedirectsEnabled();
	}

	/**
	 * Gets a globally shared AuthenticationManager
	 *
	 * @return AuthenticationManager
	 */
	public static AuthenticationManager getGlobalAuthenticationManager() {
		return defaultSettings.getAuthenticationManager();
	}

	/**
	 * Gets a globally shared CacheManager
	 *
	 * @return CacheManager
	 */
	public static CacheManager getGlobalCacheManager() {
		return defaultSettings.getCacheManager();
	}

	/**
	 * Gets a globally shared ConnectionManager
	 *
	 * @return ConnectionManager
	 */
	public static ConnectionManager getGlobalConnectionManager() {
		return defaultSettings.getConnectionManager();
	}

	/**
	 * Gets a globally shared CookieManager
	 *
	 * @return CookieManager
	 */
	public static CookieManager getGlobalCookieManager() {
		return defaultSettings.getCookieManager();
	}

	/**
	 * Gets a globally shared MemoryManager
	 *
	 * @return MemoryManager
	 */
	public static MemoryManager getGlobalMemoryManager() {
		return defaultSettings.getMemoryManager();
	}

	public static ProxyManager getGlobalProxyManager() {
		ProxyResolver resolver = getGlobalProxyResolver();
		if (resolver instanceof ProxyManager) {
			return (ProxyManager) resolver;
		} else {
			return null;
		}
	}

	/**
	 * Gets a globally shared ProxyResolver
	 *
	 * @return ProxyResolver
	 */
	public static ProxyResolver getGlobalProxyResolver() {
		return defaultSettings.getProxyResolver();
	}

	public int getHeaderCount() {
		if (response == null) {
			// fetch the response
			try {
				getInputStream();
			} catch (IOException io) {
				Debug.ex(io);
			}
		}
		// The count includes the status line at index 0, which is why one is added. With no
		// response the count is 0.
		return response != null ? response.getHeaderCount() + 1 : 0;
	}

	public String getHeaderField(int n) {
		if (response == null) {
			try {
				getInputStream();
			} catch (IOException io) {
				Debug.ex(io);
			}
		}
		if (response == null)
			return null;
		// Index 0 is the status line; index n maps to response field n - 1.
		return n == 0 ? response.getStatusLine() : response.getFieldValue(n - 1);
	}

	public String getHeaderField(String name) {
		if (response == null) {
			try {
				getInputStream();
			} catch (IOException io) {
				Debug.ex(io);
			}
		}
		if (response != null) {
			String[] values = response.getFieldValues(name);
			return values.length > 0 ? values[0] : null;
		}
		return null;
	}

	public String getHeaderFieldKey(int n) {
		if (response == null) {
			try {
				getInputStream();
			} catch (IOException io) {
				Debug.ex(io);
			}
		}
		if (response == null)
			return null;
		// Index 0 is reported under the key "statusline".
		return n == 0 ? "statusline" : response.getFieldName(n - 1);
	}

	/**
	 * Returns the http version that this HttpURLConnection instance uses
	 */
	public String getHttpVersion() {
		return this.httpVersion;
	}

	/**
	 * Gets an AuthenticationManager
	 *
	 * @return AuthenticationManager
	 */
	public AuthenticationManager getInstanceAuthenticationManager() {
		return authenticationManager;
	}

	/**
	 * Gets a CacheManager
	 *
	 * @return CacheManager
	 */
	public CacheManager getInstanceCacheManager() {
		return cacheManager;
	}

	/**
	 * Gets a ConnectionManager
	 *
	 * @return ConnectionManager
	 */
	public ConnectionManager getInstanceConnectionManager() {
		return connectionManager;
	}

	/**
	 * Gets a CookieManager
	 *
	 * @return CookieManager
	 */
	public CookieManager getInstanceCookieManager() {
		return cookieManager;
	}

	/**
	 * Gets a MemoryManager
	 *
	 * @return MemoryManager
	 */
	public MemoryManager getInstanceMemoryManager() {
		return memoryManager;
	}

	/**
	 * Returns the proxy resolver if it is a ProxyManager, otherwise null
	 *
	 * @return ProxyManager
	 */
	public ProxyManager getInstanceProxyManager() {
		if (proxyResolver instanceof ProxyManager) {
			return (ProxyManager) proxyResolver;
		} else {
			return null;
		}
	}

	/**
	 * Gets the ProxyResolver
	 *
	 * @return ProxyResolver
	 */
	public ProxyResolver getInstanceProxyResolver() {
		return proxyResolver;
	}

	/**
	 * Gets a possibly shared ProxyManager
	 *
	 * @return ProxyManager
	 */
	public static ProxyManager getProxyManager() {
		return getGlobalProxyManager();
	}

	public HttpRequest getRequest() {
		// Callers receive a copy of the request, not the request object this connection holds.
		return request != null ? (HttpRequest) request.clone() : null;
	}

	public String getRequestProperty(String key) {
		String[] values = requestHeaders.getFieldValues(key);
		return values.length > 0 ? values[0] : null;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public boolean parseHeaderLine(String line) {
		try {
			if (response == null) {
				// Lets header lines be parsed before any status line. A placeholder 200 response
				// is created to hold them.
				response = new HttpResponse("HTTP/1.0", HTTP_OK, "OK");
			}
			HttpParser.parseHeader(line, response);
			return true;
		} catch (ProtocolException pe) {
			Debug.trace("Invalid header");
			return false;
		}
	}

	/**
	 * Removes the globally shared CookieManager
	 */
	public static void removeCookieManager() {
		setGlobalCookieManager(null);
	}

	/**
	 * Sets a possibly shared AuthenticationMAnager
	 *
	 * @param authenticationManager
	 */
	public static void setAuthenticationManager(
			AuthenticationManager authenticationManager) {
		setGlobalAuthenticationManager(authenticationManager);
	}

	/**
	 * Sets a possibly shared CacheManager (maybe null)
	 *
	 * @param cacheManager
	 */
	public static void setCacheManager(CacheManager cacheManager) {
		setGlobalCacheManager(cacheManager);
	}

	/**
	 * Sets a possible shared ConnectionManager
	 *
	 * @param connectionManager
	 * @throws IllegalArgumentException
	 *             if connectionManager is null
	 */
	public static void setConnectionManager(
			ConnectionManager connectionManager)
			throws IllegalArgumentException {
		setGlobalConnectionManager(connectionManager);
	}

	public static void setCookieManager(CookieManager cookieManager) {
		setGlobalCookieManager(cookieManager);
	}

	/**
	 * Sets a common parameter for a default HTTP request
	 *
	 * @param key
	 *            key to set
	 * @param value
	 *            value to set
	 */
	public static void setDefaultRequestProperty(String key, String value) {
		defaultSettings.getRequestHeaders().putHeader(key, value);
	}

	/**
	 * Sets the global value to automatically follow a redirect in case of a HTTP
	 * response redirection.
	 *
	 * @param follow
	 *            Automatically follow field.
	 */
	public static void setFollowRedirects(boolean follow) {
		// Under a security manager this requires the setFactory permission, as
		// java.net.HttpURLConnection does.
		SecurityManager sec = System.getSecurityManager();
		if (sec != null)
			sec.checkSetFactory();
		defaultSettings.setRedirectsEnabled(follow);
	}

	/**
	 * Sets a globally shared AuthenticationManager
	 *
	 * @param authenticationManager
	 */
	public static void setGlobalAuthenticationManager(
			AuthenticationManager authenticationManager) {
		defaultSettings.setAuthenticationManager(authenticationManager);
	}

	/**
	 * Sets a globally shared CacheManager (maybe null)
	 *
	 * @param cacheManager
	 */
	public static void setGlobalCacheManager(CacheManager cacheManager) {
		defaultSettings.setCacheManager(cacheManager);
	}

	/**
	 * Sets a global shared ConnectionManager
	 *
	 * @param connectionManager
	 * @throws IllegalArgumentException
	 *             if connectionManager is null
	 */
	public static void setGlobalConnectionManager(
			ConnectionManager connectionManager)
			throws IllegalArgumentException {
		defaultSettings.setConnectionManager(connectionManager);
	}

	/**
	 * Sets a globally shared CookieManager
	 */
	public static void setGlobalCookieManager(CookieManager manager) {
		defaultSettings.setCookieManager(manager);
	}

	/**
	 * Set up the global MemoryManager with the manager passed in.
	 *
	 * @param mgr
	 *            the new MemoryManager for the entire VM
	 */
	public static void setGlobalMemoryManager(MemoryManager mgr) {
		defaultSettings.setMemoryManager(mgr);
	}

	public static void setGlobalProxyManager(ProxyManager manager) {
		setGlobalProxyResolver(manager);
	}

	public static void setGlobalProxyResolver(ProxyResolver resolver) {
		defaultSettings.setProxyResolver(resolver);
	}

	public void setIfModifiedSince(long ifModifiedSince)
			throws IllegalAccessError {
		// Request headers are frozen once connected.
		if (this.connected)
			throw new IllegalAccessError("already connected");
		this.ifModifiedSince = ifModifiedSince;
		requestHeaders.putHeader("If-Modified-Since", (session == null)
				? ((DateFormat) httpDateFormat.clone()).format(new Date(this.ifModifiedSince))
				: session.RFC1123Date.format(new Date(this.ifModifiedSince)));
	}

	/**
	 * Sets an AuthenticationMAnager
	 *
	 * @param authenticationManager
	 */
	public void setInstanceAuthenticationManager(
			AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	/**
	 * Sets a CacheManager (maybe null)
	 *
	 * @param cacheManager
	 */
	public void setInstanceCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	/**
	 * Sets a ConnectionManager
	 *
	 * @param connectionManager
	 * @throws IllegalArgumentException
	 *             if connectionManager is null
	 */
	public void setInstanceConnectionManager(
			ConnectionManager connectionManager)
			throws IllegalArgumentException {
		// Rejects null. Constructing with settings or a session whose connection manager is null
		// therefore fails here.
		if (connectionManager == null) {
			throw new IllegalArgumentException("connectionManager is null");
		}
		this.connectionManager = connectionManager;
	}

	/**
	 * Sets a CookieManager
	 */
	public void setInstanceCookieManager(CookieManager manager) {
		this.cookieManager = manager;
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;

	}

	/**
	 * Set up the MemoryManager with the manager passed in.
	 *
	 * @param mgr
	 *            the new MemoryManager for this HttpURLConnection
	 */
	public void setInstanceMemoryManager(MemoryManager mgr) {
		this.memoryManager = mgr;
	}

	public void setInstanceProxyManager(ProxyManager manager) {
		setInstanceProxyResolver(manager);
	}

	public void setInstanceProxyResolver(ProxyResolver proxyResolver) {
		this.proxyResolver = proxyResolver;
	}

	public static void setProxyManager(ProxyManager manager) {
		setGlobalProxyManager(manager);
	}

	public void setRequestProperty(String key, Date value)
			throws IllegalAccessError {
		// Dates use the session's formatter when one is set, otherwise the GMT formatter.
		setRequestProperty(key, (session == null)
				? ((DateFormat) httpDateFormat.clone()).format(value)
				: session.RFC1123Date.format(value));
	}

	public void setRequestProperty(String key, String value)
			throws IllegalAccessError {
		if (this.connected)
			throw new IllegalAccessError("already connected");
		requestHeaders.putHeader(key, value);
	}

	public boolean shouldRetryBrokenConnections() {
		return this.retryBrokenConnections;
	}

	/**
	 * Clears every global manager. Constructing with the default settings afterwards fails until a
	 * connection manager is set again.
	 */
	public static void unload() {
		defaultSettings.setAuthenticationManager(null);
		defaultSettings.setCacheManager(null);
		defaultSettings.setConnectionManager(null);
		defaultSettings.setCookieManager(null);
		defaultSettings.setMemoryManager(null);
		defaultSettings.setProxyResolver(null);
	}

	void parseStatusLine(String line) throws ProtocolException {
		response = HttpParser.parseStatusLine(line);
	}

	void setResponse(HttpResponse response) {
		this.response = response;
		this.responseCode = this.response.getStatusCode();
		// Any status of 400 or more marks this connection as an error response. The flag is never
		// cleared, and getErrorStream depends on it.
		if (this.responseCode >= 400) {
			this.errorResponse = true;
		}
		this.responseMessage = this.response.getReasonPhrase();
	}

	private Vector acceptLanguageList;
	private ConnectionRoute route;

	private HttpRequest request;
	private HeaderMap requestHeaders;
	private HttpResponse response;
	private String httpVersion;
	private boolean followRedirects;
	private boolean retryBrokenConnections;
	private HttpSession session;
	protected AuthenticationManager authenticationManager;
	protected CacheManager cacheManager;
	protected ConnectionManager connectionManager;
	protected CookieManager cookieManager;
	protected MemoryManager memoryManager;
	protected ProxyResolver proxyResolver;
	boolean requestCancelled = false;
	boolean responseCancelled = false;

	static void updateAcceptLanguage(HeaderMap requestHeaders,
			Vector acceptLanguageList) {

		// Any existing Accept-Language is removed first, so repeated calls replace the header
		// rather than add to it. A null or empty list leaves no Accept-Language header.
		if (requestHeaders.containsFieldName("Accept-Language"))
			requestHeaders.removeHeaders("Accept-Language");

		if (acceptLanguageList != null) {
			int size = acceptLanguageList.size();
			if (size > 0) {
				StringBuffer buf = new StringBuffer();

				if (size == 1) {
					Locale one = (Locale) acceptLanguageList.elementAt(0);
					buf.append(one.getLanguage());
					String country = one.getCountry();
					if (country.length() != 0) {
						buf.append(new StringBuffer().append("-").append(country)
								.toString());
					}
				} else {
					// quality values fall evenly from 1.0
					double current = 1.0;
					// Weights step down by 1/size. Three locales get 1.0, about 0.667 and about
					// 0.333 before rounding. Only a weight that rounds to exactly 1.0 is written
					// without ";q=". A single locale never gets a q value.
					double difference = current / size;
					for (int i = 0; i < size; i++) {

						if (i > 0) {
							buf.append(",");
						}
						Locale l = (Locale) acceptLanguageList.elementAt(i);
						buf.append(l.getLanguage());
						String country = l.getCountry();
						if (country.length() != 0) {
							buf.append(new StringBuffer().append("-")
									.append(country).toString());
						}

						double rounded = ice.util.Math.round(current, 1);
						if (rounded != 1.0) {
							buf.append(new StringBuffer().append(";q=")
									.append(rounded).toString());
						}
						current -= difference;
					}
				}
				requestHeaders.putHeader("Accept-Language", buf.toString());
			}
		}
	}

	public void setRetry(boolean retry) {
		if (retry) {
			retryMode = 1;
		} else {
			retryMode = 2;
		}
	}

	public boolean getRetry() {
		// Mode 0 defers to retryBrokenConnections, taken from the session when one is set. Mode 1
		// forces retry on, and mode 2 forces it off.
		return (session == null) ? ((retryMode == 0) ? retryBrokenConnections
				: retryMode == 1) : ((retryMode == 0) ? session.retryBrokenConnections
				: retryMode == 1);
	}

	public boolean usingProxy() {
		return (route instanceof ice.net.proxy.Proxy);
	}

	public void setProxy(Proxy route) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}
		this.route = route;

		// A null proxy reverts to the URL's own host. The default port is used when the URL has no
		// port.
		if (route == null) {
			host = url.getHost();
			port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
		} else {
			host = ((Proxy) this.route).getHost();
			port = ((Proxy) this.route).getPort();
		}
	}

	public Proxy getProxy() {
		if (usingProxy()) {
			return (Proxy) route;
		} else {
			return null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	private void normalizeUrl(URL orig) {
		String str = orig.toString();

		// collapse a "/./" segment
		if (str.indexOf("/./") != -1) {
			int index = str.indexOf("/./");
			String beginning = str.substring(0, index);
			String end = str.substring(index + 2);
			try {
				url = new URL(new StringBuffer().append(beginning).append(end)
						.toString());
				str = url.toString();
			} catch (Throwable t) {
			}
		}

		// resolve ".." segments in the path
		if (str.indexOf("..") != -1) {
			try {
				String file = orig.getFile();
				String normFile = simplifyPath(orig.getFile());
				if (normFile != file) {
					url = new URL(orig.getProtocol(), orig.getHost(),
							orig.getPort(), normFile);
					str = url.toString();
				}
			} catch (Throwable t) {
			}
		}
		int httpIndex = str.lastIndexOf("http://");
		int index = str.indexOf("?");

		// if httpIndex is 0, then its a legit url.
		if (httpIndex <= 0 || index != -1) {
			return;
		}
		hasEmbeddedUrls = true;
		URL u;
		if (redirectUrls == null) {
			redirectUrls = new Vector();
		} else {
			redirectUrls.removeAllElements();
		}
		int start = 0;
		while (httpIndex != -1) {
			httpIndex = str.indexOf("http://", start + 1);
			// We found an embedded URL.
			if (httpIndex != -1) {
				try {
					// If start == httpIndex, its not a bad URL,
					// its that there are two urls together.
					if (start != httpIndex) {
						u = new URL(str.substring(start, httpIndex));
						redirectUrls.addElement(u);
					}
				} catch (Throwable ignore) {
				}
				start = httpIndex;
			}
		}

		try {
			u = new URL(str.substring(start, str.length()));
			redirectUrls.addElement(u);
			u = new URL(str);
			redirectUrls.addElement(u);
		} catch (Throwable t) {
		}

		url = (URL) redirectUrls.elementAt(redirectUrls.size() - 1);
		redirectUrls.removeElementAt(redirectUrls.size() - 1);
	}

	/**
	 * BoxedCode.run cannot throw checked exceptions, so IOExceptions are wrapped and unwrapped
	 * here. The cast relies on both callers wrapping only IOException.
	 */
	private static Object runPrivileged(BoxedCode code) throws IOException {
		try {
			return SecurityKit.doPrivileged(code);
		} catch (ProxyException e) {
			throw (IOException) e.getTarget();
		}
	}

	public void connect() throws IOException {

		if (connected) {
			return;
		}

		// The permission check uses the target URL's host and port, even when a proxy is used.
		SecurityManager s = System.getSecurityManager();
		if (s != null) {
			s.checkConnect(url.getHost(), url.getPort() < 0 ? getDefaultPort() : url.getPort());
		}

		connected = true;
		InetAddress ia = null;
		// With embedded URLs, a host that fails to resolve is skipped: the next candidate from
		// redirectUrls becomes url and host. The last failure is rethrown once the list is empty.
		if (hasEmbeddedUrls) {
			boolean found = false;
			while (found == false) {
				try {
					ia = getInstanceConnectionManager().getByName(host,
							socket == null ? true : socket.useIp());
					found = true;
				} catch (UnknownHostException t) {
					// if there are more to check, try them
					Debug.ex(t);
					if (redirectUrls != null && redirectUrls.size() > 0) {
						url = (URL) redirectUrls.elementAt(0);
						host = url.getHost();
						port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
						redirectUrls.removeElementAt(0);
					} else {
						throw t;
					}
				}
			}
		} else if (usingProxy() == false) {
			ia = getInstanceConnectionManager().getByName(host,
					socket == null ? true : socket.useIp());
		} else {
			// With a proxy, the name lookup runs with the privileges of this code. The IOException
			// crosses BoxedCode wrapped in a ProxyException.
			ia = (InetAddress) runPrivileged(new BoxedCode() {

				public Object run() {
					try {
						return getInstanceConnectionManager().getByName(host,
								socket == null ? true : socket.useIp());
					} catch (IOException e) {
						throw new ProxyException(e);
					}
				}
			});
		}
		// The port may be the proxy's port while url is the final target.
		connection = getInstanceConnectionManager().getConnection(this, url, ia,
				port);
	}

	protected Socket createSocket(final InetAddress ia, final int port)
			throws IOException {
		if (usingProxy() == false) {
			return getInstanceConnectionManager().createSocket(ia, port);
		}
		return (Socket) runPrivileged(new BoxedCode() {

			public Object run() {
				try {
					return getInstanceConnectionManager().createSocket(ia, port);
				} catch (IOException e) {
					throw new ProxyException(e);
				}
			}
		});
	}

	protected SimpleSocket createSimpleSocket(InetAddress ia, int port)
			throws IOException {
		if (socket == null) {
			return new ice.net.ClientSocket(createSocket(ia, port));
		} else {
			return socket;
		}
	}

	/**
	 * 443 for https; every other protocol uses 80.
	 */
	protected int getDefaultPort() {
		if (url.getProtocol().equals("https")) {
			return 443;
		} else {
			return 80;
		}
	}

	public void disconnect() {
		try {
			if (connection != null) {
				connection.disconnect();
			}
			if (response != null) {
				response.dispose();
			}
			connected = false;
			return;
		} catch (IOException e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
		}
	}

	public InputStream getInputStream() throws IOException {

		// Once set, pendingException makes every later call fail the same way.
		if (pendingException != null) {
			throw pendingException;
		}

		// The response is fetched only once; later calls return its body stream.
		if (response != null) {
			return response.getEntityBody().getInputStream();
		}
		// authentication states:
		// null means no credentials have been sent but credentials are
		// potentially avaliable.
		// anything else means those credentials can be confirmed
		Authentication authentication = null;
		// number of redirects followed
		int attempts = 0;
		// number of retries after a 400 response
		int retries = 0;
		// giveUp: determines if we must break the following loop or not.
		// when giveUp becomes true the while loop exits.
		boolean giveUp = false;

		if (doInput == false) {
			throw new ProtocolException(
					"Cannot read from URLConnection if doInput=false (call setDoInput(true))");
		}

		// keep looping until url returns 200 or no further request is needed
		do {

			// apply all relevant cookies if on
			CookieManager cookieManager = getInstanceCookieManager();
			if (cookieManager != null) {
				try {
					// request headers are frozen while connected, as after getOutputStream()
					if (this.connected) {
						this.disconnect();
					}
					cookieManager.applyAllCookies(url, this);
				} catch (Throwable t) {
				}
			}
			// apply any authentication credentials
			AuthenticationManager authMgr = getInstanceAuthenticationManager();
			if (authMgr != null) {
				if (authentication == null) {
					authentication = authMgr.applyAuthentication(url, this);
					if ((authentication != null) && authentication.giveUp()) {
					}
				}
				if (authentication != null) {
					if (this.connected) {
						this.disconnect();
					}
					this.requestHeaders.putHeader("Authorization",
							authentication.getAuthString(), true);
				}
			}
			// apply any proxy authentication credentials
			Authentication proxyAuthentication = null;
			proxyAuthPending = false;
			if (usingProxy()) {
				proxyAuthentication = ((Proxy) route).getAuthentication();
				if (proxyAuthentication != null) {
					if (this.connected) {
						this.disconnect();
					}
					this.requestHeaders.putHeader("Proxy-Authorization",
							proxyAuthentication.getAuthString(), true);
					proxyAuthPending = true;
				}
			}

			// set up the caching process
			if (!"POST".equalsIgnoreCase(method)) {
				checkCache();
				if (response != null) {
					// This request has actually not been trasmitted,
					// we need to set this boolean to true at this point
					// because we are still supposed to return an InputStream.
					connected = true;
					return response.getEntityBody().getInputStream();
				}
			}

			// try connection routes until one connects; a route that fails
			// is marked exhausted and the resolver is asked again
			boolean found = false;
			// Each failed route is marked with status 3, and the resolver is asked again for the
			// same URL. Without a route, that is with no resolver or with a resolver that returned
			// null, the IOException is rethrown at once.
			while (!found) {
				try {
					if (proxyResolver != null) {
						route = proxyResolver.findProxyForUrl(url);
						if (route instanceof Direct) {
							URL dest = route.getRequestedUrl();
							host = dest.getHost();
							port = dest.getPort() < 0 ? getDefaultPort() : dest
									.getPort();
						} else if (route instanceof Indirect) {
							host = ((Indirect) route).getHost();
							port = ((Indirect) route).getPort();
						}
					} else {
						host = url.getHost();
						port = url.getPort() < 0 ? getDefaultPort() : url
								.getPort();
					}

					if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
						Debug
								.trace(new StringBuffer()
										.append("Trying connection route: ")
										.append((route != null) ? route.toString()
												: "Direct").toString());
					}
					this.connect();

					if (Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
						Debug
								.trace(new StringBuffer()
										.append("Using connection route: ")
										.append((route != null) ? route.toString()
												: "Direct").toString());
					}

					found = true;
					if (route != null) {
						// Status 2 records the route that connected.
						route.setStatus(2);
					}
				} catch (ice.net.pac.ConnectionRouteNotFoundException pnfe) {
					// catch ice.net.pac.ConnectionRouteNotFoundException and
					// rethrow java.net.UnknownHostException
					// to reuse existing error handling...
					throw new UnknownHostException(url.getHost());
				} catch (IOException e) {
					connected = false;
					if (route != null) {
						route.setStatus(3);
					} else {
						throw e;
					}
				} catch (Throwable t) {
					Debug.ex(t);
					connected = false;
					throw new IOException(t);
				}
			}

			if (connection != null) {
				InputStream in = this.connection.getInputStream(this);
				if (in == null) {
					throw new IOException(
							"unable to get a response from the server");
				}

				response.setEntityBody(new HttpMessage.EntityBody(in));

				if ((Defs.sysPropertyBoolean("ice.net.debug.responseHeaders",
						false))
						|| (Defs.sysPropertyBoolean("ice.net.debug.all", false))) {
					Debug.trace(new StringBuffer().append(
							"HTTP response:\r\n").append(response.getMessage())
							.toString());
				}

				// notify listeners that the response was received
				connectionManager.fireHttpURLConnectionEvent(this,
						3,
						request, response);

				// Checked after the received event is fired, so a cancellation set while that
				// event is handled stops the read here.
				if (this.responseCancelled) {
					throw new IOException("response cancelled");
				}
			}

			// A 304 replaces the response with the cached copy, presented as a 200.
			if (response.getStatusCode() == HTTP_NOT_MODIFIED) {
				useCachedResponse();
				if (response != null) {
					return response.getEntityBody().getInputStream();
				}
			}
			if (response.getStatusCode() == HTTP_FORBIDDEN) {
				throw new ice.net.ForbiddenException(
						"Server refuses to serve document");
			}
			// A 404 with a text/html Content-Type is returned normally so its page can be read.
			// Any other 404 throws.
			if (response.getStatusCode() == HTTP_NOT_FOUND
					&& (response.containsHeader("Content-Type") == false || response
							.getFieldValues("Content-Type")[0].regionMatches(true, 0,
									"text/html", 0, 9) == false)) {
				throw new ice.net.URLNotFoundException(
						"Document not found on server");
			}

			// Only a status outside 2xx/3xx, and not 400, moves on to the next embedded URL. The
			// status-200 case never reaches here. Host and port are re-derived for the new URL,
			// and the connection is dropped so the next pass reconnects.
			int statusClass = response.getStatusCode() / 100;
			// if there are embedded urls and the response code is not a 200
			// try again with the next url in the list
			if (hasEmbeddedUrls && (response.getStatusCode() != HTTP_OK)
					&& statusClass != 3 && response.getStatusCode() != HTTP_BAD_REQUEST
					&& (redirectUrls.size() > 0)) {
				url = (URL) redirectUrls.elementAt(0);
				redirectUrls.removeElementAt(0);
				response.clearHeaders();
				if (proxyResolver != null) {
					try {
						route = proxyResolver.findProxyForUrl(url);
					} catch (Exception pnfe) {
						Debug.trace(pnfe.toString());
					}
				}

				if (route instanceof Direct) {
					host = route.getRequestedUrl().getHost();
					port = route.getRequestedUrl().getPort() < 0 ? getDefaultPort()
							: route.getRequestedUrl().getPort();
				} else if (route instanceof Indirect) {
					host = ((Indirect) route).getHost();
					port = ((Indirect) route).getPort();
				} else {
					host = url.getHost();
					port = url.getPort() < 0 ? getDefaultPort() : url.getPort();
				}
				disconnect();
				response = null;
				continue;
			}
			// Proxy credentials are confirmed only by a 200 response.
			if (response.getStatusCode() == HTTP_OK && proxyAuthPending) {
				// We got a good result so if this was a proxy authorization
				// challenge it works!
				proxyAuthPending = false;
				proxyAuthentication.setConfirmed(true);
			}

			cookieManager = getInstanceCookieManager();
			if (cookieManager != null) {
				cookieManager.extractAllCookies(url, this);
			}

			int code = response.getStatusCode();
			// A 400 is retried at most 5 times, and only when getRetry() is true.
			if ((code == HTTP_BAD_REQUEST && retries < 5) && (this.getRetry())) {
				retries++;
				response.clearHeaders();
				this.disconnect();
				response = null;
				continue;
			}
			String refreshString = null;
			if (connected) {
				String[] refreshValues = response.getFieldValues("Refresh");
				refreshString = refreshValues.length > 0 ? refreshValues[0] : null;
			}

			if (refreshString != null
					&& (refreshString.indexOf("url") != -1 || refreshString
							.indexOf("URL") != -1)) {
				// A value containing "url" can never parse as an integer, so immediate stays true in
				// practice. The Refresh is then treated as a 301. For "0; url=/next", Location
				// becomes "/next", which is the text after the first '='.
				boolean immediate = true;
				try {
					if (Integer.parseInt(refreshString) > 0) {
						immediate = false;
					}
				} catch (NumberFormatException e) {

				}
				if (immediate) {
					code = HTTP_MOVED_PERM;
					String urlString = refreshString.substring(refreshString
							.indexOf('=') + 1);
					response.putHeader("Location", urlString);
				}
			}

			// if HTTP status code is a "redirect code," handle redirection
			if (((code >= 300) && (code <= 305)) && (code != 304)
					&& (session == null ? followRedirects
							: session.followRedirects)) {

				// Only the first Location value is used.
				String[] locationValues = response.getFieldValues("Location");
				String urlString = locationValues.length > 0 ? locationValues[0] : null;

				// if no Location header, set finished to true as there will be
				// no new connections.
				if (urlString == null || attempts >= 10) {
					// At most 10 redirects are followed. A redirect without a Location header also
					// ends the loop, and the redirect response is returned as is.
					giveUp = true;

				} else {
					try {
						try {
							// check for spaces in url..
							if (urlString.indexOf(" ") != -1) {
								urlString = encodeSpaces(urlString);
							}
							// The Location is resolved against the current URL, so relative values
							// work.
							url = new URL(getURL(), urlString);
						} catch (MalformedURLException me) {
							try {
								// bad url, try some syntax fixins
								String trim = url.toString();
								trim = trim.substring(0, trim.indexOf("?"));
								String before = trim.substring(0, trim
										.lastIndexOf("/") + 1);
								trim = new StringBuffer().append(before).append(
										urlString).toString();
								url = new URL(trim);
							} catch (Exception f) {
								// Alas, give up....
								throw me;
							}
						}

						// find proxy for newUrl
						if (proxyResolver != null) {
							try {
								route = proxyResolver.findProxyForUrl(url);
							} catch (Exception pnfe) {
								Debug.trace(pnfe.toString());
							}
						}

						if (route instanceof Direct) {
							host = route.getRequestedUrl().getHost();
							port = route.getRequestedUrl().getPort() < 0 ? getDefaultPort()
									: route.getRequestedUrl().getPort();
						} else if (route instanceof Indirect) {
							host = ((Indirect) route).getHost();
							port = ((Indirect) route).getPort();
						} else {
							host = url.getHost();
							port = url.getPort() < 0 ? getDefaultPort() : url
									.getPort();
						}

						// release resources held by the old request/response
						disconnect();
						response = null;
						responseCode = -1;
						responseMessage = null;

						// 301, 302 and 303 need a new Request, others can reuse
						// the old
						if (code == HTTP_MOVED_PERM || code == HTTP_MOVED_TEMP
								|| code == HTTP_SEE_OTHER) {
							requestBody = null;
							wasPosted = false;
							method = "GET";
							authentication = null;

							// remove some headers which are inappr. or will be
							// recomputed
							requestHeaders.removeHeaders("Authorization");
							requestHeaders.removeHeaders("Content-Length");
							requestHeaders.removeHeaders("Content-Type");
							requestHeaders.removeHeaders("Host");
							requestHeaders.removeHeaders("Connection");
							requestHeaders.removeHeaders("Cookie");
						}
						attempts++;

					} catch (MalformedURLException e) {
						giveUp = true;
					}
				}
			} else {
				giveUp = true;
			}

			// on an authentication challenge, drop the rejected credentials
			// and try new ones
			if ((code == HTTP_UNAUTHORIZED) || (code == HTTP_PROXY_AUTH)) {
				AuthenticationManager authenticationManager = this
						.getInstanceAuthenticationManager();
				if (authenticationManager != null) {
					authenticationManager
							.removeBadAuthentication(authentication);
					if (code == HTTP_UNAUTHORIZED) {
						authenticationManager
								.removeBadAuthentication(authentication);
					} else if (code == HTTP_PROXY_AUTH) {
						Authentication alternative = ((Proxy) route)
								.getAuthentication();
						if (alternative != null && !alternative.isConfirmed()) {
							authenticationManager
									.removeBadAuthentication(alternative);
							((Proxy) route).setAuthentication(null);
						}
					}
					Authentication nauth = authenticationManager
							.extractAuthentication(url, this);
					// retry with the new credentials unless the manager gave up
					if (!nauth.giveUp()) {
						if (code == HTTP_UNAUTHORIZED) {
							authentication = nauth;
						} else if (code == HTTP_PROXY_AUTH && this.usingProxy()) {
							((Proxy) route).setAuthentication(nauth);
							nauth.setConfirmed(false);
						}
						response = null;
						if (connected) {
							this.disconnect();
						}
						giveUp = false; // the loop must carry on...
					} else {
						authenticationManager.removeAuthentication(nauth);
						giveUp = true;
					}
				}
			}
			// A 200 always ends the loop, even after the auth handling above.
			if (code == HTTP_OK) {
				giveUp = true;
			}
			// remember credentials that were accepted
			if (((code != HTTP_UNAUTHORIZED) && (code != HTTP_PROXY_AUTH))
					&& (authentication != null)) {
				authMgr.acknowledgeAuthentication(authentication);
			}
		} while (!giveUp);

		if (response != null) {
			// return a stream to the response body
			return response.getEntityBody().getInputStream();

		} else {
			return null;
		}
	}

	private void checkCache() {
		CacheManager cache = this.getInstanceCacheManager();

		if (cache != null) {
			this.theCachedObject = cache.getCachedObject(url, this);
			if (theCachedObject != null) {

				// case 1. we have a valid, non-expired object
				if (this.theCachedObject.isFresh()) {
					responseCode = HttpURLConnection.HTTP_OK;
					responseMessage = "OK";
					response = new HttpResponse(httpVersion, responseCode,
							responseMessage);

					for (int i = 0; i < this.theCachedObject.headerKeys.length; i++) {
						try {
							HttpParser.parseHeader(new StringBuffer().append(
									this.theCachedObject.headerKeys[i]).append(
									": ").append(
									this.theCachedObject.headers[i]).toString(),
									response);
						} catch (ProtocolException pe) {
							Debug.ex(pe);
						}
					}
					response.setEntityBody(new HttpMessage.EntityBody(
							new ByteArrayInputStream(
									this.theCachedObject.data)));
				} else {
					// at this point we need to check and see if the resource
					// has been modified.
					String etag = theCachedObject.findHeader("ETag");
					if (etag != null) {
						this.requestHeaders.putHeader("If-None-Match", etag);
					} else {
						String last_modified = theCachedObject
								.findHeader("Last-Modified");
						if (last_modified == null) {
							last_modified = "";
						}
						this.requestHeaders.putHeader("If-Modified-Since",
								last_modified);
					}
				}
			}
		}
	}

	private void useCachedResponse() {
		if (theCachedObject != null) {
			theCachedObject.setRecieved(System.currentTimeMillis());
			// The stored Last-Modified is updated from the 304 response before that response is
			// replaced by the cached one.
			if (response.containsHeader("Last-Modified")) {
				theCachedObject.setLastModified(ParseDate.parseDate(
						this.getHeaderField("Last-Modified")).getTime());
			}
			responseCode = HttpURLConnection.HTTP_OK;
			responseMessage = "OK";
			response = new HttpResponse(httpVersion, responseCode, responseMessage);

			for (int i = 0; i < this.theCachedObject.headerKeys.length; i++) {
				try {
					HttpParser.parseHeader(new StringBuffer().append(
							this.theCachedObject.headerKeys[i]).append(": ")
							.append(this.theCachedObject.headers[i]).toString(),
							response);
				} catch (ProtocolException pe) {
					Debug.ex(pe);
				}
			}
			response.setEntityBody(new HttpMessage.EntityBody(new ByteArrayInputStream(
					this.theCachedObject.data)));
		}
	}

	public OutputStream getOutputStream() throws IOException {
		if (doOutput == false) {
			throw new ProtocolException(
					"cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		}
		// The method becomes POST even when the call then fails because a response already exists.
		method = "POST";
		if (response != null) {
			throw new ProtocolException(
					"Cannot write output after reading input.");
		}
		if (!connected) {
			connect();
		}
		// Repeated calls return the same buffer, so writes accumulate into one body.
		if (requestBody == null) {
			requestBody = new ByteArrayOutputStream();
		}
		wasPosted = true;
		return requestBody;
	}

	public InputStream getErrorStream() {
		// Returns a stream only after connecting and receiving a status of 400 or more; otherwise
		// null.
		if ((connected == true) && (errorResponse == true)) {
			return response.getEntityBody().getInputStream();
		} else {
			return null;
		}
	}

	public int getResponseCode() throws IOException {
		if (response == null) {
			getInputStream();
		}
		return response.getStatusCode();
	}

	public String getResponseMessage() throws IOException {
		if (response == null) {
			getInputStream();
		}
		return response.getReasonPhrase();
	}

	void prepareRequest() {
		// determine whether the proxy connection is tunneled
		boolean alwaysTunnel = false;
		// An https request through a proxy is always tunneled. Plain http is tunneled only if the
		// proxy says so.
		if (usingProxy()) {
			if (url.getProtocol().equals("https")) {
				alwaysTunnel = true;
			} else {
				alwaysTunnel = ((Proxy) route).isTunneling();
			}
		}

		// use the absolute form when using a proxy unless we are tunneling
		String requestedResource;
		if (usingProxy() && !alwaysTunnel) {
			requestedResource = url.toExternalForm();
			int index = requestedResource.indexOf("://");
			if (index != -1) {
				index += "://".length();
				if (requestedResource.indexOf("/", index) == -1) {
					requestedResource = new StringBuffer().append(
							requestedResource).append("/").toString();
				}
			}
			if (requestedResource.indexOf(" ") != -1) {
				requestedResource = encodeSpaces(requestedResource);
			}
		} else {
			requestedResource = url.getFile();
			// An empty path is sent as "/", and url is updated to match.
			if ("".equals(requestedResource)) {
				requestedResource = "/";
				try {
					url = new URL(url, requestedResource);
				} catch (MalformedURLException me) {
				}
			} else if (requestedResource.indexOf(" ") != -1) {
				requestedResource = encodeSpaces(requestedResource);
			}
			if (url.getProtocol().equals("https")) {
				// use HTTP/1.0 for https
				httpVersion = "HTTP/1.0";
			}
		}

		// include the port number in the Host header, if it is nonstandard
		if (url.getPort() != 80 && url.getPort() >= 0) {
			requestHeaders.putHeader(
					"Host",
					new StringBuffer().append(url.getHost()).append(":").append(
							url.getPort()).toString(), true);
		} else {
			requestHeaders.putHeader("Host", url.getHost(), true);
		}

		// explicitly close connection unless using HTTP/1.0 or persistent
		// connections
		if (httpVersion.equals("HTTP/1.0") == false) {
			if (connectionManager.arePersistentConnectionsEnabled() == false) {
				requestHeaders.putHeader("Connection", "Close", true);
			}
		}

		// request persistent connection if we are using persistent connections
		if (connectionManager.arePersistentConnectionsEnabled()) {
			if (usingProxy()) {
				requestHeaders
						.putHeader("Proxy-Connection", "Keep-Alive", true);
			} else {
				requestHeaders.putHeader("Connection", "Keep-Alive", true);
			}
		}

		// build request
		request = new HttpRequest(method, requestedResource, httpVersion);

		// copy in headers
		for (int i = 0, count = requestHeaders.getSize(); i < count; i++) {
			request.putHeader(requestHeaders.getFieldName(i), requestHeaders
					.getFieldValue(i));
		}

		// copy in entity body, if any
		if (requestBody != null) {
			// The whole POST body is buffered in memory and copied into the request here.
			request.setEntityBody(new HttpMessage.EntityBody(requestBody.toByteArray()));
		}

		if ((Defs.sysPropertyBoolean("ice.net.debug.requestHeaders", false))
				|| (Defs.sysPropertyBoolean("ice.net.debug.all", false))) {
			Debug.trace(new StringBuffer().append("HTTP request:\r\n").append(
					request.getMessage()).toString());
		}

		// notify listeners that the request was created
		connectionManager.fireHttpURLConnectionEvent(this,
				1, request);
	}

	void sendRequest() throws IOException {
		// A cancelled request writes nothing and fires no sent event.
		if (requestCancelled == false) {
			// send request to server
			connection.getOutputStream().write(request.getBytes(), 0,
					request.getLength());
			// notify listeners that the request was sent
			connectionManager.fireHttpURLConnectionEvent(this,
					2, request);
		}
	}

	public boolean wasPosted() {
		return wasPosted;
	}

	public void addCookie(String urlStr, String cookieStr) {
		if (Debug.trace) {
			Debug.trace(new StringBuffer().append("url=").append(urlStr).append(
					" str=").append(cookieStr).toString());
		}
		CookieManager cookieManager = getInstanceCookieManager();
		if (cookieManager != null) {
			URL cookieUrl = null;
			try {
				cookieUrl = new URL(urlStr);
			} catch (MalformedURLException me) {
				if (Debug.ex) {
					Debug.ex(me);
				}
			}
			if (cookieUrl != null) {
				Cookie cookieObject = Cookie
						.parseFromString(cookieUrl, cookieStr);
				if (cookieObject != null) {
					cookieManager.addCookie(cookieObject);
				} else {
					if (Debug.trace) {
						Debug.trace(new StringBuffer().append(
								"Error: bad cookie str=").append(cookieStr)
								.toString());
					}
				}
			}
		}
	}

	public String getCookieStr(String urlStr) {
		String cookieStr = null;
		CookieManager cookieManager = getInstanceCookieManager();
		if (cookieManager != null) {
			URL cookieUrl = null;
			try {
				cookieUrl = new URL(urlStr);
			} catch (MalformedURLException me) {
				if (Debug.ex) {
					Debug.ex(me);
				}
			}
			if (cookieUrl != null) {
				cookieStr = cookieManager.getCookieStr(cookieUrl);
			}
		}
		return cookieStr;
	}

	/**
	 * Only spaces are escaped: "a b" becomes "a%20b". Everything else passes through unchanged.
	 */
	private static String encodeSpaces(String url) {
		int len = url.length();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			if (c == ' ') {
				sb.append("%20");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String simplifyPath(String spath) throws IOException {
		// Delimiters are returned as tokens, so "/a/b/../c" yields "/", "a", "/", "b", "/", "..",
		// "/", "c". At "..", the list ends "/", "a", "/", "b", "/", and the last three tokens are
		// dropped. The result is "/a/c".
		StringTokenizer st = new StringTokenizer(spath, "/", true);
		Vector v = new Vector();
		while (st.hasMoreElements()) {
			String next = st.nextToken();
			if ("..".equals(next)) {
				// drop the preceding separator, segment and separator
				if (v.size() < 3) {
					throw new IOException("Error simplifying /../ .");
				}
				v.removeElementAt(v.size() - 1);
				v.removeElementAt(v.size() - 1);
				v.removeElementAt(v.size() - 1);
			} else {
				v.addElement(next);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			sb.append((String) v.elementAt(i));
		}
		return sb.toString();
	}
}
