package ice.storm;

import ice.util.net.CookieSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads one URL for a viewport: the connection, its reply headers and content type, and the
 * exception of a failed load.
 */
public class ContentLoader {

    private String location;
    private URL url;
    private String contentType;
    private URLConnection connection;
    private InputStream input;
    private IOException exception;
    private Hashtable requestProperties = new Hashtable();
    private byte[] postData;
    /** Set by the history manager for a load of one of its entries. */
    boolean fromHistory;

    /** A null contentType is taken from the reply, else from the file name. */
    public ContentLoader(String location, String contentType) {
        this.location = location;
        this.contentType = contentType;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
        }
    }

    /** Null when the location is not a valid URL. */
    public URL getURL() {
        return url;
    }

    /** The URL of the content: after a redirect, the URL it was found at. */
    public String getLocation() {
        return location;
    }

    public String getContentType() {
        return contentType;
    }

    /** Connects, and sets the exception when that fails. */
    public void make() {
        try {
            connect();
        } catch (IOException e) {
            exception = e;
        }
    }

    public boolean hasReply() {
        return connection != null;
    }

    /** Connects first when make has not. */
    public InputStream getInputStream() throws IOException {
        connect();
        return input;
    }

    private void connect() throws IOException {
        if (connection != null)
            return;
        if (url == null)
            throw new MalformedURLException(location);
        URLConnection c = openConnection(url);
        for (Enumeration e = requestProperties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            c.setRequestProperty(key, (String) requestProperties.get(key));
        }
        if (postData != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(postData);
            out.close();
        }
        // The body is opened here, so that a failed request fails make().
        input = c.getInputStream();
        String type = c.getContentType();
        if (type == null || type.equals("content/unknown"))
            type = URLConnection.guessContentTypeFromName(url.getPath());
        if (contentType == null)
            contentType = type != null ? type : "content/unknown";
        location = c.getURL().toExternalForm();
        connection = c;
    }

    private static URLConnection openConnection(URL url) throws IOException {
        String protocol = url.getProtocol();
        if (protocol.equals("http") || protocol.equals("https"))
            return new ice.net.HttpURLConnection(url);
        return url.openConnection();
    }

    /** The key of the n-th reply header; 1 is the first. Null past the end or before the reply. */
    public String getHeaderFieldKey(int n) {
        return connection == null ? null : connection.getHeaderFieldKey(n);
    }

    public String getHeaderField(int n) {
        return connection == null ? null : connection.getHeaderField(n);
    }

    /** A request header set on this loader; names are matched in lower case. */
    public String getRequestProperty(String name) {
        return (String) requestProperties.get(name.toLowerCase());
    }

    /** A null referer sends none. */
    public void setReferer(String referer) {
        if (referer == null)
            requestProperties.remove("referer");
        else
            requestProperties.put("referer", referer);
    }

    /** The body of a POST request (a URL-encoded form data set), or null for a GET request. */
    public Object getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    /** The connection when it keeps cookies, else null. */
    public CookieSet getCookieSet() {
        return connection instanceof CookieSet ? (CookieSet) connection : null;
    }

    public boolean isFromHistory() {
        return fromHistory;
    }

    public IOException getException() {
        return exception;
    }

    public void setException(IOException exception) {
        this.exception = exception;
    }

    public String toString() {
        return location;
    }
}
