package ice.net;

import java.net.URL;

/**
 * What the cache manager reads from a connection whose response it may keep.
 */
public interface CacheCallback {

	URL getURL();

	String getRequestMethod();

	HttpResponse getResponse();
}
