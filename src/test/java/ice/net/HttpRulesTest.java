/*
 * Checks the rules the HTTP client rests on, building every input in memory: header maps, status
 * and header lines, request bytes, chunked and length-limited bodies, cookie scoping and cache
 * freshness. The helpers names, bytes and cached turn maps, strings and header pairs into
 * something one assertion can check. Bodies are drained through HttpClientTest.read, and cache
 * ages come from backdating the receive time, so no test uses the network.
 */
package ice.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The rules the HTTP client rests on: header fields, status lines, bodies, cookies and freshness.
 */
public class HttpRulesTest {

	@Test
	public void headerMapKeepsOrderAndIgnoresCase() {
		// Two-argument putHeader replaces a field in place, so ACCEPT later overwrites index 0
		// with b. The false flag appends, so X-Two and x-two both stay and a lookup in any case
		// returns 1 and 2; Host ends at index 3 of four fields.
		HeaderMap map = new HeaderMap();
		map.putHeader("Accept", "a");
		map.putHeader("X-Two", "1", false);
		map.putHeader("x-two", "2", false);
		map.putHeader("Host", "h");
		map.putHeader("ACCEPT", "b");
		assertArrayEquals(new String[] { "1", "2" }, map.getFieldValues("X-TWO"));
		assertEquals("b", map.getFieldValue(0));
		assertEquals("Host", map.getFieldName(3));

		// The clone is taken before the replacement, and its size of 4 afterwards shows it keeps
		// its own fields.
		HeaderMap copy = (HeaderMap) map.clone();
		// With true, both x-two entries collapse into one at the first one's place and spelling,
		// leaving three names with 3 at index 1.
		map.putHeader("x-two", "3", true);
		assertEquals("[Accept, X-Two, Host]", names(map));
		assertEquals("3", map.getFieldValue(1));
		map.removeHeaders("accept");
		assertFalse(map.containsFieldName("Accept"));
		assertEquals(0, map.getFieldValues("Accept").length);
		assertEquals(4, copy.getSize());
	}

