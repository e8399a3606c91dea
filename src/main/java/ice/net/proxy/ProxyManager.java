package ice.net.proxy;

import ice.net.ConnectionRoute;
import ice.net.Direct;
import ice.net.pac.ConnectionRouteNotFoundException;
import ice.util.Defs;

import java.net.URL;

/**
 * Routes http URLs through the proxy that the http.proxyHost and http.proxyPort properties
 * name, and every other URL (all of them when http.proxyHost is unset) directly. A URL has
 * one route: once the route this thread was last given is marked failed, the next question
 * finds none. A route starts each answer unmarked.
 */
public class ProxyManager implements ProxyResolver {

	private final Proxy proxy;
	private final ThreadLocal lastRoute = new ThreadLocal();

	public ProxyManager() {
		String host = Defs.sysProperty("http.proxyHost");
		proxy = host == null || host.length() == 0 ? null : new Proxy(host,
				Defs.sysPropertyInt("http.proxyPort", 80));
	}

	public ConnectionRoute findProxyForUrl(URL url)
			throws ConnectionRouteNotFoundException {
		ConnectionRoute last = (ConnectionRoute) lastRoute.get();
		if (last != null && last.getStatus() == 3) {
			lastRoute.set(null);
			throw new ConnectionRouteNotFoundException("No route left to " + url);
		}
		ConnectionRoute route = proxy != null && "http".equals(url.getProtocol()) ? proxy
				: new Direct(url);
		route.setStatus(0);
		lastRoute.set(route);
		return route;
	}
}
