package ice.net;

import java.io.IOException;

/**
 * A server answered 404 Not Found with no page to show.
 */
public class URLNotFoundException extends IOException {

	public URLNotFoundException(String message) {
		super(message);
	}
}