	/**
	 * Joins the field names in index order, like [Accept, Host], so order and spelling are checked
	 * in one assertion.
	 */
	private static String names(HeaderMap map) {
		StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < map.getSize(); i++)
			buf.append(i > 0 ? ", " : "").append(map.getFieldName(i));
		return buf.append("]").toString();
	}

	@Test
	public void statusAndHeaderLines() throws ProtocolException {
		HttpResponse response = HttpParser.parseStatusLine("HTTP/1.0 404 Not Found");
		assertEquals(404, response.getStatusCode());
		assertEquals("Not Found", response.getReasonPhrase());
		// A status line without a reason phrase yields an empty phrase, not null.
		assertEquals("", HttpParser.parseStatusLine("HTTP/1.1 200").getReasonPhrase());
		// Blanks around a value are trimmed, names match in any case, and repeated Set-Cookie
		// lines pile up as two values.
		HttpParser.parseHeader("Location:  http://h:80/x ", response);
		HttpParser.parseHeader("Set-Cookie: a=1", response);
		HttpParser.parseHeader("set-cookie: b=2", response);
		assertEquals("http://h:80/x", response.getFieldValues("location")[0]);
		assertEquals(2, response.getFieldValues("Set-Cookie").length);
		// A non-numeric code and a line that is no status line at all must both throw
		// ProtocolException.
		String[] bad = { "HTTP/1.1 abc OK", "<html>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				HttpParser.parseStatusLine(bad[i]);
				fail(bad[i]);
			} catch (ProtocolException e) {
			}
		}
		try {
			HttpParser.parseHeader("no colon", response);
			fail();
		} catch (ProtocolException e) {
		}
	}

	@Test
	public void requestBytesCarryBodyAndLength() {
		HttpRequest request = new HttpRequest("POST", "/f", "HTTP/1.1");
		request.putHeader("Host", "h");
		request.setEntityBody(new HttpMessage.EntityBody("a=1".getBytes()));
		// The copy is cloned before X is added, so its bytes lack X. Content-Length 3 is inserted
		// for the a=1 body, giving 18+9+19+2+3 = 51 bytes, which getLength must match.
		HttpRequest copy = (HttpRequest) request.clone();
		request.putHeader("X", "y");
		assertEquals("POST /f HTTP/1.1\r\nHost: h\r\nContent-Length: 3\r\n\r\na=1",
				new String(copy.getBytes(), StandardCharsets.ISO_8859_1));
		assertEquals(copy.getBytes().length, copy.getLength());
	}

	/**
	 * ISO-8859-1 turns each char into exactly one byte, so the strings spell the wire bytes.
	 */
	private static InputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void chunkedAndLimitedBodies() throws IOException {
		// Hex sizes 5 and 6 give hello and " world", and the ;name=x extension is skipped. The
		// zero chunk, the trailer and the blank line end the body, leaving NEXT unread.
		InputStream in = bytes("5;name=x\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\nNEXT");
		// close does nothing here, so in stays readable and the next line shows the reader stopped
		// right after the trailer's blank line.
		assertEquals("hello world", HttpClientTest.read(new Connection.Chunked(in) {
			public void close() {
			}
		}));
		assertEquals("NEXT", Connection.readLine(in));

		assertEquals("abc", HttpClientTest.read(new Connection.Limited(bytes("abcdef"), 3)));
		// The first input ends three bytes into a five-byte chunk, and the second has no hex size;
		// both must fail with IOException.
		String[] cut = { "5\r\nhel", "zz\r\n" };
		for (int i = 0; i < cut.length; i++) {
			try {
				HttpClientTest.read(new Connection.Chunked(bytes(cut[i])));
				fail(cut[i]);
			} catch (IOException e) {
			}
		}
		// A limit of 3 over only 2 bytes must end in EOFException rather than a short read.
		try {
			HttpClientTest.read(new Connection.Limited(bytes("ab"), 3));
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void cookieMatching() throws IOException {
		// From the page path /app/login, cookies without Path get /app, so a reaches /app/x and
		// /app but not /application.
		URL page = new URL("http://www.example.test/app/login");
		CookieManager cookies = new CookieManager();
		String[] set = { "a=1", "b=2; Path=/app/", "c=3; Domain=.example.test; Path=/",
				"d=4; Secure; Path=/", "e=5; Path=/; Expires=Sun, 06 Nov 1994 08:49:37 GMT",
				"f=6; Path=/; Max-Age=0; Expires=Sun, 06 Nov 2094 08:49:37 GMT" };
		for (int i = 0; i < set.length; i++)
			cookies.addCookie(Cookie.parseFromString(page, set[i]));
		// Longer paths come first: b (/app/), then a (/app), then c (/). The 1994 Expires drops e,
		// and Max-Age=0 drops f despite its later Expires.
		assertEquals("b=2; a=1; c=3", cookies.getCookieStr(new URL("http://www.example.test/app/x")));
		// d is Secure and only appears over https; b is missing because /app does not lie under
		// /app/.
		assertEquals("a=1; c=3; d=4", cookies.getCookieStr(new URL("https://www.example.test/app")));
		assertEquals("c=3", cookies.getCookieStr(new URL("http://www.example.test/application")));
		// Domain=.example.test lets c reach another host of that domain, while an unrelated host
		// gets null rather than an empty string.
		assertEquals("c=3", cookies.getCookieStr(new URL("http://img.example.test/")));
		assertNull(cookies.getCookieStr(new URL("http://example.other/app/")));

		// Max-Age=0 on an existing name deletes the stored a.
		cookies.addCookie(Cookie.parseFromString(page, "a=gone; Max-Age=0"));
		assertEquals("b=2; c=3", cookies.getCookieStr(new URL("http://www.example.test/app/")));
		// parseFromString returns null for a Domain that does not cover the page's host, and for
		// an empty name.
		assertNull(Cookie.parseFromString(page, "x=1; Domain=other.test"));
		assertNull(Cookie.parseFromString(page, "=1"));
	}

	/**
	 * Pairs the varargs as name, value, name, value; halving the length drops an odd last string.
	 * The receive time is backdated by age milliseconds.
	 */
	private static CachedObject cached(long age, String... headers) {
		String[] keys = new String[headers.length / 2];
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = headers[2 * i];
			values[i] = headers[2 * i + 1];
		}
		return new CachedObject(keys, values, new byte[0], System.currentTimeMillis() - age);
	}

	@Test
	public void cacheFreshness() {
		String date = "Sun, 06 Nov 1994 08:49:37 GMT";
		// max-age=60 allows 60 s, so 59 s old is fresh and 61 s is stale; no-cache overrides
		// max-age.
		assertTrue(cached(59000, "Cache-Control", "public, max-age=60").isFresh());
		assertFalse(cached(61000, "Cache-Control", "max-age=60").isFresh());
		assertFalse(cached(0, "Cache-Control", "no-cache, max-age=60").isFresh());
		// Expires counts from the server's Date, and max-age wins over it
		assertTrue(cached(1000, "Date", date, "Expires", "Sun, 06 Nov 1994 08:50:37 GMT").isFresh());
		// Date to Expires spans 60 s, so a copy received 61 s ago is stale.
		assertFalse(cached(61000, "Date", date, "Expires", "Sun, 06 Nov 1994 08:50:37 GMT").isFresh());
		// max-age=0 outranks a far Expires, and an unreadable Expires such as 0 counts as already
		// expired.
		assertFalse(cached(0, "Cache-Control", "max-age=0", "Expires", "Sun, 06 Nov 2094 08:49:37 GMT").isFresh());
		assertFalse(cached(0, "Expires", "0").isFresh());
		// a tenth of the age at Last-Modified
		CachedObject dated = cached(0);
		// Last-Modified 100 s back allows about 10 s, so a copy just received is fresh.
		dated.setLastModified(System.currentTimeMillis() - 100000);
		assertTrue(dated.isFresh());
		// Moving the receipt 11 s back exceeds that allowance, and an ETag alone grants no
		// freshness lifetime.
		dated.setRecieved(System.currentTimeMillis() - 11000);
		assertFalse(dated.isFresh());
		assertFalse(cached(0, "ETag", "\"x\"").isFresh());
	}
}
