package ice.pilots.html4;

import ice.net.Cookie;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.storm.StormBase;
import ice.util.net.CookieSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the HTML pilots of one engine share: the fonts, the user style sheet, the cookies of
 * pages not loaded over HTTP and the load-single-only setting.
 */
class StormData {

    private static final Map dataByEngine = new WeakHashMap();

    final FontCache fontCache = new FontCache();
    /** Made by CSSManager.getUserStyle. */
    DStyleSheet userStyle;
    /** When set, a frameset page shows its NOFRAMES content. */
    boolean loadSingleOnly;

    /** Cookies go to the engine's shared cookie manager. */
    private final CookieSet cookieSet = new CookieSet() {
        public void addCookie(String url, String cookie) {
            CookieManager manager = HttpURLConnection.getGlobalCookieManager();
            try {
                Cookie c = Cookie.parseFromString(new URL(url), cookie);
                if (manager != null && c != null) {
                    manager.addCookie(c);
                }
            }
            catch (MalformedURLException e) {
            }
        }

        public String getCookieStr(String url) {
            CookieManager manager = HttpURLConnection.getGlobalCookieManager();
            try {
                return manager == null ? null : manager.getCookieStr(new URL(url));
            }
            catch (MalformedURLException e) {
                return null;
            }
        }
    };

    static StormData get(StormBase storm) {
        synchronized (dataByEngine) {
            StormData data = (StormData) dataByEngine.get(storm);
            if (data == null) {
                data = new StormData();
                dataByEngine.put(storm, data);
            }
            return data;
        }
    }

    CookieSet getCookieSet() {
        return cookieSet;
    }

    boolean getLoadSingleOnly() {
        return loadSingleOnly;
    }
}
