package ice.net.pac;

import java.io.IOException;

/**
 * Thrown by a proxy resolver that has no route left for a URL.
 */
public class ConnectionRouteNotFoundException extends IOException {

	public ConnectionRouteNotFoundException(String message) {
		super(message);
	}
}
