package ice.net;

import java.net.URL;

/**
 * A route straight to the server of the URL.
 */
public class Direct extends ConnectionRoute {

	public Direct(URL url) {
		super(url);
	}
}
