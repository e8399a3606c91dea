package ice.storm;

import ice.util.alg.Session;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Resolves URLs and makes their loaders; there is one for each Session.
 */
public class UrlMaster {

    private static final Hashtable masters = new Hashtable();

    public static UrlMaster get(final Session session) {
        synchronized (masters) {
            UrlMaster master = (UrlMaster) masters.get(session);
            if (master == null) {
                master = new UrlMaster();
                masters.put(session, master);
                session.addDisposer(new Runnable() {
                    public void run() {
                        masters.remove(session);
                    }
                });
            }
            return master;
        }
    }

    /**
     * The url made absolute against base (which may be null). A url that cannot be resolved is
     * returned as it is.
     */
    public String resolve(String base, String url) {
        try {
            URL context = base == null ? null : new URL(base);
            return new URL(context, url).toExternalForm();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public ContentLoader createLoader(String url) {
        return new ContentLoader(url, null);
    }
}
