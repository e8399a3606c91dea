package ice.net.proxy;

import ice.net.ConnectionRoute;
import ice.net.pac.ConnectionRouteNotFoundException;

import java.net.URL;

/**
 * Chooses the route of a request. Asked again after the route it gave was marked failed
 * (status 3), it gives the next one, or throws when there is none.
 */
public interface ProxyResolver {

	ConnectionRoute findProxyForUrl(URL url) throws ConnectionRouteNotFoundException;
}
