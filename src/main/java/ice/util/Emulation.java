package ice.util;

/**
 * The user agent the engine sends, set by the ice.browser.userAgent property.
 */
public class Emulation {

    public static String getEmulatedUserAgent() {
        String agent = Defs.sysProperty("ice.browser.userAgent");
        return agent != null ? agent : "Mozilla/4.0 (compatible; Storm)";
    }
}
