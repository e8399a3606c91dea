package ice.net;

import java.io.IOException;

/**
 * A server answered 403 Forbidden.
 */
public class ForbiddenException extends IOException {

	public ForbiddenException(String message) {
		super(message);
	}
}
