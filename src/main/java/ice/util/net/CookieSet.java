package ice.util.net;

/**
 * A store of the cookies of URLs.
 */
public interface CookieSet {

    /** Keeps the cookie that a Set-Cookie header for url gave. */
    void addCookie(String url, String cookie);

    /** The Cookie header value to send to url, or null. */
    String getCookieStr(String url);
}
