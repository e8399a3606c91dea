package ice.net.proxy;

import ice.net.Authentication;
import ice.net.Indirect;

/**
 * An HTTP proxy. It keeps the credentials it last asked for (407), which are sent with every
 * request through it.
 */
public class Proxy extends Indirect {

	private Authentication authentication;

	public Proxy(String host, int port) {
		super(host, port);
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	/** Plain http requests go to this proxy in absolute form, not through a tunnel. */
	public boolean isTunneling() {
		return false;
	}
}
