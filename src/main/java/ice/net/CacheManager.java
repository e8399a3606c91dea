package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Keeps the bodies of GET responses in memory, by URL, for responses that say how long they
 * stay fresh or how to revalidate them (Cache-Control max-age, Expires, ETag, Last-Modified)
 * and do not forbid it (no-store).
 */
public class CacheManager {

	private final Hashtable objects = new Hashtable();

	public CachedObject getCachedObject(URL url, CacheCallback callback) {
		return (CachedObject) objects.get(key(url));
	}

	/**
	 * The body of the callback's response as it is to be read: a response that may be kept is
	 * kept once its body has been read to the end.
	 */
	InputStream keep(CacheCallback callback, final InputStream body) {
		HttpResponse response = callback.getResponse();
		final String key = key(callback.getURL());
		if (!"GET".equals(callback.getRequestMethod())
				|| response.getStatusCode() != HttpURLConnection.HTTP_OK)
			return body;
		String[] control = response.getFieldValues("Cache-Control");
		String controls = control.length > 0 ? control[0].toLowerCase() : "";
		if (controls.indexOf("no-store") >= 0) {
			objects.remove(key);
			return body;
		}
		if (controls.indexOf("max-age=") < 0 && !response.containsHeader("Expires")
				&& !response.containsHeader("ETag") && !response.containsHeader("Last-Modified"))
			return body;
		final String[] names = new String[response.getHeaderCount()];
		final String[] values = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = response.getFieldName(i);
			values[i] = response.getFieldValue(i);
		}
		return new InputStream() {
			private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

			public int read() throws IOException {
				int c = body.read();
				if (c < 0)
					store();
				else
					copy.write(c);
				return c;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = body.read(b, off, len);
				if (n < 0)
					store();
				else
					copy.write(b, off, n);
				return n;
			}

			public void close() throws IOException {
				body.close();
			}

			private void store() {
				objects.put(key, new CachedObject(names, values, copy.toByteArray(),
						System.currentTimeMillis()));
			}
		};
	}

	private static String key(URL url) {
		String s = url.toExternalForm();
		int hash = s.indexOf('#');
		return hash < 0 ? s : s.substring(0, hash);
	}
}
